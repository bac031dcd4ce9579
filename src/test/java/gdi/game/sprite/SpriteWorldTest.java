/*
 * Exercises sprites inside a SpriteWorld. The first test opens a real window and reads screen
 * pixels through a java.awt.Robot while moves and rotations run on the world's clock. The other
 * tests drive Sprite.update by hand with explicit times, so keyframe, loop and property animations
 * give exact values. Delegates are watched with the Recorder, whose list of callback names shows
 * that each animation reports its start and its end once. The walking test first writes its frame
 * images into a temporary folder, because WalkingSprite loads them by a file name pattern.
 */
package gdi.game.sprite;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gdi.game.Screen;
import gdi.game.animations.AbstractAnimation;
import gdi.game.animations.Keyframe;
import gdi.game.animations.KeyframeAnimation;
import gdi.game.animations.PropertyAnimation;
import gdi.game.map.WalkingMapSprite;
import gdi.util.graphics.SingleImage;

class SpriteWorldTest {

	/**
	 * JUnit fills this with a fresh temporary folder for each test; only the walking test writes
	 * frames into it.
	 */
	@TempDir
	Path dir;

	/**
	 * Collects the names of the delegate callbacks in order, so a test can compare them with
	 * List.of("start", "finish").
	 */
	static class Recorder extends AbstractAnimation.Delegate {
		/**
		 * A copy-on-write list, because during a windowed run the world's thread can add callbacks
		 * while the test thread reads the list inside waitFor.
		 */
		final List<String> calls = new CopyOnWriteArrayList<>();

		@Override
		public void willStartPlaying(AbstractAnimation animation) {
			calls.add("start");
		}

		@Override
		public void didFinish(AbstractAnimation animation) {
			calls.add("finish");
		}
	}

	/**
	 * Makes a size by size image with every pixel set to c; forEachInplace replaces each pixel
	 * with the lambda's result, whatever the old colour was.
	 */
	static SingleImage filled(int size, gdi.util.graphics.Color c) {
		SingleImage img = new SingleImage(size, size, false);
		img.forEachInplace(old -> c);
		return img;
	}

	/**
	 * Builds keyframes from alternating time and value numbers, so keys(0, 0, 1, 10) is value 0 at
	 * time 0 and value 10 at time 1. An odd count of numbers throws on the missing last value.
	 */
	static ArrayList<Keyframe> keys(double... timeValue) {
		ArrayList<Keyframe> k = new ArrayList<>();
		for (int i = 0; i < timeValue.length; i += 2)
			k.add(new Keyframe(timeValue[i], timeValue[i + 1]));
		return k;
	}

	@Test
	void spritesAreDrawnWhereTheyAreAndMoveInTime() throws Exception {
		SpriteWorld w = new SpriteWorld(Screen.ARGS, 400, 300);
		w.setTitle("sprites");
		Sprite dot = new Sprite(100, 100, w);
		ImageSprite box = new ImageSprite(filled(20, gdi.util.graphics.Color.BLUE), 200, 150, w);
		w.run();
		Component area = Screen.drawingArea("sprites");
		Robot robot = new Robot();
		// The 20-pixel blue box is expected to cover its own location, so a blue pixel at (200,
		// 150) shows that the world has drawn at least one frame.
		Screen.waitFor(() -> Color.BLUE.equals(Screen.pixel(robot, area, 200, 150)));
		// the default dot is drawn with the world's default pen, not black on black
		assertNotEquals(Color.BLACK, Screen.pixel(robot, area, (int) dot.getX(), (int) dot.getY()));

		Recorder moved = new Recorder();
		// Moves over 0.3 seconds; the Recorder must see exactly one start and one finish.
		box.moveTo(300, 150, 0.3, false, moved);
		Screen.waitFor(() -> moved.calls.contains("finish"));
		assertEquals(List.of("start", "finish"), moved.calls);
		assertEquals(300, box.getX(), 1e-9);
		Screen.waitFor(() -> Color.BLUE.equals(Screen.pixel(robot, area, 300, 150)));

		// after increaseTime, animations run on the same game clock that stamped their start
		w.increaseTime(7);
		Recorder later = new Recorder();
		box.moveTo(350, 150, 0.3, false, later);
		// The wait also ends if the box jumps back to the left of 300, so the assertion below
		// reports a backward jump at once.
		Screen.waitFor(() -> later.calls.contains("finish") || box.getX() < 300);
		assertEquals(350, box.getX(), 1e-9);

		Recorder turned = new Recorder();
		box.rotateTo(90, 0.2, true, turned);
		Screen.waitFor(() -> turned.calls.contains("finish"));
		assertEquals(90, box.getAngle(), 1e-9);
		w.stop();
	}

	@Test
	void keyframeAndPropertyAnimations() {
		SpriteWorld w = new SpriteWorld(Screen.ARGS, 400, 300);
		Sprite s = new Sprite(0, 0, w);

		// Linear keyframes (0,0), (1,10), (2,30): at time 0.5 the value is halfway to 10, which is
		// 5; at 1.5 it is halfway from 10 to 30, which is 20.
		AbstractAnimation linear = s.animateX(keys(0, 0, 1, 10, 2, 30), false, false, null);
		linear.play(0);
		// The first argument of update is the step and the second the time since play(0); the
		// expected values follow the second, as the loop case below with steps of 0.1 shows.
		s.update(0.5, 0.5);
		assertEquals(5, s.getX(), 1e-9);
		s.update(1, 1.5);
		assertEquals(20, s.getX(), 1e-9);
		s.removeAnimation(linear);

		// smoothed (Catmull-Rom): the slope at the middle keyframe is 30 / 2
		AbstractAnimation smooth = s.animateX(keys(0, 0, 1, 10, 2, 30), true, false, null);
		smooth.play(0);
		s.update(0.5, 0.5);
		// 3.125 is the cubic Hermite blend over the first segment at t = 0.5, with slope 0 at the
		// first keyframe and 15 at the middle one: 0.5 * 0 + 0.125 * 0 + 0.5 * 10 - 0.125 * 15 =
		// 3.125.
		assertEquals(3.125, s.getX(), 1e-9);
		s.removeAnimation(smooth);

		// finite differences average the slopes on both sides of a keyframe
		KeyframeAnimation even = new KeyframeAnimation.Linear(w, null, s.hookY(), keys(0, 0, 1, 1, 2, 2, 3, 3), false)
				.smooth(false);
		// The keyframes (0,0) to (3,3) rise by 1 per second on both sides of the keyframe at time
		// 1, so the averaged slope there is 1.
		assertEquals(1, ((Keyframe.Sloped) even.findKeyframeAt(1)).getSlope(), 1e-9);

		// a loop starts over after the last keyframe
		Recorder loopDelegate = new Recorder();
		KeyframeAnimation loop = (KeyframeAnimation) s.animateY(keys(0, 0, 1, 10), false, false, loopDelegate);
		// One extra pass: the first pass ends at time 1 and the second at time 2.
		loop.setLoopCount(1);
		loop.play(0);
		s.update(0.1, 1.5);
		// At 1.5 the animation is 0.5 into its second pass, halfway from 0 to 10.
		assertEquals(5, s.getY(), 1e-9);
		assertTrue(loop.isPlaying());
		s.update(0.1, 2.5);
		// At 2.5 both passes are over, so the value stays at the last keyframe and playing stops.
		assertEquals(10, s.getY(), 1e-9);
		assertFalse(loop.isPlaying());
		// The delegate hears one start and one finish for the whole loop, not one pair for each
		// pass.
		assertEquals(List.of("start", "finish"), loopDelegate.calls);

		Recorder propertyDelegate = new Recorder();
		s.setAngle(10);
		// The 20 is a change over 1 second added to the current angle of 10. At 0.5 the angle is
		// 10 + 10 = 20, and from 1 on it is 30.
		PropertyAnimation spin = new PropertyAnimation(w, propertyDelegate, s.hookAngle(), 20, 1);
		s.addAnimation(spin);
		spin.play(0);
		s.update(0.5, 0.5);
		assertEquals(20, s.getAngle(), 1e-9);
		s.update(1, 1.5);
		assertEquals(30, s.getAngle(), 1e-9);
		assertEquals(List.of("start", "finish"), propertyDelegate.calls);

		// keyframes taken over from another animation are linked anew, not into a cycle
		ArrayList<Keyframe> shared = keys(0, 0, 1, 10, 2, 30);
		new KeyframeAnimation.Linear(w, null, s.hookX(), shared, false);
		// Building a second animation from the same keyframes must finish; the preemptive timeout
		// turns an endless walk through cyclically linked keyframes into a test failure.
		KeyframeAnimation again = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
				() -> new KeyframeAnimation.Linear(w, null, s.hookX(), shared, false));
		// The duration equals the time of the last keyframe, 2.
		assertEquals(2, assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), again::getDuration), 1e-9);

		// a smaller window scrolls over the world, which keeps its size
		w.windowSizeChangedTo(200, 150);
		assertEquals(400, w.getWidth());
		assertEquals(300, w.getHeight());
	}

	/**
	 * Renders the sprite into a fresh 200 by 200 image and returns the RGB value at the sprite's
	 * own location. The alpha byte is masked off so the result compares with 0xRRGGBB constants,
	 * and the sprite must lie inside the image.
	 */
	private int colorAt(Sprite s) {
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		s.render(g);
		g.dispose();
		return img.getRGB((int) s.getX(), (int) s.getY()) & 0xFFFFFF;
	}

	@Test
	void walkingSpriteAdvancesFramesWhileWalkingAndLooksWhereItGoes() throws Exception {
		for (WalkingMapSprite.Orientation o : WalkingMapSprite.Orientation.values()) {
			// Frame 1 of every orientation is red, while frame 2 is green only for N and blue for
			// all others, so the colour tells both the frame and the facing.
			filled(10, gdi.util.graphics.Color.RED).save(dir.resolve("walk" + o.name() + "1.png").toFile());
			filled(10, o == WalkingMapSprite.Orientation.N ? gdi.util.graphics.Color.GREEN
					: gdi.util.graphics.Color.BLUE).save(dir.resolve("walk" + o.name() + "2.png").toFile());
		}
		SpriteWorld w = new SpriteWorld(Screen.ARGS, 400, 300);
		// %s takes the orientation name and %d the frame number, with 2 frames for each
		// orientation.
		WalkingSprite walker = new WalkingSprite(dir + File.separator + "walk%s%d.png", 2, 50, 50, w);
		walker.setAngle(350);
		// 350 degrees maps to NO and -67.5 maps to N, so angles outside 0 to 360 are accepted.
		assertEquals(WalkingMapSprite.Orientation.NO, walker.getOrientation());
		walker.setAngle(-67.5);
		assertEquals(WalkingMapSprite.Orientation.N, walker.getOrientation());

		Recorder delegate = new Recorder();
		// Moves y from 50 to 150 over 2 seconds, which counts as walking.
		KeyframeAnimation move = new KeyframeAnimation.Linear(w, delegate, walker.hookY(), keys(0, 50, 2, 150), false);
		walker.addMoveAnimation(move);
		move.play(0);
		walker.update(0.1, 0.1);
		// Early in the walk the first, red frame shows.
		assertEquals(0xFF0000, colorAt(walker));
		walker.update(0.5, 0.6);
		// Half a second later the second frame shows. It is green because the sprite still faces
		// N, since nothing has yet turned it toward the direction of travel.
		assertEquals(0x00FF00, colorAt(walker));
		walker.update(1.5, 2.1);
		assertEquals(List.of("start", "finish"), delegate.calls);
		// This update is past the end of the move at time 2.
		walker.update(0.5, 2.6);
		// standing: back at the first frame and no longer advancing
		assertEquals(0xFF0000, colorAt(walker));

		walker.addLookatConstraint(0.05);
		// Twenty steps of 5 to the right. An angle of 90, with 1 degree of tolerance, is expected
		// for movement along +x.
		for (int i = 1; i <= 20; i++) {
			walker.setLocation(50 + 5 * i, 150);
			walker.update(0.1, 3 + 0.1 * i);
		}
		assertEquals(90, walker.getAngle(), 1);
		assertNotEquals(WalkingMapSprite.Orientation.N, walker.getOrientation());
		// walking up, then a step up and a little to the left: it still looks up, not down
		for (int i = 1; i <= 20; i++) {
			walker.setLocation(150, 150 - 5 * i);
			walker.update(0.1, 5 + 0.1 * i);
		}
		walker.setLocation(149, 45);
		walker.update(0.1, 7.1);
		// The angle must lie within 15 degrees of 0 on either side of the wrap at 360, which is
		// facing up.
		assertEquals(0, Math.min(walker.getAngle(), 360 - walker.getAngle()), 15);
	}
}
