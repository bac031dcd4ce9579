package gdi.game.overlay;

import gdi.game.MoveableWorld;

import java.awt.Color;

/**
 * A toggable Button.
 * 
 */
public class ToggleButton extends Button {
  /**
   * Bit mask of groups. Two buttons share a group when any bit overlaps, and 0 means no group.
   */
  private long group;

  /**
   * Interface to a toggable Button displaying text.
   * @param world Current game world.
   * @param x Top Left position.
   * @param y Top Left position.
   * @param text Text to display.
   * @param id Widget ID.
   * @param event Reference to optional external eventHandler.
   */
  public ToggleButton(MoveableWorld world, int x, int y, String text, String id, EventHandler event) {
    this(world, x, y, 150, 30, text, id, event);
  }

  /**
   * Interface to a toggable Button displaying text.
   * @param world Current game world.
   * @param x Top Left position.
   * @param y Top Left position.
   * @param width Size of the bounding box.
   * @param height Size of the bounding box.
   * @param text Text to display.
   * @param id Widget ID.
   * @param event Reference to optional external eventHandler.
   */
  public ToggleButton(MoveableWorld world, int x, int y, int width, int height, String text, String id,
      EventHandler event) {
    // With group 0, hasSharedGroup is always false for this button.
    this(world, x, y, width, height, text, 0L, id, event);
  }

  /**
   * Interface to a toggable Button displaying text.
   * @param world Current game world.
   * @param x Top Left position.
   * @param y Top Left position.
   * @param width Size of the bounding box.
   * @param height Size of the bounding box.
   * @param text Text to display.
   * @param group_bitflag Initial groups this Widgets belongs to.
   * @param id Widget ID.
   * @param event Reference to optional external eventHandler.
   */
  public ToggleButton(MoveableWorld world, int x, int y, int width, int height, String text, long group_bitflag,
      String id, EventHandler event) {
    super(world, x, y, width, height, text, id, event);
    this.group = group_bitflag;
  }

  /**
   * Overridden only to make the method public.
   */
  @Override
  public void setFontColorSelected(Color fontColor) {
    super.setFontColorSelected(fontColor);
  }

  @Override
  public boolean isSelected() {
    return super.isSelected();
  }

  protected void setSelected(boolean selected, boolean notify) {
    boolean old = isSelected();
    super.setSelected(selected);
    // isSelected goes through the handler's getWidgetState. A native change that the handler masks
    // therefore counts as no change, and nothing is reported.
    if (old != isSelected()) {
      // The handler is skipped when notify is false or the button is disabled, but the manager is
      // told about every real change.
      if (notify && !isDisabled()) {
        notifyEvent();
      }
      getManager().changedToggleSelectState(this);
    }
  }

  @Override
  public void setSelected(boolean selected) {
    setSelected(selected, true);
  }

  @Override
  public final void widgetWasActivated() {
    // notify is false because activationWasConfirmed calls notifyEvent right after this. Otherwise
    // the handler would hear about one click twice.
    setSelected(!isSelected(), false);
    super.widgetWasActivated();
  }

  public long getGroup() {
    return group;
  }

  public void setGroup(long group) {
    this.group = group;
  }

  public void addToGroups(long groups) {
    this.group |= groups;
  }

  public void removeFromGroups(long groups) {
    this.group &= ~groups;
  }

  /**
   * A zero mask never matches.
   */
  public boolean hasSaredGroup(long groupMask) {
    return (groupMask & this.group) != 0L;
  }

  public boolean hasSharedGroup(ToggleButton other) {
    return (other.group & this.group) != 0L;
  }

  @Override
  public String toString() {
    return super.toString() + ", group=" + group;
  }

}
