/*
 * Runs both sides of LAN remote control in one process over loopback: a TV-side SocketServer, and
 * phone-side IpTester and SocketClient. Each side's listener is an Events instance that turns
 * every callback into one line of text on a blocking queue, so a test asserts the order of
 * callbacks with next() and skips unrelated ones with nextStarting. Before each test a port free
 * for both TCP and UDP is chosen and the server must report "start 0". After each test any client
 * is disconnected first, then the server is stopped.
 */
package cn.gardario.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.gardario.common.ZipTool;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LAN remote control, both sides in one process over loopback: the TV side's SocketServer (with its
 * UdpCommandServer) and the phone side's IpTester and SocketClient (scanning and the messages
 * are run through the talk class in vui/recognizer/TalkRemoteControlTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LanRemoteControlTest {

    /**
     * Server and clients are built with a vendor string; a client built with another one is
     * refused.
     */
    static final String VENDOR = "gardario-test";

    /** Records every callback of both listener types as text. */
    static class Events implements SocketClientListener, SocketServerListener {
        /**
         * Filled from socket threads and drained by the test thread, so a thread-safe queue is
         * needed.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * The last connection accepted by the server side.
         */
        ClientConnection connection;

        /**
         * Waits up to 5 seconds and returns "timeout" instead of null, so a missing event fails an
         * assert with a readable value.
         */
        String next() throws InterruptedException {
            String event = queue.poll(5, TimeUnit.SECONDS);
            return event == null ? "timeout" : event;
        }

        /**
         * Drops events until one starts with the prefix; stopping at "timeout" keeps the loop from
         * running forever on an empty queue.
         */
        String nextStarting(String prefix) throws InterruptedException {
            String event;
            while (!(event = next()).startsWith(prefix) && !event.equals("timeout")) {
            }
            return event;
        }

        /**
         * Renders a peer's parameters as UUID/NAME, or "null" when none were sent.
         */
        static String info(HashMap map) {
            return map == null ? "null" : map.get("UUID") + "/" + map.get("NAME");
        }

        public void onConnectResult(int result, String msg) { queue.add("connect " + result); }
        public void onReceived(String msg) { queue.add("client got " + msg); }
        public void onDisconnect(int reason) { queue.add("client disconnect " + reason); }
        public void onScanResult(int result, String ip, HashMap map) { queue.add("scan " + result + " " + ip + " " + info(map)); }
        public void onInitTestError() { queue.add("test init error"); }
        public void onTestResult(String ip, HashMap map, boolean exist) { queue.add("test " + ip + " " + exist + " " + info(map)); }
        public void onTestEnd() { queue.add("test end"); }
        /**
         * Only whether the time is non-negative is recorded, so the text does not depend on
         * timing.
         */
        public void onReceiveHeartBeatTime(long time) { queue.add("heartbeat " + (time >= 0)); }
        public void onDisconnect(ClientConnection client, String reason) { queue.add("server disconnect"); }
        /**
         * Records the connection and the peer address; over loopback that address is 127.0.0.1.
         */
        public void onAcceptedClient(ClientConnection client) { connection = client; queue.add("accepted " + client.getSocket().getInetAddress().getHostAddress()); }
        public void onStartResult(int result, String msg) { queue.add("start " + result); }
        public void onScannedByDevice(InetAddress address, HashMap map) { queue.add("scanned by " + address.getHostAddress() + " " + info(map)); }
        public void onReceived(ClientConnection client, HashMap map, String msg) { queue.add("server got " + map.get("UUID") + " " + msg); }
    }

    final Events tv = new Events();
    final Events phone = new Events();
    SocketServer server;
    SocketClient client;
    int port;

    /**
     * The OS picks a TCP port on loopback, and the same number must also bind for UDP. Both
     * sockets are closed on return, so the port is free but not reserved.
     */
    static int freePort() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
            return tcp.getLocalPort();
        }
    }

    static HashMap<String, String> params(String uuid, String name) {
        HashMap<String, String> map = new HashMap<>();
        map.put("UUID", uuid);
        map.put("NAME", name);
        return map;
    }

    @Before
    public void startServer() throws Exception {
        port = freePort();
        server = new SocketServer(VENDOR);
        server.setParams(params("tv-1", "TV"));
        // A start result of 0 is required before any test runs.
        server.start(port, tv);
        assertEquals("start 0", tv.next());
    }

    @After
    public void stop() {
        if (client != null) {
            client.disconnect();
        }
        server.stop();
    }

    SocketClient connect(String vendor) throws Exception {
        client = new SocketClient(vendor);
        client.setParams(params("phone-1", "Phone"));
        client.connect("127.0.0.1", port, phone);
        assertEquals("connect 0", phone.next());
        assertEquals("accepted 127.0.0.1", tv.next());
        return client;
    }

    @Test
    public void ipListTestReportsEachIpThenEnds() throws Exception {
        IpTester tester = new IpTester(VENDOR);
        tester.setListener(phone);
        // the TV binds its UDP port on a thread of its own after the start result: ask until it is up
        String result = "";
        for (int i = 0; i < 10 && !result.endsWith(" true tv-1/TV"); i++) {
            // Each round tests the single address with a 500 ms timeout and always finishes with a
            // "test end" event.
            tester.startTest(port, port, new ArrayList<>(Arrays.asList("127.0.0.1")), 500);
            result = phone.next();
            assertEquals("test end", phone.next());
        }
        assertEquals("test 127.0.0.1 true tv-1/TV", result);

        int unused = freePort();
        // With nothing bound on the port the test reports false and no peer information.
        tester.startTest(unused, unused, new ArrayList<>(Arrays.asList("127.0.0.1")), 300);
        assertEquals("test 127.0.0.1 false null", phone.next());
        assertEquals("test end", phone.next());
    }

    @Test
    public void clientOfAnotherVendorIsRefused() throws Exception {
        connect("other-vendor");
        // A message is sent after the connection; the phone must then be disconnected with reason
        // -130005, and the TV must never report receiving it.
        client.send("{\"type\": \"PROTOCAL_BACK_ACTION\"}");
        assertEquals("client disconnect -130005", phone.nextStarting("client disconnect"));
        Thread.sleep(300);
        assertFalse(tv.queue.toString().contains("server got"));
    }

    @Test
    public void zippedGrammarKeepsChineseText() {
        String grammar = "<command>: 打开电视 | 换台;";
        // Compress and uncompress must round-trip Chinese text unchanged.
        assertEquals(grammar, ZipTool.uncompress(ZipTool.compress(grammar)));
    }

    @Test
    public void occupiedPortFailsToStartAndStopReportsNoError() throws Exception {
        Events other = new Events();
        SocketServer second = new SocketServer(VENDOR);
        second.setParams(params("tv-2", "TV2"));
        // A second server on a port already taken reports start result 1. Stopping both servers
        // must not produce a "start 3" event on the first listener within half a second.
        second.start(port, other);
        assertEquals("start 1", other.nextStarting("start 1"));
        second.stop();
        server.stop();
        Thread.sleep(500);
        assertFalse(tv.queue.contains("start 3"));
    }
}
