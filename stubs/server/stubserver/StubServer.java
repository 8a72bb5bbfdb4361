package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A replacement for the embedded agent's server and the app's download host, for runs and tests
 * on this machine. It answers the calls the app makes, from the settings in stubs/settings.json
 * (which a run may edit and a test may change through {@link #settings}), keeps what it receives
 * in {@link #received} and serves the files in stubs/files and the settings' "documents".
 */
public class StubServer {
	public static final int PORT = 8047;
	private static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

	public JSONObject settings;
	public final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();
	private final Set<String> agents = new HashSet<String>();
	private final HttpServer server;

	public StubServer(int port) throws IOException, JSONException {
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Reloads the settings file and forgets the agents and what was received. */
	public void reset() throws IOException, JSONException {
		settings = new JSONObject(new String(Files.readAllBytes(new File(STUBS, "settings.json").toPath()), StandardCharsets.UTF_8));
		received.clear();
		synchronized (agents) {
			agents.clear();
		}
	}

	public List<String> received(String kind) {
		List<String> bodies = received.get(kind);
		return bodies == null ? new ArrayList<String>() : bodies;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		System.out.println("stub server: " + method + " " + exchange.getRequestURI() + " " + body);
		try {
			if (method.equals("GET") && path[0].equals("files") && path.length == 2) {
				JSONObject document = settings.getJSONObject("documents").optJSONObject(path[1]);
				File file = new File(new File(STUBS, "files"), path[1]);
				if (document != null) {
					respond(exchange, 200, document.toString().getBytes(StandardCharsets.UTF_8));
				} else {
					respond(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
				}
			} else if (method.equals("POST") && path.length == 1 && path[0].equals("agent")) {
				String agentId;
				synchronized (agents) {
					agentId = "agent-" + (agents.size() + 1);
					agents.add(agentId);
				}
				record("agent", body);
				respondData(exchange, agentData(exchange, agentId));
			} else if (path.length < 2 || !agents.contains(path[1])) {
				respond(exchange, 404, new byte[0]);
			} else if (method.equals("PUT") && path[0].equals("agent")) {
				record("agent", body);
				respondData(exchange, agentData(exchange, path[1]));
			} else if (method.equals("GET") && path[0].equals("app") && path.length == 4) {
				JSONObject group = findGroup(path[3]);
				record("configuration", path[3]);
				if (group == null) {
					respond(exchange, 404, new byte[0]);
				} else {
					respondData(exchange, new JSONObject().put("name", group.getString("name")).put("items", group.getJSONArray("items")));
				}
			} else if (method.equals("POST") && path.length == 2 && settings.optBoolean("accept_data", true)) {
				record(path[0], body);
				respond(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
			} else {
				respond(exchange, 503, new byte[0]);
			}
		} catch (JSONException e) {
			respond(exchange, 500, new byte[0]);
		}
	}

	private JSONObject agentData(HttpExchange exchange, String agentId) throws JSONException {
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		JSONArray groups = new JSONArray();
		JSONArray configured = settings.getJSONArray("configuration_groups");
		for (int i = 0; i < configured.length(); i++) {
			JSONObject group = configured.getJSONObject(i);
			groups.put(new JSONObject().put("id", group.getString("id")).put("updated_at", group.getString("updated_at")));
		}
		return new JSONObject()
				.put("agent_id", agentId)
				.put("agent_enabled", settings.getString("agent_enabled"))
				.put("agent_log_level", settings.getString("agent_log_level"))
				.put("realtime_data_endpoint", base)
				.put("session_data_endpoint", base)
				.put("server_time_epoch", String.valueOf(System.currentTimeMillis() / 1000L))
				.put("device_enabled", settings.getString("device_enabled"))
				.put("device_disabled_message", settings.getString("device_disabled_message"))
				.put("enforce_active_version", settings.getBoolean("enforce_active_version"))
				.put("version_management", settings.getJSONObject("version_management"))
				.put("configuration_groups", groups);
	}

	private JSONObject findGroup(String id) throws JSONException {
		JSONArray configured = settings.getJSONArray("configuration_groups");
		for (int i = 0; i < configured.length(); i++) {
			if (configured.getJSONObject(i).getString("id").equals(id)) {
				return configured.getJSONObject(i);
			}
		}
		return null;
	}

	private void record(String kind, String body) {
		received.computeIfAbsent(kind, k -> new ArrayList<String>()).add(body);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	private static void respondData(HttpExchange exchange, JSONObject data) throws IOException, JSONException {
		respond(exchange, 200, new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Serves on the port of the app's endpoint until stopped, printing each call it receives. */
	public static void main(String[] args) throws Exception {
		new StubServer(PORT);
		System.out.println("stub server on port " + PORT + ", serving " + STUBS.getAbsolutePath());
	}
}
