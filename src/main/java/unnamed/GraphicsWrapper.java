package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What LayoutNode paints through: an lcdui Graphics with a state stack (colour, font, stroke), a
 * clip stack, font ids (see TextMetrics) and the viewer's compound drawing operations.
 */
public final class GraphicsWrapper {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    public final Graphics g;
    private int color;
    private int font;
    private int stroke;
    private final Vector states = new Vector();
    private final Vector clips = new Vector();

    public GraphicsWrapper(Graphics g) {
        this.g = g;
    }

    public void save() {
        this.states.addElement(new int[]{this.color, this.font, this.stroke});
    }

    public void restore() {
        int[] state = (int[]) this.states.lastElement();
        this.states.removeElementAt(this.states.size() - 1);
        this.setColor(state[0]);
        this.setFont(state[1]);
        this.setStroke(state[2]);
    }

    public void pushClip() {
        this.clips.addElement(new int[]{this.g.getClipX(), this.g.getClipY(), this.g.getClipWidth(), this.g.getClipHeight()});
    }

    public void popClip() {
        int[] clip = (int[]) this.clips.lastElement();
        this.clips.removeElementAt(this.clips.size() - 1);
        this.g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public void clipRect(int x, int y, int w, int h) {
        this.g.clipRect(x, y, w, h);
    }

    public void translate(int x, int y) {
        this.g.translate(x, y);
    }

    public int getClipX() {
        return this.g.getClipX();
    }

    public int getClipY() {
        return this.g.getClipY();
    }

    public int getClipWidth() {
        return this.g.getClipWidth();
    }

    public int getClipHeight() {
        return this.g.getClipHeight();
    }

    public void setColor(int rgb) {
        this.color = rgb;
        this.g.setColor(rgb);
    }

    public void setFont(int id) {
        this.font = id;
        this.g.setFont(TextMetrics.getFont(id));
    }

    /**
     * Border styles: 30 (dotted) and 31 (dashed) draw dotted lines; 29 (solid) and the others
     * solid ones.
     */
    public void setStroke(int style) {
        this.stroke = style;
        this.g.setStrokeStyle(style == 30 || style == 31 ? Graphics.DOTTED : Graphics.SOLID);
    }

    public void fillRect(int x, int y, int w, int h) {
        this.g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        this.g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.g.drawLine(x1, y1, x2, y2);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        this.g.drawImage(img, x, y, anchor == 0 ? TOP_LEFT : anchor);
    }

    /**
     * The outline of a w by h box.
     */
    public void drawFrame(int x, int y, int w, int h) {
        this.g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Fills the box with count colours from colours[first] on, blended down (vertical) or across;
     * one colour fills it flat.
     */
    public void fillGradient(int[] colours, int x, int y, int w, int h, boolean vertical, int first, int count) {
        int steps = vertical ? h : w;
        if (count <= 1 || steps <= 1) {
            this.g.setColor(colours[first]);
            this.g.fillRect(x, y, w, h);
        } else {
            for (int i = 0; i < steps; i++) {
                // The position along the gradient in 256ths of a segment between two colours.
                int pos = i * (count - 1) * 256 / (steps - 1);
                int segment = Math.min(pos >> 8, count - 2);
                this.g.setColor(GraphicsWrapper.blend(colours[first + segment], colours[first + segment + 1], pos - (segment << 8)));
                if (vertical) {
                    this.g.drawLine(x, y + i, x + w - 1, y + i);
                } else {
                    this.g.drawLine(x + i, y, x + i, y + h - 1);
                }
            }
        }
        this.g.setColor(this.color);
    }

    private static int blend(int from, int to, int frac) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xff;
            int b = to >> shift & 0xff;
            result |= a + ((b - a) * frac >> 8) << shift;
        }
        return result;
    }

    /**
     * Draws s inside the box, clipped to it. hAlign and vAlign: 1 start, 2 centre.
     */
    public void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        Font f = TextMetrics.getFont(this.font);
        int tx = hAlign == 2 ? x + (w - f.stringWidth(s)) / 2 : x;
        int ty = vAlign == 2 ? y + (h - f.getHeight()) / 2 : y;
        this.pushClip();
        this.g.clipRect(x, y, w, h);
        this.g.drawString(s, tx, ty, TOP_LEFT);
        this.popClip();
    }

    /**
     * Draws s inside the box, cut with ellipsis to fit w: at the end when atEnd, else at the
     * start. maxChars, when above 0, cuts s to that many characters first.
     */
    public void drawStringEllipsized(String s, int x, int y, int w, int h, int hAlign, int vAlign, String ellipsis, boolean atEnd, int maxChars) {
        Font f = TextMetrics.getFont(this.font);
        int keep = s.length();
        String shown = s;
        while (keep > 0 && (f.stringWidth(shown) > w || maxChars > 0 && keep > maxChars)) {
            keep = maxChars > 0 && keep > maxChars ? maxChars : keep - 1;
            shown = atEnd ? s.substring(0, keep) + ellipsis : ellipsis + s.substring(s.length() - keep);
        }
        this.drawString(shown, x, y, w, h, hAlign, vAlign);
    }

    /**
     * Draws chars in lines wrapped at spaces within w, from the top of the box down to its bottom.
     */
    public void drawWrapped(char[] chars, int x, int y, int w, int h) {
        int lineHeight = TextMetrics.getHeight(this.font);
        int[] metrics = new int[3];
        int start = 0;
        this.pushClip();
        this.g.clipRect(x, y, w, h);
        for (int ly = y; ly < y + h; ) {
            metrics[2] = w;
            int end = TextMetrics.findBreak(chars, start, w, this.font, metrics);
            if (end < 0) {
                break;
            }
            if (end > start) {
                this.g.drawChars(chars, start, end - start, x, ly, TOP_LEFT);
                ly += lineHeight;
                start = end;
            }
        }
        this.popClip();
    }

    /**
     * Draws chars[off, off + len) with its top left at x, y.
     */
    public void drawChars(char[] chars, int off, int len, int x, int y) {
        if (len > 0) {
            this.g.drawChars(chars, off, len, x, y, TOP_LEFT);
        }
    }

    /**
     * Draws img with each colour channel scaled by palette[0] (white keeps it as it is);
     * processAlpha keeps its transparency.
     */
    public void drawTintedImage(Image img, int[] palette, int x, int y, int anchor, boolean processAlpha) {
        int tint = palette[0];
        if (tint != 0xFFFFFF) {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] rgb = new int[w * h];
            img.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                int pixel = rgb[i];
                rgb[i] = pixel & 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    rgb[i] |= (pixel >> shift & 0xff) * (tint >> shift & 0xff) / 255 << shift;
                }
            }
            img = Image.createRGBImage(rgb, w, h, processAlpha);
        }
        this.drawImage(img, x, y, anchor);
    }

    /**
     * Overview mode's mark for a line of text: a bar across w, half as high as the clip below y.
     */
    public void fillTextBar(int x, int y, int w, int colour) {
        int h = this.g.getClipY() + this.g.getClipHeight() - y;
        this.g.setColor(colour);
        this.g.fillRect(x, y + h / 4, w, Math.max(1, h / 2));
        this.g.setColor(this.color);
    }
}
