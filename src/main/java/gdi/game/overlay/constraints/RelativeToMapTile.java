/*
 * Pins an overlay object to a map tile's midpoint, optionally shifted by a map-space offset, then
 * converted to window coordinates on each update and truncated to int.
 */
package gdi.game.overlay.constraints;

import gdi.game.map.MapTile;
import gdi.game.overlay.OverlayObject;
import gdi.util.math.Vec2D;

public class RelativeToMapTile extends Constraint {

    private MapTile mt;
    private Vec2D offset;

    public RelativeToMapTile(MapTile mt, Vec2D offset) {
        this.mt = mt;
        this.offset = offset;
    }

    @Override
    public void updateObject(OverlayObject o) {
        Vec2D p = mt.getMid();
        if (offset != null)
            p = p.add(offset);
        p = mt.getMoveableWorld().mapSpaceToWindow(p);

        o.setX((int) p.x);
        o.setY((int) p.y);
    }

}
