package gdi.game.map;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.function.Consumer;

/**
 * <p>
 * Erweiterung der Klasse {@link Map} um unterstützung von Maps für reuglär angeordnten Tiles, die
 * in einem zweidimensionalen kartesischen Koordinatensystem dargestellt werden können.
 * </p>
 * <p>
 * Die Klasse implementiert dabei die wichtigsten abstrakten Methoden bereits vollständig.
 * </p>
 *
 */
public abstract class ArrayMap extends Map {

    /**
     * Verwaltet die MapTile-Daten für die Map!
     */
    protected final MapDataProviderInterface data;

    protected static final MapDataProviderInterface createDefaultMapDataProvider(final int cols, final int rows,
            final Class<? extends MapTile> tileClass) {
        return new MapArrayDataProvider(cols, rows, tileClass);
    }

    /**
     * Erzeugt eine neue, leere, Map mit den übergebenen Zeilen und Spaltenanzahl.
     *
     * @param cols
     *            Anzahl der Spalten
     * @param rows
     *            Anzahl der Zeilen
     */
    public ArrayMap(final int cols, final int rows) {
        // The cast picks the Class overload, because a bare null would be ambiguous against the
        // MapDataProviderInterface constructor.
        this(cols, rows, (Class<? extends MapTile>) null);

    }

    /**
     * Erzeugt eine neue, leere, Map mit den übergebenen Zeilen und Spaltenanzahl und beliebigem
     * Tiletypen, der jedoch von {@link MapTile} ableiten muss!.
     *
     * @param cols
     * @param rows
     * @param tileClass
     */
    public ArrayMap(final int cols, final int rows, final Class<? extends MapTile> tileClass) {
        this(createDefaultMapDataProvider(cols, rows, tileClass));
    }

    public ArrayMap(final MapDataProviderInterface data) {
        // A null provider yields a 0×0 map. Every public method below checks for null data.
        super((data == null) ? 0 : data.getColumns(), (data == null) ? 0 : data.getRows());
        this.data = data;
    }

    @Override
    public final MapTile getTile(final int col, final int row) {
        return (data == null) ? null : data.getTile(col, row);
    }

    @Override
    public final boolean isValid(final int col, final int row) {
        return (data == null) ? false : data.isValid(col, row);
    }

    @Override
    protected void setupMapTiles() {
        if (data != null) {
            // The world is already assigned when this runs, because Map.setMapWorld stores it
            // before calling here.
            data.setupMapTiles(getMapWorld());
        }
    }

    /**
     * Visits rows top to bottom and, within a row, columns right to left. Later tiles paint over
     * earlier ones, which matters when tiles overlap as in IsometricMap. Tiles that
     * prepareTileRender rejects as off-screen are skipped.
     */
    private void renderCallForAllTiles(final Graphics2D g, final Consumer<MapTile> fkt) {

        final AffineTransform originalTransform = g.getTransform();

        for (int r = 0; r < getRows(); r++) {
            for (int c = getColumns() - 1; c >= 0; c--) {
                if (prepareTileRender(c, r, originalTransform, g)) {

                    // Empty cells are null and are skipped.
                    final MapTile mt = data.getTile(c, r);

                    if (mt != null) {
                        fkt.accept(mt);
                    }
                }
            }
        }
        // Each tile leaves its own translation on g, so the original transform is restored once at
        // the end.
        g.setTransform(originalTransform);

    }

    /**
     * Führt die Anweisungen des Paintings der MapTiles in Pass-1 (=before) aus.
     *
     * @param g
     *            Das Graphics, auf welchem das Painten stattfindet
     */
    protected void renderBeforTiles(final Graphics2D g) {
        renderCallForAllTiles(g, mt -> mt.renderPrePass(g));
    }

    /**
     * Führt die Anweisungen des Paintings der MapTiles in Pass-3 (=afterPass) aus.
     *
     * @param g
     *            Das Graphics, auf welchem das Painten stattfindet
     */
    protected void renderAfterTiles(final Graphics2D g) {
        renderCallForAllTiles(g, mt -> mt.renderPostPass(g));
    }

    @Override
    public final void render(final Graphics2D g) {

        if (data == null)
            return;

        // All three passes cover every tile in the same order. Post-pass drawing of any tile lies
        // over the main drawing of all tiles.
        renderBeforTiles(g);

        renderCallForAllTiles(g, mt -> mt.render(g));

        renderAfterTiles(g);
    }

    /**
     * Führt eine Logikaktualisierung jedes einzelnen {@link MapTile} Objekts auf dieser Map aus.
     */
    @Override
    public void update(final double deltaTime, final double time) {
        if (data == null)
            return;

        // Runs column by column. getColumn(x) returns one column indexed by row.
        for (int x = 0; x < getColumns(); x++) {
            final MapTile[] col = data.getColumn(x);
            for (int y = 0; y < getRows(); y++) {
                final MapTile mt = col[y];

                if (mt != null) {
                    mt.update(deltaTime, time);
                }
            }
        }
    }
}
