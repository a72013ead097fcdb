package net.evnoria.bw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParserException;

/*
 * Network connection. Go to preferences for choose between Wi-Fi or any. Network connection in AsyncTask.
 * There is listener to check Internet connection situation. Finish parse part with StackOverflowXmlParser.java.
 */

public class NetworkActivity extends Activity {
	/**
	 * Compared against the stored "listPref" value. onStart falls back to this value.
	 */
	public static final String WIFI = "Wi-Fi";
	public static final String ANY = "Any";
	// Yahoo RSS for Bangkok
	private static final String URL = "http://weather.yahooapis.com/forecastrss?w=1225448&u=c";
	
	// Press flag for the Plus button
	private boolean mIsPlusActive = true;

	// Whether there is a Wi-Fi connection.
	private static boolean wifiConnected = false;
	// Whether there is a mobile connection.
	private static boolean mobileConnected = false;
	// Whether the display should be refreshed.
	public static boolean refreshDisplay = true;

	// The user's current network preference setting Wi-Fi or Any.
	public static String sPref = null;
	// The button to refresh RSS page
	private Button buttonRefresh;
	// The button to show Plus data
	private Button buttonPlus;
	// BroadcastReceiver to auto detect Internet connections
	private NetworkReceiver receiver = new NetworkReceiver();

	// Animation context
	private Context mContext;
	
	// Weather info to show
	public String mCity;
	public String mCountry;
	public String mDate;
	public String mTemp;
	public String mCondition;
	public Bitmap mWeatherBitmap;
	public String mHumidity;
	public String mVisibility;
	public String mPressure;
	public String mSunrise;
	public String mSunset;
	public String mForecast;
	public String mForecast2;
	public String mForecast3;
	public String mForecast4;
	public String mTempUnit;
	public String mDistanceUnit;
	public String mPressureUnit;
	private String mFinalTempString;

	/**
	 * onCreate
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before any setContentView, which here happens only
		// later, in onPostExecute or showErrorPage.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		// Register BroadcastReceiver to track connection changes.
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// The registered instance must be the one unregistered in onDestroy. This assignment
		// replaces the one created by the field initializer, and onDestroy uses the field.
		receiver = new NetworkReceiver();
		this.registerReceiver(receiver, filter);
	}

	/**
	 * onStart
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Gets the user's network preference settings
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Retrieves a string value for the preferences. The second parameter
		// is the default value to use if a preference value is not found.
		sPref = sharedPrefs.getString("listPref", WIFI);

		// Flags are recomputed on each start because the network can change while the activity is
		// stopped.
		updateConnectedFlags();

		// refreshDisplay starts true, so the first start always loads. Later starts depend on the
		// last broadcast the receiver saw.
		if (refreshDisplay) {
			loadPage();
		}

	}

	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister BroadcastReceiver
		if (receiver != null) {
			this.unregisterReceiver(receiver);
		}
	}

	/**
	 * Check network connection
	 */
	private void updateConnectedFlags() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isConnected()) {
			// Network types other than Wi-Fi or mobile leave both flags false.
			wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
	}

	/**
	 * Uses AsyncTask to download the XML feed from Yahoo Link in the URL
	 */
	private void loadPage() {
		if ((ANY.equals(sPref) && (wifiConnected || mobileConnected))
				|| (WIFI.equals(sPref) && wifiConnected)) {
			// An AsyncTask instance can execute only once, so each refresh needs a new task.
			new DownloadXmlTask().execute(URL);
		} else {
			showErrorPage();
		}
	}

	/**
	 * If there is no network connection (or if the only network that's
	 * available is a mobile network and the user has chosen to limit usage to
	 * Wi-Fi), display tha message
	 */
	private void showErrorPage() {
		setContentView(R.layout.main);
		Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Shows the options menu: Settings and Refresh
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	/**
	 * Handle items selection
	 * 
	 * @param item
	 *            - the selected item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			Intent settingsActivity = new Intent(getBaseContext(),
					SettingsActivity.class);
			startActivity(settingsActivity);
			break;
		case R.id.refresh:
			loadPage();
			break;
		default:
			// Unhandled items go to the superclass. Handled ones return true to consume the event.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Downloads and parses the feed in the background, then shows the
	 * weather info.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			try {
				// Failures come back as a message string, which onPostExecute shows instead of
				// the fields.
				return loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
				return getResources().getString(R.string.connection_error);
			} catch (XmlPullParserException e) {
				return getResources().getString(R.string.xml_error);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Each result inflates a fresh view tree, so the refresh listener below must be
			// attached again every time.
			setContentView(R.layout.main);
			// Set Button listener for button_refresh to refresh RSS page
			buttonRefresh = (Button) findViewById(R.id.button_refresh);
			buttonRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadPage();
				}
			});
			// loadXmlFromNetwork returns "..." on success, anything else is a failure message
			if (!"...".equals(result)) {
				Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
				return;
			}
			// Set TextViews with info parsed from reading YahooWeather RSS feed
			TextView cityTextView = (TextView) findViewById(R.id.textview_city);
			// makeInAnimation(ctx, true) slides in from the left, false from the right. Left
			// column offsets are 0, 500, 1000 and 1500 ms, each running 1000 ms, so the last one
			// ends at 2500 ms.
			Animation anim00 = AnimationUtils.makeInAnimation(mContext, true);
			anim00.setStartOffset(0);
			anim00.setDuration(1000);
			cityTextView.startAnimation(anim00);
			ImageView weatherImageView = (ImageView) findViewById(R.id.img_weather);
			weatherImageView.setImageBitmap(mWeatherBitmap);
			Animation anim01 = AnimationUtils.makeInAnimation(mContext, false);
			anim01.setStartOffset(500);
			anim01.setDuration(1000);
			weatherImageView.startAnimation(anim01);
			TextView tempTextView = (TextView) findViewById(R.id.textview_temp);
			tempTextView.setText(mFinalTempString);
			Animation anim02 = AnimationUtils.makeInAnimation(mContext, true);
			anim02.setStartOffset(1000);
			anim02.setDuration(1000);
			tempTextView.startAnimation(anim02);
			TextView condTextView = (TextView) findViewById(R.id.textview_condition);
			condTextView.setText(mCondition);
			Animation anim03 = AnimationUtils.makeInAnimation(mContext, false);
			anim03.setStartOffset(1500);
			anim03.setDuration(1000);
			condTextView.startAnimation(anim03);
			TextView humValTextView = (TextView) findViewById(R.id.textview_humidity_value);
			// A null mHumidity yields "null %". The same holds for visibility and pressure below.
			String finalHumidity = mHumidity + " %";
			humValTextView.setText(finalHumidity);
			// Right column starts with humidity at 0 ms for 1000 ms. The rest step by 300 ms from
			// 300 to 2400, each for 500 ms, so everything settles by 2900 ms.
			Animation anim12 = AnimationUtils.makeInAnimation(mContext, false);
			anim12.setStartOffset(0);
			anim12.setDuration(1000);
			humValTextView.startAnimation(anim12);
			TextView visValTextView = (TextView) findViewById(R.id.textview_visibility_value);
			String finalVisibility = mVisibility + " " + mDistanceUnit;
			visValTextView.setText(finalVisibility);
			Animation anim04 = AnimationUtils.makeInAnimation(mContext, true);
			anim04.setStartOffset(300);
			anim04.setDuration(500);
			visValTextView.startAnimation(anim04);
			TextView pressValTextView = (TextView) findViewById(R.id.textview_pressure_value);
			String finalPressure = mPressure + " " + mPressureUnit;
			pressValTextView.setText(finalPressure);
			Animation anim05 = AnimationUtils.makeInAnimation(mContext, false);
			anim05.setStartOffset(600);
			anim05.setDuration(500);
			pressValTextView.startAnimation(anim05);
			TextView sunriseValTextView = (TextView) findViewById(R.id.textview_sunrise_value);
			sunriseValTextView.setText(mSunrise);
			Animation anim06 = AnimationUtils.makeInAnimation(mContext, true);
			anim06.setStartOffset(900);
			anim06.setDuration(500);
			sunriseValTextView.startAnimation(anim06);
			TextView sunsetValTextView = (TextView) findViewById(R.id.textview_sunset_value);
			sunsetValTextView.setText(mSunset);
			Animation anim07 = AnimationUtils.makeInAnimation(mContext, false);
			anim07.setStartOffset(1200);
			anim07.setDuration(500);
			sunsetValTextView.startAnimation(anim07);
			TextView foreValTextView = (TextView) findViewById(R.id.textview_forecast_value);
			foreValTextView.setText(mForecast);
			Animation anim08 = AnimationUtils.makeInAnimation(mContext, true);
			anim08.setStartOffset(1500);
			anim08.setDuration(500);
			foreValTextView.startAnimation(anim08);
			TextView foreValTextView2 = (TextView) findViewById(R.id.textview_forecast_value2);
			foreValTextView2.setText(mForecast2);
			Animation anim09 = AnimationUtils.makeInAnimation(mContext, false);
			anim09.setStartOffset(1800);
			anim09.setDuration(500);
			foreValTextView2.startAnimation(anim09);
			TextView foreValTextView3 = (TextView) findViewById(R.id.textview_forecast_value3);
			foreValTextView3.setText(mForecast3);
			Animation anim10 = AnimationUtils.makeInAnimation(mContext, true);
			anim10.setStartOffset(2100);
			anim10.setDuration(500);
			foreValTextView3.startAnimation(anim10);
			TextView foreValTextView4 = (TextView) findViewById(R.id.textview_forecast_value4);
			foreValTextView4.setText(mForecast4);
			Animation anim11 = AnimationUtils.makeInAnimation(mContext, false);
			anim11.setStartOffset(2400);
			anim11.setDuration(500);
			foreValTextView4.startAnimation(anim11);
		}
	}
	
	/**
	 * Tracks connection changes and decides whether the display should be
	 * refreshed.
	 */
	
	public class NetworkReceiver extends BroadcastReceiver {

		/**
		 * Callback method to define what action to be taken when the receiver is called We are adding all our stuff here
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// Checks the user prefs and the network connection. Based on the
			// result, decides whether
			// to refresh the display or keep the current display.
			// If the user specifies Wi-Fi only, checks to see if the device has
			// a Wi-Fi connection.
			if (WIFI.equals(sPref) && networkInfo != null
					&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				// If device has its Wi-Fi connection, sets refreshDisplay to
				// true
				refreshDisplay = true;
				Toast.makeText(context, R.string.wifi_connected,
						Toast.LENGTH_SHORT).show();
				// If the setting is ANY network and there is a network
				// connection (which by process of elimination would be mobile),
				// sets refreshDisplay to true.
			} else if (ANY.equals(sPref) && networkInfo != null) {
				refreshDisplay = true;
				// Otherwise, the app can't download content--either because
				// there is no network
				// connection (mobile or Wi-Fi), or because the pref setting is
				// WIFI, and there
				// is no Wi-Fi connection.
				// Sets refreshDisplay to false.
			} else {
				// Leaving refreshDisplay false makes the next onStart skip the download. It is
				// static, so every instance shares it.
				refreshDisplay = false;
				Toast.makeText(context, R.string.lost_connection,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Initiates the fetch operation. */
	private String loadXmlFromNetwork(String urlString)
			throws XmlPullParserException, IOException {
		InputStream stream = null;
		// Instantiate the parser
		StackOverflowXmlParser stackOverflowXmlParser = new StackOverflowXmlParser();

		Calendar rightNow = Calendar.getInstance();
		DateFormat formatter = new SimpleDateFormat("MMM dd h:mmaa");

		// Checks whether the user set the preference to include summary text
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean pref = sharedPrefs.getBoolean("summaryPref", false);

		StringBuilder htmlString = new StringBuilder();
		htmlString.append("<h3>" + getResources().getString(R.string.page_title)
				+ "</h3>");
		htmlString.append("<em>" + getResources().getString(R.string.updated)
				+ " " + formatter.format(rightNow.getTime()) + "</em>");
		try {
			stream = downloadUrl(urlString);
			stackOverflowXmlParser.benParse(stream);
			// Makes sure that the InputStream is closed after the app is
			// finished using it.
		} finally {
			// stream stays null when downloadUrl throws. Closing in finally also releases it when
			// benParse throws.
			if (stream != null) {
				stream.close();
			}
		}

		// These fields are written on the background thread. AsyncTask runs onPostExecute on the
		// UI thread only after doInBackground returns, so the reads there see these writes. They
		// are reached only when download and parse both succeeded.
		mWeatherBitmap = stackOverflowXmlParser.mWeatherBitmap;
		mCondition = stackOverflowXmlParser.mCondition;
		mTemp = stackOverflowXmlParser.mTemp;
		final char degreeSign = '\u00B0';
		mTempUnit = stackOverflowXmlParser.mTempUnit;
		// Concatenation with a String turns the char into text, e.g. "32" + '°' + "C" gives
		// "32°C". A null part prints as "null".
		mFinalTempString = mTemp + degreeSign + mTempUnit;
		mCity = stackOverflowXmlParser.mCity;
		mCountry = stackOverflowXmlParser.mCountry;
		mDate = stackOverflowXmlParser.mDate;
		mHumidity = stackOverflowXmlParser.mHumidity;
		mVisibility = stackOverflowXmlParser.mVisibility;
		mPressure = stackOverflowXmlParser.mPressure;
		mSunrise = stackOverflowXmlParser.mSunrise;
		mSunset = stackOverflowXmlParser.mSunset;
		mForecast = stackOverflowXmlParser.mForecast;
		mForecast2 = stackOverflowXmlParser.mForecast2;
		mForecast3 = stackOverflowXmlParser.mForecast3;
		mForecast4 = stackOverflowXmlParser.mForecast4;
		mDistanceUnit = stackOverflowXmlParser.mDistanceUnit;
		mPressureUnit = stackOverflowXmlParser.mPressureUnit;

		return "...";
	}

	/**
	 * Given a string representation of a URL, sets up a connection and gets an
	 * input stream.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {

		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// A read stalling past 10 s or a connect past 15 s throws SocketTimeoutException. As an
		// IOException, it becomes the connection_error message in doInBackground.
		conn.setReadTimeout(10000 /*
								 * milliseconds
								 */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Starts the query
		conn.connect();
		// Throws IOException for HTTP error statuses. The caller owns the returned stream and
		// closes it.
		InputStream stream = conn.getInputStream();

		Log.e("sam", "2222222");

		return stream;
	}

}
