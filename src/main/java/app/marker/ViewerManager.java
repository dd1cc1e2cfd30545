package app.marker;

import app.model.DownloadRecord;

import android.content.Context;

import app.util.LogUtil2;

import jp.telbevo.reader.viewer.ViewerContents;

/**
 * <strong>[en]</strong>： The {@code ViewerManager} class coordinates the
 * {@link PrimaryPlayer} and {@link MarkerSyncController} components. It is a singleton that
 * exposes helpers for starting, stopping, notifying and releasing the controllers.
 *
 * <p><strong>[ja]</strong>：{@code ViewerManager} クラスは
 * {@link PrimaryPlayer} と {@link MarkerSyncController} を統括します。シングルトンとして
 * 実装されており、コントローラの開始・停止・通知・解放をまとめて行います。</p>
 */
public class ViewerManager {
    /**
     * Created lazily by getInstance and never reset, so controllers and flags carry over from one
     * init or release call to the next.
     */
    private static ViewerManager instance;

    /**
     * Set only by init, from the contents' preview mode. While false, applyListenerObject does
     * nothing and startPolling stops at once instead of polling.
     */
    private boolean enabled = false;

	private PrimaryPlayer primary = null;

	private MarkerSyncController secondary = null;

	public boolean active = false;

	/**
	 * Set by startWithListener when it starts a controller. Cleared by handleStatus and by
	 * stopByFlags.
	 */
	private boolean pending = false;

    /**
     * <strong>[en]</strong>： Returns, for each of the three flags, whether the corresponding
     * controller reports a non-null value.
     *
     * <p><strong>[ja]</strong>：3 種類のフラグごとに、対応するコントローラが null 以外の値を
     * 返すかどうかを配列で返します。</p>
     *
     * @return <strong>[en]</strong>： Flags in the order
     *     {@code [primary, secondary, callback]}. <p><strong>[ja]</strong>：配列順は
     *     {@code [primary, secondary, callback]} です。</p>
     */
    public boolean[] getAvailability() {
        // A flag stays false when its controller is absent. Slot 2 reads the primary player's
        // callback; it is not a third controller.
        boolean[] availability = new boolean[]{false, false, false};
        if (null != primary) {
            availability[ 0 ] = ( null != primary.getListener() );
            availability[ 2 ] = ( null != primary.getCallback() );
        }
        if (null != secondary) {
            availability[ 1 ] = ( null != secondary.getListener() );
        }
        return availability;
    }

    /**
     * <strong>[en]</strong>： Indicates whether the primary player reports completion.
     *
     * <p><strong>[ja]</strong>：プライマリプレイヤーが完了状態かどうかを判定します。</p>
     *
     * @return <strong>[en]</strong>： {@code true} when the primary player reports completion,
     *     otherwise {@code false}. <p><strong>[ja]</strong>：プライマリプレイヤーが
     *     完了状態の場合は {@code true}、それ以外は {@code false} を返します。</p>
     */
    public boolean isCompleted() {
        if ( null != primary ) {
            return primary.isCompleted();
        }
        return false;
    }

    /**
     * <strong>[en]</strong>： Indicates whether a start request is waiting for a status to be
     * handled.
     *
     * <p><strong>[ja]</strong>：開始要求後、ステータス処理待ちかどうかを示します。</p>
     *
     * @return <strong>[en]</strong>： {@code true} while pending. <p><strong>[ja]</strong>：待ち中の場合は
     *     {@code true} を返します。</p>
     */
    public boolean isPending() {
        return pending;
    }

    /**
     * <strong>[en]</strong>： Stops the requested controllers right away, or polls both
     * controllers on a background thread until the requested state is satisfied or a timeout
     * elapses.
     *
     * <p><strong>[ja]</strong>：要求されたコントローラを即時停止するか、要求状態が満たされるまで
     * バックグラウンドスレッドで両コントローラを監視し、一定時間でタイムアウトします。</p>
     *
     * @param availability <strong>[en]</strong>： Target availability for each sync flag.
     *     <p><strong>[ja]</strong>：同期フラグごとの期待状態。</p>
     * @param running <strong>[en]</strong>： Indicates whether the requested state already
     *     matches. <p><strong>[ja]</strong>：要求状態が既に一致しているかどうか。</p>
     */
    private void startPolling(final boolean[] availability, boolean running) {
        // running means a requested flag already matched in updateStates, so the stop can happen
        // without waiting.
        if (running || !enabled) {
            stopByFlags(availability);

        } else {
            // Status 0 goes out before the poll thread starts. Status 1 goes out after it ends,
            // whether it matched or timed out.
            notifyControllers(availability, 0);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    boolean synched = false;
                    // 100 passes of 200 ms each give a wait of about 20 seconds before the timeout
                    // path runs.
                    for (int ix = 0; ix < 100; ix++) {
                        // An interrupt only cuts one sleep short; the loop keeps polling.
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A fresh snapshot is taken on each pass; slots whose controller is absent
                        // stay false.
                        boolean[] current = new boolean[]{false, false, false};
                        readStates(current);

                        if ( anyMatch(availability, current) ) {
                            synched = true;
                            break;
                        }
                    }
                    notifyControllers(availability, 1);
                    if ( synched ) {
                        ViewerManager.this.stopByFlags(availability);
                    } else {
                        // On timeout both present controllers get onTimeout, whatever flags were
                        // requested.
                        synchronized (ViewerManager.this) {
                            if ( null != primary ) {
                                primary.onTimeout();
                            }
                            if ( null != secondary ) {
                                secondary.onTimeout();
                            }
                        }
                    }
                    Thread.yield();
                }
            };
            // The poll runs off the caller's thread, so startPolling returns before the outcome is
            // known. The thread reads the primary and secondary fields again on each pass.
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * <strong>[en]</strong>： Notifies the selected controllers about a synchronization event.
     *
     * <p><strong>[ja]</strong>：指定されたコントローラに同期イベントを通知します。</p>
     *
     * @param availability <strong>[en]</strong>： Target flags for notification.
     *     <p><strong>[ja]</strong>：通知対象のフラグ。</p>
     * @param status <strong>[en]</strong>： Status code representing the event.
     *     <p><strong>[ja]</strong>：イベントを表すステータスコード。</p>
     */
    private synchronized void notifyControllers(boolean[] availability, int status) {
        if ( availability[0] && (null != primary) ) {
            primary.notifyStatus(status);
        }
        if ( availability[1] && (null != secondary) ) {
            secondary.notifyStatus(status);
        }
    }

    /**
     * <strong>[en]</strong>： Returns whether any of the requested flags are satisfied by the
     * current state snapshot.
     *
     * <p><strong>[ja]</strong>：指定フラグのうち 1 つでも条件が満たされているかを判定します。</p>
     *
     * @param targets <strong>[en]</strong>： Flags whose truth values must match the snapshot.
     *     <p><strong>[ja]</strong>：スナップショットと一致させたいフラグ値。</p>
     * @param values <strong>[en]</strong>： Current state snapshot.
     *     <p><strong>[ja]</strong>：現在の状態スナップショット。</p>
     * @return <strong>[en]</strong>： {@code true} if at least one requested flag matches.
     *     <p><strong>[ja]</strong>：指定フラグが 1 つでも一致した場合は {@code true}。</p>
     */
    private boolean anyMatch(boolean[] targets, boolean[] values) {
        boolean matched = false;
        // Only slots set true in targets can match, so an all-false target never matches and
        // polling runs until timeout. The loop follows values.length, so targets needs at least
        // that many slots. Example: targets {true,false,false} with values {true,true,false} gives
        // true; targets {false,true,false} with values {true,false,true} gives false.
        for (int ix = 0; ix < values.length; ix++) {
            if ( (true == targets[ix]) && (values[ix] == targets[ix]) ) {
                matched = true;
            }
        }
        return matched;
    }

    /**
     * <strong>[en]</strong>： Provides the singleton instance of the viewer manager.
     *
     * <p><strong>[ja]</strong>：{@code ViewerManager} のシングルトンインスタンスを取得します。</p>
     *
     * @return <strong>[en]</strong>： The shared {@code ViewerManager} instance.
     *     <p><strong>[ja]</strong>：共有の {@code ViewerManager} インスタンス。</p>
     */
    public static synchronized ViewerManager getInstance() {
        // synchronized makes concurrent first calls share one instance.
        if (instance == null) {
            instance = new ViewerManager();
        }
        return instance;
    }

    /**
     * <strong>[en]</strong>： Populates the provided array with the current state of each
     * controller.
     *
     * <p><strong>[ja]</strong>：各コントローラの状態を配列に書き込みます。</p>
     *
     * @param states <strong>[en]</strong>： Output array receiving the controller states.
     *     <p><strong>[ja]</strong>：状態を格納する配列。</p>
     */
    private synchronized void readStates(boolean[] states) {
        // Slots of absent controllers are left untouched, which is why callers pass an all-false
        // array. Slot 2 repeats the primary's readiness, in line with the primary-callback slot of
        // the flag arrays.
        for (int ix = 0; ix < states.length; ix++) {
            switch (ix) {
            case 0:
                if ( null != primary ) {
                    states[ix] = primary.isReady();
                }
                break;

            case 1:
                if ( null != secondary ) {
                    states[ix] = secondary.isReady();
                }
                break;

            case 2:
                if ( null != primary ) {
                    states[ix] = primary.isReady();
                }
                break;
            }
        }
    }

    /**
     * <strong>[en]</strong>： Prepares the requested controllers; the primary player also gets the
     * record and is started.
     *
     * <p><strong>[ja]</strong>：要求されたコントローラを準備します。プライマリプレイヤーには
     * レコードを設定して開始します。</p>
     *
     * @param availability <strong>[en]</strong>： Flags indicating which controllers are
     *     affected. <p><strong>[ja]</strong>：対象のコントローラを示すフラグ。</p>
     * @param listener <strong>[en]</strong>： Record to set on the primary player, may be
     *     {@code null}. <p><strong>[ja]</strong>：プライマリプレイヤーに設定するレコード（null 可）。</p>
     * @param restarting <strong>[en]</strong>： {@code true} when the sync controller should restart
     *     immediately after preparation. <p><strong>[ja]</strong>：準備後にコントローラを再開する場合は
     *     {@code true}。</p>
     */
    public void applyListener(boolean[] availability, DownloadRecord listener, boolean restarting) {
        // The order is prepare, then record, then start, so the player starts with the record
        // already set. A null record leaves whatever record was set before.
        if ( availability[ 0 ] && (null != primary) ) {
            primary.prepare();
            if (null != listener) {
                primary.setRecord(listener);
            }
            primary.start();
            LogUtil2.logDebug("set Listener ");
        }

        if ( availability[ 1 ] && (null != secondary) ) {
            secondary.prepare();
            // Without restarting, the sync controller is only prepared.
            if (restarting) {
                secondary.restart();
            }
        }
    }

    /**
     * <strong>[en]</strong>： Clears or deregisters the provided listener information.
     *
     * <p><strong>[ja]</strong>：渡されたリスナー情報をクリアまたは解除します。</p>
     *
     * @param availability <strong>[en]</strong>： Flags indicating which controller requires
     *     clearing. <p><strong>[ja]</strong>：リセットするコントローラを示すフラグ。</p>
     */
    public void clearListeners(boolean[] availability) {
        // An IllegalAccessException from any step is logged, and the steps after it are skipped.
        try {
            if ( availability[ 0 ] && (null != primary) ) {
                primary.clearListener();
                LogUtil2.logDebug("set Listener ");
            }
            if ( availability[ 1 ] && (null != secondary) ) {
                secondary.clearListener();
            }
            if ( availability[ 2 ] && (null != primary) ) {
                primary.setCallback(null);
                LogUtil2.logDebug("set Listener ");
            }

        } catch (IllegalAccessException e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * <strong>[en]</strong>： Captures the current state and starts polling for synchronization.
     *
     * <p><strong>[ja]</strong>：現在の状態を取得し、同期ポーリングを開始します。</p>
     *
     * @param availability <strong>[en]</strong>： Flags describing the desired controller states.
     *     <p><strong>[ja]</strong>：期待するコントローラ状態を表すフラグ。</p>
     */
    public void updateStates(boolean[] availability) {
        // The snapshot is taken on the calling thread. If a requested flag is already ready,
        // startPolling stops at once and no thread is started.
        boolean[] current = new boolean[]{false, false, false};
        readStates(current);

        boolean match = anyMatch(availability, current);
        startPolling(availability, match);
    }

    /**
     * <strong>[en]</strong>： Suspends playback on the specified controllers.
     *
     * <p><strong>[ja]</strong>：指定されたコントローラの再生を一時停止します。</p>
     *
     * @param availability <strong>[en]</strong>： Flags indicating which controllers to suspend.
     *     <p><strong>[ja]</strong>：一時停止対象を示すフラグ。</p>
     */
    public void suspendPlayback( boolean[] availability ) {
        if ( (null != primary) && availability[0] ) {
            primary.suspend();
        }
        if ( (null != secondary) && availability[1] ) {
            secondary.suspend();
        }
    }

    /**
     * <strong>[en]</strong>： Resumes playback on all underlying controllers.
     *
     * <p><strong>[ja]</strong>：すべてのコントローラの再生を再開します。</p>
     */
    public void resumeControllers() {
        if ( null != primary ) {
            primary.resume();
        }
        if ( null != secondary ) {
            secondary.resume();
        }
    }

    /**
     * <strong>[en]</strong>： Handles high level status codes and coordinates the transition
     * between playback states.
     *
     * <p><strong>[ja]</strong>：高レベルのステータスコードを処理し、再生状態間の遷移を制御します。</p>
     *
     * @param status <strong>[en]</strong>： Status code describing the desired transition.
     *     <p><strong>[ja]</strong>：遷移内容を表すステータスコード。</p>
     */
    public void handleStatus(int status) {
        // pending is cleared for every code, including unrecognised ones, which otherwise do
        // nothing.
        pending = false;
        // 6/7/8 drive the primary player, 17/18/19 the sync controller and 23/24/25 both. Within
        // each triple the order is stop, start, pause.
        if (6 == status) {
            if (null != primary) {
                primary.stop();
            }
        } else if (7 == status) {
            if (null != primary) {
                primary.start();
            }
        } else if (8 == status) {
            if (null != primary) {
                primary.pause();
            }
        } else if (17 == status) {
            if (null != secondary) {
                secondary.stop();
            }
        } else if (18 == status) {
            if (null != secondary) {
                secondary.start();
            }
        } else if (19 == status) {
            if (null != secondary) {
                secondary.pause();
            }
        } else if (23 == status) {
            if (null != primary) {
                primary.stop();
            }
            if (null != secondary) {
                secondary.stop();
            }
        } else if (24 == status) {
            if (null != primary) {
                primary.start();
            }
            if (null != secondary) {
                secondary.start();
            }
        } else if (25 == status) {
            if (null != primary) {
                primary.pause();
            }
            if (null != secondary) {
                secondary.pause();
            }
        }
    }

    /**
     * <strong>[en]</strong>： Sets the audible state for the primary player.
     *
     * <p><strong>[ja]</strong>：プライマリプレイヤーの可聴状態を設定します。</p>
     *
     * @param audible <strong>[en]</strong>： {@code true} to enable audio output.
     *     <p><strong>[ja]</strong>：音声出力を有効にする場合は {@code true}。</p>
     */
    public void setAudible(boolean audible) {
        if ( null != primary ) {
            primary.setAudible(audible);
        }
    }

    /**
     * <strong>[en]</strong>： Marks the manager as active or inactive.
     *
     * <p><strong>[ja]</strong>：マネージャのアクティブ状態を設定します。</p>
     *
     * @param active <strong>[en]</strong>： {@code true} if the manager should be treated as
     *     active. <p><strong>[ja]</strong>：アクティブ状態にする場合は {@code true}。</p>
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * <strong>[en]</strong>： Configures the primary player to loop or stop after completion.
     *
     * <p><strong>[ja]</strong>：プライマリプレイヤーの終了時にループするか停止するかを設定します。</p>
     *
     * @param loop <strong>[en]</strong>： {@code true} to enable looping.
     *     <p><strong>[ja]</strong>：ループを有効にする場合は {@code true}。</p>
     */
    public void setLooping(boolean loop) {
        if ( null != primary ) {
            primary.setLooping(loop);
        }
    }

    /**
     * <strong>[en]</strong>： Registers the provided listener object with the appropriate
     * controllers.
     *
     * <p><strong>[ja]</strong>：指定されたリスナーオブジェクトを適切なコントローラに登録します。</p>
     *
     * @param listener <strong>[en]</strong>： Listener implementation supplied by callers.
     *     <p><strong>[ja]</strong>：呼び出し元から提供されたリスナー実装。</p>
     * @param availability <strong>[en]</strong>： Flags indicating which controllers should receive
     *     the listener. <p><strong>[ja]</strong>：登録を行うコントローラのフラグ。</p>
     */
    public void applyListenerObject( Object listener, boolean[] availability ) {
        try {
            // Registrations are dropped while not enabled. An object that implements several
            // listener types is registered in every slot it is flagged for.
            if ( enabled ) {
                if ( availability[0]
                        && (listener instanceof PrimaryPlayer.SyncCallback) ) {
                    if ( null != primary ) {
                        primary.setListener( (PrimaryPlayer.SyncCallback) listener );
                        LogUtil2.logDebug("set Listener ");
                    }
                }

                if ( availability[1]
                        && (listener instanceof MarkerSyncController.SyncListener) ) {
                    if ( null != secondary ) {
                        secondary.setListener( (MarkerSyncController.SyncListener) listener );
                    }
                }

                if ( availability[2]
                        && (listener instanceof PrimaryPlayer.PlayerCallback) ) {
                    if ( null != primary ) {
                        primary.setCallback(
                                (PrimaryPlayer.PlayerCallback) listener );
                        LogUtil2.logDebug("set Listener ");
                    }
                }
            }

        } catch (IllegalAccessException e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * <strong>[en]</strong>： Returns the current indices for the primary player and sync
     * controller.
     *
     * <p><strong>[ja]</strong>：プライマリプレイヤーとマーカーコントローラの現在のインデックスを取得します。</p>
     *
     * @return <strong>[en]</strong>： Array containing {@code [primaryIndex, secondaryIndex]}.
     *     <p><strong>[ja]</strong>：{@code [primaryIndex, secondaryIndex]} の配列。</p>
     */
    public int[] getIndices() {
        // These defaults are returned when a controller is absent.
        int[] index = {0, 4};

        if ( null != primary ) {
            index[0] = primary.getIndex();
        }
        if ( null != secondary ) {
            index[1] = secondary.getIndex();
        }
        return index;
    }

    /**
     * <strong>[en]</strong>： Picks the larger of the primary and secondary version identifiers.
     *
     * <p><strong>[ja]</strong>：プライマリとセカンダリのバージョン識別子のうち大きい方を返します。</p>
     *
     * @return <strong>[en]</strong>： The lexicographically larger version or {@code null} when
     *     either is unavailable. <p><strong>[ja]</strong>：より大きいバージョン文字列、またはどちらかが
     *     取得できない場合は {@code null}。</p>
     */
    public String getLargerVersion() {
        if ( (null == primary) || (null == secondary) ) {
            return null;
        }
        String primaryVersion = primary.getVersion();
        String secondaryVersion = secondary.getVersion();
        if ( (null != primaryVersion ) && (null != secondaryVersion) ) {
            // String.compareTo orders by character code, not by numeric parts, so "1.9" ranks
            // above "1.10". Equal strings return the primary's.
            int comp = primaryVersion.compareTo(secondaryVersion);
            if ( comp < 0 ) {
                return secondaryVersion;
            }
            return primaryVersion;
        }
        return null;
    }

    /**
     * <strong>[en]</strong>： Stops any active controllers.
     *
     * <p><strong>[ja]</strong>：動作中のコントローラを停止します。</p>
     */
    public void stopAll() {
        if ( null != primary ) {
            // The primary is marked as stopping before stop() is called. stopByFlags keeps the
            // same order when slots 2 and 0 are both set.
            primary.setStopping(true);
            primary.stop();
        }
        if ( null != secondary ) {
            secondary.stop();
        }
    }

    /**
     * <strong>[en]</strong>： Starts playback on the controllers requested by the availability
     * flags and optionally attaches a listener.
     *
     * <p><strong>[ja]</strong>：可用性フラグに基づき再生処理を開始し、必要に応じてリスナーを設定します。</p>
     *
     * @param availability <strong>[en]</strong>： Flags indicating which controllers should start.
     *     <p><strong>[ja]</strong>：開始対象のコントローラを示すフラグ。</p>
     * @param listener <strong>[en]</strong>： Listener to apply before starting.
     *     <p><strong>[ja]</strong>：開始前に適用するリスナー。</p>
     * @return <strong>[en]</strong>： {@code true} when a controller was started.
     *     <p><strong>[ja]</strong>：いずれかのコントローラを開始した場合は {@code true}。</p>
     */
    public boolean startWithListener(boolean[] availability, DownloadRecord listener) {
        // Slot 2 only sets the record; it neither starts the player nor sets pending.
        if ( availability[2] && (null != primary) ) {
            if (null != listener) {
                primary.setRecord(listener);
            }
            LogUtil2.logDebug("set Listener ");
        }

        boolean result = false;
        if ( availability[0] && (null != primary) ) {
            // pending stays true until handleStatus or stopByFlags clears it.
            pending = true;
            primary.start();
            result = true;
        }
        if ( availability[1] && (null != secondary) ) {
            pending = true;
            secondary.start();
            result = true;
        }

        return result;
    }

    /**
     * <strong>[en]</strong>： Stops playback on the controllers requested by the availability
     * flags.
     *
     * <p><strong>[ja]</strong>：可用性フラグで指定されたコントローラのみ再生を停止します。</p>
     *
     * @param availability <strong>[en]</strong>： Flags indicating which controllers to stop.
     *     <p><strong>[ja]</strong>：停止対象のコントローラを示すフラグ。</p>
     * @return <strong>[en]</strong>： Always {@code false}.
     *     <p><strong>[ja]</strong>：常に {@code false}。</p>
     */
    public synchronized boolean stopByFlags(boolean[] availability) {
        pending = false;
        // Slot 2 only marks the primary as stopping; the stop() call itself needs slot 0.
        if ( availability[2] ) {
            if (null != primary) {
                primary.setStopping(true);
            }
        }
        if ( availability[0] ) {
            if (null != primary) {
                primary.stop();
            }
        }
        if ( availability[1] ) {
            if (null != secondary) {
                secondary.stop();
            }
        }

        // Always false, whatever was stopped.
        return false;
    }

    /**
     * <strong>[en]</strong>： Releases all controller instances and resets internal references.
     *
     * <p><strong>[ja]</strong>：各コントローラを解放し、内部参照をリセットします。</p>
     */
    public synchronized void release() {
        // The references are nulled after release, so later calls act as if no controller exists
        // until init creates new ones.
        if ( null != primary ) {
            primary.release();
        }
        if ( null != secondary ) {
            secondary.release();
        }
        primary = null;
        secondary = null;
    }

    /**
     * <strong>[en]</strong>： Returns the current title from the primary player or an empty string
     * when unavailable.
     *
     * <p><strong>[ja]</strong>：プライマリプレイヤーのタイトルを取得します。存在しない場合は空文字を返します。</p>
     *
     * @return <strong>[en]</strong>： Title string from the primary player.
     *     <p><strong>[ja]</strong>：プライマリプレイヤーのタイトル。</p>
     */
    public String getTitle() {
        if ( null != primary ) {
            return primary.getTitle();
        }
        return "";
    }

    /**
     * <strong>[en]</strong>： Provides the current record from the primary player.
     *
     * <p><strong>[ja]</strong>：プライマリプレイヤーから現在のレコードを取得します。</p>
     *
     * @return <strong>[en]</strong>： The current {@link DownloadRecord} or {@code null} when
     *     unavailable. <p><strong>[ja]</strong>：現在のダウンロードレコード、存在しない場合は
     *     {@code null}。</p>
     */
    public DownloadRecord getCurrentListener() {
        if ( null != primary ) {
            return primary.getRecord();
        }
        return null;
    }

    /**
     * <strong>[en]</strong>： Indicates whether the manager is considered active.
     *
     * <p><strong>[ja]</strong>：マネージャがアクティブ扱いかどうかを返します。</p>
     *
     * @return <strong>[en]</strong>： {@code true} when active.
     *     <p><strong>[ja]</strong>：アクティブの場合は {@code true}。</p>
     */
    public boolean isActive() {
        return active;
    }

    /**
     * <strong>[en]</strong>： Retrieves the version string of the requested controller.
     *
     * <p><strong>[ja]</strong>：指定されたコントローラのバージョン文字列を取得します。</p>
     *
     * @param primaryTarget <strong>[en]</strong>： {@code true} to inspect the primary player.
     *     <p><strong>[ja]</strong>：プライマリプレイヤーを参照する場合は {@code true}。</p>
     * @return <strong>[en]</strong>： Version string; empty when the controller is unavailable.
     *     <p><strong>[ja]</strong>：バージョン文字列を返し、取得できない場合は空文字を返します。</p>
     */
    public String getSourceName(boolean primaryTarget) {
        if ( primaryTarget ) {
            if ( null != primary ) {
                return primary.getVersion();
            }
        } else {
            if ( null != secondary ) {
                return secondary.getVersion();
            }
        }
        // This is reached only when the requested controller is absent. A present controller's own
        // version is returned as is, even when it is null.
        return "";
    }

    /**
     * <strong>[en]</strong>： Returns the page counts reported by both controllers.
     *
     * <p><strong>[ja]</strong>：両コントローラから報告されたページ数を返します。</p>
     *
     * @return <strong>[en]</strong>： Array {@code [primaryCount, secondaryCount]}.
     *     <p><strong>[ja]</strong>：{@code [primaryCount, secondaryCount]} の配列。</p>
     */
    public int[] getPageCounts() {
        int[] counts = {0, 0};

        if ( null != primary ) {
            counts[0] = primary.getPageCount();
        }
        if ( null != secondary ) {
            counts[1] = secondary.getPageCount();
        }
        return counts;
    }

    /**
     * <strong>[en]</strong>： Indicates whether either controller reports being active.
     *
     * <p><strong>[ja]</strong>：どちらかのコントローラがアクティブかどうかを判定します。</p>
     *
     * @return <strong>[en]</strong>： {@code true} when at least one controller is active.
     *     <p><strong>[ja]</strong>：いずれかのコントローラがアクティブの場合は {@code true}。</p>
     */
    public boolean hasAnyActive() {
        boolean secondaryActive = false;
        boolean primaryActive = false;

        if ( null != primary ) {
            primaryActive = primary.isActive();
        }
        if ( null != secondary ) {
            secondaryActive = secondary.isActive();
        }
        return secondaryActive || primaryActive;
    }

    /**
     * <strong>[en]</strong>： Checks whether both controllers report zero pages.
     *
     * <p><strong>[ja]</strong>：両コントローラのページ数が 0 かどうかを判定します。</p>
     *
     * @return <strong>[en]</strong>： {@code true} when both controllers have no pages.
     *     <p><strong>[ja]</strong>：両コントローラのページ数が 0 の場合は {@code true}。</p>
     */
    public boolean isEmpty() {
        // An absent controller counts as zero pages, so with neither present this returns true.
        int secondaryPageCount = 0;
        int primaryPageCount = 0;
        if ( null != primary ) {
            primaryPageCount = primary.getPageCount();
        }
        if ( null != secondary ) {
            secondaryPageCount = secondary.getPageCount();
        }
        return (primaryPageCount == 0) && (secondaryPageCount == 0);
    }

    /**
     * <strong>[en]</strong>： Computes a composite state code from the values reported by both
     * controllers.
     *
     * <p><strong>[ja]</strong>：両コントローラの値から複合のステータスコードを算出します。</p>
     *
     * @return <strong>[en]</strong>： State code from the table, or {@code -1} for combinations
     *     that are ignored. <p><strong>[ja]</strong>：表から得たステータスコード、無視する組み合わせは
     *     {@code -1}。</p>
     */
    public int getStateCode() {
        int[] indexes = getPageCounts();

        // rows: secondary value, columns: primary value
        int[][] status = {
            { -1, -1, 2, -1 },
            { -1, -1, 3, -1 },
            { 1, 3, 0, 1 },
            { -1, -1, 2, -1 }
        };

        // Page counts index the table directly, with the secondary count as the row and the
        // primary count as the column. A count outside 0..3 throws ArrayIndexOutOfBoundsException.
        // Example: primary 2 with secondary 0 gives status[0][2] = 2; both at 2 give 0.
        return status[ indexes[1] ][ indexes[0] ];
    }

    /**
     * <strong>[en]</strong>： Initializes the manager with preview contents and configures the
     * required controllers.
     *
     * <p><strong>[ja]</strong>：プレビュー用コンテンツを用いてマネージャを初期化し、必要なコントローラを構築します。</p>
     *
     * @param context <strong>[en]</strong>： Android {@link Context} supplying application context
     *     information. <p><strong>[ja]</strong>：アプリケーションコンテキストを提供する
     *     {@link Context}。</p>
     * @param viewerContents <strong>[en]</strong>： Contents container holding preview metadata.
     *     <p><strong>[ja]</strong>：プレビュー用メタデータを保持するコンテンツコンテナ。</p>
     * @param availability <strong>[en]</strong>： Flags indicating which controllers should be
     *     initialized. <p><strong>[ja]</strong>：生成対象コントローラのフラグ。</p>
     */
    public void init(Context context, ViewerContents viewerContents, boolean[] availability ) {
        enabled = viewerContents.isPreviewMode();
        // Outside preview mode this returns before touching primary or secondary, so references
        // from an earlier init stay in place. A flag that is not set also leaves its field
        // untouched.
        if ( !enabled ) {
            return;
        }

        if ( availability[0] ) {
            primary = new PrimaryPlayer(context, viewerContents, enabled);
        }
        if ( availability[1] ) {
            secondary = new MarkerSyncController(context, viewerContents, enabled);
        }
    }

    //----------------------------------------------------------
    // The names the viewer (ViewerBaseActivity, ViewerBaseControl) calls.
    //----------------------------------------------------------

    /** Starts the requested syncs (see startWithListener), without a record. */
    public void startSync(boolean[] availability) {
        startWithListener(availability, null);
    }

    public void resumeSync() {
        resumeControllers();
    }

    /** The viewer is (not) suspended by a dialog of its own, as setActive. */
    public void setSuspended(boolean suspended) {
        setActive(suspended);
    }

    /** The results kept while no listener was set: [bookmark, marker] (see getIndices). */
    public int[] getResultCodes() {
        return getIndices();
    }

    /** 0 where the sync is idle, so its kept result is final (see getPageCounts). */
    public int[] getResultFlags() {
        return getPageCounts();
    }

    /** The kept results have been handled (see suspendPlayback). */
    public void clearResults(boolean[] availability) {
        suspendPlayback(availability);
    }

    /** The listeners are given up, so that another screen can set its own (see clearListeners). */
    public void setSyncFlags(boolean[] availability) {
        clearListeners(availability);
    }

    /** An auto bookmark result (the position read elsewhere) that has not been shown yet. */
    public boolean hasPendingAutoResult() {
        return null != primary && primary.hasPendingAutoResult();
    }

    public DownloadRecord getPendingBookmark() {
        return null != primary ? primary.getPendingBookmark() : null;
    }

    public String getPendingMessage() {
        return null != primary ? primary.getPendingMessage() : null;
    }
}
