/*
 * Keeps the time the domain list was last fetched, stored as a string in the shelf preference
 * file. It is cached in a static field that each new instance reloads. Callers can read the string
 * as it is, parse it with a given formatter or the default yyyy-MM-dd hh:mm:ss one, or get it
 * reduced to a yyyy-MM-dd string.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.util.LogUtil2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DomainListPreference {
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static String acquisitionDate;

    public DomainListPreference(Context context) {
        acquisitionDate = BLPreferenceManager.getInstance().getString("domainlist_acquisition_date", "1970-01-01T00:00:00Z", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public String getAcquisitionDate2() {
        LogUtil2.logTagged("DomainListPreference", "getAcquisitionDate() : " + acquisitionDate);
        return acquisitionDate;
    }

    /**
     * A null formatter selects the date-time one. A ParseException is logged and null is returned;
     * for example, the stored default, which has a T between date and time, does not parse with
     * the date-time pattern.
     */
    public Date parseAcquisitionDate(final SimpleDateFormat sdf) {
        Date acquisitionDate2 = null;
        try {
            if (sdf != null) {
                acquisitionDate2 = sdf.parse(this.getAcquisitionDate2());
            } else {
                acquisitionDate2 = dateTimeFormat.parse(this.getAcquisitionDate2());
            }
        } catch (ParseException e) {
            LogUtil2.logForced("getAcquisitionDate() catched exception:" + e);
        }

        return acquisitionDate2;
    }

    /**
     * SimpleDateFormat.parse reads only the leading date part here, so the stored default still
     * yields its own date.
     */
    public String getAcquisitionDateFormatted() {
        final SimpleDateFormat sdfOnlyDate = dateFormat;
        Date acquisitionDate = parseAcquisitionDate(sdfOnlyDate);
        return sdfOnlyDate.format(acquisitionDate);
    }

    /**
     * Caches, logs, writes and commits the string as given, without checking its format.
     */
    public void setAcquisitionDate2(String newDate) {
        acquisitionDate = newDate;
        LogUtil2.logTagged("DomainListPreference", "setAcquisitionDate() : " + acquisitionDate);
        BLPreferenceManager.getInstance().putString("domainlist_acquisition_date", acquisitionDate, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public void setAcquisitionDateFromDate(Date date) {
        setAcquisitionDate2(dateTimeFormat.format(date));
    }
}
