/*
 * Stand-in for the servers that the app talks to and that can't be reached here: the catalogue
 * API, the in-house ad API, the video host's playlists and player pages, the thumbnail hosts and
 * the link shortener. It listens on 127.0.0.1 port 80 (stubs/hosts maps their names there) and
 * computes every answer from stubs/data.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {

	/** Programs and episodes a page. */
	static final int PAGE = 5;
	/**
	 * Robolectric loads this class once per sandbox, so the running server and the request log
	 * live in the system properties, which every copy shares.
	 */
	private static final String SERVER = "standin.server";
	private static final String LOG = "standin.requests";
	private static final String HOLD = "standin.hold";

	private final JSONObject data;
	private final Map<String, Integer> views = new HashMap<String, Integer>();

	StandInServer(JSONObject data) {
		this.data = data;
	}

	/** Starts the server unless it runs already. */
	public static synchronized void start() throws IOException, JSONException {
		if (System.getProperties().get(SERVER) != null) {
			return;
		}
		String text = new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/", new StandInServer(new JSONObject(text)));
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.getProperties().put(SERVER, server);
		System.getProperties().putIfAbsent(LOG, Collections.synchronizedList(new ArrayList<String>()));
	}

	/** Stops the server, as if every host were down. */
	public static synchronized void stop() {
		HttpServer server = (HttpServer) System.getProperties().remove(SERVER);
		if (server != null) {
			server.stop(0);
		}
	}

	/** Holds the answers to the requests whose path starts with this until release: a slow network. */
	public static void hold(String path) {
		System.setProperty(HOLD, path);
	}

	public static void release() {
		System.clearProperty(HOLD);
	}

	/** Every request so far, as "METHOD path?query". */
	@SuppressWarnings("unchecked")
	public static List<String> requests() {
		return (List<String>) System.getProperties().get(LOG);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests().add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		try {
			while (path.startsWith(System.getProperty(HOLD, "?"))) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Map<String, String> params = parse(query);
		params.putAll(parse(body));
		try {
			String[] parts = path.split("/");
			if (path.startsWith("/api/")) {
				json(exchange, api(parts, params));
			} else if (path.equals("/get_config_event.php")) {
				json(exchange, playlist(params.get("id")));
			} else if (path.equals("/player.php")) {
				send(exchange, 200, "text/html; charset=utf-8", player(params).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/v3/shorten")) {
				String longUrl = params.get("longUrl");
				String code = Integer.toString(longUrl.hashCode() & 0x7fffffff, 36);
				json(exchange, new JSONObject().put("status_code", 200).put("status_txt", "OK")
						.put("data", new JSONObject().put("url", "http://short.appserver.example/" + code).put("long_url", longUrl)));
			} else if (isThumbnail(parts)) {
				send(exchange, 200, "image/png", png(path));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 404, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject api(String[] parts, Map<String, String> params) throws JSONException {
		String method = parts[2];
		if (method.equals("getCategory")) {
			return new JSONObject().put("categories", data.getJSONArray("categories"));
		} else if (method.equals("getProgram")) {
			return programPage(programs(parts[3], null), Integer.parseInt(parts[4]));
		} else if (method.equals("getProgramSearch")) {
			return programPage(programs(null, params.get("keyword")), Integer.parseInt(parts[3]));
		} else if (method.equals("getProgramlist")) {
			JSONArray episodes = program(parts[3]).getJSONArray("programlists");
			JSONArray page = new JSONArray();
			for (int i = Integer.parseInt(parts[4]); i < episodes.length() && page.length() < PAGE; i++) {
				JSONObject episode = new JSONObject(episodes.getJSONObject(i).toString());
				episode.put("count", String.valueOf(episode.getInt("count") + viewsOf(episode.getString("programlist_id"))));
				page.put(episode);
			}
			return new JSONObject().put("programlists", page);
		} else if (method.equals("getProgramDetail")) {
			JSONObject program = program(parts[3]);
			return new JSONObject().put("program_id", program.getString("program_id"))
					.put("title", program.getString("title"))
					.put("thumbnail", data.getString("thumbnail_path") + program.getString("thumbnail"))
					.put("detail", program.getString("detail")).put("time", program.getString("time"))
					.put("count", program.getJSONArray("programlists").length());
		} else if (method.equals("viewProgramlist")) {
			synchronized (views) {
				views.put(parts[3], viewsOf(parts[3]) + 1);
			}
			return new JSONObject().put("programlist_id", parts[3]).put("views", viewsOf(parts[3]));
		} else if (method.equals("getMessageAndroid")) {
			return data.getJSONObject("message");
		} else if (method.equals("getInHouseAd")) {
			return data.getJSONObject("in_house_ad");
		}
		throw new JSONException("No API method " + method);
	}

	private int viewsOf(String programlistId) {
		synchronized (views) {
			Integer count = views.get(programlistId);
			return count == null ? 0 : count;
		}
	}

	/**
	 * The programs of a category, of all categories for "0", newest episode first, or those whose
	 * title holds the keyword.
	 */
	private List<JSONObject> programs(String categoryId, String keyword) throws JSONException {
		JSONArray all = data.getJSONArray("programs");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject program = all.getJSONObject(i);
			if (keyword != null ? program.getString("title").toLowerCase().contains(keyword.toLowerCase())
					: categoryId.equals("0") || categoryId.equals(program.getString("category_id"))) {
				found.add(program);
			}
		}
		if ("0".equals(categoryId)) {
			Collections.sort(found, (a, b) -> latest(b).compareTo(latest(a)));
		}
		return found;
	}

	private static String latest(JSONObject program) {
		JSONArray episodes = program.optJSONArray("programlists");
		return episodes.length() == 0 ? "" : episodes.optJSONObject(0).optString("date");
	}

	private JSONObject programPage(List<JSONObject> programs, int start) throws JSONException {
		JSONArray page = new JSONArray();
		for (int i = start; i < programs.size() && page.length() < PAGE; i++) {
			JSONObject program = programs.get(i);
			page.put(new JSONObject().put("program_id", program.getString("program_id"))
					.put("title", program.getString("title")).put("thumbnail", program.getString("thumbnail"))
					.put("time", program.getString("time")));
		}
		return new JSONObject().put("thumbnail_path", data.getString("thumbnail_path")).put("programs", page);
	}

	private JSONObject program(String programId) throws JSONException {
		JSONArray all = data.getJSONArray("programs");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("program_id").equals(programId)) {
				return all.getJSONObject(i);
			}
		}
		throw new JSONException("No program " + programId);
	}

	/** The episode that holds this video key. */
	private JSONObject episode(String key) throws JSONException {
		JSONArray all = data.getJSONArray("programs");
		for (int i = 0; i < all.length(); i++) {
			JSONArray episodes = all.getJSONObject(i).getJSONArray("programlists");
			for (int j = 0; j < episodes.length(); j++) {
				for (String k : episodes.getJSONObject(j).getString("youtube_encrypt").split(",")) {
					if (k.equals(key)) {
						return episodes.getJSONObject(j);
					}
				}
			}
		}
		throw new JSONException("No video " + key);
	}

	private JSONObject playlist(String key) throws JSONException {
		episode(key);
		return new JSONObject().put("playlist", new JSONArray()
				.put(new JSONObject().put("url", "http://video.mthai.com/thumbnail/" + key + ".jpg"))
				.put(new JSONObject().put("url", "http://video.mthai.com/media/" + key + "_720.mp4")));
	}

	/**
	 * The player page of id 24M{key}M0. With sinzaa=1 the video's source is only on a page
	 * posted with the episode's password.
	 */
	private String player(Map<String, String> params) throws JSONException {
		String id = params.get("id");
		String key = id.substring(3, id.length() - 2);
		JSONObject episode = episode(key);
		StringBuilder page = new StringBuilder("<html><body><video>");
		page.append("<source src=\"http://video.mthai.com/media/intro_360.mp4\">");
		if (!"1".equals(params.get("sinzaa")) || episode.getString("pwd").equals(params.get("clip_password"))) {
			page.append("<source src=\"http://video.mthai.com/media/" + key + "_360.mp4\">");
		}
		return page.append("</video></body></html>").toString();
	}

	/**
	 * Thumbnails of the programs (thumbnail/{file}) and of the videos (thumbnail/{key}.jpg and
	 * vi/{key}/1.jpg), and the placeholder.
	 */
	private boolean isThumbnail(String[] parts) throws JSONException {
		if (parts.length == 2) {
			return parts[1].equals("placeholder.png");
		}
		if (parts.length == 4 && parts[1].equals("vi") && parts[3].equals("1.jpg")) {
			episode(parts[2]);
			return true;
		}
		if (parts.length == 3 && parts[1].equals("thumbnail")) {
			JSONArray all = data.getJSONArray("programs");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("thumbnail").equals(parts[2])) {
					return true;
				}
			}
			episode(parts[2].replaceAll("\\.jpg$", ""));
			return true;
		}
		return false;
	}

	/** A small image of one colour, made from the path. */
	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 80; x++) {
			for (int y = 0; y < 60; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static void json(HttpExchange exchange, JSONObject answer) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
