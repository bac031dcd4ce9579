/*
 * Checks path finding on an 8 x 6 map of 32 px tiles, walled by assets in column 3 except in the
 * last row. A* and Dijkstra must find walkable paths of equal length from 0/0 to 6/0, and the
 * Navigator must shorten them. Every finder must find nothing once the gap is closed, and the
 * Navigator must then work on a new map it is given. The second test writes walking frames as PNG
 * files and has the Navigator walk a sprite to a tile and then to an asset; a user event signals
 * each arrival.
 */
package gdi.game.pathFinder;

import static gdi.game.Screen.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gdi.game.events.UserEvent;
import gdi.game.map.Map;
import gdi.game.map.MapTile;
import gdi.game.map.MapTileAsset;
import gdi.game.map.MapWorld;
import gdi.game.map.WalkingMapSprite;
import gdi.game.pathFinder.astar.AStarPathFinder;
import gdi.game.pathFinder.astar.ClosestHeuristic;
import gdi.game.pathFinder.astar.SimpleMover;
import gdi.game.pathFinder.dijkstra.Dijkstra;
import gdi.util.graphics.Color;
import gdi.util.graphics.SingleImage;
import gdi.util.math.Vec2D;

class PathFinderTest {

	@TempDir
	Path dir;

	/** A map of 8 x 6 tiles of 32 px with a wall in column 3 that is open in the last row. */
	private static MapWorld walledWorld() {
		MapWorld w = new MapWorld(gdi.game.Screen.ARGS, 8, 6, 32, 32);
		for (int r = 0; r < 5; r++)
			w.getMap().getTile(3, r).setAsset(new MapTileAsset(w));
		return w;
	}

	/** The simple mover's rules, with no heuristic: the navigator takes Dijkstra for it. */
	private static Mover withoutHeuristic() {
		return new SimpleMover() {
			@Override
			public WalkingHeuristic getWalkingHeuristic() {
				return null;
			}
		};
	}

	/**
	 * A path must start at the start tile's mid and end at the target's mid. Every step must lie
	 * on a tile without an asset.
	 */
	private static void assertWalkable(Map map, gdi.game.pathFinder.Path p, MapTile start, MapTile target) {
		assertNotNull(p);
		assertEquals(start.getMid(), p.getStep(0));
		assertEquals(target.getMid(), p.getStep(p.getLength() - 1));
		for (Vec2D step : p.getSteps())
			assertNull(map.getTileAtPixel(step.x, step.y).getAsset(), step.toString());
	}

	@Test
	void pathsGoAroundBlockedTilesAndUnreachableTargetsHaveNone() {
		MapWorld w = walledWorld();
		Map map = w.getMap();
		MapTile start = map.getTile(0, 0), target = map.getTile(6, 0);
		SimpleMover mover = new SimpleMover();

		// Only the step counts of A* and Dijkstra are compared, not the steps themselves.
		gdi.game.pathFinder.Path astar = new AStarPathFinder(map, 48, true, new ClosestHeuristic(10, 13))
				.findPath(mover, start, target);
		assertWalkable(map, astar, start, target);
		gdi.game.pathFinder.Path dijkstra = new Dijkstra(map, true).findPath(mover, start, target);
		assertWalkable(map, dijkstra, start, target);
		assertEquals(astar.getLength(), dijkstra.getLength());

		// the navigator shortens the path where a straight line is free
		gdi.game.pathFinder.Path short1 = new Navigator(map).getPath(withoutHeuristic(), start, target);
		assertTrue(short1.getLength() < dijkstra.getLength());
		// However many steps are dropped, the last step must still be the target's mid.
		assertEquals(target.getMid(), short1.getStep(short1.getLength() - 1));

		// Filling 3/5 closes the wall's only gap, so each finder must return null rather than a
		// path.
		map.getTile(3, 5).setAsset(new MapTileAsset(w));
		assertNull(new AStarPathFinder(map, 48, true, new ClosestHeuristic(10, 13)).findPath(mover, start, target));
		assertNull(new Dijkstra(map, true).findPath(mover, start, target));
		Navigator navigator = new Navigator(map);
		Mover dijkstraMover = withoutHeuristic();
		assertNull(navigator.getPath(dijkstraMover, start, target));

		// after a switch to an open map, the navigator finds its way on that map
		Map open = new MapWorld(gdi.game.Screen.ARGS, 8, 6, 32, 32).getMap();
		// update hands the navigator another map, and paths are then checked against that map's
		// tiles.
		navigator.update(open);
		assertWalkable(open, navigator.getPath(dijkstraMover, open.getTile(0, 0), open.getTile(6, 0)),
				open.getTile(0, 0), open.getTile(6, 0));
	}

	@Test
	void navigatorWalksASpriteToATileAndToAnAsset() throws Exception {
		// Two 8 x 8 frames per orientation, red then blue, named to fit the pattern walk%s%d.png
		// that is given to the sprite below.
		for (WalkingMapSprite.Orientation o : WalkingMapSprite.Orientation.values())
			for (int i = 1; i <= 2; i++) {
				SingleImage img = new SingleImage(8, 8, false);
				Color frame = i == 1 ? Color.RED : Color.BLUE;
				img.forEachInplace(c -> frame);
				img.save(dir.resolve("walk" + o.name() + i + ".png").toFile());
			}
		MapWorld w = walledWorld();
		Map map = w.getMap();
		WalkingMapSprite knight = new WalkingMapSprite(dir + File.separator + "walk%s%d.png", 8,
				map.getTile(0, 0).getMid().x, map.getTile(0, 0).getMid().y, w);
		w.run();
		waitFor(() -> knight.getMapTile() == map.getTile(0, 0));

		final List<String> arrived = new CopyOnWriteArrayList<>();
		Navigator navigator = new Navigator(map);
		Mover mover = new SimpleMover();
		// moveTo must return true, and the test then waits for the arrival event to run on the
		// loop.
		assertTrue(navigator.moveTo(knight, mover, -400, map.getTile(6, 1), new UserEvent(w) {
			@Override
			public void processOnRenderLoop() {
				arrived.add("tile");
			}
		}));
		waitFor(() -> arrived.contains("tile"));
		assertSame(map.getTile(6, 1), knight.getMapTile());

		MapTileAsset house = new MapTileAsset(w);
		// The house stands on 6/4. The sprite is expected to stop within 32 px of that tile's mid
		// but on a different tile.
		map.getTile(6, 4).setAsset(house);
		assertTrue(navigator.moveTo(knight, mover, -400, house, new UserEvent(w) {
			@Override
			public void processOnRenderLoop() {
				arrived.add("asset");
			}
		}));
		waitFor(() -> arrived.contains("asset"));
		// it stands at the door, next to the asset's tile
		assertTrue(Vec2D.distance(knight.getLocation(), map.getTile(6, 4).getMid()) < 32);
		assertNotSame(map.getTile(6, 4), knight.getMapTile());
		w.stop();
	}
}
