package gdi.util.graphs;

import gdi.game.InputEventDelegate;
import gdi.game.events.KeyEvent;
import gdi.game.events.MouseEvent;
import gdi.game.sprite.Sprite;
import gdi.game.sprite.SpriteWorld;
import gdi.util.graphics.Fonts;
import gdi.util.math.Vec2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Use this class to paint graphs. The class uses force-directed graph drawing to layout and paint the given graphs.
 *
 * @see #addGraph(BaseGraph, String[])
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class GraphPainter {

	// Save graphs with their settings.
	private static HashMap<BaseGraph<?, ?>, BaseGraph.ForceSettings> settings = new HashMap<>();

	// Shared by every window this class creates. It is read on each background render, so a change
	// shows on the next frame.
	private static Color backgroundColor = Color.DARK_GRAY;

	// Add graph to registry.
	private static <T, NT extends Node<T>> BaseGraph.ForceSettings putNew(BaseGraph<T, NT> graph) {
		// Registers fresh default settings. Callers check containsKey first, so an existing entry
		// is never replaced.
		BaseGraph.ForceSettings res = new BaseGraph.ForceSettings();
		settings.put(graph, res);
		return res;
	}

	/**
	 * Alter the weight of edges in the graph-layouting algorithm. Higher edge weights lead to a tighter/more compact
	 * layout.
	 */
	public static <T, NT extends Node<T>> void multiplyEdgeWeight(BaseGraph<T, NT> graph, double factor) {
		// Settings are keyed by graph in a HashMap. Factors compound: calling twice with 2 gives
		// four times the weight.
		BaseGraph.ForceSettings set = settings.containsKey(graph) ? settings.get(graph) : putNew(graph);
		set.edgeForceWeight *= factor;
	}

	/**
	 * Alter the weight/repulsion of nodes in the graph-layouting algorithm. Higher node weights lead to a widely
	 * spreaded layout.
	 */
	public static <T, NT extends Node<T>> void multiplyNodeWeight(BaseGraph<T, NT> graph, double factor) {
		// Factors compound like multiplyEdgeWeight: 0.5 twice gives a quarter of the weight.
		BaseGraph.ForceSettings set = settings.containsKey(graph) ? settings.get(graph) : putNew(graph);
		set.nodeForceWeight *= factor;
	}

	// Allow re-use of a SpriteWorld.
	private static SpriteWorld globalWorld = null;

	// Arrow head size.
	private static final int ARROW = 5;
	// Padding around edge labels.
	private static final int PADDING = 2;

	/**
	 * Retrieve the shared SpriteWorld created by {@link #addGraph(BaseGraph, String[])}, or <code>null</code> if it
	 * has not been created yet.
	 */
	public static SpriteWorld getGlobalWorld() {
		// Stays null until addGraph(graph, args) first runs.
		return globalWorld;
	}

	/**
	 * Open a window (created once and then shared), enable force-directed graph drawing and render the
	 * <code>graph</code>.
	 */
	public static <T, NT extends Node<T>> Sprite addGraph(BaseGraph<T, NT> graph, String[] args) {
		// Create new window.
		if (globalWorld == null) {
			// The window is built only on the first call. Later calls ignore args and reuse this
			// world.
			globalWorld = new SpriteWorld(args, 800, 600) {
				@Override
				protected void renderBackground(Graphics2D g) {
					// Quality hints are skipped on slow machines to save render time.
					if (!getSettings().isSlowMachine()) {
						// Enable high-quality rendering settings.
						g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
						g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
					}

					// Clear background.
					g.setColor(GraphPainter.backgroundColor);
					// Fills the whole window each frame so the previous frame is cleared.
					g.fillRect(0, 0, getWidth(), getHeight());
				}
			};

			globalWorld.setTitle("Graph Painter");

			// Start the world.
			globalWorld.run();
		}

		return addGraph(graph, globalWorld);
	}

	/**
	 * Add the <code>graph</code> to the <code>SpriteWorld</code> <code>w</code>. This will render the graph and apply
	 * force-directed graph drawing while allowing user to alter the layout.
	 *
	 * @param <T> type of the nodes' payload.
	 * @param <NT> node type in the graph.
	 * @param graph the graph to render.
	 * @param w the {@link SpriteWorld} to host the graph.
	 * @return a new {@link Sprite} used to manage the graph.
	 */
	public static <T, NT extends Node<T>> Sprite addGraph(BaseGraph<T, NT> graph, SpriteWorld w) {
		// Get force settings.
		BaseGraph.ForceSettings set = settings.containsKey(graph) ? settings.get(graph) : putNew(graph);

		// Create the new sprite.
		Sprite s = new Sprite(w) {
			@Override
			public void update(double deltaTime, double time) {
				super.update(deltaTime, time);

				// Update nodes' position.
				for (int i = 0; i < set.iterations; ++i) {
					// Runs set.iterations layout steps per frame. Node positions are fractions of
					// the window size: pos.x 0.5 in an 800 px window is pixel 400.
					graph.calculateNodePosition(w.getWidth(), w.getHeight(), true, set);
				}
			}

			@Override
			protected void renderLocal(Graphics2D g) {
				// Render edges.
				g.setColor(graph.getLineColor().javaColor());
				// Order matters: edges, then forces, then node backgrounds painted over edge ends,
				// then labels on top.
				graph.forEachNode((node) -> renderEdges(node, graph, w, g));

				// Render forces.
				if (set.renderForces) {
					g.setColor(Color.red);
					graph.forEachNode((node) -> {
						BaseGraph<T, NT>.GraphNode n = (BaseGraph.GraphNode) node;
						// The force is scaled by 10 to be visible. A force of (0.01, 0) in an 800
						// px window draws an 80 px line.
						g.drawLine((int) (n.pos.x * w.getWidth()), (int) (n.pos.y * w.getHeight()),
								(int) (n.pos.add(n.force.mul(10)).x * w.getWidth()),
								(int) (n.pos.add(n.force.mul(10)).y * w.getHeight()));
					});
				}

				// Render node backgrounds (so that edges aren't rendered on top of nodes).
				g.setColor(graph.getNodeColor().javaColor());
				graph.forEachNode((node) -> renderBackground(node, graph, w, g));

				// Render node foregrounds.
				g.setColor(graph.getNodeLabelColor().javaColor());
				graph.forEachNode((node) -> renderForeground(node, graph, w, g));
			}
		};

		// Each addGraph call installs a delegate on w, and that delegate only looks at nodes of
		// this graph.
		w.setInputEventDelegate(new InputEventDelegate() {
			private BaseGraph<T, NT>.GraphNode drag;
			private double oldForceScale;

			private BaseGraph<T, NT>.GraphNode nodeAt(MouseEvent eventInMapSpace) {
				final Vec2D m = new Vec2D(eventInMapSpace.x, eventInMapSpace.y);

				// Keeps the first node in stream order whose circle contains the cursor. Once
				// found, later nodes are skipped. The result is null if none is hit.
				return (BaseGraph.GraphNode) graph.stream().reduce(null, (cur, node) -> {
					// Check if the node was already found.
					if (cur != null)
						return cur;

					BaseGraph<T, NT>.GraphNode n = (BaseGraph.GraphNode) node;
					Vec2D p = new Vec2D(n.pos.x * w.getWidth(), n.pos.y * w.getHeight());

					// Hit test in pixels: the distance to the center must be strictly below the
					// radius.
					if (p.sub(m).length() < n.getRadius())
						return node;

					return null;
				});
			}

			@Override
			public void mouseUpLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace) {
				// Stop dragging.
				drag = null;
				// Restores the value saved at mouse down, so a key change to forceScale made while
				// the button is held is lost.
				set.forceScale = oldForceScale;
			}

			// Converts the pixel position back to window fractions, the unit used by pos.
			@Override
			public void mouseMovedLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace) {
				// If dragging a node then adjust position.
				if (drag != null)
					drag.pos = new Vec2D((double) eventInMapSpace.x / w.getWidth(),
							(double) eventInMapSpace.y / w.getHeight());
			}

			@Override
			public void mouseDownLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace) {
				// Select the node to be dragged (may be null).
				drag = nodeAt(eventInMapSpace);
				// Saved even when drag is null so that mouseUpLocal always has a value to restore.
				oldForceScale = set.forceScale;
			}

			@Override
			public void keyDown(KeyEvent ke) {
				// Each press doubles or halves the weight, so repeated presses compound. 'p' sets
				// any non-zero scale to 0 and 0 to 0.001, not to the previous value.
				if (ke.getKey() == 'r') {
					// Increase edge-forces.
					set.edgeForceWeight *= 2;
				} else if (ke.getKey() == 'e') {
					// Decrease edge-forces.
					set.edgeForceWeight /= 2;
				} else if (ke.getKey() == 'n') {
					// Increase node-forces.
					set.nodeForceWeight *= 2;
				} else if (ke.getKey() == 'm') {
					// Decrease node-forces.
					set.nodeForceWeight /= 2;
				} else if (ke.getKey() == 'f') {
					// Increase all forces.
					set.forceScale *= 2;
				} else if (ke.getKey() == 'g') {
					// Decrease all forces.
					set.forceScale /= 2;
				} else if (ke.getKey() == 'p') {
					// Toggle forces.
					set.forceScale = set.forceScale == 0 ? 0.001 : 0;
				} else if (ke.getKey() == 'w') {
					// Increase window-forces.
					set.windowForceWeight *= 2;
				} else if (ke.getKey() == 's') {
					// Decrease window-forces.
					set.windowForceWeight /= 2;
				}
			}

			@Override
			public void keyUp(KeyEvent ke) {
			}
		});

		// Add this sprite to the world.
		w.addSprite(s);

		return s;
	}

	private static <T, NT extends Node<T>> void renderEdges(NT node, BaseGraph<T, NT> graph, SpriteWorld w, Graphics2D g) {
		// Only outgoing edges are drawn, so each directed edge is drawn once, from its start node.
		final BaseGraph<T, NT>.GraphNode n = (BaseGraph.GraphNode) node;

		// Use the custom edge-rendering if T implements the Interface.
		final Object payload = n.getPayload();
		if (payload instanceof EdgeRenderInterface) {
			EdgeRenderInterface<T> eri = (EdgeRenderInterface<T>) payload;

			for (Edge<T> ee : n.outgoingEdges) {
				BaseGraph<T, NT>.GraphEdge e = (BaseGraph.GraphEdge) ee;
				Vec2D src = new Vec2D(e.start.pos.x * w.getWidth(), e.start.pos.y * w.getHeight());
				Vec2D dst = new Vec2D(e.end.pos.x * w.getWidth(), e.end.pos.y * w.getHeight());

				eri.render(w, g, e, src, dst);
			}
		}
		else {
			// Render the edge path manually.
			for (Edge<T> ee : n.outgoingEdges) {
				BaseGraph<T, NT>.GraphEdge e = (BaseGraph.GraphEdge) ee;
				// Start and end are swapped on purpose. renderEdge puts the arrow tip at startPos,
				// so the tip lands on the edge's end node.
				Vec2D nsrc = new Vec2D(e.end.pos.x * w.getWidth(), e.end.pos.y * w.getHeight());
				Vec2D ndst = new Vec2D(e.start.pos.x * w.getWidth(), e.start.pos.y * w.getHeight());

				renderEdge(g, e, nsrc, ndst,
						() -> {
							g.setColor(graph.getLineColor().javaColor());
							return true;
						},
						() -> {
							g.setColor(graph.getEdgeLabelColor().javaColor());
							return true;
						});
			}
		}
	}

	// Edge label font.
	static Font edgeFont = null;

	/**
	 * Renders the provided <code>edge</code> between <code>startPos</code> and <code>endPos</code> in the provided
	 * graphics context <code>g</code>.
	 */
	public static <T, NT extends Node<T>> void renderEdge(Graphics2D g, Edge<T> edge, Vec2D startPos, Vec2D endPos,
			BooleanSupplier setupLineDrawing, BooleanSupplier setupLabelDrawing) {
		final BaseGraph<T, NT>.GraphEdge e = (BaseGraph.GraphEdge) edge;
		final Vec2D d = endPos.sub(startPos).toUnitLength();
		final Vec2D r = d.mul(ARROW * 2);
		final Vec2D p = d.toPerpendicular().mul(ARROW);
		// Trims the line by node radius plus 2 * ARROW at both ends. Radii come from e.end for
		// startPos and e.start for endPos, matching the swapped call in renderEdges.
		Vec2D src = startPos.add(d.mul(e.end.getRadius() + ARROW * 2));
		Vec2D dst = endPos.sub(d.mul(e.start.getRadius() + ARROW * 2));

		// A null supplier means draw with the current color. A supplier returning false suppresses
		// the line, the arrow and the label box.
		boolean defaultDraw = setupLineDrawing == null || setupLineDrawing.getAsBoolean();
		// Arrow base corners sit 10 px past src and 5 px to either side. With radius 20, the base
		// is 40 px from the center and the tip 21 px.
		Vec2D pl = src.add(r).add(p);
		Vec2D pr = src.add(r).sub(p);

		// Draw the line.
		if (defaultDraw)
			g.drawLine((int) src.x, (int) src.y, (int) dst.x, (int) dst.y);

		// src now becomes the arrow tip, 1 px outside the node circle.
		src = startPos.add(d.mul(e.end.getRadius() + 1));

		// Draw the arrow head.
		Polygon poly = new Polygon();
		poly.addPoint((int) src.x, (int) src.y); // Point
		poly.addPoint((int) pl.x, (int) pl.y); // Right
		poly.addPoint((int) pr.x, (int) pr.y); // Left
		if (defaultDraw) {
			Stroke s = g.getStroke();

			// The caller's stroke is restored afterwards.
			g.setStroke(new BasicStroke(1));
			g.fillPolygon(poly);
			g.setStroke(s);
		}

		// Edge weight.
		if (e.getWeight() != 1.0) {
			// Set font.
			if (edgeFont == null)
				edgeFont = Fonts.getSansSerifFont(15);

			// Labels are drawn only for weights other than 1.0. The font is created once and
			// shared.
			g.setFont(edgeFont);
			FontMetrics fm = g.getFontMetrics();
			// One decimal with the default locale: 0.75 becomes "0.8", and some locales use a
			// comma.
			final String str = String.format("%.1f", e.getWeight());
			final Rectangle2D rr = fm.getStringBounds(str, g);
			// Midpoint of the full center-to-center segment, not of the trimmed line.
			final Vec2D m = endPos.sub(startPos).mul(0.5).add(startPos); // Middle of endPos - startPos.

			// The box uses the color currently set on g, normally the line color.
			if (defaultDraw)
				g.fillRoundRect((int) (m.x - rr.getWidth() / 2) - PADDING, (int) (m.y - rr.getHeight() / 2),
						(int) rr.getWidth() + 2 * PADDING, (int) rr.getHeight(), 2 * PADDING, 2 * PADDING);

			if (setupLabelDrawing == null || setupLabelDrawing.getAsBoolean())
				g.drawString(str, (int) (m.x - rr.getWidth() / 2), (int) (m.y - rr.getCenterY()));
		}
	}

	// Node label font.
	static Font labelFont = null;

	private static <T, NT extends Node<T>> void renderBackground(NT node, BaseGraph<T, NT> graph, SpriteWorld w,
			Graphics2D g) {
		final BaseGraph<T, NT>.GraphNode n = (BaseGraph.GraphNode) node;

		// Use the custom render if T implements the interface.
		final Object payload = n.getPayload();
		if (payload instanceof NodeRenderInterface) {
			NodeRenderInterface<T> nri = (NodeRenderInterface<T>) payload;
			// Custom renderers get the center in pixels and the raw force.
			nri.renderBackground(w, g, n, new Vec2D(n.pos.x * w.getWidth(), n.pos.y * w.getHeight()), n.force);
		}
		else {
			// Draw node background.
			int x = (int) (n.pos.x * w.getWidth()) - (int) n.getRadius();
			int y = (int) (n.pos.y * w.getHeight()) - (int) n.getRadius();
			// The radius is truncated before doubling: 12.7 gives 24.
			int s = 2 * (int) n.getRadius();

			g.setColor(graph.getNodeColor().javaColor());
			g.fillOval(x, y, s, s);

			g.setColor(graph.getNodeFillColor().javaColor());
			// Inset by 5 px, leaving a 5 px ring in the node color.
			g.fillOval(x + 5, y + 5, s - 10, s - 10);
		}
	}

	private static <T, NT extends Node<T>> void renderForeground(NT node, BaseGraph<T, NT> graph, SpriteWorld w,
			Graphics2D g) {
		// Created once and shared by all nodes.
		if (labelFont == null)
			labelFont = Fonts.getSansSerifFont(Font.BOLD, 24);

		final BaseGraph<T, NT>.GraphNode n = (BaseGraph.GraphNode) node;

		// Use the custom render if T implements the interface.
		final Object payload = n.getPayload();
		if (payload instanceof NodeRenderInterface) {
			NodeRenderInterface<T> nri = (NodeRenderInterface<T>) payload;
			nri.renderForeground(w, g, n, new Vec2D(n.pos.x * w.getWidth(), n.pos.y * w.getHeight()), n.force);
		}
		else {
			// Draw node label.
			g.setFont(labelFont);
			FontMetrics fm = g.getFontMetrics();

			// The default label needs a non-null payload; toString on null throws.
			final String str = payload.toString();
			final Rectangle2D r = fm.getStringBounds(str, g);

			final Color c = g.getColor();

			// Wide labels get a highlighted background.
			if (r.getWidth() > n.getRadius() - 4 && graph.getNodeLabelStrokeColor() != graph.getNodeLabelColor()) {
				g.setColor(Color.BLUE);
				g.fillRoundRect((int) (n.pos.x * w.getWidth() - r.getWidth() / 2 - 6),
						(int) (n.pos.y * w.getHeight() - r.getHeight() / 2), (int) r.getWidth() + 12,
						(int) r.getHeight(), 4, 4);
				g.setColor(Color.WHITE);
			}

			// Normal label rendering.
			g.drawString(str, (int) Math.round(n.pos.x * w.getWidth() - r.getCenterX()),
					(int) (Math.round(n.pos.y * w.getHeight() + fm.getDescent())));

			// Restores the color from before the highlight so the next node starts with the label
			// color.
			g.setColor(c);
		}
	}

	/**
	 * Set the background color of the {@link SpriteWorld} used to render the layouted graph.
	 */
	public static void setBackgroundColor(gdi.util.graphics.Color color) {
		// Applies to every window from its next frame.
		backgroundColor = color.javaColor();
	}
}
