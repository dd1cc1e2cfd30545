/*
 * Plays two separate audio tracks, a background track that may loop and a one-shot sound, each on
 * its own MediaPlayer created on first use. Once a track is stopped or replaced by a different
 * file, its file is deleted from disk. A play call goes through startMediaPlayer, which resets the
 * player, loads and prepares the file and applies the volume; the prepared listener then starts
 * it. The volume is kept in the book-config DB under key 17 as an int on a 0–15 scale times
 * 100000, and each reload converts it to the player's 0–1 range. A static mute flag replaces that
 * volume with 0, and pause() records which players were playing so that restart() resumes only
 * those.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import app.util.LogUtil2;

import java.io.File;
import java.io.IOException;

import jp.co.welrirel.android.xmdf.app.db.DaoFactory;

/**
 * 音声メディア再生マネージャークラス
 *
 */
public class MediaManager {
	/**
	 * 0(正常終了):仕様
	 */
	public static final int RESULT_OK_CODE = 0;
	/**
	 * -1(異常終了):仕様
	 */
	public static final int RESULT_ERROR_CODE = -1;
	/**
	 * 最大音量<br>
	 */
	public static final int MAX_VOLUME_VALUE = 15;
	/**
	 * 音量変換レート<br>
	 */
	private static final int CONVERT_RATE = 100000;

    /**
     * 初期音量(最大音量)
     */
    public static final float DEFAULT_VOLUME = 1.0f;

    /* application context */
    private Context mContext = null;

    /* Backgound Music Player */
    private MediaPlayer mBgmPlayer = null;

    /* Sound Player */
    private MediaPlayer mSoundPlayer = null;

    /**
     * Static, so one mute setting is shared by every MediaManager instance, and getPlayVolume
     * returns 0.0f while it is true; setMute reloads only the calling instance's players, so other
     * instances pick up the change at their next reload.
     */
    private static boolean mIsMute = false;

    /**
     * Path last handed to the BGM player. deleteMediaFile deletes this file and nulls the field
     * once that succeeds, and playBgm compares it with a new path to decide whether to stop and
     * delete the old file first.
     */
    private String mBgmPath = null;
    /**
     * Plays the same role as mBgmPath for the sound player.
     */
    private String mSoundPath = null;

    /* pause()で一時停止したかどうか */
    private boolean mBgmPaused = false;
    /**
     * Both flags are set only by pause(), and only for a player that was playing; restart(),
     * stopBgm and stopSound clear them.
     */
    private boolean mSoundPaused = false;

    /**
     * 現在設定されている音量に再生中の各音声の音量を変更します。
     */
	public void reloadVolume() {
		// A player that has not been created yet is skipped by the private setVolume, so this is
		// harmless before the first play call.
		reloadVolume(mContext, mBgmPlayer);
		reloadVolume(mContext, mSoundPlayer);
	}
	
	/**
	 * 各音声に第一引数で指定された音量を設定します。
	 * 
	 * @param volume 設定する音量
	 */
	public void setVolume(float volume){
		//設定内容をDBへ登録
		setVolumeToDb(mContext,volume);

		//設定内容を各音声へ反映
		reloadVolume();
	}
	
	/**
	 * 指定された音声に音量を反映させます。
	 * 
	 * @param context コンテキスト
	 * @param mediaPlayer　音量反映先
	 */
	public static void reloadVolume(Context context, MediaPlayer mediaPlayer) {
		// Reads the mute flag and the DB value on every call, so a change to either reaches a
		// player only when a reload runs.
		setVolume(mediaPlayer, getPlayVolume(context));
	}
	
	/**
	 * 指定したMediaPlayerにVolumeを反映する.
	 * 
	 * @param mediaPlayer 対象MediaPlayer
	 * @param volume 音量
	 */
	private static void setVolume(MediaPlayer mediaPlayer, float volume) {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		}
	}
    
    /**
     * コンストラクタ
     * 
     * @param context アプリケーションコンテキスト
     */
    public MediaManager(Context context) {
        // Keeps the application context, whose lifetime is the process rather than one Activity,
        // and uses it for every DB access.
        mContext = context.getApplicationContext();
    }
    
    /**
     * ファイルを消す。
     * @param path 消すファイルのパス
     * @return ファイルを消したらtrue、消せなかったらfalse。
     */
    public static boolean deleteFile(String path) {
        // Returns false for a null path, when checkDelete throws SecurityException, or when
        // File.delete fails, for example because the file does not exist.
        if (path != null) {
            /* 消す権限があるかチェック */
            SecurityManager security = new SecurityManager();
            try {
                security.checkDelete(path);
                new File(path);
                if (new File(path).delete()) {
                    return true;
                }
            } catch (SecurityException e) {
                /* 消す権限がない */
            }
        }
        return false;
    }

    /**
     * パラメータのMediaPlayerがnullなら0を返します。
     * 
     * ベースレイヤーからのBGMの場合、ファイルを消す。ただし、再生中のファイルは消さない。
     *   再生中かどうかは、isEnableFilePathで確認する。
     * サウンドレイヤーからのときはサウンドのファイルを消す。ただし、再生中のファイルは消さない。
     * 
     * @param mediaPlayer メディア再生するプレイヤ
     * @return ファイルを消した場合は0、そうでない場合は-1。
     */
    private int deleteMediaFile(MediaPlayer mediaPlayer) {
        // With no player there is nothing to delete, and that counts as success.
        if (mediaPlayer == null) {
            return RESULT_OK_CODE;
        }
        // The player is compared against the two fields to choose which path to delete; a player
        // that matches neither falls through to RESULT_ERROR_CODE.
        if (mediaPlayer.equals(mBgmPlayer)) {
            // Both callers reset the player before this, so that player is no longer playing; the
            // check keeps the file only while the other player is playing the same path.
            if (!isEnableFilePath(mBgmPath)) {
                if (deleteFile(mBgmPath)) {
                    mBgmPath = null;
                    return RESULT_OK_CODE;
                }
            }
        } else if (mediaPlayer.equals(mSoundPlayer)) {
            if (!isEnableFilePath(mSoundPath)) {
                if (deleteFile(mSoundPath)) {
                    mSoundPath = null;
                    return RESULT_OK_CODE;
                }
            }
        }
        return RESULT_ERROR_CODE;
    }

    /**
     * 音声の読み込み完了、再生準備完了通知を受け取り、それに対する処理を行います。
     * 
     * @return OnPreparedListener
     */
    private static MediaPlayer.OnPreparedListener getOnPreparedListener() {
        MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // startMediaPlayer never calls start(), so this listener is what begins playback
                // once the player reports it is prepared.
                mp.start();
            }
        };
        return onPreparedListener;
    }
    
    /**
     * 再生時の音量を取得します。<br>
     * ミュートフラグがＯＮの場合<br>
     *     →0.0fで返す<br>
     * ミュートフラグがＯＦＦの場合<br>
     *   →DBから設定値を取得して返す。<br>
     * 
     * @param context コンテキスト
     * @return 音量値
     */
    private static float getPlayVolume(Context context){
        float playVolume = 0.0f;
        // When muted, returns 0.0f without reading the DB.
        if(false == mIsMute){
        	playVolume = getVolumeFromDb(context);
        }
    	return playVolume;
    }

    /**
	 *  DBから音量を取得して返す。<br>
	 *
	 * @param context コンテキスト
	 *  @return 音量値
	 */
	private static float getVolumeFromDb(Context context){
        // Reads the same key 17 that setVolumeToDb writes. setVolumeToDb never writes -1 because
        // it clamps to 0 or above, so -1 here yields DEFAULT_VOLUME.
        int volume = DaoFactory.getInstance(context).getBookConfig().read(17);
        if (volume == -1) {
        	return DEFAULT_VOLUME;
        }
        // The stored level runs 0 to MAX_VOLUME_VALUE and the player takes 0 to 1. Example: a
        // stored 750000 gives 0.5f; the largest stored value, 1500000, gives 1.0f.
        return ((float)volume / CONVERT_RATE / MAX_VOLUME_VALUE);
	}
	
    
    /**
     * 引数で渡したFilePathがBGM、またはSoundとして再生中かどうかを調べる
     * @param filepath
     * @return 再生中の場合はtrue、そうでない場合はfalse
     */
    private boolean isEnableFilePath(String filepath) {
        /* mBGMPathかをチェック */
        if (mBgmPath != null && mBgmPath.equals(filepath) && isPlayeing(mBgmPlayer)) {
            return true;
        }
        /* mSoundPathかをチェック */
        if (mSoundPath != null && mSoundPath.equals(filepath) && isPlayeing(mSoundPlayer)) {
            return true;
        }
        // Reached when no playing player holds this path, including when the path belongs only to
        // a paused or reset player.
        return false;
    }

    /**
     * パラメータのMediaPlayerが再生中かを返します。
     * 
     * @param mediaPlayer メディアプレイヤー
     * @return true：再生中
     *         false:停止中
     */
	private boolean isPlayeing(MediaPlayer mediaPlayer) {
        // A null player counts as not playing.
        boolean rslt = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                rslt = true;
            } else {
                rslt = false;
            }
        }
        return rslt;
    }

    private static void pauseMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // Only a playing player is paused, so calling this on an idle or already paused player
            // changes nothing.
            if (mediaPlayer.isPlaying() == true) {
                mediaPlayer.pause();
            }
        }
    }

    private static void reStartMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // Calls start() with no state check; the caller decides whether the player can be
            // started.
            mediaPlayer.start();
        }
    }

    /**
     * MediaPlayerのイベントを設定します。
     * @param mediaPlayer 対象MediaPlayer
     */
    private static void setMediaPlayerListener(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // Called right after the player is constructed, so the stream type is set before any
            // data source or prepare, as MediaPlayer requires.
            mediaPlayer.setOnPreparedListener(getOnPreparedListener());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
	 * 引数で渡された音量情報をDBへ登録します。
	 * 引数の値に補正がある場合は補正後の値をDBへ登録します。
	 * 0.0未満⇒0.0
	 * 15.0より大きい⇒15.0
	 * 
	 * @param volume 登録値
	 */
	private static void setVolumeToDb(Context context, float volume){
		float tmp = volume;
		// Clamps to 0–15 before scaling. Example: 20 becomes 15 and is stored as 1500000; -3
		// becomes 0 and is stored as 0.
		if( tmp > MAX_VOLUME_VALUE ){
			tmp = MAX_VOLUME_VALUE;
		} else if( tmp < 0.0f ){
			tmp = 0.0f;
		}
		
		int volumeValue = (int)(tmp * CONVERT_RATE);
		
		// Writes the value only and touches no player, which is why setVolume reloads afterwards.
		DaoFactory.getInstance(context).getBookConfig().insert(17, volumeValue);
	}

    /**
     * 指定されたオーディオファイルの再生を開始します。
     * @param mediaPlayer メディア再生するプレイヤ
     * @param fileName 再生するメディアファイル名
     * @param isLoop ループ再生がtrueの場合、ループ再生をします。
     *               ループ再生がfalseの場合、ループ再生しません。
     * @return 正常 0
     * 　　　　　　異常 -1
     */
    private int startMediaPlayer(MediaPlayer mediaPlayer, String fileName, boolean isLoop) {
        // With no player there is nothing to start, yet this still reports success.
        if (mediaPlayer == null) {
            return RESULT_OK_CODE;
        }
        try {
            /* 再生 */
            stopMediaPlayer(mediaPlayer);
            // The reset just above returns the player to its idle state, which setDataSource
            // requires; without it a second play on the same player would throw
            // IllegalStateException.
            mediaPlayer.setDataSource(fileName);
            // prepare() is synchronous and throws IOException for a file that cannot be read.
            mediaPlayer.prepare();
            
            // The volume is applied after prepare, using the current mute flag and DB value.
            reloadVolume(mContext, mediaPlayer);
            
            mediaPlayer.setLooping(isLoop);
        } catch (IllegalStateException e) {
            LogUtil2.logExceptionDetail(e);
            // Both failure kinds are logged and reported as RESULT_ERROR_CODE. mBgmPath or
            // mSoundPath was already set by the caller and stays set.
            return RESULT_ERROR_CODE;
        } catch (IOException e) {
            LogUtil2.logExceptionDetail(e);
            return RESULT_ERROR_CODE;
        }
        return RESULT_OK_CODE;
    }

    /**
     * MediaPlayerの再生を停止します。
     * @param mediaPlayer 対象MediaPlayer
     * @return 0
     */
    private static int stopMediaPlayer(MediaPlayer mediaPlayer){
        if (mediaPlayer != null) {
            // Uses reset() rather than stop(): it drops the data source and returns the player to
            // idle, so the same object can load another file.
            mediaPlayer.reset();
        }
        return RESULT_OK_CODE;
    }

    /**
     * 現在設定されている音量値を取得します。
	 * 
     * @return 音量値
     */
	public float getVolume() {
		// Returns the DB value on the player's 0–1 scale and ignores mute; it is not on the 0–15
		// scale setVolume takes. Example: after setVolume(15) this returns 1.0f.
		return getVolumeFromDb(mContext);
	}

    /**
     * ミュートの状態を返す
     * @return true：ミュート中
     *　　　　　　false：ミュートでない
     */
    public boolean isMute() {
        return mIsMute;
    }

    /**
     * 再生中のBGM, サウンドを一時停止します。
     */
	public void pause() {
		// The flags are recorded before pausing because isPlaying turns false afterwards, and
		// restart() relies on them.
		if (isPlayeing(mBgmPlayer)) {
			mBgmPaused = true;
		}
		if (isPlayeing(mSoundPlayer)) {
			mSoundPaused = true;
		}
		pauseMediaPlayer(mBgmPlayer);
		pauseMediaPlayer(mSoundPlayer);
	}

    /**
     * 指定されたオーディオファイルの再生を開始します。
     * @param fileName オーディオファイル名
     * @param isLoop ループ再生する場合はtrue、ループ再生しない場合はfalse
     * @return 正常の場合は0、異常の場合は-1
     */
    public int playBgm(String fileName, boolean isLoop) {
        // The player and its listener are created once and reused by later calls.
        if (mBgmPlayer == null) {
            /* Mediaplayerを生成し、各種設定 */
            mBgmPlayer = new MediaPlayer();
            setMediaPlayerListener(mBgmPlayer);
        }
        // BGMが再生済みでほかのファイルだった場合は、再生中のファイルを止めて次BGMを再生する
        if (mBgmPath != null && !(mBgmPath.equals(fileName))) {
            // Switching to a different file stops the player and deletes the previous file, unless
            // the sound player is playing that same path. Replaying the same path skips this, but
            // startMediaPlayer still resets the player.
            stopBgm();
        }
        
        mBgmPath = fileName;
        
        /* 再生処理へ */
        return startMediaPlayer(mBgmPlayer, fileName, isLoop);
    }

    /**
     * 指定されたオーディオファイルの再生を開始します。
     * @param fileName オーディオファイル名
     * @return 正常の場合は0、異常の場合は-1
     */
    public int playSound(String fileName) {
        if (mSoundPlayer == null) {
            // Mediaplayerを生成し、各種設定
            mSoundPlayer = new MediaPlayer();
            setMediaPlayerListener(mSoundPlayer);
        }
        // Soundが再生済みでほかのファイルだった場合は、再生中のファイルを止めて次Soundを再生する
        if (mSoundPath != null && !(mSoundPath.equals(fileName))) {
            // As in playBgm, a different file stops the player and deletes the previous sound file
            // first.
            stopSound();
        }
        
        mSoundPath = fileName;

        //  再生処理へ
        return startMediaPlayer(mSoundPlayer, fileName, false);
    }

    /**
     * 再生を再開します。
     */
    public void restart() {
        // Starts only the players that pause() paused.
        if (mBgmPaused) {
            reStartMediaPlayer(mBgmPlayer);
        }
        if (mSoundPaused) {
            reStartMediaPlayer(mSoundPlayer);
        }
        // Both flags are cleared even for a player that was not restarted, so a second restart()
        // does nothing.
        mBgmPaused = false;
        mSoundPaused = false;
    }

    /**
     * ミュートの状態をセットする
     * @param isMute true：ミュート
     * 　　　　　　　false：ミュートではない　
     */
    public void setMute(boolean isMute) {
        /* 引数のミュートフラグをセット */
        mIsMute = isMute;
        
        /* 再生中のメディアに、この設定を反映させる */
        reloadVolume();
    }

    /**
     * mBgmPlayerを停止し、BGMファイルを消します。
     * @return 消す必要がない、または消すことに成功した場合は0、そうでなければ-1
     */
    public int stopBgm() {
        /* mBgMPlayerを停止 */
        stopMediaPlayer(mBgmPlayer);
        // Clearing the flag stops a later restart() from starting this stopped player.
        mBgmPaused = false;

        // Deletes the BGM file unless the sound player is playing the same path.
        return deleteMediaFile(mBgmPlayer);
    }

    /**
     * mSoundPlayerを停止し、サウンドファイルを消します。
     * @return 消す必要がない、または消すことに成功した場合は0、そうでなければ-1
     */
    public int stopSound() {
        /* mSoundPlayerを停止 */
        stopMediaPlayer(mSoundPlayer);
        // Does for the sound player what stopBgm does for the BGM player.
        mSoundPaused = false;
        
        return deleteMediaFile(mSoundPlayer);
    }
}
