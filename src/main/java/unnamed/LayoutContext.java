package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One page: its source text, styles, images, form state, settings and the scratch state of
 * layout. The statics describe the tag format.
 *
 * A tag is a byte[]: tag[0] is the kind, tag[1..2] the header length, then header entries (an id
 * byte and a value sized by FIELD_TYPES[id]), then the kind's fields in the order of its field
 * list (1 byte, 2 short, 4 int, 5 block: a 2-byte length and the bytes). The kinds: 0 text, 32
 * wrapped text, 1 block, 2 line break, 3 image, 4 checkbox, 5 radio, 6 file field, 7 text area, 9
 * select, 12 rule, 13 button, 14 and 15 push and clear a text state, 17 object, 19 table, 20 row,
 * 21 cell, 22 highlight, 25 input, 28 placeholder, 31 marker, 51 special box.
 */
public final class LayoutContext {
    /**
     * Header value types by id: 0 the style entry index, 1 the element id; ids 2 to 5 hold data
     * for other parts of the viewer, which layout steps over.
     */
    public static final byte[] FIELD_TYPES = {2, 2, 1, 3, 4, 5};
    /** Text: start in the source text, length, index into lineBreaks (-1 before wrapping). */
    public static final byte[] TEXT_FIELDS = {4, 2, 2};
    /** Image: index into imageData and imageSources, alt text, image flags. */
    public static final byte[] IMAGE_FIELDS = {2, 5, 1};
    /** Object: index into imageData and imageSources, label, image flags. */
    public static final byte[] OBJECT_FIELDS = {2, 5, 1};
    /** Input: type, flags (1 takes no space; bit 0 is not painted). */
    public static final byte[] INPUT_FIELDS = {1, 1};
    /** Button: type. */
    public static final byte[] BUTTON_FIELDS = {1};
    /** Cell: span, positive for columns, negative for rows (low 7 bits). */
    public static final byte[] CELL_FIELDS = {1};
    /** Text state marker: style, size, colour, state. */
    public static final byte[] FONT_FIELDS = {1, 1, 4, 1};
    /** Text area: rows, mode (1 one cut line, 2 wrapped), input type (3 masked), placeholder. */
    public static final byte[] TEXTAREA_FIELDS = {1, 1, 1, 5};
    /** File field: type, secure type, default text. */
    public static final byte[] FILE_FIELDS = {1, 1, 5};

    private final String sourceText;
    public StyleTable styles = new StyleTable();
    public short rootWidth;
    public int rootHeight;
    public Vector pendingItems = new Vector();
    public Vector lineFragments = new Vector();
    public int[] wrapMetrics = new int[3];
    public Vector shortTables = new Vector();
    public Vector intTables = new Vector();
    public Vector lineBreaks = new Vector();
    /** Image data by index (byte[] or null), and non-null where the page names an image. */
    public Vector imageData = new Vector();
    public Vector imageSources = new Vector();
    public Vector photos = new Vector();
    /** Form values by element id (Integer to char[]), and the model that keeps them. */
    public Hashtable formValues = new Hashtable();
    public FormModel formModel = new FormModel(this.formValues);
    public int viewportWidth;
    /** Bit 32: images are on their way. */
    public int flags;
    /** In 256ths. */
    public int zoom = 256;
    public byte defaultFont;
    public byte textState;
    public int originX;
    public int originY;
    /** Overview mode's scale in 256ths; 0 is off. */
    public int overviewScale;
    /** The root last painted in overview mode. */
    public LayoutNode overviewRoot;
    public boolean liteMode;
    public boolean skipImages;

    public LayoutContext(String sourceText) {
        this.sourceText = sourceText;
    }

    public String getSourceText() {
        return this.sourceText;
    }

    public boolean isOverview() {
        return this.overviewScale > 0;
    }

    /**
     * Maps page pixels to overview pixels.
     */
    public int scale(int v) {
        return v * this.overviewScale >> 8;
    }

    public int scaleX(int v) {
        return this.scale(v);
    }

    /**
     * A width that is not zero stays at least 1 wide.
     */
    public int scaleWidth(int v) {
        return v == 0 ? 0 : Math.max(1, this.scale(v));
    }

    public void markRoot(LayoutNode root) {
        this.overviewRoot = root;
    }

    public boolean isLiteMode() {
        return this.liteMode;
    }

    public boolean skipsImages() {
        return this.skipImages;
    }

    public static int readShort(byte[] tag, int pos) {
        return (tag[pos] & 0xff) << 8 | tag[pos + 1] & 0xff;
    }

    public static int readInt(byte[] tag, int pos) {
        return (tag[pos] & 0xff) << 24 | (tag[pos + 1] & 0xff) << 16 | (tag[pos + 2] & 0xff) << 8 | tag[pos + 3] & 0xff;
    }

    public static void writeShort(byte[] tag, int pos, short value) {
        tag[pos] = (byte) (value >> 8);
        tag[pos + 1] = (byte) value;
    }

    public static void writeInt(byte[] tag, int pos, int value) {
        tag[pos] = (byte) (value >> 24);
        tag[pos + 1] = (byte) (value >> 16);
        tag[pos + 2] = (byte) (value >> 8);
        tag[pos + 3] = (byte) value;
    }

    /**
     * The tag of child i: the child itself when it is a byte[], else that node's tagData.
     */
    public static byte[] childTag(LayoutNode node, int i) {
        Object child = node.children[i];
        if (child instanceof byte[]) {
            return (byte[]) child;
        }
        return ((LayoutNode) child).tagData;
    }

    public static boolean isText(int kind) {
        return kind == 0 || kind == 32;
    }

    public static boolean isImageElement(int kind) {
        return kind == 3 || kind == 17;
    }

    /**
     * False for kinds that take no place: the text state markers.
     */
    public static boolean isLaidOut(int kind) {
        return kind != 14 && kind != 15;
    }

    /**
     * Kinds whose size applyStyle leaves alone: text, sized by its lines, and the markers.
     */
    public static boolean isSizeless(int kind) {
        return LayoutContext.isText(kind) || !LayoutContext.isLaidOut(kind);
    }

    /**
     * The kinds that paint draws, itself or through SpecialPainter (kind 25).
     */
    public static boolean isPaintable(int kind) {
        switch (kind) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 12:
            case 13:
            case 17:
            case 22:
            case 25:
            case 28:
            case 31:
            case 32:
                return true;
            default:
                return false;
        }
    }

    /**
     * The flags of an image element: 1 loads as it is, 2 sized from its data, 4 left out in night
     * mode when images are skipped.
     */
    public static int imageFlags(byte[] tag) {
        return LayoutNode.findField(tag, LayoutContext.imageFields(tag), 2);
    }

    public static void markSized(byte[] tag) {
        LayoutNode.writeField(tag, LayoutContext.imageFields(tag), 2, LayoutContext.imageFlags(tag) | 2);
    }

    private static byte[] imageFields(byte[] tag) {
        return tag[0] == 3 ? LayoutContext.IMAGE_FIELDS : LayoutContext.OBJECT_FIELDS;
    }

    /**
     * The node's {x, y} on the page: its place in parent plus the places of every ancestor.
     */
    public static int[] absolutePosition(LayoutNode parent, LayoutNode node) {
        int[] position = new int[2];
        while (parent != null) {
            int index = parent.indexOfChild(node);
            position[0] += parent.left[index];
            position[1] += parent.top[index];
            node = parent;
            parent = node.parent;
        }
        return position;
    }
}
