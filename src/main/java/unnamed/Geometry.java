package unnamed;

public final class Geometry {
    private Geometry() {
    }

    /**
     * True when the two rectangles share at least one pixel; an empty rectangle meets nothing.
     */
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return w > 0 && h > 0 && w2 > 0 && h2 > 0 && x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }
}
