/*
 * Integration tests that start one MainProcess inside this JVM on a free port, kept in the static
 * monitorPort for every test, and act as devices over plain TCP sockets that send JSON lines. They
 * check registrations through the Context singleton. Tests that need the upstream side start the
 * stub WebSocketServer on another free port, point the WebSocketConnection singleton at it and
 * poll the stub's statuses map. Since both singletons outlive each test, every test uses its own
 * slot ids. Two tests instead launch MainProcess as a child JVM with its own config.properties.
 */
package com.dalritor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import wsserver.WebSocketServer;

public class MonitorTest {

	private static int monitorPort;
	private WebSocketServer server;

	@BeforeClass
	public static void startMonitor() throws Exception {
		monitorPort = freePort();
		// start runs on a daemon thread, so the class setup goes on and this thread does not keep
		// the JVM alive after the tests.
		Thread thread = new Thread(() -> new MainProcess(monitorPort).start());
		thread.setDaemon(true);
		thread.start();
		// Each probe is a device connection that closes at once without registering. Success only
		// means the monitor port now accepts connections.
		waitFor(() -> {
			try (Socket probe = new Socket("127.0.0.1", monitorPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@After
	public void stopServer() {
		WebSocketConnection wsc = WebSocketConnection.getInstance();
		// Tests that never call connect leave the socket null, so disconnect is skipped for them.
		if (wsc.getSocket() != null) {
			wsc.disconnect();
		}
		if (server != null) {
			server.server.stop();
		}
	}

	/**
	 * Port 0 lets the OS choose a port. The socket is closed before returning so the caller can
	 * bind it, though another process could take it in between.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times, 100 ms apart, about 10 s. The final call below turns a timeout
		// into a test failure.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	private static Socket device(String... lines) throws IOException {
		Socket socket = new Socket("127.0.0.1", monitorPort);
		// Autoflush makes each println go out at once. The socket stays open and the caller must
		// close it, because closing it ends the device.
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		for (String line : lines) {
			out.println(line);
		}
		return socket;
	}

	private static String register(String slot) {
		// register("R1") gives {"event":"register","slotid":"R1"}.
		return "{\"event\":\"register\",\"slotid\":\"" + slot + "\"}";
	}

	private static boolean registered(String slot) {
		return Context.getInstance().getUmtClients().stream().anyMatch(c -> slot.equals(c.getSlotId()));
	}

	private void startServer(int port) {
		server = new WebSocketServer(port);
		server.server.start();
	}

	private static void connect(int port) {
		WebSocketConnection.getInstance().init("station1", "127.0.0.1", port);
		WebSocketConnection.getInstance().connect();
	}

	private boolean ready() {
		// The stub stores "ready" under "station station1" once set_station_status arrives for
		// station1.
		return "ready".equals(server.statuses.get("station station1"));
	}

	private boolean holds(String slot, String status) {
		// holds("W1", "active") checks that "slot station1/W1" maps to "active" and that the
		// station is ready.
		return ready() && status.equals(server.statuses.get("slot station1/" + slot));
	}

	@Test
	public void registersSlotAfterBadLines() throws Exception {
		// A line that is not JSON and a register line without slotid come first. R1 must still
		// register from the third line.
		try (Socket socket = device("not json", "{\"event\":\"register\"}", register("R1"))) {
			waitFor(() -> registered("R1"));
		}
	}

	@Test
	public void keepsSlotsRegisteredAtOnce() throws Exception {
		List<Thread> threads = new ArrayList<>();
		// Four threads add 250 clients each, 1000 in all, at the same time. The count then shows
		// whether any add was lost.
		for (int i = 0; i < 4; i++) {
			String prefix = "M" + i + "-";
			threads.add(new Thread(() -> {
				for (int j = 0; j < 250; j++) {
					// Only the slot id matters here, so the socket is null.
					UmtClient client = new UmtClient(null);
					client.setSlotId(prefix + j);
					Context.getInstance().addUmtClient(client);
				}
			}));
		}
		threads.forEach(Thread::start);
		for (Thread thread : threads) {
			thread.join();
		}
		List<UmtClient> clients = Context.getInstance().getUmtClients();
		long count = clients.stream().filter(c -> c.getSlotId().startsWith("M")).count();
		// This cleanup runs before the assertion, so it happens even when the count is wrong.
		clients.removeIf(c -> c.getSlotId().startsWith("M"));
		assertEquals(1000, count);
	}

	@Test
	public void dropsSlotWhenDeviceCloses() throws Exception {
		Socket socket = device(register("D1"));
		waitFor(() -> registered("D1"));
		socket.close();
		waitFor(() -> !registered("D1"));
		Socket reset = device(register("D2"));
		waitFor(() -> registered("D2"));
		// A zero linger timeout makes close send a reset, not an orderly shutdown. Both an orderly
		// end and a reset must unregister the slot.
		reset.setSoLinger(true, 0);
		reset.close();
		waitFor(() -> !registered("D2"));
	}

	@Test
	public void reportsSlotToServer() throws Exception {
		int port = freePort();
		startServer(port);
		connect(port);
		waitFor(this::ready);
		Socket socket = device(register("W1"));
		waitFor(() -> holds("W1", "active"));
		socket.close();
		waitFor(() -> holds("W1", "inactive"));
	}

	@Test
	public void retriesUntilServerStarts() throws Exception {
		int port = freePort();
		// Nothing listens on this port yet, so T1 registers while the connection is still failing.
		// It must reach the server once the server starts.
		connect(port);
		try (Socket socket = device(register("T1"))) {
			waitFor(() -> registered("T1"));
			startServer(port);
			waitFor(() -> holds("T1", "active"));
		}
	}

	@Test
	public void announcesAgainAfterServerRestart() throws Exception {
		int port = freePort();
		startServer(port);
		connect(port);
		try (Socket socket = device(register("S1"))) {
			waitFor(() -> holds("S1", "active"));
			server.server.stop();
			// The new server starts with an empty statuses map. The check passes only if the
			// station and slot status are sent again after reconnecting.
			startServer(port);
			waitFor(() -> holds("S1", "active"));
		}
	}

	@Test
	public void logsServerEventsAndMessages() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			int port = freePort();
			startServer(port);
			connect(port);
			waitFor(this::ready);
			// A map payload reaches the client's JSON message path and a plain string its text
			// path, while any other event name goes to the generic handler. Each has its own log
			// line.
			server.server.getBroadcastOperations().sendEvent("message", Collections.singletonMap("id", 7));
			server.server.getBroadcastOperations().sendEvent("message", "hello");
			server.server.getBroadcastOperations().sendEvent("news", "today");
			waitFor(() -> log.toString().contains("Server Json reply: {\"id\":7}")
					&& log.toString().contains("Server reply: hello")
					&& log.toString().contains("received generic event: news"));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
	}

	@Test
	public void printsStatusAndDisconnects() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			int port = freePort();
			startServer(port);
			connect(port);
			waitFor(this::ready);
			WebSocketConnection.getInstance().printConnectionStatus();
			WebSocketConnection.getInstance().disconnect();
			// Gives the disconnect time to finish before the second status print.
			Thread.sleep(3000);
			WebSocketConnection.getInstance().printConnectionStatus();
		} finally {
			System.setOut(out);
		}
		// Requires connected:true first, then "Connection terminated", and connected:false last,
		// with only whitespace after it.
		assertTrue(printed.toString().matches("(?s).*socket connected:true.*Connection terminated.*socket connected:false\\s*"));
	}

	private Process main(String config) throws IOException {
		Path dir = Files.createTempDirectory("config");
		Files.write(dir.resolve("config.properties"), config.getBytes());
		// The temp directory comes first on the class path, so a class-path lookup of
		// config.properties finds this file first.
		String classPath = dir + File.pathSeparator + System.getProperty("java.class.path");
		// Merging stderr into stdout lets one stream carry all the child's output.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
				MainProcess.class.getName()).redirectErrorStream(true).start();
	}

	@Test
	public void mainStartsFromConfig() throws Exception {
		int port = freePort();
		startServer(port);
		Process process = main("station=station1\nwsip=127.0.0.1\nwsport=" + port + "\nmonitorport=" + freePort());
		try {
			waitFor(this::ready);
		} finally {
			// The child is stopped whether or not the wait succeeds.
			process.destroy();
		}
	}

	@Test
	public void mainExitsWithoutRequiredKey() throws Exception {
		// This config leaves out monitorport, so the child must exit with status 1 and print the
		// message below.
		Process process = main("station=station1\nwsip=127.0.0.1\nwsport=9092\n");
		assertEquals(1, process.waitFor());
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(output.contains("Could not read required attributes in property file!"));
	}
}
