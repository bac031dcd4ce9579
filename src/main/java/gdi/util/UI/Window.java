/*
 * Defers building its Swing frame until show(). Until then, setters only store values in volatile
 * fields; once the frame exists, they also queue the change on the event thread. createFrame reads
 * the stored title, size, maximum size and centering, so values set before show() still take
 * effect. Mouse, key, resize and paint events of the panel are forwarded to the protected hook
 * methods, which subclasses override.
 */
package gdi.util.UI;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A Swing frame with a drawing panel. The frame is built when the window is shown; until then the
 * title and sizes are only kept. In test mode no AWT component is created at all. Closing the
 * window ends the program.
 */
public class Window implements WindowInterface {
	/**
	 * When true, show() returns at once, so frame stays null and every setter only updates the
	 * stored fields.
	 */
	private final boolean testMode;
	/**
	 * The fields are volatile because callers write them on their own thread while createFrame and
	 * the queued changes read them on the event thread.
	 */
	private volatile String title;
	private volatile int width = 800;
	private volatile int height = 600;
	private volatile Dimension maximumSize;
	private volatile boolean centered;
	private volatile JFrame frame;
	private volatile JPanel panel;

	public Window(String title, boolean testMode) {
		this.title = title;
		this.testMode = testMode;
	}

	/**
	 * Draws the content of the window.
	 */
	protected void redrawWindowContent(Graphics g) {
	}

	/**
	 * The drawing area has got a new size; called on the event thread.
	 */
	protected void reconfigureWindowContext(int width, int height) {
		// Keeps getWidth and getHeight equal to the panel's real size after the user resizes the
		// window.
		this.width = width;
		this.height = height;
	}

	protected void mouseMoved(int x, int y, boolean left, boolean middle, boolean right) {
	}

	protected void mouseDown(int x, int y, boolean left, boolean middle, boolean right) {
	}

	protected void mouseUp(int x, int y, boolean left, boolean middle, boolean right) {
	}

	protected void keyDown(char c, int code, boolean alt, boolean shift, boolean ctrl, boolean meta) {
	}

	protected void keyUp(char c, int code, boolean alt, boolean shift, boolean ctrl, boolean meta) {
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		// The title is stored first so that a frame built later uses it; a null title is shown as
		// empty.
		onEventThread(() -> frame.setTitle(title == null ? "" : title));
	}

	@Override
	public void show() {
		// A second call, once the frame exists, does nothing.
		if (testMode || frame != null) {
			return;
		}
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				createFrame();
			} else {
				// invokeAndWait blocks until the frame is built, so frame and panel are set when
				// show() returns; it must not be called on the event thread itself, hence the
				// check above.
				SwingUtilities.invokeAndWait(this::createFrame);
			}
		} catch (InterruptedException | InvocationTargetException e) {
			// An interruption, or an exception thrown while the frame is built, reaches the caller
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	private void createFrame() {
		frame = new JFrame(title == null ? "" : title);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		panel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// super runs first so the background is cleared before the subclass draws.
				redrawWindowContent(g);
			}
		};
		// Only a focusable panel can get focus, and only a focused one receives the key events
		// below.
		panel.setFocusable(true);
		// The size is given to the panel, not the frame, so pack adds the title bar and borders
		// around a drawing area of exactly width by height.
		panel.setPreferredSize(new Dimension(width, height));
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				reconfigureWindowContext(panel.getWidth(), panel.getHeight());
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// getButton names the one button that changed, so at most one of the three flags
				// is true.
				mouseDown(e.getX(), e.getY(), e.getButton() == MouseEvent.BUTTON1, e.getButton() == MouseEvent.BUTTON2,
						e.getButton() == MouseEvent.BUTTON3);
				// Clicking into the panel gives it back the keyboard focus.
				panel.requestFocusInWindow();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				mouseUp(e.getX(), e.getY(), e.getButton() == MouseEvent.BUTTON1, e.getButton() == MouseEvent.BUTTON2,
						e.getButton() == MouseEvent.BUTTON3);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				moved(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				moved(e);
			}

			private void moved(MouseEvent e) {
				// For motion, the held buttons come from the modifier mask, so several flags may
				// be true, e.g. while dragging with left and right held.
				int held = e.getModifiersEx();
				Window.this.mouseMoved(e.getX(), e.getY(), (held & InputEvent.BUTTON1_DOWN_MASK) != 0,
						(held & InputEvent.BUTTON2_DOWN_MASK) != 0, (held & InputEvent.BUTTON3_DOWN_MASK) != 0);
			}
		};
		panel.addMouseListener(mouse);
		// The same adapter serves presses, releases, moves and drags.
		panel.addMouseMotionListener(mouse);
		panel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				keyDown(e.getKeyChar(), e.getKeyCode(), e.isAltDown(), e.isShiftDown(), e.isControlDown(), e.isMetaDown());
			}

			@Override
			public void keyReleased(KeyEvent e) {
				keyUp(e.getKeyChar(), e.getKeyCode(), e.isAltDown(), e.isShiftDown(), e.isControlDown(), e.isMetaDown());
			}
		});
		frame.add(panel);
		// pack makes the frame displayable, which gives real insets to applyMaximumSize; before
		// that they are zero.
		frame.pack();
		applyMaximumSize();
		if (centered) {
			// A null component centers the frame on the screen.
			frame.setLocationRelativeTo(null);
		}
		frame.setVisible(true);
		panel.requestFocusInWindow();
	}

	@Override
	public void setNeedsDisplay() {
		if (panel != null) {
			// Before show(), or in test mode, there is no panel and the request is ignored.
			panel.repaint();
		}
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		onEventThread(() -> {
			// width and height here are the method's parameters captured by the lambda, not the
			// fields.
			panel.setPreferredSize(new Dimension(width, height));
			frame.pack();
		});
	}

	@Override
	public void setMaximumSize(int width, int height) {
		this.maximumSize = new Dimension(width, height);
		onEventThread(this::applyMaximumSize);
	}

	private void applyMaximumSize() {
		if (maximumSize != null) {
			Insets i = frame.getInsets();
			// The insets turn the drawing-area limit into a frame limit, e.g. 800x600 with insets
			// 31 top, 8 left, right and bottom gives 816x639.
			frame.setMaximumSize(new Dimension(maximumSize.width + i.left + i.right, maximumSize.height + i.top + i.bottom));
		}
	}

	@Override
	public void setLocationToCenter() {
		this.centered = true;
		// centered is stored so that a frame built later is also centered.
		onEventThread(() -> frame.setLocationRelativeTo(null));
	}

	/**
	 * Applies a change to the frame on the event thread, once the frame exists; before that the
	 * kept values are used when it is built.
	 */
	private void onEventThread(Runnable r) {
		// With no frame yet, the change is dropped; the stored fields are applied in createFrame
		// instead.
		if (frame != null) {
			SwingUtilities.invokeLater(r);
		}
	}
}
