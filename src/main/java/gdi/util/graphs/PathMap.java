package gdi.util.graphs;

import gdi.util.Pair;

import java.util.HashMap;
import java.util.Set;
import java.util.stream.Stream;

/**
 * PathMap is a data structure to store all paths between all pairs of nodes.
 * It uses PathsForPair to store the paths between a pair of nodes in a list of
 * Paths.
 *
 * @param <T> The type of the value that is stored in the `value`-attribute of
 *            each vertex (see {@link Node})
 */
public class PathMap<T> {
    /**
     * Mapping of all possible paths between each pair of vertices
     */
    private final HashMap<Pair<Node<T>, Node<T>>, PathsForPair<T>> pathMap;

    /**
     * Map backed by the given mapping of node pairs to their paths.
     */
    PathMap(final HashMap<Pair<Node<T>, Node<T>>, PathsForPair<T>> map) {
        // The map is kept as given, not copied, so later changes to the caller's map show up here
        // too.
        this.pathMap = map;
    }

    /**
     * Empty map containing no paths at all.
     */
    PathMap() {
        this(new HashMap<>());
    }

    /**
     * Returns the {@link PathsForPair} for a given {@link Path}; the {@link Path}
     * does not need to be part of the returned {@link PathsForPair}.
     *
     * @param p The desired {@link Path}
     * @return The {@link PathsForPair} for the start-/end-{@link Node} of the
     * {@link Path} p.
     */
    public PathsForPair<T> get(final Path<T> p) {
        // Only the endpoints of p are used as the key, so any path between the same two nodes
        // finds the same entry, whether or not p itself was added.
        return this.get(p.start, p.end);
    }

    /**
     * Returns the {@link PathsForPair} for the start-/end-{@link Node} of a
     * {@link Path}.
     *
     * @param start The start {@link Node} of the {@link Path}
     * @param end   The end {@link Node} of the {@link Path}
     * @return The {@link PathsForPair} for the start-/end-{@link Node} of the
     * {@link Path}.
     */
    public PathsForPair<T> get(final Node<T> start, final Node<T> end) {
        // Returns null when no path was ever added for this start/end pair, because add is the
        // only place entries are created.
        return this.pathMap.get(new Pair<>(start, end));
    }

    /**
     * Add another {@link Path} to this {@link PathMap}.
     * This method is protected because this is just a data-class.
     *
     * @param p Path that will be added.
     */
    protected void add(final Path<T> p) {
        this.add(p.start, p.end, p);
    }

    /**
     * Add another {@link Path} to this {@link PathMap}.
     * This method is private; if it was called from outside this class it could be
     * used with the wrong values to mess up the data.
     *
     * @param start Start {@link Node} of the {@link Path} that will be added.
     * @param end   End {@link Node} of the {@link Path} that will be added.
     * @param p     Path that will be added.
     */
    private void add(final Node<T> start, final Node<T> end, final Path<T> p) {
        final Pair<Node<T>, Node<T>> key = new Pair<>(start, end);
        // Entries are created lazily on the first path for a pair, so every stored PathsForPair
        // holds at least one path; keySet relies on this.
        PathsForPair<T> l = this.pathMap.get(key);
        if (l == null) {
            l = new PathsForPair<>(start, end);
            this.pathMap.put(key, l);
        }
        // PathsForPair.add checks p's endpoints again, which keeps the key and the stored paths in
        // agreement.
        l.add(p);
    }

    /**
     * Returns a set of pairs of start- and end-{@link Node} of the paths in this {@link PathMap}.
     * Since all {@link PathsForPair} in this {@link PathMap} are non-empty, the {@link PathsForPair}
     * for each of the returned pairs can be accessed directly:
     * <code>map.get(pair.first, pair.second)</code>
     *
     * @return set of pairs for each of which an entry in `pathMap` exists.
     */
    protected Set<Pair<Node<T>, Node<T>>> keySet() {
        // This is the live key view of the internal map, not a snapshot.
        return this.pathMap.keySet();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String s = "";
        // Pairs appear in HashMap iteration order, so the order of the text is not fixed.
        for (final PathsForPair<T> paths : this.pathMap.values()) {
            s += paths;
        } // end for
        return s;
    }  // toString

    /**
     * Returns a stream of {@link PathsForPair}
     *
     * @return stream of {@link PathsForPair}
     */
    public Stream<PathsForPair<T>> stream() {
        return this.pathMap.values().stream();
    } // stream

    private void printContentForJavaDoc() {

        stream().forEach(paths -> {

            System.err.println("{@link PathsForPair} from <b>" + paths.getStartNode() + "</b> to <b>" + paths.getEndNode() + "</b>:<br><ul>");

            paths.stream().forEach(path -> {
                System.err.print("<li>{@link Path}: (");

                // A one-element array is used because the lambda cannot assign a local variable;
                // it marks whether a separator is needed before the edge.
                final boolean[] first = new boolean[]{true};
                path.stream().forEach(
                        edge -> {
                            if (!first[0]) {
                                // println puts a line break after each separator, so every edge
                                // after the first starts on its own line.
                                System.err.println(", ");
                            } // end if

                            first[0] = false;
                            System.err.print("(");

                            // Identity comparison: only the very node object stored as the pair's
                            // start is shown in italics.
                            if (edge.getStart() == paths.getStartNode()) {
                                System.err.print("<i>" + edge.getStart() + "</i>");
                            } else {
                                System.err.print(edge.getStart());
                            } // end if

                            System.err.print(", ");

                            if (edge.getEnd() == paths.getEndNode()) {
                                System.err.print("<i>" + edge.getEnd() + "</i>");
                            } else {
                                System.err.print(edge.getEnd());
                            } // end if

                            System.err.print(")");
                        }
                );

                System.err.println(")</li>");
            });
            System.err.println("</ul>");

        });
    }

} // end class PathMap
