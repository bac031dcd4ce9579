package gdi.game.sprite;

import gdi.game.InvalidStateException;
import gdi.game.MoveableWorld;
import gdi.game.Settings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * This is an abstract opinionated sprite world, meaning it can render a background and a set of Sprite objects. It's
 * not endless and offers no persistence whatsoever. It is assumed that the sprites themselves, as well as the world
 * class will be overridden.
 *
 * @see SpriteWorld A more usable world class, which can be set up with frame size
 */
public abstract class AbstractSpriteWorld extends MoveableWorld implements Iterable<Sprite> {

    /**
     * The list order is the render order. Index 0 is drawn first, at the bottom, and addSprite
     * appends, so a newly added sprite is drawn on top.
     */
    private final ArrayList<Sprite> sprites = new ArrayList<>();

    /**
     * Creates a new world instance initialized with Settings(null).
     */
    public AbstractSpriteWorld() {
        this(new Settings(null));
    }

    /**
     * Creates a new world instance initialized with Settings(args).
     *
     * @param args the command line arguments handed over to the settings
     */
    public AbstractSpriteWorld(String[] args) {
        this(new Settings(args));
    }

    /**
     * Creates a new world instance initialized with given settings object. If Settings.isStartGameLoopThreaded() is
     * true, a new thread will be created an the game loop will be started in this new thread, otherwise the game loop
     * will be run in the current thread.
     *
     * @param settings the settings to use for this Game
     */
    public AbstractSpriteWorld(Settings settings) {
        this(settings, settings.isStartGameLoopThreaded());
    }

    /**
     * Creates a new world instance initialized with given settings object. See the settings param to define whether the
     * game loop is to be run in it's own or the current thread.
     *
     * @param settings The Settings object to initialize this world with
     * @param threaded When true, a new Thread is created for this world, and it's listeners are executed in that
     *                 thread. When false, no new thread is created and the world will be run in the current thread.
     */
    public AbstractSpriteWorld(Settings settings, boolean threaded) {
        super(settings, threaded);
    }

    /**
     * Adds given sprite to this World. If the sprite already exists in this world, no action is taken. If the sprites
     * world is not this world, an exception is thrown.
     *
     * @param s the Sprite to add.
     */
    public final void addSprite(Sprite s) {
        // A sprite may only join the world it was constructed with. Its getWorld() must return
        // this exact instance.
        if (s.getWorld() != this) {
            throw new InvalidStateException(
                    "You tried to add a foreign Sprite to this world.");
        }
        // Adding a sprite twice is ignored, and didAddToWorld fires only on the first add. The
        // Sprite constructor already calls this method.
        if (!this.sprites.contains(s)) {
            this.sprites.add(s);
            s.didAddToWorld(this);
        }
    }

    /**
     * While addSprite(s) will make sure a sprite is drawn on top, this method allows it to specify exactly on which
     * layer it will draw the sprite toMove above the sprite aboveWhat. This only works if both arguments are contained
     * in this world. Otherwise, all render order will be preserved.
     *
     * @param toMove    the sprite to move above the other one
     * @param aboveWhat the sprite below the toMove sprite
     */
    public final void moveAbove(Sprite toMove, Sprite aboveWhat) {
        // This works by swapping the arguments, so toMove is the sprite that must already be
        // contained.
        this.moveBelow(aboveWhat, toMove);
    }

    /**
     * While addSprite(s) will make sure a sprite is drawn on top, this method allows it to specify exactly on which
     * layer it will draw the sprite toMove below the sprite belowWhat. This only works if both arguments are contained
     * in this world. Otherwise, all render order will be preserved.
     *
     * @param toMove    the sprite to move below the other one
     * @param belowWhat the sprite above the toMove sprite
     */
    public final void moveBelow(Sprite toMove, Sprite belowWhat) {
        // belowWhat's index is read after toMove is removed, because the removal can shift it. For
        // example, moveBelow(A, C) on [A,B,C] gives [B,C], C at 1, then [B,A,C].
        if (this.sprites.contains(belowWhat) && this.sprites.contains(toMove)) {
            this.sprites.remove(toMove);
            int idx = this.sprites.indexOf(belowWhat);
            this.sprites.add(idx, toMove);
        }
    }

    /**
     * Removes given sprite from this world, IF the Sprite is contained in this world.
     *
     * @param s the sprite to remove
     */
    public final void removeSprite(Sprite s) {
        if (this.sprites.contains(s)) {
            // The callback runs while the sprite is still in the list.
            s.willRemoveFromWorld(this);
            this.sprites.remove(s);
        }
    }

    /**
     * Determine whether this world contains given sprite.
     *
     * @param s the sprite to check
     * @return true if and only if the Sprite is contained in this world
     */
    public final boolean containsSprite(Sprite s) {
        return this.sprites.contains(s);
    }

    @Override
    protected void update(double deltaT, double time) {
        super.update(deltaT, time);
        try {
            // Sprites update in list order, after the superclass update. If a sprite adds or
            // removes sprites here, the exception ends the loop, and the remaining sprites skip
            // this frame.
            for (Sprite s : this.sprites) s.update(deltaT, time);
        } catch (ConcurrentModificationException e) {
            // This might occur. Unfortunately. Not much we can do about it.
        }
    }

    /**
     * Render the foreground, when overridden. By default, this method does nothing.
     *
     * @param g the graphics object to render to
     */
    protected void renderForeground(Graphics2D g) {
    }

    /**
     * This method will be used to render the background. By default, this method renders a black background, takes
     * the pen colour of the settings and draws the static draw image, if there is one.
     *
     * @param g the graphics object to render to
     */
    protected void renderBackground(Graphics2D g) {
        g.setColor(Color.black);
        // The fill is placed at the negated draw offset, so it stays on the window area while the
        // world is offset.
        g.fillRect(-this.getDrawOffsetX(), -this.getDrawOffsetY(), this.getWindow().getWidth(), this.getWindow().getHeight());
        // What is drawn in the default colour uses the World's default pen.
        g.setColor(this.getSettings().getPenColor());
        if (this.getStaticDrawImage() != null) {
            // This transform is translation only, so the static image is drawn unscaled with its
            // top-left corner at the negated draw offset.
            g.drawImage(this.getStaticDrawImage(), new AffineTransform(1, 0, 0, 1, -this.getDrawOffsetX(), -this.getDrawOffsetY()), null);
        }
    }


    /**
     * This executes renderSprite() for every Sprite contained in this world. Override if needed.
     *
     * @param g the graphics object to render to
     */
    protected void renderSprites(Graphics2D g) {
        try {
            // If the list changes during rendering, the remaining sprites are not drawn this
            // frame.
            for (Sprite s : this.sprites) {
                renderSprite(g, s);
            }
        } catch (ConcurrentModificationException e) {
            // This might occur. Unfortunately. Not much we can do about it.
        }
    }

    /**
     * This method renders a single Sprite to the Graphics object g. It is called in renderSprites(). Override this
     * method to specify more render-calls, if needed.
     *
     * @param g  the graphics object to render to
     * @param el the Sprite to render
     */
    protected void renderSprite(Graphics2D g, Sprite el) {
        el.render(g);
    }

    /**
     * The final implementation of the base render method. It renders the background, then the sprites, then the
     * foreground.
     *
     * @param g the graphics object to render to
     */
    @Override
    protected final void renderLocal(Graphics2D g) {
        // This order sets the layering: background, then sprites, then foreground.
        renderBackground(g);
        renderSprites(g);
        renderForeground(g);
    }

    @Override
    public Iterator<Sprite> iterator() {
        // The iterator runs over the live internal list. Removing through it skips
        // willRemoveFromWorld, and changing the world while iterating throws
        // ConcurrentModificationException.
        return this.sprites.iterator();
    }

}
