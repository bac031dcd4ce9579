package gdi.game.animations;

import gdi.game.UpdatableObject;
import gdi.game.World;
import gdi.game.WorldObject;

/**
 * An abstract animation base class. You can extend this class and create own animations.
 */
public abstract class AbstractAnimation extends WorldObject implements UpdatableObject {
	/**
	 * Manages the stages of an animation. Is not required for generating animations.
	 */
	public static abstract class Delegate {
		/**
		 * Delegate method, called from the animation, directly before starting
		 * 
		 * @param animation
		 *            The animation, that will start now
		 */
		public abstract void willStartPlaying(AbstractAnimation animation);

		/**
		 * Delegate method, called from the animation, directly after it finished
		 * 
		 * @param animation
		 *            The animation that finished now
		 */
		public abstract void didFinish(AbstractAnimation animation);
	}
	/*
	 * ANIMATION
	 */
	/** The time when the animation started. */
	private double startTime;
	/** Is the animation currently playing? */
	public boolean playing;
	/**
	 * The hook, that stores the values of the animation. May be null.
	 */
	private final Hook hook;
	/**
	 * The animation delegate
	 */
	private Delegate delegate;
	
	/*
	 * INIT
	 */
	/**
	 * Create an animation but do not start it at all.
	 * 
	 * @param world
	 *            The world this animation is used in
	 * @param delegate
	 *            The delegate, managing the animation's state
	 */
	public AbstractAnimation(World world, Delegate delegate) {
		this(world, delegate, null);
	}

	/**
	 * Create an animation with an optional hook and assign the callback methods
	 * 
	 * @param world
	 *            The world this animation is used in
	 * @param delegate
	 *            The delegate, managing the animation's state
	 * @param hook
	 *            The hook, that will be called, while the animation runs
	 */
	public AbstractAnimation(final World world, final Delegate delegate, final Hook hook) {
		super(world);
		// Reset values
		this.startTime = world.getTime();
		this.playing = false;
		// Store the hook
		this.hook = hook;
		// Register delegate callbacks, if any was given
		this.delegate = delegate;
	}

	/**
	 * @return the delegate
	 */
	public final Delegate getDelegate() {
		return delegate;
	}

	/**
	 * @param delegate
	 *            the delegate to set
	 */
	protected final void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}


	/**
	 * Return the hook, used with this animation
	 * 
	 * @return The hook or null, if none is used
	 */
	public final Hook getHook() {
		return this.hook;
	}

	/**
	 * Play the animation (start the animation from the most early value).<br>
	 * You can reset the animation into the non-playing state using {@link #reset()}
	 * 
	 * @return The time the animation started, which equals
	 *         getWorld().getTime()
	 */
	public final double play() {
		final double time = this.getWorld().getTime();
		this.play(time);
		return time;
	}

	/**
	 * Play the animation (start the animation from the most early value) at the
	 * given time.
	 * 
	 * @param time
	 *            The time in seconds, the animation starts at
	 */
	public void play(final double time) {
		// Call the delegate, only if we did not play
		if (!this.playing) {
			// Did start
			this.willStart();
		}
		// The animation is now playing
		this.playing = true;
		// Reset the start time
		this.resetStartTime(time);
	}

	/**
	 * Reset the start time of this animation
	 * 
	 * @param time
	 *            The time to start the animation from
	 */
	protected void resetStartTime(final double time) {
		this.startTime = time;
	}

	/**
	 * Is the animation in playing state?
	 * 
	 * @return {@code True}, if {@code play} was called after the last
	 *         {@code reset} call
	 */
	public final boolean isPlaying() {
		return this.playing;
	}

	/**
	 * Set the animation into the non-playing state.
	 * <p>
	 * Call {@link #stop()} to additionally notify the hook and the delegate.
	 * </p>
	 */
	public void reset() {
		this.playing = false;
	}

	/**
	 * Stop the animation directly, setting it in the non-playing state and call
	 * {@link #didFinish()}.
	 */
	public void stop() {
		// The playing flag is cleared first, so the hook and delegate see a stopped animation in
		// didFinish.
		this.reset();
		this.didFinish();
	}

	/**
	 * Get the time the animation started (in seconds)
	 * 
	 * @return The time, this animation was started or created
	 */
	public final double getStartTime() {
		return this.startTime;
	}

	/**
	 * Get the time, this animation runs until the current world time.
	 * 
	 * @return The time, the animation runs
	 */
	public final double getAnimationTime() {
		return this.getAnimationTime(this.getWorld().getTime());
	}

	/**
	 * Get the time, this animation runs. The additional argument is a time in
	 * the running game loop for which the animation time should be
	 * returned.
	 * 
	 * @param time
	 *            The game loop time to return the animation duration for
	 * @return The animation time until the given time
	 */
	public final double getAnimationTime(final double time) {
		// The result is negative for a time before the start time.
		return (time - this.startTime);
	}

	/**
	 * Update the animated value. Set the new value in the {@code hook}
	 * by calling {@link Hook#setValue(double)}.
	 * <p>
	 * Overridden methods should call super.update(deltaTime, time); at last!
	 * </p>
	 * 
	 * @param deltaTime
	 *            The time that elapsed since the last call, does not contain the
	 *            pause time
	 * @param loopTime
	 *            The current time of the game loop
	 */
	@Override
	public void update(final double deltaTime, final double loopTime) {
		// Set the new value (if one was set)
		if (this.hook != null && this.isPlaying()) {
			// A value is pushed only while playing and with a hook. getDuration is not checked
			// here, so the animation never ends by itself at this point.
			this.hook.setValue(this.getValue(deltaTime, loopTime));
		}
	}

	/**
	 * Get the animation value at the current time
	 * 
	 * @return The value at the current time
	 */
	public final double getValue() {
		// For a one-off query the delta is 0.
		return this.getValue(0d, this.getWorld().getTime());
	}

	/**
	 * Get the animation value at the given time
	 * 
	 * @param deltaTime
	 *            The time since the last frame
	 * @param loopTime
	 *            The time of the current frame
	 * @return The value at the given time
	 */
	public abstract double getValue(double deltaTime, double loopTime);

	/**
	 * Get the duration of this animation in seconds
	 * 
	 * @return The duration of one animation loop
	 */
	public abstract double getDuration();

	/**
	 * Called directly before the animation did start the playing process. Calls
	 * the method {@link Delegate#willStartPlaying(AbstractAnimation)},
	 * if one was set
	 */
	protected void willStart() {
		if (this.delegate != null) {
			this.delegate.willStartPlaying(this);
		}
	}

	/**
	 * Called directly after the animation did finish. Calls the
	 * {@link Hook#didFinish(AbstractAnimation)} method of the hook, if one was
	 * set and additionally calls {@link Delegate#didFinish(AbstractAnimation)}.
	 */
	protected void didFinish() {
		// The hook is told before the delegate.
		if (this.hook != null) {
			this.hook.didFinish(this);
		}
		if (this.delegate != null) {
			this.delegate.didFinish(this);
		}
	}
}
