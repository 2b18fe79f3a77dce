package stubs;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for an NTP time server (not a real one): answers NTP requests on a loopback UDP port
 * with its own clock, which runs offset ms ahead of this machine's.
 */
public class NtpResponder {

    /** The port that the sample content's synchro stop names (localhost:11123). */
    public static final int SAMPLE_PORT = 11123;

    private final DatagramSocket socket;
    private final long offset;

    public NtpResponder(int port, long offset) throws IOException {
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.offset = offset;
    }

    /** This server's clock, in ms since the epoch. */
    public long now() {
        return System.currentTimeMillis() + offset;
    }

    public NtpResponder start() {
        Thread thread = new Thread(this::serve, "ntp-responder");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                TimeStamp received = TimeStamp.getNtpTime(now());
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(packet);
                NtpV3Impl response = new NtpV3Impl();
                response.setMode(NtpV3Packet.MODE_SERVER);
                response.setVersion(NtpV3Packet.VERSION_3);
                response.setStratum(1);
                response.setReferenceTime(received);
                response.setOriginateTimeStamp(request.getTransmitTimeStamp());
                response.setReceiveTimeStamp(received);
                response.setTransmitTime(TimeStamp.getNtpTime(now()));
                DatagramPacket answer = response.getDatagramPacket();
                answer.setSocketAddress(packet.getSocketAddress());
                socket.send(answer);
            } catch (IOException e) {
                // closed, or a bad packet: go on until closed
            }
        }
    }
}
