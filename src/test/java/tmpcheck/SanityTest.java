package tmpcheck;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SanityTest {
  @Test public void res() {
    Context c = RuntimeEnvironment.getApplication();
    assertEquals("Reader", c.getString(jp.telbevo.reader.R.string.app_name));
    assertNotNull(c.getString(androidx.appcompat.R.string.abc_action_bar_home_description));
  }
}
