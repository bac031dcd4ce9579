package gdi.hello;

import gdi.game.TestLauncher;

/**
 * This class passes control to TestLauncher.boot.
 */
public class TestMe {
    /**
     * The arguments are passed to TestLauncher.boot unchanged.
     */
    public static void run(final String[] args) {
        TestLauncher.boot(args);
    }
}
