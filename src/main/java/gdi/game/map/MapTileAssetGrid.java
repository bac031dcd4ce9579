/*
 * Spreads one asset over a block of rows by cols map tiles by putting a proxy on each tile, with
 * every proxy pointing to the bottom-left proxy as its principal. The grid's own tile is that
 * principal's tile and serves as the anchor: setMapTile fills tiles rightward and upward from it.
 * Hover holds if any proxy is hovered, and the outline is drawn relative to the anchor's origin.
 */
package gdi.game.map;

import gdi.util.math.Vec2D;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

public class MapTileAssetGrid extends MapTileAsset {
	private final int rows;
	private final int cols;
	private final MapTileAssetProxy[][] proxies;
	
	public MapTileAssetGrid(int rows, int cols, MapWorld world) {
		super(world);
		this.rows = rows;
		this.cols = cols;
		this.proxies = new MapTileAssetProxy[rows][cols];
		for (int r=0; r<rows; r++) {
			for (int c=0; c<cols; c++) {
				this.proxies[r][c] = new MapTileAssetProxy(world, this);
			}
		}
		for (int r=0; r<rows; r++) {
			for (int c=0; c<cols; c++) {
				// Proxies forward render and update only when they are their own principal, so
				// sharing proxies[rows-1][0] makes the asset draw and update once.
				this.proxies[r][c].setPrincipal(this.proxies[rows-1][0]);
			}
		}
	}
	
	@Override
	public boolean isHovered() {
		boolean hov = false;
		for (int r=0; r<rows; r++) {
			for (int c=0; c<cols; c++) {
				hov |= this.proxies[r][c].isHovered();
			}
		}
		return hov;
	}
	
	@Override
	public void drawOutline(Graphics2D g) {
		if (this.getTile() == null) return;
		g.setStroke(new BasicStroke(3));
		
		if (this.getTile().getMap() instanceof GridMap) {
			// The rectangle starts rows-1 tiles above the anchor, so with rows=2 and tileHeight 32
			// it spans y from -32 to 32.
			g.drawRect(0, -1*(rows-1)*this.getTile().getMap().getTileHeight(), cols*this.getTile().getMap().getTileWidth(), rows*this.getTile().getMap().getTileHeight());
		} else if (this.getTile().getMap() instanceof IsometricMap) {
			// calculate the outer corner points of the covered tiles from the iso map and draw a line around them
			IsometricMap im = (IsometricMap)this.getTile().getMap();
			Vec2D l = im.getTileLeft(this.proxies[0][0].getTile().getColumn(),this.proxies[0][0].getTile().getRow()).sub(this.getTile().getOrigin());
			Vec2D r = im.getTileRight(this.proxies[rows-1][cols-1].getTile().getColumn(),this.proxies[rows-1][cols-1].getTile().getRow()).sub(this.getTile().getOrigin());
			Vec2D t = im.getTileTop(this.proxies[0][cols-1].getTile().getColumn(),this.proxies[0][cols-1].getTile().getRow()).sub(this.getTile().getOrigin());
			Vec2D b = im.getTileBottom(this.getTile().getColumn(),this.getTile().getRow()).sub(this.getTile().getOrigin());
			
			int[] xpoints={(int)l.x,(int)t.x,(int)r.x,(int)b.x};
			int[] ypoints={(int)l.y,(int)t.y,(int)r.y,(int)b.y};
			int npoints = 4;
			g.drawPolygon(xpoints, ypoints, npoints);
		}
		g.setStroke(new BasicStroke(1));
	}
	
	@Override
	public final MapTile getTile() {
		return this.proxies[rows-1][0].getTile();
	}
	
	@Override
	final MapTileAsset setMapTile(MapTile mt) {
		// A null tile places no proxies and just returns the principal.
		if (mt == null) return this.proxies[rows-1][0];
		Map map = mt.getMap();
		
		for (int r=1; r<=rows; r++) {
			for (int c=0; c<cols; c++) {
				// Proxy row r-1 goes to map row mt.getRow()-(rows-r): with rows=3, proxy row 0
				// lands two rows above the anchor and row 2 on the anchor.
				MapTile t = map.getTile(mt.getColumn()+c, mt.getRow()-(rows-r));
				t.setAsset(this.proxies[r-1][c]);
			}
		}
		return this.proxies[rows-1][0];
	}
	
	final void removeProxies()  {
		
		for (int r=1; r<=rows; r++) {
			for (int c=0; c<cols; c++) {
				if (this.proxies[r-1][c].getTile() != null) {
					this.proxies[r-1][c].getTile().setAsset(null);
				}
			}
		}
	}
	
	@Override
	public void removeFromTile() {
		this.proxies[rows-1][0].removeFromTile();
	}
}
