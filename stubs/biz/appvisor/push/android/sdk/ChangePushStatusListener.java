// Stand-in for the AppVisor push SDK (biz.appvisor.push.android.sdk), which is not available
// here: the listener of AppVisorPush.changePushReceiveStatus.
package biz.appvisor.push.android.sdk;

public interface ChangePushStatusListener {
    void changeStatusFailed(boolean result);

    void changeStatusSucceeded(boolean result);
}
