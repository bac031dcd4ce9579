package gdi.game.map;

import java.awt.Graphics2D;

public final class MapTileAssetProxy extends MapTileAsset {
	private MapTileAssetProxy _principal;
	private final MapTileAssetGrid parent;
	
	MapTileAssetProxy(MapWorld world, MapTileAssetGrid parent) {
		super(world);
		this.parent = parent;
		this._principal = null;
	}
	

	public final MapTileAssetProxy getPrincipal() {
		return _principal;
	}
	
	public final void setPrincipal(MapTileAssetProxy val) {
		_principal = val;
	}
	
	@Override
	public MapTile getDoorTile() {
		return parent.getDoorTile();
	}
	
	@Override
	public final MapTileAsset getMainAsset() {
		return parent;
	}
	
	@Override
	public final void render(Graphics2D g) {
		// Nothing is drawn while this proxy is not on a tile.
		if (this.getTile() == null) return;
		if (this._principal == this) {
			// draw our asset
			parent.render(g);
		}
	}
	
	@Override
	public final void update(double deltaTime, double time) {
		if (this._principal == this) {
			// update our asset
			parent.update(deltaTime, time);
		}
	}
	
	/** Tells this asset that it will be removed from the MapTile.
	 * Called during MapTileAsset registration
	 * @param mt tile to come from
	 */
	@Override
	protected void willRemoveFromMapTile(MapTile mt) {
		if (this == this._principal) {
			parent.willRemoveFromMapTile(mt);
		}
	}
	
	/** Tells this asset that it has been added to the MapTile.
	 * A good place to add more proxy tiles to neighbouring MapTiles.
	 * Only called if added to the MapTile successfully.
	 * Called during MapTileAsset registration
	 * @param mt tile added to
	 */
	@Override
	protected void didAddToMapTile(MapTile mt) {
		if (this == this._principal) {
			parent.didAddToMapTile(mt);
		}
	}
	
	
	/** Tells this asset that it has been removed from the MapTile.
	 * A good place to remove additional proxy tiles from neighbouring MapTiles
	 * @param mt tile removed from
	 */
	@Override
	protected final void didRemoveFromMapTile(MapTile mt) {
		if (this == this._principal) {
			parent.didRemoveFromMapTile(mt);
		}
		// Runs for every proxy, not only the principal, so removing any one of them clears all
		// tiles of the grid.
		parent.removeProxies();
	}
	
	
	@Override
	public final void drawOutline(Graphics2D g) {
		if (this._principal == this) {
			// draw our asset
			parent.drawOutline(g);
		}
	}
	
	@Override
	public final boolean isSelected() {
		// Selection lives in the grid, so all proxies report the same state.
		return parent.selected;
	}
	
	@Override
	public final void setSelected(boolean val) {
		parent.setSelected(val);
	}

}
