package gdi.game.events;

import gdi.game.World;

/**
 * Diese Klasse beschreibt ein Maus-Ereigniss und enthält alle relevanten Informationen.
 *
 */
public class MouseEvent extends Event {

    /**
     * Enumerierung, welche die möglichen Mausereignisse beschreibt.
     *
     */
    public static enum SubType {

        /**
         * Beschreibt das Niederdrücken einer Maustaste
         */
        DOWN,

        /**
         * Beschreibt das <b>losloeassen</b> einesr Maustaste
         */
        UP,

        /**
         * Beschreibt das bewegen des Mauszeigers
         */
        MOVE;
    }

    /**
     * X-Koordinate der Maus zum Zeitpunkt dieses Events
     */
    public final int x;

    /**
     * Y-Koordinate der Maus zum Zeitpunkt dieses Events
     */
    public final int y;

    /**
     * gibt an ob die LINKE Taste gerade gedrückt ist!
     */
    public final boolean left;
    /**
     * gibt an ob die MITTLERE Taste gerade gedrückt ist!
     */
    public final boolean middle;
    /**
     * gibt an ob die RECHTE Taste gerade gedrückt ist!
     */
    public final boolean right;

    /**
     * Beschreibt ob die Maustaste hierbei losgelassen wurde, bewegte sich die Maus oder wurde sie
     * auf ein Control gedrückt! (Bspw. für DragAndDrop)
     */
    public final SubType subType;

    /**
     * Konstruiert ein neues MouseEvent an der x/y-Koordinate {@code (x,y)} mit dem Eventtyp, der
     * über {@code specialMouse} festgelegt wird.
     *
     * @param w
     *            Das Fenster, in welchem dieses Event gedrückt wurde
     * @param specialMouse
     *            Beschreibt, ob die Maustaste hierbei losgelassen wurde oder sich die Maus nur
     *            bewegt hat
     * @param x
     *            X-Koordinate dieses Events
     * @param y
     *            Y-Koordinate dieses Events
     * @param left
     *            TRUE, wenn LINKE Taste gedrückt war.
     * @param middle
     *            TRUE, wenn MITTLERE Taste gedrückt war.
     * @param right
     *            TRUE, wenn RECHTE Taste gedrückt war.
     */
    public MouseEvent(final World w, final SubType specialMouse, final int x, final int y, final boolean left,
            final boolean middle, final boolean right) {
        // Stamps the event with the current world time. The copy constructor overwrites this stamp
        // afterwards.
        super(Type.MOUSE, w);

        this.x = x;
        this.y = y;

        // For DOWN and UP, EventQueue treats these flags as the buttons that changed. For MOVE, it
        // treats them as the full button state.
        this.left = left;
        this.right = right;
        this.middle = middle;

        this.subType = specialMouse;
    }

    /**
     * Erzeugt ein neues Mausereignis aus einem bereits bestehenden, um dessen Lokationsdaten zu
     * ändern.
     *
     * Diese Methode ist dafür gedacht, inndiesem Framework verwendet zu werden!
     *
     * @param me
     *            Das Basisereignis
     * @param newx
     *            Die neue X-Position des Ereignisses
     * @param newy
     *            Die neue Y-Position des Ereignisses
     */
    public MouseEvent(final MouseEvent me, final int newx, final int newy) {
        // Copies subtype and button flags but takes new coordinates. Example: moving an event from
        // (100,50) by an offset of (-20,-10) gives a copy at (80,40).
        this(me.getWorld(), me.getSubType(), newx, newy, me.left, me.middle, me.right);
        // Restores the original time so the copy is ordered against maxTime exactly like the
        // source event.
        this.time = me.getEventTime();
        // Inherits queue membership without going through add. If the source was already queued,
        // passing this copy to add throws.
        this.setEventQueue(me.getQueue());
    }

    /**
     * @return X-Koordinate entlang des Bdlschirms
     */
    public final int getX() {
        return this.x;
    }

    /**
     * @return Y-Koordinate entlang des Bdlschirms
     */
    public final int getY() {
        return this.y;
    }

    /**
     * @return ob die LINKE Taste zum zeitpunkt gedrückt war.
     */
    public final boolean getLeft() {
        return this.left;
    }

    /**
     * @return ob die MITTLERE Taste zum zeitpunkt gedrückt war.
     */
    public final boolean getMiddle() {
        return this.middle;
    }

    /**
     * @return ob die RECHTE Taste zum zeitpunkt gedrückt war.
     */
    public final boolean getRight() {
        return this.right;
    }

    /**
     * @return die Art des Mausereignisses
     */
    public final SubType getSubType() {
        return this.subType;
    }

    @Override
    public String toString() {
        // Example output: "MouseEvent at 0.8s (MOUSE): left=true, middle=false, right=false, DOWN,
        // 120/45".
        return super.toString() + ": left=" + left + ", middle=" + middle + ", right=" + right + ", " + subType + ", "
                + x + "/" + y;

    }
}
