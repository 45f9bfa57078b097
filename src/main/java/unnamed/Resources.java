package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The viewer's palette, icons and display settings.
 */
public final class Resources {
    /** The palette, from colors.txt. */
    public static final int[] colors = Resources.loadColors();
    /** Icons by id; an id with no art gets a blank placeholder. */
    public static final Image[] icons = new Image[32];
    /** 0 means images are off. */
    public static int imageMode = 1;
    public static boolean nightMode;

    private Resources() {
    }

    public static boolean isNightMode() {
        return Resources.nightMode;
    }

    public static Image getIcon(int id) {
        if (Resources.icons[id] == null) {
            Resources.icons[id] = Image.createRGBImage(new int[12 * 12], 12, 12, true);
        }
        return Resources.icons[id];
    }

    private static int[] loadColors() {
        String[] entries = Resources.loadTable("colors.txt", 368);
        int[] palette = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                palette[i] = Integer.parseInt(entries[i], 16);
            }
        }
        return palette;
    }

    /**
     * Reads the resource of that name beside this class, lines of "index=value" ('#' starts a
     * comment), into a table of size entries.
     */
    public static String[] loadTable(String name, int size) {
        String[] table = new String[size];
        try {
            InputStream in = Resources.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int lineStart = 0;
            while (lineStart < text.length()) {
                int lineEnd = text.indexOf('\n', lineStart);
                if (lineEnd < 0) {
                    lineEnd = text.length();
                }
                String line = text.substring(lineStart, lineEnd).trim();
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    table[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1).trim();
                }
                lineStart = lineEnd + 1;
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + name + ": " + e);
        }
        return table;
    }
}
