package gdi.game.map;

import gdi.game.InvalidStateException;
import gdi.game.Settings;
import gdi.game.events.MouseEvent;
import gdi.game.sprite.AbstractSpriteWorld;
import gdi.game.sprite.Sprite;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Base class for a world containing a {@link Map}, which keeps track of the hovered and selected tiles.
 */
public class MapWorld extends AbstractSpriteWorld {
	
	private final Map map;
	private MapTile hoveredTile;
	private MapTile lastSelectedTile;
	private int addonWidth;
	private int addonHeight;
	
	/** Creates a MapWorld with size [cols*tileWidth px x rows*tileHeight px] px and a {@link GridMap GridMap} included.
	 * @param cols The number of columns in the {@link GridMap GridMap}
	 * @param rows The number of rows of the {@link GridMap GridMap}
	 * @param tileWidth The width of each tile in the {@link GridMap GridMap}
	 * @param tileHeight The height of each tile in the {@link GridMap GridMap}
	 */
	public MapWorld(int cols, int rows , int tileWidth, int tileHeight) {
		// Without command-line arguments the settings are built from null.
		this(new Settings(null),cols,rows,tileWidth,tileHeight);
	}
	
	/** Creates a MapWorld with size [cols*tileWidth+width px x rows*tileHeight+height px] px and a {@link GridMap GridMap} included.
	 * @param cols The number of columns in the {@link GridMap GridMap}
	 * @param rows The number of rows of the {@link GridMap GridMap}
	 * @param tileWidth The width of each tile in the {@link GridMap GridMap}
	 * @param tileHeight The height of each tile in the {@link GridMap GridMap}
	 * @param width The number of additional pixels in the width
	 * @param height The number of additional pixels in the height
	 */
	public MapWorld(int cols, int rows , int tileWidth, int tileHeight, int width, int height) {
		this(new Settings(null),cols,rows,tileWidth,tileHeight,width,height);
	}
	
	/**
	 * @param map The Map used in this world
	 */
	public MapWorld(Map map) {
		this(new Settings(null),map);
	}
	
	/**
	 * @param map The Map used in this world
	 * @param width The number of additional pixels in the width
	 * @param height The number of additional pixels in the height
	 */
	public MapWorld(Map map, int width, int height) {
		this(new Settings(null),map, width, height);
	}
	
	/** Creates a MapWorld with size [cols*tileWidth px x rows*tileHeight px] px and a {@link GridMap GridMap} included.
	 * @param cols The number of columns in the {@link GridMap GridMap}
	 * @param rows The number of rows of the {@link GridMap GridMap}
	 * @param tileWidth The width of each tile in the {@link GridMap GridMap}
	 * @param tileHeight The height of each tile in the {@link GridMap GridMap}
	 */
	public MapWorld(String[] args, int cols, int rows , int tileWidth, int tileHeight) {
		this(new Settings(args),cols,rows,tileWidth,tileHeight);
	}
	
	/** Creates a MapWorld with size [cols*tileWidth+width px x rows*tileHeight+height px] px and a {@link GridMap GridMap} included.
	 * @param cols The number of columns in the {@link GridMap GridMap}
	 * @param rows The number of rows of the {@link GridMap GridMap}
	 * @param tileWidth The width of each tile in the {@link GridMap GridMap}
	 * @param tileHeight The height of each tile in the {@link GridMap GridMap}
	 * @param width The number of additional pixels in the width
	 * @param height The number of additional pixels in the height
	 */
	public MapWorld(String[] args, int cols, int rows , int tileWidth, int tileHeight, int width, int height) {
		this(new Settings(args),cols,rows,tileWidth,tileHeight,width,height);
	}
	
	/**
	 * @param map The Map used in this world
	 */
	public MapWorld(String[] args, Map map) {
		this(new Settings(args),map);
	}
	
	/**
	 * @param map The Map used in this world
	 * @param width The number of additional pixels in the width
	 * @param height The number of additional pixels in the height
	 */
	public MapWorld(String[] args, Map map, int width, int height) {
		this(new Settings(args),map, width, height);
	}

	/** Creates a MapWorld with size [cols*tileWidth px x rows*tileHeight px] px and a {@link GridMap GridMap} included.
	 * @param settings	Container for general configuration settings
	 * @param cols The number of columns in the {@link GridMap GridMap}
	 * @param rows The number of rows of the {@link GridMap GridMap}
	 * @param tileWidth The width of each tile in the {@link GridMap GridMap}
	 * @param tileHeight The height of each tile in the {@link GridMap GridMap}
	 */
	public MapWorld(Settings settings, int cols, int rows , int tileWidth, int tileHeight) {
		this(settings,cols,rows,tileWidth,tileHeight,0,0);
	}
	
	/** Creates a MapWorld with size [cols*tileWidth+width px x rows*tileHeight+height px] px and a {@link GridMap GridMap} included.
	 * @param settings	Container for general configuration settings
	 * @param cols The number of columns in the {@link GridMap GridMap}
	 * @param rows The number of rows of the {@link GridMap GridMap}
	 * @param tileWidth The width of each tile in the {@link GridMap GridMap}
	 * @param tileHeight The height of each tile in the {@link GridMap GridMap}
	 * @param width The number of additional pixels in the width
	 * @param height The number of additional pixels in the height
	 */
	public MapWorld(Settings settings, int cols, int rows , int tileWidth, int tileHeight, int width, int height) {
		// threaded comes from the settings unless a constructor receives it explicitly.
		this(settings, cols, rows, tileWidth, tileHeight, width, height, settings.isStartGameLoopThreaded());
	}
	
	/**
	 * @param settings	Container for general configuration settings
	 * @param map The Map used in this world
	 */
	public MapWorld(Settings settings,Map map) {
		this(settings,map, 0,0, settings.isStartGameLoopThreaded());
	}
	
	/**
	 * @param settings	Container for general configuration settings
	 * @param map The Map used in this world
	 * @param width The number of additional pixels in the width
	 * @param height The number of additional pixels in the height
	 */
	public MapWorld(Settings settings,Map map,int width, int height) {
		this(settings,map, width,height, settings.isStartGameLoopThreaded());
	}
	
	/** Creates a MapWorld with size [cols*tileWidth px x rows*tileHeight px] px and a {@link GridMap GridMap} included.
	 * @param settings	Container for general configuration settings
	 * @param cols The number of columns in the {@link GridMap GridMap}
	 * @param rows The number of rows of the {@link GridMap GridMap}
	 * @param tileWidth The width of each tile in the {@link GridMap GridMap}
	 * @param tileHeight The height of each tile in the {@link GridMap GridMap}
	 * @param threaded If true spawns a Game/Render Thread for fast independent rendering
	 */
	public MapWorld(Settings settings, int cols, int rows , int tileWidth, int tileHeight, boolean threaded) {
		this(settings,new GridMap(cols,rows,tileWidth,tileHeight), 0, 0, threaded);
	}
	
	/** Creates a MapWorld with size [cols*tileWidth+width px x rows*tileHeight+height px] px and a {@link GridMap GridMap} included.
	 * @param settings	Container for general configuration settings
	 * @param cols The number of columns in the {@link GridMap GridMap}
	 * @param rows The number of rows of the {@link GridMap GridMap}
	 * @param tileWidth The width of each tile in the {@link GridMap GridMap}
	 * @param tileHeight The height of each tile in the {@link GridMap GridMap}
	 * @param width The number of additional pixels in the width
	 * @param height The number of additional pixels in the height
	 * @param threaded If true spawns a Game/Render Thread for fast independent rendering
	 */
	public MapWorld(Settings settings, int cols, int rows , int tileWidth, int tileHeight, int width, int height, boolean threaded) {
		this(settings, new GridMap(cols,rows,tileWidth,tileHeight), width, height, threaded);
	}

	/**
	 * @param settings	Container for general configuration settings
	 * @param map The Map used in this world
	 * @param threaded If true spawns a Game/Render Thread for fast independent rendering
	 */
	public MapWorld(Settings settings,Map map, boolean threaded) {
		this(settings,map, 0,0, threaded);
	}
	
	/**
	 * @param settings	Container for general configuration settings
	 * @param map The Map used in this world
	 * @param width The number of additional pixels in the width
	 * @param height The number of additional pixels in the height
	 * @param threaded If true spawns a Game/Render Thread for fast independent rendering
	 */
	public MapWorld(Settings settings,Map map, int width, int height, boolean threaded) {
		// Every constructor ends up here.
		super(settings, threaded);
		this.map = map;
		this.addonWidth = width;
		this.addonHeight = height;
		try {
			// A failure to bind the map is only printed; the world is still built and sized.
			this.map.setMapWorld(this);
		} catch (InvalidStateException e) {
			e.printStackTrace();
		}
		
		// fit the window size to the map plus the additional pixels
		fitWindowSize();
		// The window may not grow beyond the map size plus the additional pixels.
		this.getWindow().setMaximumSize(map.getWidth()+width,map.getHeight()+height);
		this.getWindow().setLocationToCenter();
		
		centerDrawOffset();
	}
	
	/** Set additional (spare) pixel size for the world 
	 * @param width number of additional free pixels in x
	 * @param height number of additional free pixels in y
	 */
	public final void setAddonSize(int width, int height) {
		addonWidth = width; addonHeight = height;
		this.getWindow().setMaximumSize(map.getWidth()+addonWidth,map.getHeight()+addonHeight);
		
		// the changed size changes the maximum drawOffset, which may invalidate
		// the current drawOffset, so it is validated again
		validateDrawOffset();
	}
	
	public final Map getMap() {
		return map;
	}
	
	public final MapTile getHoveredTile() {
		return hoveredTile;
	}
	
	public final MapTile getLastSelectedTile() {
		// A tile that was deselected since its click no longer counts, so null is returned.
		if (lastSelectedTile == null || !lastSelectedTile.isSelected()) return null;
		return lastSelectedTile;
	}
	
	/** Override this method to respond to a hover-event.
	 *  The coordinate system of the MapTile is top-left. MapTile.getWidth() & .getHeight() give
	 *  the size of the MapTile.
	 * @param tile MapTile hit by the mouse
	 * @param oldTile MapTile hovered before
	 * @param xt x position within the tile, in tile's coordinate system
	 * @param yt y position within the tile, in tile's coordinate system
	 */
	protected void didHoverOverTile(MapTile tile, MapTile oldTile,int xt, int yt) {;}
	
	/** Override this method to respond to the selection of a MapTile.
	 *  The coordinate system of the MapTile is top-left. MapTile.getWidth() & .getHeight() give
	 *  the size of the MapTile.
	 * @param tile MapTile hit by the mouse
	 * @param xt x position within the tile, in tile's coordinate system
	 * @param yt y position within the tile, in tile's coordinate system
	 */
	protected void didSelectTile(MapTile tile, final int xt, final int yt) {;}
	
	/** Updates lastSelectedTile and calls didSelectTile.
	 * @param mt MapTile clicked, may be null!
	 * @param x Pixel x coordinate clicked in world coordinates
	 * @param y Pixel y coordinate clicked in world coordinates
	 */
	private void selectTile(MapTile mt, final int x, final int y) {
		// Overwritten even with null, so a click outside the map clears the last selection.
		lastSelectedTile = mt;
		if (mt != null) {
			Point p = mt.convertToTileSpace(x, y);
			mt.tileWasClicked(p.x, p.y);
			didSelectTile(mt,p.x,p.y);
		} else {
			// With no tile, the callback receives the world coordinates unchanged instead of tile
			// coordinates.
			didSelectTile(null,x,y);
		}
	}
	
	@Override
	protected void update(double deltaTime, double time) {
		// The map is updated before the sprites.
		map.update(deltaTime, time);
		super.update(deltaTime, time);		
	}
	
	@Override
	protected void renderBackground(Graphics2D g) {
		super.renderBackground(g);
		// The map is drawn after the base background, so it covers it; sprites are drawn later.
		map.render(g);
	}
	
	@Override
	protected void renderSprite(Graphics2D g,Sprite s) {
		if (s instanceof MapSprite) {
			MapSprite ms = (MapSprite)s;
			if (ms.getSortOrder() != MapSprite.SortOrder.NONE && ms.getMapTile() != null) {
				// ignore this sprite, it is drawn on a sorted basis
				// The Map will take care of drawing this sprite
				return;
			}
		}
		s.render(g);
	}
	
	@Override
	public int getWidth() {
		// One less than map width plus addon: a 640 px map with no addon reports 639.
		return map.getWidth()+addonWidth-1;
	}
	
	@Override
	public int getHeight() {
		return map.getHeight()+addonHeight-1;
	}
	
	@Override
	protected void mouseUpLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace) {
		super.mouseUpLocal(eventInMapSpace, eventInWindowSpace);
		// Only a left-button release selects a tile.
		if (eventInMapSpace.left) {
			// The tile is looked up at (x-1, y-1), while tile-space conversion and the callback
			// get the unshifted x and y.
			this.selectTile(this.map.getTileAtPixel(eventInMapSpace.x-1, eventInMapSpace.y-1),eventInMapSpace.x,eventInMapSpace.y);
		}
	}

	@Override
	protected void  mouseMovedLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace) {
		super.mouseMovedLocal(eventInMapSpace, eventInWindowSpace);
		MapTile mt = this.map.getTileAtPixel(eventInMapSpace.x-1, eventInMapSpace.y-1);
		// The hover callback fires only when the tile under the mouse changes.
		if (mt != this.hoveredTile) {
			MapTile oldTile = this.hoveredTile; this.hoveredTile = mt;
			// Moving off the map sets hoveredTile to null without any callback.
			if (hoveredTile != null) {
				Point p = mt.convertToTileSpace(eventInMapSpace.x, eventInMapSpace.y);
				// If conversion gives no point, hoveredTile is already updated but the callback is
				// skipped.
				if (p != null) this.didHoverOverTile(this.hoveredTile,oldTile,p.x,p.y);
			}
		}
	}
}
