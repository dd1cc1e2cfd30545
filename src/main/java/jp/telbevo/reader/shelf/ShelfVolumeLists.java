/*
 * Two static loaders return the volume list for a series title, one from the local database
 * through BookShelfDao and one from the server. Each can append a "lead" placeholder that carries
 * a volume count string, which defaults to "001". On any exception they log and return null, so
 * callers must treat null as failure.
 */
package jp.telbevo.reader.shelf;

import app.model.DownloadEntry;
import app.model.ItemDetails;
import app.model.ShelfContent;
import app.shelf.BookShelfDao;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import app.util.LogUtil2;
import app.util.StringUtils;

import java.util.ArrayList;

public abstract class ShelfVolumeLists {
    /**
     * DBからグループシリーズのデータを取得する
     *
     * @return 成功時ArrayList/失敗時null
     */
    public static ArrayList loadTitleVolumeSmallList(String titleId, boolean isArriveOff, int sortIndex, int page, ArrayList dlList, ArrayList itemDetailsList, int sex, boolean islead) {
        // Any exception, including a null list from the DAO, is logged and
        // turned into a null return.
        try {
            ArrayList volumeInfoList = BookShelfDao.getInstance().getGroupTitleInfoList(titleId, isArriveOff, sortIndex, page, dlList, itemDetailsList, sex);

            if(islead) {
                // 先頭の仮データを追加
                String totalCnt = "001";
                //シリーズ情報取得
                if(dlList!=null && !dlList.isEmpty() && dlList.get(0) !=null && ((DownloadEntry)dlList.get(0)).getSubtitle()!=null && ((DownloadEntry)dlList.get(0)).getSubtitle().equals("5")){
                    //購入済み巻数の取得
                    String strCnt = BookShelfDao.getInstance().getRelatedPayMaxVolNo(titleId);
                    // The purchased maximum volume number is looked up only when the first
                    // download entry's subtitle is "5". Only a non-empty result replaces the
                    // default "001".
                    if(!StringUtils.isEmpty(strCnt)){
                        totalCnt = strCnt;
                    }
                }
                if (itemDetailsList != null) {
                    // The ItemDetails placeholder is added only when a details list is passed in.
                    // The volume list itself always gets a ShelfBookItem placeholder at its end.
                    ItemDetails item = new ItemDetails();
                    item.setIdentifier("lead");
                    item.setGenre(totalCnt);
                    item.setPriority(0);
                    itemDetailsList.add(item);
                }
                ShelfBookItem wk = new ShelfBookItem();
                wk.setTitle("lead");
                wk.setSelected(false);
                // Parses the count string, so "001" becomes 1. A stored count that is not numeric
                // throws NumberFormatException, which the catch below turns into a null return.
                wk.setPageCount(Integer.valueOf(totalCnt));
                wk.setProgress(0);
                wk.setSubtitle("");
                volumeInfoList.add(wk);
            }
            return volumeInfoList;
        } catch (Exception e) {
            LogUtil2.logForced("GroupView getTitleVolumeSmallListFromDB is Failed");
            return null;
        }
    }
    /**
     * サーバーからシリーズグループに属する本のリストを取得する
     *
     * @return 成功時ArrayList/失敗時null
     */
    public static ArrayList loadTitleVolumeSmallFromServer(RequestState reqState, String titleRevKey, int subType, String titleId,boolean islead, boolean isCheckTotalCnt, boolean isArriveOff) {
        try {
            // Without islead a null list from the server is returned as it is, so a null result
            // here can also come from a call that logged nothing.
            ArrayList volumeInfoList = BookShelfDao.getInstance().fetchTitleVolumeListFromServer(reqState, titleRevKey,subType, isArriveOff);
            //先頭の仮データを挿入する
            if(islead) {
                String totalCnt = "001";
                //最新の各総巻数を取得しなおし
                if(isCheckTotalCnt && !StringUtils.isEmpty(titleId)){
                    // When the store API returns entries, the first entry's volume number becomes
                    // the count and is also written to the database under titleRevKey.
                    ShelfContent contentItems = StoreApiClient.getInstance().getTitleVolumeList(reqState, titleId, 1, "1", "0",false);
                    if (contentItems != null) {
                        ArrayList<DownloadEntry> items = contentItems.getItems();
                        // An empty item list keeps the default count.
                        if (items != null && !items.isEmpty() && items.get(0) != null) {
                            // For example, volume number 12 gives "12", without the zero padding
                            // of the "001" default.
                            totalCnt = String.valueOf(items.get(0).getVolumeNo());

                            //各シリーズ総巻数DB更新
                            BookShelfDao.getInstance().updateRelatedMaxVolNo(titleRevKey, totalCnt);
                        }
                    }
                }
                // 先頭の仮データを追加
                if(volumeInfoList==null){
                    // A null server list is replaced with an empty one so that the placeholder can
                    // still be returned.
                    volumeInfoList = new ArrayList();
                }
                ItemDetails item = new ItemDetails();
                item.setIdentifier("lead");
                item.setGenre(totalCnt);
                item.setPriority(0);
                // On this path the placeholder added to the volume list is an ItemDetails, whereas
                // the database path appends a ShelfBookItem.
                volumeInfoList.add(item);
            }
            return volumeInfoList;
        } catch (Exception e) {
            LogUtil2.logForced("GroupView getTitleVolumeSmallListFromServer is Failed");
            return null;
        }
    }

}
