/*
 * Opens the Graph Painter window with a graph and a tree in one shared SpriteWorld and checks
 * through a java.awt.Robot that nodes are drawn and follow a mouse drag. The p key switches the
 * forces off first, so nodes hold still while pixels are read and a node is dragged. Node
 * positions are fractions of the world size, so each one is multiplied by the world's width and
 * height to get pixels in the area.
 */
package gdi.util.graphs;

import static gdi.game.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import gdi.game.sprite.SpriteWorld;

class GraphPainterTest {

    @Test
    void drawsAGraphAndATreeAndDragsANode() throws Exception {
        Graph<String> graph = new Graph<>();
        graph.add("A", "B", "C");
        graph.addEdge("A", "B", 1);
        graph.addUndirectedEdge("B", "C", 2);
        graph.setNodeColor(new gdi.util.graphics.Color(1, 0.5, 0));
        // the line colour is a pale tint of the node colour
        assertEquals(30 / 360.0, graph.getLineColor().hsv().h, 0.01);

        Tree<String> tree = new Tree<>();
        tree.addRoot("root");
        tree.addChildTo("root", "leaf");

        GraphPainter.addGraph(graph, ARGS);
        GraphPainter.addGraph(tree, ARGS);
        SpriteWorld w = GraphPainter.getGlobalWorld();
        Component area = drawingArea("Graph Painter");
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        // Waits until the world runs before any input is sent.
        waitFor(w::isRunning);

        // 'p' switches the forces off, so the nodes stay where they are
        click(robot, area, 5, 5, InputEvent.BUTTON1_DOWN_MASK);
        // The click at (5, 5) gives the area the keyboard focus, so this key reaches it.
        robot.keyPress(KeyEvent.VK_P);
        robot.keyRelease(KeyEvent.VK_P);
        // Gives the world time to handle the key before positions are read.
        Thread.sleep(300);

        BaseGraph<String, Node<String>>.GraphNode a = (BaseGraph.GraphNode) graph.find("A");
        BaseGraph<String, Node<String>>.GraphNode root = (BaseGraph.GraphNode) tree.find("root");
        assertDrawn(robot, area, w, a, graph);
        assertDrawn(robot, area, w, root, tree);

        Point p = area.getLocationOnScreen();
        // Presses on the centre of node A, measured from the area's top-left corner on screen.
        robot.mouseMove(p.x + (int) (a.pos.x * w.getWidth()), p.y + (int) (a.pos.y * w.getHeight()));
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Moves in ten steps toward area point (400, 300), 20 ms apart because of the auto delay,
        // rather than jumping there at once.
        for (int i = 1; i <= 10; i++)
            robot.mouseMove(p.x + (int) (a.pos.x * w.getWidth() + (400 - a.pos.x * w.getWidth()) * i / 10),
                    p.y + (int) (a.pos.y * w.getHeight() + (300 - a.pos.y * w.getHeight()) * i / 10));
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // The drop point is expected to land the node at relative position 0.5 on both axes.
        waitFor(() -> Math.abs(a.pos.x - 0.5) < 0.02 && Math.abs(a.pos.y - 0.5) < 0.02);
        w.stop();
    }

    /** The node is drawn as a ring in the node colour on the background, around a white centre (below its label). */
    private static void assertDrawn(Robot robot, Component area, SpriteWorld w,
            BaseGraph<String, Node<String>>.GraphNode n, BaseGraph<String, ?> graph) throws InterruptedException {
        int x = (int) (n.pos.x * w.getWidth()), y = (int) (n.pos.y * w.getHeight());
        // Two pixels less than the radius, so the sampled point lies inside the node.
        int ring = (int) n.getRadius() - 2;
        // Twice that distance to the left lies outside the node, on the background.
        waitFor(() -> Color.DARK_GRAY.equals(pixel(robot, area, x - 2 * ring, y)));
        waitFor(() -> graph.getNodeColor().javaColor().equals(pixel(robot, area, x, y + ring)));
        waitFor(() -> Color.WHITE.equals(pixel(robot, area, x, y + ring - 8)));
    }
}
