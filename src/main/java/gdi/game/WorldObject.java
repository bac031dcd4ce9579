package gdi.game;

import gdi.game.map.MapWorld;
import gdi.game.sprite.AbstractSpriteWorld;
import gdi.game.sprite.SpriteWorld;

/**
 * An object bound to a world.
 */
public class WorldObject {
	private final World world;

	/**
	 * @param world
	 *            The world this object is used in
	 */
	public WorldObject(World world) {
		// The world is fixed for the object's lifetime.
		this.world = world;
	}


	/**
	 * Return the world, this object is used in.
	 * 
	 * @return The world
	 */
	public final World getWorld() {
		return this.world;
	}

	/**
	 * Return the world as an ImageWorld, if it is one or null, if not.
	 * 
	 * @return The world as an ImageWorld or null, if it is not an ImageWorld
	 * 
	 */
	public final ImageWorld getImageWorld() {
		// Each getter returns null instead of throwing when the world is of another type, so
		// callers must check the result.
		if (this.world instanceof ImageWorld) {
			return (ImageWorld) this.world;
		} else {
			return null;
		}
	}

	/**
	 * Return the world as a MoveableWorld, if it is one or null, if not.
	 * 
	 * @return The world as a MoveableWorld or null, if it is not a MoveableWorld
	 * 
	 */
	public final MoveableWorld getMoveableWorld() {
		if (this.world instanceof MoveableWorld) {
			return (MoveableWorld) this.world;
		} else {
			return null;
		}
	}

	/**
	 * Return the world as a AbstractSpriteWorld, if it is one or null, if not.
	 * 
	 * @return The world as a AbstractSpriteWorld or null, if it is not a AbstractSpriteWorld
	 * 
	 */
	public final AbstractSpriteWorld getAbstractSpriteWorld() {
		if (this.world instanceof AbstractSpriteWorld) {
			return (AbstractSpriteWorld) this.world;
		} else {
			return null;
		}
	}

	/**
	 * Return the world as a SpriteWorld, if it is one or null, if not.
	 * 
	 * @return The world as a SpriteWorld or null, if it is not a SpriteWorld
	 * 
	 */
	public final SpriteWorld getSpriteWorld() {
		// SpriteWorld is tested on its own, so a world can give a non-null AbstractSpriteWorld but
		// a null SpriteWorld.
		if (this.world instanceof SpriteWorld) {
			return (SpriteWorld) this.world;
		} else {
			return null;
		}
	}

	/**
	 * Return the world as a MapWorld, if it is one or null, if not.
	 * 
	 * @return The world as a MapWorld or null, if it is not a MapWorld
	 * 
	 */
	public final MapWorld getMapWorld() {
		if (this.world instanceof MapWorld) {
			return (MapWorld) this.world;
		} else {
			return null;
		}
	}
}
