/*
 * Tree node that also exposes its left and right children.
 */
package gdi.util.graphs;

public interface BinaryNode<T> extends Node<T> {
    BinaryNode<T> getLeft();
    BinaryNode<T> getRight();
}
