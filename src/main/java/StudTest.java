/*
 * Grades a HelloWorld class in three groups: its structure, a local variable in main, and the
 * output of main. main switches the game into test mode, parses the command-line options, prints a
 * notice and starts a launcher thread. In that thread, runAllTests runs each group in its own
 * TestThread, waits up to testTimeout milliseconds and stops a thread that is still running. It
 * then prints any collected code convention errors. Each group folds its checks into failedOne and
 * passedAll and ends with one ERGEBNIS line.
 */
import gdi.game.GlobalState;
import gdi.util.Settings;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class StudTest extends TestUtils {

	private static void runStructureTest() {

        printLine("\nAufgabe t.1: HelloWorld (Structure) ******************************************************************");
        // hidePassFailInfo and echoMode are shared static settings, so each group sets them before
        // it reports anything.
        hidePassFailInfo = false;
		echoMode = EchoMode.DETAILED;

		// Any failure sets failedOne and clears passedAll; the final result passes only when
		// neither has changed.
		boolean failedOne = false, passedAll = true, ok = true;


        try {
            // "[Ljava.lang.String;" is the binary name of String[], the parameter type of main.
            Class[] types = new Class[]{classForName("[Ljava.lang.String;")};

            ok = checkMethod(classForName("HelloWorld"), "main", types, "void", -9, -1);
            failedOne |= !ok;
            passedAll &= ok;
            reportResult("main()", -1.0, ok);
        } catch (Exception ex) {
        // An exception while checking counts as a failed check rather than stopping the group.
        ok = false;
            failedOne = true;
            passedAll = false;
            printException(ex);
        }


        try {
            String[] iTypes = new String[]{
            };
            // Checks HelloWorld against the superclass java.lang.Object and an empty list of
            // interfaces.
            ok = checkClass("HelloWorld", "java.lang.Object", iTypes, -1);

            failedOne |= !ok;
            passedAll &= ok;

            reportResult("Class HelloWorld", -1.0, ok);
        } catch (Exception ex) {
            ok = false;
            failedOne = true;
        passedAll = false;
        printException(ex);
        }

        // Separator line of 102 '-' characters before the group result.
        printLine(buildLine("", 102, '-'));
		printResult("ERGEBNIS", (passedAll && !failedOne));
        
    }
    private static void runCodeTest() {
        printLine("\nAufgabe t.2: HelloWorld (Code) ***********************************************************************");
        hidePassFailInfo = false;
        echoMode = EchoMode.DETAILED;

        boolean failedOne = false, passedAll = true, ok = true;


        try {
            boolean mok = true;
            Class[] types = new Class[]{classForName("[Ljava.lang.String;")};

            Method m = findMethod(classForName("HelloWorld"), "main", types);

            // A null result means main declares no local variable named x, and the check fails.
            LocalVariable vd = getLocalVarFromMethod(m, "x", false);
            if (vd == null) {
                mok = false;
            }

            failedOne |= !mok;
            passedAll &= mok;
            ok &= mok;
            reportResult("main() - local var 'x' (exist,strict)", -1.0, mok);
        } catch (Exception ex) {
            ok = false;
            failedOne = true;
            passedAll = false;
        printException(ex);
        }


        printLine(buildLine("", 102, '-'));
        printResult("ERGEBNIS", (passedAll && !failedOne));

    }


    private static void runFunctionTest() {
        printLine("\nAufgabe t.3: HelloWorld (Function) *******************************************************************");
        hidePassFailInfo = false;
		echoMode = EchoMode.DETAILED;

		boolean failedOne = false, passedAll = true, ok=true;
				
		try {
            ok = true;

			// Called at the start of the group; the meFailedOne and mePassedAll flags are folded
			// into this group's result at the end.
			resetMeState();
            Class[] types = new Class[]{classForName("[Ljava.lang.String;")};

            Method o = findMethod(classForName("HelloWorld"), "main", types, false);
            try {
                // Output capture must begin before main runs so that readOutput returns what main
                // printed.
                captureOutput();

                double rel = 1.0;
                Object r;

                // The receiver is null because main is static; the report label calls this call
                // main(null).
                r = invoke(null, o, new String[]{null});
                // A void method passes this step even though invoke returns null; if the method
                // was not found, the result is false.
                boolean result = (o != null ? o.getReturnType() == Void.TYPE || r != null : false);

                if (result) {
                    // The printed text must match these two lines, "Hello World!" and "123", each
                    // ending in a newline.
                    result = compareOutput("Hello World!\n123\n", readOutput(), true);
                }

                failedOne |= !result;
                passedAll &= result;

                reportResult("main(null) - Results (stdout, diff, relative)", 0.5, result, rel);


            } catch (Exception ex) {
                ok = false;
                failedOne = true;
                passedAll = false;
                reportResult("[Could not perform Test]", 0.0, false);
                printLine("    >> " + ex.toString());

                printException(ex);
            }


            // Flags raised elsewhere during this group also count against its result.
            failedOne |= (meFailedOne);
            passedAll &= (mePassedAll);

		} catch (Exception ex) {
	        ok = false;
			failedOne = true;
			passedAll = false;
			printException(ex);
		}



		printLine(buildLine("", 102, '-'));
		printResult("ERGEBNIS", (passedAll && !failedOne));
		
    }

    //Time limit per test group in milliseconds
    private static int testTimeout = 60000;

    /*
     * GLOBAL TEST METHODS
     */

    public static void main(String arg[]) {
        GlobalState.enableTestMode();

		intern = false;
		// echo is switched off only after init has run; the options parsed below can switch it
		// back on.
		init();
		echo = false;

		// The anonymous Settings subclass handles each option; the isVerbose value it ends with
		// becomes echoUserInfo.
		echoUserInfo = new Settings(arg) {
            @Override
            protected boolean parseArg(String key, String value) {
                if (key.equals("--VERBOSE")) {
                    // --VERBOSE turns on both echo and verbose mode, then goes on to return false.
                    TestUtils.echo = true;
                    setVerbose(true);
                    System.err.println("Super Verbose Log: " + TestUtils.echo);
                } else if (key.equals("--timeout")) {
                    // Seconds are turned into milliseconds, e.g. "--timeout 5" gives 5000; a value
                    // that is not a number throws NumberFormatException.
                    StudTest.testTimeout = Integer.parseInt(value) * 1000;
                    System.err.println("Changed timeouts: " + (StudTest.testTimeout / 1000) + "s");
                    // Only --timeout returns true; every other key reaches the return false below.
                    return true;
                } else if (key.equals("--help")) {
                    System.err.println("You may call the test with the following additional runtime parameters:");
                    System.err.println("  --timeout [time]: The time in seconds each test groups is allowed to run");
                    System.err.println("  --verbose : see user exceptions normally caught and hidden by the test environment.");
                    System.err.println("  --VERBOSE : Show every exection that is caught. Keep in mind, that most of the additional Exceptions are not of interest when finding the source of a FAIL!");
                    System.err.println("");
                }


                return false;
            }
        }.isVerbose();

		printLine("Dieser Test (Version 3, Generator 88, Utils 119, Package 166.0724, All 837.0724.11) soll Ihnen dabei\nhelfen, Fehler in Ihrer Umsetzung der Aufgabenstellung zu finden. Die angezeigten Ergebnisse sind nur\nals grobe Richtlinie zu verstehen und koennen von denen der eigentlichen Korrektur stark abweichen.\nTesten Sie daher Ihre Abgaben unbedingt manuell, um sicherzustellen, dass alle in der\nAufgabenstellung geforderten Punkte korrekt abgearbeitet wurden. Dieser Test enthält nicht alle\nPunkte des Korrekturtests.\n\nDIE ANGEZEIGTEN ERGEBNISSE SIND UNVERBINDLICH UND OHNE GEWAEHR");

        //Do run the Tests in extra threads to allow for timeouts.

        Thread t = new Thread() {
            @Override
            public void run() {
                setName("Test Launcher");
                try {
                    runAllTests();
                } catch(InterruptedException ex) {

                }
            }
        };
        t.start();

        try {
            // join(0) waits with no time limit, so the exit call below runs only after the
            // launcher thread has ended.
            t.join(0);
        } catch (InterruptedException ignore) {

        }

	  exit(3);
	}


    /**
     * Filled with convention statistics and read once, at the end of runAllTests.
     */
    private static final ArrayList<ConventionStat> failedConventions = new ArrayList<ConventionStat>();


    /**
     * Runs each test group in its own thread with a timeout, then reports collected code convention errors.
     */
    private static void runAllTests() throws InterruptedException {


        // Each group runs on its own thread so that a submission that hangs can be cut off without
        // blocking the other groups.
        TestThread t = new TestThread() {
            @Override
            public void run() {
                setName("Aufgabe t.1: HelloWorld (Structure)");
                runStructureTest();
            }
        };

        t.start();
        // Waits at most testTimeout milliseconds, which is 60000, or 60 s, unless --timeout
        // changes it.
        t.join(testTimeout);
        if (t.isAlive()) {
            printLine("!!! Killing test due to timeout!");
            // Ends a group still running after the wait so that the next group can start.
            t.stop();
        }


        // The second group follows the same start, wait and stop pattern.
        t = new TestThread() {
            @Override
            public void run() {
                setName("Aufgabe t.2: HelloWorld (Code)");
                runCodeTest();
            }
        };

        t.start();
        t.join(testTimeout);
        if (t.isAlive()) {
            printLine("!!! Killing test due to timeout!");
            t.stop();
        }


        // The third group runs only after the second has finished or been stopped.
        t = new TestThread() {
            @Override
            public void run() {
                setName("Aufgabe t.3: HelloWorld (Function)");
                runFunctionTest();
            }
        };

        t.start();
        t.join(testTimeout);
        if (t.isAlive()) {
            printLine("!!! Killing test due to timeout!");
            t.stop();
        }

        // The summary is printed only when the list is not empty; totals add each countErrors
        // value, e.g. stats with 3 and 1 errors print 4.
        if (failedConventions.size() > 0) {
            printLine("");
            printLine("------------------------------------------------------------------------------------------------------");
            int totalCount = 0;
            String details = "";
            for (ConventionStat stat : failedConventions) {
                details += "  # " + stat.toString() + "\n";
                totalCount += stat.countErrors();
            }
            printLine("TOTAL CODE CONVENTION ERRORS: " + totalCount);
            printLine(details);
        }

    }


    //Package of the tested classes; null means the default package
    protected static String getTestPackage(String className) {
		return null;
	}


    public static Class<?> loadTestClass(String className) {
		// The package from getTestPackage decides where the class is looked up; null means the
		// default package.
		return loadClass(className, getTestPackage(className));
	}

	public static Object invokeMethod(String className, Object[] params) {
	  Class<?> cl = loadTestClass(className);
	  // Resolves the class by name and passes the given arguments on to callMethod.
	  return callMethod(cl, params);
	}


	public static Object invokeMethod(String className, Class<?>[] types, Object[] params) {
    	Class<?> cl = loadTestClass(className);
    	// Same as the overload above, but also passes explicit parameter types to callMethod.
    	return callMethod(cl, types, params);
	}


}
