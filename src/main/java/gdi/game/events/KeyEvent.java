package gdi.game.events;

import gdi.game.World;

/**
 * Diese Klasse beschreibt ein Key-Ereigniss und enthält alle relevanten Informationen.
 *
 */
public class KeyEvent extends Event {

    /**
     * Enumerierung, welche die möglichen Tastaturvorgänge beschreibt.
     *
     */
    public static enum SubType {

        /**
         * Beschreibt eine gedrückte Taste!
         */
        DOWN,

        /**
         * Beschreibt eine losgelassene Taste!
         */
        UP;
    }

    private final SubType subType;
    private final char c;
    private final int code;
    /**
     * Only the package-private constructor can set this. The public constructor always passes
     * false.
     */
    private final boolean repeated;

    /**
     * Gibt an ob die ALT-Taste aktuell gedrückt ist!
     */
    public final boolean alt;
    /**
     * Gibt an ob die CTRL-Taste aktuell gedrückt ist!
     */
    public final boolean ctrl;
    /**
     * Gibt an ob die SHIFT-Taste aktuell gedrückt ist!
     */
    public final boolean shift;
    /**
     * Gibt an ob die META-Taste aktuell gedrückt ist!
     */
    public final boolean meta;

    /**
     * Konstruiert einen neuen KeyEvent!
     *
     * @param w
     *            Das Fenster, in welchem dieses Event ausgelöst wurde
     * @param subType
     *            An- oder losgelassen stellvertretend durch die Konstanten {@link SubType#DOWN}
     *            oder {@link SubType#UP}
     * @param c
     *            Die Taste
     * @param code
     *            Der Tastencode
     * @param alt
     *            ob die ALT-Taste gedrückt ist
     * @param ctrl
     *            ob die STRG-Taste gedrückt ist
     * @param shift
     *            ob die SHIFT-Taste gedrückt ist
     * @param meta
     *            ob die META-Taste gedrückt ist
     */
    public KeyEvent(final World w, final SubType subType, final char c, final int code, final boolean alt,
            final boolean ctrl, final boolean shift, final boolean meta) {
        // Public events are never marked as repeated.
        this(w, subType, c, code, alt, ctrl, shift, meta, false);
    }

    /**
     * Package-private, so only code in this package can create events flagged as repeated.
     */
    KeyEvent(final World w, final SubType subType, final char c, final int code, final boolean alt,
            final boolean ctrl, final boolean shift, final boolean meta, final boolean repeated) {
        // Stamps the event with the current world time.
        super(Type.KEYBOARD, w);

        this.subType = subType;
        this.c = c;
        this.code = code;
        this.repeated = repeated;

        this.alt = alt;
        this.meta = meta;
        this.ctrl = ctrl;
        this.shift = shift;
    }

    /**
     * @return das Zeichen dieser Taste, das jedoch mit Vorsicht zu genießen ist!
     */
    public final char getKey() {
        return c;
    }

    /**
     * @return den Tastencode, bspw. {@link java.awt.event.KeyEvent#VK_SPACE} für die Leertaste.
     */
    public final int getKeyCode() {
        return code;
    }

    /**
     * @return die Art dieses Tastaturereignisses: Niedergedrückt oder losgelassen!
     */
    public final SubType getSubType() {
        return subType;
    }

    /**
     * @return ob diese Taste gedrückt und festgehalten wurde!
     */
    public final boolean isRepeated() {
        return repeated;
    }

    /**
     * @return ob {@link #getKey()} eine Modifizierungstaste, wie SHIFT Taste, CTRL Taste oder ALT
     *         Taste ist!
     */
    public final boolean isModifierKey() {
        // Compares the key code, not the character, because modifier keys have no character of
        // their own. EventQueue uses this to keep modifiers out of its pressed-key string.
        return code == java.awt.event.KeyEvent.VK_SHIFT || code == java.awt.event.KeyEvent.VK_CONTROL
                || code == java.awt.event.KeyEvent.VK_ALT || code == java.awt.event.KeyEvent.VK_META;
    }

    /**
     * @return ob die Alt-Taste gerade gedrückt ist!
     */
    public final boolean isAltPressed() {
        return this.alt;
    }

    /**
     * @return ob die Strg-Taste gerade gedrückt ist!
     */
    public final boolean isCtrlPressed() {
        return this.ctrl;
    }

    /**
     * @return ob die Meta-Taste gerade gedrückt ist!
     */
    public final boolean isMetaPressed() {
        return this.meta;
    }

    /**
     * @return ob die Shift-Taste gerade gedrückt ist!
     */
    public final boolean isShiftPressed() {
        return this.shift;
    }

    @Override
    public String toString() {
        // Example output: "KeyEvent at 2.0s (KEYBOARD): a(65), DOWN, repeated=false, alt=false,
        // ctrl=false, shift=false, meta=false".
        return super.toString() + ": " + c + "(" + code + "), " + subType + ", repeated=" + repeated + ", alt=" + alt
                + ", ctrl=" + ctrl + ", shift=" + shift + ", meta=" + meta;
    }

}
