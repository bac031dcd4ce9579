/*
 * Checks that Settings reads each boolean option from the following true or false, that a bare
 * --verbose turns verbosity on, and that omitted options keep their defaults. It also checks that
 * World hands its arguments on to such settings. A second test captures System.out while
 * TestLauncher boots, expecting the version banner and no test mode.
 */
package gdi.game;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SettingsTest {

	@Test
	void argumentsSetTheWorld() {
		Settings s = new Settings(new String[] { "--threaded", "false", "--sleep", "false", "--performanceLog",
				"true", "--antiAliasedDrawing", "true", "--accelerated", "false", "--verbose" });
		assertFalse(s.isStartGameLoopThreaded());
		assertFalse(s.isSleepInGameLoop());
		assertTrue(s.isPerformanceLog());
		assertTrue(s.isAntiAliasedDrawing());
		assertFalse(s.isAccelerated());
		assertTrue(s.isVerbose());

		Settings defaults = new Settings();
		assertTrue(defaults.isStartGameLoopThreaded());
		assertTrue(defaults.isSleepInGameLoop());
		assertFalse(defaults.isVerbose());

		World w = new World(new String[] { "--sleep", "false", "--threaded", "false" });
		assertFalse(w.isSleepingInLoop());
		assertFalse(w.isRunningInThread());
	}

	@Test
	void bootPrintsTheBannerWithoutTest() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Restored in finally, so a failing assertion cannot leave System.out redirected for later
		// tests.
		System.setOut(new PrintStream(captured, true));
		try {
			Settings s = TestLauncher.bootToSettings(new String[] { "--sleep", "false" });
			assertFalse(s.isSleepInGameLoop());
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("Booting World with Version 2 (repo=" + gdi.Versions.REPO),
				captured.toString());
		assertFalse(World.isTestMode());
	}
}
