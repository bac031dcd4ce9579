/*
 * Weighted link from a start node to an end node.
 */
package gdi.util.graphs;

public interface Edge<T> {

    Node<T> getStart();

    Node<T> getEnd();

    double getWeight();

}
