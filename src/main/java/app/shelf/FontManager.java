/*
 * Binds to the font downloader service and relays its events. start binds with the shared
 * ServiceConnection, whose onServiceConnected stores the service proxy in a static field. One
 * static callback stub forwards every service event to whichever FontDownloadListener is
 * registered at that moment. Download and cancel requests reach the service only once the proxy is
 * connected, and registerListener needs the connection too. A lost connection clears the proxy
 * and, if the manager was started, rebinds with the last context.
 */
package app.shelf;

import app.exception.DatabaseException;
import app.exception.DownloadException2;
import app.exception.ShelfException;
import app.model.ParcelableItem;
import app.util.LogUtil2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Iterator;
import java.util.List;

import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.service.font.IFontDownloaderCallback;
import jp.telbevo.reader.service.font.IFontDownloaderService;

public class FontManager extends BaseDao {
    private static IFontDownloaderService service = null;
    private static IFontDownloaderCallback.Stub callback;
    private static FontDownloadListener listener = null;
    private static FontManager instance = null;

    /**
     * Static, so every bind and unbind uses the same connection object, which unbindService
     * requires to match the earlier bind.
     */
    private static ServiceConnection connection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName className,
                IBinder boundService) {
        	FontManager.setService(IFontDownloaderService.Stub.asInterface(boundService));
        }

    	@Override
        public void onServiceDisconnected(ComponentName className) {
    		FontManager.setService(null);
    		// Clearing started first is required: start binds only when started is false, so
    		// without it the rebind would be skipped.
    		if (FontManager.getInstance().isStarted()) {
    			FontManager.getInstance().setStarted(false);
    			FontManager.getInstance().start(FontManager.getInstance().getContext());
    		}
        }
    };

    static {
        // registerListener and unregisterListener always pass this one stub, so the service sees a
        // single callback whatever listener is behind it.
        callback = new IFontDownloaderCallback.Stub() {
        	@Override
            public void started(ParcelableItem item) {
                if (FontManager.getListener() != null) {
                    FontManager.getListener().onStarted(item);
                }
            }

        	@Override
            public void completed() {
                if (FontManager.getListener() != null) {
                    FontManager.getListener().onCompleted();
                }
            }

        	@Override
            public void inProgress(ParcelableItem item, long received) {
                if (FontManager.getListener() != null) {
                    FontManager.getListener().onProgress(item, received);
                }
            }

        	@Override
            public void failed(ParcelableItem item, FailureReason reason) {
                // Failures are logged even when no listener is registered.
                LogUtil2.logForced("download failed: Font filename: " + item.getText());
                if (FontManager.getListener() != null) {
                    FontManager.getListener().onFailed(item, reason);
                }
            }

        	@Override
            public void information(List items) {
                if (FontManager.getListener() != null) {
                    FontManager.getListener().information(items);
                }
            }
        };
    }

    protected FontManager(){

    }

    static FontDownloadListener getListener() {
        return listener;
    }

    static void setService(IFontDownloaderService service) {
        FontManager.service = service;
    }

    public static IFontDownloaderService getService() {
        return service;
    }    

    /**
     * The disconnect handler reaches the started state and context through this instance.
     */
    public static FontManager getInstance(){
        if(instance == null){
            instance = new FontManager();
        }
        return instance;
    }
    
    @Override
    public void start(Context context) {
    	// Switching to a different context first unbinds from the old one and clears started, so
    	// the new context binds afresh; calling start again with the same context does not bind
    	// twice.
    	if (this.context != null && this.context != context) {
    		if (connection != null) {
    			this.context.unbindService(connection);
    			started = false;
    		}
    	}
        this.context = context;
        if (this.context != null && !started) {
        	Intent intent = new Intent(IFontDownloaderService.class.getName());
        	intent.setPackage(this.context.getPackageName());
        	this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        started = true;
    }

    @Override
    public void stop() {
    	// Unbinds only while started, because started records that a bind was requested; the
    	// stored context is cleared either way.
    	if (this.context != null && connection != null && started) {
            this.context.unbindService(connection);
    	}
    	this.context = null;
    	started = false;
    }

    /**
     * Binds again before the call so that the service stays bound. Binding completes
     * asynchronously, so if the proxy is not connected yet, the cancel is skipped without an
     * error.
     */
    public void cancelDownloads() throws DownloadException2, DatabaseException, ShelfException {
        if (!started) {
            throw new DownloadException2("FontManager not started yet");
        }

    	Intent intent = new Intent(IFontDownloaderService.class.getName());
    	intent.setPackage(context.getPackageName());
    	if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
    		try {
    			if (service != null) {
    				service.cancelDownload();
    			}
            } catch (RemoteException e) {
            	throw new DownloadException2(e);
            }
    	}
    }

    public void startDownloads(RequestState requestState, List fileList) throws DownloadException2, ShelfException{
        if (!started) {
            throw new ShelfException("FontManager not started yet");
        }

        // Each listed font's local file is removed by its text name before the service is asked to
        // download the list.
        for (Iterator<ParcelableItem> iter = fileList.iterator(); iter.hasNext();) {
            ParcelableItem parcel = (ParcelableItem) iter.next();
            LocalFileManager.getInstance(context).removeFont(parcel.getText());
        }

    	Intent intent = new Intent(IFontDownloaderService.class.getName());
    	intent.setPackage(context.getPackageName());
    	// As in cancelDownloads, the request is sent only when the proxy is already connected;
    	// otherwise the files are removed but no download starts.
    	if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
    		try {
    			
    			if (service != null) {
    				service.startDownload(fileList);
    			}
                
    		} catch (RemoteException e) {
    			throw new DownloadException2(e);
    		}
    	}
    }

    /**
     * Binds only when not already started, leaving an existing binding and context as they are.
     */
    public void ensureStarted(Context context) {
    	if (!started) {
    		start(context);
    	}
    }

    /**
     * A null listener is ignored. Otherwise the service must already be connected, and the
     * listener is stored only after the callback registers, so a RemoteException leaves the
     * previous listener in place.
     */
    public void registerListener(FontDownloadListener listener) throws DownloadException2{
    	if (listener != null) {
            if (service == null) {
            	throw new DownloadException2();
            }
            
            try {
                service.registerCallback(callback);
            } catch (RemoteException e) {
            	throw new DownloadException2(e);
            }
            FontManager.listener = listener;
    	}
    }

    /**
     * The listener is cleared even when no service is connected, but a RemoteException from the
     * service throws before the clearing.
     */
    public void unregisterListener() throws DownloadException2, DatabaseException, ShelfException {
    	try {
	        if (service != null && callback != null) {
	            service.unregisterCallback(callback);
	        }
    	} catch (RemoteException e) {
    		throw new DownloadException2(e);
    	}
        listener = null;
    }
}
