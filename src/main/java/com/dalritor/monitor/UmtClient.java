package com.dalritor.monitor;

import java.net.Socket;

//a connected device: its socket and the slot id it registered
public class UmtClient {

	private Socket socket;
	private String slotId;

	/**
	 * slotId stays null until setSlotId is called; the constructor sets only the socket.
	 */
	public UmtClient(Socket socket) {
		this.socket = socket;
	}

	public Socket getSocket() {
		return socket;
	}

	public String getSlotId() {
		return slotId;
	}

	public void setSlotId(String slotId) {
		this.slotId = slotId;
	}
}
