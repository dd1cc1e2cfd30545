package jp.telbevo.reader.control.helper;

import android.app.Activity;

import java.io.File;
import java.io.IOException;

/**
 * The constructor stores nothing. Each subclass keeps its own file, context and DRM state.
 */
abstract class BaseRandomAccessFile {
	/**
	 * コンストラクタ
	 *
	 * @param file	ファイル名
	 * @param activity	アクティビティ
	 * @param drmProvider	DRM種別
	 * @param crkey	コンテントID
	 * @param licenseURL	ライセンスURL
	 */
	public BaseRandomAccessFile(File file, Activity activity, String drmProvider, String crkey, String licenseURL) {}

	/**
	 * ファイルサイズの取得
	 *
	 * @return ファイルサイズ
	 * @throws IOException
	 */
	public abstract long size() throws IOException;

	/**
	 * 1バイトの読み込み
	 *
	 * @return 結果
	 * @throws IOException
	 */
	public abstract int read() throws IOException;

	/**
	 * バイト配列の読み込み
	 * @param buffer	配列
	 * @return 結果
	 * @throws IOException
	 */
	public abstract int read(byte[] buffer) throws IOException;

	/**
	 * バイト配列の読み込み
	 * @param buffer	配列
	 * @param offset	オフセット
	 * @param length	サイズ
	 * @return 結果
	 * @throws IOException
	 */
	public abstract int read(byte[] buffer, int offset, int length) throws IOException;

	/**
	 * 4バイトの読み込み
	 *
	 * @return 結果
	 * @throws IOException
	 */
	public abstract int readInt() throws IOException;

	/**
	 * ファイルカーソルの移動（絶対値指定）
	 * @param position	位置
	 * @throws IOException
	 */
	public abstract void seek(long position) throws IOException;

	/**
	 * ファイルカーソルの移動（相対値指定）
	 * @param offset	移動量
	 * @param whenceType	移動の種別（先頭基準/カーソル位置基準/末尾基準）
	 * @throws IOException
	 */
	public abstract void seekFrom(long offset, int whenceType) throws IOException;

	/**
	 * バイトスキップ
	 * @param skipTotal	スキップ量
	 * @return	スキップしたサイズ
	 * @throws IOException
	 */
	public abstract int skipBytes(long skipTotal) throws IOException;

	/**
	 * ファイルカーソルの位置取得
	 * @return	位置
	 */
	public abstract long position();

	/**
	 * クローズ
	 * @throws IOException
	 */
	public abstract void close() throws IOException;

}
