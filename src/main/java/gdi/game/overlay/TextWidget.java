package gdi.game.overlay;

import gdi.game.MoveableWorld;
import gdi.util.graphics.Fonts;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;

/**
 * GUI Element for showing static texts.
 * 
 */
public abstract class TextWidget extends Widget {
  /**
   * Determines the alignment of the text inside the bounding box of the Widget.
   * 
   */
  public enum Alignment {
    /** Left alignment. */
    LEFT,
    /** Centered text. */
    CENTER,
    /** Right alignment. */
    RIGHT
  }

  private boolean multiline = false;
  private boolean autoWrap = false;
  private Alignment alignment = Alignment.CENTER;
  private boolean trimmed = true;
  private String text;
  private String layoutText;

  /** Font colors. */
  protected Color fontColor = Color.BLACK;
  protected Color fontColorSelected = Color.YELLOW;

  private static Font defaultFont = null;
  private Font font;

  private int padLeft, padTop, padRight, padBottom;
  private int lineSpacing;

  /**
   * Interface to an Widget displaying static text.
   * @param world Current game world.
   * @param x Top Left position.
   * @param y Top Left position.
   * @param width Size of the bounding box.
   * @param height Size of the bounding box.
   * @param text Text to display.
   * @param id Widget ID.
   * @param event Reference to optional external eventHandler.
   */
  protected TextWidget(MoveableWorld world, int x, int y, int width, int height, String text, String id,
      EventHandler event) {
    super(world, x, y, width, height, id, event);

    setBorder(false);
    this.text = text;
    this.layoutText = null;

    // The default font is fetched once and then shared by every TextWidget created afterwards.
    if (defaultFont == null) defaultFont = Fonts.getSansSerifFont();
    setFont(defaultFont);
    setPadding(4);
    setLineSpacing(4);
  }

  /**
   * Returns the padding of the Widget.
   */
  public int getPadding() {
    // Returns only the left side, which matches every side only after setPadding(int).
    return padLeft;
  }

  /**
   * Returns the left padding of the Widget.
   */
  public int getPaddingLeft() {
    return padLeft;
  }

  /**
   * Returns the top padding of the Widget.
   */
  public int getPaddingTop() {
    return padTop;
  }

  /**
   * Returns the right padding of the Widget.
   */
  public int getPaddingRight() {
    return padRight;
  }

  /**
   * Returns the bottom padding of the Widget.
   */
  public int getPaddingBottom() {
    return padBottom;
  }

  /**
   * Sets the padding of the Widget, overwriting all other sides.
   */
  public void setPadding(int padding) {
    this.padLeft = padding;
    this.padTop = padding;
    this.padRight = padding;
    this.padBottom = padding;
  }

  /**
   * Sets the padding of the Widget.
   */
  public void setPadding(int left, int top, int right, int bottom) {
    this.padLeft = left;
    this.padTop = top;
    this.padRight = right;
    this.padBottom = bottom;
  }

  /**
   * Returns extra line spacing.
   */
  public int getLineSpacing() {
    return lineSpacing;
  }

  /**
   * Sets extra line spacing.
   */
  public void setLineSpacing(int spacing) {
    this.lineSpacing = spacing;
  }

  /**
   * Enables automatic wrapping of longer lines.
   */
  public void setAutoWrap(boolean autoWrap) {
    setNeedsLayout();
    this.autoWrap = autoWrap;
  }

  /**
   * Returns weither automatic wrapping of longer lines is currently enabeled or not.
   */
  public boolean isAutoWrap() {
    return autoWrap;
  }

  /**
   * Returns if the text is considered to be multiple lines or not.
   */
  protected boolean isMultiline() {
    // Auto-wrapped text is always rendered line by line, even when multiline is false.
    return multiline || autoWrap;
  }

  /**
   * Sets if the text is considered to have multiple lines (manually separated) or and doesnt do any of automatic wrapping.
   */
  protected void setMultiline(boolean multiline) {
    this.multiline = multiline;
  }

  public Color getFontColor() {
    // Disabled takes precedence over selected.
    if (isDisabled()) return Color.GRAY;
    if (isSelected()) return fontColorSelected;
    return fontColor;
  }

  public void setFontColor(Color fontColor) {
    this.fontColor = fontColor;
  }

  protected void setFontColorSelected(Color fontColor) {
    fontColorSelected = fontColor;
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font font) {
    setNeedsLayout();
    this.font = font;
  }

  public Alignment getAlignment() {
    return alignment;
  }

  public void setAlignment(Alignment align) {
    // Alignment is read only when rendering, so no new layout is needed.
    this.alignment = align;
  }

  public boolean isTrimmed() {
    return trimmed;
  }

  public void setTrimmed(boolean trim) {
    setNeedsLayout();
    trimmed = trim;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    setNeedsLayout();
    this.text = text;
  }

  @Override
  protected void layout(Graphics2D g) {
    super.layout(g);

    /* Automatic wrapping of longer lines. */
    if (autoWrap) {
      layoutText = "";
      String delim = "";
      String delimTrim = "\n\t ";
      int w = getWidth() - (padLeft + padRight);
      int h = getHeight() - (padTop + padBottom);

      g.setFont(getFont());
      FontMetrics fm = g.getFontMetrics();
      // Delimiters are returned as tokens, so spaces, tabs and newlines keep their place in the
      // line, and a "\n" token can force a break.
      StringTokenizer st = new StringTokenizer(text, "\n\t ", true);
      String line = "";
      int lineCount = 1;
      while (st.hasMoreTokens()) {
        String token = st.nextToken();

        String test = line + token;
        // The test is strict, so a line must stay narrower than the padded width w. A newline
        // token always ends the current line.
        if ((fm.stringWidth(test) < w) && !token.equals("\n")) { // For as long as we don't fill up a line, keep
                                                                 // adding tokens (split by newline)
          line = test;
        } else { // We full up a line, finish it and put token onto a new line.
          // trim drops the delimiter token that started the line. A single token wider than w is
          // never split, so it ends up on a line of its own.
          layoutText = layoutText + line.trim() + "\n";
          lineCount++;
          // Stops when one more line would not fit in h. With font size 12 and spacing 4,
          // lineHeight is 16. For h = 60, lineCount 3 gives 4 * 16 = 64 > 60, so "..." ends the
          // text and the remaining tokens are dropped.
          if (trimmed && (((lineCount + 1) * lineHeight()) > h)) {
            layoutText += "...";
            line = "";
            break;
          }
          line = token;
        }
      }
      // Flushes the last partial line. It is empty after a "..." cut.
      layoutText = layoutText + line.trim();
    } else layoutText = text;
  }

  protected int lineHeight() {
    // Font size in points plus extra spacing, e.g. 12 + 4 = 16. The font must be non-null.
    return font.getSize() + lineSpacing;
  }

  @Override
  protected void renderMiddleLayer(Graphics2D g) {
    // layoutText stays null until the first layout, so nothing is drawn before then, not even the
    // super layer.
    if (layoutText == null) return;
    super.renderMiddleLayer(g);

    if (font != null) g.setFont(font);
    int w = getWidth() - (padLeft + padRight);
    int h = getHeight() - (padTop + padBottom);

    FontMetrics fm = g.getFontMetrics();
    if (!isMultiline()) {

      g.setColor(getFontColor());

      String text = layoutText;
      String extra = "";
      Rectangle2D r = null;
      Point p = new Point();
      // Shorten the text and append "..." until it fits into the widget
      do {
        // After the first pass, each retry cuts two characters and appends "...". The loop ends
        // once the text fits, when trimming is off, or at one character.
        if (r != null) {
          extra = "...";
          text = text.substring(0, text.length() - 2);
        }
        r = fm.getStringBounds(text + extra, g);
        if (alignment == Alignment.CENTER) p.x = (int) (w - r.getWidth() - r.getX()) / 2;
        else if (alignment == Alignment.RIGHT) p.x = (int) (w - r.getWidth() - r.getX());
        else p.x = (int) (1 - r.getX());

        // String bounds are relative to the baseline, with a negative y for the part above it.
        // Subtracting r.getY() puts the baseline where the text box is vertically centred.
        p.y = (int) (((h - r.getHeight()) / 2.0) - r.getY());

      } while ((trimmed) && (r.getWidth() - r.getX()) > w - 2 && (text.length() > 1));
      // p is computed inside the padded area, so padding is added only here.
      g.drawString(text + extra, p.x + padLeft, p.y + padTop);
    }
    else {
      // String.split drops trailing empty strings, so a final "\n" adds no blank line.
      String[] splits = layoutText.split("\n"); // TODO: Precompute!
      g.setColor(getFontColor());

      for (int i = 0; i < splits.length; i++) {

        int px;
        if (alignment == Alignment.CENTER) px = (w - fm.stringWidth(splits[i])) / 2;
        else if (alignment == Alignment.RIGHT) px = w - fm.stringWidth(splits[i]);
        else px = 1;

        // This is the baseline of line i. With size 12, spacing 4, descent 3 and padTop 4, line 0
        // sits at y 13 and line 1 at 29.
        g.drawString(splits[i], px + padLeft, font.getSize() + (i * lineHeight()) + padTop - fm.getDescent());
      }
    }
  }
}
