package gdi.game.map;

import gdi.game.World;
import gdi.game.sprite.AbstractSpriteWorld;
import gdi.game.sprite.Sprite;
import gdi.util.math.Vec2D;

import java.awt.Point;

/**
 * A MapSprite is a sprite which knowns which MapTile it covers. If a sprite moves onto an other Tile, willLeaveTile is called
 * and if suddently a sprite is inside the mapTile after update() the function didEnterTile() is called. 
 * There for a sprite is kind a listener to a mapTile.
 * 
 * If a sprite should do life stock or collision stuff, its necessary that it knows which are his neighbour sprites.
 * The MapTiles are kind a space partitionner, which makes it easy to find neighbour sprites. 
 */
public class MapSprite extends Sprite 
{
    /**
     * Decides where MapTile.render draws the sprite relative to the tile's asset. NONE sprites are
     * skipped by both passes.
     */
    public static enum SortOrder
    {
        NONE,
        ABOVE_ASSET,
        BELOW_ASSET,
        AUTO
    };

    /**
     * The tile whose sprite list holds this sprite, or null. It is changed only through
     * setMapTile.
     */
    private MapTile tile;
    private SortOrder sortedDraw = SortOrder.NONE;

    public MapSprite(MapWorld w)
    {
        this(0.0, 0.0, w);
    }
    
    public MapSprite(double x, double y, MapWorld w)
    {
        this(x,y,0.0, w);
    }
    
    public MapSprite(double x, double y, double winkel, MapWorld w)
    {
        super(x,y,winkel,w);
    }
    
    @Override
    public void didAddToWorld(AbstractSpriteWorld w)
    {
        super.didAddToWorld(w);
        // Files the sprite under the tile at its position as soon as it joins a world.
        syncMapTile(w);
    }
    
    @Override
    public void setLocation(Vec2D loc)
    {
        super.setLocation(loc);
        // Every position change files the sprite under the tile at its new pixel position.
        syncMapTile();
    }
    
    public void syncMapTile()
    {
        syncMapTile(this.getWorld());
    }
    
    private void syncMapTile(World w)
    {
        // Outside a MapWorld the current tile stays as it is.
        if(w instanceof MapWorld)
        {
            MapWorld mw = (MapWorld)w;
            // Casting truncates toward zero, so (12.9, -0.5) looks up pixel (12, 0).
            MapTile mt = mw.getMap().getTileAtPixel((int)getX(), (int)getY());
            this.setMapTile(mt);
        }        
    }
    
    @Override
    public void willRemoveFromWorld(AbstractSpriteWorld w)
    {
        // Leaving the world detaches the sprite from its tile and fires willLeaveTile.
        super.willRemoveFromWorld(w);
        // entfernen
        setMapTile(null);
    }
    
    /**
     * Wird jeden update() cycle aufgerufen
     */
    protected void updateSprite(double DeltaT, double time) { };
    
    /**
     * Wird aufgerufen, wenn der Sprite in einen anderen Tile kommt
     * @param mt der Tile, in welchen der Sprite jetzt ist
     */
    protected void didEnterTile(MapTile mt) { };
    
    /**
     * Wird aufgerufen, wenn der Sprite aus einem Tile austritt
     * @param mt der Tile, aus welchem der Sprite austritt
     */
    protected void willLeaveTile(MapTile mt) { };
    
    
    /**
     * Wandelt die Position des Sprites in das Koordinaten
     * System seines aktuellen Tiles um
     * @return der umgewandelte Punkt oder null, wenn der Sprite auf keinem Tile liegt
     */
    public final Point convertToTileSpace()
    {
        // Null when the sprite is on no tile.
        if(tile==null) return null;
        return tile.convertToTileSpace((int)this.getX(), (int)this.getY());
    }
    
    
    /**
     * Order matters. The old tile is left first. The field is set before addSprite because
     * MapTile.addSprite throws unless getMapTile() already returns that tile. didEnterTile runs
     * after the sprite is listed. Setting the same tile again fires no callbacks.
     */
    private final void setMapTile(MapTile tile)
    {
        if(this.tile != tile)
        {
            if(this.tile != null)
            {
                this.willLeaveTile(this.tile);
                this.tile.removeSprite(this);
            }
            this.tile = tile;
            if(this.tile != null)
            {
                this.tile.addSprite(this);
                this.didEnterTile(this.tile);
            }
        }
    }  
    
    /**
     * Gibt den Tile zurück, in welchem sich der Sprite aktuell befindet
     * @return der aktuelle Tile oder null
     */
    public final MapTile getMapTile() { return tile; }
    
    
    @Override
    public final void update(double DeltaT, double time)
    {
        // The subclass hook runs before the tile is re-synced, so enter and leave callbacks
        // reflect this frame's movement.
        super.update(DeltaT, time);
        
        this.updateSprite(DeltaT, time);
        
        // feststellen, in welchen Tile sich der Sprite befindet
        MapWorld mw = (MapWorld)this.getWorld();
        // update assumes the world is a MapWorld; the cast above throws otherwise.
        MapTile mt = mw.getMap().getTileAtPixel((int)this.getX(), (int)this.getY());
        setMapTile(mt);
    }
    
    /**
     * Überprüft ob mindestens ein Objekte in der Nähe ist,
     * dass weniger als minDistance entfernt ist (Pixel).
     * 
     * Suche erfolgt über die Tiles
     * @return das collidierende Objekte oder null, wenn keines gefunden worde
     */
    public Sprite collides(int minDistance)
    {
        // Squares the distance before searching, so 5 becomes 25.
        minDistance *= minDistance;
        Vec2D me = new Vec2D(getX(), getY());
        return collides(me, minDistance);
    }
    
    private Sprite collides(Vec2D me, int minDistance)
    {
        // Only sprites on the same tile are examined, and the sprite must currently be on a tile.
        for(MapSprite s: getMapTile())
            if(s != this)
                if(me.sub(new Vec2D(s.getX(), s.getY())).norm() < minDistance)
                    return s;
        return null;
    }
    
    
    /**
     * Sucht eine freie Position, bei welcher der Sprite zu keinem anderen 
     * Objekt weniger als eine minDistanz (Pixel) aufweist. Suche erfolgt
     * über die Tiles.
     * @return true wenn erfolgreich, anderfalls false
     */
    public boolean findFreePosition(int minDistance, boolean animated)
    {
        if(this.collides(minDistance) == null)
            return true;
        
        // Tries at most 20 random positions generated for the current tile's column and row.
        for(int i=0;i<20;i++)
        {
            Vec2D p = getMapTile().getMap().randomPositionInMapSpace(getMapTile().getColumn(), getMapTile().getRow());
            if(this.collides(p, minDistance * minDistance) == null)
            {
                // Animated moves go through moveTo. Otherwise setLocation jumps and re-files the
                // tile at once.
                if(animated)
                    this.moveTo(p.x, p.y, -50, false, null);
                else
                    this.setLocation(p);
                return true;
            }
        }
        return false;
    }
    
 
    /**
     * Default sort order of a sprite
     *   auto means it depends on the offset to the center of a tile
     *   
     *   NONE: will not be drawn at all
     *   ABOVE_ASSET: the sprite will be drawn above the MapTile asset
     *   BELOW_ASSET: the sprite will be drawn below the MapTile asset
     *   AUTO: means if the sprite is above the center of a tile the sprite will be drawan below
     *         and its is atr/under the center it will be dran above the asset.
     */
    public SortOrder getSortOrder() { return sortedDraw; }
    
    /**
     * Default sort order of a sprite
     *   auto means it depends on the offset to the center of a tile
     *   
     *   NONE: will not be drawn at all
     *   ABOVE_ASSET: the sprite will be drawn above the MapTile asset
     *   BELOW_ASSET: the sprite will be drawn below the MapTile asset
     *   AUTO: means if the sprite is above the center of a tile the sprite will be drawn below
     *         and its is at/under the center it will be dran above the asset.
     */
    public void setSortOrder(SortOrder sortedDraw) 
    {
        this.sortedDraw = sortedDraw;    
    }
}
