import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The texts: a long narration (the intro, text 200) laid out to a box's width wraps at spaces
 *  into lines that fit it, keeps its own line breaks, and its height is what the callers scroll. */
public class TextLayoutTest {

    @Test
    public void longTextWrapsToTheWidth() throws Exception {
        Phone.start(); // the phone's font
        TextRenderer.layoutText(200, 150, true);
        String[] lines = TextRenderer.lines[200];
        assertTrue(lines.length > 6);
        StringBuffer all = new StringBuffer();
        int blank = 0;
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], TextRenderer.lineWidth(200, i) <= 150);
            all.append(lines[i]).append(' ');
            blank += lines[i].length() == 0 ? 1 : 0;
        }
        assertEquals("the blank line between the paragraphs", 1, blank);
        assertTrue(all.toString().startsWith("Intro narration. The story of the game"));
        assertEquals(lines.length * (TextRenderer.lineHeight(200) + TextRenderer.getPadding(200)),
                TextRenderer.getTextHeight(200, 2));
        TextRenderer.layoutText(200, 150, false); // unwrapped: only its own breaks
        assertEquals(4, TextRenderer.lines[200].length);
    }
}
