/*
 * Lays out and paints a tree of page content. Each node keeps its children, which are nested nodes
 * or byte-array element tags, alongside parallel arrays that hold each child's box. layoutChildren
 * places children in lines: inline items collect in the context's pendingItems and are flushed by
 * layoutLines, block children are stacked vertically, and tables go through collectRows and
 * layoutTable. Text that wraps over several lines (kind 32) keeps its per-line geometry in tables
 * shared through the context, and its four array slots then hold indices into those tables instead
 * of coordinates. minChildIndex is a dirty mark: propagateMinIndex raises it up to the root, and a
 * layout pass clears it. paint walks the same tree, translating the graphics to each node's origin
 * and clipping against the child boxes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutNode {
    /**
     * Each entry is either a nested LayoutNode or a byte[] element tag. Only the first childCount
     * entries are live, and every parallel array below is indexed the same way, so the five arrays
     * must be resized together, as trimCapacity does.
     */
    public Object[] children = null;
    public short childCount = 0;
    /**
     * X of each child relative to this node, with 4095 meaning unplaced. For a wrapped text child
     * (kind 32) the slot instead holds the index of its per-line x array in ctx.shortTables.
     */
    public short[] left;
    /**
     * Y of each child, with 0xFFFFF meaning unplaced. For a kind 32 child it holds the index of
     * its per-line y array in ctx.intTables.
     */
    public int[] top;
    /**
     * Width of each child, or for a kind 32 child the index of its per-line width array in
     * ctx.shortTables. Stored as short, so widths above 32767 wrap.
     */
    public short[] boxWidth;
    /**
     * Height of each child, or for a kind 32 child the index of its per-line height array in
     * ctx.intTables.
     */
    public int[] boxHeight;
    /**
     * Null only for the root. The root has no slot in any array, so its size is kept in
     * ctx.rootWidth and ctx.rootHeight, and the getParent* helpers read it from there.
     */
    public LayoutNode parent = null;
    /**
     * This node's own tag. Byte 0 is its kind, which layoutTable and collectRows match as 19 for a
     * table, 20 for a row and 21 for a cell, and readTag takes its style index from the header.
     */
    public byte[] tagData = null;
    /**
     * Lowest child index still waiting for layout. Short.MAX_VALUE means nothing is marked and
     * layoutChildren returns at once. Short.MIN_VALUE makes the pass size the node without walking
     * any child.
     */
    public short minChildIndex = Short.MAX_VALUE;

    /**
     * Starts at a capacity of 16 and fills every position and size slot with the sentinels, so
     * that isUnset and hasValidRef report a fresh child as unplaced until layout writes real
     * values.
     */
    public LayoutNode() {
        this.children = new Object[16];
        this.left = new short[16];
        ArrayUtil.fillShorts(this.left, (short) 4095);
        this.top = new int[16];
        ArrayUtil.fillInts(this.top, 0xFFFFF);
        this.boxWidth = new short[16];
        ArrayUtil.fillShorts(this.boxWidth, (short) 4095);
        this.boxHeight = new int[16];
        ArrayUtil.fillInts(this.boxHeight, 0xFFFFF);
    }

    /**
     * Lowers the mark on this node to childIndex, then climbs toward the root, marking each
     * ancestor with the index of the child the walk came from. Example: marking child 5 of a node
     * that is child 2 of the root leaves the node at min(old, 5) and the root at min(old, 2). The
     * walk always reaches the root, even when an ancestor is already marked lower.
     */
    public final void propagateMinIndex(int childIndex) {
        LayoutNode child = this;
        while (true) {
            if (childIndex < child.minChildIndex) {
                child.minChildIndex = (short) childIndex;
            }
            if (child.parent == null) {
                return;
            }
            LayoutNode node = child.parent;
            // The child's index has to be found before moving up, because the parent stores its
            // mark in terms of its own child positions.
            childIndex = child.parent.indexOfChild(child);
            child = node;
        }
    }

    /**
     * Sets this node's mark to 0 when it is positive, and sets the mark of every descendant node
     * to 0, so the next layout pass redoes the whole subtree from its first child. A negative mark
     * on this node is left unchanged.
     */
    public final void resetMarks(Object caller) {
        if (this.minChildIndex > 0) {
            this.minChildIndex = 0;
        }
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutNode) {
                ((LayoutNode) this.children[i]).minChildIndex = 0;
                ((LayoutNode) this.children[i]).resetMarks(caller);
            }
        }
    }

    /**
     * Marks the path from this node to the root and then the whole subtree under it, so a single
     * layout from the root rebuilds everything below this node.
     */
    public final void resetLayout() {
        this.propagateMinIndex(0);
        this.resetMarks(null);
    }

    /**
     * Compares by identity and scans from the last child back. Returns -1 when the object is not a
     * child. The getParent* helpers and setRoot* methods use the result directly as an array
     * index, so they expect the node to be listed in its parent.
     */
    public final int indexOfChild(Object child) {
        for (int i = this.childCount - 1; i >= 0; i--) {
            if (this.children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shrinks the children array and all four geometry arrays to exactly childCount and returns
     * how many slots were freed. Example: capacity 16 with 3 children gives arrays of length 3 and
     * returns 13. When the length already matches, nothing is copied and 0 is returned.
     */
    public final int trimCapacity() {
        int oldCapacity = this.children.length;
        if (this.children.length != this.childCount) {
            Object[] newObjs = new Object[this.childCount];
            System.arraycopy(this.children, 0, newObjs, 0, this.childCount);
            this.children = newObjs;
            this.left = ArrayUtil.resizeShorts(this.left, this.childCount);
            this.top = ArrayUtil.resizeInts(this.top, this.childCount);
            this.boxWidth = ArrayUtil.resizeShorts(this.boxWidth, this.childCount);
            this.boxHeight = ArrayUtil.resizeInts(this.boxHeight, this.childCount);
        }
        return oldCapacity - this.childCount;
    }

    /**
     * Lays out the children within containerWidth and sets this node's own size. Returns at once
     * when nothing is marked. Any exception ends the pass quietly, and since the mark is cleared
     * first, the node is not redone until it is marked again. flags, passed on to the children:
     * bit 1 lays kind 19 out as tables, and a node then takes no width from attribute 42 and does
     * not size type 50 to its content; bit 2 means the children's styles are already applied.
     */
    public final void layoutChildren(int containerWidth, int flags, LayoutContext ctx) {
        try {
            // Nothing is marked. An empty node that was never placed still receives a zero box at
            // 0,0, which makes it count as placed from then on.
            if (this.minChildIndex == Short.MAX_VALUE) {
                if (this.childCount <= 0 && this.isUnset()) {
                    this.setRootBounds(ctx, 0, 0, 0, 0);
                }
                return;
            }
            // The mark is copied before it is cleared because its value only matters for choosing
            // the starting index below.
            short mark = this.minChildIndex;
            this.minChildIndex = Short.MAX_VALUE;
            int ownStyle = LayoutNode.readTag(this.tagData);
            int minWidth = 0;
            // This node's horizontal margins and padding, each resolved against containerWidth as
            // the reference width for lookupAttr.
            int margins = LayoutNode.marginStart(this.tagData, ctx, containerWidth) + LayoutNode.marginEnd(this.tagData, ctx, containerWidth);
            int padding = LayoutNode.paddingStart(this.tagData, ctx, containerWidth) + LayoutNode.paddingEnd(this.tagData, ctx, containerWidth);
            if (ownStyle != -1 && !BitFlags.hasFlag(flags, 1)) {
                // Attribute 42 serves as an explicit width here. It is ignored under flag bit 1,
                // so a table's own width is settled by layoutTable instead.
                minWidth = LayoutNode.lookupAttr(42, ownStyle, ctx, containerWidth);
            }
            // parentType holds the type of this node itself, taken from attribute 5 of its style,
            // or 38 when the style gives none.
            int parentType = LayoutNode.typeOf(this, ctx);
            int requestedWidth;
            // Grouped as (not table mode and type 50) or type 41 or type 37, so types 41 and 37
            // always shrink to their content. Index 0 of measureContent is the widest unwrapped
            // width. Because measureContent has just run applyStyle on the children, bit 2 is set
            // so the loop below does not apply it again.
            if (!BitFlags.hasFlag(flags, 1) && parentType == 50 || parentType == 41 || parentType == 37) {
                requestedWidth = this.measureContent(ctx, containerWidth, true, false)[0];
                flags |= 2;
            } else if (minWidth > 0) {
                // An explicit width counts the content box only, so horizontal padding is added on
                // top of it.
                requestedWidth = minWidth + padding;
            } else {
                // With no shrink-to-content type and no explicit width, the node fills whatever
                // the container leaves after its margins.
                requestedWidth = containerWidth - margins;
            }
            // Clamps the width into the range 0 to the space left after margins. Example:
            // container 200, margins 10, requested 250 gives 190.
            int contentWidth = Math.max(0, Math.min(containerWidth - margins, requestedWidth));
            // The width is written now, with the old height kept, because layoutLines reads this
            // node's width from its parent's slot while the children are being placed.
            this.setRootExtent(ctx, contentWidth, LayoutNode.getParentHeight(this, ctx));
            int startIdx = mark == Short.MIN_VALUE ? Short.MAX_VALUE : 0;
            int lineHeight = 0;
            if (ownStyle != -1) {
                lineHeight = LayoutNode.lookupAttr(12, ownStyle, ctx, 0);
            }
            // Without a line-height attribute (12), the line height is the font height times 1.2,
            // computed as (h*12+9)/10. Example: a 13 px font gives (156+9)/10 = 16.
            if (lineHeight <= 0) {
                lineHeight = (TextMetrics.getHeight(LayoutNode.styleFont(ctx, ownStyle)) * 12 + 9) / 10;
            }
            int textPos = -1;
            // Content starts below the top padding, which paddingTop builds from attribute 38 plus
            // attribute 30 when attribute 34 is non-zero; paintBorder uses 34 and 30 as the top
            // border style and width.
            int yPos = LayoutNode.paddingTop(this.tagData, ctx);
            int padStart = LayoutNode.paddingStart(this.tagData, ctx, containerWidth);
            int padEnd = LayoutNode.paddingEnd(this.tagData, ctx, containerWidth);
            int lineX = padStart;
            // Width available to each line: the clamped content width minus the start and end
            // padding on both sides.
            int maxLineWidth = contentWidth - padStart - padEnd;
            char[] chars = null;
            int font = 0;
            // pendingItems is shared with enclosing nodes. Entries before this index belong to a
            // line an ancestor has not finished, so every flush in this pass starts at firstItem
            // and leaves those entries in place.
            int firstItem = ctx.pendingItems.size();
            // Room still free on the current line. It is reset to maxLineWidth after each flush.
            int remainingWidth = maxLineWidth;
            int i = startIdx;
            while (i < this.childCount) {
                byte[] tag = LayoutContext.childTag(this, i);
                // Children whose kind isLaidOut rejects take no part in layout and keep whatever
                // geometry they already had.
                if (!LayoutContext.isLaidOut(tag[0])) {
                    i++;
                    continue;
                }
                int style = LayoutNode.readTag(tag);
                int type;
                // Inline types (37, 41, 50) take their own horizontal margins off the current
                // line. A byte[] child whose style names no type counts as 37.
                if ((type = LayoutNode.typeOf(this.children[i], ctx)) == 37 || type == 41 || type == 50) {
                    remainingWidth = remainingWidth - LayoutNode.marginStart(tag, ctx, maxLineWidth) - LayoutNode.marginEnd(tag, ctx, maxLineWidth);
                }
                // Bare element tags get their box from applyStyle unless bit 2 says a measuring
                // pass has already done it.
                if (this.children[i] instanceof byte[] && !BitFlags.hasFlag(flags, 2)) {
                    this.applyStyle(tag, i, maxLineWidth, ctx);
                }
                // Kinds 0 and 32 are single-line and wrapped text; commitLines switches a tag
                // between them whenever its line count changes.
                switch (tag[0]) {
                    case 0:
                    case 32: {
                        // Box of one text fragment as {x, y, width, height}. Width and height are
                        // filled here; layoutLines fills x and y later.
                        int[] lineBox = new int[4];
                        // chars is null only when a text child starts. While the child still has
                        // text left, the loop continues without advancing i, and textPos records
                        // where the next fragment begins.
                        if (chars == null) {
                            chars = LayoutNode.getText(tag, ctx).toCharArray();
                            textPos = 0;
                            font = LayoutNode.styleFont(ctx, style);
                        }
                        int spanPadStart = LayoutNode.paddingStart(tag, ctx, maxLineWidth);
                        int spanPadEnd = LayoutNode.paddingEnd(tag, ctx, maxLineWidth);
                        // When even an empty line cannot fit the first character between the
                        // span's padding, the line width is widened to the container width minus
                        // this node's padding, and later lines use that wider width too.
                        if (maxLineWidth - spanPadStart - spanPadEnd < TextMetrics.charWidth(font, chars[0])) {
                            remainingWidth = maxLineWidth = containerWidth - padStart - padEnd;
                        }
                        // The current line has no room beyond the span's own padding, so it is
                        // flushed and the fragment starts on a fresh line.
                        if (remainingWidth <= spanPadStart + spanPadEnd) {
                            yPos = this.layoutLines(ctx, yPos, lineX, maxLineWidth, lineHeight, remainingWidth, firstItem);
                            remainingWidth = maxLineWidth;
                        }
                        // Seeded with the full line width before findBreak runs. The lines below
                        // read wrapMetrics[2] back as the width of the fragment that was placed.
                        ctx.wrapMetrics[2] = maxLineWidth;
                        int wrapIndex;
                        // findBreak returns a break index after textPos when some text fits, -1 to
                        // drop the child, and any other value when nothing fits on what is left of
                        // this line.
                        if ((wrapIndex = TextMetrics.findBreak(chars, textPos, remainingWidth - spanPadStart - spanPadEnd, font, ctx.wrapMetrics)) > textPos) {
                            textPos = wrapIndex;
                            // The fragment width includes the span's padding, and paintText later
                            // insets the glyphs by that padding inside the box.
                            ctx.wrapMetrics[2] += spanPadStart + spanPadEnd;
                            lineBox[2] = ctx.wrapMetrics[2];
                            lineBox[3] = UnitConverter.lineHeight(font);
                            // lineFragments gathers {box, end offset} for every line of this text
                            // child, and commitLines turns the list into per-line tables. The box
                            // arrays are the same objects queued in pendingItems, so the x and y
                            // that layoutLines writes into them are seen here as well.
                            ctx.lineFragments.addElement(new Object[]{lineBox, new Integer(textPos)});
                            if (textPos < chars.length) {
                                // more text remains: close the current line and continue on the next one
                                ctx.pendingItems.addElement(new Object[]{tag, ((Object[]) ctx.lineFragments.lastElement())[0],
                                        new Integer(i), new Integer(ctx.lineFragments.size() - 1)});
                                // Flushes the finished line, passing the width it left unused so
                                // alignment can shift the items, and continues with the same child
                                // on the next line.
                                yPos = this.layoutLines(ctx, yPos, lineX, maxLineWidth, lineHeight, remainingWidth - ctx.wrapMetrics[2], firstItem);
                                remainingWidth = maxLineWidth;
                                continue;
                            }
                            // commitLines reports true when the text covers more than one line.
                            // Then the last fragment carries its line index, so layoutLines writes
                            // its position into the per-line tables rather than into the child's
                            // own slots.
                            if (this.commitLines(ctx, i, tag)) {
                                ctx.pendingItems.addElement(new Object[]{tag, lineBox, new Integer(i),
                                        new Integer(ctx.lineFragments.size() - 1)});
                            } else {
                                ctx.pendingItems.addElement(new Object[]{tag, lineBox, new Integer(i)});
                            }
                            // The text child is done: its state is cleared, i moves on, and the
                            // width of its last fragment is taken off the line that the next
                            // sibling continues.
                            chars = null;
                            i++;
                            ctx.lineFragments.removeAllElements();
                            remainingWidth -= ctx.wrapMetrics[2];
                            continue;
                        }
                        // A -1 from findBreak drops the rest of this text child, and nothing more
                        // is queued for it.
                        if (wrapIndex == -1) {
                            chars = null;
                            ctx.lineFragments.removeAllElements();
                            i++;
                            continue;
                        }
                        // A zero remainder makes the next iteration flush this line at the check
                        // above and then retry the same text on an empty line.
                        remainingWidth = 0;
                        continue;
                    }
                    // Kind 2 ends the current line. It is never queued, so it takes up no room on
                    // a line.
                    case 2:
                        yPos = this.layoutLines(ctx, yPos, lineX, maxLineWidth, lineHeight, remainingWidth, firstItem);
                        remainingWidth = maxLineWidth;
                        i++;
                        continue;
                    default: {
                        // Kind 25 whose INPUT_FIELDS value 1 equals 1 is skipped by layout;
                        // measureContent skips it too, and paint skips kind 25 nodes whose value
                        // has bit 1 set.
                        if (tag[0] == 25 && LayoutNode.findField(tag, LayoutContext.INPUT_FIELDS, 1) == 1) {
                            i++;
                            continue;
                        }
                        if (this.children[i] instanceof LayoutNode) {
                            // A block child (type 38) must start on its own line, so any inline
                            // items collected so far are flushed first.
                            if (type == 38) {
                                yPos = this.layoutLines(ctx, yPos, lineX, maxLineWidth, lineHeight, remainingWidth, firstItem);
                                remainingWidth = maxLineWidth;
                            }
                            // Under flag bit 1 a kind 19 child is laid out by layoutTable. When
                            // that returns false, because the table is empty or its minimum column
                            // widths do not fit, it falls back to ordinary layout.
                            if (tag[0] != 19 || !BitFlags.hasFlag(flags, 1) || !((LayoutNode) this.children[i]).layoutTable(maxLineWidth, flags, ctx)) {
                                ((LayoutNode) this.children[i]).layoutChildren(maxLineWidth, flags, ctx);
                            }
                        }
                        if (type == 38) {
                            // The top margin is added only when the previous sibling is not a
                            // node, because a node sibling's bottom spacing already took the
                            // larger of its bottom margin and this top margin.
                            if (i == 0 || !(this.children[i - 1] instanceof LayoutNode)) {
                                yPos += LayoutNode.marginTop(tag, ctx);
                            }
                            int align = -1;
                            if (style != -1) {
                                int unit = ctx.styles.getUnit(style, 25);
                                int value = ctx.styles.get(style, 25);
                                // Attribute 25 given as keyword value 1 centres the block: offset
                                // = (maxLineWidth - width) / 2. Example: a 100 px box on a 300 px
                                // line gets offset 100. Any other attribute 25 value resolves to a
                                // plain offset.
                                if (unit == 16 && value == 1) {
                                    align = maxLineWidth - this.boxWidth[i] >> 1;
                                } else {
                                    align = LayoutNode.lookupAttr(25, style, ctx, maxLineWidth);
                                }
                            }
                            // align stays -1 only when the child has no style, since lookupAttr
                            // never returns a negative value.
                            this.setPos(i, align == -1 ? lineX : lineX + align, yPos);
                            int bottom = yPos + this.boxHeight[i];
                            int spacing = LayoutNode.marginBottom(tag, ctx);
                            // Margins between adjacent block nodes collapse to the larger one.
                            // Example: bottom margin 10 followed by top margin 16 gives 16, not
                            // 26.
                            if (i + 1 < this.childCount && this.children[i + 1] instanceof LayoutNode) {
                                spacing = Math.max(spacing, LayoutNode.marginTop(((LayoutNode) this.children[i + 1]).tagData, ctx));
                            }
                            yPos = bottom + spacing;
                        } else {
                            // An inline non-text item keeps the size from its slot. It moves to a
                            // new line first when it is wider than what is left on this one.
                            int[] itemBox = new int[4];
                            short itemWidth = this.boxWidth[i];
                            itemBox[2] = itemWidth;
                            itemBox[3] = this.boxHeight[i];
                            if (itemWidth > remainingWidth) {
                                yPos = this.layoutLines(ctx, yPos, lineX, maxLineWidth, lineHeight, remainingWidth, firstItem);
                                remainingWidth = maxLineWidth;
                            }
                            ctx.pendingItems.addElement(new Object[]{tag, itemBox, new Integer(i)});
                            // A zero or negative width leaves the remaining room unchanged.
                            if (itemWidth > 0) {
                                remainingWidth -= itemWidth;
                            }
                        }
                        i++;
                        int imageFlags;
                        // After an image element that image flags 1 and 2 do not exclude, with a
                        // non-zero image mode and context flag 32 set, the node is marked again
                        // from the next child, so a later pass redoes everything after the image.
                        if (LayoutContext.isImageElement(tag[0]) && Resources.imageMode != 0 && !BitFlags.hasFlag(imageFlags = LayoutContext.imageFlags(tag), 1) && !BitFlags.hasFlag(imageFlags, 2)
                                && BitFlags.hasFlag(ctx.flags, 32)) {
                            this.propagateMinIndex(i);
                        }
                        continue;
                    }
                }
            }
            // Flushes the last line. Its bottom edge is the height of the content.
            int lastLineBottom = this.layoutLines(ctx, yPos, lineX, maxLineWidth, lineHeight, remainingWidth, firstItem);
            // Adds the bottom padding (attribute 40) and, when attribute 36 is non-zero, the width
            // in attribute 32; paintBorder uses 36 and 32 as the bottom border style and width.
            int totalHeight = lastLineBottom
                    + (ownStyle != -1 ? LayoutNode.lookupAttr(40, ownStyle, ctx, 0) + (ctx.styles.get(ownStyle, 36) == 0 ? 0 : LayoutNode.lookupAttr(32, ownStyle, ctx, 0)) : 0);
            if (ownStyle != -1) {
                // Attribute 43 acts as a minimum height. It is resolved with reference 0, so it is
                // not scaled by a width.
                totalHeight = Math.max(totalHeight, ctx.styles.resolve(ownStyle, 43, 0));
            }
            // The final size is written only after all children are placed, replacing the
            // provisional height stored earlier.
            this.setRootExtent(ctx, contentWidth, totalHeight);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Works out the box of one leaf tag: images from their decoded size or an alt-text
     * placeholder, other kinds from an explicit width and height, and kind 13 from its value text.
     * The result is written with setSize only when styleApplied ends up true. Sizeless kinds and
     * line breaks (kind 2) are left alone.
     */
    private void applyStyle(byte[] tag, int childIndex, int maxLineWidth, LayoutContext ctx) {
        if (!LayoutContext.isSizeless(tag[0]) && tag[0] != 2) {
            // Starts true when the child has not been placed yet, or when it is wrapped text whose
            // table indices are valid. An already-placed child is resized only if a style or image
            // below gives a reason.
            boolean styleApplied = this.hasValidRef(ctx, childIndex);
            int newWidth = this.boxWidth[childIndex];
            int newHeight = this.boxHeight[childIndex];
            int style = LayoutNode.readTag(tag);
            int staticWidth = LayoutNode.lookupAttr(42, style, ctx, maxLineWidth);
            int staticHeight = LayoutNode.lookupAttr(43, style, ctx, 0);
            // Images are measured from their data only when the style does not give both a width
            // and a height.
            if (LayoutContext.isImageElement(tag[0]) && (staticWidth == 0 || staticHeight == 0)) {
                try {
                    // Kind 3 reads IMAGE_FIELDS and other image kinds read OBJECT_FIELDS; value 0
                    // is the index into ctx.imageData and ctx.imageSources.
                    int fieldIndex = LayoutNode.findField(tag, tag[0] == 3 ? LayoutContext.IMAGE_FIELDS : LayoutContext.OBJECT_FIELDS, 0);
                    int imageFlags;
                    // Images with image flag 1 or 2 set keep their current size.
                    if (!BitFlags.hasFlag(imageFlags = LayoutContext.imageFlags(tag), 1) && !BitFlags.hasFlag(imageFlags, 2)) {
                        int[] sizes = null;
                        byte[] imageBytes;
                        // Decoded bytes are present, so the box takes the intrinsic image size and
                        // markSized records that the tag has been sized.
                        if ((imageBytes = (byte[]) ctx.imageData.elementAt(fieldIndex)) != null) {
                            sizes = TextMetrics.imageSize(imageBytes);
                            styleApplied = true;
                            LayoutContext.markSized(tag);
                        } else if (this.hasValidRef(ctx, childIndex)) {
                            sizes = new int[2];
                            String label;
                            if (StringUtil.isEmpty(label = StringLookup.readString(tag, LayoutNode.findField(tag, tag[0] == 3 ? LayoutContext.IMAGE_FIELDS : LayoutContext.OBJECT_FIELDS, 1)))) {
                                sizes[0] = 18;
                                sizes[1] = 14;
                            } else {
                                byte labelFont = TextMetrics.selectFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                sizes[0] = Math.min(TextMetrics.stringWidth(labelFont, label) + 18, ctx.viewportWidth / 2);
                                sizes[1] = Math.max(14, TextMetrics.getHeight(labelFont));
                            }
                        }
                        // Only a size with both sides positive replaces the current box.
                        if (sizes != null && sizes[0] > 0 && sizes[1] > 0) {
                            newWidth = sizes[0];
                            newHeight = sizes[1];
                        }
                    }
                } catch (Exception e) {}
            } else {
                // An attribute 42 width in unit 1, the unit layoutTable treats as a percentage,
                // forces the box to be rewritten.
                if (style != -1 && ctx.styles.getUnit(style, 42) == 1) {
                    styleApplied = true;
                }
                // horizontal is the start and end padding (attributes 41 and 39); outer is the
                // start and end margin (attributes 25 and 23).
                int horizontal = LayoutNode.lookupAttr(41, style, ctx, maxLineWidth) + LayoutNode.lookupAttr(39, style, ctx, maxLineWidth);
                int outer = LayoutNode.lookupAttr(25, style, ctx, maxLineWidth) + LayoutNode.lookupAttr(23, style, ctx, maxLineWidth);
                if (styleApplied) {
                    if (staticWidth > 0) {
                        newWidth = staticWidth + horizontal;
                    }
                    // The width is capped to the line minus margins even when no explicit width
                    // was set.
                    newWidth = Math.min(newWidth, maxLineWidth - outer);
                    if (staticHeight > 0) {
                        // The explicit height gets the top and bottom padding (attributes 38 and
                        // 40) added.
                        newHeight = staticHeight + LayoutNode.lookupAttr(38, style, ctx, maxLineWidth) + LayoutNode.lookupAttr(40, style, ctx, maxLineWidth);
                    }
                }
                // Kind 13, which paint draws with paintButton, is sized to its value text: text
                // width + 10 by font height + 6, but never below the explicit size. This happens
                // only when attribute 51, the background image reference, is negative. Example:
                // text 40 wide in a 12 px font gives 50 x 18.
                if (tag[0] == 13) {
                    String value = ElementText.getValue(ctx.formValues, tag);
                    if (style != -1) {
                        int valueFont = LayoutNode.styleFont(ctx, style);
                        if (ctx.styles.get(style, 51) < 0) {
                            newWidth = Math.max(staticWidth, TextMetrics.stringWidth(valueFont, value) + 10);
                            newHeight = Math.max(staticHeight, TextMetrics.getHeight(valueFont) + 6);
                        }
                    }
                }
                // A non-image-path image kind that ends up with a positive size is also marked as
                // sized.
                if (LayoutContext.isImageElement(tag[0]) && newWidth > 0 && newHeight > 0) {
                    LayoutContext.markSized(tag);
                }
            }
            if (styleApplied) {
                this.setSize(childIndex, newWidth, newHeight);
            }
            return;
        }
    }

    /**
     * Lays out a table node: collectRows builds the grid and per-column widths, column widths are
     * chosen from percentage, fixed and automatic columns, each row's cells are laid out and
     * aligned vertically, and rows are stacked. Returns false, with nothing positioned, when the
     * grid is empty or the minimum column widths exceed the space available.
     */
    private boolean layoutTable(int parentWidth, int flags, LayoutContext ctx) {
        int tableStyle = LayoutNode.readTag(this.tagData);
        Object[] tableData;
        Object[][][] rows = (Object[][][]) (tableData = this.collectRows(ctx, parentWidth))[0];
        // Each colWidths entry is {max content width, min content width, percentage, fixed width},
        // filled in by collectRows.
        int[][] colWidths = (int[][]) tableData[1];
        LayoutNode[] tableRows = (LayoutNode[]) tableData[2];
        int numRows = ((int[]) tableData[3])[0];
        int numCols = ((int[]) tableData[3])[1];
        if (numRows > 0 && numCols > 0) {
            int[] columns = new int[numCols];
            int leftPadding = LayoutNode.paddingStart(this.tagData, ctx, parentWidth);
            int rightPadding = LayoutNode.paddingEnd(this.tagData, ctx, parentWidth);
            // Space left for the columns after the table's own margins and padding.
            int availableWidth = parentWidth - LayoutNode.marginStart(this.tagData, ctx, parentWidth) - LayoutNode.marginEnd(this.tagData, ctx, parentWidth) - leftPadding - rightPadding;
            // An unstyled or width-less table yields 0 here, which the steps below treat as
            // automatic width.
            int tableWidth = Math.min(LayoutNode.lookupAttr(42, tableStyle, ctx, parentWidth), availableWidth);
            int targetWidth = 0;
            int minTotal = 0;
            int percentSum = 0;
            int fixedSum = 0;
            int autoMinSum = 0;
            int autoMaxSum = 0;
            int percentSpace = 0;
            int extraSpace = 0;
            boolean useMaxWidths = false;
            boolean keepMinimum = false;
            int otherMaxSum = 0;
            int otherMinSum = 0;
            // Percentage columns are accepted while the running total stays within 100. A column
            // that would push it past 100 has its percentage cleared and is treated as fixed or
            // automatic. Example: 60 then 50 keeps 60 and drops the 50.
            for (int col = 0; col < numCols; col++) {
                minTotal += colWidths[col][1];
                if (colWidths[col][2] > 0 && percentSum <= 100 - colWidths[col][2]) {
                    percentSum += colWidths[col][2];
                } else {
                    if (colWidths[col][2] > 0) {
                        colWidths[col][2] = 0;
                    }
                    otherMaxSum += colWidths[col][0];
                    otherMinSum += colWidths[col][1];
                    if (colWidths[col][3] > 0) {
                        fixedSum += colWidths[col][3];
                    } else {
                        autoMinSum += colWidths[col][1];
                        autoMaxSum += colWidths[col][0];
                    }
                }
            }
            // The table cannot be narrowed below the sum of its minimum widths.
            if (minTotal > availableWidth) {
                return false;
            }
            // An explicit width above the minimum becomes the target. An explicit width at or
            // below the minimum leaves every column at its minimum width.
            if (minTotal < tableWidth && tableWidth > 0) {
                targetWidth = tableWidth;
            } else if (tableWidth > 0) {
                keepMinimum = true;
                targetWidth = minTotal;
            }
            if (!keepMinimum) {
                int columnSpace;
                if (percentSum != 0) {
                    if (targetWidth == 0) {
                        int needed;
                        // With percentage columns and no target, the table is made just wide
                        // enough for the other columns to get their max widths. Example: other max
                        // 120 with 40 percent gives (12000+59)/60 = 200, of which 60 percent is
                        // 120. A 100 percent total, or a result not below the available width,
                        // uses the available width instead.
                        if (percentSum != 100 && (needed = (otherMaxSum * 100 + 99 - percentSum) / (100 - percentSum)) < availableWidth) {
                            targetWidth = needed;
                        } else {
                            targetWidth = availableWidth;
                        }
                    }
                    // columnSpace is the share for non-percentage columns, never less than their
                    // minimum total, and percentSpace is the rest.
                    if ((columnSpace = targetWidth * (100 - percentSum) / 100) < otherMinSum) {
                        columnSpace = otherMinSum;
                    }
                    percentSpace = targetWidth - columnSpace;
                } else {
                    if (targetWidth == 0) {
                        // With no percentage columns and no target, the table shrinks to the max
                        // widths when they fit, and fills the available width otherwise.
                        if (autoMaxSum + fixedSum < availableWidth) {
                            targetWidth = autoMaxSum + fixedSum;
                        } else {
                            targetWidth = availableWidth;
                        }
                    }
                    columnSpace = targetWidth;
                }
                // Automatic columns get their max widths when everything fits, otherwise their min
                // widths plus a share of the leftover, and when even the min widths do not fit,
                // fixed columns are shrunk.
                if (autoMaxSum + fixedSum <= columnSpace) {
                    useMaxWidths = true;
                    extraSpace = columnSpace - autoMaxSum - fixedSum;
                } else if (autoMinSum + fixedSum <= columnSpace) {
                    extraSpace = columnSpace - autoMinSum - fixedSum;
                } else {
                    // shrink fixed-width columns proportionally to fit
                    int excess = autoMinSum + fixedSum - columnSpace;
                    for (int col = 0; col < numCols; col++) {
                        if (colWidths[col][3] > 0) {
                            // Each fixed column's cut is proportional to the fixed width still
                            // unprocessed, so the last one takes what is left of the excess.
                            // Example: excess 30 over fixed 60 and 40 cuts 18, then 12 of the
                            // remaining 12.
                            int cut = excess * colWidths[col][3] / fixedSum;
                            fixedSum -= colWidths[col][3];
                            colWidths[col][3] -= cut;
                            excess -= cut;
                        }
                    }
                    extraSpace = 0;
                }
            }
            for (int col = 0; col < numCols; col++) {
                if (keepMinimum) {
                    columns[col] = colWidths[col][1];
                } else if (colWidths[col][2] > 0) {
                    // Each percentage column takes its share of the space still left over the
                    // percentage still left, so rounding leftovers fall to later columns, and it
                    // never drops below its min width. Example: space 100 with 30 and 20 percent
                    // gives 60, then 40.
                    columns[col] = percentSpace * colWidths[col][2] / percentSum;
                    columns[col] = Math.max(colWidths[col][1], columns[col]);
                    percentSpace -= columns[col];
                    percentSum -= colWidths[col][2];
                } else if (colWidths[col][3] > 0) {
                    columns[col] = colWidths[col][3];
                } else {
                    if (useMaxWidths) {
                        columns[col] = colWidths[col][0];
                    } else {
                        columns[col] = colWidths[col][1];
                    }
                    if (autoMaxSum != autoMinSum) {
                        // Extra space is spread over automatic columns in proportion to how far
                        // their max exceeds their min, using running totals so the last flexible
                        // column takes the remainder.
                        int share = extraSpace * (colWidths[col][0] - colWidths[col][1]) / (autoMaxSum - autoMinSum);
                        columns[col] += share;
                        extraSpace -= share;
                        autoMaxSum -= colWidths[col][0];
                        autoMinSum -= colWidths[col][1];
                    } else if (colWidths[col][0] != colWidths[col][1] && extraSpace > 0) {
                        columns[col] += extraSpace;
                        extraSpace = 0;
                    }
                }
            }
            int topSpacing;
            // The top padding is where the first row starts, and it is added again after the last
            // row, giving the table equal space above and below.
            int yPos = topSpacing = LayoutNode.paddingTop(this.tagData, ctx);
            int row = 0;
            for (int child = 0; child < this.childCount; child++) {
                // Only kind 20 children are laid out as rows. Other children are stacked between
                // the rows by height in the else branch.
                if (this.children[child] instanceof LayoutNode && ((LayoutNode) this.children[child]).tagData[0] == 20) {
                    int rowHeight = 0;
                    int cellX = 0;
                    int column = 0;
                    // Every row starts at the table's left padding, at the current y.
                    tableRows[row].setChildPosition(leftPadding, yPos);
                    LayoutNode curRow = (LayoutNode) this.children[child];
                    for (int cellIndex = 0; cellIndex < curRow.childCount; cellIndex++) {
                        if (curRow.children[cellIndex] instanceof LayoutNode && ((LayoutNode) curRow.children[cellIndex]).tagData[0] == 21) {
                            int colSpan = 1;
                            int rowSpan = 1;
                            LayoutNode cell;
                            // A grid slot holds {cell, {rowSpan, colSpan}}. A cell spanning rows
                            // is stored in the last row it covers, so the slot can hold a cell
                            // from an earlier row, or be null.
                            if ((cell = (LayoutNode) rows[row][column][0]) != null) {
                                colSpan = ((int[]) rows[row][column][1])[1];
                                rowSpan = ((int[]) rows[row][column][1])[0];
                            }
                            int spanWidth = 0;
                            for (int k = 0; k < colSpan; k++) {
                                spanWidth += columns[column + k];
                            }
                            if (cell != null) {
                                cell.setChildPosition(cellX, 0);
                                cell.layoutChildren(spanWidth, flags, ctx);
                                // Cells that span several rows do not set this row's height here;
                                // they are handled in the alignment pass below.
                                if (rowSpan == 1) {
                                    rowHeight = Math.max(rowHeight, LayoutNode.getParentHeight(cell, ctx));
                                }
                            }
                            // When the grid slot does not hold this child, or is a covered slot
                            // marked with the table node, the same child is tried again at the
                            // next column.
                            if (curRow.children[cellIndex] != cell && cell != null || cell == null && rows[row][column][1] == this) {
                                cellIndex--;
                            }
                            cellX += spanWidth;
                            column += colSpan;
                        } else {
                            // Children of a row that are not cells are moved to the unplaced
                            // sentinel position.
                            curRow.setPos(cellIndex, 4095, 0xFFFFF);
                        }
                    }
                    // rowRight is the right edge of the last cell, and it gives the row's width
                    // below.
                    int rowRight = leftPadding + cellX;
                    for (int col = 0; col < numCols; col++) {
                        LayoutNode cell;
                        if ((cell = (LayoutNode) rows[row][col][0]) != null) {
                            int cellStyle = LayoutNode.readTag(cell.tagData);
                            int cellHeight = LayoutNode.getParentHeight(cell, ctx);
                            int rowSpan = ((int[]) rows[row][col][1])[0];
                            int spannedHeight = 0;
                            int ownHeight = 0;
                            // For a cell spanning rows, the heights of the rows above it are
                            // summed, each taken from the first cell found in that row. This row's
                            // own share is the cell height minus that sum, but no less than the
                            // row height. rowHeight then holds the full span for alignment.
                            if (rowSpan > 1) {
                                for (int back = 1; back < rowSpan; back++) {
                                    for (int k = 0; k < numCols; k++) {
                                        if (rows[row - back][k][0] != null) {
                                            spannedHeight += LayoutNode.getParentHeight((LayoutNode) rows[row - back][k][0], ctx);
                                            break;
                                        }
                                    }
                                }
                                ownHeight = Math.max(cellHeight - spannedHeight, rowHeight);
                                rowHeight = ownHeight + spannedHeight;
                            }
                            if (cellHeight != rowHeight) {
                                // Attribute 60 selects the alignment: 115 and 111 centre the
                                // content, 58 puts it at the bottom, and any other value leaves it
                                // at the top; an unstyled cell is centred. Example: row 40 and
                                // cell 24 give offset 8 when centred, 16 at the bottom.
                                int verticalAlign = 115;
                                if (cellStyle != -1) {
                                    verticalAlign = ctx.styles.get(cellStyle, 60);
                                }
                                int offY = 0;
                                if (verticalAlign != 115 && verticalAlign != 111) {
                                    if (verticalAlign == 58) {
                                        offY = rowHeight - cellHeight;
                                    }
                                } else {
                                    offY = rowHeight - cellHeight >> 1;
                                }
                                for (int node = 0; node < cell.childCount; node++) {
                                    byte[] ctag;
                                    // Every laid-out child except line breaks is shifted down.
                                    // Wrapped text has each line's y shifted inside its table.
                                    if (LayoutContext.isLaidOut((ctag = LayoutContext.childTag(cell, node))[0]) && ctag[0] != 2) {
                                        if (ctag[0] == 32) {
                                            short[] xs = cell.getXs(node, ctx);
                                            int[] ys = cell.getYs(node, ctx);
                                            if (xs != null && xs.length > 0) {
                                                for (int ln = 0; ln < xs.length; ln++) {
                                                    ys[ln] += offY;
                                                }
                                            }
                                        } else {
                                            cell.setPos(node, cell.left[node], cell.top[node] + offY);
                                        }
                                    }
                                }
                                // The cell is stretched to the row height so that its background
                                // and border fill the whole row.
                                cell.setRootExtent(ctx, LayoutNode.getParentWidth(cell, ctx), rowHeight);
                            }
                            if (rowSpan > 1) {
                                // For a spanning cell, the row node holding it gets the full
                                // spanned height, and rowHeight goes back to this row's own share
                                // so y advances by one row only.
                                cell.parent.setRootExtent(ctx, LayoutNode.getParentWidth(cell.parent, ctx), rowHeight);
                                rowHeight = ownHeight;
                            }
                        }
                    }
                    yPos += rowHeight;
                    tableRows[row++].setRootExtent(ctx, rowRight - leftPadding, rowHeight);
                } else {
                    // Non-row children are moved to the current y, except wrapped text, whose
                    // per-line tables are left as they are.
                    if (LayoutContext.childTag(this, child)[0] != 32) {
                        this.setPos(child, this.left[child], yPos);
                    }
                    yPos += LayoutNode.getLayoutHeight(ctx, this, child);
                }
            }
            // Final table size: the column target plus padding, with the top padding repeated
            // below the content.
            this.setRootExtent(ctx, targetWidth + leftPadding + rightPadding, yPos + topSpacing);
            return true;
        }
        return false;
    }

    /**
     * Reads the row and cell structure in two passes. The first counts rows and the widest row,
     * including columns held by earlier row-spanning cells. The second fills the grid and
     * per-column width limits. Returns {grid, colWidths, row nodes, {numRows, numCols}}, which
     * layoutTable and measureContent unpack by position.
     */
    private Object[] collectRows(LayoutContext ctx, int parentWidth) {
        int numRows = 0;
        int numCols = 0;
        int curRow = 0;
        int widthUnit = 0;
        int widthValue = 0;
        int pendingRowSpans = 0;
        for (int j = 0; j < this.childCount; j++) {
            if (this.children[j] instanceof LayoutNode && ((LayoutNode) this.children[j]).tagData[0] == 20) {
                numRows++;
                int rowCols = 0;
                LayoutNode rowNode = (LayoutNode) this.children[j];
                for (int child = 0; child < rowNode.childCount; child++) {
                    if (rowNode.children[child] instanceof LayoutNode && ((LayoutNode) rowNode.children[child]).tagData[0] == 21) {
                        // CELL_FIELDS value 0 encodes the span: a positive value is the column
                        // span, and a negative value marks a row span.
                        int span = LayoutNode.findField(((LayoutNode) rowNode.children[child]).tagData, LayoutContext.CELL_FIELDS, 0);
                        int colSpan = 1;
                        if (span > 0) {
                            colSpan = span;
                        } else if (span < 0) {
                            // Each row-spanning cell adds a column to the counts of this and later
                            // rows; the counter drops by one per row.
                            pendingRowSpans++;
                        }
                        rowCols += colSpan;
                    }
                }
                numCols = Math.max(numCols, rowCols + pendingRowSpans);
                if (pendingRowSpans > 0) {
                    pendingRowSpans--;
                }
            }
        }
        // Grid slots start null. Covered slots are marked with this table node and occupied slots
        // with a span array, so the search below can skip both.
        Object[][][] rows = new Object[numRows][numCols][2];
        int[][] colWidths = new int[numCols][4];
        LayoutNode[] tableRows = new LayoutNode[numRows];
        for (int j = 0; j < this.childCount; j++) {
            if (this.children[j] instanceof LayoutNode && ((LayoutNode) this.children[j]).tagData[0] == 20) {
                LayoutNode rowNode = (LayoutNode) this.children[j];
                tableRows[curRow] = rowNode;
                int curColumn = 0;
                int remainingSpan = 0;
                for (int child = 0; child < rowNode.childCount; child++) {
                    if (rowNode.children[child] instanceof LayoutNode && ((LayoutNode) rowNode.children[child]).tagData[0] == 21) {
                        LayoutNode cell;
                        int style;
                        // Reset for each cell, so a cell without a width style does not inherit
                        // the previous cell's values.
                        widthUnit = widthValue = 0;
                        if ((style = LayoutNode.readTag((cell = (LayoutNode) rowNode.children[child]).tagData)) != -1) {
                            widthUnit = ctx.styles.getUnit(style, 42);
                            widthValue = ctx.styles.get(style, 42);
                        }
                        int colSpan = 1;
                        int rowSpan = 1;
                        int span;
                        if ((span = LayoutNode.findField(cell.tagData, LayoutContext.CELL_FIELDS, 0)) > 0) {
                            colSpan = span;
                            // remainingSpan counts the columns a spanning cell still covers; each
                            // revisit through child-- fills one more column.
                            if (remainingSpan == 0) {
                                remainingSpan = colSpan;
                            }
                        } else if (span < 0) {
                            // The low 7 bits give the row count. Example: the byte 0x82 reads as
                            // -126, and -126 & 0x7f = 2 rows.
                            rowSpan = span & 0x7f;
                            // Slots strictly between the first and last rows of the span are
                            // marked as taken. Example: 3 rows starting at row 0 marks row 1 only,
                            // and the cell itself is stored in row 2.
                            for (int k = curRow + 1; k < curRow + rowSpan - 1; k++) {
                                rows[k][curColumn][1] = this;
                            }
                        }
                        // Moves past slots in the target row that are already taken.
                        for (; rows[curRow + rowSpan - 1][curColumn][1] != null && curColumn < numCols; curColumn++) {}
                        rows[curRow + rowSpan - 1][curColumn][0] = cell;
                        rows[curRow + rowSpan - 1][curColumn][1] = new int[]{rowSpan, colSpan};
                        // Measures with measuringColumn true, giving {max, min, extra}. Each
                        // covered column takes an equal share, so a 200 px cell spanning 2 columns
                        // asks for 100 in each.
                        int[] dim = cell.measureContent(ctx, parentWidth, true, true);
                        colWidths[curColumn][0] = Math.max(colWidths[curColumn][0], dim[0] / colSpan);
                        colWidths[curColumn][1] = Math.max(colWidths[curColumn][1], dim[1] / colSpan);
                        // A unit 1 width becomes the column's percentage and a unit 9 width its
                        // fixed width. A fixed width below the max content width is discarded.
                        // Without a unit 9 width, a nested table's width reported in dims[2] is
                        // used as the fixed width.
                        if (widthUnit == 1) {
                            colWidths[curColumn][2] = Math.max(colWidths[curColumn][2], widthValue / colSpan);
                        }
                        if (widthUnit == 9) {
                            colWidths[curColumn][3] = Math.max(colWidths[curColumn][3], widthValue / colSpan);
                            if (colWidths[curColumn][3] < colWidths[curColumn][0]) {
                                colWidths[curColumn][3] = 0;
                            }
                        } else if (dim[2] != 0) {
                            colWidths[curColumn][3] = Math.max(colWidths[curColumn][3], dim[2] / colSpan);
                        }
                        curColumn++;
                        // a spanning cell is visited once per column it covers
                        if (remainingSpan > 0 && --remainingSpan > 0) {
                            child--;
                        }
                    }
                }
                curRow++;
            }
        }
        return new Object[]{rows, colWidths, tableRows, new int[]{numRows, numCols}};
    }

    /**
     * Closes one line: the items queued from firstItem on are given x positions in order, shifted
     * for text alignment, and given y offsets for baseline, top, middle and bottom alignment over
     * three passes. Positions are written back, the items are dequeued, and the y of the next line
     * is returned. With nothing queued it returns startY; if an exception occurs it returns 0.
     */
    private int layoutLines(LayoutContext ctx, int startY, int x, int lineWidth, int lineHeight, int remainingWidth, int firstItem) {
        int minOffset;
        int extraBelow;
        try {
            int numItems;
            if ((numItems = ctx.pendingItems.size()) == 0 || firstItem >= numItems) {
                return startY;
            }
            // Attribute 16 aligns the line: 57 shifts it by all of the unused width and 8 by half
            // of it. It only applies to a line that is partly filled. Example: 40 px left over
            // centres with a shift of 20.
            int textAlign = 59;
            int ownStyle;
            if ((ownStyle = LayoutNode.readTag(this.tagData)) != -1) {
                textAlign = ctx.styles.get(ownStyle, 16);
            }
            if (remainingWidth > 0 && remainingWidth < lineWidth) {
                if (textAlign == 57) {
                    x += remainingWidth;
                } else if (textAlign == 8) {
                    x += remainingWidth >> 1;
                }
            }
            // First pass: pick the baseline text item, track the tallest font and the line height,
            // and lay items out left to right.
            int verticalAlign = 111;
            int[] offsets = new int[numItems - firstItem];
            int slot = 0;
            byte[] baselineTag = null;
            int baselineHeight = 0;
            int lineIndex = -1;
            int textHeight = 0;
            int baselineLineHeight = 0;
            for (int item = firstItem; item < numItems; item++) {
                Object[] entry;
                byte[] itemTag = (byte[]) (entry = (Object[]) ctx.pendingItems.elementAt(item))[0];
                int[] lineInfo = (int[]) entry[1];
                // Only wrapped text carries a line index in entry[3]; it is kept for the
                // write-back loop.
                if (itemTag[0] == 32) {
                    lineIndex = (Integer) entry[3];
                }
                int itemStyle = LayoutNode.readTag(itemTag);
                textHeight = Math.max(textHeight, TextMetrics.getHeight(LayoutNode.styleFont(ctx, itemStyle)));
                int itemLineHeight = LayoutNode.lookupAttr(12, itemStyle, ctx, 0);
                if (LayoutContext.isText(itemTag[0])) {
                    verticalAlign = 111;
                    if (itemStyle != -1) {
                        verticalAlign = ctx.styles.get(itemStyle, 60);
                    }
                    // Among baseline-aligned text, the first item, or a later one with a taller
                    // line height, becomes the baseline item. Later text with no line height or
                    // the same one is marked -1, which the next pass turns into offset 0.
                    if (verticalAlign == 111) {
                        if (itemLineHeight > lineHeight) {
                            baselineTag = itemTag;
                            baselineHeight = lineInfo[3];
                            lineHeight = itemLineHeight;
                            baselineLineHeight = itemLineHeight;
                        } else if (baselineTag == null) {
                            baselineTag = itemTag;
                            baselineHeight = lineInfo[3];
                            baselineLineHeight = itemLineHeight;
                        } else if (itemLineHeight <= 0 || itemLineHeight == baselineLineHeight) {
                            offsets[slot] = -1;
                        }
                    }
                } else if (numItems == 1 && (itemTag[0] == 12 || lineInfo[3] <= 5)) {
                    lineHeight = lineInfo[3];
                    textHeight = 0;
                } else if (itemLineHeight > lineHeight) {
                    lineHeight = itemLineHeight;
                }
                // Each item's x is the running x plus its start margin, and the running x then
                // moves past its width and end margin.
                int itemX = x + LayoutNode.marginStart(itemTag, ctx, lineWidth);
                lineInfo[0] = itemX;
                x = itemX + lineInfo[2] + LayoutNode.marginEnd(itemTag, ctx, lineWidth);
                slot++;
            }
            minOffset = 0;
            extraBelow = 0;
            // With a baseline item, its box height stands in for the text height.
            if (baselineTag != null) {
                textHeight = baselineHeight;
            }
            if (lineHeight < textHeight) {
                lineHeight = textHeight;
            }
            int halfGap;
            int baseline = (halfGap = (lineHeight - textHeight + 1) / 2) + textHeight;
            slot = 0;
            for (int item = firstItem; item < numItems; item++) {
                Object[] entry;
                byte[] itemTag = (byte[]) (entry = (Object[]) ctx.pendingItems.elementAt(item))[0];
                int[] lineInfo = (int[]) entry[1];
                int itemStyle = LayoutNode.readTag(itemTag);
                int itemHeight = lineInfo[3];
                if (!LayoutContext.isText(itemTag[0])) {
                    itemHeight = itemHeight + LayoutNode.marginTop(itemTag, ctx) + LayoutNode.marginBottom(itemTag, ctx);
                } else {
                    int itemLineHeight;
                    if ((itemLineHeight = LayoutNode.lookupAttr(12, itemStyle, ctx, 0)) != 0) {
                        itemHeight = itemLineHeight;
                    }
                }
                if (itemStyle != -1) {
                    verticalAlign = ctx.styles.get(itemStyle, 60);
                }
                // Second pass: offsets from the line top for items other than the baseline item.
                // minOffset tracks how far an item rises above the line (as a negative value) and
                // extraBelow how far one hangs below it.
                if (itemTag != baselineTag && offsets[slot] != -1) {
                    switch (verticalAlign) {
                        case 111:
                            // Baseline alignment sets the item's bottom on the baseline. Example:
                            // a 20 px item with baseline 15 gets -5, raising the line by 5.
                            offsets[slot] = baseline - itemHeight;
                            if (offsets[slot] < minOffset) {
                                minOffset = offsets[slot];
                            }
                            break;
                        case 114:
                            // Top alignment starts the item at halfGap, and a tall item grows
                            // extraBelow.
                            offsets[slot] = halfGap;
                            if (itemHeight + halfGap > extraBelow + lineHeight) {
                                extraBelow = itemHeight + halfGap - lineHeight;
                            }
                            break;
                        case 116:
                            // Bottom alignment sets the item's bottom on the line bottom, which
                            // can raise the line top.
                            offsets[slot] = -(itemHeight + halfGap - lineHeight);
                            if (offsets[slot] < minOffset) {
                                minOffset = offsets[slot];
                            }
                            break;
                        default:
                            break;
                    }
                    int totalHeight = -minOffset + lineHeight + extraBelow;
                    switch (verticalAlign) {
                        case 58:
                            if (itemHeight > totalHeight) {
                                minOffset += lineHeight + extraBelow - itemHeight;
                            }
                            break;
                        case 115:
                            // Middle alignment centres the item on the line, widening minOffset
                            // and extraBelow when it is taller than the line.
                            if (lineHeight - itemHeight < minOffset << 1) {
                                minOffset = (lineHeight - itemHeight + 1) / 2;
                            }
                            if (itemHeight - lineHeight > extraBelow << 1) {
                                extraBelow = itemHeight - lineHeight + minOffset;
                            }
                            offsets[slot] = (lineHeight - itemHeight) / 2;
                            break;
                        default:
                            break;
                    }
                    slot++;
                } else {
                    offsets[slot++] = 0;
                }
            }
            slot = 0;
            // Third pass: bottom-aligned items (58) take their final offset. Unrecognised
            // alignments sit at the raised top, growing extraBelow if they are taller. Every item
            // then adds its own top offset: the top margin for non-text, or centring inside its
            // own line height for text.
            for (int item = firstItem; item < numItems; item++) {
                Object[] entry;
                byte[] itemTag = (byte[]) (entry = (Object[]) ctx.pendingItems.elementAt(item))[0];
                int[] lineInfo = (int[]) entry[1];
                int itemStyle = LayoutNode.readTag(itemTag);
                int itemHeight = lineInfo[3];
                int topOffset;
                int fullHeight;
                if (!LayoutContext.isText(itemTag[0])) {
                    topOffset = LayoutNode.marginTop(itemTag, ctx);
                    fullHeight = itemHeight + topOffset + LayoutNode.marginBottom(itemTag, ctx);
                } else {
                    int itemLineHeight;
                    if ((itemLineHeight = LayoutNode.lookupAttr(12, itemStyle, ctx, 0)) <= 0) {
                        itemLineHeight = lineHeight;
                    }
                    topOffset = itemLineHeight - itemHeight >> 1;
                    fullHeight = itemLineHeight;
                }
                if (itemStyle != -1) {
                    verticalAlign = ctx.styles.get(itemStyle, 60);
                }
                switch (verticalAlign) {
                    case 58:
                        offsets[slot] = lineHeight + extraBelow - fullHeight;
                        break;
                    default:
                        if (verticalAlign != 114 && verticalAlign != 116 && verticalAlign != 111 && verticalAlign != 115) {
                            offsets[slot] = minOffset;
                            if (fullHeight > -minOffset + lineHeight + extraBelow) {
                                extraBelow = fullHeight + minOffset - lineHeight;
                            }
                        }
                        break;
                }
                offsets[slot++] += topOffset;
            }
            slot = 0;
            for (int item = firstItem; item < numItems; item++) {
                Object[] entry;
                byte[] itemTag = (byte[]) (entry = (Object[]) ctx.pendingItems.elementAt(item))[0];
                int[] lineInfo = (int[]) entry[1];
                int childIndex = (Integer) entry[2];
                if (itemTag[0] == 32) {
                    lineIndex = (Integer) entry[3];
                }
                // Offsets are relative to the raised top, and items are never placed above startY.
                // Example: minOffset -5 and item offset -5 give startY.
                lineInfo[1] = startY + Math.max(0, offsets[slot] - minOffset);
                if (itemTag[0] == 32) {
                    // wrapped text keeps one position per line in the shared tables
                    if (((byte[]) this.children[childIndex])[0] == 32) {
                        short xTable = this.left[childIndex];
                        short[] xs = (short[]) ctx.shortTables.elementAt(xTable);
                        // The per-line tables may be from an earlier layout with fewer lines;
                        // commitLines replaces them afterwards.
                        if (lineIndex < xs.length) {
                            xs[lineIndex] = (short) lineInfo[0];
                            int yTable = this.top[childIndex];
                            ((int[]) ctx.intTables.elementAt(yTable))[lineIndex] = lineInfo[1];
                        }
                    }
                } else {
                    // Every item that is not a wrapped-text line gets its position in its own
                    // slot.
                    this.setPos(childIndex, lineInfo[0], lineInfo[1]);
                }
                slot++;
            }
            // Removed from the end so the indices stay valid; items before firstItem stay queued
            // for the enclosing node.
            for (int item = numItems - 1; item >= firstItem; item--) {
                ctx.pendingItems.removeElementAt(item);
            }
            // Grows this node's height to at least the top of the line, so a partly finished
            // layout never reports a node shorter than content already placed.
            if (LayoutNode.getParentHeight(this, ctx) < startY) {
                this.setRootExtent(ctx, LayoutNode.getParentWidth(this, ctx), startY);
            }
        } catch (Exception e) {
            return 0;
        }
        // Next line's y: startY plus the line height plus what hangs below, plus how far the line
        // rose above its nominal top.
        return startY + extraBelow + lineHeight - minOffset;
    }

    /**
     * For wrapped text, true when both the x and y slots are valid indices into the shared tables.
     * For any other child, true when the x or y slot still holds the unplaced sentinel.
     */
    private boolean hasValidRef(LayoutContext ctx, int childIndex) {
        if (LayoutContext.childTag(this, childIndex)[0] == 32) {
            short xTable;
            if ((xTable = this.left[childIndex]) >= 0 && xTable < ctx.shortTables.size()) {
                int yTable;
                if ((yTable = this.top[childIndex]) >= 0 && yTable < ctx.intTables.size()) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (this.left[childIndex] != 4095 && this.top[childIndex] != 0xFFFFF) {
            return false;
        }
        return true;
    }

    public final boolean isUnset() {
        // Unset when either coordinate in the parent's slot is a sentinel. A root reads 0,0 and so
        // is never unset.
        if (LayoutNode.getParentX(this) != 4095 && LayoutNode.getParentY(this) != 0xFFFFF) {
            return false;
        }
        return true;
    }

    /**
     * Writes the full box into the parent's slot. For the root only the size is kept, in the
     * context; x and y are dropped and the width is cut to a short.
     */
    public final void setRootBounds(LayoutContext ctx, int x, int y, int width, int height) {
        if (this.parent != null) {
            this.parent.setBox(this.parent.indexOfChild(this), x, y, width, height);
            return;
        }
        ctx.rootWidth = (short) width;
        ctx.rootHeight = height;
    }

    /**
     * Only a child can be moved; on the root this does nothing.
     */
    public final void setChildPosition(int x, int y) {
        if (this.parent != null) {
            this.parent.setPos(this.parent.indexOfChild(this), x, y);
        }
    }

    /**
     * Same routing as setRootBounds, but only the size is written.
     */
    public final void setRootExtent(LayoutContext ctx, int width, int height) {
        if (this.parent != null) {
            this.parent.setSize(this.parent.indexOfChild(this), width, height);
            return;
        }
        ctx.rootWidth = (short) width;
        ctx.rootHeight = height;
    }

    /**
     * x and width are cast to short, so they must fit in 16 bits; kind 32 children store table
     * indices here instead.
     */
    public final void setBox(int index, int x, int y, int w, int h) {
        this.left[index] = (short) x;
        this.top[index] = y;
        this.boxWidth[index] = (short) w;
        this.boxHeight[index] = h;
    }

    public final void setPos(int index, int x, int y) {
        this.left[index] = (short) x;
        this.top[index] = y;
    }

    public final void setSize(int index, int w, int h) {
        this.boxWidth[index] = (short) w;
        this.boxHeight[index] = h;
    }

    private int getX(int index) {
        return this.left[index];
    }

    /**
     * Valid only for wrapped text, whose x slot holds a table index; returns null when the slot is
     * not an index into ctx.shortTables.
     */
    public final short[] getXs(int index, LayoutContext ctx) {
        short x;
        if ((x = this.left[index]) >= 0 && x < ctx.shortTables.size()) {
            return (short[]) ctx.shortTables.elementAt(x);
        }
        return null;
    }

    /**
     * The root has no slot, and its x is taken as 0.
     */
    public static int getParentX(LayoutNode node) {
        if (node.parent == null) {
            return 0;
        }
        LayoutNode parent = node.parent;
        int index = node.parent.indexOfChild(node);
        return parent.left[index];
    }

    /**
     * In overview mode, coordinates are mapped through the context's scale before drawing.
     */
    private int scaledX(LayoutContext ctx, int index) {
        short x = this.left[index];
        if (ctx.isOverview()) {
            return ctx.scale(x);
        }
        return x;
    }

    private int getY(int index) {
        return this.top[index];
    }

    public final int[] getYs(int index, LayoutContext ctx) {
        int y;
        if ((y = this.top[index]) >= 0 && y < ctx.intTables.size()) {
            return (int[]) ctx.intTables.elementAt(y);
        }
        return null;
    }

    public static int getParentY(LayoutNode node) {
        if (node.parent == null) {
            return 0;
        }
        LayoutNode parent = node.parent;
        int index = node.parent.indexOfChild(node);
        return parent.top[index];
    }

    private int scaledY(LayoutContext ctx, int index) {
        int y = this.top[index];
        if (ctx.isOverview()) {
            return ctx.scale(y);
        }
        return y;
    }

    /**
     * Wrapped text has no single box, so its width is reported as the width of the node it sits
     * in.
     */
    public static int getLayoutWidth(LayoutContext ctx, LayoutNode node, int index) {
        if (LayoutContext.childTag(node, index)[0] == 32) {
            return LayoutNode.getParentWidth(node, ctx);
        }
        return node.boxWidth[index];
    }

    private int getWidth(int index) {
        return this.boxWidth[index];
    }

    public final short[] getWidths(int index, LayoutContext ctx) {
        short width;
        if ((width = this.boxWidth[index]) >= 0 && width < ctx.shortTables.size()) {
            return (short[]) ctx.shortTables.elementAt(width);
        }
        return null;
    }

    public static int getParentWidth(LayoutNode node, LayoutContext ctx) {
        if (node.parent == null) {
            return ctx.rootWidth;
        }
        LayoutNode parent = node.parent;
        int index = node.parent.indexOfChild(node);
        return parent.boxWidth[index];
    }

    /**
     * In overview mode the scaled width never drops below 1, so tiny boxes still get drawn.
     */
    private int scaledWidth(LayoutContext ctx, int index) {
        int width = LayoutNode.getLayoutWidth(ctx, this, index);
        if (ctx.isOverview()) {
            return Math.max(1, ctx.scale(width));
        }
        return width;
    }

    /**
     * Wrapped text's height is the sum of its line heights. Example: three 16 px lines give 48.
     */
    public static int getLayoutHeight(LayoutContext ctx, LayoutNode node, int index) {
        if (LayoutContext.childTag(node, index)[0] == 32) {
            int[] heights = node.getHeights(index, ctx);
            int height = 0;
            for (int i = 0; i < heights.length; i++) {
                height += heights[i];
            }
            return height;
        }
        return node.boxHeight[index];
    }

    private int getHeight(int index) {
        return this.boxHeight[index];
    }

    public final int[] getHeights(int index, LayoutContext ctx) {
        int height;
        if ((height = this.boxHeight[index]) >= 0 && height < ctx.intTables.size()) {
            return (int[]) ctx.intTables.elementAt(height);
        }
        return null;
    }

    public static int getParentHeight(LayoutNode node, LayoutContext ctx) {
        if (node.parent == null) {
            return ctx.rootHeight;
        }
        LayoutNode parent = node.parent;
        int index = node.parent.indexOfChild(node);
        return parent.boxHeight[index];
    }

    private int scaledHeight(LayoutContext ctx, int index) {
        int height = LayoutNode.getLayoutHeight(ctx, this, index);
        if (ctx.isOverview()) {
            return Math.max(1, ctx.scale(height));
        }
        return height;
    }

    /**
     * Start margin from attribute 25. A text tag with neither a start margin nor start padding
     * gets 1, so text runs are never flush against their neighbours. Unstyled tags get 0.
     */
    private static int marginStart(byte[] tag, LayoutContext ctx, int maxLineWidth) {
        int style;
        if ((style = LayoutNode.readTag(tag)) != -1) {
            int marginStart = LayoutNode.lookupAttr(25, style, ctx, maxLineWidth);
            if (LayoutContext.isText(tag[0]) && marginStart == 0 && LayoutNode.paddingStart(tag, ctx, maxLineWidth) == 0) {
                return 1;
            }
            return marginStart;
        }
        return 0;
    }

    /**
     * End margin from attribute 23, with the same 1 px minimum for unpadded text.
     */
    private static int marginEnd(byte[] tag, LayoutContext ctx, int maxLineWidth) {
        int style;
        if ((style = LayoutNode.readTag(tag)) != -1) {
            int marginEnd = LayoutNode.lookupAttr(23, style, ctx, maxLineWidth);
            if (LayoutContext.isText(tag[0]) && marginEnd == 0 && LayoutNode.paddingEnd(tag, ctx, maxLineWidth) == 0) {
                return 1;
            }
            return marginEnd;
        }
        return 0;
    }

    private static int marginTop(byte[] tag, LayoutContext ctx) {
        int style;
        if ((style = LayoutNode.readTag(tag)) != -1) {
            return LayoutNode.lookupAttr(22, style, ctx, 0);
        }
        return 0;
    }

    private static int marginBottom(byte[] tag, LayoutContext ctx) {
        int style;
        if ((style = LayoutNode.readTag(tag)) != -1) {
            return LayoutNode.lookupAttr(24, style, ctx, 0);
        }
        return 0;
    }

    /**
     * Start padding is attribute 41 plus, when attribute 37 is non-zero, attribute 33; paintBorder
     * uses these as the left border style and width.
     */
    private static int paddingStart(byte[] tag, LayoutContext ctx, int maxLineWidth) {
        int style;
        if ((style = LayoutNode.readTag(tag)) != -1) {
            return LayoutNode.lookupAttr(41, style, ctx, maxLineWidth) + (ctx.styles.get(style, 37) == 0 ? 0 : LayoutNode.lookupAttr(33, style, ctx, maxLineWidth));
        }
        return 0;
    }

    /**
     * End padding is attribute 39 plus, when attribute 35 is non-zero, attribute 31, the right
     * border style and width in paintBorder.
     */
    private static int paddingEnd(byte[] tag, LayoutContext ctx, int maxLineWidth) {
        int style;
        if ((style = LayoutNode.readTag(tag)) != -1) {
            return LayoutNode.lookupAttr(39, style, ctx, maxLineWidth) + (ctx.styles.get(style, 35) == 0 ? 0 : LayoutNode.lookupAttr(31, style, ctx, maxLineWidth));
        }
        return 0;
    }

    private static int paddingTop(byte[] tag, LayoutContext ctx) {
        int style;
        if ((style = LayoutNode.readTag(tag)) != -1) {
            return LayoutNode.lookupAttr(38, style, ctx, 0) + (ctx.styles.get(style, 34) == 0 ? 0 : LayoutNode.lookupAttr(30, style, ctx, 0));
        }
        return 0;
    }

    /**
     * Unit 16 values are keywords converted by UnitConverter. Other values are resolved against
     * maxLineWidth as the reference width and clamped at 0. No style gives 0.
     */
    public static int lookupAttr(int attr, int entryIndex, LayoutContext ctx, int maxLineWidth) {
        if (entryIndex != -1) {
            if (ctx.styles.getUnit(entryIndex, attr) == 16) {
                return UnitConverter.keywordValue(ctx.styles.get(entryIndex, attr));
            }
            return Math.max(0, ctx.styles.resolve(entryIndex, attr, maxLineWidth));
        }
        return 0;
    }

    /**
     * The type comes from attribute 5 of the style. Without one, nodes count as blocks (38) and
     * element tags as inline (37), which is how layoutChildren and measureContent handle them.
     */
    private static int typeOf(Object obj, LayoutContext ctx) {
        int childType = -1;
        boolean isNode;
        int style;
        if ((style = LayoutNode.readTag((isNode = obj instanceof LayoutNode) ? ((LayoutNode) obj).tagData : (byte[]) obj)) != -1) {
            childType = ctx.styles.get(style, 5);
        }
        if (childType == -1) {
            if (isNode) {
                childType = 38;
            } else {
                childType = 37;
            }
        }
        return childType;
    }

    private static int textColor(int style, LayoutContext ctx) {
        if (style != -1) {
            return ctx.styles.get(style, 4);
        }
        return 0;
    }

    private static int backgroundColor(int style, LayoutContext ctx) {
        if (style != -1) {
            return ctx.styles.get(style, 0);
        }
        return 0;
    }

    public static int fontSize(byte[] tag, LayoutContext ctx) {
        if (tag != null && ctx != null) {
            return LayoutNode.styleFont(ctx, LayoutNode.readTag(tag));
        }
        return 0;
    }

    /**
     * A style whose font attribute (7) is -1 falls back to the context default, as does no style
     * at all.
     */
    private static int styleFont(LayoutContext ctx, int style) {
        int font;
        if ((font = style == -1 ? ctx.defaultFont : ctx.styles.get(style, 7)) == -1) {
            return ctx.defaultFont;
        }
        return font;
    }

    /**
     * TEXT_FIELDS value 0 is the start offset into the context's source text and value 1 the
     * length. Example: 10 and 5 give substring(10, 15). Returns null when the range falls outside
     * the text.
     */
    public static String getText(byte[] tag, LayoutContext ctx) {
        int start = LayoutNode.findField(tag, LayoutContext.TEXT_FIELDS, 0);
        int length;
        if ((length = LayoutNode.textLength(tag)) >= 0 && start >= 0 && start + length <= ctx.getSourceText().length()) {
            return ctx.getSourceText().substring(start, start + length);
        }
        return null;
    }

    public static int textLength(byte[] tag) {
        return LayoutNode.findField(tag, LayoutContext.TEXT_FIELDS, 1);
    }

    /**
     * Returns the ctx.lineBreaks entry whose index is stored in TEXT_FIELDS value 2, the table in
     * which commitLines keeps each line's end offset.
     */
    public static short[] getCharWidths(LayoutContext ctx, byte[] tag) {
        if (ctx != null && tag != null) {
            int idx;
            if ((idx = LayoutNode.findField(tag, LayoutContext.TEXT_FIELDS, 2)) == -1) {
                return null;
            }
            return (short[]) ctx.lineBreaks.elementAt(idx);
        }
        return null;
    }

    public static final String readString(byte[] tag, byte[] fields, int valueIndex) {
        StringBuffer result = new StringBuffer();
        LayoutNode.readStringInto(tag, fields, valueIndex, result);
        return result.toString();
    }

    /**
     * The field is a length-prefixed block: its length is read at the field position and the
     * characters start two bytes after it.
     */
    public static final void readStringInto(byte[] tag, byte[] fields, int valueIndex, StringBuffer result) {
        int fieldStart = LayoutNode.findField(tag, fields, valueIndex);
        StringLookup.appendString(tag, fieldStart + 2, VarIntReader.readLength(tag, fieldStart), result);
    }

    /**
     * Stores the fragments of one text child. A single line turns kind 32 back into 0, clears its
     * table entries to null without removing them, so other children's indices stay valid, and
     * sets the box size. Several lines build five tables: kind 0 becomes 32 with the tables
     * appended, and an existing 32 has its tables replaced in place. Returns true for more than
     * one line.
     */
    private boolean commitLines(LayoutContext ctx, int childIndex, byte[] tag) {
        int numLines;
        if ((numLines = ctx.lineFragments.size()) == 1) {
            if (tag[0] == 32) {
                tag[0] = 0;
                int fieldIdx = LayoutNode.findField(tag, LayoutContext.TEXT_FIELDS, 2);
                short xTable = this.left[childIndex];
                ctx.shortTables.setElementAt(null, xTable);
                int yTable = this.top[childIndex];
                ctx.intTables.setElementAt(null, yTable);
                short widthTable = this.boxWidth[childIndex];
                ctx.shortTables.setElementAt(null, widthTable);
                int heightTable = this.boxHeight[childIndex];
                ctx.intTables.setElementAt(null, heightTable);
                ctx.lineBreaks.setElementAt(null, fieldIdx);
            }
            int[] lineBox = (int[]) ((Object[]) ctx.lineFragments.elementAt(0))[0];
            this.setSize(childIndex, lineBox[2], lineBox[3]);
        } else {
            short[] px = new short[numLines];
            int[] py = new int[numLines];
            short[] wx = new short[numLines];
            int[] wy = new int[numLines];
            short[] breaks = new short[numLines];
            for (int i = 0; i < numLines; i++) {
                Object[] line;
                int[] lineBox = (int[]) (line = (Object[]) ctx.lineFragments.elementAt(i))[0];
                Integer breakIndex = (Integer) line[1];
                px[i] = (short) lineBox[0];
                py[i] = lineBox[1];
                wx[i] = (short) lineBox[2];
                wy[i] = lineBox[3];
                breaks[i] = breakIndex.shortValue();
            }
            if (tag[0] == 0) {
                tag[0] = 32;
                // Table indices are taken before appending. The x and width arrays go into
                // shortTables and the y and height arrays into intTables, so width and height sit
                // at the next index after x and y.
                int xTable = ctx.shortTables.size();
                int yTable = ctx.intTables.size();
                ctx.shortTables.addElement(px);
                ctx.intTables.addElement(py);
                ctx.shortTables.addElement(wx);
                ctx.intTables.addElement(wy);
                // From here on, the child's four slots hold table indices instead of geometry.
                this.setBox(childIndex, xTable, yTable, xTable + 1, yTable + 1);
                int breakTable = ctx.lineBreaks.size();
                ctx.lineBreaks.addElement(breaks);
                // The index of the break table is written into the tag itself, where paintText and
                // getCharWidths read it.
                LayoutNode.writeField(tag, LayoutContext.TEXT_FIELDS, 2, breakTable);
            } else {
                short xTable = this.left[childIndex];
                ctx.shortTables.setElementAt(px, xTable);
                int yTable = this.top[childIndex];
                ctx.intTables.setElementAt(py, yTable);
                short widthTable = this.boxWidth[childIndex];
                ctx.shortTables.setElementAt(wx, widthTable);
                int heightTable = this.boxHeight[childIndex];
                ctx.intTables.setElementAt(wy, heightTable);
                int fieldIdx = LayoutNode.findField(tag, LayoutContext.TEXT_FIELDS, 2);
                ctx.lineBreaks.setElementAt(breaks, fieldIdx);
            }
        }
        if (numLines > 1) {
            return true;
        }
        return false;
    }

    public static int findField(byte[] tag, byte[] fields, int valueIndex) {
        // Values follow the header: byte 0 is the kind, bytes 1 and 2 give the header length, so
        // values start at that length + 3. fields gives each value's encoding in order: 1 byte, 2
        // short, 4 int, 5 length-prefixed block, whose position is returned. Returns -1 when
        // valueIndex is past the list.
        int pos = LayoutContext.readShort(tag, 1) + 1 + 2;
        for (int f = 0; f < fields.length; f++) {
            switch (fields[f]) {
                case 1:
                    if (f == valueIndex) {
                        return tag[pos];
                    }
                    pos++;
                    break;
                case 2:
                    if (f == valueIndex) {
                        // Two-byte values are sign-extended.
                        return (short) LayoutContext.readShort(tag, pos);
                    }
                    pos += 2;
                    break;
                case 4:
                    if (f == valueIndex) {
                        return LayoutContext.readInt(tag, pos);
                    }
                    pos += 4;
                    break;
                case 5:
                    if (f == valueIndex) {
                        return pos;
                    }
                    pos += 2 + LayoutContext.readShort(tag, pos);
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Same value layout as findField. Type 5 blocks can only be skipped, not written.
     */
    public static void writeField(byte[] tag, byte[] fields, int valueIndex, int value) {
        int pos = LayoutContext.readShort(tag, 1) + 1 + 2;
        for (int f = 0; f < fields.length; f++) {
            switch (fields[f]) {
                case 1:
                    if (f == valueIndex) {
                        tag[pos] = (byte) value;
                        return;
                    }
                    pos++;
                    break;
                case 2:
                    if (f == valueIndex) {
                        LayoutContext.writeShort(tag, pos, (short) value);
                        return;
                    }
                    pos += 2;
                    break;
                case 4:
                    if (f == valueIndex) {
                        LayoutContext.writeInt(tag, pos, value);
                        return;
                    }
                    pos += 4;
                    break;
                case 5:
                    pos += VarIntReader.readLength(tag, pos) + 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scans the header from offset 3 to its end. Each entry is an id byte whose encoding
     * FIELD_TYPES gives: 1 byte, 2 short, 3 three-byte unsigned big-endian, 4 int, 5 a
     * length-prefixed block, whose position is returned. Stops at the first entry with the given
     * id; -1 when none matches.
     */
    public static int findTagValue(byte[] tag, int id) {
        int end = LayoutContext.readShort(tag, 1) + 1 + 2;
        int value = -1;
        int pos = 3;
        while (pos < end) {
            byte tagId;
            switch (LayoutContext.FIELD_TYPES[tagId = tag[pos]]) {
                case 1:
                    if (tag[pos] == id) {
                        value = tag[pos + 1];
                    }
                    pos += 2;
                    break;
                case 2:
                    if (tag[pos] == id) {
                        value = LayoutContext.readShort(tag, pos + 1);
                    }
                    pos += 3;
                    break;
                case 3:
                    if (tag[pos] == id) {
                        value = ((tag[pos + 1] & 0xff) << 16) + ((tag[pos + 2] & 0xff) << 8) + (tag[pos + 3] & 0xff);
                    }
                    pos += 4;
                    break;
                case 4:
                    if (tag[pos] == id) {
                        value = LayoutContext.readInt(tag, pos + 1);
                    }
                    pos += 5;
                    break;
                case 5:
                    if (tag[pos] == id) {
                        value = pos + 1;
                    }
                    pos += LayoutContext.readShort(tag, pos + 1) + 3;
                    break;
                default:
                    break;
            }
            if (tagId == id) {
                break;
            }
        }
        return value;
    }

    /**
     * The style index is header entry 0. Null tags and tags of 3 bytes or fewer have no header
     * entries and give -1.
     */
    public static int readTag(byte[] tag) {
        if (tag != null && tag.length > 3) {
            return LayoutNode.findTagValue(tag, 0);
        }
        return -1;
    }

    /**
     * Returns {widest, narrowest, 0}. Text is widest unwrapped and narrowest at
     * TextMetrics.minWidth or the whole text if shorter, both including padding. Other tags with
     * data use their current box width, after applyStyle when applyStyles is set. All values
     * include margins.
     */
    private int[] measureElement(byte[] tag, int idx, LayoutContext ctx, int maxLineWidth, boolean applyStyles) {
        int margins;
        int maxWidth = margins = LayoutNode.marginStart(tag, ctx, maxLineWidth) + LayoutNode.marginEnd(tag, ctx, maxLineWidth);
        int minWidth = margins;
        if (applyStyles) {
            this.applyStyle(tag, idx, maxLineWidth, ctx);
        }
        if (LayoutContext.isText(tag[0])) {
            int padding = LayoutNode.paddingStart(tag, ctx, maxLineWidth) + LayoutNode.paddingEnd(tag, ctx, maxLineWidth);
            int font = LayoutNode.fontSize(tag, ctx);
            int textWidth = TextMetrics.stringWidth(font, LayoutNode.getText(tag, ctx));
            int fullWidth = margins + textWidth;
            int narrowWidth = margins + Math.min(textWidth, TextMetrics.minWidth(font));
            maxWidth = fullWidth + padding;
            minWidth = narrowWidth + padding;
        } else if (tag.length > 3) {
            maxWidth = margins + this.boxWidth[idx];
            minWidth = margins + this.boxWidth[idx];
        }
        return new int[]{maxWidth, minWidth, 0};
    }

    /**
     * Returns {widest, narrowest, extra}. Inline children are summed into one run until a block
     * child or a line break ends it; each block child counts on its own. The narrowest is the
     * largest child minimum. Margins and padding are added to both.
     */
    private int[] measureContent(LayoutContext ctx, int maxLineWidth, boolean withStyle, boolean measuringColumn) {
        int maxWidth = 0;
        int extra = 0;
        int margins = LayoutNode.marginStart(this.tagData, ctx, maxLineWidth) + LayoutNode.marginEnd(this.tagData, ctx, maxLineWidth);
        int padding = LayoutNode.paddingStart(this.tagData, ctx, maxLineWidth) + LayoutNode.paddingEnd(this.tagData, ctx, maxLineWidth);
        int inlineWidth = 0;
        int minWidth = 0;
        // Children are measured against the width left inside this node's padding and margins.
        int innerWidth = maxLineWidth - padding - margins;
        for (int i = 0; i < this.childCount; i++) {
            byte[] tag = LayoutContext.childTag(this, i);
            boolean isLayoutNode = this.children[i] instanceof LayoutNode;
            if (LayoutContext.isLaidOut(tag[0])) {
                int[] dims;
                if (isLayoutNode) {
                    if (tag[0] == 25 && LayoutNode.findField(tag, LayoutContext.INPUT_FIELDS, 1) == 1) {
                        continue;
                    }
                    dims = ((LayoutNode) this.children[i]).measureContent(ctx, innerWidth, withStyle, measuringColumn);
                } else {
                    dims = this.measureElement((byte[]) this.children[i], i, ctx, innerWidth, withStyle);
                }
                extra = dims[2];
                int type;
                if ((type = LayoutNode.typeOf(this.children[i], ctx)) != 37 && type != 41 && type != 50) {
                    // When measuring for a table column, a nested table reports the sum of its
                    // column max widths plus its own and this node's padding and margins in the
                    // extra slot, which collectRows uses as a fixed width.
                    if (tag[0] == 19 && measuringColumn) {
                        LayoutNode table = (LayoutNode) this.children[i];
                        int[][] colWidths = (int[][]) table.collectRows(ctx, innerWidth)[1];
                        int columnsWidth = 0;
                        for (int col = 0; col < colWidths.length; col++) {
                            columnsWidth += colWidths[col][0];
                        }
                        extra = columnsWidth + LayoutNode.paddingStart(table.tagData, ctx, innerWidth) + LayoutNode.paddingEnd(table.tagData, ctx, innerWidth)
                                + LayoutNode.marginStart(table.tagData, ctx, innerWidth) + LayoutNode.marginEnd(table.tagData, ctx, innerWidth) + margins + padding;
                    }
                    maxWidth = Math.max(maxWidth, Math.max(inlineWidth, dims[0]));
                    inlineWidth = 0;
                } else if (tag[0] == 2) {
                    maxWidth = Math.max(maxWidth, inlineWidth);
                    inlineWidth = 0;
                } else {
                    inlineWidth += dims[0];
                }
                minWidth = Math.max(minWidth, dims[1]);
            }
        }
        // A trailing inline run can be wider than every line closed before it.
        int widest = Math.max(maxWidth, inlineWidth);
        return new int[]{widest + margins + padding, minWidth + margins + padding, extra};
    }

    /**
     * Draws this node and its subtree. Nodes that are unplaced or zero-sized are skipped, as are
     * kind 25 nodes with bit 1 set and nodes outside the clip. Otherwise the node's own box is
     * drawn, the graphics are translated to the node origin, children are drawn in local
     * coordinates, and the translation is undone. The clip is converted to local coordinates for
     * the children.
     */
    public final void paint(GraphicsWrapper g, LayoutContext ctx, int clipX, int clipY, int clipW, int clipH, int paintFlags) {
        try {
            int[] bounds = new int[4];
            bounds[0] = LayoutNode.getParentX(this);
            bounds[1] = LayoutNode.getParentY(this);
            bounds[2] = LayoutNode.getParentWidth(this, ctx);
            bounds[3] = LayoutNode.getParentHeight(this, ctx);
            int offsetX = bounds[0];
            int offsetY = bounds[1];
            if (bounds[0] == 4095 || bounds[1] == 0xFFFFF || bounds[2] == 0 || bounds[3] == 0) {
                return;
            }
            if (this.tagData[0] == 25 && (LayoutNode.findField(this.tagData, LayoutContext.INPUT_FIELDS, 1) & 1) != 0) {
                return;
            }
            if (Geometry.intersects(bounds[0], bounds[1], bounds[2], bounds[3], clipX, clipY, clipW, clipH)) {
                // Kind 51 gets its own box painter instead of a border.
                if (this.tagData[0] == 51) {
                    SpecialPainter.paintBox(g, LayoutNode.scaledBounds(ctx, bounds));
                } else {
                    this.paintBorder(g, this.tagData, bounds, ctx, paintFlags);
                }
                // In overview mode the offset comes from scaling the absolute position about the
                // overview origin. The parent's scaled offset is subtracted because the graphics
                // are already translated by it.
                if (ctx.isOverview()) {
                    if (this.parent == null) {
                        ctx.markRoot(this);
                        offsetX = 0;
                        offsetY = 0;
                    } else {
                        int[] absolute = LayoutContext.absolutePosition(this.parent, this);
                        offsetX = ctx.originX + ctx.scaleX(absolute[0] - ctx.originX);
                        offsetY = ctx.originY + ctx.scale(absolute[1] - ctx.originY);
                        if (this.parent.parent != null) {
                            // The parent is already translated to its own overview position.
                            int[] parentAbsolute = LayoutContext.absolutePosition(this.parent.parent, this.parent);
                            offsetX -= ctx.originX + ctx.scaleX(parentAbsolute[0] - ctx.originX);
                            offsetY -= ctx.originY + ctx.scale(parentAbsolute[1] - ctx.originY);
                        }
                    }
                }
                g.translate(offsetX, offsetY);
                // Children hold coordinates relative to this node, so the clip is shifted by the
                // unscaled origin to match.
                int localClipX = clipX - bounds[0];
                int localClipY = clipY - bounds[1];
                for (int i = 0; i < this.childCount; i++) {
                    if (this.children[i] instanceof byte[]) {
                        byte[] tag = (byte[]) this.children[i];
                        // Kind 14 loads an optional state from FONT_FIELDS value 3, then shifts
                        // the state left and sets flag 1, which paintText tests before reading the
                        // state shifted back. Kind 15 clears it. The state therefore affects every
                        // later text sibling in child order.
                        if (tag[0] == 14) {
                            byte state;
                            if ((state = (byte) LayoutNode.findField(tag, LayoutContext.FONT_FIELDS, 3)) != -1) {
                                ctx.textState = state;
                            }
                            ctx.textState = (byte) BitFlags.setFlag(ctx.textState <<= 1, 1);
                        } else if (tag[0] == 15) {
                            ctx.textState = 0;
                        }
                        int[] childBounds = null;
                        // Wrapped text has no single box, so it is not clip-tested here; paintText
                        // tests each line.
                        if (tag[0] != 32) {
                            childBounds = new int[4];
                            childBounds[0] = this.getX(i);
                            childBounds[1] = this.getY(i);
                            childBounds[2] = this.getWidth(i);
                            childBounds[3] = this.getHeight(i);
                            if (!Geometry.intersects(childBounds[0], childBounds[1], childBounds[2], childBounds[3], localClipX, localClipY, clipW, clipH)) {
                                continue;
                            }
                        }
                        if (LayoutContext.isPaintable(tag[0])) {
                            // Lite mode skips borders and backgrounds on individual elements.
                            if (!ctx.isLiteMode()) {
                                this.paintBorder(g, tag, childBounds, ctx, paintFlags);
                            }
                            switch (tag[0]) {
                                case 0:
                                case 32:
                                    this.paintText(g, tag, i, ctx, localClipX, localClipY, clipW, clipH, paintFlags);
                                    break;
                                case 3:
                                    this.paintImage(g, tag, i, ctx, paintFlags);
                                    break;
                                case 4:
                                    this.paintCheckbox(g, tag, i, ctx);
                                    break;
                                case 5:
                                    this.paintRadio(g, tag, i, ctx);
                                    break;
                                case 6:
                                    this.paintFileField(g, tag, i, ctx);
                                    break;
                                case 7: {
                                    g.save();
                                    int x = this.scaledX(ctx, i);
                                    int y = this.scaledY(ctx, i);
                                    int w = this.scaledWidth(ctx, i);
                                    int h = this.scaledHeight(ctx, i);
                                    int style = LayoutNode.readTag(tag);
                                    g.pushClip();
                                    g.clipRect(x, y, w, h);
                                    boolean overview = ctx.isOverview();
                                    int font = LayoutNode.styleFont(ctx, style);
                                    // TEXTAREA_FIELDS value 1 selects single-line ellipsised (1)
                                    // or wrapped (2) drawing, value 2 the input type, and value 3
                                    // the placeholder shown when the field has no value.
                                    int mode = LayoutNode.findField(tag, LayoutContext.TEXTAREA_FIELDS, 1);
                                    int inputType = LayoutNode.findField(tag, LayoutContext.TEXTAREA_FIELDS, 2);
                                    char[] chars = ElementText.getChars(ctx.formValues, tag);
                                    boolean usingPlaceholder = false;
                                    if (chars == null || chars.length <= 0) {
                                        chars = StringLookup.readString(tag, LayoutNode.findField(tag, LayoutContext.TEXTAREA_FIELDS, 3)).toCharArray();
                                        usingPlaceholder = true;
                                    }
                                    g.setColor(Resources.colors[147]);
                                    g.fillRect(x + 1, y + 1, w - 2, h - 2);
                                    if (!overview && chars != null && chars.length > 0) {
                                        g.setColor(Resources.colors[usingPlaceholder ? 367 : 146]);
                                        g.setFont(font);
                                        int textX = x + 5;
                                        int textW = w - 10;
                                        // Input type 3 draws a fixed mask instead of the value,
                                        // but the placeholder is still shown as text.
                                        if (inputType == 3 && !usingPlaceholder) {
                                            g.drawString("*********", textX, y, textW, h, 1, 2);
                                        } else if (mode == 1) {
                                            g.drawStringEllipsized(new String(chars), textX, y, textW, h, 1, 2, "...", true, 0);
                                        } else if (mode == 2) {
                                            g.drawWrapped(chars, textX, y + 2, textW, h);
                                        }
                                    }
                                    g.popClip();
                                    g.setColor(Resources.colors[148]);
                                    g.drawFrame(x, y, w, h);
                                    g.restore();
                                    break;
                                }
                                case 9: {
                                    g.save();
                                    g.setColor(0);
                                    boolean overview = ctx.isOverview();
                                    int style = LayoutNode.readTag(tag);
                                    int boxX = childBounds[0];
                                    int boxY = childBounds[1];
                                    int boxW = childBounds[2];
                                    int boxH = childBounds[3];
                                    int[] colors = Resources.colors;
                                    int textPad = 5;
                                    int right = boxX + boxW;
                                    int bottom = boxY + boxH;
                                    int buttonX;
                                    // The drop-down button is the 20 px strip at the right edge.
                                    // The arrow is centred in it, moved 1 px left and 3 px down.
                                    int buttonInnerX = (buttonX = right - 20) + 1;
                                    int buttonInnerY = boxY + 1;
                                    int buttonInnerW = 18;
                                    int buttonInnerH = boxH - 2;
                                    int buttonFrameW = 17;
                                    int buttonFrameH = boxH - 3;
                                    int arrowX = buttonX + (right - buttonX >> 1);
                                    int arrowY = boxY + (bottom - boxY >> 1);
                                    arrowX--;
                                    arrowY += 3;
                                    // In overview mode every measurement is scaled, and the arrow
                                    // and selected text are not drawn.
                                    if (overview) {
                                        boxX = ctx.scale(boxX);
                                        boxY = ctx.scale(boxY);
                                        boxW = ctx.scale(boxW);
                                        boxH = ctx.scale(boxH);
                                        buttonX = ctx.scale(buttonX);
                                        textPad = ctx.scale(5);
                                        buttonInnerX = ctx.scale(buttonInnerX);
                                        buttonInnerY = ctx.scale(buttonInnerY);
                                        buttonInnerW = ctx.scale(18);
                                        buttonInnerH = ctx.scale(buttonInnerH);
                                        buttonFrameW = ctx.scale(17);
                                        buttonFrameH = ctx.scale(buttonFrameH);
                                        arrowX = ctx.scale(arrowX);
                                        arrowY = ctx.scale(arrowY);
                                    }
                                    g.setColor(colors[226]);
                                    g.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
                                    g.setColor(colors[227]);
                                    g.drawFrame(boxX, boxY, boxW, boxH);
                                    g.drawLine(buttonX, boxY, buttonX, boxY + boxH - 1);
                                    g.fillGradient(colors, buttonInnerX, buttonInnerY, buttonInnerW, buttonInnerH, true, 228, 4);
                                    g.setColor(colors[232]);
                                    g.drawRect(buttonInnerX, buttonInnerY, buttonFrameW, buttonFrameH);
                                    if (!overview) {
                                        // drop-down arrow
                                        g.setColor(colors[235]);
                                        g.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
                                        g.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
                                        g.setColor(colors[233]);
                                        g.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
                                        g.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
                                        g.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
                                        g.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
                                        g.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
                                        g.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
                                    }
                                    Vector options = ctx.formModel.getOptions(tag);
                                    String selected = ElementText.getSelectedText(ctx.formValues, options, tag);
                                    if (!overview && selected != null && selected.length() > 0) {
                                        int font = LayoutNode.styleFont(ctx, style);
                                        g.setColor(colors[234]);
                                        g.setFont(font);
                                        // The selected text is clipped to the space left of the
                                        // button, with textPad on both sides, and ellipsised when
                                        // too long.
                                        g.drawStringEllipsized(selected, boxX + textPad, boxY, buttonX - boxX - (textPad << 1), boxH, 1, 2, "...", true, 0);
                                    }
                                    g.restore();
                                    break;
                                }
                                case 12: {
                                    g.save();
                                    childBounds = LayoutNode.scaledBounds(ctx, childBounds);
                                    int x = childBounds[0];
                                    int y = childBounds[1];
                                    int w = childBounds[2];
                                    g.setColor(Resources.colors[299]);
                                    g.setStroke(29);
                                    // Kind 12 is drawn as a single horizontal line along the top
                                    // of its box.
                                    g.drawLine(x, y, x + w, y);
                                    g.restore();
                                    break;
                                }
                                case 13:
                                    this.paintButton(g, tag, i, ctx, paintFlags);
                                    break;
                                case 17:
                                    this.paintImage(g, tag, i, ctx, paintFlags);
                                    break;
                                case 22:
                                    this.paintHighlight(g, tag, i, ctx);
                                    break;
                                case 28:
                                    LayoutNode.paintPlaceholder(g, LayoutNode.scaledBounds(ctx, childBounds));
                                    break;
                                case 31:
                                    LayoutNode.paintMarker(g, LayoutNode.scaledBounds(ctx, childBounds));
                                    break;
                                default: {
                                    SpecialPainter.paintElement(g, tag, LayoutNode.scaledBounds(ctx, childBounds), ctx);
                                    break;
                                }
                            }
                        }
                    } else {
                        ((LayoutNode) this.children[i]).paint(g, ctx, localClipX, localClipY, clipW, clipH, paintFlags);
                    }
                }
                // Undoes the translation so siblings painted after this node are not offset by it.
                g.translate(-offsetX, -offsetY);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a file field: the current value on the left, a button at the right sized to its label
     * plus 4, and a separator line between them. In overview mode only the frame and the button
     * are drawn.
     */
    private void paintFileField(GraphicsWrapper g, byte[] tag, int index, LayoutContext ctx) {
        int x = this.scaledX(ctx, index);
        int y = this.scaledY(ctx, index);
        int w = this.scaledWidth(ctx, index);
        int h = this.scaledHeight(ctx, index);
        byte font = ctx.defaultFont;
        String linkText = new String(ElementText.getChars(ctx.formValues, tag));
        boolean outline = ctx.isOverview();
        g.save();
        try {
            String buttonLabel = StringTable.get(75);
            int labelWidth = TextMetrics.stringWidth(font, buttonLabel) + 4;
            if (outline) {
                labelWidth = ctx.scaleWidth(labelWidth);
            }
            int[] colors = Resources.colors;
            int buttonX;
            int textRight = (buttonX = x + w - labelWidth) - 1;
            g.setColor(colors[133]);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(colors[134]);
            g.drawFrame(x, y, w, h);
            g.drawLine(buttonX - 1, y, buttonX - 1, y + h - 1);
            if (!outline) {
                // Display text depends on the value: empty or internal values show the FILE_FIELDS
                // value 2 text, and a screenshot value drops its prefix.
                if (StringUtil.isEmpty(linkText)) {
                    linkText = LayoutNode.readString(tag, LayoutContext.FILE_FIELDS, 2);
                } else if (linkText.startsWith("photo://UC_Photo_")) {
                    // The photo index is parsed from between the prefix and ".png". When the photo
                    // exists, only the 8-character scheme and slashes are dropped; otherwise the
                    // form value is cleared and nothing is shown.
                    int photoIndex = Integer.parseInt(linkText.substring("photo://UC_Photo_".length(), linkText.indexOf(".png")));
                    if (ctx.photos != null && ctx.photos.elementAt(photoIndex) != null) {
                        linkText = linkText.substring(8);
                    } else {
                        short id = (short) ElementText.getId(tag);
                        ctx.formModel.setValue(id, null);
                        linkText = null;
                    }
                } else if (linkText.startsWith(Prefixes.INTERNAL)) {
                    linkText = LayoutNode.readString(tag, LayoutContext.FILE_FIELDS, 2);
                } else if (linkText.startsWith("ext:screenshot:")) {
                    linkText = linkText.substring("ext:screenshot:".length());
                }
                if (StringUtil.isNotEmpty(linkText)) {
                    g.setColor(colors[140]);
                    g.drawString(linkText, x + 1, y, textRight - x - 1, h, 1, 2);
                }
            }
            int secureType = LayoutNode.findField(tag, LayoutContext.FILE_FIELDS, 1);
            int typeOffset = LayoutNode.findField(tag, LayoutContext.FILE_FIELDS, 0);
            g.fillGradient(colors, buttonX, y + 1, labelWidth - 2, h - 2, true, 135, 4);
            g.setColor(colors[139]);
            g.drawRect(buttonX, y + 1, labelWidth - 2, h - 3);
            // For FILE_FIELDS value 1 of 0 and value 0 of 16, icon 19 replaces the button label.
            if (secureType == 0 && typeOffset == 16) {
                Image image;
                if ((image = Resources.getIcon(19)) != null) {
                    g.drawImage(image, buttonX + (labelWidth >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                g.setColor(colors[140]);
                g.drawString(buttonLabel, buttonX, y, labelWidth, h, 2, 2);
            }
        } catch (Exception e) {
            return;
        } finally {
            // Restored in finally, so the graphics state is put back even when drawing throws.
            g.restore();
        }
    }

    /**
     * Draws an image element. A loaded image is drawn, or tiled in lite mode. Without an image, an
     * element whose source is known gets a frame with an icon and alt text, or a plain fill in
     * overview mode or while it can still load. Night mode with images skipped hides kind 3 images
     * with image flag 4.
     */
    private void paintImage(GraphicsWrapper g, byte[] tag, int index, LayoutContext ctx, int paintFlags) {
        int imageFlags = LayoutContext.imageFlags(tag);
        if (Resources.isNightMode() && ctx.skipsImages() && tag[0] == 3 && BitFlags.hasFlag(imageFlags, 4)) {
            return;
        }
        int fieldIdx = LayoutNode.findField(tag, tag[0] == 3 ? LayoutContext.IMAGE_FIELDS : LayoutContext.OBJECT_FIELDS, 0);
        // The image can be loaded when image flag 1 is set, or flag 2 is set and its data is
        // present. Loading also needs paint flag 2.
        boolean canLoad = BitFlags.hasFlag(imageFlags, 2) && ctx.imageData.elementAt(fieldIdx) != null || BitFlags.hasFlag(imageFlags, 1);
        int w = this.scaledWidth(ctx, index);
        int h = this.scaledHeight(ctx, index);
        if (w > 0 && h > 0) {
            int x = this.scaledX(ctx, index);
            int y = this.scaledY(ctx, index);
            g.save();
            Image image = null;
            if (BitFlags.hasFlag(paintFlags, 2) && canLoad) {
                int[] size = ImageCache.computeSize(ctx, tag, fieldIdx, w, h);
                image = ImageLoader.load(ctx, this, this.indexOfChild(tag), imageFlags, fieldIdx, size);
            }
            if (image != null && image != TextMetrics.missingImage) {
                if (ctx.isLiteMode()) {
                    Image tile = image;
                    g.pushClip();
                    g.clipRect(x, y, w, h);
                    int width = tile.getWidth();
                    int height = tile.getHeight();
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    // pre-tile small images so fewer draw calls are needed
                    if (clipW * clipH / (width * height) > 500 && width * height < 625) {
                        int tileW = width;
                        int tileH = height;
                        if (clipW / width > clipH / height) {
                            tileW = width << 2;
                        } else {
                            tileH = height << 2;
                        }
                        try {
                            Image tileImg = Image.createImage(tileW, tileH);
                            Graphics tileG = tileImg.getGraphics();
                            for (int tx = 0; tx < tileW; tx += width) {
                                for (int ty = 0; ty < tileH; ty += height) {
                                    tileG.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            tile = tileImg;
                            width = tileW;
                            height = tileH;
                        } catch (Throwable t) {}
                    }
                    // A tile that already covers the box is drawn once. Otherwise copies are drawn
                    // across the box, skipping any outside the clip.
                    if (width >= w && height >= h) {
                        g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        for (int ty = y; ty < y + h; ty += height) {
                            for (int tx = x; tx < x + w; tx += width) {
                                if (Geometry.intersects(clipX, clipY, clipW, clipH, tx, ty, width, height)) {
                                    g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                    g.popClip();
                } else {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
                if (FeatureFlags.isDimmingEnabled() && Resources.isNightMode()) {
                    LayoutNode.paintCheckerboard(g, x, y, w, h);
                }
            } else if (ctx.imageSources.elementAt(fieldIdx) != null && (tag[0] != 3 || !BitFlags.hasFlag(imageFlags, 4))) {
                if (!ctx.isOverview() && !canLoad) {
                    int frameColor = Resources.colors[299];
                    int textColor = Resources.colors[300];
                    // Icon 21 is used when context flag 32 is clear and the image mode is
                    // non-zero, icon 20 otherwise.
                    Image icon = Resources.getIcon(!BitFlags.hasFlag(ctx.flags, 32) && Resources.imageMode != 0 ? 21 : 20);
                    g.setColor(frameColor);
                    g.drawFrame(x, y, w, h);
                    g.pushClip();
                    g.clipRect(x + 1, y + 1, w - 1, h - 1);
                    g.drawTintedImage(icon, ImageCache.getInstance().getPalette(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT, true);
                    String altText;
                    if (StringUtil.isNotEmpty(altText = StringLookup.readString(tag, LayoutNode.findField(tag, tag[0] == 3 ? LayoutContext.IMAGE_FIELDS : LayoutContext.OBJECT_FIELDS, 1)))) {
                        g.setColor(textColor);
                        g.setFont(0);
                        g.drawString(altText, x + 2 + icon.getWidth(), y + 1, w - 3, h - 2, 1, 1);
                    }
                    g.popClip();
                } else {
                    g.setColor(Resources.colors[301]);
                    g.fillRect(x, y, w, h);
                }
            }
            g.restore();
            return;
        }
    }

    /**
     * Darkens an area with a 16x16 black tile at alpha 140. The tile is built once and cached in
     * tile slot 19, then drawn across the area inside a clip.
     */
    public static void paintCheckerboard(GraphicsWrapper g, int x, int y, int w, int h) {
        ImageCache cache;
        if ((cache = ImageCache.getInstance()).tiles[19] == null) {
            Image tmp = Image.createImage(16, 16);
            Graphics tmpG = tmp.getGraphics();
            tmpG.setColor(0);
            tmpG.fillRect(0, 0, 16, 16);
            cache.tiles[19] = ImageFactory.withAlpha(140, tmp);
        }
        g.pushClip();
        g.clipRect(x, y, w, h);
        int y2 = y + h;
        int x2 = x + w;
        for (; y < y2; y += 16) {
            for (int i = x; i < x2; i += 16) {
                g.drawImage(cache.tiles[19], i, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.popClip();
    }

    /**
     * Draws a text element, either as one run or line by line for wrapped text, with background,
     * background image, strike line and search highlight. In overview mode each line becomes an
     * outline bar instead of glyphs.
     */
    private void paintText(GraphicsWrapper g, byte[] tag, int index, LayoutContext ctx, int clipX, int clipY, int clipW, int clipH, int paintFlags) {
        g.save();
        char[] text = LayoutNode.getText(tag, ctx).toCharArray();
        int style;
        int tc = LayoutNode.textColor(style = LayoutNode.readTag(tag), ctx);
        int bg = LayoutNode.backgroundColor(style, ctx);
        // Under a marked text state, states 1 and 2 get fixed colours for day and night and other
        // states use palette entry 142. Otherwise unstyled text, or any text in night mode, uses
        // palette entry 141.
        if (BitFlags.hasFlag(ctx.textState, 1)) {
            byte state;
            if ((state = (byte) (ctx.textState >> 1)) == 1) {
                tc = Resources.isNightMode() ? 5242960 : 8388736;
            } else if (state == 2) {
                tc = Resources.isNightMode() ? 1400599 : 46336;
            } else if (tc == 0 || Resources.isNightMode()) {
                tc = Resources.colors[142];
            }
        } else if (tc == 0 || Resources.isNightMode()) {
            tc = Resources.colors[141];
        }
        int font = LayoutNode.styleFont(ctx, style);
        g.setFont(font);
        int decoration = style != -1 && ctx.styles != null ? ctx.styles.get(style, 17) : 0;
        int padLeft = LayoutNode.lookupAttr(41, style, ctx, 0);
        int padRight = LayoutNode.lookupAttr(39, style, ctx, 0);
        int selTextBg;
        int selTextFg;
        if (Resources.isNightMode()) {
            selTextBg = 467001;
            selTextFg = 3175835;
        } else {
            selTextBg = 12967415;
            selTextFg = 2768725;
        }
        boolean overview = ctx.isOverview();
        if (tag[0] != 32) {
            // The glyphs are inset by the start padding, and the background is drawn over the full
            // box.
            int x = this.left[index] + padLeft;
            int y = this.top[index];
            int w = this.boxWidth[index] - padRight - padRight;
            int h = this.boxHeight[index];
            if (overview) {
                LayoutNode.paintOutline(g, ctx.scale(x), ctx.scale(y), ctx.scale(w), ctx.scale(h), tc);
            } else {
                if (bg != 0 && !Resources.isNightMode()) {
                    g.setColor(bg);
                    g.fillRect(x - padLeft, y, w + padRight + padRight, h);
                }
                this.paintBackgroundImage(g, tag, ctx, x - padLeft, y, w + padRight + padRight, h, paintFlags);
                if (SearchHighlighter.getInstance().isHighlighted(tag)) {
                    // The run is drawn in three parts: before the highlight, the highlight on a
                    // fill, and the rest. Their widths come from the font, so each part starts
                    // where the previous one ends.
                    int[] range = SearchHighlighter.getInstance().getRange(tag);
                    int s1 = TextMetrics.charsWidth(font, text, 0, range[0]);
                    int s2 = TextMetrics.charsWidth(font, text, range[0], range[1] - range[0]);
                    int rest = w - s1 - s2;
                    g.setColor(tc);
                    g.drawChars(text, 0, range[0], x, y);
                    LayoutNode.paintStrike(g, x, y, s1, h, decoration);
                    int hx = x + s1;
                    g.setColor(selTextBg);
                    g.fillRect(hx, y, s2, h);
                    g.setColor(selTextFg);
                    g.drawChars(text, range[0], range[1] - range[0], hx, y);
                    LayoutNode.paintStrike(g, hx, y, s2, h, decoration);
                    int restX = hx + s2;
                    g.setColor(tc);
                    g.drawChars(text, range[1], text.length - range[1], restX, y);
                    LayoutNode.paintStrike(g, restX, y, rest, h, decoration);
                } else {
                    g.setColor(tc);
                    g.drawChars(text, 0, text.length, x, y);
                    LayoutNode.paintStrike(g, x, y, w, h, decoration);
                }
            }
        } else {
            // Each line draws the characters from the previous line's end offset to its own end
            // offset in the break table.
            int breakTable = LayoutNode.findField(tag, LayoutContext.TEXT_FIELDS, 2);
            short[] breaks = (short[]) ctx.lineBreaks.elementAt(breakTable);
            short start = 0;
            short[] xs = this.getXs(index, ctx);
            int[] ys = this.getYs(index, ctx);
            short[] ws = this.getWidths(index, ctx);
            int[] hs = this.getHeights(index, ctx);
            for (int line = 0; line < xs.length; line++) {
                short end = breaks[line];
                int lx = xs[line] + (overview ? 0 : padLeft);
                int ly = ys[line];
                int lw = ws[line] - (overview ? 0 : padRight + padLeft);
                int lh = hs[line];
                if (Geometry.intersects(lx, ly, lw, lh, clipX, clipY, clipW, clipH)) {
                    if (overview) {
                        LayoutNode.paintOutline(g, ctx.scale(lx), ctx.scale(ly), ctx.scale(lw), ctx.scale(lh), tc);
                    } else {
                        if (bg != 0 && !Resources.isNightMode()) {
                            g.setColor(bg);
                            g.fillRect(lx - padLeft, ly, lw + padRight + padRight, lh);
                        }
                        this.paintBackgroundImage(g, tag, ctx, lx - padLeft, ly, lw + padRight + padRight, lh, paintFlags);
                        if (SearchHighlighter.getInstance().isHighlighted(tag)) {
                            int[] range = SearchHighlighter.getInstance().getRange(tag);
                            if (start <= range[1] && end >= range[0]) {
                                int max = Math.max(start, range[0]);
                                int min = Math.min(range[1], end);
                                int s1 = TextMetrics.charsWidth(font, text, start, max - start);
                                int s2 = TextMetrics.charsWidth(font, text, max, min - max);
                                int rest = lw - s1 - s2;
                                g.setColor(tc);
                                g.drawChars(text, start, max - start, lx, ly);
                                LayoutNode.paintStrike(g, lx, ly, lw, lh, decoration);
                                LayoutNode.paintStrike(g, lx, ly, s1, lh, decoration);
                                int hx = lx + s1;
                                g.setColor(selTextBg);
                                g.fillRect(hx, ly, s2, lh);
                                g.setColor(selTextFg);
                                g.drawChars(text, max, min - max, hx, ly);
                                LayoutNode.paintStrike(g, hx, ly, s2, lh, decoration);
                                int restX = hx + s2;
                                g.setColor(tc);
                                g.drawChars(text, min, end - min, restX, ly);
                                LayoutNode.paintStrike(g, restX, ly, rest, lh, decoration);
                            } else {
                                g.setColor(tc);
                                g.drawChars(text, start, end - start, lx, ly);
                            }
                        } else {
                            g.setColor(tc);
                            g.drawChars(text, start, end - start, lx, ly);
                            LayoutNode.paintStrike(g, lx, ly, lw, lh, decoration);
                        }
                    }
                }
                // The next line starts where this one ended.
                start = end;
            }
        }
        g.restore();
    }

    /**
     * Decoration 105 draws a line along the top edge and 106 through the middle; any other value
     * draws nothing.
     */
    private static void paintStrike(GraphicsWrapper g, int x, int y, int w, int h, int decoration) {
        if (decoration == 106 || decoration == 105) {
            int linePos = 0;
            switch (decoration) {
                case 105:
                    linePos = y;
                    break;
                case 106:
                    linePos = y + (h >> 1);
                    break;
                default:
                    break;
            }
            g.drawLine(x, linePos, x + w - 1, linePos);
        }
    }

    /**
     * In overview mode, the box {x, y, w, h} in overview pixels.
     */
    private static int[] scaledBounds(LayoutContext ctx, int[] r) {
        if (ctx.isOverview()) {
            return new int[]{ctx.scale(r[0]), ctx.scale(r[1]), ctx.scaleWidth(r[2]), ctx.scaleWidth(r[3])};
        }
        return r;
    }

    /**
     * In overview mode text is represented by a bar of its colour, clipped to its box.
     */
    private static void paintOutline(GraphicsWrapper g, int x, int y, int w, int h, int c) {
        g.pushClip();
        g.clipRect(x, y, w, h);
        g.fillTextBar(x, y, w, c);
        g.popClip();
    }

    /**
     * Draws a styled box's background colour, background image and borders; nothing in night mode,
     * for wrapped text, for kind 20 or for an unstyled tag. Each side uses attributes for style,
     * colour and width, and is drawn only when all three are non-zero.
     */
    private void paintBorder(GraphicsWrapper g, byte[] tag, int[] r, LayoutContext ctx, int paintFlags) {
        if (!Resources.isNightMode() && tag[0] != 32 && tag[0] != 20) {
            r = LayoutNode.scaledBounds(ctx, r);
            int style;
            if ((style = LayoutNode.readTag(tag)) == -1) {
                return;
            }
            g.save();
            int ix = r[0];
            int iy = r[1];
            int iwidth = r[2];
            int iheight = r[3];
            int bgs;
            if ((bgs = ctx.styles.get(style, 0)) != 0) {
                g.setColor(bgs);
                g.fillRect(ix, iy, iwidth, iheight);
            }
            this.paintBackgroundImage(g, tag, ctx, ix, iy, iwidth, iheight, paintFlags);
            // rows: style, color, width; columns: top, left, bottom, right
            int[][] sides = new int[3][4];
            boolean[] visible = new boolean[4];
            if ((sides[0][0] = ctx.styles.get(style, 34)) != 0 && (sides[1][0] = ctx.styles.get(style, 26)) != 0
                    && (sides[2][0] = LayoutNode.lookupAttr(30, style, ctx, 0)) != 0) {
                visible[0] = true;
            }
            if ((sides[0][1] = ctx.styles.get(style, 37)) != 0 && (sides[1][1] = ctx.styles.get(style, 29)) != 0
                    && (sides[2][1] = LayoutNode.lookupAttr(33, style, ctx, 0)) != 0) {
                visible[1] = true;
            }
            if ((sides[0][2] = ctx.styles.get(style, 36)) != 0 && (sides[1][2] = ctx.styles.get(style, 28)) != 0
                    && (sides[2][2] = LayoutNode.lookupAttr(32, style, ctx, 0)) != 0) {
                visible[2] = true;
            }
            if ((sides[0][3] = ctx.styles.get(style, 35)) != 0 && (sides[1][3] = ctx.styles.get(style, 27)) != 0
                    && (sides[2][3] = LayoutNode.lookupAttr(31, style, ctx, 0)) != 0) {
                visible[3] = true;
            }
            // A bottom style of 35 selects the pointer box: the area shrinks to leave 6 px above
            // for a tip, a single frame in the top border colour replaces the per-side borders,
            // and a triangle is drawn 23 px from the left.
            boolean withPointer = sides[0][2] == 35;
            if (withPointer) {
                iy += 6;
                ix++;
                iwidth -= 2;
                iheight -= 8;
            }
            int tx = ix;
            int ty = iy;
            if (!withPointer) {
                for (int border = 0; border < 4; border++) {
                    if (visible[border]) {
                        g.setStroke(sides[0][border]);
                        g.setColor(sides[1][border]);
                        // A side of width n is drawn as n one-pixel lines stepping inward.
                        // Example: a top width of 3 draws at ty, ty+1 and ty+2.
                        for (int i = 0; i < sides[2][border]; i++) {
                            switch (border) {
                                case 0:
                                    g.drawLine(tx, ty, tx + iwidth - 1, ty);
                                    ty++;
                                    break;
                                case 1:
                                    g.drawLine(tx, ty, tx, ty + iheight - 1);
                                    tx++;
                                    break;
                                case 2:
                                    g.drawLine(tx, ty + iheight - 1, tx + iwidth - 1, ty + iheight - 1);
                                    ty--;
                                    break;
                                case 3:
                                    g.drawLine(tx + iwidth - 1, ty, tx + iwidth - 1, ty + iheight - 1);
                                    tx--;
                                    break;
                                default:
                                    break;
                            }
                        }
                        tx = ix;
                        ty = iy;
                    }
                }
            } else {
                g.setColor(sides[1][0]);
                g.drawFrame(tx - 1, iy - 1, iwidth + 2, iheight + 2);
            }
            if (withPointer) {
                int tipX = tx + 23;
                int tipY = iy - 1;
                g.setColor(bgs);
                // The tip is first filled with the background colour, row by row narrowing upward,
                // then its two edges are drawn in the border colour.
                for (int i = 0; i < 6; i++) {
                    g.drawLine(tipX + i, tipY - i, tipX + 10 - i, iy - i);
                }
                g.setColor(sides[1][0]);
                g.drawLine(tipX, tipY, tipX + 5, tipY - 5);
                g.drawLine(tipX + 10, tipY, tipX + 5, tipY - 5);
            }
            g.restore();
            return;
        }
    }

    /**
     * Draws the background image from attribute 51 inside the given area. Returns true only when
     * something was drawn; paintButton then skips its own background.
     */
    private boolean paintBackgroundImage(GraphicsWrapper g, byte[] tag, LayoutContext ctx, int x, int y, int w, int h, int paintFlags) {
        int style = LayoutNode.readTag(tag);
        int imageRef = -1;
        if (style != -1) {
            imageRef = ctx.styles.get(style, 51);
        }
        try {
            if (imageRef != -1 && BitFlags.hasFlag(paintFlags, 2)) {
                int[] size;
                if ((size = TextMetrics.imageSize((byte[]) ctx.imageData.elementAt(imageRef)))[0] > 0 && size[0] > 0) {
                    // Above a zoom of 256 the requested size is scaled by zoom/256. Example: zoom
                    // 384 turns 40 into 60.
                    if (ctx.zoom > 256) {
                        size[0] = size[0] * ctx.zoom >> 8;
                        size[1] = size[1] * ctx.zoom >> 8;
                    }
                    Image image;
                    if ((image = ImageLoader.load(ctx, this.parent, this.parent == null ? -1 : this.parent.indexOfChild(this), 0, imageRef, size)) == TextMetrics.missingImage) {
                        image = null;
                    }
                    // Attribute 50 controls repetition: 23 draws once, 21 repeats horizontally
                    // only, 22 vertically only, and anything else in both directions.
                    int repeat = ctx.styles.get(style, 50);
                    if (image != null) {
                        g.pushClip();
                        g.clipRect(x, y, w, h);
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int startX = x;
                        int startY = y;
                        // Small images that would need many copies are pre-tiled: 8 times wide for
                        // 21, 8 times tall for 22, and 4 times along the longer side otherwise.
                        if (repeat != 23 && width * height < 625 && w * h / (width * height) >= 200) {
                            int tiledWidth = width;
                            int tiledHeight = height;
                            if (repeat == 21) {
                                tiledWidth = width << 3;
                            } else if (repeat == 22) {
                                tiledHeight = height << 3;
                            } else if (w / width > h / height) {
                                tiledWidth = width << 2;
                            } else {
                                tiledHeight = height << 2;
                            }
                            try {
                                Image tiled = Image.createImage(tiledWidth, tiledHeight);
                                Graphics tiledG = tiled.getGraphics();
                                for (int tx = 0; tx < tiledWidth; tx += width) {
                                    for (int ty = 0; ty < tiledHeight; ty += height) {
                                        tiledG.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                image = tiled;
                                width = tiledWidth;
                                height = tiledHeight;
                            } catch (Throwable t) {}
                        }
                        int placeX = ctx.styles.getUnit(style, 48);
                        int placeY = ctx.styles.getUnit(style, 49);
                        int posX = ctx.styles.get(style, 48);
                        int posY = ctx.styles.get(style, 49);
                        // Unit 16 keywords place the image: 8 centres, 57 right-aligns and 59
                        // keeps the left edge. Unit 9 is a pixel offset. Example: a 40 px image
                        // centred in 100 px starts at x + 30.
                        if (posX != -1) {
                            if (placeX == 16) {
                                if (posX != 59) {
                                    if (posX == 8) {
                                        startX = x + (w - width >> 1);
                                    } else if (posX == 57) {
                                        startX = x + (w - width);
                                    }
                                }
                            } else if (placeX == 9) {
                                startX = x + posX;
                            }
                        }
                        // Vertically, 8 centres, 58 bottom-aligns and 56 keeps the top; unit 9 is
                        // again a pixel offset.
                        if (posY != -1) {
                            if (placeY == 16) {
                                if (posY != 56) {
                                    if (posY == 8) {
                                        startY = y + (h - height >> 1);
                                    } else if (posY == 58) {
                                        startY = y + (h - height);
                                    }
                                }
                            } else if (placeY == 9) {
                                startY = y + posY;
                            }
                        }
                        // tile forward (right and down) from the start position
                        int bx = startX;
                        columns: while (bx < x + w) {
                            int by = startY;
                            while (true) {
                                if (by < y + h) {
                                    g.drawImage(image, bx, by, Graphics.TOP | Graphics.LEFT);
                                    if (repeat == 23) {
                                        break;
                                    }
                                    // Without horizontal-only repeat, the column continues down
                                    // until it passes the bottom.
                                    if (repeat != 21) {
                                        by += height;
                                        continue;
                                    }
                                }
                                // Every mode except vertical-only moves to the next column;
                                // vertical-only stops after one column.
                                if (repeat != 22) {
                                    bx += width;
                                    continue columns;
                                }
                                break;
                            }
                            break;
                        }
                        // tile backward (left and up) to cover the area before the start position
                        if (repeat != 23) {
                            // The backward pass starts one tile before the start position, except
                            // along an axis that does not repeat, and stops once a tile would lie
                            // entirely before the area.
                            int bx2 = repeat == 22 ? startX : startX - width;
                            backColumns: while (true) {
                                int columnX = bx2;
                                if (bx2 < x - width) {
                                    break;
                                }
                                int by2 = repeat == 21 ? startY : startY - height;
                                while (true) {
                                    int rowY = by2;
                                    if (by2 >= y - height) {
                                        g.drawImage(image, columnX, rowY, Graphics.TOP | Graphics.LEFT);
                                        if (repeat != 21) {
                                            by2 = rowY - height;
                                            continue;
                                        }
                                    }
                                    if (repeat != 22) {
                                        bx2 = columnX - width;
                                        continue backColumns;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        if (FeatureFlags.isDimmingEnabled() && Resources.isNightMode()) {
                            LayoutNode.paintCheckerboard(g, x, y, w, h);
                        }
                        g.popClip();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws a button: a background image if one is drawn, otherwise a gradient or a flat style
     * colour with a double frame. The value text is centred on top, or replaced by a bar in
     * overview mode. In lite mode, buttons of BUTTON_FIELDS type 3 show no text.
     */
    private void paintButton(GraphicsWrapper g, byte[] tag, int index, LayoutContext ctx, int paintFlags) {
        g.save();
        int x = this.scaledX(ctx, index);
        int y = this.scaledY(ctx, index);
        int w = this.scaledWidth(ctx, index);
        int h = this.scaledHeight(ctx, index);
        boolean outline = ctx.isOverview();
        int style = LayoutNode.readTag(tag);
        int[] colors = Resources.colors;
        String value = ElementText.getValue(ctx.formValues, tag);
        int type = LayoutNode.findField(tag, LayoutContext.BUTTON_FIELDS, 0);
        boolean night = Resources.isNightMode();
        int colour = colors[242];
        int styleColour;
        // The style's text colour replaces the default only outside night mode.
        if (!night && (styleColour = LayoutNode.textColor(style, ctx)) != 0) {
            colour = styleColour;
        }
        if (!this.paintBackgroundImage(g, tag, ctx, x, y, w, h, paintFlags)) {
            int bc = LayoutNode.backgroundColor(style, ctx);
            if (!night && bc != 0) {
                g.fillGradient(new int[]{bc}, x + 1, y + 1, w - 3, h - 2, true, 0, 1);
            } else {
                g.fillGradient(colors, x + 1, y + 1, w - 3, h - 2, true, 236, 4);
            }
            g.setColor(night ? colors[240] : bc == 0 ? colors[240] : 16777215);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(night ? colors[241] : bc == 0 ? colors[241] : 11382189);
            if (!night && bc != 0) {
                g.drawRect(x, y, w - 1, h - 1);
            } else {
                g.drawFrame(x, y, w, h);
            }
        }
        if (value != null && (!ctx.isLiteMode() || type != 3)) {
            if (outline) {
                // The overview bar covers the middle quarter of the width and half the height.
                // Example: an 80 px button gets a 20 px bar starting 30 px in.
                LayoutNode.paintOutline(g, x + (w >> 3) * 3, y + (h >> 2), w >> 2, h >> 1, colour);
            } else {
                int font = LayoutNode.styleFont(ctx, style);
                g.setFont(font == -1 ? ctx.defaultFont : font);
                g.setColor(colour);
                g.drawString(value, x, y, w, h, 2, 2);
            }
        }
        g.restore();
    }

    private void paintCheckbox(GraphicsWrapper g, byte[] tag, int index, LayoutContext ctx) {
        // The checked icon (18) is used when the value starts with '1', otherwise 17. Nothing is
        // drawn in overview mode.
        Image image = Resources.getIcon(ElementText.getChars(ctx.formValues, tag)[0] == '1' ? 18 : 17);
        int x = this.scaledX(ctx, index);
        int y = this.scaledY(ctx, index);
        if (!ctx.isOverview()) {
            g.drawTintedImage(image, ImageCache.getInstance().getPalette(), x, y, 0, true);
        }
    }

    private void paintRadio(GraphicsWrapper g, byte[] tag, int index, LayoutContext ctx) {
        // The selected icon (16) is used when the value starts with '1', otherwise 15; as with
        // checkboxes, overview mode draws nothing.
        Image image = Resources.getIcon(ElementText.getChars(ctx.formValues, tag)[0] == '1' ? 16 : 15);
        int x = this.scaledX(ctx, index);
        int y = this.scaledY(ctx, index);
        if (!ctx.isOverview()) {
            g.drawTintedImage(image, ImageCache.getInstance().getPalette(), x, y, 0, true);
        }
    }

    /**
     * Fills the box with the style's background colour; nothing is drawn in night mode or when the
     * colour is 0.
     */
    private void paintHighlight(GraphicsWrapper g, byte[] tag, int index, LayoutContext ctx) {
        if (Resources.isNightMode()) {
            return;
        }
        g.save();
        int x = this.scaledX(ctx, index);
        int y = this.scaledY(ctx, index);
        int w = this.scaledWidth(ctx, index);
        int h = this.scaledHeight(ctx, index);
        int bgcolor;
        if ((bgcolor = LayoutNode.backgroundColor(LayoutNode.readTag(tag), ctx)) != 0) {
            g.setColor(bgcolor);
            g.fillRect(x, y, w, h);
        }
        g.restore();
    }

    /**
     * Fills the box, centres icon 25 in it and draws a two-pixel frame made of two inset
     * rectangles.
     */
    private static void paintPlaceholder(GraphicsWrapper g, int[] r) {
        g.save();
        int x = r[0];
        int y = r[1];
        int w = r[2];
        int h = r[3];
        Image image = Resources.getIcon(25);
        g.setColor(14740470);
        g.fillRect(x, y, w, h);
        g.drawImage(image, x + (w - image.getWidth() >> 1), y + (h - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        g.setColor(11258341);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(15791611);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.restore();
    }

    /**
     * Two overlapping rectangles, 2x4 and 4x2, form a small cross near the top-left corner of the
     * box.
     */
    private static void paintMarker(GraphicsWrapper g, int[] r) {
        g.save();
        int x = r[0];
        int y = r[1];
        g.setColor(Resources.colors[141]);
        g.fillRect(x + 6, y + 3, 2, 4);
        g.fillRect(x + 5, y + 4, 4, 2);
        g.restore();
    }
}
