package unnamed;

/**
 * Flags held as bit masks in an int.
 */
public final class BitFlags {
    private BitFlags() {
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    public static int setFlag(int value, int flag) {
        return value | flag;
    }
}
