package unnamed;

/**
 * The find-in-page match: the text tag that holds it and its character range in that text.
 */
public final class SearchHighlighter {
    private static SearchHighlighter instance;
    public byte[] tag;
    public int start;
    public int end;

    public static SearchHighlighter getInstance() {
        if (SearchHighlighter.instance == null) {
            SearchHighlighter.instance = new SearchHighlighter();
        }
        return SearchHighlighter.instance;
    }

    /**
     * Marks [start, end) of the text of tag as the match; a null tag clears it.
     */
    public void set(byte[] tag, int start, int end) {
        this.tag = tag;
        this.start = start;
        this.end = end;
    }

    public boolean isHighlighted(byte[] tag) {
        return tag != null && tag == this.tag;
    }

    public int[] getRange(byte[] tag) {
        return new int[]{this.start, this.end};
    }
}
