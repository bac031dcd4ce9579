/*
 * Holds fixed version strings for the repository as a whole and for each module, kept as plain
 * text constants.
 */
package gdi;

/**
 * Contains the versions of all modules.
 *
 */
public class Versions {
    public static final String REPO = "837.170724.11.cb6ea64";
    public static final String REPO_SHORT = "837.0724.11";
    public static final String UTILS = "158.1006";
    public static final String GAME = "367.0530";
    public static final String TESTS = "166.0724";
    public static final String TESTS_UTILS = "119";
    public static final String TESTS_COMPILER = "88";
}
