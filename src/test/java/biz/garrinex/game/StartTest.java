/*
 * Launching OverrideActivity sets SystemCallBt.bluetooth; isEnabled and disable then follow the
 * default adapter, which starts disabled.
 */
package biz.garrinex.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends UnityHarness {
    @Test
    public void launchingTheActivitySetsTheModuleThatActsOnTheDefaultAdapter() {
        assertNotNull(SystemCallBt.bluetooth);
        assertFalse(SystemCallBt.isEnabled());
        // getAdapter returns true once the default adapter exists.
        assertTrue(SystemCallBt.getAdapter());
        shadowOf(adapter).setEnabled(true);
        assertTrue(SystemCallBt.isEnabled());
        SystemCallBt.disable();
        assertFalse(SystemCallBt.isEnabled());
    }
}
