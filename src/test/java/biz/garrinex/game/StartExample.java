package biz.garrinex.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import biz.garrinex.game.cardgames.override.OverrideActivity;

/**
 * The start, as the host does it: Android launches OverrideActivity, then a Unity script asks
 * for the adapter and the paired devices. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Robolectric.buildActivity(OverrideActivity.class).setup();
        System.out.println("getAdapter: " + SystemCallBt.getAdapter());
        System.out.println("isEnabled: " + SystemCallBt.isEnabled());
        SystemCallBt.checkDeviceList();
        System.out.println("getDeviceListString: \"" + SystemCallBt.getDeviceListString() + "\"");
    }
}
