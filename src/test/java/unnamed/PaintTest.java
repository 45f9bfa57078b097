/*
 * Paints small laid-out pages into MIDP images and checks pixel colours and counts inside each
 * child's box. Each test builds a page with the helpers: page makes a fresh LayoutContext and root
 * node, style turns attribute, value and unit triples into a style index, add and element append
 * tagged children to the root, and paint lays the root out at 200 pixels before painting it. The
 * root's left, top, boxWidth and boxHeight arrays, filled by layout, give the regions that count
 * and the assertions inspect. Some tests change static settings such as night mode, dimming, the
 * search highlight and the icon table, and these are restored after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class PaintTest {
    /**
     * Unit codes that go in the third slot of each style triple: PX marks a pixel value and
     * KEYWORD a keyword value.
     */
    private static final int PX = 9;
    private static final int KEYWORD = 16;
    /**
     * Colours are plain 0xRRGGBB with no alpha, the same form as the Host.pixel results they are
     * compared with.
     */
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;
    private static final int BLACK = 0;
    private static final int WHITE = 0xFFFFFF;

    /**
     * Replaced by page at the start of each test, so no layout state carries over between tests or
     * between the two pages built in one test.
     */
    private LayoutContext ctx;
    private LayoutNode root;

    /**
     * The 200 pixel viewport matches the width that every layout and paint call below uses.
     */
    private LayoutNode page(String text) {
        this.ctx = new LayoutContext(text);
        this.ctx.viewportWidth = 200;
        this.root = Host.node(1, -1);
        return this.root;
    }

    /**
     * Reads a flat array as consecutive triples of attribute, value and unit, so its length must
     * be a multiple of three.
     */
    private int style(int[] triples) {
        return Host.style(this.ctx, triples);
    }

    /**
     * The returned array is the tag record itself, which the search test passes to the highlighter
     * and to findField.
     */
    private byte[] add(byte[] tag) {
        return (byte[]) PageMidlet.add(this.root, tag);
    }

    /**
     * Fixes the box size through attributes 42 and 43, set to w and h in pixels, so the count
     * regions are known in advance; a 20 by 10 element, for instance, covers 200 pixels.
     */
    private byte[] element(int kind, int w, int h, int id, byte[] fields, Object[] values) {
        return this.add(PageMidlet.tag(kind, this.style(new int[]{42, w, PX, 43, h, PX}), id, fields, values));
    }

    /**
     * Layout must run before painting because paint and count read the positions it stores; later
     * repaints in a test reuse this layout at a 200 by 200 size.
     */
    private Image paint() {
        Host.layout(this.root, this.ctx, 200);
        return Host.paint(this.root, this.ctx, 200, 300);
    }

    /**
     * Child indexes follow the order in which children were added, kind 2 tags included, so a test
     * has to count those tags when it picks an index.
     */
    private int count(Image image, int child, int colour) {
        return Host.count(image, this.root.left[child], this.root.top[child], this.root.boxWidth[child], this.root.boxHeight[child], colour);
    }

    /**
     * Resets statics that outlive a test; without it, a test that turns on night mode or fills
     * icons would change the colours that later tests expect.
     */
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
        // Fourteen characters give four three-character runs at offsets 0, 3, 6 and 9; with the
        // tags between them, the runs are children 0, 2, 4 and 6.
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
        // A single row at half the box height is red across the whole width, so the strike line
        // spans the run's full box.
        assertEquals(w, Host.count(image, this.root.left[0], this.root.top[0] + this.root.boxHeight[0] / 2, w, 1, RED));
        assertEquals(this.root.boxWidth[2], Host.count(image, this.root.left[2], this.root.top[2], this.root.boxWidth[2], 1, BLUE));
        // kind 14 pushes text state 1, drawn purple; kind 15 clears it
        assertTrue(this.count(image, 4, 0x800080) > 10);
        assertEquals(0, this.count(image, 6, 0x800080));
        assertTrue(this.count(image, 6, BLACK) > 10);

        // Repainting without a new layout keeps every box in place, so the same regions can be
        // compared under night mode.
        Resources.nightMode = true;
        image = Host.paint(this.root, this.ctx, 200, 200);
        assertEquals(0, this.count(image, 0, RED));
        assertTrue(this.count(image, 0, BLACK) > 10);
        assertTrue(this.count(image, 4, 0x500050) > 10);
    }

    @Test
    public void wrappedTextDrawsOnlyTheLinesThatMeetTheClip() {
        this.page("one two three four five six");
        // The run covers all 27 characters of the text.
        this.add(PageMidlet.text(0, 27, -1));
        // Laying out only as wide as "one two three" forces the text onto several lines.
        Host.layout(this.root, this.ctx, TextMetrics.stringWidth(0, "one two three"));
        int[] ys = this.root.getYs(0, this.ctx);
        int[] hs = this.root.getHeights(0, this.ctx);
        // A new mutable MIDP image starts white, so any black pixel counted here came from the
        // text.
        Image image = Image.createImage(200, 100);
        // The clip covers only the second line's band, so the first line's band must stay
        // untouched.
        this.root.paint(new GraphicsWrapper(image.getGraphics()), this.ctx, 0, ys[1], 200, hs[1], 2);
        assertEquals(0, Host.count(image, 0, ys[0], 200, hs[0], BLACK));
        assertTrue(Host.count(image, 0, ys[1], 200, hs[1], BLACK) > 10);
    }

    @Test
    public void backgroundsAndEachBorderSide() throws Exception {
        this.page("");
        // Colours and widths are listed top, left, bottom, right, in the order the loop writes
        // them.
        int[] sides = {RED, GREEN, BLUE, 0xFF00FF};
        int[] widths = {2, 1, 3, 1};
        int[] box = {0, 0xFFFF00, PX, 43, 40, PX};
        // Six ints set the background and height, then nine follow for each side: three triples
        // for colour, width and style.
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
        // The 40 pixel height includes the borders: rows 0 and 1 are red, row 2 is background, the
        // 3 pixel bottom border fills rows 37 to 39, and row 41 lies below the box on the white
        // page.
        assertEquals(RED, Host.pixel(image, 100, 1));
        assertEquals(0xFFFF00, Host.pixel(image, 100, 2));
        assertEquals(GREEN, Host.pixel(image, 0, 20));
        assertEquals(BLUE, Host.pixel(image, 100, 37));
        assertEquals(0xFFFF00, Host.pixel(image, 100, 36));
        // x 199 is the last column of the 200 pixel box, where the 1 pixel right border sits.
        assertEquals(0xFF00FF, Host.pixel(image, 199, 20));
        assertEquals(WHITE, Host.pixel(image, 100, 41));

        // bottom style 35: one frame in the top colour, 6 below the top, with a pointer above it
        this.page("");
        // Only the top and bottom sides are set here; the bottom has colour BLUE, width 1 and
        // style 35, yet the last assertion finds no blue anywhere in the box.
        Host.addNode(this.root, 1, this.style(new int[]{0, 0xFFFF00, PX, 43, 40, PX, 26, RED, PX, 30, 1, PX, 34, 29, KEYWORD,
                28, BLUE, PX, 32, 1, PX, 36, 35, KEYWORD}));
        image = this.paint();
        assertEquals(RED, Host.pixel(image, 100, 5));
        assertEquals(RED, Host.pixel(image, 0, 20));
        assertEquals(0xFFFF00, Host.pixel(image, 100, 2));
        assertEquals(RED, Host.pixel(image, 29, 0));
        assertEquals(0, Host.count(image, 0, 0, 200, 40, BLUE));
    }

    /**
     * The first nine ints set a 200 by 40 box and attribute 51 to 0; the caller's triples follow,
     * so calls differ only in repeat, position and zoom.
     */
    private Image backgroundImage(int zoom, int[] triples) throws Exception {
        this.page("");
        this.ctx.zoom = zoom;
        // A 4 by 4 red image, the only entry in imageData, so it sits at index 0.
        this.ctx.imageData.addElement(Host.png(4, 4, new int[]{RED}));
        int[] box = new int[triples.length + 9];
        System.arraycopy(new int[]{42, 200, PX, 43, 40, PX, 51, 0, PX}, 0, box, 0, 9);
        System.arraycopy(triples, 0, box, 9, triples.length);
        // an element of the root: its node is the root, which has no parent
        this.add(PageMidlet.tag(22, this.style(box), -1, PageMidlet.NONE, null));
        Image image = this.paint();
        // Guards the pixel positions that callers check, which assume the box starts at row 0.
        assertEquals(0, this.root.top[0]);
        return image;
    }

    @Test
    public void backgroundImagesRepeatAndTakeTheirPosition() throws Exception {
        // With no extra triples, the image repeats both ways and fills all 200 by 40 pixels.
        assertEquals(200 * 40, Host.count(backgroundImage(256, new int[0]), 0, 0, 200, 40, RED));
        // once, centred
        Image image = backgroundImage(256, new int[]{50, 23, KEYWORD, 48, 8, KEYWORD, 49, 8, KEYWORD});
        // Drawn once, the 4 by 4 image gives 16 red pixels; centred, its left edge is at (200 - 4)
        // / 2 = 98 and its top at (40 - 4) / 2 = 18.
        assertEquals(16, Host.count(image, 0, 0, 200, 40, RED));
        assertEquals(RED, Host.pixel(image, 98, 18));
        // across only, 10 down
        image = backgroundImage(256, new int[]{50, 21, KEYWORD, 49, 10, PX});
        // One row of tiles, 4 pixels high and 200 across, gives 800 red pixels, starting at row
        // 10.
        assertEquals(200 * 4, Host.count(image, 0, 0, 200, 40, RED));
        assertEquals(RED, Host.pixel(image, 0, 10));
        // down only, from the right, at twice the size
        image = backgroundImage(512, new int[]{50, 22, KEYWORD, 48, 57, KEYWORD});
        // At zoom 512 the tile is 8 pixels wide, so the column of tiles fills x 192 to 199 on all
        // 40 rows; the second count, over the whole box, shows no red anywhere else.
        assertEquals(8 * 40, Host.count(image, 192, 0, 8, 40, RED));
        assertEquals(8 * 40, Host.count(image, 0, 0, 200, 40, RED));
    }

    @Test
    public void imagesDecodeAtTheirBoxOrShowAFrameWithTheirAltText() throws Exception {
        this.page("");
        // Index 1 is null, so the second image has nothing to decode; the third image is 4 by 4 in
        // red and blue.
        this.ctx.imageData.addElement(Host.png(2, 2, new int[]{RED}));
        this.ctx.imageData.addElement(null);
        this.ctx.imageData.addElement(Host.png(4, 4, new int[]{RED, BLUE}));
        for (int i = 0; i < 3; i++) {
            this.ctx.imageSources.addElement("image" + i);
        }
        // The 2 by 2 image, stretched to its 20 by 10 box, covers all 200 pixels in red.
        this.element(3, 20, 10, -1, LayoutContext.IMAGE_FIELDS, new Object[]{new Integer(0), "", new Integer(0)});
        // This tag has no size style, so its box is sized by its alt text.
        this.add(PageMidlet.tag(3, -1, -1, LayoutContext.IMAGE_FIELDS, new Object[]{new Integer(1), "MMMM", new Integer(0)}));
        this.element(17, 20, 20, -1, LayoutContext.OBJECT_FIELDS, new Object[]{new Integer(2), "", new Integer(2)});
        Image image = this.paint();
        assertEquals(200, this.count(image, 0, RED));
        // The frame colour is checked at the box's top-left pixel, and the text colour inside the
        // box.
        assertEquals(Resources.colors[299], Host.pixel(image, this.root.left[1], this.root.top[1]));
        assertTrue(this.count(image, 1, Resources.colors[300]) > 5);
        // the alt text ends inside the box sized for it
        int right = this.root.left[1] + this.root.boxWidth[1];
        int bottom = this.root.top[1] + this.root.boxHeight[1];
        assertEquals(0, Host.count(image, right - 3, this.root.top[1], 3, this.root.boxHeight[1], Resources.colors[300]));
        assertEquals(0, Host.count(image, this.root.left[1], bottom - 1, this.root.boxWidth[1], 1, Resources.colors[300]));
        // scaled to its box, each pixel of the 4 by 4 image is 5 wide
        assertEquals(RED, Host.pixel(image, this.root.left[2] + 4, this.root.top[2]));

        // Lite mode is repainted over the same layout; the image then shows blue at column 5 and
        // red on only 200 of its 400 pixels.
        this.ctx.liteMode = true;
        image = Host.paint(this.root, this.ctx, 200, 200);
        assertEquals(BLUE, Host.pixel(image, this.root.left[2] + 5, this.root.top[2]));
        assertEquals(200, this.count(image, 2, RED));

        // flag 4 leaves the image out in night mode when the page skips images
        this.page("");
        this.ctx.imageData.addElement(Host.png(2, 2, new int[]{RED}));
        this.ctx.imageSources.addElement("image");
        // The third field is 4 here, the flag the test is about.
        this.element(3, 20, 10, -1, LayoutContext.IMAGE_FIELDS, new Object[]{new Integer(0), "", new Integer(4)});
        // Dimming is turned off so that night mode alone does not darken the red pixels the first
        // count expects.
        Resources.nightMode = true;
        FeatureFlags.dimming = false;
        assertEquals(200, this.count(this.paint(), 0, RED));
        // Skipping images changes no layout, so a repaint is enough to show the image left out.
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
        // Painting in night mode fills slot 19 of the shared tile cache.
        assertNotNull(ImageCache.getInstance().tiles[19]);
        assertEquals(0, this.count(image, 0, RED));
        // Sampled five pixels into the 20 by 10 box, away from its edges.
        int dimmed = Host.pixel(image, this.root.left[0] + 5, this.root.top[0] + 5);
        // Shifting by 16 leaves only the red channel, since pixel values carry no alpha; the test
        // wants it dimmed to between 0x60 and 0x90, with green and blue still zero.
        assertTrue((dimmed >> 16) > 0x60 && (dimmed >> 16) < 0x90);
        assertEquals(0, dimmed & 0xFFFF);
        FeatureFlags.dimming = false;
        // With dimming off, the same night-mode page shows the image's red again on all 200
        // pixels.
        assertEquals(200, this.count(Host.paint(this.root, this.ctx, 200, 200), 0, RED));
    }

    /**
     * A 12 by 12 image of one colour; the alpha byte is forced to 0xFF and alpha processing is
     * off, so each of its 144 pixels draws as exactly that colour.
     */
    private static Image solid(int colour) {
        int[] rgb = new int[12 * 12];
        java.util.Arrays.fill(rgb, 0xFF000000 | colour);
        return Image.createRGBImage(rgb, 12, 12, false);
    }

    /**
     * Form values are stored as char arrays keyed by element id.
     */
    private void value(int id, String value) {
        this.ctx.formModel.setValue(id, value.toCharArray());
    }

    @Test
    public void checkboxesRadiosAndFileFieldsDrawByTheirValues() {
        this.page("");
        // Pairs of icon slot and fill colour, so each icon can be told apart by its colour alone.
        int[] icons = {15, BLUE, 16, 0xFF00FF, 17, GREEN, 18, RED, 19, 0x00FFFF};
        for (int i = 0; i < icons.length; i += 2) {
            Resources.icons[icons[i]] = solid(icons[i + 1]);
        }
        String[] values = {"1", "0", "1", "0"};
        for (int i = 0; i < 4; i++) {
            // Ids 0 and 1 use kind 4 and ids 2 and 3 use kind 5, each 12 by 12, so a whole icon
            // covers all 144 pixels of its box.
            this.element(i < 2 ? 4 : 5, 12, 12, i, PageMidlet.NONE, null);
            this.value(i, values[i]);
        }
        // Three 120 by 20 file fields become children 4, 5 and 6; the middle one has 16 as its
        // first field and the others 0.
        this.element(6, 120, 20, 4, LayoutContext.FILE_FIELDS, new Object[]{new Integer(0), new Integer(0), "none"});
        this.element(6, 120, 20, 5, LayoutContext.FILE_FIELDS, new Object[]{new Integer(16), new Integer(0), "none"});
        this.element(6, 120, 20, 6, LayoutContext.FILE_FIELDS, new Object[]{new Integer(0), new Integer(0), "none"});
        this.value(6, "photo://UC_Photo_1.png");
        // The photo list holds a name at index 0 and null at index 1.
        this.ctx.photos.addElement("photo 0");
        this.ctx.photos.addElement(null);
        // with no value a checkbox is unchecked, and what follows it paints
        this.element(4, 12, 12, 7, PageMidlet.NONE, null);
        // Child 8, a rule, paints after the checkbox that has no value, so painting continued past
        // it.
        this.element(12, 100, 2, -1, PageMidlet.NONE, null);
        Image image = this.paint();
        assertEquals(144, this.count(image, 7, GREEN));
        assertEquals(100, this.count(image, 8, Resources.colors[299]));
        // Value 1 on kind 4 shows icon 18 and value 0 shows icon 17; on kind 5, value 1 shows icon
        // 16 and value 0 shows icon 15.
        int[] expected = {RED, GREEN, 0xFF00FF, BLUE};
        for (int i = 0; i < 4; i++) {
            assertEquals(144, this.count(image, i, expected[i]));
        }
        // the button takes the label's width + 4 at the right
        int button = TextMetrics.stringWidth(0, StringTable.get(75)) + 4;
        int x = this.root.left[4] + 120 - button;
        assertEquals("Browse", StringTable.get(75));
        assertTrue(Host.count(image, x, this.root.top[4], button, 20, BLACK) > 10);
        // The part left of the button also has black, so the field draws text beside the button.
        assertTrue(Host.count(image, this.root.left[4], this.root.top[4], 120 - button, 20, BLACK) > 10);
        // type 16 shows icon 19 in place of the label
        x = this.root.left[5] + 120 - button;
        assertEquals(144, Host.count(image, x, this.root.top[5], button, 20, 0x00FFFF));
        // The button area has no black, so no label text is drawn there.
        assertEquals(0, Host.count(image, x, this.root.top[5], button, 20, BLACK));
        // a photo that is gone clears the value
        assertFalse(this.ctx.formValues.containsKey(new Integer(6)));
    }

    @Test
    public void textAreasAndSelectsDrawTheirText() {
        this.page("");
        // Each text area is followed by a kind 2 tag, so the text areas are children 0, 2, 4, 6
        // and 8 and the two selects are children 10 and 11.
        int[] modes = {1, 1, 1, 1, 2};
        int[] types = {0, 3, 3, 0, 0};
        String words = "word word word word word word word word word word";
        // The values run from empty and short to one far too long for a single 100 pixel line.
        String[] values = {"", "ab", "MMMMMM", words, words};
        for (int i = 0; i < 5; i++) {
            this.element(7, 100, 40, i, LayoutContext.TEXTAREA_FIELDS, new Object[]{new Integer(2), new Integer(modes[i]), new Integer(types[i]), "hint"});
            this.value(i, values[i]);
            this.add(PageMidlet.tag(2, -1, -1, PageMidlet.NONE, null));
        }
        this.element(9, 100, 20, 5, PageMidlet.NONE, null);
        this.element(9, 100, 20, 6, PageMidlet.NONE, null);
        java.util.Vector options = new java.util.Vector();
        options.addElement("first");
        options.addElement("second");
        // Only select id 5 gets options; value "1" picks the second one, and id 6 has none.
        this.ctx.formModel.setOptions(5, options);
        this.value(5, "1");
        Image image = this.paint();
        // Child 0 has an empty value, so only its hint shows, in palette 367, with nothing in
        // black.
        assertTrue(this.count(image, 0, Resources.colors[367]) > 5);
        assertEquals(0, this.count(image, 0, BLACK));
        // masked, whatever the value
        assertTrue(this.count(image, 2, BLACK) > 5);
        // Children 2 and 4 hold "ab" and "MMMMMM" with type 3, yet they draw the same number of
        // black pixels.
        assertEquals(this.count(image, 2, BLACK), this.count(image, 4, BLACK));
        // one cut line in the middle, or wrapped onto lines from the top
        int thirdLine = 2 * TextMetrics.getHeight(0) + 2;
        // Child 6 uses mode 1 and child 8 mode 2, and both hold the same long value.
        assertEquals(0, Host.count(image, this.root.left[6] + 1, this.root.top[6] + thirdLine, 98, 39 - thirdLine, BLACK));
        assertTrue(Host.count(image, this.root.left[8] + 1, this.root.top[8] + thirdLine, 98, 39 - thirdLine, BLACK) > 5);
        // the selected option, and none for a select without options
        assertTrue(Host.count(image, this.root.left[10], this.root.top[10], 80, 20, BLACK) > 5);
        assertEquals(0, Host.count(image, this.root.left[11], this.root.top[11], 80, 20, BLACK));
        assertTrue(this.count(image, 10, Resources.colors[235]) > 0);
    }

    @Test
    public void rulesButtonsAndMarksDrawInTheirColours() {
        this.page("");
        // The children are: 0 a rule, 1 a kind 2 tag, 2 and 3 buttons, 4 a kind 22 box, 5 kind 28,
        // 6 kind 31, 7 an input and 8 a kind 51 node.
        this.element(12, 100, 2, -1, PageMidlet.NONE, null);
        this.add(PageMidlet.tag(2, -1, -1, PageMidlet.NONE, null));
        this.element(13, 60, 20, 1, LayoutContext.BUTTON_FIELDS, new Object[]{new Integer(0)});
        // Same size as child 2 but with attribute 0 GREEN and attribute 4 RED, so its paint can be
        // compared with the palette-coloured button.
        this.add(PageMidlet.tag(13, this.style(new int[]{42, 60, PX, 43, 20, PX, 0, GREEN, PX, 4, RED, PX}), 2, LayoutContext.BUTTON_FIELDS, new Object[]{new Integer(0)}));
        this.value(1, "Go");
        this.value(2, "Go");
        this.add(PageMidlet.tag(22, this.style(new int[]{42, 20, PX, 43, 10, PX, 0, BLUE, PX}), -1, PageMidlet.NONE, null));
        this.element(28, 20, 20, -1, PageMidlet.NONE, null);
        this.element(31, 12, 12, -1, PageMidlet.NONE, null);
        this.element(25, 40, 20, 3, LayoutContext.INPUT_FIELDS, new Object[]{new Integer(0), new Integer(0)});
        this.value(3, "in");
        // addNode adds a node rather than a tag; it is 10 pixels high and spans the page, so x 100
        // lies inside it.
        Host.addNode(this.root, 51, this.style(new int[]{43, 10, PX}));
        Image image = this.paint();
        assertEquals(100, Host.count(image, this.root.left[0], this.root.top[0], 100, 1, Resources.colors[299]));
        // the button's gradient starts at palette 236, its value in palette 242
        assertEquals(Resources.colors[236], Host.pixel(image, this.root.left[2] + 5, this.root.top[2] + 1));
        assertTrue(this.count(image, 2, Resources.colors[242]) > 5);
        // style colours: a flat fill and the text colour
        assertTrue(this.count(image, 3, GREEN) > 600);
        assertTrue(this.count(image, 3, RED) > 5);
        // All 20 by 10 pixels of the kind 22 box are blue, set through attribute 0.
        assertEquals(200, this.count(image, 4, BLUE));
        assertEquals(0xE0EBF6, Host.pixel(image, this.root.left[5] + 3, this.root.top[5] + 3));
        assertEquals(Resources.colors[141], Host.pixel(image, this.root.left[6] + 6, this.root.top[6] + 4));
        // SpecialPainter draws kind 25 elements and kind 51 nodes
        assertEquals(Resources.colors[148], Host.pixel(image, this.root.left[7], this.root.top[7] + 5));
        assertTrue(this.count(image, 7, BLACK) > 5);
        assertEquals(Resources.colors[301], Host.pixel(image, 100, this.root.top[8] + 5));
    }

    @Test
    public void aSearchMatchIsDrawnInThreeRunsOnItsLine() {
        // Offsets 9 to 15 of this text are "needle", just after the nine characters of "find the
        // ".
        String text = "find the needle here and then find it there";
        this.page(text);
        // Only the first 21 characters, which fit on one line at 200 pixels.
        byte[] line = this.add(PageMidlet.text(0, 21, -1));
        SearchHighlighter.getInstance().set(line, 9, 15);
        Image image = this.paint();
        int before = TextMetrics.stringWidth(0, "find the ");
        int match = TextMetrics.stringWidth(0, "needle");
        int h = this.root.boxHeight[0];
        // The highlight colour is absent before and after the match and covers more than half of
        // the match's area; the match text itself is drawn in 0x2A3F55.
        assertEquals(0, Host.count(image, 0, this.root.top[0], before, h, 0xC5DDF7));
        assertTrue(Host.count(image, before, this.root.top[0], match, h, 0xC5DDF7) > match * h / 2);
        assertTrue(Host.count(image, before, this.root.top[0], match, h, 0x2A3F55) > 5);
        assertEquals(0, Host.count(image, before + match, this.root.top[0], 200 - before - match, h, 0xC5DDF7));

        this.page(text);
        byte[] wrapped = this.add(PageMidlet.text(0, text.length(), -1));
        // Offsets 30 to 34 cover the second "find".
        SearchHighlighter.getInstance().set(wrapped, 30, 34);
        Host.layout(this.root, this.ctx, TextMetrics.stringWidth(0, "find the needle"));
        image = Host.paint(this.root, this.ctx, 200, 200);
        int[] ys = this.root.getYs(0, this.ctx);
        int[] hs = this.root.getHeights(0, this.ctx);
        // findField gives this run's index into lineBreaks, where breaks[i] is the offset at which
        // line i ends.
        short[] breaks = (short[]) this.ctx.lineBreaks.elementAt(LayoutNode.findField(wrapped, LayoutContext.TEXT_FIELDS, 2));
        for (int i = 0; i < ys.length; i++) {
            // The line that holds offset 30 is the first whose end lies past 30; that line must
            // show the highlight and every other line none.
            boolean holdsMatch = breaks[i] > 30 && (i == 0 || breaks[i - 1] <= 30);
            assertEquals(holdsMatch, Host.count(image, 0, ys[i], 200, hs[i], 0xC5DDF7) > 0);
        }
    }

    @Test
    public void overviewScalesEveryBoxAndDrawsTextAsBars() {
        this.page("word");
        // A plain 100 pixel high block comes first, so the green block below it starts at page y
        // 100.
        Host.addNode(this.root, 1, this.style(new int[]{43, 100, PX}));
        LayoutNode outer = Host.addNode(this.root, 1, -1);
        LayoutNode inner = Host.addNode(outer, 1, this.style(new int[]{0, GREEN, PX, 43, 40, PX}));
        PageMidlet.add(inner, PageMidlet.text(0, 4, -1));
        LayoutNode form = Host.addNode(this.root, 1, -1);
        PageMidlet.add(form, PageMidlet.tag(7, this.style(new int[]{42, 100, PX, 43, 40, PX}), 1, LayoutContext.TEXTAREA_FIELDS,
                new Object[]{new Integer(1), new Integer(1), new Integer(0), "hint"}));
        PageMidlet.add(form, PageMidlet.tag(25, this.style(new int[]{42, 60, PX, 43, 40, PX}), 2, LayoutContext.INPUT_FIELDS,
                new Object[]{new Integer(0), new Integer(0)}));
        this.value(1, "MMMM");
        PageMidlet.add(form, PageMidlet.tag(12, this.style(new int[]{42, 40, PX, 43, 2, PX}), -1, PageMidlet.NONE, null));
        this.value(2, "typed");
        Host.layout(this.root, this.ctx, 200);
        // Scale 128 halves every box; it is set after layout, so the scaling is applied at paint
        // time.
        this.ctx.overviewScale = 128;
        Image image = Host.paint(this.root, this.ctx, 200, 200);
        // the nested block at 0, 100, 200 by 40 on the page is at 0, 50, 100 by 20
        assertEquals(100 * 20 - Host.count(image, 0, 50, 100, 20, BLACK), Host.count(image, 0, 0, 200, 200, GREEN));
        assertEquals(GREEN, Host.pixel(image, 99, 69));
        // its text is a bar inside it; the values of the text area and the input are left out
        int bar = Host.count(image, 0, 50, 100, 20, BLACK);
        // The bar must be at least half the text's width, rounded down to even, and must account
        // for every black pixel on the image, so the text area and input values add no black.
        assertTrue(bar >= TextMetrics.stringWidth(0, "word") / 2 * 2);
        assertEquals(bar, Host.count(image, 0, 0, 200, 200, BLACK));
        assertTrue(Host.count(image, 0, 70, 50, 20, Resources.colors[148]) > 50);
        assertTrue(Host.count(image, 50, 70, 30, 20, Resources.colors[148]) > 20);
        // and the rule, whose line ends one pixel past its box, is scaled with the rest
        assertTrue(Host.count(image, 80, 70, 20, 20, Resources.colors[299]) > 10);
        // Every box scales into the left 100 pixels, so columns 101 to 199 stay white on all 200
        // rows.
        assertEquals(99 * 200, Host.count(image, 101, 0, 99, 200, WHITE));
    }

    @Test
    public void onlyWhatMeetsTheClipIsPainted() {
        this.page("one");
        // Green fills rows 0 to 19 and blue rows 20 to 39, and the text "one" starts below them at
        // row 40.
        Host.addNode(this.root, 1, this.style(new int[]{0, GREEN, PX, 43, 20, PX}));
        Host.addNode(this.root, 1, this.style(new int[]{0, BLUE, PX, 43, 20, PX}));
        this.add(PageMidlet.text(0, 3, -1));
        Host.layout(this.root, this.ctx, 200);
        Image image = Image.createImage(200, 100);
        // The clip spans rows 20 to 39, exactly the blue block.
        this.root.paint(new GraphicsWrapper(image.getGraphics()), this.ctx, 0, 20, 200, 20, 2);
        assertEquals(0, Host.count(image, 0, 0, 200, 100, GREEN));
        assertEquals(200 * 20, Host.count(image, 0, 20, 200, 20, BLUE));
        // Nothing below the clip is painted, so the text at row 40 adds no black.
        assertEquals(0, Host.count(image, 0, 40, 200, 60, BLACK));
    }

    @Test
    public void hiddenInputsLiteModeAndNightModeLeaveOutWhatTheyHide() {
        this.page("ab");
        // An input of type 3 in green and one of type 2 in blue, each wrapped in its own node and
        // 20 pixels high.
        PageMidlet.add(this.root, PageMidlet.node(PageMidlet.tag(25, this.style(new int[]{0, GREEN, PX, 43, 20, PX}), -1,
                LayoutContext.INPUT_FIELDS, new Object[]{new Integer(0), new Integer(3)})));
        PageMidlet.add(this.root, PageMidlet.node(PageMidlet.tag(25, this.style(new int[]{0, BLUE, PX, 43, 20, PX}), -1,
                LayoutContext.INPUT_FIELDS, new Object[]{new Integer(0), new Integer(2)})));
        this.add(PageMidlet.text(0, 2, this.style(new int[]{0, RED, PX})));
        this.element(12, 100, 4, -1, PageMidlet.NONE, null);
        // Sets attribute 0 on the rule's own style after it was built, giving the rule at child 3
        // a yellow background.
        this.ctx.styles.set(LayoutNode.readTag((byte[]) this.root.children[3]), 0, 0xFFFF00, PX);
        Image image = this.paint();
        // No green appears anywhere, so the type 3 input draws nothing, not even its background,
        // while blue fills rows 20 to 39.
        assertEquals(0, Host.count(image, 0, 0, 200, 200, GREEN));
        assertEquals(200 * 20, Host.count(image, 0, 20, 200, 20, BLUE));
        assertTrue(this.count(image, 2, RED) > 20);
        assertTrue(this.count(image, 3, 0xFFFF00) > 100);
        // lite mode leaves out the borders and backgrounds of elements, not their own colours
        this.ctx.liteMode = true;
        image = Host.paint(this.root, this.ctx, 200, 200);
        assertEquals(0, this.count(image, 3, 0xFFFF00));
        assertTrue(this.count(image, 2, RED) > 20);
        // night mode leaves out every background
        this.ctx.liteMode = false;
        Resources.nightMode = true;
        image = Host.paint(this.root, this.ctx, 200, 200);
        // The blue input background, the red text background and the rule's yellow all drop out.
        assertEquals(0, Host.count(image, 0, 0, 200, 200, BLUE));
        assertEquals(0, Host.count(image, 0, 0, 200, 200, RED));
        assertEquals(0, Host.count(image, 0, 0, 200, 200, 0xFFFF00));
    }
}
