package gdi.game;

import gdi.game.events.EventQueue;
import gdi.game.events.KeyEvent;
import gdi.game.events.MouseEvent;
import gdi.game.events.UserEvent;
import gdi.util.UI.Window;
import gdi.util.UI.WindowInterface;

import java.awt.Graphics;

/**
 * The base class for every game world. You can override the following to
 * interact with the window in the 'lifecycle' of the game.<br>
 * These methods appear in the order they were called.<br>
 * <br>
 * <ul>
 * <li>{@link #setupWorld()}</li>
 * <li>{@link #render(double)}</li>
 * <li>{@link #render(double)} - Twice</li>
 * <li>{@link #willShowWorld()}</li>
 * <li>{@link #willRunWorld()}</li>
 * <li>{@link #didRunWorld()}</li>
 * <li>{@link #update(double, double)}</li>
 * <ul>
 * <li>{@link #update(double, double)} </li>
 * <li>...</li>
 * </ul>
 * <li>{@link #render(double)}</li>
 * <ul>
 * <li>{@link #drawWorldInWindow(Graphics)}</li>
 * <li>{@link #windowSizeChangedTo(int, int)}</li>
 * <li>{@link #update(double, double)}</li>
 * <li>{@link #mouseMoved(MouseEvent)}</li>
 * <li>{@link #mouseDown(MouseEvent)}</li>
 * <li>{@link #mouseUp(MouseEvent)}</li>
 * <li>{@link #keyDown(KeyEvent)}</li>
 * <li>{@link #keyUp(KeyEvent)}</li>
 * </ul>
 * </ul>
 */
public class World {
	/*
	 * WINDOW
	 */
	/**
	 * The optionally used window to show the content of the world.
	 */
	private WindowInterface window;
	/**
	 * Was the world loop started?
	 */
	private volatile boolean running;
	/**
	 * Has the world loop runs in a thread?
	 */
	private volatile boolean runInThread;

	/*
	 * INTERVALS
	 */
	/**
	 * The time reference
	 */
	private long referenceTime;

	/*
	 * CONFIG
	 */
	/**
	 * The settings of this world
	 */
	private Settings settings;
	/**
	 * Has the `setupWorld` code already been called?
	 */
	private boolean didSetupWorld;

	/*
	 * EVENTS
	 */
	private final EventQueue eventQueue;

	/*
	 * PAUSES
	 */
	private boolean updatesPaused;
	/**
	 * The last time updates were stopped
	 */
	private double updatesPauseStarted;
	/**
	 * Seconds in pause
	 */
	private double pausedTime;
	/**
	 * The time offset
	 */
	private double timeOffset;

	/*
	 * INTERVALS
	 */
	/**
	 * The maximum amount of updates per second
	 */
	private int updateFPS;
	/**
	 * The maximum amount of renders per second
	 */
	private int renderFPS;

	/*
	 * TESTING
	 */
	/**
	 * Run in test mode for a given amount of loops, and then stop
	 */
	private static int TEST_LOOPS = -1;

	/*
	 * CONFIG
	 */
	/**
	 * If there was a new title set before the window got loaded
	 */
	private String cachedTitle;

	/*
	 * METHODS
	 */
	/**
	 * Enables the testing of every world in a quick console mode. The world
	 * only loops for a given amount of times, and then terminates
	 * 
	 * @param loops
	 *            The maximum amount of times, a world loop should run
	 */
	public static synchronized void setTestLoops(int loops) {
		// A second call is accepted only with the same count. TEST_LOOPS is -1 until the first
		// call.
		if (TEST_LOOPS >= 0 && loops != TEST_LOOPS) {
			throw new InvalidStateException("TestMode was already enabled with " + TEST_LOOPS + " loops.");
		} else {
			TEST_LOOPS = loops;
			GlobalState.enableTestMode();
		}
	}

	/**
	 * Is running in test mode
	 */
	public static synchronized boolean isTestMode() {
		return GlobalState.isInTestMode();
	}

	/**
	 * Create a new world with default settings.
	 */
	public World() {
		this(new Settings(null));
	}

	/**
	 * Create a new world with settings built from the starting arguments.
	 * 
	 * @param args
	 *            Starting arguments
	 */
	public World(String[] args) {
		this(new Settings(args));
	}

	/**
	 * Create a new world, depending on the default behaviour specified by the
	 * given settings
	 * 
	 * @param settings
	 *            The settings for this world
	 */
	public World(final Settings settings) {
		// Whether the loop is threaded comes from the settings unless given explicitly.
		this(settings, settings.isStartGameLoopThreaded());
	}

	/**
	 * Create a new world, depending on the default behaviour specified by the
	 * given settings
	 * 
	 * @param threaded
	 *            <code>True</code>, if the game loop should run in its own
	 *            thread, <code>False</code> else
	 * @param settings
	 *            The settings for this world
	 */
	public World(final Settings settings, boolean threaded) {
		// Is this world used for testing?
		if (isTestMode()) {
			// Test mode skips the acceleration properties.
			System.out.println("Started world in test mode for " + TEST_LOOPS + " loops.");
		} else if (settings.isAccelerated()) {
			// Set properties
			System.setProperty("sun.java2d.opengl", "true");
			// only accelerate drawImage() > 30px
			System.setProperty("sun.java2d.accthreshold", "30");
		}
		// Default rates
		this.renderFPS = 30;
		// These defaults are what run() uses until a loop stores other rates.
		this.updateFPS = 30;
		this.settings = settings;
		this.didSetupWorld = false;
		// Both calls throw only while the loop is running, and running is still false during
		// construction.
		try {
			this.resetReferenceTime();
			this.setRunsInThread(threaded);
		} catch (InvalidStateException e1) {
			e1.printStackTrace();
		}
		// Create an event queue to process all incoming events
		this.eventQueue = new EventQueue(this) {
			@Override
			protected void processMouseEvent(MouseEvent me) {
				// Any subtype other than DOWN or UP is treated as a move.
				if (me.getSubType() == MouseEvent.SubType.DOWN) {
					World.this.mouseDown(me);
				} else if (me.getSubType() == MouseEvent.SubType.UP) {
					World.this.mouseUp(me);
				} else {
					World.this.mouseMoved(me);
				}
			}

			@Override
			protected void processKeyEvent(KeyEvent ke) {
				// Any subtype other than DOWN is treated as a release.
				if (ke.getSubType() == KeyEvent.SubType.DOWN) {
					World.this.keyDown(ke);
				} else {
					World.this.keyUp(ke);
				}
			};
		};
		this.setRunning(false);
		// The window is created last because its input callbacks add to eventQueue, which must
		// exist by then. cachedTitle is still null here unless set earlier.
		this.setupWindow();
	}

	/**
	 * Set the window title, dynamically
	 * 
	 * @param newTitle
	 *            The new title to use
	 */
	public void setTitle(String newTitle) {
		// The title is kept so that a window created later by setupWindow starts with it.
		this.cachedTitle = newTitle;
		if (this.window != null) {
			this.window.setTitle(newTitle);
		}
	}

	/**
	 * Are the fixed updates currently paused?
	 * 
	 * @see #setUpdatesPaused(boolean)
	 */
	public boolean areUpdatesPaused() {
		return this.updatesPaused;
	}

	/**
	 * Pauses or resumes the fixed updates (updates could still occur through
	 * calling them directly).
	 * 
	 * @see #areUpdatesPaused()
	 */
	public void setUpdatesPaused(boolean updatesPaused) {
		// Repeated calls with the same value are ignored, so the pause start is not overwritten.
		// Example: pausing at 10 s and resuming at 14 s adds 4 s to pausedTime.
		if (updatesPaused != this.updatesPaused) {
			// Just change if necessary
			if (updatesPaused) {
				this.updatesPauseStarted = this.getRealTime();
			} else {
				// Update the pausedLoopTime
				this.pausedTime += this.getRealTime() - this.updatesPauseStarted;
			}
			this.updatesPaused = updatesPaused;
		}
	}

	/**
	 * The settings of this world
	 */
	public final Settings getSettings() {
		return this.settings;
	}

	/**
	 * @return The window showing this world
	 */
	public final WindowInterface getWindow() {
		return this.window;
	}

	/**
	 * Called to create a window, in which the world is shown.
	 */
	protected void setupWindow() {
		this.window = new Window(this.cachedTitle, isTestMode()) {
			/**
			 * Called whenever the window can be redrawn using the graphics
			 * 
			 * @param g
			 *            The graphics to use to redraw the current frame onto
			 *            the window
			 */
			@Override
			protected void redrawWindowContent(Graphics g) {
				super.redrawWindowContent(g);
				
				World.this.drawWorldInWindow(g);
			}

			/**
			 * Reconfigure the context of the world, that is using this window
			 * 
			 * @param width
			 *            The width of the usable part of the window
			 * @param height
			 *            The height of the usable part of the window
			 */
			@Override
			protected void reconfigureWindowContext(int width, int height) {
				super.reconfigureWindowContext(width, height);
				
				// Sizes of zero or less are not forwarded to the world.
				if (width > 0 && height > 0) {
					World.this.windowSizeChangedTo(width, height);
				}
			}

			/**
			 * The mouse moved in the controlled window
			 * 
			 * @param x
			 *            The x-position of the mouse
			 * @param y
			 *            The y-position of the mouse
			 * @param left
			 *            Does the user hold the left button?
			 * @param middle
			 *            Does the user hold the middle button?
			 * @param right
			 *            Does the user hold the right button?
			 */
			@Override
			protected void mouseMoved(int x, int y, boolean left, boolean middle, boolean right) {
				World.this.eventQueue
						.add(new MouseEvent(World.this, MouseEvent.SubType.MOVE, x, y, left, middle, right));
			}

			/**
			 * A mouse button was pressed in the controlled window
			 * 
			 * @param x
			 *            The x-position of the mouse
			 * @param y
			 *            The y-position of the mouse
			 * @param left
			 *            Does the user hold the left button?
			 * @param middle
			 *            Does the user hold the middle button?
			 * @param right
			 *            Does the user hold the right button?
			 */
			@Override
			protected void mouseDown(int x, int y, boolean left, boolean middle, boolean right) {
				World.this.eventQueue
						.add(new MouseEvent(World.this, MouseEvent.SubType.DOWN, x, y, left, middle, right));
			}

			/**
			 * A mouse button was released in the controlled window
			 * 
			 * @param x
			 *            The x-position of the mouse
			 * @param y
			 *            The y-position of the mouse
			 * @param left
			 *            Does the user hold the left button?
			 * @param middle
			 *            Does the user hold the middle button?
			 * @param right
			 *            Does the user hold the right button?
			 */
			@Override
			protected void mouseUp(int x, int y, boolean left, boolean middle, boolean right) {
				World.this.eventQueue.add(new MouseEvent(World.this, MouseEvent.SubType.UP, x, y, left, middle, right));
			}

			/**
			 * A key was pressed
			 * 
			 * @param c
			 *            The unicode-character
			 * @param code
			 *            The key code
			 * @param alt
			 *            Is the alt-key active?
			 * @param shift
			 *            Is the shift-key active?
			 * @param ctrl
			 *            Is the ctrl-key active?
			 * @param meta
			 *            Is the meta-key active?
			 */
			@Override
			protected void keyDown(char c, int code, boolean alt, boolean shift, boolean ctrl, boolean meta) {
				World.this.eventQueue
						.add(new KeyEvent(World.this, KeyEvent.SubType.DOWN, c, code, alt, ctrl, shift, meta));
			}

			/**
			 * A key was released
			 * 
			 * @param c
			 *            The unicode-character
			 * @param code
			 *            The key code
			 * @param alt
			 *            Is the alt-key active?
			 * @param shift
			 *            Is the shift-key active?
			 * @param ctrl
			 *            Is the ctrl-key active?
			 * @param meta
			 *            Is the meta-key active?
			 */
			@Override
			protected void keyUp(char c, int code, boolean alt, boolean shift, boolean ctrl, boolean meta) {
				World.this.eventQueue.add(new KeyEvent(World.this, KeyEvent.SubType.UP, c, code, alt, ctrl, shift, meta));
			}
		};
	}

	/*
	 * GETTER SETTER
	 */
	/**
	 * Setup the whole world that this instance models. May load images, create
	 * objects or whatever. This method is called by
	 * {@link #run(int, int)} directly before rendering the first time.
	 * Afterwards, {@link #willShowWorld()} is called. If necessary, you may check
	 * in {@link #willRunWorld()}, if all objects are set up.
	 * 
	 * @see #willShowWorld()
	 * @see #willRunWorld()
	 */
	protected void setupWorld() {}

	/**
	 * Method called directly before the window is showed, but after the world
	 * was setup and rendered for the first time.
	 */
	protected void willShowWorld() {}

	/**
	 * Method called directly before the first move in the game will be made.
	 * This method is useful to synchronize the order of actions. It is called
	 * after {@link #setupWorld()}.
	 */
	protected void willRunWorld() {}

	/**
	 * Method called directly after the game loop was started. This
	 * method is useful to synchronize the order of actions
	 */
	protected void didRunWorld() {}

	/**
	 * Update the world. You may override this method and control the update loop.
	 * Overridden methods should call super.update(deltaTime, time);
	 * 
	 * @param deltaTime
	 *            The timediff in seconds since the last update
	 * @param time
	 *            The total length of the game loop when the update should
	 *            happen
	 */
	protected void update(double deltaTime, double time) {}

	/**
	 * Render the content of the world to the backbuffer (using the window),
	 * that is shown on the display after. After the method returns, the window
	 * will be refreshed.
	 * 
	 * @param deltaTime
	 *            The time since the last render call in seconds
	 */
	protected void render(double deltaTime) {}

	/**
	 * Draw the content of this window to the screen.
	 * 
	 * @param g
	 *            The graphics to use for drawing
	 */
	protected void drawWorldInWindow(Graphics g) {}

	/**
	 * This method is called, when the size changes. You should recalculate all
	 * settings depending on the size.
	 * 
	 * @param width
	 *            The width of the usable part of the window
	 * @param height
	 *            The height of the usable part of the window
	 */
	protected void windowSizeChangedTo(int width, int height) {}

	/**
	 * The mouse moved in the controlled window
	 * 
	 * @param me
	 *            The MouseEvent giving information about the mouse state
	 */
	protected void mouseMoved(MouseEvent me) {}

	/**
	 * A mouse button was pressed in the controlled window
	 * 
	 * @param me
	 *            The MouseEvent giving information about the mouse state
	 */
	protected void mouseDown(MouseEvent me) {}

	/**
	 * A mouse button was released in the controlled window
	 * 
	 * @param me
	 *            The MouseEvent giving information about the mouse state
	 */
	protected void mouseUp(MouseEvent me) {}

	/**
	 * A key was pressed.
	 * 
	 * @param ke
	 *            The KeyEvent holding information about the key
	 */
	protected void keyDown(KeyEvent ke) {}

	/**
	 * A key was released.
	 * 
	 * @param ke
	 *            The KeyEvent holding information about the key
	 */
	protected void keyUp(KeyEvent ke) {}

	/**
	 * Queue a user event for execution at a future point of the update process
	 */
	public void queueEvent(UserEvent event) {
		eventQueue.add(event);
	}

	/**
	 * Print the loop statistics to the output. Returning true resets the
	 * statistics, returning false keeps collecting them for another second.
	 * 
	 * @param renderCalls
	 *            The amount of {@link #render(double)}-Calls
	 * @param updateCalls
	 *            The amount of {@link #update(double, double)}-Calls
	 * @param totalLoops
	 *            The total amount of loops in the game loop
	 * @param deltaTime
	 *            The loop time
	 */
	protected boolean printStatistics(int renderCalls, int updateCalls, int totalLoops, double deltaTime) {
		// Each rate is calls divided by the interval. Example: 62 renders over 2.0 s prints 31.0.
		// Returning true resets the statistics after every interval.
		System.out.printf("FPS: % 5.1f (updates=% 5.1f, loop=% 5.1f)\n", (renderCalls / deltaTime),
						(updateCalls / deltaTime), (totalLoops / deltaTime));
		return true;
	}

	/**
	 * Set, if this worlds loop is running.
	 * 
	 * @param val
	 *            The value to set
	 * @see #isRunning()
	 */
	protected final void setRunning(boolean val) {
		this.running = val;
	}

	/**
	 * Stop running this world. Sets isRunning to false which results in stop
	 * the world
	 */
	public final void stop() {
		this.setRunning(false);
	}

	/**
	 * Is the world currently running?
	 * 
	 * @return {@code True}, if the loop is active, {@code false} else
	 */
	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * Set, if the loop should "sleep" some time, if the loop and render
	 * updates are running too fast <br>
	 * <i>Default value: {@code True}</i>
	 * 
	 * @param val
	 *            The value to set
	 */
	public final void setSleepsInLoop(boolean val) {
		this.settings.setSleepInGameLoop(val);
		// Set a flag indicating, that the game should sleep when there is enough time
	}

	/**
	 * Does the game loop sleep, if there is enough time?
	 * 
	 * @return {@code True}, if the thread sleeps (saves calculation time),
	 *         {@code false} else
	 */
	public final boolean isSleepingInLoop() {
		return this.settings.isSleepInGameLoop();
	}

	/**
	 * Set the world running INSIDE its own Thread.
	 * 
	 * @param val
	 *            The new value
	 * 
	 * @throws InvalidStateException
	 *             Is thrown, if the world is running while calling this method
	 */
	public final void setRunsInThread(boolean val) throws InvalidStateException {
		if (this.isRunning()) {
			throw new InvalidStateException("You can not change the threaded state while the game loop is running!");
		} else {
			this.runInThread = val;
		}
	}

	/**
	 * Does the game loop run inside its own thread?
	 * 
	 * @return {@code True}, if the loop is run inside a thread, {@code false}
	 *         else
	 * 
	 * @see #setRunsInThread(boolean)
	 */
	public final boolean isRunningInThread() {
		return this.runInThread;
	}

	/**
	 * Tell the display, that the content of the window needs a refresh using
	 * {@link #drawWorldInWindow(Graphics)}. The refresh is scheduled on the
	 * event dispatch thread.
	 * 
	 * @see #render(double)
	 * @see #update(double, double)
	 */
	public final void setNeedsDisplay() {
		// Needs to be invoked in the event dispatch thread
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				World.this.window.setNeedsDisplay();
			}
		});
	}

	/**
	 * <p>
	 * Reset the reference time to the current time. All getTime calls will be
	 * like it was just started now.
	 * </p>
	 * 
	 * <p>
	 * <b>WARNING: can NOT be called inside the loop</b>
	 * </p>
	 * 
	 * @throws InvalidStateException
	 *             on a call inside the loop
	 */
	protected final void resetReferenceTime() throws InvalidStateException {
		// Only pausedTime is cleared here. timeOffset and the pause state are kept.
		if (this.isRunning()) {
			throw new InvalidStateException("You can not reset the reference time while the game loop is running!");
		} else {
			this.referenceTime = System.nanoTime();
			this.pausedTime = 0d;
		}
	}

	/**
	 * The game time. Pauses are left out, time manipulations are included
	 * 
	 * @return The total game time (seconds)
	 */
	public final double getTime() {
		// While paused, game time is frozen at the pause start. Example: paused at 10 s, 2 s
		// paused before, no offset, so it returns 8 until resumed.
		if (this.updatesPaused) {
			return this.updatesPauseStarted - this.pausedTime + this.timeOffset;
		} else {
			return (System.nanoTime() - this.referenceTime) / 1000000000.0 - this.pausedTime + this.timeOffset;
		}
	}

	/**
	 * Manipulate the time. The absolute value of the given time is added.
	 * 
	 * @param time
	 *            The time to make the game older
	 */
	public final void increaseTime(double time) {
		// Only the absolute value is added, so the game time never goes backwards:
		// increaseTime(-3) also adds 3 seconds.
		this.timeOffset += Math.abs(time);
	}

	/**
	 * This method does the same as {@link #getTime()}, but does not take into
	 * account, if the game was paused
	 * 
	 * @return The total game time (seconds)
	 */
	private final double getRealTime() {
		return (System.nanoTime() - this.referenceTime) / 1000000000.0;
	}

	/*
	 * INTERNAL
	 */
	/**
	 * Start the game loop using the default rates for render calls and update
	 * calls.
	 * 
	 * @see #update(double, double)
	 */
	public void run() {
		this.run(this.renderFPS, this.updateFPS);
	}

	/**
	 * Start the game loop, using the given rate for
	 * render calls and update calls. You should however always call
	 * {@link #stop()} to finish the main loop. Calling from multiple threads is
	 * not permitted and leads to unexpected behaviour. You need to wait until
	 * the first run call is finished, before calling any more.
	 * 
	 * @param fps
	 *            The rate of updates of the game per second
	 */
	public final void run(int fps) {
		this.run(fps, fps);
	}

	/**
	 * Start the game loop, using the given rates for
	 * render calls and update calls. You should however always call
	 * {@link #stop()} to finish the main loop. Calling from multiple threads is
	 * not permitted and leads to unexpected behaviour. You need to wait until
	 * the first run call is finished, before calling any more.
	 * 
	 * @param renderFPS
	 *            The rate of rendering of the game per second
	 * @param updateFPS
	 *            The rate of updates of the game per second
	 */
	public final void run(final int renderFPS, final int updateFPS) {
		// Reset the reference time
		try {
			// Every run call restarts the clock. It throws only while the loop is running; the
			// exception is printed and run continues.
			this.resetReferenceTime();
		} catch (InvalidStateException e1) {
			e1.printStackTrace();
		}
		// Only set up the world once
		if (!this.didSetupWorld) {
			this.didSetupWorld = true;
			// Sets up the whole world
			this.setupWorld();
		}
		// Render two times before showing the window
		this.render(0d);
		this.render(0d);
		// Tell, that we are ready
		this.willShowWorld();
		// Open the window
		this.window.show();
		this.willRunWorld();
		// In threaded mode run returns right after starting the thread. Otherwise it blocks until
		// the loop ends.
		if (this.isRunningInThread()) {
			// Create a new thread running the game logic
			final Thread t = new Thread() {
				// Overridden method running the logic
				@Override
				public void run() {
					World.this.runIntern(renderFPS, updateFPS);
				}
			};
			// Set a nice name, so debugging could be easier
			t.setName("GameLoop");
			// Start the thread and quit the current execution
			t.start();
		} else {
			this.runIntern(renderFPS, updateFPS);
		}
	}

	/**
	 * Start the game loop in the current thread, using the given rates for
	 * render calls and update calls. You should however always call
	 * {@link #stop()} to finish the main loop as fast as possible. Calling from
	 * multiple threads is not permitted and leads to unexpected behaviour. You
	 * need to wait until the first run call is finished, before calling any
	 * more. This method only returns after stopping the loop.
	 * 
	 * @param renderFPS
	 *            The rendering rate per second
	 * @param updateFPS
	 *            The update rate per second
	 */
	protected final void runIntern(final int renderFPS, final int updateFPS) {
		// So we started the game loop
		this.setRunning(true);
		// Tell, that we started
		this.didRunWorld();
		// Loop times (seconds)
		double lastTime = this.getRealTime();
		double lastRenderTime = lastTime;
		double lastUpdateTime = lastTime;
		// Convert the rates into intervals (seconds)
		final double renderDelta = 1d / renderFPS;
		final double updateDelta = 1d / updateFPS;
		// Store, what we currently target
		this.updateFPS = updateFPS;
		this.renderFPS = renderFPS;
		// FPS
		int renderCallsThisSecond = 0;
		int updateCallsThisSecond = 0;
		int loopsThisSecond = 0;
		// Counts rendering calls
		long renderCalls = 0;
		// Counts update calls
		long updateCalls = 0;
		// Stores the last time the stats were logged
		double lastStatisticTime = lastTime;
		// Interval after which the stats should be logged
		double deltaMax = 1.0d;
		while (this.isRunning()) {
			// The time, NOW
			double now = this.getRealTime();
			double delta = (now - lastStatisticTime);
			// The statistics window is normally one second. If printStatistics returns false, the
			// counters keep accumulating and the window grows by a second (1, 2, 3 …) until it
			// returns true. With performance logging off, the counters simply reset every second.
			if (delta > deltaMax) {
				// Print FPS on console
				if (!this.getSettings().isPerformanceLog()
						|| this.printStatistics(renderCallsThisSecond, updateCallsThisSecond, loopsThisSecond, delta)) {
					// Start a new statistics interval
					lastStatisticTime = now;
					renderCallsThisSecond = 0;
					updateCallsThisSecond = 0;
					loopsThisSecond = 0;
					deltaMax = 1.0d;
				} else {
					deltaMax += 1.0d;
				}
			}
			// Process events
			// Events are stamped with the game time (getTime), so they are compared in it
			this.eventQueue.triggerOnCurrentThread(this.getTime());
			// Update
			if (((now - lastUpdateTime) >= updateDelta)) {
				// Advancement (passed loop time -> no async calls)
				final double dt = now - lastUpdateTime;
				// Loop has been updated
				lastUpdateTime = now;
				// Update the world (using the loop time)
				if (!this.areUpdatesPaused()) {
					// The time passed is the game time of getTime(): real time minus the pauses
					// recorded so far, plus timeOffset.
					this.update(dt, now - this.pausedTime + this.timeOffset);
					// Count this update
					updateCallsThisSecond++;
					updateCalls++;
				}
				// Update time
				now = this.getRealTime();
			}
			// Render
			if (((now - lastRenderTime) >= renderDelta)) {
				// Advancement (passed loop time -> no async calls)
				final double dt = now - lastRenderTime;
				// Loop has been updated
				lastRenderTime = now;
				// Render the world
				this.render(dt);
				// Request a redraw of the window
				this.setNeedsDisplay();
				// Count this render call
				renderCallsThisSecond++;
				renderCalls++;
				// Update time
				now = this.getRealTime();
			}
			// Count this loop
			loopsThisSecond++;
			// Update time
			lastTime = now;
			// Permit other threads to run, like the one calling drawWorldInWindow
			Thread.yield();
			// Sleep to disable busy loops and try to get the wanted frame count
			if (this.isSleepingInLoop()) {
				try {
					// Real time
					final double realNow = this.getRealTime();
					// Next event time
					final double nextFrame = Math.min(lastUpdateTime + updateDelta, lastRenderTime + renderDelta);
					// Sleep at least one millisecond
					final double dt = Math.max(0.001, nextFrame - realNow);
					// Sleep until the next frame is due
					Thread.sleep((long) (dt * 1000)); // sleeps dt * 1000 ms
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			// If in test mode, check, if enough loops passed
			if (isTestMode() && Math.min(renderCalls, updateCalls) >= TEST_LOOPS) {
				return;
			}
		}
		// Render last frame
		final double now = this.getRealTime();
		final double dt = now - lastRenderTime;
		this.render(dt);
		this.window.setNeedsDisplay();
	}

	/**
	 * @return The target fps, the render loop is playing at
	 */
	public double getRenderFPS() {
		return this.renderFPS;
	}

	/**
	 * @return The target fps, the update loop is playing at
	 */
	public double getUpdateFPS() {
		return this.updateFPS;
	}
}
