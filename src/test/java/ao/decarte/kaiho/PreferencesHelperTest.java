/*
 * Checks how PreferencesHelper reads timeVpn: an unset key reads as 300, a stored negative reads
 * as 0, and addTime adds to that clamped 0, so -5 plus 60 gives 60, not 55.
 */
package ao.decarte.kaiho;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {
    private final PreferencesHelper prefs = new AndroidHost().activity.prefs;

    @Test
    public void unsetKeysReadAs300AndNegativesAsZero() {
        assertEquals(300, prefs.getValue("timeVpn"));
        prefs.setValue("timeVpn", -5);
        assertEquals(0, prefs.getValue("timeVpn"));
    }

    @Test
    public void addTimeStartsFromTheClampedValue() {
        prefs.setValue("timeVpn", -5);
        prefs.addTime(60);
        assertEquals(60, prefs.getValue("timeVpn"));
    }
}
