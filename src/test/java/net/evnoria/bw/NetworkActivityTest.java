/*
 * Robolectric tests that drive NetworkActivity against a local HTTP server standing in for the
 * weather host, while StackOverflowXmlParser is also tested on its own. Each test changes the
 * served feed or status, the active network, or the "listPref" preference. It then checks the
 * screen text from StartApp.screen, the latest toast, the static flags, or how many requests
 * reached the server. Downloads run inline on the test thread, so a start or refresh has fetched
 * its feed before control returns, but the screen updates only after the main looper idles.
 */
package net.evnoria.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class NetworkActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts every request the server gets, feed and icon alike; tests compare the count before
	 * and after a start to show that no download happened.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Volatile because the server's handler thread reads feed and status while the test thread
	 * swaps them between requests.
	 */
	private volatile String feed = feed("32", 4);
	private volatile int status = 200;
	private HttpServer server;

	/** Serves the feed at /forecastrss and an icon at any other path, through the proxy settings. */
	@Before
	public void serve() throws IOException {
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		// A blank 8x8 PNG, so BitmapFactory gets a decodable image and img_weather reports "image
		// set".
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", icon);
		// Port 0 lets the system pick a free port, which is read back for the proxy setting below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// When proxied, the request URI is absolute, but getPath still gives only the path, so
			// the feed and the icon's foreign host both land here.
			byte[] body = exchange.getRequestURI().getPath().equals("/forecastrss")
					? feed.getBytes(StandardCharsets.UTF_8) : icon.toByteArray();
			// The status applies to icon and feed alike; a 500 still carries the feed body.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Routes the app's plain-HTTP URLs, and the icon URL taken from the feed, to this server
		// instead of the real hosts.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Each download runs at once; its result reaches the screen when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The field is static and receiverDecidesWhetherTheNextStartLoads leaves it false, so each
		// test resets it to allow a load on start.
		NetworkActivity.refreshDisplay = true;
		StartApp.setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Forecast i gets day "D"+i and high "3"+i, so i=1 gives "D1 24-31 Sunny" and i=4 gives "D4
	 * 24-34 Sunny". Only the item's description holds the img src.
	 */
	static String feed(String temp, int forecasts) {
		StringBuilder xml = new StringBuilder("<rss xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\">"
				+ "<channel><description>Weather</description><yweather:location city=\"Bangkok\" country=\"TH\"/>"
				+ "<yweather:units temperature=\"C\" distance=\"km\" pressure=\"mb\"/>"
				+ "<yweather:atmosphere humidity=\"62\" visibility=\"9.99\" pressure=\"1010\"/>"
				+ "<yweather:astronomy sunrise=\"6:35 am\" sunset=\"5:58 pm\"/><item>"
				+ "<yweather:condition text=\"Sunny\" temp=\"" + temp + "\" date=\"Thu\"/>"
				+ "<description><![CDATA[<img src=\"http://weather.yahooapis.com/30.png\"/>]]></description>");
		for (int i = 1; i <= forecasts; i++) {
			xml.append("<yweather:forecast day=\"D" + i + "\" low=\"24\" high=\"3" + i + "\" text=\"Sunny\"/>");
		}
		return xml.append("</item></channel></rss>").toString();
	}

	private static NetworkActivity start() {
		// startShowsTheServedWeather reads the screen right after this returns without idling
		// itself, so it relies on setup to deliver the download's result.
		return Robolectric.buildActivity(NetworkActivity.class).setup().get();
	}

	private static void assertShows(NetworkActivity activity, String... lines) {
		String screen = StartApp.screen(activity);
		for (String line : lines) {
			// The trailing newline anchors the expected text at a line end. The whole screen is
			// the failure message.
			assertTrue(screen, screen.contains(line + "\n"));
		}
	}

	private void assertToast(int message) {
		// Idling first delivers pending broadcasts and posted results, so the toast they raise is
		// the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startShowsTheServedWeather() {
		// Values come from feed("32", 4) joined with its units: 32 with C, 9.99 with km, 1010 with
		// mb.
		assertShows(start(), "img_weather: image set", "textview_temp: 32°C", "textview_condition: Sunny",
				"textview_humidity_value: 62 %", "textview_visibility_value: 9.99 km",
				"textview_pressure_value: 1010 mb", "textview_sunset_value: 5:58 pm",
				"textview_forecast_value: D1 24-31 Sunny", "textview_forecast_value4: D4 24-34 Sunny");
	}

	@Test
	public void menuOpensSettingsWhoseChoiceTheNextStartReads() {
		NetworkActivity activity = start();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertEquals("Settings", menu.findItem(R.id.settings).getTitle().toString());
		assertEquals("Refresh", menu.findItem(R.id.refresh).getTitle().toString());
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.settings)));
		// The shadow only records the intent, so the settings activity is built from it by hand.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		ListView list = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().getListView();
		// Position 0 is the first preference on the settings screen, which opens its choice
		// dialog.
		list.performItemClick(null, 0, 0);
		// The dialog's window attaches on the next frame; choosing an item closes it through a post there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NetworkActivity.ANY,
				PreferenceManager.getDefaultSharedPreferences(app).getString("listPref", null));
		// A fresh start must load the stored choice into the static sPref.
		start();
		assertEquals(NetworkActivity.ANY, NetworkActivity.sPref);
	}

	@Test
	public void refreshButtonAndMenuRedrawTheNewFeed() {
		NetworkActivity activity = start();
		feed = feed("30", 4);
		activity.findViewById(R.id.button_refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertShows(activity, "textview_temp: 30°C");
		feed = feed("28", 4);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertShows(activity, "textview_temp: 28°C");
	}

	@Test
	public void downloadsOnlyOnTheChosenNetwork() {
		// With the default choice, a mobile connection must give connection_error and send no
		// request at all.
		StartApp.setNetwork(ConnectivityManager.TYPE_MOBILE);
		start();
		assertToast(R.string.connection_error);
		assertEquals(0, requests.get());
		// commit writes synchronously, so the next start already sees ANY.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listPref", NetworkActivity.ANY).commit();
		assertShows(start(), "textview_temp: 32°C");
		int served = requests.get();
		// With no active network, even ANY must not download.
		StartApp.setNetwork(-1);
		start();
		assertEquals(served, requests.get());
	}

	@Test
	public void failedLoadShowsItsMessageAndNoNull() {
		// Both failures also check that no field left unset by the failed load shows up on screen
		// as "null".
		status = 500;
		NetworkActivity activity = start();
		assertToast(R.string.connection_error);
		assertFalse(StartApp.screen(activity).contains("null"));
		status = 200;
		// Unclosed tags make the parser throw XmlPullParserException, which the activity reports
		// as xml_error.
		feed = "<rss><channel></rss>";
		activity.findViewById(R.id.button_refresh).performClick();
		assertToast(R.string.xml_error);
		assertFalse(StartApp.screen(activity).contains("null"));
	}

	@Test
	public void receiverDecidesWhetherTheNextStartLoads() {
		// The controller is kept so that the same activity can later be stopped and started again.
		ActivityController<NetworkActivity> controller = Robolectric.buildActivity(NetworkActivity.class).setup();
		// The receiver runs only when the looper idles, which assertToast does before reading the
		// toast.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertToast(R.string.wifi_connected);
		assertTrue(NetworkActivity.refreshDisplay);
		StartApp.setNetwork(-1);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertToast(R.string.lost_connection);
		assertFalse(NetworkActivity.refreshDisplay);
		int served = requests.get();
		// An unchanged count shows that a restart with refreshDisplay false loads nothing.
		controller.stop().start();
		assertEquals(served, requests.get());
	}

	@Test
	public void parserKeepsTheFirstFourForecastsAndRejectsMalformedXml() throws Exception {
		StackOverflowXmlParser parser = new StackOverflowXmlParser();
		// Five forecasts are served; the fifth (high 35) is dropped. The icon fetch inside
		// benParse also goes through the proxy to the local server.
		parser.benParse(new ByteArrayInputStream(feed("32", 5).getBytes(StandardCharsets.UTF_8)));
		assertEquals("D4 24-34 Sunny", parser.mForecast4);
		parser = new StackOverflowXmlParser();
		parser.benParse(new ByteArrayInputStream(feed("32", 2).getBytes(StandardCharsets.UTF_8)));
		assertEquals("D2 24-32 Sunny", parser.mForecast2);
		// Only two forecasts were served, so the third field is never assigned.
		assertNull(parser.mForecast3);
		assertThrows(XmlPullParserException.class, () -> new StackOverflowXmlParser()
				.benParse(new ByteArrayInputStream("<rss><channel></rss>".getBytes(StandardCharsets.UTF_8))));
	}
}
