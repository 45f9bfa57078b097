package unnamed;

import java.util.Vector;

/**
 * The page's style entries. Each entry holds a value and a unit for every attribute: unit 1 is a
 * percentage of a base, 9 pixels and 16 a keyword (see UnitConverter.keywordValue). The
 * attributes: 0 background colour, 4 text colour, 5 display type, 7 font, 12 line height, 16 text
 * align, 17 decoration, 22-25 margin top, right, bottom, left, 26-29 border colours, 30-33 border
 * widths, 34-37 border styles, 38-41 padding, 42 width, 43 height, 48 and 49 background position,
 * 50 background repeat, 51 background image index, 60 vertical align.
 */
public final class StyleTable {
    public static final int ATTRIBUTES = 61;
    /**
     * What an attribute that an entry does not set reads: -1 (none) for display type, font,
     * background position and image, left (59) for text align, baseline (111) for vertical align,
     * and 0 (none) for the rest.
     */
    private static final int[] DEFAULTS = new int[StyleTable.ATTRIBUTES];

    static {
        DEFAULTS[5] = DEFAULTS[7] = DEFAULTS[48] = DEFAULTS[49] = DEFAULTS[51] = -1;
        DEFAULTS[16] = 59;
        DEFAULTS[60] = 111;
    }

    /** Per entry, {values, units} as two int[ATTRIBUTES]. */
    public Vector entries = new Vector();

    /**
     * Adds an entry with every attribute unset and returns its index.
     */
    public int addEntry() {
        int[] values = new int[StyleTable.ATTRIBUTES];
        System.arraycopy(StyleTable.DEFAULTS, 0, values, 0, StyleTable.ATTRIBUTES);
        int[] units = new int[StyleTable.ATTRIBUTES];
        for (int i = 0; i < StyleTable.ATTRIBUTES; i++) {
            units[i] = 9;
        }
        this.entries.addElement(new int[][]{values, units});
        return this.entries.size() - 1;
    }

    public void set(int entry, int attr, int value, int unit) {
        int[][] e = (int[][]) this.entries.elementAt(entry);
        e[0][attr] = value;
        e[1][attr] = unit;
    }

    public int get(int entry, int attr) {
        return ((int[][]) this.entries.elementAt(entry))[0][attr];
    }

    public int getUnit(int entry, int attr) {
        return ((int[][]) this.entries.elementAt(entry))[1][attr];
    }

    /**
     * The attribute in pixels: a percentage of base, a keyword's pixels, or the value itself.
     */
    public int resolve(int entry, int attr, int base) {
        int value = this.get(entry, attr);
        switch (this.getUnit(entry, attr)) {
            case 1:
                return value * base / 100;
            case 16:
                return UnitConverter.keywordValue(value);
            default:
                return value;
        }
    }
}
