/*
 * Drives two worlds in real windows with java.awt.Robot. An ImageWorld's rendering and its canvas
 * must show up as screen pixels. A MoveableWorld's mouse and key input must reach its own handlers
 * and its InputEventDelegate, and a right-button drag must change its draw offset. Each step polls
 * with waitFor, because drawing and input are handled on other threads; the lists are
 * CopyOnWriteArrayList because those threads append while the test thread reads.
 */
package gdi.game;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import gdi.game.events.MouseEvent;
import gdi.game.events.UserEvent;
import static gdi.game.Screen.*;

/**
 * Opens real windows (run under xvfb-run) and works them with a robot.
 */
class WindowTest {

	@Test
	void imageWorldShowsWhatItRendersAndItsCanvas() throws Exception {
		final List<String> calls = new CopyOnWriteArrayList<>();
		ImageWorld w = new ImageWorld(ARGS) {
			@Override
			protected void windowSizeChangedTo(int width, int height) {
				super.windowSizeChangedTo(width, height);
				// Records the size the world is told about, which must match the 400 x 300 set on
				// the window before run.
				calls.add("size " + width + "x" + height);
			}

			@Override
			protected void render(Graphics2D g, double deltaTime) {
				super.render(g, deltaTime);
				g.setColor(Color.RED);
				g.fillRect(0, 0, 50, 50);
			}
		};
		w.setTitle("image world");
		w.getWindow().setSize(400, 300);
		// a canvas drawn before the loop runs is shown beneath each frame
		Graphics2D before = w.createCanvas();
		before.setColor(Color.BLUE);
		before.fillRect(100, 0, 50, 50);
		w.drawCanvas(false);
		w.run();
		Component area = drawingArea("image world");
		Robot robot = new Robot();
		// the world learns the size of the drawing area on the event thread
		waitFor(() -> calls.contains("size 400x300"));
		// Pixels are read inside each 50 px square: red from render at 10,10 and blue from the
		// earlier canvas at 110,10.
		waitFor(() -> Color.RED.equals(pixel(robot, area, 10, 10)));
		waitFor(() -> Color.BLUE.equals(pixel(robot, area, 110, 10)));
		assertEquals(400, area.getWidth());

		Graphics2D canvas = w.createCanvas();
		canvas.setColor(Color.GREEN);
		canvas.fillRect(0, 100, 50, 50);
		w.drawCanvas();
		// A canvas drawn while the loop is already running must also reach the screen.
		waitFor(() -> Color.GREEN.equals(pixel(robot, area, 10, 110)));
		w.stop();
	}

	@Test
	void inputReachesTheWorldItsDelegatesAndTheLoop() throws Exception {
		final List<String> input = new CopyOnWriteArrayList<>();
		final double[] lastUpdate = { 0 };
		MoveableWorld w = new MoveableWorld(ARGS) {
			@Override
			public int getWidth() {
				// Reports a 2000 x 2000 world, much larger than the window, for the pan further
				// down.
				return 2000;
			}

			@Override
			public int getHeight() {
				return 2000;
			}

			@Override
			protected void mouseDownLocal(MouseEvent inMap, MouseEvent inWindow) {
				super.mouseDownLocal(inMap, inWindow);
				// Logs window and map coordinates plus the pressed buttons, so after the pan the
				// same click differs only in its map coordinates.
				input.add("down " + inWindow.x + "," + inWindow.y + " map " + inMap.x + "," + inMap.y
						+ (inWindow.left ? " left" : "") + (inWindow.right ? " right" : ""));
			}

			@Override
			protected void keyDown(gdi.game.events.KeyEvent ke) {
				super.keyDown(ke);
				input.add("key " + ke.getKey());
			}

			@Override
			protected void update(double deltaTime, double time) {
				super.update(deltaTime, time);
				lastUpdate[0] = time;
			}
		};
		w.setInputEventDelegate(new InputEventDelegate() {
			public void mouseDownLocal(MouseEvent inMap, MouseEvent inWindow) {
				input.add("delegate down");
			}

			public void mouseMovedLocal(MouseEvent inMap, MouseEvent inWindow) {
			}

			public void mouseUpLocal(MouseEvent inMap, MouseEvent inWindow) {
				input.add("delegate up");
			}

			public void keyDown(gdi.game.events.KeyEvent ke) {
			}

			public void keyUp(gdi.game.events.KeyEvent ke) {
				input.add("delegate key up");
			}
		});
		w.setTitle("input");
		w.run();
		Component area = drawingArea("input");
		Robot robot = new Robot();
		// The robot pauses 20 ms after each action it generates, so the window can take each event
		// in turn.
		robot.setAutoDelay(20);
		waitFor(() -> w.isRunning());

		// input stamped after the game time was put forward is not lost
		w.increaseTime(50);
		click(robot, area, 30, 40, InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> input.contains("down 30,40 map 30,40 left"));
		waitFor(() -> input.contains("delegate up"));
		assertTrue(input.contains("delegate down"));
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		waitFor(() -> input.contains("key a"));
		waitFor(() -> input.contains("delegate key up"));

		// a drag with the right button held pans the map
		Point p = area.getLocationOnScreen();
		robot.mouseMove(p.x + 200, p.y + 200);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		// Five steps of 20 by 10 px move the pointer 100 left and 50 up in total, which must give
		// draw offsets of -100 and -50.
		for (int i = 1; i <= 5; i++)
			robot.mouseMove(p.x + 200 - 20 * i, p.y + 200 - 10 * i);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		waitFor(() -> w.getDrawOffsetX() == -100 && w.getDrawOffsetY() == -50);
		click(robot, area, 30, 40, InputEvent.BUTTON1_DOWN_MASK);
		// The same window point now maps to 130,90, the window point minus the draw offset: 30 +
		// 100 and 40 + 50.
		waitFor(() -> input.contains("down 30,40 map 130,90 left"));

		// a user event runs on the game loop's thread
		final String[] thread = { null };
		w.queueEvent(new UserEvent(w) {
			@Override
			public void processOnRenderLoop() {
				thread[0] = Thread.currentThread().getName();
			}
		});
		// The event records the name of the thread that processed it, and GameLoop is expected.
		waitFor(() -> "GameLoop".equals(thread[0]));

		// paused updates stop until they are resumed
		w.setUpdatesPaused(true);
		// The first sleep lets any update already under way finish before the reference time is
		// read.
		Thread.sleep(100);
		double paused = lastUpdate[0];
		Thread.sleep(200);
		// No update may occur during 200 ms of pause. After resuming, the time must move past the
		// stored value.
		assertEquals(paused, lastUpdate[0]);
		w.setUpdatesPaused(false);
		waitFor(() -> lastUpdate[0] > paused);
		w.stop();
	}
}
