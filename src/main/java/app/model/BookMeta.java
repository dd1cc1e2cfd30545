/*
 * Plain holder for four text values (alias, reference, alternate and extra), each starting as an
 * empty string and read or written only through its getter and setter.
 */
package app.model;

public class BookMeta {
    private String alias = "";
    private String reference = "";
    private String alternate = "";
    private String extra = "";

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String str) {
        this.alias = str;
    }

    public String getReference() {
        return this.reference;
    }

    public void setReference(String str) {
        this.reference = str;
    }

    public String getAlternate() {
        return this.alternate;
    }

    public void setAlternate(String str) {
        this.alternate = str;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String str) {
        this.extra = str;
    }
}
