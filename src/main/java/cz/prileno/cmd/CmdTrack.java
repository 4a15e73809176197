/*
 * Serves recorded tracks as text: getList lists the stored tracks one per CRLF line, and getTrack
 * returns one track in a requested format.
 */
package cz.prileno.cmd;

import android.database.Cursor;
import android.util.Log;

import cz.prileno.data.Track;
import cz.prileno.service.LocationService;
import cz.prileno.utils.GgDbAdapter;

public class CmdTrack {

	static public String getList () {
		StringBuilder trackList = new StringBuilder();
		// Buffered points are flushed first so the list includes the latest recording.
		LocationService.flushTailBuffer();
		GgDbAdapter db = GgDbAdapter.getInstance(true);

		// Returns null when the database can't be opened and an empty string when no tracks are
		// stored.
		if (db.open() == null) return null;
		Cursor c;
		try {
			db.cleanTracks(5, 1000.0);
			c = db.readTrackList();
			if (c.moveToFirst()) {
				do {
					// Row layout: id, quoted name, date, time, size, odo.
					Track t = new Track(c);
					// list of tracks without geopoints
					trackList.append(t.trackid);
					trackList.append(",\"");
					trackList.append(t.name);
					trackList.append("\",");
					trackList.append(t.date);
					trackList.append(",");
					trackList.append(t.time);
					trackList.append(",");
					trackList.append(t.size);
					trackList.append(",");
					trackList.append(t.odo);
					trackList.append("\r\n");

				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.e("TrackLogManager", "SQL Error", e);
		}
		db.close();
		return trackList.toString();
	}

	static public String getTrack (long vTrackId, String vFormat) {

		Track track = new Track(vTrackId);
		// The format is upper-cased first, so gpx and GPX give the same result.
		String text = track.getTrack(vFormat.toUpperCase()); 

		return text;
	}


}
