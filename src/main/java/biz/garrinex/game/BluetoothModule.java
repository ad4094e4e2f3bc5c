/*
 * Wraps the device's Bluetooth adapter for a caller that drives it through method calls and
 * receives every outcome as a named event through Common.callUnityMethod, with UNITY_MODULE as the
 * target. Setup covers adapter lookup, runtime permission checks, enable and discoverable
 * requests, and a broadcast receiver that fills a shared device list during discovery. The object
 * can act as an RFCOMM server, accepting sockets on a background thread into numbered slots, or as
 * a client holding one link to a device chosen from that list by address. Each link is a
 * Connection whose reads and writes run on their own threads and report back with the link's
 * index, with -1 for the client side. Shared lists and slots are guarded by locking on this
 * instance, while queued writes lock on the activity.
 */
package biz.garrinex.game;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import biz.garrinex.game.cardgames.override.OverrideActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothModule {
    /**
     * Charset used to decode every line and payload read from a socket.
     */
    static final String STRING_CODE = "UTF-8";
    /**
     * Number of server-side client slots; once all are taken, each newly accepted socket is
     * closed.
     */
    static final int MAX_CONNECTION = 1000;
    /**
     * Index carried by events from the client-side link, and also the value slot lookups return
     * when no slot is free, so a negative result means no client slot.
     */
    static final int SERVER_INDEX = -1;
    /**
     * Separates the connection index from the payload in read results, e.g. "3:hello" for slot 3.
     */
    static final String READ_DATA_DELIM = ":";
    /**
     * SDK levels compared with Build.VERSION.SDK_INT: from 31 the Bluetooth runtime permissions
     * are checked, from 23 runtime checks apply at all, and from 19 bond broadcasts and createBond
     * are used.
     */
    static final int BUILD_VERSION_NEW_PERMISSION = 31;
    static final int BUILD_VERSION_PERMISSION_CHECK = 23;
    static final int BUILD_VERSION_SUPPORTED_PAIRING = 19;
    /**
     * Target and method names passed to Common.callUnityMethod; each method name is the event the
     * caller receives for one outcome.
     */
    static final String UNITY_MODULE = "BluetoothService";
    static final String M_FINISH_ENABLE = "finishEnable";
    static final String M_BOND_BONDED = "bondBonded";
    static final String M_BOND_NONE = "bondNone";
    static final String M_CONNECT_GRANT = "connectGrant";
    static final String M_CONNECT_DENY = "connectDeny";
    static final String M_CONNECT_DISABLE = "connectDisable";
    static final String M_SCANNING_GRANT = "scanningGrant";
    static final String M_SCAN_SERVER_GRANT = "scanServerGrant";
    static final String M_SCAN_SERVER_DENY = "scanServerDeny";
    static final String M_SCAN_SERVER_DISABLE = "scanServerDisable";
    static final String M_ADVERTISE_GRANT = "advertiseGrant";
    static final String M_SCANNING_DENY = "scanningDeny";
    static final String M_ADVERTISE_DENY = "advertiseDeny";
    static final String M_SCANNING_DISABLE = "scanningDisable";
    static final String M_ADVERTISE_DISABLE = "advertiseDisable";
    static final String M_FAILURE_ENABLE = "failureEnable";
    static final String M_READ_LINE_FAILED = "readLineFailed";
    static final String M_READ_DATA_FINISH = "readDataFinish";
    static final String M_READ_DATA_FAILED = "readDataFailed";
    static final String M_WRITE_DATA_FINISH = "writeDataFinish";
    static final String M_WRITE_DATA_FAILED = "writeDataFailed";
    static final String M_FINISH_DISCOVERABLE = "finishDiscoverable";
    static final String M_DISCOVERY_FINISHED = "discoveryFinished";
    static final String M_READ_LINE_FINISH = "readLineFinish";
    static final String M_READ_DATA_LEN_FINISH = "readDataByLengthFinish";
    static final String M_READ_DATA_LEN_FAILED = "readDataByLengthFailed";
    static final String M_START_CLIENT_SUCCESS = "startClientSuccess";
    static final String M_START_CLIENT_FAILURE = "startClientFailure";
    static final String M_START_SERVER_ERROR = "startServerError";
    static final String M_SERVER_ACCEPT = "serverAccept";

    /**
     * True while the receiver is registered; it keeps the receiver from being registered twice or
     * unregistered when it was never registered, which Android rejects with an exception.
     */
    boolean receiverFlg;
    Activity activity;
    BluetoothAdapter adapter;
    /**
     * Discoverable time in seconds sent with the discoverable request; zero or less means no
     * request is made.
     */
    int duration;
    String serverName;
    String uuidString;
    /**
     * When set, the receiver drops every broadcast, so discovery results and bond events go
     * unreported.
     */
    boolean serverFlg;
    /**
     * Devices from discovery or from the bonded set, one entry per address; guarded by this.
     */
    ArrayList<BluetoothDevice> deviceList;
    /**
     * Written by the server thread and by closeServer; the thread compares it with its own socket
     * to learn whether a newer server has replaced it.
     */
    BluetoothServerSocket serverSocket;
    /**
     * Server-side slots indexed by connection index; null marks a free slot.
     */
    Connection[] clientConnection;
    /**
     * Address for the next client link; the client thread reads it after startClient has returned.
     */
    String address;
    /**
     * The single client-side link, or null when not connected.
     */
    Connection connection;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While in server mode every broadcast is ignored, including discovery finished.
            if(serverFlg)
                return;
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A found device replaces any earlier entry with the same address, so the list
                // holds the latest object for it.
                addDevice(device, true);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                Common.callUnityMethod(UNITY_MODULE, M_DISCOVERY_FINISHED, "");

            if(Build.VERSION.SDK_INT >= BUILD_VERSION_SUPPORTED_PAIRING &&
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // ERROR is the default when the extra is missing and matches neither case, as do
                // other states such as bonding, so those send nothing.
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                switch (bond) {
                    case BluetoothDevice.BOND_BONDED:
                        Common.callUnityMethod(UNITY_MODULE, M_BOND_BONDED, "");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Common.callUnityMethod(UNITY_MODULE, M_BOND_NONE, "");
                        break;
                }
            }
        }
    };

    /**
     * init runs while adapter is still null, so here it only creates the empty device list.
     */
    public BluetoothModule(Activity activity) {
        this.activity = activity;
        receiverFlg = false;
        init();
    }

    /**
     * Unregisters the receiver so no further results arrive, stops a running scan, then replaces
     * the list so devices from earlier scans are dropped.
     */
    public void init() {
        unregisterReceiver();
        cancelDiscovery();
        deviceList = new ArrayList<BluetoothDevice>();
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setUUIDString(String uuidString) {
        this.uuidString = uuidString;
    }

    public void setServerFlg(boolean serverFlg) {
        this.serverFlg = serverFlg;
    }

    /**
     * Returns true at once when an enabled adapter is already held; otherwise fetches the default
     * adapter and reports only whether one exists, which may still be disabled.
     */
    public boolean getAdapter(){
        if(isEnabled())
            return true;
        adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null;
    }

    public boolean isEnabled(){
        return adapter != null && adapter.isEnabled();
    }

    public void disable() {
        if(adapter != null) {
            adapter.disable();
        }
    }

    /**
     * Below API 31 no runtime permission applies. When missing, it either sends connectDisable, if
     * the system says a rationale should be shown, or opens the system request under
     * OverrideActivity's code; both paths return false, and connectPermissionGrant and
     * connectPermissionDeny report the request's answer.
     */
    public boolean checkConnectPermission() {
        if (Build.VERSION.SDK_INT < BUILD_VERSION_NEW_PERMISSION)
            return true;
        else if(ContextCompat.
                checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.BLUETOOTH_CONNECT)) {
                Common.callUnityMethod(UNITY_MODULE, M_CONNECT_DISABLE, "");
            } else {
                ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.BLUETOOTH_CONNECT },
                    OverrideActivity.REQUEST_PERM_BT_CONNECT);
            }
            return false;
        }
        return true;
    }

    public void connectPermissionGrant() {
        Common.callUnityMethod(UNITY_MODULE, M_CONNECT_GRANT, "");
    }

    public void connectPermissionDeny() {
        Common.callUnityMethod(UNITY_MODULE, M_CONNECT_DENY, "");
    }

    /**
     * The user's answer comes back to the activity under REQUEST_BT_ENABLE; finishEnable turns it
     * into an event.
     */
    public void startEnable(){
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, OverrideActivity.REQUEST_BT_ENABLE);
    }

    public void finishEnable(int resultCode) {
        // RESULT_OK alone is not enough: the adapter must also be on, otherwise failureEnable is
        // sent.
        if(resultCode == Activity.RESULT_OK && adapter.isEnabled())
            Common.callUnityMethod(UNITY_MODULE, M_FINISH_ENABLE, "");
        else
            Common.callUnityMethod(UNITY_MODULE, M_FAILURE_ENABLE,"");
    }

    /**
     * Launches the request only when the adapter is not already connectable and discoverable and a
     * positive duration is set; the return tells whether a result should be awaited.
     */
    public boolean startDiscoverable() {
        if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE &&
                duration > 0) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
            activity.startActivityForResult(intent, OverrideActivity.REQUEST_BT_DISCOVERABLE);
            return true;
        }
        return false;
    }

    public void finishDiscoverable(int resultCode) {
        // The result code is not inspected, so acceptance and refusal send the same event.
        Common.callUnityMethod(UNITY_MODULE, M_FINISH_DISCOVERABLE, "");
    }

    public boolean getReceiverFlg() {
        return receiverFlg;
    }

    /**
     * The flag check and set happen under the lock so concurrent calls register once; the bond
     * action is added only where those broadcasts are used.
     */
    public void registerReceiver() {
        synchronized (this) {
            if(receiverFlg)
                return;
            receiverFlg = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            if(Build.VERSION.SDK_INT >= BUILD_VERSION_SUPPORTED_PAIRING)
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            activity.registerReceiver(receiver, filter);
        }
    }

    public void unregisterReceiver() {
        synchronized (this) {
            if(!receiverFlg)
                return;
            receiverFlg = false;
            activity.unregisterReceiver(receiver);
        }
    }

    /**
     * A running scan is cancelled first so every call starts a fresh discovery pass; with no
     * adapter nothing happens.
     */
    public void startDiscovery() {
        if(adapter == null)
            return;
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();
        adapter.startDiscovery();
    }

    public void cancelDiscovery() {
        if(adapter == null)
            return;
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();
    }

    /**
     * Starts pairing with a listed device and returns createBond's result; returns false below API
     * 19 or when the address is not in deviceList. The outcome arrives later through the
     * receiver's bond events.
     */
    public boolean checkBond(String address) {
        if(Build.VERSION.SDK_INT >= BUILD_VERSION_SUPPORTED_PAIRING) {
            BluetoothDevice device = getDeviceFromAddress(address);
            if(device != null)
                return device.createBond();
        }
        return false;
    }

    /**
     * Three tiers: below 23 no check; 23 to 30 checks ACCESS_FINE_LOCATION; 31 and up checks
     * BLUETOOTH_SCAN. Both checked tiers share REQUEST_PERM_BT_SCAN and scanningDisable, and
     * return false while the answer is pending.
     */
    public boolean checkScanningPermission() {
        if (Build.VERSION.SDK_INT < BUILD_VERSION_PERMISSION_CHECK) {
            return true;
        } else if(Build.VERSION.SDK_INT < BUILD_VERSION_NEW_PERMISSION) {
            if (ContextCompat.
                    checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Common.callUnityMethod(UNITY_MODULE, M_SCANNING_DISABLE, "");
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                            OverrideActivity.REQUEST_PERM_BT_SCAN);
                }
                return false;
            }
        } else {
            if (ContextCompat.
                    checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.BLUETOOTH_SCAN)) {
                    Common.callUnityMethod(UNITY_MODULE, M_SCANNING_DISABLE, "");
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[] { Manifest.permission.BLUETOOTH_SCAN },
                            OverrideActivity.REQUEST_PERM_BT_SCAN);
                }
                return false;
            }
        }
        return true;
    }

    public void scanningPermissionGrant() {
        Common.callUnityMethod(UNITY_MODULE, M_SCANNING_GRANT, "");
    }

    public void scanningPermissionDeny() {
        Common.callUnityMethod(UNITY_MODULE, M_SCANNING_DENY, "");
    }

    /**
     * The same BLUETOOTH_SCAN check as the scanning tier, but with its own request code and
     * scanServer events so the two requests can be told apart; below 31 it returns true with no
     * location check.
     */
    public boolean checkScanServerPermission() {
        if (Build.VERSION.SDK_INT < BUILD_VERSION_NEW_PERMISSION)
            return true;
        else if(ContextCompat.
                checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.BLUETOOTH_SCAN)) {
                Common.callUnityMethod(UNITY_MODULE, M_SCAN_SERVER_DISABLE, "");
            } else {
                ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.BLUETOOTH_SCAN },
                    OverrideActivity.REQUEST_PERM_BT_SCAN_SERVER);
            }
            return false;
        }
        return true;
    }

    public void scanServerPermissionGrant() {
        Common.callUnityMethod(UNITY_MODULE, M_SCAN_SERVER_GRANT, "");
    }

    public void scanServerPermissionDeny() {
        Common.callUnityMethod(UNITY_MODULE, M_SCAN_SERVER_DENY, "");
    }

    /**
     * Same pattern for BLUETOOTH_ADVERTISE, with its own request code and advertise events.
     */
    public boolean checkAdvertisePermission() {
        if (Build.VERSION.SDK_INT < BUILD_VERSION_NEW_PERMISSION)
            return true;
        else if(ContextCompat.
                checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.BLUETOOTH_ADVERTISE)) {
                Common.callUnityMethod(UNITY_MODULE, M_ADVERTISE_DISABLE, "");
            } else {
                ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.BLUETOOTH_ADVERTISE },
                    OverrideActivity.REQUEST_PERM_BT_ADVERTISE);
            }
            return false;
        }
        return true;
    }

    public void advertisePermissionGrant() {
        Common.callUnityMethod(UNITY_MODULE, M_ADVERTISE_GRANT, "");
    }

    public void advertisePermissionDeny() {
        Common.callUnityMethod(UNITY_MODULE, M_ADVERTISE_DENY, "");
    }

    /**
     * Bonded devices are added without replacing, so an entry already listed by discovery for the
     * same address is kept.
     */
    public void checkDeviceList() {
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices)
            addDevice(device, false);
    }

    /**
     * With replaceFlg, entries with the same address are removed and the new one appended; without
     * it the existing entry wins. E.g. [A, B] plus A' with true gives [B, A']; with false,
     * unchanged. Removals are collected first because removing inside the for-each would throw
     * ConcurrentModificationException.
     */
    void addDevice(BluetoothDevice device, boolean replaceFlg) {
        synchronized (this) {
            ArrayList<BluetoothDevice> delList = new ArrayList<BluetoothDevice>();
            for (BluetoothDevice dev : deviceList) {
                if (dev.getAddress().equals(device.getAddress())) {
                    if (replaceFlg)
                        delList.add(dev);
                    else
                        return;
                }
            }
            for (BluetoothDevice dev : delList) {
                deviceList.remove(dev);
            }
            deviceList.add(device);
        }
    }

    /**
     * Linear search returning the first entry with that address, or null.
     */
    BluetoothDevice getDeviceFromAddress(String address) {
        synchronized (this) {
            for (BluetoothDevice dev : deviceList)
                if (dev.getAddress().equals(address))
                    return dev;
        }
        return null;
    }

    /**
     * One line per device, name then tab then address, joined by newlines; the last newline is cut
     * by setLength. Two devices give "Pad\t<addr1>\nPhone\t<addr2>". The empty check comes first
     * since setLength(-1) would throw.
     */
    public String getDeviceListString() {
        synchronized (this) {
            if (deviceList.size() == 0)
                return "";
            StringBuilder sb = new StringBuilder();
            for (BluetoothDevice device : deviceList) {
                sb.append(replaceDeviceString(device.getName()) + "\t");
                sb.append(replaceDeviceString(device.getAddress()));
                sb.append("\n");
            }
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }
    }

    /**
     * Tabs become spaces and newlines are removed so a name cannot break the tab and newline
     * layout, e.g. " My\tPad\n" becomes "My Pad"; null becomes "".
     */
    String replaceDeviceString(String value) {
        if (value != null)
            return value.replace("\t", " ").replace("\n", "").trim();
        return "";
    }

    /**
     * Tears down any previous server and its clients, then allocates an empty slot array before
     * the accept thread starts.
     */
    public void startServer(int value) {
        closeServer();
        clientConnection = new Connection[MAX_CONNECTION];
        for (int i = 0; i < clientConnection.length; i++)
            clientConnection[i] = null;
        Thread serverThread = new Thread() {
            @Override
            public void run() {
                BluetoothServerSocket own = null;
                try {
                    try {
                        UUID uuid = UUID.fromString(uuidString);
                        // Kept in both the field and a local, so closeServer can close it while
                        // this thread still knows which socket it owns.
                        serverSocket = own = adapter.listenUsingRfcommWithServiceRecord(serverName, uuid);
                    } catch (Exception e2) {
                        // An invalid UUID string or a failed listen ends the thread here without
                        // touching the slots.
                        Common.callUnityMethod(UNITY_MODULE, M_START_SERVER_ERROR, "");
                        return;
                    }
                    // Runs until accept throws, which happens once closeServer closes the server
                    // socket.
                    while (true) {
                        BluetoothSocket soc = own.accept();
                        int connectionIndex = addClientConnection(soc);
                        // Only sockets that got a slot are announced; rejected ones are already
                        // closed.
                        if (connectionIndex >= 0)
                            Common.callUnityMethod(UNITY_MODULE, M_SERVER_ACCEPT,
                                    String.valueOf(connectionIndex));
                    }
                } catch (Exception e) {
                    // Tears down only if no newer startServer replaced the socket; otherwise this
                    // would close the new server and its clients.
                    if (serverSocket == own)
                        closeServer();
                }
            }
        };
        serverThread.start();
    }

    /**
     * Holds the lock so two accepts cannot claim one slot. Returns the slot, or SERVER_INDEX after
     * closing the socket when all slots are full or Connection's stream setup throws.
     */
    int addClientConnection(BluetoothSocket soc) {
        synchronized (this) {
            try {
                int connectionIndex = getClientConnectionIndex();
                if (connectionIndex < 0) {
                    soc.close();
                    return SERVER_INDEX;
                }
                clientConnection[connectionIndex] = new Connection(soc, connectionIndex);
                return connectionIndex;
            } catch (Exception e2) {
                try {
                    soc.close();
                } catch (Exception e)
                {
                }
                return SERVER_INDEX;
            }
        }
    }

    /**
     * Closes the link and frees its slot, so the lowest-free search can reuse the index.
     */
    public void removeClientConnection(int connectionIndex) {
        synchronized (this) {
            if (clientConnection == null || clientConnection[connectionIndex] == null)
                return;
            clientConnection[connectionIndex].close();
            clientConnection[connectionIndex] = null;
        }
    }

    /**
     * Lowest free slot first, so freed indexes are reused; called under the lock in
     * addClientConnection.
     */
    int getClientConnectionIndex() {
        for (int i = 0; i < clientConnection.length; i++)
            if (clientConnection[i] == null)
                return i;
        return SERVER_INDEX;
    }

    /**
     * Closing each client first drops every link; closing the server socket then makes the blocked
     * accept throw and ends the accept loop.
     */
    public void closeServer() {
        synchronized (this) {
            if (clientConnection != null) {
                for (int i = 0; i < clientConnection.length; i++) {
                    if (clientConnection[i] != null) {
                        clientConnection[i].close();
                        clientConnection[i] = null;
                    }
                }
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e)
                {
                }
                serverSocket = null;
            }
            cancelDiscovery();
        }
    }

    /**
     * The slot's Connection reads on its own thread and replies with the index; with no server or
     * an empty slot, the failure event with the index is sent at once. The next three methods
     * follow the same rule.
     */
    public void readLineFromClient(int connectionIndex) {
        if (clientConnection != null && clientConnection[connectionIndex] != null)
            clientConnection[connectionIndex].readLine();
        else
            Common.callUnityMethod(UNITY_MODULE, M_READ_LINE_FAILED,
                String.valueOf(connectionIndex));
    }

    public void readDataFromClient(int connectionIndex) {
        if (clientConnection != null && clientConnection[connectionIndex] != null)
            clientConnection[connectionIndex].readData();
        else
            Common.callUnityMethod(UNITY_MODULE, M_READ_DATA_FAILED,
                String.valueOf(connectionIndex));
    }

    public void readDataByLengthFromClient(int connectionIndex, int length) {
        if (clientConnection != null && clientConnection[connectionIndex] != null)
            clientConnection[connectionIndex].readDataByLength(length);
        else
            Common.callUnityMethod(UNITY_MODULE, M_READ_DATA_LEN_FAILED,
                String.valueOf(connectionIndex));
    }

    public void writeToClient(int connectionIndex, byte[] outData) {
        if (clientConnection != null && clientConnection[connectionIndex] != null)
            clientConnection[connectionIndex].write(outData);
        else
            Common.callUnityMethod(UNITY_MODULE, M_WRITE_DATA_FAILED,
                String.valueOf(connectionIndex));
    }

    /**
     * The address is saved and any existing link dropped before connecting on a background thread,
     * since connect blocks until the remote side answers or fails.
     */
    public void startClient(String address) {
        this.address = address;
        closeClient();
        Thread clientThread = new Thread() {
            @Override
            public void run() {
                BluetoothSocket soc = null;
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    // An address not in deviceList gives null here, and the resulting exception
                    // reaches the catch like any connect error.
                    BluetoothDevice device = getDeviceFromAddress(BluetoothModule.this.address);
                    soc = device.createRfcommSocketToServiceRecord(uuid);
                    soc.connect();
                    // The client link carries SERVER_INDEX, so its read and write events report
                    // "-1".
                    connection = new Connection(soc, SERVER_INDEX);
                    Common.callUnityMethod(UNITY_MODULE, M_START_CLIENT_SUCCESS, "");
                } catch (Exception e2) {
                    // Clears the field, closes the socket if one was made, then reports failure.
                    closeClient();
                    try {
                        if (soc != null)
                            soc.close();
                    } catch (Exception e)
                    {
                    }
                    Common.callUnityMethod(UNITY_MODULE, M_START_CLIENT_FAILURE, "");
                }
            }
        };
        clientThread.start();
    }

    /**
     * Shared by startClient and its failure path; also stops any running discovery.
     */
    public void closeClient() {
        synchronized (this) {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            cancelDiscovery();
        }
    }

    /**
     * Client-side counterparts of the slot methods: with no link, the failure event carries
     * SERVER_INDEX.
     */
    public void readLineFromServer() {
        if (connection != null)
            connection.readLine();
        else
            Common.callUnityMethod(UNITY_MODULE, M_READ_LINE_FAILED,
                String.valueOf(SERVER_INDEX));
    }

    public void readDataFromServer() {
        if (connection != null)
            connection.readData();
        else
            Common.callUnityMethod(UNITY_MODULE, M_READ_DATA_FAILED,
                String.valueOf(SERVER_INDEX));
    }

    public void readDataByLengthFromServer(int len) {
        if (connection != null)
            connection.readDataByLength(len);
        else
            Common.callUnityMethod(UNITY_MODULE, M_READ_DATA_LEN_FAILED,
                    String.valueOf(SERVER_INDEX));
    }

    public void writeToServer(byte[] outData) {
        if (connection != null)
            connection.write(outData);
        else
            Common.callUnityMethod(UNITY_MODULE, M_WRITE_DATA_FAILED,
                String.valueOf(SERVER_INDEX));
    }

    /**
     * One socket and its streams. Each read spawns a thread that blocks until its data arrives and
     * reports with connectionIndex; writes are queued and sent one per thread.
     */
    class Connection {
        BluetoothSocket socket;
        InputStream inStream;
        OutputStream outStream;
        ArrayList<byte[]> outData;
        int connectionIndex;
        int length;

        /**
         * Fetching the streams can throw, which addClientConnection and startClient treat as a
         * failed connection.
         */
        public Connection(BluetoothSocket socket, int connectionIndex) throws IOException {
            this.socket = socket;
            this.connectionIndex = connectionIndex;
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
            outData = new ArrayList<byte[]>();
        }

        /**
         * Success sends "index:line", e.g. "2:ready"; a closed stream sends readLineFailed with
         * the index.
         */
        public void readLine() {
            Thread thr = new Thread() {
                @Override
                public void run() {
                    String index = String.valueOf(connectionIndex);
                    try {
                        Common.callUnityMethod(UNITY_MODULE, M_READ_LINE_FINISH,
                                index + READ_DATA_DELIM + getLine());
                    } catch (Exception e) {
                        Common.callUnityMethod(UNITY_MODULE, M_READ_LINE_FAILED, index);
                    }
                }
            };
            thr.start();
        }

        /**
         * Reads byte by byte up to '\n', which is dropped; bytes are decoded together so multibyte
         * UTF-8 characters survive, and a '\r' before the newline stays. End of stream before a
         * newline throws, so a partial line is never returned.
         */
        String getLine() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (true) {
                int val = inStream.read();
                if (val == -1) {
                    throw new IOException();
                } else if (val == '\n') {
                    return bytes.toString(STRING_CODE);
                }
                bytes.write(val);
            }
        }

        public void readData() {
            Thread thr = new Thread() {
                @Override
                public void run() {
                    String index = String.valueOf(connectionIndex);
                    try {
                        Common.callUnityMethod(UNITY_MODULE, M_READ_DATA_FINISH,
                                connectionIndex + READ_DATA_DELIM + getData());
                    } catch (Exception e) {
                        Common.callUnityMethod(UNITY_MODULE, M_READ_DATA_FAILED, index);
                    }
                }
            };
            thr.start();
        }

        /**
         * Frame is a decimal length line followed by that many bytes: "5\nhello" gives "hello",
         * "0\n" gives "" with no further read. A non-numeric line throws NumberFormatException,
         * which readData reports as a failure.
         */
        String getData() throws IOException {
            int len = Integer.parseInt(getLine());
            if (len == 0)
                return "";
            return new String(readBytes(len), STRING_CODE);
        }

        /**
         * Negative lengths are rejected; the buffer is capped at 8192 so a large announced length
         * is not allocated up front. read may return fewer bytes, so it loops: for 20000 it takes
         * reads of at most 8192, 8192 and 3616. End of stream throws.
         */
        private byte[] readBytes(int len) throws IOException {
            if (len < 0)
                throw new IOException();
            int chunk = Math.min(len, 8192);
            ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
            byte[] buf = new byte[chunk];
            int remaining = len;
            while (remaining > 0) {
                int n = inStream.read(buf, 0, Math.min(buf.length, remaining));
                if (n == -1)
                    throw new IOException();
                out.write(buf, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }

        /**
         * The length reaches the thread through the length field; zero yields an empty result
         * without reading.
         */
        public void readDataByLength(int length) {
            this.length = length;
            Thread thr = new Thread() {
                @Override
                public void run() {
                    String index = String.valueOf(connectionIndex);
                    try {
                        Common.callUnityMethod(UNITY_MODULE, M_READ_DATA_LEN_FINISH,
                                index + READ_DATA_DELIM + getDataByLength());
                    } catch (Exception e) {
                        Common.callUnityMethod(UNITY_MODULE, M_READ_DATA_LEN_FAILED, index);
                    }
                }
            };
            thr.start();
        }

        String getDataByLength() throws IOException {
            if (length == 0)
                return "";
            return new String(readBytes(length), STRING_CODE);
        }

        /**
         * The message is appended under the activity lock, then a thread removes and sends the
         * queue head under the same lock, so each thread sends one message and sends never
         * interleave. With A then B queued, whichever thread gets the lock first sends A.
         */
        public void write(byte[] outMessage) {
            synchronized (activity) {
                outData.add(outMessage);
            }
            Thread thr = new Thread() {
                @Override
                public void run() {
                    synchronized (activity) {
                        String index = String.valueOf(connectionIndex);
                        try {
                            byte[] data = outData.get(0);
                            outData.remove(0);
                            outStream.write(data);
                            outStream.flush();
                            Common.callUnityMethod(UNITY_MODULE, M_WRITE_DATA_FINISH, index);
                            return;
                        } catch (Exception e) {
                            Common.callUnityMethod(UNITY_MODULE, M_WRITE_DATA_FAILED, index);
                        }
                    }
                }
            };
            thr.start();
        }

        /**
         * Closes output, input and socket in turn, ignoring errors and nulling each, so a second
         * call does nothing.
         */
        public void close() {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e)
                {
                }
                outStream = null;
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e)
                {
                }
                inStream = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e)
                {
                }
                socket = null;
            }
        }
    }
}
