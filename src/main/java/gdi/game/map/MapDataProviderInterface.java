package gdi.game.map;

/**
 * A grid of MapTiles addressed as (col,row).
 */
public interface MapDataProviderInterface {
    /**
     * Gets the number of Rows in this Grid.
     *
     * @return the number of Rows
     */
    public int getRows();

    /**
     * Gets the number of Columns in this Grid.
     *
     * @return the number of Columns
     */
    public int getColumns();

    /**
     * Gets the Tile at (col,row).
     *
     * @param col the column of the desired Tile
     * @param row the row of the desired Tile
     *
     * @return the Tile at (col,row), or null if none exists
     */
    public MapTile getTile(int col, int row);
    /**
     * Returns the tiles of one column, indexed by row.
     */
    public MapTile[] getColumn(int col);

    /**
     * Überprüft, ob (col,row) eine valide Position auf dieser Map ist
     *
     * @param col
     * @param row
     * @return true wenn eine Position existiert
     */
    public boolean isValid(int col, int row);
    
    /**
     * Creates a tile for every (col,row) cell, passing the world to each tile.
     */
    public void setupMapTiles(MapWorld w);
}
