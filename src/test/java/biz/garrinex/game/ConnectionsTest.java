/*
 * Tests SystemCallBt's Bluetooth server and client over Robolectric shadow sockets, judging each
 * step by the message the game would receive. The server numbers accepted clients 0, 1, … in
 * accept order, and client-side calls report index -1. Each read or write follows the same
 * pattern: feed bytes with send, issue the call, then await a "…Finish(index:text)" message. Once
 * a connection is gone, every read and write on it answers with a "…Failed(index)" message.
 */
package biz.garrinex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/** The game's server with its clients, and the game as a client. */
public class ConnectionsTest extends UnityHarness {
    @Before
    public void service() {
        // Every test starts from the same adapter, UUID and server name, which startServer uses;
        // aBadUuidStopsTheServer overrides the UUID after this has run.
        SystemCallBt.getAdapter();
        SystemCallBt.setUUIDString("7b1d2f3e-5c4a-4e8b-9a0f-1c2d3e4f5a6b");
        SystemCallBt.setServerName("CardGame");
    }

    /** All that a socket will receive goes in at once: a pipe refuses bytes once a reader thread ended. */
    static void send(BluetoothSocket socket, String text) throws IOException {
        // The bytes are UTF-8, so a character such as ë takes two bytes of any length the module
        // reads.
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes("UTF-8"));
    }

    /**
     * Reads exactly length bytes of what the module wrote to the socket, blocking until they
     * arrive.
     */
    static String received(BluetoothSocket socket, int length) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[length];
        // A single read may return fewer bytes than asked, so the loop continues from the offset
        // reached.
        for (int read = 0; read < length; )
            read += sink.read(bytes, read, length - read);
        return new String(bytes, "UTF-8");
    }

    /** Read a line, data, data by length, and write, where the index has no connection. */
    void allFail(int index, Runnable... calls) throws InterruptedException {
        // The names pair with calls by position, so calls must come as read line, read data, read
        // by length, write; a fifth call would overrun the array.
        String[] failed = { "readLineFailed", "readDataFailed", "readDataByLengthFailed", "writeDataFailed" };
        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            await(failed[i] + "(" + index + ")");
        }
    }

    @Test
    public void clientsGetIndicesAndTheirReadsAndWritesAnswerWithThem() throws Exception {
        SystemCallBt.startServer(2);
        // The server socket appears on another thread, so the test polls for it instead of reading
        // it at once.
        waitUntil(() -> SystemCallBt.bluetooth.serverSocket != null, "server socket");
        BluetoothServerSocket server = SystemCallBt.bluetooth.serverSocket;
        BluetoothSocket first = shadowOf(server).deviceConnected(device("00:11:22:33:44:01", "One"));
        await("serverAccept(0)");
        // The second device connects only after serverAccept(0) has arrived, so the indices follow
        // connection order.
        BluetoothSocket second = shadowOf(server).deviceConnected(device("00:11:22:33:44:02", "Two"));
        await("serverAccept(1)");

        // readLine stops at the newline and yields "hello there"; the remaining "ace" is what
        // readDataByLength(0, 3) then takes.
        send(first, "hello there\nace");
        // readData reads the length line "6" and then exactly 6 bytes, "played".
        send(second, "6\nplayed");
        SystemCallBt.readLineFromClient(0);
        await("readLineFinish(0:hello there)");
        SystemCallBt.readDataFromClient(1);
        await("readDataFinish(1:played)");
        SystemCallBt.readDataByLengthFromClient(0, 3);
        await("readDataByLengthFinish(0:ace)");
        SystemCallBt.writeToClient(1, "deal".getBytes("UTF-8"));
        await("writeDataFinish(1)");
        assertEquals("deal", received(second, 4));

        // From here on, index 0 has no connection, while index 1 stays open.
        SystemCallBt.removeClientConnection(0);
        allFail(0, () -> SystemCallBt.readLineFromClient(0), () -> SystemCallBt.readDataFromClient(0),
                () -> SystemCallBt.readDataByLengthFromClient(0, 3), () -> SystemCallBt.writeToClient(0, new byte[1]));
        SystemCallBt.closeServer();
        assertNull(SystemCallBt.bluetooth.serverSocket);
    }

    @Test
    public void aBadUuidStopsTheServer() throws Exception {
        // A string that is not a UUID makes startServer report startServerError instead of opening
        // a socket.
        SystemCallBt.setUUIDString("not a uuid");
        SystemCallBt.startServer(2);
        await("startServerError()");
    }

    @Test
    public void theClientConnectsToAListedDeviceOnlyAndReadsAndWritesAsIndexMinusOne() throws Exception {
        BluetoothDevice host = device("00:11:22:33:44:09", "Host");
        // Only the host is bonded, so after checkDeviceList only its address is listed, and the
        // address ending 08 is refused.
        shadowOf(adapter).setBondedDevices(Collections.singleton(host));
        SystemCallBt.checkDeviceList();
        SystemCallBt.startClient("00:11:22:33:44:08");
        await("startClientFailure()");
        // With no client connection, every server call fails with index -1.
        allFail(-1, SystemCallBt::readLineFromServer, SystemCallBt::readDataFromServer,
                () -> SystemCallBt.readDataByLengthFromServer(2), () -> SystemCallBt.writeToServer(new byte[1]));

        SystemCallBt.startClient(host.getAddress());
        await("startClientSuccess()");
        BluetoothSocket socket = SystemCallBt.bluetooth.connection.socket;
        // The line read gives "Zoë's turn"; readData reads "4" and then 4 bytes, "draw"; reading 2
        // by length gives "2\n"; only "ab" is left.
        send(socket, "Zo\u00eb's turn\n4\ndraw2\nab");
        SystemCallBt.readLineFromServer();
        await("readLineFinish(-1:Zo\u00eb's turn)");
        SystemCallBt.readDataFromServer();
        await("readDataFinish(-1:draw)");
        SystemCallBt.readDataByLengthFromServer(2);
        await("readDataByLengthFinish(-1:2\n)");
        SystemCallBt.writeToServer("pass".getBytes("UTF-8"));
        await("writeDataFinish(-1)");
        assertEquals("pass", received(socket, 4));
        // Closing the feeder ends the stream, so the 3-byte read finds only "ab" and reports
        // readDataByLengthFailed.
        shadowOf(socket).getInputStreamFeeder().close();
        SystemCallBt.readDataByLengthFromServer(3);
        await("readDataByLengthFailed(-1)");
        SystemCallBt.closeClient();
        assertNull(SystemCallBt.bluetooth.connection);
    }
}
