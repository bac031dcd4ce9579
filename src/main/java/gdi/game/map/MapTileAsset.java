package gdi.game.map;

import gdi.game.Drawable;
import gdi.util.math.Vec2D;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

/**
 * Ein MapTileAsset ist ein Objekt, welches als Dekoration auf die Map gelegt werden kann, 
 * beispielsweise ein Baum oder eine Vase. Es zeichnet sich dadurch aus, dass man es genau
 * auf einen Tile zeichnen kann und nur auf diesen. Ein Asset gehört zu einer Zeit höchstens
 * zu einem Tile.
 */
public class MapTileAsset extends Drawable
{
    private MapTile tile = null;
    boolean selected;    // set by MapTile.tileWasClicked
    MapTileAssetArray arrayParent; // Wenn !null ist der TileAsset kein offizielles Asset der Map und gehört daher zum Array, welches selbst dieses Attribute nutzt
    
    
    public MapTileAsset(MapWorld world)
    {
        super(world);
    }

    /**
     * A member of an array reports the array's tile and ignores its own tile field.
     */
    public MapTile getTile()
    {
        if(arrayParent != null)
            return arrayParent.getTile();
        return tile;
    }
    
    /**
     * The array for members of an array, otherwise the asset itself.
     */
    public MapTileAsset getMainAsset()
    {
        if(arrayParent != null)
            return arrayParent;
        return this;
    }
    
    /**
     * Holt die Kachel in der nächsten Zeile unterhalb des aktuellen Assets
     * 
     * @return die Kachel oder null, wenn das Asset auf keiner Kachel liegt
     */
    public MapTile getDoorTile()
    {
        MapTile mt = getTile();
        if (mt != null && mt.getMap() != null)
            return mt.getMap().getTile(mt.getColumn(), mt.getRow() + 1);

        return null;
    }
    
    protected void willRemoveFromMapTile(MapTile oldMapTile) {};
    protected void didRemoveFromMapTile(MapTile oldMapTile) {};
    protected void didAddToMapTile(MapTile mapTile) {};
    
    /**
     * newTile can be null. 
     * @return this asset
     *         
     * Wird ein Tile gesetzt, löst sich das Asset aus seinem Array.
     */
    MapTileAsset setMapTile(MapTile newTile)
    {
        // Callback order: willRemoveFromMapTile(old), the field is set, didAddToMapTile(new), then
        // didRemoveFromMapTile(old) last. Passing the tile already held does nothing.
        if(tile != newTile)
        {
            MapTile old = this.tile;
            if(this.tile != null)
                willRemoveFromMapTile(this.tile);
            
            this.tile = newTile;

            if(this.tile != null)
            {
                didAddToMapTile(this.tile);
                // Attaching to a tile takes the asset out of its array. Detaching with null keeps
                // the array membership.
                if(arrayParent != null)
                {
                    arrayParent.removeAsset(this);
                    arrayParent = null;
                }
            }
            
            if(old != null)
                didRemoveFromMapTile(old);            
        }

        return this;
    }
    
    //Zeichnet eine Linie den Rand der Mapassets nach, wie groß dieses ist
    //Dazu wird aber eine gewisse Translation dem Graphics g erwartet, damit dieser
    //an der richtigen Stelle landet
    public void drawOutline(Graphics2D g)
    {
        // Requires the asset to be on a tile. The stroke is left at width 1 afterwards.
        g.setStroke(new BasicStroke(3));
        if(getTile().getMap() instanceof GridMap)
        {
            g.drawRect(0, 0, getTile().getMap().getTileWidth(), getTile().getMap().getTileHeight());
        }
        else if(getTile().getMap() instanceof IsometricMap)
        {
            IsometricMap im = (IsometricMap)getTile().getMap();
            Vec2D l = im.getTileLocalLeft(getTile().getColumn(), getTile().getRow());
            Vec2D r = im.getTileLocalRight(getTile().getColumn(), getTile().getRow());
            Vec2D t = im.getTileLocalTop(getTile().getColumn(), getTile().getRow());
            Vec2D b = im.getTileLocalBottom(getTile().getColumn(), getTile().getRow());
            int[] xpoints = new int[] {(int)l.x,(int)t.x,(int)r.x,(int)b.x};
            int[] ypoints = new int[] {(int)l.y,(int)t.y,(int)r.y,(int)b.y};
            int npoints = 4;
            g.drawPolygon(xpoints, ypoints, npoints);
        }
        g.setStroke(new BasicStroke(1));
    }
    /**
     * Fragt den Tile des Assets ab; liegt das Asset in einem TileAssetArray, wird der Tile
     * des Arrays verwendet.
     * @return true, wenn der Tile gehovert ist
     */
    public boolean isHovered()
    {
        // An asset on no tile is never hovered.
        if(getTile() == null)
            return false;
        return getTile().isHovered();
    }
    
    /**
     * @see isHovered()
     * @return
     */
    public boolean isSelected()
    {
        return selected;
    }
    
    /**
     * @param val
     */
    public void setSelected(boolean val)
    {
        selected = val;
    };
    /**
     * Entfernt das Asset von seinem Tile, sofern es auf einem liegt
     */
    public void removeFromTile()
    {
        // Uses the asset's own tile field, not getTile(), so an array member with no tile of its
        // own is unaffected.
        if(tile==null) return;
        tile.setAsset(null);
    }
    
    @Override
    public void render(Graphics2D g) { }

    @Override
    public void update(double DeltaT, double time) { }
}
