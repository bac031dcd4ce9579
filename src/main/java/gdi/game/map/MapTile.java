/*
 * Represents one cell of the map at (col,row). It keeps the MapSprites standing on it in a list
 * and holds at most one MapTileAsset. It draws its background, sprites and asset in a fixed order
 * and updates its asset between two hooks. MapSprite.setMapTile keeps the sprite list in step: it
 * stores the new tile in the sprite first and then calls addSprite, and that check depends on that
 * order. Drawing is done in tile-local coordinates after Map.prepareTileRender has moved the
 * Graphics2D, and the InMapSpace variants restore the transform afterwards.
 */
package gdi.game.map;

import gdi.game.Drawable;
import gdi.game.InvalidStateException;
import gdi.game.sprite.Sprite;
import gdi.util.math.Vec2D;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Ein MapTile ist eine Kachel der Map an Position (col,row). Er dient primär als space partitionner
 * für die MapSprites, die auf ihm liegen, und kann ein MapTileAsset tragen.
 */
public class MapTile  extends Drawable implements Iterable<MapSprite>
{
    /**
     * Tells tileWasClicked how a click changes the selected flag: NONE leaves the flag and the
     * asset alone, TOGGLE flips it, TURN_ON sets it and TURN_OFF clears it.
     */
    public static enum SelectionMode
    {
        NONE,
        TURN_ON,
        TOGGLE,
        TURN_OFF,
    }
    
    private int row;
    private int col;
    /**
     * The single asset on this tile, or null; setAsset is the only way it is changed here.
     */
    private MapTileAsset asset;
    private boolean selected;
    private SelectionMode selectOnClick;

    /**
     * Sprites currently on this tile, kept in insertion order; the same list backs iterator(),
     * iteratableMapSprite() and the render passes.
     */
    private ArrayList<MapSprite> sprites;
    
    public MapTile(MapWorld world, int col, int row)
    {
        super(world);        
        selected = false;
        asset = null;
        setSelectOnClick(SelectionMode.NONE); 
        this.row = row;
        this.col = col;
        sprites = new ArrayList<MapSprite>();
    }
    
    /**
     * Despite the boolean-style name, returns the SelectionMode used by tileWasClicked.
     */
    public SelectionMode isSelectOnClick() { return selectOnClick; }
    
    public void setSelectOnClick(SelectionMode selectOnClick) 
    {
        this.selectOnClick = selectOnClick;
    }
    
    protected void didAddAsset(MapTileAsset a)
    {
        
    }
    
    protected void willRemoveAsset(MapTileAsset a)
    {
        
    }
    
    /**
     * Swaps assets in both directions. The old asset is told first and detached through
     * setMapTile(null). An asset that already sits on another tile is taken off that tile via its
     * setAsset(null). The field is then set to whatever asset.setMapTile(this) returns. Example: X
     * lies on tile A and B.setAsset(X) is called: A ends with null and X ends on B. didAddAsset
     * also runs when the new asset is null.
     */
    public final void setAsset(MapTileAsset asset)
    {
        if(this.asset != asset)
        {
            if(this.asset != null)
            {
                willRemoveAsset(this.asset);
                this.asset.setMapTile(null);
            }
            
            this.asset = asset;
            
            if(this.asset != null)
            {
                if(this.asset.getTile() != null)
                    this.asset.getTile().setAsset(null);
                
                // Ein MapTileAsset kann selbst entscheiden, ob es sich schließlich Hinzufügt
                this.asset = this.asset.setMapTile(this);
            }
            didAddAsset(this.asset);
        }
    }
    
    protected void didAddSprite(MapSprite s) 
    {
        
    }
        
    protected void willRemoveSprite(MapSprite s)
    {
        
    }
    
    /**
     * Rejects a sprite whose own tile reference is not this tile, so the sprite must record the
     * tile before it is listed; MapSprite.setMapTile does exactly that.
     */
    final void addSprite(MapSprite s)
    {
        if(s.getMapTile() != this)
            throw new InvalidStateException("A sprite can only belong to one tile and must acknowledge the tile befor it is added");
        sprites.add(s);
        didAddSprite(s);
    }
    
    final void removeSprite(MapSprite s)
    {
        // The hook runs while the sprite is still in the list, so subclasses can still see it
        // there.
        willRemoveSprite(s);
        sprites.remove(s);
    }
    
    /**
     * Runs willRemoveSprite for every sprite and then empties the list; the sprites' own
     * getMapTile value is not changed by this method.
     */
    public final void clearSprites()
    {
        for(MapSprite s : sprites)
            willRemoveSprite(s);
        sprites.clear();
    }
    
    public final int numberOfSprites() { return sprites.size(); }
    
    /**
     * Wraps the list's iterator in an Iterable, so callers can use for-each without getting the
     * ArrayList itself.
     */
    public final Iterable<MapSprite> iteratableMapSprite()
    {
        return new Iterable<MapSprite>()
        {
            @Override
            public Iterator<MapSprite> iterator() { return sprites.iterator(); }
        };

    }

    public final int getRow() { return row; }
    public final int getColumn() { return col; }
    /**
     * Both positions are asked from the map on every call and are not cached on the tile.
     */
    public final Vec2D getOrigin() { return getMap().getTileOrigin(col, row); }
    public final Vec2D getMid() { return getMap().getTileMid(col, row); }
    
    /**
     * Wandelt einen Koordinaten System Punkt in einen Koordinaten
     * System Punkt des Tiles um
     * @param x x Position zum konvertieren
     * @param y y Position zum konvertieren
     * @return der umgewandelte Punkt in Tile Koordinaten
     */
    public final Point convertToTileSpace(int x, int y)
    {
        // Subtracts the tile origin and truncates to int; with origin (64,32) the point (70,40)
        // becomes (6,8).
        Vec2D v = this.getOrigin();
        return new Point((int)(x - v.x), (int)(y - v.y));
    }
    
    public final MapTileAsset getAsset() { return asset; }
    
    public final Map getMap() { return getMapWorld().getMap(); }
    
    public final boolean isHovered() 
    {
        // Compares by identity with the tile the world reports as hovered.
        return this == getMap().getMapWorld().getHoveredTile();
    }
    
    public final boolean isSelected() { return selected; }
    
    public final void setSelected(boolean val) 
    {
        selected = val;
    }
    
    /**
     * The click coordinates are not used; only the selection mode matters, and when it is not NONE
     * the asset's selected flag is copied from the tile's.
     */
    public void tileWasClicked(int x, int y)
    {
        if(selectOnClick != SelectionMode.NONE)
        {
            if(selectOnClick == SelectionMode.TOGGLE)
                setSelected(!selected);
            else if(selectOnClick == SelectionMode.TURN_ON)
                setSelected(true);
            else if(selectOnClick == SelectionMode.TURN_OFF)
                setSelected(false);
            if(asset != null)
                asset.setSelected(isSelected());
        }           
    }
    
    public final void drawOutlineInMapSpace(Graphics2D g, int rows, int cols, int offset)
    {
        // The transform is saved before prepareTileRender changes it and restored afterwards, so
        // later drawing in map space is not shifted.
        AffineTransform originalTransform = g.getTransform();
        getMap().prepareTileRender(getColumn(), getRow(), originalTransform, g);       
        
        this.drawOutline(g, rows, cols, offset);
        
        g.setTransform(originalTransform);
    }
    
    public final void fillOutlineInMapSpace(Graphics2D g, int rows, int cols, int offset)
    {
        AffineTransform originalTransform = g.getTransform();
        getMap().prepareTileRender(getColumn(), getRow(), originalTransform, g);       
        
        this.fillOutline(g, rows, cols, offset);
        
        g.setTransform(originalTransform);
    }

    /**
     * Here rows multiplies the tile width and cols the tile height. For a GridMap with 64x32
     * tiles, rows 2, cols 1 and offset 3, the rectangle starts at (-3,-3) and is 134x38. On an
     * IsometricMap the four corners are built from the tile's local left corner along dirX and
     * dirY, and offset pushes each corner outward.
     */
    public final void drawOutline(Graphics2D g, int rows, int cols, int offset)
    {
        if(getMap() instanceof GridMap)
        {
            int tileWidth = getMap().getTileWidth() * rows;
            int tileHeight = getMap().getTileHeight() * cols;
            g.drawRect(-offset, -offset, tileWidth + 2*offset, tileHeight + 2*offset);
        }
        else if(getMap() instanceof IsometricMap)
        {
            IsometricMap im = (IsometricMap)getMap();
            Vec2D l = im.getTileLocalLeft(getColumn(), getRow());
            Vec2D t = l.add(im.getDirX().mul(rows));
            Vec2D b = l.add(im.getDirY().mul(cols));
            Vec2D r = l.add(im.getDirX().mul(rows).add(im.getDirY().mul(cols)));
            int[] xpoints = new int[] {(int)l.x - offset,(int)t.x,(int)r.x + offset,(int)b.x};
            int[] ypoints = new int[] {(int)l.y,(int)t.y - offset,(int)r.y,(int)b.y + offset};
            int npoints = 4;
            g.drawPolygon(xpoints, ypoints, npoints);
        }
    }
 
    /**
     * Same geometry as drawOutline, but the shape is filled.
     */
    public final void fillOutline(Graphics2D g, int rows, int cols, int offset)
    {
        if(getMap() instanceof GridMap)
        {
            int tileWidth = getMap().getTileWidth() * rows;
            int tileHeight = getMap().getTileHeight() * cols;
            g.fillRect(-offset, -offset, tileWidth + 2*offset, tileHeight + 2*offset);
        }
        else if(getMap() instanceof IsometricMap)
        {
            IsometricMap im = (IsometricMap)getMap();
            Vec2D l = im.getTileLocalLeft(getColumn(), getRow());
            Vec2D t = l.add(im.getDirX().mul(rows));
            Vec2D b = l.add(im.getDirY().mul(cols));
            Vec2D r = l.add(im.getDirX().mul(rows).add(im.getDirY().mul(cols)));
            int[] xpoints = new int[] {(int)l.x - offset,(int)t.x,(int)r.x + offset,(int)b.x};
            int[] ypoints = new int[] {(int)l.y,(int)t.y - offset,(int)r.y,(int)b.y + offset};
            int npoints = 4;
            g.fillPolygon(xpoints, ypoints, npoints);
        }
    }
    
    public final void drawBackgroundInMapSpace(Graphics2D g)
    {
        AffineTransform originalTransform = g.getTransform();
        getMap().prepareTileRender(getColumn(), getRow(), originalTransform, g);       
        
        this.drawBackground(g);
        
        g.setTransform(originalTransform);

    }
    
    /**
     * Zeichnet irgend welche Grafiken besipielsweise für das Debugging oder irgend welche
     * Option zum Anzeigen
     * @param g
     */
    public final void drawBackground(Graphics2D g)
    {
        // Debug view for a GridMap: the cell border is drawn, the hovered state draws extra
        // overlapping rectangles, a selected tile gets an inner rectangle and a centre dot, and
        // the tile is labelled row/column.
        if(getMap() instanceof GridMap)
        {
            int tileWidth = getMap().getTileWidth();
            int tileHeight = getMap().getTileHeight();
            g.drawRect(0, 0, tileWidth, tileHeight);
        
            if(isHovered())
            {
                g.drawRect(0, 0, tileWidth, tileHeight);
                g.drawRect(0, 0, tileWidth, tileHeight);
                g.drawRect(2, 2, tileWidth-4, tileHeight-4);
                g.drawRect(2, 2, tileWidth-4, tileHeight-4);                
            }
            if(isSelected())
            {
                g.drawRect(1, 1, tileWidth-2, tileHeight-2);
                g.fillOval(tileWidth/2 - 5, tileHeight/2 - 5, 10, 10);
                g.fillOval(tileWidth/2 - 5, tileHeight/2 - 5, 10, 10);
                g.drawOval(tileWidth/2 - 5, tileHeight/2 - 5, 10, 10);
                g.drawOval(tileWidth/2 - 5, tileHeight/2 - 5, 10, 10);
                g.drawOval(tileWidth/2 - 5, tileHeight/2 - 5, 10, 10);
            }
            g.drawString(this.getRow() +"/" + this.getColumn(), 2, 13);
        }
        else if(getMap() instanceof IsometricMap)
        {
            IsometricMap im = (IsometricMap)getMap();
            Vec2D l = im.getTileLocalLeft(getColumn(), getRow());
            Vec2D r = im.getTileLocalRight(getColumn(), getRow());
            Vec2D t = im.getTileLocalTop(getColumn(), getRow());
            Vec2D b = im.getTileLocalBottom(getColumn(), getRow());
            int[] xpoints = new int[] {(int)l.x,(int)t.x,(int)r.x,(int)b.x};
            int[] ypoints = new int[] {(int)l.y,(int)t.y,(int)r.y,(int)b.y};
            int npoints = 4;
            g.drawPolygon(xpoints, ypoints, npoints);
            // The diamond is drawn a second time, with a 3-pixel stroke when the tile is hovered;
            // the stroke is then set back to 1 so later drawing is not thickened.
            if(isHovered())
            {
                g.setStroke(new BasicStroke(3));
            }
            g.drawPolygon(xpoints, ypoints, npoints);
            g.setStroke(new BasicStroke(1));          
            if(isSelected())
                g.fillPolygon(xpoints, ypoints, npoints);
            g.drawString(this.getRow() +"/" + this.getColumn(), (int) t.getX() - 10, (int)l.getY() + 4);
        }   
    }

    /**
     * Pre- Render Event des Tiles
     *  Das gemalte liegt unter den Assets und Sprites
     */
    protected void renderBeforAssets(Graphics2D g) 
    {
        // By default every tile draws its debug background first; subclasses override this to
        // change it.
        drawBackground(g);
    };
    
    protected void renderAfterAssets(Graphics2D g) 
    {
        
    };

    protected void updateBeforAssets(double DeltaT, double time) 
    {
        
    };
    
    protected void updateAfterAssets(double DeltaT, double time) 
    {
        
    };
        
    /**
     * Der Zustand im X/Y muss bis zur nachsten Translation eines Sprites und aller Asstets den selben Zustand 
     * aufweisen, damit mapTile-Koordinaten (= Pixel Koordinaten im ganzen Tile) ermittelt werden können.
     * X/Y Änderung ist erlaubt, muss aber konsistent wiederhergestellt worden sein.
     */    
    @Override
    public final void render(Graphics2D g)
    {
        // Draw order: background hook, sprites below the asset, the asset, sprites above it, then
        // the after hook. An AUTO sprite whose tile-space y is at most half the tile height (at or
        // above the centre) goes in the first pass, otherwise in the second. The two tests are
        // complementary, so each AUTO sprite is drawn exactly once.
        this.renderBeforAssets(g);
                
        for(MapSprite ms : sprites)
        {
            // Skips sprites that have no tile, because convertToTileSpace would return null and
            // p.y would fail.
            if(ms.getMapTile() == null) continue;
            if(ms.getSortOrder() == MapSprite.SortOrder.AUTO || ms.getSortOrder() == MapSprite.SortOrder.BELOW_ASSET)  
            {
                // p is relative to this tile's origin, so the test compares against half the tile
                // height: with tileHeight 32, y 16 goes below the asset and y 17 above. A sprite
                // set to NONE matches neither pass and is never drawn.
                Point p = ms.convertToTileSpace();
                if(ms.getSortOrder() == MapSprite.SortOrder.BELOW_ASSET || p.y <= ((this.getMap().getTileHeight()/2)))
                    this.renderSprite(g, ms, p);
            }
        }
        
        if(asset != null)
            asset.render(g);
        
        for(MapSprite ms : sprites)
        {
            if(ms.getMapTile() == null) continue;
            if(ms.getSortOrder() == MapSprite.SortOrder.AUTO || ms.getSortOrder() == MapSprite.SortOrder.ABOVE_ASSET)  
            {
                Point p = ms.convertToTileSpace();
                if(ms.getSortOrder() == MapSprite.SortOrder.ABOVE_ASSET || p.y > ((this.getMap().getTileHeight()/2)))
                    this.renderSprite(g, ms, p);
            }
        }
        this.renderAfterAssets(g);
    }
    
    public void renderPrePass(Graphics2D g)
    {
    }

    public void renderPostPass(Graphics2D g)
    {
    }
    
    private void renderSprite(Graphics2D g, MapSprite s, Point p)
    {
        // The sprite gets its tile-space point, because the Graphics2D is already in this tile's
        // local coordinates.
        s.render(g, p);
    }
    
    /**
     * Only the hooks and the asset are updated here; the sprites on the tile are not updated by
     * this method.
     */
    @Override
    public final void update(double DeltaT, double time)
    {
        this.updateBeforAssets(DeltaT, time);
        
        if(asset != null)
            asset.update(DeltaT, time);
                
        this.updateAfterAssets(DeltaT, time);
    }  
    
    @Override
    public String toString()
    {
        return "[tile: " + col+"/"+row + "]";
    }
    
    @Override
    public Iterator<MapSprite> iterator() { return sprites.iterator(); }

    public void uncollideSprites(int minDistance, boolean animated)
    {
        // Holds each sprite that another sprite was found to collide with, so that partner is
        // skipped and only one of the pair is moved. Example: if A hits B, B is recorded, A looks
        // for a free spot, and B is then left in place.
        LinkedList<Sprite> colliders = new LinkedList<Sprite>();
        for(MapSprite s: sprites)
        {
            if(colliders.contains(s))
                continue;
            Sprite c = s.collides(minDistance);
            if(c != null)
            {
                colliders.add(c);
                s.findFreePosition(minDistance, animated);
            }
                
        }      
    }
}
