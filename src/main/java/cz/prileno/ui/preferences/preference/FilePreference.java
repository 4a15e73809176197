package cz.prileno.ui.preferences.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import cz.prileno.R;

/**
 * Custom preference to implement XML file parameters
 */
public class FilePreference extends EditTextPreference {

    String fileMask = ".*";
    String fileLabel = "";
    String exclude = null;

    public FilePreference(Context context) {
        super(context);
    }

    public FilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // When attrs is given, a missing mask attribute sets fileMask to null and replaces the
            // ".*" default.
            fileMask = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "mask");
            exclude = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "exclude");
            // The TypedArray is never recycled here. Index 1 depends on the order of attributes
            // declared in the FilePreference styleable.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FilePreference);
            fileLabel = a.getString(1);
        }
    }

    /**
     * This constructor reads no attributes, so the field defaults stay in place: mask ".*", empty
     * label and no exclude.
     */
    public FilePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @return the exclude
     */
    public String getExclude() {
        return exclude;
    }

    /**
     * @return the fileLabel
     */
    public String getFileLabel() {
        return fileLabel;
    }

    /**
     * @return the fileMask
     */
    public String getFileMask() {
        return fileMask;
    }

    /**
     * @param exclude the exclude to set
     */
    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    /**
     * @param fileLabel the fileLabel to set
     */
    public void setFileLabel(String fileLabel) {
        this.fileLabel = fileLabel;
    }

    /**
     * @param fileMask the fileMask to set
     */
    public void setFileMask(String fileMask) {
        this.fileMask = fileMask;
    }
}
