package gdi.game.pathFinder;

import gdi.game.map.MapTile;

/**
 * Describes how one kind of walker moves. Navigator keys its path, finder and wrapper caches by
 * the instance, so equals and hashCode decide sharing.
 */
public interface Mover {

	/**
	 * 
	 * call-with (null,null,null) iff 'isBlockedBy' compares a tile directly to the desired pos
	 * 
	 * @param from
	 *            if this parameter is not null, desiredPos needs to be a neighbour of from
	 * @param to
	 *            if this parameter is not null, desiredPos needs to be a neighbour of to TODO: Maybe adding 'from' and 'to' is
	 *            all redundant, since the pathfinder will always pass them anyway, and they can be found from lastdoor and
	 *            lastlastdoor
	 */
	public boolean isBlockedBy(MapTile desiredPos, MapTile from, MapTile to);

	public float getCosts(MapTile from, MapTile to);

	public WalkingHeuristic getWalkingHeuristic();

	public boolean canMoveDiagonally();

}
