package com.ralvavan.utils.web.server;

/**
 * The app's embedded HTTP server, on the NanoHTTPD library: its sessions ({@link IHTTPSession}) carry the requests
 * that the reader's web content sends to the app.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }
}
