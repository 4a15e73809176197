/*
 * Parses a GPX file with SAX, turning each wpt element into a fresh GeoCache and Waypoint pair and
 * reporting progress through onGpxProgressListener. In count mode the listener only gets
 * INC_COUNTER at each wpt end, and text is ignored. Otherwise each child element fills a field
 * from its collected text when it ends, and the end of a wpt sends SAVE_CACHE or SAVE_WPT. The
 * next wpt start replaces the pair, so a listener must read getGeoCache and getWaypoint during
 * that callback. cancel may be called from another thread and stops the parse at the next element
 * start.
 */
package cz.prileno.data;

import android.util.Pair;

import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.PreferenceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxSAXHandler extends DefaultHandler {
    /**
     * Category of the tag element being read, kept from its start until its end adds the pair.
     */
    private String tagCategory;
    /**
     * Text gathered for the current element; null means none has arrived since the last start or
     * end, and endElement then reads it as "".
     */
    private StringBuffer tag_value;
    private GeoCache cache;
    private Waypoint wpt;
    private GeoLog log;
    final private String nickname;
    private onGpxProgressListener progressListener;
    private boolean countOnly;

    public GpxSAXHandler(onGpxProgressListener listener, boolean countOnly) {
        // The nickname is read once here, so own finds are matched against the value current when
        // the handler was built.
        nickname = PreferenceHelper.getInstance().getNickname();
        progressListener = listener;
        this.countOnly = countOnly;
    }

    /**
     * Read and written only through the synchronized methods below, so a cancel made from another
     * thread is seen by the parsing thread.
     */
    private boolean cancel = false;
    private boolean inWpt = false;
    private boolean inAttrList = false;
    private boolean inLog = false;
    private boolean inTB = false;
    private boolean inGGTags = false;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The thrown SAXException aborts the whole parse with the message "canceled".
        if (isCanceled()) throw new SAXException("canceled");
        if (qName.equals("wpt")) {
            inWpt = true;
            cache = new GeoCache();
            wpt = new Waypoint();
            // Coordinates come from the lat and lon attributes and are copied to the waypoint,
            // even in count mode.
            cache.setLat(FormatUtils.parseDouble(attributes.getValue("lat")));
            cache.setLon(FormatUtils.parseDouble(attributes.getValue("lon")));

            wpt.setLat(cache.getLat());
            wpt.setLon(cache.getLon());
        }

        if (countOnly) { //V prvem przchode sa len pocita kolko je cache v subore, niepotrebne nacitavat do pola
            return;
        }

        if (inWpt) {
            if (qName.equals("groundspeak:cache")) {
                try {
                    // A missing id passes null to parseInt, which also throws
                    // NumberFormatException, so it falls back to 0 like a non-numeric id.
                    cache.gs_cacheid = Integer.parseInt(attributes.getValue("id"));
                } catch (NumberFormatException ex) {
                    cache.gs_cacheid = 0;
                }

                try {
                    // available="False" disables the cache, and archived="True" then overrides it,
                    // so a cache with both is CS_ARCHIVED. A missing attribute ends in the catch,
                    // which sets CS_ACTIVE.
                    if (attributes.getValue("available").equals("False")) {
                        cache.status = GeoCache.CS_DISABLED;
                    } else {
                        cache.status = GeoCache.CS_ACTIVE;
                    }
                    if (attributes.getValue("archived").equals("True")) {
                        cache.status = GeoCache.CS_ARCHIVED;
                    }

                } catch (Exception ex) {
                    cache.status = GeoCache.CS_ACTIVE;
                }
            }

            if (qName.equals("groundspeak:owner")) {
                try {
                    cache.gs_ownerid = Integer.parseInt(attributes.getValue("id"));
                } catch (NumberFormatException ex) {
                    cache.gs_ownerid = 0;
                }
            }
        }


        if (qName.equals("groundspeak:attributes")) {
            // The list is created on first need and shared, so attribute entries and tag entries
            // both end up in cache.tags.
            if (cache.tags == null)
                cache.tags = new ArrayList<Pair<String, String>>();
            inAttrList = true;
        }

        if (qName.equals("groundspeak:logs")) {
            // Each logs element starts a new list, dropping any logs gathered before it for this
            // cache.
            cache.logs = new ArrayList<GeoLog>();
        }

        if (qName.equals("groundspeak:log")) {
            inLog = true;
            log = new GeoLog();
            // Uses cache.code as it stands, so the log gets the code only if the name element has
            // already ended.
            log.id = cache.code;
            try {
                log.gs_logid = Integer.parseInt(attributes.getValue("id"));
            } catch (NumberFormatException ex) {
                log.gs_logid = 0;
            }
        }

        if (qName.equals("groundspeak:travelbugs")) {
            inTB = true;
        }

        if (qName.equals("gpxg:Tags")) {
            if (cache.tags == null)
                cache.tags = new ArrayList<Pair<String, String>>();
            inGGTags = true;
        }

        if (qName.equals("gpxg:Tag")) {
            tagCategory = attributes.getValue("Category");
        }

        if (inWpt && qName.equals("groundspeak:short_description")) {
            String asHtml = attributes.getValue("html");
            // Only an html attribute equal to "true", in any case, marks the text as HTML; an
            // absent attribute means plain text.
            cache.shortDescrIsHTML = ((asHtml != null) && (asHtml.equalsIgnoreCase("true")));
        }

        if (inWpt && qName.equals("groundspeak:long_description")) {
            String asHtml = attributes.getValue("html");
            cache.longDescrIsHTML = ((asHtml != null) && (asHtml.equalsIgnoreCase("true")));
        }

        if (inWpt && qName.equals("groundspeak:attribute")) {
            String atId = attributes.getValue("id");
            String atInc = attributes.getValue("inc");
            // Stored as an ("attribute", "<name>-yes") pair, with "-no" for any inc other than
            // "1"; a non-numeric id is skipped.
            if ((atId != null) && (atInc != null)) try {
                cache.tags.add(new Pair<String, String>("attribute", GeoAttribute.attrIdToString(Integer.parseInt(atId)) + "-" + (atInc.equals("1") ? "yes" : "no")));
            } catch (NumberFormatException ex) {
            }
        }

        // With the matching reset in endElement, an element's value is only the text after its
        // last child started or ended.
        tag_value = null;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        String value = tag_value != null ? tag_value.toString().trim() : "";

        if (inWpt) {
            if (!countOnly) {
                if (qName.equals("name")) {
                    cache.code = value;
                    wpt.code = cache.code;
                    // The listener hears the code before the other fields of the wpt are read.
                    if (progressListener != null) progressListener.onGpxProgress(onGpxProgressListener.WPT_CODE, cache.code);
                }

                // Names inside the travel-bug list are skipped so they don't replace the cache
                // name.
                if ((!inTB) && (qName.equals("groundspeak:name"))) {
                    cache.name = value;
                    if (progressListener != null) progressListener.onGpxProgress(onGpxProgressListener.WPT_NAME, cache.name);
                }

                if (qName.equals("desc")) {
                    wpt.name = value;
                    // Codes starting GC, WM or GS already report a name through the element above,
                    // so desc is reported only for other codes.
                    if (progressListener != null && !wpt.code.startsWith("GC") && !wpt.code.startsWith("WM") && !wpt.code.startsWith("GS")) {
                        progressListener.onGpxProgress(onGpxProgressListener.WPT_NAME, wpt.name);
                    }
                }

                if (qName.equals("time")) {
                    String digits = value.replaceAll("-", "");
                    // Dashes are dropped and the first eight characters kept, so
                    // "2008-02-24T10:00:00Z" gives 20080224. A bare "2008-02-24" has exactly eight
                    // digits and leaves dateHidden unchanged.
                    if (digits.length() > 8) {
                        try {
                            cache.dateHidden = Integer.parseInt(digits.substring(0, 8));
                        } catch (NumberFormatException ex) {
                            cache.dateHidden = 0;
                        }
                    }
                }

                if (qName.equals("cmt")) {
                    wpt.shortDescr = value;
                }

                if (qName.equals("desc")) {
                    wpt.name = value;
                }

                if (qName.equals("url")) {
                    // A fixed address prefix is removed with replace; a value with any other
                    // prefix is stored whole.
                    if (value.contains("guid")) {
                        cache.guid = value.replace("http://www.geocaching.com/seek/cache_details.aspx?guid=", "");
                    }
                    if (value.contains("WID")) {
                        wpt.guid = value.replace("http://www.geocaching.com/seek/wpt.aspx?WID=", "");
                    }
                }

                if (qName.equals("sym")) {
                    wpt.type = Waypoint.translateWptName(value);
                }

                if (qName.equals("groundspeak:owner")) {
                    cache.owner = value;
                }

                // Inside a log this element is the log type, handled further down.
                if (!inLog && qName.equals("groundspeak:type")) {
                    cache.type = value;
                }

                if (qName.equals("groundspeak:container")) {
                    cache.size = value;
                }

                if (qName.equals("groundspeak:difficulty")) {
                    try {
                        // An unreadable value becomes 0, which getDiff shows as one star; terrain
                        // below works the same way.
                        cache.diff = Double.parseDouble(value);
                    } catch (NumberFormatException ex) {
                        cache.diff = 0;
                    }

                }

                if (qName.equals("groundspeak:terrain")) {
                    try {
                        cache.terr = Double.parseDouble(value);
                    } catch (NumberFormatException ex) {
                        cache.terr = 0;
                    }
                }

                if (qName.equals("groundspeak:country")) {
                    cache.country = value;
                }

                if (qName.equals("groundspeak:state")) {
                    cache.state = value;
                }

                if (qName.equals("groundspeak:short_description")) {
                    cache.shortDescr = value;
                }

                if (qName.equals("groundspeak:long_description")) {
                    cache.longDescr = value;
                }

                if (qName.equals("groundspeak:encoded_hints")) {
                    cache.hint = value;
                }

                if (qName.equals("gpxg:Comment")) {
                    // The same comment text goes to both objects, and each parses it on its own.
                    cache.note = value;
                    cache.parseComment();

                    wpt.comment = value;
                    wpt.parseComment();
                }

                if (qName.equals("gpxg:Flag")) {
                    try {
                        int flag = Integer.parseInt(value);
                        // Bit 0 clear sets doNotOverwrite and bit 2 set sets visited: 5 gives
                        // false and true, and 4 gives true and true.
                        wpt.doNotOverwrite = ((flag & 0x01) == 0);
                        wpt.visited = ((flag & 0x04) != 0);
                    } catch (NumberFormatException ex) {
                        //pass
                    }
                }

                if (qName.equals("gpxg:Found")) {
                    // Parsed in the default time zone, so "2008-12-17T12:00:00" becomes 20081217
                    // and 1200. A value that fails to parse leaves the found date as it was.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // 2008-12-17T12:00:00
                    try {
                        Date d = sdf.parse(value);
                        cache.dateFound = GgDate.makeDate(d.getDate(),
                                d.getMonth() + 1,
                                d.getYear() + 1900);
                        cache.timeFound = d.getHours() * 100 + d.getMinutes();
                    } catch (ParseException ex) {
                        //pass
                    }
                }
            }

            // In count mode only the counter moves. Otherwise a GC, WM or GS code is saved as a
            // cache.
            if (qName.equals("wpt")) {
                if (countOnly) {
                    progressListener.onGpxProgress(onGpxProgressListener.INC_COUNTER, null);
                } else if (cache.code != null && (wpt.code.startsWith("GC") || wpt.code.startsWith("WM") || wpt.code.startsWith("GS"))) {
                    //
                    // jde o GEOCACHE
                    //
                    if (progressListener != null) progressListener.onGpxProgress(onGpxProgressListener.SAVE_CACHE, null);
                } else if (wpt.code != null && wpt.code.length() <= 7 && wpt.code.length() > 2) {
                    //
                    // jde o neco jineho
                    //
                    wpt.prefix = wpt.code.substring(0, 2);
                    // Other codes of 3 to 7 characters are saved as extra waypoints. The first two
                    // characters move to prefix and are replaced by GC, so "P1ABC12" gives prefix
                    // "P1" and code "GCABC12". Codes of any other length are not saved.
                    wpt.code = "GC" + wpt.code.substring(2);
                    if (progressListener != null) progressListener.onGpxProgress(onGpxProgressListener.SAVE_WPT, null);
                }

            }

        }

        if (inAttrList && qName.equals("groundspeak:attributes")) {
            inAttrList = false;
        }

        // Date, type and finder may end in any order, so the own-find check runs after each of
        // them. Whichever ends last sees all three and copies the log date into cache.dateFound.
        if (inLog) {
            if (qName.equals("groundspeak:date")) {
                String digits = value.replaceAll("-", "");
                if (digits.length() > 8) {
                    try {
                        log.date = Integer.parseInt(digits.substring(0, 8));
                    } catch (NumberFormatException ex) {
                        log.date = 0;
                    }
                }

                // An empty nickname turns off own-find matching.
                if (nickname.length() > 0 &&
                        log.finder.equals(nickname)) {
                    if (log.isFoundType()) {
                        if (cache != null)
                            cache.dateFound = log.date;
                    }
                }
            }

            if (qName.equals("groundspeak:type")) {
                log.type = value;
                if (nickname.length() > 0 &&
                        log.finder.equals(nickname)) {
                    if (log.isFoundType()) {
                        if (cache != null)
                            cache.dateFound = log.date;
                    }
                }
            }

            if (qName.equals("groundspeak:finder")) {
                log.finder = value;
                if (nickname.length() > 0 &&
                        log.finder.equals(nickname)) {
                    if (log.isFoundType()) {
                        if (cache != null)
                            cache.dateFound = log.date;
                    }
                }
            }

            if (qName.equals("groundspeak:text")) {
                log.text = value;
            }

            if (qName.equals("groundspeak:log")) {
                // The finished log is handed to the cache through addLog.
                cache.addLog(log);
                inLog = false;
            }
        }

        if (inTB && qName.equals("groundspeak:travelbugs")) {
            inTB = false;
        }

        if (inGGTags && qName.equals("gpxg:Tag")) {
            try {
                // A category and value pair that hasTag already reports is not added again.
                if (!cache.hasTag(tagCategory, value))
                    cache.tags.add(new Pair<String, String>(tagCategory, value));
            } catch (NumberFormatException ex) {
                //ignore
            }
        }

        if (qName.equals("gpxg:Tags")) {
            inGGTags = false;
        }

        tag_value = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Count mode keeps no text, so no buffers are built.
        if (countOnly) return;

        if (tag_value == null)
            tag_value = new StringBuffer();
        // SAX may deliver one text node in several pieces, so each call appends.
        tag_value.append(new String(ch, start, length));
    }

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {
    }

    synchronized public boolean isCanceled() {
        return cancel;
    }

    synchronized public void cancel() {
        cancel = true;
    }

    /**
     * Operation codes for onGpxProgress. The description carries the code or name for WPT_CODE and
     * WPT_NAME and is null for the others.
     */
    public interface onGpxProgressListener {
        int WPT_CODE = 0;
        int WPT_NAME = 1;
        int SAVE_CACHE = 2;
        int SAVE_WPT = 3;
        int INC_COUNTER = 4;

        void onGpxProgress(int operation, String description);
    }

    /**
     * The current cache, valid until the next wpt start replaces it.
     */
    public GeoCache getGeoCache() {
        return cache;
    }

    public Waypoint getWaypoint() {
        return wpt;
    }

}
