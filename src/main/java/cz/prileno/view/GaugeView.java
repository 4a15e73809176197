/*
 * Compound view that inflates the gauge layout into itself and shows a label and a value in two
 * TextViews. The label, value and multi flag can come from GaugeView XML attributes. The setters
 * keep each String field and its TextView in step.
 */
package cz.prileno.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.prileno.R;

public class GaugeView extends LinearLayout {
    private String label;
    private String value;
    private TextView tvLabel = null;
    private TextView tvValue = null;
    private final Context context;
    @SuppressWarnings("unused")
    private boolean multi;

    public GaugeView(Context context) {
        super(context);
        this.context = context;
        initGauge(null);
    }

    public GaugeView(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
        initGauge(set);
    }

    private void initGauge(AttributeSet attrs) {
        LayoutInflater layoutInflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.gauge, this, true);

        tvLabel = (TextView) findViewById(R.id.textView1);
        tvValue = (TextView) findViewById(R.id.textView2);

        // Styleable indexes used: 0 is the label, 2 is the value and 1 is the multi flag; only
        // non-null strings replace the text the layout already has.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GaugeView);
            String l = a.getString(0);
            label = l;
            if (l != null) tvLabel.setText(label);
            l = a.getString(2);
            value = l;
            if (l != null) tvValue.setText(value);
            multi = a.getBoolean(1, false);
            // The multi flag only adds a right-hand icon to the label.
            if (multi)
                tvLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_btn_round_more_normal, 0);
            a.recycle();
        }
    }

    public void setLabel(String label) {
        this.label = label;
        tvLabel.setText(label);
    }

    public void setValue(String value) {
        this.value = value;
        tvValue.setText(value);
    }

    /**
     * Returns the last value from a setter or attribute, not whatever the TextView shows at the
     * time.
     */
    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

}
