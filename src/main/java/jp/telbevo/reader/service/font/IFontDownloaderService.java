/*
 * Lets a client ask the font download service, over Binder, to start or cancel downloading a list
 * of items and to register or unregister an IFontDownloaderCallback for its notifications.
 * Stub.asInterface turns an IBinder into either the local Stub or a Proxy. Each Proxy method
 * writes the interface token and its arguments, makes a blocking two-way transact, and then
 * rethrows any exception the service side reported. Stub.onTransact decodes the same layout, calls
 * the implementation, and writes a no-exception header into the reply. Callbacks travel as Binder
 * references, so the service receives a handle it can call back through.
 */
package jp.telbevo.reader.service.font;

import app.model.ParcelableItem;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/** フォントダウンロードサービス情報 */
public interface IFontDownloaderService extends android.os.IInterface {
    /**
     * Checked by enforceInterface for every call code, so the proxy and the stub must share this
     * exact string.
     */
    String DESCRIPTOR = "jp.telbevo.reader.service.font.IFontDownloaderService";

    /**
     * Default implementation for IFontDownloaderService.
     */
    public static class Default implements jp.telbevo.reader.service.font.IFontDownloaderService {
        /**
         * フォントダウンロード開始
         *
         * @param list 取得したいフォントのリスト
         */
        @Override
        public void startDownload(java.util.List<ParcelableItem> list) {}

        /** フォントダウンロードキャンセル */
        @Override
        public void cancelDownload() {}

        /** リスナー登録 */
        @Override
        public void registerCallback(jp.telbevo.reader.service.font.IFontDownloaderCallback cb) {}

        /** リスナー登録解除 */
        @Override
        public void unregisterCallback(jp.telbevo.reader.service.font.IFontDownloaderCallback cb) {}

        @Override
        public android.os.IBinder asBinder() {
            // With no Binder of its own, Default cannot be passed to another process.
            return null;
        }
    }

    /** Nullable parcelables and lists written with a presence marker. */
    class _Parcel {
        static void writeList(Parcel parcel, List list, int flags) {
            writeTypedList(parcel, list, flags);
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedList(Parcel parcel, List<T> list, int flags) {
            if (list == null) {
                // A count of -1 marks a null list, which createTypedArrayList in onTransact reads
                // back as null; an empty list writes just 0.
                parcel.writeInt(-1);
            } else {
                int size = list.size();
                parcel.writeInt(size);
                for (int index = 0; index < size; index++) {
                    // Each element gets its own 1 or 0 marker, so a null entry inside the list
                    // arrives on the other side as null.
                    writeTypedObject(parcel, list.get(index), flags);
                }
            }
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IFontDownloaderService {
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when its
            // Binder comes back into the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.telbevo.reader.service.font.IFontDownloaderService interface,
         * generating a proxy if needed.
         */
        public static IFontDownloaderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this returns the Stub itself and calls skip parceling; otherwise
            // it is null and a Proxy wraps the binder.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && iin instanceof IFontDownloaderService) {
                return ((IFontDownloaderService) iin);
            }
            return new Proxy(binder);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only call codes carry the interface token, so INTERFACE_TRANSACTION and other system
            // codes are not checked.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION -> {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_startDownload -> {
                    java.util.List<ParcelableItem> arg0;
                    // Decodes the list written by _Parcel.writeList; a null list from the client
                    // arrives as null, and an empty one arrives as an empty list.
                    arg0 = data.createTypedArrayList(ParcelableItem.CREATOR);
                    this.startDownload(arg0);
                    // Every call writes this header, even for void methods, because the Proxy
                    // calls readException on the reply before returning.
                    reply.writeNoException();
                }
                case TRANSACTION_cancelDownload -> {
                    this.cancelDownload();
                    reply.writeNoException();
                }
                case TRANSACTION_registerCallback -> {
                    IFontDownloaderCallback arg0;
                    // For a caller in another process, asInterface builds a new Proxy each time,
                    // so the callback handed to unregisterCallback is a different object from the
                    // one registered; implementations must match callbacks by asBinder, not by
                    // reference. A null cb arrives as null.
                    arg0 = IFontDownloaderCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(arg0);
                    reply.writeNoException();
                }
                case TRANSACTION_unregisterCallback -> {
                    IFontDownloaderCallback arg0;
                    arg0 = IFontDownloaderCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(arg0);
                    reply.writeNoException();
                }
                default -> {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        private static class Proxy implements jp.telbevo.reader.service.font.IFontDownloaderService {
            /**
             * The service-side Binder that every call is sent through; it is set once in the
             * constructor.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** フォントダウンロード開始 */
            @Override
            public void startDownload(java.util.List<ParcelableItem> list) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                // A reply parcel is needed because each call waits for an answer; both parcels are
                // recycled in finally whether transact succeeds or throws.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeList(_data, list, 0);
                    // Flags 0 make this a blocking call: the thread waits until the service's
                    // onTransact has run startDownload and written the reply.
                    mRemote.transact(TRANSACTION_startDownload, _data, _reply, 0);
                    // Rethrows any exception the service side wrote into the reply; after
                    // writeNoException it reads the header and returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** フォントダウンロードキャンセル */
            @Override
            public void cancelDownload() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_cancelDownload, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** リスナー登録 */
            @Override
            public void registerCallback(jp.telbevo.reader.service.font.IFontDownloaderCallback cb) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback as a Binder reference, or a null binder when cb is null,
                    // so the service gets a handle it can call into rather than a copy.
                    _data.writeStrongInterface(cb);
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** リスナー登録解除 */
            @Override
            public void unregisterCallback(jp.telbevo.reader.service.font.IFontDownloaderCallback cb) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes follow declaration order starting at FIRST_CALL_TRANSACTION, and the proxy and the
         * stub must agree on them, so adding a method anywhere but the end shifts every later
         * code.
         */
        static final int TRANSACTION_startDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_cancelDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        }

    /**
     * フォントダウンロード開始
     *
     * @param list 取得したいフォントのリスト
     */
    public void startDownload(java.util.List<ParcelableItem> list) throws android.os.RemoteException;

    /** フォントダウンロードキャンセル */
    public void cancelDownload() throws android.os.RemoteException;

    /** リスナー登録 */
    public void registerCallback(jp.telbevo.reader.service.font.IFontDownloaderCallback cb) throws android.os.RemoteException;

    /** リスナー登録解除 */
    public void unregisterCallback(jp.telbevo.reader.service.font.IFontDownloaderCallback cb) throws android.os.RemoteException;
}
