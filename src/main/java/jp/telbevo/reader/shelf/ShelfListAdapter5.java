/*
 * Renders recommended books as list rows. getView inflates itemLayoutRes for view type 0 and
 * caches the child views in a ViewHolder stored as the view's tag. It then binds the BookEntry at
 * the position: thumbnail, badge, title, subtitle, download progress and listeners. Badge state
 * passes through the adapter-wide fields doneCount, pendingCount and showProgress. getView resets
 * them for each row, bindItem sets doneCount from the entry's enabled flag and download state, and
 * bindBadges turns doneCount into a badge. Rows are disabled while the list is empty.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.shelf.DownloadManager;
import app.util.StringUtils;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;

public class ShelfListAdapter5 extends BookListAdapter{

    public ShelfListAdapter5(Context context, int resource, ArrayList objects, AbstractShelfFragment fragment) {
        super(context, resource, objects, fragment);
    }

    private View createItemView(ViewHolder viewHolder) {
        // Inflates with a null parent, and stores the child views in the holder so recycled rows
        // skip findViewById.
        View convertView = inflater.inflate(itemLayoutRes, null);
        viewHolder.thumbnail = (ThumbnailView)convertView.findViewById(R.id.thumbnail_image_view);
        viewHolder.statusBadge = (ImageView)convertView.findViewById(R.id.status_badge_image_view);
        viewHolder.titleText = (TextView)convertView.findViewById(R.id.title_text_view);
        viewHolder.subtitleText = (TextView)convertView.findViewById(R.id.contents_key_text_view);
        viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
        viewHolder.contentLayout = (RelativeLayout)convertView.findViewById(R.id.contents_layout);

        return convertView;
    }

    private void bindBadges(ViewHolder viewHolder, BookEntry content) {
        // Maps doneCount to a badge. Values 3, 2 and 1 each show a different badge image, and 2
        // also dims the thumbnail.
        if (doneCount == 3) {
            viewHolder.statusBadge.setBackgroundResource(2131231100);
            viewHolder.statusBadge.setVisibility(View.VISIBLE);
        } else if (doneCount == 2) {
            viewHolder.statusBadge.setBackgroundResource(2131231101);
            viewHolder.statusBadge.setVisibility(View.VISIBLE);
            // An alpha of 153 out of 255 shows the thumbnail at 60% opacity; getView resets it to
            // 255 before binding each row.
            viewHolder.thumbnail.setImageAlpha(153);
        } else if (doneCount == 1) {
            viewHolder.statusBadge.setBackgroundResource(2131231098);
            viewHolder.statusBadge.setVisibility(View.VISIBLE);
        } else if (doneCount == 4) {
            viewHolder.statusBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;
        // These fields are shared by the whole adapter, so they are reset before each row is
        // bound.
        doneCount = 0;
        pendingCount = 0;
        showProgress = false;
        String titleKey = ""; //$NON-NLS-1$
        BookEntry content = null;
        
        if (v == null) {
            viewHolder = new ViewHolder();
            // Only view type 0 gets an inflated item view.
            if (getItemViewType(position) == 0) {
                v = createItemView(viewHolder);
                v.setOnTouchListener(null);
                v.setBackgroundResource(2131099787);
            }

            v.setTag(viewHolder);
        } else {
            // A recycled view already carries its holder as its tag.
            viewHolder = (ViewHolder) v.getTag();
        }
        if (items != null) {
            // Past the end of the list, content stays null and titleKey stays "", so nothing is
            // bound below.
            if (items.size() > 0 && items.size() > position) {
                content = (BookEntry) items.get(position);
                titleKey = content.getTitleKey();
            }
        }
        // A null title key becomes "", so the download-manager and shelf lookups below never
        // receive null.
        if(titleKey == null) {
            titleKey = ""; //$NON-NLS-1$
        }
        if (items != null && position < items.size()) {
            onItemUpdated(content);
            // Recycled rows may still carry the dimmed alpha, colour filter, hidden thumbnail or
            // visible badge from a previous row, so these are reset first.
            viewHolder.thumbnail.setImageAlpha(255);
            viewHolder.thumbnail.setColorFilter(null);
            viewHolder.thumbnail.setVisibility(View.VISIBLE);
            viewHolder.statusBadge.setVisibility(View.INVISIBLE);

            if (content != null) {
                updateProgress(viewHolder.progressBar, content);
                // The content layout normally matches the progress bar's visibility. The exception
                // is while the download manager is waiting on a different title: then it is
                // VISIBLE if shelf.isContentsAvailable(titleKey) is true.
                if (DownloadManager.getInstance().isWaiting()) {
                    if(DownloadManager.getInstance().isWaitingId(titleKey)){
                        viewHolder.contentLayout.setVisibility(viewHolder.progressBar.getVisibility());
                    }else{
                        int needUpdate = shelf.isContentsAvailable(titleKey)?View.VISIBLE:viewHolder.progressBar.getVisibility();
                        viewHolder.contentLayout.setVisibility(needUpdate);
                    }
                } else {
                    viewHolder.contentLayout.setVisibility(viewHolder.progressBar.getVisibility());
                }
                // The update listener is attached before load is called, so the holder is notified
                // of the image that load brings.
                viewHolder.thumbnail.setOnNotifyImageUpdateListener(createThumbnailListener(viewHolder));
                ThumbnailLoader.getInstance().load(viewHolder.thumbnail, content.getSourceId(), false);
                viewHolder.thumbnail.setBorderSizeDp(1, 1);
                bindBadges(viewHolder, content);
                viewHolder.titleText.setText(content.getSampleKey());
                // The escaped pattern matches a literal "|" rather than regex alternation, so
                // contents-key separators are replaced with " / ".
                viewHolder.subtitleText.setText(StringUtils.replaceRegex(content.getContentsKey(), "\\|", " / "));

                // The old touch listener is cleared before a fresh one from createTouchListener is
                // attached.
                v.setOnTouchListener(null);
                v.setOnTouchListener(createTouchListener());

                v.setOnClickListener(createClickListener(titleKey, position));

                // The row for the activity's current contents keeps its text but hides its
                // thumbnail.
                if(shelf.activity.isCurrentContents(content)) {
                    viewHolder.thumbnail.setVisibility(View.INVISIBLE);
                    viewHolder.thumbnail.setColorFilter(null);
                }
            }
        }

        return v;
    }
    
	@Override
	protected void bindItem(BookEntry content) {
		showProgress = true;
		pendingCount = 0;
		DownloadEntry.DownloadStatus downloadStatus = content.getDownloadState();
		boolean isDeleted = false;				
		showProgress = true;
			if (content.getEnabledFlag() == null || content.getEnabledFlag().equals("0")) {
				isDeleted = true;
			}
		
		if (isDeleted) {
			doneCount = 3;
		} else if (downloadStatus == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
			doneCount = 0;
		} else {
			doneCount = 1;
		}
	}

	@Override
    public boolean isEnabled(int position) {
		// An empty or null list disables every position; otherwise the decision is left to the
		// base class.
		return (items != null && items.size() > 0) ? super.isEnabled(position):false;
    }
}
