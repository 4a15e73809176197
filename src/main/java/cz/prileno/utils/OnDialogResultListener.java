package cz.prileno.utils;

/**
 * Callbacks from a dialog. The two-argument result carries a waypoint name and type.
 */
public interface OnDialogResultListener {
    void onCancel();
    void onResult(String result);
    void onResult(String wpName, int wpType);
}
