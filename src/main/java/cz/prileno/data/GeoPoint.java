/*
 * Holds one geographic point together with the listing data of a cache (code, name, type, size,
 * difficulty, terrain, owner, status, dates) and turns that data into display values such as
 * distances, arrows, star and size images. Distance and bearing come from
 * Location.distanceBetween, measured from a reference point that GlobalDataManager supplies; the
 * useHome flag picks which reference point, and the no-argument forms pass false. A missing
 * reference point, or a point at exactly 0,0, counts as having no position: distance then gives
 * 999 or "???" and bearing gives -1. compareTo sorts by that same distance, so the order depends
 * on the reference point at the moment of sorting.
 */
package cz.prileno.data;

import android.location.Location;

import cz.prileno.R;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

public class GeoPoint implements Comparable<GeoPoint> {
    /**
     * Values held in status; they are not contiguous, since CS_OTHER is 9.
     */
    public static final int CS_ACTIVE = 0;
    public static final int CS_DISABLED = 1;
    public static final int CS_ARCHIVED = 2;
    public static final int CS_OTHER = 9;

    public int key;
    public int marker;

    public String code;
    public String guid;
    public String name;
    /**
     * Coordinates in degrees, reached only through the getters and setters; the pair 0,0 also
     * means "no position" to the distance and bearing methods.
     */
    private double lat;
    private double lon;
    public String type;
    public String size;
    public double diff;
    public double terr;
    public String owner;
    public int status;
    public int dateFound; //hodnota 0 znamena, ze kes neni nalezena
    public int dateUpdate;

    public double dateUpdate2;

    public String shortDescr;

    public boolean shortDescrIsHTML;

    /**
     * Strings start empty rather than null, except type, size and owner, which stay null; getSize
     * and isOwn check for that null.
     */
    public GeoPoint() {
        marker = 0;
        code = "";
        guid = "";
        name = "";
        setLat(0.0);
        setLon(0.0);
        dateFound = 0;
        dateUpdate = 0;
        dateUpdate2 =0;
        shortDescrIsHTML = false;
        shortDescr = "";
    }

    //----------------------------------------------------------------------------------------------

    public static GeoPoint projectPoint(double distance, double angle, GeoPoint p0) {

        // Sphere radius in metres, so distance is taken in metres and distance/R is the angular
        // distance in radians. The angle is a bearing in degrees clockwise from north: 0 raises
        // the latitude and 90 raises the longitude.
        double R = 6372795;
        GeoPoint p1 = new GeoPoint();

        // Destination latitude on a sphere, asin(sin φ0·cos δ + cos φ0·sin δ·cos θ). From latitude
        // 50 with angle 0 and distance R·π/180 (about 111,226 m), this gives asin(sin 51°), which
        // is 51.
        p1.setLat(Math.toDegrees(Math.asin(Math.sin(Math.toRadians(p0.getLat())) * Math.cos(distance/R) +
                Math.cos(Math.toRadians(p0.getLat())) * Math.sin(distance/R) * Math.cos(Math.toRadians(angle)))));

        double p1_lon_d;

        // The longitude step is built from a cosine part (p1_lon_d2) and a sine part (p1_lon_d3),
        // and both read p1's latitude, so setLat must run first. At the equator with angle 90 and
        // the same 1° distance, d2 is cos 1° and d3 is sin 1°, and atan of their ratio moves the
        // point one degree east.
        double p1_lon_d2 = (Math.cos(distance/R) - Math.sin(Math.toRadians(p0.getLat())) * Math.sin(Math.toRadians(p1.getLat())))
                / (Math.cos(Math.toRadians(p0.getLat())) * Math.cos(Math.toRadians(p1.getLat())));
        double p1_lon_d3 = (Math.sin(distance/R) * Math.sin(Math.toRadians(angle)) )
                / (Math.cos(Math.toRadians(p1.getLat())));
        // A zero cosine part would divide by zero, so the offset is set to 0 and the longitude
        // stays at p0's.
        if(p1_lon_d2 != 0)
            p1_lon_d = Math.atan(p1_lon_d3/p1_lon_d2);
        else
            p1_lon_d = 0;

        p1.setLon(p0.getLon() + Math.toDegrees(p1_lon_d));

        return p1;
    }

    //----------------------------------------------------------------------------------------------

    public boolean isFound() {
        // Any non-zero dateFound counts as found, whatever its value.
        if(dateFound != 0)
            return true;
        return false;
	}

    //----------------------------------------------------------------------------------------------

    public boolean isOwn() {
        // A null owner is never the user's own; otherwise the owner text must match the stored
        // nickname exactly, case included.
        if(owner == null)
            return false;
        if(owner.equals(PreferenceHelper.getInstance().getNickname()))
            return true;
        else
            return false;
    }

    //----------------------------------------------------------------------------------------------

    public float getDistanceF(boolean useHome) {

        // With no reference point, or with no coordinates (checked below), 999 is returned instead
        // of a distance in metres.
        GeoPoint p = GlobalDataManager.getInstance().getReferencePoint(useHome);
        if (p == null)
            return 999;

        if(getLat() == 0 && getLon() == 0)
            return 999;

        float [] res = new float[1];
        // res[0] receives the distance in metres.
        Location.distanceBetween(p.getLat(),p.getLon(),getLat(),getLon(),res);
		return res[0];
    }

    public String getDistance(boolean useHome) {

        // Same checks as getDistanceF, but a failure gives "???" and a valid distance is turned
        // into text by FormatUtils.formatDistance.
        GeoPoint p = GlobalDataManager.getInstance().getReferencePoint(useHome);
        if (p == null)
            return "???";

        if(getLat() == 0 && getLon() == 0)
            return "???";

        float [] res = new float[1];
        Location.distanceBetween(p.getLat(),p.getLon(),getLat(),getLon(),res);
		return FormatUtils.formatDistance(res[0]);
    }

    public String getDistance() {
        return getDistance(false);
    }

    //----------------------------------------------------------------------------------------------

    public int getBearing(boolean useHome) {

        GeoPoint p = GlobalDataManager.getInstance().getReferencePoint(useHome);
        if (p == null)
            return -1;

        if(getLat() == 0 && getLon() == 0)
            return -1;

        // A two-element array makes distanceBetween also write the initial bearing into res[1], in
        // degrees from -180 to 180. The cast truncates toward zero and negative values are shifted
        // by 360, so -45.7 becomes -45 and then 315. The result runs from 0 to 359, which leaves
        // -1 free to signal failure.
        float [] res = new float[2];
        Location.distanceBetween(p.getLat(),p.getLon(),getLat(),getLon(),res);
        int bearing = (int)res[1];
        if(bearing < 0)
            bearing += 360;

        return bearing;
    }

    public int getBearing() {
        return getBearing(false);
    }

    //----------------------------------------------------------------------------------------------

    public int getDirection(float currentBearing) {
        // Measured from the non-home reference point; the -1 from getBearing leads straight to the
        // empty arrow.
        int bearing = this.getBearing();
        // -1 means no reference point or no coordinates
        if(bearing == -1)
            return R.drawable.ic_arrow_none;
        // Turns the absolute bearing into one relative to the current heading, and adding 360
        // keeps the sum positive. With bearing 100 and heading 10.7, 449.3 truncates to 449, and
        // 449 % 360 is 89, which shows the east arrow.
        int bear = (int)(bearing + 360 - currentBearing) % 360;
        if(bear == -1)
            return R.drawable.ic_arrow_none;
        // Eight 45-degree sectors are centred on the compass points, with north wrapping around 0.
        // Because bear is an int, 22 still shows north and 23 shows north-east.
        if(bear >= 337.5 || bear < 22.5) {
            return R.drawable.ic_arrow_n;
        }
        else if(bear >= 22.5 && bear < 67.5) {
            return R.drawable.ic_arrow_ne;
        }
        else if(bear >= 67.5 && bear < 112.5) {
            return R.drawable.ic_arrow_e;
        } else if(bear >= 112.5 && bear < 157.5) {
            return R.drawable.ic_arrow_se;
        } else if(bear >= 157.5 && bear < 202.5) {
            return R.drawable.ic_arrow_s;
        } else if(bear >= 202.5 && bear < 247.5) {
            return R.drawable.ic_arrow_sw;
        } else if(bear >= 247.5 && bear < 292.5) {
            return R.drawable.ic_arrow_w;
        } else if(bear >= 292.5 && bear < 337.5) {
            return R.drawable.ic_arrow_nw;
        }

        return R.drawable.ic_arrow_none;
    }

    //----------------------------------------------------------------------------------------------

    public int getDiff() {
        // Exact double comparison works because these halves are exactly representable, so a
        // parsed "2.5" matches. Any other value, including 0 from a failed parse, gets the
        // one-star image.
        if(diff == 1.0)
            return R.drawable.ic_stars10;
        else if(diff == 1.5)
            return R.drawable.ic_stars15;
        else if(diff == 2.0)
            return R.drawable.ic_stars20;
        else if(diff == 2.5)
            return R.drawable.ic_stars25;
        else if(diff == 3.0)
            return R.drawable.ic_stars30;
        else if(diff == 3.5)
            return R.drawable.ic_stars35;
        else if(diff == 4.0)
            return R.drawable.ic_stars40;
        else if(diff == 4.5)
            return R.drawable.ic_stars45;
        else if(diff == 5.0)
            return R.drawable.ic_stars50;
        else
            return R.drawable.ic_stars10;
    }

    //----------------------------------------------------------------------------------------------

    public int getTerr() {
        // Same mapping as getDiff, applied to terrain.
        if(terr == 1.0)
            return R.drawable.ic_stars10;
        else if(terr == 1.5)
            return R.drawable.ic_stars15;
        else if(terr == 2.0)
            return R.drawable.ic_stars20;
        else if(terr == 2.5)
            return R.drawable.ic_stars25;
        else if(terr == 3.0)
            return R.drawable.ic_stars30;
        else if(terr == 3.5)
            return R.drawable.ic_stars35;
        else if(terr == 4.0)
            return R.drawable.ic_stars40;
        else if(terr == 4.5)
            return R.drawable.ic_stars45;
        else if(terr == 5.0)
            return R.drawable.ic_stars50;
        else
            return R.drawable.ic_stars10;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public int compareTo(GeoPoint p) {
        // Each comparison recomputes both distances from the non-home reference point. A point
        // without coordinates counts as 999 m, so it sorts before a point 1,500 m away.
        return Float.compare(this.getDistanceF(false),p.getDistanceF(false));
    }

    //----------------------------------------------------------------------------------------------

    public int getIcon() {
        return getIcon(false);
    }

    //----------------------------------------------------------------------------------------------

    public int getIcon(boolean small) {
        return 0;
    }

    //----------------------------------------------------------------------------------------------

    public int getBigIcon() {
        return 0;
    }

    //----------------------------------------------------------------------------------------------

    public int getSize() {
        // Matching is by substring, tried in the order Micro, Small, Regular, Large, Other, and
        // the first match wins. Null or unmatched text, such as "Not chosen", gets the
        // unknown-size image.
        if(size == null)
            return R.drawable.ic_size_nc;
        if(size.contains("Micro"))
            return R.drawable.ic_size_m;
        else if(size.contains("Small"))
            return R.drawable.ic_size_s;
        else if(size.contains("Regular"))
            return R.drawable.ic_size_r;
        else if(size.contains("Large"))
            return R.drawable.ic_size_l;
        else if(size.contains("Other"))
            return R.drawable.ic_size_o;
        return R.drawable.ic_size_nc;
    }

    //----------------------------------------------------------------------------------------------

    public int getSortableSize() {
        // Uses the same matching as getSize, ranking Micro as 0 up to Other as 4. Null or
        // unmatched text ranks 5, after every known size.
        if(size == null)
            return 5;
        if(size.contains("Micro"))
            return 0;
        else if(size.contains("Small"))
            return 1;
        else if(size.contains("Regular"))
            return 2;
        else if(size.contains("Large"))
            return 3;
        else if(size.contains("Other"))
            return 4;
        return 5;
    }

    //----------------------------------------------------------------------------------------------

    static public int sizeIndex2Size(int index) {
        // Any index outside 0 to 4 yields 6.
        switch(index) {
            case 3:
                return 4;
            case 2:
                return 3;
            case 4:
                return 1;
            case 0:
                return 2;
            case 1:
                return 8;
        }
        return 6;
    }

    //----------------------------------------------------------------------------------------------

    static public String sizeIndex2String(int index) {
        // Indices 0 to 3 name the sizes that getSortableSize ranks 0 to 3, but index 4 here is
        // "Not chosen" while rank 4 there is Other. Any index outside 0 to 4 gives "Other".
        switch(index) {
            case 4:
                return "Not chosen";
            case 3:
                return "Large";
            case 2:
                return "Regular";
            case 1:
                return "Small";
            case 0:
                return "Micro";
        }
        return "Other";
    }


    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    public int getTypeColor() {
        return -7829368;
    }

    //----------------------------------------------------------------------------------------------

    public boolean hasFinal() {
        return false;
    }

    //----------------------------------------------------------------------------------------------

    public boolean hasFinalOfNonSimpleType() {
        return false;
    }

    //----------------------------------------------------------------------------------------------

    public boolean isPhysical() {
        return false;
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------


    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getName() {
        return name;
    }
}
