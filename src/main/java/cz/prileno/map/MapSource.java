/*
 * Describes one map source: its type, storage, file, per-language names, and two ordered lists of
 * map types, basic and overlay. add sorts each MapType into a list by its mode. getMapType and
 * removeMapType reach both lists through a single index split at MapConfig.LAYER_OVERLAY.
 * writeMapConfig prints the source and all its types as a nested MapSource element.
 */
package cz.prileno.map;

import cz.prileno.utils.PreferenceHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapSource {
  private static final String DEFAULT_LANG = "DEF";
  private final Map<String, String> mName = new HashMap<String, String>();

  public String mType = "Google";
  public String mFile = "";
  public String mStorage = "database";
  public String mRqHeader = "";

  public List<MapType> mMapTypeBas = new ArrayList<MapType>();
  public List<MapType> mMapTypeOvr = new ArrayList<MapType>();

  /**
   * Indexes below LAYER_OVERLAY select basic types and higher ones select overlays;
   * LAYER_OVERLAY + 2 gives overlay 2. An out-of-range basic index falls back to the first basic
   * type, and an out-of-range overlay index gives null.
   */
  public MapType getMapType(int index) {
    if (index < MapConfig.LAYER_OVERLAY) {
      if (index < mMapTypeBas.size())
        return mMapTypeBas.get(index);
      // This fallback requires at least one basic type, since get(0) on an empty list throws.
      return mMapTypeBas.get(0);
    } else {
      index -= MapConfig.LAYER_OVERLAY;
      if (index < mMapTypeOvr.size())
        return mMapTypeOvr.get(index);
      return null;
    }
  }

  /**
   * Uses the same index split as getMapType, but an out-of-range index leaves both lists unchanged
   * instead of falling back.
   */
  public void removeMapType(int index) {
    if (index < MapConfig.LAYER_OVERLAY) {
      if (index < mMapTypeBas.size())
        mMapTypeBas.remove(index);
    } else {
      index -= MapConfig.LAYER_OVERLAY;
      if (index < mMapTypeOvr.size())
        mMapTypeOvr.remove(index);
    }
  }

  /**
   * The name for the current language is preferred, then the default entry; the result is null if
   * neither is set.
   */
  public String getName() {
    String name = mName.get(PreferenceHelper.getInstance().getLanguage());
    if (name == null)
      return mName.get(DEFAULT_LANG);
    else
      return name;
  }

  public void setName(String name) {
    setName(null, name);
  }

  /**
   * A null language is stored under the default key. Calling again with the same language replaces
   * the earlier name.
   */
  public void setName(String lang, String name) {
    if (lang == null) {
      mName.put(DEFAULT_LANG, name);
    } else {
      mName.put(lang, name);
    }
  }

  /**
   * A mode other than "basic" or "overlay" puts the type in neither list.
   */
  public void add(MapType mt) {
    if (mt.mMode.equals("basic"))
      mMapTypeBas.add(mt);
    if (mt.mMode.equals("overlay"))
      mMapTypeOvr.add(mt);
  }

  public void writeMapConfig(PrintWriter p) {
    p.println("  <MapSource>");
    p.println("    <type>" + mType + "</type>");
    // The default name is written first, then one name element for each other language in HashMap
    // iteration order, which is not fixed.
    p.println("    <name>" + mName.get(DEFAULT_LANG) + "</name>");
    for (String lang : mName.keySet()) {
      if (!lang.equals(DEFAULT_LANG)) {
        p.println("    <name language=\"" + lang + "\">" + mName.get(lang)
            + "</name>");
      }
    }
    p.println("    <storage>" + mStorage + "</storage>");
    // The file element is left out when mFile is empty; mRqHeader is not written by this method.
    if (mFile.length() > 0)
      p.println("    <file>" + mFile + "</file>");
    // All basic types are written before any overlay, each through MapType.writeMapConfig.
    for (MapType mt : mMapTypeBas)
      mt.writeMapConfig(p);
    for (MapType mt : mMapTypeOvr)
      mt.writeMapConfig(p);

    p.println("  </MapSource>");
  }
}
