package gdi.game.pathFinder;

import gdi.game.map.MapTile;

/**
 * Navigator caches one implementation per mover and reuses it for every search with that mover.
 */
public interface PathFinder {
	/**
	 * Calculate a path from a start and target tile
	 * 
	 * @param mover
	 *            the instance that will be used to walk the path
	 * @param start
	 *            the start tile
	 * @param target
	 *            the tile to find the path to
	 * @return the path or null if no path was found
	 */
	public Path findPath(Mover mover, MapTile start, MapTile target);
}
