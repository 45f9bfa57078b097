package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a form control's value from the page's form values (element id to char[]).
 */
public final class ElementText {
    private ElementText() {
    }

    /**
     * The element id, from header id 1; -1 when the tag has none.
     */
    public static int getId(byte[] tag) {
        return LayoutNode.findTagValue(tag, 1);
    }

    private static char[] stored(Hashtable values, byte[] tag) {
        return (char[]) values.get(new Integer(ElementText.getId(tag)));
    }

    /**
     * The value as a String, or null when none is stored.
     */
    public static String getValue(Hashtable values, byte[] tag) {
        char[] chars = ElementText.stored(values, tag);
        return chars == null ? null : new String(chars);
    }

    /**
     * The value's characters; when none is stored, "0" for a checkbox or radio (kinds 4 and 5:
     * unchecked) and empty for the rest. A checkbox or radio whose value starts with '1' is
     * checked.
     */
    public static char[] getChars(Hashtable values, byte[] tag) {
        char[] chars = ElementText.stored(values, tag);
        if (chars == null) {
            return tag[0] == 4 || tag[0] == 5 ? new char[]{'0'} : new char[0];
        }
        return chars;
    }

    /**
     * The text of the selected option: the value holds its index, and with no value the first
     * option is selected. Null when there is no such option.
     */
    public static String getSelectedText(Hashtable values, Vector options, byte[] tag) {
        String value = ElementText.getValue(values, tag);
        int index = 0;
        try {
            if (value != null) {
                index = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (options == null || index < 0 || index >= options.size()) {
            return null;
        }
        return (String) options.elementAt(index);
    }
}
