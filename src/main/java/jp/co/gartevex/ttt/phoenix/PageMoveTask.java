package jp.co.gartevex.ttt.phoenix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Reports a page move event to the viewer's page move handler: the event code under "ret"
 * (5 next, 6 previous, 7 commit, 8 cancel, 9 last page reached) and the page it started from
 * under "page".
 */
class PageMoveTask implements Runnable {
    private final Handler handler;
    private final int event;
    private final int page;

    PageMoveTask(Handler handler, int event, int page) {
        this.handler = handler;
        this.event = event;
        this.page = page;
    }

    @Override
    public void run() {
        Message message = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("ret", event);
        data.putInt("page", page);
        message.setData(data);
        handler.sendMessage(message);
    }
}
