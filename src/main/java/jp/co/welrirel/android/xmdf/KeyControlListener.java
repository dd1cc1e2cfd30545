package jp.co.welrirel.android.xmdf;

/**
 * Engine callback when the enter key runs an event (links, input, jumps).
 */
public interface KeyControlListener {
    int enterKeyPressed(EventExecInfo eventExecInfo);
}
