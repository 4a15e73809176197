/*
 * Lets the user pick one refresh mode from two to four radio buttons and reports it through
 * OnDialogResultListener as a decimal string. labels holds string resource ids in pairs: a radio
 * caption followed by its description. actions holds the mode value for each radio in the same
 * order. The current mode is read from PreferenceHelper under handle when the dialog is created
 * and written back on every click.
 */
package cz.prileno.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.prileno.R;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

/**
 * Used for selecting live refresh of cache details.
 */
public class LiveModeDlg extends Dialog implements android.view.View.OnClickListener {
	public static final int GCL_STATUS = 0;
	public static final int GCL_FULL = 1;
	public static final int GCL_SUMMARY = 2;
	public static final int GCL_LOGS = 3;

	private final OnDialogResultListener resultListener;
	private Button btnOk, btnCancel;
	private final int[] actions;
	private final int[] labels;
	//
	private RadioButton rb1, rb2, rb3, rb4;
	/**
	 * Starts at GCL_STATUS and is replaced in onCreate by the mode stored for handle.
	 */
	private int liveMode = GCL_STATUS; // 0,1,2,...
	private final String handle; // key of the remembered mode

	public LiveModeDlg(Context context, OnDialogResultListener resultListener, int[] labels, int[] actions, String handle) {
		super(context);
		this.resultListener = resultListener;
		this.labels = labels;
		this.actions = actions;
		this.handle = handle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.live_mode_dlg);
		setTitle(getContext().getString(R.string.det_m_refresh));

		btnOk = findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
		btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);

		rb1 = findViewById(R.id.radioButton1);
		rb1.setOnClickListener(this);
		rb1.setText(labels[0]);
		((TextView) findViewById(R.id.textView1)).setText(labels[1]);
		rb2 = findViewById(R.id.radioButton2);
		rb2.setOnClickListener(this);
		rb2.setText(labels[2]);
		((TextView) findViewById(R.id.textView2)).setText(labels[3]);

		// A third pair needs at least six labels and a fourth at least eight; with fewer, that
		// radio and its description are hidden.
		if (labels.length > 4) {
			rb3 = findViewById(R.id.radioButton3);
			rb3.setOnClickListener(this);
			rb3.setText(labels[4]);
			((TextView) findViewById(R.id.about_api)).setText(labels[5]);
		} else {
			rb3 = findViewById(R.id.radioButton3);
			rb3.setVisibility(View.GONE);
			((TextView) findViewById(R.id.about_api)).setVisibility(View.GONE);
		}

		if (labels.length > 6) {
			rb4 = findViewById(R.id.radioButton4);
			rb4.setOnClickListener(this);
			rb4.setText(labels[6]);
			((TextView) findViewById(R.id.textView4)).setText(labels[7]);
		} else {
			rb4 = findViewById(R.id.radioButton4);
			rb4.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textView4)).setVisibility(View.GONE);
		}

		liveMode = PreferenceHelper.getInstance().getLiveMode(handle);
		// A radio is checked only when its action equals the stored mode, so with no match all
		// start unchecked; rb3 and rb4 are checked only when actions has that many entries.
		if (liveMode == actions[0])
			rb1.setChecked(true);
		if (liveMode == actions[1])
			rb2.setChecked(true);
		if (actions.length > 2 && liveMode == actions[2])
			rb3.setChecked(true);
		if (actions.length > 3 && liveMode == actions[3])
			rb4.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			// Reports the last chosen action value, for example "2" for action 2.
			resultListener.onResult(Integer.toString(liveMode));
			dismiss();
		}
		if (v == btnCancel) {
			dismiss();
		}
		// A radio updates liveMode only when the click left it checked.
		if (v == rb1 && rb1.isChecked())
			liveMode = actions[0];
		if (v == rb2 && rb2.isChecked())
			liveMode = actions[1];
		if (rb3 != null && v == rb3 && rb3.isChecked())
			liveMode = actions[2];
		if (rb4 != null && v == rb4 && rb4.isChecked())
			liveMode = actions[3];
		// Runs after every click, including OK and Cancel, so a radio choice is already stored
		// even when the dialog is then cancelled.
		PreferenceHelper.getInstance().setLiveMode(handle, liveMode);
	}
}
