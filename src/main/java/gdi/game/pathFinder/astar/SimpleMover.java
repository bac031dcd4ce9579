package gdi.game.pathFinder.astar;

import gdi.game.map.MapTile;
import gdi.game.pathFinder.Mover;
import gdi.game.pathFinder.WalkingHeuristic;

/**
 * An implementation of <code>Mover</code> for the tile-based map.
 */
public class SimpleMover implements Mover {
	/** The specific walking heuristic for pathfinding on the map. */
	private WalkingHeuristic heuristic;
	/**
	 * The same costs feed ClosestHeuristic, so the estimate uses the same units as getCosts.
	 */
	private int straightCosts = 10;
	private int diagonalCosts = 13;

	/**
	 * Create a new Walking Mover that is responsible for movement of units on
	 * the map.
	 */
	public SimpleMover() {
		heuristic = new ClosestHeuristic(straightCosts, diagonalCosts);
	}

	/**
	 * @see gdi.game.pathFinder.Mover#isBlockedBy(gdi.game.map.MapTile,
	 *      gdi.game.map.MapTile, gdi.game.map.MapTile)
	 */
	@Override
	public boolean isBlockedBy(MapTile target, MapTile start, MapTile end) {
		// target tile blocked, if tile has asset
		boolean hasAsset = target.getAsset() != null;

		// A tile without an asset is always passable.
		if (!hasAsset) {
			return false;
		}

		// transition case: if target has an asset and start has the same asset
		// the asset is passable (e.g. doors,...)
		if (hasAsset && start != null && start.getAsset() != null
				&& start.getAsset().getMainAsset() == target.getAsset().getMainAsset()) {
			return false;
		}

		return true;
	}

	/**
	 * @see gdi.game.pathFinder.Mover#getCosts(gdi.game.map.MapTile,
	 *      gdi.game.map.MapTile)
	 */
	@Override
	public float getCosts(MapTile start, MapTile target) {
		// Assumes adjacent tiles. Any move that changes both row and column is charged as one
		// diagonal step.
		if ((start.getRow() != target.getRow())
				&& (start.getColumn() != target.getColumn())) {
			return diagonalCosts;
		}

		return straightCosts;
	}

	/**
	 * @see gdi.game.pathFinder.Mover#getWalkingHeuristic()
	 */
	@Override
	public WalkingHeuristic getWalkingHeuristic() {
		return heuristic;
	}

	@Override
	public boolean canMoveDiagonally() {
		return true;
	}
}
