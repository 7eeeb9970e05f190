/*
 * Sends one request over a TCP socket to a process on the local host and hands its text reply back
 * through a callback. performRequest runs on the AsyncTask background thread. It picks a packet by
 * request.type and writes it, or for type 1003 writes a file in chunks. It then reads an 8-byte
 * little-endian header of type and length and keeps the body text, up to the first NUL, in the
 * response field. onPostExecute passes the success flag and that field to the CgiCallback on the
 * UI thread, while cancelling clears the listener. Each inner packet class frames its JSON the
 * same way: an int 1, the payload length, then the JSON and a NUL.
 */
package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CgiRequestTask extends AsyncTask {
    /**
     * Read once when the class loads; every debug log in this class and its packets is gated on
     * it.
     */
    private static final boolean debugEnabled = ZenvivioIOTManager.DEBUG;
    private final String tag = "CGI_REQTask";

    /**
     * Called on the UI thread; Response is the field as performRequest left it, so it may be null
     * or partly filled when success is false.
     */
    public interface CgiCallback {
        public void onReqComplete(boolean success, String Response);
    }

    /**
     * Taken from the request at construction and set to null by onCancelled().
     */
    private CgiCallback listener = null;
    private CgiRequest request = null;
    /**
     * Written on the background thread by performRequest and read in notifyComplete after it
     * returns; stays null if the request fails before any body byte arrives.
     */
    private String response;


    public CgiRequestTask(CgiRequest req) {
        request = req;
        listener = req.listener;
    }

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Returns true only when a reply of at least 8 bytes arrives and yields a non-empty body
     * string; every I/O failure ends in false, including a read that outlasts the timeout. Types
     * 1001 and 1004 read params[0] and params[1], and type 1005 also reads params[2].
     */
    protected Boolean performRequest(String... params) {
        Boolean result = false;

        if (debugEnabled) {
            Log.v(tag, "Connect to " + request.port);
        }

        Socket socket = null;
        DataInputStream dataIn = null;
        OutputStream out = null;

        try {
            socket = new Socket("127.0.0.1", request.port);
            // Applies to each read below: if the peer stays silent for 10 s, read throws, and the
            // IOException handler turns that into false.
            socket.setSoTimeout(10000);

            if (debugEnabled) {
                Log.v(tag, "Connected: preparing data " + request.type);
            }

            out = socket.getOutputStream();
            dataIn = new DataInputStream(socket.getInputStream());

            byte[] data = null;

            // One 2048-byte buffer serves the first read of the reply and every follow-up read.
            byte[] bufRecv = new byte[2048];

            if (request.type == 1000) {
                DeviceInfoPacket packet = new DeviceInfoPacket();

                data = packet.getData();
            } else if (request.type == 1001) {
                DevicePairPacket packet = new DevicePairPacket(params[0], params[1]);
                data = packet.getData();

            } else if (request.type == 1002) {
                CgiQueryPacket packet = new CgiQueryPacket();
                data = packet.getData();

            } else if (request.type == 1003) {
                // file upload: the data is sent in chunks below

            } else if (request.type == 1004) {
                RtspInfoQueryPacket packet = new RtspInfoQueryPacket(params[0], params[1]);
                data = packet.getData();

            } else if (request.type == 1005) {
                P2pAuthPacket packet = new P2pAuthPacket(params[0], params[1], params[2]);
                data = packet.getData();

            } else {
                // Unknown types return before anything is written; the finally block still closes
                // the socket.
                return false;
            }

            if (debugEnabled) {
                Log.v(tag, "send:  \n" + HexDump.format(tag, data));
            }

            if (request.type == 1003) {

                // Type 1003 sends the file at request.filePath as a series of ChunkPacket
                // encodings instead of one packet; a missing file raises FileNotFoundException, an
                // IOException, so the task returns false.
                File file = new File(request.filePath);
                InputStream fileis = new FileInputStream(file);
                try {

                // A 2000-byte file goes out as chunks of 960, 960 and 80 bytes, with len telling
                // ChunkPacket how much of fileBuf is valid on the last read.
                int chunkSize = 960;
                byte[] fileBuf = new byte[chunkSize];
                int len = 0;

                while ((len = fileis.read(fileBuf)) != -1) {

                    ChunkPacket chunkPacket = new ChunkPacket(fileBuf, len);

                    byte[] chunk = chunkPacket.encode();

                    out.write(chunk, 0, chunk.length);
                }
                } finally {
                    fileis.close();
                }

            } else {
                out.write(data, 0, data.length);
            }

            out.flush();

            // A single read may return fewer bytes than the peer sent; whatever arrives here is
            // treated as the header plus the start of the body.
            int nReceived = dataIn.read(bufRecv);

            // Fewer than 8 bytes cannot hold the two int header fields; a -1 at end of stream
            // lands here too.
            if (nReceived < 8) {
                Log.v(tag, "Invalid response length " + nReceived);

                return false;
            }

            ByteBuffer buffer = ByteBuffer.wrap(bufRecv);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // The reply header holds the reply type, then the body length, both little-endian ints
            // like the request header.
            int type = buffer.getInt();
            int length = buffer.getInt();

            if (debugEnabled) {
                Log.v(tag, "recv: " + nReceived + "/" + length);
            }

            int remaining = length;
            if (nReceived > 8) {
                byte[] actualData = new byte[nReceived - 8];
                buffer.get(actualData);
                // Decodes with the platform default charset and keeps only the text before the
                // first NUL, so a NUL-terminated body loses its terminator and anything after it.
                String inputLine = new String(actualData);
                String kept_key_pattern = "\0";
                String[] output_strs = inputLine.split(kept_key_pattern);
                response = output_strs.length > 0 ? output_strs[0] : "";
                // remaining counts every body byte received, the NUL and beyond included; with
                // length 3000 and a 2048-byte first read, 2040 body bytes arrived and remaining is
                // 960.
                remaining = length - actualData.length;
            }

            if (remaining > 0) {
                if (debugEnabled) {
                    Log.v(tag, "reminding:  " + remaining + ": " + length + "\n" + response);
                }

                // we need to read more data from the socket
                int readnum;
                if (response == null) {
                    response = "";
                }
                // Reads until the peer closes the stream, not until remaining bytes have arrived,
                // and appends each read whole, so NULs in later reads stay in the response.
                while ((readnum = dataIn.read(bufRecv)) > 0) {
                    String inputLine = new String(bufRecv, 0, readnum);
                    response += inputLine;
                }
            }

            if (debugEnabled) {
                Log.v(tag, "Rep:  " + type + ": " + length + "\n" + response);
            }

            // An empty or absent body counts as failure even when the header was valid.
            if (response == null || response.length() <= 0) {
                Log.v(tag, "Invalid json length");
                return false;
            }

            result = true;

        } catch (UnknownHostException e) {
            Log.i(tag, "UnknownHostException: " + e.toString());
            result = false;
        } catch (IOException e) {
            Log.i(tag, "IOException: " + e.toString());
            result = false;
        } finally {
            // close the socket and its streams
            if (socket != null) {
                try {
                    Log.i(tag, "closing the socket");
                    // Closing the socket also closes its input and output streams, which the two
                    // closes below wrap.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Runs on the UI thread after performRequest; the listener gets response even on failure, so a
     * caller must check success before using it.
     */
    protected void notifyComplete(Boolean success) {
        if (listener != null) {
            listener.onReqComplete(success, response);
        }

        super.onPostExecute(success);
    }

    protected void notifyCancelled(Boolean aBoolean) {
        super.onCancelled(aBoolean);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Every argument passed to execute must be a String, or copyOf into String[] throws
        // ArrayStoreException.
        return performRequest(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onCancelled() {
        // Once this is null, notifyComplete skips the callback.
        listener = null;

        super.onCancelled();
    }

    /**
     * AsyncTask's onCancelled(Object) leads on to onCancelled(), which clears the listener; a
     * cancelled task does not get onPostExecute, so no completion callback fires.
     */
    @Override
    protected void onCancelled(Object o) {
        notifyCancelled((Boolean)o);
    }

    @Override
    protected void onPostExecute(Object aBoolean) {
        notifyComplete((Boolean)aBoolean);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Frames the fixed device-info request: the JSON {"CMD_ID":"DEVICE_INFO_REQ"} is 28
     * characters, so actualLen is 29 with the trailing NUL and the whole packet is 37 bytes.
     */
    class DeviceInfoPacket {
        private ByteBuffer buffer;

        public DeviceInfoPacket() {
            String test = "{\"CMD_ID\":\"DEVICE_INFO_REQ\"}";

            // The extra byte is the NUL terminator: data starts zeroed and arraycopy fills only
            // the first bytes.length positions.
            int actualLen = test.length() + 1;
            byte[] data = new byte[actualLen];
            byte[] fullBuffer = new byte[actualLen + 8];

            byte[] bytes = null;
            try {
                // ISO-8859-1 gives one byte per char, so bytes.length equals test.length() and the
                // copy fits in data; chars outside Latin-1 are replaced, not expanded.
                bytes = test.getBytes("ISO-8859-1");
            }

            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            System.arraycopy( bytes, 0, data, 0, bytes.length );

            buffer = ByteBuffer.wrap(fullBuffer);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // Packet kind 1, the same in all four packet classes here, then the payload length
            // including the NUL.
            buffer.putInt(1);
            buffer.putInt(actualLen);
            buffer.put(data, 0, actualLen);
        }

        public byte[] getData() {
            // Rewinding to position 0 makes each call return the full header and payload, so
            // getData can be called more than once.
            buffer.rewind();

            byte[] ret = new byte[buffer.remaining()];

            if (debugEnabled) {
                Log.v(tag, "getData " + ret.length);
            }

            buffer.get(ret);

            return ret;
        }
    }

    class DevicePairPacket {
        private ByteBuffer buffer;

        public DevicePairPacket(String account, String key) {
            // Each jsonQuote result goes straight in as the ACCOUNT or PAIR_KEY value; the
            // template puts no quotes around them.
            String plJson = String.format("{\"CMD_ID\":\"DEVICE_PAIR_REQ\", \"ACCOUNT\" : %1$s,\"PAIR_KEY\" : %2$s}", ZenvivioIOTManager.jsonQuote(account), ZenvivioIOTManager.jsonQuote(key));

            if (debugEnabled) {
                Log.v(tag, "zenvivio_device_pair_req " + plJson);
            }

            // The length counts chars of the formatted JSON, which matches the byte count only
            // because ISO-8859-1 uses one byte per char.
            int actualLen = plJson.length() + 1;
            byte[] data = new byte[actualLen];
            byte[] fullBuffer = new byte[actualLen + 8];

            byte[] bytes = null;
            try {
                bytes = plJson.getBytes("ISO-8859-1");
            }

            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            System.arraycopy( bytes, 0, data, 0, bytes.length );

            buffer = ByteBuffer.wrap(fullBuffer);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(1);
            buffer.putInt(actualLen);
            buffer.put(data, 0, actualLen);
        }

        public byte[] getData() {
            buffer.rewind();

            byte[] ret = new byte[buffer.remaining()];

            if (debugEnabled) {
                Log.v(tag, "getData " + ret.length);
            }

            buffer.get(ret);

            return ret;
        }
    }

    class P2pAuthPacket {
        private ByteBuffer buffer;

        public P2pAuthPacket(String serverid, String name, String password) {
            // Same framing as DevicePairPacket, with three jsonQuote values for the server id,
            // name and password.
            String plJson = String.format("{\"CMD_ID\":\"P2P_USER_PASSWORD_REQ\",\"P2PSERVERID\":%s,\"NAME\":%s,\"PASSWORD\":%s}", ZenvivioIOTManager.jsonQuote(serverid), ZenvivioIOTManager.jsonQuote(name), ZenvivioIOTManager.jsonQuote(password));

            if (debugEnabled) {
                Log.v(tag, "p2pAuth_req " + serverid + ", " + name);
            }

            int actualLen = plJson.length() + 1;
            byte[] data = new byte[actualLen];
            byte[] fullBuffer = new byte[actualLen + 8];

            byte[] bytes = null;
            try {
                bytes = plJson.getBytes("ISO-8859-1");
            }

            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            System.arraycopy( bytes, 0, data, 0, bytes.length );

            buffer = ByteBuffer.wrap(fullBuffer);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(1);
            buffer.putInt(actualLen);
            buffer.put(data, 0, actualLen);
        }

        public byte[] getData() {
            buffer.rewind();

            byte[] ret = new byte[buffer.remaining()];

            if (debugEnabled) {
                Log.v(tag, "getData " + ret.length);
            }

            buffer.get(ret);

            return ret;
        }
    }

    class CgiQueryPacket {
        private ByteBuffer buffer;

        public CgiQueryPacket() {
            // Same framing as DeviceInfoPacket with a different fixed command, so only the CMD_ID
            // text changes the length.
            String test = "{\"CMD_ID\":\"DEVICE_CGIQUERY_REQ\"}";

            int actualLen = test.length() + 1;
            byte[] data = new byte[actualLen];
            byte[] fullBuffer = new byte[actualLen + 8];

            byte[] bytes = null;
            try {
                bytes = test.getBytes("ISO-8859-1");
            }

            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            System.arraycopy( bytes, 0, data, 0, bytes.length );

            buffer = ByteBuffer.wrap(fullBuffer);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(1);
            buffer.putInt(actualLen);
            buffer.put(data, 0, actualLen);
        }

        public byte[] getData() {
            buffer.rewind();

            byte[] ret = new byte[buffer.remaining()];

            if (debugEnabled) {
                Log.v(tag, "getData " + ret.length);
            }

            buffer.get(ret);

            return ret;
        }
    }

    class RtspInfoQueryPacket {
        private ByteBuffer buffer;

        public RtspInfoQueryPacket(String serverid, String password) {
            // The newline after the ACCOUNT value is part of the payload and counts toward
            // actualLen; serverid goes out under the ACCOUNT key and password under PWD.
            String plJson = String.format("{\"ACCOUNT\":%s,\n" +
                    "\"PWD\":%s," +
                    "\"CMD_ID\":\"DEVICE_RTSPINFO_QUERY_REQ\"}", ZenvivioIOTManager.jsonQuote(serverid), ZenvivioIOTManager.jsonQuote(password));

            if (debugEnabled) {
                Log.v(tag, "zenvivio_DeviceRTSPInfoReq_req " + serverid);
            }

            int actualLen = plJson.length() + 1;
            byte[] data = new byte[actualLen];
            byte[] fullBuffer = new byte[actualLen + 8];

            byte[] bytes = null;
            try {
                bytes = plJson.getBytes("ISO-8859-1");
            }

            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            System.arraycopy( bytes, 0, data, 0, bytes.length );

            buffer = ByteBuffer.wrap(fullBuffer);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(1);
            buffer.putInt(actualLen);
            buffer.put(data, 0, actualLen);
        }

        public byte[] getData() {
            buffer.rewind();

            byte[] ret = new byte[buffer.remaining()];

            if (debugEnabled) {
                Log.v(tag, "getData " + ret.length);
            }

            buffer.get(ret);

            return ret;
        }
    }

};
