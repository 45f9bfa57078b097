package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Reads the UTF-8 strings that blocks of a tag hold.
 */
public final class StringLookup {
    private StringLookup() {
    }

    /**
     * The string of the block at offset: a 2-byte length, then the bytes.
     */
    public static String readString(byte[] tag, int offset) {
        StringBuffer sb = new StringBuffer();
        StringLookup.appendString(tag, offset + 2, VarIntReader.readLength(tag, offset), sb);
        return sb.toString();
    }

    public static void appendString(byte[] tag, int offset, int length, StringBuffer sb) {
        try {
            sb.append(new String(tag, offset, length, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb.append(new String(tag, offset, length));
        }
    }
}
