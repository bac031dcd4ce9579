package gdi.util.graphics.operations;

import gdi.util.graphics.Color;

import java.util.function.Function;

/**
 * Transformation of a region (e.g. Filter, Blur, etc.).
 * <p>
 * Function: N → Color, with N = Color[][]
 */
@FunctionalInterface
public interface Neighborhood extends Function<Color[][], Color> {

	/**
	 * Perform a transformation on any rectangular neighborhood to a Color.
	 *
	 * @param region RGB region to transform, must be quadratic
	 * @return a Color
	 */
	@Override
	Color apply(Color[][] region);
}
