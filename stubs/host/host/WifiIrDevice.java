/*
 * Stand-in for the Wi-Fi-to-IR/RF module on 127.0.0.1. UDP 7682: answers discovery "BMS:D:" with
 * "BMS:V:" + IP + ':' + MAC + ":version:extra" (to the sender, port 7683) and acknowledges each
 * UART frame (FF 61 ...) with the blaster's response codes: firmware version, sleep ACK / wake-up,
 * learning OK with the last IR block it sent (or learning fail), send-IR-done, ACK, NAK on a bad
 * frame. TCP 7681: "Alex\r\n" gives "BMS:R:" + length 6, a UART frame gives its reply.
 */
package host;

import com.pridaza.irblaster.command.IRUARTCommand;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiIrDevice {
    public static final String VERSION = "MW1.0.3";
    /** Every UART frame received, in order. */
    public final List<IRUARTCommand> received = new CopyOnWriteArrayList<>();
    public volatile boolean asleep;
    private byte[] lastIrBlock;
    private DatagramSocket udp;
    private ServerSocket tcp;

    public WifiIrDevice start() throws Exception {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7682));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7681));
        Thread u = new Thread(this::udpLoop), t = new Thread(this::tcpLoop);
        u.setDaemon(true);
        t.setDaemon(true);
        u.start();
        t.start();
        return this;
    }

    public void stop() throws Exception {
        udp.close();
        tcp.close();
    }

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] reply = answer(Arrays.copyOf(p.getData(), p.getLength()));
                if (reply != null) {
                    // a device takes a moment; the app's one-shot sender socket on 7683 closes first
                    Thread.sleep(30);
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!udp.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private void tcpLoop() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[1024];
                int n = in.read(buf);
                byte[] data = Arrays.copyOf(buf, Math.max(n, 0));
                byte[] reply = new String(data).equals("Alex\r\n")
                        ? new byte[] { 'B', 'M', 'S', ':', 'R', ':', 0, 6 } : answer(data);
                if (reply != null) {
                    OutputStream out = s.getOutputStream();
                    out.write(reply);
                    out.flush();
                }
            } catch (Exception e) {
                if (!tcp.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /** The reply to one datagram, or null for none. */
    byte[] answer(byte[] d) {
        if (d.length >= 6 && new String(d, 0, 6).equals("BMS:D:"))
            return new byte[] { 'B', 'M', 'S', ':', 'V', ':', 127, 0, 0, 1, ':', 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E,
                    ':', '1', '.', '0', ':', 'I', 'R' };
        if (d.length == 0 || d[0] != (byte) 0xFF)
            return null;
        // a multi-frame send packs several 0x0D frames back to back
        byte[] last = null;
        for (int i = 0; i + 8 <= d.length;) {
            int len = (d[i + 3] & 0xff) | ((d[i + 4] & 0xff) << 8);
            if (i + len + 6 > d.length)
                break;
            last = command(new IRUARTCommand(Arrays.copyOfRange(d, i, i + len + 6)));
            i += len + 6;
        }
        return last != null ? last : frame(IRUARTCommand.IR_UART_RESPONSE_NAK, null);
    }

    private byte[] command(IRUARTCommand cmd) {
        byte id = cmd.getCommandID();
        if (id == (byte) 0xFF)
            return frame(IRUARTCommand.IR_UART_RESPONSE_NAK, null);
        received.add(cmd);
        if (id == IRUARTCommand.IR_UART_COMMAND_READ_VERSION)
            return frame(IRUARTCommand.IR_UART_RESPONSE_FIRMWARE_VERSION, VERSION.getBytes());
        if (id == IRUARTCommand.IR_UART_COMMAND_MODE_SLEEP) {
            asleep = !asleep;
            return frame(asleep ? IRUARTCommand.IR_UART_RESPONSE_ACK : IRUARTCommand.IR_UART_RESPONSE_WAKEUP, null);
        }
        if (id == IRUARTCommand.IR_UART_COMMAND_MODE_LEARNING)
            return lastIrBlock != null ? frame(IRUARTCommand.IR_UART_RESPONSE_LEARNING_OK, lastIrBlock)
                    : frame(IRUARTCommand.IR_UART_RESPONSE_LEARNING_FAIL, null);
        if (id == IRUARTCommand.IR_UART_COMMAND_FRAME_DATA_TX || id == IRUARTCommand.IR_UART_COMMAND_MULTI_FRAME_DATA_TX) {
            lastIrBlock = cmd.getPayload();
            return frame(IRUARTCommand.IR_UART_RESPONSE_SEND_IR_DONE, null);
        }
        return frame(IRUARTCommand.IR_UART_RESPONSE_ACK, null);
    }

    private static byte[] frame(byte id, byte[] payload) {
        return new IRUARTCommand(id, payload).getCommandBytes();
    }
}
