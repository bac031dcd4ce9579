package gdi.game.events;

import gdi.game.World;

/**
 *
 * Diese Klasse ermöglicht das anlegen von benutzerdefinierten Ereignissen.
 *
 */
public abstract class UserEvent extends Event {

    /**
     * Erzeugt ein neues benutzerdefiniertes Ereignis, welches innerhalb des Spieles ausgeführt wird
     * wenn {@link EventQueue#triggerOnCurrentThread(double)} aufgerufen wurde!
     *
     * @param w
     *            Das Spielfenster, in welchem dieses Event zu verarbeiten ist!
     */
    protected UserEvent(final World w) {
        // Subclasses outside this package must use this constructor, because Event's constructor
        // is package-private.
        super(Type.USER, w);
    }

    /**
     * Diese Methode wird aufgerufen, nachdem dieses Event aus der Warteschlange gepollt wurde
     * (siehe {@link EventQueue#processUserEvent(UserEvent)}).
     */
    public abstract void processOnRenderLoop();
}
