/*
 * Keeps one shared set of home-shelf settings: display strings, row and padding numbers, and the
 * user's list of shelf items. The item list is saved to HomePreference as one Gson JSON string and
 * read back from it. `loadDefaultItems` builds that list from a string-array resource and saves
 * it. `applyLayout` takes a ShelfLayoutInfo and card dimension resources and fills totalWidth,
 * innerPadding, reservedSpace and padding. `getUsableWidth` and `getRemainingWidth` are computed
 * from those four values, so they only give meaningful numbers after `applyLayout` has run.
 */
package jp.telbevo.reader.shelf;

import jp.telbevo.reader.R;
import app.model.ShelfItem;
import app.preference.HomePreference;
import app.util.DeviceUtil;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class HomeShelfAdapterConfig {

    /**
     * Holds the application context passed in by `getInstance`; `applyLayout` and
     * `loadDefaultItems` read their resources through it.
     */
    private Context context = null;
    private String primaryTitle = "";
    private String lockText;
    private String detailText;
    private String tagText = "";
    private static HomeShelfAdapterConfig instance;

    /**
     * Created on first use. The first caller's application context is kept for good; later calls
     * ignore their context argument.
     */
    public static HomeShelfAdapterConfig getInstance(Context context) {
        if (instance == null) {
            instance = new HomeShelfAdapterConfig(context.getApplicationContext());
        }
        return instance;

    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public void setMinRows(int minRows) {
        this.minRows = minRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private String secondaryText = "";

    public void setKeyText(String keyText) {
        this.keyText = keyText;
    }

    private String iconName = "";

    public void setLockText(String lockText) {
        this.lockText = lockText;
    }

    private String footerText = "";
    private String keyText;


    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    private String labelText = "";

    private String headerText;

    public void setTagText(String tagText) {
        this.tagText = tagText;
    }

    private String badgeText = "";
    private boolean enabled = false;

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }
    public void setPrimaryTitle(String primaryTitle) {
        this.primaryTitle = primaryTitle;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setInnerPadding(int innerPadding) {
        this.innerPadding = innerPadding;
    }

    public void setTotalWidth(int totalWidth) {
        this.totalWidth = totalWidth;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setReservedSpace(int reservedSpace) {
        this.reservedSpace = reservedSpace;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    /**
     * Serialises the whole list with Gson into a single preference string, which replaces whatever
     * was saved before; a null list is written as the JSON text null.
     */
    public void saveShelfItems(List<ShelfItem> info) {
        String json = new Gson().toJson(info);
        HomePreference.getInstance().setCustomize(json);
    }

    /**
     * Compared with the first comma-separated field of each default entry in `loadDefaultItems`.
     * These are final and initialised from literals, so they count as constants and can be used as
     * switch case labels.
     */
    private final String fixedLabelOne = "クーポンガチャ・来店ポイント";
    private final String fixedLabelTwo = "極上無料";
    private final String fixedLabelThree = "無料試し読みコーナー";

    /**
     * The constructor is public, so instances can also be made outside `getInstance`. It sets the
     * display strings to empty and minRows and maxRows to 1; detailText, lockText, keyText and
     * headerText stay null until their setters run.
     */
    public HomeShelfAdapterConfig(Context context) {
        this.context = context;
        primaryTitle = "";
        secondaryText = "";
        footerText = "";
        badgeText = "";
        labelText = "";

        iconName = "";
        tagText = "";
        summary = "";
        minRows = 1;
        maxRows = 1;
        enabled = false;
        innerPadding = 0;
        totalWidth = 0;
        reservedSpace = 0;
        padding = 0;

    }

    /**
     * Example on a phone, with card base width 150 px, base height 200 px, dynamic spacing 6 and
     * offset 8, where `getRowsPerScreen` returns 200: ratio 0.75, totalWidth 200, innerPadding 150
     * + 8 = 158, reservedSpace 12, padding 8.
     */
    public void applyLayout(ShelfLayoutInfo shelfLayoutInfo) {

        // Every dimension below comes in a tablet variant and a phone variant, and this flag picks
        // which one is used.
        boolean isTablet = DeviceUtil.isLargeScreen(context);

        float baseWidth = isTablet
                ? context.getResources().getDimensionPixelSize(R.dimen.home_shelf_card_width_base_tablet)
                : context.getResources().getDimensionPixelSize(R.dimen.home_shelf_card_width_base);
        float baseHeight = isTablet
                ? context.getResources().getDimensionPixelSize(R.dimen.home_shelf_card_height_base_tablet)
                : context.getResources().getDimensionPixelSize(R.dimen.home_shelf_card_height_base);
        // Both operands are floats, so the fraction is kept; with int operands, 150 / 200 would
        // give 0.
        float ratio = baseWidth / baseHeight;

        int dynamicSpacing = isTablet
                ? context.getResources().getDimensionPixelSize(R.dimen.home_shelf_dynamic_spacing_tablet)
                : context.getResources().getDimensionPixelSize(R.dimen.home_shelf_dynamic_spacing);
        int staticPadding = dynamicSpacing * 2;

        int offset = isTablet
                ? context.getResources().getDimensionPixelSize(R.dimen.home_shelf_padding_offset_tablet)
                : context.getResources().getDimensionPixelSize(R.dimen.home_shelf_padding_offset);

        // `getRowsPerScreen` divides the available width by the cell span, so totalWidth ends up
        // as the pixel width of a single cell.
        setTotalWidth(shelfLayoutInfo.getRowsPerScreen());
        // This reads totalWidth back through the getter, so it must run after the line above.
        setInnerPadding((int) (getTotalWidth() * ratio) + offset);
        setReservedSpace(staticPadding);
        setPadding(offset);
    }

    private String summary = "";


    public String getSummary() {
        return summary;
    }

    /**
     * Each call parses a new list from the saved JSON, so two calls return separate lists with
     * equal contents. Gson returns null if the saved string is null.
     */
    public List<ShelfItem> loadShelfItems() {
        String json = HomePreference.getInstance().getCustomize();
        return new Gson()
                .fromJson(json, new TypeToken<List<ShelfItem>>() {
                }.getType());

    }
    public String getDetailText() {
        return detailText;
    }

    public int getMinRows() {
        return minRows;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public String getKeyText() {
        return keyText;
    }

    public String getLockText() {
        return lockText;
    }

    public String getIconName() {
        return iconName;
    }

    public String getLabelText() {
        return labelText;
    }
    public String getTagText() {
        return tagText;
    }

    public String getBadgeText() {
        return badgeText;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getPrimaryTitle() {
        return primaryTitle;
    }

    public String getFooterText() {
        return footerText;
    }

    public int getInnerPadding() {
        return innerPadding;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public int getPadding() {
        return padding;
    }

    /**
     * The offset is added into innerPadding and subtracted again here, so it cancels out. With the
     * applyLayout example: 158 - 12 - 8 = 138, which equals (int)(200 * 0.75) - 12.
     */
    public int getUsableWidth() {
        return getInnerPadding() - getReservedSpace() - getPadding();
    }

    public int getReservedSpace() {
        return reservedSpace;
    }

    /**
     * With the applyLayout example: 200 - 12 = 188.
     */
    public int getRemainingWidth() {
        return getTotalWidth() - getReservedSpace();
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    private int minRows;
    private int maxRows;
    private int innerPadding;
    private int totalWidth;

    private int reservedSpace;

    private int padding;

    /**
     * Builds a ShelfItem from each resource entry and saves the list, overwriting any customised
     * list already stored.
     */
    public void loadDefaultItems() {

       String[] array= context.getResources().getStringArray(R.array.home_shelf_config_labels);
        List<ShelfItem> items = new ArrayList<>();
        for (String itemData : array) {
            // Only the first two fields are used, and any further commas are ignored. An entry
            // with no comma has no parts[1] and throws ArrayIndexOutOfBoundsException.
            String[] parts = itemData.split(",");
            ShelfItem item;
            // Only fixedLabelTwo and fixedLabelThree produce false for the third argument.
            // fixedLabelOne and every other label produce true.
            switch (parts[0]) {
                case fixedLabelTwo:
                case fixedLabelThree:
                    item = new ShelfItem(parts[0], parts[1], false);
                    break;
                case fixedLabelOne:
                    item = new ShelfItem(parts[0], parts[1], true);
                    break;
                default:
                    item = new ShelfItem(parts[0], parts[1], true);
                    break;
            }
            items.add(item);
        }
        saveShelfItems(items);
    }


    public boolean isEnabled() {
        return this.enabled;
    }


    public void setSummary(String summaryText) {
        this.summary = summaryText;
    }

    /*
     * Labels and state the home fragment hands over on each rebuild (BookshelfFragment
     * applyConfigStrings); no row reads them yet.
     */
    private String ownedTitle = "";
    private String downloadTitle = "";
    private String freeRankingTitle = "";
    private String freeNewTitle = "";
    private String freeCategoryTitle = "";
    private String moreLabel = "";
    private String editLabel = "";
    private String emptyLabel = "";
    private int shelfType;

    public void setOwnedTitle(String ownedTitle) {
        this.ownedTitle = ownedTitle;
    }

    public void setDownloadTitle(String downloadTitle) {
        this.downloadTitle = downloadTitle;
    }

    public void setFreeRankingTitle(String freeRankingTitle) {
        this.freeRankingTitle = freeRankingTitle;
    }

    public void setFreeNewTitle(String freeNewTitle) {
        this.freeNewTitle = freeNewTitle;
    }

    public void setFreeCategoryTitle(String freeCategoryTitle) {
        this.freeCategoryTitle = freeCategoryTitle;
    }

    public void setMoreLabel(String moreLabel) {
        this.moreLabel = moreLabel;
    }

    public void setEditLabel(String editLabel) {
        this.editLabel = editLabel;
    }

    public void setEmptyLabel(String emptyLabel) {
        this.emptyLabel = emptyLabel;
    }

    public void setShelfType(int shelfType) {
        this.shelfType = shelfType;
    }
}
