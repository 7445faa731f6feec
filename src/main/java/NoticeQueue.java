import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds Actor notices: visible ones are drawn as text lines and aged each frame, dismissed ones
 * slide in beside the score, and both are removed by the rules below.
 */
public final class NoticeQueue
{
  Vector notices = new Vector();
  private int maxVisible = 5;
  private int baseY = 260;
  private int rowSpacing = 20;
  private int noticeColor = 16763904;
  
  public final void paint(Graphics g)
  {
    Enumeration entries = notices.elements();
    int drawn = 0;
    int visibleCount = 0;
    g.setClip(0, 0, 240, 320);
    while (entries.hasMoreElements())
    {
      Actor notice;
      if (!(notice = (Actor)entries.nextElement()).dismissed)
      {
        visibleCount++;
        // Counts visible notices, capped at maxVisible.
        if (visibleCount > maxVisible)
        {
          visibleCount = maxVisible;
          break;
        }
      }
    }
    entries = notices.elements();
    while (entries.hasMoreElements())
    {
      Actor notice;
      if (!(notice = (Actor)entries.nextElement()).dismissed)
      {
        g.setColor(noticeColor);
        // Stacked upward at the left edge: with 3 notices the lines sit at y 200, 220 and 240.
        RandomUtil.drawOutlinedText(g, notice.text, 0, baseY - (visibleCount - drawn) * rowSpacing, 0, 16763904, 0);
        notice.age++;
        drawn++;
        if (drawn >= maxVisible) {
          break;
        }
      }
    }
    entries = notices.elements();
    char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    if (GameCanvas.screenId == -7) {
      while (entries.hasMoreElements())
      {
        Actor notice;
        if ((notice = (Actor)entries.nextElement()).dismissed)
        {
          // Leaves room for the icon image and the score digits; each digit is the strip width
          // divided by its 10 glyphs.
          int targetX = -15 - ImageBank.images[GameCanvas.font1ImageId].getWidth() - String.valueOf(BattleMenu.killExperience).length() * ImageBank.images[BattleMenu.comboDigitsImageId].getWidth() / digits.length;
          
          g.setClip(targetX + 240, 20, ImageBank.images[GameCanvas.font1ImageId].getWidth(), ImageBank.images[GameCanvas.font1ImageId].getHeight());
          g.drawImage(ImageBank.images[GameCanvas.font1ImageId], targetX + 240, 20 - ImageBank.images[GameCanvas.font1ImageId].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
          RandomUtil.drawDigits(g, ImageBank.images[BattleMenu.comboDigitsImageId], 240 + ImageBank.images[GameCanvas.font1ImageId].getWidth() + notice.slideX, 22, 0, 1, digits, String.valueOf(notice.amount));
          if (!BattleMenu.paused)
          {
            notice.slideX -= notice.slideSpeed;
            if (notice.slideX <= targetX) {
              notice.slideX = targetX;
            } else {
              // Accelerates by 15 each frame until it reaches targetX.
              notice.slideSpeed += 15;
            }
            if ((notice.amount < GameCanvas.game.comboShown) && (notice.slideX == targetX))
            {
              notice.age++;
              if (notice.age > 10) {
                notice.age = 10;
              }
            }
          }
        }
      }
    }
    entries = notices.elements();
    while (entries.hasMoreElements())
    {
      Actor notice;
      if ((notice = (Actor)entries.nextElement()).dismissed)
      {
        // Dismissed notices go once their amount exceeds comboShown or at age 5 unless it equals
        // comboShown; others go after maxAge painted frames.
        if ((notice.amount > GameCanvas.game.comboShown) || ((notice.age == 5) && (notice.amount != GameCanvas.game.comboShown))) {
          notices.removeElementAt(notices.indexOf(notice));
          // A removal shifts the next notice into this index, so the walk starts over.
          entries = notices.elements();
        }
      }
      else if ((!notice.dismissed) && (notice.age > notice.maxAge)) {
        notices.removeElementAt(notices.indexOf(notice));
        entries = notices.elements();
      }
    }
  }
  
  public final void addNotice(String text)
  {
    notices.addElement(new Actor(text));
  }
  
  public final void addTimedNotice(String text, int noticeMaxAge)
  {
    notices.addElement(new Actor(text, noticeMaxAge));
  }
}
