/* Stand-in for the WTZ data hub, an outside server that can't be had here: one small HTTP server on 127.0.0.1
 * that serves the hub's routes from a data folder (stubs/hub/data). The app reaches it as the JVM's HTTP proxy
 * (http.proxyHost/http.proxyPort), so the hosts the app names stay as they are. */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WTZHub {

	private static final double RADAR_RANGE_KM = 460;
	private static final Pattern TIME_STAMPS = Pattern.compile("/httpauth/hub/RAD_(\\w+)_N0Q_RLAB");
	private static final Pattern STORM_TRACKS = Pattern.compile("/wxhub/RAD_(\\w+)_N0Q_STM");
	private static final Pattern WARNING_TEXT = Pattern.compile("/httpauth/hub/text_([\\w.]+)");
	private static final DateTimeFormatter TIME_STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");

	private final File data;
	private final HttpServer server;

	/** Serves data on 127.0.0.1:port (0 takes a free port). */
	public WTZHub(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		if (exchange.getRequestURI().getQuery() != null) {
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
			}
		}
		Matcher m;
		if (path.startsWith("/httpauth/") && exchange.getRequestHeaders().getFirst("Authorization") == null) {
			answer(exchange, 401, null);
		} else if ((m = TIME_STAMPS.matcher(path)).matches()) {
			String[] frames = frames(m.group(1));
			int list = Integer.parseInt(query.getOrDefault("list", "20"));
			answer(exchange, frames.length == 0 ? 404 : 200, String.join("\n", Arrays.copyOf(frames, Math.min(list, frames.length))) + "\n");
		} else if (path.equals("/wxhub/RadarReproj") && new File(data, query.get("site") + "/" + query.get("target") + ".png").isFile()) {
			String[] site = site(query.get("site"));
			double lat = Double.parseDouble(site[1]);
			double lon = Double.parseDouble(site[2]);
			double dLat = RADAR_RANGE_KM / 111.2;
			double dLon = dLat / Math.cos(Math.toRadians(lat));
			exchange.getResponseHeaders().add("Opmode", site[3]);
			exchange.getResponseHeaders().add("Topleftlatlon", (lat + dLat) + "," + (lon - dLon));
			exchange.getResponseHeaders().add("Bottomrightlatlon", (lat - dLat) + "," + (lon + dLon));
			answer(exchange, 200, new File(data, query.get("site") + "/" + query.get("target") + ".png"));
		} else if ((m = STORM_TRACKS.matcher(path)).matches()) {
			answer(exchange, 200, nearestStormTracks(m.group(1), query.get("target"), Long.parseLong(query.get("targetdelta"))));
		} else if (path.equals("/httpauth/hub/DB_WWA")) {
			answer(exchange, 200, new File(data, "DB_WWA"));
		} else if ((m = WARNING_TEXT.matcher(path)).matches()) {
			answer(exchange, 200, new File(data, "text/" + m.group(1)));
		} else if (path.equals("/httpauth/hub/forecast")) {
			answer(exchange, 200, nearestForecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))));
		} else {
			answer(exchange, 404, null);
		}
	}

	/** The site's frame time stamps, newest first. */
	private String[] frames(String site) {
		String[] names = new File(data, site).list((dir, name) -> name.endsWith(".png"));
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names, (a, b) -> b.compareTo(a));
		return Arrays.stream(names).map(name -> name.substring(0, 13)).toArray(String[]::new);
	}

	/** The site's line of the sites file: ID|lat|lon|mode. */
	private String[] site(String id) throws IOException {
		for (String line : Files.readAllLines(new File(data, "sites").toPath())) {
			if (line.startsWith(id + "|")) {
				return line.split("\\|");
			}
		}
		throw new IOException("No location for site " + id);
	}

	/** The storm tracks of the frame nearest target, if one lies within targetDelta minutes. */
	private File nearestStormTracks(String site, String target, long targetDelta) {
		LocalDateTime time = LocalDateTime.parse(target, TIME_STAMP_FORMAT);
		File nearest = null;
		long nearestDelta = targetDelta;
		for (String frame : frames(site)) {
			long delta = Math.abs(Duration.between(time, LocalDateTime.parse(frame, TIME_STAMP_FORMAT)).toMinutes());
			if (delta <= nearestDelta) {
				nearest = new File(data, site + "/" + frame + ".stm");
				nearestDelta = delta;
			}
		}
		return nearest;
	}

	/** The forecast of the point nearest lat, lon; the files are named "lat,lon". */
	private File nearestForecast(double lat, double lon) {
		File nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (File forecast : new File(data, "forecast").listFiles()) {
			String[] point = forecast.getName().split(",");
			double distance = Math.hypot(Double.parseDouble(point[0]) - lat, (Double.parseDouble(point[1]) - lon) * Math.cos(Math.toRadians(lat)));
			if (distance < nearestDistance) {
				nearest = forecast;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/** Sends body, a String or a File; a missing File answers 404. */
	private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = new byte[0];
		if (body instanceof String) {
			bytes = ((String) body).getBytes(StandardCharsets.UTF_8);
		} else if (body instanceof File && ((File) body).isFile()) {
			bytes = Files.readAllBytes(((File) body).toPath());
		} else if (status == 200) {
			status = 404;
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
