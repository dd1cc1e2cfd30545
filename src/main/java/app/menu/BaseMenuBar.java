/*
 * Base for a menu bar that splits one numbered set of actions between on-screen views and the
 * activity's options menu, and reports the chosen number through MenuCallback.onItemSelected. The
 * numbers are positions in buttonViews, which a subclass fills. onClick sends a view's position,
 * while populateMenu and handleMenuItem convert between those numbers and options-menu item ids in
 * opposite directions. Fields start null, so create() must be followed by initMenuItems() before
 * populateMenu, refresh or the visibility setters touch any view. updateTitle and populateMenu
 * share one menu item through the static BookshelfFragment.menuItem.
 */
package app.menu;

import app.preference.HomePreference;

import popup.ThemeHelper;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.telbevo.reader.shelf.BookshelfFragment;
import jp.telbevo.reader.shelf.ShelfLayoutInfo;

public abstract class BaseMenuBar implements View.OnClickListener, View.OnTouchListener 
{

    /**
     * Host activity, used to inflate the options menu, read strings and colors, and close the
     * options menu when a view is clicked.
     */
    public Activity activity = null;
    public MenuCallback callback = null;
    /**
     * Assigned by the subclass during initMenuItems. populateMenu calls setupMenuItem on it for
     * every shown item, and setPopupVisible skips it while it is null.
     */
    protected ThemeHelper popupWindow = null;
    protected View rootView = null;
    /**
     * Views in action-number order: a view's index is the number onClick passes to onItemSelected,
     * so inserting or reordering entries renumbers every action.
     */
    protected ArrayList buttonViews = null;
    /**
     * MenuButtonItem entries that link an action number to a button and two image resources.
     * populateMenu searches this list by number for the icon of a disabled entry.
     */
    protected ArrayList menuItems = null;

    protected ImageButton firstButton = null;
    protected ImageButton secondButton = null; 
    protected ImageButton thirdButton = null;
    protected ImageButton fourthButton = null;
    protected ImageButton fifthButton = null;
    protected ImageButton sixthButton = null;
    protected ImageButton seventhButton = null;
    protected ImageButton eighthButton = null;
    protected ImageButton ninthButton = null;
  	protected ImageButton tenthButton = null;
  	protected ImageButton eleventhButton = null;
  	protected ImageButton twelfthButton = null;
    protected TextView titleView = null;
    protected ProgressBar progressBar = null;
    protected ImageButton leftButton = null;
    protected ImageButton rightButton = null;
    protected ImageButton backButton = null;
    protected ImageButton searchButton = null;
    protected TextView leftLabel = null;
    protected TextView centerLabel = null;
    protected TextView pageLabel = null;
    protected TextView countLabel = null;
    protected View spacerView = null;
    protected TextView rightLabel = null;
    protected ImageButton bookmarkButton = null;
    protected ImageButton extraButton = null;
    protected ImageButton shareButton = null;
    protected ImageButton settingsButton = null;
    protected ImageButton menuButton = null;
    protected ImageButton moreButton = null;

    protected ShelfLayoutInfo shelfHelper = null;

    protected int hiddenVisibility = View.GONE;
    /**
     * Icon width in dp, which the subclass converts to pixels through shelfHelper.dpToPx.
     */
    protected int iconSize = 24;
    /**
     * When false, onClick ignores every click even with a callback set, while the touch highlight
     * in onTouch still runs.
     */
    private boolean clickEnabled = true;

    /**
     * Horizontal bar that the subclass adds beside the custom view. It stays null if it could not
     * be attached.
     */
    protected ProgressBar loadingBar = null;

    // ファクトリーメソッド
    public static BaseMenuBar create(Activity activity) {

        // Every call returns a new MenuBarView with no views yet, so the caller must still run
        // initMenuItems and setCallback.
        BaseMenuBar menuBar = null;

        // メニューバーのインスタンスを生成時はMenuBarView固定とする。
        menuBar = new MenuBarView(activity);
        return menuBar;
    }

     /**
      * Returns the bar built during the subclass's view setup, or null before that or when it
      * could not be attached.
      */
     public ProgressBar getProgressBar() {
         return this.loadingBar;
     }

    //
    // メニューアイテムの一覧を生成する
    // サブクラスからのオーバーライドを考慮する
    //
    public void initMenuItems()
    {

    	// 生成する。
        this.menuItems = new ArrayList();

        // Each entry copies the current button field, so this must run after those fields are
        // assigned. Only numbers 7 to 12 and 23 get entries, so populateMenu can swap icons only
        // for those.
        this.menuItems.add(new MenuButtonItem(7, this.seventhButton, 2131230854, 2131230855));
        this.menuItems.add(new MenuButtonItem(8, this.eighthButton, 2131230844, 2131230845));
        this.menuItems.add(new MenuButtonItem(9, this.ninthButton, 2131230849, 2131230850));
        this.menuItems.add(new MenuButtonItem(10, this.tenthButton, 2131230842, 2131230843));
        this.menuItems.add(new MenuButtonItem(11, this.eleventhButton, 2131230859, 2131230860));
        this.menuItems.add(new MenuButtonItem(12, this.twelfthButton, 2131231015, 2131231014));
        this.menuItems.add(new MenuButtonItem(23, this.bookmarkButton, 2131230862, 2131230863));
    }
    
    //   メニューがタッチされた時の処理
    public boolean handleMenuItem(MenuItem item) 
    {
        // Translates an options-menu item id into the action number that populateMenu mapped it
        // from. -1 means the id is none of the 18 handled here.
        int sel = -1;
        switch (item.getItemId()) 
        {
            case 2131296879:
                sel = 6;
                break;
            case 2131296881:
                sel = 10;
                break;
            case 2131296886:
                sel = 17;
                break;
            case 2131296894:
                sel = 12;
                break;
            case 2131296898:
                sel = 11;
                break;
            case 2131296904:
                sel = 8;
                break;
            case 2131296906:
                sel = 7;
                break;
            case 2131296912:
                sel = 5;
                break;
            case 2131296921:
                sel = 23;
                break;
            case 2131296923:
                sel = 16;
                break;
            case 2131296890:
                sel = 3;
                break;
            case 2131296891:
                sel = 9;
                break;
            case 2131296914:
                sel = 15;
                break;
            case 2131296915:
                sel = 14;
                break;
            case 2131296916:
                sel = 28;
                break;
            case 2131296917:
                sel = 4;
                break;
            case 2131296918:
                sel = 27;
                break;
            case 2131296919:
                sel = 26;
                break;
        }
        // Unknown ids return false so the activity's default menu handling still runs. Known ids
        // go to the callback, which must be set.
        boolean consumed = false;
        if (sel != -1) {
            this.callback.onItemSelected(sel);
            consumed = true;
        }
        return consumed;
    }

    //
    // メニューを構築する
    //
    public void populateMenu(Menu menu) 
    {
        // すべてのメニューをいったん削除する
	    menu.clear();

        // The menu resource is inflated again after clear() on every call, so items from an
        // earlier build never pile up. Only items the callback lists are made visible here.
        this.activity.getMenuInflater().inflate(2131623936, menu);
        // コールバックが設定されていない場合は、何もせずに無視する
        if (this.callback == null) {
            return;
        }

        // Each listed number that has an options-menu counterpart is mapped to its menu item id,
        // the reverse of handleMenuItem. Numbers shown as views by the subclass, such as 0, 1 and
        // 18 to 22, get -1 and leave the menu untouched.
        ArrayList<MenuItemState> itemList = this.callback.getItems();
        if (itemList != null) {
            for (int i = 0; i < itemList.size(); i++) {
                int id = itemList.get(i).getId();
                boolean enabled = itemList.get(i).isEnabled();
                int target = -1;
                switch (id) {
                    case 3:
                        target = 2131296890;
                        break;
                    case 4:
                        target = 2131296917;
                        break;
                    case 5:
                        target = 2131296912;
                        break;
                    case 6:
                        target = 2131296879;
                        break;
                    case 7:
                        target = 2131296906;
                        break;
                    case 8:
                        target = 2131296904;
                        break;
                    case 9:
                        target = 2131296891;
                        break;
                    case 10:
                        target = 2131296881;
                        break;
                    case 11:
                        target = 2131296898;
                        break;
                    case 12:
                        target = 2131296894;
                        break;
                    case 14:
                        target = 2131296915;
                        break;
                    case 15:
                        target = 2131296914;
                        break;
                    case 16:
                        target = 2131296923;
                        break;
                    case 17:
                        target = 2131296886;
                        break;
                    case 23:
                    	target = 2131296921;
                        break;
                    case 26:
                        target = 2131296919;
                        break;
                    case 27:
                        target = 2131296918;
                        break;
                    case 28:
                        target = 2131296916;
                        break;
                    }
                if (target != -1) {
                    menu.findItem(target).setVisible(true);

                    this.popupWindow.setupMenuItem(menu.findItem(target));
                }

                // 使用不可のメニュー項目は無効にし、対応するアイコンを設定する。
                if (!enabled && target != -1) {
                    // Disabled entries are greyed in the menu. When menuItems has an entry with
                    // the same number, that entry's getImageResId() becomes the icon; numbers
                    // without an entry keep the resource icon. Example: a disabled number 7 maps
                    // to item 2131296906 and takes the image of the MenuButtonItem built with 7.
                    menu.findItem(target).setEnabled(enabled);
                    for (int j = 0; j < this.menuItems.size(); j++) {
                        MenuButtonItem md = (MenuButtonItem) this.menuItems.get(j);
                        if (md.getId() == id) {
                            menu.findItem(target).setIcon(md.getImageResId());
                        }
                    }
                }

                // この項目は保持してタイトルを更新する。
                if (target == 2131296919) {
                	// The item for number 26 is kept in the static BookshelfFragment.menuItem so
                	// that updateTitle can retitle it later.
                	BookshelfFragment.menuItem = menu.findItem(target);
                	this.updateTitle();
                }
            }
            return;
        }
        return;
    }

    public void setMenuVisible(boolean visible)
    {
        try {
            // Visibility is applied to the grandparent of rootView, not to rootView itself. If
            // rootView is not attached yet, its null parent makes the chain throw and the call
            // does nothing.
            ViewGroup viewGroup = (ViewGroup)((View)this.rootView.getParent()).getParent();
            if (visible) {
                viewGroup.setVisibility(View.VISIBLE);
            }
            else {
                viewGroup.setVisibility(View.INVISIBLE);
            }
        }
        catch ( Exception ex ) {
            // 何もしない。
        }
    }

    public void setClickEnabled(boolean enabled)
    {
        this.clickEnabled = enabled;
    }

    public void setCallback(MenuCallback callback)
    {        this.callback = callback;    }

    //
    // サブクラスで実装する表示更新処理
    //
    public abstract void refresh();

    public void setPopupVisible(boolean visible) 
    {
        // Does nothing until the subclass has created popupWindow.
        if (this.popupWindow != null)
        {
            if (visible) {
                this.popupWindow.show();
            } else {
                this.popupWindow.hide();
            }
        }
    }

    public void updateTitle()
    {
        SpannableString stringTitle;

        // The dot is appended only when the badge preference is off. The same flag decides at the
        // end whether the bottom floating button is shown, so the dot and that button appear
        // together.
        if ( HomePreference.getInstance().isSubmenuBadge() == false )  {
            // タイトルの後にスペースを連結する。
            String spaces = "";
            int i;
            for ( i=0; i < 4; i++ ) {
                spaces += " ";
            }
            // Example: a 5-character title gives tocWithSpace a length of 9, so the colored span
            // covers index 9 to 10, which is only the appended U+25CF dot.
            // SPAN_EXCLUSIVE_INCLUSIVE also colors text later inserted right after the dot.
            String tocWithSpace = this.activity.getString( 2131886624 ) + spaces;

            // ドットを付ける前の文字列の長さを取得する。
            int tocLength = tocWithSpace.length();

            // 末尾にドットをつなげる。
            stringTitle = new SpannableString( tocWithSpace +  "\u25CF" );

            // ドットの色を指定する。
            stringTitle.setSpan(new ForegroundColorSpan( ContextCompat.getColor( this.activity, 2131100493 ) ), tocLength, stringTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        else {
            // ドットを表示しない場合
            stringTitle = new SpannableString(  this.activity.getString( 2131886624 ) );
        }

        // The title lands only on the item populateMenu stored. Before the options menu is first
        // built that item is null, and only the button visibility below changes.
        if ( BookshelfFragment.menuItem != null ) {
            BookshelfFragment.menuItem.setTitle(stringTitle);
        }

        this.setBottomButtonVisible( HomePreference.getInstance().isSubmenuBadge() == false ) ;
    }

    /**
     * Looks up the floating button that the subclass added to the same grandparent under this id.
     * If it was never added, nothing changes, and any exception from an unattached rootView is
     * swallowed.
     */
    public void setTopButtonVisible(boolean visible)
    {
    	try {
    		ViewGroup viewGroup = (ViewGroup)((View)this.rootView.getParent()).getParent();
    		if ( viewGroup.findViewById(2131296352) != null ) {
        		int visibility = visible ? View.VISIBLE : View.GONE ;
        		viewGroup.findViewById(2131296352).setVisibility(visibility);
    		}
    	}
    	catch ( Exception ex ) {
    		;
    	}
    }

    /**
     * Same lookup as setTopButtonVisible, using the bottom floating button's id.
     */
    public void setBottomButtonVisible(boolean visible)
    {
    	try {
    		ViewGroup viewGroup = (ViewGroup)((View)this.rootView.getParent()).getParent();
    		if ( viewGroup.findViewById(2131296353) != null ) {
        		int visibility = visible ? View.VISIBLE : View.GONE ;
        		viewGroup.findViewById(2131296353).setVisibility(visibility);
    		}
    	}
    	catch ( Exception ex ) {
    		;
    	}
    }
    
    // 
    // ボタンがクリックされた時の処理
    //
    @Override
    public void onClick(View v) 
    {
        // コールバックがセットされ、クリックが有効な場合のみ、コールバック先の処理を呼び出す。
        if ((this.callback != null) && (this.clickEnabled)) {
            // Views are matched by identity against buttonViews, and the index of the first match
            // is the action number. The options menu is closed before the callback runs. Clicks on
            // views that are not in the list are ignored.
            int i = 0;
            while (i < this.buttonViews.size()) {
                if (v == this.buttonViews.get(i)) {
                    this.activity.closeOptionsMenu();
                    this.callback.onItemSelected(i);
                    return;
                }
                i++;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
        // Pressing sets a highlight background and lifting clears it to transparent. Other actions
        // leave the background as it is.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(Color.TRANSPARENT);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(2131230977);
        }
        // Returning false leaves the event unconsumed, so the view's own click handling, and with
        // it onClick, still runs.
        return false;
    }
}
