/*
 * Checks the toast service end to end through its client. Each test creates the service with
 * Robolectric and registers its binder so that a bind by the client receives it. It then connects
 * ToastManager and drives it with show and hide. The main looper is idled after connect and after
 * each call, so work posted by the binding or the toast calls runs before the checks. The shown or
 * cancelled toast is then read back from Robolectric's toast shadow.
 */
package jp.telbevo.reader.toast;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.toast.ToastManager;
import jp.telbevo.reader.R;
import jp.telbevo.reader.service.toast.ICustomToastService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The toast service as its client ToastManager uses it: bound through the service's action, a
 * message shown for a time comes up as a toast with the service's layout.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomToastServiceTest {

    @Test
    public void toastManagerShowsMessageThroughService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service's create step, so onBind below is called on a created
        // service.
        CustomToastService service = Robolectric.setupService(CustomToastService.class);
        // The bind intent's action is the interface's class name, the action the class comment
        // says the client binds through.
        Intent bindIntent = new Intent(ICustomToastService.class.getName());
        // The system hands the client the service's binder on bind.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CustomToastService.class), service.onBind(bindIntent));

        // Without the idle that follows, any connection work still waiting on the main looper
        // would not have run before show is called.
        ToastManager.getInstance().connect(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // show takes the text, a flag and a duration in milliseconds (2000 here), and returns an
        // id that hide takes later.
        String id = ToastManager.getInstance().show("Downloaded", false, 2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNotNull(id);
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        View view = toast.getView();
        // The text view and the progress view are found by id in the toast's view, which is the
        // service's layout and not the default toast view.
        assertEquals("Downloaded", ((TextView) view.findViewById(R.id.toast_text)).getText().toString());
        // With the flag false, the progress view in that layout is hidden (GONE).
        assertEquals(View.GONE, view.findViewById(R.id.toast_progress).getVisibility());
    }

    @Test
    public void hiddenToastIsCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        CustomToastService service = Robolectric.setupService(CustomToastService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CustomToastService.class),
                service.onBind(new Intent(ICustomToastService.class.getName())));
        ToastManager.getInstance().connect(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        String id = ToastManager.getInstance().show("Saved", true, 5000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The toast is kept before hide so that its own shadow, and not whatever toast is latest
        // later, is checked for cancellation.
        Toast toast = ShadowToast.getLatestToast();
        ToastManager.getInstance().hide(id);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(shadowOf(toast).isCancelled());
    }
}
