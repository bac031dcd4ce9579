/*
 * Finds a least-cost path between two tiles with Dijkstra's algorithm over a prebuilt MapGraph,
 * asking the mover about blocking and step costs. Costs and parents live in the shared graph
 * nodes, so they are reset after each search.
 */
package gdi.game.pathFinder.dijkstra;

import gdi.game.map.Map;
import gdi.game.map.MapTile;
import gdi.game.pathFinder.Mover;
import gdi.game.pathFinder.Path;
import gdi.game.pathFinder.PathFinder;
import gdi.util.math.Vec2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.PriorityQueue;

public class Dijkstra implements PathFinder {
	private MapGraph mapGraph;

	public Dijkstra(Map map, boolean allowDiagMovement) {
		mapGraph = new MapGraph(map, allowDiagMovement);
	}

	@Override
	public Path findPath(Mover mover, MapTile start, MapTile target) {
		if (start == null || target == null || mover == null) {
			return null;
		}

		if (start.equals(target)) {
			return new Path();
		}

		// Keys are built as (row, column) to match how MapGraph stores its nodes.
		MapGraphNode startNode = mapGraph.getMapGraphNode(new Vec2D(
				start.getRow(), start.getColumn()));
		MapGraphNode targetNode = mapGraph.getMapGraphNode(new Vec2D(target
				.getRow(), target.getColumn()));

		if (startNode == null || targetNode == null) {
			return null;
		}

		PriorityQueue<MapGraphNode> queue = new PriorityQueue<MapGraphNode>();

		startNode.setMinCosts(0);
		queue.add(startNode);

		while (!queue.isEmpty()) {
			MapGraphNode next = queue.poll();

			ArrayList<MapGraphNode> neighbors = next.getNeighbors();
			for (MapGraphNode neighbor : neighbors) {

				// Blocking is checked for the step from the node being expanded, toward the target.
				if (mover.isBlockedBy(neighbor.getTile(), next.getTile(), target)) {
					continue;
				}

				float costs = mover.getCosts(next.getTile(), neighbor.getTile());
				float fullCosts = next.getMinCosts() + costs;

				if (fullCosts < neighbor.getMinCosts()) {
					// The queue does not reorder an element whose cost changes, so the node is
					// removed first and added again after the update.
					queue.remove(neighbor);
					neighbor.setMinCosts(fullCosts);
					neighbor.setParent(next);
					queue.add(neighbor);
				}
			}
		}

		// update path; a target without a parent was not reached, and there is no path
		Path path = null;
		// Walking parent links from the target and prepending each midpoint yields steps in
		// start-to-target order.
		if (targetNode.getParent() != null) {
			path = new Path();
			MapGraphNode node = targetNode;
			while (node != null) {
				MapTile tile = node.getTile();
				path.prependStep(tile.getMid());
				node = node.getParent();
			}
		}

		// reset graph
		Collection<MapGraphNode> nodes = mapGraph.getNodes();
		// Restores the initial state so the next search starts from infinite costs and no parents.
		for (MapGraphNode node2 : nodes) {
			node2.setMinCosts(Float.POSITIVE_INFINITY);
			node2.setParent(null);
		}

		return path;
	}
}
