/*
 * Edits a file or folder path as text, placing a "…" button beside the dialog's edit field that
 * opens a FileSelDlg. The selector reports back through onResult, which writes the chosen path
 * into the field with the data folder prefix removed, so paths inside that folder are kept
 * relative. The mask read from XML decides between folder mode ("[dir]") and file mode with a
 * two-entry filter list. The field value itself is saved by the EditTextPreference base class.
 */
package cz.prileno.ui;

import android.content.Context;
import android.content.res.Resources;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cz.prileno.R;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

public class FilePreference extends EditTextPreference implements OnDialogResultListener{
	/**
	 * Assigned when the dialog view is bound, and written by onResult when the selector returns.
	 */
	EditText editText = null;
	/**
	 * The same pattern serves as the "all files" filter entry.
	 */
	String fileMask = ".*";
	String fileLabel = "";
	String exclude = null;
	
	public String getFileMask() {
		return fileMask;
	}

	public void setFileMask(String fileMask) {
		this.fileMask = fileMask;
	}

	public FilePreference(Context context) {
		super(context);
	}
	
	public FilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// getAttributeValue returns null when the attribute is absent, so fileMask then
			// becomes null instead of keeping ".*".
			fileMask = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "mask");
			exclude = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "exclude");
			fileLabel = context.obtainStyledAttributes(attrs, R.styleable.FilePreference).getString(1); 
		}
	}

	/**
	 * This constructor reads no attributes, so the mask stays ".*", the label empty and exclude
	 * null.
	 */
	public FilePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		editText = (EditText) view.findViewById(android.R.id.edit);
		ViewGroup container = (ViewGroup) editText.getParent();

		Button button = new Button(getContext());
		button.setText("\u2026");

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// With a weight sum of 6, the field takes 5/6 of the row width and the button 1/6.
		layout.setWeightSum(6);

		editText.setPadding(20, 30, 20, 30);
		editText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

		// A view can have only one parent, so the field must leave its container before it is
		// added to the row.
		container.removeView(editText);
		layout.addView(editText);
		layout.addView(button);
		container.addView(layout); 
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mask "[dir]" switches to folder selection with MODE_DIR; any other mask
				// selects files with MODE_OPEN.
				if ("[dir]".equals(fileMask)) {
					FileSelDlg filesel = new FileSelDlg(getContext(), FilePreference.this, FileSelDlg.MODE_DIR, fileMask, editText.getText().toString());
					filesel.show();
				} else {
					Resources resources = PreferenceHelper.getInstance().getContext().getResources();
					String path = editText.getText().toString();
					// Relative paths are resolved against the data folder. For example,
					// "maps/a.map" becomes the data folder plus "/maps/a.map".
					if (!path.startsWith("/"))
						path = PreferenceHelper.getInstance().getDataFolder() + "/" + path;
					FileSelDlg filesel = new FileSelDlg(getContext(), FilePreference.this, FileSelDlg.MODE_OPEN, fileMask, path);
					// Each filter entry has the form "pattern|label": first the configured mask
					// with its label, then ".*" for all files.
					filesel.setExclude(exclude).setFileMask(new String[]{fileMask + "|" + fileLabel, ".*|" + resources.getString(R.string.file_all)}).show();
				}
			}
		});
	}

	@Override
	public void onResult(String path) {
		// Every occurrence of the data folder plus "/" is removed. For example, with data folder
		// "/sd/app", "/sd/app/maps/a.map" becomes "maps/a.map", while paths outside it stay
		// absolute.
		editText.setText(path.replace(PreferenceHelper.getInstance().getDataFolder() + "/", ""));
	}
	
	@Override
	public void onResult(String path, int resultId) {
		// The result id is ignored, so both callbacks behave the same.
		onResult(path);
	}
	
	@Override
	public void onCancel() {
		// ignored
	}
}
