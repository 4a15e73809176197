/*
 * Holds one menu row: the point, its distance, and an icon loaded once at construction from
 * resources.
 */
package cz.prileno.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import cz.prileno.data.GeoPoint;

/**
 * Class representing a row in the menu.
 */
public class NearestContextMenuItem {

    public final GeoPoint geoPoint;
    public final Drawable image;
    public final float distance;

    public NearestContextMenuItem(Resources r, GeoPoint gp, float distance) {
        this.geoPoint = gp;
        this.distance = distance;
        // A null point or an icon id of 0 leaves image null; a negative distance marks the
        // add-waypoint row.
        if (gp != null) {
            if (gp.getIcon() == 0) {
                this.image = null;
            } else {
                this.image = r.getDrawable(gp.getIcon());
            }
        } else
            image = null;
    }
}
