package gdi.game.map;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A MapDataProvider which stores its state (rows and columns) 
 * inside an MapTile array map[colums][rows]. 
 * 
 * Fast and easy for small maps, where
 * Position based (non-array based) MapWorlds are cluttered. It is just more comfortable
 * to write a map wich looks like a map. 
 * Some grid arrays initialised manual looks like:
 * { { 1,2,3},{4,5,6},{7,8,9} }
 * While a position based map would look like this:
 * { {1,0},{1,2},{1,1},{2,0},{2,2},{2,1},{3,0},{3,2},{3,1} }
 */
class MapArrayDataProvider implements MapDataProviderInterface
{
    /**
     * Indexed as map[col][row]; every inner array has length rows. Cells stay null until
     * setupMapTiles runs.
     */
    private final MapTile[][] map;
    private final Class<? extends MapTile> tileClass;
    private final int rows;
    private final int cols;
    
    /**
     * Creates a map with colums and rows; setupMapTiles fills it with default MapTiles
     * @param cols   The number of colums
     * @param rows   the number of rows
     */
    public MapArrayDataProvider(int cols, int rows)
    {
        // A null tile class makes setupMapTiles create plain MapTile instances.
        this(cols, rows, null);
    }
    
    /**
     * Creates a map with rows and colums; setupMapTiles fills it with MapTiles of class c.
     * For Class "ABCMapTile" the c must have one ot the following constructors:
     * ABCMapTile(MapWorld world, Map map, int col, int row)
     * or
     * ABCMapTile(MapWorld world, int col, int row)
     * 
     * @param cols   The number of colums
     * @param rows   the number of rows
     * @param c      a class of a mapTile which has a constructor with 3 or 4 parameters
     *               the first parameter must be a mapWorld, the second parameter must accept the world's map
     *               (only for 4 parameter constructors) and the remaining parameters must be ints 
     */
    public MapArrayDataProvider(int cols, int rows, Class<? extends MapTile> c)
    {
        this.tileClass = c;
        this.rows = rows;
        this.cols = cols;
        // Column-major: cols=3, rows=2 gives three arrays of two tiles each.
        map = new MapTile[cols][rows];
    }
    
	/**
	 * {@inheritDoc}
	 */
    @Override
    public final int getRows()
    {
        return rows;
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public final int getColumns()
    {
        return cols;
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public final MapTile getTile(int col, int row)
    {
        // Out-of-range coordinates give null instead of throwing, so (-1,0) or (cols,0) returns
        // null.
        if(row >= 0 && col >= 0 && row < getRows() && col < getColumns())
            return map[col][row];
        return null;
    }
    
	/**
	 * {@inheritDoc}
	 */
    @Override
    public final boolean isValid(int col, int row)
    {
        // Short-circuit order matters: col is range-checked before map[col] is read. The row is
        // checked against that column's own array length.
        if(row >= 0 && col >= 0 && col < map.length && row < map[col].length)
            return true;
        return false;
    }
    
    @Override
    public MapTile[] getColumn(int col)
    {
        // No bounds check, so an out-of-range col throws ArrayIndexOutOfBoundsException. The
        // internal array itself is returned, so writes to it change the map.
        return map[col];
    }
    
    @Override
    public void setupMapTiles(MapWorld world)
    {
        Constructor<?> c = null;
        if(tileClass != null)
        {
            // getDeclaredConstructors also lists non-public constructors. The first match in
            // reflection order is used.
            for(Constructor<?> cc : tileClass.getDeclaredConstructors())
            {
                Class<?>[] types = cc.getParameterTypes();
                // The first parameter matches in either assignability direction, so a MapWorld
                // subclass also fits. The second must accept the runtime class of world.getMap().
                // isAssignableFrom(int.class) holds only for int itself.
                if( types != null && types.length == 4 
                && (   types[0].isAssignableFrom(MapWorld.class) 
                    || MapWorld.class.isAssignableFrom(types[0]))
                && types[1].isAssignableFrom(world.getMap().getClass())
                && types[2].isAssignableFrom(int.class)
                && types[3].isAssignableFrom(int.class))
                {
                    c = cc;
                    break;
                }
                else if(types != null && types.length == 3 
                && (   types[0].isAssignableFrom(MapWorld.class) 
                    || MapWorld.class.isAssignableFrom(types[0]))
                && types[1].isAssignableFrom(int.class) 
                && types[2].isAssignableFrom(int.class))
                {
                    c = cc;
                    break;
                }
            }
            
            // With no usable constructor, every cell falls back to a plain MapTile.
            if(c == null)
                System.err.println("ERROR: Did not find a valid constructor for " + tileClass.getCanonicalName());
        }
        
        for(int x=0;x < getColumns();x++)
        {
            for(int y=0;y < getRows();y++)
            {
                if(c == null)
                    map[x][y] = new MapTile(world, x, y);
                else
                {
                    try {
                        // Needed so private or protected constructors can be invoked.
                        c.setAccessible(true);
                        // The argument list follows the arity the search accepted.
                        if(c.getParameterTypes().length == 4)
                            map[x][y] = (MapTile)c.newInstance(world ,world.getMap(), x, y);
                        else if(c.getParameterTypes().length == 3)
                            map[x][y] = (MapTile)c.newInstance(world, x, y);
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        map[x][y] = new MapTile(world, x, y);
                    } catch (Exception e) {
                        e.printStackTrace();
                        map[x][y] = new MapTile(world, x, y);
                    }
                }
            }
        }
    }
}
