/*
 * Combines several assets into one asset, so a tile that holds one asset can show many. Each
 * member's arrayParent points back here, so its getTile() gives the array's tile and a member
 * belongs to at most one array. Render and update go to each member in the order they were added.
 * Giving a member its own tile removes it from the array.
 */
package gdi.game.map;

import gdi.game.Drawable;

import java.awt.Graphics2D;
import java.util.AbstractCollection;
import java.util.ArrayList;

public class MapTileAssetArray extends MapTileAsset
{
    private ArrayList<MapTileAsset> assets = new ArrayList<MapTileAsset>();

    
    public MapTileAssetArray(MapWorld world)
    {
        super(world);
    }
    
    public final AbstractCollection<MapTileAsset> getAssets()
    {
        // The live list, not a copy; changing it skips the arrayParent bookkeeping.
        return assets;
    }
    
    public void addAsset(MapTileAsset a)
    {
        if(!assets.contains(a))
        {
            // Moves the asset out of its old array, so it is never listed in two arrays; adding an
            // asset twice does nothing.
            if(a.arrayParent != null)
                a.arrayParent.removeAsset(a);
            a.arrayParent = this;
            assets.add(a);
        }
    }


    public void removeAsset(MapTileAsset a)
    {
        if(assets.contains(a))
        {
            a.arrayParent = null;
            assets.remove(a);
        }
    }
    
    public boolean containsAsset(MapTileAsset a)
    {
        return assets.contains(a);
    }
    
    public void clearAssets()
    {
        // Clears every member's back link before emptying the list, so no member keeps reporting
        // the array's tile.
        for(MapTileAsset a:assets)
            a.arrayParent = null;
        assets.clear();
    }
    
    @Override
    public final void render(Graphics2D g)
    {
        for(Drawable a : assets)
            a.render(g);
    }

    @Override
    public final void update(double DeltaT, double time)
    {
        for(Drawable a : assets)
            a.update(DeltaT, time);
    }
}
