/*
 * Immutable holder of four strings for one color row: a value, the shown label, a color string for
 * Color.parseColor and a color description.
 */
package android.widget;

/**
 * Holds the strings for one ArrayAdapterColor row.
 */
public class ArrayAdapterColorData {

    private String label;
    private String value;
    private String color;
    private String colorLabel;

    public ArrayAdapterColorData(String value, String label, String color, String colorDescription) {
        this.value = value;
        this.label = label;
        this.color = color;
        this.colorLabel = colorDescription;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getColor() {
        return color;
    }

    public String getColorLabel() {
        return colorLabel;
    }

    /**
     * ArrayAdapter takes a row's default text from toString, so it shows the label.
     */
    @Override
    public String toString() {
        return getLabel();
    }
}
