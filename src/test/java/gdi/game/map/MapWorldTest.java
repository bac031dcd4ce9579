/*
 * Exercises MapWorld in a real window and on an isometric map. The first test builds a 10 x 8 grid
 * of 40 x 30 px tiles. It checks pixel-to-tile conversion, single and grid assets and how
 * SimpleMover treats them, sprites moving between tiles and their draw order, collisions and
 * free-position search, and hover and selection by mouse. The second test checks that every cell
 * of an isometric map is found from its mid and from a point just inside its left corner.
 */
package gdi.game.map;

import static gdi.game.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import gdi.game.pathFinder.astar.SimpleMover;
import gdi.util.math.Vec2D;

class MapWorldTest {

	/** An asset that fills its tile. */
	static class Block extends MapTileAsset {
		Block(MapWorld w) {
			super(w);
		}

		@Override
		public void render(Graphics2D g) {
			// Covers the whole tile, so a sprite drawn beneath it cannot be seen in the pixel
			// check.
			g.setColor(Color.GREEN);
			g.fillRect(0, 0, getTile().getMap().getTileWidth(), getTile().getMap().getTileHeight());
		}
	}

	/** A sprite drawn as a small red square. */
	static class Dot extends MapSprite {
		Dot(double x, double y, MapWorld w) {
			super(x, y, w);
			setSortOrder(SortOrder.AUTO);
		}

		@Override
		protected void renderLocal(Graphics2D g) {
			g.setColor(Color.RED);
			// A 5 x 5 square centred on the sprite's location, spanning -2 to +2 on each axis.
			g.fillRect(-2, -2, 5, 5);
		}
	}

	@Test
	void gridMapWithHoverSelectAssetsAndSprites() throws Exception {
		final List<String> events = new CopyOnWriteArrayList<>();
		MapWorld w = new MapWorld(ARGS, 10, 8, 40, 30) {
			@Override
			protected void didHoverOverTile(MapTile tile, MapTile oldTile, int xt, int yt) {
				events.add("hover " + tile);
			}

			@Override
			protected void didSelectTile(MapTile tile, int xt, int yt) {
				events.add("select " + tile + " at " + xt + "," + yt);
			}
		};
		Map map = w.getMap();
		assertEquals(40, map.getTileWidth());
		// Width and height are one pixel more than tiles times size: 10 x 40 + 1 and 8 x 30 + 1.
		// The window is fitted to 400 x 240.
		assertEquals(401, map.getWidth());
		assertEquals(241, map.getHeight());
		// Pixel 130,75 lies in column 130 / 40 = 3 and row 75 / 30 = 2. A negative coordinate is
		// outside the map and gives null.
		assertEquals(map.getTile(3, 2), map.getTileAtPixel(130, 75));
		assertNull(map.getTileAtPixel(-5, 10));
		// Tile 3/2 starts at 3 x 40, 2 x 30, which is 120,60. Its mid adds half a tile, 20 and 15.
		assertEquals(new Vec2D(140, 75), map.getTileMid(3, 2));
		assertEquals(new Vec2D(120, 60), map.getTile(3, 2).getOrigin());
		// the window is fitted to the map
		assertEquals(400, w.getWindow().getWidth());
		assertEquals(240, w.getWindow().getHeight());

		// assets: one tile, and a grid of 2 x 2 tiles anchored bottom-left
		Block block = new Block(w);
		map.getTile(5, 1).setAsset(block);
		MapTileAssetGrid grid = new MapTileAssetGrid(2, 2, w);
		map.getTile(7, 5).setAsset(grid);
		// A 2 x 2 grid set on 7/5 also covers 8/4, and each covered tile's asset leads back to the
		// grid as its main asset.
		assertSame(grid, map.getTile(8, 4).getAsset().getMainAsset());
		assertSame(map.getTile(7, 5), grid.getTile());
		SimpleMover mover = new SimpleMover();
		assertTrue(mover.isBlockedBy(map.getTile(8, 4), map.getTile(9, 4), null));
		assertFalse(mover.isBlockedBy(map.getTile(8, 4), map.getTile(7, 4), null));
		assertFalse(mover.isBlockedBy(map.getTile(6, 1), map.getTile(5, 1), null));
		// Removing the grid clears the covered tile 8/4 as well as its own tile 7/5.
		grid.removeFromTile();
		assertNull(map.getTile(8, 4).getAsset());
		assertNull(map.getTile(7, 5).getAsset());

		// sprites follow their tile; AUTO draws a sprite above the tile's centre below the asset
		Dot hidden = new Dot(5 * 40 + 20, 30 + 8, w);
		Dot shown = new Dot(5 * 40 + 10, 30 + 24, w);
		Dot walker = new Dot(15, 15, w);
		w.setTitle("map");
		w.run();
		Component area = drawingArea("map");
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		// A sprite's tile is updated by the running loop, so the test waits. Moving the walker to
		// x 95 puts it in column 2 and leaves tile 0/0 empty.
		waitFor(() -> map.getTile(0, 0).equals(walker.getMapTile()));
		walker.setLocation(new Vec2D(95, 15));
		waitFor(() -> map.getTile(2, 0).equals(walker.getMapTile()));
		assertEquals(0, map.getTile(0, 0).numberOfSprites());
		waitFor(() -> Color.RED.equals(pixel(robot, area, 5 * 40 + 10, 30 + 24)));
		waitFor(() -> Color.GREEN.equals(pixel(robot, area, 5 * 40 + 20, 30 + 8)));
		assertSame(map.getTile(5, 1), hidden.getMapTile());

		// collisions on a tile, and a free position found on the same tile
		Dot near = new Dot(5 * 40 + 12, 30 + 26, w);
		// near is 2 px right of and 2 px below shown, about 2.8 px away: within 5, so shown is
		// found, but not within 2.
		waitFor(() -> shown.equals(near.collides(5)));
		assertNull(near.collides(2));
		// no place on this tile is 32 px away from both other sprites
		assertFalse(near.findFreePosition(32, false));
		// After a search for 3 px of room succeeds, near must collide with nothing at 3 px.
		assertTrue(near.findFreePosition(3, false));
		assertNull(near.collides(3));

		// hover and select under the mouse, with the selection modes
		map.getTile(1, 3).setSelectOnClick(MapTile.SelectionMode.TOGGLE);
		// The click at 10,12 falls inside tile 1/3, which spans x 40-79 and y 90-119, and the
		// handler must receive those offsets within the tile.
		click(robot, area, 1 * 40 + 10, 3 * 30 + 12, InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> events.contains("select [tile: 1/3] at 10,12"));
		assertTrue(events.contains("hover [tile: 1/3]"));
		waitFor(() -> map.getTile(1, 3).isSelected());
		assertSame(map.getTile(1, 3), w.getLastSelectedTile());
		assertSame(map.getTile(1, 3), w.getHoveredTile());
		// With TOGGLE a second click clears the selection, so the last selected tile becomes null.
		// Tile 2/3 keeps its default mode: its click is reported, but the tile must not stay
		// selected.
		click(robot, area, 1 * 40 + 10, 3 * 30 + 12, InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> !map.getTile(1, 3).isSelected());
		assertNull(w.getLastSelectedTile());
		click(robot, area, 2 * 40 + 10, 3 * 30 + 12, InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> events.contains("select [tile: 2/3] at 10,12"));
		assertFalse(map.getTile(2, 3).isSelected());
		w.stop();
	}

	@Test
	void isometricMapFindsTheTileOfEveryCell() {
		IsometricMap map = new IsometricMap(6, 5, new Vec2D(0, 100), new Vec2D(32, -16), new Vec2D(32, 16));
		new MapWorld(ARGS, map);
		for (int c = 0; c < 6; c++)
			for (int r = 0; r < 5; r++) {
				Vec2D mid = map.getTileMid(c, r);
				assertSame(map.getTile(c, r), map.getTileAtPixel(mid.x, mid.y), c + "/" + r);
				// points inside the diamond near its corners belong to the same tile
				Vec2D left = map.getTileLeft(c, r).add(new Vec2D(4, 0));
				assertSame(map.getTile(c, r), map.getTileAtPixel(left.x, left.y), c + "/" + r);
			}
		// A point up and left of the map's origin lies on no tile.
		assertNull(map.getTileAtPixel(-10, -10));
	}
}
