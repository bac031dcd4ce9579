/*
 * A Json-backed record for Database: a new record maps every column to null, a loaded one wraps
 * the map read from the file, and getSourceMap hands Database the inherited map for writing.
 */
package gdi.util.io.database;

import gdi.util.network.Json;

import java.util.HashMap;
import java.util.Map;

public class Dataset extends Json
{

    protected Map<String, Object> getSourceMap()
    {
        return map;
    }

    Dataset(String... columns)
    {
        for (String c : columns)
            put(c, (Integer) null);
    }

    private static HashMap<String, Object> convert(Map<String, Object> map)
    {
        // A HashMap is used as it is, so the record shares it; any other map is copied.
        if (map instanceof HashMap<?, ?>)
            return (HashMap<String, Object>) map;
        HashMap<String, Object> n = new HashMap<String, Object>();
        n.putAll(map);
        return n;
    }

    Dataset(Map<String, Object> newMap)
    {
        super(convert(newMap));
    }

}
