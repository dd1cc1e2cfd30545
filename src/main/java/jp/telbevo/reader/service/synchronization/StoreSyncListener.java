package jp.telbevo.reader.service.synchronization;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.model.ShelfInfo;

/**
 * StoreServiceの同期結果を受け取るリスナー (the shelf implements it). The service is bound in the
 * app's own process, so the stub itself reaches the service; there is no cross-process proxy.
 */
public interface StoreSyncListener extends IInterface {
    String DESCRIPTOR = "jp.telbevo.reader.service.synchronization.StoreSyncListener";

    void endNotification(ShelfInfo info) throws RemoteException;

    void endFreeReading(int count) throws RemoteException;

    void endRecommend() throws RemoteException;

    void endSynchronize() throws RemoteException;

    void endsheifSyncInquiry(int result, String target) throws RemoteException;

    void failedNotification(String code, String message) throws RemoteException;

    void failedFreeReading(String code, String message) throws RemoteException;

    void failedRecommend(String code, String message) throws RemoteException;

    void failedSynchronize(String code, String message) throws RemoteException;

    void failedsheifSyncInquiry(String code, String message) throws RemoteException;

    void syncStart() throws RemoteException;

    void syncProgress(int state) throws RemoteException;

    void syncEnd() throws RemoteException;

    /**
     * Local-side implementation stub class.
     */
    abstract class Stub extends Binder implements StoreSyncListener {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static StoreSyncListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof StoreSyncListener) {
                return (StoreSyncListener) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
