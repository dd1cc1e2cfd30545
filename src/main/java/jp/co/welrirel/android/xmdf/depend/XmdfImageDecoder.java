package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**
 * Decodes one image on a new worker thread, then hands the RGB565 bytes to native code on the
 * handler's thread. Each decode keeps its own result fields and posts its own callback; cancelling
 * drops every posted callback, but only the most recent decode's thread is told to stop.
 */
public class XmdfImageDecoder {

	private static final int BV_NO_ERROR = 0;
	private static final int BV_ERROR = -255;
	private static final int BV_ERROR_ALLOCATE = -17;

	static{
		System.loadLibrary("telbevo");
	}

	//JNI
	private native int JNI_AsyncDecodeImageCallBack(byte[] data, int width, int height,
			long decodeInfo, int decodeResult);

	//////////////////////////////////////////
	// メンバ変数
	//////////////////////////////////////////

	// 非同期処理用のハンドラ
	private Handler mHandler = null;

	// 次に返すデコードID
	private int mDecodeID = 0;

	// コールバック用ランナブル
	private Runnable mCallBackRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				AsyncDecodeImageHandler(mColor,mWidth,mHeight,mDecodeInfo,mDecodeResult);
			}catch (Exception e) {
				// Exceptionをキャッチ
				XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);

			}
		}
	};

	// イメージデコードランナブル
	private DecodeRun mDecodeRunnable = null;

	// 展開後の画像データ
	private byte[] mColor = null;

	// 展開後の画像の幅
	private int mWidth = 0;

	// 展開後の画像の高さ
	private int mHeight = 0;

	// ネイティブ側のデコード情報
	private long mDecodeInfo = 0L;

	// デコード結果
	private int mDecodeResult = 0;

	// Xmdf独自例外処理
	private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener;

	// キャンセルとポストの排他用
	private final Object mLock = new Object();

	//////////////////////////////////////////
	// コンストラクタ
	//////////////////////////////////////////

	/** コンストラクタ */
	public XmdfImageDecoder(Handler handler, XmdfUIBase.OnXmdfExceptionListener listener) {
		mHandler = handler;

		mXmdfExceptionListener = listener;
	}

	//////////////////////////////////////////
	// パブリック関数
	//////////////////////////////////////////

	////////////////////////////
	// デコード系
	////////////////////////////
	/**
	 * 非同期で画像をデコードする
	 * @param imageData デコード前の画像データ
	 * @param decodeInfo ネイティブ側のデコード情報
	 * @return デコードID
	 */
	public int AsyncDecodeImage(byte[] imageData,long decodeInfo){

		// 展開後の画像データをnullに初期化
		mColor = null;

		// 各メンバ変数に非同期処理用の値をセット
		mDecodeInfo = decodeInfo;

		mDecodeRunnable = new DecodeRun(imageData, decodeInfo);
		// Every call starts its own thread. The returned ID only increments; CancelAsyncDecode
		// ignores it.
		new Thread(mDecodeRunnable).start();

		// IDを返す
		return this.mDecodeID++;
	}

	/**
	 * デコード結果をネイティブ側へ通知する
	 */
	public void AsyncDecodeImageHandler(byte[] data, int width, int height, long decodeInfo, int decodeResult){

		JNI_AsyncDecodeImageCallBack(data, width, height,decodeInfo, decodeResult);
	}

	/**
	 * 実行中のデコードをキャンセルする
	 * @param decodeID デコードID(未使用)
	 */
	public void CancelAsyncDecode(int decodeID){

		synchronized (mLock) {
			if(mDecodeRunnable != null) {
				// DecodeRunnableを無効にする
				mDecodeRunnable.mIsDecodeCancel = true;
			}

			// 非同期カラーコールバッククラスが初期化されてたら、ハンドラから削除する
			if(mCallBackRunnable != null) {
				// A result already posted but not yet run is dropped here, so native code never hears
				// about the cancelled decode.
				mHandler.removeCallbacksAndMessages(mLock);
			}
		}

		// 展開後の画像データをnullに初期化
		mColor = null;

	}

	///////////////////////////////////////
	// ネイティブクラスから補助される関数
	///////////////////////////////////////

	/** デストラクタの代わり */
	public void destroy() {

		mColor = null;
	}

	/** メモリを開放する  */
	public void releaseMemory() {

		mColor = null;

		synchronized (mLock) {
			if (mDecodeRunnable != null) {
				// 実行中のデコードを無効にする
				mDecodeRunnable.mIsDecodeCancel = true;
			}

			//ハンドラを初期化する
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(mLock);
				mHandler.removeCallbacks(mDecodeRunnable);
				mHandler.removeCallbacks(null);
			}
			mHandler = null;

			mCallBackRunnable = null;
			mDecodeRunnable = null;
		}
	}

	/////////////////////////////////
	// ランナブルクラス
	/////////////////////////////////

	/**
	 * デコード処理を別スレッドで行うためのRunnableクラス
	 */
	private class DecodeRun implements Runnable{

		// デコード処理が終了されたかどうかのフラグ
		public boolean mIsDecodeCancel = false;

		// デコードする元の画像
		private byte[] mImageData = null;

		// This decode's own results, so a decode running at the same time cannot overwrite them.
		private byte[] mColor = null;
		private int mWidth = 0;
		private int mHeight = 0;
		private long mDecodeInfo = 0L;
		private int mDecodeResult = 0;

		// Hands this decode's results to native code on the handler's thread.
		private final Runnable mCallBack = new Runnable() {
			@Override
			public void run() {
				try {
					AsyncDecodeImageHandler(mColor,mWidth,mHeight,mDecodeInfo,mDecodeResult);
				}catch (Exception e) {
					// Exceptionをキャッチ
					XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);

				}
			}
		};

		/** コンストラクタ*/
		public DecodeRun(byte[] imageData, long decodeInfo){

			mImageData = imageData;
			mDecodeInfo = decodeInfo;
		}

		/** キャンセルされていなければコールバックをポストする */
		private void postCallBack() {
			synchronized (mLock) {
				if (!mIsDecodeCancel && mHandler != null) {
					// Posted with mLock as its token, so cancel and release drop it.
					mHandler.postAtTime(mCallBack, mLock, SystemClock.uptimeMillis());
				}
			}
		}

		private void decode() {

			// デコードする元のBitmap
			Bitmap waitDecodeBitmap = null;

			// RGB565に変換した色情報配列
			ByteBuffer buffer = null;

			try {


				//ここから画像処理を始める
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This is only a preference. The bitmap may still come back in another config,
				// which the loop below converts.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				// decodeByteArray returns null for undecodable data. getWidth then throws
				// NullPointerException, which run() reports as BV_ERROR.
				waitDecodeBitmap = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length, opts);

				// 幅と高さを取得
				final int width = waitDecodeBitmap.getWidth();
				final int height = waitDecodeBitmap.getHeight();


				// rgb565の出力用配列を作成
				buffer = ByteBuffer.allocate(width * height * 2);

				// bitmapのConfigを取得
				Bitmap.Config config = waitDecodeBitmap.getConfig();

				//argbの8888から565に
				if (config == Bitmap.Config.RGB_565) {
					// すでにRGB565だった場合の処理

					// バッファにコピー 高速
					waitDecodeBitmap.copyPixelsToBuffer(buffer);
				} else {
					// RGB565では無かった場合の処理

					// 一度1ピクセルづつに分割
					final int pixels[] = new int[width * height];

					// ピクセルに分割
					waitDecodeBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

					final int buffLength = pixels.length;
					for(int i = 0,j = 0; i < buffLength; i++) {
						// 16711680 is 0xFF0000 and 65280 is 0x00FF00, the red and green bytes of
						// an ARGB int.
						final int pixel = pixels[i];

						// 各RGBに分割
						//まず8ビットにする
						byte red = (byte)((pixel & 16711680) >>> 16);
						byte green = (byte)((pixel & 65280) >>> 8);
						byte blue = (byte)((pixel & 255));

						// Only fully transparent pixels turn white. Partial alpha is dropped.
						final boolean transparent = ((byte)((pixel & 0xFF000000) >>> 24) == 0);

						//透明処理（基本白にする）
						if (transparent) {
							red = (byte)255;
							green = (byte)255;
							blue = (byte)255;
						}

						// 565用に色を設定
						byte red565 = (byte)((red&0x00f8) | ((green&0x00e0) >>> 5));
						// The high byte is RRRRRGGG and the low byte is GGGBBBBB. For example,
						// 0xFF0000 gives 0xF8, 0x00, and white gives 0xFF, 0xFF.
						byte green565 = (byte)(((green&0x001c) << 3 & 0x00e0) | (((blue&0x00f8) >>> 3)));

						// 配列に格納
						buffer.put(j++, green565);
						// The low byte goes first, so each 2-byte pixel is little-endian. j
						// advances by 2 per pixel.
						buffer.put(j++, red565);
					}
				}


				// 不要になったデコードするデータ
				mImageData = null;

				// 変数を空に
				waitDecodeBitmap.recycle();
				// Recycling the bitmap does not touch buffer's array, which is what gets published
				// below.
				waitDecodeBitmap = null;

				// デコードCanelでなかったら
				if(!mIsDecodeCancel) {

					// デコード結果を設定する
					mColor = buffer.array();
					mWidth = width;
					mHeight = height;
					mDecodeResult = BV_NO_ERROR;

					// ランナブルをポストする
					postCallBack();

				}
				//領域を解放
				buffer.clear();
			}
			catch(OutOfMemoryError e){
				// 変数を空に
				if(waitDecodeBitmap != null){
					waitDecodeBitmap.recycle();
					waitDecodeBitmap = null;
				}

				//領域を解放
				if(buffer != null){
					buffer.clear();
				}

				mColor = null;
				mWidth = 0;
				mHeight = 0;
				mDecodeResult = BV_ERROR;

				// The fields are reset and the error is rethrown so run() can retry once.
				throw e;
			}
		}

		/**
		 * 別スレッドでデコード処理を行う
		 */
		@Override
		public void run() {

			// On the first OutOfMemoryError, run() garbage-collects and decodes once more. A
			// second OutOfMemoryError reports BV_ERROR_ALLOCATE, and any other exception reports
			// BV_ERROR. After cancel, nothing is posted.
			try {
				// デコード処理を行う
				decode();

			}catch(OutOfMemoryError e) {
				if(!mIsDecodeCancel) {

					try {
						// ガベージコレクションをかけてみる
						System.gc();

						// もう一回デコードしてみる
						decode();

					}catch(OutOfMemoryError e1) {
						if(!mIsDecodeCancel) {

							// decode() already set BV_ERROR in its catch. This replaces it with
							// the allocation code.
							mDecodeResult = BV_ERROR_ALLOCATE;

							// ランナブルをポストする
							postCallBack();
						}
					}catch(Exception e1) {
						if(!mIsDecodeCancel) {

							mDecodeResult = BV_ERROR;

							// ランナブルをポストする
							postCallBack();

						}
					}
				}

			}catch(Exception e) {
				if(!mIsDecodeCancel) {


					mDecodeResult = BV_ERROR;

					// ランナブルをポストする
					postCallBack();
				}
			}
		}
	}
}
