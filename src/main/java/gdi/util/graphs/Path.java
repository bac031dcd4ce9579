package gdi.util.graphs;

import java.util.ArrayList;
import java.util.stream.Stream;

/**
 * A {@link Path} is an immutable ordered list of {@link Edge}s. The {@link Path} knows its cost which is immutable, too.
 * Use the provided constructors to create and return {@link Path}s.
 *
 */
public class Path<T> {
	/**
	 * The {@link Path}'s total cost.
	 */
	public final double cost;

	// Data.
	private final ArrayList<Edge<T>> path;

	/**
	 * The start node.
	 */
	public final Node<T> start;
	/**
	 * The end node.
	 */
	public final Node<T> end;

	/**
	 * Default constructor. Constructs an empty path.
	 */
	public Path() {
		this.path = new ArrayList<>();
		this.cost = 0;
		this.start = null;
		this.end = null;
	}

	/**
	 * Edges are not checked for connectivity here, unlike Path(Path, Edge). Start comes from the
	 * first edge, end from the last. An empty list gives cost 0 and null ends.
	 */
	Path(ArrayList<Edge<T>> edges) {
		// Shallow copy: later changes to the list do not affect this path, but the Edge objects
		// are shared.
		this.path = (ArrayList<Edge<T>>) edges.clone();

		double c = 0;
		Edge<T> f = null, l = null;
		for (Edge<T> e : edges) {
			c += e.getWeight();
			l = e;

			if (f == null)
				f = e;
		}

		this.cost = c;
		this.start = f == null ? null : f.getStart();
		this.end = l == null ? null : l.getEnd();
	}

	/**
	 * Create a copy of path <code>p</code> and append <code>e</code>. This constructor will throw an exception if the
	 * given {@link Edge} <code>e</code> doesn't connect to the given {@link Path} <code>p</code>.
	 *
	 * @throws InvalidValueException
	 */
	public Path(Path<T> p, Edge<T> e) {
		// An empty path has a null end, so it accepts any edge as its first.
		if (p.getEnd() != null && !e.getStart().equals(p.getEnd()))
			throw new InvalidValueException(
					"Cannot add Edge '" + e + "' to a Path ending at '" + p.getEnd() + "'.");

		this.path = (ArrayList<Edge<T>>) p.path.clone();
		this.path.add(e);
		this.cost = p.cost + e.getWeight();
		// Appending to an empty path takes the start from e.
		this.start = (p.start == null ? e.getStart() : p.start);
		this.end = e.getEnd();
	}

	@Override
	public String toString() {
		return cost + ": " + path.toString();
	}

	/**
	 * @return The number of edges in the {@link Path}.
	 */
	public int size() {
		return path.size();
	}

	/**
	 * @return The start {@link Node} of the {@link Path}.
	 */
	public Node<T> getStart() {
		return start;
	}

	/**
	 * @return The end {@link Node} of the {@link Path}.
	 */
	public Node<T> getEnd() {
		return end;
	}

	/**
	 * @return The ordered {@link Stream} of {@link Edge}s of the {@link Path}.
	 */
	public Stream<Edge<T>> stream() {
		return path.stream();
	}
}
