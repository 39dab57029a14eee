/*
 * Builds request URLs for the weather data server and reads error markers from its responses.
 * Every URL starts from getWxUrlStart and gets a path and location key. addLocaleAndKey then
 * appends the locale and the key stored by setKey, so the global context and key must be set
 * first. A fixed list of US state codes, filled once in the static block, backs the capability
 * check.
 */
package com.weather.dal;

import com.weather.Weather.util.DebugConfig;
import com.weather.dal.net.JsonErrorResult;
import com.weather.dal.util.Global;
import com.weather.dal.util.GsonWrapper;

import java.util.ArrayList;
import java.util.Locale;

public final class TwcDataServer
{
	private static final String DS2_KEY = "YOUR_DS2_KEY";
	private static final String SERVER = "api.forecast-data.example";
	/**
	 * Includes DC. Lookups are linear contains calls on this list.
	 */
	private static final ArrayList<String> STATES;
	/**
	 * Replaced by setKey and read each time a URL is built, so a new key affects only URLs built
	 * afterwards.
	 */
	private static String ds2Key = "YOUR_DS2_KEY";

	static {
		STATES = new ArrayList<String>();
		STATES.add("AL");
		STATES.add("AR");
		STATES.add("AZ");
		STATES.add("CA");
		STATES.add("CO");
		STATES.add("CT");
		STATES.add("DC");
		STATES.add("DE");
		STATES.add("FL");
		STATES.add("GA");
		STATES.add("IA");
		STATES.add("ID");
		STATES.add("IL");
		STATES.add("IN");
		STATES.add("KS");
		STATES.add("KY");
		STATES.add("LA");
		STATES.add("MA");
		STATES.add("MD");
		STATES.add("ME");
		STATES.add("MI");
		STATES.add("MN");
		STATES.add("MO");
		STATES.add("MS");
		STATES.add("MT");
		STATES.add("NC");
		STATES.add("ND");
		STATES.add("NE");
		STATES.add("NH");
		STATES.add("NJ");
		STATES.add("NM");
		STATES.add("NV");
		STATES.add("NY");
		STATES.add("OH");
		STATES.add("OK");
		STATES.add("OR");
		STATES.add("PA");
		STATES.add("RI");
		STATES.add("SC");
		STATES.add("SD");
		STATES.add("TN");
		STATES.add("TX");
		STATES.add("UT");
		STATES.add("VT");
		STATES.add("VA");
		STATES.add("WA");
		STATES.add("WI");
		STATES.add("WV");
		STATES.add("WY");
	}

	/**
	 * Spanish and French locales are collapsed to one variant each: es_MX becomes es_US, fr_CA
	 * becomes fr_FR, and en_GB is sent unchanged as locale=en_GB&. The key always ends the query,
	 * even when no locale is added.
	 */
	private static void addLocaleAndKey(StringBuilder sb)
	{
		Locale locale = Locale.getDefault();
		if (locale != null)
		{
			String lang = locale.toString();
			if (lang != null)
			{
				if (lang.startsWith("es"))
				{
					lang = "es_US";
				}
				else if (lang.startsWith("fr"))
				{
					lang = "fr_FR";
				}

				sb.append("locale=").append(lang).append('&');
			}
		}
		sb.append("key=").append(ds2Key);
	}

	/**
	 * Each location becomes its key, or key:type unless the type value is 4. For example, key A
	 * with type 1 and key B with type 4 give mobile/mobagg/A:1,B.js? followed by the locale and
	 * key.
	 */
	public static String buildAggregationUrl(TwcLocations.TwcLocation[] twcLocations)
	{
		StringBuilder sb = getWxUrlStart();

		sb.append("mobile/mobagg/");
		for (TwcLocations.TwcLocation twcLocation : twcLocations)
		{
			if (twcLocation.getType().getValue() == 4)
			{
				sb.append(twcLocation.getKey()).append(',');
			}
			else
			{
				sb.append(twcLocation.getKey()).append(':').append(
					twcLocation.getType().getValue()).append(',');
			}
		}
		// Drops the comma that the loop leaves after the last entry.
		sb.deleteCharAt(-1 + sb.length());
		sb.append(".js?");
		addLocaleAndKey(sb);
		return sb.toString();
	}

	/**
	 * The extension goes directly before locale=, so a nonempty one needs its own trailing
	 * ampersand.
	 */
	public static String buildUrl(String prefix, String extension, String key)
	{
		StringBuilder sb = getWxUrlStart();
		sb.append(prefix).append(key).
			append(".js?").append(extension);
		addLocaleAndKey(sb);
		return sb.toString();
	}

	static String buildUrl(String destination, String extension,
						String key, LocationType type)
	{
		// For example, destination d/, key K and a type value of 1 give d/K:1.js?, while an empty
		// type or type value 4 gives d/K.js?.
		StringBuilder sb = getWxUrlStart().append(destination).append(key);
		// Empty and type 4 locations are requested without a type suffix
		if (type != LocationType.eLocationEmpty && type.getValue() != 4)
		{
			sb.append(':').append(type.getValue());
		}

		sb.append(".js?").append(extension);
		addLocaleAndKey(sb);
		return sb.toString();
	}

	public static String getDs2Key()
	{
		return ds2Key;
	}

	private static StringBuilder getWxUrlStart()
	{
		StringBuilder sb = new StringBuilder(128);
		// The debug screen's weather server choice: its test server replaces this one.
		String server = DebugConfig.getWeatherServer(Global.getContext());
		// The debug setting replaces the server only when it equals the test server constant; any
		// other value falls back to the built-in server.
		sb.append("https://").append(DebugConfig.WEATHER_SERVER_TEST.equals(server) ? server : SERVER).
			append("/wxdata/");
		return sb;
	}

	/**
	 * check for HiRad capability, based on the following logic:
	 * <p/>
	 * this method will answer whether the country/province give is capable of hiRad
	 * <p/>
	 * if country is US and the province is a state, the answer is YES
	 *
	 * @param country  country code
	 * @param province province code
	 * @return true if it is hiRad capable
	 */
	static boolean isHiRadCapable(String country, String province)
	{
		// Countries other than US are never capable, and a US province must match a listed code
		// exactly: US with CA is true, US with ca is false.
		boolean result = false;
		if (country.equals("US"))
		{
			result = STATES.contains(province);
		}
		return result;
	}

	/**
	 * JSON errors become "type: text", the DataServer2 marker gives a fixed string, and output
	 * with neither marker returns null.
	 */
	public static String serverError(String output)
	{
		String errorString = null;
		if (output.contains("\"class\":\"error\""))
		{
			JsonErrorResult errorData = (JsonErrorResult)GsonWrapper.deserialize(output, JsonErrorResult.class);
			errorString = "" + errorData.getType() + ": " + errorData.getText();
		}
		else if (output.contains("DataServer2 Error"))
		{
			errorString = "DataServer2 Error";
		}
		return errorString;
	}

	static void setKey(String twcKey)
	{
		ds2Key = twcKey;
	}
}
