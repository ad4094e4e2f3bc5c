/*
 * Exposes the Bluetooth operations as static methods by forwarding each call, with the same name
 * and arguments, to one shared BluetoothModule held in a static field. The field is not set in
 * this class; OverrideActivity assigns it in onCreate, so every method here throws
 * NullPointerException if called before then. Return values are passed straight back. The read
 * methods are void, so any data they obtain does not come back through this class and must reach
 * the caller by some other path of the module.
 */
package biz.garrinex.game;

public class SystemCallBt {
    /**
     * Shared by all the static methods below. It is public so the activity can assign it, and it
     * is reassigned each time that activity is created.
     */
    public static BluetoothModule bluetooth;

    /**
     * Pure delegation: nothing is checked or cached here, so the module alone decides what happens
     * when the adapter is missing or a permission is absent.
     */
    public static void init() { bluetooth.init(); }
    public static void setDuration(int sec) { bluetooth.setDuration(sec); }
    public static void setServerName(String name) { bluetooth.setServerName(name); }
    public static void setUUIDString(String guid) { bluetooth.setUUIDString(guid); }
    public static void setServerFlg(boolean flg) { bluetooth.setServerFlg(flg); }

    public static boolean getAdapter() { return bluetooth.getAdapter(); }
    public static boolean checkConnectPermission() { return bluetooth.checkConnectPermission(); }
    public static boolean isEnabled() { return bluetooth.isEnabled(); }
    public static void disable() { bluetooth.disable(); }
    public static void startEnable() { bluetooth.startEnable(); }
    public static boolean startDiscoverable()  { return bluetooth.startDiscoverable(); }
    public static boolean getReceiverFlg() { return bluetooth.getReceiverFlg(); }
    public static void registerReceiver() { bluetooth.registerReceiver(); }
    public static void unregisterReceiver() { bluetooth.unregisterReceiver();}

    public static void startDiscovery() { bluetooth.startDiscovery(); }
    public static void cancelDiscovery() { bluetooth.cancelDiscovery(); }
    public static boolean checkBond(String macAddress) { return bluetooth.checkBond(macAddress); }
    public static boolean checkScanningPermission() { return  bluetooth.checkScanningPermission(); }
    public static boolean checkScanServerPermission() { return bluetooth.checkScanServerPermission(); }
    public static boolean checkAdvertisePermission() { return bluetooth.checkAdvertisePermission(); }
    public static void checkDeviceList() { bluetooth.checkDeviceList(); }
    public static String getDeviceListString() { return bluetooth.getDeviceListString(); }

    /**
     * Server-side calls pick a connected client by the int index, which is passed through
     * unchanged; bysize is likewise handed to the module as given.
     */
    public static void startServer(int bysize) { bluetooth.startServer(bysize); }
    public static void removeClientConnection(int index) { bluetooth.removeClientConnection(index); }
    public static void closeServer() { bluetooth.closeServer(); }
    public static void readLineFromClient(int index) { bluetooth.readLineFromClient(index); }
    public static void readDataFromClient(int index) { bluetooth.readDataFromClient(index); }
    public static void readDataByLengthFromClient(int index, int length) { bluetooth.readDataByLengthFromClient(index, length); }
    public static void writeToClient(int index, byte[] msg) { bluetooth.writeToClient(index, msg); }

    /**
     * Client-side calls take no index, only the MAC address given to startClient, and they pass
     * their arguments through untouched.
     */
    public static void startClient(String macAddress) { bluetooth.startClient(macAddress); }
    public static void closeClient() { bluetooth.closeClient(); }
    public static void readLineFromServer() { bluetooth.readLineFromServer(); }
    public static void readDataFromServer() { bluetooth.readDataFromServer(); }
    public static void readDataByLengthFromServer(int length) { bluetooth.readDataByLengthFromServer(length); }
    public static void writeToServer(byte[] msg) { bluetooth.writeToServer(msg); }
}
