package gdi.game.events;

import gdi.game.World;

/**
 * <p>
 * Der Event Klasse stellt die Grundlagefunktionen eines Events zu Verfügung.
 * </p>
 * <p>
 * Erlaubte Events innerhalb dieses Frameworks sind: MouseEvent, KeyEvent und UserEvent.
 * </p>
 * <p>
 * UserEvents sind Benutzefinierte Ereignisse, die es ermöglichen das Spiel z.B. an einem
 * festgesetzten Zeitpunkt zu stoppen oder andere kalkulationen durchzuführen, ohne dabei die
 * aktualisierungsschleife zu behindern.
 * </p>
 * <p>
 * Ihre Verwendung ist optional!
 * </p>
 *
 */
public abstract class Event {

    /**
     * Enumerierung, welche die möglichen Eventtypen definiert.
     *
     */
    public static enum Type {

        /**
         * Mausereignisse
         */
        MOUSE,

        /**
         * Tastaturereignisse
         */
        KEYBOARD,

        /**
         * Benutzerdefinierte Ereignisse
         */
        USER
    };

    /**
     * Stays null until EventQueue.add sets it. add refuses any event whose queue is already set,
     * so each event can be queued only once.
     */
    private EventQueue eventQueue;

    private final Type type;
    private final World world;

    protected double time;

    /**
     * Package-private, so classes outside this package can only extend Event through UserEvent.
     * The world must not be null. The time stamp is the world time at construction, not at
     * queueing or processing.
     */
    Event(final Type type, final World w) {
        this.world = w;
        this.type = type;
        // EventQueue.triggerOnCurrentThread compares this value against its maxTime.
        this.time = w.getTime();
    }

    /**
     * @return den Eventtyp
     * @see {@link Event.Type}
     */
    public final Type getType() {
        return type;
    }

    /**
     * @return das Spielfenster, in welchem dieses Event entstanden ist
     */
    public final World getWorld() {
        return world;
    }

    /**
     * @return die bereits verstrichene Zeit, zu welcher dieses Event in der Gamettime ausgelöst
     *         wurde.
     */
    public final double getEventTime() {
        return time;
    }

    /**
     * @return die Eventqueue deren Mitglied dieses Event ist
     */
    public final EventQueue getQueue() {
        return eventQueue;
    }

    /**
     * Setzt die Queue, für welche dieses Event nun Mitglied ist!
     * 
     * @param q
     */
    final void setEventQueue(final EventQueue q) {
        this.eventQueue = q;
    }

    @Override
    public String toString() {
        // Example output: "KeyEvent at 1.5s (KEYBOARD)".
        return this.getClass().getSimpleName() + " at " + time + "s (" + this.type + ")";
    }

    /**
     * Wandelt dieses Event potentiell in ein MouseEvent um!
     * 
     * @return das Event als MouseEvent, oder null
     */
    public MouseEvent getMouseEvent() {
        // Returns null for other event types. EventQueue checks getType() before calling this, so
        // the result is never null there.
        if (this instanceof MouseEvent)
            return (MouseEvent) this;
        return null;
    }

    /**
     * Wandelt dieses Event potentiell in ein KeyEvent um!
     * 
     * @return das Event als KeyEvent, oder null
     */
    public KeyEvent getKeyboardEvent() {
        if (this instanceof KeyEvent)
            return (KeyEvent) this;
        return null;
    }

    /**
     * Wandelt dieses Event potentiell in ein UserEvent um!
     * 
     * @return das Event als UserEvent, oder null
     */
    public UserEvent getUserEvent() {
        if (this instanceof UserEvent)
            return (UserEvent) this;
        return null;
    }
}
