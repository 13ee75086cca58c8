/*
 * Keeps one socket.io connection from this station to the web-socket server and reports slot
 * status over it. main calls init then connect; client threads call setSlotConnected and
 * setSlotDisConnected, which emit "set_slot_status" only while the socket is connected and
 * otherwise drop the update. The callback resends the station status and every registered slot
 * whenever a connection is made, and on an error waits two seconds and builds a fresh connection.
 */
package com.dalritor.monitor;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class WebSocketConnection {

	private String wsServerIp;
	private int wsServerPort;

	private SocketIO socket;
	private String stationId;
	private Logger logger;

	/**
	 * Created lazily by getInstance, so init must run before connect for the URL to hold the
	 * configured host and port.
	 */
	private static WebSocketConnection instance = null;

	private WebSocketConnection() {
		logger = Logger.getRootLogger();
		
	}

	public void init(String station, String ip, int port) {
		stationId = station;
		wsServerIp = ip;
		wsServerPort = port;
	}
	
	public static WebSocketConnection getInstance() {
		if (instance == null) {
			instance = new WebSocketConnection();
		}
		return instance;
	}

	public void connect() {

		logger.debug("connecting to socket");
		
		// A connected socket is reused; one that exists but is not connected is replaced by a new
		// SocketIO.
		if (socket != null && socket.isConnected() ) {
			logger.debug("socket already connected");
			return;
		}
		
		try {
			String wsUrl = "http://" + wsServerIp + ":" + wsServerPort + "/";
			logger.debug("connecting to socket at:"+ wsUrl);
			socket = new SocketIO(wsUrl);
		} catch (MalformedURLException e) {
			logger.error("error while connecting", e);
			return;
		}

		socket.connect(ioCb);

		logger.debug("websocket connected");
	}

	public SocketIO getSocket() {
		return socket;
	}
	
	public void disconnect()
	{
		socket.disconnect();
	}

	public void setSlotConnected(String slotId) {
		
		if (socket != null && socket.isConnected()) {
			try {
				logger.debug("calling ws to activate slot:"+slotId + "at staton:"+stationId);
				socket.emit("set_slot_status", stationId, slotId, "active");
			} catch (Exception ex) {
				logger.error("error while sending activate message", ex);
			}
		}
	}

	public void setSlotDisConnected(String slotId) {
		
		if (socket != null && socket.isConnected()) {
			try {
				logger.debug("calling ws to deactivate slot:"+slotId + "at staton:"+stationId);
				socket.emit("set_slot_status", stationId, slotId, "inactive");
			} catch (Exception ex) {
				logger.error("error while sending deactivate message", ex);
			}
		}
		
	}

	private void reconnect() {
		logger.debug("reconnecting...");
		// Clearing the field makes connect skip its already-connected check and always build a new
		// SocketIO.
		socket = null;
		
		connect();
	}

	private IOCallback ioCb = new IOCallback() {

		@Override
		public void on(String event, IOAcknowledge ack, Object... args) {
			logger.debug("received generic event: " + event);
			System.out.println("received generic event: " + event);
		}

		@Override
		public void onConnect() {
			logger.debug("Connection established");
			System.out.println("Connection established");
			
			//inform ws that monitor is ready
			socket.emit("set_station_status",stationId);
			
			//call getUmtClients and inform to server.
			List<UmtClient> clients = Context.getInstance().getUmtClients();
			for(UmtClient c: clients)
			{
				setSlotConnected(c.getSlotId());
			}
		}

		@Override
		public void onDisconnect() {
			logger.debug("Connection terminated");
			System.out.println("Connection terminated.");
		}

		@Override
		public void onError(SocketIOException socketIOException) {
			logger.error("received web socket error: " + socketIOException);
			
			try {
				// Pauses 2000 ms before reconnecting so a failing server is not retried in a tight
				// loop.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			reconnect();
		}

		@Override
		public void onMessage(String data, IOAcknowledge ack) {
			logger.debug("Server reply: " + data);
		}

		@Override
		public void onMessage(JSONObject data, IOAcknowledge ack) {
			logger.debug("Server Json reply: " + data);
		}

	};
	
	public void printConnectionStatus()
	{
		if(socket!=null)
			System.out.println("socket connected:" +socket.isConnected());
		else
			System.out.println("no socket instance:");
	}

}
