/*
 * Shows a map larger than the window and lets the user drag it with the right mouse button;
 * drawOffsetX/Y shift map coordinates into window coordinates. Each frame, render applies the
 * offset transform, optionally changed by buildTransform, for renderLocal, then restores it and
 * draws overlays in window space. Mouse events go to the overlay manager first. Only events it
 * does not consume are converted to map space and passed to the local hooks and every registered
 * InputEventDelegate. Key events reach both the overlays and all delegates, and validateDrawOffset
 * clamps the offset after drags and resizes.
 */
package gdi.game;

import gdi.game.events.KeyEvent;
import gdi.game.events.MouseEvent;
import gdi.game.overlay.OverlayManager;
import gdi.util.math.Vec2D;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.HashSet;
import java.util.Set;

public abstract class MoveableWorld extends ImageWorld {

    private final OverlayManager overlayManager;
    /**
     * A HashSet means no fixed notification order and no duplicates; a null entry can be added and
     * is skipped during dispatch.
     */
    private Set<InputEventDelegate> inputEventDelegates = new HashSet<>();
    /**
     * Position of the last unconsumed move, used to get the drag delta.
     */
    private int lastMouseX;
    private int lastMouseY;
    /**
     * After validation it lies between window size minus map size and 0.
     */
    private int drawOffsetX;
    private int drawOffsetY;

    public MoveableWorld() {
        this(new Settings(null));
    }

    public MoveableWorld(String[] args) {
        this(new Settings(args));
    }

    public MoveableWorld(Settings settings) {
        this(settings, settings.isStartGameLoopThreaded());
    }

    public MoveableWorld(Settings settings, boolean threaded) {
        super(settings, threaded);
        overlayManager = new OverlayManager(this);
        drawOffsetX = 0;
        drawOffsetY = 0;
    }

    /**
     * Map size in pixels, used for clamping and centering.
     */
    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * translates a point from map-coordinates into window-coordinates.
     *
     * @param p a point in the map's coordinate system
     * @return the same point in the window's coordinate system
     */
    public Vec2D mapSpaceToWindow(Vec2D p) {
        // Example: with offset (-100,-50), map point (300,200) maps to window (200,150);
        // windowSpaceToMap reverses this.
        return p.add(new Vec2D(drawOffsetX, drawOffsetY));
    }

    /**
     * translates a point from the window's coordinate system into the map's
     * coordinate system.
     *
     * @param p a point in the window's coordinate system
     * @return the same point in the map's coordinate system
     */
    public Vec2D windowSpaceToMap(Vec2D p) {
        return p.add(new Vec2D(-drawOffsetX, -drawOffsetY));
    }

    protected void renderLocal(Graphics2D g) {
    }

    protected void renderForegroundWindow(Graphics2D g) {
        overlayManager.render(g);
    }

    /**
     * Receives the transform that already includes the offset; subclasses can return a different
     * one, while the default keeps it unchanged.
     */
    protected AffineTransform buildTransform(AffineTransform originalTransform) {
        return originalTransform;
    }

    @Override
    protected final void render(Graphics2D g, double deltaTime) {
        super.render(g, deltaTime);

        AffineTransform drawOffset = AffineTransform.getTranslateInstance(drawOffsetX, drawOffsetY);
        AffineTransform originalTransform = g.getTransform();
        AffineTransform move = new AffineTransform(originalTransform);
        // Concatenating applies the offset first and then the original transform.
        move.concatenate(drawOffset);
        g.setTransform(buildTransform(move));

        renderLocal(g);
        // Restored so overlays are drawn in window coordinates and are not shifted by the map.
        g.setTransform(originalTransform);
        renderForegroundWindow(g);
    }

    public void centerDrawOffset() {
        // Not clamped here. Example: a 1200-wide map in an 800 window gives -200, while a 600-wide
        // map gives +100.
        drawOffsetX = -(getWidth() - getWindow().getWidth()) / 2;
        drawOffsetY = -(getHeight() - getWindow().getHeight()) / 2;
    }

    /**
     * The window is capped at 1024x768 and shrinks to the map if the map is smaller.
     */
    public void fitWindowSize() {
        getWindow().setSize(
                Math.min(1024, getWidth()),
                Math.min(768, getHeight()));
    }

    public final int getDrawOffsetX() {
        return drawOffsetX;
    }

    public final int getDrawOffsetY() {
        return drawOffsetY;
    }

    /**
     * Subclasses that override these hooks without calling super stop dispatch to the delegates.
     */
    protected void mouseUpLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace) {
        inputEventDelegates.forEach(inputEventDelegate -> {
            if (inputEventDelegate != null) {
                inputEventDelegate.mouseUpLocal(eventInMapSpace, eventInWindowSpace);
            }
        });
    }

    protected void mouseDownLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace) {
        inputEventDelegates.forEach(inputEventDelegate -> {
            if (inputEventDelegate != null) {
                inputEventDelegate.mouseDownLocal(eventInMapSpace, eventInWindowSpace);
            }
        });
    }

    protected void mouseMovedLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace) {
        inputEventDelegates.forEach(inputEventDelegate -> {
            if (inputEventDelegate != null) {
                inputEventDelegate.mouseMovedLocal(eventInMapSpace, eventInWindowSpace);
            }
        });
    }

    @Override
    protected void keyDown(KeyEvent ke) {
        super.keyDown(ke);
        overlayManager.recieveKeyEvent(ke);
        inputEventDelegates.forEach(inputEventDelegate -> {
            if (inputEventDelegate != null) {
                inputEventDelegate.keyDown(ke);
            }
        });
    }

    @Override
    protected void keyUp(KeyEvent ke) {
        super.keyUp(ke);
        overlayManager.recieveKeyEvent(ke);
        inputEventDelegates.forEach(inputEventDelegate -> {
            if (inputEventDelegate != null) {
                inputEventDelegate.keyUp(ke);
            }
        });
    }

    @Override
    protected final void mouseUp(MouseEvent me) {
        super.mouseUp(me);
        if (!overlayManager.recieveMouseEvent(me)) {
            // The derived event carries the same shift as windowSpaceToMap, and the original event
            // is passed alongside.
            mouseUpLocal(new MouseEvent(me, me.x - drawOffsetX, me.y - drawOffsetY), me);
        }
    }

    @Override
    protected final void mouseDown(MouseEvent me) {
        super.mouseDown(me);
        if (!overlayManager.recieveMouseEvent(me)) {
            mouseDownLocal(new MouseEvent(me, me.x - drawOffsetX, me.y - drawOffsetY), me);
        }
    }

    @Override
    protected final void mouseMoved(MouseEvent me) {
        super.mouseMoved(me);
        if (!overlayManager.recieveMouseEvent(me)) {
            // Right-button movement adds the delta since the last move. Example: last (100,100),
            // now (110,95) shifts the offset by (+10,-5).
            if (me.right) {
                drawOffsetX += me.x - lastMouseX;
                drawOffsetY += me.y - lastMouseY;
                validateDrawOffset();
            }
            lastMouseX = me.x;
            lastMouseY = me.y;
            // Converted after the drag, so map coordinates reflect the new offset.
            mouseMovedLocal(new MouseEvent(me, me.x - drawOffsetX, me.y - drawOffsetY), me);
        }
    }

    @Override
    protected void windowSizeChangedTo(int width, int height) {
        // super keeps or rebuilds the buffer first; then the offset is clamped to the new size and
        // the overlays are laid out.
        super.windowSizeChangedTo(width, height);
        validateDrawOffset();
        overlayManager.reconfigureWindowContex(width, height);
    }

    /**
     * Keeps the map covering the window. Example: a 1200 map in an 800 window allows [-400,0], so
     * -500 becomes -400. For a 600 map the first check sets 200 and the second resets it to 0,
     * pinning the map to the left edge.
     */
    protected void validateDrawOffset() {
        if (drawOffsetX + getWidth() < getWindow().getWidth()) {
            drawOffsetX = getWindow().getWidth() - getWidth();
        }
        if (drawOffsetX > 0) {
            drawOffsetX = 0;
        }
        if (drawOffsetY + getHeight() < getWindow().getHeight()) {
            drawOffsetY = getWindow().getHeight() - getHeight();
        }
        if (drawOffsetY > 0) {
            drawOffsetY = 0;
        }
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    @Override
    protected void update(double deltaTime, double time) {
        super.update(deltaTime, time);
        // Overlays are updated after the world.
        overlayManager.update(deltaTime, time);
    }

    public void removeInputEventDelegate(InputEventDelegate inputEventDelegate) {
        inputEventDelegates.remove(inputEventDelegate);
    }

    /**
     * Adds to the set instead of replacing, and returns the argument so it can later be passed to
     * removeInputEventDelegate.
     */
    public InputEventDelegate setInputEventDelegate(final InputEventDelegate inputEventDelegate) {
        inputEventDelegates.add(inputEventDelegate);
        return inputEventDelegate;
    }
}
