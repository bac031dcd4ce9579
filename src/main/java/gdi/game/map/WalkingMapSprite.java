package gdi.game.map;

import gdi.game.animations.AbstractAnimation;
import gdi.game.animations.Keyframe;
import gdi.game.sprite.Sprite;
import gdi.util.graphics.AnimatedImage;
import gdi.util.math.Vec2D;

import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Sprite animated from one image sequence per orientation and per file pattern. It turns to match
 * its angle and can scale the animation fps to its actual speed.
 */
public class WalkingMapSprite extends MapSprite {
	private boolean walking;
	/**
	 * Indexed [pattern][orientation value]. A slot stays null when its file fails to load.
	 */
	private final AnimatedImage[][] images;
	private Orientation orientation;
	private double angle; // everything in degree
	private boolean matchAnimationTime;
	
	public enum Orientation {
		N(0), NO(1), O(2), SO(3), S(4), SW(5), W(6), NW(7);
		private int value;
		 Orientation(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}  
		public static Orientation fromAngle(double angle) {
			// Each 45 degree band maps to one orientation. Values of 8 or more (360 degrees and
			// above) fall back to N.
			int v = (int)Math.abs(angle/45);
			if (v == 0) return N;
			if (v == 1) return NO;
			if (v == 2) return O;
			if (v == 3) return SO;
			if (v == 4) return S;
			if (v == 5) return SW;
			if (v == 6) return W;
			if (v == 7) return NW;
			return N;
		}
	}
	private Vec2D lastPos = null;
	
	private int baseFPS; // not walking or lastspeed == baseSpeed, animation fps
	private int minFPS; // smallest animation fps accepted
	private double baseSpeed; // the character's base speed in px per s
	private double animationTimeOffset; // to sync the fps/dt if the fps has to be changed
	private int animationTypeIndex;
	
	
	/**
	 * @param filePattern with folders and %s for the orientation, like "images/avatar/walk2_%s_?.png"
	 * @param fps frames per second
	 * @param x position on X - axis
	 * @param y position on Y - axis
	 * @param angle in which direction this sprite looks (in degree)
	 * @param w the MapWorld this sprite will live in
	 */
	public WalkingMapSprite(String filePattern, int fps, double x, double y, double angle, MapWorld w) {
		this(new String[] {filePattern}, fps, x, y,angle,w);
	}
	
	
	/**
	 * @param filePatterns with folders and %s for the orientation, like "images/avatar/walk2_%s_?.png"
	 * @param fps frames per second
	 * @param x position on X - axis
	 * @param y position on Y - axis
	 * @param angle in which direction this sprite looks (in degree)
	 * @param w the MapWorld this sprite will live in
	 */
	public WalkingMapSprite(String[] filePatterns, int fps, double x,double y, double angle, MapWorld w) {
		super(x,y,0,w);
		this.angle = angle;
		this.baseFPS = fps;
		this.images = new AnimatedImage[filePatterns.length][Orientation.values().length];
		for (int s=0; s<filePatterns.length; s++) {
			for (int i=0; i<images[s].length; i++) {
				// "%s" becomes the orientation name, e.g. "walk2_SO_?.png".
				String flname = filePatterns[s].replace("%s", Orientation.values()[i].name());
				try {
					this.images[s][Orientation.values()[i].getValue()] = new AnimatedImage(flname, this.baseFPS);
					if (this.images[s][Orientation.values()[i].getValue()].getNumberOfFrames() == 0) {
						throw new IOException("Unable to load Pattern '"+flname+"'");
					}
				} catch (IOException e) {
					// A failed load is only printed, and construction goes on.
					System.out.println("Did not find image '"+flname+"'");
				}
			}
		}
		this.walking = false;
		this.matchAnimationTime = true;
		this.baseSpeed = 0; // 0 disables the speed based fps adaption
		// Integer division: fps 25 gives 12.
		this.minFPS = fps/2; // you can slow down if you want, but going too slow looks weird
		this.animationTimeOffset = 0;
		// setOrientation reads the current slot, so orientation must be set before
		// selectOrientation runs.
		this.orientation = Orientation.N;
		selectOrientation(); // to set orientation
	}
	
	/**
	 * @param filePattern with folders and %s for the orientation, like "images/avatar/walk2_%s_?.png"
	 * @param fps frames per second
	 * @param x position on X - axis
	 * @param y position on Y - axis
	 * @param w the MapWorld this sprite will live in
	 */
	public WalkingMapSprite(String filePattern, int fps, double x, double y, MapWorld w) {
		this(filePattern,fps,x,y,0,w);
	}
	
	/**
	 * @param filePattern with folders and %s for the orientation, like "images/avatar/walk2_%s_?.png"
	 * @param fps frames per second
	 * @param w the MapWorld this sprite will live in
	 */
	public WalkingMapSprite(String filePattern, int fps, MapWorld w) {
		this(filePattern,fps,0,0,0,w);
	}

	public final void playAnimation(Orientation orientation) {
		setOrientation(orientation);
		images[this.animationTypeIndex][orientation.getValue()].setFPS(baseFPS);
		images[this.animationTypeIndex][orientation.getValue()].setAutoIncrements(true);
	}
	
	public final void stopAnimation() {
		images[this.animationTypeIndex][orientation.getValue()].setAutoIncrements(false);
	}
	
	public final int getAnimationTypeIndex() {
		return this.animationTypeIndex;
	}
	
	public final void setAnimationTypeIndex(int v) {
		// Wraps the index into the number of patterns: 4 with 3 patterns gives 1.
		v %= this.images.length;
		if (this.animationTypeIndex != v) {
			// Playback state moves to the new slot so the switch is seamless. The old flag is read
			// before the old slot is switched off.
			this.images[v][orientation.getValue()].setAutoIncrements(this.images[this.animationTypeIndex][orientation.getValue()].isAutoIncrementing());
			this.images[this.animationTypeIndex][orientation.getValue()].setAutoIncrements(false);
			this.images[v][orientation.getValue()].setTime(this.images[this.animationTypeIndex][orientation.getValue()].getImageTime());
			this.images[v][orientation.getValue()].setFPS(this.images[this.animationTypeIndex][orientation.getValue()].getFPS());
			
			this.animationTypeIndex = v;
		}
	}

	public Orientation getOrientation() {
		return orientation;
	}
	
	protected void setOrientation(Orientation v) {
		if (this.orientation != v) {
			// Same hand-over as for pattern switches. The guard matters: for the same orientation,
			// the second step would switch the just-copied flag off again.
			this.images[getAnimationTypeIndex()][v.getValue()].setAutoIncrements(this.images[getAnimationTypeIndex()][orientation.getValue()].isAutoIncrementing());
			this.images[getAnimationTypeIndex()][orientation.getValue()].setAutoIncrements(false);
			this.images[getAnimationTypeIndex()][v.getValue()].setTime(this.images[getAnimationTypeIndex()][orientation.getValue()].getImageTime());
			this.images[getAnimationTypeIndex()][v.getValue()].setFPS(this.images[getAnimationTypeIndex()][orientation.getValue()].getFPS());

			this.orientation = v;
		}
	}

	protected void setAnimationFPS(int fps) {
		// Only the slots of the current pattern are changed.
		for (int i=0; i<images[getAnimationTypeIndex()].length; i++) {
			images[getAnimationTypeIndex()][i].setFPS(fps);
		}
	}
	
	/** Set the speed, in px per second, for the FPS of the animation. */
	public void setBaseSpeed(double v) {
		this.baseSpeed = v;
	}
	
	/** Set the slowest speed for the animation in frames per second. Useful when going very slow,
	 *  but you don't want to move in fast motion by the frames playing slowly.
	 */
	public void setMinimumFPS(int fps) {
		this.minFPS = fps;
	}
	
	protected void selectOrientation() {
		double myangle = angle;
		
		// Negative angles are brought into [0, 360) first.
		while (myangle < 0) {
			myangle += 360;
		}
		// Shifts the angle before bucketing by 45 degrees, within [0, 360). Angle 0 gives 67.5,
		// i.e. NO; angle 270 gives 337.5, i.e. NW; angle 350 gives 57.5, i.e. NO.
		myangle = (myangle + 67.5) % 360;
		if (myangle<0) System.out.println("angle:"+angle+"->"+myangle);
		setOrientation(Orientation.fromAngle(myangle));
	}

	@Override
	public double getAngle() {
		return angle;
	}

	@Override
	public void setAngle(double a) {
		// Changes of 0.005 degrees or less don't recompute the orientation.
		if (Math.abs(this.angle - a) > 0.005) {
			this.angle = a;
			selectOrientation();
		}
	}

	public boolean isMatchingAnimationTime() {
		return matchAnimationTime;
	}

	/** Sets if the way of movement is adjusted to fit into the same time as the
	 *  animation, independent of renderer's FPS, will do.
	 * @param matchAnimationTime true, if you want your dude playing nice steps
	 */
	public void setMatchAnimationTime(boolean matchAnimationTime) {
		this.matchAnimationTime = matchAnimationTime;
	}

	@Override
	public void renderLocal(Graphics2D g) {
		if (orientation != null) {
			Image img = images[getAnimationTypeIndex()][orientation.getValue()].getImage();
			if (img != null) {
				// Centred horizontally, with the position 60% down the image: a 100 px high image
				// starts at y=-60.
				g.drawImage(img, -img.getWidth(null)/2,(int)(-0.6*img.getHeight(null)), null);
			}
		}
	}

	@Override
	public void updateSprite(double deltaTime, double time) {
		super.updateSprite(deltaTime, time);
		// Keeps advancing after walking stops until the animation is back at frame 0.
		if (orientation != null && (walking || images[getAnimationTypeIndex()][orientation.getValue()].getFrameNumber() != 0)) {
			// either walking or the animation is not at the first frame: update animation
			images[getAnimationTypeIndex()][orientation.getValue()].setTime(time+animationTimeOffset);
			// speed up/slow down the animation if we are not moving with the expected speed
			Vec2D pos = new Vec2D(this.getX(),this.getY());
			// Needs a previous position. lastPos is reset when walking starts, so the first frame
			// doesn't measure a jump.
			if (this.lastPos != null && this.baseSpeed > 0) {
				double v = pos.sub(lastPos).length()/deltaTime; // current speed in px per second
				// Example with baseSpeed 100 and baseFPS 20: moving at 150 px/s gives 30 fps.
				// Moving at 20 px/s gives 4, which is raised to minFPS.
				int fps = (int)Math.max(minFPS, v/baseSpeed*baseFPS); // desired fps
				if (images[getAnimationTypeIndex()][orientation.getValue()].getFPS() != fps) {
					// calculate the time offset in seconds
					int idxOld = images[getAnimationTypeIndex()][orientation.getValue()].getFrameNumber(); // the frame that should be shown from now on
					
					// Chooses the offset so that time+offset equals idxOld/fps, where the new rate
					// shows the same frame. Frame 4 at 10 fps gives 0.4 s.
					this.animationTimeOffset += (double)idxOld/fps - (time+this.animationTimeOffset);
					if (images[getAnimationTypeIndex()][orientation.getValue()].getDuration() > 0) {
						while (time + this.animationTimeOffset < 0) {
							this.animationTimeOffset += images[getAnimationTypeIndex()][orientation.getValue()].getDuration();
						}
					}
					images[getAnimationTypeIndex()][orientation.getValue()].setFPS(fps);
				}
			}
			this.lastPos = pos;
		} 
	}
	
	protected void didStopWalking() {
	}
	
	private ArrayList<AbstractAnimation> walkAnimations = new ArrayList<AbstractAnimation>();
	
	/** Used when a move-animation was added for this sprite to synchronize walking and animations.
	 *  Defined protected, so move-animations may call it.
	 *  Make sure you use addMoveAnimationForX()/addMoveAnimationForY() in this case - or you might not
	 *  find stopsWalking being ever called for this progress.
	 * @see WalkingMapSprite#stopsWalking(AbstractAnimation)
	 * @param a the AbstractAnimation that has started walking
	 */
	final protected void startsWalking(AbstractAnimation a) {
		// Switches off auto-increment of the current slot; while walking, updateSprite sets the
		// image time itself.
		stopAnimation(); // always stop previous animation
		if (walkAnimations.size() == 0) lastPos = null; // start walking when previously we seem to had not a walkAnimation
		walking = true;
		// An animation is listed only once, however often it starts.
		if (!walkAnimations.contains(a)) {
			walkAnimations.add(a);
		}
	}
	
	
	/**
	 * Used when a move-animation, added and announced with startsWalking(), stopped for this sprite.
	 * Defined protected, so move-animations may call it.
	 * @see WalkingMapSprite#startsWalking(AbstractAnimation)
	 * @param a the AbstractAnimation that has stopped walking
	 */
	final protected void stopsWalking(AbstractAnimation a) {
		walkAnimations.remove(a);
		boolean old = walking;
		walking = walkAnimations.size() > 0; // still walking?
		
		// Only on the change from walking to not walking: the animation restarts at time 0 and the
		// offset is dropped.
		if (walking == false && walking != old) {
			// no longer walking
			images[getAnimationTypeIndex()][orientation.getValue()].setTime(0);
			animationTimeOffset = 0;
			didStopWalking();
		}
	}
	
	/**
	 * Adds a walking animation for the Sprite to this sprites animation queue.
	 * @param a Animation to add
	 */
	public void addMoveAnimation(AbstractAnimation a) {
		// Wraps the animation's own delegate so walking is tracked and the original delegate still
		// gets its calls.
		AbstractAnimation.Delegate del = prepareMove(a.getDelegate());
		// set the Sprites animation delegate to our feedback-delegate
		try {
			Method m = AbstractAnimation.class.getDeclaredMethod("setDelegate", new Class[] { AbstractAnimation.Delegate.class });
			m.setAccessible(true);
			// Reflection failures are only printed; the animation is added regardless.
			m.invoke(a, new Object[] { del });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		super.addAnimation(a);
	}
	
	public final AbstractAnimation addMoveAnimationForX(ArrayList<Keyframe> keyframes, boolean smooth, boolean offsetAnimation, AbstractAnimation.Delegate delegateOrNull) {
		AbstractAnimation.Delegate del = prepareMove(delegateOrNull);
		return super.animateX(keyframes,smooth,offsetAnimation,del);
	}
	
	public final AbstractAnimation addMoveAnimationForY(ArrayList<Keyframe> keyframes, boolean smooth, boolean offsetAnimation, AbstractAnimation.Delegate delegateOrNull) {
		AbstractAnimation.Delegate del = prepareMove(delegateOrNull);
		return super.animateY(keyframes,smooth,offsetAnimation,del);
	}
	
	@Override
	public void moveTo(double x,double y,double deltaTime, boolean smooth, AbstractAnimation.Delegate delegateOrNull) {
		ArrayList<Vec2D> locations = new ArrayList<>();
		locations.add(new Vec2D(x,y));
		this.moveTo(locations, deltaTime, smooth, delegateOrNull);
	}
	
	@Override
	public void moveTo(List<Vec2D> locations,double deltaTime,boolean smooth, AbstractAnimation.Delegate delegateOrNull) {
		// stop previous walking
		this.stopWalking();
		
		if (matchAnimationTime && images[getAnimationTypeIndex()][orientation.getValue()].getNumberOfFrames() > 0) {
			double duration = images[getAnimationTypeIndex()][orientation.getValue()].getDuration();
			// Rounds up to whole animation cycles: a duration of 0.8 s and deltaTime of 2.0 s give
			// 3 cycles, i.e. 2.4 s.
			deltaTime = (int)Math.ceil(deltaTime/duration)*duration;
		}
		AbstractAnimation.Delegate del = prepareMove(delegateOrNull);
		super.moveTo(locations,deltaTime,smooth, del);
	}
	
	public void stopWalking() {
		// Runs from the end so that an entry removed from walkAnimations during stop() doesn't
		// shift those still to visit.
		for (int i=walkAnimations.size()-1; i>=0; i--) {
			AbstractAnimation a = walkAnimations.get(i);
			a.stop();
		}
	}
	
	private AbstractAnimation.Delegate prepareMove(AbstractAnimation.Delegate delegateOrNull) {
		// delegate that tracks the walking state and forwards to the given delegate
		final AbstractAnimation.Delegate del = new AbstractAnimation.Delegate() {
			// tell when we start walking
			@Override
			public void willStartPlaying(AbstractAnimation a) {
				// call the outside feedback
				if (delegateOrNull != null) delegateOrNull.willStartPlaying(a);
				// The caller's delegate hears of the start first. On finish, the walking state is
				// already updated when the caller's delegate is told.
				startsWalking(a);
			}
									
			// tell when we stopped walking
			@Override
			public void didFinish(AbstractAnimation a) {
				stopsWalking(a);
				if (delegateOrNull != null) delegateOrNull.didFinish(a);
			}
		};
		return del;
	}
}
