package gdi.util.graphics.operations;

import gdi.util.graphics.Color;

/**
 * Transformation of a single Pixel (e.g. swapping the Color Channels).
 * For better readability, it has an own Signature, compared to
 * a PixelTransform (with an additional Parameter for the current x- and
 * y-position of the Pixel to transform).
 */
public interface MappedPixelTransform {

	/**
	 * Perform the Pixel-Transformation.
	 * Can be used, for example to swap color channels.
	 *
	 * The implementation must be able to calculate the transform of unsigned or signed colors:
	 * <ol>
	 * <li>If signed is true, we shall have a color with c in [-128,127]</li>
	 * <li>if signed is false, we have c in [0,255]</li>
	 * </ol>
	 *
	 * @param c      a Color.
	 * @param x      position on x-Axe
	 * @param y      position on y-Axe
	 * @return a Color.
	 */
	Color apply(Color c, int x, int y);
}
