/*
 * Supplies a cost between two tiles for a mover, used to guide A* searches.
 */
package gdi.game.pathFinder;

import gdi.game.map.Map;
import gdi.game.map.MapTile;

public interface WalkingHeuristic {
	public float getCost(Map map, Mover mover, MapTile start, MapTile target);
}
