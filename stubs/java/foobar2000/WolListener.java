/*
 * Part of the stand-in for foobar2000 with its HTTP control plugin (foo_httpcontrol), used to run
 * and test the foobar2000 Controller app; NOT the real program (see Foobar2000Stub).
 *
 * Listens for Wake-on-LAN magic packets (UDP: 6 x 0xFF, then the 6-byte MAC 16 times) and reports
 * the MAC each one carries. The socket is bound to the wildcard address so that it also receives
 * datagrams sent to a broadcast address such as 127.0.0.255, where the app sends them for a server
 * at 127.0.0.1 (a socket bound to 127.0.0.1 would not see those).
 */
package foobar2000;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

class WolListener extends Thread {
    private final DatagramSocket socket;
    private final Foobar2000Stub stub;

    WolListener(int port, Foobar2000Stub stub) throws SocketException {
        super("foobar2000-stub-wol");
        setDaemon(true);
        this.stub = stub;
        socket = new DatagramSocket(null);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(port));
    }

    int getPort() { return socket.getLocalPort(); }

    void close() { socket.close(); }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return; // closed
            }
            String mac = magicPacketMac(p.getData(), p.getLength());
            if (mac != null) stub.wakeOnLanReceived(mac, p.getAddress().getHostAddress());
        }
    }

    /** The MAC ("AA:BB:CC:DD:EE:FF") of the first magic packet in the datagram, or null. */
    static String magicPacketMac(byte[] d, int len) {
        for (int start = 0; start + 102 <= len; start++) {
            boolean ok = true;
            for (int i = 0; i < 102 && ok; i++) ok = d[start + i] == (i < 6 ? (byte) 0xFF : d[start + 6 + (i - 6) % 6]);
            if (!ok) continue;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(i > 0 ? ":" : "").append(String.format("%02X", d[start + 6 + i] & 255));
            return sb.toString();
        }
        return null;
    }
}
