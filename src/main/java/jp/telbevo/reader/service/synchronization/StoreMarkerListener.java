/*
 * Defines a Binder callback channel for marker operations with four callbacks. Syncing and inquiry
 * each get a failure report carrying error text and a completion report, and the inquiry
 * completion also carries an int code. Stub.asInterface returns the local object when the binder
 * is in-process and a Proxy otherwise. Each Proxy method writes the interface token and its
 * arguments into a Parcel and transacts with a numbered code. Stub.onTransact then reads them back
 * in the same order before calling the local handler, and Default provides empty handlers.
 */
package jp.telbevo.reader.service.synchronization;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * Every method declares RemoteException because a Proxy call crosses a Binder boundary and fails
 * if the receiving process has died.
 */
public interface StoreMarkerListener extends IInterface 
{
    /**
     * Used both as the token written before every call's arguments and as the key for finding a
     * same-process implementation, so both ends must hold the identical string.
     */
    String DESCRIPTOR = "jp.telbevo.reader.service.synchronization.StoreMarkerListener";

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements StoreMarkerListener
    {
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Attaching under DESCRIPTOR lets queryLocalInterface return this object, so
            // same-process callers avoid parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.telbevo.reader.service.synchronization.StoreMarkerListener interface,
         * generating a proxy if needed.
         */
        public static StoreMarkerListener asInterface(IBinder obj)
        {
            // A null binder gives null, not a Proxy, so the result must be checked.
            if ((obj==null)) {
                return null;
            }
            // This is non-null only for an in-process binder attached with DESCRIPTOR, and
            // instanceof rejects any other type registered under that string.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof StoreMarkerListener))) {
                return ((StoreMarkerListener)iin);
            }
            // A new Proxy is built on each call; none is cached.
            return new StoreMarkerListener.Stub.Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Offsets from FIRST_CALL_TRANSACTION in declaration order, shared by Proxy and
         * onTransact. Reordering them changes which handler a given code reaches.
         */
        static final int TRANSACTION_failedSyncMarker = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_endSyncMarker = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_failedMarkerInquiry = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_endMarkerInquiry = (IBinder.FIRST_CALL_TRANSACTION + 3);


        /**
         * Unpacks arguments in the order the matching Proxy method wrote them, calls the local
         * handler, then writes the no-exception header that the caller's readException expects.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Only application call codes carry the token. A mismatch makes enforceInterface throw
            // before any handler runs.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_failedSyncMarker:
                    // error is declared once in the switch block and reused by later cases. code_
                    // keeps it apart from the transaction code parameter.
                    String error = data.readString();
                    this.failedSyncMarker(error);
                    reply.writeNoException();
                    break;
                case TRANSACTION_endSyncMarker:
                    this.endSyncMarker();
                    reply.writeNoException();
                    break;
                case TRANSACTION_failedMarkerInquiry:
                    error = data.readString();
                    this.failedMarkerInquiry(error);
                    reply.writeNoException();
                    break;
                case TRANSACTION_endMarkerInquiry:
                    // The int is read before the string, matching endMarkerInquiry's write order.
                    int code_ = data.readInt();
                    error = data.readString();
                    this.endMarkerInquiry(code_,error);
                    reply.writeNoException();
                    break;
                // Replies with the descriptor and calls no handler.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default:
                    // Codes not listed here fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        /**
         * Caller-side implementation that forwards each method to mRemote.transact and keeps no
         * other state.
         */
        private static class Proxy implements StoreMarkerListener
        {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /**
             * マーカー同期エラー
             */
            public void failedSyncMarker(String error) throws android.os.RemoteException
            {
                // Each Proxy method follows the same steps. It obtains pooled Parcels, writes the
                // token and then the arguments, and transacts with flags 0 so the caller blocks
                // until the handler returns. It then rethrows any exception recorded in the reply
                // and recycles both Parcels in finally, even when transact throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_failedSyncMarker, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * マーカー同期完了通知
             */
            public void endSyncMarker() throws android.os.RemoteException
            {
                // With no arguments, the data Parcel carries only the interface token.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_endSyncMarker, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * マーカー取得エラー
             */
            public void failedMarkerInquiry(String error) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_failedMarkerInquiry, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * マーカー取得完了通知
             */
            public void endMarkerInquiry(int code, String error) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The order int then string must match the reads in onTransact.
                    data.writeInt(code);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_endMarkerInquiry, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * マーカー同期エラー
     */
    public void failedSyncMarker( String error) throws android.os.RemoteException;

    /**
     * マーカー同期完了通知
     */
    public void endSyncMarker() throws android.os.RemoteException;

    /**
     * マーカー取得エラー
     */
    public void failedMarkerInquiry( String error) throws android.os.RemoteException;

    /**
     * マーカー取得完了通知
     */
    public void endMarkerInquiry(int code, String error) throws android.os.RemoteException;

    /**
     * No-op handlers for callers that need a non-null listener; asBinder returns null because no
     * Binder backs this object.
     */
    class Default implements StoreMarkerListener
    {

        public IBinder asBinder() {
            return null;
        }

        /**
         * マーカー同期エラー
         */
        public void failedSyncMarker( String error) throws android.os.RemoteException {
        }

        /**
         * マーカー同期完了通知
         */
        public void endSyncMarker() throws android.os.RemoteException {
        }

        /**
         * マーカー取得エラー
         */
        public void failedMarkerInquiry( String error) throws android.os.RemoteException {
        }

        /**
         * マーカー取得完了通知
         */
        public void endMarkerInquiry(int code, String error) throws android.os.RemoteException {
        }
    }
}
