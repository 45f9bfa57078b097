package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class PaintTest {
    private static final int PX = 9;
    private static final int KEYWORD = 16;
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;
    private static final int BLACK = 0;
    private static final int WHITE = 0xFFFFFF;

    private LayoutContext ctx;
    private LayoutNode root;

    private LayoutNode page(String text) {
        this.ctx = new LayoutContext(text);
        this.ctx.viewportWidth = 200;
        this.root = Host.node(1, -1);
        return this.root;
    }

    private int style(int[] triples) {
        return Host.style(this.ctx, triples);
    }

    private byte[] add(byte[] tag) {
        return (byte[]) PageMidlet.add(this.root, tag);
    }

    private byte[] element(int kind, int w, int h, int id, byte[] fields, Object[] values) {
        return this.add(PageMidlet.tag(kind, this.style(new int[]{42, w, PX, 43, h, PX}), id, fields, values));
    }

    private Image paint() {
        Host.layout(this.root, this.ctx, 200);
        return Host.paint(this.root, this.ctx, 200, 200);
    }

    private int count(Image image, int child, int colour) {
        return Host.count(image, this.root.left[child], this.root.top[child], this.root.boxWidth[child], this.root.boxHeight[child], colour);
    }

    @After
    public void settingsBack() {
        Resources.nightMode = false;
        FeatureFlags.dimming = true;
        SearchHighlighter.getInstance().set(null, 0, 0);
        for (int i = 0; i < Resources.icons.length; i++) {
            Resources.icons[i] = null;
        }
    }

    @Test
    public void textTakesItsColourStateAndDecoration() {
        this.page("MMMMMMMMMMMMMM");
        this.add(PageMidlet.text(0, 3, this.style(new int[]{4, RED, PX, 17, 106, KEYWORD})));
        this.add(PageMidlet.tag(2, -1, -1, PageMidlet.NONE, null));
        this.add(PageMidlet.text(3, 3, this.style(new int[]{4, BLUE, PX, 17, 105, KEYWORD})));
        this.add(PageMidlet.tag(14, -1, -1, LayoutContext.FONT_FIELDS, new Object[]{new Integer(0), new Integer(0), new Integer(0), new Integer(1)}));
        this.add(PageMidlet.text(6, 3, -1));
        this.add(PageMidlet.tag(15, -1, -1, PageMidlet.NONE, null));
        this.add(PageMidlet.text(9, 3, -1));
        Image image = this.paint();
        // decoration 106 strikes through the middle, 105 draws along the top
        int w = this.root.boxWidth[0];
        assertEquals(w, Host.count(image, this.root.left[0], this.root.top[0] + this.root.boxHeight[0] / 2, w, 1, RED));
        assertEquals(this.root.boxWidth[2], Host.count(image, this.root.left[2], this.root.top[2], this.root.boxWidth[2], 1, BLUE));
        // kind 14 pushes text state 1, drawn purple; kind 15 clears it
        assertTrue(this.count(image, 4, 0x800080) > 10);
        assertEquals(0, this.count(image, 6, 0x800080));
        assertTrue(this.count(image, 6, BLACK) > 10);

        Resources.nightMode = true;
        image = Host.paint(this.root, this.ctx, 200, 200);
        assertEquals(0, this.count(image, 0, RED));
        assertTrue(this.count(image, 0, BLACK) > 10);
        assertTrue(this.count(image, 4, 0x500050) > 10);
    }

    @Test
    public void wrappedTextDrawsOnlyTheLinesThatMeetTheClip() {
        this.page("one two three four five six");
        this.add(PageMidlet.text(0, 27, -1));
        Host.layout(this.root, this.ctx, TextMetrics.stringWidth(0, "one two three"));
        int[] ys = this.root.getYs(0, this.ctx);
        int[] hs = this.root.getHeights(0, this.ctx);
        Image image = Image.createImage(200, 100);
        this.root.paint(new GraphicsWrapper(image.getGraphics()), this.ctx, 0, ys[1], 200, hs[1], 2);
        assertEquals(0, Host.count(image, 0, ys[0], 200, hs[0], BLACK));
        assertTrue(Host.count(image, 0, ys[1], 200, hs[1], BLACK) > 10);
    }

    @Test
    public void backgroundsAndEachBorderSide() throws Exception {
        this.page("");
        int[] sides = {RED, GREEN, BLUE, 0xFF00FF};
        int[] widths = {2, 1, 3, 1};
        int[] box = {0, 0xFFFF00, PX, 43, 40, PX};
        int[] triples = new int[box.length + 36];
        System.arraycopy(box, 0, triples, 0, box.length);
        // top, left, bottom, right: colour attributes 26, 29, 28, 27 with their widths and styles
        int[] order = {0, 3, 2, 1};
        for (int i = 0; i < 4; i++) {
            int at = box.length + i * 9;
            int attr = order[i];
            triples[at] = 26 + attr;
            triples[at + 1] = sides[i];
            triples[at + 2] = PX;
            triples[at + 3] = 30 + attr;
            triples[at + 4] = widths[i];
            triples[at + 5] = PX;
            triples[at + 6] = 34 + attr;
            triples[at + 7] = 29;
            triples[at + 8] = KEYWORD;
        }
        Host.addNode(this.root, 1, this.style(triples));
        Image image = this.paint();
        assertEquals(RED, Host.pixel(image, 100, 1));
        assertEquals(0xFFFF00, Host.pixel(image, 100, 2));
        assertEquals(GREEN, Host.pixel(image, 0, 20));
        assertEquals(BLUE, Host.pixel(image, 100, 37));
        assertEquals(0xFFFF00, Host.pixel(image, 100, 36));
        assertEquals(0xFF00FF, Host.pixel(image, 199, 20));
        assertEquals(WHITE, Host.pixel(image, 100, 41));

        // bottom style 35: one frame in the top colour, 6 below the top, with a pointer above it
        this.page("");
        Host.addNode(this.root, 1, this.style(new int[]{0, 0xFFFF00, PX, 43, 40, PX, 26, RED, PX, 30, 1, PX, 34, 29, KEYWORD,
                28, BLUE, PX, 32, 1, PX, 36, 35, KEYWORD}));
        image = this.paint();
        assertEquals(RED, Host.pixel(image, 100, 5));
        assertEquals(RED, Host.pixel(image, 0, 20));
        assertEquals(0xFFFF00, Host.pixel(image, 100, 2));
        assertEquals(RED, Host.pixel(image, 29, 0));
        assertEquals(0, Host.count(image, 0, 0, 200, 40, BLUE));
    }

    private Image backgroundImage(int zoom, int[] triples) throws Exception {
        this.page("");
        this.ctx.zoom = zoom;
        this.ctx.imageData.addElement(Host.png(4, 4, new int[]{RED}));
        int[] box = new int[triples.length + 6];
        System.arraycopy(new int[]{43, 40, PX, 51, 0, PX}, 0, box, 0, 6);
        System.arraycopy(triples, 0, box, 6, triples.length);
        Host.addNode(Host.addNode(this.root, 1, -1), 1, this.style(box));
        return this.paint();
    }

    @Test
    public void backgroundImagesRepeatAndTakeTheirPosition() throws Exception {
        assertEquals(200 * 40, Host.count(backgroundImage(256, new int[0]), 0, 0, 200, 40, RED));
        // once, centred
        Image image = backgroundImage(256, new int[]{50, 23, KEYWORD, 48, 8, KEYWORD, 49, 8, KEYWORD});
        assertEquals(16, Host.count(image, 0, 0, 200, 40, RED));
        assertEquals(RED, Host.pixel(image, 98, 18));
        // across only, 10 down
        image = backgroundImage(256, new int[]{50, 21, KEYWORD, 49, 10, PX});
        assertEquals(200 * 4, Host.count(image, 0, 0, 200, 40, RED));
        assertEquals(RED, Host.pixel(image, 0, 10));
        // down only, from the right, at twice the size
        image = backgroundImage(512, new int[]{50, 22, KEYWORD, 48, 57, KEYWORD});
        assertEquals(8 * 40, Host.count(image, 192, 0, 8, 40, RED));
        assertEquals(8 * 40, Host.count(image, 0, 0, 200, 40, RED));
    }

    @Test
    public void imagesDecodeAtTheirBoxOrShowAFrameWithTheirAltText() throws Exception {
        this.page("");
        this.ctx.imageData.addElement(Host.png(2, 2, new int[]{RED}));
        this.ctx.imageData.addElement(null);
        this.ctx.imageData.addElement(Host.png(4, 4, new int[]{RED, BLUE}));
        for (int i = 0; i < 3; i++) {
            this.ctx.imageSources.addElement("image" + i);
        }
        this.element(3, 20, 10, -1, LayoutContext.IMAGE_FIELDS, new Object[]{new Integer(0), "", new Integer(0)});
        this.add(PageMidlet.tag(3, -1, -1, LayoutContext.IMAGE_FIELDS, new Object[]{new Integer(1), "MMMM", new Integer(0)}));
        this.element(17, 20, 20, -1, LayoutContext.OBJECT_FIELDS, new Object[]{new Integer(2), "", new Integer(2)});
        Image image = this.paint();
        assertEquals(200, this.count(image, 0, RED));
        assertEquals(Resources.colors[299], Host.pixel(image, this.root.left[1], this.root.top[1]));
        assertTrue(this.count(image, 1, Resources.colors[300]) > 5);
        // scaled to its box, each pixel of the 4 by 4 image is 5 wide
        assertEquals(RED, Host.pixel(image, this.root.left[2] + 4, this.root.top[2]));

        this.ctx.liteMode = true;
        image = Host.paint(this.root, this.ctx, 200, 200);
        assertEquals(BLUE, Host.pixel(image, this.root.left[2] + 5, this.root.top[2]));
        assertEquals(200, this.count(image, 2, RED));

        // flag 4 leaves the image out in night mode when the page skips images
        this.page("");
        this.ctx.imageData.addElement(Host.png(2, 2, new int[]{RED}));
        this.ctx.imageSources.addElement("image");
        this.element(3, 20, 10, -1, LayoutContext.IMAGE_FIELDS, new Object[]{new Integer(0), "", new Integer(4)});
        Resources.nightMode = true;
        FeatureFlags.dimming = false;
        assertEquals(200, this.count(this.paint(), 0, RED));
        this.ctx.skipImages = true;
        assertEquals(0, this.count(Host.paint(this.root, this.ctx, 200, 200), 0, RED));
    }

    @Test
    public void nightModeDimsImagesWithACheckerboard() throws Exception {
        this.page("");
        this.ctx.imageData.addElement(Host.png(2, 2, new int[]{RED}));
        this.ctx.imageSources.addElement("image");
        this.element(3, 20, 10, -1, LayoutContext.IMAGE_FIELDS, new Object[]{new Integer(0), "", new Integer(0)});
        Resources.nightMode = true;
        Image image = this.paint();
        assertNotNull(ImageCache.getInstance().tiles[19]);
        assertEquals(0, this.count(image, 0, RED));
        int dimmed = Host.pixel(image, this.root.left[0] + 5, this.root.top[0] + 5);
        assertTrue((dimmed >> 16) > 0x60 && (dimmed >> 16) < 0x90);
        assertEquals(0, dimmed & 0xFFFF);
        FeatureFlags.dimming = false;
        assertEquals(200, this.count(Host.paint(this.root, this.ctx, 200, 200), 0, RED));
    }
}
