/*
 * Keeps an in-memory table of Dataset records under a fixed column list and saves it as a JSON
 * document with majorVersion, minorVersion, columns and records fields. The constructor reads that
 * document when the file exists, taking its columns and minor version from it; otherwise it starts
 * empty with the given columns. The create methods append records, and indexing, lookup, iteration
 * and streaming all read the same list. store serializes through toJson and overwrites the file.
 */
package gdi.util.io.database;

import gdi.util.io.Assets;
import gdi.util.network.Json;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Database implements Iterable<Dataset>
{

    private final List<Dataset> data;
    private final String[] columns;
    private static final int MAJOR_VERSION = 1;
    private int version = 1;
    private final String filename;

    public Database(String filename, String... columns)
    {
        List<Dataset> data = new ArrayList<Dataset>();
        // An IOException while reading is not reported; the list then stays empty and the columns
        // keep the caller's values.
        try
        {
            if (filename != null)
            {
                File f = new File(filename);
                if (f.exists())
                {
                    String str = Assets.loadTextFile(filename);
                    Json json = Json.fromJson(str);
                    // Only a file with a higher majorVersion is rejected; equal or lower ones
                    // load.
                    if (json.getInteger("majorVersion") > MAJOR_VERSION)
                        throw new RuntimeException("Wrong Database Version ("
                                + json.getInteger("majorVersion") + " > " + MAJOR_VERSION + ")");
                    setVersion(json.getInteger("minorVersion"));
                    // Columns stored in the file replace the ones passed in, so the constructor's
                    // columns only matter for a new database.
                    List<String> cc = json.getList("columns");
                    columns = new String[cc.size()];
                    for (int i = 0; i < cc.size(); i++)
                    {
                        columns[i] = cc.get(i);
                    }

                    for (Map<String, Object> s : (List<Map<String, Object>>) json.get("records"))
                    {
                        Dataset d = new Dataset(s);
                        data.add(d);
                    }
                }
            }
        } catch (IOException e)
        {
        }
        this.data = data;
        this.columns = columns;
        this.filename = filename;
    }

    public Dataset createEmptyDataset()
    {
        Dataset d = new Dataset(columns);
        data.add(d);
        return d;
    }

    public Dataset createDataset(Object... values)
    {
        Dataset d = createEmptyDataset();
        // Values are matched to columns by position; fewer values than columns throws
        // ArrayIndexOutOfBoundsException, and extra ones are ignored.
        for (int i = 0; i < columns.length; i++)
            d.put(columns[i], values[i]);
        return d;
    }

    public Dataset getDataset(int index)
    {
        return data.get(index);
    }

    public Dataset getDatasetWhere(String key, String value)
    {
        // Returns the first record whose entry under key equals value, or null; value must not be
        // null.
        for (Dataset d : data)
            if (value.equals(d.get(key)))
                return d;
        return null;
    }

    private Json toJson()
    {
        Json j = new Json();
        j.put("majorVersion", Integer.valueOf(MAJOR_VERSION));
        j.put("minorVersion", Integer.valueOf(getVersion()));
        j.put("columns", Arrays.asList(columns));
        List<Object> maps = new ArrayList<Object>();
        for (Dataset d : data)
            maps.add(d.getSourceMap());
        j.put("records", maps);
        return j;
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public int size()
    {
        return data.size();
    }

    public void store()
    {
        store(filename);
    }

    public void store(String filename)
    {
        BufferedWriter writer = null;
        try
        {
            File dbFile = new File(filename);
            writer = new BufferedWriter(new FileWriter(dbFile));
            // The whole file is overwritten with the JSON text; failures are printed and not
            // rethrown, and errors on close are ignored.
            writer.write(toJson().toString());
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                writer.close();
            } catch (Exception e)
            {
            }
        }
    }

    public Stream<Dataset> stream()
    {
        return data.stream();
    }

    @Override
    public Iterator<Dataset> iterator()
    {
        return data.iterator();
    }

}
