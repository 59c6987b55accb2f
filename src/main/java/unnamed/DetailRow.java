/*
 * Pairs a label with a value in public, mutable fields.
 */
package unnamed;

/**
 * One row of the directory contact detail: a label and its value.
 */
public class DetailRow {

    public String label;
    public String value;

    public DetailRow(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        // A null label or value prints as the text "null" through string concatenation.
        return label + ": " + value;
    }
}
