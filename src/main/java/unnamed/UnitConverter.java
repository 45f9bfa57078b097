package unnamed;

public final class UnitConverter {
    /** Length keywords: 1 is auto, then thin, medium, thick. */
    public static final int THIN = 2;
    public static final int MEDIUM = 3;
    public static final int THICK = 4;

    private UnitConverter() {
    }

    public static int lineHeight(int font) {
        return TextMetrics.getHeight(font);
    }

    /**
     * The pixels of a length given as a keyword: auto takes none, the border widths 1, 3 and 5.
     */
    public static int keywordValue(int keyword) {
        switch (keyword) {
            case THIN:
                return 1;
            case MEDIUM:
                return 3;
            case THICK:
                return 5;
            default:
                return 0;
        }
    }
}
