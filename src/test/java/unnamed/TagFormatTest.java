/*
 * Exercises the byte layout of tags and text nodes: PageMidlet builds the encoded arrays,
 * LayoutNode and StringLookup decode and patch them, and each test checks that reads give back
 * what was written, with -1 or null where a field, header id, style or text range is missing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TagFormatTest {
    /**
     * Field type codes as the tests use them: 1, 2 and 4 are the byte widths of signed numbers,
     * and 5 is a block that reads as its offset rather than a value.
     */
    private static final byte[] FIELDS = {1, 2, 4, 5, 2};

    private static byte[] fieldTag() {
        // One value per field; the final short holding 9 sits after the block, so reading it means
        // stepping over the block's bytes.
        return PageMidlet.tag(1, 7, -1, FIELDS, new Object[]{new Integer(-3), new Integer(-2), new Integer(70000), "block", new Integer(9)});
    }

    @Test
    public void findFieldReadsEachTypeInOrderAndStepsOverBlocks() {
        byte[] tag = fieldTag();
        assertEquals(-3, LayoutNode.findField(tag, FIELDS, 0));
        assertEquals(-2, LayoutNode.findField(tag, FIELDS, 1));
        assertEquals(70000, LayoutNode.findField(tag, FIELDS, 2));
        // a block reads as its offset: header 3 bytes, then 1 + 2 + 4 bytes of fields
        assertEquals(3 + 3 + 7, LayoutNode.findField(tag, FIELDS, 3));
        assertEquals("block", LayoutNode.readString(tag, FIELDS, 3));
        assertEquals(9, LayoutNode.findField(tag, FIELDS, 4));
        // Index 5 is past the end of FIELDS, so there is no such field and -1 comes back.
        assertEquals(-1, LayoutNode.findField(tag, FIELDS, 5));
    }

    @Test
    public void writeFieldWritesInPlaceAndLeavesBlocksAlone() {
        byte[] tag = fieldTag();
        LayoutNode.writeField(tag, FIELDS, 0, 100);
        LayoutNode.writeField(tag, FIELDS, 1, -300);
        LayoutNode.writeField(tag, FIELDS, 2, -70000);
        LayoutNode.writeField(tag, FIELDS, 4, 1234);
        // The snapshot is taken after the numeric writes, so the next assert shows that writing to
        // block field 3 changes no byte.
        byte[] before = (byte[]) tag.clone();
        LayoutNode.writeField(tag, FIELDS, 3, 42);
        assertArrayEquals(before, tag);
        assertEquals(100, LayoutNode.findField(tag, FIELDS, 0));
        assertEquals(-300, LayoutNode.findField(tag, FIELDS, 1));
        assertEquals(-70000, LayoutNode.findField(tag, FIELDS, 2));
        assertEquals("block", LayoutNode.readString(tag, FIELDS, 3));
        assertEquals(1234, LayoutNode.findField(tag, FIELDS, 4));
    }

    @Test
    public void findTagValueReadsEveryHeaderType() {
        // header: id 2 a byte, id 3 24 bits, id 4 an int, id 5 a block, id 0 the style entry
        byte[] tag = {1, 0, 19, 2, -5, 3, 1, 2, 3, 4, 0, 0, 1, 0, 5, 0, 2, 'h', 'i', 0, 0, 7};
        assertEquals(-5, LayoutNode.findTagValue(tag, 2));
        // The three big-endian bytes 1,2,3 give 65536 + 512 + 3 = 66051, and the int bytes 0,0,1,0
        // give 256.
        assertEquals(66051, LayoutNode.findTagValue(tag, 3));
        assertEquals(256, LayoutNode.findTagValue(tag, 4));
        // For the block, the value is offset 15, where its two-byte length 0,2 starts, which
        // StringLookup reads as "hi".
        assertEquals(15, LayoutNode.findTagValue(tag, 5));
        assertEquals("hi", StringLookup.readString(tag, 15));
        // The style comes from the id 0 entry, whose two bytes 0,7 give 7.
        assertEquals(7, LayoutNode.readTag(tag));
        assertEquals(-1, LayoutNode.findTagValue(tag, 1));
    }

    @Test
    public void readTagHasNoStyleForNullOrHeaderlessTags() {
        assertEquals(-1, LayoutNode.readTag(null));
        // No entries follow the three bytes, so there is no id 0 entry and no style.
        assertEquals(-1, LayoutNode.readTag(new byte[]{1, 0, 0}));
        assertEquals(-1, LayoutNode.readTag(PageMidlet.tag(1, -1, 5, PageMidlet.NONE, null)));
    }

    @Test
    public void getTextSlicesTheSourceTextOrGivesNullOutsideIt() {
        LayoutContext ctx = new LayoutContext("Hello world");
        assertEquals("world", LayoutNode.getText(PageMidlet.text(6, 5, -1), ctx));
        assertEquals(5, LayoutNode.textLength(PageMidlet.text(6, 5, -1)));
        // A start of 8 with a length of 10 runs past the 11 characters of the text, and a negative
        // start lies before it; both give null rather than a clipped slice.
        assertNull(LayoutNode.getText(PageMidlet.text(8, 10, -1), ctx));
        assertNull(LayoutNode.getText(PageMidlet.text(-1, 2, -1), ctx));
    }
}
