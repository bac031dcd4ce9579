package gdi.util.graphs;

/**
 * Package-private; only reachable from outside through NodeRenderInterface.
 */
interface NodeSizeInterface {
	/**
	 * @return The nodes radius in pixels. The drawn circle's origin must be in the center.
	 */
	public double getRadius();
}
