package gdi.game.events;

import gdi.game.InvalidStateException;
import gdi.game.World;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Diese Klasse stellt eine konkurrente Warteschlange für Events zur Verfügung in welche die
 * interaktion mit der Maus und der Tastatur eingereit werden. Desweiteren ermöglicht diese Klasse
 * den erzeugen von UserEvents innerhalb des Spieles.
 *
 */
public abstract class EventQueue {

    /**
     * Identifies a held key by its character and key code together. repeatKeys relies on this
     * equals for contains and remove, so each held key is stored once.
     */
    private static class KeyGroup {
        public final char c;
        public final int code;

        public KeyGroup(final KeyEvent ke) {
            this.c = ke.getKey();
            this.code = ke.getKeyCode();
        }

        @Override
        public boolean equals(final Object obj) {
            final KeyGroup kg = (KeyGroup) obj;
            return (this.c == kg.c) && (this.code == kg.code);
        }
    }

    private final ConcurrentLinkedQueue<Event> queue;
    private final World world;

    /**
     * Holds the keys currently down while key repeat is enabled. It is read and changed only
     * inside triggerOnCurrentThread.
     */
    private final ArrayList<KeyGroup> repeatKeys;

    /**
     * Each held character appears once, in press order. Modifier keys and characterless keys are
     * never added.
     */
    private String pressedKeys;
    private boolean alt, ctrl, shift, meta;
    private int x, y;
    private boolean left, middle, right;

    /**
     * Konstruiert eine neue EventQueu, die an das übergebene Wordobjekt angebunden ist.
     *
     * @param w
     *            Das Fenster
     */
    public EventQueue(final World w) {
        this.world = w;
        // Input threads can add while another thread polls in triggerOnCurrentThread, which
        // ConcurrentLinkedQueue permits without locking.
        this.queue = new ConcurrentLinkedQueue<>();
        pressedKeys = "";
        repeatKeys = new ArrayList<KeyGroup>();
    }

    /**
     * @return das Fenster, zu welchem dieses EventQueu gehört!
     */
    public World getWorld() {
        return world;
    }

    /**
     * Fügt ein ein Event einer unsichtbaren Warteschlange hinzu, sodass es später verarbeitet
     * werden kann!
     *
     * @param e
     *            Das Event, welches hinzugefügt werden soll.
     * @throws InvalidStateException
     *             wenn das Event bereits einer Queue zugewiesen wurde.
     */
    public void add(final Event e) {
        // A null event is ignored without error.
        if (e == null)
            return;

        // An event can belong to at most one queue, and its queue reference is never reset.
        if (e.getQueue() != null)
            throw new InvalidStateException("You may only queue an event once!");

        e.setEventQueue(this);
        this.queue.add(e);
    }

    /**
     * These hooks run on whichever thread calls triggerOnCurrentThread, after the queue's own
     * mouse and key state has been updated.
     */
    protected abstract void processMouseEvent(MouseEvent e);

    protected abstract void processKeyEvent(KeyEvent e);

    /**
     * By default the event runs its own handler. Overriding this replaces that call.
     */
    protected void processUserEvent(UserEvent ue) {
        ue.processOnRenderLoop();
    }

    /**
     * <p>
     * - Dieses Event gibt allle in der Queue befindlichen Events weiter an
     * {@link #processMouseEvent(MouseEvent)}, {@link #processKeyEvent(KeyEvent)} bzw.
     * {@link #processUserEvent(UserEvent)}.
     *
     * - Alte Events mit Zeiten, die bereits seit {@code maxTime} abgelaufen sind, können
     * ignoriert oder verwendet werden! (nur für MausEvent und TastaturEvent möglich)
     *
     * @param maxTime
     *            die maximale Zeit, wie lange ein Event noch nicht verarbeitet wurde!
     */
    public void triggerOnCurrentThread(final double maxTime) {
        Event e = queue.peek();

        // Events are handled in queue order until the queue is empty or an event stamped later
        // than maxTime is reached; that one stays in the queue for a later call.
        while ((e != null) && (e.getEventTime() <= maxTime)) {
            queue.poll();

            // MouseEvent
            if (e.getType() == Event.Type.MOUSE) {
                final MouseEvent me = e.getMouseEvent();

                // DOWN only sets the buttons named by the event, and UP only clears those.
                // Example: with left held, DOWN(right) leaves both true, and a following UP(left)
                // leaves only right true.
                if (me.getSubType() == MouseEvent.SubType.DOWN) {
                    left |= me.left;
                    middle |= me.middle;
                    right |= me.right;
                } else if (me.getSubType() == MouseEvent.SubType.UP) {
                    left &= (!me.left);
                    middle &= (!me.middle);
                    right &= (!me.right);
                } else {
                    // MOVE is the only subtype that updates the position. It replaces all three
                    // button flags with the event's snapshot.
                    x = me.x;
                    y = me.y;
                    left = me.left;
                    middle = me.middle;
                    right = me.right;
                }

                processMouseEvent(me);
            } else if (e.getType() == Event.Type.KEYBOARD) {
                final KeyEvent ke = e.getKeyboardEvent();

                // Modifier flags are copied from every key event, whether the key went down or up.
                alt = ke.alt;
                ctrl = ke.ctrl;
                shift = ke.shift;
                meta = ke.meta;

                if (ke.getSubType() == KeyEvent.SubType.DOWN) {

                    if (ke.isModifierKey() == false && ke.getKey() != '\uffff') {
                        // Skipping duplicates keeps an auto-repeated DOWN from appending the same
                        // character twice.
                        if (!pressedKeys.contains(ke.getKey() + "")) {
                            pressedKeys += "" + ke.getKey();
                        }
                    }

                    // With repeat on, a DOWN is not forwarded here. Instead it is re-sent for
                    // every held key on each call, after the loop.
                    if (getWorld().getSettings().isRepeatKeyPressEvents()) {
                        final KeyGroup kg = new KeyGroup(ke);
                        if (!repeatKeys.contains(kg)) {
                            repeatKeys.add(kg);
                        }
                    }

                    else {
                        processKeyEvent(ke);
                    }
                }

                else {
                    // Removes every occurrence of the character. For a modifier or characterless
                    // key there is normally nothing to remove.
                    pressedKeys = pressedKeys.replace(ke.getKey() + "", "");

                    if (getWorld().getSettings().isRepeatKeyPressEvents()) {
                        final KeyGroup kg = new KeyGroup(ke);
                        repeatKeys.remove(kg);
                    }

                    // UP is always forwarded, whatever the repeat setting.
                    processKeyEvent(ke);
                }
            } else {
                final UserEvent ue = e.getUserEvent();
                processUserEvent(ue);
            }

            e = queue.peek();
        }

        if (getWorld().getSettings().isRepeatKeyPressEvents() == true) {
            for (final KeyGroup kg : repeatKeys) {

                // The synthetic DOWN carries the current modifier state and the world time of this
                // call. It is built through the public constructor, so isRepeated() is false.
                final KeyEvent ke = new KeyEvent(getWorld(), KeyEvent.SubType.DOWN, kg.c, kg.code, isAltPressed(),
                        isCtrlPressed(), isShiftPressed(), isMetaPressed());

                // It is attached directly rather than through add, so it never enters the queue
                // and cannot be polled later.
                ke.setEventQueue(this);

                processKeyEvent(ke);
            }
        }
    }

    @Override
    public String toString() {
        return "Events=" + this.queue.size() + ", pressedKeys=" + pressedKeys + ", alt=" + alt + ", ctrl=" + ctrl
                + ", shift=" + shift + ", meta=" + meta + ", left=" + left + ", middle=" + middle + ", right=" + right
                + ", " + x + "/" + y;
    }

    /**
     * @return ob die Alt-Taste aktuell gedrückt ist!
     */
    public final boolean isAltPressed() {
        return alt;
    }

    /**
     * @return ob die Strg-Taste aktuell gedrückt ist!
     */
    public final boolean isCtrlPressed() {
        return ctrl;
    }

    /**
     * @return ob die Meta-Taste aktuell gedrückt ist!
     */
    public final boolean isMetaPressed() {
        return meta;
    }

    /**
     * @return ob die Shift-Taste aktuell gedrückt ist!
     */
    public final boolean isShiftPressed() {
        return shift;
    }

    /**
     * @return die aktuell gedrückten Tasten als String!
     */
    public String getPressedKeys() {
        return pressedKeys;
    }

    /**
     * @return das letzte x-Koordinate, auf welcher die Maus sich befand!
     */
    public final int getMouseX() {
        return x;
    }

    /**
     * @return das letzte y-Koordinate, auf welcher die Maus sich befand!
     */
    public final int getMouseY() {
        return y;
    }

    /**
     * @return ob der letzte Mausstatus angab, dass die linke Taste gedrückt war!
     */
    public final boolean getMouseLeft() {
        return left;
    }

    /**
     * @return ob der letzte Mausstatus angab, dass die mittlere Taste gedrückt war!
     */
    public final boolean getMouseMiddle() {
        return middle;
    }

    /**
     * @return ob der letzte Mausstatus angab, dass die rechte Taste gedrückt war!
     */
    public final boolean getMouseRight() {
        return right;
    }

}
