/*
 * Holds a verbose flag set from command-line arguments: the constructor applies defaults, then
 * walks the array, and subclasses can consume a key and its following value by overriding
 * parseArg(key, value).
 */
package gdi.util;

public class Settings {
    private boolean verbose;

    public final boolean isVerbose() {
        return verbose;
    }

    public final void setVerbose(final boolean val) {
        verbose = val;
    }


    public Settings() {
        this(null);
    }

    public Settings(final String[] args) {
        setDefaults();
        if (args != null) {
            parseArgs(args);
        }
    }

    protected void setDefaults() {
        verbose = false;
    }

    private final void parseArgs(String args[]) {
        String key, value;
        for (int i = 0; i < args.length; i++) {
            key = args[i];
            // The last argument gets an empty value, so the lookahead never reads past the array.
            value = ((i < args.length - 1) ? args[i + 1] : "");
            i = parseArg(i, key, value);
        }
    }

    private int parseArg(int i, final String key, final String value) {
        if (key.equals("--verbose")) {
            verbose = true;
            System.err.println("Verbose Log: " + verbose);
        } else if (parseArg(key, value)) {
            // Skips the value argument that was just consumed.
            i++;
        }
        return i;
    }

    protected boolean parseArg(final String key, final String value) {
        return false;
    }
}
