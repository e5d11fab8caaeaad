import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's texts by id, wrapped into lines and drawn in the phone's font. The texts come from
 * the resource "/texts": UTF-8, one text a line, id = line number from 0, "\n" (backslash, n)
 * is a line break inside a text. Lines are laid out once by layoutText(); the other members read them.
 * Anchors are Graphics bits: HCENTER (1), VCENTER (2), RIGHT (8); 0 is left and top.
 * Fonts: 0 small, 1 medium bold, 2 medium (the game uses 2).
 */
public class TextRenderer {

  /** Pixels between two lines, also below the last line of a text. */
  private static final int PAD = 2;

  private static final int WHITE = 0xFFFFFF;

  private static String[] texts;

  /** The laid-out lines of each text id; null until layoutText(id, ...) runs. */
  public static String[][] lines;

  static {
    Vector v = new Vector();
    try {
      InputStream in = TextRenderer.class.getResourceAsStream("/texts");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[512];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      in.close();
      String s = new String(out.toByteArray(), "UTF-8");
      StringBuffer t = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c == '\n') {
          v.addElement(t.toString());
          t.setLength(0);
        } else if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
          t.append('\n');
          i++;
        } else if (c != '\r') {
          t.append(c);
        }
      }
      if (t.length() > 0) {
        v.addElement(t.toString());
      }
    } catch (Exception e) {
      // No texts: every id is then empty.
    }
    texts = new String[v.size()];
    v.copyInto(texts);
    lines = new String[texts.length][];
  }

  private static Font font(int font) {
    return Font.getFont(Font.FACE_SYSTEM, font == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
            font == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
  }

  /** The lines of a laid-out id, or null for a negative, unknown or not laid-out id. */
  private static String[] rows(int id) {
    return id >= 0 && id < lines.length ? lines[id] : null;
  }

  /** Splits s at its line breaks and wraps each part at spaces so that lines fit width. */
  private static String[] wrap(String s, Font f, int width) {
    Vector v = new Vector();
    int start = 0;
    int space = -1;
    for (int i = 0; i <= s.length(); i++) {
      char c = i < s.length() ? s.charAt(i) : '\n';
      if (c != ' ' && c != '\n') {
        continue;
      }
      if (space >= start && f.substringWidth(s, start, i - start) > width) {
        v.addElement(s.substring(start, space));
        start = space + 1;
      }
      if (c == '\n') {
        v.addElement(s.substring(start, i));
        start = i + 1;
      } else {
        space = i;
      }
    }
    String[] r = new String[v.size()];
    v.copyInto(r);
    return r;
  }

  /** Draws one line; with HCENTER or RIGHT it is placed inside x..x+w (w may be 0). */
  private static void put(Graphics g, Font f, String s, int x, int y, int w, int anchor,
                          int color) {
    if ((anchor & Graphics.HCENTER) != 0) {
      x += (w - f.stringWidth(s)) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x += w - f.stringWidth(s);
    }
    g.setColor(color);
    g.setFont(f);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Lays out text id into lines[id]: its line breaks, and wrapped to width when wrap is set. */
  public static void layoutText(int id, int width, boolean wrap) {
    if (id >= 0 && id < texts.length) {
      lines[id] = wrap(texts[id], font(2), wrap ? width : Integer.MAX_VALUE);
    }
  }

  /** Height of one line of id, without the gap. */
  public static int lineHeight(int id) {
    return font(2).getHeight();
  }

  public static int lineWidth(int id, int line) {
    return font(2).stringWidth(lines[id][line]);
  }

  /** The gap below each line of id. */
  public static int getPadding(int id) {
    return PAD;
  }

  /** Height that id takes in a stack of texts: each line plus its gap; 0 if none. */
  public static int getTextHeight(int id, int font) {
    String[] r = rows(id);
    return r == null ? 0 : r.length * (font(font).getHeight() + PAD);
  }

  public static void drawLine(int id, int line, int x, int y, Graphics g, int anchor) {
    put(g, font(2), lines[id][line], x, y, 0, anchor, WHITE);
  }

  /** Draws line `line` of id followed by s (such as loading dots), shifted by dx, dy. */
  public static void drawTextLine(int id, int line, String s, int x, int y, int dx, int dy,
                                  Graphics g, int anchor) {
    put(g, font(2), lines[id][line] + s, x + dx, y + dy, 0, anchor, WHITE);
  }

  /** Draws all lines of id from y down, each aligned on x by anchor. */
  public static void drawTextBlock(int id, int x, int y, Graphics g, int anchor, int font) {
    String[] r = rows(id);
    Font f = font(font);
    for (int i = 0; r != null && i < r.length; i++) {
      put(g, f, r[i], x, y + i * (f.getHeight() + PAD), 0, anchor, WHITE);
    }
  }

  /**
   * Draws id at (ox + x, oy + y), clipped to the band from oy down clipH pixels and from ox
   * right; the clip is restored afterwards.
   */
  public static void drawText(int id, int x, int y, int ox, int oy, int clipH, Graphics g,
                              int anchor, int font) {
    String[] r = rows(id);
    if (r == null) {
      return;
    }
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.clipRect(ox, oy, cx + cw - ox, clipH);
    Font f = font(font);
    for (int i = 0; i < r.length; i++) {
      put(g, f, r[i], ox + x, oy + y + i * (f.getHeight() + PAD), 0, anchor, WHITE);
    }
    g.setClip(cx, cy, cw, ch);
  }

  /**
   * Draws a string wrapped to w inside the box x, y, w, h, placed by anchor; at most maxLines
   * lines (0 or less: all); color -1 is the default white.
   */
  public static void drawText(String s, int x, int y, int w, int h, Graphics g, int anchor,
                              int font, int maxLines, int color) {
    Font f = font(font);
    String[] r = wrap(s, f, w);
    int n = maxLines > 0 && maxLines < r.length ? maxLines : r.length;
    int lh = f.getHeight() + PAD;
    if ((anchor & Graphics.VCENTER) != 0) {
      y += (h - n * lh + PAD) / 2;
    }
    for (int i = 0; i < n; i++) {
      put(g, f, r[i], x, y + i * lh, w, anchor, color == -1 ? WHITE : color);
    }
  }
}
