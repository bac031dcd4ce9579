/*
 * Black-box tests of the StudTest harness. Each case writes a HelloWorld with a given main into a
 * folder whose name has a space, and compiles it against the test class path. It then starts a
 * separate java process on that folder plus the class path, capturing stdout and stderr in files.
 * Outcomes are read from the exit code and from the ERGEBNIS lines, one per test group. The cases
 * cover a correct program, one fault per group, a timeout kill, a plain run without --test, and
 * the help and verbosity options.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the harness on students' HelloWorld classes, each in a JVM of its own (StudTest ends it).
 */
class StudTestTest {

	/**
	 * JUnit creates this folder for each test and deletes it afterwards; run() places the
	 * student's folder inside it.
	 */
	@TempDir
	Path temp;

	/** The student's folder; its name has a space, as many students' folders do. */
	private Path dir;

	/** The folder the harness is started in; null: the student's folder. */
	private Path workDir;

	/**
	 * The main that every group is expected to pass: it hands its arguments to
	 * gdi.hello.TestMe.run first, declares x, and prints the greeting and x. Faulty variants are
	 * made by string replacement on this text.
	 */
	private static final String GOOD_BODY = "gdi.hello.TestMe.run(args); int x = 123; "
			+ "System.out.println(\"Hello World!\"); System.out.println(x);";

	/**
	 * Outcome of one harness process: its exit value and the full text it wrote to stdout and
	 * stderr.
	 */
	static final class Run {
		int exitCode;
		String out;
		String err;
	}

	/** Compiles the student's HelloWorld with the given main and runs the named class with the arguments. */
	private Run run(String main, String mainClass, String... args) throws Exception {
		// createDirectories does not fail when the folder exists, so later calls in one test
		// overwrite HelloWorld.java, its class file and the out and err files.
		dir = Files.createDirectories(temp.resolve("student folder"));
		Files.writeString(dir.resolve("HelloWorld.java"), "public class HelloWorld {\n" + main + "\n}\n");
		String classPath = System.getProperty("java.class.path");
		// Compiled with the test's own class path so the main can reach gdi.hello.TestMe; a
		// nonzero compiler result fails the test at once.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d",
				dir.toString(), dir.resolve("HelloWorld.java").toString()));
		// Uses the running JVM's java binary, with the student's folder placed before the test
		// class path.
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				dir + File.pathSeparator + classPath, mainClass));
		command.addAll(List.of(args));
		// Output goes to files rather than pipes, so a process that writes a lot cannot stall on a
		// full pipe buffer while waitFor blocks.
		Process p = new ProcessBuilder(command).directory((workDir == null ? dir : workDir).toFile()).redirectOutput(dir.resolve("out").toFile())
				.redirectError(dir.resolve("err").toFile()).start();
		// A process still alive after 60 seconds fails the test instead of hanging the build.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		Run r = new Run();
		r.exitCode = p.exitValue();
		r.out = Files.readString(dir.resolve("out"), StandardCharsets.UTF_8);
		r.err = Files.readString(dir.resolve("err"), StandardCharsets.UTF_8);
		return r;
	}

	private static String mainWith(String body) {
		return "public static void main(String[] args) { " + body + " }";
	}

	/** The PASSED/FAILED word of each group's ERGEBNIS line, in order. */
	private static List<String> results(Run r) {
		List<String> res = new ArrayList<>();
		// Lines without the ERGEBNIS prefix are ignored. An ERGEBNIS line without "[ PASSED ]"
		// counts as FAILED, whatever else it says.
		for (String line : r.out.split("\n"))
			if (line.startsWith("ERGEBNIS"))
				res.add(line.contains("[ PASSED ]") ? "PASSED" : "FAILED");
		return res;
	}

	@Test
	void aCorrectHelloWorldPassesAllGroups() throws Exception {
		// started one folder up, where an older HelloWorld.java without x lies: the code test
		// reads the source beside the class file
		Files.writeString(temp.resolve("HelloWorld.java"), "public class HelloWorld {\n"
				+ mainWith("System.out.println(\"Hello World!\");") + "\n}\n");
		workDir = temp;
		Run r = run(mainWith(GOOD_BODY), "HelloWorld", "--test");
		// Exit code 3 is expected from a --test run even when every group passes; the timeout test
		// expects the same code.
		assertEquals(3, r.exitCode);
		assertTrue(r.out.startsWith("Dieser Test"), r.out);
		assertTrue(r.out.contains("Aufgabe t.1: HelloWorld (Structure)"));
		// A separator of exactly 102 dashes on a line of its own.
		assertTrue(r.out.contains("\n" + "-".repeat(102) + "\n"));
		assertEquals(List.of("PASSED", "PASSED", "PASSED"), results(r), r.out + r.err);
		// With --test the boot banner printed by a plain run must not appear.
		assertFalse(r.out.contains("Booting World"));
	}

	@Test
	void eachFaultFailsItsGroup() throws Exception {
		// Only the third group fails on the changed text. The mismatch is reported with its line
		// number and both strings in quotes.
		Run wrongText = run(mainWith(GOOD_BODY.replace("Hello World!", "Hello world")), "HelloWorld", "--test");
		assertEquals(List.of("PASSED", "PASSED", "FAILED"), results(wrongText));
		assertTrue(wrongText.out.contains(">> line 1: expected 'Hello World!' but was 'Hello world'"), wrongText.out);

		// Printing the literal 123 keeps the output identical, so only the second group fails, the
		// one expected to notice that x is missing.
		Run noX = run(mainWith(GOOD_BODY.replace("int x = 123; ", "").replace("println(x)", "println(123)")),
				"HelloWorld", "--test");
		assertEquals(List.of("PASSED", "FAILED", "PASSED"), results(noX));

		// Started through StudTest itself rather than HelloWorld --test; a main that is not static
		// must fail the first group.
		Run notStatic = run("public void main(String[] args) { System.out.println(\"Hello World!\"); }",
				"StudTest");
		assertEquals("FAILED", results(notStatic).get(0));

		// x is declared so the code check is met. The exception thrown by main must be reported
		// after a four-space indent and fail the third group.
		Run throwing = run(mainWith("gdi.hello.TestMe.run(args); int x = 1; throw new IllegalStateException(\"boom\");"),
				"HelloWorld", "--test");
		assertTrue(throwing.out.contains("[Could not perform Test]"), throwing.out);
		assertTrue(throwing.out.contains("    >> java.lang.IllegalStateException: boom"), throwing.out);
		assertEquals("FAILED", results(throwing).get(2));
	}

	@Test
	void aMainThatNeverEndsIsKilledAfterTheTimeout() throws Exception {
		long start = System.nanoTime();
		// x starts at 0 and 0 % 2 stays 0, so the loop never ends; only the two-second timeout
		// given by --timeout can stop it.
		Run r = run(mainWith("gdi.hello.TestMe.run(args); int x = 0; while (x >= 0) { x = x % 2; }"), "HelloWorld",
				"--test", "--timeout", "2");
		assertTrue(r.out.contains("!!! Killing test due to timeout!"), r.out);
		assertTrue(r.err.contains("Changed timeouts: 2s"));
		assertEquals(3, r.exitCode);
		// start is taken before run(), so compiling counts too; the whole case must end well
		// within 30 seconds, far below run()'s 60-second limit.
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(30));
	}

	@Test
	void withoutTestTheProgramRunsAfterTheBanner() throws Exception {
		Run r = run(mainWith(GOOD_BODY), "HelloWorld");
		// Without --test the banner comes first, the program's own output comes last, and the
		// process exits with 0.
		assertEquals(0, r.exitCode);
		assertTrue(r.out.startsWith("Booting World with Version 2"), r.out);
		assertTrue(r.out.endsWith("Hello World!\n123\n"));
	}

	@Test
	void options() throws Exception {
		Run help = run(mainWith(GOOD_BODY), "StudTest", "--help");
		assertTrue(help.err.contains("--timeout [time]"), help.err);

		// A main that throws at once. The quiet run must hide the stack frame. --verbose and
		// --VERBOSE are separate options; each must print the frame and announce its log level on
		// stderr.
		String throwing = mainWith("throw new IllegalStateException(\"boom\");");
		Run quiet = run(throwing, "StudTest");
		assertFalse(quiet.err.contains("at HelloWorld.main"), quiet.err);
		Run verbose = run(throwing, "StudTest", "--verbose");
		assertTrue(verbose.err.contains("Verbose Log: true"));
		assertTrue(verbose.err.contains("at HelloWorld.main"), verbose.err);
		Run superVerbose = run(throwing, "StudTest", "--VERBOSE");
		assertTrue(superVerbose.err.contains("Super Verbose Log: true"));
		assertTrue(superVerbose.err.contains("at HelloWorld.main"), superVerbose.err);
	}
}
