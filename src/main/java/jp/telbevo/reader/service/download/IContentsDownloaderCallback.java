package jp.telbevo.reader.service.download;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import jp.telbevo.reader.service.common.FailureReason;

/**
 * コンテンツダウンローダサービスから画面側へのコールバックIF. The second argument of each call is the
 * shelf id the download was started for.
 */
public interface IContentsDownloaderCallback extends IInterface {
    String DESCRIPTOR = "jp.telbevo.reader.service.download.IContentsDownloaderCallback";

    void started(String contentsId, int shelfId) throws RemoteException;

    void completed(String contentsId, int shelfId) throws RemoteException;

    /** 再開した場合は0、それ以外は1を返す */
    int restarted(String contentsId, int shelfId) throws RemoteException;

    void failed(String contentsId, FailureReason reason) throws RemoteException;

    void inProgress(String contentsId, long size, int shelfId) throws RemoteException;

    /**
     * Local-side implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements IContentsDownloaderCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IContentsDownloaderCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IContentsDownloaderCallback) {
                return (IContentsDownloaderCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
