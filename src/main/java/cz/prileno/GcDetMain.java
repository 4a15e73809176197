/*
 * Fills the detail page of the current cache from GeoCache and wires its buttons: copy
 * coordinates, hint, navigate, watch list, marker and reset found. The direction arrow follows the
 * orientation sensor, registered in onResume and removed in onPause, and also follows
 * LocationService updates, which are received only while the page is visible to the user. The
 * watch toggle runs updateWatchList, which posts or deletes on the live API and flips
 * cache.isWatched only when the status message check passes. setDates builds the date line and
 * hides the not-found button when no found date exists.
 */
package cz.prileno;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cz.prileno.data.GeoAttribute;
import cz.prileno.data.GeoCache;
import cz.prileno.service.LocationService;
import cz.prileno.ui.HintDialog;
import cz.prileno.utils.Bearing;
import cz.prileno.utils.FormatUtils;
import cz.prileno.utils.GcLiveApiNew;
import cz.prileno.utils.GcProfile;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.JSONFunctions;
import cz.prileno.utils.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GcDetMain extends GcDetBase implements LocationService.AdLocationListener {

	private SensorManager sensorManager;
	private Sensor sensor;
	private Button btnHint = null;
	private Button btnNavTo = null;
	private ToggleButton btnWatch = null;
	private ToggleButton btnMarker = null;
    private Button btnNotFound = null;
    private ImageButton btnCopy = null;
	private ImageView ivDirection = null;
	private TextView tvDistance = null;
	/**
	 * Set in onStop when the GPS-off preference removes the location listener; onResume registers
	 * the listener again and clears the flag.
	 */
	private boolean restartGPS = false;
	/**
	 * Last azimuth from the sensor, kept so onLocationChanged can recompute the arrow for a new
	 * position.
	 */
	private float bearing = 0;

	private final SensorEventListener sensorListener = new SensorEventListener() {
	    public void onSensorChanged(SensorEvent event) {
	          // With a null location adjustBearing works from the azimuth alone, and getDirection
	          // picks the arrow image for the result.
	          bearing = event.values[0]; // azimuth
	          float newBearing = Bearing.adjustBearing(GcDetMain.this.getActivity(), bearing, null);
	          ivDirection.setImageResource(cache.getDirection(newBearing));
	    }
	    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = GlobalDataManager.getInstance().getCurrentCache();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gc_detail_main, container, false);

        btnCopy = (ImageButton)v.findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener((View.OnClickListener) view -> {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(FormatUtils.formatCoords(cache.getLat(), cache.getLon(), false));
            Toast.makeText(view.getContext(), R.string.coord_copied, Toast.LENGTH_SHORT).show();
        });
        // Returning true consumes the long press, so no click follows it.
        btnCopy.setOnLongClickListener((View.OnLongClickListener) view -> {
            Toast.makeText(view.getContext(), "Copy coordinates", Toast.LENGTH_SHORT).show();
            return true;
        });

		btnHint = (Button)v.findViewById(R.id.btn_hint);
        btnHint.setOnClickListener((View.OnClickListener) view -> HintDialog.show(getActivity(), cache.hint));
		
		btnNavTo = (Button)v.findViewById(R.id.btn_navigate);
        btnNavTo.setOnClickListener((View.OnClickListener) view -> {
            // Sets the navigation target, turns the moving map off and switches to the tab index
            // that GcDetPagerHost gives for navigation.
            GlobalDataManager.getInstance().setNavigateTo(cache);
            PreferenceHelper.getInstance().setMovingMap(false);
            GcDetMain.this.setCurrentTab(GcDetPagerHost.getNavToTab());
        });
		if (PreferenceHelper.getInstance().isLightTheme())
			btnNavTo.setTextColor(getActivity().getResources().getColor(R.color.text_black));
		else
			btnNavTo.setTextColor(getActivity().getResources().getColor(R.color.text_white));
		
		btnWatch = (ToggleButton)v.findViewById(R.id.btn_watch);
		// The watch toggle is shown only online; INVISIBLE keeps its space in the layout.
		if (PreferenceHelper.getInstance().isOnline()) {
			btnWatch.setChecked(cache.isWatched);
            // Passes the current isWatched, so false adds the cache to the watch list and true
            // removes it; onPostExecute then sets the toggle from the cache.
            btnWatch.setOnClickListener((View.OnClickListener) view -> new updateWatchList().execute(cache.isWatched));
			if (PreferenceHelper.getInstance().isLightTheme())
				btnWatch.setTextColor(getActivity().getResources().getColor(R.color.text_black));
			else
				btnWatch.setTextColor(getActivity().getResources().getColor(R.color.text_white));
		} else {
			btnWatch.setVisibility(View.INVISIBLE);
		}
		
		btnMarker = (ToggleButton)v.findViewById(R.id.btn_marker);
		btnMarker.setChecked(cache.marker != 0);
        btnMarker.setOnClickListener((View.OnClickListener) view -> {
            // A marker of 0 switches it on and any other value switches it off; the toggle is then
            // read back from the stored marker.
            cache.setMarker(cache.marker == 0);
            ((ToggleButton)view).setChecked(cache.marker != 0);
        });
		if (PreferenceHelper.getInstance().isLightTheme())
			btnMarker.setTextColor(getActivity().getResources().getColor(R.color.text_black));
		else
			btnMarker.setTextColor(getActivity().getResources().getColor(R.color.text_white));

        btnNotFound = (Button)v.findViewById(R.id.btn_not_found);
        // Clears the found date, resets the navigation target, redraws the date line and name
        // colour, and sets the found count to 0.
        btnNotFound.setOnClickListener((View.OnClickListener) view -> {
            btnNotFound.setVisibility(View.GONE);
            cache.saveDtfound(0, 0);
            GlobalDataManager.getInstance().resetNavigateTo(cache);
            // The same text setDates builds, without the found-date line.
            String value = getString(R.string.main_date_hidden) + ": " + cache.getDateHidden() + " | " + getString(R.string.main_date_updated) + ": " + cache.getDateUpdate();
            TextView tmp = (TextView)v.findViewById(R.id.item_date);
            tmp.setText(value);
            tmp = (TextView)v.findViewById(R.id.item_name);
            tmp.setTextColor(cache.getNameColor());
            tmp.invalidate();
            Toast.makeText(getActivity(), getString(R.string.log_setNotFound), Toast.LENGTH_SHORT).show();
            GlobalDataManager.getInstance().setFoundCount(0);
        });

		if (cache != null) {
			TextView t = (TextView)v.findViewById(R.id.item_name);
			t.setText(cache.name);
			// Any status other than CS_ACTIVE strikes through the name.
			if (cache.status != GeoCache.CS_ACTIVE) {
				t.setPaintFlags(t.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
			}
			t.setTextColor(cache.getNameColor());
			
			ImageView iv = (ImageView)v.findViewById(R.id.item_attach);
			if (cache.hasAttachment()) {
				iv.setImageResource(R.drawable.ic_cache_attach);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}
			
			iv = (ImageView)v.findViewById(R.id.item_type);
			iv.setImageResource(cache.getBigIcon());
			
			t = (TextView)v.findViewById(R.id.item_status);
			// An active cache shows no status. Any other value shows the status text and a
			// strikethrough on the name.
			if (cache.status == GeoCache.CS_ACTIVE) {   // is available = it isn't disabled, archived
				t.setVisibility(View.GONE);
			} else {
				t.setText(cache.getStatusText());
				t.setTextColor(cache.getNameColor());
			}
			
			t = (TextView)v.findViewById(R.id.item_type2);
			// Codes starting with "GC" hide the second type text; other codes show cache.type
			// there.
			if (cache.code.startsWith("GC")) {
				t.setVisibility(View.GONE);
			} else {
				t.setText(cache.type);
			}

			t = (TextView)v.findViewById(R.id.item_code);
			t.setText(cache.code);
            t.setOnClickListener((View.OnClickListener) view -> {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(((TextView)view).getText());
                Toast.makeText(getActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
            });

			iv = (ImageView)v.findViewById(R.id.item_diff_stars);
			iv.setImageResource(cache.getDiff());
			iv = (ImageView)v.findViewById(R.id.item_terr_stars);
			iv.setImageResource(cache.getTerr());
			iv = (ImageView)v.findViewById(R.id.item_size);
			iv.setImageResource(cache.getSize());
			
			float newBearing = Bearing.adjustBearing(getActivity(), bearing, null);
			ivDirection = (ImageView)v.findViewById(R.id.item_direction);
			ivDirection.setImageResource(cache.getDirection(newBearing));
			
			tvDistance = (TextView)v.findViewById(R.id.item_distance);
			tvDistance.setText(cache.getDistance());
			
			TextView tv = (TextView)v.findViewById(R.id.item_coords);
			tv.setText(FormatUtils.formatCoords(cache.getLat(), cache.getLon(), false));
			
			TextView item_owner = (TextView)v.findViewById(R.id.item_owner);
			item_owner.setText(cache.owner);
			item_owner.setPaintFlags(item_owner.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
            item_owner.setOnClickListener((View.OnClickListener) view -> GcProfile.open(GcDetMain.this, cache.owner, 0));
			
			TextView fav = (TextView)v.findViewById(R.id.item_fav);
			String tags[] = cache.getTags("favorites");
			// The first tag value is shown; a null array or an empty first value shows "???".
			if (tags != null && tags[0].length() != 0) {
				fav.setText(tags[0]);
			} else {
				fav.setText("???");
			}

			TextView pmo = (TextView)v.findViewById(R.id.item_pmo);
			tags = cache.getTags("PMO");
			// The PMO label appears whenever the tag's first value is non-empty.
			if (tags != null && tags[0].length() != 0) {
				pmo.setText("PMO");
			} else {
				pmo.setText("");
			}
			
			// Runs after btnNotFound is assigned, since setDates may hide it.
			setDates(v);
			
			TextView item_country = (TextView)v.findViewById(R.id.item_country);
			// The state is appended after " | " only when it is non-empty.
			if (cache.state == null || cache.state.length() == 0) {
				item_country.setText(cache.country);
			} else {
				item_country.setText(cache.country + " | " + cache.state);
			}

            LinearLayout attrView = (LinearLayout)v.findViewById(R.id.item_attr1);
			if (cache.tags != null) {
                int i = 0;
                for (final Pair<String, String> pair : cache.tags) {
                    if (pair.first.equals("attribute")) {
                        Bitmap bmImg;
                        InputStream mIs = null;
                        try {
                            // Locale.US keeps the lower-casing independent of the device locale,
                            // so names match the asset file names.
                            String myIcon = "attr/" + pair.second.toLowerCase(Locale.US) + ".png";
                            mIs = getResources().getAssets().open(myIcon);
                        } catch (IOException e) {
                        }
                        bmImg = BitmapFactory.decodeStream(mIs);
                        // A missing asset yields a null bitmap; such attributes are skipped and
                        // not counted.
                        if (bmImg != null) {
                            bmImg.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                            ImageView imgView = new ImageView(getActivity());
                            imgView.setImageBitmap(bmImg);
                            imgView.setPadding(1, 1, 1, 1);
                            imgView.setBackgroundColor(0xffffffff);
                            imgView.setOnClickListener((View.OnClickListener) view -> Toast.makeText(getActivity(), GeoAttribute.attrToNameRes(pair.second), Toast.LENGTH_SHORT).show());
                            attrView.addView(imgView);
                            // Icons go in rows of six: after the 6th they move to item_attr2 and
                            // after the 12th to item_attr3, so 14 attributes fill the rows 6, 6,
                            // 2; anything past 18 stays in the third row.
                            if (++i == 6) {
                                attrView = (LinearLayout) v.findViewById(R.id.item_attr2);
                            }
                            if (i == 12) {
                                attrView = (LinearLayout) v.findViewById(R.id.item_attr3);
                            }
                        }
                    }
                }
            }
		}
		
		return v;
	}

	private void setDates(View v) {
        // setUserVisibleHint passes getView(), which is null before the view is created.
        if (v == null)
            return;
		String value = getString(R.string.main_date_hidden) + ": " + cache.getDateHidden() + " | " + getString(R.string.main_date_updated) + ": " + cache.getDateUpdate();
		// With no found date the not-found button is hidden, since there is nothing to reset.
		if (cache.dateFound > 0) {
			value += "\n" + getString(R.string.main_date_found) + ": " + cache.getDateFound();
		} else
            btnNotFound.setVisibility(View.GONE);
		TextView tv = (TextView)v.findViewById(R.id.item_date);
		tv.setText(value);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The marker state is read again from the cache on each resume.
		btnMarker.setChecked(cache.marker != 0);

        sensorManager=(SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
	    // TYPE_ORIENTATION is deprecated but gives the azimuth directly. The listener is
	    // registered in onResume and unregistered in onPause.
	    sensor=sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	    sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	    LocationService.startServiceSafely(getActivity());
		// Brings back the location listener that onStop removed under the GPS-off preference.
		if (restartGPS) {
			LocationService.setLocationListener(this);
			restartGPS = false;
		}
	}

	@Override
	public void onPause() {
		sensorManager.unregisterListener(sensorListener);
		super.onPause();
	}
	
	// ===================================================================================	
	private class updateWatchList extends AsyncTask<Boolean, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled, and cancelling it cancels the task.
			progressDialog = ProgressDialog.show(GcDetMain.this.getActivity(), "", GcDetMain.this.getString(R.string.dlg_dnl_live), true, true, new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	cancel(true);
	            }
			});
		}
	
		@Override
		protected Void doInBackground(Boolean... params) {
			
			// params[0] is the isWatched value at click time.
			if (!params[0]) {
				// not watched yet - add to the watch list
				JSONObject obj = new JSONObject();
				try {
					obj.put("referenceCode", cache.code);	// add geocaches
				} catch (JSONException e) {}
				String url = GcLiveApiNew.addToWatchlistURL;
				// The response of the POST is passed to checkJSONStatusNew.
				JSONFunctions.checkJSONStatusNew(JSONFunctions.postJSONtoURL(url, obj));
					
			} else {
				// method DELETE
				String url = GcLiveApiNew.removeFromWatchlistURL.replace("{geocacheCode}", cache.code);
				// The removal is a DELETE with no body.
				JSONFunctions.getJSONfromURL(url, null, "DELETE");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// Any exception from dismiss is ignored, so the toggle below is still synced.
				progressDialog.dismiss();
			} catch (Exception e) { }
			
			// The state is flipped only when the server took the request; else the error is shown
			// and the toggle goes back. A screen left meanwhile has no place to show it.
			if (getActivity() == null || GlobalDataManager.getInstance().showStatusMessage(getActivity()))
				cache.setWatch(!cache.isWatched);
			// The toggle is always set from the cache, which undoes its own click flip when the
			// request failed.
			GcDetMain.this.btnWatch.setChecked(cache.isWatched);
		}
		
	}
	// ===================================================================================
	
	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
	    // When the page becomes visible it redraws the dates and listens for locations; when it is
	    // hidden it stops listening.
	    if (isVisible) {
			setDates(getView());
	    	LocationService.setLocationListener(this); 
	    } else {
	    	LocationService.removeLocationListener(this);
	    }
	}

	@Override
	public void onStop() {
		// Only under the GPS-off preference does the page stop listening here and note that it
		// must resume.
		if (PreferenceHelper.getInstance().getGpsOff()) {
			LocationService.removeLocationListener(this);
			restartGPS = true;
		}
		super.onStop();
	}

	@Override
	public void onLocationChanged(Location location) {
		// ivDirection is null before the view exists or when the cache was null, and the update is
		// then skipped.
		if (ivDirection == null) {
			return;
		}

		// Passing the location lets adjustBearing use the new position, and the distance text is
		// recomputed from the cache.
		float newBearing = Bearing.adjustBearing(getActivity(), bearing, location);
		ivDirection.setImageResource(cache.getDirection(newBearing));
		tvDistance.setText(cache.getDistance());
	}

}
