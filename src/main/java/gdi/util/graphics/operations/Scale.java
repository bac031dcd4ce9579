package gdi.util.graphics.operations;

import gdi.util.graphics.Color;

import java.util.function.BiFunction;

/**
 * Scaling of an image. Depending on the color representation ordinals, the given factor is always positive.
 * Careful: The factor is positive and must be converted, if the color of some color-ordinals is negative.
 * So you need to check the color type, when using the data.
 */
@FunctionalInterface
public interface Scale extends BiFunction<Color, Double, Color> {
	/**
	 * Scale a Color c with a given factor.
	 *
	 * @param color  color rgb value to be scaled
	 * @param factor (>0) scale factor
	 * @return scaled color value (depending on the color model, it can be a rgb({}), hsl({}) or hsv({}) value)
	 */
	@Override
	Color apply(Color color, Double factor);
}
