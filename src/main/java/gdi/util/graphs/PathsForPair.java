package gdi.util.graphs;

import gdi.util.Pair;

/**
 * Data structure to store a list of {@link Path}s; all paths in the list have the same start-
 * and end-{@link Node}.
 *
 * @param <T> The type of the value that is stored in the `value`-attribute of
 * each vertex (see {@link Node})
 */
public class PathsForPair<T> extends Paths<T> {

  private final Pair<Node<T>, Node<T>> pair;

  /**
   * Create and initialize list for a specific start-/end-{@link Node}-pair.
   *
   * @param start The start {@link Node} of the {@link Path}s in this data structure
   * @param end   The end {@link Node} of the {@link Path}s in this data structure
   */
  public PathsForPair(final Node<T> start, final Node<T> end) {
    // The endpoints are fixed once here; every path added later must match both of them.
    pair = new Pair<>(start, end);
  } // end constructor

  /**
   * Add another {@link Path} to this {@link PathsForPair}.
   *
   * @param p {@link Path} that will be added.
   */
  @Override
  protected final void add(final Path<T> p) {
    // final keeps subclasses from skipping this check; endpoints are compared with equals, not
    // identity.
    if (p.start.equals(this.getStartNode()) && p.end.equals(this.getEndNode())) {
      super.add(p);
    } else {
      // A mismatching path is rejected and the list stays unchanged.
      throw new InvalidValueException("The Path '" + p + "' is not allowed for the pair '" + pair + "'.");
    } // end if
  } // end method

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Header line "start -> end:", then every path indented by four spaces.
    return this.getStartNode() + " -> " + this.getEndNode() + ":\n" + super.toString("    ");
  } // end method

  public Node<T> getStartNode() {
    return pair.first;
  } // end method

  public Node<T> getEndNode() {
    return pair.second;
  } // end method
} // end class PathsForPair
