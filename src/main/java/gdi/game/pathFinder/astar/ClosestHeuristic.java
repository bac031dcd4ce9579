package gdi.game.pathFinder.astar;

import gdi.game.map.Map;
import gdi.game.map.MapTile;
import gdi.game.pathFinder.Mover;
import gdi.game.pathFinder.WalkingHeuristic;

/**
 * A heuristic that uses the tile that is closest to the target as the next best
 * tile
 */
public class ClosestHeuristic implements WalkingHeuristic {
	private int straightCosts;
	private int diagonalCosts;

	public ClosestHeuristic(int straightCosts, int diagonalCosts) {
		this.straightCosts = straightCosts;
		this.diagonalCosts = diagonalCosts;
	}

	/**
	 * @see gdi.game.pathFinder.WalkingHeuristic#getCost(gdi.game.map.Map,
	 *      gdi.game.pathFinder.Mover, MapTile start, MapTile target)
	 */
	@Override
	public float getCost(Map map, Mover mover, MapTile start, MapTile target) {
		// Example with straight 10 and diagonal 13, dx 5 and dy 3: 10 * 8 + (13 - 20) * 3 = 59.
		// That is 3 diagonal steps (39) plus 2 straight steps (20).
		int dx = Math.abs(start.getColumn() - target.getColumn());
		int dy = Math.abs(start.getRow() - target.getRow());

		// diagonal distance: diagonal steps where possible, straight steps for the rest
		return straightCosts * (dx + dy)
				+ (diagonalCosts - 2 * straightCosts) * Math.min(dx, dy);
	}
}
