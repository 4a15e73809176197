/*
 * Loads the list of map sources from map-config.xml in the data folder and tracks which source,
 * base map type, overlays, center and zoom are selected. If the file is missing it is first copied
 * from the APK assets, then parsed with MapConfigSAXHandler. If parsing fails, setDefaultConfig
 * backs the file up, copies the bundled one again and parses one more time. getInstance and
 * getTmpInstance keep two separate lazily built instances and re-apply the stored preferences on
 * every call, pulling indices back into range. Most getters index mapSource by currentMapSource
 * and currentMapType, so they need a loaded list and in-range indices. A selection can be written
 * as a "source-type-overlays" string such as "1-0-x.x.." and parsed back.
 */
package cz.prileno.map;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cz.prileno.R;
import cz.prileno.data.GeoPoint;
import cz.prileno.utils.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** MapConfig */
public class MapConfig
{
   /**
    * Layer ids 11 to 15 (LAYER_OVERLAY to LAYER_OVERLAY+4) map to overlay slots 0 to 4 in
    * getCurrentMapOverlay and setCurrentMapOverlay, while getType reads LAYER_BASIC as "the
    * current base type".
    */
   public final static int LAYER_BASIC           = 0;
   public final static int LAYER_OVERLAY         = LAYER_BASIC+11;
   /**
    * Number of overlay slots, which is both the length of currentMapOverlay and the length of the
    * overlay part of a selection string.
    */
   public final static int MAX_OVERLAY           = 5;

   /**
    * The handler keeps only map sources whose type equals one of these two strings.
    */
   public final static String GOOGLE      = "Google";
   public final static String MAPSFORGE   = "MapsForge";

   /**
    * Two independent instances: the tmp one can be changed without touching the main one, and
    * deleteInstance or deleteTmpInstance make the next get call rebuild from the file.
    */
   private static MapConfig instance     = null;
   private static MapConfig tmpInstance  = null;

   /**
    * Stays null until a parse succeeds; isValid only checks this.
    */
   public List<MapSource>  mapSource;
   private int currentMapSource  = 0;
   private int currentMapType    = 0;
   private boolean[]          currentMapOverlay;
   /**
    * Is 1 normally and becomes 2 once setDefaultConfig has reparsed; this both caps the retry at
    * one and drives isFixed.
    */
   private int pass           = 1;
   /**
    * Set only on a parse failure and not cleared by the later successful reparse.
    */
   private String errorMessage   = null;
   private double             mCenterLat;
   private double             mCenterLon;
   /**
    * Starts at 0; mapZoomIn and mapZoomOut keep it within the current type's min and max zoom.
    */
   private int                zoom;


   /** MapConfig */
   public MapConfig()
   {
      // Allocated before the storage check so overlay lookups have an array even when nothing gets
      // loaded.
      currentMapOverlay = new boolean[MAX_OVERLAY];
      // are we able to save something?
      if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      {
         // If storage is not mounted or no data folder is set, mapSource stays null and isValid
         // returns false.
         String dataFolder = PreferenceHelper.getInstance().getDataFolder();
         if(dataFolder != null)
         {
            File mapConfig = new File(dataFolder + "/map-config.xml");
            if(! mapConfig.exists())
            {
               // Creates the folder first so copyFromAssets can open the target file for writing.
               mapConfig.getParentFile().mkdirs();
               copyFromAssets();
            }
            // May end up in setDefaultConfig, which re-enters this method once with the bundled
            // file.
            readMapConfig(mapConfig);
         }
      }
   }

   /**
    * getInstance.
    *
    * @return the instance
    */
   public static MapConfig getInstance()
   {
      if(instance == null)
      {
         instance = new MapConfig();
      }
      // Preferences are re-read on every call, so values saved through PreferenceHelper reach the
      // shared instance without rebuilding it.
      instance.readPreferences();
      return(instance);
   }

   public static MapConfig getTmpInstance()
   {
      if(tmpInstance == null)
      {
         tmpInstance = new MapConfig();
      }
      tmpInstance.readPreferences();
      return(tmpInstance);
   }

   /**
    * readPreferences.
    */
   public void readPreferences()
   {
      // The source index is assigned even when nothing is loaded; it is only range-checked when
      // mapSource exists.
      currentMapSource = PreferenceHelper.getInstance().getMapSource();
      if(! isValid())
         return;
      // An out-of-range index falls back to 0, e.g. a stored 4 with three sources gives 0.
      if(currentMapSource >= mapSource.size())
         currentMapSource = 0;
      currentMapType = PreferenceHelper.getInstance().getMapType();
      // The type is checked against the base types of the source chosen just above.
      if(currentMapType >= mapSource.get(currentMapSource).mMapTypeBas.size())
         currentMapType = 0;
      // Replaces the array with the stored flags, then clears any flag past the source's overlay
      // count; with two overlays, a stored "xxx.." keeps slots 0 and 1 and clears slot 2.
      currentMapOverlay = PreferenceHelper.getInstance().getMapOverlay();
      for(int i = 0; i < MAX_OVERLAY; i++)
         if(currentMapOverlay[i] && (i >= mapSource.get(currentMapSource).mMapTypeOvr.size()))
            currentMapOverlay[i] = false;
   }

   /**
    * setPreferences.
    *
    * @param mapDescription
    *           the map description
    */
   public void setPreferences(String mapDescription)
   {
      // Expects "source-type-overlays", e.g. "1-2-x..x." gives source 1, type 2 and overlays 0 and
      // 3. Any other number of dash-separated parts does nothing, and a non-numeric index throws
      // NumberFormatException.
      String[] words = mapDescription.split("-");
      if(words.length != 3)
         return;
      int mapSrc = Integer.parseInt(words[0]);
      PreferenceHelper.getInstance().setMapSource(mapSrc);
      int mapType = Integer.parseInt(words[1]);
      PreferenceHelper.getInstance().setMapType(mapType);
      // Only 'x' turns a slot on; a short overlay string leaves the remaining slots false.
      boolean[] mapOverlay = new boolean[MAX_OVERLAY];
      for(int i = 0; i < MAX_OVERLAY; i++)
         mapOverlay[i] = (i < words[2].length()) && (words[2].charAt(i) == 'x');
      PreferenceHelper.getInstance().setMapOverlay(mapOverlay);
      // getInstance re-reads the values just stored into the shared instance, and the last point
      // is taken from that instance's center rather than from this one.
      PreferenceHelper.getInstance().setLastPoint(getInstance().getCenter());
   }

   /**
    * readMapConfig.
    *
    * @param fileName
    *           the file name
    */
   public void readMapConfig(File fileName)
   {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // The handler matches local names, which a parser reports only with namespaces on.
      spf.setNamespaceAware(true);
      try
      {
         SAXParser sp = spf.newSAXParser();
         XMLReader xr = sp.getXMLReader();
         MapConfigSAXHandler handler = new MapConfigSAXHandler();
         xr.setContentHandler(handler);
         xr.parse(new InputSource(new FileInputStream(fileName)));
         // Holds only Google and MapsForge sources, in file order.
         mapSource = handler.getData();
         // create .nomedia
         File noMedia = new File(PreferenceHelper.getInstance().getDataFolder() + File.separator + "maps" + File.separator + ".nomedia");
         noMedia.getParentFile().mkdirs();
         noMedia.createNewFile();

         // if there is no MapsForge create it
         if(! handler.containsMapsForge())
         {
            // Builds a MapsForge source with a single basic type for zooms 1 to 19, using the map
            // file and theme from preferences. It is appended last, so the indices of the sources
            // from the file do not change.
            MapSource msrc = new MapSource();
            msrc.mType = MapConfig.MAPSFORGE;
            msrc.setName("MapsForge Vector maps");
            MapType mtype = new MapType();
            mtype.mMode = "basic";
            mtype.setName("Map");
            mtype.mMinZoom = 1;
            mtype.mMaxZoom = 19;
            mtype.mMaxAvailZoom = 19;
            mtype.mFile = PreferenceHelper.getInstance().getMapFile();
            mtype.mTheme = PreferenceHelper.getInstance().getMapTheme();
            msrc.add(mtype);
            mapSource.add(msrc);
         }
      }
      catch(ParserConfigurationException pce)
      {
         // All three failures record a message, log and fall back to setDefaultConfig, which may
         // call this method one more time.
         errorMessage = "Parse error: " + pce;
         Log.e("SAX XML", "sax parse error", pce);
         setDefaultConfig();
      }
      catch(org.xml.sax.SAXException se)
      {
         errorMessage = "Error: " + se;
         Log.e("SAX XML", "sax error", se);
         setDefaultConfig();
      }
      catch(java.io.IOException ioe)
      {
         errorMessage = "Parse IO error: " + ioe;
         Log.e("SAX XML", "sax parse io error", ioe);
         setDefaultConfig();
      }
   }

   /** write map-config.xml */
   public void writeMapConfig()
   {
      try
      {
         // Overwrites the file (append false) in UTF-8 and wraps each source's own XML in a
         // prileNo root, which the handler accepts as a root element.
         PrintWriter out = new PrintWriter(
                 new OutputStreamWriter(
                         new FileOutputStream( PreferenceHelper.getInstance().getDataFolder() + "/map-config.xml", false),
                         StandardCharsets.UTF_8));
         out.println("<prileNo>");
         for(MapSource mapsrc : mapSource)
         {
            mapsrc.writeMapConfig(out);
         }
         out.println("</prileNo>");
         out.close();
         // Only FileNotFoundException is caught, so the toast appears whenever the file could be
         // opened for writing.
         Toast.makeText(PreferenceHelper.getInstance().getContext(), R.string.pref_map_saved, Toast.LENGTH_LONG).show();
      }
      catch(FileNotFoundException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Builds the same XML as writeMapConfig but returns it as a string instead of writing a file.
    */
   public String getMapConfig()
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter out = new PrintWriter(new OutputStreamWriter(baos));
      out.println("<prileNo>");
      for(MapSource mapsrc : mapSource)
      {
         mapsrc.writeMapConfig(out);
      }
      out.println("</prileNo>");
      // Closing flushes the writer into baos before the bytes are decoded below.
      out.close();

      try
      {
         return baos.toString("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         // UTF-8 is a charset every Java platform must support, so this branch is not reached in
         // practice.
         return e.toString();
      }
   }


   /** setDefaultConfig */
   public void setDefaultConfig()
   {
      File mapConfig = new File( PreferenceHelper.getInstance().getDataFolder() + "/map-config.xml");

      // if map-config is broken, rename to map-config.xml.bak and create it from APK again
      if(mapConfig.exists())
         mapConfig.renameTo(new File( PreferenceHelper.getInstance().getDataFolder() + "/map-config.xml.bak"));
      // Writes the bundled copy to the same path that mapConfig names, so the reparse below reads
      // the fresh file.
      copyFromAssets();

      // read second time
      if (pass == 1)  // to avoid infinite loop
      {
         // pass is raised before the reparse, so if the bundled file also fails, the nested
         // setDefaultConfig skips this block and the recursion stops after one retry.
         pass++;
         readMapConfig(mapConfig);
      }
   }

   /**
    * getMapEngine.
    *
    * @return the map engine
    */
   public GenericMap getMapEngine()
   {
      // Both accepted types produce a GoogleMap; any other type would leave mapEngine null.
      String mType = mapSource.get(currentMapSource).mType;
      GenericMap mapEngine = null;
      if(mType.equals(GOOGLE) || mType.equals(MAPSFORGE))
         mapEngine = new GoogleMap();
      if(mapEngine != null)
         mapEngine.setMapZoom(mapSource.get(currentMapSource).getMapType(currentMapType).mDefaultZoom);
      return(mapEngine);
   }

   /**
    * getMapSrcEntries.
    *
    * @return the map src entries
    */
   public String[] getMapSrcEntries()
   {
      // Returns null rather than an empty array when nothing is loaded, so callers must check for
      // it.
      if(! isValid())
      {
         return(null);
      }
      String entries[] = new String[mapSource.size()];
      int i = 0;
      for(MapSource mapSrc : mapSource)
      {
         // Names are in list order, so entry i matches value i from getMapSrcEntryValues.
         entries[i++] = mapSrc.getName();
      }
      return(entries);
   }

   /**
    * getMapSrcEntryValues.
    *
    * @return the map src entry values
    */
   public String[] getMapSrcEntryValues()
   {
      if(! isValid())
      {
         return(null);
      }
      String entryValues[] = new String[mapSource.size()];
      for(int i = 0; i < mapSource.size(); i++)
         entryValues[i] = Integer.toString(i);
      return(entryValues);
   }

   /**
    * getMapTypeEntries.
    *
    * @return the map type entries
    */
   public String[] getMapTypeEntries()
   {
      if(! isValid())
      {
         return(null);
      }
      String entries[] = new String[mapSource.get(currentMapSource).mMapTypeBas.size()];
      int i = 0;
      for(MapType mapType : mapSource.get(currentMapSource).mMapTypeBas)
      {
         // A type with a null or empty URL is labelled " (offline)", the same test that isOffline
         // uses.
         if(mapType.mUrl == null || mapType.mUrl.length() == 0)
            entries[i++] = mapType.getName() + " (offline)";
         else
            entries[i++] = mapType.getName();
      }
      return(entries);
   }

   public String[] getMapTypeEntriesAll()
   {
      if(! isValid())
         return(null);
      // Base types come first and overlays after them, so overlay j sits at index (base count +
      // j).
      String entries[] = new String[mapSource.get(currentMapSource).mMapTypeBas.size() + mapSource.get(currentMapSource).mMapTypeOvr.size()];
      int i = 0;
      for(MapType mapType : mapSource.get(currentMapSource).mMapTypeBas)
      {
         if(mapType.mUrl == null || mapType.mUrl.length() == 0)
            entries[i++] = mapType.getName() + " (offline)";
         else
            entries[i++] = mapType.getName();
      }
      for(MapType mapType : mapSource.get(currentMapSource).mMapTypeOvr)
      {
         if(mapType.mUrl == null || mapType.mUrl.length() == 0)
            entries[i++] = mapType.getName() + " (offline)";
         else
            entries[i++] = mapType.getName();
      }
      return(entries);
   }

   /**
    * getMapTypeEntryValues.
    *
    * @return the map type entry values
    */
   public String[] getMapTypeEntryValues()
   {
      if(! isValid())
      {
         return(null);
      }
      // Covers only base types; overlays get no entry values here.
      String entryValues[] = new String[mapSource.get(currentMapSource).mMapTypeBas.size()];
      for(int i = 0; i < mapSource.get(currentMapSource).mMapTypeBas.size(); i++)
         entryValues[i] = Integer.toString(i);
      return(entryValues);
   }

   /**
    * getMapDescription.
    *
    * @return the map description from current setting
    */
   public String getMapDescription(boolean indeces)
   {
      // With indices, e.g. source 1, type 0 and overlays 0 and 2 give "1-0-x.x..", which
      // setPreferences and getMapDescription(String) parse back.
      StringBuilder description = new StringBuilder();
      if(indeces)
      {
         description.append(getCurrentMapSrc()).append("-").append(getCurrentMapType()).append("-");
         for(int i = 0; i < MAX_OVERLAY; i++)
            if(isMapOverlayChecked(i))
               description.append("x");
            else
               description.append(".");
      }
      else
      {
         // The readable form is "Source-Type-Overlay1; Overlay2"; it ends with "-" when no overlay
         // is checked.
         description.append(getCurrentMapSrcName()).append("-").append(mapSource.get(currentMapSource).getMapType(currentMapType).getName()).append("-");
         boolean addSeparator = false;
         for(int i = 0; i < MAX_OVERLAY; i++)
         {
            if(isMapOverlayChecked(i))
            {
               if(addSeparator)
                  description.append("; ");
               addSeparator = true;
               description.append(getMapOverlayName(i));
            }
         }
      }
      return(description.toString());
   }

   /**
    * getMapDescription.
    *
    * @param mapDescription
    *           A description of the map if only indexes are stored.
    * @return The map description.
    */
   public String getMapDescription(String mapDescription)
   {
      StringBuilder description = new StringBuilder();

      String[] words = mapDescription.split("-");
      if(words.length != 3)
         return(null);
      int mapSrc = Integer.parseInt(words[0]);
      int mapType = Integer.parseInt(words[1]);

      // Only the source index is range-checked here; the type index goes straight to getMapType.
      if(mapSrc >= mapSource.size())
         return(null);

      description.append(mapSource.get(mapSrc).getName()).append("-").append(mapSource.get(mapSrc).getMapType(mapType).getName()).append("-");
      boolean addComma = false;
      for(int i = 0; i < MAX_OVERLAY; i++)
      {
         if((i < words[2].length()) && (words[2].charAt(i) == 'x'))
         {
            if(addComma)
               description.append("; ");
            addComma = true;
            // Looks up names in the source given by the string rather than the current one; a slot
            // past that source's overlay list adds "".
            description.append(getMapOverlayName(mapSrc, i));
         }
      }

      return(description.toString());
   }

   public void removeCurrentMapType()
   {
      getCurrentMapSrcData().removeMapType(currentMapType);
   }

   public MapSource getCurrentMapSrcData()
   {
      return mapSource.get(currentMapSource);
   }

   public void removeCurrentMapSrc()
   {
      // Removing a source shifts later sources down by one index; currentMapSource keeps its
      // value.
      mapSource.remove(currentMapSource);
   }

   /**
    * getCurrentMapSrcType.
    *
    * @return the current map source type
    */
   public String getCurrentMapSrcType()
   {
      return(mapSource.get(currentMapSource).mType);
   }

   /**
    * getCurrentMapSrcName.
    *
    * @return the current map source name
    */
   public String getCurrentMapSrcName()
   {
      return(mapSource.get(currentMapSource).getName());
   }

   /**
    * isMapOverlay.
    *
    * @param n
    *           the n
    * @return true, if is map overlay
    */
   public boolean isMapOverlay(int n)
   {
      if(! isValid())
         return(false);
      // True when slot n exists among the current source's overlays.
      return(n < mapSource.get(currentMapSource).mMapTypeOvr.size());
   }

   /**
    * The mapType parameter is used here as an index into overlay list mapSrc.
    */
   public String getMapOverlayName(int mapSrc, int mapType)
   {
      if(! isValid())
         return(null);
      if(mapType < mapSource.get(mapSrc).mMapTypeOvr.size())
         return(mapSource.get(mapSrc).mMapTypeOvr.get(mapType).getName());
      return("");
   }

   /**
    * getMapOverlayName.
    *
    * @param n
    *           the n
    * @return the map overlay name
    */
   public String getMapOverlayName(int n)
   {
      if(! isValid())
      {
         return(null);
      }
      if(n < mapSource.get(currentMapSource).mMapTypeOvr.size())
      {
         return(mapSource.get(currentMapSource).mMapTypeOvr.get(n).getName());
      }
      return("");
   }

   /**
    * isMapOverlayChecked.
    *
    * @param n
    *           the n
    * @return true, if is map overlay checked
    */
   public boolean isMapOverlayChecked(int n)
   {
      // Unlike its neighbours this has no isValid check, so it needs a loaded list.
      if(n < mapSource.get(currentMapSource).mMapTypeOvr.size())
         return(currentMapOverlay[n]);
      return(false);
   }

   public String getMapFile()
   {
      // -1 selects the current base type instead of an overlay.
      return getMapFile(-1);
   }

   /**
    * getMapFile.
    *
    * @return the current map file
    */
   public String getMapFile(int mOverlay)
   {
      MapSource mSource = mapSource.get(currentMapSource);
      String file;
      // Any other source type yields "", which below becomes a path to ".sqlitedb" in the maps
      // folder.
      if(mSource.mType.equals(GOOGLE) || mSource.mType.equals(MAPSFORGE))
      {
         if(mOverlay == -1)
            file = mSource.mMapTypeBas.get(currentMapType).mFile;
         else
            file = mSource.mMapTypeOvr.get(mOverlay).mFile;
      }
      else
         file = "";

      // Absolute paths are returned unchanged; a relative "osm" becomes dataFolder +
      // "/maps/osm.sqlitedb".
      if(file.startsWith("/"))
         return file;
      else
         return PreferenceHelper.getInstance().getDataFolder() + "/maps/" + file + ".sqlitedb";
   }

   /**
    * getMapTheme.
    * @return theme of the map
    */
   public String getMapTheme()
   {
      MapSource mSource = mapSource.get(currentMapSource);
      // Only MapsForge types carry a theme; every other source gives "".
      if(mSource.mType.equals(MAPSFORGE))
         return mSource.mMapTypeBas.get(currentMapType).mTheme;
      else
         return "";
   }

   /**
    * mapZoomIn.
    */
   public void mapZoomIn()
   {
      // Raises zoom by one only while it is below the type's max zoom; mapZoomOut mirrors this
      // against the min zoom.
      if(zoom < mapSource.get(currentMapSource).getMapType(currentMapType).mMaxZoom)
         zoom++;
   }

   /**
    * mapZoomOut.
    */
   public void mapZoomOut()
   {
      if(zoom > mapSource.get(currentMapSource).getMapType(currentMapType).mMinZoom)
         zoom--;
   }

   /**
    * isDatabase.
    *
    * @return true, if is database
    */
   public boolean isDatabase()
   {
      // Compares the storage text taken from the <storage> element of the source.
      return(mapSource.get(currentMapSource).mStorage.equals("database"));
   }

   /**
    * isFilesystem.
    *
    * @return true, if is filesystem
    */
   public boolean isFilesystem()
   {
      return(mapSource.get(currentMapSource).mStorage.equals("filesystem"));
   }

   public boolean isOffline()
   {
      // A type counts as offline when its URL is null or empty.
      String url = mapSource.get(currentMapSource).getMapType(currentMapType).mUrl;
      if((url == null) || (url.length() == 0))
         return(true);
      return(false);
   }

   public String getMapTypeFile(int mapType)
   {
      return mapSource.get(currentMapSource).getMapType(mapType).mFile;
   }

   public int getDefaultZoom()
   {
      return(mapSource.get(currentMapSource).getMapType(currentMapType).mDefaultZoom);
   }

   public int getDefaultZoom(int mapTypeNumber)
   {
      return(mapSource.get(currentMapSource).getMapType(mapTypeNumber).mDefaultZoom);
   }

   /**
    * getMaxAvailZoom.
    *
    * @return the max avail zoom
    */
   public int getMaxAvailZoom(int mapTypeNumber)
   {
      return(mapSource.get(currentMapSource).getMapType(mapTypeNumber).mMaxAvailZoom);
   }

   /**
    * getMaxZoom.
    *
    * @return the max zoom
    */
   public int getMaxZoom()
   {
      return(mapSource.get(currentMapSource).getMapType(getCurrentMapType()).mMaxZoom);
   }

   public int getMaxZoom(int mapTypeNumber)
   {
      return(mapSource.get(currentMapSource).getMapType(mapTypeNumber).mMaxZoom);
   }

   /**
    * getMinZoom.
    *
    * @return the min zoom
    */
   public int getMinZoom()
   {
      return(mapSource.get(currentMapSource).getMapType(getCurrentMapType()).mMinZoom);
   }

   public int getMinZoom(int mapTypeNumber)
   {
      return(mapSource.get(currentMapSource).getMapType(mapTypeNumber).mMinZoom);
   }

   /**
    * getInvertY.
    *
    * @return true, if the Y axis of the map type is inverted
    */
   public boolean getInvertY(int mapTypeNumber)
   {
      return(mapSource.get(currentMapSource).getMapType(mapTypeNumber).mInvertY);
   }

   /**
    * getCenter.
    *
    * @return center of map
    */
   public GeoPoint getCenter()
   {
      // Returns a new GeoPoint on each call; the center is 0,0 until the setters run.
      GeoPoint gpCenter = new GeoPoint();
      gpCenter.setLat(mCenterLat);
      gpCenter.setLon(mCenterLon);
      return(gpCenter);
   }

   public MapType getType(int aType)
   {
      // 0 means the current base type, so type index 0 is only reached through it; any other value
      // is passed unchanged to getMapType.
      if(aType == LAYER_BASIC)
         aType = currentMapType;
      return mapSource.get(currentMapSource).getMapType(aType);
   }

   /**
    * isFixed.
    *
    * @return true, if is fixed
    */
   public boolean isFixed()
   {
      // True once the bundled config has replaced a broken file and been reparsed.
      return(pass > 1);
   }

   /**
    * isValid.
    *
    * @return true, if is valid
    */
   public boolean isValid()
   {
      // Only checks that the list exists; an empty list still counts as valid.
      if(mapSource == null)
         return(false);
      else
         return(true);
   }

   private void copyFromAssets()
   {
      // Any failure is only logged, so the file may still be missing and the following parse then
      // takes the IOException path.
      AssetManager assetManager = PreferenceHelper.getInstance().getContext().getAssets();
      InputStream  in;
      OutputStream out;
      try
      {
         in  = assetManager.open("map-config.xml");
         out = new FileOutputStream( PreferenceHelper.getInstance().getDataFolder() + "/map-config.xml");
         copyFile(in, out);
         in.close();
         out.flush();
         out.close();
      }
      catch(Exception e)
      {
         Log.e("tag", e.getMessage());
      }
   }

   private void copyFile(InputStream in, OutputStream out) throws IOException
   {
      // Copies in 1 KB chunks until read returns -1; the caller closes both streams.
      byte[] buffer = new byte[1024];
      int read;
      while((read = in.read(buffer)) != -1)
         out.write(buffer, 0, read);
   }

   public boolean getCurrentMapOverlay(int aType)
   {
      // Ids 11 to 15 map to slots 0 to 4, e.g. 13 reads slot 2; any other id returns false, and
      // the setter below ignores it.
      if(aType >= LAYER_OVERLAY && aType <= LAYER_OVERLAY+4)
         return currentMapOverlay[aType-LAYER_OVERLAY];
      else
         return false;
   }

   public void setCurrentMapOverlay(int aType, boolean active)
   {
      if(aType >= LAYER_OVERLAY && aType <= LAYER_OVERLAY+4)
         currentMapOverlay[aType-LAYER_OVERLAY] = active;
   }

   public int getCurrentMapSrc()
   {
      return currentMapSource;
   }

   public void setCurrentMapSrc(int currentMapSrc)
   {
      // Stored as given; the next readPreferences overwrites it from PreferenceHelper.
      currentMapSource = currentMapSrc;
   }

   public int getCurrentMapType()
   {
      return currentMapType;
   }

   public void setCurrentMapType(int currentMapType)
   {
      this.currentMapType = currentMapType;
   }

   public String changeLayer()
   {
      // Steps through the base types and wraps around, e.g. with three types 2 becomes 0. The new
      // index is saved to preferences and its name is returned.
      currentMapType++;
      if(currentMapType >= mapSource.get(currentMapSource).mMapTypeBas.size())
      {
         currentMapType = 0;
      }
      PreferenceHelper.getInstance().setMapType(currentMapType);
      return mapSource.get(currentMapSource).mMapTypeBas.get(currentMapType).getName();
   }

   public static void deleteInstance()
   {
      // The next getInstance builds a new instance and reads the XML again.
      instance = null;
   }

   public static void deleteTmpInstance()
   {
      tmpInstance = null;
   }

   public double getCenterLat()
   {
      return mCenterLat;
   }

   public void setCenterLat(double centerLat)
   {
      mCenterLat = centerLat;
   }

   public double getCenterLon()
   {
      return mCenterLon;
   }

   public void setCenterLon(double centerLon)
   {
      mCenterLon = centerLon;
   }

   public int getZoom()
   {
      return zoom;
   }

   public void setZoom(int zoom)
   {
      this.zoom = zoom;
   }

   public String getErrorMessage()
   {
      // Message from the last failed parse, or null if none has failed.
      return errorMessage;
   }
}
