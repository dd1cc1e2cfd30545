/*
 * Contract through which the menu bar gets its items and title and reports each selection by
 * number.
 */
package app.menu;

import java.util.ArrayList;

public interface MenuCallback {
    public ArrayList getItems();
    public String getTitle();
    public void onItemSelected(int i);
}
