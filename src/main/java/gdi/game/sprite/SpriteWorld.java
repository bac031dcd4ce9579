package gdi.game.sprite;

import gdi.game.Settings;

/**
 * A World with a fixed frame.
 */
public class SpriteWorld extends AbstractSpriteWorld {

    private int width;
    private int height;

    /**
     * Creates a world of the given size, initialized with Settings(null).
     *
     * @param width  The width of this world.
     * @param height The height of this world.
     */
    public SpriteWorld(int width, int height) {
        this(new Settings(null), width, height);
    }

    /**
     * Creates a world of the given size, initialized with Settings(args).
     *
     * @param args   The args send by the command line, to be handed over to settings(args)
     * @param width  The width of this world.
     * @param height The height of this world.
     */
    public SpriteWorld(String[] args, int width, int height) {
        this(new Settings(args), width, height);
    }

    /**
     * Creates a world of the given size, initialized with the given settings.
     *
     * @param s      The Settings object to use for initializing this world.
     * @param width  The width of this world.
     * @param height The height of this world.
     */
    public SpriteWorld(Settings s, int width, int height) {
        this(s, width, height, s.isStartGameLoopThreaded());
    }

    public SpriteWorld(Settings s, int width, int height, boolean threaded) {
        super(s, threaded);
        // The fields must be set first, because the window sizing below reads them through
        // getWidth and getHeight.
        this.width = width;
        this.height = height;
        // The initial window is capped at 2048 by 1536, while the maximum size is the full world.
        // A 4000 by 1000 world opens at 2048 by 1000.
        this.getWindow().setSize(Math.min(2048, this.getWidth()), Math.min(1536, this.getHeight()));
        this.getWindow().setMaximumSize(this.getWidth(), this.getHeight());
        this.getWindow().setLocationToCenter();
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    protected void windowSizeChangedTo(int w, int h) {
        // The world keeps the size it was built with; a smaller window scrolls over it.
        super.windowSizeChangedTo(w, h);
    }

}
