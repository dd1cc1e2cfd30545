/*
 * Drives a DRM runtime from the Wasabi library through a fixed start-up sequence, then obtains
 * per-title licences, and keeps the stage it has reached in one static MarlinState.
 * startInitializeMarlin runs initializeMarlin on a background thread while holding a semaphore and
 * a file lock. initializeMarlin calls initializeRuntime, configureProxy, personalizeEngine and,
 * for registered accounts, broadbandRegistration; setState moves the stage forward and applies
 * side effects at the ready stages. Content licences come from acquireContentLicense: it fetches a
 * service token from the store API and hands it to acquireLicense, which runs it through an Engine
 * and stores the result in LicenseStore. Failures are sent to Crashlytics with diagnostic keys and
 * turned into localized messages for DrmException or a broadcast; the instance flag disabled lets
 * restart stop steps that are still running.
 */
package shelf;

import app.exception.ApiException2;
import app.exception.DatabaseException;
import app.exception.DrmException;

import app.model.BookMeta;
import app.model.DownloadEntry;

import app.shelf.BookShelfDao;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;

import app.preference.AccountManager;
import app.preference.ErrorStateStore;
import app.preference.MarlinBbRegistry;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.ProxyManager;
import com.intertrust.wasabi.drm.Engine;
import com.intertrust.wasabi.drm.Service;
import com.intertrust.wasabi.drm.TransactionListener;
import com.intertrust.wasabi.drm.TransactionType;
import com.intertrust.wasabi.drm.User;
import com.intertrust.wasabi.licensestore.License;
import com.intertrust.wasabi.licensestore.LicenseStore;

import app.util.AppException;
import app.util.DeviceUtil;
import app.util.ErrorKind;
import app.util.ExceptionSite;
import app.util.LogUtil2;
import app.util.NativeCall;
import app.util.NetworkUtil;
import app.util.StorageUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.main.MainApplication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A single instance is created through getInstance, but the stage, last error code, request
 * session and the two pending listener messages are static. Every caller therefore reads and
 * writes the same values, whichever reference it holds.
 */
public class DrmLicenseManager {
    private static String logTag = "u";

    /** Error code of a DrmException raised when the DRM runtime can't be made ready. */
    public static final int DRM_ERROR = 1;

    /**
     * Maps the English recommendation text that the DRM library attaches to an ErrorCodeException
     * onto a RecommendationType. It is abstract and used only through its static fromMessage, by
     * buildErrorMessage and recordErrorWithPath.
     */
    public abstract static class RecommendationMapper {
        /**
         * Each text is matched with an exact, case-sensitive equals, so a difference in wording or
         * punctuation drops into the try-again fallback.
         */
        private static String tryAgainMessage = "Please try again";
        private static String reinstallMessage = "Please reinstall Wasabi";
        private static String checkNetworkMessage = "Please check your network and try again.";
        private static String contactSupportMessage = "Please contact support.";
        private static String refreshContentMessage = "Please obtain a new copy of this content.";
        private static String fixDrmMessage = "Please verify your user registration.";
        private static String gotoBrowserMessage = "Please see your new browser window.";
        private static String rebootMessage = "Please check your system and consider reboot.";

        /**
         * The ids run 0 to 7 in declaration order. recordErrorWithPath sends the id to Crashlytics
         * under the key "recommendation", so changing an id changes what reports show.
         */
        public enum RecommendationType {
            RECOMMEND_TRY_AGAIN(0),
            RECOMMEND_REINSTALL(1),
            RECOMMEND_CHECK_NETWORK(2),
            RECOMMEND_CONTACT_SUPPORT(3),
            RECOMMEND_REFRESH_CONTENT(4),
            RECOMMEND_FIX_DRM(5),
            RECOMMEND_GOTO_BROWSER(6),
            RECOMMEND_REBOOT(7);

            private final int id;

            RecommendationType(int id) {
                this.id = id;
            }

            public int getId() {
                return this.id;
            }
        }

        /**
         * A null message matches none of the texts because equals(null) is false, so it also
         * returns RECOMMEND_TRY_AGAIN; the method never returns null. Example: "Please check your
         * network and try again." gives RECOMMEND_CHECK_NETWORK, which getRecommendationText2
         * turns into the proxy-dependent resource.
         */
        public static RecommendationType fromMessage(String message) {
            RecommendationType recommendationType = null;

            if (tryAgainMessage.equals(message)) {
                recommendationType = RecommendationType.RECOMMEND_TRY_AGAIN;
            } else if (reinstallMessage.equals(message)) {
                recommendationType = RecommendationType.RECOMMEND_REINSTALL;
            } else if (checkNetworkMessage.equals(message)) {
                recommendationType = RecommendationType.RECOMMEND_CHECK_NETWORK;
            } else if (contactSupportMessage.equals(message)) {
                recommendationType = RecommendationType.RECOMMEND_CONTACT_SUPPORT;
            } else if (refreshContentMessage.equals(message)) {
                recommendationType = RecommendationType.RECOMMEND_REFRESH_CONTENT;
            } else if (fixDrmMessage.equals(message)) {
                recommendationType = RecommendationType.RECOMMEND_FIX_DRM;
            } else if (gotoBrowserMessage.equals(message)) {
                recommendationType = RecommendationType.RECOMMEND_GOTO_BROWSER;
            } else if (rebootMessage.equals(message)) {
                recommendationType = RecommendationType.RECOMMEND_REBOOT;
            } else {
                // Unknown message: fall back to try again
                recommendationType = RecommendationType.RECOMMEND_TRY_AGAIN;
            }

            return recommendationType;
        }
    }


    /**
     * Negative ids are failure stages, zero is idle, and positive ids are stages that are in
     * progress or ready. hasFailedState and isLicensingState decide only by comparing an id with
     * NO_STATE's 0, so any new constant must keep that sign convention.
     */
    public enum MarlinState {
        RESET_TO_LICENSE(-2),
        FAILED_TO_LICENSE(-1),
        NO_STATE(0),
        PRE_INITIALIZE(1),
        SETUP_INITIALIZE(2),
        SETUP_PROXY(3),
        SETUP_PERSONALIZE(4),
        READY_TO_BB_LICENSE(5),
        REGISTER_BB_LICENSE(6),
        UNREGISTER_BB_LICENSE(7),
        READY_TO_LICENSE(8);

        private final int id;

        /**
         * Overloads the enum's implicit valueOf(String) with a linear scan by id. An id that
         * matches no constant, such as 9, falls back to NO_STATE instead of throwing.
         */
        public static MarlinState valueOf(int id) {
            MarlinState state = NO_STATE;
            for (MarlinState e : values()) {
                if (e.getId() == id) {
                    state = e;
                    break;
                }
            }
            return state;
        }

        MarlinState(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }
    }

    /**
     * Loaded once when the class is initialized; buildDrmContentInfo reads the "sampleUserId" key
     * from it. A bundle that cannot be found makes class initialization itself fail, so no member
     * of this class can be used.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static DrmLicenseManager instance = null;

    /**
     * Stored as the "extra" value of each BookMeta built by buildDrmContentInfo, which the debug
     * log labels as the policy id.
     */
    private static String defaultVersion = "1";

    /**
     * dbFileNames and dbFileSuffixes are parallel arrays: deleteLicenseFiles joins entry i of one
     * with entry i of the other around a user infix. For user "u1" on a production SDK this gives
     * "db0.u1.storage" and "LicenseStore.u1.db".
     */
    public static String[] dbFileNames = new String[]{"db0", "LicenseStore"};
    public static String[] dbFileSuffixes = new String[]{"storage", "db"};

    /**
     * Added to the file-name infix when isProductionSdk reports false, so user "u1" then maps to
     * "db0.u1.testsdk.storage".
     */
    public static String testSdkTag = "testsdk";

    /**
     * Relative to the app data directory; initializeRuntime passes the absolute path of data dir
     * plus this value to Runtime.initializeEx, and the deletion helpers work inside the runtime's
     * storage directory.
     */
    public static String dbPath = "databases/wasabi";
    /**
     * The two tags are passed to LicenseStore.addLicense so that stored sample licences can be
     * told apart from full-book licences.
     */
    public static String sampleTag = "sample-tag";
    public static String bookTag = "book-tag";

    public static String drmNotInitializedMessage = "drm is not initialized";
    /**
     * Used as a sentinel. requestFromServer throws a DrmException with exactly this text when the
     * session reports finished, and initializeMarlin compares the message with equals to report
     * error code 0 instead of marking the stage failed.
     */
    public static String networkErrorMessage = "found network access error";
    /**
     * parseResultCode reads the word at this index, the second one, as the numeric error code.
     */
    private static int resultIndex = 1;

    /**
     * Together with maxRetries this caps waitForInitialization's polling: at most 101 sleeps of
     * 200 ms, about 20.2 seconds.
     */
    public static int retryDelayMs = 200;
    public static int maxRetries = 100;
    /**
     * Lives in the app data directory. The init thread holds a blocking lock on it for the whole
     * of initializeMarlin, and isInitializing probes it with a non-blocking tryLock, which also
     * makes an init running in another process visible.
     */
    public static String lockFileName = "process.lock";

    /**
     * Written only by setState and markReadyToLicense, and read through getState; because it is
     * static, every reference to the manager sees the same stage.
     */
    private static MarlinState state = MarlinState.NO_STATE;
    /**
     * Set only by recordErrorWithPath and recordListenerError, and only after their Crashlytics
     * calls succeed; it stays 0 until the first error is recorded.
     */
    private static int lastErrorCode = 0;

    /**
     * pendingErrorMessage is filled by the registration listener and lastErrorMessage by the
     * licence listener. Each is cleared at the start of its own acquisition and thrown as a
     * DrmException when that acquisition ends; being static, overlapping calls share them.
     */
    private static String pendingErrorMessage = null;
    private static String lastErrorMessage = null;
    /**
     * One RequestState is kept and reused for every token request; sendDrmBroadcast also reads its
     * error info for broadcasts of type 2.
     */
    private static RequestState session = null;

    /**
     * The broadband registration identity. initializeMarlin loads it from MarlinBbRegistry, a
     * successful acquireRegistration replaces it with the values from the token, and
     * setState(READY_TO_LICENSE) writes it back to the registry.
     */
    private String serviceId = null;
    private String userId = null;
    /**
     * The user id that the runtime database was opened with. It is "" when the runtime was opened
     * without a user, and null before initialization or after a reset or failure; restart compares
     * it with the account's user id to decide whether to restart.
     */
    private String dbName = null;

    /**
     * Checked at the start of most DRM operations. restart sets it so that running steps return
     * early, and startInitializeMarlin clears it again.
     */
    private boolean disabled = false;
    /**
     * Lets initializeRuntime return at once when the runtime is already up; setState(NO_STATE)
     * clears it so that the next start-up initializes again.
     */
    private boolean marlinInitialized = false;
    /**
     * A single permit, held by the init thread for its whole run and polled by
     * waitForInitialization to see when that run has ended.
     */
    private static Semaphore initLock = new Semaphore(1);

    /**
     * lastCall and lastStage record the native call and the code site most recently reached.
     * logDiagnostics sends their ordinals as the "call" and "base" keys with each recorded error.
     */
    private NativeCall lastCall = NativeCall.unknown;
    private ExceptionSite lastStage = ExceptionSite.unknown;
    /**
     * Tag and attribute names for the broadband service token, which is XML. parseBroadbandToken
     * uses the two tag names, and acquireRegistration reads the service id and user id from the
     * parsed map under the two attribute names.
     */
    private static String configTagName = "ConfigurationInfo";
    private static String linkAcquisitionTag = "LinkAcquisition";
    private static String serviceIdAttribute = "broadbandServiceId";
    private static String uidAttribute = "Uid";

    private DrmLicenseManager() {
        //Here the private constructor of Singleton Class
    }

    /**
     * Picks one of two string resources depending on whether the engine reports an HTTP proxy as
     * enabled; each call creates and destroys an Engine through isProxyEnabled.
     */
    public static int getErrorResourceId() {
        return isProxyEnabled() ? 2131886490 : 2131886483;
    }

    /**
     * Known error codes replace the message with the proxy-dependent resource; any other code maps
     * the message through RecommendationMapper to localized recommendation text. If anything
     * throws, for example because there is no app context, the exception is logged and the message
     * is formatted as it stood. Example: code -100060 is known, so the result is the fixed prefix,
     * " -100060 " and that resource's text.
     */
    public static String buildErrorMessage(int code, String message) {
        Context context = null;

        try {
            context = MainApplication.getAppContext();

            if (DrmLicenseManager.isKnownErrorCode(code)) {
                message = context.getString(getErrorResourceId());
            } else {
                message = getRecommendationText2(RecommendationMapper.fromMessage(message));
            }

        } catch (Exception e) { // NOSONAR
            LogUtil2.logException(e);
        }

        return String.format(
                "エラー： %d %s",
                code,
                message
        );
    }

    /**
     * Combines the library error code with the library's own recommendation text, which
     * buildErrorMessage then localizes.
     */
    public static String getErrorMessage(ErrorCodeException error) {
        return buildErrorMessage(error.getErrorCode(), error.getExplanation().getRecommendationText());
    }

    /**
     * RECOMMEND_CHECK_NETWORK shares the proxy-dependent resource; every other type reads a fixed
     * resource. A failure, including a null type making the switch throw, is logged and gives "".
     */
    public static String getRecommendationText2(RecommendationMapper.RecommendationType recommendationType) {
        String text = "";

        try {
            Context context = MainApplication.getAppContext();
            switch (recommendationType) {
                case RECOMMEND_TRY_AGAIN:
                    text = context.getString(2131886481);
                    break;
                case RECOMMEND_REINSTALL:
                    text = context.getString(2131886482);
                    break;
                case RECOMMEND_CHECK_NETWORK:
                    text = context.getString(getErrorResourceId());
                    break;
                case RECOMMEND_CONTACT_SUPPORT:
                    text = context.getString(2131886502);
                    break;
                case RECOMMEND_REFRESH_CONTENT:
                    text = context.getString(2131886484);
                    break;
                case RECOMMEND_FIX_DRM:
                    text = context.getString(2131886485);
                    break;
                case RECOMMEND_GOTO_BROWSER:
                    text = context.getString(2131886486);
                    break;
                case RECOMMEND_REBOOT:
                    text = context.getString(2131886487);
                    break;
                default:
                    text = context.getString(2131886481);
                    break;
            }

        } catch (Exception e) {
            LogUtil2.logException(e);
        }

        return text;
    }

    /**
     * Passes nulls so that only the engine's HttpProxyEnabled flag decides the result.
     */
    public static boolean isProxyEnabled() {
        return isProxyConfigured(null, null);
    }

    /**
     * The result comes only from the engine's HttpProxyEnabled property. A library error, or an
     * absent property whose null fails the Boolean unboxing, is logged and leaves false. The
     * temporary Engine is destroyed in every case.
     */
    public static boolean isProxyConfigured(String proxyHost, Integer proxyPort) {
        boolean enabled = false;
        Engine engine = null;
        try {
            engine = new Engine();
            enabled = (Boolean) engine.getProperty("HttpProxyEnabled");
            if (proxyHost != null && proxyPort != null) {
                String host = (String) engine.getProperty("HttpProxyHostname");
                Integer.getInteger(engine.getProperty("HttpProxyPort").toString());
            }
        } catch (ErrorCodeException ex) {
            LogUtil2.logVerbose(logTag, ex.toString());
        } catch (NullPointerException e) {
            LogUtil2.logVerbose(logTag, e.toString());
        } finally {
            if (engine != null) {
                engine.destroy();
            }
        }
        return enabled;
    }

    /**
     * True only while no broadband registration is recorded and the account status is
     * CORRECT_ACCOUNT; initializeMarlin uses it to choose a fresh registration.
     */
    public static boolean isAccountReadyForLicense() {
        AccountManager accountPref = AccountManager.getInstance();
        accountPref.load();
        return !MarlinBbRegistry.getInstance().isBbRegistered() &&
                accountPref.getAccountStatus() == AccountManager.AccountStatus.CORRECT_ACCOUNT;
    }

    /**
     * initializeMarlin checks these four codes: an ErrorCodeException with one of them while the
     * stage is SETUP_INITIALIZE wipes storage through resetToLicense instead of marking the
     * licence step failed.
     */
    public static boolean isTransientError(int errorCode) {
        switch (errorCode) {
            case -55007:
            case -55005:
            case -55004:
            case -55003:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds a flat map from the token XML. Every attribute of the ConfigurationInfo element is
     * stored under its attribute name, and inside LinkAcquisition the text of each element is
     * stored under that element's name. Example: <LinkAcquisition><Uid>U</Uid></LinkAcquisition>
     * gives {Uid=U}. A later duplicate key overwrites an earlier one. On a parse error the entries
     * read so far are returned, and an empty token gives an empty map.
     */
    private HashMap parseBroadbandToken(String token) {
        HashMap result = new HashMap();
        if (StringUtils.isEmpty(token)) return result;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(token));

            int eventType = parser.getEventType();
            boolean inLinkAcquisition = false;
            String tagName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (configTagName.equals(parser.getName())) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                result.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                            }
                        } else if (linkAcquisitionTag.equals(parser.getName())) {
                            inLinkAcquisition = true;
                        }
                        // tagName is also set for the LinkAcquisition start tag itself, so text
                        // that sits directly inside it before the first child is stored under
                        // "LinkAcquisition".
                        if (inLinkAcquisition) tagName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (inLinkAcquisition && tagName != null) {
                            result.put(tagName, parser.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Clearing tagName at each end tag keeps text that follows a closing tag,
                        // such as whitespace between siblings, from being stored under the element
                        // that just closed.
                        if (inLinkAcquisition) tagName = null;
                        if (linkAcquisitionTag.equals(parser.getName())) {
                            inLinkAcquisition = false;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            LogUtil2.logException(e);
            logMessage("parseMarlinBBToken: IOException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            LogUtil2.logException(e);
            logMessage("parseMarlinBBToken: XmlPullParserException: " + e.getMessage());
        }
        return result;
    }

    /**
     * Deletes depth-first, emptying each directory before deleting it, because File.delete does
     * not remove a directory that still has entries; the boolean results of delete are ignored.
     */
    private void deleteRecursively(File file) {
        if (file == null || !file.exists())
            return;

        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
            file.delete();
        }
    }

    //    エラーコードが既知のものかどうかを判断する
    public static boolean isKnownErrorCode(int code) {
        // These codes get the proxy-dependent resource in buildErrorMessage and
        // getErrorMessageForCode; every other code gets recommendation text or a fixed fallback
        // resource.
        switch (code) {
            case -20414:
            case -20413:
            case -10614:
            case -10613:
            case -100363:
            case -101202:
            case -100067:
            case -100066:
            case -100065:
            case -100064:
            case -100063:
            case -100062:
            case -100061:
            case -100060:
            case -55202:
            case -55201:
            case -55200:
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds a breadcrumb to the Crashlytics log. Any exception is swallowed so that logging cannot
     * interrupt a DRM step.
     */
    public static final void logMessage(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception e) {
            // logging failures are ignored
        }
    }

    /**
     * Stores the stage and then applies side effects. READY_TO_LICENSE records the registration in
     * MarlinBbRegistry once, copying serviceId and userId, but only when none is recorded and the
     * account is correct. NO_STATE clears marlinInitialized and dbName so the next start-up
     * reinitializes. RESET_TO_LICENSE and FAILED_TO_LICENSE clear dbName, so restart will not
     * treat the database as current.
     */
    private void setState(MarlinState newState) {
        LogUtil2.logTagged(logTag, newState.toString());
        state = newState;
        AccountManager accountPref = AccountManager.getInstance();
        switch (state) {
            case READY_TO_LICENSE:
                accountPref.load();
                if (!MarlinBbRegistry.getInstance().isBbRegistered() &&
                        accountPref.getAccountStatus() == AccountManager.AccountStatus.CORRECT_ACCOUNT) {
                    MarlinBbRegistry.getInstance().setBbRegistered(true);
                    MarlinBbRegistry.getInstance().setBbServiceId(serviceId);
                    MarlinBbRegistry.getInstance().setBbUserId(userId);
                }
                break;
            case READY_TO_BB_LICENSE:
                accountPref.load();
                // A NOT_REGISTERED account skips broadband registration: for example,
                // initializeMarlin's call with READY_TO_BB_LICENSE ends with READY_TO_LICENSE
                // stored. The registry write is not applied here, since that branch runs only for
                // the READY_TO_LICENSE argument.
                if (accountPref.getAccountStatus() == AccountManager.AccountStatus.NOT_REGISTERED) {
                    state = MarlinState.READY_TO_LICENSE;
                    LogUtil2.logTagged(logTag, state.toString());
                }
                break;
            case NO_STATE:
                marlinInitialized = false;
                dbName = null;
                break;
            case RESET_TO_LICENSE:
            case FAILED_TO_LICENSE:
                dbName = null;
                break;
        }
    }

    public static final void recordError(ErrorCodeException exception) {
        recordErrorWithPath(exception, null);
    }

    /**
     * Sets the keys code, type, base, call, online and net (the last four through logDiagnostics),
     * then recommendation, txt, recotxt and, when a path is given, contentspath, before recording
     * the exception. lastErrorCode is updated last, so a failure in any earlier Crashlytics call
     * leaves the previous code in place.
     */
    public static final void recordErrorWithPath(ErrorCodeException exception, String contentsPath) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("code", exception.getErrorCode());
            FirebaseCrashlytics.getInstance().setCustomKey("type", ErrorKind.MARLIN_EXCEPTION.ordinal());
            // getInstance creates the singleton here if no caller has done so yet.
            DrmLicenseManager.getInstance().logDiagnostics();
            String recoText = exception.getExplanation().getRecommendationText();
            RecommendationMapper.RecommendationType recommendationType = RecommendationMapper.fromMessage(recoText);
            FirebaseCrashlytics.getInstance().setCustomKey("recommendation", recommendationType.getId());
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("txt", exception.getExplanation().getText());
            crashlytics.setCustomKey("recotxt", recoText);
            if (!StringUtils.isEmpty(contentsPath)) {
                crashlytics.setCustomKey("contentspath", contentsPath);
            }
            crashlytics.recordException(exception);
            lastErrorCode = exception.getErrorCode();
        } catch (Exception ex) {
            LogUtil2.logException(ex);
        }
    }

    /**
     * Records the exception without setting any custom keys here; a failure to record is only
     * logged.
     */
    public static final void recordException2(Exception exception) {
        try {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } catch (Exception ex) {
            LogUtil2.logException(ex);
        }
    }

    /**
     * For errors that arrive as a code through a TransactionListener callback instead of a thrown
     * ErrorCodeException. It tags them with type MARLIN_LISTENER and updates lastErrorCode the
     * same way as recordErrorWithPath.
     */
    public static final void recordListenerError(Exception exception, int errorCode) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("code", errorCode);
            FirebaseCrashlytics.getInstance().setCustomKey("type", ErrorKind.MARLIN_LISTENER.ordinal());
            DrmLicenseManager.getInstance().logDiagnostics();
            FirebaseCrashlytics.getInstance().recordException(exception);
            lastErrorCode = errorCode;
        } catch (Exception ex) {
            LogUtil2.logException(ex);
        }
    }

    public static int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Synchronized, so two threads asking first cannot create two instances.
     */
    public static synchronized DrmLicenseManager getInstance() {
        if (instance == null)
            instance = new DrmLicenseManager();

        return instance;
    }

    /**
     * Sample content shares one id whatever the title. Otherwise the title and volume ids are
     * joined with no separator, so ("T1","V2") and ("T1V","2") give the same id.
     */
    public static String buildContentId(String titleId, String volId, boolean sampleFlg) {
        return "urn:telbevo:cid:" + (sampleFlg ? "sample" : titleId + volId);
    }

    /**
     * Returns the word at resultIndex as an int, and 0 for an empty message, too few words or a
     * non-numeric word. If splitWords splits on spaces, a message in buildErrorMessage's format
     * such as the prefix, "-100060" and a text gives -100060.
     */
    public static int parseResultCode(String message) {
        if (!StringUtils.isEmpty(message)) {
            ArrayList words = StringUtils.splitWords(message);
            if (words.size() > resultIndex) {
                try {
                    return Integer.parseInt((String) words.get(resultIndex));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Used for listener error codes, which come without recommendation text. Known codes get the
     * proxy-dependent resource and others get the same fixed resource that getRecommendationText2
     * uses for RECOMMEND_CONTACT_SUPPORT; a failure leaves the text empty.
     */
    public static String getErrorMessageForCode(int code) {
        Context context = null;
        String message = "";
        try {
            context = MainApplication.getAppContext();
            message = isKnownErrorCode(code) ? context.getString(getErrorResourceId()) : context.getString(2131886502);
        } catch (Exception ex) {
            LogUtil2.logException(ex);
        }

        return String.format("エラー： %d %s",
                code,
                message
        );
    }

    /**
     * Returns null without a request while disabled. acquireRegistration passes event 0 with no
     * parameters, and acquireContentLicense passes event 1 with title parameters. API and I/O
     * failures become a DrmException carrying the proxy-dependent message.
     */
    private String requestFromServer(int drmEvent, HashMap param) throws DrmException {
        if (isDrmDisabled()) return null;

        session = getSession();
        try {
            String result = StoreApiClient.getInstance().requestLicenseToken(session, drmEvent, param);
            // A session that ends up finished after the request flags that a login is needed and
            // throws the networkErrorMessage sentinel, which initializeMarlin treats as not being
            // a licence failure.
            if (session.isFinished()) {
                ErrorStateStore.getInstance().setErrorNeedLogin(true);
                throw new DrmException(networkErrorMessage);
            }
            return result;
        } catch (ApiException2 e) {
            LogUtil2.logVerbose(logTag, e.toString());
            Context context = MainApplication.getAppContext();
            throw new DrmException(context.getString(getErrorResourceId()));
        } catch (IOException e) {
            LogUtil2.logException(e);
            Context context = MainApplication.getAppContext();
            throw new DrmException(context.getString(getErrorResourceId()));
        }
    }

    /**
     * Creates the shared RequestState on first use; it is not synchronized.
     */
    public RequestState getSession() {
        if (session == null) session = new RequestState();
        return session;
    }

    /**
     * 「Marlinライセンス取得処理」の初期化
     *
     * @param context
     */
    public void initialize(Context context) {
        startInitializeMarlin(context);
    }

    /**
     * Runs the stages in order and calls setState before each one, so that the catch blocks can
     * tell from getState which stage failed. It returns true only when every stage has finished
     * and the manager has not been disabled meanwhile. An early return while disabled leaves the
     * stage where it was, and the finally block still runs.
     */
    public boolean initializeMarlin(Context context) {
        logMessage("initializeMarlin: call");
        setState(MarlinState.SETUP_INITIALIZE);
        AccountManager accountPref = AccountManager.getInstance();
        accountPref.load();

        // The stored identity is loaded before the stages so that checkBroadbandRegistered and the
        // registry write in setState(READY_TO_LICENSE) use it.
        serviceId = MarlinBbRegistry.getInstance().getBbServiceId();
        userId = MarlinBbRegistry.getInstance().getBbUserId();
        boolean result = false;
        int errorCode = 0;
        try {
            setLastStage(ExceptionSite.DrmLicenseManager_initializeMarlin);
            initializeRuntime(context);

            setState(MarlinState.SETUP_PROXY);
            configureProxy();

            setState(MarlinState.SETUP_PERSONALIZE);
            // restart may set disabled while this runs on the init thread; returning false here
            // leaves the stage at SETUP_PERSONALIZE.
            if (isDrmDisabled()) return result;
            personalizeEngine();

            setState(MarlinState.READY_TO_BB_LICENSE);
            if (isDrmDisabled()) return result;

            // If no registration is recorded and the account is correct, registration is
            // requested. If one is recorded for a correct account, the engine is asked whether the
            // device is still registered; when it is not, the record is cleared and registration
            // is requested again. Any other account goes straight to READY_TO_LICENSE.
            if (isAccountReadyForLicense()) {
                broadbandRegistration(context);
            } else if (accountPref.getAccountStatus() == AccountManager.AccountStatus.CORRECT_ACCOUNT){
                if (!checkBroadbandRegistered(serviceId, userId)) {
                    MarlinBbRegistry.getInstance().clearBbRegistry();
                    broadbandRegistration(context);
                } else {
                    setState(MarlinState.READY_TO_LICENSE);
                }
            } else {
                setState(MarlinState.READY_TO_LICENSE);
            }

            result = !isDrmDisabled();

        } catch (NullPointerException e) {
            setState(MarlinState.FAILED_TO_LICENSE);
        } catch (ErrorCodeException e) {
            logMessage("initializeMarlin: catch ErrorCodeException");
            LogUtil2.logForced("runtime initialization or personalization error: " + e.getLocalizedMessage());

            errorCode = e.getErrorCode();
            recordError(e);

            // A transient code while the runtime is being initialized, or any library error while
            // personalizing, wipes runtime storage and sets RESET_TO_LICENSE; anything else marks
            // the step failed. Example: initializeEx failing with -55005 resets, while the same
            // call failing with -100060 gives FAILED_TO_LICENSE.
            if ((getState() == MarlinState.SETUP_INITIALIZE && isTransientError(e.getErrorCode())) || getState() == MarlinState.SETUP_PERSONALIZE) {
                resetToLicense();
            } else {
                setState(MarlinState.FAILED_TO_LICENSE);
            }

        } catch (DrmException exception) {
            logMessage("initializeMarlin: catch DrmException");
            // For the network sentinel the stage stays where broadbandRegistration left it, and
            // the code is 0. Other messages, such as a localized proxy error, have their code
            // parsed from the text and mark the step failed.
            if (networkErrorMessage.equals(exception.getMessage())) {
                errorCode = 0;
            } else {
                errorCode = parseResultCode(exception.getMessage());
                setState(MarlinState.FAILED_TO_LICENSE);
            }
            recordException2(exception);
        } finally {
            // The broadcast of type 1 is sent only after the reset path, and is skipped without a
            // context; a plain failure sends nothing.
            if (isResetToLicense() && context != null) {
                sendDrmBroadcast(context, 1, errorCode);
            }
        }

        logMessage("initializeMarlin: return " + result);
        return result;
    }

    /**
     * True for RESET_TO_LICENSE and FAILED_TO_LICENSE, the only constants with negative ids.
     */
    public boolean hasFailedState() {
        return getCurrentState().getId() < MarlinState.NO_STATE.getId();
    }

    /**
     * Probes the lock file without blocking. tryLock returning null means another process holds
     * the lock, and OverlappingFileLockException means this process already holds it through its
     * own init thread; both count as initializing. Any other error counts as not initializing, so
     * start-up proceeds.
     */
    public boolean isInitializing(Context context) {
        File file = null;
        FileOutputStream os = null;
        FileLock lock = null;
        boolean initializing = true;
        try {
            file = new File(StorageUtils.getDataDirPath(context), DrmLicenseManager.lockFileName);
            if (!file.exists()) file.createNewFile();
            os = new FileOutputStream(file);
            lock = os.getChannel().tryLock();
            if (lock == null) {
                // another process holds the lock
                return true;
            }
            // The lock is only a probe, so it is released at once; the stream is closed in the
            // finally block.
            lock.release();
            initializing = false;
        } catch (OverlappingFileLockException e) {
            logMessage("isInitializing_initializing = true: call, e=" + e.toString());
        } catch (Exception e) {
            LogUtil2.logException(e);
            logMessage("isInitializing_Exception_LogUtil.printStackTrace: call, e=" + e.toString());
            initializing = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LogUtil2.logException(e);
                    logMessage("isInitializing_IOException_LogUtil.printStackTrace: call, e=" + e.toString());
                }
            }
        }

        logMessage("isInitializing_return initializing: call, initializing=" + initializing);
        return initializing;
    }

    /**
     * True for any positive stage, including READY_TO_LICENSE; restart uses it to decide whether
     * to wait for the init thread.
     */
    public boolean isLicensingState() {
        return getCurrentState().getId() > MarlinState.NO_STATE.getId();
    }

    public boolean isDrmDisabled() {
        return disabled;
    }

    public boolean isMarlinInitialized() {
        return marlinInitialized;
    }

    /**
     * Compares the runtime's key space property with "PRODUCTION-KEYS". If the property cannot be
     * read, the error is logged and the result stays true. deleteLicenseFiles uses the result to
     * choose file names.
     */
    public boolean isProductionSdk() {
        boolean isProductionSDK = true;
        try {
            if (!"PRODUCTION-KEYS".equals((String) com.intertrust.wasabi.Runtime.getProperty(com.intertrust.wasabi.Runtime.Property.KEY_SPACE))) {
                LogUtil2.logForced("ExpressPlay SDK is not PRODUCTION.");
                isProductionSDK = false;
            }
        } catch (ErrorCodeException ex) {
            LogUtil2.logException(ex);
        }
        return isProductionSDK;
    }

    /**
     * Only DCF content requires one of the two ready stages; a null format or any other format
     * counts as ready.
     */
    public boolean isReadyForType(DownloadEntry.FormatType fmtType) {
        boolean result = true;
        if (fmtType != null) {
            switch (fmtType) {
                case DCF:
                    result = getState() == MarlinState.READY_TO_BB_LICENSE ||
                            getState() == MarlinState.READY_TO_LICENSE;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public boolean isResetToLicense() {
        return getCurrentState() == MarlinState.RESET_TO_LICENSE;
    }

    /**
     * Fetches a registration token with event 0 and runs it through a new Engine whose listener
     * turns a non-zero end code into pendingErrorMessage. It returns true only when no listener
     * error was recorded and the engine confirms the device registration for the service id and
     * Uid parsed from the token. A null token, or running while disabled, gives false.
     */
    public boolean acquireRegistration() throws DrmException {
        pendingErrorMessage = null;
        if (isDrmDisabled()) return false;

        logMessage("marlinAcquireRegistration: call");

        Engine engine = null;
        boolean result = false;
        try {
            engine = new Engine();
            String token = requestFromServer(0, null);
            if (token != null) {
                // pendingErrorMessage is read right after processServiceToken returns, so only
                // errors reported by then can affect the result.
                engine.addTransactionListener(new TransactionListener() {
                    public void onLicenseDataReceived(byte[] licenseData) {
                        LogUtil2.logTagged(logTag, "licenseData: " + licenseData.toString());
                    }

                    public void onTransactionBegin(TransactionType type) {
                        LogUtil2.logTagged(logTag, "Transaction Type: " + (type != null ? type.toString() : "null"));
                        logMessage("marlinAcquireRegistration: Transaction Type: " + (type != null ? type.toString() : "null"));
                    }

                    public void onTransactionEnd(TransactionType type, int errCode, String errMsg, String errLevel) {
                        LogUtil2.logTagged(logTag, "Transaction End:" + errCode + " , " + errMsg);
                        logMessage("marlinAcquireRegistration: Transaction End: " +
                                (type != null ? type.toString() : "null") + " " + errCode + " , " + errMsg);
                        if (errCode != 0) {
                            setLastCall(NativeCall.Engine_TransactionListener_BB);
                            recordListenerError(new AppException(errMsg), errCode);
                            pendingErrorMessage = getErrorMessageForCode(errCode);
                        }
                    }

                    public void onTransactionProgress(TransactionType type, int currentStep, int totalSteps) {
                        LogUtil2.logTagged(logTag, "Transaction Step " + currentStep + " of  " + totalSteps);
                        logMessage("marlinAcquireRegistration: Transaction Step: " +
                                (type != null ? type.toString() : "null") + " " + currentStep + " of " + totalSteps);
                    }
                });

                engine.processServiceToken(token);
                HashMap parsedToken = parseBroadbandToken(token);
                String serviceIdValue = (String) parsedToken.get(serviceIdAttribute);
                String userIdValue = (String) parsedToken.get(uidAttribute);
                // Example: a token carrying service S and user U, where the engine lists service S
                // with user U registered on this device, sets serviceId=S and userId=U and returns
                // true; those values reach the registry when broadbandRegistration then sets
                // READY_TO_LICENSE.
                if (pendingErrorMessage == null && checkBroadbandRegistered(serviceIdValue, userIdValue)) {
                    serviceId = serviceIdValue;
                    userId = userIdValue;
                    result = true;
                }
            }
        } catch (ErrorCodeException e) {
            logMessage("marlinAcquireRegistration: ErrorCodeException");
            LogUtil2.logVerbose(logTag, e.toString());
            setLastCall(NativeCall.Engine_processServiceToken_BB);
            recordError(e);
            throw new DrmException(getErrorMessage(e));
        } catch (NullPointerException e) {
            LogUtil2.logVerbose(logTag, e.toString());
            throw new DrmException(e.toString());
        } catch (DrmException exception) {
            logMessage("marlinAcquireRegistration: DrmException");
            throw exception;
        } finally {
            if (engine != null)
                engine.destroy();

            // Thrown from finally after the engine is destroyed, so under Java rules it replaces
            // both the normal return value and any exception already being thrown from the try
            // block.
            if (pendingErrorMessage != null) {
                throw new DrmException(pendingErrorMessage);
            }
        }

        logMessage("marlinAcquireRegistration: return " + result);
        return result;
    }

    /**
     * Returns without any change while disabled, or when a context shows no network; a null
     * context skips the network check. While the request runs the stage is REGISTER_BB_LICENSE.
     * Afterwards it is READY_TO_LICENSE on success, or READY_TO_BB_LICENSE on a false result or an
     * exception, which is then rethrown to initializeMarlin.
     */
    public void broadbandRegistration(Context context) throws DrmException {
        if (isDrmDisabled()) return;
        logMessage("marlinBroadBandRegistration: call");

        if (context != null && !NetworkUtil.isConnected(context)) {
            logMessage("marlinBroadBandRegistration: return network is not connected");
            return;
        }

        setState(MarlinState.REGISTER_BB_LICENSE);

        try {
            if (acquireRegistration()) {
                setState(MarlinState.READY_TO_LICENSE);
            } else {
                setState(MarlinState.READY_TO_BB_LICENSE);
            }
        } catch (DrmException exception) {
            setState(MarlinState.READY_TO_BB_LICENSE);
            throw exception;
        }

        logMessage("marlinBroadBandRegistration: return");
    }

    /**
     * Returns at once once initialized. The database directory is the app data dir plus dbPath,
     * and the account's user id names a per-user database; it is null when the id is empty, and
     * dbName then becomes "". setLastCall runs before each native call, so an ErrorCodeException
     * thrown there is attributed to that call in logDiagnostics. The isProductionSdk result is
     * discarded here; only its log remains.
     */
    public void initializeRuntime(Context context) throws ErrorCodeException {
        if (isMarlinInitialized()) return;
        logMessage("marlinInitialize: call");
        AccountManager accountPref = AccountManager.getInstance();
        logMessage("marlinInitialize_AccountPreference.getInstance: call, accountPref=" + accountPref.toString());
        accountPref.load();

        logMessage("marlinInitialize_accountPref.getPreference: call");
        String dbName = null;
        if (!StringUtils.isEmpty(accountPref.getUserId())) {
            dbName = accountPref.getUserId();
            logMessage("marlinInitialize_accountPref.getUserID: call, dbName=" + dbName);
        }
        isProductionSdk();
        logMessage("marlinInitialize_isProdSDK: call");
        setLastCall(NativeCall.Runtime_setProperty);
        logMessage("marlinInitialize_setMarlinCallAPI_Runtime_setProperty: call");
        com.intertrust.wasabi.Runtime.setProperty(com.intertrust.wasabi.Runtime.Property.ROOTED_OK, true);
        logMessage("marlinInitialize_Runtime.setProperty: call");
        File db = new File(StorageUtils.getDataDirPath(context), dbPath);
        logMessage("marlinInitialize_new File: call, aContext=" + context.toString() + ", DiskUtil.getInternalMemoryPath(aContext)=" + StorageUtils.getDataDirPath(context) + ", db=" + db.toString());
        setLastCall(NativeCall.Runtime_InitializeEx);
        logMessage("marlinInitialize_setMarlinCallAPI_Runtime_InitializeEx: call");
        com.intertrust.wasabi.Runtime.initializeEx(db.getAbsolutePath(), dbName);
        logMessage("marlinInitialize_Runtime.initializeEx: call, db.getAbsolutePath()=" + db.getAbsolutePath() + ", dbName=" + dbName);
        this.dbName = dbName != null ? dbName : "";
        logMessage("marlinInitialize_mDbName: call, mDbName=" + this.dbName);
        marlinInitialized = true;
        logMessage("marlinInitialize: return");
    }

    /**
     * Personalizes only when the engine reports it is not yet personalized. An ErrorCodeException
     * is rethrown after setLastCall so that initializeMarlin, still at SETUP_PERSONALIZE, answers
     * it by resetting storage.
     */
    public void personalizeEngine() throws ErrorCodeException {
        if (isDrmDisabled()) return;
        logMessage("marlinPersonalize: call");
        Engine engine = null;
        try {
            engine = new Engine();
            if (!engine.isPersonalized()) {
                engine.personalize(null);
            }
        } catch (ErrorCodeException e) {
            setLastCall(NativeCall.Engine_personalize);
            throw e;
        } catch (NullPointerException e) {
            throw e;
        } finally {
            if (engine != null) engine.destroy();
        }
        logMessage("marlinPersonalize: return");
    }

    /**
     * Assigns the stage directly, bypassing setState, so no registry write and no log happen.
     */
    public void markReadyToLicense() {
        state = MarlinState.READY_TO_LICENSE;
    }

    /**
     * Only the first licence found for the content id is removed. The removal is also recorded as
     * a marker AppException with the key remove_contentsId, and a library error is recorded and
     * rethrown as a DrmException with a localized message.
     */
    public void removeLicense(String contentId) throws DrmException {
        try {
            LicenseStore store = new LicenseStore();
            License[] licenses = store.findLicensesByContentIds(new String[]{contentId});
            if (licenses != null && licenses.length > 0) {
                store.removeLicense(licenses[0].getId());
                FirebaseCrashlytics.getInstance().setCustomKey("remove_contentsId", contentId);
                recordException2(new AppException());
            }
            store.close();
        } catch (ErrorCodeException ex) {
            setLastCall(NativeCall.LicenseStore_removeLicense);
            recordError(ex);
            throw new DrmException(getErrorMessage(ex));
        }
    }

    /**
     * Only sets NO_STATE, which clears marlinInitialized and dbName; it does not shut the runtime
     * down.
     */
    public void reset() {
        setState(MarlinState.NO_STATE);
    }

    /**
     * The storage directory is deleted before the stage becomes RESET_TO_LICENSE, which also
     * clears dbName.
     */
    public void resetToLicense() {
        deleteStorage();
        setState(MarlinState.RESET_TO_LICENSE);
    }

    /**
     * Does nothing when the runtime is already open for the account's stored user id. Otherwise it
     * disables the manager so running steps return, waits for the init thread if a stage is in
     * progress, shuts down (which sets NO_STATE), deletes the files of the given user and starts
     * again. The order matters because startInitializeMarlin only starts a thread from NO_STATE,
     * and it re-enables the manager itself.
     */
    public void restart(Context context, String userId) {
        AccountManager accountPref = AccountManager.getInstance();
        accountPref.load();
        if (this.dbName != null && this.dbName.equals(accountPref.getUserId())) {
            LogUtil2.logTagged(logTag, " restart:" + userId + " DB:" + this.dbName + " pref:" + accountPref.getUserId());
            return;
        }
        setDrmDisabled(true);
        if (DrmLicenseManager.getInstance().isLicensingState())
            DrmLicenseManager.getInstance().waitForInitialization();
        shutdownRuntime();
        if (!StringUtils.isEmpty(userId)) deleteLicenseFiles(userId);
        startInitializeMarlin(context);
    }

    /**
     * The action is the package name followed directly by "ActionDrmException", with no separator.
     * Type 2 takes its code and message from the session's error info; any other type sends only
     * the errorCode argument.
     */
    public void sendDrmBroadcast(Context context, int type, int errorCode) {
        final Intent intent = new Intent(context.getPackageName() + "ActionDrmException");
        intent.putExtra("drm_exception", type);
        if (type == 2) {
            intent.putExtra("drm_error_code", getSession().getErrorInfo().getId());
            intent.putExtra("drm_error_message", getSession().getErrorInfo().getMessage());
        } else {
            intent.putExtra("drm_error_code", errorCode);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Empty ids give false without creating an Engine. Otherwise only the first service whose uid
     * matches is checked, and within it only the first matching user; a library error is logged
     * and gives false.
     */
    public boolean checkBroadbandRegistered(String serviceId, String uid) {
        boolean result = false;
        boolean registered = false;
        if (StringUtils.isEmpty(serviceId) || StringUtils.isEmpty(uid)) {
            result = false;
            LogUtil2.logTagged(logTag, " ServiceId:" + serviceId + " Uid:" + uid);
            logMessage("checkMarlinBBRegister: return false: ServiceId:" + serviceId + " Uid:" + uid);
        } else {
            Engine engine = null;
            try {
                engine = new Engine();
                for (Service service : engine.getServices()) {
                    if (serviceId.equals(service.getUid())) {
                        for (User user : service.getUsers()) {
                            if (uid.equals(user.getUid())) {
                                registered = user.isDeviceRegistered();
                                break;
                            }
                        }
                        break;
                    }
                }
            } catch (ErrorCodeException ex) {
                LogUtil2.logForced("checkMarlinBBRegister error: " + ex.getLocalizedMessage());
                logMessage("checkMarlinBBRegister: error: " + ex.getLocalizedMessage());
            } finally {
                if (engine != null)
                    engine.destroy();
            }
            result = registered;
            LogUtil2.logTagged(logTag, "regist is " + registered + ", ServiceId:" + serviceId + " Uid:" + uid);
        }

        return result;
    }

    public void setLastStage(ExceptionSite lastStage) {
        this.lastStage = lastStage;
    }

    /**
     * Asks the runtime whether a licence exists for the given content id, which
     * acquireContentLicense builds with buildContentId. Any library error, a null id or being
     * disabled gives false.
     */
    public boolean checkLicense(String file) {
        LogUtil2.logTagged(logTag, LogUtil2.currentCallerInfo());

        boolean result = false;
        if (isDrmDisabled()) return result;

        if (file != null) {
            try {
                com.intertrust.wasabi.Runtime.checkLicense(file);
                result = true;
                LogUtil2.logTagged(logTag, "[" + file + "]:license is found");
            } catch (ErrorCodeException e) {
                LogUtil2.logTagged(logTag, "[" + file + "]:" + e.getMessage());
            }
        }
        return result;
    }

    public void setLastCall(NativeCall lastCall) {
        this.lastCall = lastCall;
    }

    public void setDrmDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Sends the ordinals of lastStage and lastCall, and the network state when an app context
     * exists. Every failure is swallowed, because the method runs inside the error-recording
     * paths.
     */
    public void logDiagnostics() {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("base", getLastStage().ordinal());
            FirebaseCrashlytics.getInstance().setCustomKey("call", getLastCall().ordinal());
            Context context = MainApplication.getAppContext();
            if (context != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("online", NetworkUtil.isConnected(context));
                FirebaseCrashlytics.getInstance().setCustomKey("net", NetworkUtil.getNetworkType(context));
            }
        } catch (Exception ex) {
            // diagnostics are best effort
        }
    }

    /**
     * Reads the JVM's http.proxyHost and http.proxyPort, treating an empty host, an empty port or
     * port "0" as unset. With both set, the same proxy is applied to HTTP and HTTPS: host H with
     * port "8080" gives setHttpProxy(H, 8080) and setHttpsProxy(H, 8080). With either unset, an
     * enabled engine proxy is cleared with null and 0.
     */
    public void configureProxy() throws DrmException {

        if (isDrmDisabled()) return;
        logMessage("setMarlinProxyManager: call");
        String proxyHost = System.getProperty("http.proxyHost", null);
        proxyHost = StringUtils.isEmpty(proxyHost) ? null : proxyHost;
        String proxyPort = System.getProperty("http.proxyPort", null);
        proxyPort = StringUtils.isEmpty(proxyPort) || "0".equals(proxyPort) ? null : proxyPort;
        try {
            if (proxyHost != null && proxyPort != null) {
                logMessage("setup Proxy:" + proxyHost + " Port:" + proxyPort);
                if (!isProxyConfigured("none", 0) ||
                        !proxyHost.equals("none") || !proxyPort.equals(Integer.valueOf(0).toString())) {
                    ProxyManager.setHttpProxy(proxyHost, Integer.parseInt(proxyPort));
                    ProxyManager.setHttpsProxy(proxyHost, Integer.parseInt(proxyPort));
                }
            } else if (isProxyEnabled()) {
                ProxyManager.setHttpProxy(null, 0);
                ProxyManager.setHttpsProxy(null, 0);
            }

        } catch (ErrorCodeException e) {
            setLastCall(NativeCall.ProxyManager_setHttpProxy);
            recordError(e);
            throw new DrmException(getErrorMessage(e));
        }
        logMessage("setMarlinProxyManager: return");
    }

    /**
     * The finally block sets NO_STATE even when shutdown fails, so marlinInitialized and dbName
     * are cleared and a later start-up initializes again.
     */
    public void shutdownRuntime() {
        try {
            com.intertrust.wasabi.Runtime.shutdown();
        } catch (ErrorCodeException e) {
            LogUtil2.logForced("runtime shutdown error: " + e.getLocalizedMessage());
            setLastCall(NativeCall.Runtime_shutdown);
            recordError(e);
        } finally {
            setState(MarlinState.NO_STATE);
        }
    }

    /**
     * Returns at once when the lock file is held. Start-up begins only from NO_STATE, and
     * PRE_INITIALIZE is set synchronously before the thread starts, so a second call in this
     * process cannot spawn another thread. The thread takes the semaphore and then a blocking lock
     * on the file, waiting out an init in another process, and runs initializeMarlin. Any
     * exception there marks the licence step failed, and the finally block releases the file lock,
     * the stream and the permit.
     */
    public void startInitializeMarlin(final Context context) {
        if (isInitializing(context)) {
            logMessage("startInitializeMarlin: return isInitializing is true");
            return;
        }

        setDrmDisabled(false);
        if (getState() == MarlinState.NO_STATE) {
            logMessage("startInitializeMarlin: call " + getState().toString());
            setState(MarlinState.PRE_INITIALIZE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileLock lock = null;
                    FileOutputStream os = null;
                    try {
                        initLock.acquire();
                        File file = new File(StorageUtils.getDataDirPath(context), lockFileName);
                        if (!file.exists()) file.createNewFile();
                        os = new FileOutputStream(file);
                        lock = os.getChannel().lock();
                        initializeMarlin(context);
                    } catch (Exception e) {
                        LogUtil2.logException(e);
                        setState(MarlinState.FAILED_TO_LICENSE);
                    } finally {
                        try {
                            if (lock != null) lock.release();
                            if (os != null) os.close();
                        } catch (IOException e) {
                            LogUtil2.logException(e);
                        }
                        initLock.release();
                    }
                }
            }).start();
        }
    }

    /**
     * Reads the runtime's storage directory and deletes it with everything inside; a failure to
     * read the property is only logged.
     */
    public void deleteStorage() {
        try {
            String storagePath = (String) com.intertrust.wasabi.Runtime.getProperty(com.intertrust.wasabi.Runtime.Property.STORAGE_DIRECTORY);
            deleteRecursively(new File(storagePath));
        } catch (ErrorCodeException ex) {
            LogUtil2.logVerbose(logTag, ex.toString());
        }
    }

    /**
     * Requires non-empty title and volume ids. Example: ("T1","V2",true,false) sends title_id=T1,
     * vol_no=V2, read_type=1, sample_flg=1 and promo_flg=0, then checks the sample content id.
     * Before processing the token it applies the proxy settings again. It returns false while
     * disabled, for empty ids or when no token comes back.
     */
    public boolean acquireContentLicense(String titleId, String volId, boolean sampleFlg, boolean promoFlg) throws DrmException {

        if (isDrmDisabled()) return false;
        boolean result = false;

        if (!StringUtils.isEmpty(titleId) && !StringUtils.isEmpty(volId)) {
            HashMap param = new HashMap();
            param.put("title_id", titleId);
            param.put("vol_no", volId);
            param.put("read_type", "1");
            param.put("sample_flg", sampleFlg ? "1" : "0");
            param.put("promo_flg", promoFlg ? "1" : "0");

            String token = requestFromServer(1, param);
            FirebaseCrashlytics.getInstance().setCustomKey("title_id", titleId);
            FirebaseCrashlytics.getInstance().setCustomKey("vol_no", volId);
            FirebaseCrashlytics.getInstance().setCustomKey("sample", sampleFlg);
            if (token != null) {
                configureProxy();
                // Checked again because restart may disable the manager while the network request
                // runs; checkLicense then also returns false.
                if (!isDrmDisabled()) acquireLicense(token, sampleFlg);
                result = checkLicense(buildContentId(titleId, volId, sampleFlg));
            }
        }
        return result;
    }

    /**
     * The infix starts with "." and adds the user id and testSdkTag, each followed by ".": user
     * "u1" on a test SDK gives "db0.u1.testsdk.storage". With an empty user id it is only ".",
     * which gives "db0.storage". Only existing regular files are deleted.
     */
    public void deleteLicenseFiles(String userId) {
        try {
            String storagePath = (String) com.intertrust.wasabi.Runtime.getProperty(com.intertrust.wasabi.Runtime.Property.STORAGE_DIRECTORY);
            StringBuilder sb = new StringBuilder(".");

            if (!StringUtils.isEmpty(userId)) {
                sb.append(userId + ".");
            }
            if (!isProductionSdk()) {
                sb.append(testSdkTag + ".");
            }

            for (int i = 0; i < dbFileNames.length; i++) {
                File file = new File(storagePath, dbFileNames[i] + sb.toString() + dbFileSuffixes[i]);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
        } catch (ErrorCodeException ex) {
            LogUtil2.logVerbose(logTag, ex.toString());
        }
    }

    /**
     * Runs the content token through a new Engine whose listener stores each licence blob
     * received, converted with new String(byte[]), in LicenseStore under the sample or book tag.
     * Errors from the store, the end callback or processServiceToken each overwrite
     * lastErrorMessage, so the last one wins. It is thrown as a DrmException from finally after
     * the engine is destroyed.
     */
    public void acquireLicense(String token, final boolean sample) throws DrmException {
        lastErrorMessage = null;
        if (isDrmDisabled())
            return;
        Engine engine = null;
        try {
            engine = new Engine();
            engine.addTransactionListener(new TransactionListener() {

                @Override
                public void onLicenseDataReceived(byte[] licenseData) {
                    LogUtil2.logTagged(logTag, "licenseData: " + licenseData.toString());
                    try {
                        String tag = sample ? DrmLicenseManager.sampleTag : DrmLicenseManager.bookTag;
                        LicenseStore store = new LicenseStore();
                        store.addLicense(new String(licenseData), tag);
                        store.close();
                    } catch (ErrorCodeException e) {
                        setLastCall(NativeCall.LicenseStore_addLicense);
                        recordError(e);
                        lastErrorMessage = getErrorMessage(e);
                    }
                }

                @Override
                public void onTransactionBegin(TransactionType type) {
                    LogUtil2.logTagged(logTag, "Transaction Type: " + type.toString());
                }

                @Override
                public void onTransactionEnd(TransactionType type, int errCode, String errMsg, String strErrLevel) {
                    LogUtil2.logTagged(logTag, "Transaction End:" + errCode + " , " + errMsg);
                    if (errCode != 0) {
                        setLastCall(NativeCall.Engine_TransactionListener);
                        recordListenerError(new AppException(errMsg), errCode);
                        lastErrorMessage = getErrorMessageForCode(errCode);
                    }
                }

                @Override
                public void onTransactionProgress(TransactionType type, int currentStep, int totalSteps) {
                    LogUtil2.logTagged(logTag, "Transaction Step " + currentStep + " of  " + totalSteps);
                }
            });

            engine.processServiceToken(token);
        } catch (ErrorCodeException ex) {
            setLastCall(NativeCall.Engine_processServiceToken);
            recordError(ex);
            lastErrorMessage = getErrorMessage(ex);
        } finally {
            if (engine != null)
                engine.destroy();
            if (lastErrorMessage != null) {
                throw new DrmException(lastErrorMessage);
            }
        }
    }

    public void waitForInitialization() {
        int retryCount = 0;
        try {
            // Polls the permit every retryDelayMs, for at most maxRetries + 1 sleeps (101 by
            // default, about 20.2 seconds); when tryAcquire succeeds, the permit is handed
            // straight back by the release in finally.
            while (!initLock.tryAcquire() && retryCount <= DrmLicenseManager.maxRetries) {
                Thread.sleep(DrmLicenseManager.retryDelayMs);
                retryCount++;
                LogUtil2.logTagged(logTag, "initializing wait..." + (DrmLicenseManager.retryDelayMs * retryCount));
            }
        } catch (Exception e) {
            LogUtil2.logException(e);
        } finally {
            initLock.release();
        }
    }

    /**
     * Round-trips through the id, so a stage with an unknown id would read as NO_STATE; for every
     * defined constant it equals getState.
     */
    public MarlinState getCurrentState() {
        return MarlinState.valueOf(getState().getId());
    }

    /**
     * Reads the title's volume and sample flags from BookShelfDao. The date used to find the local
     * file is the purchase time, or the expire time when the content format is UNDEFINED; the
     * alias is that file's path, or "" when there is none.
     */
    public BookMeta buildDrmContentInfo(Context context, String titleId, String volumeId) {
        BookMeta drmContentInfo = new BookMeta();
        DownloadEntry drmVolume = null;
        boolean bookSample = false;
        boolean magSample = false;
        boolean titleSample = false;
        Long date = null;
        String lastSync = null;
        try {
            drmVolume = BookShelfDao.getInstance().getTitleVolume(titleId);
            bookSample = BookShelfDao.getInstance().hasSampleVolume(titleId);
            magSample = BookShelfDao.getInstance().hasSampleMagazine(titleId);
            titleSample = BookShelfDao.getInstance().isSampleTitle(titleId);
            date = drmVolume.getContentFormat() != ContentFormat.UNDEFINED
                    ? drmVolume.getPurchaseTime() : drmVolume.getExpireTime();
            lastSync = drmVolume.getLastSyncTime();
        } catch (DatabaseException e) {
            LogUtil2.logException(e);
        }

        File file = (date != null) ? LocalFileManager.getInstance(context).resolveContentFile(titleId, date, lastSync, true) : null;

        drmContentInfo.setAlias(file != null ? file.getAbsolutePath() : "");

        String sampleUserId = resourceBundle.getString("sampleUserId").trim();
        // With an empty volumeId, any of the three sample flags gives the sample user id, and
        // otherwise the account user id plus terminal id, so "A" on terminal "X" gives "AX". A
        // non-empty volumeId is kept as it is when it equals the sample user id, and otherwise
        // gets the terminal id appended.
        String userId = (volumeId == null || volumeId.equals("")) ?
                bookSample || magSample || titleSample ? sampleUserId : AccountManager.getInstance().getUserId() + DeviceUtil.getTerminalId()
                : volumeId.equals(sampleUserId) ? volumeId : volumeId + DeviceUtil.getTerminalId();
        drmContentInfo.setAlternate(userId);

        // Only the book and magazine sample flags choose the sample content id; a sample title
        // alone keeps the title-based id.
        drmContentInfo.setReference(DrmLicenseManager.buildContentId(
                drmVolume.getTitleId(),
                drmVolume.getVolumeId(),
                bookSample || magSample ? true : false
        ));
        drmContentInfo.setExtra(defaultVersion);

        LogUtil2.logDebug("## contentPath:" + drmContentInfo.getAlias());
        LogUtil2.logDebug("## userId:" + drmContentInfo.getAlternate());
        LogUtil2.logDebug("## drmContentsId:" + drmContentInfo.getReference());
        LogUtil2.logDebug("## policyId:" + drmContentInfo.getExtra());

        return drmContentInfo;
    }

    // Names under which the rest of the app calls these steps.

    public void setExceptionSite(ExceptionSite site) {
        // setExceptionSite and setCaller both only set lastStage, which logDiagnostics reports
        // under the key "base".
        setLastStage(site);
    }

    public void setCaller(ExceptionSite site) {
        setLastStage(site);
    }

    public boolean hasError() {
        // True for both RESET_TO_LICENSE and FAILED_TO_LICENSE, whereas isLicenseError covers only
        // FAILED_TO_LICENSE.
        return hasFailedState();
    }

    /** The licence step itself failed (not a reset of the runtime). */
    public boolean isLicenseError() {
        return getCurrentState() == MarlinState.FAILED_TO_LICENSE;
    }

    public static int getErrorCode() {
        // Static; returns the same value as getLastErrorCode, 0 until an error has been recorded.
        return getLastErrorCode();
    }

    public boolean isRunning(Context context) {
        // Also true when this process's own init thread holds the lock file, because the probe
        // then hits OverlappingFileLockException.
        return isInitializing(context);
    }

    public boolean isResetRequired() {
        return isResetToLicense();
    }

    public void release() {
        // Shuts the runtime down and, whatever the outcome, leaves the stage at NO_STATE.
        shutdownRuntime();
    }

    /** After a login: the runtime is set up again for the logged-in account. */
    public void register(Context context, String key) {
        // key is used as the user whose database files restart deletes, while the decision to skip
        // the restart compares the account's stored user id with dbName.
        restart(context, key);
    }

    public void initState(Context context) {
        // Same as initialize(Context): it starts up only from NO_STATE and only when the lock file
        // is free.
        startInitializeMarlin(context);
    }

    /** Whether the runtime is ready to open content of this format. */
    public boolean initialize(DownloadEntry.FormatType fmtType) {
        // A null format also counts as ready, because isReadyForType checks the stage only for
        // DCF.
        return isReadyForType(fmtType);
    }

    public ExceptionSite getLastStage() {
        return lastStage;
    }

    public NativeCall getLastCall() {
        return lastCall;
    }

    /**
     * Returns the static stage shared by every caller, which may be changed at any moment by the
     * init thread.
     */
    public MarlinState getState() {
        return state;
    }
}
