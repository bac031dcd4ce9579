/*
 * Pins an overlay object to a sprite's location plus an optional map-space offset. The result is
 * converted to window pixels through the overlay object's own world on each update.
 */
package gdi.game.overlay.constraints;

import gdi.game.overlay.OverlayObject;
import gdi.game.sprite.Sprite;
import gdi.util.math.Vec2D;

public class RelativeToSprite extends Constraint {

    private Sprite s;
    private Vec2D offset;

    public RelativeToSprite(Sprite s, Vec2D offset) {
        this.s = s;
        this.offset = offset;
    }

    @Override
    public void updateObject(OverlayObject o) {
        Vec2D p = s.getLocation();
        if (offset != null)
            p = p.add(offset);
        p = o.getMoveableWorld().mapSpaceToWindow(p);

        o.setX((int) p.x);
        o.setY((int) p.y);
    }

}
