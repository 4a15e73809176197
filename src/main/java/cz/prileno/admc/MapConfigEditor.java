package cz.prileno.admc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cz.prileno.R;
import cz.prileno.map.MapConfig;
import cz.prileno.map.MapSource;
import cz.prileno.map.MapType;
import cz.prileno.utils.CheckEmpty;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.utils.ThemeSelector;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Editor of map-config.xml, started by PreferencesPage. It edits the temporary MapConfig instance
 * (its map sources and their basic and overlay map types) and writes it back to the file on save.
 * The caller restores the map source and type and rebuilds its own MapConfig whatever the result.
 */
public class MapConfigEditor extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The order is shared with storeFields and showSource. storeFields writes SRC_TYPES[position],
     * and showSource maps mType back with indexOf.
     */
    private static final String[] SRC_TYPES = {MapConfig.GOOGLE, MapConfig.MAPSFORGE};
    private static final String[] STORAGES = {"database", "filesystem"};

    private MapConfig mc;
    /**
     * The source and map type whose values the fields show; null until first shown.
     */
    private MapSource curSrc = null;
    private MapType curType = null;

    /**
     * Only spSource and spType get a selection listener. spSrcType and spStorage are read only
     * when storeFields runs.
     */
    private Spinner spSource, spType, spSrcType, spStorage;
    private EditText edSrcName, edSrcFile, edTypeName, edUrl, edSubdomain, edTypeFile, edTheme;
    private EditText edDefZoom, edMinZoom, edMaxZoom, edMaxAvailZoom;
    private EditText[] required;
    private TextView txMode;
    private CheckBox cbInvertY;
    private Button btnAddSrc, btnDelSrc, btnAddBasic, btnAddOverlay, btnDelType, btnSave, btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreferenceHelper.getInstance().setContext(getApplicationContext());
        // The theme is selected before super.onCreate and setContentView, so the inflated views
        // use it.
        ThemeSelector.selectTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mce_editor);

        spSource = findViewById(R.id.mce_sp_source);
        spType = findViewById(R.id.mce_sp_type);
        spSrcType = findViewById(R.id.mce_sp_src_type);
        spStorage = findViewById(R.id.mce_sp_storage);
        spSource.setAdapter(newAdapter(new String[0]));
        spType.setAdapter(newAdapter(new String[0]));
        spSrcType.setAdapter(newAdapter(SRC_TYPES));
        spStorage.setAdapter(newAdapter(STORAGES));
        spSource.setOnItemSelectedListener(this);
        spType.setOnItemSelectedListener(this);

        edSrcName = findViewById(R.id.mce_ed_src_name);
        edSrcFile = findViewById(R.id.mce_ed_src_file);
        edTypeName = findViewById(R.id.mce_ed_type_name);
        edUrl = findViewById(R.id.mce_ed_url);
        edSubdomain = findViewById(R.id.mce_ed_subdomain);
        edTypeFile = findViewById(R.id.mce_ed_type_file);
        edTheme = findViewById(R.id.mce_ed_theme);
        edDefZoom = findViewById(R.id.mce_ed_def_zoom);
        edMinZoom = findViewById(R.id.mce_ed_min_zoom);
        edMaxZoom = findViewById(R.id.mce_ed_max_zoom);
        edMaxAvailZoom = findViewById(R.id.mce_ed_max_avail_zoom);
        txMode = findViewById(R.id.mce_tx_mode);
        cbInvertY = findViewById(R.id.mce_cb_invert_y);

        // On save these are checked in this order, and the first empty one gets the focus.
        required = new EditText[]{edSrcName, edTypeName, edDefZoom, edMinZoom, edMaxZoom, edMaxAvailZoom};
        for (EditText et : required)
            et.addTextChangedListener(new CheckEmpty(et));

        btnAddSrc = findViewById(R.id.mce_btn_add_src);
        btnDelSrc = findViewById(R.id.mce_btn_del_src);
        btnAddBasic = findViewById(R.id.mce_btn_add_basic);
        btnAddOverlay = findViewById(R.id.mce_btn_add_overlay);
        btnDelType = findViewById(R.id.mce_btn_del_type);
        btnSave = findViewById(R.id.mce_btn_save);
        btnCancel = findViewById(R.id.mce_btn_cancel);
        for (Button b : new Button[]{btnAddSrc, btnDelSrc, btnAddBasic, btnAddOverlay, btnDelType, btnSave, btnCancel})
            b.setOnClickListener(this);

        // The temporary instance starts on the source and type selected in the preferences; from
        // here on the selection is set on the instance only.
        mc = MapConfig.getTmpInstance();
        // This also sets curSrc and curType, which storeFields writes into from then on.
        showSource();
    }

    @Override
    public void onBackPressed() {
        // Back discards the temporary instance like Cancel. No result is set, so the caller gets
        // RESULT_CANCELED.
        MapConfig.deleteTmpInstance();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == btnSave) {
            // Stored before the check, so the typed values stay in the instance when saving stops
            // at an empty field. Only the fields on screen are checked.
            storeFields();
            for (EditText et : required) {
                if (et.getText().length() == 0) {
                    Toast.makeText(this, R.string.mce_fill_field, Toast.LENGTH_SHORT).show();
                    et.requestFocus();
                    return;
                }
            }
            // Written before deleteTmpInstance, while mc still holds the edits.
            mc.writeMapConfig();
            MapConfig.deleteTmpInstance();
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (v == btnCancel) {
            MapConfig.deleteTmpInstance();
            finish();
            return;
        }

        // Every other button stores the fields first. The steps below change the current source or
        // type, and showSource then overwrites the fields.
        storeFields();
        if (v == btnAddSrc) {
            // A source needs at least one basic map type, the config reads type 0 of every source.
            MapSource ms = new MapSource();
            // An empty name, so CheckEmpty marks it once shown and saving asks for it.
            ms.setName("");
            MapType mt = new MapType();
            mt.setName("");
            ms.add(mt);
            mc.mapSource.add(ms);
            // The new source is the last one; its type 0 is the basic type added above.
            mc.setCurrentMapSrc(mc.mapSource.size() - 1);
            mc.setCurrentMapType(0);
        }
        if (v == btnDelSrc) {
            mc.removeCurrentMapSrc();
            // After removal the first source is selected. One always remains, because the delete
            // button is disabled for the last source.
            mc.setCurrentMapSrc(0);
            mc.setCurrentMapType(0);
        }
        if (v == btnAddBasic || v == btnAddOverlay) {
            MapType mt = new MapType();
            mt.setName("");
            if (v == btnAddOverlay) {
                // The mode is set before add. The new type is then taken as the last overlay, e.g.
                // with 2 overlays before it its index is LAYER_OVERLAY + 2.
                mt.mMode = "overlay";
                curSrc.add(mt);
                mc.setCurrentMapType(MapConfig.LAYER_OVERLAY + curSrc.mMapTypeOvr.size() - 1);
            } else {
                curSrc.add(mt);
                mc.setCurrentMapType(curSrc.mMapTypeBas.size() - 1);
            }
        }
        if (v == btnDelType) {
            mc.removeCurrentMapType();
            // Basic type 0 always exists, because the last basic type cannot be removed.
            mc.setCurrentMapType(0);
        }
        showSource();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position check skips the event that setEntries raises when showSource selects the
        // current entry. Without it, adding a type would store the fields again and reset the type
        // to 0.
        if (parent == spSource && position != mc.getCurrentMapSrc()) {
            storeFields();
            mc.setCurrentMapSrc(position);
            mc.setCurrentMapType(0);
            showSource();
        }
        if (parent == spType && typeIndex(position) != mc.getCurrentMapType()) {
            storeFields();
            mc.setCurrentMapType(typeIndex(position));
            showSource();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private ArrayAdapter<String> newAdapter(String[] items) {
        // The list is an ArrayList because setEntries calls clear and addAll. An adapter over a
        // fixed-size list throws on those.
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new ArrayList<>(Arrays.asList(items)));
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    /**
     * Replaces the entries and selects the given position; the same position as before raises no
     * selection event.
     */
    @SuppressWarnings("unchecked")
    private void setEntries(Spinner sp, String[] entries, int position) {
        // The cast holds for spSource and spType, which onCreate gives a newAdapter.
        ArrayAdapter<String> a = (ArrayAdapter<String>) sp.getAdapter();
        a.clear();
        a.addAll(entries);
        sp.setSelection(position);
    }

    /**
     * Position in the list of getMapTypeEntriesAll (basic types, then overlays) to the map type
     * index that MapSource uses (basic from 0, overlays from LAYER_OVERLAY).
     */
    private int typeIndex(int position) {
        int basic = mc.getCurrentMapSrcData().mMapTypeBas.size();
        // E.g. with 3 basic types, position 4 is the second overlay, LAYER_OVERLAY + 1.
        return position < basic ? position : MapConfig.LAYER_OVERLAY + position - basic;
    }

    /**
     * Inverse of typeIndex. E.g. with 3 basic types, LAYER_OVERLAY + 1 gives position 4. This
     * holds while basic indices stay below LAYER_OVERLAY.
     */
    private int typePosition(int index) {
        int basic = mc.getCurrentMapSrcData().mMapTypeBas.size();
        return index < MapConfig.LAYER_OVERLAY ? index : basic + index - MapConfig.LAYER_OVERLAY;
    }

    /**
     * Fills the lists and the fields from the current source and map type of the instance.
     */
    private void showSource() {
        curSrc = mc.getCurrentMapSrcData();
        curType = curSrc.getMapType(mc.getCurrentMapType());

        setEntries(spSource, mc.getMapSrcEntries(), mc.getCurrentMapSrc());
        setEntries(spType, mc.getMapTypeEntriesAll(), typePosition(mc.getCurrentMapType()));

        // An unknown value selects entry 0, and storeFields will then write that entry back.
        spSrcType.setSelection(Math.max(0, Arrays.asList(SRC_TYPES).indexOf(curSrc.mType)));
        spStorage.setSelection(Math.max(0, Arrays.asList(STORAGES).indexOf(curSrc.mStorage)));
        edSrcName.setText(curSrc.getName());
        edSrcFile.setText(curSrc.mFile);

        txMode.setText(curType.mMode);
        edTypeName.setText(curType.getName());
        edUrl.setText(curType.mUrl);
        edSubdomain.setText(curType.mSubdomain);
        edTypeFile.setText(curType.mFile);
        edTheme.setText(curType.mTheme);
        edDefZoom.setText(Integer.toString(curType.mDefaultZoom));
        edMinZoom.setText(Integer.toString(curType.mMinZoom));
        edMaxZoom.setText(Integer.toString(curType.mMaxZoom));
        edMaxAvailZoom.setText(Integer.toString(curType.mMaxAvailZoom));
        cbInvertY.setChecked(curType.mInvertY);

        // The last source, and the last basic type of a source, cannot be removed.
        btnDelSrc.setEnabled(mc.mapSource.size() > 1);
        // Overlays can always be removed.
        btnDelType.setEnabled(curType.mMode.equals("overlay") || curSrc.mMapTypeBas.size() > 1);
    }

    /**
     * Writes the fields into the source and map type they were filled from.
     */
    private void storeFields() {
        // Nothing is shown yet, so there is nowhere to store.
        if (curSrc == null)
            return;
        curSrc.mType = SRC_TYPES[spSrcType.getSelectedItemPosition()];
        curSrc.mStorage = STORAGES[spStorage.getSelectedItemPosition()];
        // A name is written (as the default name) only when edited, so names given per language
        // stay as they are.
        if (!edSrcName.getText().toString().equals(curSrc.getName()))
            curSrc.setName(edSrcName.getText().toString());
        curSrc.mFile = edSrcFile.getText().toString();

        if (!edTypeName.getText().toString().equals(curType.getName()))
            curType.setName(edTypeName.getText().toString());
        curType.mUrl = edUrl.getText().toString();
        curType.mSubdomain = edSubdomain.getText().toString();
        curType.mFile = edTypeFile.getText().toString();
        curType.mTheme = edTheme.getText().toString();
        curType.mDefaultZoom = parseZoom(edDefZoom, curType.mDefaultZoom);
        curType.mMinZoom = parseZoom(edMinZoom, curType.mMinZoom);
        curType.mMaxZoom = parseZoom(edMaxZoom, curType.mMaxZoom);
        curType.mMaxAvailZoom = parseZoom(edMaxAvailZoom, curType.mMaxAvailZoom);
        curType.mInvertY = cbInvertY.isChecked();
    }

    /**
     * An empty or unreadable field keeps the old value; CheckEmpty marks the empty one.
     */
    private int parseZoom(EditText et, int old) {
        // E.g. "" or "12a" keep the old value. A signed number such as "-1" is accepted.
        try {
            return Integer.parseInt(et.getText().toString());
        } catch (NumberFormatException e) {
            return old;
        }
    }
}
