package gdi.util.graphs;

import java.util.Set;
import java.util.function.Consumer;

/**
 * The superinterface for a node in a {@link BaseGraph}. Every node has an immutable payload of type <T>.
 *
 */
public interface Node<T> extends Iterable<Edge<T>> {
	/**
	 * @return The nodes immutable payload.
	 */
	T getPayload();

	/**
	 * @return A {@link Set} of all nodes reachable from this one.
	 */
	Set<Node<T>> childNodes();

	/**
	 * @return The number of edges leaving the node.
	 */
	int getOutgoingDegree();

	/**
	 * @return The number of edges pointing to this node.
	 */
	int getIncomingDegree();

	/**
	 * @return The set of all edges leaving this node.
	 */
	Set<Edge<T>> outgoingEdges();

	/**
	 * @return The set of all edges pointing to this node.
	 */
	Set<Edge<T>> incomingEdges();

	/**
	 * Iterate over all edges leaving this node and execute the given action.
	 */
	void forEachOutgoing(Consumer<? super Edge<T>> action);

	/**
	 * Iterate over all edges pointing to this node and execute the given action.
	 */
	void forEachIncoming(Consumer<? super Edge<T>> action);

	/**
	 * Iterate over all edges connecting to this node and execute the given action.
	 */
	void forEachEdge(Consumer<? super Edge<T>> action);
}
