/*
 * Serves HTTP requests on one accepted server connection in its own thread. Each request goes to
 * the shared HttpService until the thread is interrupted or the connection closes. A
 * closed-connection, I/O or protocol error ends the loop after a message on standard error, and
 * the connection is then shut down.
 */
package com.norvidor.zigsun.http;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

/**
 * http服务端连接处理线程
 *
 *
 */
public class WorkerThread extends Thread {

    private final HttpService httpservice;
    private final HttpServerConnection conn;

    public WorkerThread(final HttpService httpservice, final HttpServerConnection conn) {
        super();
        this.httpservice = httpservice;
        this.conn = conn;
    }

    public void run() {
        // One context is reused for every request on this connection, so attributes set while
        // handling one request stay visible to the next.
        HttpContext context = new BasicHttpContext();
        try {
            while (!Thread.interrupted() && this.conn.isOpen()) {
                this.httpservice.handleRequest(this.conn, context);
            }
        } catch (ConnectionClosedException ex) {
            System.err.println("Client closed connection");
        } catch (IOException ex) {
            System.err.println("I/O error: " + ex.getMessage());
        } catch (HttpException ex) {
            System.err.println("Unrecoverable HTTP protocol violation: " + ex.getMessage());
        } finally {
            try {
                // Runs after both normal exit and errors; a failure while shutting down is dropped
                // because the thread ends anyway.
                this.conn.shutdown();
            } catch (IOException ignore) {
            }
        }
    }

}
