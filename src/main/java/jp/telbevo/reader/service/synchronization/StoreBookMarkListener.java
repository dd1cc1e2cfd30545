/*
 * Defines a Binder callback channel with eight callbacks about bookmark operations. Each callback
 * either reports a failure with error text or reports completion, and two completions also carry
 * an int code. A caller turns an IBinder into this interface with Stub.asInterface. Across
 * processes, each Proxy method packs its arguments into a Parcel under a numbered transaction
 * code. The receiving Stub.onTransact unpacks them in the same order and calls the matching method
 * on the local implementation. _Parcel encodes the one optional DownloadRecord argument, and
 * Default supplies empty handlers.
 */
package jp.telbevo.reader.service.synchronization;

import app.model.DownloadRecord;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every method declares RemoteException because a call through a Proxy crosses a Binder boundary
 * and fails if the receiving process has died.
 */
public interface StoreBookMarkListener extends IInterface 
{
    /**
     * This string is the interface token that each Proxy call writes first and that onTransact
     * checks. It is also the key asInterface uses to find a same-process implementation, so both
     * ends must use the identical string.
     */
    String DESCRIPTOR = "jp.telbevo.reader.service.synchronization.StoreBookMarkListener";

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements StoreBookMarkListener
    {
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface on this Binder return the
            // object itself, so callers in the same process skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.telbevo.reader.service.synchronization.StoreBookMarkListener interface,
         * generating a proxy if needed.
         */
        public static StoreBookMarkListener asInterface(IBinder obj)
        {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before use.
            if ((obj==null)) {
                return null;
            }
            // This is non-null only when the binder lives in this process and was attached with
            // DESCRIPTOR. The instanceof check rejects a different type registered under the same
            // string.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof StoreBookMarkListener))) {
                return ((StoreBookMarkListener)iin);
            }
            // Otherwise calls are marshalled through a Proxy; a new one is built on each call and
            // none is cached.
            return new StoreBookMarkListener.Stub.Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order. Proxy sends these
         * constants and onTransact dispatches on them, so inserting or reordering one shifts the
         * numbers the other end expects unless both ends share the same numbering.
         */
        static final int TRANSACTION_failedSetReadingBook = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_endSetReadingBook = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_failedGetReadingBook = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_endGetReadingBook = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_failedSyncBookMark = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_endSyncBookMark = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_failedBookMarkInquiry = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_endBookMarkInquiry = (IBinder.FIRST_CALL_TRANSACTION + 7);


        /**
         * Runs on the receiving side. It reads arguments in exactly the order the matching Proxy
         * method wrote them, calls the local implementation, then writes the no-exception header
         * that the Proxy's readException consumes.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Only application call codes carry the interface token, so system codes such as
            // INTERFACE_TRANSACTION skip the check. enforceInterface throws if the token does not
            // match DESCRIPTOR.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_failedSetReadingBook:
                    // error and code_ are declared once in the switch block and reassigned by
                    // later cases. The name code_ keeps them apart from the transaction code
                    // parameter.
                    String error = data.readString();
                    this.failedSetReadingBook(error);
                    reply.writeNoException();
                    break;
                case TRANSACTION_endSetReadingBook:
                    this.endSetReadingBook();
                    reply.writeNoException();
                    break;
                case TRANSACTION_failedGetReadingBook:
                    error = data.readString();
                    this.failedGetReadingBook(error);
                    reply.writeNoException();
                    break;
                case TRANSACTION_endGetReadingBook:
                    // Reads an int, a string, then the flagged record, mirroring the writes in
                    // endGetReadingBook. A 0 flag yields a null boreq.
                    int code_ = data.readInt();
                    error = data.readString();
                    DownloadRecord boreq = (DownloadRecord)_Parcel.readTypedObject(data, DownloadRecord.CREATOR);
                    this.endGetReadingBook(code_,error,boreq);
                    reply.writeNoException();
                    break;
                case TRANSACTION_failedSyncBookMark:
                    error = data.readString();
                    this.failedSyncBookMark(error);
                    reply.writeNoException();
                    break;
                case TRANSACTION_endSyncBookMark:
                    this.endSyncBookMark();
                    reply.writeNoException();
                    break;
                case TRANSACTION_failedBookMarkInquiry:
                    error = data.readString();
                    this.failedBookMarkInquiry(error);
                    reply.writeNoException();
                    break;
                case TRANSACTION_endBookMarkInquiry:
                    code_ = data.readInt();
                    error = data.readString();
                    this.endBookMarkInquiry(code_,error);
                    reply.writeNoException();
                    break;
                // Answers a descriptor query from the other end and returns without calling any
                // handler.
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
         * Caller-side implementation that turns each method call into a transact on mRemote and
         * holds no other state.
         */
        private static class Proxy implements StoreBookMarkListener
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
             * 読書時のBookMark書込エラー
             */
            public void failedSetReadingBook(String error) throws android.os.RemoteException
            {
                // Every Proxy method follows the same steps. It obtains pooled Parcels, writes the
                // token and then the arguments, and transacts with flags 0, so the call blocks
                // until the remote handler returns. It then rethrows any exception recorded in the
                // reply and recycles both Parcels in finally, even when transact throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_failedSetReadingBook, data, _reply, 0);
                    // An exception written into the reply by the receiving side is rethrown here
                    // in the caller.
                    _reply.readException();
                }
                finally {
                    // Recycling returns the Parcels to the pool, so neither may be read after this
                    // point.
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * 読書時のBookMark書込完了通知
             */
            public void endSetReadingBook() throws android.os.RemoteException
            {
                // With no arguments, the data Parcel holds only the interface token.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_endSetReadingBook, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * BookMark取得エラー
             */
            public void failedGetReadingBook(String error) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_failedGetReadingBook, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            public void endGetReadingBook(int code, String error, DownloadRecord boreq) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The order here is int, string, then flagged record, and onTransact must read
                    // in exactly this order.
                    data.writeInt(code);
                    data.writeString(error);
                    // Writes a presence flag before the record, so a null boreq travels as just
                    // the int 0.
                    _Parcel.writeTypedObject(data, boreq, 0);
                    mRemote.transact(Stub.TRANSACTION_endGetReadingBook, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * BookMark同期エラー
             */
            public void failedSyncBookMark(String error) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_failedSyncBookMark, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * BookMark同期完了通知
             */
            public void endSyncBookMark() throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_endSyncBookMark, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * BookMark取得エラー
             */
            public void failedBookMarkInquiry(String error) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_failedBookMarkInquiry, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * BookMark取得完了通知
             */
            public void endBookMarkInquiry(int code, String error) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the same order onTransact reads: int code, then error.
                    data.writeInt(code);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_endBookMarkInquiry, data, _reply, 0);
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
     * 読書時のBookMark書込エラー
     */
    public void failedSetReadingBook( String error) throws android.os.RemoteException;

    /**
     * 読書時のBookMark書込完了通知
     */
    public void endSetReadingBook() throws android.os.RemoteException;

    /**
     * BookMark取得エラー
     */
    public void failedGetReadingBook( String error) throws android.os.RemoteException;

    /**
     * This is the only callback carrying a record. boreq may arrive null because _Parcel sends
     * absence as a flag, and code is passed through as a plain int.
     */
    public void endGetReadingBook(int code, String error, DownloadRecord boreq) throws android.os.RemoteException;

    /**
     * BookMark同期エラー
     */
    public void failedSyncBookMark( String error) throws android.os.RemoteException;

    /**
     * BookMark同期完了通知
     */
    public void endSyncBookMark() throws android.os.RemoteException;

    /**
     * BookMark取得エラー
     */
    public void failedBookMarkInquiry( String error) throws android.os.RemoteException;

    /**
     * BookMark取得完了通知
     */
    public void endBookMarkInquiry(int code, String error) throws android.os.RemoteException;

    /**
     * Encodes an optional Parcelable as an int flag followed by its contents, with 1 meaning
     * present and 0 meaning absent. The read and write methods must be used as a pair on the same
     * position in the Parcel.
     */
    class _Parcel {
        static private <T> T readTypedObject(Parcel p, android.os.Parcelable.Creator<T> c) {
            // Any non-zero flag counts as present. For example, flag 0 returns null without
            // touching the creator, while flag 1 lets the creator read the record's fields that
            // follow.
            int a = p.readInt();
            if (a != 0)
                return c.createFromParcel(p);
            return null;
        }

        static private <T extends Parcelable> void writeTypedObject(Parcel p, T o, int flags) {
            if (o != null) {
                p.writeInt(1);
                o.writeToParcel(p, flags);
            } else {
                p.writeInt(0);
            }
        }
    }

    /**
     * Handlers that do nothing, for callers that need a non-null listener; asBinder returns null
     * because no Binder backs this object.
     */
    class Default implements StoreBookMarkListener
    {

        public IBinder asBinder() {
            return null;
        }

        /**
         * 読書時のBookMark書込エラー
         */
        public void failedSetReadingBook( String error) throws android.os.RemoteException {
        }

        /**
         * 読書時のBookMark書込完了通知
         */
        public void endSetReadingBook() throws android.os.RemoteException {
        }

        /**
         * BookMark取得エラー
         */
        public void failedGetReadingBook( String error) throws android.os.RemoteException {
        }

        /**
         * Ignores all three arguments, including a null boreq.
         */
        public void endGetReadingBook(int code, String error, DownloadRecord boreq) throws android.os.RemoteException {
        }

        /**
         * BookMark同期エラー
         */
        public void failedSyncBookMark( String error) throws android.os.RemoteException {
        }

        /**
         * BookMark同期完了通知
         */
        public void endSyncBookMark() throws android.os.RemoteException {
        }

        /**
         * BookMark取得エラー
         */
        public void failedBookMarkInquiry( String error) throws android.os.RemoteException {
        }

        /**
         * BookMark取得完了通知
         */
        public void endBookMarkInquiry(int code, String error) throws android.os.RemoteException {
        }
    }
}
