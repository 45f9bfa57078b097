package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets MicroEmulator's device up once, as its headless start does, and paints pages into Images.
 */
final class Host {
    static {
        System.setProperty("java.awt.headless", "true");
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return new NoUiDisplayComponent();
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return this.display;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Host.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Vector args = new Vector();
        args.addElement("--rms");
        args.addElement("memory");
        new Common(context).initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    private Host() {
    }

    /** Adds a style entry from {attribute, value, unit} triples and returns its index. */
    static int style(LayoutContext ctx, int[] triples) {
        int entry = ctx.styles.addEntry();
        for (int i = 0; i < triples.length; i += 3) {
            ctx.styles.set(entry, triples[i], triples[i + 1], triples[i + 2]);
        }
        return entry;
    }

    static LayoutNode node(int kind, int style) {
        return PageMidlet.node(PageMidlet.tag(kind, style, -1, PageMidlet.NONE, null));
    }

    static LayoutNode addNode(LayoutNode parent, int kind, int style) {
        return (LayoutNode) PageMidlet.add(parent, Host.node(kind, style));
    }

    /** Lays root out from scratch at width, with table layout on (flag 1: declared widths are left out). */
    static void layout(LayoutNode root, LayoutContext ctx, int width) {
        Host.layout(root, ctx, width, 1);
    }

    static void layout(LayoutNode root, LayoutContext ctx, int width, int flags) {
        root.resetLayout();
        root.layoutChildren(width, flags, ctx);
    }

    /** Paints root onto a white w by h Image with images loaded (paint flag 2). */
    static Image paint(LayoutNode root, LayoutContext ctx, int w, int h) {
        Image image = Image.createImage(w, h);
        root.paint(new GraphicsWrapper(image.getGraphics()), ctx, 0, 0, w, h, 2);
        return image;
    }

    /** PNG data of a w by h image whose pixel (x, y) is colours[(x + y) % colours.length]. */
    static byte[] png(int w, int h, int[] colours) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, colours[(x + y) % colours.length]);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** How many pixels of the rectangle have that colour, or one within 24 of it (smoothed text). */
    static int count(Image image, int x, int y, int w, int h, int colour) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            int distance = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                distance += Math.abs((rgb[i] >> shift & 0xff) - (colour >> shift & 0xff));
            }
            if (distance <= 24) {
                n++;
            }
        }
        return n;
    }
}
