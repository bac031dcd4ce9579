package gdi.util.graphics;

import gdi.util.graphics.operations.PixelTransform;
import gdi.util.io.Assets;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A single image is an image stored in memory. It can be altered.
 */
public class SingleImage extends Image {

	/**
	 * The backing image.
	 */
	private volatile java.awt.image.BufferedImage image;

	/**
	 * Returns null when the loader throws an IOException.
	 */
	public static SingleImage load(final String flname) {
		SingleImage res;
		try {
			res = (SingleImage) Assets.loadImage(flname);
		} catch (final IOException e) {
			return null;
		}
		return res;
	}

	public boolean save(final String filename) {
		return save(new File(filename));
	}

	public boolean save(final File file) {
		try {
			// The file is always written as PNG, whatever its extension. The cast holds because
			// the backing field is a BufferedImage. On an IOException the trace is printed and
			// false is returned.
			ImageIO.write((BufferedImage) getImage(), "png", file);
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static SingleImage load(final File flname) {
		SingleImage res;
		try {
			res = (SingleImage) Assets.loadImage(flname);
		} catch (final IOException e) {
			return null;
		}
		return res;
	}

	public SingleImage(int width, int height, boolean transparent) {
		// The image is created compatible with the default screen configuration. transparent
		// selects TRANSLUCENT so alpha is kept; otherwise the image is OPAQUE.
		image = graphicsConfiguration.createCompatibleImage(width, height, transparent? Transparency.TRANSLUCENT : Transparency.OPAQUE);
	}
	
	/**
	 * Wraps the given BufferedImage.
	 * 
	 * @param b
	 *            The BufferedImage.
	 */
	SingleImage(final BufferedImage b) {
		super();
		// The given image is wrapped, not copied, so later drawing on b shows in this image.
		image = b;
	}

	/**
	 * The file loading constructor.
	 * 
	 * @param file
	 *            The file with the image.
	 * @see Assets#loadBufferedImage(java.net.URL)
	 */
	public SingleImage(final File file) throws IOException {
		super();
		image = Assets.loadBufferedImage(file.toURI().toURL());
	}

	/**
	 * The file loading constructor.
	 * 
	 * @param fileURL
	 *            The file with the image.
	 * @see Assets#loadBufferedImage(java.net.URL)
	 */
	public SingleImage(final URL fileURL) throws IOException {
		super();
		image = Assets.loadBufferedImage(fileURL);
	}

	protected final void setImage(BufferedImage img) {
		// The image is swapped under the write lock, so the swap waits for every holder of either
		// lock. The field is volatile, so getImage sees the new image in other threads.
		lock();
		image = img;
		unlock();
	}

	public final java.awt.Image getImage() {
		return image;
	}

	@Override
	public Graphics2D createGraphicsContext() {
		return image.createGraphics();
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	public Color getPixel(final int x, final int y) {
		return new Color(image.getRGB(x, y));
	}

	public void setPixel(final int x, final int y, final Color c) {
		image.setRGB(x, y, c.javaColor().getRGB());
	}

	/**
	 * Throw the given function for each pixel in the image. The pixels are
	 * modified one by one in place.
	 * 
	 * @param fkt
	 *            The transformation function.
	 */
	public void forEachInplace(final PixelTransform fkt) {
		forEachInplace(fkt, false);
	}

	/**
	 * Throw the given function for each pixel in the image. The pixels are
	 * modified one by one in place.
	 * 
	 * @param fkt
	 *            The transformation function.
	 * @param delayed
	 *            Whether to sleep a short random time after each function application.
	 */
	public void forEachInplace(final PixelTransform fkt, final boolean delayed) {
		// Pixels are replaced in row-major order, each exactly once and without locking. fkt sees
		// each pixel's own prior value, since every pixel is read just before it is written.
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				setPixel(x, y, fkt.apply(getPixel(x, y)));
				try {
					// Math.random() * 2 truncates to 0 or 1, so each pixel waits at most 1 ms.
					if (delayed)
						Thread.sleep((long) (Math.random() * 2.));
				} catch (InterruptedException e) {
					// An interrupt ends the waiting: the loop goes on without it, and the thread
					// stays interrupted for the caller to see.
					Thread.currentThread().interrupt();
				}
			}
	}

}
