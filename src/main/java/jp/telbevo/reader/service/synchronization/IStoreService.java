/*
 * Defines a cross-process Binder contract through which a client asks a service to synchronize,
 * handle bookmarks and markers, fetch recommendations and manage listeners; every method returns
 * void and can fail with RemoteException. A caller turns an IBinder into an IStoreService with
 * Stub.asInterface, getting the service object itself when it lives in the same process, otherwise
 * a Proxy that flattens arguments into a Parcel and sends them under a transaction code. On the
 * service side Stub.onTransact checks the interface token, reads the arguments back in the same
 * order, calls the method the service implements and writes a success marker. Only
 * requestTitleRecommendList carries data back, filling the caller's two int arrays from the reply.
 * Default is a do-nothing implementation with no binder.
 */
package jp.telbevo.reader.service.synchronization;

import app.model.DownloadRecord;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IStoreService extends IInterface {
	/**
	 * Identifies this interface on the wire; every token write, token check, attachInterface and
	 * queryLocalInterface call below repeats this same text as a literal, so a change here must be
	 * made in all of them or the tokens will stop matching.
	 */
	String DESCRIPTOR = "jp.telbevo.reader.service.synchronization.IStoreService";

	/**
	 * Listener registration comes in add/remove pairs for three listener types; each call sends
	 * the listener's binder rather than its data, so the receiving side can call back into the
	 * caller's process.
	 */
	void registerStoreSyncListener(StoreSyncListener paramStoreSyncListener) throws RemoteException;

	void registerStoreBookMarkListener(StoreBookMarkListener paramStoreBookMarkListener) throws RemoteException;

	void removeRegisterStoreSyncListener(StoreSyncListener paramStoreSyncListener) throws RemoteException;

	void removeRegisterStoreBookMarkListener(StoreBookMarkListener paramStoreBookMarkListener) throws RemoteException;

	void requestNotification() throws RemoteException;

	void requestSheifSyncInquiry() throws RemoteException;

	/**
	 * The boolean travels as an int, 1 for true and 0 for false, and the receiving side treats any
	 * non-zero value as true.
	 */
	void requestSynchronize(boolean paramBoolean, int paramInt) throws RemoteException;

	void requestSuspendSynchronize(int paramInt) throws RemoteException;

	/**
	 * Uses the same boolean-then-int layout as requestSynchronize but under its own transaction
	 * code, so the receiving side never confuses the two.
	 */
	void requestSuspendSynchronizeExtend(boolean paramBoolean, int paramInt) throws RemoteException;

	/**
	 * Both arrays act as out-parameters: only their lengths are sent, and arrays of those lengths
	 * filled by the service are copied back into these same arrays after the call, so callers must
	 * pass non-null arrays sized to what they expect.
	 */
	void requestTitleRecommendList(int[] paramArrayOfInt1, int[] paramArrayOfInt2) throws RemoteException;

	void requestHistoryRecommendList(boolean paramBoolean, String paramString1, String paramString2) throws RemoteException;

	/**
	 * Three ints followed by a long is the layout shared by this method, requestBookMarkInquiry,
	 * requestMarkerInquiry and requestViewerEndSyncMarker, each under its own code.
	 */
	void requestGetReadingBook(int paramInt1, int paramInt2, int paramInt3, long paramLong) throws RemoteException;

	void requestBookMarkInquiry(int paramInt1, int paramInt2, int paramInt3, long paramLong) throws RemoteException;

	/**
	 * The record may be null; it is sent behind a presence flag by _Parcel so the receiving side
	 * either rebuilds it or gets null.
	 */
	void requestSetReadingBook(DownloadRecord record, int restart, long paramLong1) throws RemoteException;

	/**
	 * The four ints are written before the long, in parameter order, and the service reads them
	 * back in that same order; only position matters on the wire, not parameter names.
	 */
	void requestSyncBookMark(int i, int j, int k, int markSyncArea, long pageID) throws RemoteException;

	void registerStoreMarkerListener(StoreMarkerListener paramStoreMarkerListener) throws RemoteException;

	void removeRegisterStoreMarkerListener(StoreMarkerListener paramStoreMarkerListener) throws RemoteException;

	void requestMarkerInquiry(int paramInt1, int paramInt2, int paramInt3, long paramLong) throws RemoteException;

	void requestSyncMarker(int paramInt1, int paramInt2, int paramInt3, int paramInt4, long paramLong) throws RemoteException;

	void requestViewerEndSyncMarker(int paramInt1, int paramInt2, int paramInt3, long paramLong) throws RemoteException;

	void requestUpdateRecentlyRead(boolean paramBoolean) throws RemoteException;

	void requestFreeReadingInfo() throws RemoteException;

	/**
	 * Helpers that write a Parcelable behind a presence flag and read it back, so a null value
	 * survives the trip.
	 */
	class _Parcel {

		/**
		 * Untyped entry point used by onTransact; the caller casts the result to the expected
		 * type, such as DownloadRecord.
		 */
		static Object readTypedValue(Parcel src, Parcelable.Creator c) {
			return readTypedObject(src, c);
		}

		static void writeTypedValue(Parcel dest, Parcelable t, int parcelableFlags) {
			writeTypedObject(dest,t, parcelableFlags);
		}

		/**
		 * Reads the flag written by writeTypedObject: 0 means null and nothing more is consumed,
		 * anything else means the object's fields follow and the creator rebuilds it from the
		 * current position.
		 */
		private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
			if(parcel.readInt() != 0) {
				return (T) c.createFromParcel(parcel);
			} else {
				return null;
			}
		}

		/**
		 * Example: a null record becomes the single int 0; a non-null one becomes 1 followed by
		 * whatever its writeToParcel writes, with the flags passed through unchanged (Proxy passes
		 * 0).
		 */
		private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T val, int parcelableFlags) {
			if(val != null) {
				parcel.writeInt(1);
				val.writeToParcel(parcel, parcelableFlags);
			} else {
				parcel.writeInt(0);
			}
		}
	}

	/**
	 * Base class a service extends: being a Binder itself, it can be handed out as the service's
	 * binder, and incoming transactions land in onTransact, which dispatches to the abstract
	 * methods the subclass implements.
	 */
	public static abstract class Stub extends Binder implements IStoreService {
		/**
		 * Codes start at 1, the value of FIRST_CALL_TRANSACTION, and run in declaration order;
		 * Proxy and onTransact must use the same number for each method, so reordering or reusing
		 * a number sends calls to the wrong method.
		 */
		static final int TRANSACTION_registerStoreSyncListener = 1;
		static final int TRANSACTION_registerStoreBookMarkListener = 2;
		static final int TRANSACTION_removeRegisterStoreSyncListener = 3;
		static final int TRANSACTION_removeRegisterStoreBookMarkListener = 4;
		static final int TRANSACTION_requestNotification = 5;
		static final int TRANSACTION_requestSheifSyncInquiry = 6;
		static final int TRANSACTION_requestSynchronize = 7;
		static final int TRANSACTION_requestSuspendSynchronize = 8;
		static final int TRANSACTION_requestSuspendSynchronizeExtend = 9;
		static final int TRANSACTION_requestTitleRecommendList = 10;
		static final int TRANSACTION_requestHistoryRecommendList = 11;
		static final int TRANSACTION_requestGetReadingBook = 12;
		static final int TRANSACTION_requestBookMarkInquiry = 13;
		static final int TRANSACTION_requestSetReadingBook = 14;
		static final int TRANSACTION_requestSyncBookMark = 15;
		static final int TRANSACTION_registerStoreMarkerListener = 16;
		static final int TRANSACTION_removeRegisterStoreMarkerListener = 17;
		static final int TRANSACTION_requestMarkerInquiry = 18;
		static final int TRANSACTION_requestSyncMarker = 19;
		static final int TRANSACTION_requestViewerEndSyncMarker = 20;
		static final int TRANSACTION_requestUpdateRecentlyRead = 21;
		static final int TRANSACTION_requestFreeReadingInfo = 22;

		/**
		 * Registering this object under the descriptor lets asInterface, given this same binder
		 * in-process, find and return it directly instead of wrapping it in a Proxy.
		 */
		public Stub() {
			attachInterface(this, "jp.telbevo.reader.service.synchronization.IStoreService");
		}

		/**
		 * A null binder gives null rather than a Proxy, so callers must check the result before
		 * use.
		 */
		public static IStoreService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface returns an object only when the binder lives in this process and
			// was attached under this descriptor; calls then go straight to the service with no
			// parceling.
			IInterface iin = (IInterface) obj.queryLocalInterface("jp.telbevo.reader.service.synchronization.IStoreService");
			IStoreService r;
			// A local interface of another type, or none at all, falls back to a Proxy that sends
			// each call through transact.
			if (iin != null)
				if ((iin instanceof IStoreService)) {
					r = (IStoreService) iin;
				} else {
					r = new Proxy(obj);
				}
			else {
				r = new Proxy(obj);
			}

			return r;
		}

		/**
		 * The service is its own binder, which is what asInterface finds when it looks up the
		 * local interface.
		 */
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each case mirrors one Proxy method: check the token, read arguments in the order Proxy
		 * wrote them, call the implementation, then write the success marker that Proxy's
		 * readException consumes; returning true tells the Binder framework the code was handled.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Its place at the top of the switch does not affect matching; this branch runs only
			// for codes that no case below handles.
			default: {
				// unknown call codes in the user range still have to carry this interface's token
				if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
					data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");
				}
				return super.onTransact(code, data, reply, flags);
			}
			// Answers the framework's descriptor query, through which a remote binder reports its
			// interface name; no token is read for it.
			case INTERFACE_TRANSACTION:
				reply.writeString("jp.telbevo.reader.service.synchronization.IStoreService");
				return true;
			case TRANSACTION_registerStoreSyncListener:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				// The argument arrives as a binder, not flattened data; the listener type's own
				// Stub.asInterface turns it back into a callable listener.
				StoreSyncListener _arg0 = jp.telbevo.reader.service.synchronization.StoreSyncListener.Stub.asInterface(data.readStrongBinder());
				registerStoreSyncListener(_arg0);
				reply.writeNoException();
				return true;
			case TRANSACTION_registerStoreBookMarkListener:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				StoreBookMarkListener _arg1 = jp.telbevo.reader.service.synchronization.StoreBookMarkListener.Stub.asInterface(data.readStrongBinder());
				registerStoreBookMarkListener(_arg1);
				reply.writeNoException();
				return true;
			case TRANSACTION_removeRegisterStoreSyncListener:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				StoreSyncListener _arg2 = jp.telbevo.reader.service.synchronization.StoreSyncListener.Stub.asInterface(data.readStrongBinder());
				removeRegisterStoreSyncListener(_arg2);
				reply.writeNoException();
				return true;
			case TRANSACTION_removeRegisterStoreBookMarkListener:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				StoreBookMarkListener _arg3 = jp.telbevo.reader.service.synchronization.StoreBookMarkListener.Stub.asInterface(data.readStrongBinder());
				removeRegisterStoreBookMarkListener(_arg3);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestNotification:
				// Calls with no arguments still carry and check the token before running.
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");
				requestNotification();
				reply.writeNoException();
				return true;
			case TRANSACTION_requestSheifSyncInquiry:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");
				requestSheifSyncInquiry();
				reply.writeNoException();
				return true;
			case TRANSACTION_requestSynchronize:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				// _arg4 is declared here but reused by later cases, because all cases share the
				// switch's single block scope; each case assigns it before reading it.
				boolean _arg4 = data.readInt() != 0;

				int _arg5 = data.readInt();
				requestSynchronize(_arg4, _arg5);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestSuspendSynchronize:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");
				int _arg6 = data.readInt();
				requestSuspendSynchronize(_arg6);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestSuspendSynchronizeExtend:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				// Reassigns locals declared in earlier cases rather than declaring new ones, which
				// the shared switch scope would reject as duplicates.
				_arg4 = data.readInt() != 0;

				_arg6 = data.readInt();
				requestSuspendSynchronizeExtend(_arg4, _arg6);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestTitleRecommendList:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				// Only the lengths arrive; a negative count yields a null array, while Proxy
				// always sends real array lengths, which are never negative.
				int i = data.readInt();

				int[] _arg7 = i < 0 ? null : new int[i];

				int j = data.readInt();

				int[] _arg8 = j < 0 ? null : new int[j];
				// The implementation fills the freshly allocated arrays in place; they start
				// zero-filled, so slots it leaves untouched go back as 0.
				requestTitleRecommendList(_arg7, _arg8);
				reply.writeNoException();
				// Writing the arrays after the success marker puts them where Proxy reads them,
				// right after readException; each goes out as its length then its elements.
				reply.writeIntArray(_arg7);
				reply.writeIntArray(_arg8);
				return true;
			case TRANSACTION_requestHistoryRecommendList:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				_arg4 = data.readInt() != 0;

				String _arg9 = data.readString();

				String _arg10 = data.readString();
				requestHistoryRecommendList(_arg4, _arg9, _arg10);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestGetReadingBook:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				int _arg11 = data.readInt();

				int _arg12 = data.readInt();

				int _arg13 = data.readInt();

				long _arg14 = data.readLong();
				requestGetReadingBook(_arg11, _arg12, _arg13, _arg14);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestBookMarkInquiry:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				int _arg15 = data.readInt();

				int _arg16 = data.readInt();

				int _arg17 = data.readInt();

				long _arg18 = data.readLong();
				requestBookMarkInquiry(_arg15, _arg16, _arg17, _arg18);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestSetReadingBook:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				// Reads the presence flag first; with flag 0 the record is null and the next value
				// read is the int argument.
				DownloadRecord _arg19 = (DownloadRecord) _Parcel.readTypedValue(data, DownloadRecord.CREATOR);

				int _arg20 = data.readInt();

				// The long is read last because Proxy writes it after the int; changing the order
				// on one side alone would misread both values.
				long _arg21 = data.readLong();
				requestSetReadingBook(_arg19, _arg20, _arg21);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestSyncBookMark:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				int _arg22 = data.readInt();

				int _arg23 = data.readInt();

				int _arg24 = data.readInt();

				int _arg25 = data.readInt();

				long _arg26 = data.readLong();
				requestSyncBookMark(_arg22, _arg23, _arg24, _arg25, _arg26);
				reply.writeNoException();
				return true;
			case TRANSACTION_registerStoreMarkerListener:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				StoreMarkerListener _arg27 = jp.telbevo.reader.service.synchronization.StoreMarkerListener.Stub.asInterface(data.readStrongBinder());
				registerStoreMarkerListener(_arg27);
				reply.writeNoException();
				return true;
			case TRANSACTION_removeRegisterStoreMarkerListener:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				StoreMarkerListener _arg28 = jp.telbevo.reader.service.synchronization.StoreMarkerListener.Stub.asInterface(data.readStrongBinder());
				removeRegisterStoreMarkerListener(_arg28);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestMarkerInquiry:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				int _arg29 = data.readInt();

				int _arg30 = data.readInt();

				int _arg31 = data.readInt();

				long _arg32 = data.readLong();
				requestMarkerInquiry(_arg29, _arg30, _arg31, _arg32);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestSyncMarker:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				int _arg33 = data.readInt();

				int _arg34 = data.readInt();

				int _arg35 = data.readInt();

				int _arg36 = data.readInt();

				long _arg37 = data.readLong();
				requestSyncMarker(_arg33, _arg34, _arg35, _arg36, _arg37);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestViewerEndSyncMarker:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				int _arg38 = data.readInt();

				int _arg39 = data.readInt();

				int _arg40 = data.readInt();

				long _arg41 = data.readLong();
				requestViewerEndSyncMarker(_arg38, _arg39, _arg40, _arg41);
				reply.writeNoException();
				return true;
			case TRANSACTION_requestUpdateRecentlyRead:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");

				_arg4 = data.readInt() != 0;
				requestUpdateRecentlyRead(_arg4);
				reply.writeNoException();
				return true;
			// Last case, so it needs no break; control reaches the shared return true below.
			case TRANSACTION_requestFreeReadingInfo:
				data.enforceInterface("jp.telbevo.reader.service.synchronization.IStoreService");
				requestFreeReadingInfo();
				reply.writeNoException();
			}

			return true;
		}

		private static class Proxy implements IStoreService {
			private IBinder mRemote;

			/**
			 * The remote binder is held for every call; asBinder hands back this binder, not the
			 * Proxy.
			 */
			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			/**
			 * Returns the fixed name locally, without asking the remote side through
			 * INTERFACE_TRANSACTION.
			 */
			public String getInterfaceDescriptor() {
				return "jp.telbevo.reader.service.synchronization.IStoreService";
			}

			public void registerStoreSyncListener(StoreSyncListener listener) throws RemoteException {
				// Parcels come from a shared pool; the finally block recycles both even when
				// transact or readException throws, so neither is leaked.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// Must be written first, because onTransact checks it before reading any
					// argument.
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					// A null listener is written as a null binder; otherwise the listener's binder
					// is sent so the service can reach it.
					_data.writeStrongInterface(listener);
					// Flag 0 makes this a two-way call: the thread waits until onTransact has
					// finished and filled the reply.
					this.mRemote.transact(TRANSACTION_registerStoreSyncListener, _data, _reply, 0);
					// Reads the marker written by writeNoException; if the service wrote an
					// exception instead, it is rethrown here on the caller's thread.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void registerStoreBookMarkListener(StoreBookMarkListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeStrongInterface(listener);
					this.mRemote.transact(TRANSACTION_registerStoreBookMarkListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void removeRegisterStoreSyncListener(StoreSyncListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeStrongInterface(listener);
					this.mRemote.transact(TRANSACTION_removeRegisterStoreSyncListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void removeRegisterStoreBookMarkListener(StoreBookMarkListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeStrongInterface(listener);
					this.mRemote.transact(TRANSACTION_removeRegisterStoreBookMarkListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestNotification() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					this.mRemote.transact(TRANSACTION_requestNotification, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestSheifSyncInquiry() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					this.mRemote.transact(TRANSACTION_requestSheifSyncInquiry, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestSynchronize(boolean notifySynchronous, int personObtainCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					// Booleans go out as 1 or 0 and onTransact reads them back as int != 0, so
					// both sides must keep this encoding in step.
					_data.writeInt(notifySynchronous ? 1 : 0);
					_data.writeInt(personObtainCode);
					this.mRemote.transact(TRANSACTION_requestSynchronize, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestSuspendSynchronize(int personObtainCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(personObtainCode);
					this.mRemote.transact(TRANSACTION_requestSuspendSynchronize, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestSuspendSynchronizeExtend(boolean b, int personObtainCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(b ? 1 : 0);
					_data.writeInt(personObtainCode);
					this.mRemote.transact(TRANSACTION_requestSuspendSynchronizeExtend, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestTitleRecommendList(int[] purchasePriceValue, int[] paperBookBSInfoPrice) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					// Reading length means a null array throws NullPointerException here, before
					// any transaction is sent.
					_data.writeInt(purchasePriceValue.length);
					_data.writeInt(paperBookBSInfoPrice.length);
					this.mRemote.transact(TRANSACTION_requestTitleRecommendList, _data, _reply, 0);
					_reply.readException();
					// readIntArray copies into the given array and requires the reply's length to
					// match it; since onTransact allocated arrays of exactly the lengths sent, say
					// 3 and 5, the reply carries 3 and then 5 values that land in the caller's
					// arrays.
					_reply.readIntArray(purchasePriceValue);
					_reply.readIntArray(paperBookBSInfoPrice);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Strings may be null; writeString and readString carry a null through as null.
			 */
			public void requestHistoryRecommendList(boolean isPaperBook, String isbn, String title) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(isPaperBook ? 1 : 0);
					_data.writeString(isbn);
					_data.writeString(title);
					this.mRemote.transact(TRANSACTION_requestHistoryRecommendList, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Three ints then a long, the order onTransact reads for this code.
			 */
			public void requestGetReadingBook(int sc, int dc, int ec, long docHashJson) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(sc);
					_data.writeInt(dc);
					_data.writeInt(ec);
					_data.writeLong(docHashJson);
					this.mRemote.transact(TRANSACTION_requestGetReadingBook, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestBookMarkInquiry(int sc, int dc, int ec, long docHashJson) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(sc);
					_data.writeInt(dc);
					_data.writeInt(ec);
					_data.writeLong(docHashJson);
					this.mRemote.transact(TRANSACTION_requestBookMarkInquiry, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestSetReadingBook(DownloadRecord downloadRecord, int dc, long docHashJson) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					// Writes 0 alone for a null record, or 1 then its fields, matching onTransact,
					// which reads the record before the int and the long.
					_Parcel.writeTypedValue(_data, downloadRecord, 0);
					_data.writeInt(dc);
					_data.writeLong(docHashJson);
					this.mRemote.transact(TRANSACTION_requestSetReadingBook, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * The wire order is the parameter order here; onTransact hands the values to the
			 * implementation in that same order.
			 */
			public void requestSyncBookMark(int markAddType, int sc, int dc, int ec, long docHashJson) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(markAddType);
					_data.writeInt(sc);
					_data.writeInt(dc);
					_data.writeInt(ec);
					_data.writeLong(docHashJson);
					this.mRemote.transact(TRANSACTION_requestSyncBookMark, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void registerStoreMarkerListener(StoreMarkerListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeStrongInterface(listener);
					this.mRemote.transact(TRANSACTION_registerStoreMarkerListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void removeRegisterStoreMarkerListener(StoreMarkerListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeStrongInterface(listener);
					this.mRemote.transact(TRANSACTION_removeRegisterStoreMarkerListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestMarkerInquiry(int sc, int dc, int ec, long docHashJson) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(sc);
					_data.writeInt(dc);
					_data.writeInt(ec);
					_data.writeLong(docHashJson);
					this.mRemote.transact(TRANSACTION_requestMarkerInquiry, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestSyncMarker(int markAddType, int sc, int dc, int ec, long docHashJson) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(markAddType);
					_data.writeInt(sc);
					_data.writeInt(dc);
					_data.writeInt(ec);
					_data.writeLong(docHashJson);
					this.mRemote.transact(TRANSACTION_requestSyncMarker, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestViewerEndSyncMarker(int sc, int dc, int ec, long docHashJson) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(sc);
					_data.writeInt(dc);
					_data.writeInt(ec);
					_data.writeLong(docHashJson);
					this.mRemote.transact(TRANSACTION_requestViewerEndSyncMarker, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * The single boolean is sent as 1 or 0 and restored on the other side as non-zero.
			 */
			public void requestUpdateRecentlyRead(boolean notify) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					_data.writeInt(notify ? 1 : 0);
					this.mRemote.transact(TRANSACTION_requestUpdateRecentlyRead, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Sends only the token; onTransact reads nothing further for this code.
			 */
			public void requestFreeReadingInfo() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.telbevo.reader.service.synchronization.IStoreService");
					this.mRemote.transact(TRANSACTION_requestFreeReadingInfo, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Implementation whose methods all return without doing anything; it is not a Binder and has
	 * no remote side.
	 */
	class Default implements IStoreService {
		@Override
		public void registerStoreSyncListener(StoreSyncListener listener) {

		}

		@Override
		public void registerStoreBookMarkListener(StoreBookMarkListener listener) {

		}

		@Override
		public void removeRegisterStoreSyncListener(StoreSyncListener listener) {

		}

		@Override
		public void removeRegisterStoreBookMarkListener(StoreBookMarkListener listener) {

		}

		@Override
		public void requestNotification() {

		}

		@Override
		public void requestSheifSyncInquiry() {

		}

		@Override
		public void requestSynchronize(boolean notifySynchronous, int personObtainCode) {

		}

		@Override
		public void requestSuspendSynchronize(int personObtainCode) {

		}

		@Override
		public void requestSuspendSynchronizeExtend(boolean b, int personObtainCode) {

		}

		@Override
		public void requestTitleRecommendList(int[] purchasePriceValue, int[] paperBookBSInfoPrice) {

		}

		@Override
		public void requestHistoryRecommendList(boolean isPaperBook, String isbn, String title) {

		}

		@Override
		public void requestGetReadingBook(int sc, int dc, int ec, long docHashJson) {

		}

		@Override
		public void requestBookMarkInquiry(int sc, int dc, int ec, long docHashJson) {

		}

		@Override
		public void requestSetReadingBook(DownloadRecord downloadRecord, int dc, long docHashJson) {

		}

		@Override
		public void requestSyncBookMark(int svMaxVersion, int sc, int dc, int ec, long docHashJson) {

		}

		@Override
		public void registerStoreMarkerListener(StoreMarkerListener listener) {

		}

		@Override
		public void removeRegisterStoreMarkerListener(StoreMarkerListener listener) {

		}

		@Override
		public void requestMarkerInquiry(int sc, int dc, int ec, long docHashJson) {

		}

		@Override
		public void requestSyncMarker(int svMaxVersion, int sc, int dc, int ec, long docHashJson) {

		}

		@Override
		public void requestViewerEndSyncMarker(int sc, int dc, int ec, long docHashJson) {

		}

		@Override
		public void requestUpdateRecentlyRead(boolean notify) {

		}

		@Override
		public void requestFreeReadingInfo() {

		}

		@Override
		public IBinder asBinder() {
			// No binder exists behind this object, so code that asks for one must handle null.
			return null;
		}
	}
}
