/*
 * Checks the pixel positions and sizes that LayoutNode.layoutChildren writes into a parent's left,
 * top, boxWidth and boxHeight arrays, one entry per child. Each test builds a tree through Host
 * and PageMidlet, adds style entries to a fresh LayoutContext, lays it out at a set width and
 * asserts exact values. Expected pixels are derived from TextMetrics, so they hold whatever fonts
 * the device supplies. Blocks, wrapped text, inline images and inputs, tables, marked relayout and
 * tall pages are covered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutTest {
    /**
     * Unit codes stored beside each style value: 9 pixels, 1 a percentage of a base, 16 a keyword.
     */
    private static final int PX = 9;
    private static final int PERCENT = 1;
    private static final int KEYWORD = 16;

    /**
     * Width in font id 0, the small plain font that the tests' unstyled text is measured in.
     */
    private static int width(String s) {
        return TextMetrics.stringWidth(0, s);
    }

    /**
     * The pitch of a line of font 0 is 120% of its height rounded up, so a 13 pixel font gives
     * (156 + 9) / 10 = 16.
     */
    private static int lineHeight() {
        return (TextMetrics.getHeight(0) * 12 + 9) / 10;
    }

    @Test
    public void blocksStackWithCollapsedMarginsPaddingBordersAndCentring() {
        LayoutContext ctx = new LayoutContext("");
        LayoutNode root = Host.node(1, -1);
        // Three stacked blocks: 20 tall with bottom margin 10, 30 tall with top margin 16, and 120
        // by 10 with an auto left margin (keyword 1).
        Host.addNode(root, 1, Host.style(ctx, new int[]{24, 10, PX, 43, 20, PX}));
        Host.addNode(root, 1, Host.style(ctx, new int[]{22, 16, PX, 43, 30, PX}));
        Host.addNode(root, 1, Host.style(ctx, new int[]{25, 1, KEYWORD, 42, 120, PX, 43, 10, PX}));
        // padding 5 all round, a 2 pixel border at the top and on the left
        LayoutNode d = Host.addNode(root, 1, Host.style(ctx, new int[]{38, 5, PX, 39, 5, PX, 40, 5, PX, 41, 5, PX,
                30, 2, PX, 34, 29, KEYWORD, 26, 0x808080, PX, 33, 2, PX, 37, 29, KEYWORD, 29, 0x808080, PX}));
        Host.addNode(d, 1, Host.style(ctx, new int[]{43, 10, PX}));
        Host.layout(root, ctx, 200, 0);
        assertEquals(0, root.top[0]);
        assertEquals(20, root.boxHeight[0]);
        assertEquals(200, root.boxWidth[0]);
        // the gap is the larger margin, 16, not 10 + 16
        assertEquals(36, root.top[1]);
        assertEquals(66, root.top[2]);
        // The auto left margin centres the 120 pixel block: (200 - 120) / 2 = 40.
        assertEquals(40, root.left[2]);
        assertEquals(120, root.boxWidth[2]);
        assertEquals(76, root.top[3]);
        // The child starts inside the 2 pixel border plus 5 pixel padding, 7 in from the left and
        // the top.
        assertEquals(7, d.left[0]);
        assertEquals(7, d.top[0]);
        // With no right border the right side takes only the padding: 200 - 7 - 5 = 188.
        assertEquals(200 - 7 - 5, d.boxWidth[0]);
        // Top border and padding 7, the 10 pixel child and bottom padding 5, with no bottom
        // border.
        assertEquals(7 + 10 + 5, root.boxHeight[3]);
        assertEquals(200, ctx.rootWidth);
        // The extent runs to the bottom of the last block, 76 + 22 = 98.
        assertEquals(76 + 22, ctx.rootHeight);
    }

    @Test
    public void textWrapsIntoTablesThatRelayoutReplacesInPlace() {
        String text = "alpha beta gamma delta epsilon zeta eta theta iota kappa";
        LayoutContext ctx = new LayoutContext(text);
        LayoutNode root = Host.node(1, -1);
        byte[] tag = (byte[]) PageMidlet.add(root, PageMidlet.text(0, text.length(), -1));
        // Two pixels over the first three words, so the first line breaks after gamma.
        int narrow = width("alpha beta gamma") + 2;
        Host.layout(root, ctx, narrow);
        // Kind 32 marks text that wrapped; its per-line x, y, width and break tables then live in
        // the context.
        assertEquals(32, tag[0]);
        // The third text field is the index of this item's break table in ctx.lineBreaks.
        int breakTable = LayoutNode.findField(tag, LayoutContext.TEXT_FIELDS, 2);
        short[] xs = root.getXs(0, ctx);
        int[] ys = root.getYs(0, ctx);
        short[] widths = root.getWidths(0, ctx);
        short[] breaks = (short[]) ctx.lineBreaks.elementAt(breakTable);
        int lines = xs.length;
        assertTrue(lines >= 4);
        // The last break is the text's length; the first falls after the space that follows gamma.
        assertEquals(text.length(), breaks[lines - 1]);
        assertEquals("alpha beta gamma ", text.substring(0, breaks[0]));
        for (int i = 0; i < lines; i++) {
            assertTrue(widths[i] <= narrow);
            assertEquals(i * lineHeight(), ys[i] - ys[0]);
        }
        // The layout height counts each line at the font height, not at the pitch.
        assertEquals(lines * TextMetrics.getHeight(0), LayoutNode.getLayoutHeight(ctx, root, 0));

        // For wrapped text, left holds the slot of its x table in ctx.shortTables, not a pixel x.
        short xSlot = root.left[0];
        Host.layout(root, ctx, narrow * 2);
        assertEquals(32, tag[0]);
        assertEquals(xSlot, root.left[0]);
        assertEquals(breakTable, LayoutNode.findField(tag, LayoutContext.TEXT_FIELDS, 2));
        // A wider relayout reuses that slot and break table and gives fewer lines.
        assertTrue(root.getXs(0, ctx).length < lines);

        // Once the text fits one line the item returns to kind 0, its tables are nulled, and its
        // box is the text's width by one font height.
        Host.layout(root, ctx, width(text) + 10);
        assertEquals(0, tag[0]);
        assertNull(ctx.shortTables.elementAt(xSlot));
        assertNull(ctx.lineBreaks.elementAt(breakTable));
        assertEquals(width(text), root.boxWidth[0]);
        assertEquals(TextMetrics.getHeight(0), root.boxHeight[0]);
    }

    @Test
    public void aWordWiderThanALineIsCutAndKindTwoClosesALine() {
        // The first 26 letters form one word too wide for the 50 pixel line.
        String text = "abcdefghijklmnopqrstuvwxyzonetwo";
        LayoutContext ctx = new LayoutContext(text);
        LayoutNode root = Host.node(1, -1);
        byte[] word = (byte[]) PageMidlet.add(root, PageMidlet.text(0, 26, -1));
        PageMidlet.add(root, PageMidlet.text(26, 3, -1));
        PageMidlet.add(root, PageMidlet.tag(2, -1, -1, PageMidlet.NONE, null));
        PageMidlet.add(root, PageMidlet.text(29, 3, -1));
        Host.layout(root, ctx, 50);
        assertEquals(32, word[0]);
        short[] widths = root.getWidths(0, ctx);
        short[] breaks = LayoutNode.getCharWidths(ctx, word);
        // Each cut piece is nonempty and fits 50 pixels, and the last piece ends at the word's
        // end, 26.
        for (int i = 0; i < widths.length; i++) {
            assertTrue(widths[i] <= 50 && widths[i] > 0);
        }
        assertEquals(26, breaks[breaks.length - 1]);
        // "one" follows the cut word's last piece; "two" starts the line after kind 2
        int lastY = root.getYs(0, ctx)[widths.length - 1];
        assertEquals(0, root.left[3]);
        assertTrue(root.top[3] > root.top[1]);
        assertTrue(root.top[1] >= lastY);
    }

    @Test
    public void textAlignShiftsAPartlyFilledLineAndLineHeightSetsThePitch() {
        String text = "one";
        int w = width(text);
        // Align keywords 57 right, 8 centre and 59 left put the word at 200 - w, half of that, and
        // 0.
        int[] aligns = {57, 8, 59};
        int[] expected = {200 - w, (200 - w) >> 1, 0};
        for (int i = 0; i < aligns.length; i++) {
            LayoutContext ctx = new LayoutContext(text);
            LayoutNode root = Host.node(1, Host.style(ctx, new int[]{16, aligns[i], KEYWORD}));
            PageMidlet.add(root, PageMidlet.text(0, 3, -1));
            Host.layout(root, ctx, 200);
            assertEquals(expected[i], root.left[0]);
        }
        LayoutContext ctx = new LayoutContext("onetwo");
        // With line height 30 the line after kind 2 starts 30 lower and the page is two lines, 60,
        // tall.
        LayoutNode root = Host.node(1, Host.style(ctx, new int[]{12, 30, PX}));
        PageMidlet.add(root, PageMidlet.text(0, 3, -1));
        PageMidlet.add(root, PageMidlet.tag(2, -1, -1, PageMidlet.NONE, null));
        PageMidlet.add(root, PageMidlet.text(3, 3, -1));
        Host.layout(root, ctx, 200);
        assertEquals(30, root.top[2] - root.top[0]);
        assertEquals(60, ctx.rootHeight);
        LayoutContext plain = new LayoutContext("onetwo");
        LayoutNode other = Host.node(1, -1);
        PageMidlet.add(other, PageMidlet.text(0, 3, -1));
        PageMidlet.add(other, PageMidlet.tag(2, -1, -1, PageMidlet.NONE, null));
        PageMidlet.add(other, PageMidlet.text(3, 3, -1));
        Host.layout(other, plain, 200);
        assertEquals(lineHeight(), other.top[2] - other.top[0]);
    }

    /**
     * An image of the given kind whose first field indexes ctx.imageData and imageSources and
     * whose second is its alt text.
     */
    private static byte[] image(int kind, int ref, String alt) {
        return PageMidlet.tag(kind, -1, -1, LayoutContext.IMAGE_FIELDS, new Object[]{new Integer(ref), alt, new Integer(0)});
    }

    /**
     * Only what TextMetrics.imageSize reads of a PNG: the signature's first four bytes and the
     * width and height at offsets 16 and 20.
     */
    static byte[] png(int w, int h) {
        byte[] data = new byte[24];
        data[0] = (byte) 0x89;
        data[1] = 'P';
        data[2] = 'N';
        data[3] = 'G';
        LayoutContext.writeInt(data, 16, w);
        LayoutContext.writeInt(data, 20, h);
        return data;
    }

    @Test
    public void inlineItemsTakeTheirSizeFromImageDataStylesAndValues() {
        LayoutContext ctx = new LayoutContext("");
        ctx.viewportWidth = 100;
        // GIF size is little-endian at bytes 6 to 9: 25 by 15.
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 25, 0, 15, 0};
        // The scan steps from offset 2 over the 4 byte E0 segment to offset 8, whose C0 frame
        // gives height 35 at offset 13 and width 40 at offset 15.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 4, 0, 0, (byte) 0xFF, (byte) 0xC0, 0, 11, 8, 0, 35, 0, 40, 3};
        Object[] data = {png(30, 20), gif, jpeg, null, null};
        for (int i = 0; i < data.length; i++) {
            ctx.imageData.addElement(data[i]);
            ctx.imageSources.addElement("image" + i);
        }
        String alt = "a long alternative text for the image";
        LayoutNode root = Host.node(1, -1);
        byte[] first = image(3, 0, "");
        PageMidlet.add(root, first);
        PageMidlet.add(root, image(17, 1, ""));
        PageMidlet.add(root, image(3, 2, ""));
        PageMidlet.add(root, image(3, 3, ""));
        PageMidlet.add(root, image(3, 4, alt));
        Host.layout(root, ctx, 400);
        // With no data: 18 by 14 without alt text; with it, 50 wide and no less tall than 14 or
        // the height of selectFont(0, 8).
        int[][] sizes = {{30, 20}, {25, 15}, {40, 35}, {18, 14}, {50, Math.max(14, TextMetrics.getHeight(TextMetrics.selectFont(0, 8)))}};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i][0], root.boxWidth[i]);
            assertEquals(sizes[i][1], root.boxHeight[i]);
        }
        assertTrue(BitFlags.hasFlag(LayoutContext.imageFlags(first), 2));
        // Images share one line: the third starts at 30 + 25.
        assertEquals(30 + 25, root.left[2]);

        LayoutContext page = new LayoutContext("");
        // 50 by 10 with padding 3 left, 2 right, 1 top and 4 bottom makes a 55 by 15 box.
        int declared = Host.style(page, new int[]{42, 50, PX, 43, 10, PX, 41, 3, PX, 39, 2, PX, 38, 1, PX, 40, 4, PX});
        int half = Host.style(page, new int[]{42, 50, PERCENT, 43, 8, PX});
        int sized = Host.style(page, new int[]{51, -2, PX});
        page.formModel.setValue(7, "Go".toCharArray());
        LayoutNode line = Host.node(1, -1);
        PageMidlet.add(line, PageMidlet.tag(22, declared, -1, PageMidlet.NONE, null));
        PageMidlet.add(line, PageMidlet.tag(25, -1, 3, LayoutContext.INPUT_FIELDS, new Object[]{new Integer(0), new Integer(1)}));
        PageMidlet.add(line, PageMidlet.tag(22, half, -1, PageMidlet.NONE, null));
        PageMidlet.add(line, PageMidlet.tag(13, sized, 7, LayoutContext.BUTTON_FIELDS, new Object[]{new Integer(0)}));
        PageMidlet.add(line, PageMidlet.tag(22, declared, -1, PageMidlet.NONE, null));
        Host.layout(line, page, 200);
        assertEquals(55, line.boxWidth[0]);
        assertEquals(15, line.boxHeight[0]);
        assertEquals(100, line.boxWidth[2]);
        // 50% of the 200 pixel line is 100, and that box starts right after the first, at 55.
        assertEquals(55, line.left[2]);
        // The button is its label from form value 7 widened by 10 and heightened by 6.
        assertEquals(width("Go") + 10, line.boxWidth[3]);
        assertEquals(TextMetrics.getHeight(0) + 6, line.boxHeight[3]);
        // It starts at 55 + 100 = 155, leaving under 35 pixels after it for the last 55 wide box.
        assertEquals(155, line.left[3]);
        // the last box does not fit what is left of the line and starts the next one
        assertEquals(0, line.left[4]);
        assertTrue(line.top[4] >= line.top[3] + line.boxHeight[3]);
    }

    /**
     * A kind 21 cell whose one field is its span, holding content.
     */
    private static LayoutNode cell(LayoutNode row, int style, int span, Object content) {
        LayoutNode cell = PageMidlet.node(PageMidlet.tag(21, style, -1, LayoutContext.CELL_FIELDS, new Object[]{new Integer(span)}));
        PageMidlet.add(row, cell);
        PageMidlet.add(cell, content);
        return cell;
    }

    private static byte[] box(LayoutContext ctx, int w, int h) {
        return PageMidlet.tag(22, Host.style(ctx, new int[]{42, w, PX, 43, h, PX}), -1, PageMidlet.NONE, null);
    }

    @Test
    public void tablesSizeFixedPercentageAndAutoColumnsAndFallBackToBlocks() {
        // An 80 pixel, a 25% and an auto column in a 200 pixel table, one letter each.
        LayoutContext ctx = new LayoutContext("abc");
        int fixed = Host.style(ctx, new int[]{42, 80, PX});
        int quarter = Host.style(ctx, new int[]{42, 25, PERCENT});
        int auto = Host.style(ctx, new int[0]);
        LayoutNode root = Host.node(1, -1);
        LayoutNode table = Host.addNode(root, 19, Host.style(ctx, new int[]{42, 200, PX}));
        LayoutNode row = Host.addNode(table, 20, -1);
        cell(row, fixed, 1, PageMidlet.text(0, 1, -1));
        cell(row, quarter, 1, PageMidlet.text(1, 1, -1));
        cell(row, auto, 1, PageMidlet.text(2, 1, -1));
        Host.layout(root, ctx, 300);
        assertEquals(200, root.boxWidth[0]);
        assertEquals(0, row.left[0]);
        assertEquals(80, row.boxWidth[0]);
        assertEquals(80, row.left[1]);
        // 25% of 200 is 50, placed after the 80 pixel column.
        assertEquals(50, row.boxWidth[1]);
        assertEquals(130, row.left[2]);
        assertEquals(width("c"), row.boxWidth[2]);

        // a cell whose content is wider than the table can be falls back to block layout: the
        // cells stack instead of sitting side by side
        LayoutContext narrow = new LayoutContext("x");
        LayoutNode page = Host.node(1, -1);
        LayoutNode blocks = Host.addNode(page, 19, -1);
        LayoutNode only = Host.addNode(blocks, 20, -1);
        cell(only, -1, 1, box(narrow, 300, 10));
        cell(only, -1, 1, PageMidlet.text(0, 1, -1));
        Host.layout(page, narrow, 200);
        assertEquals(0, only.left[1]);
        assertTrue(only.top[1] >= only.top[0] + 10);
    }

    @Test
    public void tableCellsSpanColumnsAndRowsAndAlignVertically() {
        LayoutContext ctx = new LayoutContext("");
        LayoutNode root = Host.node(1, -1);
        LayoutNode table = Host.addNode(root, 19, -1);
        LayoutNode first = Host.addNode(table, 20, -1);
        LayoutNode second = Host.addNode(table, 20, -1);
        LayoutNode third = Host.addNode(table, 20, -1);
        // Row two puts a 30 by 40 box beside boxes aligned bottom (58) and top (56); row three
        // starts with a cell spanning two rows.
        LayoutNode wide = cell(first, -1, 2, box(ctx, 100, 10));
        cell(second, -1, 1, box(ctx, 30, 40));
        cell(second, Host.style(ctx, new int[]{60, 58, KEYWORD}), 1, box(ctx, 20, 10));
        cell(second, Host.style(ctx, new int[]{60, 56, KEYWORD}), 1, box(ctx, 20, 10));
        LayoutNode tall = cell(third, -1, -126, box(ctx, 30, 50));
        cell(third, -1, 1, box(ctx, 20, 10));
        LayoutNode fourth = Host.addNode(table, 20, -1);
        cell(fourth, -1, 1, box(ctx, 20, 10));
        Host.layout(root, ctx, 300);
        assertEquals(100, first.boxWidth[0]);
        assertSame(wide, first.children[0]);
        // the colspan gives each column half of its 100
        assertEquals(50, second.left[1]);
        // the short cells of the second row stretch to its height; the one aligned to the bottom
        // moves its content down by what the tall cell adds to a line
        int rowHeight = second.boxHeight[0];
        assertTrue(rowHeight >= 40);
        assertEquals(rowHeight, second.boxHeight[1]);
        LayoutNode bottom = (LayoutNode) second.children[1];
        LayoutNode top = (LayoutNode) second.children[2];
        assertEquals(rowHeight - lineHeight(), bottom.top[0] - top.top[0]);
        // the row span covers the third and fourth rows, and its row is stretched over both
        int spanned = table.top[3] + table.boxHeight[3] - table.top[2];
        assertTrue(spanned >= 50);
        assertEquals(spanned, table.boxHeight[2]);
        assertEquals(spanned, third.boxHeight[0]);
        assertEquals(0, third.left[0]);
        // The spanning cell holds column 0, so the fourth row's one cell goes to column 1 at 50.
        assertEquals(50, fourth.left[0]);
        assertSame(tall, third.children[0]);
    }

    @Test
    public void layoutRunsAgainOnlyWhereMarked() {
        LayoutContext ctx = new LayoutContext("");
        LayoutNode root = Host.node(1, -1);
        LayoutNode block = Host.addNode(root, 1, -1);
        LayoutNode inner = Host.addNode(block, 1, Host.style(ctx, new int[]{43, 10, PX}));
        Host.layout(root, ctx, 100);
        // Short.MAX_VALUE means no child is marked for layout.
        assertEquals(Short.MAX_VALUE, root.minChildIndex);
        root.boxHeight[0] = 77;
        // With nothing marked the pass keeps the planted 77.
        root.layoutChildren(100, 1, ctx);
        assertEquals(77, root.boxHeight[0]);
        // Marking inner reaches block and root, so the next pass redoes them and restores 10.
        inner.propagateMinIndex(0);
        assertEquals(0, block.minChildIndex);
        assertEquals(0, root.minChildIndex);
        root.layoutChildren(100, 1, ctx);
        assertEquals(10, root.boxHeight[0]);
        root.resetMarks(null);
        assertEquals(0, inner.minChildIndex);

        // an image waiting for its data marks its node again while images are on their way
        ctx.flags = 32;
        ctx.imageData.addElement(null);
        ctx.imageSources.addElement("later");
        PageMidlet.add(block, image(3, 0, ""));
        root.resetLayout();
        root.layoutChildren(100, 1, ctx);
        assertEquals(2, block.minChildIndex);
        assertEquals(0, root.minChildIndex);
        Resources.imageMode = 0;
        try {
            root.resetLayout();
            root.layoutChildren(100, 1, ctx);
            assertEquals(Short.MAX_VALUE, block.minChildIndex);
        } finally {
            // imageMode is static, so it is set back for the tests that follow.
            Resources.imageMode = 1;
        }
    }

    @Test
    public void tallPagesKeepPositionsAndHeightsPast32767() {
        LayoutContext ctx = new LayoutContext("z");
        LayoutNode root = Host.node(1, -1);
        // A 40000 pixel block pushes every later position past Short.MAX_VALUE.
        Host.addNode(root, 1, Host.style(ctx, new int[]{43, 40000, PX}));
        Host.addNode(root, 1, Host.style(ctx, new int[]{43, 10, PX}));
        LayoutNode table = Host.addNode(root, 19, -1);
        LayoutNode row = Host.addNode(table, 20, -1);
        cell(row, -1, 1, box(ctx, 20, 10));
        PageMidlet.add(row, PageMidlet.text(0, 1, -1));
        Host.layout(root, ctx, 100);
        assertEquals(40000, root.boxHeight[0]);
        assertEquals(40000, root.top[1]);
        assertEquals(40010, root.top[2]);
        assertEquals(40010 + root.boxHeight[2], ctx.rootHeight);
        // a row's child that is not a cell is left unplaced; the row itself stays placed
        assertEquals(4095, row.left[1]);
        // 4095 and 0xFFFFF are the left and top an unplaced child keeps.
        assertEquals(0xFFFFF, row.top[1]);
        assertEquals(0, table.top[0]);
    }
}
