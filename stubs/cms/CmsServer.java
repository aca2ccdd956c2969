// Stand-in for the content server (CMS) that model/CMSClient calls, which can't be reached from
// here. It is a plain JDK HTTP server on a free localhost port. It answers every call from
// data.txt beside it, and serves the previews and files under files/. Registrations, push ids and
// alert-group memberships are kept in memory for as long as it runs.
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CmsServer {
	private static final String[] ITEM_FIELDS = { "id", "filetype", "featured", "industries", "topics",
			"countries", "dir", "filename", "previewimage", "title", "description", "published", "length", "url",
			"created", "modified" };
	private static final String[] CONTACT_FIELDS = { "media_id", "id", "name", "position", "email", "region",
			"phonenumber", "created", "modified" };

	private final File dir;
	private final HttpServer server;
	private final Map<String, List<String[]>> records = new HashMap<String, List<String[]>>();
	private final Map<String, Boolean> registered = new ConcurrentHashMap<String, Boolean>();
	private final Map<String, String> pushIds = new ConcurrentHashMap<String, String>();
	private final Map<String, Set<String>> memberships = new ConcurrentHashMap<String, Set<String>>();
	private final Map<String, Map<String, List<String>>> lastCalls = new ConcurrentHashMap<String, Map<String, List<String>>>();

	private CmsServer(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "data.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			list(f[0]).add(Arrays.copyOfRange(f, 1, f.length));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the data in dir (stubs/cms). */
	public static CmsServer start(File dir) throws IOException {
		return new CmsServer(dir);
	}

	/** The address for the app's cms.url setting. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The push id last sent for uid with addNotificationInformation. */
	public String pushIdOf(String uid) {
		return pushIds.get(uid);
	}

	/** The value of a parameter in the last call of an API function, or "" when it had none. */
	public String lastParam(String function, String name) {
		Map<String, List<String>> params = lastCalls.get(function);
		return params == null ? "" : first(params, name);
	}

	private List<String[]> list(String kind) {
		List<String[]> l = records.get(kind);
		if (l == null) {
			l = new ArrayList<String[]>();
			records.put(kind, l);
		}
		return l;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			parse(ex.getRequestURI().getRawQuery(), params);
			if ("POST".equals(ex.getRequestMethod()))
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			if (path.startsWith("/api/")) {
				lastCalls.put(path.substring(5), params);
				String json = api(path.substring(5), params);
				send(ex, json == null ? 404 : 200, json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(new File(dir, "files"),
						path.equals("/getimage.php") ? first(params, "url") : path);
				if (file.isFile())
					send(ex, 200, Files.readAllBytes(file.toPath()));
				else
					send(ex, 404, new byte[0]);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	private static void parse(String query, Map<String, List<String>> params) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			List<String> values = params.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				params.put(name, values);
			}
			values.add(value);
		}
	}

	private static String first(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private String api(String name, Map<String, List<String>> params) {
		String uid = first(params, "uid");
		switch (name) {
		case "getIndustries":
			return ok(names(list("industry")));
		case "getTopics":
			return ok(names(list("topic")));
		case "getCountries":
			return ok(names(list("country")));
		case "getInsights":
		case "getServices":
			return ok("[]");
		case "getFeatured":
			return ok(items(Collections.<String, List<String>>emptyMap(), true));
		case "getDownloads":
			return ok(items(params, false));
		case "getUserStatus":
			return userStatus(registered.containsKey(uid));
		case "addUserData": {
			boolean done = !first(params, "firstname").trim().isEmpty()
					&& !first(params, "lastname").trim().isEmpty() && !first(params, "email").trim().isEmpty();
			if (done)
				registered.put(uid, Boolean.TRUE);
			return userStatus(done);
		}
		case "addNotificationInformation":
			pushIds.put(uid, first(params, "notification_identifier"));
			return "{\"status\":true}";
		case "getContacts": {
			StringBuilder sb = new StringBuilder("[");
			for (String[] c : list("contact")) {
				if (c[0].equals(first(params, "media_id")))
					sb.append(sb.length() > 1 ? "," : "").append(object(CONTACT_FIELDS, c, 1, "id"));
			}
			return ok(sb.append("]").toString());
		}
		case "getBroadcastGroups": {
			StringBuilder sb = new StringBuilder("[");
			for (String[] g : list("group"))
				sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(g[0]).append(",\"name\":")
						.append(quote(g[1])).append(",\"groupname\":").append(quote(g[2])).append("}");
			return ok(sb.append("]").toString());
		}
		case "getUserBroadcastGroups":
			return ok(groupsOf(uid).toString().replace(" ", ""));
		case "addUserToBroadcastGroup":
			groupsOf(uid).add(first(params, "group_id"));
			return "{\"status\":true}";
		case "removeUserFromBroadcastGroup":
			groupsOf(uid).remove(first(params, "group_id"));
			return "{\"status\":true}";
		default:
			return null;
		}
	}

	private Set<String> groupsOf(String uid) {
		Set<String> groups = memberships.get(uid);
		if (groups == null) {
			groups = Collections.synchronizedSet(new LinkedHashSet<String>());
			memberships.put(uid, groups);
		}
		return groups;
	}

	/** Items that are featured (when asked), and that match every non-empty filter list. */
	private String items(Map<String, List<String>> params, boolean featuredOnly) {
		StringBuilder sb = new StringBuilder("[");
		for (String[] item : list("item")) {
			if (featuredOnly && !"1".equals(item[2]))
				continue;
			if (!matches(params.get("industries[]"), item[3]) || !matches(params.get("topics[]"), item[4])
					|| !matches(params.get("countries[]"), item[5]) || !matches(params.get("services[]"), "")
					|| !matches(params.get("insights[]"), ""))
				continue;
			sb.append(sb.length() > 1 ? "," : "").append(item(item));
		}
		return sb.append("]").toString();
	}

	private static boolean matches(List<String> wanted, String tags) {
		if (wanted == null)
			return true;
		List<String> ids = new ArrayList<String>(wanted);
		ids.removeAll(Collections.singleton(""));
		if (ids.isEmpty())
			return true;
		ids.retainAll(Arrays.asList(tags.split(",")));
		return !ids.isEmpty();
	}

	private String item(String[] item) {
		String filename = item[7];
		if ("PDF".equalsIgnoreCase(item[1]) && filename.endsWith(".pdf"))
			filename = filename.substring(0, filename.length() - 4) + ".zip";
		long size = new File(new File(new File(dir, "files"), item[6]), filename).length();
		String json = object(ITEM_FIELDS, item, 0, null);
		return json.substring(0, json.length() - 1) + ",\"filesize\":" + size + "}";
	}

	/** A JSON object of the fields from index from on; the field named number is written bare. */
	private static String object(String[] names, String[] values, int from, String number) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = from; i < names.length; i++) {
			sb.append(i > from ? "," : "").append(quote(names[i])).append(":")
					.append(names[i].equals(number) ? values[i] : quote(values[i]));
		}
		return sb.append("}").toString();
	}

	private static String names(List<String[]> rows) {
		StringBuilder sb = new StringBuilder("[");
		for (String[] r : rows)
			sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(quote(r[0])).append(",\"name\":")
					.append(quote(r[1])).append("}");
		return sb.append("]").toString();
	}

	private static String ok(String data) {
		return "{\"status\":true,\"data\":" + data + "}";
	}

	private static String userStatus(boolean registered) {
		return "{\"status\":true,\"mobileuser\":{\"status\":" + (registered ? 1 : 0) + "}}";
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append("\"").toString();
	}
}
