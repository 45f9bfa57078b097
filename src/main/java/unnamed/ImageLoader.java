package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private ImageLoader() {
    }

    /**
     * Decodes ctx.imageData[ref] and scales it to size {w, h}; TextMetrics.missingImage when there
     * is no data or it cannot be decoded. node and index are the element's slot, flags its image
     * flags.
     */
    public static Image load(LayoutContext ctx, LayoutNode node, int index, int flags, int ref, int[] size) {
        byte[] data = (byte[]) ctx.imageData.elementAt(ref);
        Image image;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return TextMetrics.missingImage;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (size[0] <= 0 || size[1] <= 0 || size[0] == w && size[1] == h) {
            return image;
        }
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        int[] scaled = new int[size[0] * size[1]];
        for (int y = 0; y < size[1]; y++) {
            int row = y * h / size[1] * w;
            for (int x = 0; x < size[0]; x++) {
                scaled[y * size[0] + x] = source[row + x * w / size[0]];
            }
        }
        return Image.createRGBImage(scaled, size[0], size[1], true);
    }
}
