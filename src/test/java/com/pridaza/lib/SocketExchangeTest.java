/*
 * Exercises the framed text transport. CParser wraps a string as a start byte, a little-endian
 * total length, the payload and a CRC32. The frame then travels over TCP from Client to Server or
 * from TcpClient to TcpListener, and over UDP from UdpClient to UdpListener. Listeners hand raw
 * bytes to callback, and parsers hand decoded text to handler. Both feed the single received
 * queue, which next drains while running the main looper. Each socket test picks its own free port
 * and retries until the listener, started on its own thread, is bound.
 */
package com.pridaza.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketExchangeTest {

	private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> received.add(msg.obj));
	/**
	 * Copies only the first length bytes, so the queued array is exactly the received frame and
	 * can be compared whole.
	 */
	private final IDataReceiveCallback callback = (data, length) -> received.add(Arrays.copyOf(data, length));
	private final byte[] frame = new CParser(null).getFormatedPackage("hello");

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port, and the socket is closed again so
		// the code under test can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A connection that sends nothing: the TCP server reads end of stream and reports nothing. */
	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Waits for the next item, letting the main looper deliver handler messages meanwhile. */
	private Object next() throws Exception {
		return next(300);
	}

	/**
	 * Each try idles the main looper first, so messages the parser posted to handler land in
	 * received; 300 tries of 10 ms wait about three seconds before returning null.
	 */
	private Object next(int tries) throws Exception {
		for (int i = 0; i < tries; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object o = received.poll(10, TimeUnit.MILLISECONDS);
			if (o != null)
				return o;
		}
		return null;
	}

	@Test
	public void frameHasLengthAndCrc() {
		// 0xAE, total length 5 + 7 = 12 little-endian, payload, CRC32("hello") = 0x3610A686 little-endian
		assertArrayEquals(new byte[] {(byte) 0xAE, 12, 0, 'h', 'e', 'l', 'l', 'o', (byte) 0x86, (byte) 0xA6, 0x10,
				0x36}, frame);
	}

	@Test
	public void clientSendsFramedTextToServer() throws Exception {
		int port = freePort();
		Server server = new Server(port, new CParser(handler));
		new Thread(server).start();
		Client client = new Client(new CParser(null));
		boolean sent = false;
		for (int i = 0; i < 50 && !sent; i++) {
			// The server opens its socket on its own thread; retry until it listens.
			sent = client.SendPackage("127.0.0.1", port, "hello");
			if (!sent)
				Thread.sleep(20);
		}
		assertTrue(sent);
		assertEquals("hello", next());
		server.stop();
	}

	@Test
	public void tcpClientFrameReachesTcpListener() throws Exception {
		int port = freePort();
		TcpListener listener = new TcpListener(port, callback);
		listener.start();
		for (int i = 0; i < 100 && !listening(port); i++)
			Thread.sleep(20);
		new TcpClient("127.0.0.1", port, null).execute(frame);
		byte[] got = (byte[]) next();
		assertArrayEquals(frame, got);
		assertTrue(new CParser(handler).parse(got, got.length));
		assertEquals("hello", next());
		listener.stop();
	}

	@Test
	public void udpClientFrameReachesUdpListener() throws Exception {
		int port = freePort();
		UdpListener listener = new UdpListener(port, callback);
		listener.start();
		byte[] got = null;
		for (int i = 0; i < 100 && got == null; i++) {
			// The listener binds on its own thread; resend until it answers.
			assertTrue(new UdpClient(-1, port).broadcast(frame, "127.0.0.1"));
			// Only three short polls per try, so a datagram sent before the bind is simply sent
			// again.
			got = (byte[]) next(3);
		}
		assertArrayEquals(frame, got);
		assertTrue(new CParser(null).parse(got, got.length));
		listener.stop();
	}

	@Test
	public void parserRejectsBadCrcAndShortFrame() {
		CParser parser = new CParser(handler);
		byte[] bad = frame.clone();
		bad[5] ^= 1; // payload changed, CRC no longer matches
		assertFalse(parser.parse(bad, bad.length));
		// The same bytes minus the last CRC byte: the length field says 12 but only 11 bytes are
		// given.
		assertFalse(parser.parse(frame, frame.length - 1)); // length field beyond the bytes at hand
		// Length 7 is a frame with an empty payload, yet only the three header bytes are passed.
		assertFalse(parser.parse(new byte[] {(byte) 0xAE, 7, 0}, 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(received.isEmpty());
	}
}
