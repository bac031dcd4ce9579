package gdi.game.animations;

import gdi.game.World;

/**
 * An animation bound to a world and using an animator to perform its magical
 * tasks. Create an animation and use {@link #play()} or one of its overloaded
 * versions.
 */
public class Animation extends AbstractAnimation {
	/**
	 * An animator, returning the value of an animation at any given time.
	 */
	public interface Animator {
		/**
		 * Get the value of an animation at a given time
		 * 
		 * @param animation
		 *            The animation, the value is generated for
		 * @param deltaTime
		 *            The time the last loop took (between the last frame and
		 *            now without pauses)
		 * @param loopTime
		 *            The current time of the animation (from the World)
		 * @return The value at the given time
		 */
		public double getValue(Animation animation, double deltaTime, double loopTime);
	}
	/** The animator used by this animation. The animator may be {@code null}. */
	private Animator animator;

	/**
	 * Create an animation bound to the given {@link World}, that is using the
	 * given animator {@code calc} for constant playing of an animation.
	 * 
	 * @param world
	 *            The world this animation is used in
	 * @param calc
	 *            The animator to use for this animation
	 * @param delegate
	 *            The delegate, managing the animation's state
	 */
	public Animation(final World world, final Delegate delegate, final Animator calc) {
		this(world, delegate, null, calc);
	}

	/**
	 * Create an animation bound to the given {@link World}, that is using the
	 * given animator {@code calc} for constant playing of an animation and storing the value in a
	 * hook.
	 * 
	 * @param world
	 *            The world this animation is used in
	 * @param delegate
	 *            The animation delegate
	 * @param hook
	 *            The hook, that will be called, while the animation runs
	 * @param calc
	 *            The animator to use for this animation
	 */
	public Animation(final World world, Delegate delegate, Hook hook, final Animator calc) {
		super(world, delegate, hook);
		// The animator is fixed after construction; there is no setter.
		this.animator = calc;
	}

	@Override
	public double getValue(final double deltaTime, final double loopTime) {
		// Without an animator the value is always 0.
		if (this.animator != null) {
			return this.animator.getValue(this, deltaTime, loopTime);
		} else {
			return 0d;
		}
	}

	@Override
	public double getDuration() {
		// An infinite duration means this animation has no natural end; it runs until stopped or
		// reset.
		return Double.POSITIVE_INFINITY;
	}
}
