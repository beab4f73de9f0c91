/*
 * Stand-in for the bank's location search server, which can't be had here. It answers the two
 * requests of LocationResults on the JDK's HTTP server, from the places and locations of
 * locations.txt beside it: the search centre first, then every location of the asked kinds,
 * nearest first. Run alone: java -cp target/classes locator.Locator [port]
 */
package locator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Locator {
	/** The port of wf_url in the app's strings. */
	public static final int PORT = 18080;

	private static final String[] KINDS = { "atm", "branch", "instore" };
	private static final String[] KIND_FLAGS = { "wlw-checkbox_key:{actionForm.searchAtms}",
			"wlw-checkbox_key:{actionForm.searchBranches}",
			"wlw-checkbox_key:{actionForm.searchInStoreBranches}" };
	private static final String[] LOCATION_KEYS = { "id", "siteName", "addrLine1", "city", "state",
			"zip", "bankType", "kind", "latitude", "longitude", "phone", "hours", "services" };

	private final Map<String, double[]> places = new HashMap<String, double[]>();
	private final List<Map<String, String>> locations = new ArrayList<Map<String, String>>();

	public Locator() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				Locator.class.getResourceAsStream("locations.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("place")) {
				places.put(f[1], new double[] { Double.parseDouble(f[2]), Double.parseDouble(f[3]) });
			} else if (f[0].equals("loc")) {
				Map<String, String> location = new HashMap<String, String>();
				for (int i = 0; i < LOCATION_KEYS.length; i++) {
					if (!f[i + 1].isEmpty()) {
						location.put(LOCATION_KEYS[i], f[i + 1]);
					}
				}
				locations.add(location);
			}
		}
		in.close();
	}

	public static HttpServer start(int port) throws IOException {
		final Locator locator = new Locator();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/locator/", (HttpExchange exchange) -> {
			byte[] body = locator.answer(exchange.getRequestURI().getRawQuery())
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("Locator listening on http://localhost:" + port);
	}

	/** The XML answer to a search.do or searchForLocationsByGeocode.do query. */
	String answer(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		double[] center = findCenter(query);
		if (center == null) {
			return plist(dict(Map.of("error",
					"No location was found for that search. Please check the ZIP, or the city and state.")));
		}
		List<String> kinds = new ArrayList<String>();
		for (int i = 0; i < KINDS.length; i++) {
			if (query.containsKey(KIND_FLAGS[i])) {
				kinds.add(KINDS[i]);
			}
		}
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> location : locations) {
			if (kinds.isEmpty() || kinds.contains(location.get("kind"))) {
				Map<String, String> result = new HashMap<String, String>(location);
				double miles = miles(center[0], center[1], Double.parseDouble(location.get("latitude")),
						Double.parseDouble(location.get("longitude")));
				result.put("distFromStart", String.format(Locale.US, "%.2f", miles));
				found.add(result);
			}
		}
		found.sort((a, b) -> Double.compare(Double.parseDouble(a.get("distFromStart")),
				Double.parseDouble(b.get("distFromStart"))));
		StringBuilder dicts = new StringBuilder(dict(Map.of("id", "-1", "latitude", String.valueOf(center[0]),
				"longitude", String.valueOf(center[1]))));
		for (Map<String, String> result : found) {
			dicts.append(dict(result));
		}
		return plist(dicts.toString());
	}

	private static String plist(String dicts) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist><array>" + dicts + "</array></plist>\n";
	}

	/** The centre from the ZIP, else from city and state, else from lt and lg; null if none. */
	private double[] findCenter(Map<String, String> query) {
		String zip = query.getOrDefault("zip", "").trim();
		String city = query.getOrDefault("city", "").trim();
		String state = query.getOrDefault("state", "").trim();
		if (!zip.isEmpty()) {
			return places.get(zip);
		} else if (!city.isEmpty() && !state.isEmpty()) {
			return places.get((city + "," + state).toUpperCase(Locale.US));
		} else if (query.containsKey("lt") && query.containsKey("lg")) {
			try {
				return new double[] { Double.parseDouble(query.get("lt")), Double.parseDouble(query.get("lg")) };
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String dict(Map<String, String> values) {
		StringBuilder xml = new StringBuilder("\n<dict>");
		for (Map.Entry<String, String> e : values.entrySet()) {
			String tag = e.getKey().equals("id") ? "integer" : "string";
			xml.append("<key>").append(escape(e.getKey())).append("</key><").append(tag).append('>')
					.append(escape(e.getValue())).append("</").append(tag).append('>');
		}
		return xml.append("</dict>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
