/*
 * Adapts a list of ShelfEntry objects into rows of two kinds: thumbnail rows with a cover, title,
 * authors and volume text, and single-line rows that show only an ellipsized title.
 * getItemViewType picks the kind from each entry's isSingleLine flag. getView inflates the
 * matching layout once, caches its child views in a ShelfItemHolder stored as the view's tag, and
 * fills those fields on every call. Tapping a thumbnail row sends message 1002 to the handler
 * given at construction, with the title id, volume number and title as its object.
 */
package app.bookmark;

import app.model.ShelfEntry;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.LogUtil2;
import app.util.StringUtils;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailBoundsListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;

/**
 * 本棚画面で使用するアダプタ。
 */
public class BookmarkShelfAdapter extends BaseAdapter {

	/**
	 * The list is untyped, and getItemViewType and getView cast each element to ShelfEntry, so
	 * every element must be a ShelfEntry.
	 */
	private ArrayList items;// 本のリスト
	protected LayoutInflater inflater;// レイアウト制御
	private Activity activity;
	/**
	 * Receives the click messages built in createClickListener when a thumbnail row is tapped.
	 */
	private Handler handler;

	/**
	 * アダプタのコンストラクタ。
	 *
	 * @param act
	 *            呼び出し主のアクティビティ
	 * @param list
	 *            本を表すShelfEntryのリスト
	 * @param aHandler
	 *            表やボタンのイベントを処理するためのハンドラ
	 */
	public BookmarkShelfAdapter(Activity act,
											ArrayList list, Handler aHandler) {
		activity = act;
		items = list;
		handler = aHandler;
		// The inflater is looked up once here and reused by both row builders.
		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * リストの1アイテムのViewを構成するために使用するクラス。
	 */
	static class ShelfItemHolder {
		// サムネイル画像
		ThumbnailView thumbnail;
		// 表題
		TextView title;
		// 著者名
		TextView author;
		// 巻数
		TextView volumeInfo;
		// 表題(シンプル表示)
		TextView singleLineTitle;
	}

	/**
	 * 単一行表示のリスト一段分のViewを作成する。
	 *
	 * @param holder
	 *            Viewの各種パーツを定義しているホルダ
	 * @return 構成されたView
	 */
	private View createSingleLineView(ShelfItemHolder holder) {
		View v = inflater.inflate(R.layout.shelf_single_line_item, null);
		// Clearing the click and long-click listeners and disabling long-click leaves single-line
		// rows with no tap handling.
		v.setOnClickListener(null);
		v.setOnLongClickListener(null);
		v.setLongClickable(false);
		// Fields that this layout lacks are nulled, so a holder never carries views from the other
		// layout.
		holder.thumbnail = null;
		holder.title = null;
		holder.author = null;
		holder.volumeInfo = null;
		holder.singleLineTitle = v
				.findViewById(R.id.singleline_shelf_item_title);
		// One line with an end ellipsis makes a title too long for the row end in an ellipsis
		// instead of wrapping onto more lines.
		holder.singleLineTitle.setSingleLine(true);
		holder.singleLineTitle.setEllipsize(TextUtils.TruncateAt.END);
		return v;
	}

	/**
	 * サムネイル付きのリスト一段分のViewを作成する。
	 *
	 * @param holder
	 *            Viewの各種パーツを定義しているホルダ
	 * @return 構成されたView
	 */
	private View createThumbnailView(ShelfItemHolder holder) {
		// Only the thumbnail layout fills the four rich fields, and singleLineTitle is nulled so
		// it never points into this layout.
		View v = inflater.inflate(R.layout.bm_shelf_item, null);
		holder.thumbnail = v
				.findViewById(R.id.shelf_grid_item_thumbnail);
		holder.title = v.findViewById(R.id.shelf_grid_item_title);
		holder.author = v
				.findViewById(R.id.shelf_grid_item_author);
		holder.volumeInfo = v
				.findViewById(R.id.shelf_grid_item_volume_no);
		holder.singleLineTitle = null;
		return v;
	}

	/**
	 * 本クリック時のリスナを生成。
	 *
	 * @param title_id
	 *            タイトルID
	 * @param volNo
	 *            巻数
	 * @param title
	 *            表題
	 * @param aPositon
	 *            表示位置
	 * @return リスナ
	 */
	protected View.OnClickListener createClickListener(final String title_id,
													   final String volNo, final String title, final int aPositon) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil2.logTagged("BookmarkShelfViewAdapter",
						"##### [しおり本棚] ##### onClick title_id: " + title_id
								+ ", VolNo = " + volNo);
				// The receiver of message 1002 gets this array as obj, in the order title id,
				// volume number, title.
				String[] info = { title_id, volNo, title };
				handler.sendMessage(handler.obtainMessage(1002, info));
			}
		};
	}

	/**
	 * 表紙画像の描画後に呼ばれるリスナを作成。
	 *
	 * @param holder
	 *            表示パーツホルダ
	 * @return 作成されたリスナ
	 */
	protected ThumbnailBoundsListener createThumbnailListener(
			final ShelfItemHolder holder) {
		// The bounds callback is empty, so changes to the thumbnail's bounds trigger no work.
		return new ThumbnailBoundsListener() {

			@Override
			public void onBoundsChanged(View view, int left, int top,
					int right, int bottom) {

			}
		};
	}

	/**
	 * 表示する本の数を返す。
	 *
	 * @return リスト中の本の数
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/** リスト中のオブジェクトを返す。 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/** リストのIDを返す。ここではリスト上の位置をIDとしている。 */
	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an item's id changes if the list is reordered.
		return position;
	}

	/**
	 * 指定した位置のアイテムタイプを返す。0: サムネイル付き表示、1: 単一行表示。
	 */
	@Override
	public int getItemViewType(int position) {
		// A null list or an out-of-range position falls back to type 0, the thumbnail layout; with
		// 3 items, position 3 yields 0.
		if (items == null || position >= items.size())
			return 0;
		// Type 1 selects the single-line layout, and both values stay below the 2 returned by
		// getViewTypeCount, as view recycling requires.
		return ((ShelfEntry) items.get(position)).isSingleLine() ? 1 : 0;
	}

	/**
	 * リスト一段分の表示要素を作成、必要なデータを取得しセットする。
	 *
	 * @param position
	 *            リスト中の位置
	 * @param view
	 *            当該位置におけるViewオブジェクト
	 * @param parent
	 *            親のViewGroup
	 * @return リスト一段分をレンダリングしたView
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ShelfItemHolder holder;
		// A recycled view comes from the same view type, so its tagged holder already matches this
		// position's layout.
		if (view == null) {// 最初の呼び出し時
			holder = new ShelfItemHolder();
			if (getItemViewType(position) == 0) {
				view = createThumbnailView(holder);
				view.setOnTouchListener(null);
				// Only thumbnail rows lose any touch listener and get the bookmark background.
				view.setBackgroundResource(R.drawable.bookmark_back);
			} else {
				view = createSingleLineView(holder);
			}
			view.setTag(holder);
		} else
			holder = (ShelfItemHolder) view.getTag();

		// 表示を構成するデータがnullならば中断して帰る
		if (items == null)
			return view;

		// 処理中の本を取り出す
		final ShelfEntry entry = (ShelfEntry) items.get(position);
		// A null single-line title is replaced by an empty string before it is displayed.
		String bookTitle = ((ShelfEntry) items.get(position))
				.getSingleLineTitle();
		if (bookTitle == null) {
			bookTitle = "";
		}
		if (position < items.size()) {

			// The type is checked again so that data is written only into the fields that this
			// holder's layout filled.
			if (getItemViewType(position) == 0) {
				// 各ビューにデータを設定する

				// クリックリスナを設定
				view.setOnClickListener(createClickListener(
						entry.getTitleId(), entry.getVolNo(),
						entry.getTitle(), position));

				// サムネイルを設定
				holder.thumbnail
						.setOnNotifyImageUpdateListener(createThumbnailListener(holder));
				// The bounds listener is attached before the load starts, and the loader fills the
				// holder's ThumbnailView from the entry's URL.
				ThumbnailLoader.getInstance().load(holder.thumbnail,
						entry.getThumbnailUrl(), false);

				holder.title.setText(entry.getTitle());
				// The pipe is escaped because a bare | means alternation in a regex; an authors
				// string "A|B" displays as "A / B".
				holder.author.setText(StringUtils.replaceRegex(
						entry.getAuthors(), "\\|", " / "));
				// The volume number is filled into the volume format string resource.
				holder.volumeInfo.setText(activity.getString(
						R.string.shelf_item_volume_format_string,
						entry.getVolNo()));
			} else {
				holder.singleLineTitle.setText(bookTitle);
			}
		}
		return view;
	}

	/**
	 * アイテムタイプの数を返す。
	 *
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// Must match the two values that getItemViewType returns, 0 and 1.
		return 2;
	}

}
