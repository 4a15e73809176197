/*
 * Builds a pocket-query record from a JSON object by copying its reference code, name, last-update
 * date and count. Each key is read in its own try block, so a missing key leaves only that field
 * null or zero.
 */
package cz.prileno.data;

import cz.prileno.utils.JSONFunctions;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PocketQuery
{	
	public String GUID;
	public String Name;
	public int PQCount;
	public String PQSearchType;
	public Date DateLastGenerated;
	public int FileSizeInBytes;
	public boolean IsDownloadAvailable;
	
	public PocketQuery(JSONObject json)
	{
		try {
			GUID = json.getString("referenceCode");
		} catch (JSONException e) {
			GUID = null;
		}
		try {
			Name = json.getString("name");
		} catch (JSONException e) {
			Name = null;
		}
		try {
			DateLastGenerated = JSONFunctions.parseDateYMD(json.getString("lastUpdatedDateUtc"));
		} catch (JSONException e) {
			DateLastGenerated = null;
		}
		try {					
			// A missing or non-numeric count becomes 0 rather than failing the whole record.
			PQCount = json.getInt("count");
		} catch (JSONException e) {
			PQCount = 0;
		}
	}
}
