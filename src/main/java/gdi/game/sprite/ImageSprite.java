package gdi.game.sprite;

import gdi.util.graphics.Image;

import java.awt.Graphics2D;

/**
 * A simple Sprite object, tied to an image. The image will be rendered centered around the objects location and
 * optionally rotated by it's angle.
 *
 * @see Sprite
 */
public class ImageSprite extends Sprite {

    /**
     * The image may be null. In that case nothing is drawn and the size is 0 by 0.
     */
    private Image image;

    /**
     * Create a new ImageSprite with given image located at (0,0)
     *
     * @param image The image to use and render for this ImageSprite
     * @param w     The world to add this ImageSprite to
     */
    public ImageSprite(Image image, AbstractSpriteWorld w) {
        this(image, 0.0, 0.0, w);
    }

    /**
     * Create a new ImageSprite with given image located at the specified location
     *
     * @param image The image to use and render for this ImageSprite
     * @param x     the x where to place it
     * @param y     the y where to place it
     * @param w     The world to add this ImageSprite to
     */
    public ImageSprite(Image image, double x, double y, AbstractSpriteWorld w) {
        this(image, x, y, 0.0, w);
    }

    /**
     * Create a new ImageSprite with given image located at the specified location and angle
     *
     * @param image The image to use and render for this ImageSprite
     * @param x     the x where to place it
     * @param y     the y where to place it
     * @param angle the angle to be rotated for rendering
     * @param w     The world to add this ImageSprite to
     */
    public ImageSprite(Image image, double x, double y, double angle, AbstractSpriteWorld w) {
        super(x, y, angle, w);
        this.image = image;
    }

    public Image getImage() {
        return this.image;
    }

    public double getWidth() {
        // A missing image reports size 0, so callers need no null check.
        if (this.image == null) return 0;
        return this.image.getWidth();
    }

    public double getHeight() {
        if (this.image == null) return 0;
        return this.image.getHeight();
    }

    @Override
    protected void renderLocal(Graphics2D g) {
        if (this.image != null) {
            int w = this.image.getWidth();
            int h = this.image.getHeight();
            // The image is centered on the sprite origin, which is the rotation center. Integer
            // division puts the odd pixel right or below: a width of 5 starts at -2.
            g.drawImage(this.image.getImage(), -w / 2, -h / 2, w, h, null);
        }
    }
}
