/*
 * Builds a small demo page from style entries, nodes and encoded tags, and shows it on a canvas.
 * buildPage adds the style entries first, since tag headers store their indices, then nests nodes
 * through add. The canvas lays the root out again only when its width changes, and repaints it
 * over a white background each time. tag writes the byte format that LayoutContext describes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The example: a small page built the way a caller builds one, laid out to the canvas width and
 * painted through a GraphicsWrapper.
 */
public final class PageMidlet extends MIDlet {
    /** The field list of a tag with no fields. */
    public static final byte[] NONE = {};
    /**
     * One string that the text tags slice by start and length: the heading is 0 to 12, the
     * paragraph 12 to 102, the four cells 102 to 122, and the label takes the 11 characters after
     * them.
     */
    private static final String TEXT = "A small page" + "LayoutNode wraps this paragraph into lines that fit the width of the screen, "
            + "word by word." + "Fruit" + "Price" + "Apples" + "1.20" + "Remember me";

    private final Canvas canvas = new Canvas() {
        private final LayoutContext ctx = new LayoutContext(TEXT);
        private final LayoutNode root = PageMidlet.buildPage(this.ctx);
        // -1 matches no real width, so the first paint always lays out.
        private int laidOutWidth = -1;

        protected void paint(Graphics g) {
            int w = this.getWidth();
            // Layout depends on the width, so a resize clears the old boxes with resetLayout
            // before laying out again; an unchanged width reuses them.
            if (this.laidOutWidth != w) {
                this.ctx.viewportWidth = w;
                this.root.resetLayout();
                this.root.layoutChildren(w, 1, this.ctx);
                this.laidOutWidth = w;
            }
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, this.getHeight());
            this.root.paint(new GraphicsWrapper(g), this.ctx, 0, 0, w, this.getHeight(), 2);
        }
    };

    protected void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * A heading, a paragraph that wraps, a two by two table, and a line with an image without
     * data and a checkbox.
     */
    static LayoutNode buildPage(LayoutContext ctx) {
        // Entries are added before any tag, since each tag header stores the entry index returned
        // here.
        StyleTable styles = ctx.styles;
        int heading = styles.addEntry();
        styles.set(heading, 7, TextMetrics.selectFont(1, 16), 9);
        styles.set(heading, 4, 0x203080, 9);
        styles.set(heading, 24, 6, 9);
        int paragraph = styles.addEntry();
        styles.set(paragraph, 24, 8, 9);
        styles.set(paragraph, 38, 4, 9);
        styles.set(paragraph, 39, 4, 9);
        styles.set(paragraph, 40, 4, 9);
        styles.set(paragraph, 41, 4, 9);
        styles.set(paragraph, 0, 0xF0F0E0, 9);
        int cell = styles.addEntry();
        for (int side = 0; side < 4; side++) {
            styles.set(cell, 26 + side, 0x808080, 9);
            styles.set(cell, 30 + side, 1, 9);
            styles.set(cell, 34 + side, 29, 16);
            styles.set(cell, 38 + side, 3, 9);
        }
        int checkbox = styles.addEntry();
        styles.set(checkbox, 42, 12, 9);
        styles.set(checkbox, 43, 12, 9);
        styles.set(checkbox, 23, 4, 9);
        LayoutNode root = PageMidlet.node(PageMidlet.tag(1, -1, -1, NONE, null));
        PageMidlet.add((LayoutNode) PageMidlet.add(root, PageMidlet.node(PageMidlet.tag(1, heading, -1, NONE, null))), PageMidlet.text(0, 12, heading));
        PageMidlet.add((LayoutNode) PageMidlet.add(root, PageMidlet.node(PageMidlet.tag(1, paragraph, -1, NONE, null))), PageMidlet.text(12, 90, -1));
        LayoutNode table = (LayoutNode) PageMidlet.add(root, PageMidlet.node(PageMidlet.tag(19, -1, -1, NONE, null)));
        // The cells' texts follow the 102 characters of heading and paragraph in TEXT; start then
        // advances by each cell's length, reaching 122 for the label.
        int start = 102;
        String[] cells = {"Fruit", "Price", "Apples", "1.20"};
        for (int r = 0; r < 2; r++) {
            LayoutNode row = (LayoutNode) PageMidlet.add(table, PageMidlet.node(PageMidlet.tag(20, -1, -1, NONE, null)));
            for (int c = 0; c < 2; c++) {
                int length = cells[r * 2 + c].length();
                // Span 1 is positive, so each cell covers one column.
                PageMidlet.add((LayoutNode) PageMidlet.add(row, PageMidlet.node(PageMidlet.tag(21, cell, -1, LayoutContext.CELL_FIELDS, new Object[]{new Integer(1)}))), PageMidlet.text(start, length, -1));
                start += length;
            }
        }
        LayoutNode line = (LayoutNode) PageMidlet.add(root, PageMidlet.node(PageMidlet.tag(1, -1, -1, NONE, null)));
        // Slot 0 has a source name but no bytes, so ImageLoader.load for ref 0 fails to decode and
        // returns TextMetrics.missingImage.
        ctx.imageData.addElement(null);
        ctx.imageSources.addElement("logo.png");
        PageMidlet.add(line, PageMidlet.tag(3, -1, -1, LayoutContext.IMAGE_FIELDS, new Object[]{new Integer(0), "Logo", new Integer(0)}));
        // Element id 1 in the header links this checkbox to the form value stored next; "1" starts
        // with '1', so ElementText reads it as checked.
        PageMidlet.add(line, PageMidlet.tag(4, checkbox, 1, NONE, null));
        ctx.formModel.setValue(1, "1".toCharArray());
        PageMidlet.add(line, PageMidlet.text(start, 11, -1));
        return root;
    }

    /**
     * Appends child (a LayoutNode or a tag) to parent and returns it.
     */
    public static Object add(LayoutNode parent, Object child) {
        // children must already have a free slot at childCount.
        parent.children[parent.childCount++] = child;
        // Only nodes get a parent link, which absolutePosition walks up; tags stored directly have
        // none.
        if (child instanceof LayoutNode) {
            ((LayoutNode) child).parent = parent;
        }
        return child;
    }

    public static LayoutNode node(byte[] tag) {
        LayoutNode node = new LayoutNode();
        node.tagData = tag;
        return node;
    }

    /**
     * A text tag for the slice of the source text from start.
     */
    public static byte[] text(int start, int length, int style) {
        // The -1 is the lineBreaks index that text carries until it is wrapped.
        return PageMidlet.tag(0, style, -1, LayoutContext.TEXT_FIELDS, new Object[]{new Integer(start), new Integer(length), new Integer(-1)});
    }

    /**
     * A tag of kind with a style entry and an element id in its header (each left out when -1),
     * then values laid out by fields: Integers for types 1, 2 and 4, Strings for blocks.
     */
    public static byte[] tag(int kind, int style, int id, byte[] fields, Object[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(kind);
            // Each header entry is an id byte plus a short, 3 bytes; tag(21, s, -1, CELL_FIELDS,
            // {1}) gives kind 21, length 3, id 0, short s and span byte 1, 7 bytes in all.
            out.writeShort((style >= 0 ? 3 : 0) + (id >= 0 ? 3 : 0));
            if (style >= 0) {
                out.writeByte(0);
                out.writeShort(style);
            }
            if (id >= 0) {
                out.writeByte(1);
                out.writeShort(id);
            }
            for (int f = 0; f < fields.length; f++) {
                // writeUTF puts a 2-byte length before the bytes, the block layout that field type
                // 5 expects.
                if (fields[f] == 5) {
                    out.writeUTF((String) values[f]);
                } else {
                    int value = ((Integer) values[f]).intValue();
                    // writeByte and writeShort keep only the low 8 or 16 bits of value.
                    if (fields[f] == 1) {
                        out.writeByte(value);
                    } else if (fields[f] == 2) {
                        out.writeShort(value);
                    } else {
                        out.writeInt(value);
                    }
                }
            }
        } catch (IOException e) {
            // The stream only writes to memory, so the checked IOException is just rethrown
            // unchecked.
            throw new RuntimeException(e.toString());
        }
        return bytes.toByteArray();
    }
}
