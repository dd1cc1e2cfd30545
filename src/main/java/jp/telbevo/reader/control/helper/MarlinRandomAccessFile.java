/*
 * Reads DRM-protected content through a Wasabi MediaStream and exposes it as a random-access file
 * that can be sized, read and seeked. The constructor checks the content's license through
 * DrmLicenseManager, throws DrmException if the check fails, and otherwise opens the stream. All
 * other methods work on the single mediaStream field; once close() sets it to null, they throw
 * IOException, except position(), which returns 0. On ErrorCodeException each method records which
 * native call failed and logs the error through DrmLicenseManager; size, seekFrom and stream
 * opening then throw, while the reads, seek, position and seekRelative return their current value.
 */
package jp.telbevo.reader.control.helper;

import app.exception.DrmException;

import shelf.DrmLicenseManager;
import app.util.LogUtil2;
import app.util.NativeCall;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.media.MediaStream;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.viewer.DelegateViewer;
import jp.telbevo.reader.viewer.ViewerContents;

/**
 * 【概要】<br />
 * MarlinのAPIを使用してRandomAccessFileを実装しています。<br />
 *
 *
 *
 */
public class MarlinRandomAccessFile extends BaseRandomAccessFile {
	// ログに表示させるタグ文字列
	private final String logTag = "MarlinCDRandomAccessFile";

	/**
	 * The constructor declares no throws, so DrmException is unchecked; the license check comes
	 * first, so no stream is opened for unlicensed content.
	 */
	public MarlinRandomAccessFile(final File file, final Activity activity, final String drmProvider, final String contentId, final String licenseURL) {
		super(file, activity, drmProvider, contentId, licenseURL);

		filePath = file.getAbsolutePath();
		this.contentId = contentId;
        // Always DCF here, so openStream skips its AES128CBC branch and passes a null format info.
        this.sourceType = MediaStream.SourceType.DCF;
        this.activity = activity;

		// ライセンスのチェックを行う
		DrmException drmException = null;
		if (!DrmLicenseManager.getInstance().checkLicense(contentId)) {
			final String errorMessage = DrmLicenseManager.getRecommendationText2(DrmLicenseManager.RecommendationMapper.RecommendationType.RECOMMEND_CONTACT_SUPPORT);
			// 処理を中断
			drmException = new DrmException(errorMessage);
		}

		// 例外がある場合はスロー
		if (drmException != null) {
			throw drmException;
		}

		// ストリームを開く
		openStream();
	}

	/**
	 * ストリームを開く
	 */
	private void openStream() {
		try {
			MediaStream.FormatInfoGeneric format_info = null;
			// Only AES128CBC streams get a FormatInfoGeneric, which carries the content id with
			// empty license data and a clear-text size of 0.
			if (this.sourceType == MediaStream.SourceType.AES128CBC) {
				format_info = new MediaStream.FormatInfoGeneric();
				format_info.content_id = contentId;
				format_info.license_data = null;
				format_info.ms3_url = null;
				format_info.clear_text_size = 0;
			}
			mediaStream = new MediaStream("file://" + this.filePath, this.sourceType, format_info);
		} catch (NullPointerException e) {
			LogUtil2.logExceptionDetail(e);
		} catch (ErrorCodeException e) {
			LogUtil2.logTagged(logTag, "[" + contentId + "]:" + e.getMessage());
			DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_new);
			reportCrashKeys();
			DrmLicenseManager.recordErrorWithPath(e, filePath);
			DrmException drmException = new DrmException(DrmLicenseManager.getErrorMessage(e));
			throw drmException;
		}
	}

	/**
	 * Takes the viewer contents from either activity type and sets Crashlytics keys for the title,
	 * the volume and whether the entry point is STORE_SAMPLE or RECOMMEND; every exception is
	 * swallowed so that reporting cannot disturb the caller.
	 */
	private void reportCrashKeys() {
		try {
			ViewerContents contents = null;
			if (this.activity instanceof ViewerBaseActivity) {
				contents = ((ViewerBaseActivity)this.activity).getViewerContents();
			} else if (this.activity instanceof BSFragmentActivity) {
				DelegateViewer delegate = ((BSFragmentActivity)this.activity).getReaderContents();
				if (null != delegate) {
					contents = delegate.getContents();
				}
			}
			if (null != contents) {
				FirebaseCrashlytics.getInstance().setCustomKey("title_id", contents.getTitleId());
				FirebaseCrashlytics.getInstance().setCustomKey("vol_no", contents.getVolumeNo());
				boolean isSample = (contents.getEntryPoint() == ViewerContents.EntryPoint.STORE_SAMPLE || contents.getEntryPoint() == ViewerContents.EntryPoint.RECOMMEND);
				FirebaseCrashlytics.getInstance().setCustomKey("sample", isSample);
			}
		} catch (Exception ex) {}
	}

	/**
	 * close
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException {
		// A second close() finds mediaStream null and throws IOException.
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			this.mediaStream.close();
			this.mediaStream = null;
		}
	}

	/**
	 * size
	 * @return ファイルサイズ
	 * @throws IOException
	 */
	@Override
	public long size() throws IOException {
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			try {
				return this.mediaStream.getSize();
			} catch (ErrorCodeException e) {
				DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_getSize);
				reportCrashKeys();
				DrmLicenseManager.recordError(e);
				throw new IOException();
			}
		}
	}

	/**
	 * コンテンツを読み出す
	 * @return 読み出し結果
	 * @throws IOException IO例外
	 */
	@Override
	public int read() throws IOException {
		// Returns the byte left in output[0]; it stays 0 when the stream read throws.
		byte[] output = new byte[1];
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			try {
				this.mediaStream.read(output);
			} catch (ErrorCodeException e) {
				DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_read_arg1);
				reportCrashKeys();
				DrmLicenseManager.recordErrorWithPath(e, filePath);
			}
			return output[0];
		}
	}

	/**
	 * コンテンツを読み出す
	 * @param buffer 読み出し後のバッファ
	 * @return 読み出し結果
	 * @throws IOException IO例外
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		int readBytes = 0;
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			try {
				// readBytes keeps 0 when the read throws, so the caller sees 0 bytes read.
				readBytes = this.mediaStream.read(buffer);
			} catch (ErrorCodeException e) {
				DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_read_arg1);
				reportCrashKeys();
				DrmLicenseManager.recordErrorWithPath(e, filePath);
			}
			return readBytes;
		}
	}

	/**
	 * コンテンツを読み出す
	 * @param buffer バイト配列
	 * @param offset オフセット
	 * @param length 長さ
	 * @return 読み出し結果
	 * @throws IOException IO例外
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int readBytes = 0;
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			try {
				readBytes = this.mediaStream.read(buffer, offset, length);
			} catch (ErrorCodeException e) {
				DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_read_arg3);
				reportCrashKeys();
				DrmLicenseManager.recordError(e);
			}
			return readBytes;
		}
	}

	/**
	 * コンテンツを読み出す
	 * @return 読み出し結果
	 * @throws IOException IO例外
	 */
	@Override
	public int readInt() throws IOException {
		int readInt = 0;
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			// ByteBuffer is big-endian by default: the bytes 00 00 01 02 give 258.
			byte[] buffer = new byte[4];
			this.read(buffer);
			readInt = ByteBuffer.wrap(buffer).getInt();
			return readInt;
		}
	}

	/**
	 * 指定位置へseekする
	 * @param foseek 移動先の位置
	 * @throws IOException IO例外
	 */
	@Override
	public void seek(long foseek) throws IOException {
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			try {
				// Errors are recorded but not rethrown, so the cursor stays where it was.
				this.mediaStream.seek(foseek);
			} catch (ErrorCodeException e) {
				DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_seek);
				reportCrashKeys();
				DrmLicenseManager.recordError(e);
			}
		}

	}

	/**
	 * 基準位置からseekする
	 * @param baseOffset 基準位置からの移動量
	 * @param seeksOffset 基準位置の種別（0:先頭 1:カーソル位置 2:末尾）
	 * @throws IOException IO例外
	 */
	@Override
	public void seekFrom(long baseOffset, int seeksOffset) throws IOException {
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			// 0 seeks to an absolute position, 1 seeks relative to tell(), and 2 seeks relative to
			// getSize(); with size 1000, offset -4 and type 2, the target is 996. Any other type
			// does nothing.
			switch (seeksOffset) {
			case 0:
				try {
					this.mediaStream.seek(baseOffset);
				} catch (ErrorCodeException e) {
					DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_seek);
					reportCrashKeys();
					DrmLicenseManager.recordError(e);
					throw new IOException();
				}
				break;
			case 1:
				try {
					this.mediaStream.seek(this.mediaStream.tell() + baseOffset);
				} catch (ErrorCodeException e) {
					DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_tell_seek);
					DrmLicenseManager.recordError(e);
					throw new IOException();
				}
				break;
			case 2:
				try {
					this.mediaStream.seek(this.mediaStream.getSize() + baseOffset);
				} catch (ErrorCodeException e) {
					DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_tell_seek);
					DrmLicenseManager.recordError(e);
					throw new IOException();
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * スキップ
	 * @param skipTotal スキップするバイト
	 * @return スキップした結果
	 * @throws IOException IO例外
	 */
	@Override
	public int skipBytes(long skipTotal) throws IOException {
		int ret = 0;
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			// Returns seekRelative's result, the new absolute position narrowed to int: at
			// position 100, skipping 20 gives 120.
			ret = (int) this.seekRelative((long) skipTotal);
			return ret;
		}
	}

	/**
	 * ファイルポインタの現在位置を取得
	 * @return ファイルの位置
	 */
	@Override
	public long position() {
		// Returns 0 after close() or when tell() fails.
		long position = 0;
		if (this.mediaStream == null) {
			return position;
		} else {
			try {
				position = this.mediaStream.tell();
			} catch (ErrorCodeException e) {
				DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_tell);
				reportCrashKeys();
				DrmLicenseManager.recordError(e);
			}
			return position;
		}
	}
	/**
	 * 現在位置からの相対ポジションにファイルポインタを移動
	 *
	 * @param relpos オフセット
	 * @return ファイル位置
	 * @throws IOException
	 */
	public long seekRelative(long relpos) throws IOException {
		// tell() plus relpos gives the target: at 50 with relpos -10, this seeks to 40 and returns
		// 40. If tell() throws the result is 0, and if seek() throws the result is the computed
		// target.
		long position = 0;
		if (this.mediaStream == null) {
			throw new IOException();
		} else {
			try {
				position = this.mediaStream.tell();
				position += relpos;
				this.mediaStream.seek(position);
			} catch (ErrorCodeException e) {
				DrmLicenseManager.getInstance().setLastCall(NativeCall.MediaStream_tell_seek);
				reportCrashKeys();
				DrmLicenseManager.recordError(e);
			}
			return position;
		}
	}

	// ロギング用
	private String filePath = null;
	/**
	 * Used in error log messages and, for AES128CBC, in the format info.
	 */
	private String contentId = null;
	/**
	 * Read only by reportCrashKeys to find the viewer contents.
	 */
	private Activity activity = null;
	// Marlinに渡す情報
	private MediaStream.SourceType sourceType = null;
	// Marlinへのアクセス
	private MediaStream mediaStream = null;
}
