package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Text measurement through lcdui Fonts, and image sizes. A font id is lcdui's style bits (bold 1,
 * italic 2, underlined 4) or'ed with a size code (0 small, 8 medium, 16 large: lcdui's small and
 * medium swapped, so that id 0 is the small plain font), in the system face.
 */
public final class TextMetrics {
    private static final Font[] fonts = new Font[32];
    /** What ImageLoader returns for data it cannot decode. */
    public static final Image missingImage = Image.createImage(1, 1);

    private TextMetrics() {
    }

    /**
     * The font id of lcdui style bits and an lcdui size.
     */
    public static byte selectFont(int style, int size) {
        return (byte) (style | TextMetrics.swapSize(size));
    }

    /**
     * Turns an lcdui size into a size code and back.
     */
    private static int swapSize(int size) {
        return size == Font.SIZE_LARGE ? size : size ^ Font.SIZE_SMALL;
    }

    public static Font getFont(int id) {
        id &= 31;
        if (TextMetrics.fonts[id] == null) {
            TextMetrics.fonts[id] = Font.getFont(Font.FACE_SYSTEM, id & 7, TextMetrics.swapSize(id & 24));
        }
        return TextMetrics.fonts[id];
    }

    public static int getHeight(int id) {
        return TextMetrics.getFont(id).getHeight();
    }

    public static int charWidth(int id, char c) {
        return TextMetrics.getFont(id).charWidth(c);
    }

    /**
     * The width of s, 0 for null.
     */
    public static int stringWidth(int id, String s) {
        return s == null ? 0 : TextMetrics.getFont(id).stringWidth(s);
    }

    public static int charsWidth(int id, char[] chars, int off, int len) {
        return TextMetrics.getFont(id).charsWidth(chars, off, len);
    }

    /**
     * The narrowest that text in this font is measured at: four of its widest letter.
     */
    public static int minWidth(int id) {
        return TextMetrics.charWidth(id, 'W') << 2;
    }

    /**
     * Finds where the line that starts at start ends within avail pixels. Returns the index after
     * the last whole word that fits (with the spaces after it), and sets metrics[2], the full line
     * width on the way in, to the width of that part. A word wider than a full line is cut where
     * the line ends. Returns start when nothing fits in what is left of the line, so the caller
     * moves to a new line, and -1 when no text is left. metrics[0] remembers a start that got no
     * room: asked again at the same start, at least one character is taken, so a caller always
     * gets on.
     */
    public static int findBreak(char[] chars, int start, int avail, int id, int[] metrics) {
        if (start >= chars.length) {
            return -1;
        }
        Font font = TextMetrics.getFont(id);
        int end = start;
        int width = 0;
        int pos = start;
        while (pos < chars.length) {
            int wordEnd = pos;
            while (wordEnd < chars.length && chars[wordEnd] != ' ') {
                wordEnd++;
            }
            int wordWidth = font.charsWidth(chars, start, wordEnd - start);
            if (wordWidth > avail) {
                if (end == start) {
                    width = wordWidth;
                }
                break;
            }
            while (wordEnd < chars.length && chars[wordEnd] == ' ') {
                wordEnd++;
            }
            end = pos = wordEnd;
            width = wordWidth;
        }
        if (end > start) {
            metrics[0] = 0;
            metrics[2] = width;
            return end;
        }
        // The first word does not fit: cut it where the line ends, unless it would fit a new line
        // (or nothing fits at all) and this start has not already been sent to one.
        int cut = start;
        int cutWidth = 0;
        while (cut < chars.length && cutWidth + font.charWidth(chars[cut]) <= avail) {
            cutWidth += font.charWidth(chars[cut++]);
        }
        if ((width <= metrics[2] || cut == start) && metrics[0] != start + 1) {
            metrics[0] = start + 1;
            metrics[2] = 0;
            return start;
        }
        if (cut == start) {
            cutWidth = font.charWidth(chars[cut++]);
        }
        metrics[0] = 0;
        metrics[2] = cutWidth;
        return cut;
    }

    /**
     * {width, height} from the header of PNG, GIF or JPEG data; {0, 0} when unknown.
     */
    public static int[] imageSize(byte[] data) {
        int[] size = new int[2];
        if (data == null || data.length < 10) {
            return size;
        }
        if ((data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' && data.length >= 24) {
            size[0] = LayoutContext.readInt(data, 16);
            size[1] = LayoutContext.readInt(data, 20);
        } else if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            size[0] = (data[6] & 0xff) | (data[7] & 0xff) << 8;
            size[1] = (data[8] & 0xff) | (data[9] & 0xff) << 8;
        } else if ((data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) {
            // Segments follow the start marker; a start of frame (C0 to CF, less C4, C8 and CC)
            // holds the height and then the width.
            int pos = 2;
            while (pos + 9 < data.length && (data[pos] & 0xff) == 0xFF) {
                int marker = data[pos + 1] & 0xff;
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    size[1] = LayoutContext.readShort(data, pos + 5);
                    size[0] = LayoutContext.readShort(data, pos + 7);
                    break;
                }
                pos += 2 + LayoutContext.readShort(data, pos + 2);
            }
        }
        return size;
    }
}
