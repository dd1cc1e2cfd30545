/*
 * Holds one int index starting at 0; setShelfIndex is an alias that stores through setIndex.
 */
package app.model;

public class IndexHolder implements AdapterCallback {

    private int index;

    public IndexHolder() {
        index = 0;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setShelfIndex(int index) {
        setIndex(index);
    }
}
