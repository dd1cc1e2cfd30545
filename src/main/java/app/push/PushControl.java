/*
 * Keeps push state around the AppVisorPush SDK and links the device to the store account.
 * startPush must run first: it loads the preference key and, if SDK setup does not throw, moves
 * status from STAT_NONE to STAT_STARTED. While status is STAT_NONE or STAT_STOP, the methods that
 * call the SDK skip those calls. setEnablePush asks the SDK to change the receive status; on
 * success, register passes it to applyPushStatus, which associates or unassociates the device ID
 * and records error codes in ErrorStateStore. sendPushIntent hands a push launch to
 * PushIntentReceiver.
 */
package app.push;

import app.preference.AccountManager;
import app.preference.ErrorStateStore;

import app.exception.ApiException2;

import config.AppIdProvider;

import app.dialog.DialogFactory;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;

import app.model.ViewerState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;

import biz.appvisor.push.android.sdk.AppVisorPush;
import biz.appvisor.push.android.sdk.ChangePushStatusListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.ExceptionSite;
import app.util.JsonUtils;
import app.util.LogUtil2;
import app.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.main.RestartMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushControl {
   /**
    * Preference key for the push-enabled flag, loaded from a string resource by startPush;
    * isPushEnabled and setPushEnabled read and write under it, so they depend on startPush having
    * run.
    */
   private static String pushAppName = null;
   /**
    * Lifecycle state; isPushStopped and isEnabling derive their answers from it, and the listener
    * in setEnablePush writes STAT_STARTED back into it.
    */
   private static Status status;
   /**
    * Indexed by KeyIndex ordinals; sendPushIntent reads the payload JSON under the W entry.
    */
   private static final String[] extraKeys;
   /**
    * ExceptionSite values already sent to Crashlytics; clearErrors empties it so they can be
    * reported again.
    */
   private static ArrayList reportedErrors;
   /**
    * Read by the dialog's confirm button while push is stopped, and every confirm resets it to
    * false.
    */
   private static boolean pendingFlag;
   /**
    * The last answer of isStartByPush.
    */
   private static boolean launchedByPush;

   static {
      status = Status.STAT_NONE;
      extraKeys = new String[]{"w", "x", "y", "z"};
      reportedErrors = new ArrayList();
      pendingFlag = false;
   }

   static void reportError(ExceptionSite site, Exception exception, int depth) {
      logError(site, exception, depth);
   }

   // Each site is reported to Crashlytics only once.
   private static void logError(ExceptionSite site, Exception exception, int depth) {
      ArrayList reported = reportedErrors;
      if (reported != null && reported.contains(site)) {
         return;
      }

      // The site is marked before any Crashlytics call, so a failure below still counts as
      // reported and is not retried.
      reportedErrors.add(site);

      // Custom keys are best effort: an exception while gathering them is swallowed, so
      // recordException below still runs.
      try {
         Context context = MainApplication.getAppContext();
         // Network keys need the application context; without it, only the exception keys are set.
         if (context != null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            boolean online = NetworkUtil.isOnline(context);
            crashlytics.setCustomKey("online", online);
            crashlytics.setCustomKey("net", NetworkUtil.getNetworkType(context));
         }

         FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
         String message = exception.getMessage();
         crashlytics.setCustomKey("exception", message);
         crashlytics = FirebaseCrashlytics.getInstance();
         String stackTrace = LogUtil2.stackTraceToString(exception, depth);
         crashlytics.setCustomKey("stacktrace", stackTrace);
      } catch (Exception ignored) {
      }

      FirebaseCrashlytics.getInstance().recordException(exception);
   }

   /**
    * Builds a cancelable confirmation dialog whose positive button reconciles the stored push
    * preference and then calls the listener; the title and button text come from resource IDs.
    */
   public static Dialog createPushDialog(Context context, final DialogListener listener, int messageId) {
      AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);
      builder.setTitle(2131886363);
      builder.setMessage(messageId);
      builder.setPositiveButton(2131886156, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // A stopped push with a pending flag flips the stored value, so true becomes false; a
            // stopped push without the flag leaves the preference alone.
            if (PushControl.isPushStopped()) {
               if (PushControl.isPendingFlag()) {
                  PushControl.setPushEnabled(PushControl.isPushEnabled() ^ true);
               }
            } else {
               boolean enabled;
               // A running push copies the SDK's actual receive status into the preference; if the
               // SDK throws, the stored value is flipped instead.
               try {
                  enabled = AppVisorPush.sharedInstance().getPushReceiveStatus();
                  PushControl.setPushEnabled(enabled);
               } catch (Exception e) {
                  PushControl.reportError(ExceptionSite.PushControl_createPushFailerDialog, e, 5);
                  enabled = PushControl.isPushEnabled();
                  PushControl.setPushEnabled(enabled ^ true);
               }
            }

            // Cleared on every confirm before the listener runs; cancelling skips this handler, so
            // the flag survives and the listener is not called.
            PushControl.setPendingFlag(false);
            if (listener != null) {
               listener.onConfirm();
            }

         }
      });
      builder.setCancelable(true);
      Dialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
   }

   public static void clearErrors() {
      reportedErrors.clear();
   }

   public static boolean isInitialized() {
      // Reads the key written by setInitialized, not the per-app key used by isPushEnabled.
      return BLPreferenceManager.getInstance().getBoolean2("init_push", false, PrefFileType.SHELF_PREFERNCE);
   }

   /**
    * STAT_ENABLING is set by setEnablePush before it asks the SDK for a change, and replaced by
    * STAT_STARTED when the listener answers or the request fails.
    */
   public static final boolean isEnabling() {
      boolean enabling;
      if (status == Status.STAT_ENABLING) {
         enabling = true;
      } else {
         enabling = false;
      }

      return enabling;
   }

   /**
    * Cached from the last isStartByPush call; false if that has not run.
    */
   public static boolean isLaunchedByPush() {
      return launchedByPush;
   }

   public static boolean isPendingFlag() {
      return pendingFlag;
   }

   /**
    * Stored under pushAppName, defaulting to false when nothing has been written.
    */
   public static boolean isPushEnabled() {
      return BLPreferenceManager.getInstance().getBoolean2(pushAppName, false, PrefFileType.SHELF_PREFERNCE);
   }

   /**
    * Compares the bundle's "from" value with the configured sender ID; a missing value or any
    * exception, including a null bundle, yields false.
    */
   public static boolean isFromPushSender(Context context, Bundle bundle) {
      boolean fromSender = false;

      try {
         String sender = bundle.getString("from", (String)null);
         if (sender != null) {
            fromSender = sender.equals(AppIdProvider.fromContext(context).getSenderId());
         }
      } catch (Exception e) {
         // treated as not coming from the push sender
      }

      return fromSender;
   }

   public static boolean isStartByPush(Activity activity) {
      // Reset first, so a stopped state or an SDK failure reports false here too.
      launchedByPush = false;
      if (!isPushStopped()) {
         try {
            boolean startedByPush = AppVisorPush.sharedInstance().checkIfStartByAppVisorPush(activity);
            launchedByPush = startedByPush;
            return startedByPush;
         } catch (Exception e) {
            logError(ExceptionSite.PushControl_isStartByPushAction, e, 5);
         }
      }

      return false;
   }

   /**
    * STAT_NONE and STAT_STOP count as stopped; STAT_STARTING, STAT_STARTED and STAT_ENABLING count
    * as running.
    */
   public static final boolean isPushStopped() {
      boolean stopped;
      if (status != Status.STAT_NONE && status != Status.STAT_STOP) {
         stopped = false;
      } else {
         stopped = true;
      }

      return stopped;
   }

   public static void restartPush(Context context) {
      StringBuilder message = new StringBuilder();
      message.append("restartPush mStatus:");
      message.append(status);
      LogUtil2.logCalled(message.toString());
      // startPush returns 1 when push was already running
      if (startPush(context) == 1 && !isEnabling() && NetworkUtil.isOnline(context)) {
         // Re-sends the stored preference only when push was already running, no change is in
         // flight and the device is online; a first start returns 0 and skips it.
         setEnablePush(isPushEnabled(), (PushCallback)null);
      }

   }

   /**
    * Pushes the SDK's current receive status to the server; the success listener in setEnablePush
    * calls this after a change.
    */
   public static void register() {
      if (!isPushStopped()) {
         try {
            applyPushStatus(AppVisorPush.sharedInstance().getPushReceiveStatus());
         } catch (Exception e) {
            logError(ExceptionSite.PushControl_sendDeviceToken, e, 5);
         }
      }

   }

   /**
    * Every call with an activity ends by broadcasting the intent and finishing the activity,
    * whatever the push state or payload.
    */
   public static void sendPushIntent(Activity activity) {
      if (activity != null) {
         // The action given here is overwritten on the next line, and the receiver matches the
         // later one.
         Intent intent = new Intent(PushIntentReceiver.class.toString());
         intent.setAction("jp.telbevo.readerStartUpPushTelbevo");
         // The receiver is declared in the manifest, so the broadcast is addressed to this package.
         intent.setPackage(activity.getPackageName());

         try {
            if (!isPushStopped()) {
               BaseBundle pushBundle = AppVisorPush.sharedInstance().getBundleFromAppVisorPush(activity);
               // The payload JSON sits under the W entry of extraKeys; only "open_browser" and
               // "open_url" are copied, as strings.
               if (pushBundle != null && pushBundle.getString(extraKeys[KeyIndex.W.ordinal()]) != null) {
                  HashMap extras = JsonUtils.toMap(new JSONObject(pushBundle.getString(extraKeys[KeyIndex.W.ordinal()])));
                  if (extras != null && extras.containsKey("open_browser")) {
                     intent.putExtra("open_browser", (String)extras.get("open_browser"));
                  }

                  if (extras != null && extras.containsKey("open_url")) {
                     intent.putExtra("open_url", (String)extras.get("open_url"));
                  }
               }
            }
         } catch (JSONException e) {
            // malformed payload: the intent is sent without extras
         } catch (Exception e) {
            logError(ExceptionSite.PushControl_sendPushIntent, e, 5);
         } finally {
            // Runs after a JSON error or any logged exception too, so the receiver gets the launch
            // in every case.
            activity.sendBroadcast(intent);
            activity.finish();
         }
      }

   }

   /**
    * Tells the store server to link this device's push ID to the current session; nothing is sent
    * when push is stopped or the SDK gives no ID.
    */
   public static void setAssocPushDevice() {
      if (!isPushStopped()) {
         String deviceId = null;

         try {
            deviceId = AppVisorPush.sharedInstance().getDeviceID();
         } catch (Exception e) {
            logError(ExceptionSite.PushControl_setAssocPushDevice, e, 5);
         }

         // A null ID, which an SDK failure leaves, or an empty one skips the server call.
         if (deviceId != null && !deviceId.equals("")) {
            RequestState session = StoreApiClient.getInstance().getSession();
            boolean failed = false;

            boolean succeeded;
            // An ApiException2 or an IOException counts the same as a false return.
            try {
               succeeded = StoreApiClient.getInstance().assocPushDevice(session, deviceId);
            } catch (ApiException2 e) {
               succeeded = failed;
            } catch (IOException e) {
               succeeded = failed;
            }

            // The session's error page code is saved when the call failed or the session reports
            // itself finished.
            if (!succeeded || session.isFinished()) {
               if (session.getErrorInfo() != null) {
                  ErrorStateStore.getInstance().saveErrorCode(session.getErrorInfo().getCurrentPage());
                  // Only the MAX_INDEX code is also kept as the push-device error, which
                  // setEnablePush checks in order to retry the association.
                  if (ViewerState.MAX_INDEX.equals(session.getErrorInfo().getCurrentPage())) {
                     ErrorStateStore.getInstance().setErrorCodePushDevice(session.getErrorInfo().getCurrentPage());
                  }
               }
            }
         }
      }

   }

   public static void setInitialized(boolean enabled) {
      // Writes "init_push", the flag read by isInitialized, and not the preference read by
      // isPushEnabled.
      BLPreferenceManager.getInstance().putBoolean("init_push", enabled, PrefFileType.SHELF_PREFERNCE);
      BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
   }

   /**
    * The old push-device error is cleared first, so only a new failure can trigger another retry;
    * accounts that are not registered skip the server.
    */
   public static void applyPushStatus(boolean enabled) {
      ErrorStateStore.getInstance().setErrorCodePushDevice((String)null);
      if (AccountManager.getInstance().getAccountStatus() != AccountManager.AccountStatus.NOT_REGISTERED) {
         if (enabled) {
            setAssocPushDevice();
         } else {
            unassociateDevice();
         }
      }

   }

   /**
    * Same as applyPushStatus, but driven by the stored preference rather than by a value from the
    * SDK or a caller.
    */
   public static void refreshPushStatus() {
      ErrorStateStore.getInstance().setErrorCodePushDevice((String)null);
      if (AccountManager.getInstance().getAccountStatus() != AccountManager.AccountStatus.NOT_REGISTERED) {
         if (isPushEnabled()) {
            setAssocPushDevice();
         } else {
            unassociateDevice();
         }
      }

   }

   /**
    * Mirror of setAssocPushDevice that unlinks the device ID and reports under its own
    * ExceptionSite.
    */
   public static void unassociateDevice() {
      if (!isPushStopped()) {
         String deviceId = null;

         try {
            deviceId = AppVisorPush.sharedInstance().getDeviceID();
         } catch (Exception e) {
            logError(ExceptionSite.PushControl_setDisAssocPushDevice, e, 5);
         }

         if (deviceId != null && !deviceId.equals("")) {
            RequestState session = StoreApiClient.getInstance().getSession();
            boolean failed = false;

            boolean succeeded;
            try {
               succeeded = StoreApiClient.getInstance().disAssocPushDevice(session, deviceId);
            } catch (ApiException2 e) {
               succeeded = failed;
            } catch (IOException e) {
               succeeded = failed;
            }

            if (!succeeded || session.isFinished()) {
               if (session.getErrorInfo() != null) {
                  ErrorStateStore.getInstance().saveErrorCode(session.getErrorInfo().getCurrentPage());
                  if (ViewerState.MAX_INDEX.equals(session.getErrorInfo().getCurrentPage())) {
                     ErrorStateStore.getInstance().setErrorCodePushDevice(session.getErrorInfo().getCurrentPage());
                  }
               }
            }
         }
      }

   }

   /**
    * Requests the SDK receive status given by enable and reports the outcome through callback; a
    * stopped push gets only onFailed.
    */
   public static void setEnablePush(final boolean enable, final PushControl.PushCallback callback) {
      StringBuilder message = new StringBuilder();
      message.append("setEnablePush mStatus:");
      message.append(status);
      message.append(" Enable:");
      message.append(enable);
      LogUtil2.logCalled(message.toString());
      if (isPushStopped()) {
         if (callback != null) {
            callback.onFailed();
         }

      } else {
         boolean finished = true;

         try {
            AppVisorPush push = AppVisorPush.sharedInstance();
            // If enable is true and the SDK reports false, a change is requested; if the SDK
            // already reports true, nothing is requested.
            if (push.getPushReceiveStatus() != enable) {
               setState(Status.STAT_ENABLING);

               try {
                  // Both answers put status back to STAT_STARTED; success first re-registers the
                  // device and then calls onSucceeded.
                  push.addChangePushStatusListener(new ChangePushStatusListener() {
                     @Override
                     public void changeStatusFailed(boolean result) {
                        StringBuilder message = new StringBuilder();
                        message.append("changeStatusFailed is ");
                        message.append(result);
                        LogUtil2.logCalled(message.toString());
                        if (callback != null) {
                           callback.onFailed();
                        }

                        PushControl.setState(Status.STAT_STARTED);
                     }

                     @Override
                     public void changeStatusSucceeded(boolean result) {
                        StringBuilder message = new StringBuilder();
                        message.append("changeStatusSucceeded is ");
                        message.append(result);
                        LogUtil2.logCalled(message.toString());
                        PushControl.register();
                        if (callback != null) {
                           callback.onSucceeded();
                        }

                        PushControl.setState(Status.STAT_STARTED);
                     }
                  });
                  push.changePushReceiveStatus(enable);
               } catch (Exception e) {
                  // A failure while adding the listener or requesting the change reports onFailed
                  // and leaves STAT_ENABLING right away.
                  logError(ExceptionSite.PushControl_setEnablePush, e, 5);
                  if (callback != null) {
                     callback.onFailed();
                  }

                  setState(Status.STAT_STARTED);
               }

               // the outcome is reported through the status listener
               finished = false;
            } else if (ViewerState.MAX_INDEX.equals(ErrorStateStore.getInstance().getErrorCodePushDevice())) {
               // If the last association left the MAX_INDEX error, the unchanged status is sent to
               // the server again.
               applyPushStatus(enable);
            }
         } catch (Exception e) {
            // Reached when getting the SDK instance or reading its status throws; onFinished still
            // follows.
            logError(ExceptionSite.PushControl_setEnablePush, e, 5);
         }

         // onFinished marks paths with no pending SDK change; when a change was requested, only
         // onFailed or onSucceeded arrives.
         if (callback != null && finished) {
            callback.onFinished();
         }

      }
   }

   /**
    * The push setting of the settings screen: the same preference as setPushEnabled.
    */
   public static void setPushSetting(boolean enabled) {
      setPushEnabled(enabled);
   }

   public static void setPendingFlag(boolean flag) {
      pendingFlag = flag;
   }

   /**
    * Stores and commits the value under pushAppName, the key isPushEnabled reads.
    */
   public static void setPushEnabled(boolean enabled) {
      BLPreferenceManager.getInstance().putBoolean(pushAppName, enabled, PrefFileType.SHELF_PREFERNCE);
      BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
   }

   public static final void setState(Status newStatus) {
      status = newStatus;
   }

   /**
    * Reports the launching activity to the SDK, then asks for the notification permission; skipped
    * when push is stopped.
    */
   public static void trackPush(Activity activity) {
      if (!isPushStopped()) {
         try {
            AppVisorPush.sharedInstance().trackPushWithActivity(activity);
            AppVisorPush.sharedInstance().requestNotificationPermission(activity);
         } catch (Exception e) {
            logError(ExceptionSite.PushControl_setTrackPush, e, 5);
         }
      }

   }

   /**
    * Returns 1 if push was already running and 0 otherwise, including when SDK setup throws and
    * status stays STAT_NONE.
    */
   public static int startPush(Context context) {
      StringBuilder message = new StringBuilder();
      message.append("startPush mStatus:");
      message.append(status);
      LogUtil2.logCalled(message.toString());
      // Loaded before the stopped check, so the preference key is set on every call, even when
      // push is already running.
      pushAppName = context.getResources().getString(2131886358);
      if (!isPushStopped()) {
         return 1;
      } else {
         try {
            AppVisorPush push = AppVisorPush.sharedInstance();
            push.setAppInfor(context.getApplicationContext(), "YOUR_APPVISOR_APP_KEY");
            push.setNotificationChannel(context.getString(2131887003), context.getString(2131887001));
            push.startPush("YOUR_SENDER_ID", 2131230867, 2131230970, RestartMainActivity.class, context.getString(2131886093));
            // Reached only if every SDK setup call above returned normally.
            status = Status.STAT_STARTED;
         } catch (Exception e) {
            logError(ExceptionSite.PushControl_startPush, e, 5);
         }

         return 0;
      }
   }

   /**
    * Called after the confirm button has updated the preference and cleared the pending flag.
    */
   public interface DialogListener {
      void onConfirm();
   }

   private static enum KeyIndex {
      W,
      X,
      Y,
      Z
   }

   /**
    * onFinished ends calls that requested no SDK change, onFailed covers a stopped push or a
    * failed change, and onSucceeded covers a completed change.
    */
   public interface PushCallback {
      void onFinished();

      void onFailed();

      void onSucceeded();
   }

   /**
    * The name the settings screen implements PushCallback under.
    */
   public interface SyncCallback extends PushCallback {
   }

   public static enum Status {
      STAT_NONE,
      STAT_STARTING,
      STAT_STARTED,
      STAT_ENABLING,
      STAT_STOP
   }
}
