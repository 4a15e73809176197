/*
 * Wraps an OnPosClickListener as a View.OnClickListener and fixes the position at construction, so
 * each row's view reports its own index.
 */
package cz.prileno.ui;

import android.view.View;

public class PosOnClickListener implements View.OnClickListener {

    private final OnPosClickListener callback;
    private final int position;

    public PosOnClickListener(OnPosClickListener callback, int position) {
        this.position = position;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.OnCustomClick(v, position);
    }
}
