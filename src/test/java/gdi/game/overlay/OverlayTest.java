/*
 * Checks the overlay widgets of a MapWorld. The first test shows a panel holding a button, two
 * toggle buttons and a label. A robot clicks them and presses the button's hot key, and one shared
 * handler records each activation. It also renders a toggle's border into an image and scans the
 * screen for the label's text. The second test needs no window: it checks how anchor, size, sprite
 * and tile constraints place panels when applayConstraints is called.
 */
package gdi.game.overlay;

import static gdi.game.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import gdi.game.map.MapSprite;
import gdi.game.map.MapTile;
import gdi.game.map.MapWorld;
import gdi.game.overlay.constraints.AnchorBottomRight;
import gdi.game.overlay.constraints.AnchorTopLeft;
import gdi.game.overlay.constraints.FollowSize;
import gdi.game.overlay.constraints.RelativeToMapTile;
import gdi.game.overlay.constraints.RelativeToSprite;
import gdi.util.math.Vec2D;

class OverlayTest {

	@Test
	void panelWithButtonsTogglesAndALabel() throws Exception {
		final List<String> fired = new CopyOnWriteArrayList<>();
		Widget.EventHandler record = new Widget.EventHandler() {
			@Override
			public void widgetWasActivated(Widget widget, Widget.State currentState) {
				// Each activation is logged by widget ID, with " on" appended when the reported
				// state is selected.
				fired.add(widget.getWidgetID() + (currentState.isSelected() ? " on" : ""));
			}
		};
		MapWorld w = new MapWorld(ARGS, 10, 8, 40, 30);
		Panel panel = new Panel(w, 20, 20, 300, 200);
		panel.setBackgroundColor(Color.BLUE);
		Button ok = new Button(w, 10, 10, 100, 30, "OK", "ok", record);
		ok.setHotKey('k');
		// Both toggles are built with the same value 1L, and selecting "two" is expected to
		// deselect "one".
		ToggleButton one = new ToggleButton(w, 10, 50, 100, 30, "One", 1L, "one", record);
		ToggleButton two = new ToggleButton(w, 120, 50, 100, 30, "Two", 1L, "two", record);
		Label label = new Label(w, 10, 100, 200, 30, "WWWWWWWW");
		panel.add(ok);
		panel.add(one);
		panel.add(two);
		panel.add(label);
		w.getOverlayManager().add(panel);
		w.setTitle("overlay");
		w.run();
		Component area = drawingArea("overlay");
		Robot robot = new Robot();
		robot.setAutoDelay(20);

		// Clicks aim at widget centres in window coordinates: the panel origin 20, plus the widget
		// position, plus half of the 100 x 30 size.
		click(robot, area, 20 + 10 + 50, 20 + 10 + 15, InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> fired.contains("ok"));
		click(robot, area, 20 + 10 + 50, 20 + 50 + 15, InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> fired.contains("one on"));
		click(robot, area, 20 + 120 + 50, 20 + 50 + 15, InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> fired.contains("two on"));
		assertTrue(two.isSelected());
		assertFalse(one.isSelected());
		// a selected toggle's border is sunken: darker at the top, lighter at the bottom
		two.setBorder(true);
		Color edge = two.getBorderColor();
		// Rendered into a 100 x 30 image, the toggle's own size, so rows 0 and 29 are its top and
		// bottom edges.
		java.awt.image.BufferedImage bevel = new java.awt.image.BufferedImage(100, 30,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		two.renderForegroundLayer(bevel.createGraphics());
		assertEquals(edge.darker().getRGB(), bevel.getRGB(50, 0));
		assertEquals(edge.brighter().getRGB(), bevel.getRGB(50, 29));
		// a click on the panel is taken by the overlay, not by the map below it
		assertNull(w.getLastSelectedTile());

		robot.keyPress(KeyEvent.VK_K);
		robot.keyRelease(KeyEvent.VK_K);
		// The hot key k must fire the same handler as a click, giving a second "ok".
		waitFor(() -> fired.stream().filter("ok"::equals).count() == 2);

		// the label's text is drawn in its area, on the panel's background
		Color back = pixel(robot, area, 20 + 250, 20 + 150);
		assertEquals(Color.BLUE, back);
		boolean text = false;
		// Scans the label's area, from just inside its left edge to x 170 and over its full 30 px
		// height, and stops at the first pixel that differs from the background.
		for (int x = 20 + 12; x < 20 + 150 && !text; x++)
			for (int y = 20 + 100; y < 20 + 130 && !text; y++)
				text = !back.equals(pixel(robot, area, x, y));
		assertTrue(text);
		w.stop();
	}

	@Test
	void constraintsPlaceWidgets() {
		MapWorld w = new MapWorld(ARGS, 10, 8, 40, 30);
		Panel base = new Panel(w, 10, 20, 100, 50);
		Panel follower = new Panel(w, 30, 40, 120, 60);
		follower.addConstraint(new AnchorTopLeft(base));
		follower.addConstraint(new FollowSize(base));
		Panel corner = new Panel(w, 115, 75, 10, 10);
		corner.addConstraint(new AnchorBottomRight(base));
		// The expected values below keep the offsets present at this first apply. follower is
		// 20,20 from base's corner, 20 px wider and 10 px taller. corner is 5,5 beyond base's
		// bottom-right at 110,70.
		follower.applayConstraints();
		corner.applayConstraints();

		base.setLocation(new Vec2D(100, 100));
		base.setWidth(200);
		follower.applayConstraints();
		corner.applayConstraints();
		// base now spans 100-300 across and 100-150 down. follower therefore lands at 120,120 with
		// width 220 and height 60, and corner lands at 305,155.
		assertEquals(new Vec2D(120, 120), follower.getLocation());
		assertEquals(220, follower.getWidth());
		assertEquals(60, follower.getHeight());
		assertEquals(new Vec2D(305, 155), corner.getLocation());

		// an influence animation of no length puts the widget on its reference at once
		Panel pinned = new Panel(w, 130, 140, 10, 10);
		AnchorTopLeft anchor = new AnchorTopLeft(base);
		pinned.addConstraint(anchor);
		pinned.applayConstraints();
		// pinned starts 30,40 away from base's corner at 100,100. With the influence set to 0,
		// that offset is dropped.
		anchor.animateInfluenceTo(0, 0, null);
		pinned.applayConstraints();
		assertEquals(new Vec2D(100, 100), pinned.getLocation());

		MapSprite knight = new MapSprite(100, 50, w);
		Panel tag = new Panel(w, 0, 0);
		tag.addConstraint(new RelativeToSprite(knight, new Vec2D(0, -20)));
		tag.applayConstraints();
		// The sprite stands at map 100,50. The offset 0,-20 gives 100,30, which is then converted
		// to window space.
		assertEquals(w.mapSpaceToWindow(new Vec2D(100, 30)), tag.getLocation());

		MapTile tile = w.getMap().getTile(2, 3);
		tag.clearConstraints();
		// With a null offset the tag is expected on the tile's mid.
		tag.addConstraint(new RelativeToMapTile(tile, null));
		tag.applayConstraints();
		assertEquals(w.mapSpaceToWindow(tile.getMid()), tag.getLocation());
	}
}
