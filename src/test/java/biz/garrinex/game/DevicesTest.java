/*
 * Tests how found and bonded devices reach the list that getDeviceListString returns to the game,
 * and how pairing is gated on that list. Discovery results arrive as broadcasts, which the
 * registered receiver handles on the main looper. Entries are "name\taddress" lines joined by
 * "\n", and each address appears once. Discovery-finished and bond-state broadcasts become
 * messages.
 */
package biz.garrinex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;

/** Finding devices, the list Unity reads, and pairing. */
public class DevicesTest extends UnityHarness {
    BluetoothDevice first;
    BluetoothDevice second;

    @Before
    public void devices() {
        SystemCallBt.getAdapter();
        // The tab and trailing newline in this name would break the field and line separators, so
        // the list shows it as "Card Table".
        first = device("00:11:22:33:44:01", "Card\tTable\n");
        second = device("00:11:22:33:44:02", "Second");
    }

    void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Running the main looper makes the receiver handle the broadcast before the call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void discoveryListsFoundDevicesOnceAndReportsItsEndAndBonds() throws Exception {
        SystemCallBt.registerReceiver();
        assertTrue(SystemCallBt.getReceiverFlg());
        SystemCallBt.startDiscovery();
        assertTrue(adapter.isDiscovering());
        found(first);
        found(second);
        // A second object with the first device's address is not listed again.
        found(adapter.getRemoteDevice(first.getAddress()));
        // Found devices are listed in reverse order: Second, found last, comes first.
        assertEquals("Second\t00:11:22:33:44:02\nCard Table\t00:11:22:33:44:01", SystemCallBt.getDeviceListString());
        SystemCallBt.cancelDiscovery();
        assertFalse(adapter.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await("discoveryFinished()");
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        await("bondBonded()");
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        await("bondNone()");

        // After init, with the server flag set, a found device is no longer added to the list.
        SystemCallBt.init();
        SystemCallBt.setServerFlg(true);
        SystemCallBt.registerReceiver();
        found(first);
        assertEquals("", SystemCallBt.getDeviceListString());
        SystemCallBt.unregisterReceiver();
        assertFalse(SystemCallBt.getReceiverFlg());
    }

    @Test
    public void bondedDevicesAreListedOnceWithCleanedNamesUntilInit() {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(first, second)));
        SystemCallBt.checkDeviceList();
        // Checking twice still lists each bonded device once, in the set's order.
        SystemCallBt.checkDeviceList();
        assertEquals("Card Table\t00:11:22:33:44:01\nSecond\t00:11:22:33:44:02", SystemCallBt.getDeviceListString());
        SystemCallBt.init();
        // init empties the list.
        assertEquals("", SystemCallBt.getDeviceListString());
    }

    @Test
    public void pairingStartsOnlyWithAListedDevice() {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(first)));
        SystemCallBt.checkDeviceList();
        // createBond succeeds on this shadow, so checkBond on a listed address returns true and
        // the device becomes bonded.
        shadowOf(first).setCreatedBond(true);
        assertTrue(SystemCallBt.checkBond(first.getAddress()));
        assertEquals(BluetoothDevice.BOND_BONDED, first.getBondState());
        // second was never listed, so checkBond refuses it.
        assertFalse(SystemCallBt.checkBond(second.getAddress()));
    }
}
