package unnamed;

public final class VarIntReader {
    private VarIntReader() {
    }

    /**
     * The length of the block at pos: the unsigned short that starts it.
     */
    public static int readLength(byte[] tag, int pos) {
        return LayoutContext.readShort(tag, pos);
    }
}
