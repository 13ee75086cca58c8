// Stand-in for the WebSocket Server that the monitor reports to; that server is not part of the monitor.
// It binds 127.0.0.1 on the port given as its argument, keeps the latest status of each station and
// station/slot from set_station_status and set_slot_status, and prints each change.
package wsserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

public class WebSocketServer {

	public final Map<String, String> statuses = new ConcurrentHashMap<String, String>();
	public final SocketIOServer server;

	public WebSocketServer(int port) {
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(port);
		config.getSocketConfig().setReuseAddress(true);
		server = new SocketIOServer(config);
		server.addEventListener("set_station_status", String.class,
				(client, station, ack) -> setStatus("station " + station, "ready"));
		server.addMultiTypeEventListener("set_slot_status", (client, args, ack) -> setStatus(
				"slot " + args.get(0) + "/" + args.get(1), args.get(2)), String.class, String.class, String.class);
	}

	private void setStatus(String key, String status) {
		if (!status.equals(statuses.put(key, status))) {
			System.out.println(key + ": " + status);
		}
	}

	public static void main(String[] args) {
		new WebSocketServer(Integer.parseInt(args[0])).server.start();
	}
}
