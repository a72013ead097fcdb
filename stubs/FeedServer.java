/*
 * Stand-in for the weather feed's server, which is gone. It answers the app's request
 * GET /forecastrss?w=<id>&u=c with an RSS feed in the feed's format (yweather namespace), built from
 * the data file <id>.txt beside it (key=value lines), and the condition icon's address with a plain
 * solid placeholder image. An unknown id answers 404.
 *
 * Run: java stubs/FeedServer.java <port> [data folder, default stubs]
 * The app keeps its URL; Java's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=<port>)
 * send its requests here.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class FeedServer {
	private static final String[] FORECAST = { "day", "date", "low", "high", "text" };
	private static final Pattern LOCATION = Pattern.compile("(?:^|&)w=(\\d+)(?:&|$)");

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/forecastrss", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// Only the w parameter is read and u is ignored, so temperatures and units come out
			// exactly as the data file holds them, unlike the feed service, where u=c switched the
			// values to Celsius and metric units.
			Matcher id = LOCATION.matcher(query == null ? "" : query);
			Path file = id.find() ? data.resolve(id.group(1) + ".txt") : null;
			if (file == null || !Files.isRegularFile(file)) {
				send(exchange, 404, "text/plain", "Unknown location\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Properties weather = new Properties();
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				weather.load(in);
			}
			String icon = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/icon.png";
			send(exchange, 200, "text/xml; charset=UTF-8", rss(weather, icon).getBytes(StandardCharsets.UTF_8));
		});
		// Every location and condition gets this same solid square, unlike the feed service, which
		// linked a different icon for each weather condition.
		server.createContext("/icon.png", exchange -> send(exchange, 200, "image/png", placeholder()));
		server.start();
		System.out.println("Feed stand-in on 127.0.0.1:" + port + ", data from " + data.toAbsolutePath());
	}

	/** The feed for one location's data file. */
	static String rss(Properties weather, String icon) {
		String place = weather.getProperty("location.city", "") + ", " + weather.getProperty("location.country", "");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\">\n<channel>\n")
				.append("<title>Weather - ").append(escape(place)).append("</title>\n")
				.append("<description>Weather for ").append(escape(place)).append("</description>\n");
		element(xml, weather, "location", "city", "country");
		element(xml, weather, "units", "temperature", "distance", "pressure");
		element(xml, weather, "atmosphere", "humidity", "visibility", "pressure");
		element(xml, weather, "astronomy", "sunrise", "sunset");
		xml.append("<item>\n<title>Conditions for ").append(escape(place)).append("</title>\n");
		element(xml, weather, "condition", "text", "temp", "date");
		xml.append("<description><![CDATA[<img src=\"").append(icon).append("\"/><br />\n<b>Current Conditions:</b><br />\n")
				.append(weather.getProperty("condition.text", "").replace("]]>", "")).append("]]></description>\n");
		// forecast.1, forecast.2, ...: day|date|low|high|text
		for (int i = 1; weather.containsKey("forecast." + i); i++) {
			String[] parts = weather.getProperty("forecast." + i).split("\\|", -1);
			Properties forecast = new Properties();
			for (int j = 0; j < FORECAST.length && j < parts.length; j++) {
				forecast.setProperty("forecast." + FORECAST[j], parts[j].trim());
			}
			element(xml, forecast, "forecast", FORECAST);
		}
		return xml.append("</item>\n</channel>\n</rss>\n").toString();
	}

	/** Appends <yweather:name a="..." .../> from the keys name.a, ... */
	private static void element(StringBuilder xml, Properties weather, String name, String... attributes) {
		xml.append("<yweather:").append(name);
		for (String attribute : attributes) {
			String value = weather.getProperty(name + "." + attribute);
			if (value != null) {
				xml.append(' ').append(attribute).append("=\"").append(escape(value)).append('"');
			}
		}
		xml.append("/>\n");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A plain solid square as a PNG. */
	private static byte[] placeholder() throws IOException {
		BufferedImage image = new BufferedImage(52, 52, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x4FC3F7));
		g.fillRect(0, 0, 52, 52);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
