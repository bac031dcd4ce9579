package gdi.game.overlay;

import gdi.game.MoveableWorld;
import gdi.game.events.KeyEvent;
import gdi.game.events.MouseEvent;

import java.awt.Color;

/**
 * Base class of interactive overlay elements.
 * 
 */
public abstract class Widget extends OverlayObject {
  /** State of Widget */
  public enum State {
    /** Defaultmode of Widget */
    NONE,
    /** Indicating that the Widget is selected */
    SELECTED,
    /** Indicating that the Widget is disabled */
    DISABLED,
    /** Indicating that the Widget is both disabled and selected, for example a locked ToggleWidge. */
    DISABLED_AND_SELECTED;

    /**
     * Indicating that the Widget is disabled.
     * @return true if is disabled, false otherwise.
     */
    public boolean isDisabled() {
      return (this == DISABLED) || (this == DISABLED_AND_SELECTED);
    }

    /**
     * Indicating that the Widget is selected.
     * @return true if is selected, false otherwise.
     */
    public boolean isSelected() {
      return (this == SELECTED) || (this == DISABLED_AND_SELECTED);
    }

    /**
     * Returns new state, which is selected or not.
     * @param selected desired selected state
     * @return new state, which is selected or not.
     */
    public State setSelected(boolean selected) {
      // Enum values are immutable, so the caller must store the returned state. The disabled flag
      // is kept as it was.
      if (selected) {
        if (isDisabled()) return DISABLED_AND_SELECTED;
        return SELECTED;
      }
      if (isDisabled()) return DISABLED;
      return NONE;
    }

    /**
     * Returns new state, which is disables or not.
     * @param disabled desired disabled state
     * @return new state, which is disabled or not.
     */
    public State setDisabled(boolean disabled) {
      // The selected flag is kept as it was.
      if (disabled) {
        if (isSelected()) return DISABLED_AND_SELECTED;
        return DISABLED;
      }
      if (isSelected()) return SELECTED;
      return NONE;
    }
  }

  /**
   * External EventListener. By extending this class, you can hook into the events of every Widget.
   * Do NOT run bloated code during the Events. This would slow down the engine.
   *
   */
  public abstract static class EventHandler {
    /**
     * Returns the current State of this Widget.
     * <p>
     * Defaults to returning the nativeState, which is a simple State object stored in the Widget.
     * <br>Overwrite this when other parts are able to select or disable this Widget.
     * @param widget Widget which handels this event.
     * @param nativeState Defaultstate of Widget.
     * @return State which should currently be used
     */
    public State getWidgetState(Widget widget, State nativeState) {
      return nativeState;
    }

    /**
     * Event fired off when the activation action of the Widget has performed.
     * @param widget Widget which handels this event.
     * @param currentState current State of this Widget.
     */
    public abstract void widgetWasActivated(Widget widget, State currentState);
  }

  private boolean pressed;
  private char hotKey;

  private final String widgetID; // Widgets don't change their IDs after creation
  private EventHandler event;
  private State state;

  private Color borderColorSelected = Color.red;

  /**
   * Interface to an Widget that handles multiple types of events.
   * @param world Current game world.
   * @param x Top Left position.
   * @param y Top Left position.
   * @param width Size of the bounding box.
   * @param height Size of the bounding box.
   * @param id Widget ID.
   * @param e Reference to optional external eventHandler.
   */
  public Widget(MoveableWorld world, int x, int y, int width, int height, String id, EventHandler e) {
    super(world, x, y, width, height);
    this.widgetID = id;
    setEvent(e);
    // This must run before anything reads state, because setDisabled and setSelected derive the
    // new state from the stored one and would fail on null.
    setState(State.NONE);
    // Replaces the field's initial red, so the selected border starts yellow.
    borderColorSelected = Color.YELLOW;
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
  }

  /**
   * Indicates that the Widget is currently being pressed.
   * @return true if pressed, false otherwise.
   */
  protected boolean isPressed() {
    return pressed;
  }

  void setPressed(boolean pressed) {
    this.pressed = pressed;
  }

  public char getHotKey() {
    return hotKey;
  }

  public void setHotKey(char hotKey) {
    this.hotKey = hotKey;
  }

  public String getWidgetID() {
    return widgetID;
  }

  public EventHandler getEvent() {
    return event;
  }

  public void setEvent(EventHandler event) {
    this.event = event;
  }

  /**
   * The handler may substitute its own state. Every isDisabled and isSelected check goes through
   * this view.
   */
  protected State getState() {
    if (event != null) return event.getWidgetState(this, state);
    return state;
  }

  protected State getNativeState() {
    return state;
  }

  protected void setState(State state) {
    this.state = state;
  }

  protected boolean isDisabled() {
    return getState().isDisabled();
  }

  protected void setDisabled(boolean disabled) {
    // Built from the native state, not the handler's view, so a handler override is never written
    // back into the widget.
    setState(state.setDisabled(disabled));
  }

  protected boolean isSelected() {
    return getState().isSelected();
  }

  protected void setSelected(boolean selected) {
    setState(state.setSelected(selected));
  }

  @Override
  public Color getBorderColor() {
    // Disabled takes precedence over selected.
    if (isDisabled()) return Color.GRAY;
    if (isSelected()) return borderColorSelected;
    return super.getBorderColor();
  }
  public void setBorderColorSelected(Color c) {
    borderColorSelected = c;
  }

  @Override
  /* ###### EVENTS CALLBACKS ######/ */
  public final boolean recieveMouseEvent(MouseEvent e) {
    // Hidden or disabled widgets report the event as not handled.
    if (!isVisible()) return false;
    if (isDisabled()) return false;
    if (e.getSubType() == MouseEvent.SubType.DOWN) {
      // Only DOWN makes this the manager's active element and marks it pressed. Other subtypes are
      // still reported as handled.
      getManager().activeElement = this;
      pressed = true;
    }
    return true;
  }

  public void mouseDidLeaveWhileActive(MouseEvent e) {
  }

  public void mouseDidReenterWhileActive(MouseEvent e) {
  }

  public void activationWasCancled() {
  }

  public void activationWasConfirmed() {
    // Order matters here. widgetWasActivated runs first, so the handler is notified with the state
    // it leaves behind, such as a toggled selection.
    if (isDisabled()) return;
    widgetWasActivated();
    // Passes the native state, not the handler's view.
    notifyEvent(state);
  }

  protected final void notifyEvent() {
    notifyEvent(state);
  }

  protected void notifyEvent(State currentState) {
    if (event != null) {
      event.widgetWasActivated(this, currentState);
    }
  }

  protected void widgetWasActivated() {
  }

  @Override
  public final boolean recieveKeyEvent(KeyEvent e) {
    if (!isVisible()) return false;
    // Repeats are ignored so a held hotkey fires only once. Activation happens on key release.
    if (e.isRepeated()) return false;

    if ((e.getSubType() == KeyEvent.SubType.UP) && (getHotKey() == e.getKey())) {
      activationWasConfirmed();
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    // Shows the handler's view, followed by the native state in parentheses.
    return super.toString() + ", pressed=" + pressed + ", state=" + getState() + " (" + state + "), id=" + getWidgetID();
  }
}
