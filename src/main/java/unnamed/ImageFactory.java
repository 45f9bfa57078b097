/*
 * Makes a translucent copy of an image by replacing the alpha of every pixel with one value.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageFactory {
    private ImageFactory() {
    }

    /**
     * A copy of img with alpha (0 to 255) on every pixel.
     */
    public static Image withAlpha(int alpha, Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Keeps the low 24 RGB bits and puts alpha in the top byte, so 128 gives
            // half-transparent pixels.
            rgb[i] = rgb[i] & 0xFFFFFF | alpha << 24;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
