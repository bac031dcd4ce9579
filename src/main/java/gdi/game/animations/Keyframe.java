package gdi.game.animations;

/**
 * Keyframes for a generic keyframe animation.
 */
public class Keyframe {
	/**
	 * The time when this frame is at its value.
	 */
	private final double time;
	/**
	 * The associated value
	 */
	private final double value;
	/**
	 * The next keyframe in the chain.
	 */
	private Keyframe next;

	/**
	 * Create a keyframe for an animation.
	 * 
	 * @param time
	 *            The time the keyframe is at the given value
	 * @param value
	 *            The value of the keyframe
	 */
	public Keyframe(final double time, final double value) {
		this.time = time;
		this.value = value;
		// A new keyframe starts as the end of its chain.
		this.setNext(null);
	}

	/**
	 * Get the time the keyframe is reached.
	 * 
	 * @return The time
	 */
	public double getTime() {
		return this.time;
	}

	/**
	 * Get the value of the keyframe.
	 * 
	 * @return The value the keyframe is at
	 */
	public double getValue() {
		return this.value;
	}

	/**
	 * Get the next keyframe in an animation.
	 * 
	 * @return The next keyframe or null, if this is the last frame
	 */
	public Keyframe getNext() {
		return this.next;
	}

	/**
	 * Set the next keyframe. Could be null. You can chain keyframes together.
	 * 
	 * @param next
	 *            The next keyframe to set
	 */
	public void setNext(final Keyframe next) {
		// This replaces any previous successor, and only the link is mutable; time and value are
		// fixed after construction.
		this.next = next;
	}

	@Override
	public String toString() {
		// Example output: "Keyframe - 1.5: 2.0".
		return "Keyframe - " + this.getTime() + ": " + this.getValue();
	}

	/**
	 * A keyframe with a given slope.
	 */
	public static class Sloped extends Keyframe {
		/**
		 * The value of the slope that is used for calculating values.
		 */
		private final double slope;

		/**
		 * Create a new sloped keyframe with a given slope.
		 * 
		 * @param time
		 *            The time of the keyframe
		 * @param value
		 *            The target value of the keyframe
		 * @param slope
		 *            The slope for calculating the animation values
		 */
		public Sloped(final double time, final double value, final double slope) {
			super(time, value);
			this.slope = slope;
		}

		/**
		 * Get the slope this keyframe is using.
		 * 
		 * @return The slope to calculate the animation value from
		 */
		public double getSlope() {
			return this.slope;
		}

		@Override
		public String toString() {
			// The slope is appended, e.g. "Keyframe - 1.5: 2.0, 0.5".
			return super.toString() + ", " + this.getSlope();
		}
	}
}
