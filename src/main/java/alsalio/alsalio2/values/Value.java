package alsalio.alsalio2.values;

import java.io.Serializable;

/**
 * One chart point: a date kept as a plain "yyyy-MM-dd HH:mm:ss" string and its value. Everything
 * stays null until set.
 */
public class Value implements Serializable {

    private String date = null;
    /**
     * Boxed, so a point without a value reads as null.
     */
    private Float value = null;
    /**
     * Only binary parameters fill this, with the two weekly totals {left, right}.
     */
    private Float[] binaryValues = null;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    /**
     * The array is handed out as it is held, so changes made through it change this point.
     */
    public Float[] getBinaryValues() {
        return binaryValues;
    }

    public void setBinaryValues(Float[] binaryValues) {
        this.binaryValues = binaryValues;
    }

}
