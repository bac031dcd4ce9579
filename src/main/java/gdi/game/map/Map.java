package gdi.game.map;

import gdi.game.DrawableObject;
import gdi.game.InvalidStateException;
import gdi.game.UpdatableObject;
import gdi.util.math.Vec2D;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.Iterator;

/**
 * Rendert MapTiles auf der Oberfläche {@link MapWorld}. Des Weiteren stellt diese Klasse alle
 * lebenserhaltenden Grundmethoden bereit, um eine Map erzeugen zu können.
 *
 */
public abstract class Map implements DrawableObject, UpdatableObject, Iterable<MapTile> {

    /**
     * Fixed at construction. Subclasses report their size through these.
     */
    private final int rows;
    private final int cols;
    /**
     * Null until setMapWorld, and after that it can be set only once.
     */
    private MapWorld world = null;

    /**
     * Erstellt eine Map für das Spielfeld {@link MapWorld} der Größe aus zwei Dimensionsangaben.
     *
     * @param cols
     *            Spaltenbreite
     * @param rows
     *            Zeilenhöhe
     */
    public Map(final int cols, final int rows) {
        // No bounds are checked. ArrayMap passes the provider's own dimensions.
        this.rows = rows;
        this.cols = cols;
    }

    /**
     * @param col
     * @param row
     * @return ob es sich um ein gültiges Koordinatenpaar handelt!
     */
    public abstract boolean isValid(int col, int row);

    /**
     * @return the origin
     */
    public abstract Vec2D getOrigin();

    /**
     * @return die Breite dieser Karte
     */
    public abstract int getWidth();

    /**
     * @return die Höhe dieser Karte
     */
    public abstract int getHeight();

    /**
     * @see MapTile#getWidth()
     * @return die Breite eines MpaTiles auf dieser Karte.
     */
    public abstract int getTileWidth();

    /**
     * @see MapTile#getHeight()
     * @return die Höhe eines MpaTiles auf dieser Karte.
     */
    public abstract int getTileHeight();

    /**
     * Retourniert die absolute Koordinate des Kantenanfangs eine Tiles. Diese ist dabei abhängig
     * von der Tiletypen-Hierarchie.
     *
     * @param col
     * @param row
     * @return
     */
    public abstract Vec2D getTileOrigin(int col, int row);

    /**
     * Retourniert die absolute Koordinate des mittleren Punkts eines Tiles. Diese ist dabei
     * abhängig von der Tiletypen-Hierarchie.
     *
     * @param col
     * @param row
     * @return
     */
    public abstract Vec2D getTileMid(int col, int row);

    /**
     * @see {@link ArrayMap} für einem Beispiel für eine Array-Map
     * @param col
     * @param row
     * @return
     */
    public abstract MapTile getTile(int col, int row);

    /**
     * Retourniert das Tile an der absoluten Bildschirmkoordinate (x,y).
     *
     * Fals kein Tile vorhanden ist, dann kann auch null retourniert werden.
     *
     * @param x
     *            Bildschirmkoorinate x
     * @param y
     *            Bildschirmkoorinate y
     * @return das Tile an x/y
     */
    public abstract MapTile getTileAtPixel(double x, double y);

    public MapTile getTileAtPixel(final Vec2D v) {
        // v must not be null.
        return getTileAtPixel(v.x, v.y);
    }

    protected abstract void setupMapTiles();

    /**
     * Retourniert die absolute Koordinate des Kantenanfangs des Tiles {@code t}.
     *
     * @param t
     *            Das Tile, dessen Kante man erhalen möchte
     * @return absolute Kantenkoordianten als Vec2D
     */
    public final Vec2D getTileOrigin(final MapTile t) {
        return getTileOrigin(t.getColumn(), t.getRow());
    }

    /**
     * Retourniert die absolute Koordinate des mittleren Punkts des Tiles {@code t}.
     *
     * @param t
     *            Das Tile, dessen Mitte man erhalen möchte
     * @return absolute Mittekoordianten als Vec2D
     */
    public final Vec2D getTileMid(final MapTile t) {
        return getTileMid(t.getColumn(), t.getRow());
    }

    /**
     * @return Anzahl der Rows auf dieser Map.
     */
    public final int getRows() {
        return rows;
    }

    /**
     * @return Anzahl der Columns auf dieser Map.
     */
    public final int getColumns() {
        return cols;
    }

    /**
     * @return das World-Objekt, zu welchem diese Map gehört.
     */
    public final MapWorld getMapWorld() {
        return world;
    }

    /**
     * The default finds the tile under the pixel and lets that tile convert. It returns null
     * outside the map. GridMap overrides this with plain arithmetic.
     */
    Point convertToTileSpace(final int x, final int y) {
        final MapTile mt = getTileAtPixel(x, y);

        if (mt == null)
            return null;

        return mt.convertToTileSpace(x, y);
    }

    /**
     * A second call throws, even with the same world.
     */
    final void setMapWorld(final MapWorld m) throws InvalidStateException {

        if (world != null)
            throw new InvalidStateException("You can not change the world a Map is assigned to!");

        // The world is stored before setupMapTiles, because ArrayMap passes getMapWorld() to the
        // provider there.
        world = m;
        setupMapTiles();
    }

    /**
     * Result is relative to a tile. randomPositionInMapSpace adds the tile's base point to give
     * absolute coordinates.
     */
    abstract Vec2D randomPositionInTileSpace();

    abstract Vec2D randomPositionInMapSpace(int col, int row);

    /**
     * Returning false skips the tile. When it returns true, g's transform has been set to that
     * tile's position and the caller must restore it.
     */
    abstract boolean prepareTileRender(int x, int y, AffineTransform originalTransform, Graphics2D g);

    /**
     * Uses the same order as ArrayMap rendering: rows top to bottom, columns right to left.
     * Example for 2×2: (1,0), (0,0), (1,1), (0,1). Empty cells are returned as null.
     */
    private class MapTileIterator implements Iterator<MapTile> {
        int r = 0;
        int c = cols - 1;

        @Override
        public boolean hasNext() {
            return r < rows;
        }

        @Override
        public MapTile next() {

            final MapTile mt = getTile(c, r);

            c--;

            if (c < 0) {
                c = cols - 1;
                r++;
            }

            return mt;
        }

        @Override
        public void remove() {

        }

    }

    @Override
    public Iterator<MapTile> iterator() {
        return new MapTileIterator();
    }
}
