package jp.telbevo.reader.service.download;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * コンテンツダウンローダサービスのIF. The service is bound in the app's own process, so the stub
 * is handed over as is; there is no cross-process proxy.
 */
public interface IContentsDownloaderService extends IInterface {
    String DESCRIPTOR = "jp.telbevo.reader.service.download.IContentsDownloaderService";

    void startDownload(String contentsId, String terminalId, String downloadRootDir, int shelfID, boolean isEnableDownload, long downloadingFileSize) throws RemoteException;

    void cancelDownload(String contentsId) throws RemoteException;

    void deleteDownload(String contentsId) throws RemoteException;

    void updateShelfID(String contentsId, int shelfID) throws RemoteException;

    void registerCallback(IContentsDownloaderCallback cb) throws RemoteException;

    void unregisterCallback(IContentsDownloaderCallback cb) throws RemoteException;

    void stopDownloadService() throws RemoteException;

    /**
     * Local-side implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements IContentsDownloaderService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Returns the service's own stub; null for a binder of another process or interface. */
        public static IContentsDownloaderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IContentsDownloaderService) {
                return (IContentsDownloaderService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
