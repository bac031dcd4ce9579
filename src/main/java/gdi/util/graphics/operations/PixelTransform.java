package gdi.util.graphics.operations;

import gdi.util.graphics.Color;

import java.util.function.Function;

/**
 * Transformation of a single Pixel (e.g. swapping the Color Channels).
 * <p>
 * Function: Color → Color
 */
@FunctionalInterface
public interface PixelTransform extends Function<Color, Color> {

	/**
	 * Perform the Pixel-Transformation.
	 * Can be used, for example to swap color channels.
	 * <p>
	 * The implementation must be able to calculate the transform of unsigned or signed colors:
	 * <ol>
	 * <li>If signed is true, we shall have a color with c in [-128,127]</li>
	 * <li>if signed is false, we have c in [0,255]</li>
	 * </ol>
	 *
	 * @param c a Color.
	 * @return a Color.
	 */
	@Override
	Color apply(Color c);
}
