package gdi.game;

import java.lang.reflect.Method;

/**
 * Launches the test class
 *
 */
public class TestLauncher {

    /**
     * Determines if a (command-)argument is contained in an array of arguments.
     *
     * @param name argument-name
     * @param args array of arguments
     * @return true if argument with provided <code>name</code> is contained in <code>args</code>
     */
    private static boolean hasArgument(String name, String[] args) {
        // A null array means no arguments. Matching ignores case and surrounding whitespace.
        if (args == null) {
            return false;
        }
        name = name.toLowerCase().trim();
        for (String a : args) {
            if (a.toLowerCase().trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches a test-class.
     *
     * @param name name of the test-class
     * @param args command-line arguments
     */
    protected static void launchTestInClass(String name, String[] args) {
        try {
            Class<?> cl = Class.forName(name);
            Method m = cl.getDeclaredMethod("main", String[].class);
            // The array is wrapped so invoke passes it as main's single argument rather than
            // spreading it as varargs. The null target relies on main being static.
            m.invoke(null, new Object[]{args});
        } catch (ClassNotFoundException e) {
            System.err.println("ERROR: Unable to locate test-class '" + name + "'.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean didStartTest = false;

    public static String[] boot(String[] args) {
        // didStartTest makes this fire once per run, so a test that boots again with the same args
        // does not relaunch itself. Args are returned unchanged, --test included.
        if (hasArgument("--test", args) && !didStartTest) {
            didStartTest = true;
            GlobalState.enableTestMode();
            World.setTestLoops(1);
            launchTestInClass("StudTest", args);
        } else if (!GlobalState.isInTestMode()) {
            System.out.println("Booting World with Version 2 (repo=" + gdi.Versions.REPO + ", utils=" + gdi.Versions.UTILS + ", game=" + gdi.Versions.GAME + ")");
        }
        return args;
    }

    public static Settings bootToSettings(String[] args) {
        return new Settings(boot(args));
    }
}
