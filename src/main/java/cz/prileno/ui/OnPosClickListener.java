/*
 * A callback that receives a clicked view together with the position bound to it.
 */
package cz.prileno.ui;

import android.view.View;

public interface OnPosClickListener {
    void OnCustomClick(View v, int position);
}
