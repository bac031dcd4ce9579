/*
 * Graph pins BaseGraph's node type to the plain Node<T> interface. It re-declares BaseGraph's
 * public operations as final overrides that only forward to super: node insertion, directed and
 * undirected edge creation, traversal through callbacks, iterators, spliterators and streams, path
 * gathering, Dijkstra and cycle checks. Each call therefore reaches BaseGraph unchanged. The
 * single addition is a value-based gatherAllPathsFrom, which resolves the value to a node first.
 */
package gdi.util.graphs;

import java.util.Iterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Because NT is bound to Node<T>, every node parameter and result below is the plain interface
 * rather than a more specific node class.
 */
public class Graph<T> extends BaseGraph<T, Node<T>> {

	/**
	 * Passes false for allowDuplicates; how that flag affects adding equal values is decided in
	 * BaseGraph.
	 */
	public Graph() {
		this(false);
	}

	public Graph(boolean allowDuplicates) {
		super(allowDuplicates);
	}

	/**
	 * Every override here is final, so a subclass of Graph can add members but cannot change any
	 * of these inherited behaviours.
	 */
	@Override
	public final void clear() {
		super.clear();
	}

	@Override
	public final Node<T> add(T value) {
		return super.add(value);
	}

	@Override
	@SafeVarargs
	public final Set<Node<T>> add(T... values) {
		return super.add(values);
	}

	/**
	 * The undirected overloads return nothing, while the addEdge overloads return the created
	 * Edge<T>.
	 */
	@Override
	public final void addUndirectedEdge(T startValue, T endValue, double weight) {
		super.addUndirectedEdge(startValue, endValue, weight);
	}

	@Override
	public final void addUndirectedEdge(T startValue, T endValue, double weight, boolean create) {
		super.addUndirectedEdge(startValue, endValue, weight, create);
	}

	@Override
	public final void addUndirectedEdge(Node<T> startNode, Node<T> endNode, double weight) {
		super.addUndirectedEdge(startNode, endNode, weight);
	}

	@Override
	public final Edge<T> addEdge(T startValue, T endValue, double weight) {
		return super.addEdge(startValue, endValue, weight);
	}

	/**
	 * The create flag is forwarded untouched; what it does when a value has no node yet is defined
	 * by BaseGraph.
	 */
	@Override
	public final Edge<T> addEdge(T startValue, T endValue, double weight, boolean create) {
		return super.addEdge(startValue, endValue, weight, create);
	}

	@Override
	public final Edge<T> addEdge(Node<T> startNode, Node<T> endNode, double weight) {
		return super.addEdge(startNode, endNode, weight);
	}

	@Override
	public final void addUndirectedEdge(T startValue, T endValue) {
		super.addUndirectedEdge(startValue, endValue);
	}

	@Override
	public final void addUndirectedEdge(T startValue, T endValue, boolean create) {
		super.addUndirectedEdge(startValue, endValue, create);
	}

	@Override
	public final void addUndirectedEdge(Node<T> startNode, Node<T> endNode) {
		super.addUndirectedEdge(startNode, endNode);
	}

	@Override
	public final Edge<T> addEdge(T startValue, T endValue) {
		return super.addEdge(startValue, endValue);
	}

	@Override
	public final Edge<T> addEdge(T startValue, T endValue, boolean create) {
		return super.addEdge(startValue, endValue, create);
	}

	@Override
	public final Edge<T> addEdge(Node<T> startNode, Node<T> endNode) {
		return super.addEdge(startNode, endNode);
	}

	/**
	 * depthFirst and allComponents are passed straight to BaseGraph, which decides the visiting
	 * order and whether nodes unreachable from start are included.
	 */
	@Override
	public final void forEachNode(Node<T> start, boolean depthFirst, boolean allComponents,
			Consumer<? super Node<T>> action) {
		super.forEachNode(start, depthFirst, allComponents, action);
	}

	@Override
	public final void forEachNode(Node<T> start, Consumer<? super Node<T>> action) {
		super.forEachNode(start, action);
	}

	@Override
	public final Paths<T> gatherAllPathsFrom(Node<T> start) {
		return super.gatherAllPathsFrom(start);
	}

	public final Paths<T> gatherAllPathsFrom(T startValue) {
		return super.gatherAllPathsFrom(find(startValue));
	}

	@Override
	public final Dijkstra<T> dijkstraFrom(T startValue) {
		return super.dijkstraFrom(startValue);
	}

	@Override
	public final Dijkstra<T> dijkstraFrom(Node<T> start) {
		return super.dijkstraFrom(start);
	}

	@Override
	public final PathMap<T> gatherShortestPaths() {
		return super.gatherShortestPaths();
	}

	/**
	 * Iterator, spliterator and stream overloads share the same start, depthFirst and
	 * allComponents parameters as forEachNode.
	 */
	@Override
	public final Iterator<Node<T>> iterator(Node<T> start) {
		return super.iterator(start);
	}

	@Override
	public final Iterator<Node<T>> iterator(Node<T> start, boolean depthFirst, boolean allComponents) {
		return super.iterator(start, depthFirst, allComponents);
	}

	@Override
	public final Iterator<Node<T>> iterator(T startValue, boolean depthFirst, boolean allComponents) {
		return super.iterator(startValue, depthFirst, allComponents);
	}

	@Override
	public final Iterator<Node<T>> iterator(T startValue) {
		return super.iterator(startValue);
	}

	@Override
	public final Spliterator<Node<T>> spliterator(Node<T> start) {
		return super.spliterator(start);
	}

	@Override
	public final Spliterator<Node<T>> spliterator(Node<T> start, boolean depthFirst, boolean allComponents) {
		return super.spliterator(start, depthFirst, allComponents);
	}

	@Override
	public final Stream<Node<T>> stream(Node<T> start) {
		return super.stream(start);
	}

	@Override
	public final Stream<Node<T>> stream(Node<T> start, boolean depthFirst, boolean allComponents) {
		return super.stream(start, depthFirst, allComponents);
	}

	@Override
	public final Stream<Node<T>> stream(T startValue) {
		return super.stream(startValue);
	}

	@Override
	public final Stream<Node<T>> stream(T startValue, boolean depthFirst, boolean allComponents) {
		return super.stream(startValue, depthFirst, allComponents);
	}

	@Override
	public final Stream<Edge<T>> edgeStream(Node<T> start) {
		return super.edgeStream(start);
	}

	@Override
	public final Stream<Edge<T>> edgeStream(Node<T> start, boolean depthFirst, boolean allComponents) {
		return super.edgeStream(start, depthFirst, allComponents);
	}

	@Override
	public final Stream<Edge<T>> edgeStream(T startValue) {
		return super.edgeStream(startValue);
	}

	@Override
	public final Stream<Edge<T>> edgeStream(T startValue, boolean depthFirst, boolean allComponents) {
		return super.edgeStream(startValue, depthFirst, allComponents);
	}

	/**
	 * The result only covers what can be reached from start, according to BaseGraph's
	 * implementation.
	 */
	@Override
	public final boolean hasCycleFrom(Node<T> start) {
		return super.hasCycleFrom(start);
	}

}
