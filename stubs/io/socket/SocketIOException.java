// Stand-in for the old io.socket socket.io client's error, handed to IOCallback.onError.
package io.socket;

public class SocketIOException extends Exception {

	public SocketIOException(String message) {
		super(message);
	}
}
