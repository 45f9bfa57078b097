/*
 * Loads strings.txt through Resources.loadTable on the first get and keeps the array, so later ids
 * index it directly.
 */
package unnamed;

/**
 * The viewer's strings by id, from strings.txt.
 */
public final class StringTable {
    private static String[] strings;

    private StringTable() {
    }

    public static String get(int id) {
        if (StringTable.strings == null) {
            StringTable.strings = Resources.loadTable("strings.txt", 128);
        }
        return StringTable.strings[id];
    }
}
