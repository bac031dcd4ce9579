/*
 * Lays tiles out on a regular grid of equal rectangles, starting at a pixel origin and read from
 * the data provider that ArrayMap holds. Every pixel-to-tile and tile-to-pixel conversion here
 * depends on the fixed tile width, tile height and origin. prepareTileRender is called by ArrayMap
 * once per tile and moves the Graphics2D to that tile, or skips tiles outside the window.
 */
package gdi.game.map;

import gdi.util.math.Vec2D;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;

/**
 * Eine Map, welche die Gitterstruktur unterstützt! (Aufeinanderfolgende Rechtecke von genau
 * gleicher Größe)
 *
 */
public class GridMap extends ArrayMap {

    private final int tileWidth;
    private final int tileHeight;
    private final Vec2D origin;

    public GridMap(final int cols, final int rows, final int tileWidth, final int tileHeight) {
        this(cols, rows, tileWidth, tileHeight, null);
    }

    public GridMap(final int cols, final int rows, final int tileWidth, final int tileHeight,
            final Class<? extends MapTile> tileClass) {
        this(cols, rows, new Vec2D(), tileWidth, tileHeight, tileClass);
    }

    public GridMap(final int cols, final int rows, final Vec2D origin, final int tileWidth, final int tileHeight,
            final Class<? extends MapTile> tileClass) {
        this(origin, tileWidth, tileHeight, createDefaultMapDataProvider(cols, rows, tileClass));
    }

    public GridMap(final Vec2D origin, final int tileWidth, final int tileHeight, final MapDataProviderInterface data) {
        super(data);
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.origin = origin;
    }

    @Override
    public Vec2D getOrigin() {
        return origin;
    }

    @Override
    public final int getTileWidth() {
        return tileWidth;
    }

    @Override
    public final int getTileHeight() {
        return tileHeight;
    }

    /**
     * The extra pixel covers the closing grid line, so 10 columns of 32 pixels give 321.
     */
    @Override
    public final int getWidth() {
        return getColumns() * tileWidth + 1;
    }

    @Override
    public final int getHeight() {
        return getRows() * tileHeight + 1;
    }

    /**
     * Top-left corner of the cell: column 2, row 1 with 32x16 tiles and origin (0,0) gives
     * (64,16).
     */
    @Override
    public Vec2D getTileOrigin(final int col, final int row) {
        return new Vec2D(col * tileWidth, row * tileHeight).add(origin);
    }

    @Override
    public Vec2D getTileMid(final int col, final int row) {
        return new Vec2D((col + 0.5) * tileWidth, (row + 0.5) * tileHeight).add(origin);
    }

    @Override
    public final MapTile getTileAtPixel(double x, double y) {

        x -= origin.x;
        y -= origin.y;

        // Negative offsets are mapped to -1 before dividing because the int cast truncates toward
        // zero: x = -5 with width 32 would otherwise give column 0, not a miss.
        final int c = x < 0 ? -1 : (int) (x / getTileWidth());
        final int r = y < 0 ? -1 : (int) (y / getTileHeight());

        if (r < 0 || r >= getRows() || c < 0 || c >= getColumns())
            return null;
        else {
            return getTile(c, r);
        }
    }

    @Override
    Point convertToTileSpace(int x, int y) {

        x -= origin.x;
        y -= origin.y;

        return new Point(x % getTileWidth(), y % getTileHeight());
    }

    @Override
    public final boolean prepareTileRender(final int x, final int y, final AffineTransform originalTransform,
            final Graphics2D g) {

        final Vec2D p = getTileOrigin(x, y);

        // Skips any tile whose rectangle lies fully left of, above, right of or below the visible
        // window, after applying the world's draw offset.
        if (((p.x + tileWidth) < -getMapWorld().getDrawOffsetX())
                || ((p.y + tileHeight) < -getMapWorld().getDrawOffsetY())
                || (p.x > (getMapWorld().getWindow().getWidth() - getMapWorld().getDrawOffsetX()))
                || (p.y > (getMapWorld().getWindow().getHeight() - getMapWorld().getDrawOffsetY())))
            return false;

        // The translation is always built from originalTransform, not from the current one, so
        // moves do not add up from tile to tile; ArrayMap restores the original after the loop.
        final AffineTransform move = new AffineTransform(originalTransform);
        move.concatenate(AffineTransform.getTranslateInstance(p.x, p.y));
        g.setTransform(move);
        return true;
    }

    @Override
    Vec2D randomPositionInTileSpace() {
        return new Vec2D(Math.random() * getTileWidth(), Math.random() * getTileHeight());
    }

    @Override
    Vec2D randomPositionInMapSpace(final int col, final int row) {
        // The result is uniform within the cell, relative to its top-left corner.
        return getTileOrigin(col, row).add(randomPositionInTileSpace());
    }
}
