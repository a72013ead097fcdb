package net.evnoria.bw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Parses the Yahoo Weather RSS feed into public fields, which NetworkActivity copies after a
 * successful parse. The condition icon is downloaded from the <img src> in the item's description.
 */

public class StackOverflowXmlParser {
	// Namespace of the yweather: elements
	private static final String NS = "http://xml.weather.yahoo.com/ns/rss/1.0";
	private static final Pattern IMG_SRC = Pattern.compile("<img\\s+src=\"([^\"]+)\"");

	public String mCity;
	public String mCountry;
	public String mTempUnit;
	public String mDistanceUnit;
	public String mPressureUnit;
	public String mHumidity;
	public String mVisibility;
	public String mPressure;
	public String mSunrise;
	public String mSunset;
	public String mCondition;
	public String mTemp;
	public String mDate;
	public String mForecast;
	public String mForecast2;
	public String mForecast3;
	public String mForecast4;
	public Bitmap mWeatherBitmap;

	/**
	 * Reads the feed. Malformed XML throws XmlPullParserException, a failed icon download
	 * IOException. Forecasts past the fourth are ignored, missing ones stay null.
	 * 
	 * @param in
	 *            - the feed, closed by the caller
	 */
	public void benParse(InputStream in) throws XmlPullParserException,
			IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		String iconUrl = null;
		int forecasts = 0;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
				.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (!NS.equals(parser.getNamespace())) {
				// The channel's description is plain text, the item's holds the icon
				if (name.equals("description")) {
					Matcher img = IMG_SRC.matcher(parser.nextText());
					if (img.find()) {
						iconUrl = img.group(1);
					}
				}
			} else if (name.equals("location")) {
				mCity = attribute(parser, "city");
				mCountry = attribute(parser, "country");
			} else if (name.equals("units")) {
				mTempUnit = attribute(parser, "temperature");
				mDistanceUnit = attribute(parser, "distance");
				mPressureUnit = attribute(parser, "pressure");
			} else if (name.equals("atmosphere")) {
				mHumidity = attribute(parser, "humidity");
				mVisibility = attribute(parser, "visibility");
				mPressure = attribute(parser, "pressure");
			} else if (name.equals("astronomy")) {
				mSunrise = attribute(parser, "sunrise");
				mSunset = attribute(parser, "sunset");
			} else if (name.equals("condition")) {
				mCondition = attribute(parser, "text");
				mTemp = attribute(parser, "temp");
				mDate = attribute(parser, "date");
			} else if (name.equals("forecast")) {
				// One readable line, such as "Thu 24-33 Partly Cloudy"
				String line = attribute(parser, "day") + " "
						+ attribute(parser, "low") + "-"
						+ attribute(parser, "high") + " "
						+ attribute(parser, "text");
				switch (++forecasts) {
				case 1:
					mForecast = line;
					break;
				case 2:
					mForecast2 = line;
					break;
				case 3:
					mForecast3 = line;
					break;
				case 4:
					mForecast4 = line;
					break;
				}
			}
		}
		if (iconUrl != null) {
			InputStream icon = new URL(iconUrl).openStream();
			try {
				mWeatherBitmap = BitmapFactory.decodeStream(icon);
			} finally {
				icon.close();
			}
		}
	}

	private static String attribute(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}
}
