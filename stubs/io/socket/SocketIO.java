// Stand-in for the old io.socket socket.io client's connection, which no registry serves.
// It hands on to io.socket:socket.io-client (io.socket.client): one connection each, without the library's reconnection.
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class SocketIO {

	private Socket socket;
	private volatile boolean closing = false;

	public SocketIO(String url) throws MalformedURLException {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false;
		try {
			socket = IO.socket(new URL(url).toString(), options);
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
	}

	public void connect(IOCallback callback) {
		socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
		socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
			socket.close();
			callback.onError(new SocketIOException("could not connect: " + args[0]));
		});
		socket.on(Socket.EVENT_DISCONNECT, args -> {
			callback.onDisconnect();
			if (!closing) {
				callback.onError(new SocketIOException("connection lost: " + args[0]));
			}
		});
		socket.onAnyIncoming(args -> {
			String event = String.valueOf(args[0]);
			Object data = args.length > 1 ? args[1] : null;
			if (!event.equals("message")) {
				callback.on(event, null, Arrays.copyOfRange(args, 1, args.length));
			} else if (data instanceof JSONObject) {
				callback.onMessage((JSONObject) data, null);
			} else {
				callback.onMessage(String.valueOf(data), null);
			}
		});
		socket.connect();
	}

	public boolean isConnected() {
		return socket.connected();
	}

	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}

	public void disconnect() {
		closing = true;
		socket.disconnect();
	}
}
