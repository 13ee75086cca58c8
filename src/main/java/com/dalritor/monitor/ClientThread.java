/*
 * Serves one accepted monitor-port connection on its own thread, reading newline-delimited JSON
 * messages until the peer closes the stream. A "register" message binds the client to a slot, adds
 * it to the shared Context and reports the slot active through WebSocketConnection. On disconnect
 * the client is removed and the slot reported inactive.
 */
package com.dalritor.monitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ClientThread extends Thread {

	private Socket socket = null;
	private UmtClient client = null;
	private Logger logger;
	public ClientThread(UmtClient uc) {
		super("ClientThread");
		this.client = uc;
		this.socket = uc.getSocket();
		logger = Logger.getRootLogger();
	}

	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String inputLine = "";
			logger.debug("Client Connected:");
			System.out.println("client conneted");

			try {
			// readLine returns null at end of stream, which ends the loop normally; each line is
			// handled in its own try, so one bad message does not drop the connection.
			while ((inputLine = in.readLine()) != null) {
				
				logger.debug("message received:" + inputLine);
				try{
				JSONObject obj = new JSONObject(inputLine);
				// getString throws when "event" or "slotid" is absent and the catch below logs it;
				// other events are ignored. E.g. {"event":"register","slotid":"3"} binds slot "3".
				if(obj.getString("event").equals("register"))
				{
					String slot = obj.getString("slotid");
					client.setSlotId(slot);
					Context.getInstance().addUmtClient(client);
					
					//inform web-socket server
					WebSocketConnection wsc = WebSocketConnection.getInstance();
					if(wsc!=null)
					{
						wsc.setSlotConnected(client.getSlotId());
					}
				}
				}
				catch(Exception ex)
				{
					logger.error("error while processing message", ex);
				}
				
			}
			} catch (IOException e) {
				logger.error("error while reading from client", e);
			}

			//remove client
			boolean removed = Context.getInstance().removeUmtClient(client);
			logger.debug("client disconneted");
			//inform web-socket server of client disconnect
			WebSocketConnection wsc = WebSocketConnection.getInstance();
			// The inactive notice goes out only when Context actually removed this client, so a
			// client whose slot was never listed sends nothing.
			if(removed && wsc!=null)
			{
				wsc.setSlotDisConnected(client.getSlotId());
			}
			
			socket.close();
		} catch (IOException e) {
			logger.error("error while processing message", e);
		}
	}
}
