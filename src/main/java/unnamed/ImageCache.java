package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Images made once and kept: overlay tiles by slot (19 is the night mode checkerboard).
 */
public final class ImageCache {
    private static ImageCache instance;
    public Image[] tiles = new Image[32];

    public static ImageCache getInstance() {
        if (ImageCache.instance == null) {
            ImageCache.instance = new ImageCache();
        }
        return ImageCache.instance;
    }

    /**
     * The palette that icons are tinted with: {the colour white maps to}. Night mode dims them.
     */
    public int[] getPalette() {
        return new int[]{Resources.isNightMode() ? 0x9F9F9F : 0xFFFFFF};
    }

    /**
     * The size to load image ref at for a box of w by h: the box, or in lite mode the image's own
     * size, so that it is tiled across the box.
     */
    public static int[] computeSize(LayoutContext ctx, byte[] tag, int ref, int w, int h) {
        if (ctx.isLiteMode()) {
            int[] size = TextMetrics.imageSize((byte[]) ctx.imageData.elementAt(ref));
            if (size[0] > 0 && size[1] > 0) {
                return size;
            }
        }
        return new int[]{w, h};
    }
}
