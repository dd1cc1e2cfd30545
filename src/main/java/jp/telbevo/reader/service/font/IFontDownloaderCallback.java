/*
 * Carries font download progress from the download service back to a client over Binder as five
 * one-way notifications: a list of item information, the start of one item, its progress, the
 * failure of one item, and completion. A caller holding an IBinder gets an implementation through
 * Stub.asInterface, which returns the local Stub when it is in the same process and a Proxy
 * otherwise. Each Proxy method flattens its arguments into a Parcel and sends it under a fixed
 * transaction code. Stub.onTransact on the receiving side reads the arguments back in the same
 * order and calls the matching method. _Parcel holds the presence-marker encoding both sides
 * share, and Default is a do-nothing implementation.
 */
package jp.telbevo.reader.service.font;

import app.model.ParcelableItem;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import jp.telbevo.reader.service.common.FailureReason;

/** フォントダウンロードサービスからクライアントに送るコールバックインターフェース */
public interface IFontDownloaderCallback extends android.os.IInterface {
    /**
     * Written as the interface token ahead of every call's arguments and checked by
     * enforceInterface on the receiving side, so both ends must use this exact string.
     */
    String DESCRIPTOR = "jp.telbevo.reader.service.font.IFontDownloaderCallback";

    /**
     * Default implementation for IFontDownloaderCallback.
     */
    public static class Default implements jp.telbevo.reader.service.font.IFontDownloaderCallback {
        /** ダウンロード情報の通知 */
        @Override
        public void information(List<ParcelableItem> infos) {}

        /** 個別ダウンロードの開始通知 */
        @Override
        public void started(ParcelableItem current) {}

        /** ダウンロード経過通知 */
        @Override
        public void inProgress(ParcelableItem current, long percentage) {}

        /** ダウンロード完了通知 */
        @Override
        public void completed() {}

        /** 個別ダウンロード失敗通知 */
        @Override
        public void failed(ParcelableItem item, FailureReason reason) {}

        @Override
        public android.os.IBinder asBinder() {
            // Default has no Binder of its own, so it cannot be handed to another process; callers
            // get null here.
            return null;
        }
    }

    /** Nullable parcelables and lists written with a presence marker. */
    class _Parcel {
        /**
         * Takes a raw Creator so that one reader serves both ParcelableItem and FailureReason;
         * each caller casts the result to its own type.
         */
        static Object readObject(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        static void writeList(Parcel parcel, List list, int flags) {
            writeTypedList(parcel, list, flags);
        }

        static void writeObject(Parcel parcel, Parcelable parcelable, int flags) {
            writeTypedObject(parcel, parcelable, flags);
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // Reads the int marker written by writeTypedObject: nonzero means an object follows,
            // and zero means the sender passed null, so nothing more is read.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedList(Parcel parcel, List<T> list, int flags) {
            // A count of -1 marks a null list, which createTypedArrayList on the receiving side
            // reads back as null rather than as an empty list.
            if (list == null) {
                parcel.writeInt(-1);
            } else {
                int size = list.size();
                // The layout is the element count followed by each element with its own marker, so
                // three items with a null in the middle write 3, then 1 and the item, 0, then 1
                // and the item.
                parcel.writeInt(size);
                for (int index = 0; index < size; index++) {
                    writeTypedObject(parcel, list.get(index), flags);
                }
            }
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                // The flags value goes straight to the item's own writeToParcel; every caller in
                // this interface passes 0.
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IFontDownloaderCallback {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when its
            // Binder is used again inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.telbevo.reader.service.font.IFontDownloaderCallback interface,
         * generating a proxy if needed.
         */
        public static IFontDownloaderCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this returns the Stub itself, so calls reach its methods
            // directly with no parceling; across processes it is null and a Proxy wraps the
            // binder.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && iin instanceof IFontDownloaderCallback) {
                return ((IFontDownloaderCallback) iin);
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
            // Only codes from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION carry the interface
            // token, so system codes such as INTERFACE_TRANSACTION skip the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION -> {
                    // Answers a descriptor query with DESCRIPTOR without calling any notification
                    // method.
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_information -> {
                    java.util.List<ParcelableItem> arg0;
                    // Reads the list in the count-and-marker layout written by _Parcel.writeList
                    // and yields null when the sender passed a null list.
                    arg0 = data.createTypedArrayList(ParcelableItem.CREATOR);
                    this.information(arg0);
                }
                case TRANSACTION_started -> {
                    ParcelableItem arg0;
                    arg0 = (ParcelableItem) _Parcel.readObject(data, ParcelableItem.CREATOR);
                    this.started(arg0);
                }
                case TRANSACTION_inProgress -> {
                    ParcelableItem arg0;
                    arg0 = (ParcelableItem) _Parcel.readObject(data, ParcelableItem.CREATOR);
                    long arg1;
                    // The long is read after the item because the proxy writes the item first;
                    // swapping the order on either side breaks decoding.
                    arg1 = data.readLong();
                    this.inProgress(arg0, arg1);
                }
                case TRANSACTION_completed -> {
                    this.completed();
                }
                case TRANSACTION_failed -> {
                    ParcelableItem item;
                    item = (ParcelableItem) _Parcel.readObject(data, ParcelableItem.CREATOR);
                    FailureReason reason;
                    // The reason is read after the item, in the same order that the proxy's failed
                    // method writes them.
                    reason = (FailureReason) _Parcel.readObject(data, FailureReason.CREATOR);
                    this.failed(item, reason);
                }
                default -> {
                    // Codes other than the five notifications go to Binder's own default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // No reply data is written for the notifications, because the proxy sends each one
            // one-way with no reply parcel.
            return true;
        }

        private static class Proxy implements jp.telbevo.reader.service.font.IFontDownloaderCallback {
            /**
             * The remote Binder that every notification is sent through; it is set once in the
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

            /** ダウンロード情報の通知 */
            @Override
            public void information(java.util.List<ParcelableItem> infos) {
                try {
                    // Parcel.obtain takes a parcel from a pool, so the finally block must recycle
                    // it even when writing or sending throws.
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _Parcel.writeList(_data, infos, 0);
                        // FLAG_ONEWAY makes transact return without waiting for the receiver, so a
                        // slow client does not hold up the sender, and exceptions thrown inside
                        // the client's method never come back here.
                        mRemote.transact(TRANSACTION_information, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    // Rethrows whatever transact raised, including the checked RemoteException,
                    // without declaring it, since these methods have no throws clause.
                    throw sneakyThrow(thrown);
                }
            }

            /** 個別ダウンロードの開始通知 */
            @Override
            public void started(ParcelableItem current) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _Parcel.writeObject(_data, current, 0);
                        mRemote.transact(TRANSACTION_started, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /** ダウンロード経過通知 */
            @Override
            public void inProgress(ParcelableItem current, long percentage) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _Parcel.writeObject(_data, current, 0);
                        // Written after the item so that onTransact can read the item first and
                        // then the long.
                        _data.writeLong(percentage);
                        mRemote.transact(TRANSACTION_inProgress, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /** ダウンロード完了通知 */
            @Override
            public void completed() {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_completed, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /** 個別ダウンロード失敗通知 */
            @Override
            public void failed(ParcelableItem item, FailureReason reason) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _Parcel.writeObject(_data, item, 0);
                        _Parcel.writeObject(_data, reason, 0);
                        mRemote.transact(TRANSACTION_failed, _data, null, FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /** Rethrows any throwable, checked or not, without declaring it. */
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // T is inferred as RuntimeException at each call site, so the unchecked cast lets
                // the original throwable propagate unchanged; the return type only lets callers
                // write throw sneakyThrow(...) so the compiler sees that path end.
                throw (T) thrown;
            }
        }

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order and both ends must
         * agree on them, so inserting a method in the middle shifts every later code.
         */
        static final int TRANSACTION_information = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_started = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_inProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_completed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_failed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        }

    /**
     * ダウンロード情報の通知
     *
     * @param infos ダウンロード情報
     */
    public void information(java.util.List<ParcelableItem> infos);

    /**
     * 個別ダウンロードの開始通知
     *
     * @param current ダウンロードコンテンツ情報
     */
    public void started(ParcelableItem current);

    /**
     * ダウンロード経過通知
     *
     * @param current    ダウンロードコンテンツ内容
     * @param percentage 進捗
     */
    public void inProgress(ParcelableItem current, long percentage);

    /**
     * ダウンロード完了通知
     */
    public void completed();

    /**
     * 個別ダウンロード失敗通知
     *
     * @param item   ダウンロード失敗したコンテンツ情報
     * @param reason 失敗理由
     */
    public void failed(ParcelableItem item, FailureReason reason);
}
