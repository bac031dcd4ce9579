package gdi.game.animations;

/**
 * A hook, that is called every time a new value for the animation is generated.
 */
public abstract class Hook {

	/**
	 * Set the value for this hook.
	 * 
	 * @param value
	 *            The value to set
	 */
	public abstract void setValue(double value);

	/**
	 * Method, called directly after an animation finished.
	 * 
	 * @param animation
	 *            The animation that finished
	 */
	protected abstract void didFinish(AbstractAnimation animation);

	/**
	 * The current value of the hooked target.
	 * 
	 * @return The value this hook would set
	 */
	public abstract double getValue();
	
	/**
	 * A abstract class for all animations running on a sprite.
	 */
	public static abstract class Sprite extends Hook {
		/*
		 * ANIMATION
		 */
		/** The sprite that is used for animating */
		private final gdi.game.sprite.Sprite sprite;

		/**
		 * Create a new hook bound to a sprite.
		 * 
		 * @param sprite
		 *            The sprite that is used for animating
		 */
		public Sprite(final gdi.game.sprite.Sprite sprite) {
			// The sprite reference is fixed for the hook's lifetime.
			this.sprite = sprite;
		}
		
		/**
		 * Get the sprite in use.
		 * 
		 * @return The sprite, this animation is used in
		 */
		public gdi.game.sprite.Sprite getSprite() {
			return this.sprite;
		}
		
		@Override
		protected void didFinish(final AbstractAnimation animation) {
			// Finishing is forwarded to the sprite, which must not be null, as it also must not be
			// for setValue.
			this.sprite.animationDidFinish(animation);
		}

		
		/*
		 * HOOK IMPLEMENTATIONS
		 */
		/**
		 * A sprite position-x hook.
		 */
		public static class PosX extends Sprite {
			/**
			 * Create a new sprite position-x hook instance.
			 * 
			 * @param sprite
			 *            The sprite that is used for animating
			 */
			public PosX(final gdi.game.sprite.Sprite sprite) {
				super(sprite);
			}

			@Override
			public void setValue(final double value) {
				// The animated value becomes the sprite's x position directly, with no scaling.
				this.getSprite().setX(value);
			}

			@Override
			public double getValue() {
				return this.getSprite().getX();
			}
		}
		
		/**
		 * A sprite position-y hook.
		 */
		public static class PosY extends Sprite {
			/**
			 * Create a new sprite position-y hook instance.
			 * 
			 * @param sprite
			 *            The sprite that is used for animating
			 */
			public PosY(final gdi.game.sprite.Sprite sprite) {
				super(sprite);
			}

			@Override
			public void setValue(final double value) {
				// The animated value becomes the sprite's y position directly.
				this.getSprite().setY(value);
			}

			@Override
			public double getValue() {
				return this.getSprite().getY();
			}
		}
		
		/**
		 * A sprite angle hook.
		 */
		public static class Angle extends Sprite {
			/**
			 * Create a new sprite angle hook instance.
			 * 
			 * @param sprite
			 *            The sprite that is used for animating
			 */
			public Angle(final gdi.game.sprite.Sprite sprite) {
				super(sprite);
			}
			
			@Override
			public void setValue(final double value) {
				// The animated value is passed to the sprite's angle as is; no unit conversion is
				// done here.
				this.getSprite().setAngle(value);
			}

			@Override
			public double getValue() {
				return this.getSprite().getAngle();
			}
		}
	}

}
