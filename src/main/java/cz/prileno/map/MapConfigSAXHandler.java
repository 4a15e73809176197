package cz.prileno.map;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * MapConfigSAXHandler - handler for map-config.xml parser
 * 
 */
public class MapConfigSAXHandler extends DefaultHandler
{
   private List<MapSource>   mapConfig;
   int mapTypeBasIndex      = 0;
   int mapTypeOvrIndex      = 0;
   private boolean containsMapsForge = false;

   /**
    * State flags let nested elements know their parent: MapType is only recognised inside
    * MapSource, MapSource only inside prileNo or PocketDrake.
    */
   private boolean         inPrileNo    = false;  // Are we inside PocketDrake or prileNo tag?
   private boolean         inMapSource = false;  // Are we inside MapSource tag?
   private boolean         inMapType   = false;  // Are we inside MapType tag?
   private String          tag         = null;   // The current elements
   private String          tag_lang;   // The language of name element
   private StringBuilder   text        = new StringBuilder(); // Text of the current element
   private MapSource       mapSource   = null;
   private MapType         mapType     = null;


   /**
    * startDocument.
    *
    * @throws SAXException
    *            the sAX exception
    */
   @Override
   public void startDocument() throws SAXException
   {
      mapConfig = new ArrayList<MapSource>();     // Initialize map source list
   }

   /**
    * endDocument.
    *
    * @throws SAXException
    *            the sAX exception
    */
   @Override
   public void endDocument() throws SAXException
   {
   }

   /**
    * startElement.
    *
    * @param namespaceURI
    *           the namespace uri
    * @param localName
    *           the local name
    * @param qname
    *           the qname
    * @param attr
    *           the attr
    * @throws SAXException
    *            the sAX exception
    */
   @Override
   public void startElement(String namespaceURI, String localName, String qname, Attributes attr) throws SAXException
   {
      // Elements are matched by local name, so the parser must report local names; tag drives
      // characters() and is cleared at each end tag so text between elements is not assigned.
      tag = localName;   // Remember the element
      text.setLength(0);
      if(tag.equals("PocketDrake") || tag.equals("prileNo"))
         inPrileNo = true;
      else if(inPrileNo && tag.equals("MapSource"))
      {
         mapSource = new MapSource();
         mapTypeBasIndex = 0;
         mapTypeOvrIndex = 0;
         inMapSource = true;
      }
      else if(inMapSource && tag.equals("MapType"))
      {
         mapType = new MapType();
         mapType.mMode = attr.getValue("mode");
         inMapType = true;
      }
      else if(tag.equals("name"))
         tag_lang = attr.getValue("language");
   }

   /**
    * endElement.
    *
    * @param namespaceURI
    *           the namespace uri
    * @param localName
    *           the local name
    * @param qName
    *           the q name
    * @throws SAXException
    *            the sAX exception
    */
   @Override
   public void endElement(String namespaceURI, String localName, String qName) throws SAXException
   {
      if(text.length() > 0)
         setValue(text.toString().trim());
      text.setLength(0);
      if(localName.equals("PocketDrake") || localName.equals("prileNo"))
         inPrileNo = false;
      else if(inPrileNo && localName.equals("MapSource"))
      {
         // Sources whose type is neither GOOGLE nor MAPSFORGE are parsed but dropped. A MapSource
         // without a type element has a null mType here and throws.
         if(mapSource.mType.equals(MapConfig.GOOGLE) || mapSource.mType.equals(MapConfig.MAPSFORGE))
            mapConfig.add(mapSource);
         if(mapSource.mType.equals(MapConfig.MAPSFORGE))
            containsMapsForge = true;
         inMapSource = false;
      }
      else if(inMapSource && localName.equals("MapType"))
      {
         mapSource.add(mapType);
         inMapType = false;
      }
      tag = "";
   }

   /**
    * characters.
    *
    * @param ch
    *           the ch
    * @param start
    *           the start
    * @param length
    *           the length
    * @throws SAXException
    *            the sAX exception
    */
   @Override
   public void characters(char ch[], int start, int length) throws SAXException
   {
      // characters() can be called several times for one element; the chunks are collected and
      // the whole trimmed text is assigned when the element ends.
      text.append(ch, start, length);
   }

   private void setValue(String value) throws SAXException
   {
      try
      {
         if(tag.equals("name"))
         {
            if(inMapType)
               mapType.setName(tag_lang, value);
            else
               mapSource.setName(tag_lang, value);
         }

         if(tag.equals("type"))
            mapSource.mType = value;

         if(tag.equals("storage"))
            mapSource.mStorage = value;

         if(tag.equals("requestHeader"))
            mapSource.mRqHeader = value;

         if(tag.equals("file"))
         {
            if(inMapType)
               mapType.mFile = value.replaceAll("\\\\", "/"); // unify file delimiters (\ or /) to use only /
            else
               mapSource.mFile = value;
         }

         if(tag.equals("theme"))
         {
            if(inMapType)
               mapType.mTheme = value.replaceAll("\\\\", "/"); // unify file delimiters (\ or /) to use only /
         }

         // Appended; it relies on mUrl starting as
         // an empty string rather than null.
         if(tag.equals("url"))
            mapType.mUrl += value;

         if(tag.equals("subdomain"))
            mapType.mSubdomain = value;

         if(tag.equals("defaultZoom"))
         {
            try
            {
               mapType.mDefaultZoom = Integer.parseInt(value);
            }
            catch(java.lang.NumberFormatException nfe)
            { // value is not well formatted
               mapType.mDefaultZoom = 0;
            }
         }
         if(tag.equals("invertY"))
            mapType.mInvertY = value.equalsIgnoreCase("true");

         if(tag.equals("minZoom"))
         {
            try
            {
               mapType.mMinZoom = Integer.parseInt(value);
            }
            catch(java.lang.NumberFormatException nfe)
            { // value is not well formatted
               mapType.mDefaultZoom = 0;
            }
         }

         if(tag.equals("maxZoom"))
         {
            try
            {
               mapType.mMaxZoom = Integer.parseInt(value);
            }
            catch(java.lang.NumberFormatException nfe)
            { // value is not well formatted
               mapType.mDefaultZoom = 0;
            }
            // maxAvailZoom defaults to maxZoom only if it was not yet set, so it must appear after
            // maxZoom to override it.
            if(mapType.mMaxAvailZoom == 0)
               mapType.mMaxAvailZoom = mapType.mMaxZoom;
         }

         if(tag.equals("maxAvailZoom"))
         {
            try
            {
               mapType.mMaxAvailZoom = Integer.parseInt(value);
            }
            catch(java.lang.NumberFormatException nfe)
            { // value is not well formatted
               mapType.mMaxAvailZoom = mapType.mMaxZoom;
            }
         }
      }
      catch(Exception e)
      {
         throw new SAXException("Unexpected element");
      }
   }

   /**
    * Gets the data.
    *
    * @return the data
    */
   public List<MapSource> getData()
   {
      return mapConfig;
   }

   public boolean containsMapsForge()
   {
      return containsMapsForge;
   }
}
