package gdi.util.graphs;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * This is the common interface for the states used while walking a tree or a graph.
 *
 * @param <T> Payload-type
 * @param <R> Return-type
 */
public interface TraversalStateInterface<T, R> {
  /**
   * When a valid next state is found, use this function to create the next traversal state.
   *
   * @param next The next state to take
   * @return State that was reached
   */
  R continueTraversal(Edge<T> next);

  /**
   * When a valid next state is found, use this function to create the next traversal state.
   *
   * @param next The next state to take
   * @return State that was reached
   */
  R continueTraversal(T next);

  /**
   * When a valid next state is found, use this function to create the next traversal state.
   *
   * @param next The next state to take
   * @return State that was reached
   */
  R continueTraversal(Node<T> next);

  /**
   * The value that decides whether cycles should be avoided when walking the graph/tree.
   *
   * @return true iff cycles should be removed from the search space.
   */
  boolean isAvoidCycles();

  /**
   * The {@link Node} this state represents.
   *
   * @return The {@link Node} this state represents.
   */
  Node<T> getNode();

  /**
   * The node of this state as a BinaryNode, next to getNode.
   */
  BinaryNode<T> getBinaryNode();

  /**
   * The payload has type T, the same type accepted by continueTraversal(T).
   */
  T getPayload();

  /**
   * Get all direct children of the {@link Node} in this state from the graph
   * underlying the current traversal.
   *
   * @return All direct children of the {@link Node} in this state from the graph
   * underlying the current traversal.
   */
  Set<T> getChildren();

  /**
   * Calls the callback for each direct child {@link Node} of this state.
   *
   * @param callback The callback to call for each child
   */
  void forEachChild(Consumer<Node<T>> callback);

  /**
   * Accumulates a result over the direct child {@link Node}s of this state.
   *
   * @param identity    The initial value
   * @param accumulator Combines the value so far with the next child
   * @return The accumulated value
   */
  R forEachChild(R identity, BiFunction<R, Node<T>, R> accumulator);

  /**
   * Calls the callback for each outgoing {@link Edge} of this state.
   *
   * @param callback The callback to call for each edge
   */
  void forEachEdge(Consumer<Edge<T>> callback);

  /**
   * Accumulates a result over the outgoing {@link Edge}s of this state.
   *
   * @param identity    The initial value
   * @param accumulator Combines the value so far with the next edge
   * @return The accumulated value
   */
  R forEachEdge(R identity, BiFunction<R, Edge<T>, R> accumulator);

}// end interface TraversalStateInterface
