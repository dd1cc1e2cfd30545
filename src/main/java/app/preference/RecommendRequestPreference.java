/*
 * Stores one recommend-request pair, a title id and a volume number, for each RequestKind in the
 * shelf preference file through BLPreferenceManager. The getters pick the key pair by kind and
 * read it as an int. save writes both ints and then commits the file once. The Limit and Request
 * methods call the same getters and save, so all of them read and write the same four keys.
 */
package app.preference;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

/**
 * おすすめリクエスト対象の作品IDと巻数を保存するクラス.
 * 通常とサンプルで別々に保持します。
 */
public class RecommendRequestPreference {
  
  /**
   * Each kind has its own keys, so saving one never overwrites the other.
   */
  public static enum RequestKind {
    /** 通常 */
    OLD,
    /** サンプル */
    SAMPLE
  }
  
  /**
   * The OLD kind uses these two keys. Any kind other than SAMPLE also falls through to them,
   * including null, because every method tests only for SAMPLE.
   */
  private final String titleIdKey = "recommend_req_title_id";
  private final String volNoKey = "recommend_req_vol_no";
  /**
   * The SAMPLE kind's keys, kept apart from the normal ones.
   */
  private final String sampleTitleIdKey = "recommend_req_title_id_sample";
  private final String sampleVolNoKey = "recommend_req_vol_no_sample";
  
  /**
   * titleIdを取得.
   */
  public int getTitleId(RequestKind kind) {
    if (kind == RequestKind.SAMPLE) {
      // Returns -1 when nothing has been saved for this kind.
      return BLPreferenceManager.getInstance().getInt(sampleTitleIdKey, -1, PrefFileType.SHELF_PREFERNCE);
    }
    else {
      return BLPreferenceManager.getInstance().getInt(titleIdKey, -1, PrefFileType.SHELF_PREFERNCE);
    }
  }
  
  /**
   * volNoを取得.
   */
  public int getVolNo(RequestKind kind) {
    if (kind == RequestKind.SAMPLE) {
      // Like the title id, an unsaved volume number reads as -1, so a caller can test either value
      // against -1 to tell that nothing is stored.
      return BLPreferenceManager.getInstance().getInt(sampleVolNoKey, -1, PrefFileType.SHELF_PREFERNCE);
    }
    else {
      return BLPreferenceManager.getInstance().getInt(volNoKey, -1, PrefFileType.SHELF_PREFERNCE);
    }
  }
  
  /**
   * 保存.
   */
  public void saveDefault(int titleId, int volNo) {
      // Defaults to the normal kind.
      save(titleId, volNo, RequestKind.OLD);
  }
  
  /**
   * 保存.
   */
  public void save(int titleId, int volNo, RequestKind kind) {
    if (kind == RequestKind.SAMPLE) {
      BLPreferenceManager.getInstance().putInt(sampleTitleIdKey, titleId, PrefFileType.SHELF_PREFERNCE);
      BLPreferenceManager.getInstance().putInt(sampleVolNoKey, volNo, PrefFileType.SHELF_PREFERNCE);
    }
    else {
      BLPreferenceManager.getInstance().putInt(titleIdKey, titleId, PrefFileType.SHELF_PREFERNCE);
      BLPreferenceManager.getInstance().putInt(volNoKey, volNo, PrefFileType.SHELF_PREFERNCE);
    }
    // Both values are committed together, so a stored pair is never half updated.
    BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
  }

  /**
   * Reads the same key as getTitleId. There is no separate limit key, so saveLimit, saveRequest
   * and save all overwrite what this returns.
   */
  public int getTitleIdLimit(RequestKind kind) {
    return getTitleId(kind);
  }

  public int getVolNoLimit(RequestKind kind) {
    return getVolNo(kind);
  }

  public void saveLimit(int titleId, int volNo, RequestKind kind) {
    save(titleId, volNo, kind);
  }

  /**
   * Same write as save, with the same single commit at the end.
   */
  public void saveRequest(int titleId, int volNo, RequestKind kind) {
    save(titleId, volNo, kind);
  }
}
