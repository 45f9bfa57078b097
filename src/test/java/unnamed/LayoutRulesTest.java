package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules layout rests on: table column widths, wrapping at the line's edge, the line box's
 * vertical alignment.
 */
public class LayoutRulesTest {
    private static final int PX = 9;
    private static final int PERCENT = 1;

    /**
     * A one row table at width 500, with a declared width unless 0; each cell {width, unit, box
     * width} holds a box (unit 0: a cell with no style). Returns the row.
     */
    private static LayoutNode table(int declared, int[][] cells) {
        LayoutContext ctx = new LayoutContext("");
        LayoutNode root = Host.node(1, -1);
        LayoutNode table = Host.addNode(root, 19, declared == 0 ? -1 : Host.style(ctx, new int[]{42, declared, PX}));
        LayoutNode row = Host.addNode(table, 20, -1);
        for (int i = 0; i < cells.length; i++) {
            int style = cells[i][1] == 0 ? -1 : Host.style(ctx, new int[]{42, cells[i][0], cells[i][1]});
            LayoutNode cell = PageMidlet.node(PageMidlet.tag(21, style, -1, LayoutContext.CELL_FIELDS, new Object[]{new Integer(1)}));
            PageMidlet.add(row, cell);
            PageMidlet.add(cell, PageMidlet.tag(22, Host.style(ctx, new int[]{42, cells[i][2], PX, 43, 10, PX}), -1, PageMidlet.NONE, null));
        }
        Host.layout(root, ctx, 500);
        return row;
    }

    private static void assertColumns(LayoutNode row, int[] widths) {
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            assertEquals("x of column " + i, x, row.left[i]);
            assertEquals("width of column " + i, widths[i], row.boxWidth[i]);
            x += widths[i];
        }
    }

    @Test
    public void percentageColumnsWidenTheTableUntilTheOthersGetTheirMaximum() {
        // 100 wide with 70% taken needs 334
        LayoutNode row = table(0, new int[][]{{70, PERCENT, 10}, {0, 0, 100}});
        assertColumns(row, new int[]{234, 100});
        assertEquals(334, row.parent.parent.boxWidth[0]);
    }

    @Test
    public void percentagesSplitWhatTheOtherColumnsLeave() {
        // 300 with 40% taken leaves 120, split 75 and 45
        assertColumns(table(300, new int[][]{{25, PERCENT, 10}, {15, PERCENT, 10}, {0, 0, 100}}), new int[]{75, 45, 100});
        // a share that would pass 100 makes an ordinary column
        assertColumns(table(300, new int[][]{{60, PERCENT, 10}, {30, PERCENT, 10}, {20, PERCENT, 10}}), new int[]{180, 90, 10});
        // a cell with no width after a percentage cell is not a percentage cell
        assertColumns(table(200, new int[][]{{50, PERCENT, 10}, {0, 0, 10}}), new int[]{100, 10});
    }

    @Test
    public void fixedColumnsShrinkInProportionAndANarrowTableKeepsMinimums() {
        // an excess of 10 over widths 30 and 20 cuts 6, then 4
        assertColumns(table(40, new int[][]{{30, PX, 5}, {20, PX, 5}}), new int[]{24, 16});
        LayoutNode row = table(10, new int[][]{{0, 0, 30}, {0, 0, 40}});
        assertColumns(row, new int[]{30, 40});
        assertEquals(70, row.parent.parent.boxWidth[0]);
    }

    @Test
    public void aWordThatFitsANewLineMovesThereAndAPaddedWordIsCut() {
        LayoutContext ctx = new LayoutContext("wonderful");
        LayoutNode root = Host.node(1, -1);
        PageMidlet.add(root, PageMidlet.tag(22, Host.style(ctx, new int[]{42, 180, PX, 43, 10, PX}), -1, PageMidlet.NONE, null));
        byte[] word = (byte[]) PageMidlet.add(root, PageMidlet.text(0, 9, -1));
        Host.layout(root, ctx, 200);
        assertEquals(0, word[0]);
        assertEquals(0, root.left[1]);
        assertTrue(root.top[1] >= 10);

        // a word narrower than the line but wider than the line less the span's padding
        StringBuffer text = new StringBuffer();
        while (TextMetrics.stringWidth(0, text.toString()) <= 190) {
            text.append('m');
        }
        LayoutContext padded = new LayoutContext(text.toString());
        LayoutNode block = Host.node(1, -1);
        byte[] span = (byte[]) PageMidlet.add(block, PageMidlet.text(0, text.length(), Host.style(padded, new int[]{41, 10, PX, 39, 10, PX})));
        Host.layout(block, padded, 200);
        assertEquals(32, span[0]);
        assertEquals(2, block.getXs(0, padded).length);
    }

    /**
     * The y of a line's text beside a 30 pixel box aligned by valign; the box stays at the top.
     */
    private static int textBesideBox(int valign) {
        LayoutContext ctx = new LayoutContext("x");
        LayoutNode root = Host.node(1, -1);
        PageMidlet.add(root, PageMidlet.text(0, 1, -1));
        PageMidlet.add(root, PageMidlet.tag(22, Host.style(ctx, new int[]{42, 10, PX, 43, 30, PX, 60, valign, 16}), -1, PageMidlet.NONE, null));
        Host.layout(root, ctx, 300);
        assertEquals(0, root.top[1]);
        return root.top[0];
    }

    @Test
    public void theLineBoxAlignsItemsOnTheBaselineInTheMiddleOrAtTheBottom() {
        int fh = TextMetrics.getHeight(0);
        int line = (fh * 12 + 9) / 10;
        int inLine = line - fh >> 1;
        // baseline: the box's bottom on the text's baseline, halfGap + font height down the line
        assertEquals(inLine + 30 - ((line - fh + 1) / 2 + fh), textBesideBox(111));
        // middle: the line is lowered by half of what the box adds
        assertEquals(inLine - (line - 30 + 1) / 2, textBesideBox(115));
        // bottom: the box's bottom on the line's bottom
        assertEquals(inLine + 30 - line, textBesideBox(58));
    }
}
