/*
 * Stores downloaded images in a separate SQLite database. The images table holds each blob under a
 * unique URL, and the imgindex table links an owner id to the image rows through ptrkey. open must
 * succeed before the other methods do anything; while the database is not open they return false,
 * null or 0, and close releases it.
 */
package cz.prileno.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * custom adapter for working with SQLite images database
 */

public class ImDbAdapter {
	
	private SQLiteDatabase dbIm;
	
	/**
	 * Returns null if no main database path is set or its directory cannot be created. Otherwise
	 * it opens the image database and creates its two tables and their indexes if they are absent.
	 */
	public ImDbAdapter open() throws SQLException {
		String dbPath = PreferenceHelper.getInstance().getDatabase();
		if (dbPath == null) return null;
		File f = new File(dbPath);
		if (!f.exists()) f.getParentFile().mkdirs();
		if (!f.getParentFile().exists()) return null;
		dbIm = SQLiteDatabase
				.openOrCreateDatabase(PreferenceHelper.getInstance().getImgDatabase(), null);
		dbIm.execSQL("CREATE TABLE IF NOT EXISTS imgindex (`key` INTEGER PRIMARY KEY, `id` TEXT, `ptrkey` INTEGER DEFAULT 0)");
		dbIm.execSQL("CREATE TABLE IF NOT EXISTS images (`key` INTEGER PRIMARY KEY, `url` TEXT, `dtupdate` REAL DEFAULT 0, `lastmodified` TEXT, `data` BLOB)");
		dbIm.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS imgurlidx ON images (url)");
		dbIm.execSQL("CREATE INDEX IF NOT EXISTS imgptridx ON imgindex (ptrkey)");
		dbIm.execSQL("CREATE INDEX IF NOT EXISTS imgididx ON imgindex (id)");
		return this;
	}

	public void close() {
		if (dbIm != null && dbIm.isOpen()) {
			dbIm.close();
		}
	}

	/**
	 * Writes the image row first, then an index row that points to the new row key. A failed image
	 * insert (negative key) returns false; a URL that already exists violates the unique index and
	 * fails that insert.
	 */
	public boolean saveImage(String id, String url, byte[] localBitmap) {
		if (dbIm == null || !dbIm.isOpen()) return false;
		ContentValues initialValues = new ContentValues();
		initialValues.put("url", url);
		initialValues.put("dtupdate",
				FormatUtils.UnixTimeToDateTime(Calendar.getInstance().getTimeInMillis()));
		initialValues.put("lastmodified", "");
		initialValues.put("data", localBitmap);
		long ptr;
		try {
			ptr = dbIm.insert("images", null, initialValues);
			if(ptr < 0) return false;
			initialValues = new ContentValues();
			initialValues.put("id", id);
			initialValues.put("ptrkey", ptr);
			dbIm.insert("imgindex", null, initialValues);
		} catch (Exception ex) { }
		return true;
	}
	
	public byte[] getImage(String imageLink) {
		if (dbIm == null || !dbIm.isOpen()) return null;
		if (imageLink.matches("http://img.geocaching.com/cache/.*")) {
			imageLink = imageLink.replaceAll("/cache.*/", "/cache%/");
		}
		Cursor cursor = null;
		byte[] result;
		int len = 0;
		cursor = dbIm.rawQuery("SELECT length(`data`) FROM `images` WHERE `url` LIKE ?", new String[] {
				imageLink
		});
		// No match leaves len at 0, so an empty array is returned.
		if (cursor.moveToFirst()) {
			len = cursor.getInt(0);
		}
		result = new byte[len];
		// SQLite substr is 1-based, so offset starts at 1 and is shifted back by one when copying.
		// The blob is read in 1 MiB slices so each query returns one slice. For example, 2,500,000
		// bytes take offsets 1, 1048577 and 2097153, and the last slice holds 402,848 bytes.
		int offset = 1;
		int blocksize = 1048576;
		// read the blob in blocks
		while (offset <= len) {
			cursor.close();
			cursor = dbIm.rawQuery("SELECT substr(`data`, " + offset + ", " + blocksize + ") FROM `images` WHERE `url` LIKE ?", new String[] {
					imageLink
			});
			if (cursor.moveToFirst()) {
				try {
					byte[] block = cursor.getBlob(0);
					for (int i = 0; i < block.length; i++) {
						result[offset+i-1] = block[i];
					}
				} catch (Exception e) {
					cursor.close();
					// A slice that cannot be read or copied yields a one-byte array instead of the
					// partial image.
					return new byte[1];
				}
				offset += blocksize;
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Joins the index rows for the id to their image rows and lists the URLs; the list is empty
	 * when the id has none.
	 */
	public List<String> getCacheImages(String id) {
		if (dbIm == null || !dbIm.isOpen()) return null;
		Cursor cursor = null;
		List<String> result = new ArrayList<>();
		String imageLink = null;
		cursor = dbIm.rawQuery("SELECT `url` FROM `images` JOIN `imgindex` WHERE `imgindex`.`ptrkey` = `images`.`key` AND `id` = ?", new String[] {
				id
		});
		if (cursor.moveToFirst()) {
			do {
				imageLink = cursor.getString(0);
				result.add(imageLink);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Deletes each image the id points to, then the id's index rows. It returns the number of
	 * image rows removed, which is 0 when the id has no index rows.
	 */
	public int removeCacheImages(String id) {
		if (dbIm == null || !dbIm.isOpen()) return 0;
		int result = 0;
		Cursor cursor = dbIm.query("imgindex",
				new String[] {"ptrkey"},
				"id = ?",
				new String[] { id }, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				result += dbIm.delete("images", "key = ?", new String[] {
						Long.toString(cursor.getLong(0))
				});
			} while (cursor.moveToNext());
			dbIm.delete("imgindex", "id = ?", new String[] {id});
		}
		cursor.close();
		return result;
	}

}
