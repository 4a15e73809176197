/*
 * Dialog preference holding a coordinate string, which it persists, and an address list that is
 * only kept in memory.
 */
package cz.prileno.ui.preferences.preference;

import android.content.Context;
import android.location.Address;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.List;

/**
 * Coordinate setting preference, allow to set coordinates via geocoding address.
 */
public class GeocodingPreference extends DialogPreference {

    private List<Address> addr = null;
    private String coordinates = null;

    public GeocodingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCoordinates(String value) {
        coordinates = value;
        // Persisted before the change listener runs, and the listener's result is ignored, so the
        // listener cannot reject the value.
        persistString(value);
        callChangeListener(value);
    }

    public List<Address> getAddr() {
        return addr;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setAddr(List<Address> addr) {
        this.addr = addr;
    }
}
