/*
 * A started service that runs an HTTP file server on a listener thread. onCreate starts the
 * thread, which opens the server socket and hands each accepted connection to a daemon
 * WorkerThread. Every request path maps to FileHandler, which answers with the file at WEBROOT or
 * with 404. onDestroy stops the loop by interrupting the thread and closing the shared server
 * socket.
 */
package com.norvidor.zigsun.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norvidor.zigsun.http.WorkerThread;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultBHttpServerConnectionFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the file WEBROOT to other phones over HTTP on port PORT, whatever path they ask for.
 * Each connection is handled by its own WorkerThread.
 */
public class HttpService extends Service {
	/**
	 * Clients must connect to this fixed port; the listener binds it in run, not in onCreate.
	 */
	public static final int PORT = 48815;
	/** Path of the file served; set before the service is started. */
	public static String WEBROOT;

	/**
	 * The listener thread writes this field and onDestroy closes it, so it can still be null if
	 * the service is destroyed before the thread has bound the port.
	 */
	private ServerSocket mServerSocket;
	private RequestListenerThread mListenerThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mListenerThread = new RequestListenerThread();
		// The accept loop blocks, so it has to run off the main thread; onCreate returns right
		// away.
		mListenerThread.start();
	}

	@Override
	public void onDestroy() {
		// An interrupt alone does not wake a blocked accept; closing the socket below is what ends
		// the loop.
		mListenerThread.interrupt();
		try {
			if (mServerSocket != null) {
				mServerSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	class RequestListenerThread extends Thread {
		private org.apache.http.protocol.HttpService mHttpService;

		RequestListenerThread() {
			UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
			// The pattern "*" matches any request URI, so FileHandler answers every path the same
			// way.
			mapper.register("*", new FileHandler());
			// Each response gets a Date header, Content-Length or chunking from its entity, and a
			// Connection header from these interceptors.
			mHttpService = new org.apache.http.protocol.HttpService(HttpProcessorBuilder.create()
					.add(new ResponseDate()).add(new ResponseContent()).add(new ResponseConnControl()).build(), mapper);
		}

		@Override
		public void run() {
			try {
				mServerSocket = new ServerSocket(PORT);
				// The interrupt flag is checked only between accepts, so a pending accept keeps
				// running until the socket closes.
				while (!Thread.interrupted()) {
					Socket socket = mServerSocket.accept();
					DefaultBHttpServerConnection conn = DefaultBHttpServerConnectionFactory.INSTANCE
							.createConnection(socket);
					WorkerThread worker = new WorkerThread(mHttpService, conn);
					// Daemon workers do not keep the process alive after the service stops.
					worker.setDaemon(true);
					worker.start();
				}
			} catch (IOException e) {
				// Closing the server socket in onDestroy ends accept with an exception.
				e.printStackTrace();
			}
		}
	}

	static class FileHandler implements HttpRequestHandler {

		@Override
		public void handle(HttpRequest request, HttpResponse response, HttpContext context)
				throws HttpException, IOException {
			// WEBROOT is read on each request, so changing it switches the file served next; it
			// must be set before any request arrives, because new File(null) throws.
			File file = new File(WEBROOT);
			if (file.exists()) {
				response.setStatusCode(HttpStatus.SC_OK);
				// The type is always application/zip, whatever file WEBROOT names.
				response.setEntity(new FileEntity(file, ContentType.create("application/zip")));
			} else {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			}
		}
	}
}
