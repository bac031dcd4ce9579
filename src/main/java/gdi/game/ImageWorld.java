/*
 * Renders the world into a double-buffered background image that is larger than the window, and
 * presents that image whenever the window is drawn. render(deltaTime) goes through renderToBuffer,
 * which draws the optional static canvas image, then the subclass's render(Graphics2D, double),
 * then swaps buffers. On window setup or resize, createNewBackgroundImage keeps the buffer if it
 * still fits; otherwise it builds a new one, waits for the render loop to fill it, and frees the
 * old one. createCanvas and drawCanvas must be called in pairs: the first locks the background
 * image and returns a Graphics2D on the static image, and the second disposes it, unlocks, and can
 * wait through sync until a frame has been rendered.
 */
package gdi.game;

import gdi.game.events.UserEvent;
import gdi.game.sprite.AbstractSpriteWorld;
import gdi.util.graphics.BackBufferedImage;
import gdi.util.graphics.Image;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

public class ImageWorld extends World {

    /**
     * Queued by createNewBackgroundImage, whose thread waits on this event's monitor until the
     * render loop has filled the new buffer.
     */
    protected class RequestRenderEvent extends UserEvent {

        private final BackBufferedImage buffer;

        private RequestRenderEvent(World w, BackBufferedImage buffer) {
            super(w);
            this.buffer = buffer;
        }

        @Override
        public void processOnRenderLoop() {
            // The requester holds this monitor while queueing and only releases it inside wait(),
            // so notifyAll cannot run before the wait has started.
            synchronized (this) {
                renderToBuffer(0, buffer);
                renderToBuffer(0, buffer); // render twice so that both the front and the back buffer get filled
                notifyAll();
            }
        }
    }

    /**
     * Replaced during window setup and resizes while the render path reads it, hence volatile.
     */
    private volatile BackBufferedImage backgroundImage;

    /**
     * Separate from the settings flag; applies only to drawing into the buffer and onto the
     * canvas.
     */
    private volatile boolean antiAlias;

    public ImageWorld() {
        this(new Settings(null));
    }

    public ImageWorld(String[] args) {
        this(new Settings(args));
    }

    public ImageWorld(Settings settings) {
        this(settings, settings.isStartGameLoopThreaded());
    }

    public ImageWorld(Settings settings, boolean threaded) {
        super(settings, threaded);
        antiAlias = false;
    }

    protected void createNewBackgroundImage() {
        // The image is made 200 pixels larger than the window in each dimension, so small resizes
        // don't rebuild it.
        final int RESIZE_STEP = 200;
        if (backgroundImage != null) {
            backgroundImage.lockPresentation();
            try {
                int dw = getWindow().getWidth() - (backgroundImage.getWidth() - RESIZE_STEP);
                int dh = getWindow().getHeight() - (backgroundImage.getHeight() - RESIZE_STEP);
                // Example for an image 1000 wide, made for an 800 window: at width 800 dw is 0, so
                // it is kept; at 801 dw is 1, so it is rebuilt; at 601 dw is -199, so it is kept;
                // at 600 dw is -200, so it is rebuilt.
                if (dw <= 0 && dh <= 0 && dw > -RESIZE_STEP && dh > -RESIZE_STEP) {

                    // the current image still fits the window size
                    return;
                }
            } finally {
                // Runs in finally, so the presentation lock is released on the early return too.
                backgroundImage.unlockPresentation();
            }
        }

        BackBufferedImage old = backgroundImage;
        BackBufferedImage neu = new BackBufferedImage(getWindow().getWidth() + RESIZE_STEP, getWindow().getHeight() + RESIZE_STEP, true);
        // On first creation the field is set at once, so drawWorldInWindow does not meet a null
        // buffer during the wait below.
        if (backgroundImage == null) {

            // initialize synchronously
            backgroundImage = neu;
        }

        // Waiting only makes sense while the loop runs to process the event. If interrupted, the
        // stack trace is printed and the swap goes ahead anyway.
        if (isRunning() && neu != null) {

            // wait for the background image to be fully initialized before moving on to use it
            RequestRenderEvent e = new RequestRenderEvent(this, neu);
            synchronized (e) {
                queueEvent(e);
                try {
                    e.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        // Once the loop is running, the new image is published only after both of its buffers hold
        // a frame.
        backgroundImage = neu;
        // The old image's buffers are flushed under its own lock.
        if (old != null) {
            old.lock();
            try {

                // Free all graphic resources associated with the old image
                old.flushBuffers();
            } finally {
                old.unlock();
            }
        }
    }

    /**
     * Base hook that sets the antialiasing hint from the settings, which report it off on a slow
     * machine; subclasses override it and call super.
     */
    protected void render(Graphics2D g, double deltaTime) {
        if (getSettings().isAntiAliasedDrawing()) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }
    }

    public synchronized BackBufferedImage getBackgroundImage() {
        return backgroundImage;
    }

    public synchronized void setAntiAlias(boolean val) {
        antiAlias = val;
    }

    public synchronized boolean isAntiAliased() {
        return antiAlias;
    }

    @Override
    protected void setupWindow() {
        // The window must exist first, because the buffer size is read from it.
        super.setupWindow();
        createNewBackgroundImage();
    }

    /**
     * Draws the presentable buffer at the window origin; the extra 200-pixel margin lies outside
     * the window.
     */
    @Override
    protected void drawWorldInWindow(final Graphics g) {
        backgroundImage.present(new BackBufferedImage.PresentableImageOperation() {

            @Override
            public void run(VolatileImage image) {
                g.drawImage(image, 0, 0, null);
            }

        });
    }

    @Override
    protected void windowSizeChangedTo(int width, int height) {
        createNewBackgroundImage();
    }

    @Override
    protected final void render(double deltaTime) {
        // A null buffer is tolerated; renderToBuffer just returns.
        renderToBuffer(deltaTime, getBackgroundImage());
    }

    /**
     * ARGB image filled through createCanvas. It is drawn beneath each frame, except in
     * AbstractSpriteWorld subclasses, until releaseCanvas clears it.
     */
    private BufferedImage staticDrawImage;

    protected final void renderToBuffer(final double deltaTime, BackBufferedImage bbi) {
        if (bbi == null) {
            return;
        }
        bbi.perform(new Image.ImageOperation() {

            @Override
            public void run(java.awt.Image image, Graphics2D gg) {
                if (isAntiAliased()) {
                    gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                }
                // The identity transform places the static image at (0,0), aligned with the
                // buffer.
                if (staticDrawImage != null && !(ImageWorld.this instanceof AbstractSpriteWorld)) {
                    gg.drawImage(staticDrawImage,
                        new AffineTransform(1f, 0f,
                            0f, 1f,
                            0, 0),
                            null);
                }

                ImageWorld.this.render(gg, deltaTime);
                // Clears the flag that sync polls, so a waiting thread resumes only after a frame
                // has been drawn on top of its canvas.
                didSync();
            }
        }, false);
        // Swapping after drawing makes the finished frame the one that gets presented.
        bbi.swap();
    }
    /**
     * Volatile so that the polling thread sees the render thread's write.
     */
    volatile boolean staticDrawSync = false;

    private void didSync() {
        staticDrawSync = false;

    }

    /**
     * Polls in 10 ms sleeps and ignores interrupts; it returns only once a render pass has run
     * didSync.
     */
    public final void sync() {//to sync threaded usages with world
        staticDrawSync = true;
        while (staticDrawSync) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected final BufferedImage getStaticDrawImage() {
        return staticDrawImage;
    }

    private Graphics2D activeCanvas;

    /**
     * Stop drawing to a static image
     */
    public final void releaseCanvas() {
        if (this.activeCanvas != null) {
            // A canvas still open between createCanvas and drawCanvas blocks release.
            throw new InvalidStateException("Can not release an active canvas.");
        }
        BackBufferedImage bbi = getBackgroundImage();
        // Clears the static image under the background image's lock, the same lock that
        // createCanvas takes.
        bbi.lock();
        staticDrawImage = null;
        bbi.unlock();
    }

    public final Graphics2D getActiveCanvas() {
        return activeCanvas;
    }

    /**
     * Begin drawing to a static image (e.g. wenn paint is called multiple times
     * per frame
     */
    public final Graphics2D createCanvas() {
        if (this.activeCanvas != null) {
            throw new InvalidStateException("createCanvas() was not balanced by a call to drawCanvas().");
        }
        final BackBufferedImage bbi = getBackgroundImage();
        // The lock stays held through the caller's drawing and is released only by drawCanvas.
        bbi.lock();
        // The image is reused while its size matches the buffer; otherwise it is recreated empty.
        // Example: an 800x600 window gives a 1000x800 buffer and a 1000x800 static image.
        if (staticDrawImage == null || staticDrawImage.getWidth() != bbi.getWidth() || staticDrawImage.getHeight() != bbi.getHeight()) {
            staticDrawImage = new BufferedImage(bbi.getWidth(), bbi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        }
        activeCanvas = staticDrawImage.createGraphics();
        if (isAntiAliased()) {
            activeCanvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        return activeCanvas;
    }

    /**
     * Finish drawing to a static image (as drawn by paint)
     */
    public final void drawCanvas() {
        drawCanvas(true);
    }

    /**
     * Finish drawing to a static image (as drawn by paint)
     */
    public final void drawCanvas(boolean andSync) {
        if (staticDrawImage == null || activeCanvas == null) {
            throw new InvalidStateException("drawCanvas() was called before a canvas was created using createCanvas().");
        }
        BackBufferedImage bbi = getBackgroundImage();
        // The graphics are disposed and the field cleared before unlocking, so the next
        // createCanvas does not throw.
        activeCanvas.dispose();
        activeCanvas = null;
        bbi.unlock();
        // With andSync set, the call returns only after a frame has included the new drawing.
        if (andSync) {
            sync();
        }
    }
}
