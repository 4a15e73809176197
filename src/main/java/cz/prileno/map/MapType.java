/*
 * Holds one map layer's settings and its per-language names, and writes them as a MapType element.
 * The settings are: the mode that MapSource.add sorts by, a file, a theme, a tile URL template
 * with subdomain letters, the zoom bounds and a Y-inversion flag. getName looks up the current
 * language first and falls back to the default entry.
 */
package cz.prileno.map;

import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.PreferenceHelper;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class MapType {
  private static final String DEFAULT_LANG = "DEF";
  private final Map<String, String> mName = new HashMap<String, String>();

  public String mMode = "basic";
  public String mFile = "";
  public String mTheme = "";
  public boolean mInvertY = false;
  /**
   * MapyCzMap.getTileURL replaces {s}, {x}, {y} and {z} in this template.
   */
  public String mUrl = "";
  /**
   * Each character is one subdomain; MapyCzMap.getTileURL takes them in turn, one per request.
   */
  public String mSubdomain = "";
  public int mDefaultZoom = 12;
  public int mMinZoom = 1;
  public int mMaxZoom = 13;
  public int mMaxAvailZoom = 0;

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

  public void setName(String lang, String name) {
    if (lang == null) {
      mName.put(DEFAULT_LANG, name);
    } else {
      mName.put(lang, name);
    }
  }

  public void writeMapConfig(PrintWriter p) {
    p.println("    <MapType mode=\"" + mMode + "\">");
    // The default name is written as the first name element, then one per other language in
    // HashMap order.
    p.println("    <name>" + mName.get(DEFAULT_LANG) + "</name>");
    for (String lang : mName.keySet()) {
      if (!lang.equals(DEFAULT_LANG)) {
        p.println("    <name language=\"" + lang + "\">" + mName.get(lang)
            + "</name>");
      }
    }
    // String fields go through FormatUtils.XMLEscape. The theme and invertY elements are written
    // only when set, and every other field is always written.
    p.println("      <file>" + FormatUtils.XMLEscape(mFile) + "</file>");
    if (mTheme.length() > 0)
      p.println("      <theme>" + FormatUtils.XMLEscape(mTheme) + "</theme>");
    p.println("      <url>" + FormatUtils.XMLEscape(mUrl) + "</url>");
    p.println("      <subdomain>" + FormatUtils.XMLEscape(mSubdomain)
        + "</subdomain>");
    p.println("      <defaultZoom>" + mDefaultZoom + "</defaultZoom>");
    p.println("      <minZoom>" + mMinZoom + "</minZoom>");
    p.println("      <maxAvailZoom>" + mMaxAvailZoom + "</maxAvailZoom>");
    p.println("      <maxZoom>" + mMaxZoom + "</maxZoom>");
    if (mInvertY)
      p.println("      <invertY>true</invertY>");
    p.println("    </MapType>");
  }
}
