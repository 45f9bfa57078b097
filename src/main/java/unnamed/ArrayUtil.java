package unnamed;

/**
 * Fills and resizes the parallel box arrays of a LayoutNode.
 */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    public static void fillShorts(short[] array, short value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    public static void fillInts(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * Returns a copy of length size, cut or padded with zeros.
     */
    public static short[] resizeShorts(short[] array, int size) {
        short[] result = new short[size];
        System.arraycopy(array, 0, result, 0, Math.min(size, array.length));
        return result;
    }

    public static int[] resizeInts(int[] array, int size) {
        int[] result = new int[size];
        System.arraycopy(array, 0, result, 0, Math.min(size, array.length));
        return result;
    }
}
