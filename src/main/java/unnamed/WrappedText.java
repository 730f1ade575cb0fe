package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This is a class representing text of arbitrary length that
 * can be wrapped at the edge of the screen and/or can contain
 * embedded images.
 */
public final class WrappedText
{
    // Start index, end index and pixel width of each line
    public short [][]       lines          = null;

    // The font used for rendering this text
    private TextRenderer2    font       = null;

    // A resource with images for embedding into this text
    private AnimatedSprite    icon       = null;

    // The text of caracters
    private short []         chars      = null;

    // The width this is currently layed out for
    private int              width      = 0;

    // The height in pixels when rendered
    private int              height     = 0;

    /**
     * This creates a wrapped text from a localized string.
     * @param font The font to display the text with
     * @param textId Index of the string, or -1 for an empty text
     */
    public WrappedText(TextRenderer2 font, int textId)
    {
        // -1 gives an empty text; any other id must be a valid index into Resources.texts.
        if  (textId == -1)
             chars = new short[0];
        else chars = font.recode(Resources.texts[textId]);

        this.font   = font;

        // First pass of wrapping
        layout(Settings.screenWidth);
    }

    /**
     * This creates a wrapped text from a localized string with embedded images.
     * @param font The font to display the text with
     * @param textId Index of the string, or -1 for an empty text
     * @param icons Name of a resource containing icons.
     */
    public WrappedText(TextRenderer2 font, int textId, String icons)
    {
        if  (textId == -1)
             chars = new short[0];
        else chars = font.recode(Resources.texts[textId]);

        icon = new AnimatedSprite(icons);

        this.font   = font;

        // First pass of wrapping
        layout(Settings.screenWidth);
    }

    /**
     * Creates a WrappedText from a String.
     * @param font Font for rendering the text.
     * @param string String to show, null gives an empty text.
     */
    public WrappedText(TextRenderer2 font, String string)
    {
        // Null becomes an empty string so toGlyphs never receives null.
        if  (string == null)
             string = new String();

        chars = font.toGlyphs(string);
        this.font = font;

        // First pass of wrapping
        layout(Settings.screenWidth);
    }

    /**
     * Creates a WrappedText with embedded images from a String.
     * @param font Font for rendering the text.
     * @param string String to show, null gives an empty text.
     * @param icons The resource containing the icon images, or null.
     */
    public WrappedText(TextRenderer2 font, String string, String icons)
    {
        if  (string == null)
             string = new String();

        chars = font.toGlyphs(string);
        if (icons != null) icon = new AnimatedSprite(icons);
        this.font = font;

        // First pass of wrapping
        layout(Settings.screenWidth);
    }

    /**
     * Changes the wrapped text to display a new string.
     * @param text New text to show.
     */
    public final void setText(String text)
    {
        if (text == null) text = new String();
        chars = font.toGlyphs(text);
        layout(width);
    }

    /**
     * Converts the string and appends the result to the current text.
     * @param string String to append.
     */
    public final void appendText(String string)
    {
        // Unlike setText, this appends to the existing text rather than replacing it.
        appendChars(font.toGlyphs(string));
    }

    public final void appendChars(short [] extra)
    {
        short [] text = new short[chars.length + extra.length];

        // Concatenate to old chars
        System.arraycopy(chars, 0, text, 0, chars.length);
        System.arraycopy(extra, 0, text, chars.length, extra.length);

        chars = text;

        // Layout the new chars in the text
        layout(width);
    }

    /**
     * Embedded images will be loaded from 'icons' hereafter.
     * @param icons Resource name containing icon images.
     */
    public final void setIcon(String icons)
    {
        icon = new AnimatedSprite(icons);
    }

    /**
     * @return The resource with images embedded in this text.
     */
    public final AnimatedSprite getIcon()
    {
        return icon;
    }

    /**
     * This actually wraps the text to screen width of 'w'.
     * @param w The pixel width size to wrap at
     */
    public final void layout(int w)
    {
        int lineCount = 0;
        int lineWidth = 0;
        boolean carry = false;
        boolean splitSpace = false;

        short startIndex = -1;
        short endIndex = -1;

        // A width smaller than the font's extra spacing cannot hold a glyph, so it is rejected
        // rather than looping.
        if  (w < font.spaceWidth)
             throw new RuntimeException("To small width for resize text (" + w + ").");

        // Clear lines
        width = w;
        // There is always at least one line entry, even for an empty text.
        lines = new short[][] { new short[] { 0, 0, 0 } };

        for (short c = 0; c < chars.length; c++)
        {
             short key = chars[c];

             if  (startIndex == -1)
             {
                  // After a forced wrap, leading spaces are dropped from the new line.
                  if  (carry && font.isSpace(key))
                       continue;   // Skipped at the start of a wrapped line

                  carry = false;
                  startIndex = c;
                  lineWidth = 0;
             }

             // A line break ends the line
             if  (font.isLineBreak(key))
             {
                  if  (c > 0 && font.isLineBreak(chars[c-1]) == false &&
                       font.isSpace(chars[c-1]) == false)
                       endIndex = (short)(c - 1);

                  // No split point yet, end the line at its start
                  if  (endIndex == -1) endIndex = startIndex;
                  splitSpace = true;
             }
             else
             {
                  boolean iconMarker = font.isIconMarker(key);
                  boolean space = font.isSpace(key);
                  int measure = 0;

                  // An icon marker is a two-slot entry: the following slot holds the image
                  // index in the font's coding. Without icons it is measured as twice the extra
                  // spacing.
                  if  (iconMarker)
                  {
                       // The next character holds the image index
                       key = chars[++c];
                       if (icon == null) measure = font.spaceWidth<<1;
                       else measure = iconWidth(key);
                  }
                  else
                  {
                       measure = font.measure(key);
                  }

                  lineWidth += measure;

                  // Check if we need to split this row
                  if  (lineWidth > w)
                  {
                       splitSpace = true;
                       carry = true;

                       // With an earlier split point and a character that is not a space,
                       // the code looks ahead to decide between breaking at that point and
                       // breaking mid-word.
                       if  (endIndex != -1 && !space)
                       {
                            // Measure the word after the last split point
                            int nextWidth = 0;
                            boolean start = false;

                            int startWord = endIndex == -1 ? 0 : endIndex+1;

                            // Find the total length of the next text
                            for (int nextIndex = startWord; nextIndex < chars.length && nextWidth < w; nextIndex++)
                            {
                                 if  (start)
                                 {
                                      if  (font.isIconMarker(chars[nextIndex]))
                                      {
                                           nextIndex++;
                                           if (icon == null) nextWidth += font.spaceWidth<<1;
                                           else nextWidth += iconWidth(chars[nextIndex]);
                                           continue;
                                      }

                                      // Stop at the end of the word
                                      if  (font.isLineBreak(chars[nextIndex]) || font.isSpace(chars[nextIndex]) )
                                           break;

                                      nextWidth += font.measure(chars[nextIndex]);
                                 }
                                 else
                                 {
                                      if  (font.isSpace(chars[nextIndex]) == false)
                                           start = true;
                                 }
                            }

                            // The next word is wider than a whole line, so split it here
                            if (nextWidth > w)
                            {
                                 // Steps back before the overflowing character, and before its
                                 // index slot too if it was an icon, so the line ends just before it.
                                 c--;
                                 if (iconMarker) c--;
                                 endIndex = c;
                            }
                            else
                            {
                                 // Continue after the last split point
                                 c = endIndex;
                            }
                       }
                       else
                       {
                            // Move the split to current width position, before an image's marker
                            // too; an image that starts the line stays on it whole.
                            c--;
                            if (iconMarker) c += c > startIndex ? -1 : 1;
                            endIndex = c;
                       }
                  }
                  else
                  {
                       // A line may end here
                       if  (space == false && (c == chars.length - 1 || (c <= chars.length - 2 && font.isSpace(chars[c+1]))))
                            endIndex = c;
                  }

                  // The last character ends the line
                  if  (c == chars.length - 1)
                  {
                       if  (startIndex != -1)
                            splitSpace = true;
                  }
             }

             // Store the finished line
             if  (splitSpace)
             {
                  // Grows ten lines at a time to avoid reallocating on every line.
                  if (lineCount >= lines.length) growLines(lines.length + 10);

                  lines[lineCount][0] = startIndex;
                  lines[lineCount][1]   = endIndex;
                  // The stored third value is whatever measureRange returns for the line span, used as
                  // its pixel width when aligning.
                  lines[lineCount][2] = font.measureRange(chars, lines[lineCount][0], lines[lineCount][1]);
                  lineCount++;
                  startIndex = -1;
                  endIndex = -1;
                  splitSpace = false;
             }
        }

        // Trims unused trailing entries so lines.length equals the line count.
        if  (lines.length > 1 && lineCount < lines.length)
             growLines(lineCount);

        if  (lines.length == 1)
        {
             // With a single entry the width is the running measure lineWidth, which overwrites the
             // stored value.
             lines[0][2] = (short)lineWidth;
             height = font.lineHeight;
        }
        else
        {
             // Lines are separated by one pixel. For example 3 lines at lineHeight 10 give 3*10 + 2 =
             // 32.
             height = lines.length * font.lineHeight + (lines.length - 1);
        }
    }

    /**
     * The width of the icon a code after '&' names: the bitmap font codes digits from 271 up,
     * the system font keeps the character.
     */
    private int iconWidth(short code)
    {
        return icon.frameWidth(font instanceof FontRenderer ? code - '0' : code - 271);
    }

    /**
     * Resizes lines to 'lineCount', keeping the existing entries that fit.
     * @param lineCount number of new lines
     */
    private void growLines(int lineCount)
    {
        short [][] resized = new short[lineCount][3];
        // Copies only as many entries as both arrays hold, so this can shrink as well as grow.
        if  (resized.length > lines.length) System.arraycopy(lines, 0, resized, 0, lines.length);
        else System.arraycopy(lines, 0, resized, 0, resized.length);
        lines = resized;
    }

    /**
     * @return The width the lines have been wrapped to.
     */
    public final int getWidth()
    {
        return width;
    }

    /**
     * The width of the first line.
     * @return The width of the first line.
     */
    public final int getLineWidth(int index)
    {
        // The index is ignored; the first line's width is always returned.
        return lines[0][2];
    }

    /**
     * @return The height in pixels of this text
     */
    public final int getHeight()
    {
        return height;
    }

    /**
     * @param start Not used
     * @param count Number of lines minus one
     * @return The height in pixels of count + 1 lines
     */
    public final int measureLines(int start, int count)
    {
        count++;
        // Matches the layout height formula. For example count 1 becomes 2 lines: 2*lineHeight + 1.
        return count*font.lineHeight + (count>1 ? count-1 : 0);
     }

    /**
     * Returns a plain text representation of this text.
     */
    public final String toString()
    {
        return font.toText(chars);
    }

    /**
     * Draws the whole text on the given graphics context.
     * @param g Graphics to paint with.
     * @param x Left edge of the area the text is wrapped in.
     * @param y Vertical position for first line.
     * @param textAlign 0 centers the lines, 2 aligns them right,
     * other values align them left.
     */
    public final void paint(Graphics g, int x, int y, int textAlign)
    {
        paintLines(g, x, y, 0, lines.length-1, textAlign);
    }

    /**
     * Draws a sub-span of lines in this text on the graphics context.
     * @param g The graphics context to paint on.
     * @param x Left edge of the area the text is wrapped in.
     * @param y Vertical position of the first line painted.
     * @param startLine First line number to display
     * @param endLine Last line number to display.
     * @param textAlign 0 centers the lines, 2 aligns them right,
     * other values align them left.
     */
    public final void paintLines(Graphics g, int x, int y, int startLine, int endLine, int textAlign)
    {
        // An empty text draws nothing, even though one line entry exists.
        if  (chars.length == 0)
             return;

        for (int l = startLine; l <= endLine; l++)
        {
             int row = l-startLine;
             int offset = 0;

             if  (textAlign == 0)
                  offset = (width - lines[l][2])>>1;
             else
             if  (textAlign == 2)
                  offset = width - lines[l][2];

             // row is counted from startLine, so the first painted line lands at y whatever its
             // index.
             font.drawText(g, x + offset, y + row*(font.lineHeight + 1), chars, icon, lines[l][0], lines[l][1]);
        }
    }
}
