/*
 * Binds search results on the bookshelf to row views of two kinds: thumbnail rows for entries
 * whose isRead() is false and compact title rows for the rest. getView reuses or inflates a row,
 * keeps the shelf fragment's pendingBooks in step with the items, and for thumbnail rows calls
 * bindItemView. bindItemView runs bindItem and clearLoading first. These set the shared fields
 * doneCount, showProgress and loading, and updateStatusViews and updateSelectMark then read them
 * to choose icon and badge visibility. Because these fields are shared per adapter rather than per
 * row, each bind must set them before the update methods read them. Clicks either toggle selection
 * in edit mode or go to the registered item click listener.
 */
package jp.telbevo.reader.shelf;

import app.exception.DatabaseException;

import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.ShelfEntry;

import app.shelf.BookShelfDao;
import app.shelf.DownloadManager;

import app.util.LogUtil2;
import app.util.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import jp.telbevo.reader.R;

import java.util.ArrayList;

import jp.telbevo.reader.shelf.thumbnail.ThumbnailBoundsListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;

public class SearchListViewAdapter
  extends ShelfItemAdapter
{
  /**
   * Inflater taken from the context in the constructor and used for both row layouts.
   */
  private LayoutInflater inflater2;
  private DisplayMode displayMode = DisplayMode.LIST_MODE_SHOW;
  /**
   * One flag per item as of construction, all false at first. It is not resized when the list
   * changes.
   */
  protected boolean[] checkedStates = null;
  protected ArrayList itemBuffer = new ArrayList();
  /**
   * Receives clicks outside edit mode. It stays null until setItemClickListener is called, and
   * while it is null those clicks are ignored.
   */
  private AdapterView.OnItemClickListener itemClickListener = null;
  /**
   * Position of the selected row, or -1 for none. getView resets it when the entry at that
   * position is not fully downloaded.
   */
  private int selectedPosition = -1;
  
  public SearchListViewAdapter(Context paramContext, ArrayList paramArrayList, AbstractShelfFragment paramAbstractShelfFragment, DisplayMode paramDisplayMode)
  {
    super(paramContext, 0, paramArrayList, paramAbstractShelfFragment);
    LogUtil2.logTagged("SearchListViewAdapter", "## start");
    this.context = paramContext;
    this.displayMode = paramDisplayMode;
    this.items = paramArrayList;
    this.inflater2 = ((LayoutInflater)paramContext.getSystemService("layout_inflater"));
    this.shelf = paramAbstractShelfFragment;
    // viewMode holds the same resource id that newThumbnailItemView uses to find selectBox, so the
    // click listener can find a row's checkbox through it.
    this.viewMode = 2131297117;
    this.holder = paramAbstractShelfFragment.getShelfHelper();
    this.checkedStates = new boolean[this.items.size()];
    int i = 0;
    while (i < this.items.size())
    {
      this.checkedStates[i] = false;
      i += 1;
    }
  }
  
  /**
   * Builds a compact title row. Every thumbnail-row field is nulled, so a holder from this layout
   * must never go through bindItemView. Click, long-click and long-clickable are switched off on
   * the row view itself.
   */
  private View newListItemView(ViewHolder paramViewHolder)
  {
    View localView = this.inflater2.inflate(2131493128, null);
    localView.setOnClickListener(null);
    localView.setOnLongClickListener(null);
    localView.setLongClickable(false);
    paramViewHolder.thumbnail = null;
    paramViewHolder.statusIcon = null;
    paramViewHolder.title = null;
    paramViewHolder.authors = null;
    paramViewHolder.infoText = null;
    paramViewHolder.selectBox = null;
    paramViewHolder.badge = null;
    paramViewHolder.countText = null;
    paramViewHolder.progressBar = null;
    paramViewHolder.progressContainer = null;
    paramViewHolder.dateText = null;
    paramViewHolder.selectMark = null;
    paramViewHolder.listTitle = ((TextView)localView.findViewById(2131296819));
    // Long keys stay on a single line and end in an ellipsis.
    paramViewHolder.listTitle.setSingleLine(true);
    paramViewHolder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
    return localView;
  }
  
  /**
   * Builds a thumbnail row and caches each child view in the holder. countTextWidth keeps the
   * layout's width so updateStatusViews can restore it when a row is reused.
   */
  private View newThumbnailItemView(ViewHolder paramViewHolder)
  {
    View localView = this.inflater2.inflate(2131493127, null);
    paramViewHolder.thumbnail = ((ThumbnailView)localView.findViewById(2131296438));
    paramViewHolder.statusIcon = ((ImageView)localView.findViewById(2131297249));
    paramViewHolder.title = ((TextView)localView.findViewById(2131296441));
    paramViewHolder.authors = ((TextView)localView.findViewById(2131296426));
    paramViewHolder.infoText = ((TextView)localView.findViewById(2131296435));
    paramViewHolder.selectBox = ((CheckBox)localView.findViewById(2131297117));
    paramViewHolder.badge = ((ImageView)localView.findViewById(2131296817));
    paramViewHolder.countText = ((TextView)localView.findViewById(2131296816));
    paramViewHolder.countTextWidth = paramViewHolder.countText.getLayoutParams().width;
    paramViewHolder.dateText = ((TextView)localView.findViewById(2131296815));
    paramViewHolder.progressBar = ((ProgressBar)localView.findViewById(2131296440));
    paramViewHolder.progressContainer = ((RelativeLayout)localView.findViewById(2131296427));
    paramViewHolder.selectMark = ((ImageView)localView.findViewById(2131297251));
    paramViewHolder.listTitle = null;
    return localView;
  }
  
  /**
   * Reads doneCount as set by bindItem. 3 and 1 show a status icon, with 1 hidden in edit mode. 4
   * shows the priority badge and count only outside edit mode and outside group display. Any other
   * value, such as 0 for a completed download, leaves the views as bindItemView reset them.
   */
  private void updateStatusViews(ViewHolder paramViewHolder, BookEntry paramBookEntry)
  {
    int k = this.doneCount;
    if (k == 3)
    {
      paramViewHolder.statusIcon.setBackgroundResource(2131231100);
      paramViewHolder.statusIcon.setVisibility(View.VISIBLE);
      return;
    }
    if (k == 1)
    {
      paramViewHolder.statusIcon.setBackgroundResource(2131231098);
      if (((AbstractBSMainFragment)this.shelf).isEditMode()) {
        paramViewHolder.statusIcon.setVisibility(View.INVISIBLE);
      } else {
        paramViewHolder.statusIcon.setVisibility(View.VISIBLE);
      }
      return;
    }
    if (k == 4) {
      if (((AbstractBSMainFragment)this.shelf).isEditMode())
      {
        paramViewHolder.statusIcon.setVisibility(View.INVISIBLE);
        paramViewHolder.countText.setVisibility(View.INVISIBLE);
        paramViewHolder.badge.setVisibility(View.INVISIBLE);
      }
      else
      {
        paramViewHolder.statusIcon.setVisibility(View.INVISIBLE);
        if (this.displayMode == DisplayMode.GROUP_MODE_SHOW)
        {
          paramViewHolder.countText.setVisibility(View.INVISIBLE);
          paramViewHolder.badge.setVisibility(View.INVISIBLE);
          return;
        }
        paramViewHolder.countText.setVisibility(View.VISIBLE);
        paramViewHolder.badge.setVisibility(View.VISIBLE);
        paramViewHolder.selectMark.setVisibility(View.INVISIBLE);
        String str = String.valueOf(paramBookEntry.getPriority());
        // Example: a priority of 42 keeps the inflated width, while 1234 (four characters) takes
        // the dimension resource.
        int i = paramViewHolder.countTextWidth;
        // Priorities longer than three digits (1000 and up) switch to a wider fixed width. Shorter
        // ones get the width from the inflated layout.
        if (str.length() > 3) {
          i = getContext().getResources().getDimensionPixelSize(2131165286);
        }
        paramViewHolder.countText.getLayoutParams().width = i;
        paramViewHolder.countText.setTextColor(getContext().getResources().getColor(2131099708));
        paramViewHolder.countText.setText(str);
      }
    }
  }
  
  /**
   * The mark shows only outside edit mode and while loading is true, which clearLoading sets for
   * the current entry.
   */
  private void updateSelectMark(ViewHolder paramViewHolder)
  {
    if (((AbstractBSMainFragment)this.shelf).isEditMode())
    {
      paramViewHolder.selectMark.setVisibility(View.INVISIBLE);
      return;
    }
    if (this.loading)
    {
      paramViewHolder.selectMark.setVisibility(View.VISIBLE);
      return;
    }
    paramViewHolder.selectMark.setVisibility(View.INVISIBLE);
  }
  
  /**
   * Binds one thumbnail row. If the shelf service reports a different state for this key and that
   * state is downloading, the entry takes it. A DatabaseException is only logged and binding goes
   * on with the entry's own state. Every indicator is then hidden before the update methods decide
   * what to show, so a reused row carries nothing over from its previous entry.
   */
  private void bindItemView(ShelfEntry paramShelfEntry, ViewHolder paramViewHolder, String paramString)
  {
    try
    {
      DownloadEntry.DownloadStatus localDownloadStatus = this.shelf.shelfService.getTitleVolume(paramString).getDownloadState();
      if ((paramShelfEntry.getDownloadState() != localDownloadStatus) && (localDownloadStatus == DownloadEntry.DownloadStatus.STATUS_DOWNLOADING)) {
        paramShelfEntry.setDownloadState(localDownloadStatus);
      }
    }
    catch (DatabaseException localDatabaseException)
    {
      LogUtil2.logException(localDatabaseException);
    }
    bindItem(paramShelfEntry);
    clearLoading(paramShelfEntry);
    paramViewHolder.statusIcon.setVisibility(View.INVISIBLE);
    paramViewHolder.selectBox.setChecked(false);
    paramViewHolder.countText.setVisibility(View.INVISIBLE);
    paramViewHolder.badge.setVisibility(View.INVISIBLE);
    paramViewHolder.selectMark.setVisibility(View.INVISIBLE);
    // Checkbox state is restored from the key after the forced unchecked state above.
    updateCheckBox(paramViewHolder.selectBox, paramString);
    if (paramShelfEntry != null)
    {
      updateProgress(paramViewHolder.progressBar, paramShelfEntry);
      // While the download manager is active, an entry that is neither queued nor downloadable
      // gets a visible container (0) when its contents are available. In every other case the
      // container copies the progress bar's visibility.
      if (DownloadManager.getInstance().isActive())
      {
        if (DownloadManager.getInstance().isQueued(paramString)) {
          paramViewHolder.progressContainer.setVisibility(paramViewHolder.progressBar.getVisibility());
        } else if (paramShelfEntry.isDownloadable(false)) {
          paramViewHolder.progressContainer.setVisibility(paramViewHolder.progressBar.getVisibility());
        } else {
          paramViewHolder.progressContainer.setVisibility(this.shelf.isContentsAvailable(paramString) ? 0 : paramViewHolder.progressBar.getVisibility());
        }
      }
      else {
        paramViewHolder.progressContainer.setVisibility(paramViewHolder.progressBar.getVisibility());
      }
      paramViewHolder.thumbnail.setOnNotifyImageUpdateListener(createThumbnailListener(paramViewHolder));
      ThumbnailLoader.getInstance().load(paramViewHolder.thumbnail, paramShelfEntry.getThumbnailUrl(), false);
      paramViewHolder.thumbnail.setBorderSizeDp(1, 1);
      updateSelectMark(paramViewHolder);
      updateStatusViews(paramViewHolder, paramShelfEntry);
      // In list display a downloadable entry shows its series title instead of its own title. The
      // authors line is the same in both branches.
      if (this.displayMode == DisplayMode.LIST_MODE_SHOW)
      {
        if (paramShelfEntry.isDownloadable(false)) {
          paramViewHolder.title.setText(paramShelfEntry.getSeriesTitle());
        } else {
          paramViewHolder.title.setText(paramShelfEntry.getTitle());
        }
        paramViewHolder.authors.setText(StringUtils.replace(paramShelfEntry.getAuthors(), "\\|", " / "));
      }
      else
      {
        paramViewHolder.title.setText(paramShelfEntry.getTitle());
        paramViewHolder.authors.setText(StringUtils.replace(paramShelfEntry.getAuthors(), "\\|", " / "));
      }
      paramViewHolder.infoText.setVisibility(View.VISIBLE);
      paramViewHolder.infoText.setText(this.context.getString(2131886165, paramShelfEntry.getDisplayVolume()));
      AbstractShelfFragment localAbstractShelfFragment = this.shelf;
      // Sizes replace dates only when the shelf is a main fragment sorted by download size. Any
      // other fragment type shows dates.
      boolean bool = ((localAbstractShelfFragment instanceof AbstractBSMainFragment)) && (((AbstractBSMainFragment)localAbstractShelfFragment).getSortOrder() == BookShelfDao.SortOrder.ORDER_BY_DL_SIZE);
      bindSizeOrDate(paramViewHolder.dateText, paramShelfEntry, bool);
    }
  }

  /** Shows the file size when sorted by size, else the entry's date. */
  private void bindSizeOrDate(TextView paramTextView, ShelfEntry paramShelfEntry, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      ShelfUtil.bindFileSizeText(paramTextView, paramShelfEntry, true);
      return;
    }
    paramTextView.setVisibility(View.VISIBLE);
    paramTextView.setText(this.context.getString(R.string.shelf_item_date, paramShelfEntry.getDisplayDate()));
  }
  
  /**
   * Sets the shared fields for one entry. In edit mode it returns at once, so doneCount and
   * showProgress keep the values getView reset them to. A downloadable entry in list display gives
   * 4 without progress. Otherwise progress shows, and doneCount becomes 3 when the enabled flag is
   * null or "0", 0 when the download is complete, and 1 otherwise.
   */
  @Override
  protected void bindItem(BookEntry paramBookEntry)
  {
    if (this.shelf.isEditMode()) {
      return;
    }
    DownloadEntry.DownloadStatus localDownloadStatus = paramBookEntry.getDownloadState();
    if ((this.displayMode == DisplayMode.LIST_MODE_SHOW) && (paramBookEntry.isDownloadable(false)))
    {
      this.showProgress = false;
      this.doneCount = 4;
      return;
    }
    this.showProgress = true;
    if ((paramBookEntry.getEnabledFlag() == null) || (paramBookEntry.getEnabledFlag().equals("0")))
    {
      this.doneCount = 3;
      return;
    }
    if (localDownloadStatus == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE)
    {
      this.doneCount = 0;
      return;
    }
    this.doneCount = 1;
  }
  
  /**
   * loading is true only for a non-null, non-empty icon URL. Despite the method's name, it decides
   * whether updateSelectMark shows the mark.
   */
  @Override
  protected void clearLoading(BookEntry paramBookEntry)
  {
    String str = paramBookEntry.getIconUrl();
    this.loading = ((str != null) && (!str.equals("")));
  }
  
  /**
   * The key and position are captured when the row is bound, so a reused row gets a fresh listener
   * on every getView.
   */
  protected View.OnClickListener createClickListener(final String paramString, final int paramInt)
  {
    return new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        AbstractBSMainFragment localAbstractBSMainFragment = (AbstractBSMainFragment)SearchListViewAdapter.this.shelf;
        if (localAbstractBSMainFragment.isEditMode())
        {
          // In edit mode a click flips the row's checkbox and adds or removes the key in the
          // fragment's selection, keeping the two in agreement.
          CheckBox localCheckBox = (CheckBox)paramAnonymousView.findViewById(SearchListViewAdapter.this.viewMode);
          if (localCheckBox.isChecked())
          {
            localCheckBox.setChecked(false);
            localAbstractBSMainFragment.removeSelected(paramString);
          }
          else
          {
            localCheckBox.setChecked(true);
            localAbstractBSMainFragment.addSelected(paramString);
          }
        }
        else if (SearchListViewAdapter.this.itemClickListener != null)
        {
          // Locks the item list while the load state is read and the click is dispatched. The
          // click is forwarded only while the results are not loading.
          synchronized (SearchListViewAdapter.this.items)
          {
            // A shelf that is not a main fragment keeps MODE_NONE, which differs from
            // STATE_LOADING, so the click goes through.
            int i = AbstractBSMainFragment.MODE_NONE;
            if ((SearchListViewAdapter.this.shelf instanceof AbstractBSMainFragment)) {
              i = ((AbstractBSMainFragment)SearchListViewAdapter.this.shelf).getLoadState();
            }
            if (i != AbstractBSMainFragment.STATE_LOADING) {
              SearchListViewAdapter.this.itemClickListener.onItemClick(null, paramAnonymousView, paramInt, 0L);
            }
          }
        }
      }
    };
  }
  
  /**
   * Keeps the progress overlay aligned with the thumbnail's drawn bounds each time they change.
   */
  protected ThumbnailBoundsListener createThumbnailListener(final ViewHolder paramViewHolder)
  {
    return new ThumbnailBoundsListener()
    {
      @Override
      public void onBoundsChanged(View paramAnonymousView, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3, int paramAnonymousInt4)
      {
        RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams)paramViewHolder.progressBar.getLayoutParams();
        // The four ints are used as left, top, right and bottom edges. Example: edges 10, 20, 110
        // and 220 with a bar height of 8 give topMargin (220-20)/2+20-4 = 116, leftMargin 10 and
        // width 100, which centres the bar vertically.
        localLayoutParams1.topMargin = ((paramAnonymousInt4 - paramAnonymousInt2) / 2 + paramAnonymousInt2 - localLayoutParams1.height / 2);
        localLayoutParams1.leftMargin = paramAnonymousInt1;
        localLayoutParams1.width = (paramAnonymousInt3 - paramAnonymousInt1);
        paramViewHolder.progressBar.setLayoutParams(localLayoutParams1);
        RelativeLayout.LayoutParams localLayoutParams2 = (RelativeLayout.LayoutParams)paramViewHolder.progressContainer.getLayoutParams();
        // With the same example the container spans top 20, left 10, width 100 and height 200,
        // covering the thumbnail.
        localLayoutParams2.topMargin = paramAnonymousInt2;
        localLayoutParams2.leftMargin = paramAnonymousInt1;
        localLayoutParams2.width = localLayoutParams1.width;
        localLayoutParams2.height = (paramAnonymousInt4 - paramAnonymousInt2);
        paramViewHolder.progressContainer.setLayoutParams(localLayoutParams2);
      }
    };
  }
  
  public int getCount()
  {
    return this.items.size();
  }
  
  /**
   * Type 0 is the thumbnail row and type 1 is the title row. Positions past the end give 0, which
   * is why the divider check in getView can safely ask for position + 1 on the last row.
   */
  public int getItemViewType(int paramInt)
  {
    if ((this.items != null) && (paramInt < this.items.size())) {
      return this.items.get(paramInt).isRead() ? 1 : 0;
    }
    return 0;
  }
  
  /**
   * Resetting doneCount and showProgress first matters because bindItem may return early in edit
   * mode and would otherwise leave the previous row's values.
   */
  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    LogUtil2.logTagged("SearchListViewAdapter", "## idx: " + paramInt + " view: " + paramView);
    this.doneCount = 0;
    this.showProgress = false;
    ShelfEntry localShelfEntry = null;
    ViewHolder localViewHolder;
    View localView;
    if (paramView == null)
    {
      localViewHolder = new ViewHolder();
      // A new row gets the layout for its view type. The framework only passes back views of the
      // same type, so a recycled tag holder always matches the layout.
      if (getItemViewType(paramInt) == 0)
      {
        localView = newThumbnailItemView(localViewHolder);
        localView.setOnTouchListener(null);
        localView.setBackgroundResource(2131099787);
      }
      else
      {
        localView = newListItemView(localViewHolder);
      }
      localView.setTag(localViewHolder);
    }
    else
    {
      localViewHolder = (ViewHolder)paramView.getTag();
      localView = paramView;
    }
    String str1 = "";
    String str2;
    // Out-of-range positions leave the entry null and the key empty. A null key is also turned
    // into an empty string.
    if ((this.items != null) && (this.items.size() > 0) && (this.items.size() > paramInt))
    {
      localShelfEntry = (ShelfEntry)this.items.get(paramInt);
      str2 = localShelfEntry.getKey();
      // Only thumbnail entries get a shelf name, resolved from their shelf order.
      if (!localShelfEntry.isRead()) {
        localShelfEntry.setShelfName(ShelfInfo.getInstance().getShelfName(localShelfEntry.getShelfOrder()));
      }
    }
    else
    {
      str2 = "";
    }
    if (str2 != null) {
      str1 = str2;
    }
    if ((this.items != null) && (paramInt < this.items.size()))
    {
      LogUtil2.logTagged("SearchListViewAdapter", "## display image total: " + this.items.size());
      // pendingBooks is replaced with all items whenever the two sizes differ. Lists of equal size
      // are assumed to match and are not copied.
      if (this.items.size() != this.shelf.pendingBooks.size())
      {
        this.shelf.pendingBooks.clear();
        this.shelf.pendingBooks.addAll(this.items);
      }
      if (getItemViewType(paramInt) == 0)
      {
        bindItemView(localShelfEntry, localViewHolder, str1);
        localView.setOnClickListener(createClickListener(str1, paramInt));
        if ((this.selectedPosition == paramInt) && (localShelfEntry.getDownloadState() != DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE)) {
          this.selectedPosition = -1;
        }
        View localDivider = localView.findViewById(2131296814);
        if (localDivider != null)
        {
          // The divider is hidden above a following title row and shown otherwise, including after
          // the last row.
          if (getItemViewType(paramInt + 1) == 1) {
            localDivider.setVisibility(View.INVISIBLE);
          } else {
            localDivider.setVisibility(View.VISIBLE);
          }
        }
      }
      else
      {
        // Title rows show only the entry key.
        localViewHolder.listTitle.setText(str1);
      }
    }
    return localView;
  }
  
  public int getViewTypeCount()
  {
    // Must equal the number of distinct values getItemViewType returns: 0 and 1.
    return 2;
  }
  
  public boolean isEnabled(int paramInt)
  {
    // An empty or null list disables every position before the superclass is asked.
    if ((this.items == null) || (this.items.size() <= 0)) {
      return false;
    }
    return super.isEnabled(paramInt);
  }
  
  public void setItemClickListener(AdapterView.OnItemClickListener paramOnItemClickListener)
  {
    this.itemClickListener = paramOnItemClickListener;
  }
  
  public static enum DisplayMode
  {
    LIST_MODE_SHOW,  GROUP_MODE_SHOW;
    
    private DisplayMode() {}
  }
  
  static class ViewHolder
  {
    ImageView badge;
    ImageView statusIcon;
    TextView authors;
    TextView countText;
    int countTextWidth;
    CheckBox selectBox;
    TextView dateText;
    TextView infoText;
    TextView listTitle;
    ProgressBar progressBar;
    RelativeLayout progressContainer;
    ImageView selectMark;
    ThumbnailView thumbnail;
    TextView title;
  }
}
