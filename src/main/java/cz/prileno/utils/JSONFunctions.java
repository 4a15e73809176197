/*
 * Sends JSON requests over HTTP, turns the replies into JSONObject and records outcomes as the
 * GlobalDataManager status. The two public wrappers lead into getJSONfromURL. It clears the
 * status, sends the request with a bearer token, checks the HTTP code through checkHttpStatus,
 * then reads and parses the body. Each exchange is appended to json.log in the data folder when
 * that file can be written. The checkJSONStatus variants copy an error or warning code from a
 * parsed reply into the status, and the date helpers parse two text forms.
 */
package cz.prileno.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFunctions
{
	public static JSONObject postJSONtoURL(String url, JSONObject postObj)
	{
		return getJSONfromURL(url, postObj, "POST");
	}

	public static JSONObject getJSONfromURL(String url)
	{
		return getJSONfromURL(url, null, "GET");
	}
	/**
	 * The URL used and logged is the one returned by getLiveUrl. Returns null when the code is 400
	 * or more, or when the body can't be read or parsed; a null postObj sends no body.
	 */
	public static JSONObject getJSONfromURL(String url, JSONObject postObj, String method)
	{
		url = PreferenceHelper.getInstance().getLiveUrl(url);
		JSONObject jObj = null;
		InputStream is = null;
		boolean wlog = false;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
		File fw = new File(PreferenceHelper.getInstance().getDataFolder() + "/json.log");
		PrintWriter fl = null;
		// canWrite is false for a file that doesn't exist, so logging happens only if json.log is
		// already there; it is opened for appending.
		if (fw.canWrite())
		{
			try
			{
				fl = new PrintWriter(new FileOutputStream(fw, true));
				wlog = true;
			}
			catch (Exception e)
			{
			}
		}
		// Cleared first so a status left by an earlier call isn't read as this one's;
		// checkHttpStatus sets it again on an error code.
		GlobalDataManager.getInstance().clearStatus();
		if (wlog)
		{
			fl.println("------------------------------------------------------------");
			fl.println(dateFormat.format(new Date()));
			fl.println("Method: " + method);
			fl.println("URL: " + url);
			if (postObj != null)
				fl.println("Request:\n" + postObj);
		}
		// http request
		try{
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Authorization", "bearer " + PreferenceHelper.getInstance().getAccessToken());
			urlConnection.setRequestMethod(method);
			if (postObj != null) {
				urlConnection.setDoOutput(true);
				OutputStream os = urlConnection.getOutputStream();
				os.write(postObj.toString().getBytes());
			}
			urlConnection.connect();
			int status = urlConnection.getResponseCode();
			// Only 200, 201 and 202 open the response stream. For other codes below 400, is stays
			// null, the read below throws, and the empty result fails to parse, so null is
			// returned.
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_ACCEPTED) {
				is = urlConnection.getInputStream();
			}
			// Codes of 400 or more return null here, with the code and message already stored by
			// checkHttpStatus.
			if (!checkHttpStatus(urlConnection))
				return null;
		}catch(Exception e){
			Log.e("log_tag", "Error in http connection "+e);
			if (wlog)
			{
				fl.println("Error in http connection "+e);
			}
		}
		
		// convert response to string
		String result = "";
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8),64);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			is.close();
			result=sb.toString();
		}catch(Exception e){
			Log.e("log_tag", "Error converting result "+e);
			if (wlog)
			{
				fl.println("Error converting result "+e);
			}
		}
		
		// try parse the string to a JSON object
		try{
			// A top-level array is wrapped as the value of key "a" so it parses as an object:
			// [1,2] becomes {"a":[1,2]}.
			if (result.startsWith("["))
			 result = "{\"a\":" + result + "}"; // TODO workaround!!!

			jObj = new JSONObject(result);
		}catch(JSONException e){
			Log.e("log_tag", "Error parsing data "+e);
			if (wlog)
			{
				fl.println("Error parsing data "+e);
			}
		}
		
		if (wlog)
		{
			if (jObj != null)
				fl.println("Response: \n" + jObj);
			fl.flush();
			fl.close();
			FileUtils.makeFileDiscoverable(fw.toString());
		}

		return jObj;
	}

	/**
	 * Returns false after storing the code and message when the code is 400 or more; lower codes,
	 * and an IOException while reading the code, return true.
	 */
	private static boolean checkHttpStatus(HttpURLConnection urlConnection)
	{
		int responseCode = 0;
		try
		{
			responseCode = urlConnection.getResponseCode();
			if( responseCode >= 400 ) {
				GlobalDataManager.getInstance().setStatus(responseCode, urlConnection.getResponseMessage());
				return false;
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		return true;
	}

	public static void checkJSONStatus(JSONObject jObj)
	{
		checkJSONStatus(jObj, null);
	}

	/**
	 * Uses code 99 with a connection message when jObj is null or has no readable Status.
	 * Otherwise Status supplies the code and message, and the first Warnings entry, if present,
	 * overrides both. infoMsg is appended with no separator.
	 */
	public static void checkJSONStatus(JSONObject jObj, String infoMsg)
	{
		String errorMesage = "Invalid response, check internet connection";
		int statusCode = 99;
		if (jObj != null)
		{
			JSONObject status = null;
			try
			{
				status = jObj.getJSONObject("Status");
				int code = status.getInt("StatusCode");
				errorMesage = status.getString("StatusMessage");
				statusCode = code;
			}
			catch (JSONException e)
			{
			}
			try
			{
				JSONObject warning = status.getJSONArray("Warnings").getJSONObject(0);
				statusCode = warning.getInt("StatusCode");
				errorMesage = warning.getString("StatusMessage");
			}
			catch (Exception e)
			{
				Log.d("KUK", e.toString());
			}
		}
		if (infoMsg == null)
			GlobalDataManager.getInstance().setStatus(statusCode, errorMesage);
		else
			GlobalDataManager.getInstance().setStatus(statusCode, errorMesage + infoMsg);
	}

	/**
	 * Reads top-level statusCode and errorMessage. Returns true only for code 0; a reply without
	 * statusCode also stays 0 and counts as success, while a null reply gives 99.
	 */
	public static boolean checkJSONStatusNew(JSONObject jObj)
	{
		String errorMesage = "";
		int statusCode = 0;
		if (jObj == null)
		{
			statusCode = 99;
			errorMesage = "Invalid response, check internet connection";
		}
		else
		{
			try
			{
				statusCode = jObj.getInt("statusCode");
				try
				{
					errorMesage = jObj.getString("errorMessage");
				}
				catch (JSONException e)
				{
				}
			}
			catch (JSONException e)
			{
			}
			catch (Exception e)
			{
				Log.d("KUK", e.toString());
			}
		}
		GlobalDataManager.getInstance().setStatus(statusCode, errorMesage);
		return statusCode == 0;
	}

	/**
	 * Parses text such as (1500000000000+0100): the digits after '(' are epoch milliseconds, and
	 * the signed hhmm offset before ')' is added to them. Returns null if '(' or a sign is
	 * missing, or the digits aren't all numeric.
	 */
	public static Date parseDate(String date)
	{
		try
		{
			int indexStart = date.indexOf('(');
			// Starting two past '(' skips a minus right after it, so a negative epoch isn't taken
			// as the offset sign; it then fails the digits check.
			int indexEnd = date.indexOf('-', indexStart + 2);
			if (indexEnd == -1)
			{
				indexEnd = date.indexOf('+');
			}
			if (indexStart > -1 && indexEnd > -1)
			{
				String dateStr = date.substring(indexStart + 1, indexEnd);
				long tz = 0;

				if (date.length() > indexEnd)
				{
					int indexTz = date.indexOf(')');
					if (indexTz > -1)
					{
						String tzStr = date.substring(indexEnd, indexTz);
						int tzInt = Integer.parseInt(tzStr);
						// Hours plus minutes as a fraction, times 1000, then times 3600 below:
						// +0100 gives 1000, or 3600000 ms; -0130 gives -1500, or -5400000 ms.
						tz = (long) ((tzInt / 100 + (tzInt % 100 / 60.0)) * 1000);
					}
				}
				if (dateStr.matches("[0-9]+"))
				{
					return new Date(Long.parseLong(dateStr) + tz * 3600);
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
		return null;
	}
	
	/**
	 * Uses the default locale and time zone; text after the minutes is ignored, and unparseable
	 * input gives null.
	 */
	public static Date parseDateYMD(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
		try {
			return format.parse(date);
		}
		catch (ParseException e) {
			return null;
		}
	}
}
