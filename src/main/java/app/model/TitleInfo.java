/*
 * Serializable holder for a label, a value and a count, which start as two empty strings and 0 and
 * are each read and written directly through a getter and setter.
 */
package app.model;

import java.io.Serializable;

public class TitleInfo implements Serializable {
    private String label = "";
    private int count = 0;
    private String value = "";

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String str) {
        this.label = str;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String str) {
        this.value = str;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int i) {
        this.count = i;
    }
}
