/*
 * Computes shortest distances from one start node and keeps every step as a table: each node owns
 * a column with one row per step. The constructor runs all steps; each row copies the last,
 * finalizes the closest unfinished node by marking it NaN, and relaxes that node's outgoing edges.
 * Results are read from the rows where a node's value last changed.
 */
package gdi.util.graphs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Dijkstra<T> {

	/**
	 * Represents each Column in the Table of the Dijkstra-Algorithm.
	 */
	private class Column {
		/**
		 * distance[row] is the value after that step, NaN once finalized; through[row] is the edge
		 * that lowered it in that very row, null in copied rows.
		 */
		private final double[] distance;
		private final Edge<T>[] through;

		public Column(int nodeCount) {
			distance = new double[nodeCount];
			//noinspection unchecked
			through = new Edge[nodeCount];
		}

		private void setDistance(int idx, double value, Edge<T> edge) {
			assert idx >= 0 && idx < distance.length;
			distance[idx] = value;
			through[idx] = edge;
		}

		private double getDistance(int idx) {
			assert idx >= 0 && idx < distance.length;
			return distance[idx];
		}

		private Edge<T> getEdge(int idx) {
			assert idx >= 0 && idx < distance.length;
			return through[idx];
		}

		/**
		 * The final value sits in the row before the node was finalized, or in the last row.
		 */
		private double shortestDistance() {
			int idx = lastIndex();
			return idx < 0 ? Double.POSITIVE_INFINITY : distance[idx];
		}

		/**
		 * Get the index of the last entry before the first NaN entry in the distance array.
		 *
		 * @return if no "NaN" found "the length -1", "0" if the second Entry is "NaN"
		 */
		private int lastIndex() {
			for (int i = 1; i < distance.length; i++) {
				double d = distance[i];
				if (Double.isNaN(d)) return i - 1;
			}
			return distance.length - 1;
		}

		/**
		 * Returns the latest row before startRow whose value differs by more than 1e-8, or -1; the
		 * edge causing that change is stored one row later.
		 */
		private int nextChangeIndex(int startRow) {
			double v = getDistance(startRow);
			for (int i = startRow - 1; i >= 0; i--) {
				double t = getDistance(i);
				if (Math.abs(t - v) > 1e-8){
					return i;
				}
			}
			return -1;
		}
	}

	// Mapping to Columns
	private final HashMap<Node<T>, Column> table;
	private final Node<T> start;

	private final BaseGraph<T, Node<T>> graph;

	/**
	 * Only the start, matched by identity, begins at 0; the table is complete when the constructor
	 * returns.
	 */
	Dijkstra(List<Node<T>> nodes, Node<T> start, BaseGraph<T, Node<T>> graph) {
		this.start = start;
		this.graph = graph;
		table = new HashMap<>();
		for (Node<T> n : nodes) {
			Column r = new Column(nodes.size());
			if (n == start) r.setDistance(0, 0, null);
			else r.setDistance(0, Double.POSITIVE_INFINITY, null);
			table.put(n, r);
		}
		run();
	}

	private Node<T> minNode(int atRow) {
		Node<T> min = null;
		// Nodes at infinity never beat Double.MAX_VALUE, so with only unreachable nodes left this
		// returns null and processRow stops after the copy.
		double minv = Double.MAX_VALUE;
		for (Node<T> n : table.keySet()) {
			Column c = table.get(n);
			double v = c.getDistance(atRow);
			if (!Double.isNaN(v) && v < minv) {
				minv = v;
				min = n;
			}
		}
		return min;
	}

	private void copyRow(int fromRow, int toRow) {
		for (Node<T> n : table.keySet()) {
			Column c = table.get(n);
			c.setDistance(toRow, c.getDistance(fromRow), null);
		}
	}

	private void processRow(int atRow) {
		// Copying first carries unchanged values over, with their edges cleared.
		copyRow(atRow - 1, atRow);
		Node<T> best = minNode(atRow - 1);
		final Column bestCol = table.get(best);
		if (bestCol == null) return;
		double currentDist = bestCol.getDistance(atRow);
		bestCol.setDistance(atRow, Double.NaN, null);
		for (Edge<T> e : best.outgoingEdges()) {
			Column c = table.get(e.getEnd());
			double v = c.getDistance(atRow);
			if (Double.isNaN(v))
				continue;
			// Example: best at 2, edge weight 3, neighbour at infinity becomes 5 via this edge.
			double newV = e.getWeight() + currentDist;
			if (newV < v)
				c.setDistance(atRow, newV, e);
		}
	}

	private void run() {
		// Rows 1 to n-1: n-1 steps for n nodes.
		for (int i = 1; i < table.size(); i++) {
			processRow(i);
		}
	}

	public Node<T> getStart() {
		return start;
	}

	public double distanceTo(Node<T> target) {
		Column c = table.get(target);
		return c.shortestDistance();
	}

	/**
	 * Repeats: find the target's last change row, take the edge stored one row later, move to its
	 * start and search from that row. Example: edge A to B weight 2 sets B in row 1, giving change
	 * row 0, edge A-B, and the end. The start or an unreachable target yields an empty path.
	 */
	public Path<T> pathTo(Node<T> target) {
		ArrayList<Edge<T>> path = new ArrayList<>();
		Column now = table.get(target);
		int row = now.lastIndex();
		do {
			row = now.nextChangeIndex(row);
			if (row >= 0) {
				Edge<T> e = now.getEdge(row+1);
				path.add(e);
				now = table.get(e.getStart());
			}
		} while (row>0);
		Collections.reverse(path);
		return new Path<>(path);

	}

	public Path<T> pathTo(T targetValue) {
		return pathTo(graph.find(targetValue));
	}

	/**
	 * Creates an formatted Output of the Dijkstra-Algorithm
	 *
	 * @return string
	 */
	@Override
	public String toString() {

		// Columns follow HashMap iteration order; finalized entries print as ---.
		String s = "Dijkstra from " + start + " ----------\n";
		s += "    ";
		for (Node<T> n : table.keySet()) {
			s += String.format(" %20s ", n.toString());
		}
		s += "\n";
		for (int i = 0; i < table.size(); i++) {
			s += String.format("%03d:", i);
			for (Node<T> n : table.keySet()) {
				Column c = table.get(n);
				double v = c.getDistance(i);
				if (Double.isNaN(v)) {
					s += String.format(" %20s ", "---");
				} else s += String.format(" %20.2f ", v);
			}
			s += "\n";
		}
		return s;
	}

	private void printContentForJavaDoc() {
		System.err.println("<table summary=\"Example of a Dijkstra-Object\">");

		System.err.print("<tr>");
		for (Node<T> node : table.keySet()) {
			System.err.print("<td>" + node + "</td>");
		}
		System.err.println("</tr>");

		for (int i = 0; i < table.size(); i++) {
			System.err.print("<tr>");
			for (Node<T> n : table.keySet()) {
				Column c = table.get(n);
				double v = c.getDistance(i);
				if (Double.isNaN(v)) {
					System.err.print("<td style=\"border:1px solid gray\">" + String.format(" %20s ", "---") + "</td>");
				} else if (Double.isInfinite(v)) {
					System.err.print("<td style=\"border:1px solid gray\">&infin;</td>");
				} else {
					System.err.print("<td style=\"border:1px solid gray\">" + String.format(" %20.2f ", v) + "</td>");
				}
			}
			System.err.println("</tr>");
		}
		System.err.println("</table>");
	}
}
