package cz.prileno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import cz.prileno.data.GeoCache;
import cz.prileno.utils.CheckEmpty;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.utils.ThemeSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog-style activity to pick a new tag of the cache "code": a category and a value, both
 * offered from the tags in the database or typed anew. Returns "category" and "value" with
 * RESULT_OK; the caller saves the tag.
 */
public class TagAddNew extends Activity implements View.OnClickListener {

	private AutoCompleteTextView edCategory;
	private AutoCompleteTextView edValue;
	/**
	 * Category whose values are in the value field; null before the first load, so the first call
	 * always queries.
	 */
	private String valuesCategory = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceHelper.getInstance().setContext(getApplicationContext());
		ThemeSelector.selectThemePopup(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_add_new);
		setTitle(getString(R.string.scr_tag_add_title) + " " + getIntent().getStringExtra("code"));
		setResult(RESULT_CANCELED);

		edCategory = findViewById(R.id.tag_category);
		edValue = findViewById(R.id.tag_value);
		edCategory.addTextChangedListener(new CheckEmpty(edCategory));

		List<String> categories = new ArrayList<>();
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		// If the database cannot be opened, an empty list is offered and typing still works.
		if (db.open() != null) {
			categories = db.getTagCategories();
			db.close();
		}
		edCategory.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, categories));
		// A picked suggestion loads at once; a typed category loads only when the field loses
		// focus.
		edCategory.setOnItemClickListener((parent, view, position, id) -> loadValues());
		edCategory.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus)
				loadValues();
		});

		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	/**
	 * Offers the values that the chosen category already has.
	 */
	private void loadValues() {
		String category = edCategory.getText().toString().trim();
		// A click followed by a focus loss on the same category queries only once.
		if (category.equals(valuesCategory))
			return;
		valuesCategory = category;
		List<String> values = new ArrayList<>();
		GgDbAdapter db = GgDbAdapter.getInstance(true);
		if (db.open() != null) {
			values = db.getTagValues(category);
			db.close();
		}
		edValue.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, values));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			String category = edCategory.getText().toString().trim();
			// Only the category is required; the value may stay empty.
			if (category.length() == 0) {
				edCategory.setError(getString(R.string.mce_fill_field));
				return;
			}
			String value = edValue.getText().toString().trim();
			// a marker tag without a value would give no marker (GeoCache.getMarkerColor)
			if (category.equals(GeoCache.TAG_MARKER) && value.length() == 0)
				value = GeoCache.TAG_MARKER_VAL;
			setResult(RESULT_OK, new Intent().putExtra("category", category).putExtra("value", value));
		}
		// Cancel, and OK after its result, both finish; cancel keeps the RESULT_CANCELED set in
		// onCreate.
		finish();
	}
}
