package gdi.game.pathFinder.astar;

import gdi.game.map.Map;
import gdi.game.map.MapTile;
import gdi.game.pathFinder.Mover;
import gdi.game.pathFinder.Path;
import gdi.game.pathFinder.PathFinder;
import gdi.game.pathFinder.WalkingHeuristic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.PriorityQueue;

/**
 * A <code>Pathfinder</code> implementation that uses the AStar algorithm to
 * find paths.
 */
public class AStarPathFinder implements PathFinder {
	/** The set of nodes that have been searched through */
	private ArrayList<Node> closed = new ArrayList<Node>();
	/** The set of nodes that we do not yet consider fully searched */
	private PriorityQueue<Node> open = new PriorityQueue<Node>();

	/** The map being searched */
	private Map map;
	/** The maximum depth of search we're willing to accept before giving up */
	private int maxSearchDistance;
	/**
	 * Cache of search nodes keyed by row * columns + column. Nodes are created on first use and
	 * kept across searches, so their search state must be cleared before each search.
	 */
	private HashMap<Integer, Node> nodes;

	private boolean allowDiagMovement;
	private WalkingHeuristic heuristic;

	/**
	 * Create a path finder with the given heuristic.
	 * 
	 * @param map
	 *          The map to be searched
	 * @param maxSearchDistance
	 *          The maximum depth we'll search before giving up
	 * @param allowDiagMovement
	 *          True if the search should try diagonal movement
	 * @param heuristic
	 *          The heuristic used to estimate the remaining costs
	 */
	public AStarPathFinder(Map map, int maxSearchDistance,
			boolean allowDiagMovement, WalkingHeuristic heuristic) {
		this.heuristic = heuristic;
		this.map = map;
		this.maxSearchDistance = maxSearchDistance;
		this.allowDiagMovement = allowDiagMovement;
		nodes = new HashMap<Integer, Node>();
	}

	/**
	 * Creates the node on first request. Example: with 10 columns, row 2 and column 3 give key 23.
	 * Note that map.getTile takes the column first.
	 */
	private Node getNode(int row, int column) {
		int key = row * map.getColumns() + column;
		if (!nodes.containsKey(key)) {
			nodes.put(key, new Node(map.getTile(column, row)));
		}
		return nodes.get(key);
	}

	private void resetNodes() {
		Collection<Node> n = nodes.values();
		for (Node node : n) {
			node.reset();
		}
	}

	/**
	 * @see gdi.game.pathFinder.PathFinder#findPath(gdi.game.pathFinder.Mover,
	 *      gdi.game.map.MapTile, gdi.game.map.MapTile)
	 */
	@Override
	public Path findPath(Mover mover, MapTile start, MapTile target) {

		if (mover == null || start == null || target == null) {
			return null;
		}

		if (start.equals(target)) {
			return new Path();
		}

		// easy first check, if the tile is blocked, fail
		if (mover.isBlockedBy(target, start, target)) {
			return null;
		}

		int startRow = start.getRow();
		int startCol = start.getColumn();
		int targetRow = target.getRow();
		int targetCol = target.getColumn();
		Node startNode = getNode(startRow, startCol);
		Node targetNode = getNode(targetRow, targetCol);

		// Must run before the start node is queued. Otherwise a parent left over from an earlier
		// search could make the reachability check below pass for an unreached target.
		resetNodes();

		closed.clear();
		open.clear();

		// initial state for A*. The closed group is empty. Only the starting
		// tile is in the open list and it's cost is zero, i.e. we're already there
		open.add(startNode);

		// Holds the deepest parent chain seen so far, not the number of loop passes. The search
		// stops once any queued node is maxSearchDistance steps from the start.
		int depth = 0;

		while ((depth < maxSearchDistance) && (open.size() != 0)) {
			// pull out the first node in our open list, this is determined to be
			// the most likely to be the next step based on our heuristic
			Node current = open.poll();
			// The target's parent was already set when it was queued, so the path can be rebuilt
			// from here.
			if (current.getTile().equals(target)) {
				break;
			}

			closed.add(current);

			// search through all the neighbours of the current node evaluating
			// them as next steps
			int currRow = current.getTile().getRow();
			int currCol = current.getTile().getColumn();
			for (int rr = currRow - 1; rr <= currRow + 1; rr++) {
				for (int cc = currCol - 1; cc <= currCol + 1; cc++) {
					// not a neighbour, its the current tile
					if ((rr == currRow) && (cc == currCol)) {
						continue;
					}

					// if we're not allowing diagonal movement then only
					// one of row or column can be different
					if (!allowDiagMovement) {
						if ((rr != currRow) && (cc != currCol)) {
							continue;
						}
					}

					// determine the location of the neighbour
					// and evaluate it
					if (isValidLocation(mover, startRow, startCol, rr, cc, current.getTile(),
							target)) {
						// the cost to get to this node is cost of the current plus the
						// movement cost to reach this node. Note that the heuristic value
						// is only used in the sorted open list
						Node neighbor = getNode(rr, cc);

						float nextStepCost = current.cost
								+ mover.getCosts(current.getTile(), neighbor.getTile());

						// if the new cost we've determined for this node is lower than
						// it has been previously makes sure the node hasn't been
						// discarded. We've determined that there might have been a better
						// path to get to this node so it needs to be re-evaluated
						if (nextStepCost < neighbor.cost) {
							// The cost must only change while the node is outside the queue.
							// PriorityQueue does not reorder an element whose key changes in
							// place. Both remove and contains use Node's identity-based equals.
							open.remove(neighbor);
							closed.remove(neighbor);
						}

						// if the node hasn't already been processed and discarded then
						// reset it's cost to our current cost and add it as a next possible
						// step (i.e. to the open list)
						if (!open.contains(neighbor) && !closed.contains(neighbor)) {
							// A node seen for the first time has cost 0 after reset, so it never
							// passes the check above. It is queued only here.
							neighbor.cost = nextStepCost;
							neighbor.heuristic = heuristic.getCost(map, mover,
									neighbor.getTile(), target);
							open.add(neighbor);
							// setParent returns the neighbour's depth, one more than current's
							// depth.
							depth = Math.max(depth, neighbor.setParent(current));
						}
					}
				}
			}
		}

		// the target was never reached, so there was no path. Just return null
		if (targetNode.parent == null) {
			return null;
		}

		// At this point we've definitely found a path so we can uses the parent
		// references of the nodes to find out way from the target location back
		// to the start recording the nodes on the way.
		Path path = new Path();

		// The start node never gets a parent because isValidLocation rejects the start tile. The
		// walk therefore ends there.
		while (!targetNode.equals(startNode)) {
			path.prependStep(targetNode.getTile().getMid());
			targetNode = targetNode.parent;
		}
		// Added last so the path begins with the start tile's midpoint.
		path.prependStep(start.getMid());

		// thats it, we have our path
		return path;
	}

	/**
	 * Check if a given location is valid for the supplied mover
	 * 
	 * @param mover
	 *          The mover that would hold a given location
	 * @param startRow
	 *          The starting row
	 * @param startCol
	 *          The starting column
	 * @param targetRow
	 *          The row of the location to check
	 * @param targetCol
	 *          The column of the location to check
	 * @param fromTile
	 *          The tile the step comes from
	 * @param endTile
	 *          The target tile of the search
	 * @return True if the location is valid for the given mover
	 */
	protected boolean isValidLocation(Mover mover, int startRow, int startCol,
			int targetRow, int targetCol, MapTile fromTile, MapTile endTile) {
		boolean invalid = (targetCol < 0) || (targetRow < 0)
				|| (targetCol >= map.getColumns()) || (targetRow >= map.getRows());

		if (!invalid) {
			// The start tile is never a valid neighbour, so it is never re-queued.
			if ((startRow == targetRow) && (startCol == targetCol)) {
				invalid = true;
			} else {
				// getNode creates and caches a node even for tiles that turn out to be blocked.
				MapTile tile = getNode(targetRow, targetCol).getTile();
				invalid = mover.isBlockedBy(tile, fromTile, endTile);
			}
		}

		return !invalid;
	}

	/**
	 * A single node in the search graph
	 */
	private class Node implements Comparable<Node> {
		/** The parent of this node, how we reached it in the search */
		private Node parent;
		/** The heuristic cost of this node */
		private float heuristic;
		private MapTile tile;
		/** The path cost for this node */
		private float cost = 0;
		/** The search depth of this node */
		private int depth = 0;

		/**
		 * Create a new node
		 * 
		 * @param tile
		 *          The tile of the node
		 */
		public Node(MapTile tile) {
			this.tile = tile;
		}

		/**
		 * @return tile
		 */
		public MapTile getTile() {
			return tile;
		}

		/**
		 * Clears all per-search state. The tile stays, so cached nodes can be reused.
		 */
		public void reset() {
			parent = null;
			heuristic = 0;
			cost = 0;
			depth = 0;
		}

		/**
		 * Set the parent of this node
		 * 
		 * @param parent
		 *          The parent node which lead us to this node
		 * @return The depth we have now reached in searching
		 */
		public int setParent(Node parent) {
			// The start node keeps depth 0 after reset, so its neighbours get depth 1.
			depth = parent.depth + 1;
			this.parent = parent;

			return depth;
		}

		/**
		 * @see Comparable#compareTo(Object)
		 */
		@Override
		public int compareTo(Node other) {
			float heuristicCosts = heuristic + cost;
			float otherHeuristicCosts = other.heuristic + other.cost;

			if (heuristicCosts < otherHeuristicCosts) {
				return -1;
			} else if (heuristicCosts > otherHeuristicCosts) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
