package gdi.game.pathFinder.dijkstra;

import gdi.game.map.Map;
import gdi.game.map.MapTile;
import gdi.util.math.Vec2D;

import java.util.Collection;
import java.util.HashMap;

/**
 * Graph representation of map.
 */
public class MapGraph {
	/**
	 * Keyed by Vec2D(row, column). Lookups must build the key in the same order.
	 */
	private HashMap<Vec2D, MapGraphNode> nodes;

	private boolean allowDiagMovement;

	public MapGraph(Map map, boolean allowDiagMovement) {
		nodes = new HashMap<Vec2D, MapGraphNode>();
		this.allowDiagMovement = allowDiagMovement;

		updateGraph(map);
	}

	/**
	 * Gets the nodes.
	 * 
	 * @return the nodes
	 */
	public Collection<MapGraphNode> getNodes() {
		return nodes.values();
	}

	/**
	 * Gets a MapGraphNode for specified position.
	 * 
	 * @param position
	 *            position
	 * @return node or null
	 */
	public MapGraphNode getMapGraphNode(Vec2D position) {
		return nodes.get(position);
	}

	/**
	 * Updates the graph.
	 * <p>
	 * Complexity: O(n) <br>
	 * with n = map size.
	 * 
	 * @param map
	 *            map
	 * @return the graph
	 */
	public MapGraph updateGraph(Map map) {
		// clear old representation
		nodes.clear();

		// initialize
		int rows = map.getRows();
		int cols = map.getColumns();
		// At cell (r, c), entries c - 1 and up still hold row r - 1. Entries below c - 1 already
		// hold row r.
		MapGraphNode[] topNeighbors = new MapGraphNode[cols];
		MapGraphNode leftNeighbor = null;

		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// getTile takes the column first.
				MapTile tile = map.getTile(c, r);
				MapGraphNode newNode = new MapGraphNode(tile);

				// add to nodes
				nodes.put(new Vec2D(tile.getRow(), tile.getColumn()), newNode);

				if (c > 0) {
					newNode.addNeighbor(leftNeighbor);
					leftNeighbor.addNeighbor(newNode);
				}

				if (r > 0) {
					MapGraphNode top = topNeighbors[c];
					newNode.addNeighbor(top);
					top.addNeighbor(newNode);

					if (allowDiagMovement) {
						// add topLeft
						if (c > 0) {
							MapGraphNode topLeft = topNeighbors[c - 1];
							newNode.addNeighbor(topLeft);
							topLeft.addNeighbor(newNode);
						}

						// add topRight
						if (c < cols - 1) {
							MapGraphNode topRight = topNeighbors[c + 1];
							newNode.addNeighbor(topRight);
							topRight.addNeighbor(newNode);
						}
					}
				}

				// update
				if (c > 0) {
					// The write is delayed by one column so that (r - 1, c - 1) stays available as
					// top-left for cell (r, c). Example with 3 columns: at (1, 1) the array is
					// [(0,0), (0,1), (0,2)], and afterwards [(1,0), (0,1), (0,2)].
					topNeighbors[c - 1] = leftNeighbor;
				}

				// No later column will overwrite the last entry, so it is stored at once.
				if (c == cols - 1) {
					topNeighbors[c] = newNode;
				}

				leftNeighbor = newNode;
			}
		}

		return this;
	}
}
