package gdi.game.constraints;

import gdi.game.sprite.Sprite;

/**
 * Drives a property of one sprite; the sprite updates its constraints after its animations.
 */
public abstract class Constraint {
	private final Sprite sprite;

	/**
	 * The sprite is stored before a subclass's constructor body runs, so it may already use it.
	 */
	public Constraint(Sprite s) {
		this.sprite = s;
	}

	public Sprite getSprite() {
		return sprite;
	}

	/**
	 * Called once per update of the sprite.
	 * 
	 * @param time
	 *            The game time of the update
	 */
	public abstract void updateSprite(double time);
}
