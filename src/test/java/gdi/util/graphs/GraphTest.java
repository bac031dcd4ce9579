/*
 * Tests Graph on a sample with edges A->B (1), B->C (2), A->C (5), an undirected C-D (1) and an
 * isolated node E. It covers errors for unknown nodes, Dijkstra distances and paths, all paths and
 * shortest paths, and iteration orders. It also covers cycle detection and a traversal driven by a
 * state object.
 */
package gdi.util.graphs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class GraphTest {

    private static Graph<String> sample() {
        Graph<String> g = new Graph<>();
        g.add("A", "B", "C", "D", "E");
        g.addEdge("A", "B", 1);
        g.addEdge("B", "C", 2);
        g.addEdge("A", "C", 5);
        g.addUndirectedEdge("C", "D", 1);
        return g;
    }

    private static <N extends Node<String>> List<String> payloads(Stream<N> s) {
        return s.map(Node::getPayload).collect(Collectors.toList());
    }

    @Test
    void edgesToUnknownValuesThrow() {
        Graph<String> g = sample();
        assertThrows(InvalidValueException.class, () -> g.addEdge("A", "X", 1));
        assertThrows(InvalidValueException.class, () -> g.addUndirectedEdge("X", "A"));
        // With the extra true argument, the unknown node X is created instead of rejected.
        g.addEdge("A", "X", 1, true);
        assertTrue(g.contains("X"));
    }

    @Test
    void dijkstraFindsShortestPaths() {
        Graph<String> g = sample();
        Dijkstra<String> d = g.dijkstraFrom("A");
        // A->B->C->D costs 1 + 2 + 1 = 4, which is less than 5 + 1 over A->C.
        assertEquals(4.0, d.distanceTo(g.find("D")));
        // Edges of weight 1 print without a bracketed weight.
        assertEquals("4.0: [A -> B, B -> C [2.0], C -> D]", d.pathTo("D").toString());
        // E has no incoming edge, so its distance stays infinite and its path is empty.
        assertEquals(Double.POSITIVE_INFINITY, d.distanceTo(g.find("E")));
        assertEquals(0, d.pathTo("E").size());
        String table = d.toString();
        assertTrue(table.startsWith("Dijkstra from A"), table);
        assertTrue(table.contains("003:"), table);
    }

    @Test
    void allPathsAndAllPairsShortestPaths() {
        Graph<String> g = sample();
        Paths<String> fromA = g.gatherAllPathsFrom("A");
        // The five simple paths from A are A-B (1), A-B-C (3), A-C (5), A-B-C-D (4) and A-C-D (6).
        // D->C of the undirected edge would revisit C.
        assertEquals(5, fromA.size());
        assertTrue(fromA.toString().contains("6.0: [A -> C [5.0], C -> D]"));

        PathMap<String> all = g.gatherAllPaths();
        // A reaches C both directly and through B.
        assertEquals(2, all.get(g.find("A"), g.find("C")).size());

        PathMap<String> shortest = g.gatherShortestPaths();
        PathsForPair<String> ac = shortest.get(g.find("A"), g.find("C"));
        assertEquals(1, ac.size());
        // Only the cheaper of the two paths, 1 + 2 = 3, is kept.
        assertEquals(3.0, ac.stream().findFirst().get().cost);
        // A pair with no path gets no entry at all, not an empty one.
        assertNull(shortest.get(g.find("A"), g.find("E")));
    }

    @Test
    void iterationOrders() {
        Graph<String> g = sample();
        // With the first flag false the order is A, B, C, D. With it true the order is A, C, D, B:
        // C, reached last from A, is followed on to D before B is taken, as a stack would order
        // them.
        assertEquals(List.of("A", "B", "C", "D"), payloads(g.stream("A", false, false)));
        assertEquals(List.of("A", "C", "D", "B"), payloads(g.stream("A", true, false)));
        // The last flag appends the nodes not reachable from A, here E.
        assertEquals(List.of("A", "C", "D", "B", "E"), payloads(g.stream("A", true, true)));
        // Five edges are reachable from A: A->B, A->C, B->C and both directions of C-D.
        assertEquals(5, g.edgeStream("A").count());
        // The undirected C-D edge goes both ways, so C->D->C counts as a cycle.
        assertTrue(g.hasCycleFrom(g.find("C")));
        assertFalse(g.hasCycleFrom(g.find("E")));

        // two ways to the same node make no cycle; an edge back to the start does
        Graph<String> diamond = new Graph<>();
        diamond.add("A", "B", "C", "D");
        diamond.addEdge("A", "B", 1);
        diamond.addEdge("A", "C", 1);
        diamond.addEdge("B", "D", 1);
        diamond.addEdge("C", "D", 1);
        assertFalse(diamond.hasCycleFrom(diamond.find("A")));
        diamond.addEdge("D", "A", 1);
        assertTrue(diamond.hasCycleFrom(diamond.find("A")));

        Graph<String> empty = new Graph<>();
        // An empty graph yields nothing rather than failing.
        assertEquals(0, empty.stream().count());
        assertFalse(empty.iterator().hasNext());
    }

    @Test
    void traversalWithStateObjectVisitsEachReachableNodeOnce() {
        Graph<String> g = sample();
        // Each node counts 1 plus what its children return, and a null result from
        // continueTraversal is taken as 0. The expected total of 4, the nodes A to D reachable
        // from A, shows that C is counted once although both A and B lead to it.
        Function<TraversalStateInterface<String, Integer>, Integer> count = state -> state.forEachChild(1,
                (sum, child) -> {
                    Integer below = state.continueTraversal(child);
                    return sum + (below == null ? 0 : below);
                });
        assertEquals(4, g.startTraversal("A", count, true));
    }
}
