package app.marker;

import app.shelf.ErrorCodeResolver;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;

import android.content.Context;

import app.util.LogUtil2;

import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.service.synchronization.IStoreService;
import jp.telbevo.reader.service.synchronization.StoreMarkerListener;
import jp.telbevo.reader.viewer.ViewerContents;

/**
 * Control to manage Marker
 *
 */
public class MarkerSyncController {

	private Context context;
	
	private int startPage = 0;

	private int startPosition = 0;

	private StoreApiClient syncManager = null;

	private RequestState syncParams = null;

	private boolean enabled = false;
	
	private SyncListener listener = null;
	
	private String markerData = null;

	private boolean pending = false;

	private boolean listenerRegistered = false;

	/**
	 * 4 is the reset value; 5, 6 and 7 record a sync end, an inquiry failure or a sync
	 * failure/cancel that arrived while no listener was set.
	 */
	private int resultState = 4;

	/**
	 * Always 0 to 3, the column index of SYARE_TABLE.
	 */
	private int  status = 0;
	
	private final ContentFormat bookType;

	private long timestamp = 0L;

	/**
	 * Creates the controller for the given contents and registers the marker listener.
	 *
	 * @param context Context
	 * @param contents ViewerContents
	 * @param execute Whether a marker inquiry may be started.
	 */
	public MarkerSyncController(final Context context, final ViewerContents contents, boolean execute) {
		// The store keys the markers by title id and volume number ("markermemo_<title>_<vol>")
		// and the file's last update.
		this.startPage = Integer.valueOf(contents.getTitleId());
		// An empty volume number is taken as 0.
		if (contents.getVolNo().equals("")){
			this.startPosition = Integer.valueOf(0);
		}else{

			try {
				this.startPosition = Integer.valueOf(contents.getVolNo());
			} catch (NumberFormatException e) {
				this.startPosition = 0;
			}
		}
		this.bookType = contents.getContentFormat();

		// A null timestamp leaves it at 0.
		if (contents.getLastUpdate() != null ){
			this.timestamp = contents.getLastUpdate();
		}

		syncParams = new RequestState();

		this.syncManager = StoreApiClient.getInstance();

		// Skipped when the store service is not yet available; in this class registration is tried
		// only here.
		registerMarkerListener();

		enabled = execute;
		this.context = context;
	}

	/**
	 * Add the listener for marker-related communication to BookStore.
	 */
	private void registerMarkerListener() {
		if (syncManager.getStoreService() == null) {
			return;
		}
		// Prevents the same listener from being added twice.
		if (listenerRegistered) {
			return;
		}
		syncManager.addMarkerListener(markerListener);
		listenerRegistered = true;
	}

	/**
	 * This Listener receives the results of the marker requests to BookStore.
	 */
	private StoreMarkerListener.Stub markerListener = new StoreMarkerListener.Stub() {

		@Override
		public void endMarkerInquiry(int returnType, String updateDate) {
			LogUtil2.logTagged("endMarkerInquiry","end Marker Inquiry");
			// The requests and listener calls below run even when changeStatus rejects the event;
			// only the status stays unchanged.
			if (returnType == 1) {
				syncManager.requestSyncMarker(syncParams, returnType, startPage, startPosition, bookType, timestamp);
				changeStatus(2);

			} else if (returnType == 2) {
				syncManager.requestSyncMarker(syncParams, returnType, startPage, startPosition, bookType, timestamp);
				changeStatus(3);

			} else if (returnType == 3) {
				// Marker data is stored only for return type 3.
				markerData = updateDate;
				changeStatus(4);

				if (listener!=null) {
					listener.receiveCompleteRequestSyncMarker(updateDate);
				}
			} else {
				changeStatus(1);
				if (listener!=null) {
					listener.receiveCompleteMarker(3);
				}
			}
		}

		@Override
		public void endSyncMarker() {
			LogUtil2.logTagged("endSyncMarker","end SyncMarker Date");
			changeStatus(9);
			if (listener!=null) {
				listener.receiveCompleteMarker(0);
			} else {
				// Kept so a listener set later can read the outcome through getResultState.
				resultState = 5;
			}

		}

		@Override
		public void failedMarkerInquiry(String updateDate) {
			changeStatus(5);

			LogUtil2.logTagged("failedMarkerInquiry","failed Marker Inquir");

			int errCode = ErrorCodeResolver.getInstance().resolveErrorCode(updateDate);
			// 0 is replaced so a failure never reaches the listener as 0, the code endSyncMarker
			// uses for success.
			if (errCode == 0) {
				errCode = 2;
			}
			if (listener!=null) {
				listener.receiveCompleteMarker(errCode);
			} else {
				resultState = 6;
			}
		}

		@Override
		public void failedSyncMarker(String updateDate) {
			LogUtil2.logTagged("failedSyncMarker","failed SyncMarker Date");
			changeStatus(10);
			int errCode = ErrorCodeResolver.getInstance().resolveErrorCode(updateDate);
			// Replaced by 1 for the same reason as in failedMarkerInquiry.
			if (errCode == 0) {
				errCode = 1;
			}
			if (listener!=null) {
				listener.receiveCompleteMarker(errCode);
			} else {
				resultState = 7;
			}
		}

	};
	
	/** NONE */
	private static final int NONE = -1;
	
	// Status transition table: row = event, column = current status (0 to 3), value = next status.
	// Status 0: initial, 1: in marker inquiry, 2: marker data received, 3: in sync marker.
	private static final int[][] SYARE_TABLE = {
		// 0: start of the marker inquiry
		{1, 	NONE,	1,		NONE },
		// 1: inquiry ended without marker data
		{NONE,	0, 		NONE,	NONE },
		// 2: inquiry ended with result 1, sync requested
		{NONE,	3, 		NONE,	NONE },
		// 3: inquiry ended with result 2, sync requested
		{NONE,	3, 		NONE,	NONE },
		// 4: inquiry ended with marker data
		{NONE,	2, 		NONE,	NONE },
		// 5: inquiry failed
		{NONE,	0, 		NONE,	NONE },
		// 6: sync request of type 1
		{NONE,	NONE,	3,		NONE },
		// 7: sync request of type 2
		{NONE,	NONE,	3,		NONE },
		// 8: cancel
		{NONE,	NONE,	0,		NONE },
		// 9: sync ended
		{NONE,	NONE,	NONE,	0 },
		// 10: sync failed
		{NONE,	NONE,	NONE,	0 },
		};
	
	//----------------------------------------------------------
	// The listener (Observer) that is to be set at ViewerController (Observable).
	//----------------------------------------------------------
	
	/** Observable (ViewerController) to be modified from Observer (Sync). */
	public interface SyncListener {
		/** Marker Date and Date Cancellation/Register Completed */
		void receiveCompleteMarker(int errorCode);
		/** Marker Date Inquiry Completed */
		void receiveCompleteRequestSyncMarker(String updateDate);
	}

	/**
	 * Sends the marker request of type 1 and clears the marker data.
	 */
	public void startMarkerInquiry(){
		// Event 6 is accepted only in status 2, but the request is sent whatever the status.
		syncManager.requestSyncMarker(syncParams, 1, startPage, startPosition, bookType, timestamp);
		changeStatus(6);
		markerData = null;
	}

	/**
	 * Sends the marker request of type 2 and clears the marker data.
	 */
	public void startSyncMarker() {
		syncManager.requestSyncMarker(syncParams, 2, startPage, startPosition, bookType, timestamp);
		changeStatus(7);
		markerData = null;
	}
	
	/**
	 * Whether a marker inquiry or a sync is in progress or not
	 */
	public boolean isInProgress() {
		// Statuses 1 and 3 are the ones waiting for a callback from the store.
		return status == 1 ||  status == 3;
	}
	/**
	 * Returns true only when enabled, status 0 or 2 allows event 0, and the store accepts the
	 * request.
	 */
	public boolean tryStartSync() {
		if (!enabled) {
			return false;
		}
		// The status check comes first, so no request is sent when event 0 is not allowed.
		if (getNextStatus(0) != NONE && requestInquiry()) {
			changeStatus(0);
			return true;
		} else {
			LogUtil2.logForced("not chage staus");
		}
		return false;
	}
	
	/**
	 * Sends the marker inquiry, answered through endMarkerInquiry; true when the service took it.
	 */
	private boolean requestInquiry() {
		IStoreService service = syncManager.getStoreService();
		if (service == null) {
			return false;
		}
		try {
			service.requestMarkerInquiry(startPage, startPosition, bookType.getFormatType(), timestamp);
		} catch (android.os.RemoteException e) {
			LogUtil2.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Result of activation of sync marker
	 */
	public int getResultState() {
		return resultState;
	}
	
	/**
	 * Delete internal state.
	 */
	public void clearState() {
		// With the listener gone, later results are kept in resultState instead of being
		// delivered.
		syncParams=null;
		listener = null;
		markerData = null ;
	}

	/**
	 * Get Listener
	 */
	public SyncListener currentListener() {
		return listener;
	}

	/**
	 * Get markerData
	 */
	public String getMarkerData() {
		return markerData;
	}


	/**
	 * Get Status
	 */
	public int getStatus() {
		return status;
	}

	/**
	  * Sync Manager Existence
	 */
	public boolean hasSyncManager() {
		return syncManager!=null && syncManager.getStoreService()!=null;
	}

	/**
	 * Marker Date inquiry cancellation 
	 */
	public void cancelSync() {
		
		// Only status 2 accepts a cancel, moving it to 0.
		if (getNextStatus(8) != NONE) { // Allow an event to happen
			changeStatus(8);

			markerData = null;
		} else {
			LogUtil2.logForced("not chage staus");	
		}
	}
	
	public void notifyCancelled() {
		if (listener!=null) {
			listener.receiveCompleteMarker(2);
		} else {
			// Uses the same resultState 7 as failedSyncMarker.
			resultState = 7;
		}
	}

	/**
	 * Clear Listener
	 */
	public void unregisterMarkerListener() {
		if (syncManager.getStoreService() != null && listenerRegistered) {
			syncManager.removeMarkerListener(markerListener);
			listenerRegistered=false;
		}
	}

	/**
	 * Reset Listener
	 */
	public void resetListener() {
		listener=null;
		LogUtil2.logDebug("reset Listener ");
	}
	
	/**
	 * Clear Marker Date
	 */
	public void clearMarkerData() {
		markerData = null;
	}

	public void resetResultState() {
		resultState = 4;
	}

	/**
	 * Throws when a listener is already set; resetListener or clearState must run first.
	 */
	public void setListener(SyncListener listener) throws IllegalAccessException {
		if (this.listener!=null) {
			// DBG assert
			LogUtil2.logForced("forgets reset Listener : MANIAL Listener != null ");
			throw new IllegalAccessException();
		}
		this.listener = listener;
		LogUtil2.logDebug("set Listener ");
	}

	/**
	 * Changes the status.
	 *
	 * @param eventNo Event row of the status transition table.
	 * @return Whether the status was changed
	 */
	public boolean changeStatus(int eventNo) {
		// Returns false and keeps the status when the table has NONE for this event in the current
		// status.
		int ret = getNextStatus(eventNo);
		if (ret!=NONE) {
			status = ret;
			LogUtil2.logDebug("set Status : mCrrentStatus  = " + status );
			return true;
		} else {
			LogUtil2.logForced("select set Status : NONE [CrrentStatus  = " + status + "]\u3000[Event =" + eventNo +"]");
			return false;
		}
	}

	/**
	 * eventNo must be 0 to 10 or the lookup throws; for example status 1 with event 4 gives 2.
	 */
	private int getNextStatus(int eventNo) {
		return SYARE_TABLE[eventNo][status];
	}

	//----------------------------------------------------------
	// The steps as ViewerManager drives them (slot 1), over the methods above. The status is the
	// "page count" and the kept result the "index" that ViewerManager reads; the marker data is
	// the "version".
	//----------------------------------------------------------

	public void prepare() {
		registerMarkerListener();
	}

	/**
	 * With a choice pending (status 2): keep this device's markers and send them. Otherwise the
	 * marker inquiry is started.
	 */
	public void start() {
		if (status == 2) {
			startSyncMarker();
		} else {
			tryStartSync();
		}
	}

	/** The viewer's end: the service sends this device's changed markers itself, with no answer to wait for. */
	public void restart() {
		syncManager.requestViewerEndSyncMarker(syncParams, startPage, startPosition, bookType, timestamp);
	}

	/** With a choice pending: take the store's markers. */
	public void stop() {
		if (status == 2) {
			startMarkerInquiry();
		}
	}

	/** With a choice pending: decide later, nothing is synced. */
	public void pause() {
		cancelSync();
	}

	/** The kept result has been handled: clears it. */
	public void suspend() {
		resetResultState();
	}

	public void resume() {
		registerMarkerListener();
	}

	/** The store did not answer in time: the wait is given up and reported as cancelled. */
	public void onTimeout() {
		if (isInProgress()) {
			// No event of the table leaves status 1 or 3 without an answer from the store.
			status = 0;
			markerData = null;
		} else {
			cancelSync();
		}
		notifyCancelled();
	}

	public void notifyStatus(int notified) {
		LogUtil2.logDebug("marker status " + notified + " in " + status);
	}

	public void release() {
		unregisterMarkerListener();
		clearState();
	}

	/** Not waiting for the store. */
	public boolean isReady() {
		return !isInProgress();
	}

	/** Waiting for the store. */
	public boolean isActive() {
		return isInProgress();
	}

	public SyncListener getListener() {
		return currentListener();
	}

	public void clearListener() throws IllegalAccessException {
		resetListener();
	}

	public int getIndex() {
		return getResultState();
	}

	public String getVersion() {
		return getMarkerData();
	}

	public int getPageCount() {
		return getStatus();
	}
}
