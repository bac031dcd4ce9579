package gdi.game;

import java.awt.Color;

/**
 * Contains settings for a World, like wheater to start the game loop threaded and stuff like this. This class can be
 * modified, so it is easy to add new settings if needed.
 *
 */
public class Settings extends gdi.util.Settings {

    /**
     * Fields have no initializers: one would run after super(args) returns and overwrite values
     * set during that call by setDefaults or parseArg.
     */
    private boolean startGameLoopThreaded;
    private boolean repeatKeyPressEvents;
    private boolean sleepInGameLoop;
    private boolean slowMachine;
    private boolean performanceLog;
    private boolean antiAliasedDrawing;
    private boolean accelerated; // use hardware acceleration
    private final Color penColor;

    /**
     * @return <code>true</code> if the world should start the game on a separate thread, <code>false</code> if it should
     * start the game on the current thread
     */
    public final boolean isStartGameLoopThreaded() {
        return startGameLoopThreaded;
    }

    /**
     * @return <code>true</code> if key-pressed-events should be repeated if the user keeps the key pressed down
     * (depending on your OS) or not
     */
    public final boolean isRepeatKeyPressEvents() {
        return repeatKeyPressEvents;
    }

    public final void setRepeatKeyPressEvents(boolean val) {
        repeatKeyPressEvents = val;
    }

    /**
     * @return <code>true</code> if the game loop should sleep between each frame <code>false</code> if the game loop
     * should not sleep for any time between frames
     */
    public final boolean isSleepInGameLoop() {
        return sleepInGameLoop;
    }

    /**
     * @param val <code>true</code> if the game loop should sleep between each frame <code>false</code> if the game loop
     * should not sleep for any time between frames
     */
    public final void setSleepInGameLoop(boolean val) {
        sleepInGameLoop = val;
    }

    /**
     * @return <code>true</code> if we are running on a slow machine <code>false</code> if we are running on a standards
     * machine
     */
    public final boolean isSlowMachine() {
        return slowMachine;
    }

    /**
     * @return <code>true</code> if performance stats should be displayed in the console.
     */
    public final boolean isPerformanceLog() {
        return performanceLog;
    }

    public final void setPerformanceLog(boolean val) {
        performanceLog = val;
    }

    /**
     * @return <code>true</code> if hardware acceleration should be used.
     */
    public final boolean isAccelerated() {
        return accelerated;
    }

    public final void setAccelerated(boolean val) {
        accelerated = val;
    }

    /**
     * @return <code>true</code> if anti-aliased drawings should be used.
     */
    public boolean isAntiAliasedDrawing() {
        // The slow-machine flag forces anti-aliasing off, whatever was set.
        return antiAliasedDrawing && !slowMachine;
    }

    public void setAntiAliasedDrawing(boolean antiAliasedDrawing) {
        this.antiAliasedDrawing = antiAliasedDrawing;
    }

    /**
     * @return the color used by the World's default pen.
     */
    public final Color getPenColor() {
        return penColor;
    }

    /**
     * Create a new settings object with all values at their defaults
     */
    public Settings() {
        this(null);
    }

    /**
     * Initalize the settings with all values to their defaults
     */
    @Override
    protected void setDefaults() {
        // slowMachine is not reset here. It becomes true only through --slowMachine.
        super.setDefaults();
        startGameLoopThreaded = true;
        repeatKeyPressEvents = false;
        sleepInGameLoop = true;
        performanceLog = false;
        antiAliasedDrawing = false;
        accelerated = true;
    }

    /**
     * Create a new settings object with all values set by command line args. Supported arguments:
     * <table>
     * <tr><td>Arg            </td><td>Arg parameter</td><td>Description</td></tr>
     * <tr><td>--threaded      </td><td>true/false    </td><td>Start the game loop on a new Thread if set to true.</td></tr>
     * <tr><td>--sleep         </td><td>true/false    </td><td>If the game loop should sleep between frames [default= true].</td></tr>
     * <tr><td>--slowMachine   </td><td>no parameter  </td><td>If set, you are probably running on a slow machine [default= false].</td></tr>
     * <tr><td>--performanceLog</td><td>true/false    </td><td>If performance stats should be displayed in the console.</td></tr>
     * </table>
     *
     * @param args Argument array given to <code>main()</code>
     */
    public Settings(String[] args) {
        super(args);
        // Reads the flag already parsed during super(args).
        if (isSlowMachine()) {
            penColor = new Color(1f, 1f, 1f, 1f);
        } else {
            // The int literals widen to float, so this is white at 25% alpha, not near-black.
            penColor = new Color(1, 1, 1, .25f);
        }
    }

    /**
     * Overrides the method provided by the super class
     *
     * @return <code>true</code> if the argument was somehow handed
     */
    @Override
    protected final boolean parseArg(String key, String value) {
        // Keys match exactly and case-sensitively. Boolean.parseBoolean gives false for anything
        // but "true" in any case, including null.
        if (key.equals("--threaded")) {

            // parse start game loop on a new Thread
            startGameLoopThreaded = Boolean.parseBoolean(value);
            System.out.println("Starting game loop in a separate thread: " + startGameLoopThreaded);
            return true;
        } else if (key.equals("--sleep")) {

            // parse should the game loop sleep in between each frame
            sleepInGameLoop = Boolean.parseBoolean(value);
            System.out.println("Enabeling sleeps in game loop: " + sleepInGameLoop);
            return true;
        } else if (key.equals("--slowMachine")) {

            // parse if we are running on a slow machine
            slowMachine = true;
            System.out.println("Configuring as a slow machine: " + slowMachine);
            return false;
        } else if (key.equals("--performanceLog")) {

            // parse if we should display performance stats in the console
            performanceLog = Boolean.parseBoolean(value);
            System.out.println("Enabeling performance logs: " + performanceLog);
            return true;
        } else if (key.equals("--antiAliasedDrawing")) {

            // parse if anti aliased drawing should be used.
            antiAliasedDrawing = Boolean.parseBoolean(value);
            System.out.println("Enabeling anti aliased drawing: " + antiAliasedDrawing);
            return true;
        } else if (key.equals("--accelerated")) {

            // parse if hardware acceleration should be used.
            accelerated = Boolean.parseBoolean(value);
            System.out.println("Using Hardware Acceleration: " + accelerated);
            return true;
        } else {
            // Only keys not matched above reach subclasses. Because parseArg is final, the
            // built-in keys cannot be redefined.
            return customParseArg(key, value);
        }
    }

    /**
     * Overwrite this method in sub classes to parse custom command line arguments.
     *
     * @param key The name of the command line argument as it was entered
     * @param value The value of the command line argument as it was entered
     * @return <code>true</code> if the parsing was successfull, <code>false</code> if no action was performed
     */
    protected boolean customParseArg(String key, String value) {
        return false;
    }
}
