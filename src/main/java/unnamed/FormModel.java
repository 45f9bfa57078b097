package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The page's form state: the value of each control by element id, and each select's options.
 */
public final class FormModel {
    public final Hashtable values;
    public Hashtable options = new Hashtable();

    public FormModel(Hashtable values) {
        this.values = values;
    }

    /**
     * Stores the value of element id; null clears it.
     */
    public void setValue(int id, char[] chars) {
        if (chars == null) {
            this.values.remove(new Integer(id));
        } else {
            this.values.put(new Integer(id), chars);
        }
    }

    public void setOptions(int id, Vector texts) {
        this.options.put(new Integer(id), texts);
    }

    /**
     * The option texts of a select, or null when it has none.
     */
    public Vector getOptions(byte[] tag) {
        return (Vector) this.options.get(new Integer(ElementText.getId(tag)));
    }
}
