package cz.prileno.utils;

/**
 * Callbacks from a dialog. The two-argument result also carries a number telling what the result
 * is, such as a file format or a mode.
 */
public interface OnDialogResultListener {
    void onCancel();
    void onResult(String result);
    void onResult(String result, int tag);
}
