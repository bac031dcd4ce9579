package gdi.game;

/**
 * Contains helper methods for global state information such as weather or not the game is running in test mode etc.
 *
 */
public final class GlobalState {

    /**
     * Process-wide flag. Once enabled, it is never switched back off.
     */
    private static boolean inTestMode = false;

    public static boolean isInTestMode() {
        return inTestMode;
    }

    public static void enableTestMode() {
        inTestMode = true;
    }
}
