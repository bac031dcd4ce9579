package gdi.game;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import gdi.game.events.UserEvent;

/**
 * Test mode is switched on for the whole JVM, so these tests run in a JVM of their own.
 */
class WorldTestModeTest {

	@Test
	void lifeCycleInOrderAndEndsAfterItsLoops() {
		World.setTestLoops(5);
		final List<String> calls = new ArrayList<>();
		World w = new World(new Settings(new String[] { "--threaded", "false" })) {
			@Override
			protected void setupWorld() {
				calls.add("setupWorld");
			}

			@Override
			protected void willShowWorld() {
				calls.add("willShowWorld");
			}

			@Override
			protected void willRunWorld() {
				calls.add("willRunWorld");
			}

			@Override
			protected void didRunWorld() {
				calls.add("didRunWorld");
			}

			@Override
			protected void update(double deltaTime, double time) {
				calls.add("update");
			}

			@Override
			protected void render(double deltaTime) {
				calls.add("render");
			}
		};
		// in test mode the window keeps its size without any AWT component
		w.getWindow().setSize(300, 200);
		assertEquals(300, w.getWindow().getWidth());
		w.getWindow().show();

		w.run(1000, 1000);
		assertEquals(List.of("setupWorld", "render", "render", "willShowWorld", "willRunWorld", "didRunWorld"),
				calls.subList(0, 6));
		assertTrue(calls.stream().filter("update"::equals).count() >= 5);
		assertTrue(calls.stream().filter("render"::equals).count() >= 7);
	}

	@Test
	void userEventsRunOnTheLoopWhenTheyAreDue() {
		World.setTestLoops(5);
		final List<String> events = new ArrayList<>();
		World w = new World(new Settings(new String[] { "--threaded", "false" })) {
			@Override
			protected void didRunWorld() {
				// input stamped after the game time was put forward is not lost
				increaseTime(100);
				queueEvent(new UserEvent(this) {
					@Override
					public void processOnRenderLoop() {
						events.add("now on " + Thread.currentThread().getName());
					}
				});
				// an event stamped for later waits in the queue until it is due
				queueEvent(new UserEvent(this) {
					{
						time += 0.015;
					}

					@Override
					public void processOnRenderLoop() {
						events.add("later");
					}
				});
			}
		};
		String caller = Thread.currentThread().getName();
		w.run(100, 100);
		assertEquals(List.of("now on " + caller, "later"), events);
	}
}
