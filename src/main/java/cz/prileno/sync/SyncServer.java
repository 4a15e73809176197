/*
 * Runs an embedded HTTP server on port 8080 that lets another device pull data from the app and
 * push data and files into it. Each request enters serve, which picks a handler by method and URI
 * prefix (export, import, drafts, tracks, settings or upload) and returns a fixed-length text
 * response. Progress messages from the server, and from the command classes it passes itself to as
 * callback, are posted through a Handler to the registered listener, so setListener must be called
 * before start. Chunked uploads share the total field across requests, and it resets whenever a
 * chunk arrives with offset 0.
 */
package cz.prileno.sync;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import cz.prileno.R;
import cz.prileno.cmd.CmdDrafts;
import cz.prileno.cmd.CmdExport;
import cz.prileno.cmd.CmdGpxImport;
import cz.prileno.cmd.CmdTrack;
import cz.prileno.map.MapConfig;
import cz.prileno.utils.CacheExportGPX;
import cz.prileno.utils.FileUtils;
import cz.prileno.utils.PreferenceHelper;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own IfSyncCallback so command classes can report progress through it, and their
 * messages are re-posted to the real listener.
 */
public class SyncServer extends NanoHTTPD implements IfSyncCallback {

    /**
     * Bytes written across all chunks of the current upload; reset only when a chunk with offset 0
     * arrives, so it assumes the chunks of one file come in sequence.
     */
    private int total;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the server; build the server on a thread that has one, such as the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Dereferenced inside every posted runnable, so it must be set before start or any request.
     */
    private IfSyncCallback listener;

    public SyncServer() {
        super(8080);
    }

    @Override
    public void start() throws IOException {
        // The message is posted before the socket is bound, so the listener may show it even if
        // super.start throws.
        publishProgress(1, getString(R.string.sync_https_listens));
        super.start();
    }

    @Override
    public void stop() {
        publishProgress(1, getString(R.string.sync_httpd_finished));
        super.stop();
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> params, Map<String, String> files) {
        String answer;
        String format;
        String geocast;
        String mimeType = "text/html";
        Response.Status status = Response.Status.OK;

        // Level 9 carries the connection state for the listener and is sent on every request.
        publishProgress(9, "connected");
        publishProgress(1, getString(R.string.sync_req_received) + ": " + method);
        publishProgress(1, "URI: " + uri);

        answer = "unknown operation";

        if (method.equals(Method.GET)) {
            if (uri.startsWith("/ping")) {
                publishProgress(1, getString(R.string.sync_operation) + ": ping");
                answer = "ok";
            }

            if (uri.startsWith("/exit")) {
                publishProgress(1, getString(R.string.sync_operation) + ": exit");
                syncFinish();
                answer = "disconnected";
            }

            if (uri.startsWith("/serverName")) {
                publishProgress(1, getString(R.string.sync_operation) + ": serverName");
                answer = Build.MANUFACTURER + " " + Build.MODEL;
            }

            if (uri.startsWith("/info")) {
                publishProgress(1, getString(R.string.sync_operation) + ": info");
                answer = PreferenceHelper.getInstance().exportIniStr();
            }

            if (uri.startsWith("/mapConfig")) {
                publishProgress(1, getString(R.string.sync_operation) + ": mapConfig");
                answer = MapConfig.getInstance().getMapConfig();
                mimeType = "text/xml";
            }

            if (uri.startsWith("/cache")) {
                publishProgress(1, getString(R.string.sync_operation) + ": cache");
                geocast = getEntityKey(uri);
                if (geocast != null) {
                    // getEntityKey keeps the quotes, so /cache('A','B') yields 'A','B' and splits
                    // into two quoted items passed as they are to CmdExport.export, while a single
                    // item has its quotes stripped first.
                    final String[] items = geocast.split(",");
                    publishProgress(1, getString(R.string.sync_caches_to_be_proc) + ": " + items.length);
                    if (items.length == 1) {
                        geocast = items[0].replaceAll("'", "");
                        publishProgress(0, getString(R.string.sync_export) + " (" + geocast + ")");
                        answer = CacheExportGPX.exportSingle(geocast, true);
                    } else {
                        answer = CmdExport.export(items, this);
                    }
                    // A null result from either export is reported as plain text naming the key,
                    // with mimeType left as text/html.
                    if (answer == null) {
                        answer = geocast + " not found";
                    } else{
                        mimeType = "text/xml";
                    }
                }
            }

            if (uri.startsWith("/lastUpd")) {
                publishProgress(1, getString(R.string.sync_operation) + ": lastUpd");
                try {
                    format = "";
                    geocast = null;
                    // Splitting after the leading slash puts the key segment first, e.g.
                    // /lastUpd('k')/GGT/('r') becomes [lastUpd('k'), GGT, ('r')], giving key 'k'
                    // and region 'r' with quotes kept.
                    String[] parts = uri.substring(1).split("/");
                    if (parts.length == 1) {
                        format = "GPX";
                        mimeType = "text/xml";
                    } else {
                        if (parts[1].toUpperCase(Locale.getDefault()).equals("GGT")) {
                            format = "GGT";
                        }
                        if (parts[1].toUpperCase(Locale.getDefault()).equals("GPX")) {
                            format = "GPX";
                            mimeType = "text/xml";
                        }
                    }
                    geocast = getEntityKey(parts[0]);
                    if (geocast != null) {
                        String region = parts.length > 2 ? getEntityKey(parts[2]) : null;
                        publishProgress(1, getString(R.string.sync_params) + ": " + geocast + "; " + format + "; " + region);
                        answer = CmdExport.exportLastUpd(geocast, format, region, this);
                    } else {
                        publishProgress(1, getString(R.string.sync_invalid_uri));
                        answer = "Invalid URI";
                    }
                } catch (Exception e) {
                    publishProgress(1, getString(R.string.sync_invalid_uri));
                    answer = "Invalid URI";
                }
            }

            if (uri.startsWith("/drafts")) {
                publishProgress(1, getString(R.string.sync_operation) + ": drafts");
                // keep and the /send or /publish choice are substring tests anywhere in the URI,
                // so /drafts/publish/keep sends with publish true and keep true.
                boolean keep = uri.contains("keep");
                if (uri.contains("/send")) {
                    answer = CmdDrafts.sendToWeb(PreferenceHelper.getInstance().getContext(), this, false, keep);
                    publishProgress(0, getString(R.string.sync_done) + ": " + answer);
                } else {
                    if (uri.contains("/publish")) {
                        answer = CmdDrafts.sendToWeb(PreferenceHelper.getInstance().getContext(), this, true, keep);
                        publishProgress(0, getString(R.string.sync_done) + ": " + answer);
                    } else {
                        // A plain GET /drafts returns the exported drafts as UTF-8 text and sends
                        // nothing.
                        answer = CmdDrafts.export();
                        mimeType = "text/plain; charset=utf-8";
                    }
                }
            }

            if (uri.startsWith("/tracks")) {
                publishProgress(1, getString(R.string.sync_operation) + ": tracks");
                // Without a parenthesised id the request returns the track list instead of a
                // single track.
                geocast = getEntityKey(uri);
                if (geocast == null) {
                    answer = CmdTrack.getList();
                    mimeType = "text/plain; charset=utf-8";
                } else {
                    format = "";
                    // For example /tracks(12)/KML gives id 12 and format KML, and /tracks(12)
                    // alone defaults to GPX.
                    String[] parts = uri.substring(1).split("/"); //tracks
                    if (parts.length == 1) {
                        format = "GPX";
                        mimeType = "text/xml";
                    } else {
                        if (parts[1].toUpperCase(Locale.getDefault()).equals("GPX")) {
                            format = "GPX";
                            mimeType = "text/xml";
                        }
                        if (parts[1].toUpperCase(Locale.getDefault()).equals("KML")) {
                            format = "KML";
                            mimeType = "text/xml";
                        }
                        if (parts[1].toUpperCase(Locale.getDefault()).equals("PLT")) {
                            format = "PLT";
                            mimeType = "text/plain";
                        }
                    }
                    // Only reachable with two or more segments, so parts[1] exists here.
                    if (format.length() == 0) {
                        publishProgress(1, "Unknown track format" + ": " + parts[1]);
                        answer = "Unknown track format";
                    } else {
                        try {
                            // The id must be a bare number: /tracks('12') keeps the quotes, fails
                            // parsing and is reported as an invalid id.
                            long id = Long.parseLong(geocast);
                            answer = CmdTrack.getTrack(id, format);
                        } catch (NumberFormatException e) {
                            publishProgress(1, "Invalid track ID" + ": " + geocast);
                            answer = "Invalid track ID";
                        }
                    }
                }
            }

            if (uri.startsWith("/settings")) {
                answer = PreferenceHelper.getInstance().saveToString();
            }

            // Imports from a file named in the request parameters, passing replace through as
            // received.
            if (uri.startsWith("/import")) {
                CmdGpxImport cgi = new CmdGpxImport();
                cgi.setListnerer(this);
                answer = cgi.importFromFile(params.get("file"), params.get("replace"));
            }
        }

        if (method.equals(Method.POST)) {

            // Both /addCache and POST /cache import GPX text from the gpx form field.
            if (uri.startsWith("/addCache") || uri.startsWith("/cache")) {
                //addCache
                publishProgress(1, getString(R.string.sync_operation) + ": " + "cache");
                publishProgress(0, getString(R.string.sync_import));
                CmdGpxImport cgi = new CmdGpxImport();
                cgi.setListnerer(this);
                answer = cgi.importFromString(params.get("gpx"), params.get("replace"));
            }

            if (uri.startsWith("/drafts")) {
                publishProgress(1, getString(R.string.sync_operation) + ": " + "drafts");
                answer = CmdDrafts.updateDrafts(PreferenceHelper.getInstance().getContext(), this, params.get("drafts"));
                publishProgress(0, getString(R.string.sync_done) + ": " + answer);
            }

            if (uri.startsWith("/settings")) {
                answer = PreferenceHelper.getInstance().loadFromString(params.get("settings"));
            }

            if (uri.startsWith("/uploadfile")) {
                answer = uploadFile(params, files);
                // Error results from uploadFile start with ERR, and that prefix is the only thing
                // that turns the response into a 500.
                if (answer.startsWith("ERR")) {
                    status = Response.Status.INTERNAL_ERROR;
                }
            }
        }

        // The whole answer is built in memory and sent with a fixed length.
        return NanoHTTPD.newFixedLengthResponse(status, mimeType, answer);
    }

    /**
     * Handles one chunk of a possibly multi-request upload: the chunk NanoHTTPD saved as a
     * temporary file is copied into filename plus "_" at the given offset, and when done is true
     * that partial file is renamed to its final name.
     */
    private String uploadFile(Map<String, String> params, Map<String, String> files) {
        final String filename = params.get("filename");
        final String srcFile = files.get("filename");
        long size = 0;
        // A missing or non-numeric size becomes 0, which skips the free-space check; likewise a
        // missing or bad offset becomes 0, which starts a new upload.
        try {
            size = Long.parseLong(params.get("size"));
        } catch (NumberFormatException e) {
            size = 0;
        }

        int offset = 0;
        try {
            offset = Integer.parseInt(params.get("offset"));
        } catch (NumberFormatException e) {
            offset = 0;
        }

        boolean done = false;
        if (params.get("done") != null) {
            done = "true".equals(params.get("done"));
        }

        // Offset 0 marks the first chunk: the running total resets and the upload header is shown.
        if (offset == 0) {
            total = 0;
            publishProgress(1, getString(R.string.sync_operation) + ": uploadFile");
            publishProgress(0, getString(R.string.sync_filename) + ": " + filename);
            publishProgress(0, getString(R.string.sync_transfered) + " 0 B");
        }

        publishProgress(1, "Offset: " + String.format("%,d", offset));

        if (filename != null && srcFile != null) { // check file name
            File tmpFile;
            String db = PreferenceHelper.getInstance().getDatabase();
            // The database check is a substring test; otherwise absolute names are used as given
            // and relative ones resolve inside the data folder, e.g. x.map becomes
            // dataFolder/x.map_.
            if (db.contains(filename)) {
                tmpFile = new File(db + "_");
            } else {
                if (filename.startsWith("/")) {
                    tmpFile = new File(filename + "_");
                } else {
                    tmpFile = new File(PreferenceHelper.getInstance().getDataFolder(), filename + "_");
                }
            }
            publishProgress(1, "Tmp file: " + tmpFile);
            tmpFile.exists();
            if (size > 0) { // check available space
                // The declared size is compared with free space in the data folder on every chunk,
                // not only the first.
                long space = FileUtils.getAvailableSpace(new File(PreferenceHelper.getInstance().getDataFolder()));
                if (size > space) {
                    publishProgress(0, getString(R.string.sync_no_space));
                    return "ERR: no space";
                }
            }

            int transfered = 0;
            try {
                InputStream in = null;
                FileOutputStream fos = null;
                FileChannel outchannel = null;
                ByteBuffer buf = null;

                in = new FileInputStream(new File(srcFile));
                // Append is off for offset 0, so a new upload truncates any leftover partial file;
                // later chunks open in append mode and the channel is positioned at offset.
                fos = new FileOutputStream(tmpFile, offset > 0);
                outchannel = fos.getChannel();
                outchannel.position(offset);
                byte[] buffer = new byte[65536];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    buf = ByteBuffer.wrap(buffer, 0, len);
                    outchannel.write(buf);
                    // total spans all chunks since the last offset-0 chunk, while transfered
                    // counts only this one.
                    total += len;
                    transfered += len;
                }
                in.close();
                fos.close();
            } catch (IOException ioe2) {
                String txt = "ERR: File upload error: " + ioe2.getMessage();
                publishProgress(1, getString(R.string.sync_file_load_err) + ": " + ioe2.getMessage());
                return txt;
            }

            publishProgress(1, getString(R.string.sync_transfered) + String.format("%,d", transfered) + " B");
            // The level 2 running total is sent only when verbose sync logging is off.
            if (!PreferenceHelper.getInstance().isSyncVerbLog()) {
                publishProgress(2, getString(R.string.sync_transfered) + " " + String.format("%,d", total) + " B");
            }

            if (done) {
                // rename tmp file
                File target;
                // The final name is resolved from filename alone, either as an absolute path or
                // inside the data folder.
                if (filename.startsWith("/")) {
                    target = new File(filename);
                } else {
                    target = new File(PreferenceHelper.getInstance().getDataFolder(), filename);
                }
                publishProgress(1, "RENAME");
                publishProgress(1, tmpFile.toString());
                publishProgress(1, "TO");
                publishProgress(1, target.toString());
                if (tmpFile.renameTo(target)) {
                    FileUtils.makeFileDiscoverable(target.toString());
                    publishProgress(0, getString(R.string.sync_rename_tmp) + " ok");
                    publishProgress(0, getString(R.string.sync_fileupload_ok) + ", " + String.format("%,d", total) + " B");
                    // reset config
                    if (target.toString().contains("map-config")) {
                        MapConfig.deleteInstance();
                        publishProgress(1, getString(R.string.sync_reload_map_cfg));
                    }
                } else {
                    publishProgress(0, getString(R.string.sync_rename_tmp) + " " + getString(R.string.sync_failed));
                    publishProgress(0, getString(R.string.sync_fileupload_ok) + ", " + String.format("%,d", total) + " B");
                }
                // The notification sound plays whether or not the rename succeeded, and "ok" is
                // returned in both cases.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (notification != null) //Sound might be missing
                {
                    Ringtone r = RingtoneManager.getRingtone(PreferenceHelper.getInstance().getContext(), notification);
                    if (r != null) {
                        r.play();
                    }
                }
            }
            return "ok";
        }
        publishProgress(1, getString(R.string.sync_missing_file));
        return "ERR: Chybí název nebo obsah souboru";
    }

    // Returns the text between the parentheses, e.g. /cache('key')
    private String getEntityKey(String uri) {
        // The greedy .* runs to the last closing parenthesis and the optional quotes fall inside
        // the span, so /cache('A') gives 'A' with quotes, and a URI without parentheses gives
        // null.
        Pattern pat = Pattern.compile("\\('?.*'?\\)");
        Matcher mat = pat.matcher(uri);
        if (mat.find()) {
            return uri.substring(mat.start() + 1, mat.end() - 1);
        } else {
            return null;
        }
    }

    /**
     * Resolves string resources through the context held by PreferenceHelper, so that context must
     * be set before the server publishes anything.
     */
    private String getString(int id) {
        return PreferenceHelper.getInstance().getContext().getResources().getString(id);
    }

    // level - 0,1,2,9; level == 9 - connection status
    public void publishProgress(final int level, final String value) {
        // Posting moves every listener call onto the handler's thread, whichever server thread
        // produced the message, and messages arrive in posting order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSyncProgress(level, value);
            }
        });
    }

    /**
     * Called for /exit; it only notifies the listener and leaves the server running.
     */
    public void syncFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSyncFinish();
            }
        });
    }

    @Override
    public void onSyncProgress(int level, String value) {
        // Messages from command classes that received this server as callback are re-posted
        // through the handler like the server's own.
        publishProgress(level, value);
    }

    @Override
    public void onSyncFinish() { }

    public void setListener(IfSyncCallback listener) {
        this.listener = listener;
    }
}
