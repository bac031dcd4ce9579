package gdi.util.graphs;

import java.util.stream.Stream;

/**
 * This class implements one possible specialization of {@link Node}s to
 * create a {@link Tree} from {@link Node} (and its "descendants").
 *
 * @param <T> The type of the value that is stored in the `value`-attribute of each vertex
 *            (see {@link Node})
 */
public class Tree<T> extends BaseTree<T, Node<T>> {

    /**
     * By default the tree is created with hasDuplicates set to true.
     */
    public Tree() {
        this(true);
    }

    /**
     * The flag is passed on unchanged to BaseTree.
     */
    public Tree(final boolean hasDuplicates) {
        super(hasDuplicates);
    }

    public final Node<T> addRoot(final T value) {
        // A root is added through BaseTree.add, with no parent.
        return super.add(value);
    }  // method addRoot

    /* (non-Javadoc)
     * @see gdi.util.graphs.BaseTree#addChildTo(java.lang.Object, java.lang.Object)
     */
    @Override
    public final Node<T> addChildTo(final T parent, final T value) {
        // The parent is given by its value; the overload below takes the parent Node itself.
        return super.addChildTo(parent, value);
    }  // method addChildTo

    /* (non-Javadoc)
     * @see gdi.util.graphs.BaseTree#addChildTo(gdi.util.graphs.Node, java.lang.Object)
     */
    @Override
    public final Node<T> addChildTo(final Node<T> parent, final T value) {
        // All addChildTo overloads are final, so subclasses cannot change how children are
        // attached.
        return super.addChildTo(parent, value);
    }  // method addChildTo

    /* (non-Javadoc)
     * @see gdi.util.graphs.BaseTree#addChildTo(java.lang.Object, java.lang.Object, double)
     */
    @Override
    public final Node<T> addChildTo(final T parent, final T value, final double weight) {
        // Same as the two-argument form, with an explicit edge weight.
        return super.addChildTo(parent, value, weight);
    } // end addChildTo

    /* (non-Javadoc)
     * @see gdi.util.graphs.BaseTree#addChildTo(gdi.util.graphs.Node, java.lang.Object, double)
     */
    @Override
    public final Node<T> addChildTo(final Node<T> parent, final T value, final double weight) {
        return super.addChildTo(parent, value, weight);
    } // end addChildTo

    /* (non-Javadoc)
     * @see gdi.util.graphs.BaseTree#stream(gdi.util.graphs.Node)
     */
    @Override
    public final Stream<Node<T>> stream(final Node<T> start) {
        // Uses BaseTree's default traversal order.
        return super.stream(start);
    }

    /**
     * Get a stream for all the nodes of a (depth/breadth) traversal of this tree
     * starting at the start-{@link Node}.
     *
     * @param start     The graph-node to start the traversal from
     * @param depthFirst Do a depth-first traversal or a breadth-first traversal?
     * @return Stream containing all nodes from the {@link BaseTree}
     */
    public final Stream<Node<T>> stream(final Node<T> start, final boolean depthFirst) {
        // The third argument to BaseTree is always false in this class; only the depth-first
        // choice is left to the caller.
        return super.stream(start, depthFirst, false);
    } // end method

    /* (non-Javadoc)
     * @see gdi.util.graphs.BaseTree#stream(java.lang.Object)
     */
    @Override
    public final Stream<Node<T>> stream(final T start) {
        return super.stream(start);
    }

    /**
     * Get a stream for all the nodes of a (depth/breadth) traversal of this tree
     * starting at a {@link Node} which has the value startValue.
     *
     * @param startValue The value of the start-{@link Node} of the traversal
     * @param depthFirst Do a depth-first traversal or a breadth-first traversal?
     * @return Stream containing all nodes from the {@link BaseTree}
     */
    public final Stream<Node<T>> stream(final T startValue, final boolean depthFirst) {
        // Same as stream(Node, boolean), with the start given by its value.
        return super.stream(startValue, depthFirst, false);
    }

    /* (non-Javadoc)
     * @see gdi.util.graphs.BaseTree#edgeStream(gdi.util.graphs.Node)
     */
    @Override
    public final Stream<Edge<T>> edgeStream(final Node<T> start) {
        // Like stream, but yields the edges of the traversal instead of the nodes.
        return super.edgeStream(start);
    }

    /**
     * Get a stream for all the edges of a (depth/breadth) traversal of this tree
     * starting at the start-{@link Node}.
     *
     * @param start      The graph-node to start the traversal from
     * @param depthFirst Do a depth-first traversal or a breadth-first traversal?
     * @return Stream containing all edges from the {@link BaseTree}
     */
    public final Stream<Edge<T>> edgeStream(final Node<T> start, final boolean depthFirst) {
        // Here too the third BaseTree argument is always false.
        return super.edgeStream(start, depthFirst, false);
    }

    /* (non-Javadoc)
     * @see gdi.util.graphs.BaseTree#edgeStream(java.lang.Object)
     */
    @Override
    public final Stream<Edge<T>> edgeStream(final T start) {
        return super.edgeStream(start);
    }

    /**
     * Get a stream for all the edges of a (depth/breadth) traversal of this tree
     * starting at a {@link Node} which has the value startValue.
     *
     * @param startValue The start of the tree/sub-tree for the traversal
     * @param depthFirst Do a depth-first traversal or a breadth-first traversal?
     * @return Stream containing all edges from the {@link BaseTree}
     */
    public final Stream<Edge<T>> edgeStream(final T startValue, final boolean depthFirst) {
        // Edges of a traversal starting at the node whose value is startValue.
        return super.edgeStream(startValue, depthFirst, false);
    }

}  // end class Tree
