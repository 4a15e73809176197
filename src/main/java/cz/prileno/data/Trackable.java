/*
 * Represents a trackable item, filled either from a local database row or from a JSON object, and
 * persisted through the shared database adapter. The JSON constructor reads each field in its own
 * try block, downloads the icon over HTTP on the calling thread, and builds TrackableLog entries
 * tied to the reference code. save() writes the item and, when logs and a reference are present,
 * replaces its stored logs. readDetails() loads the logs and the current cache's name back.
 * compareTo orders by name, then reference, then tracking number, skipping any key missing on
 * either side.
 */
package cz.prileno.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GgDbAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trackable implements Comparable<Trackable>
{
    public String name = "";
    public String goal = "";
    public String reference;
    public String gs_ownerid;
    public String owner;
    public String description;
    public String tracking;
    public String curr_cache;
    public String curr_cache_name;
    public String curr_owner;
    public String note;
    public Bitmap icon;
    public boolean archived = false;
    public List<TrackableLog> logs;

    // user action
    public static final int ACTION_NONE = 0;
    public static final int ACTION_DROP = 1;
    public static final int ACTION_VISIT = 2;
    /**
     * Holds one of the ACTION_* values; a new object starts at 0, which is ACTION_NONE.
     */
    public int action;

    public Trackable()
    {
    }

    /**
     * Reads columns 1 to 12 in a fixed order and leaves column 0 unused; goal and description are
     * HTML-unescaped.
     */
    public Trackable(final Cursor c)
    {
        reference = c.getString(1);
        tracking = c.getString(2);
        name = c.getString(3);
        owner = c.getString(4);
        gs_ownerid = c.getString(5);
        goal = StringEscapeUtils.unescapeHtml4(c.getString(6));
        description = StringEscapeUtils.unescapeHtml4(c.getString(7));
        byte[] iconBlob = c.getBlob(8);
        try
        {
            // A null blob makes the length access throw, and the catch turns that into a null
            // icon.
            icon = BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length);
        } catch (Exception e)
        {
            icon = null;
        }
        // Only a stored value of exactly 1 counts as archived.
        archived = c.getInt(9) == 1;
        curr_cache = c.getString(10);
        curr_owner = c.getString(11);
        note = c.getString(12);
    }

    public Trackable(JSONObject json)
    {
        try
        {
            reference = json.getString("referenceCode");
        } catch (JSONException e)
        {
            reference = null;
        }
        // JSON data carries no tracking number here, so "???" marks it as unknown, and
        // hasTrackingNo treats it as absent.
        tracking = "???";
        try
        {
            name = json.getString("name");
        } catch (JSONException e)
        {
            name = null;
        }
        try
        {
            JSONObject tChild = json.getJSONObject("owner");
            if (tChild != null)
            {
                owner = tChild.getString("username");
                // owner survives only if both username and referenceCode are read; a missing
                // either one sends control to the catch, which clears owner.
                gs_ownerid = tChild.getString("referenceCode");
            }
        } catch (JSONException e)
        {
            owner = null;
        }
        try
        {
            goal = StringEscapeUtils.unescapeHtml4(json.getString("goal"));
        } catch (JSONException e)
        {
            goal = null;
        }
        try
        {
            description = StringEscapeUtils.unescapeHtml4(json.getString("description"));
        } catch (JSONException e)
        {
            description = null;
        }
        try
        {
            curr_cache = FormatUtils.nl(json.getString("currentGeocacheCode"));
        } catch (JSONException e)
        {
            curr_cache = null;
        }
        try
        {
            curr_cache_name = FormatUtils.nl(json.getString("currentGeocacheName"));
        } catch (JSONException e)
        {
            curr_cache_name = null;
        }
        try
        {
            JSONObject jHolder = json.getJSONObject("holder");
            if (jHolder != null)
            {
                curr_owner = jHolder.getString("username");
            }
        } catch (JSONException e)
        {
            curr_owner = null;
        }
        try
        {
            // The download blocks until the server answers, and only a 200 response is decoded.
            // Any failure is logged and icon stays null, and a missing iconUrl key leaves it null
            // silently.
            String iurl = json.getString("iconUrl");
            try
            {
                HttpURLConnection iconURL = (HttpURLConnection) new URL(iurl).openConnection();
                if (iconURL.getResponseCode() == 200)
                {
                    icon = BitmapFactory.decodeStream(iconURL.getInputStream());
                }
            }
            catch (Exception e)
            {
                Log.e("log_tag", "Error in http connection " + e);
            }
        } catch (JSONException e)
        {
        }
        try
        {
            // The list exists only when the array is present. If an entry throws partway through,
            // the entries already parsed are kept. Each log is tied to this item's reference.
            JSONArray jlogs = json.getJSONArray("trackableLogs");
            if (jlogs != null)
            {
                logs = new ArrayList<TrackableLog>();
                for (int ii = 0; ii < jlogs.length(); ii++)
                {
                    JSONObject log = jlogs.getJSONObject(ii);
                    if (log != null)
                    {
                        TrackableLog tlog = new TrackableLog(log, reference);
                        logs.add(tlog);
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Treats null, empty and the "???" placeholder alike as no reference.
     */
    public boolean hasReferenceNo()
    {
        return reference != null && reference.length() > 0 && !reference.equals("???");
    }

    public boolean hasTrackingNo()
    {
        return tracking != null && tracking.length() > 0 && !tracking.equals("???");
    }

    /**
     * Returns only the result of saveTrackable. When logs and reference are set, stored logs are
     * deleted and rewritten one by one; when logs is null, the stored logs are left untouched.
     */
    public boolean save()
    {
        boolean rval = false;
        GgDbAdapter dba = GgDbAdapter.getInstance();
        if (dba.open() != null)
        {
            rval = dba.saveTrackable(this);
            if (logs != null && reference != null)
            {
                dba.deleteTbLogs(reference);
                for (TrackableLog tl : logs)
                {
                    dba.saveTbLog(tl);
                }
            }

            dba.close();
        }
        return rval;
    }

    /**
     * Deletes by reference when set, otherwise by tracking number. It is true only if the adapter
     * reports at least one deleted row, so it returns false when neither key is set or the
     * database cannot be opened.
     */
    public boolean delete()
    {
        int rval = 0;
        GgDbAdapter dba = GgDbAdapter.getInstance();
        if (dba.open() != null)
        {
            if (reference != null)
            {
                rval = dba.deleteTb(reference);
            }
            else if (tracking != null)
            {
                rval = dba.deleteTb(tracking);
            }
            dba.close();
        }
        return rval > 0;
    }

    /**
     * Fills logs through the adapter, then copies the current cache's name from the local cache
     * table when that cache is stored.
     */
    public void readDetails()
    {
        GgDbAdapter dba = GgDbAdapter.getInstance(true);
        if (dba.open() != null)
        {
            dba.readTbLogs(this);
            if (curr_cache != null && curr_cache.length() > 0)
            {
                GeoCache c = dba.readCache(curr_cache, true);
                if (c != null)
                {
                    curr_cache_name = c.name;
                }
            }
            dba.close();
        }

    }

    /**
     * Passes this item and the new cache code to the adapter; the curr_cache field on this object
     * is not changed here.
     */
    public void setCurrentCache(String String)
    {
        GgDbAdapter dba = GgDbAdapter.getInstance();
        if (dba.open() != null)
        {
            dba.saveTbCurrCache(this, String);
            dba.close();
        }
    }

    /**
     * Two items both named "Bug", with references "TB1" and "TB2", fall through to the reference
     * step and compare as negative. An empty or null name on either side skips the name step.
     * Items with no usable shared key compare as 0.
     */
    @Override
    public int compareTo(Trackable another)
    {
        int rval = 0;
        if (name != null && name.length() > 0 && another.name != null && another.name.length() > 0)
        {
            rval = name.compareTo(another.name);
        }
        if (rval == 0 && hasReferenceNo() && another.hasReferenceNo())
        {
            rval = reference.compareTo(another.reference);
        }
        if (rval == 0 && hasTrackingNo() && another.hasTrackingNo())
        {
            rval = tracking.compareTo(another.tracking);
        }
        return rval;
    }
}
