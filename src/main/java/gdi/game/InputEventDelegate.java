/*
 * Receives mouse events in both map and window coordinates, plus key presses and releases,
 * forwarded from a movable world.
 */
package gdi.game;

import gdi.game.events.KeyEvent;
import gdi.game.events.MouseEvent;

public interface InputEventDelegate {

    void mouseDownLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace);

    void mouseMovedLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace);

    void mouseUpLocal(MouseEvent eventInMapSpace, MouseEvent eventInWindowSpace);

    void keyDown(KeyEvent ke);

    void keyUp(KeyEvent ke);
}
