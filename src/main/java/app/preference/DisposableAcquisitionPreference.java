/*
 * Stores an acquisition timestamp in the shelf preference file, plus a server time taken from a
 * response header. When a server time is present, it takes the place of the next timestamp that is
 * set. Timestamps are strings in the yyyyMMdd'T'HHmmssZZZ form, and a fixed epoch string marks
 * both keys as not set. Both cached values are static, so every instance shares them, and creating
 * an instance reloads the acquisition date for all of them.
 */
package app.preference;

import app.shelf.BLPreferenceManager;
import app.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DisposableAcquisitionPreference {
    /**
     * Shared static formatter that uses the device's default locale and time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZZZ");
    private static String acquisitionDate;
    private static String serverDate;

    public DisposableAcquisitionPreference() {
        acquisitionDate = BLPreferenceManager.getInstance().getString("disposable_acquisition_date", "19700101T000000+0900", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public void resetAcquisitionDate() {
        BLPreferenceManager.getInstance().putString("disposable_acquisition_date", "19700101T000000+0900", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        acquisitionDate = BLPreferenceManager.getInstance().getString("disposable_acquisition_date", "19700101T000000+0900", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * Writes the epoch default, commits and reloads it, so the server date reads as not set.
     */
    public void resetServerDate() {
        BLPreferenceManager.getInstance().putString("disposable_acquisition_serverdate", "19700101T000000+0900", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        serverDate = BLPreferenceManager.getInstance().getString("disposable_acquisition_serverdate", "19700101T000000+0900", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public String getAcquisitionDate() {
        return acquisitionDate;
    }

    public void loadServerDate() {
        serverDate = BLPreferenceManager.getInstance().getString("disposable_acquisition_serverdate", "19700101T000000+0900", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * True until a timestamp other than the epoch default is set, and again after
     * resetAcquisitionDate.
     */
    public boolean isDefaultAcquisitionDate() {
        return "19700101T000000+0900".equals(acquisitionDate);
    }

    /**
     * A stored server date wins over the given date and is used only once: it becomes the
     * acquisition date and is reset to the default. With no server date, the given date is stored.
     * Either way the result is committed.
     */
    public void setAcquisitionDate(String date) {
        loadServerDate();

        if (serverDate.equals("19700101T000000+0900")) {
            acquisitionDate = date;
        } else {
            acquisitionDate = serverDate;
            resetServerDate();
        }

        BLPreferenceManager.getInstance().putString("disposable_acquisition_date", acquisitionDate, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public void setAcquisitionDateFromDate(Date date) {
        setAcquisitionDate(dateFormat.format(date));
    }

    public void setServerDate(String date) {
        BLPreferenceManager.getInstance().putString("disposable_acquisition_serverdate", date, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * A null or empty header leaves the stored server date untouched. Otherwise the header is
     * parsed in the form of an HTTP Date header, with English names and GMT, and is stored
     * reformatted.
     */
    public void setServerDateFromHeader(String headerString) {
        if (headerString == null || headerString.equals("")) {
            return;
        }

        Date date = DateUtil.parseZonedDate(headerString, "EEE, dd MMM yyyy HH:mm:ss z", Locale.US, "Etc/GMT");
        setServerDate(dateFormat.format(date));
    }
}
