/*
 * Tests Tree and BinarySortTree. A tree accepts only one root, streams in level order and lays out
 * a lone node at the top. A binary sort tree gives sorted in-order output as well as the usual
 * pre-order, post-order and level orders.
 */
package gdi.util.graphs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import gdi.util.graphs.BinarySortTree.DepthFirstTraversalOrder;

class TreeTest {

    private static <N extends Node<Integer>> List<Integer> payloads(Stream<N> s) {
        return s.map(Node::getPayload).collect(Collectors.toList());
    }

    @Test
    void treeHasOneRoot() {
        Tree<String> t = new Tree<>();
        t.addRoot("root");
        t.addChildTo("root", "a");
        t.addChildTo("root", "b");
        t.addChildTo("a", "c");
        assertThrows(RuntimeException.class, () -> t.addRoot("second"));
        assertEquals("root", t.getRoot().getPayload());
        assertEquals(List.of("root", "a", "b", "c"),
                t.stream(false).map(Node::getPayload).collect(Collectors.toList()));
    }

    @Test
    void oneNodeTreesAreLaidOutAtTheTop() {
        Tree<String> t = new Tree<>();
        t.addRoot("root");
        t.calculateNodePosition(600, 400, false, null);
        // A single node sits 50 pixels from the top of the 400-pixel height, stored as the
        // fraction 50 / 400 = 0.125.
        assertEquals(50.0 / 400, ((BaseGraph.GraphNode) t.getRoot()).pos.y, 1e-9);
        BinarySortTree<Integer> b = new BinarySortTree<>();
        b.addValues(5);
        b.calculateNodePosition(600, 400, false, null);
        assertEquals(50.0 / 400, ((BaseGraph.GraphNode) b.getRoot()).pos.y, 1e-9);
    }

    @Test
    void binarySortTreeOrders() {
        BinarySortTree<Integer> t = new BinarySortTree<>();
        // Builds root 5 with 3 on the left (children 1 and 4) and 8 on the right (child 9); the
        // expected orders below follow from that shape.
        t.addValues(5, 3, 8, 1, 4, 9);
        assertEquals(List.of(1, 3, 4, 5, 8, 9), payloads(t.stream(DepthFirstTraversalOrder.IN_ORDER)));
        assertEquals(List.of(5, 3, 1, 4, 8, 9), payloads(t.stream(DepthFirstTraversalOrder.PRE_ORDER)));
        assertEquals(List.of(1, 4, 3, 9, 8, 5), payloads(t.stream(DepthFirstTraversalOrder.POST_ORDER)));
        // Level by level: 5, then 3 and 8, then 1, 4 and 9.
        assertEquals(List.of(5, 3, 8, 1, 4, 9), payloads(t.stream(false)));
        assertTrue(t.contains(4));
        assertFalse(t.contains(7));
    }
}
