/*
 * Browses the file system from a start directory and returns a chosen path through
 * OnDialogResultListener. Each getDir call lists one directory into the parallel item and path
 * lists. The list click handler reads those lists by position to descend into folders or to pick a
 * file. The optional format spinner must be set up with setFileFormat or setFileMask before the
 * dialog is first shown, because onCreate reads its adapter only then. When dlgHandle is zero or
 * more, the chosen path and format index are stored in default shared preferences, and the handle
 * constructor reads them back on the next use.
 */
package cz.prileno.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import cz.prileno.R;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * This is general purpose dialog for selecting of alternatively entering of filenames. Dialog can operate in three modes:
 * open (filename to open in certain directory), save (filename + directory in which file will be saved) and select
 * (browsing only directories).
 * <p/>
 * Optionally a File format spinner is shown, next to edit line. The selected format index is returned together
 * with the path.
 */
public class FileSelDlg extends Dialog implements android.view.View.OnClickListener {
    // mode
    public final static int MODE_OPEN = 0;
    public final static int MODE_SAVE = 1;
    public final static int MODE_DIR = 2;
    //
    public final static int HANDLE_NONE = -1;
    public final static int HANDLE_SAVE_GPX = 1;
    public final static int HANDLE_SAVE_FN = 2;
    public final static int HANDLE_OPEN_GPX = 3;
    /**
     * At 100 or above, the handle constructor restores only the remembered format index, not the
     * path, and the dialog opens at the root passed in.
     */
    public final static int HANDLE_SAVE1_GPX = 100;

    private final Context c;
    private final OnDialogResultListener resultListener;
    // param
    private int mode, dlgHandle;
    private String fileMask;
    /**
     * Holds the mask parts from setFileMask in spinner order, so a spinner position selects its
     * own mask.
     */
    private String[] fileMaskList; // select the right asociated wildcards
    private ArrayAdapter<String> spFormatArrayAdapter = null;
    /**
     * The directory the first listing starts in; after construction it is never null and falls
     * back to "/".
     */
    private String root;
    // ui
    private TextView myPath;
    private EditText edFileName;
    private ListView list;
    private Button okButton;
    private Button cancelButton;
    private Spinner spFormat;
    // data
    private String dirPath;
    /**
     * Holds the rows shown in the list: first is true for folders, including "../", and second is
     * the label. Entry i of path is the full path for row i, and getDir rebuilds both lists
     * together.
     */
    private ArrayList<Pair<Boolean, String>> item = null;
    private List<String> path = null;
    /**
     * Names are tested with String.contains, so a file is hidden when its name appears anywhere in
     * this string; the empty default hides nothing.
     */
    private String exclude = "";
    // ext
    private int fileFormatIndex;
    /**
     * The file name split off a root that is not a directory; in save mode it is prefilled into
     * the edit field.
     */
    private String currFile = null;

    /**
     * A mask of "[dir]" forces MODE_DIR. A root that is not an existing directory is split:
     * "/sdcard/track.gpx" gives root "/sdcard" and currFile "track.gpx", while "x" has no parent
     * and ends as root "/" with currFile "x".
     */
    public FileSelDlg(Context c, OnDialogResultListener resultListener, int mode, String fileMask, String root) {
        super(c);
        this.dlgHandle = HANDLE_NONE;
        this.c = c;
        this.resultListener = resultListener;
        this.mode = mode;
        this.fileMask = fileMask;
        if ("[dir]".equals(fileMask))
            this.mode = MODE_DIR;
        File temp = new File(root);
        if (temp.isDirectory()) {
            this.root = root;
        } else {
            this.root = temp.getParent();
            this.currFile = temp.getName();
        }
        if (this.root == null)
            this.root = "/";
    }

    /**
     * With a handle of zero or more, restores the format index from "FileSelDlgFormat"+handle.
     * Below 100 it also restores the path from "FileSelDlg"+handle, which replaces the passed
     * root. The stored value is a full file path such as "/sdcard/a.gpx", so it is split below
     * into root "/sdcard" and currFile "a.gpx".
     */
    public FileSelDlg(Context c, OnDialogResultListener resultListener, int mode, int dlgHandle, String fileMask,
                      String root) {
        super(c);
        String tmpRoot = null;
        this.c = c;
        this.resultListener = resultListener;
        this.mode = mode;
        this.dlgHandle = dlgHandle;
        this.fileMask = fileMask;
        //
        if (dlgHandle >= 0) {
            // Get remembered file name & format
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
            fileFormatIndex = pref.getInt("FileSelDlgFormat" + this.dlgHandle, 0);
            if (this.dlgHandle < 100)
                tmpRoot = pref.getString("FileSelDlg" + this.dlgHandle, null);
        }
        if (tmpRoot != null)
            root = tmpRoot;
        File temp = new File(root);
        if (temp.isDirectory()) {
            this.root = root;
        } else {
            this.root = temp.getParent();
            this.currFile = temp.getName();
        }
        if (this.root == null)
            this.root = "/";
    }

    /**
     * Create dialog starting in the root folder. Dirs are general.
     * Files are filter via fileMask
     */
    public FileSelDlg(Context c, OnDialogResultListener resultListener, int mode, String fileMask) {
        super(c);
        this.dlgHandle = HANDLE_NONE;
        this.c = c;
        this.resultListener = resultListener;
        this.mode = mode;
        this.fileMask = fileMask;
        // fileFormatIndex stays 0 and currFile stays null, so the spinner starts at its first
        // entry and the name field starts empty.
        this.root = "/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ae_main);
        edFileName = findViewById(R.id.edit_file_name);
        spFormat = findViewById(R.id.spFormat);
        // The spinner is shown only when setFileFormat or setFileMask ran before the first show;
        // fileFormatIndex then selects the remembered or default entry.
        if (spFormatArrayAdapter != null) {
            spFormat.setAdapter(spFormatArrayAdapter);
            spFormat.setSelection(fileFormatIndex);
            spFormat.setVisibility(View.VISIBLE);
        } else {
            spFormat.setVisibility(View.GONE);
        }
        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        switch (mode) {
            case MODE_OPEN:
                // In open mode, tapping a file ends the dialog, so the name field and OK button
                // are hidden; changing the spinner swaps the filter mask and relists the current
                // directory.
                edFileName.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                spFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long id) {
                        // Relies on setFileMask, which fills fileMaskList in the same order as the
                        // spinner entries.
                        fileMask = fileMaskList[position]; // fileMaskList[] is built in setFileMask()
                        String[] tmpMask = fileMask.split("\\|");
                        fileMask = tmpMask[0];
                        getDir(dirPath);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                break;

            case MODE_SAVE:
                if (currFile != null) {
                    edFileName.setText(currFile);
                }
                break;

            // Directory mode keeps OK, which returns dirPath plus "/" and the empty name, for
            // example "/sdcard/".
            case MODE_DIR:
                edFileName.setVisibility(View.GONE);
        }
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        list = findViewById(android.R.id.list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes path, which getDir fills in step with the adapter rows; row 0 is
            // "../" unless the listed directory is "/".
            File sel = new File(path.get(position));
            if (sel.isDirectory()) {
                if (sel.canRead())
                    getDir(path.get(position));
                else {
                    new AlertDialog.Builder(c).setTitle("[" + sel.getName() + "] folder can't be read!")
                            .setPositiveButton("OK", (dialog, which) -> {
                            })
                            .show();
                }
            } else {
                // In open mode, a file tap stores and reports the result just as OK does; in other
                // modes it only copies the name into the edit field for confirmation.
                if (mode == MODE_OPEN) {
                    String sPath = sel.getAbsolutePath();
                    fileFormatIndex = spFormat.getSelectedItemPosition();
                    if (dlgHandle >= 0) {
                        saveCurrentPath(sPath);
                        saveCurrentFormat(fileFormatIndex);
                    }
                    if (spFormatArrayAdapter == null)
                        resultListener.onResult(sPath);
                    else
                        resultListener.onResult(sPath, fileFormatIndex);
                    dismiss();
                } else {
                    edFileName.setText(sel.getName());
                }
            }
        });

        myPath = findViewById(R.id.path);
        // getDir writes to myPath and list, so it must run after both are found.
        getDir(root);
    }

    @Override
    public void onClick(View v) {
        // Cancel reports onCancel and stores nothing in preferences.
        if (v == cancelButton) {
            resultListener.onCancel();
            dismiss();
        }
        if (v == okButton) {
            // Joins the directory last listed with the typed name; an empty field gives the
            // directory with a trailing slash.
            String sPath = dirPath + "/" + edFileName.getText();
            fileFormatIndex = spFormat.getSelectedItemPosition();
            if (dlgHandle >= 0) {
                saveCurrentPath(sPath);
                saveCurrentFormat(fileFormatIndex);
            }
            // The overload that carries the format index is used only when a spinner adapter was
            // set.
            if (spFormatArrayAdapter == null)
                resultListener.onResult(sPath);
            else
                resultListener.onResult(sPath, fileFormatIndex);
            dismiss();
        }
    }

    /**
     * Uses the given names as spinner entries without masks; it returns the dialog so calls can be
     * chained before show().
     */
    public FileSelDlg setFileFormat(String[] sFormats) {
        spFormatArrayAdapter = new ArrayAdapter<String>(c,
                android.R.layout.simple_spinner_item, sFormats);
        spFormatArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        return this;
    }

    /**
     * Each line define: file mask "|" name. Be carreful: used mask and name comes
     * from SAME line!
     *
     * @param sFileMask : String defining possible file formats - one line per format
     */
    public FileSelDlg setFileMask(String[] sFileMask) {
        // Each entry must have the form "mask|name". The mask goes into fileMaskList, and the
        // entry in the caller's array is overwritten with the name, which the spinner then shows.
        // An entry without "|" makes tmpMask[1] throw ArrayIndexOutOfBoundsException.
        fileMaskList = new String[sFileMask.length];
        for (int ix = 0; ix < sFileMask.length; ix++) {
            String[] tmpMask = sFileMask[ix].split("\\|");
            fileMaskList[ix] = tmpMask[0];
            sFileMask[ix] = tmpMask[1];
        }
        spFormatArrayAdapter = new ArrayAdapter<String>(c,
                android.R.layout.simple_spinner_item, sFileMask);
        spFormatArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        return this;
    }

    /**
     * Save format for reusing
     */
    private void saveCurrentFormat(int format) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = pref.edit();

        // commit writes synchronously, so the value is stored before the result callback runs.
        editor.putInt("FileSelDlgFormat" + dlgHandle, format);
        editor.commit();
    }


    /**
     * Save current path to shared preferences for reusing
     */
    private void saveCurrentPath(String sPath) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("FileSelDlg" + dlgHandle, sPath);
        editor.commit();
    }

    /**
     * Rebuilds item and path for one directory, updates the location label and installs a fresh
     * adapter.
     */
    private void getDir(String sDirPath) {
        File f;
        File[] files;

        item = new ArrayList<Pair<Boolean, String>>();
        path = new ArrayList<String>();

        f = new File(sDirPath);
        files = f.listFiles();
        // listFiles returns null for a missing, non-directory or unreadable path; in that case the
        // data folder from PreferenceHelper is listed instead and becomes dirPath.
        if (files == null) {
            sDirPath = PreferenceHelper.getInstance().getDataFolder();
            f = new File(sDirPath);
            files = f.listFiles();
        }
        dirPath = sDirPath; // valid dirPath
        myPath.setText(c.getResources().getString(R.string.ae_location) + ": " + sDirPath);
        // Only the exact string "/" gets no "../" row; that row's path is the parent, so "/sdcard"
        // leads back to "/".
        if (!sDirPath.equals("/")) {
            item.add(new Pair<Boolean, String>(true, "../"));
            path.add(f.getParent());
        }

        if (files != null) {
            NameFileComparator comparator = new NameFileComparator();
            // Sorting first keeps all folders ahead of all files in the rows.
            Arrays.sort(files, comparator);
            for (File file : files) {
                // Folders are listed regardless of mask and exclude, so navigation still works
                // when no file matches.
                if (file.isDirectory()) {
                    item.add(new Pair<Boolean, String>(true, file.getName() + "/"));
                    path.add(file.getPath());
                } else {
                    if (mode == MODE_DIR) // don't show any files
                        continue;
                    // A null mask shows every file. Otherwise the whole name must match the
                    // regular expression: .*\.gpx matches "a.gpx" but not "a.gpx.bak".
                    if (fileMask == null) {
                        item.add(new Pair<Boolean, String>(false, file.getName()));
                        path.add(file.getPath());
                    } else if (file.getName().matches(fileMask) && !exclude.contains(file.getName())) {
                        item.add(new Pair<Boolean, String>(false, file.getName()));
                        path.add(file.getPath());
                    }
                }
            }
        }

        ExplorerAdapter exp = new ExplorerAdapter(getContext(), R.layout.ae_row, item);
        list.setAdapter(exp);
    }

    public FileSelDlg setExclude(String exclude) {
        this.exclude = exclude;
        return this;
    }

    /**
     * Sort files to ensure order: directories, files.
     * The same two categories are compared via their names (alphabet)
     */
    private class NameFileComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            String a = lhs.getName();
            String b = rhs.getName();

            // The "0" prefix for folders and "1" for files puts every folder first: folder "Zeta"
            // becomes "0Zeta" and file "alpha" becomes "1alpha", so Zeta sorts ahead. Names within
            // one group compare ignoring case.
            a = lhs.isDirectory() ? "0" + a : "1" + a;
            b = rhs.isDirectory() ? "0" + b : "1" + b;

            return a.compareToIgnoreCase(b);
        }
    }

    /**
     * Items in adapter: icon (file, folder) + name
     */
    private class ExplorerAdapter extends ArrayAdapter<Pair<Boolean, String>> {

        private final ArrayList<Pair<Boolean, String>> items;
        private final Context c;

        public ExplorerAdapter(Context context, int textViewResourceId,
                               ArrayList<Pair<Boolean, String>> objects) {
            super(context, textViewResourceId, objects);
            this.c = context;
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when the list passes one and inflates a new row only
            // otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.ae_row, null);
            }
            Pair<Boolean, String> o = items.get(position);

            TextView tv = v.findViewById(R.id.rowtext);
            tv.setText(o.second);
            // first chooses between the folder and file icon drawn left of the name.
            if (o.first) {
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder, 0, 0, 0);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
            }

            return v;
        }
    }
}
