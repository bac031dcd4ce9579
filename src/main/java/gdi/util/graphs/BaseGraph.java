/*
 * Keeps a directed, weighted graph whose nodes carry payloads, and offers traversal, path search,
 * cycle checks and a force-directed layout over it. Nodes live in one list and edges in another;
 * each GraphEdge is also linked into its start node's outgoing list and its end node's incoming
 * set, and addEdge keeps all three in step. Payloads are mapped to nodes by find, a linear scan
 * that every value-based overload goes through. The node spliterator, the edge spliterator and
 * path gathering reset and set visited flags stored on the graph's own nodes and edges, so they
 * share that state, while GraphIterator keeps its own set. For layout, calculateNodePosition
 * computes a force per node from the current positions and then calls updateByForceAndRecenter to
 * move and recenter all nodes.
 */
package gdi.util.graphs;

import gdi.util.Pair;
import gdi.util.graphics.Color;
import gdi.util.math.Vec2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Spliterator;
import java.util.Stack;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * The Graph consists on Nodes in which each node points to a list of edges
 * (outgoing edges).
 * 
 * @param <T>  type of the payloud carried by the nodes
 * @param <NT> a type to represent graph nodes
 */
abstract class BaseGraph<
  T,
  NT extends Node<T>
  >
  implements
  Iterable<NT> {
  
  static class ForceSettings {
    boolean renderForces = false;
    /**
     * Upper bound on the length of a node's force after averaging; calculateNodePosition clamps to
     * it, and together with forceScale the largest step per update is 10 × 0.002 = 0.02 in unit
     * coordinates.
     */
    final double maxForce = 10.0;
    
    public boolean isRenderForces() {
      return renderForces;
    }
    
    public void setRenderForces(
      boolean renderForces
    ) {
      this.renderForces = renderForces;
    }
    
    /**
     * Factor from force to position change in updateByForceAndRecenter; positions are in unit
     * coordinates, so at a width of 800 the largest step of 0.02 moves a node 16 pixels.
     */
    double forceScale = 0.002;
    
    public double getForceScale() {
      return forceScale;
    }
    
    /**
     * Evaluated once at construction from the initial forceScale: (int) (0.5 / 0.002) = 250.
     * forceScale must be declared above this line, as Java rejects a field initializer that reads
     * a later field by its simple name, and changing forceScale afterwards does not update this
     * count.
     */
    final int iterations = (int) (0.5 / forceScale);
    
    public int getIterations() {
      return iterations;
    }
    
    /**
     * PotentiellerKraft zwischen den Knoten, die eine Verbindung haben.
     * Skalierungsgrad dieser Kraft
     */
    double edgeForceWeight = 0.008;
    
    public double getEdgeForceWeight() {
      return edgeForceWeight;
    }
    
    /**
     * PotentiellerKraft zwischen allen Knoten.
     * Skalierungsgrad dieser Kraft
     */
    double nodeForceWeight = 20000;
    
    public double getNodeForceWeight() {
      return nodeForceWeight;
    }
    
    /**
     * PotentiellerKraft zwischen den Knoten und dem Rand.
     * Skalierungsgrad dieser Kraft
     */
    double windowForceWeight = 0.000001;
    
    public double getWindowForceWeight() {
      return windowForceWeight;
    }
    
  }
  
  /**
   * Directed edge bound to the enclosing graph instance; its visited flag is reset by the edge
   * spliterator and by gatherAllPathsFrom, and read while gathering paths.
   */
  class GraphEdge
    implements
    Edge<T>
  {
    
    final GraphNode start;
    final GraphNode end;
    final double weight;
    private boolean visited;
    
    GraphEdge(
      GraphNode start,
      GraphNode end,
      double weight
    ) {
      super();
      this.start = start;
      this.end = end;
      this.weight = weight;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public NT getStart() {
      // The cast is unchecked because NT is erased; it relies on every node of this graph having
      // been made by createNode as an NT.
      return (NT) start;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public NT getEnd() {
      return (NT) end;
    }
    
    @Override
    public String toString() {
      String s = start + " -> " + end;
      
      // The overloads without a weight use 1.0, so only other weights are printed, e.g. "a -> b
      // [2.5]".
      if (weight != 1.0) {
        s += " [" + weight + "]";
      }
      
      return s;
    }
    
    @Override
    public double getWeight() {
      return this.weight;
    }
    
    @Override
    public boolean equals(
      Object obj
    ) {
      // Two edges match when their endpoints are equal nodes, which GraphNode.equals decides by
      // payload, and their weights differ by less than 1e-7.
      if (obj instanceof Edge) {
        @SuppressWarnings("unchecked")
        Edge<T> e = (Edge<T>) obj;
        return start.equals(e.getStart()) && end.equals(e.getEnd()) &&
          Math.abs(getWeight() - e.getWeight()) < 0.0000001;
      } else {
        return super.equals(obj);
      }
    }
  }
  
  /**
   * Node holding a payload, its adjacency, a layout position and force, and a visited flag used by
   * the spliterators and by path gathering.
   */
  class GraphNode
    implements
    Node<T>
  {
    /**
     * Outgoing edges stay in insertion order, which fixes the order in which the iterator and the
     * node spliterator enqueue them; nothing prevents parallel edges between the same pair.
     */
    final List<Edge<T>> outgoingEdges = new LinkedList<>(); // A linked-list, we
    // don't know how many
    // edges are leaving a
    // Node
    final Set<Edge<T>> incomingEdges = new HashSet<>(); // A hash set, we
    // don't know how many
    // edges are
    // incoming for a Node
    
    final T payload;
    
    // Variables for simulation
    Vec2D pos;
    /**
     * Set by calculateNodePosition and applied to pos by updateByForceAndRecenter; zero until the
     * first calculation.
     */
    Vec2D force;
    private boolean visited;
    
    protected GraphNode(
      T payload
    ) {
      super();
      this.payload = payload;
      
      this.visited = false;
      // x comes from the graph's Random, seeded with 1024 so placement repeats for the same
      // insertion order, and y from the static nextNodeY shared by every graph: the fifth node
      // created in the process gets y = 0.2.
      this.pos = new Vec2D(rnd.nextDouble(), nextNodeY);
      nextNodeY += 0.05;
      
      this.force = Vec2D.Zero;
    }
    
    private Vec2D posOnScreen(
      double width,
      double height
    ) {
      // Maps unit coordinates to pixels, e.g. pos (0.5, 0.25) in an 800 × 600 area gives (400,
      // 150).
      return new Vec2D(pos.x*width, pos.y*height);
    }
    
    @Override
    public final T getPayload() {
      return payload;
    }
    
    @Override
    public final int getOutgoingDegree() {
      return outgoingEdges.size();
    }
    
    @Override
    public final int getIncomingDegree() {
      return incomingEdges.size();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public final boolean equals(
      Object obj
    ) {
      // Any Node is compared by payload, so two node objects with equal payloads are equal; only
      // getPayload is called through the unchecked cast. A bare payload object is also accepted
      // and compared with the payload's own equals.
      if (obj instanceof Node) {
        NT n = (NT) obj;
        if (payload == null) {
          return n.getPayload() == null;
        } else {
          return payload.equals(n.getPayload());
        }
      } else if (
        getPayload() == null
      ) {
        return obj == null;
      } else if (
        getPayload().getClass().isInstance(obj)
      ) {
        @SuppressWarnings("unchecked")
        T o = (T) obj;
        return o.equals(getPayload());
      } else {
        return super.equals(obj);
      }
    }
    
    @Override
    public final String toString() {
      if (payload != null) {
        return payload.toString();
      } else {
        return super.toString();
      }
    }
    
    /**
     * Radius used by the layout, which keeps a margin of twice this value from the window edges;
     * payloads without NodeSizeInterface get 25, giving a 50 pixel margin.
     */
    protected double getRadius() {
      if (payload instanceof NodeSizeInterface) {
        NodeSizeInterface nri = (NodeSizeInterface) payload;
        return nri.getRadius();
      }
      return 25.0;
    }
    
    @Override
    public final Iterator<Edge<T>> iterator() {
      return this.outgoingEdges.iterator();
    }
    
    @Override
    public final Set<Edge<T>> outgoingEdges() {
      // Returns a snapshot: a new HashSet built from the list, so insertion order is lost and
      // edges added later do not appear.
      return Collections.unmodifiableSet(new HashSet<>(outgoingEdges));
    }
    
    @Override
    public final Set<Edge<T>> incomingEdges() {
      // Unlike outgoingEdges, this wraps the live set, so incoming edges added later show up in
      // it.
      return Collections.unmodifiableSet(incomingEdges);
    }
    
    @Override
    public final void forEachOutgoing(
      Consumer<? super Edge<T>> action
    ) {
      for (Edge<T> e : outgoingEdges) { // Warum nicht einfach forEach auf der
        // Liste???
        action.accept(e);
      }
    }
    
    @Override
    public final void forEachIncoming(
      Consumer<? super Edge<T>> action
    ) {
      for (Edge<T> e : incomingEdges) { // Warum nicht einfach forEach auf der
        // Liste???
        action.accept(e);
      }
    }
    
    @Override
    public final void forEachEdge(
      Consumer<? super Edge<T>> action
    ) {
      // Outgoing edges come first, then incoming; a self-loop is therefore seen twice, and
      // calculateNodePosition relies on this to feel both directions of every edge.
      forEachOutgoing(action);
      forEachIncoming(action);
    }
    
    @Override
    public Set<Node<T>> childNodes() {
      // A node reached by several parallel edges appears once, since every edge to it holds the
      // same node object.
      Set<Node<T>> children = new HashSet<>();
      forEachOutgoing(edge -> {
        children.add(edge.getEnd());
      });
      return children;
    }
  }
  
  /**
   * Walks reachable nodes by keeping a queue of edges rather than nodes; visited nodes are
   * remembered in its own set, so it neither reads nor changes the flags on the graph's nodes.
   */
  private static class GraphIterator<
    T,
    NT extends Node<T>
    >
    implements
    Iterator<NT>
  {
    
    private BaseGraph<T, NT> graph;
    private BaseGraph<T, NT>.GraphNode now;
    private final LinkedList<Edge<T>> queue = new LinkedList<>();
    private final boolean depthFirst;
    private final boolean allComponents;
    private final Set<BaseGraph<T, NT>.GraphNode> visitedNodes;
    
    public GraphIterator(
      BaseGraph<T, NT> graph,
      NT start
    ) {
      // Breadth-first; allComponents is set exactly when no start is given, so the plain iterator
      // covers every node while an explicit start covers only what it reaches.
      this(
        graph,
        start,
        false,
        start == null && graph != null
      );
    }
    
    public GraphIterator(
      BaseGraph<T, NT> graph,
      NT start,
      boolean depthFirst,
      boolean allComponents
    ) {
      super();
      
      this.depthFirst = depthFirst;
      this.allComponents = allComponents;
      
      visitedNodes = new HashSet<>();
      
      if (start == null) {
        this.graph = graph;
        // With no start node the first node is the start; an empty graph has nothing to return.
        this.now = graph.nodes.isEmpty() ? null : (BaseGraph<T, NT>.GraphNode) graph.nodes.get(0);
      } else {
        this.graph = graph;
        if (start instanceof BaseGraph<?, ?>.GraphNode) {
          this.now = (BaseGraph<T, NT>.GraphNode) start;
        } else {
          // A node from another implementation is resolved by payload; if no node matches, now is
          // null and the iterator is empty.
          this.now = (BaseGraph<T, NT>.GraphNode) graph.find(start.getPayload());
        }
      }
    }
    
    @Override
    public boolean hasNext() {
      return this.now != null;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public NT next() {
      // Returns the current node and computes the next one ahead of time. Example on a -> b, a ->
      // c, b -> c from a: breadth-first yields a, b, c; depth-first pops the last queued edge, a
      // -> c, first and yields a, c, b. Once now is null, next returns null.
      BaseGraph<T, NT>.GraphNode value = this.now;
      
      if (this.now != null) {
        // Hier verwendet man LIFO für Tiefensuche und FIFO für Breitensuche
        visitedNodes.add(this.now);
        // The node is marked before its edges are queued; a node reached by several edges may sit
        // in the queue more than once, which the loop below filters out.
        queue.addAll(this.now.outgoingEdges);
        
        this.now = null;
        
        BaseGraph<T, NT>.GraphEdge edge;
        boolean visited;
        // Discards edges whose end was already returned, so each node is returned once even in
        // cycles.
        do {
          if (this.depthFirst) {
            edge = (BaseGraph<T, NT>.GraphEdge) queue.pollLast();
          } else {
            edge = (BaseGraph<T, NT>.GraphEdge) queue.pollFirst();
          }
          
          visited = edge != null ? visitedNodes.contains(edge.end) : false;
        } while ((edge != null) && visited);
        
        if (edge == null) {
          if (graph != null) {
            // When the queue is exhausted, the walk resumes at the first unvisited node in
            // insertion order, which begins a new component.
            if (this.allComponents) {
              for (Node<T> gg : graph.nodes) {
                BaseGraph<T, NT>.GraphNode g = (BaseGraph<T, NT>.GraphNode) gg;
                if (!visitedNodes.contains(g)) {
                  this.now = g;
                  break; // Find another unvisited
                }
              }
            }
          }
        } else {
          this.now = edge.end;
        }
      }
      
      return (NT) value;
    }
  }
  
  /**
   * Spliterator over nodes that follows the same edge queue as GraphIterator but marks
   * GraphNode.visited on the graph itself; a new spliterator clears every node's mark, and
   * split-off ones share the marks without clearing.
   */
  private static class GraphSpliterator<
    T,
    NT extends Node<T>
    >
    implements
    Spliterator<NT>
  {
    
    private final boolean allComponents;
    private BaseGraph<T, NT> graph;
    private BaseGraph<T, NT>.GraphNode now;
    private final LinkedList<Edge<T>> queue = new LinkedList<>();
    private final boolean depthFirst;
    
    public GraphSpliterator(
      BaseGraph<T, NT> graph,
      NT start
    ) {
      // allComponents follows start == null here, so a stream without a start node covers every
      // node.
      this(
        graph,
        start,
        false,
        start == null
      );
    }
    
    public GraphSpliterator(
      BaseGraph<T, NT> graph,
      NT start,
      boolean depthFirst,
      boolean allComponents
    ) {
      this(
        graph,
        start,
        depthFirst,
        allComponents,
        true
      );
    }
    
    protected GraphSpliterator(
      BaseGraph<T, NT> graph,
      NT start,
      boolean depthFirst,
      boolean allComponents,
      boolean clear
    ) {
      super();
      
      this.depthFirst = depthFirst;
      
      this.graph = graph;
      this.allComponents = allComponents;
      if (start == null) {
        // An empty graph leaves now null, and the first tryAdvance returns false.
        this.now = graph.nodes.isEmpty() ? null : (BaseGraph<T, NT>.GraphNode) graph.nodes.get(0);
      } else if (start instanceof BaseGraph<?, ?>.GraphNode) {
        this.now = (BaseGraph<T, NT>.GraphNode) start;
      } else {
        this.now = (BaseGraph<T, NT>.GraphNode) graph.find(start.getPayload());
      }
      
      // Clearing touches every node of the graph, so starting one node or edge spliterator resets
      // the marks of any other walk over the same graph that is still in progress.
      if (clear) {
        for (Node<T> gg : graph.nodes) {
          BaseGraph<T, NT>.GraphNode g = (BaseGraph<T, NT>.GraphNode) gg;
          g.visited = false;
        }
      }
    }
    
    /**
     * Despite the name it removes edges from the queue: it polls until an edge leads to an
     * unmarked node and returns that node; otherwise, with allComponents, the first unmarked node
     * in insertion order, else null.
     */
    protected BaseGraph<T, NT>.GraphNode peekNext() {
      BaseGraph<T, NT>.GraphEdge edge;
      do {
        if (this.depthFirst) {
          edge = (BaseGraph<T, NT>.GraphEdge) queue.pollLast();
        } else {
          edge = (BaseGraph<T, NT>.GraphEdge) queue.pollFirst();
        }
      } while ((edge != null) && edge.end.visited);
      
      if (edge == null) {
        if (this.allComponents) {
          for (Node<T> gg : graph.nodes) {
            BaseGraph<T, NT>.GraphNode g = (BaseGraph<T, NT>.GraphNode) gg;
            if (!g.visited) {
              return g;
            }
          }
        }
      } else {
        return edge.end;
      }
      return null;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public boolean tryAdvance(
      Consumer<? super NT> action
    ) {
      // The current node may have been marked since it was chosen, for example by a spliterator
      // split from this one; then the action is skipped for this call, but the walk still moves on
      // and the result is true.
      if (this.now != null) {
        if (!this.now.visited) {
          action.accept((NT) this.now);
          // Marking before queuing the edges makes peekNext drop any edge that leads back here.
          this.now.visited = true;
          
          queue.addAll(this.now.outgoingEdges);
        }
        
        this.now = peekNext();
        
        return true;
      } else {
        return false;
      }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Spliterator<NT> trySplit() {
      // Hands the next node to a new spliterator that shares the marks; peekNext has already
      // removed it from this one's queue. A null result makes the new spliterator start at the
      // graph's first node.
      BaseGraph<T, NT>.GraphNode next = peekNext();
      return new GraphSpliterator<>(
        graph,
        (NT) next,
        depthFirst,
        allComponents,
        false
      );
    }
    
    @Override
    public long estimateSize() {
      // Long.MAX_VALUE is the Spliterator convention for an unknown size.
      return Long.MAX_VALUE;
    }
    
    @Override
    public int characteristics() {
      // Neither ORDERED nor SIZED is reported.
      return IMMUTABLE;
    }
    
  }
  
  /**
   * Spliterator over edges: an edge is reported each time it leaves the queue, and a node's
   * outgoing edges are queued once, when the node is first marked, so each edge reachable from the
   * start is reported exactly once even across cycles.
   */
  private static class GraphEdgeSpliterator<
    T,
    NT extends Node<T>
    >
    implements
    Spliterator<Edge<T>>
  {
    
    private final boolean allComponents;
    private BaseGraph<T, NT> graph;
    private final LinkedList<Edge<T>> queue = new LinkedList<>();
    private final boolean depthFirst;
    
    public GraphEdgeSpliterator(
      BaseGraph<T, NT> graph,
      NT start
    ) {
      this(
        graph,
        start,
        false,
        start == null
      );
    }
    
    public GraphEdgeSpliterator(
      BaseGraph<T, NT> graph,
      NT start,
      boolean depthFirst,
      boolean allComponents
    ) {
      this(
        graph,
        start,
        depthFirst,
        allComponents,
        true
      );
    }
    
    protected GraphEdgeSpliterator(
      BaseGraph<T, NT> graph,
      NT start,
      boolean depthFirst,
      boolean allComponents,
      boolean clear
    ) {
      super();
      
      this.depthFirst = depthFirst;
      
      this.graph = graph;
      this.allComponents = allComponents;
      BaseGraph<T, NT>.GraphNode now = null;
      if (start == null) {
        // Without a start node the walk begins at the first node that has outgoing edges; e.g.
        // with nodes a (no edges) and b -> c it starts at b. If no node has edges, now ends as the
        // last node and nothing is queued.
        for (int i = 0; i < graph.nodes.size(); i++) {
          now = (BaseGraph<T, NT>.GraphNode) graph.nodes.get(i);
          if (now.getOutgoingDegree() > 0) {
            break;
          }
        }
      } else if (start instanceof BaseGraph<?, ?>.GraphNode) {
        now = (BaseGraph<T, NT>.GraphNode) start;
      } else {
        now = (BaseGraph<T, NT>.GraphNode) graph.find(start.getPayload());
      }
      
      // Clears the node marks and also the edge marks that gatherAllPaths reads.
      if (clear) {
        for (Node<T> gg : graph.nodes) {
          BaseGraph<T, NT>.GraphNode g = (BaseGraph<T, NT>.GraphNode) gg;
          g.visited = false;
        }
        for (BaseGraph<T, NT>.GraphEdge e : graph.edges) {
          e.visited = false;
        }
      }
      if (now != null) {
        // outgoingEdges() returns a HashSet copy, so the order among one node's edges is the set's
        // iteration order, not the insertion order the node walkers use.
        queue.addAll(now.outgoingEdges());
        now.visited = true;
      }
    }
    
    /**
     * Queues the edges of every unmarked node that has any, not only the first such node, and
     * marks them all at once. With b -> c and c -> d both unreached, both edges are queued; when b
     * -> c is taken, c is already marked, so its edges are not queued a second time.
     */
    private void fillQueueIfEmpty() {
      if (this.allComponents && queue.size() == 0) {
        
        for (Node<T> gg : graph.nodes) {
          BaseGraph<T, NT>.GraphNode g = (BaseGraph<T, NT>.GraphNode) gg;
          if (!g.visited && g.getOutgoingDegree() > 0) {
            queue.addAll(g.outgoingEdges());
            g.visited = true;
          }
        }
        
      }
    }
    
    /**
     * Unlike the node spliterator's peekNext, this leaves the queue unchanged.
     */
    protected BaseGraph<T, NT>.GraphEdge peekNext() {
      if (queue.size() == 0) {
        return null;
      }
      if (this.depthFirst) {
        return (BaseGraph<T, NT>.GraphEdge) queue.peekLast();
      } else {
        return (BaseGraph<T, NT>.GraphEdge) queue.peekFirst();
      }
    }
    
    @Override
    public boolean tryAdvance(
      Consumer<? super Edge<T>> action
    ) {
      // Refill first so that, with allComponents, an empty queue moves on to other components
      // instead of ending the walk.
      fillQueueIfEmpty();
      if (queue.size() == 0) {
        return false;
      }
      
      BaseGraph<T, NT>.GraphEdge edge;
      if (this.depthFirst) {
        edge = (BaseGraph<T, NT>.GraphEdge) queue.pollLast();
      } else {
        edge = (BaseGraph<T, NT>.GraphEdge) queue.pollFirst();
      }
      // An edge into an already marked node is still reported but queues nothing, which is how
      // cycles end.
      if (!edge.end.visited) {
        edge.end.visited = true;
        
        queue.addAll(edge.end.outgoingEdges());
      }
      
      fillQueueIfEmpty();
      
      action.accept(edge);
      
      return true;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Spliterator<Edge<T>> trySplit() {
      // The new spliterator starts at the end of the next edge, which stays in this queue, and
      // shares marks; its constructor marks that node, so when this spliterator later takes the
      // edge it does not queue that node's edges again.
      BaseGraph<T, NT>.GraphEdge next = peekNext();
      return new GraphEdgeSpliterator<>(
        graph,
        (NT) next.end,
        depthFirst,
        allComponents,
        false
      );
    }
    
    @Override
    public long estimateSize() {
      return Long.MAX_VALUE;
    }
    
    @Override
    public int characteristics() {
      return IMMUTABLE;
    }
    
  }
  
  /**
   * Static, so it is shared by all graphs and never reset; each node ever created adds 0.05, and
   * recentering later pulls positions back around 0.5.
   */
  private static double nextNodeY = 0;
  
  /**
   * When false, add returns the existing node for a payload already stored as the same object.
   */
  private final boolean allowDuplicates;
  
  private final Random rnd;
  
  /**
   * Nodes in the public API are represented by {@link Node}. The
   * implementation of this Node interface is part of this implementation class.
   * 
   * All nodes in a graph are remembered in this list.
   */
  private final List<Node<T>> nodes;
  /**
   * The edges between the nodes respectively between the pairs of payloads are
   * stored in this list
   */
  private final List<GraphEdge> edges;
  
  /**
   * Initializes an empty graph
   * 
   * @param allowDuplicates iff a value can be added twice to this graph
   */
  BaseGraph(
    boolean allowDuplicates
  ) {
    this.rnd = new Random(1024);
    this.nodes = new ArrayList<>();
    this.edges = new ArrayList<>();
    this.allowDuplicates = allowDuplicates;
  }
  
  /**
   * Empties only this graph's lists; nextNodeY keeps counting.
   */
  protected void clear() {
    this.nodes.clear();
    this.edges.clear();
  }
  
  public boolean contains(
    T value
  ) {
    return find(value) != null;
  }
  
  /**
   * Linear scan in insertion order; the first node whose payload is the same object or equals the
   * value wins, so with duplicates the earliest equal node is found. A null value finds nothing,
   * as add never stores a null payload.
   */
  @SuppressWarnings("unchecked")
  public final NT find(
    T value
  ) {
    for (Node<T> ggn : this.nodes) {
      @SuppressWarnings("unchecked") // We know that the elements must be of type
      // GraphNode
      GraphNode gn = (GraphNode) ggn;
      if (gn.payload == value || gn.payload.equals(value)) {
        return (NT) gn;
      }
    }
    
    return null;
  }
  
  @SuppressWarnings("unchecked")
  protected NT add(
    T value
  ) {
    if (value == null) {
      throw new NullPointerException("A Node must carry a payloud");
    }
    
    if (!allowDuplicates) {
      for (Node<T> gg : this.nodes) {
        @SuppressWarnings("unchecked") // we know the nodes are of type GraphNode
        GraphNode g = (GraphNode) gg;
        // Duplicates are detected by identity, not equals: with allowDuplicates false, adding new
        // String("x") twice makes two nodes, while find returns the first for either.
        if (g.payload == value) {
          // Return the existing node
          return (NT) g;
        }
      }
    }
    
    NT g = createNode(value);
    
    this.nodes.add(g);
    
    return g;
  }
  
  /**
   * Each value goes through add, so the duplicate rule applies per value; the returned set holds
   * each resulting node object once.
   */
  protected Set<Node<T>> add(
    T... values
  ) {
    Set<Node<T>> nodes = new HashSet<>();
    for (T value : values) {
      nodes.add(add(value));
    }
    return nodes;
  }
  
  /**
   * Hook for subclasses; every cast to GraphNode in this class assumes the node it returns is a
   * GraphNode of this graph.
   */
  protected NT createNode(
    T value
  ) {
    @SuppressWarnings("unchecked")
    NT g = (NT) new GraphNode(value);
    return g;
  }
  
  /**
   * Adds two directed edges; this overload adds end -> start first, which only changes their order
   * in the graph's edge list.
   */
  protected void addUndirectedEdge(
    T startValue,
    T endValue,
    double weight
  ) {
    addEdge(
      endValue,
      startValue,
      weight
    );
    addEdge(
      startValue,
      endValue,
      weight
    );
  }
  
  protected void addUndirectedEdge(
    T startValue,
    T endValue,
    double weight,
    boolean create
  ) {
    // With create set, the first call creates any missing node, so the second finds both.
    addEdge(
      startValue,
      endValue,
      weight,
      create
    );
    addEdge(
      endValue,
      startValue,
      weight,
      create
    );
  }
  
  protected void addUndirectedEdge(
    NT startNode,
    NT endNode,
    double weight
  ) {
    addEdge(
      startNode,
      endNode,
      weight
    );
    addEdge(
      endNode,
      startNode,
      weight
    );
  }
  
  /**
   * create is false, so an unknown payload throws InvalidValueException instead of adding a node.
   */
  protected Edge<T> addEdge(
    T startValue,
    T endValue,
    double weight
  ) {
    
    return addEdge(
      startValue,
      endValue,
      weight,
      false
    );
  }
  
  protected Edge<T> addEdge(
    T startValue,
    T endValue,
    double weight,
    boolean create
  ) {
    
    // Both endpoints are resolved by find, which matches by equals. Example: in an empty graph
    // addEdge("a", "b", 2.0, true) adds node a, then node b, then the edge a -> b with weight 2.0.
    GraphNode start = (GraphNode) find(startValue);
    if (start == null) {
      if (!create) {
        throw new InvalidValueException(
          "No Node for start Value '" + startValue + "' found"
        );
      }
      
      start = (GraphNode) add(startValue);
    }
    
    GraphNode end = (GraphNode) find(endValue);
    if (end == null) {
      if (!create) {
        throw new InvalidValueException(
          "No Node for end Value '" + endValue + "' found"
        );
      }
      
      end = (GraphNode) add(endValue);
    }
    
    return addEdge(
      start,
      end,
      weight
    );
  }
  
  private Edge<T> addEdge(
    GraphNode start,
    GraphNode end,
    double weight
  ) {
    // contains calls the argument's equals, which for a GraphNode compares payloads, so any node
    // whose payload equals a stored one passes.
    if (!this.nodes.contains(start)) {
      throw new InvalidValueException(
        "The Node '" + start + "' does not belong to this Graph!"
      );
    }
    if (!this.nodes.contains(end)) {
      throw new InvalidValueException(
        "The Node '" + end + "' does not belong to this Graph!"
      );
    }
    
    GraphEdge e = new GraphEdge(
      start,
      end,
      weight
    );
    // The edge is linked into the graph list, the start's outgoing list and the end's incoming
    // set; traversal, forEachEdge and layout each read a different one of these. No check for an
    // existing equal edge is made, so repeated calls add parallel edges.
    this.edges.add(e);
    start.outgoingEdges.add(e);
    end.incomingEdges.add(e);
    
    return e;
  }
  
  protected Edge<T> addEdge(
    NT startNode,
    NT endNode,
    double weight
  ) {
    // Nodes of another implementation are matched by payload, without creating missing ones.
    if (
      startNode instanceof BaseGraph<?, ?>.GraphNode && endNode instanceof BaseGraph<?, ?>.GraphNode
    ) {
      return addEdge(
        (GraphNode) startNode,
        (GraphNode) endNode,
        weight
      );
    } else {
      return addEdge(
        startNode.getPayload(),
        endNode.getPayload(),
        weight
      );
    }
  }
  
  protected void addUndirectedEdge(
    T startValue,
    T endValue
  ) {
    addUndirectedEdge(
      startValue,
      endValue,
      1.0
    );
  }
  
  protected void addUndirectedEdge(
    T startValue,
    T endValue,
    boolean create
  ) {
    addUndirectedEdge(
      startValue,
      endValue,
      1.0,
      create
    );
  }
  
  protected void addUndirectedEdge(
    NT startNode,
    NT endNode
  ) {
    addUndirectedEdge(
      startNode,
      endNode,
      1.0
    );
  }
  
  protected Edge<T> addEdge(
    T startValue,
    T endValue
  ) {
    return addEdge(
      startValue,
      endValue,
      1.0
    );
  }
  
  protected Edge<T> addEdge(
    T startValue,
    T endValue,
    boolean create
  ) {
    return addEdge(
      startValue,
      endValue,
      1.0,
      create
    );
  }
  
  protected Edge<T> addEdge(
    NT startNode,
    NT endNode
  ) {
    return addEdge(
      startNode,
      endNode,
      1.0
    );
  }
  
  @Override
  public Spliterator<NT> spliterator() {
    // Passes allComponents false, so it covers only nodes reachable from the first node, unlike
    // stream() and iterator().
    return spliterator(
      null
    );
  }
  
  protected Spliterator<NT> spliterator(
    NT start
  ) {
    return spliterator(
      start,
      false,
      false
    );
  }
  
  protected Spliterator<NT> spliterator(
    NT start,
    boolean depthFirst,
    boolean allComponents
  ) {
    return new GraphSpliterator<>(
      this,
      start,
      depthFirst,
      allComponents
    );
  }
  
  public Stream<NT> stream() {
    // The (NT) cast picks the node overload over stream(T, ...), and allComponents true makes the
    // stream cover every node, breadth-first per component.
    return stream(
      (NT) null,
      false,
      true
    );
  }
  
  protected Stream<NT> stream(
    NT start
  ) {
    return stream(
      start,
      false,
      false
    );
  }
  
  protected Stream<NT> stream(
    NT start,
    boolean depthFirst,
    boolean allComponents
  ) {
    // false requests a sequential stream.
    return StreamSupport.stream(
      spliterator(
        start,
        depthFirst,
        allComponents
      ),
      false
    );
  }
  
  protected Stream<NT> stream(
    T startValue
  ) {
    return stream(
      startValue,
      false,
      false
    );
  }
  
  protected Stream<NT> stream(
    T startValue,
    boolean depthFirst,
    boolean allComponents
  ) {
    // An unknown value makes start null, and the walk then begins at the graph's first node
    // instead of being empty.
    NT start = find(startValue);
    return stream(
      start,
      depthFirst,
      allComponents
    );
  }
  
  /**
   * Covers every edge once, component by component.
   */
  public Stream<Edge<T>> edgeStream() {
    return edgeStream(
      (NT) null,
      false,
      true
    );
  }
  
  protected Stream<Edge<T>> edgeStream(
    NT start
  ) {
    return edgeStream(
      start,
      false,
      false
    );
  }
  
  protected Stream<Edge<T>> edgeStream(
    NT start,
    boolean depthFirst,
    boolean allComponents
  ) {
    GraphEdgeSpliterator<T, NT> s = new GraphEdgeSpliterator<>(
      this,
      start,
      depthFirst,
      allComponents
    );
    return StreamSupport.stream(
      s,
      false
    );
  }
  
  protected Stream<Edge<T>> edgeStream(
    T startValue
  ) {
    return edgeStream(
      startValue,
      false,
      false
    );
  }
  
  protected Stream<Edge<T>> edgeStream(
    T startValue,
    boolean depthFirst,
    boolean allComponents
  ) {
    // As with stream, an unknown value makes start null, so the walk begins at the first node that
    // has outgoing edges.
    NT start = find(startValue);
    return edgeStream(
      start,
      depthFirst,
      allComponents
    );
  }
  
  @Override
  public Iterator<NT> iterator() {
    // The two-argument GraphIterator sets allComponents because start is null, so a for-each loop
    // over the graph sees every node.
    return new GraphIterator<>(
      this,
      null
    );
  }
  
  protected Iterator<NT> iterator(
    NT start
  ) {
    return iterator(
      start,
      false,
      false
    );
  }
  
  protected Iterator<NT> iterator(
    NT start,
    boolean depthFirst,
    boolean allComponents
  ) {
    return new GraphIterator<>(
      this,
      start,
      depthFirst,
      allComponents
    );
  }
  
  protected Iterator<NT> iterator(
    T startValue,
    boolean depthFirst,
    boolean allComponents
  ) {
    // An unknown value gives a null start, so the iterator begins at the first node.
    NT start = find(startValue);
    return iterator(
      start,
      depthFirst,
      allComponents
    );
  }
  
  protected Iterator<NT> iterator(
    T startValue
  ) {
    return iterator(
      startValue,
      false,
      false
    );
  }
  
  protected void forEachNode(
    NT start,
    Consumer<? super NT> action
  ) {
    // Visits only nodes reachable from start, breadth-first.
    forEachNode(
      start,
      false,
      false,
      action
    );
  }
  
  protected void forEachNode(
    NT start,
    boolean depthFirst,
    boolean allComponents,
    Consumer<? super NT> action
  ) {
    Iterator<NT> iter = iterator(
      start,
      depthFirst,
      allComponents
    );
    while (iter.hasNext()) {
      NT t = iter.next();
      action.accept(t);
    }
  }
  
  public void forEachNode(
    Consumer<? super NT> action
  ) {
    // Plain insertion order over every node, with no traversal and no marks.
    for (Node<T> n : nodes) {
      @SuppressWarnings("unchecked")
      NT node = (NT) n;
      action.accept(node);
    }
  }
  
  public void forEachEdge(
    Consumer<? super Edge<T>> action
  ) {
    // Insertion order of the graph's edge list; an undirected edge appears as its two directed
    // edges.
    for (Edge<T> e : edges) {
      action.accept(e);
    }
  }
  
  /**
   * Berechnen der Zielpositionen der einzelnen Knoten in Richtung Force
   *
   */
  void calculateNodePosition(
    double width,
    double height,
    boolean update,
    ForceSettings settings
  ) {
    // Every force is computed from the current positions before any node moves, since positions
    // change only in updateByForceAndRecenter afterwards, so the order of nodes does not matter. A
    // node's force sums a pull along each edge, a push from every other node and a push back from
    // window edges, is divided by its degree plus the node count and is capped at maxForce.
    for (Node<T> gn : nodes) {
      GraphNode me = (GraphNode) gn;
      
      me.force = Vec2D.Zero;
      
      me.forEachEdge(edge -> {
        GraphEdge e = (GraphEdge) edge;
        
        // d points from this node to the other end: for an outgoing edge it is end minus start;
        // for an incoming one the sign is flipped, giving start minus end.
        Vec2D d = e.end.posOnScreen(
          width,
          height
        ).sub(
          e.start.posOnScreen(
            width,
            height
          )
        ).mul(e.end.equals(me) ? -1. : 1.);
        
        // Length times weight along the unit vector equals d times edgeForceWeight, a pull linear
        // in distance: an edge 200 pixels long gives 200 × 0.008 = 1.6.
        double k = d.length() * settings.edgeForceWeight;
        me.force = me.force.add(d.toUnitLength().mul(k));
        
      });
      
      // Wirkung durch andere Knoten
      for (Node<T> gnn : nodes) {
        GraphNode other = (GraphNode) gnn;
        if (other == me) {
          continue;
        }
        
        // p points away from the other node, and the push falls with the square of the distance:
        // at 100 pixels it is 20000 / 100² = 2.0, at 10 pixels 200, which the cap below reduces.
        Vec2D p = me
          .posOnScreen(
            width,
            height
          )
          .sub(
            other.posOnScreen(
              width,
              height
            )
          );
        me.force = me.force.add(
          p.toUnitLength().mul(
            settings.nodeForceWeight / Math.pow(
              p.length(),
              2.
            )
          )
        );
      }
      
      // Is me out of bounds?
      {
        Vec2D p = me.posOnScreen(
          width,
          height
        );
        // The margin is twice the radius. The eighth power is even, so the magnitude is positive
        // whichever side overshoots and the sign of the factor sets the direction. With defaults
        // the factor is 10 × 20000 × 0.000001 = 0.2: a node at y = 45 with radius 25 overshoots by
        // 5 and gets 0.2 × 5⁸ = 78125 toward larger y, far beyond the cap.
        if (p.y - 2*me.getRadius() < 0) {
          me.force = me.force.add(
            Vec2D.YAxis.mul(
              10*settings.nodeForceWeight * settings.windowForceWeight * Math.pow(
                p.y - 2*me.getRadius(),
                8.0
              )
            )
          );
        }
        if (p.y + 2*me.getRadius() > height) {
          me.force = me.force.add(
            Vec2D.YAxis.mul(
              -10*settings.nodeForceWeight * settings.windowForceWeight * Math.pow(
                (p.y + 2*me.getRadius()) - height,
                8.0
              )
            )
          );
        }
        
        if (p.x - 2*me.getRadius() < 0.) {
          me.force = me.force.add(
            Vec2D.XAxis.mul(
              10*settings.nodeForceWeight * settings.windowForceWeight * Math.pow(
                p.x - 2*me.getRadius(),
                8.
              )
            )
          );
        }
        if (p.x + 2*me.getRadius() > width) {
          me.force = me.force.add(
            Vec2D.XAxis.mul(
              -10*settings.nodeForceWeight * settings.windowForceWeight * Math.pow(
                (p.x + 2*me.getRadius()) - width,
                8.
              )
            )
          );
        }
      }
      
      // Averages by in-degree + out-degree + node count: a node with two edges in a graph of ten
      // nodes has its force divided by 12.
      me.force = me.force.mul(
        1. / (me.getIncomingDegree() + me.getOutgoingDegree() + nodes.size())
      );
      
      // Clamps the length to maxForce while keeping the direction: a length of 25 becomes 10, a
      // length of 4 stays 4.
      double l = me.force.length() / (settings.maxForce);
      if (l > 1.0) {
        l = 1.0;
      } else if (l < 0.0) {
        l = 0.0;
      }
      me.force = me.force.toUnitLength().mul(l * settings.maxForce);
    }
    
    // With update false, forces are still computed and nodes are recentered but not moved.
    updateByForceAndRecenter(
      update,
      settings
    );
  }
  
  /**
   * Moves each node by force × forceScale, replaces NaN coordinates with 0, then shifts all nodes
   * so the centre of their bounding box sits at (0.5, 0.5).
   */
  void updateByForceAndRecenter(
    boolean update,
    ForceSettings settings
  ) {
    Vec2D min = null;
    Vec2D max = null;
    
    for (Node<T> gn : nodes) {
      GraphNode n = (GraphNode) gn;
      // Forces of length 1e-3 or less are ignored.
      if (n.force.length() > 1.0E-3 && update) {
        n.pos = n.pos.add(n.force.mul(settings.forceScale));
      }
      // Resetting NaN here keeps a NaN from entering the bounding box and, through the offset,
      // every node's position.
      if (Double.isNaN(n.pos.y)) {
        n.pos = new Vec2D(
          n.pos.x,
          0.0
        );
      }
      if (Double.isNaN(n.pos.x)) {
        n.pos = new Vec2D(
          0.0,
          n.pos.y
        );
      }
      
      if (min == null) {
        min = n.pos;
      } else {
        if (n.pos.x < min.x) {
          min = new Vec2D(
            n.pos.x,
            min.y
          );
        }
        if (n.pos.y < min.y) {
          min = new Vec2D(
            min.x,
            n.pos.y
          );
        }
      }
      
      if (max == null) {
        max = n.pos;
      } else {
        if (n.pos.x > max.x) {
          max = new Vec2D(
            n.pos.x,
            max.y
          );
        }
        if (n.pos.y > max.y) {
          max = new Vec2D(
            max.x,
            n.pos.y
          );
        }
      }
    }
    
    if (min != null && max != null) {
      // Example: a box from (0.1, 0.2) to (0.5, 0.6) gives offset (0.2, 0.1), moving it to span
      // (0.3, 0.3) to (0.7, 0.7). An empty graph leaves min and max null and nothing moves.
      Vec2D offset = new Vec2D(
        -min.x - (max.x - min.x) / 2. + 0.5,
        -min.y - (max.y - min.y) / 2. + 0.5
      );
      
      for (Node<T> gn : nodes) {
        GraphNode n = (GraphNode) gn;
        n.pos = n.pos.add(offset);
      }
    }
  }
  
  /**
   * Components are fractions between 0 and 1; the line and label colors are derived from this one
   * unless set.
   */
  private Color nodeColor = new Color(
    191 / 256.,
    64 / 256.,
    64 / 256.
  );
  /**
   * A null color means the matching getter derives one from the node color.
   */
  private Color lineColor = null;
  private Color nodeFillColor = Color.WHITE;
  private Color nodeLabelColor = null;
  private Color nodeLabelStrokeColor = null;
  private Color edgeLabelColor = null;
  
  public void setLineColor(
    Color col
  ) {
    this.lineColor = col;
  }
  
  public void setNodeColor(
    Color col
  ) {
    this.nodeColor = col;
  }
  
  public void setNodeFillColor(
    Color col
  ) {
    this.nodeFillColor = col;
  }
  
  public void setNodeLabelColor(
    Color col
  ) {
    this.nodeLabelColor = col;
  }
  
  public void setNodeLabelStrokeColor(
    Color col
  ) {
    this.nodeLabelStrokeColor = col;
  }
  
  public void setEdgeLabelColor(
    Color col
  ) {
    this.edgeLabelColor = col;
  }
  
  /**
   * The derived line color keeps the hue of nodeColor but sets saturation to 0.23 and brightness
   * to 1, a pale tint of it; components are scaled to 0..255 for java.awt.Color's HSB conversion,
   * and a new Color is built on each call.
   */
  public Color getLineColor() {
    if (lineColor == null) {
      float[] hsbvals = new float[3];
      
      hsbvals = java.awt.Color.RGBtoHSB(
        (int) (nodeColor.r * 255),
        (int) (nodeColor.g * 255),
        (int) (nodeColor.b * 255),
        hsbvals
      );
      
      hsbvals[2] = 1f;
      hsbvals[1] = .23f;
      int t = java.awt.Color.HSBtoRGB(
        hsbvals[0],
        hsbvals[1],
        hsbvals[2]
      );
      Color target = new Color(
        new java.awt.Color(t)
      );
      return target;
    } else {
      return lineColor;
    }
  }
  
  public Color getNodeColor() {
    return nodeColor;
  }
  
  public Color getNodeFillColor() {
    return nodeFillColor;
  }
  
  public Color getNodeLabelColor() {
    if (nodeLabelColor == null) {
      // Derived label color: the node color with saturation doubled and value raised by a factor
      // of 1.2.
      return nodeColor.hsv().multiplySaturation(2.0).hsv().multiplyValue(1.2);
    } else {
      return nodeLabelColor;
    }
  }
  
  public Color getNodeLabelStrokeColor() {
    if (nodeLabelStrokeColor == null) {
      // Derived stroke: a dark version of the label color, value times 0.2 and saturation doubled.
      return getNodeLabelColor().hsv().multiplyValue(0.2).hsv().multiplySaturation(2.0);
    } else {
      return nodeLabelStrokeColor;
    }
  }
  
  public Color getEdgeLabelColor() {
    if (edgeLabelColor == null) {
      // Picks white on a dark line (value below 0.5) and black otherwise, so edge labels contrast
      // with the line.
      if (getLineColor().hsv().v < 0.5) {
        return new Color(
          1.0,
          1.0,
          1.0
        );
      } else {
        return new Color(
          0.0,
          0.0,
          0.0
        );
      }
    } else {
      return edgeLabelColor;
    }
  }
  
  protected Dijkstra<T> dijkstraFrom(
    T startValue
  ) {
    NT start = find(startValue);
    // An unknown payload returns null rather than a Dijkstra.
    if (start == null) {
      return null;
    }
    return dijkstraFrom(start);
  }
  
  protected Dijkstra<T> dijkstraFrom(
    NT start
  ) {
    // The graph's own node list is passed, not a copy, and the graph goes through a raw cast.
    return new Dijkstra<>(
      nodes,
      start,
      (BaseGraph) this
    );
  }
  
  @SuppressWarnings("unchecked")
  private void gatherAllPaths(
    NT start,
    NT now,
    Path<T> path,
    Paths<T> paths
  ) {
    // Depth-first listing of every path from start that repeats no node: a node is marked while it
    // lies on the current path and unmarked on return, so it can appear on many paths but once per
    // path. Each non-empty path is recorded when its last node is entered; from a with a -> b, b
    // -> c, a -> c this records [a -> b], [a -> b, b -> c] and [a -> c], in set order.
    GraphNode gn = (GraphNode) now;
    if (gn.visited) {
      return;
    }
    gn.visited = true;
    // The empty path at the start is skipped, so a node without edges yields no paths.
    if (path.size() > 0) {
      paths.add(path);
    }
    for (Edge<T> e : now.outgoingEdges()) {
      GraphEdge ge = (GraphEdge) e;
      if (!ge.visited) {
        Path<T> nextPath = new Path<>(
          path,
          e
        );
        gatherAllPaths(
          start,
          (NT) e.getEnd(),
          nextPath,
          paths
        );
      }
    }
    // Unmarking on the way back lets other branches pass through this node.
    gn.visited = false;
  }
  
  protected Paths<T> gatherAllPathsFrom(
    NT start
  ) {
    // Marks left by spliterators or earlier runs are cleared first, since the recursion expects
    // every node and edge to start unmarked.
    for (GraphEdge e : edges) {
      e.visited = false;
    }
    for (Node<T> nn : nodes) {
      GraphNode n = (GraphNode) nn;
      n.visited = false;
    }
    
    Paths<T> paths = new Paths<>();
    gatherAllPaths(
      start,
      start,
      new Path<>(),
      paths
    );
    return paths;
  }
  
  @SuppressWarnings("unchecked")
  public PathMap<T> gatherAllPaths() {
    // Collects paths from every node in turn; each call to gatherAllPathsFrom clears all marks
    // again.
    PathMap<T> pathMap = new PathMap<>();
    for (Node<T> n : nodes) {
      Paths<T> paths = gatherAllPathsFrom((NT) n);
      paths.stream().forEach(p -> pathMap.add(p));
    }
    return pathMap;
  }
  
  @SuppressWarnings("unchecked")
  protected PathMap<T> gatherShortestPaths() {
    
    // Built on the full path listing, then reduced per key to its cheapest paths.
    PathMap<T> pathMap = gatherAllPaths();
    
    HashMap<Pair<Node<T>, Node<T>>, PathsForPair<T>> shortMap = new HashMap<>();
    for (Pair<Node<T>, Node<T>> key : pathMap.keySet()) {
      // The double cast through Pair<?, ?> only changes the static type of the key to NT; generics
      // are erased, so nothing is checked at run time.
      PathsForPair<T> shortestPaths = getShortestPaths(
        pathMap,
        (Pair<NT, NT>) (Pair<?, ?>) key
      );
      shortMap.put(
        key,
        shortestPaths
      );
    }
    return new PathMap<>(
      shortMap
    );
  }
  
  private PathsForPair<T> getShortestPaths(
    PathMap<T> pathMap,
    Pair<NT, NT> key
  ) {
    PathsForPair<T> paths = pathMap.get(
      key.getFirst(),
      key.getSecond()
    );
    
    PathsForPair<T> shortest = new PathsForPair<>(
      key.first,
      key.second
    );
    // Held in an array so the lambda can update it. Costs 3, 2, 2, 5 in that order keep 3, then
    // clear it for the first 2, add the second 2 as a tie and skip 5, leaving two paths of cost 2.
    double[] minCost = new double[] {
      Double.MAX_VALUE
    };
    paths.stream().forEach(path -> {
      // The tie test comes first, so a cost within 1e-7 of the minimum is kept without clearing
      // the others.
      if (Math.abs(path.cost - minCost[0]) < 0.0000001) {
        // Same cost as the current minimum, keep it as well
      } else if (path.cost < minCost[0]) {
        minCost[0] = path.cost;
        shortest.clear();
      } else {
        return; // Longer path, ignore...
      }
      shortest.add(path);
      
    });
    return shortest;
  }
  
  /**
   * Only the part reachable from start is examined. Example: with a -> b, a -> c, b -> c there is
   * no cycle, since c is reached twice but never while on the path; adding c -> a makes it return
   * true when c's edge reaches a on the path.
   */
  protected boolean hasCycleFrom(
    NT start
  ) {
    HashSet<Node<T>> visited = new HashSet<>();
    // the nodes on the way from start to the node on top of the stack
    HashSet<Node<T>> onPath = new HashSet<>();
    
    Stack<Node<T>> stack = new Stack<>();
    stack.push(start);
    
    // A node is expanded when it first comes to the top, and leaves the path when it is on top
    // again, after all that it reaches. Only an edge back to a node on the path closes a cycle;
    // a node reached again on another path does not.
    while (!stack.empty()) {
      Node<T> now = stack.peek();
      
      if (visited.contains(now)) {
        stack.pop();
        onPath.remove(now);
        continue;
      }
      
      visited.add(now);
      onPath.add(now);
      
      // An array lets the lambda record a closing edge; after all edges of this node are looked
      // at, the method returns at once if one closed a cycle.
      final boolean[] closes = { false };
      now.forEachOutgoing(edge -> {
        if (onPath.contains(edge.getEnd())) {
          closes[0] = true;
        } else if (!visited.contains(edge.getEnd())) {
          stack.push(edge.getEnd());
        }
      });
      if (closes[0]) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * State handed to the caller's function for one node. The function recurses by calling
   * continueTraversal, which builds a fresh Traversal for the child and applies the same function,
   * so recursion depth follows path length; the visited set is shared by every state of one
   * traversal.
   */
  private final class Traversal<R>
    implements
    TraversalStateInterface<T, R>
  {
    
    private final Function<TraversalStateInterface<T, R>, R> fkt;
    private final Set<Node<T>> visited;
    private final boolean avoidCycles;
    
    private final Node<T> currentNode;
    
    /**
     * Payloads of the successors, fixed when the state is created; nodes visited later by other
     * branches are not removed.
     */
    private final Set<T> children;
    
    private Traversal(
      Function<TraversalStateInterface<T, R>, R> fkt,
      Node<T> currentNode,
      Set<T> children,
      Set<Node<T>> visited,
      boolean avoidCycles
    ) {
      super();
      this.visited = visited;
      this.avoidCycles = avoidCycles;
      this.fkt = fkt;
      this.currentNode = currentNode;
      this.children = children;
    }
    
    @Override
    public R continueTraversal(
      Edge<T> edge
    ) {
      return continueTraversal(edge.getEnd());
    }
    
    @Override
    public R continueTraversal(
      T node
    ) {
      // Resolved through find; a payload not in the graph gives a null result.
      return continueTraversal(find(node));
    }
    
    @Override
    public R continueTraversal(
      Node<T> node
    ) {
      if (node == null) {
        return null;
      }
      
      // Without avoidCycles the visited set is filled but not consulted, so on a cycle only the
      // function itself can stop the recursion.
      if (isAvoidCycles() && visited.contains(node)) {
        return null;
      }
      visited.add(node);
      
      // With avoidCycles, children exclude nodes already visited anywhere in this traversal.
      Set<T> c = node
        .outgoingEdges()
        .stream()
        .filter(e -> !isAvoidCycles() || !visited.contains(e.getEnd()))
        .map(e -> e.getEnd().getPayload())
        .collect(Collectors.<T> toSet());
      Traversal<R> t = new Traversal<>(
        fkt,
        node,
        c,
        visited,
        isAvoidCycles()
      );
      return fkt.apply(t);
    }
    
    private R startTraversal(
      Node<T> node
    ) {
      // The start's children are not filtered, since the start is the only node visited so far.
      visited.add(node);
      
      Traversal<R> t = new Traversal<>(
        fkt,
        node,
        node.outgoingEdges().stream().map(e -> e.getEnd().getPayload()).collect(Collectors.<T> toSet()),
        visited,
        isAvoidCycles()
      );
      return fkt.apply(t);
    }
    
    @Override
    public boolean isAvoidCycles() {
      return avoidCycles;
    }
    
    @Override
    public Node<T> getNode() {
      return this.currentNode;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public BinaryNode<T> getBinaryNode() {
      // null unless the current node object itself implements BinaryNode.
      if (currentNode instanceof BinaryNode<?>) {
        return (BinaryNode<T>) currentNode;
      }
      return null;
    }
    
    @Override
    public Set<T> getChildren() {
      return children;
    }
    
    @Override
    public T getPayload() {
      if (currentNode == null) {
        return null;
      }
      return currentNode.getPayload();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public R forEachChild(
      R initialValue,
      BiFunction<R, Node<T>, R> fkt
    ) {
      if (currentNode == null) {
        return initialValue;
      }
      // Folds over the outgoing edges in list order, holding the accumulator in an array for the
      // lambda; with initial 0 and (acc, n) -> acc + 1 the result is the out-degree. Visited
      // children are included regardless of avoidCycles.
      Object[] value = new Object[] {
        initialValue
      };
      currentNode.forEachOutgoing(e -> {
        value[0] = fkt.apply(
          (R) value[0],
          e.getEnd()
        );
      });
      return (R) value[0];
    }
    
    @Override
    public void forEachChild(
      Consumer<Node<T>> fkt
    ) {
      currentNode.forEachOutgoing(e -> fkt.accept(e.getEnd()));
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public R forEachEdge(
      R initialValue,
      BiFunction<R, Edge<T>, R> fkt
    ) {
      if (currentNode == null) {
        return initialValue;
      }
      
      // Same fold as forEachChild, but over the edges themselves.
      Object[] value = new Object[] {
        initialValue
      };
      currentNode.forEachOutgoing(e -> {
        value[0] = fkt.apply(
          (R) value[0],
          e
        );
      });
      return (R) value[0];
    }
    
    @Override
    public void forEachEdge(
      Consumer<Edge<T>> fkt
    ) {
      currentNode.forEachOutgoing(e -> fkt.accept(e));
    }
    
  }
  
  public <R> R startTraversal(
    NT start,
    Function<TraversalStateInterface<T, R>, R> fkt
  ) {
    // Cycles are not avoided by default.
    return startTraversal(
      start,
      fkt,
      false
    );
  }
  
  public <R> R startTraversal(
    T startValue,
    Function<TraversalStateInterface<T, R>, R> fkt
  ) {
    return startTraversal(
      find(startValue),
      fkt
    );
  }
  
  public <R> R startTraversal(
    NT start,
    Function<TraversalStateInterface<T, R>, R> fkt,
    boolean avoidCycles
  ) {
    // This root state has no node or children; it only carries the function and a fresh visited
    // set, and its startTraversal builds the state for start.
    return new Traversal<R>(
      fkt,
      null,
      null,
      new HashSet<Node<T>>(),
      avoidCycles
    ).startTraversal(start);
  }
  
  public <R> R startTraversal(
    T startValue,
    Function<TraversalStateInterface<T, R>, R> fkt,
    boolean avoidCycles
  ) {
    return startTraversal(
      find(startValue),
      fkt,
      avoidCycles
    );
  }
  
  public void startTraversal(
    NT start,
    Consumer<TraversalStateInterface<T, Object>> consumer
  ) {
    // Wraps the consumer in a function that returns null, so R is Object and the result is
    // dropped.
    startTraversal(
      start,
      c -> {
        consumer.accept(c);
        return null;
      }
    );
  }
  
  public void startTraversal(
    T startValue,
    Consumer<TraversalStateInterface<T, Object>> consumer
  ) {
    startTraversal(
      startValue,
      c -> {
        consumer.accept(c);
        return null;
      }
    );
  }
  
  public void startTraversal(
    NT start,
    Consumer<TraversalStateInterface<T, Object>> consumer,
    boolean avoidCycles
  ) {
    startTraversal(
      start,
      c -> {
        consumer.accept(c);
        return null;
      },
      avoidCycles
    );
  }
  
  public void startTraversal(
    T startValue,
    Consumer<TraversalStateInterface<T, Object>> consumer,
    boolean avoidCycles
  ) {
    startTraversal(
      startValue,
      c -> {
        consumer.accept(c);
        return null;
      },
      avoidCycles
    );
  }
}
