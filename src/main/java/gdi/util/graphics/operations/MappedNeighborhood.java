package gdi.util.graphics.operations;

import gdi.util.graphics.Color;

/**
 * Transformation of a region (e.g. Filter, Blur, etc.).
 * For better readability, it has an own Signature, compared to
 * a Neighborhood (with an additional Parameter for the current x- and
 * y-position of the Pixel to transform).
 */
public interface MappedNeighborhood {

	/**
	 * Perform a transformation on any rectangular neighborhood to a Color.
	 * @param region region to transform
	 * @param x position on x-Axe
	 * @param y position on y-Axe
	 * @return a Color
	 */
	Color apply(Color[][] region, int x, int y);
}
