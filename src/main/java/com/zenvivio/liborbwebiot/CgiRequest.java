package com.zenvivio.liborbwebiot;

/**
 * One request to the router's CGI service: the command type (1000 device info, 1001 pairing,
 * 1002 CGI query, 1003 file upload of filePath, 1004 RTSP info, 1005 P2P auth), the loopback port
 * the service is mapped to, and the listener for the reply.
 */
public class CgiRequest {
    public int type;
    public int port;
    public String filePath;
    public CgiRequestTask.CgiCallback listener;
}
