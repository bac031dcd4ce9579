package gdi.util.graphs;

import java.util.ArrayList;
import java.util.stream.Stream;

/**
 * Data structure to store a list of {@link Path}s.
 *
 * @param <T> The type of the value that is stored in the `value`-attribute of
 * each vertex (see {@link Node})
 */
public class Paths<T> {

    /**
     * This list of {@link Path} is not allowed to be altered or returned in any way to ensure that
     * only this class adds any {@link Path}-objects to it. The {@link Paths} class provides public
     * methods (read-only) to access the paths (e.g. stream).
     */
    private final ArrayList<Path<T>> paths;

    public Paths() {
        // Starts empty; paths are only added through add, so size is 0 until then.
        this.paths = new ArrayList<>();
    }

    /**
     * Add another {@link Path} to this {@link Paths}.
     *
     * @param p The {@link Path} to be added.
     */
    protected void add(final Path<T> p) {
        // No check on the endpoints here; PathsForPair adds that rule for its own lists.
        this.paths.add(p);
    }

    /**
     * Clear the contents of this {@link Paths}.
     */
    protected void clear() {
        this.paths.clear();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The default Object text (class name and hash) is appended after the path lines.
        return this.toString("") + super.toString();
    } // end method

    String toString(final String prefix) {
        String s = "";
        for (final Path<T> p : this.paths) {
            // One line per path, each starting with prefix; an empty Paths gives an empty string.
            s += prefix + p + "\n";
        }
        return s;
    }

    /**
     * Returns a stream of {@link Path}s in this {@link Paths}.
     *
     * @return Stream of paths contained in this {@link Paths}
     */
    public Stream<Path<T>> stream() {
        // A stream over the internal list lets callers read the paths without being able to add to
        // or remove from it.
        return this.paths.stream();
    }

    /**
     * Returns the number of {@link Path}s in this {@link Paths}-Object.
     *
     * @return Number of paths contained in this {@link Paths}
     */
    public int size() {
        return this.paths.size();
    }

}// end class Paths
