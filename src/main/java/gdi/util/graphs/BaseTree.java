package gdi.util.graphs;

import gdi.util.math.Vec2D;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Tree over the base graph. Traversals and layout all start from the single root that the first
 * add sets.
 */
abstract class BaseTree<T, NT extends Node<T>> extends BaseGraph<T, NT> {


	/**
	 * Create a new Tree.
	 * Trees created this way are allowed to have duplicate values in them.
	 */
	public BaseTree() {
		this(true);
	}

	/**
	 * Create a new Tree.
	 *
	 * @param allowDuplicates if true, each call to add will result in a new Node to be added.
	 */
	public BaseTree(boolean allowDuplicates) {
		super(allowDuplicates);
	}

	private NT head = null;

	/**
	 * Add a new Node, but do not connect it to other nodes.
	 * For use with normal Trees, this is invalid. We will accept the First Node as Root, but will not allow more call to this Method
	 * @param nodeValue value of the root node
	 * @return the new root node
	 */
	@Override
	protected NT add(T nodeValue) {
		// Only the first call succeeds and makes the node the root; every later call throws.
		if (head == null) {
			NT res = super.add(nodeValue);
			head = res;
			return res;
		} else throw new InvalidValueException("You can not add loose Nodes to a Tree. The add-Method is only allowed when adding the first, root-Node");
	}

	/**
	 * Same as add, but does not try to catch loose Nodes.
	 * @param nodeValue value of the new node
	 * @return the new node
	 */
	protected final NT forceAdd(T nodeValue) {
		// Skips the root check, so the node gets no parent edge.
		return super.add(nodeValue);
	}

	public NT getRoot() {
		return head;
	}

	public boolean isEmpty() {
		return (head == null);
	}

	/**
	 * Clear the Tree
	 */
	@Override
	public final void clear() {
		head = null;
		super.clear();
	}

	/**
	 * Add a new Node, connect it with an weight of 1.0 to the Parent Node.
	 * @param parentNodeValue value of Parent Node
	 * @param childNodeValue (new) child node.
	 * @return the new child node
	 */
	protected NT addChildTo(T parentNodeValue, T childNodeValue) {
		return addChildTo(parentNodeValue, childNodeValue, 1);
	}

	/**
	 * Add a new Node, connect it with an weight of 1.0 to the Parent Node.
	 * @param parent parent node
	 * @param childNodeValue (new) child node.
	 * @return the new child node
	 */
	protected NT addChildTo(NT parent, T childNodeValue) {
		return addChildTo(parent, childNodeValue, 1);
	}

	/**
	 * Add a new Node, connect it with given weight to the Parent Node.
	 * @param parentNodeValue value of Parent Node
	 * @param childNodeValue (new) child node.
	 * @return the new child node
	 */
	protected NT addChildTo(T parentNodeValue, T childNodeValue, double weight) {
		// If find returns null, the child is added without an edge.
		NT parent = find(parentNodeValue);
		return addChildTo(parent, childNodeValue, weight);
	}

	/**
	 * Add a new Node, connect it with given weight to the Parent Node.
	 * @param parent parent node
	 * @param childNodeValue leaf (new) child node.
	 * @return the new child node
	 */
	protected NT addChildTo(NT parent, T childNodeValue, double weight) {
		NT child = super.add(childNodeValue);
		if (parent != null) {
			addEdge(parent, child, weight);
		}
		// The cycle check runs only after the child and its edge are already in the graph.
		if (hasCycleFrom(parent)) {
			throw new InvalidValueException("A Tree can not have a cycle");
		}
		return child;
	}

	/**
	 * Perform the given action for each node, depth first.
	 *
	 * @param action {@link java.util.function.Consumer}, not <code>null</code>.
	 */
	@Override
	public final void forEachNode(Consumer<? super NT> action) {
		forEachNode(true, action);
	}

	/**
	 * Perform the given action for each node, starting at the root.
	 *
	 * @param depthFirst if true, do depth first search
	 * @param action {@link java.util.function.Consumer}, not <code>null</code>.
	 */
	public final void forEachNode(boolean depthFirst, Consumer<? super NT> action) {
		Iterator<NT> iter = iterator(head, depthFirst, true);
		while (iter.hasNext()) {
			NT t = iter.next();
			action.accept(t);
		}
	}

	/**
	 * depth first search
	 * @return stream of all nodes
	 */
	@Override
	public final Stream<NT> stream() {
		return stream(true);
	}

	/**
	 *
	 * @param depthFirst if true, do depth first search
	 * @return stream of all nodes, starting at the root
	 */
	public final Stream<NT> stream(boolean depthFirst) {
		return super.stream(head, depthFirst, true);
	}

	@Override
	public Spliterator<NT> spliterator() {
		return super.spliterator(head, true, true);
	}

	@Override
	public Iterator<NT> iterator() {
		return super.iterator(head, true, true);
	}

	/**
	 * Places a node at the centre of its horizontal slot [offset, offset+width] and splits that
	 * slot evenly among its children. Example: a root in slot 0..1 with two children sits at 0.5,
	 * and its children get slots 0..0.5 and 0.5..1, centred at 0.25 and 0.75. Returns the deepest
	 * level below this node.
	 */
	private double preCalcPos(NT node, double y, double offset, double width) {
		@SuppressWarnings("unchecked")
        BaseGraph<T,NT>.GraphNode n = (BaseGraph<T, NT>.GraphNode) node;
		n.pos = new Vec2D(offset + width / 2, y);

		// An array so the lambda can update it. Index 0 counts the children placed so far and
		// index 1 tracks the deepest level.
		final double[] sibling = new double[]{0, y};
		double partSize = 1.0 / node.getOutgoingDegree();

		node.forEachOutgoing(child -> {
			// Slide Box to its Position in next level
			double part = sibling[0] / node.getOutgoingDegree();
			double maxY = preCalcPos((NT) child.getEnd(), y + 1, offset + part * width, partSize * width);
			sibling[0] += 1;
			sibling[1] = Math.max(sibling[1], maxY);
		});
		return sibling[1];

	}

	@Override
	void calculateNodePosition(double width, double height, boolean update, ForceSettings settings) {
		double border = 50;
		// A tree of one level is laid out as if it had two, so its root stays at the top.
		double maxY = Math.max(1, preCalcPos(head, 0.0, 0.0, 1.0));
		forEachNode(true, (node) -> {
			@SuppressWarnings("unchecked")
            BaseGraph<T,NT>.GraphNode n = (BaseGraph<T, NT>.GraphNode) node;
			// Maps x into 50..width-50 and y into 50..height-50, then divides by width and height.
			// Example: width 600 and x 0.5 give 300, then 0.5.
			n.pos = new Vec2D(border + n.pos.x * (width - 2 * border), border + n.pos.y / maxY * (height - 2 * border));
			n.pos = new Vec2D(n.pos.x / width, n.pos.y / height);
		});
	}

}
