/*
 * Entry point of the monitor: main reads required settings from config.properties on the
 * classpath, opens the socket.io connection to the web-socket server, then runs a blocking TCP
 * accept loop on the monitor port. Each accepted socket is wrapped in a UmtClient and handed to
 * its own ClientThread, so the main thread stays inside start for the life of the server.
 */
package com.dalritor.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MainProcess {

	private int port = 6252;
	//loop condition of the accept loop
	private boolean listening = true;
	private Logger logger;

	public MainProcess(int port) {
		this.port = port;
		logger = Logger.getRootLogger();
	}

	// start listening on specific port
	public void start() {

		try {

			logger.debug("starting tcp server socket at port:" + port);
			ServerSocket serverSocket = new ServerSocket(port);
			System.out.println("server started");
			// listening is never cleared in this class, so the loop ends only when creating the
			// server socket or accept throws IOException.
			while (listening) {
				logger.debug("new client arrived");
				Socket s = serverSocket.accept();
				new ClientThread(new UmtClient(s)).start();
			}
		} catch (IOException e) {
			System.out.println("Error while launching server");
			logger.error("Error while launching server", e);
		}

	}
	
	public static void main(String args[])
	{
		String station = null;

		Logger logger = Logger.getRootLogger();
		Properties prop = new Properties();
		InputStream fis = null;

		// app configuration attributes
		String wsIp = null;
		String wsPort = null;
		String monitorPort = null;

		logger.debug("Starting Monitor App");
		
		try {
		logger.debug("loading configuration");
		fis = MainProcess.class.getClassLoader().getResourceAsStream("config.properties");
		if (fis == null) {
			System.out.println("Could not read property file!");
			System.exit(1);
		}
		prop.load(fis);
		fis.close();
		
		// Missing keys default to "", so the emptiness check below treats absent and blank values
		// alike and exits with status 1.
		station = prop.getProperty("station", "");
		wsIp = prop.getProperty("wsip", "");
		wsPort = prop.getProperty("wsport", "");
		monitorPort = prop.getProperty("monitorport", "");
		
		if(station==null || station.isEmpty() 
				|| wsIp==null || wsIp.isEmpty() 
				|| wsPort==null || wsPort.isEmpty() || monitorPort==null || monitorPort.isEmpty())
		{
			System.out.println("Could not read required attributes in property file!");
			System.exit(1);
		}
		
		}catch(Exception ex)
		{
			System.out.println("Could not read property file!");
			System.exit(1);
		}
		
		//create websocket/socket.io connection
		
		logger.debug("creating websocket connection to WebSocket Server");
		WebSocketConnection wsc = WebSocketConnection.getInstance();
		// wsport and monitorport must be decimal integers for this and the later Integer
		// conversion.
		wsc.init(station,wsIp, new Integer(wsPort));
		wsc.connect();
		
		logger.debug("starting to listen on monitor port");
		MainProcess p = new MainProcess(new Integer(monitorPort));
		p.start();
		
		// Reached only after start returns, which happens once the accept loop fails.
		logger.debug("exiting..");
	}
}
