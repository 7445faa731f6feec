/*
 * Lays out and draws marked-up text in a box of width by height pixels. setText strips colour
 * markers into parallel colour and offset lists, then layoutLines splits the text into rows by
 * character width and the break markers, recording each row's first and last index in rowBounds
 * and each page's first row in pageStarts. drawPage uses those tables to draw one vertically
 * centred page or the rows meeting the clip, splitting rows at colour switches; with revealAll
 * false it advances a shared position two characters per call for a typing effect. setFont and
 * setSize redo the layout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText
{
  private StringBuffer text;
  private String segment;
  private char currentChar;
  private int textLength;
  private int width;
  private int height;
  private Font font;
  private int rowsPerPage;
  private int wrapWidth;
  private int pageCount;
  private int[] pageStarts;
  private int[] rowBounds;
  private int lineWidth;
  private int tokenLength;
  private int parsedNumber;
  private int position;
  private int pageRowCount;
  private int cumulativeRows;
  private int boundsIndex;
  private int pageIndex;
  private int defaultColor;
  private int currentColor;
  private int[] colors;
  private int colorCount;
  private int colorIndex;
  private int[] colorValues;
  private int[] colorOffsets;
  private int drawX;
  private int segStart;
  private int rowEnd;
  private int segLength;
  
  public WrappedText()
  {
    // 64, 0 and 8 are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
    font = Font.getFont(64, 0, 8);
    setSize(24, 22);
    defaultColor = 0xFFDC5E;
    colors = new int[2];
    colors[0] = 16711680;
    colors[1] = 16711680;
    resetColors();
  }
  
  public final void clear()
  {
    text = null;
    pageStarts = null;
    rowBounds = null;
  }
  
  private void reflow()
  {
    wrapWidth = (width - 4);
    // Each row takes the font height plus 2, with no gap needed after the last, hence height + 2:
    // height 60 and a 12-pixel font give 62 / 14 = 4 rows.
    rowsPerPage = ((height + 2) / (font.getHeight() + 2));
    if (text != null) {
      layoutLines();
    }
  }
  
  /**
   * rowBounds holds [start, end] per row at 2r and 2r+1. skip 1 drops a three-character %n%
   * marker at position; skip 0 ends the row on position itself.
   */
  private void addLineBreak(int skip)
  {
    pageRowCount += 1;
    lineWidth = 0;
    // With %n% at index 10, the row ends at 9 and the next starts at 13, past the marker.
    rowBounds[(++boundsIndex)] = (position - skip);
    rowBounds[(++boundsIndex)] = (position + 1 + (skip << 1));
    // pageCount counts finished pages, not rows; pageStarts[k] is the first row of page k.
    if (pageRowCount == rowsPerPage)
    {
      pageCount += 1;
      cumulativeRows += pageRowCount;
      pageStarts[(++pageIndex)] = cumulativeRows;
      pageRowCount = 0;
    }
  }
  
  public final void setText(String s)
  {
    text = new StringBuffer(s);
    parseMarkers();
    textLength = text.length();
    layoutLines();
    // -2 matches no page argument, not even -1, so the next drawPage restarts the reveal at its
    // first row.
    pageIndex = -2;
    position = 0;
  }
  
  public final void setDefaultColor(int c)
  {
    defaultColor = c;
  }
  
  /**
   * The colours that the %c0%, %c1% ... markers select; takes effect at the next setText.
   */
  public final void setColors(int[] c)
  {
    colors = c;
  }
  
  private void resetColors()
  {
    // Entry 0 is the default colour at offset 0, so drawPage's backward search always stops at a
    // valid index.
    colorCount = 1;
    colorValues = new int[5];
    colorOffsets = new int[5];
    for (int i = 4; i >= 0; i--) {
      if (i == 0)
      {
        colorValues[i] = -1;
        colorOffsets[i] = 0;
      }
      else
      {
        colorValues[i] = -1;
        colorOffsets[i] = -1;
      }
    }
    colorIndex = 0;
  }
  
  private void parseMarkers()
  {
    resetColors();
    position = 0;
    // %cN% switches to colors[N] and %c% back to the default colour; both markers are removed from the text
    while (position < text.length()) {
      if (text.charAt(position) == '%') {
        if ((position < text.length() - 3) && (text.charAt(position + 1) == 'k'))
        {
          // Digits after "%k" are read into parsedNumber, but the marker stays in the text.
          tokenLength = 2;
          parseDigits();
        }
        else if ((position < text.length() - 2) && (text.charAt(position + 1) == 'c'))
        {
          if (text.charAt(position + 2) == '%')
          {
            pushColor(-1, position);
            text.delete(position, position + 3);
            continue;
          }
          else
          {
            tokenLength = 2;
            parseDigits();
            // Accepted only when N indexes colors and a '%' follows the digits; "%c1%" at 5 gives
            // tokenLength 3 and deletes 5 to 8. Anything else is kept as text.
            if ((parsedNumber >= 0) && (parsedNumber < colors.length) && (position + tokenLength < text.length()) && (text.charAt(position + tokenLength) == '%'))
            {
              // Earlier markers are already deleted, so offsets index the final buffer directly.
              pushColor(colors[parsedNumber], position);
              text.delete(position, position + tokenLength + 1);
              continue;
            }
            else
            {
              position += 1;
              continue;
            }
          }
        }
        else
        {
          position += 1;
          continue;
        }
      }
      position += 1;
    }
  }
  
  private void pushColor(int color, int offset)
  {
    // A switch to the colour already in force is not stored.
    if ((colorCount > 0) && (colorValues[(colorCount - 1)] == color)) {
      return;
    }
    // Both lists grow by five slots, new ones set to -1.
    if (colorCount == colorValues.length)
    {
      int[] oldValues = colorValues;
      colorValues = new int[oldValues.length + 5];
      for (int i = colorValues.length - 1; i >= 0; i--) {
        if (i >= oldValues.length) {
          colorValues[i] = -1;
        } else {
          colorValues[i] = oldValues[i];
        }
      }
      int[] oldOffsets = colorOffsets;
      colorOffsets = new int[oldOffsets.length + 5];
      for (int i = colorOffsets.length - 1; i >= 0; i--) {
        if (i >= oldOffsets.length) {
          colorOffsets[i] = -1;
        } else {
          colorOffsets[i] = oldOffsets[i];
        }
      }
    }
    colorValues[colorCount] = color;
    colorOffsets[colorCount] = offset;
    colorCount += 1;
  }
  
  private void layoutLines()
  {
    int handled = 0;
    // One slot more than the text needs, so empty text still has page 0 and row 0.
    pageStarts = new int[textLength + 2];
    // Addition binds before the shift: two ints per row for up to textLength + 1 rows.
    rowBounds = new int[textLength + 1 << 1];
    position = 0;
    tokenLength = 0;
    parsedNumber = 0;
    lineWidth = 0;
    pageRowCount = 0;
    cumulativeRows = 0;
    pageIndex = 0;
    boundsIndex = 0;
    pageStarts[pageIndex] = 0;
    rowBounds[boundsIndex] = 0;
    pageCount = 0;
    // %n% forces a line break, %p% a page break
    while (position < textLength)
    {
      currentChar = text.charAt(position);
      // A marker needs two more characters, so a '%' in the last two places is plain text.
      if ((currentChar == '%') && (position < textLength - 2)) {
        char next;
        if ((next = text.charAt(position + 1)) == 'n')
        {
          if (text.charAt(position + 2) == '%') {
            // A %n% at the very end adds no empty row; the closing block ends the last row before
            // the marker.
            if (position == textLength - 3) {
              break;
            }
            addLineBreak(1);
            position += 3;
            handled = 1;
          }
        }
        else if ((next == 'p') && (text.charAt(position + 2) == '%'))
        {
          if (position == textLength - 3) {
            break;
          }
          // Counts the row being closed and starts a new page whatever pageRowCount was.
          pageRowCount += 1;
          lineWidth = 0;
          rowBounds[(++boundsIndex)] = (position - 1);
          position += 3;
          // The next row starts past the three-character %p%.
          rowBounds[(++boundsIndex)] = position;
          pageCount += 1;
          cumulativeRows += pageRowCount;
          pageStarts[(++pageIndex)] = cumulativeRows;
          pageRowCount = 0;
          handled = 1;
        }
      }
      if (handled == 0)
      {
        lineWidth += font.charWidth(currentChar);
        // With wrapWidth 20 and 6-pixel characters, the fourth brings 24: position steps back so
        // the row ends on the third, and the increment below returns to the fourth, which is
        // measured again on the new row.
        if (lineWidth > wrapWidth)
        {
          position -= 1;
          addLineBreak(0);
        }
        else if (lineWidth == wrapWidth)
        {
          // An exact fit ends the row on this character.
          addLineBreak(0);
        }
        position += 1;
      }
      else
      {
        // Reset so the character after a marker is measured.
        handled = 0;
      }
    }
    // A partial last row closes the final page; text ending exactly on a break adds nothing. Empty
    // text leaves pageCount 0.
    if ((pageRowCount != 0) || (lineWidth != 0))
    {
      pageCount += 1;
      // A partial row counts as one more row.
      cumulativeRows += pageRowCount + (lineWidth != 0 ? 1 : 0);
      // The last row ends on the final character, or just before a trailing marker.
      rowBounds[(++boundsIndex)] = (position - 1);
      pageStarts[(++pageIndex)] = cumulativeRows;
    }
  }
  
  private void parseDigits()
  {
    if ((position + tokenLength < text.length()) && (Character.isDigit(text.charAt(position + tokenLength))))
    {
      parsedNumber = 0;
      while ((position + tokenLength < text.length()) && (Character.isDigit(text.charAt(position + tokenLength))))
      {
        parsedNumber = parsedNumber * 10 + Character.digit(text.charAt(position + tokenLength), 10);
        tokenLength += 1;
      }
    }
    else
    {
      parsedNumber = -1;
    }
  }
  
  public final void setFont(Font f)
  {
    if (font == f) {
      return;
    }
    font = f;
    reflow();
  }
  
  public final void setSize(int w, int h)
  {
    if ((width == w) && (height == h)) {
      return;
    }
    width = w;
    height = h;
    reflow();
  }
  
  public final int getPageCount()
  {
    // At least 1, so empty text still reports one page.
    return Math.max(1, pageCount);
  }
  
  public final void draw(Graphics g, int x, int y)
  {
    // 20 is TOP | LEFT; page -1 draws the rows inside the clip, fully revealed.
    drawPage(g, x, y, 20, -1, true);
  }
  
  public final boolean drawPage(Graphics g, int x, int y, int anchor, int page, boolean revealAll)
  {
    boolean fullyShown = true;
    g.setFont(font);
    int firstRow;
    int endRow;
    int offsetY;
    if (page >= 0)
    {
      firstRow = pageStarts[page];
      endRow = pageStarts[(page + 1)];
      // Centres the block vertically: 3 rows of a 12-pixel font take 3 * 14 - 2 = 40, so in height
      // 60 the offset is 10.
      offsetY = height - ((endRow - firstRow) * (font.getHeight() + 2) - 2) >> 1;
    }
    else
    {
      // Row r spans r * (h + 2) to r * (h + 2) + h; with clipY 30, y 0 and h 12, (30 + 2) / 14
      // gives row 2.
      if ((firstRow = Math.max(0, (g.getClipY() - y + 2) / (font.getHeight() + 2))) > cumulativeRows) {
        return true;
      }
      // endRow is exclusive and rounds up: a clip bottom of 50 gives (50 + 13) / 14 = 4, so row 3,
      // starting at 42, is drawn.
      if ((endRow = Math.min(cumulativeRows, (g.getClipY() + g.getClipHeight() - y + font.getHeight() + 1) / (font.getHeight() + 2))) < 0) {
        return true;
      }
      offsetY = 0;
    }
    if (page != pageIndex)
    {
      // A different page restarts the reveal at its first character.
      position = rowBounds[(firstRow << 1)];
      pageIndex = page;
    }
    // Walks back to the last colour switch at or before the first drawn character.
    colorIndex = (colorCount - 1);
    while ((colorIndex >= 0) && (colorOffsets[colorIndex] > rowBounds[(firstRow << 1)])) {
      colorIndex -= 1;
    }
    if (colorValues[colorIndex] != -1) {
      currentColor = colorValues[colorIndex];
    } else {
      currentColor = defaultColor;
    }
    g.setColor(currentColor);
    for (int row = firstRow; row < endRow; row++)
    {
      segStart = rowBounds[(row << 1)];
      rowEnd = rowBounds[((row << 1) + 1)];
      if (segStart <= rowEnd)
      {
        // Right and centre alignment use the row's string width; the default keeps a 2-pixel
        // margin.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
          drawX = (width - 2 - font.stringWidth(text.toString().substring(segStart, rowEnd + 1)));
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
          drawX = (width - font.stringWidth(text.toString().substring(segStart, rowEnd + 1)) >> 1);
        } else {
          drawX = 2;
        }
        // Moves to a switch that starts at or before this segment.
        if ((colorIndex + 1 < colorCount) && (colorOffsets[(colorIndex + 1)] - 1 < segStart)) {
          colorIndex++;
        }
        // Ends the segment before a switch that falls inside the row.
        if ((colorIndex + 1 < colorCount) && (colorOffsets[(colorIndex + 1)] <= rowEnd)) {
          segLength = (colorOffsets[(colorIndex + 1)] - segStart);
        } else {
          segLength = (rowEnd - segStart + 1);
        }
        for (;;)
        {
          if (colorValues[colorIndex] != -1)
          {
            if (currentColor != colorValues[colorIndex])
            {
              currentColor = colorValues[colorIndex];
              g.setColor(currentColor);
            }
          }
          else if (currentColor != defaultColor)
          {
            currentColor = defaultColor;
            g.setColor(currentColor);
          }
          // Partial reveal: segment 0 to 9 with position 4 draws characters 0 to 3, moves position
          // to 6 and returns false.
          if ((revealAll) || (position > segStart + segLength))
          {
            segment = text.toString().substring(segStart, segStart + segLength);
          }
          else
          {
            if (position < segStart) {
              // Jumping to segStart + 1 shows a new segment's first character at once.
              position = (segStart + 1);
            }
            segment = text.toString().substring(segStart, position);
            position += 2;
            fullyShown = false;
          }
          if (page >= 0) {
            g.drawString(segment, x + drawX, y + offsetY + (row - firstRow) * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawString(segment, x + drawX, y + row * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
          }
          // Stopping here keeps all later text hidden until later calls.
          if (!fullyShown) {
            return fullyShown;
          }
          // The segment reached the row end.
          if (rowEnd - segStart - segLength < 0) {
            break;
          }
          // The next segment is drawn right after this one.
          drawX += font.stringWidth(segment);
          segStart += segLength;
          if ((colorIndex + 1 < colorCount) && (colorOffsets[(colorIndex + 1)] - 1 < segStart)) {
            colorIndex++;
          }
          if ((colorIndex + 1 < colorCount) && (colorOffsets[(colorIndex + 1)] <= rowEnd)) {
            segLength = (colorOffsets[(colorIndex + 1)] - segStart);
          } else {
            segLength = (rowEnd - segStart + 1);
          }
        }
      }
    }
    return fullyShown;
  }
  
  public final int getTextHeight()
  {
    // Rows are spaced by height + 2 without a gap after the last: 3 rows of a 12-pixel font give
    // 40.
    return cumulativeRows * (font.getHeight() + 2) - 2;
  }
}
