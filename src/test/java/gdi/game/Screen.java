package gdi.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

/**
 * Test helper: finds a world's window on the (xvfb) screen, reads its pixels and clicks into it.
 */
public final class Screen {

	/**
	 * The arguments of the worlds that the tests show: Java2D's OpenGL pipeline, which a world
	 * asks for by default, runs on Xvfb's software renderer and is slow and unsteady there.
	 */
	public static final String[] ARGS = { "--accelerated", "false" };

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	/** The drawing area of the shown window with the given title. */
	public static Component drawingArea(String title) throws InterruptedException {
		waitFor(() -> findFrame(title) != null && findFrame(title).isShowing());
		return findFrame(title).getContentPane().getComponent(0);
	}

	private static JFrame findFrame(String title) {
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && title.equals(f.getTitle()))
				return (JFrame) f;
		return null;
	}

	public static Color pixel(Robot robot, Component area, int x, int y) {
		Point p = area.getLocationOnScreen();
		return robot.getPixelColor(p.x + x, p.y + y);
	}

	public static void click(Robot robot, Component area, int x, int y, int buttonMask) {
		Point p = area.getLocationOnScreen();
		robot.mouseMove(p.x + x, p.y + y);
		robot.mousePress(buttonMask);
		robot.mouseRelease(buttonMask);
	}

}
