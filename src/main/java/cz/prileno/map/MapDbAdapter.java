/*
 * Stores map tile images in an SQLite file keyed by x, y, zoom and an optional source string. open
 * must run first: it creates the parent folder and both tables if they are missing. getTile,
 * saveTile and removeTile each return null or do nothing while no database is open. Each of them
 * stores zoom as 17 minus the given z, so callers pass the ordinary zoom.
 */
package cz.prileno.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class MapDbAdapter {
  private SQLiteDatabase db;
  private File dbf;

  public MapDbAdapter open(File f) throws SQLException {
    if (!f.exists())
      f.getParentFile().mkdirs();

    // openOrCreateDatabase creates the file when it is absent. The info table is created but no
    // method in this class reads or writes it.
    db = SQLiteDatabase.openOrCreateDatabase(f, null);
    db.execSQL("PRAGMA encoding = \"UTF-8\"");
    db.execSQL("CREATE TABLE IF NOT EXISTS info(minzoom,maxzoom)");
    db.execSQL("CREATE TABLE IF NOT EXISTS tiles(x int, y int, z int, s int, image blob, PRIMARY KEY (x,y,z,s))");

    return this;
  }

  public void close() {
    if (db != null && db.isOpen())
      db.close();
  }

  public byte[] getTile(int x, int y, int z, String s) {
    byte[] tile = null;
    if (db == null || !db.isOpen())
      return null;
    Cursor kurzor;

    // With a null s, the query ignores the s column and takes the first matching row from any
    // source. For example, z 12 is looked up as z 5.
    if (s == null)
      kurzor =
          db.rawQuery("SELECT `image` FROM `tiles` WHERE `x` = ? AND `y` = ? AND `z` = ?",
              new String[] {Integer.toString(x), Integer.toString(y), Integer.toString(17 - z)});
    else
      kurzor =
          db.rawQuery(
              "SELECT `image` FROM `tiles` WHERE `x` = ? AND `y` = ? AND `z` = ? AND `s` = ?",
              new String[] {Integer.toString(x), Integer.toString(y), Integer.toString(17 - z), s});

    if (kurzor.moveToFirst())
      tile = kurzor.getBlob(0);
    kurzor.close();
    return tile;
  }

  public void saveTile(int x, int y, int z, String s, byte[] img) {
    if (db == null || !db.isOpen())
      return;
    ContentValues cv = new ContentValues();
    cv.put("x", x);
    cv.put("y", y);
    // Zoom 12 is stored as 5, matching the 17 - z that getTile and removeTile use.
    cv.put("z", 17 - z);
    if (s != null)
      cv.put("s", s);
    cv.put("image", img);

    // SQLiteDatabase.insert reports a primary-key conflict by returning -1, so an existing tile
    // with the same key is kept. Other exceptions are swallowed, and the tile then stays unsaved.
    try {
      db.beginTransaction();
      db.insert("tiles", null, cv);
      db.setTransactionSuccessful();
      db.endTransaction();
    } catch (Exception e) {
    }
  }

  public void removeTile(int x, int y, int z, String s) {
    if (db == null || !db.isOpen())
      return;
    if (s == null)
      db.delete("tiles", "`x` = ? AND `y` = ? AND `z` = ?",
          new String[] {Integer.toString(x), Integer.toString(y), Integer.toString(17 - z)});
    else
      db.delete("tiles", "`x` = ? AND `y` = ? AND `z` = ? AND `s` = ?",
          new String[] {Integer.toString(x), Integer.toString(y), Integer.toString(17 - z), s});
  }
}
