/*
 * Binary search tree without duplicates: add returns the node find already has for a value, or
 * walks down from the root, right when a payload is smaller and left otherwise, and links the new
 * node as both a graph edge and the parent's child. Depth-first walks fill a stack eagerly at
 * construction; plain depth-first iteration uses in-order, giving ascending values. Layout gives
 * each child half its parent's horizontal band.
 */
package gdi.util.graphs;

import gdi.util.math.Vec2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class BinarySortTree<T extends Comparable<T>> extends BaseTree<T, BinaryNode<T>> {

    /**
     * Stores the two child links; each can be set once, and a second set throws
     * InvalidValueException.
     */
    private class BinaryGraphNode extends BaseGraph<T, BinaryNode<T>>.GraphNode implements BinaryNode<T> {

        private BinaryNode<T> left;
        private BinaryNode<T> right;

        private BinaryGraphNode(T payload) {
            super(payload);
        }

        private void setLeft(BinaryNode<T> l) {
            if (left != null) throw new InvalidValueException("You can not changes a Nodes Child");
            left = l;
        }

        private void setRight(BinaryNode<T> r) {
            if (right != null) throw new InvalidValueException("You can not changes a Nodes Child");
            right = r;
        }

        @Override
        public BinaryNode<T> getLeft() {
            return left;
        }

        @Override
        public BinaryNode<T> getRight() {
            return right;
        }
    }

    public enum DepthFirstTraversalOrder {
        PRE_ORDER,
        IN_ORDER,
        POST_ORDER
    }



    /**
     * Fills the whole walk at construction and then pops it; estimateSize is the exact remaining
     * count and trySplit never splits.
     */
    private static class GraphSpliteratorDepthFirst<T> implements Spliterator<BinaryNode<T>> {
        private final Stack<BinaryNode<T>> stack;
        private final DepthFirstTraversalOrder order;

        public GraphSpliteratorDepthFirst(BinaryNode<T> start, DepthFirstTraversalOrder order) {
            this.order = order;
            this.stack = new Stack<>();
            fill(start);
        }

        /**
         * Pushes in reverse visiting order, since pop returns the last push. Example: root 5 with
         * children 3 and 8 pushes 8, 5, 3 for IN_ORDER and pops 3, 5, 8.
         */
        private void fill(BinaryNode<T> now) {
            if (now == null) return;
            // A node met again after being pushed raises InvalidValueException.
            if (stack.contains(now)) throw new InvalidValueException("A Tree can not be cyclic");

            if (order == DepthFirstTraversalOrder.IN_ORDER) {
                fill(now.getRight());
                stack.push(now);
                fill(now.getLeft());
            }

            else if (order == DepthFirstTraversalOrder.POST_ORDER) {
                // POST_ORDER pushes the node first so it pops after its left, then right, subtree.
                stack.push(now);
                fill(now.getRight());
                fill(now.getLeft());
            }

            else if (order == DepthFirstTraversalOrder.PRE_ORDER) {
                // PRE_ORDER pushes the node last so it pops before its subtrees.
                fill(now.getRight());
                fill(now.getLeft());
                stack.push(now);
            }
        }

        @Override
        public boolean tryAdvance(Consumer<? super BinaryNode<T>> action) {
            if (stack.empty()) return false;
            action.accept(stack.pop());
            return true;
        }

        @Override
        public Spliterator<BinaryNode<T>> trySplit() {
            return null;
        }

        @Override
        public long estimateSize() {
            return stack.size();
        }

        @Override
        public int characteristics() {
            return Spliterator.IMMUTABLE | Spliterator.SIZED;
        }
    }

    /**
     * Same eager fill as the spliterator; nodes added later do not appear in a running walk.
     */
    private static class GraphIteratorDepthFirst<T> implements Iterator<BinaryNode<T>> {
        private final Stack<BinaryNode<T>> stack;
        private final DepthFirstTraversalOrder order;

        public GraphIteratorDepthFirst(BinaryNode<T> start, DepthFirstTraversalOrder order) {
            this.order = order;
            this.stack = new Stack<>();
            fill(start);
        }

        private void fill(BinaryNode<T> now) {
            if (now == null) return;

            if (stack.contains(now)) throw new InvalidValueException("A Tree can not be cyclic");

            if (order == DepthFirstTraversalOrder.IN_ORDER) {
                fill(now.getRight());
                stack.push(now);
                fill(now.getLeft());
            }

            else if (order == DepthFirstTraversalOrder.POST_ORDER) {
                stack.push(now);
                fill(now.getRight());
                fill(now.getLeft());
            }

            else if (order == DepthFirstTraversalOrder.PRE_ORDER) {
                fill(now.getRight());
                fill(now.getLeft());
                stack.push(now);
            }
        }

        @Override
        public boolean hasNext() {
            return !stack.empty();
        }

        @Override
        public BinaryNode<T> next() {
            // Stack.pop throws EmptyStackException once hasNext is false.
            return stack.pop();
        }
    }



    /**
     * false tells BaseTree that duplicates are not allowed.
     */
    public BinarySortTree() {
        super(false);
    }

    @SafeVarargs
    public final List<Node<T>> addValues(T... nodeValues) {
        // Result keeps argument order; a value already present yields its existing node.
        List<Node<T>> res = new ArrayList<>(nodeValues.length);
        for (T t : nodeValues) {
            res.add(add(t));
        }
        return res;
    }

    @Override
    public final BinaryNode<T> add(T nodeValue) {
        BinaryNode<T> res = super.find(nodeValue);
        if (res == null) {
            // With no root yet, BaseTree.add in the else branch makes the value the root.
            if (getRoot() != null) {

                // Example: inserting 4 under root 5 with left child 3 goes left at 5, right at 3,
                // and becomes 3's right child.
                BinaryNode<T> now = getRoot();
                while (now != null) {
                    if (now.getPayload().compareTo(nodeValue) < 0) {
                        if (now.getRight() == null) {
                            // addChildTo adds the node with a weight-1 edge from now; setRight
                            // then records it as the link that traversals and layout read.
                            res = addChildTo(now, nodeValue);
                            ((BinaryGraphNode) now).setRight(res);
                            return res;
                        }
                        else now = now.getRight();
                    }
                    else {
                        if (now.getLeft() == null) {
                            res = addChildTo(now, nodeValue);
                            ((BinaryGraphNode) now).setLeft(res);
                            return res;
                        }
                        else now = now.getLeft();
                    }
                }
            } else res = super.add(nodeValue);
        }
        return res;
    }


    @Override
    protected final BinaryNode<T> createNode(T value) {
        // add and the layout code cast every node of this tree to BinaryGraphNode.
        return new BinaryGraphNode(value);
    }

    @Override
    protected Iterator<BinaryNode<T>> iterator(BinaryNode<T> start, boolean depthFirst, boolean allComponents) {
        // Depth-first becomes an in-order walk from start, ignoring allComponents; other requests
        // go to BaseGraph.
        if (depthFirst)
            return new GraphIteratorDepthFirst<>(start, DepthFirstTraversalOrder.IN_ORDER);
        else return super.iterator(start, depthFirst, allComponents);
    }

    @Override
    protected Spliterator<BinaryNode<T>> spliterator(BinaryNode<T> start, boolean depthFirst, boolean allComponents) {
        if (depthFirst)
            return new GraphSpliteratorDepthFirst<>(start, DepthFirstTraversalOrder.IN_ORDER);
        else return super.spliterator(start, depthFirst, allComponents);
    }

    /**
     * An empty tree runs the action zero times.
     */
    public final void forEachNode(DepthFirstTraversalOrder order,Consumer<? super BinaryNode<T>> action) {
        Iterator<BinaryNode<T>> iter = new GraphIteratorDepthFirst<>(getRoot(), order);
        while (iter.hasNext()) {
            BinaryNode<T> t = iter.next();
            action.accept(t);
        }
    }

    public final Stream<BinaryNode<T>> stream(DepthFirstTraversalOrder order) {
        return StreamSupport.stream(new GraphSpliteratorDepthFirst<>(getRoot(), order), false);
    }


    /**
     * Centres the node in its band at depth y, gives the left child the first half and the right
     * child the second, and returns the deepest level. Example: root x 0.5, its left child 0.25,
     * that child's right child 0.375.
     */
    private double preCalcPos(BinaryNode<T> node, double y, double offset, double width) {
        BinaryGraphNode n = (BinaryGraphNode) node;
        n.pos = new Vec2D(offset + width / 2, y);
        double maxY = y;
        if (n.left != null)
            maxY = Math.max(maxY, preCalcPos(n.left, y + 1, offset + 0 * width, 0.5 * width));

        if (n.right != null)
            maxY = Math.max(maxY, preCalcPos(n.right, y + 1, offset + 0.5 * width, 0.5 * width));

        return maxY;
    }



    @Override
    void calculateNodePosition(double width, double height, boolean update, ForceSettings settings) {
        double border = 50;
        // At least 1, so a lone root avoids division by zero and stays at the top.
        double maxY = Math.max(1, preCalcPos(getRoot(), 0.0, 0.0, 1.0));
        forEachNode(true, (node) -> {
            BinaryGraphNode n = (BinaryGraphNode) node;
            // Maps into the bordered area, then stores fractions of width and height. Example:
            // width 500, height 400, maxY 2, a node at x 0.5 and depth 2 gives 250, 350, stored as
            // 0.5, 0.875.
            n.pos = new Vec2D(border + n.pos.x * (width - 2 * border), border + n.pos.y / maxY * (height - 2 * border));
            n.pos = new Vec2D(n.pos.x / width, n.pos.y / height);
        });
    }
}
