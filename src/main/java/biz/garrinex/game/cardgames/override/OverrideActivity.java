/*
 * Hosts the Unity player and bridges Android activity callbacks to the Bluetooth module. onCreate
 * builds the module around this activity and publishes it through SystemCallBt, so it must run
 * before any Bluetooth call. Results of the enable and discoverable requests and of the permission
 * prompts come back here by request code. Each is forwarded to the matching finish, grant or deny
 * method of that same module.
 */
package biz.garrinex.game.cardgames.override;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import biz.garrinex.game.BluetoothModule;
import biz.garrinex.game.SystemCallBt;

import com.unity3d.player.UnityPlayerActivity;

public class OverrideActivity extends UnityPlayerActivity
{
    static final String M_ORIENTATION_L = "changeOrientationL";
    static final String M_ORIENTATION_P = "changeOrientationP";
    static final String UNITY_SYSTEM_MODULE = "SystemManager";

    @Override protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the activity is set up before the module receives it. A
        // recreated activity replaces the previous instance in the static field.
        SystemCallBt.bluetooth = new BluetoothModule(this);
    }

    /**
     * The two callbacks below dispatch on these request codes; a result carrying any other code is
     * ignored.
     */
    public static final int REQUEST_BT_DISCOVERABLE = 101;
    public static final int REQUEST_BT_ENABLE = 102;
    public static final int REQUEST_PERM_BT_SCAN = 200;
    public static final int REQUEST_PERM_BT_CONNECT = 201;
    public static final int REQUEST_PERM_BT_SCAN_SERVER = 202;
    public static final int REQUEST_PERM_BT_ADVERTISE = 203;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BT_DISCOVERABLE) {
            // The raw resultCode is passed on for the module to interpret.
            SystemCallBt.bluetooth.finishDiscoverable(resultCode);
        } else if (requestCode == REQUEST_BT_ENABLE) {
            SystemCallBt.bluetooth.finishEnable(resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERM_BT_SCAN) {
            // Only the first grant result is checked, and an empty array counts as denial. For
            // example, a result with grantResults of length 0 runs scanningPermissionDeny.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SystemCallBt.bluetooth.scanningPermissionGrant();
            } else {
                SystemCallBt.bluetooth.scanningPermissionDeny();
            }
        } else if (requestCode == REQUEST_PERM_BT_CONNECT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SystemCallBt.bluetooth.connectPermissionGrant();
            } else {
                SystemCallBt.bluetooth.connectPermissionDeny();
            }
        } else if (requestCode == REQUEST_PERM_BT_SCAN_SERVER) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SystemCallBt.bluetooth.scanServerPermissionGrant();
            } else {
                SystemCallBt.bluetooth.scanServerPermissionDeny();
            }
        } else if (requestCode == REQUEST_PERM_BT_ADVERTISE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SystemCallBt.bluetooth.advertisePermissionGrant();
            } else {
                SystemCallBt.bluetooth.advertisePermissionDeny();
            }
        }
    }
}
