/*
 * Finds a storage root on the device, tests whether it can be written and reports its free and
 * total space. getStoragePath picks the root in order: a user-chosen location that passes the
 * write test, a removable volume, the app's external roots, the system external directory, and
 * then known SD card mounts named in environment variables. The availability and size helpers
 * resolve that path and query StatFs. The write test creates and deletes a timestamped file on a
 * worker thread and gives up after five seconds. Most size methods return -1 when the storage is
 * missing or fails a check.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.core.content.ContextCompat;

import app.preference.ShelfDetailPreference;
import app.shelf.CommonEnvironment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class StorageUtils {
	/**
	 * Loaded once when the class initializes; getExternalRootPaths reads its
	 * externalDevRootFilesDir entry.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

	public static boolean checkWritable(final String path) {
		// A one-element array lets the worker thread in testWrite hand its result back to this
		// method.
		final boolean[] result = {false};
		Date date = new Date(System.currentTimeMillis());
		final SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The file name is the current time to the second, so two checks within the same second
		// use the same name.
		String fileName = simpleDataFormat.format(date) + ".txt";
		String extRootDirName = CommonEnvironment.getExternalRootDir();
		File tmpDirectory = new File(path + File.separator + extRootDirName + File.separator);
		if (!tmpDirectory.exists()) {
			// If mkdirs cannot create the directory, createNewFile in testWrite throws IOException
			// and the result is false.
			tmpDirectory.mkdirs();
		}
		final File tmpFile = new File(path + File.separator + extRootDirName + File.separator, fileName);
		// The test write runs on its own thread so that a hanging storage gives up after 5 seconds
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		Future<?> future = executorService.submit(() -> testWrite(tmpFile, result));
		// shutdown lets the one submitted task finish but accepts no new ones, so the worker
		// thread ends after this single write.
		executorService.shutdown();
		try {
			future.get(5, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			LogUtil2.logDebug("getExternalStoragePath() ERROR:timeout write file");
			// cancel(true) interrupts a write that is still blocked, and the file is deleted in
			// case it was created before the time ran out.
			future.cancel(true);
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			result[0] = false;
		}
		return result[0];
	}


	/**
	 * Success means createNewFile did not throw. It returning false because the file already
	 * exists still counts as writable, and the outcome of delete is not checked.
	 */
	private static void testWrite(File tmpFile, final boolean[] result) {
		try {
			tmpFile.createNewFile();
			tmpFile.delete();
			result[0] = true;
		} catch (IOException ioException) {
			LogUtil2.logDebug("getExternalStoragePath() ERROR:couldn't write file");
			result[0] = false;
		}
	}

	/**
	 * For targetPath "/a/b/c.txt", separator "/" and newPrefixPath "/x", the last separator is at
	 * index 4, which gives "/x/c.txt". A separator found only at index 0, or not found at all,
	 * gives null.
	 */
	public static File rebaseFile(String targetPath, String newPrefixPath, String separator) {
		int index = targetPath.lastIndexOf(separator);
		if (index > 0) {
			return new File(newPrefixPath + targetPath.substring(index));
		} else {
			return null;
		}
	}

	public static long getAvailableBytes(String storagePath, boolean checkWritable) {
		long available = -1;
		// -1 means either the write test failed or StatFs rejected the path with
		// IllegalArgumentException.
		if (checkWritable && !isWritablePath(storagePath)) {
			return available;
		}
		try {
			StatFs stat = new StatFs(storagePath);
			// The block size is widened to long before multiplying, because 4096-byte blocks times
			// one million blocks is already beyond the int range.
			available = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		} catch (IllegalArgumentException e) {
			LogUtil2.logExceptionDetail(e);
		}
		return available;
	}

	public static long getExternalAvailableBytes() {
		File externalDir;
		// The storage path is resolved twice, once in isExternalAvailable and again in
		// getExternalDir, and each time the user location may be write-tested.
		if (StorageUtils.isExternalAvailable() && (externalDir = getExternalDir()) != null) {
			StatFs stat = new StatFs(externalDir.getPath());
			return (long) stat.getBlockSize() * stat.getAvailableBlocks();
		}
		return -1;
	}

	/**
	 * Works like getExternalAvailableBytes but multiplies by the total block count, so used space
	 * is included.
	 */
	public static long getExternalTotalBytes() {
		File externalDir;
		if (StorageUtils.isExternalAvailable() && (externalDir = getExternalDir()) != null) {
			StatFs stat = new StatFs(externalDir.getPath());
			return (long) stat.getBlockSize() * stat.getBlockCount();
		}
		return -1;
	}

	public static File[] getAppExternalDirs(Context context, String type) {
		// A null context gives null rather than an empty array.
		return context == null ? null : ContextCompat.getExternalFilesDirs(context, type);
	}

	public static String getStoragePath(boolean allow_user) {
		// With allow_user set, a user location that exists in preferences and passes the
		// five-second write test is returned before any device scanning.
		if (allow_user) {
			String user_path = CommonEnvironment.getSaveLocation(ShelfDetailPreference.StorageMode.USER);
			if ((user_path != null) && checkWritable(user_path)) {
				return user_path;
			}
		}
		String externalPath = null;
		String internalPath = null;
		String tmpSDCardPath = null;
		try {
			Context context = CommonEnvironment.getCurrentContext();
			if (context != null) {
				ArrayList<String> paths = (ArrayList<String>) getRemovableVolumePaths(context);
				for (int i = 0; i < paths.size(); i++) {
					// Any path containing the primary emulated storage counts as internal and
					// everything else as external. Later entries overwrite earlier ones, so with
					// two removable volumes the last one listed wins.
					if (paths.get(i).contains("/storage/emulated/0")) {
						internalPath = paths.get(i);
					} else {
						externalPath = paths.get(i);
					}
				}
				// The app's external root paths are consulted only when no removable volume was
				// found, and they are classified the same way.
				if (externalPath == null) {
					Iterator rootPathIterator = StorageUtils.getExternalRootPaths(context).iterator();

					while (rootPathIterator.hasNext()) {
						String path = (String) rootPathIterator.next();
						if (path.contains("/storage/emulated/0")) {
							internalPath = path;
						} else {
							externalPath = path;
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure while scanning is logged, and the method goes on with whatever paths had
			// been set so far.
			LogUtil2.logException(e);
		}
		if (externalPath == null) {
			// Falls back to the system's primary external storage directory when no non-emulated
			// root was found.
			externalPath = Environment.getExternalStorageDirectory().getPath();
		}

		// The environment variables are tried in a fixed order and the first one that is set is
		// used. The model-specific mount is tried before the generic EXTERNAL_STORAGE.
		tmpSDCardPath = System.getenv("EXTERNAL_STORAGE_ALL");

		if (tmpSDCardPath == null) {
			tmpSDCardPath = System.getenv("EXTERNAL_ALT_STORAGE");
		}

		if (tmpSDCardPath == null) {
			tmpSDCardPath = System.getenv("SECONDARY_STORAGE");
		}

		if (tmpSDCardPath == null) {
			tmpSDCardPath = System.getenv("EXTERNAL_STORAGE2");
		}

		if (tmpSDCardPath == null) {
			if (Build.MODEL.equals("SC-02D")) {
				tmpSDCardPath = "/mnt/sdcard/extStorages/SdCard";
			}
		}

		if (tmpSDCardPath == null) {
			tmpSDCardPath = System.getenv("EXTERNAL_STORAGE");
		}

		String sdCardPath = null;
		// Matching uses contains, so the chosen value only has to include one of these mounts. The
		// checks run in order and the first match is used.
		if (tmpSDCardPath != null) {
			if (tmpSDCardPath.contains("/mnt/sdcard/external_sd")) {
				sdCardPath = "/mnt/sdcard/external_sd";
			} else if (tmpSDCardPath.contains("/mnt/ext_card")) {
				sdCardPath = "/mnt/ext_card";
			} else if (tmpSDCardPath.contains("/mnt/sdcard-ext")) {
				sdCardPath = "/mnt/sdcard-ext";
			} else if (tmpSDCardPath.contains("/mnt/storage/sdcard")) {
				sdCardPath = "/mnt/storage/sdcard";
			} else if (tmpSDCardPath.contains("/mnt/extSdCard")) {
				sdCardPath = "/mnt/extSdCard";
			} else if (tmpSDCardPath.contains("/mnt/sdcard/extStorages/SdCard")) {
				sdCardPath = "/mnt/sdcard/extStorages/SdCard";
			}
		}
		// A known SD card mount replaces the path only if it does not already contain it
		if (sdCardPath != null && !externalPath.contains(sdCardPath)) {
			externalPath = sdCardPath;
		}
		if (externalPath == null) {
			return internalPath;
		}
		return externalPath;
	}

	public static String getExternalPath() {
		return getStoragePath(true);
	}

	/**
	 * Returns null when the resolved path does not exist or reports zero total size. The path is
	 * resolved once in isStorageUsable and again here.
	 */
	public static File getStorageDir(boolean allow_user) {
		return isStorageUsable(allow_user) ? new File(getStoragePath(allow_user)) : null;
	}

	public static File getExternalDir() {
		return getStorageDir(true);
	}

	/**
	 * For 1,572,864 available bytes and MB, 1572864 / 1024² = 1.5 gives "1.50MB". A negative byte
	 * count gives "--.--MB".
	 */
	public static String formatSize(String storagePath, StorageUnit unit, boolean checkWritable) {
		long available = getAvailableBytes(storagePath, checkWritable);
		if (available < 0) {
			return String.format("%s%s", "--.--", unit.toString());
		}
		double div = 1.0;
		double temp = available;
		switch (unit) {
			case BYTE:
				temp = available;
				break;
			case KB:
				temp /= Math.pow(1024, 1);
				break;
			case MB:
				temp /= Math.pow(1024, 2);
				break;
			case GB:
				temp /= Math.pow(1024, 3);
				break;
			case TB:
				temp /= Math.pow(1024, 4);
				break;
		}
		return String.format("%.2f%s", temp / div, unit.toString());
	}

	public static boolean isExternalAvailable() {
		return isStoragePathAvailable(getExternalPath());
	}

	/**
	 * Returns true only for a non-null path that exists and whose StatFs total size is above zero.
	 * Any exception, including one from StatFs, is logged and gives false.
	 */
	public static boolean isStoragePathAvailable(String storagePath) {
		try {
			if (storagePath != null) {
				File externalDir = new File(storagePath);
				if (externalDir.exists() && externalDir.getPath() != null) {
					StatFs stat = new StatFs(externalDir.getPath());
					if ((long) stat.getBlockSize() * stat.getBlockCount() > 0) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LogUtil2.logExceptionDetail(e);
		}
		return false;
	}

	public static boolean isStorageUsable(boolean allow_user) {
		return isStoragePathAvailable(getStoragePath(allow_user));
	}

	public static boolean isWritablePath(String storagePath) {
		return checkWritable(storagePath);
	}

	public static long getDataAvailableBytes() {
		File data = Environment.getDataDirectory();
		if (data != null) {
			StatFs stat = new StatFs(data.getPath());
			return (long) stat.getBlockSize() * stat.getAvailableBlocks();
		}
		return -1;
	}

	public static long getDataTotalBytes() {
		File data = Environment.getDataDirectory();
		if (data != null) {
			StatFs stat = new StatFs(data.getPath());
			return (long) stat.getBlockSize() * stat.getBlockCount();
		}
		return -1;
	}

	public static String getDataDirPath(Context context) {
		// Returns the parent of the app's files directory, or an empty string when there is no
		// context.
		return context == null ? "" : context.getFilesDir().getParent();
	}

	/**
	 * Returns the first app external root on the primary emulated storage, and otherwise the
	 * system external storage directory, including when context is null.
	 */
	public static File getEmulatedDir(Context context) {
		if (context != null) {
			List<String> paths = getExternalRootPaths(context);
			for (int i = 0; i < paths.size(); i++) {
				if (paths.get(i).contains("/storage/emulated/0")) {
					return new File(paths.get(i));
				}
			}
		}
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * Collects the mount paths of removable volumes only. The order follows
	 * StorageManager.getStorageVolumes.
	 */
	public static List<String> getRemovableVolumePaths(Context context) {
		List<String> paths = new ArrayList<>();
		try {
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			List<StorageVolume> volumes = storageManager.getStorageVolumes();
			String path = null;
			for (StorageVolume volume : volumes) {
				try {
					// On API 30 and above the path comes from getDirectory. Below that, it is read
					// by reflection through a declared getPath method.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						 path = volume.getDirectory().getAbsolutePath();
					} else {
						 path = (String) volume.getClass().getDeclaredMethod("getPath").invoke(volume);
					}
					if (volume.isRemovable()) {
						paths.add(path);
					}
				} catch (NullPointerException e) {
					LogUtil2.logException(e);
				}
			}
		} catch (Exception e) {
			// Any other exception, such as a failed reflective call, ends the whole scan and
			// returns the paths gathered so far.
			LogUtil2.logException(e);
		}
		return paths;
	}

	/**
	 * Turns each app-specific external files directory into its volume root by cutting the path
	 * where the bundle's externalDevRootFilesDir text begins.
	 */
	public static List<String> getExternalRootPaths(Context context) {
		List<String> paths = new ArrayList<>();
		File[] dirs = getAppExternalDirs(context, null);
		if (dirs == null) {
			return paths;
		}
		for (File f : dirs) {
			try {
				String fpath = f.getAbsolutePath();
				int index = fpath.indexOf(resourceBundle.getString("externalDevRootFilesDir"));
				// If the marker starts at index 14, the first 13 characters are kept, which drops
				// the separator before the marker. A marker at index 0 or one not found leaves the
				// path whole.
				String p = (index > 0) ? fpath.substring(0, index - 1) :
						fpath;

				paths.add(p);
			} catch (NullPointerException e) {
				// getExternalFilesDirs can hold null entries for volumes that are unavailable.
				// Such an entry is logged and skipped.
				LogUtil2.logException(e);
			}
		}
		return paths;
	}

	/**
	 * Each step up is a factor of 1024 in formatSize, and the constant's name is used as the
	 * printed suffix.
	 */
	public enum StorageUnit {
		BYTE, KB, MB, GB, TB
	}

	/**
	 * Alias for isStoragePathAvailable with the same null and exception rules.
	 */
	public static boolean isAvailable(String storagePath) {
		return isStoragePathAvailable(storagePath);
	}

	/**
	 * Alias for isWritablePath, so it runs the same timed write test through checkWritable.
	 */
	public static boolean isWritable(String storagePath) {
		return isWritablePath(storagePath);
	}
}
