package app.localpush;

import android.content.Intent;

/**
 * Reads a local push notification's launch intent (action jp.telbevo.reader.ACTION_LOCAL_PUSH):
 * the book it names, under the extras that the app hands on to the shelf.
 */
public class LocalPushUtils {

    public static class LocalPushData {
        private final String titleId;
        private final String volNo;
        private final int shelfId;

        LocalPushData(String titleId, String volNo, int shelfId) {
            this.titleId = titleId;
            this.volNo = volNo;
            this.shelfId = shelfId;
        }

        public String getTitleId() {
            return titleId;
        }

        public String getVolNo() {
            return volNo;
        }

        public int getShelfId() {
            return shelfId;
        }
    }

    public static class LocalPushParser {
        public static LocalPushData parse(Intent intent) {
            return new LocalPushData(intent.getStringExtra("extra_Title_Id"),
                    intent.getStringExtra("extra_vol_no"),
                    intent.getIntExtra("extra_shelf_Id", -1));
        }
    }
}
