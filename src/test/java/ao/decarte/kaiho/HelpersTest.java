/*
 * Checks that three small API helpers pass their arguments straight to the call they wrap: a
 * notification channel keeps the id it was made with, a Configuration gets the given colorMode,
 * and a new CompletableFuture starts out not done.
 */
package ao.decarte.kaiho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Configuration;

import androidx.activity.ComponentDialogApiHelper;

import okhttp3.HeadersApiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void apiHelpersForwardToTheirCall() {
        assertEquals("id", Vibrate$$ExternalSyntheticApiModelOutline0.createNotificationChannel("id", "name", 3).getId());
        Configuration configuration = new Configuration();
        ComponentDialogApiHelper.setColorMode(configuration, 5);
        assertEquals(5, configuration.colorMode);
        assertFalse(HeadersApiHelper.createCompletableFuture().isDone());
    }
}
