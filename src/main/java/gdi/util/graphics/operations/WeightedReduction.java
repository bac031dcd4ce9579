package gdi.util.graphics.operations;

import gdi.util.function.TriFunction;
import gdi.util.graphics.Color;

/**
 * Calculate a combination of two Colors, using a weight for the first color.
 * In most use cases, the second color needs to be seen as a Mask for the first color.
 * Some examples:
 * <ol>
 * <li>In Image Operations, the second (bw) color may be in [0,255] and weight is a factor</li>
 * <li>In Mask Operations, the second (mask) color is in {0,1} and weight is >=0</li>
 * <li>In Mix Operations, the second (only) color is in [0,1] and weight is in [0,1]</li>
 * </ol>
 */
@FunctionalInterface
public interface WeightedReduction extends TriFunction<Color, Color, Double, Color> {

	/**
	 * Make a weighted reduction of two and return a third value with specific types.
	 * This Function signature is not commutative!
	 *
	 * @param first  first color, with values in it's native color model (e.g. [0,255], [0,127]
	 * @param second mask color, with values in [0,255], [0,1] or [0,100] dependent on the demanded operation.
	 * @param weight weight of the first color (can be any value >= 0, contextual)
	 *               Examples:
	 *               <ul>
	 *               <li>in [0,1], alpha blending</li>
	 *               <li>>=0, gamma or brightness factor.</li>
	 *               </ul>
	 * @return a color that should be visible.
	 *         Examples: result = max(0,min(255,w*color + (1-w) * bg))
	 */
	@Override
	Color apply(Color first, Color second, Double weight);
}
