/*
 * Keeps a reading history of up to ten title and volume pairs with their read times, in one of two
 * preference files chosen at construction, plus a delete flag and an update flag stored beside
 * them. Each entry uses three string keys numbered by position from 1, with position 1 the most
 * recently added, and count tracks the number of entries. addWithTime moves an existing pair to
 * the front, or inserts a new pair at the front while shifting the others down and dropping the
 * tenth. getRecentlyReadBooks and getBookString read the numbered keys back in position order.
 * markDeleted wipes the file and raises the delete flag, which clearDeleteFlag lowers again.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.util.LogUtil2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 最近読んだ作品と巻数の履歴を管理するクラスです。
 * 
 */
public class RecentlyReadBooks {
    private final String listKey = "recentlyReadBooks";
    /**
     * Key prefixes for the three parts of an entry; the entry at position N is stored under
     * title_id_N, vol_no_N and read_time_N.
     */
    private final String titleIdKey = "title_id";
    private final String volNoKey = "vol_no";
    private final String readTimeKey = "read_time";
    /**
     * These two flags are single boolean keys in the same file as the entries, so they add one or
     * two to the key total that is divided by three.
     */
    private final String deleteFlgKey = "delete_flg";
    private final String updateFlgKey = "update_flg";

    /** 履歴を保存するプレファレンスの種類 */
    public enum PreferenceTarget {
        /** 通常の履歴 */
        LOCAL_PREFERENCE,
        /** 最終閲覧の履歴 */
        LAST_PREFERNCE
    }

    /** 現在件数 */
    private int count = 0;
    /** コンテキスト */
    private Context context = null;
    /** プレファレンスの対象 */
    private PrefFileType prefTarget;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public RecentlyReadBooks(Context context) {
        // Without a target, the normal history file RECENTLY_PREFERENCE is used.
        initialize(context, PreferenceTarget.LOCAL_PREFERENCE);
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param target 履歴の保存先
     */
    public RecentlyReadBooks(Context context, PreferenceTarget target) {
        initialize(context, target);
    }

    /**
     * 指定した作品IDと巻数と一致する履歴の順位（1～）を返します。
     * <p>
     * 該当が無い場合は 0 を返します。
     * 
     * @param titleId 作品ID
     * @param volNo 巻数
     * @return int 順位（1～）。該当作品無しの場合は0
     */
    private int indexOf(String titleId, String volNo) {
        // Walks the parsed list, which holds only complete entries in position order, and returns
        // the list index plus one; a match at index 2 gives 3, and the first match wins.
        int result = 0;

        ArrayList clab = getRecentlyReadBooks();
        for (int i = 0; i < getCount(); i++) {
            String[] ids = (String[]) clab.get(i);

            if (ids[0].equals(titleId) && ids[1].equals(volNo)) {
                result = i + 1;
                break;
            }
        }

        return result;
    }

    /**
     * リストに指定した作品IDと巻数の組み合わせがあるかどうかを返します。
     * 
     * @param titleId 作品ID
     * @param volNo 巻数
     * @return boolean true:指定組み合わせあり,false:指定組み合わせ無し
     */
    private boolean contains(String titleId, String volNo) {
        boolean contain = false;

        // Scans the whole list without stopping at a match, so the result is true if any entry has
        // both the same title ID and the same volume.
        ArrayList clab = getRecentlyReadBooks();
        Iterator it = clab.iterator();

        while (it.hasNext()) {
            String[] ids = (String[]) it.next();
            if (ids[0].equals(titleId) && ids[1].equals(volNo)) {
                contain = true;
            }
        }

        return contain;
    }

    /**
     * 保存先を決め、保存済みの項目数から履歴の件数を求めます。
     * 
     * @param context コンテキスト
     * @param target 履歴の保存先
     */
    private void initialize(Context context, PreferenceTarget target) {
        this.context = context;
        // Any target other than LAST_PREFERNCE, null included, selects the normal file.
        if (target == PreferenceTarget.LAST_PREFERNCE) {
            prefTarget = PrefFileType.RECENTLY_LAST_PREFERENCE;
        }
        else {
            prefTarget = PrefFileType.RECENTLY_PREFERENCE;
        }

        // 1件につき3項目。余りはフラグ分
        int rest = BLPreferenceManager.getInstance().getAll2(prefTarget).size() % 3;
        // Two entries plus the delete flag give 7 keys, remainder 1, so (7-1)/3 = 2; with both
        // flags there are 8 keys, remainder 2, and (8-1)/3 also rounds down to 2; an empty file
        // gives 0.
        if (rest == 0) {
            count = BLPreferenceManager.getInstance().getAll2(prefTarget).size() / 3;
        }
        else {
            count = (BLPreferenceManager.getInstance().getAll2(prefTarget).size() - 1) / 3;
        }
    }

    /**
     * 履歴が削除されたことを示す削除フラグを下げます。
     */
    public void clearDeleteFlag() {
        // Only the flag is lowered; the entries stay as they are.
        BLPreferenceManager.getInstance().putBoolean(deleteFlgKey, false, prefTarget);
        BLPreferenceManager.getInstance().commitPrefs(prefTarget);
    }

    /**
     * 履歴を初期化してデータが全て消されたことを示す削除フラグを立てます。
     * <p>
     * 履歴保持数をゼロにします。
     */
    public void markDeleted() {
        // Clearing removes every key in the file, entries and update flag included, before the
        // delete flag is written back as the only key.
        BLPreferenceManager.getInstance().clearPrefs(prefTarget);

        BLPreferenceManager.getInstance().putBoolean(deleteFlgKey, true, prefTarget);
        BLPreferenceManager.getInstance().commitPrefs(prefTarget);

        // count is reset here because it is held in memory and not recomputed from the file.
        count = 0;
    }

    /**
     * 履歴の保持数を返します。
     * 
     * @return int 作品IDと巻数の既読履歴数
     */
    public int getCount() {
        // count is set by initialize and then changed only by addWithTime and markDeleted; it is
        // not read from the file on each call.
        return count;
    }

    /**
     * 履歴が初期化されて削除されたことを確認します。
     * 
     * @return boolean true:履歴が削除された
     */
    public boolean isDeleted() {
        // Returns false when the flag has never been written, as in a fresh file.
        return BLPreferenceManager.getInstance().getBoolean(deleteFlgKey, false, prefTarget);
    }

    /**
     * 更新フラグを返します。
     * 
     * @return boolean true:更新あり
     */
    public boolean isUpdated() {
        return BLPreferenceManager.getInstance().getBoolean(updateFlgKey, false, prefTarget);
    }

    /**
     * 履歴を作品と巻数のみ結合して返します。
     * 
     * @return String 作品と巻数の既読履歴
     */
    public String getBookString() {
        // Pieces are appended with no separator, so entries (T1, 3) and (T2, 1) give T13T21; read
        // times are left out.
        StringBuilder sb = new StringBuilder();

        Map<String, ?> map = BLPreferenceManager.getInstance().getAll2(prefTarget);
        // The delete flag is taken out of the map so it is not part of the key count divided by
        // three below.
        map.remove(deleteFlgKey);

        for (int i = 1; i <= map.size() / 3; i++) {
            // An entry missing any of its three keys is logged and left out, and the loop moves on
            // to the next position.
            if (map.get(titleIdKey + "_" + i) == null || map.get(volNoKey + "_" + i) == null || map.get(readTimeKey + "_" + i) == null) {
                LogUtil2.logVerbose("RecentlyReadBooksPreference", "getRecentlyReadBookString() null");
            }
            else {
                sb.append(map.get(titleIdKey + "_" + i).toString());
                sb.append(map.get(volNoKey + "_" + i).toString());
            }
        }

        return sb.toString();
    }

    /**
     * 読了日時の新しい順に並び替えられた作品と巻数の既読履歴を返します。
     * 
     * @return ArrayList 既読履歴(作品ID・巻数・読了日時)
     */
    public ArrayList getRecentlyReadBooks() {
        ArrayList clab = new ArrayList();

        Map<String, ?> map = BLPreferenceManager.getInstance().getAll2(prefTarget);
        map.remove(deleteFlgKey);

        // Positions 1 to the key count divided by three are visited in order, so the list is
        // newest first; ten entries plus the update flag give 31 keys and positions 1 to 10.
        for (int i = 1; i <= map.size() / 3; i++) {
            if (map.get(titleIdKey + "_" + i) == null || map.get(volNoKey + "_" + i) == null || map.get(readTimeKey + "_" + i) == null) {
                LogUtil2.logVerbose("RecentlyReadBooksPreference", "getRecentlyReadBooks() null");
            }
            else {
                // Each element is a String array of title ID, volume and read time, in that order;
                // indexOf and contains compare indexes 0 and 1.
                clab.add(new String[] { map.get(titleIdKey + "_" + i).toString(), map.get(volNoKey + "_" + i).toString(),
                        map.get(readTimeKey + "_" + i).toString() });
            }
        }

        return clab;
    }

    /**
     * 更新フラグをセットします。
     * 
     * @param b true:更新あり
     */
    public void setUpdateFlag(boolean b) {
        // Written and committed at once; markDeleted removes this flag along with everything else.
        BLPreferenceManager.getInstance().putBoolean(updateFlgKey, b, prefTarget);
        BLPreferenceManager.getInstance().commitPrefs(prefTarget);
    }

    /**
     * 作品と巻数を履歴に追加します。
     * <p>
     * 追加済みの場合は読了日時のみを現在時刻にアップデートします。
     * 
     * @param titleId 作品ID
     * @param volNo 巻数
     */
    public void add(String titleId, String volNo) {
        // A null time makes addWithTime use the current time.
        addWithTime(titleId, volNo, null);
    }

    /**
     * 作品と巻数を履歴に追加します。
     * <p>
     * 先頭の履歴と一致する場合は読了日時のみをアップデートします。
     * 
     * @param titleId 作品ID
     * @param volNo 巻数
     * @param readTimeStr 読了日時(UNIX時間)。nullの場合は現在時刻
     */
    public void addWithTime(String titleId, String volNo, String readTimeStr) {
        // An empty title ID or volume is only logged, and nothing is stored.
        if (!"".equals(titleId) && !"".equals(volNo)) {
            String readTime = readTimeStr;
            if (readTime == null) {
                // Seconds since the epoch, kept as a decimal string like the other stored values.
                readTime = Long.toString(System.currentTimeMillis() / 1000L); // UNIX時間
            }

            // 追加済みの場合は一旦取り除いて詰める
            if (contains(titleId, volNo)) {
                int i = indexOf(titleId, volNo);

                // A pair already at position 1 only gets its read time refreshed before the method
                // returns, so order and count stay unchanged; a pair at any later position is
                // first removed so it can be put back at the front below.
                if (i > 1) {
                    BLPreferenceManager.getInstance().removePref(titleIdKey + "_" + i, prefTarget);
                    BLPreferenceManager.getInstance().removePref(volNoKey + "_" + i, prefTarget);
                    BLPreferenceManager.getInstance().removePref(readTimeKey + "_" + i, prefTarget);

                    count--;

                    // With count 4 and the pair at position 2, its keys are removed and count
                    // becomes 3. Position 2 then takes the values of position 3, and position 3
                    // takes those of position 4. Since 3 equals count, the duplicate keys at
                    // position 4 are removed, leaving positions 1 to 3 with no gap.
                    for (; i <= getCount(); i++) {
                        BLPreferenceManager.getInstance().putString(titleIdKey + "_" + i,
                                BLPreferenceManager.getInstance().getString(titleIdKey + "_" + (i + 1), (String) null, prefTarget), prefTarget);
                        BLPreferenceManager.getInstance().putString(volNoKey + "_" + i,
                                BLPreferenceManager.getInstance().getString(volNoKey + "_" + (i + 1), (String) null, prefTarget), prefTarget);
                        BLPreferenceManager.getInstance().putString(readTimeKey + "_" + i,
                                BLPreferenceManager.getInstance().getString(readTimeKey + "_" + (i + 1), (String) null, prefTarget), prefTarget);

                        if (i == getCount()) {
                            BLPreferenceManager.getInstance().removePref(titleIdKey + "_" + (i + 1), prefTarget);
                            BLPreferenceManager.getInstance().removePref(volNoKey + "_" + (i + 1), prefTarget);
                            BLPreferenceManager.getInstance().removePref(readTimeKey + "_" + (i + 1), prefTarget);
                        }
                    }

                    // Commits the removal before the entries are read again for the insert below.
                    BLPreferenceManager.getInstance().commitPrefs(prefTarget);
                }
                else {
                    BLPreferenceManager.getInstance().putString(readTimeKey + "_1", readTime, prefTarget);
                    BLPreferenceManager.getInstance().commitPrefs(prefTarget);

                    System.out.println("COUNT : " + count);

                    return;
                }
            }

            // count is reset from the entries that are actually readable, so the insert works on
            // the list as stored.
            int size = getRecentlyReadBooks().size();
            count = size;

            String[][] ray;

            // 最大10件。溢れる場合は最も古いものを捨てる
            if (size < 10) {
                // Under ten entries the array grows by one row. At ten entries it keeps ten rows
                // and size drops to 9, so position 10, the oldest, is not copied and gets
                // overwritten.
                ray = new String[size + 1][3];
            }
            else {
                ray = new String[size][3];
                size--;
            }

            // Row 0 holds the new entry and becomes position 1.
            ray[0][0] = titleId;
            ray[0][1] = volNo;
            ray[0][2] = readTime;

            // Old position i is copied into row i, so each old entry moves down one position when
            // written back; with 3 entries, positions 1 to 3 become 2 to 4.
            for (int i = 1; i <= size; i++) {
                ray[i][0] = BLPreferenceManager.getInstance().getString(titleIdKey + "_" + i, (String) null, prefTarget);
                ray[i][1] = BLPreferenceManager.getInstance().getString(volNoKey + "_" + i, (String) null, prefTarget);
                ray[i][2] = BLPreferenceManager.getInstance().getString(readTimeKey + "_" + i, (String) null, prefTarget);
            }

            // Row i is written to position i + 1, and everything is committed once afterwards.
            for (int i = 0; i < ray.length; i++) {
                BLPreferenceManager.getInstance().putString(titleIdKey + "_" + (i + 1), ray[i][0], prefTarget);
                BLPreferenceManager.getInstance().putString(volNoKey + "_" + (i + 1), ray[i][1], prefTarget);
                BLPreferenceManager.getInstance().putString(readTimeKey + "_" + (i + 1), ray[i][2], prefTarget);
            }

            BLPreferenceManager.getInstance().commitPrefs(prefTarget);
            // count now equals the number of rows written, at most 10.
            count = ray.length;
        }
        else {
            LogUtil2.logVerbose("RecentlyReadBooksPreference", "putRecentlyReadBook() null");
        }
    }

    /**
     * 履歴を消去します（markDeleted と同じ。削除フラグが次の同期で消去をサーバへ伝えます）。
     */
    public void clear() {
        // Clearing is the same as markDeleted, so the delete flag is raised as well.
        markDeleted();
    }
}
