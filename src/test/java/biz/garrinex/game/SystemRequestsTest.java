/*
 * Tests what the module asks of Android and the message each answer produces. startEnable and
 * startDiscoverable launch system activities with request codes 102 and 101. The four permission
 * checks request one permission each, with codes 200 to 203, and report Grant, Deny or Disable.
 * Answers come back through the shadow activity, and each test then awaits the matching message.
 */
package biz.garrinex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** What the module asks of the system: turning Bluetooth on, discoverability, permissions. */
public class SystemRequestsTest extends UnityHarness {
    @Test
    public void enableResultEndsInFinishOrFailure() throws Exception {
        SystemCallBt.getAdapter();
        SystemCallBt.startEnable();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The result is matched by this code; another code would not reach the enable handling.
        assertEquals(102, request.requestCode);
        shadowOf(adapter).setEnabled(true);
        // With the adapter on and RESULT_OK, the answer becomes finishEnable.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        await("finishEnable()");

        SystemCallBt.startEnable();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled answer becomes failureEnable.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        await("failureEnable()");
    }

    @Test
    public void discoverableIsRequestedWithTheDurationUnlessZeroOrAlreadyDiscoverable() throws Exception {
        SystemCallBt.getAdapter();
        // The duration, in seconds, goes into the request as EXTRA_DISCOVERABLE_DURATION.
        SystemCallBt.setDuration(120);
        assertTrue(SystemCallBt.startDiscoverable());
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        assertEquals(120, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertEquals(101, request.requestCode);
        // The discoverable activity answers with the duration as its result code, here 120, which
        // leads to finishDiscoverable.
        shadowOf(activity).receiveResult(request.intent, 120, null);
        await("finishDiscoverable()");

        // When the adapter is already discoverable, startDiscoverable returns false without
        // asking.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        assertFalse(SystemCallBt.startDiscoverable());
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
        // A duration of 0 also returns false without asking.
        SystemCallBt.setDuration(0);
        assertFalse(SystemCallBt.startDiscoverable());
        // Neither false case started an activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Pairs a permission check with the permission and request code it should use, and the prefix
     * of its messages, such as "connect" for connectGrant().
     */
    static class Check {
        final Callable<Boolean> call;
        final String permission;
        final int code;
        final String name;

        Check(Callable<Boolean> call, String permission, int code, String name) {
            this.call = call;
            this.permission = permission;
            this.code = code;
            this.name = name;
        }
    }

    /** Asks as Unity does, then answers the request the way Android delivers it; null: cancelled. */
    void requestAndAnswer(Check check, int[] results) throws Exception {
        // The permission is not yet granted, so the check returns false and issues a request.
        assertFalse(check.call.call());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(check.permission, request.requestedPermissions[0]);
        assertEquals(check.code, request.requestCode);
        // null data is how a cancelled request arrives, and the check reports it as Deny.
        Intent data = results == null ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Permission results travel through this activity-result key, as Android delivers them, so
        // they reach the activity's permission callback.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void eachPermissionIsRequestedWithItsCodeAndAnsweredUnlessGrantedOrToBeExplained() throws Exception {
        Check[] checks = {
            new Check(SystemCallBt::checkConnectPermission, Manifest.permission.BLUETOOTH_CONNECT, 201, "connect"),
            new Check(SystemCallBt::checkScanningPermission, Manifest.permission.BLUETOOTH_SCAN, 200, "scanning"),
            new Check(SystemCallBt::checkScanServerPermission, Manifest.permission.BLUETOOTH_SCAN, 202, "scanServer"),
            new Check(SystemCallBt::checkAdvertisePermission, Manifest.permission.BLUETOOTH_ADVERTISE, 203, "advertise"),
        };
        ShadowActivity shadow = shadowOf(activity);
        for (Check check : checks) {
            requestAndAnswer(check, new int[] { PackageManager.PERMISSION_GRANTED });
            await(check.name + "Grant()");
            requestAndAnswer(check, null);
            await(check.name + "Deny()");
        }
        // Later rounds must not issue any further request, so the last one is kept for comparison.
        PermissionsRequest last = shadow.getLastRequestedPermission();
        for (Check check : checks) {
            // When a rationale should be shown, the check returns false and reports Disable
            // instead of requesting.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(check.permission, true);
            assertFalse(check.call.call());
            await(check.name + "Disable()");
        }
        assertSame(last, shadow.getLastRequestedPermission());
        for (Check check : checks) {
            // Once the permission is granted, the check returns true, with no request and no
            // message.
            shadowOf(activity.getApplication()).grantPermissions(check.permission);
            assertTrue(check.call.call());
        }
        assertSame(last, shadow.getLastRequestedPermission());
        assertTrue(messages.isEmpty());
    }
}
