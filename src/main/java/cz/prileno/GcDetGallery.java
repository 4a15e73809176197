package cz.prileno;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cz.prileno.utils.FileDownloadRequest;
import cz.prileno.utils.FileDownloadService;
import cz.prileno.utils.FileUtils;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.ImDbAdapter;
import cz.prileno.utils.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class GcDetGallery extends GcDetBase implements FileDownloadService.FileDownloadListener{

    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private WebView wv;
    private Uri fileUri;
    private Button captureButton;
    
    /**
     * Maps image location (absolute path or http URL) to display label. The TreeMap keeps one
     * entry per location, so a later source overwrites an earlier one with the same path.
     */
    private Map<String, String> imgList = new TreeMap<>();
    /**
     * The inverse of imgList, sorted by label, which gives the display order. Images sharing a
     * label collapse to one entry: the last in path order wins.
     */
    private Map<String, String> imgListByName = new TreeMap<>();
    private StringBuffer images = null;
    /**
     * Set and cleared in onPreExecute and onPostExecute, both on the UI thread.
     * onFileDownloadFinished uses it so no second build starts while one is running.
     */
    private boolean buildInProgress = false;
    /**
     * Reset before each page load, so the picture listener restores the saved scroll position once
     * per load.
     */
    private boolean scrollDone = false;
    private boolean compact = false;
    public static int MY_PERMISSIONS_REQUEST_WRITE = 1;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.deleteTmpFiles();

        cache = GlobalDataManager.getInstance().getCurrentCache();
    }

    /**
     * doInBackground fills imgList away from the UI thread. onPostExecute renders it, because
     * setContent touches the WebView.
     */
    private class LoadGallery extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            buildInProgress = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            buildImageList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setContent(); // show images
            buildInProgress = false;
        }
    }

    public void onResume() {
        super.onResume();
        // Each resume rebuilds the list, so photos or downloads added while paused appear.
        new LoadGallery().execute();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gc_detail_gallery, container, false);

        wv = v.findViewById(R.id.webView1);
        WebSettings webSettings = wv.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setBuiltInZoomControls(true);

        WebViewClient wvc = new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Restores the vertical scroll saved by saveScrollPosition and keeps the current
                // horizontal scroll.
                view.scrollTo(wv.getScrollX(), GlobalDataManager.getInstance().galleryYPos);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("imgview:")) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    File file = new File(url.replace("imgview://", ""));
                    if (file.exists()) {
                        Log.d("KUK", file.toString());
                        intent.setDataAndType(FileProvider.getUriForFile(
                                getActivity(),
                                "cz.prileno.fileprovider",
                                file), "image/jpg");

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("KUK", e.getMessage());
                        }
                    }
                } else if (url.startsWith("imgload")) {
                    FileDownloadRequest fr = new FileDownloadRequest(url.replace("imgload", "http"), cache);
                    FileDownloadService.getInstance().add(fr);
                    FileDownloadService.getInstance().setListener(GcDetGallery.this);
                } else {
                    // Returning true for every URL means even ordinary links are loaded explicitly
                    // into this same WebView.
                    view.loadUrl(url);
                }
                return true;
            }
        };
        wv.setWebViewClient(wvc);

        // The picture listener applies the saved scroll as content is drawn, because
        // onPageFinished can run before the page has its full height.
        wv.setPictureListener((webView, picture) -> {

            if (!scrollDone) {
                webView.scrollTo(wv.getScrollX(), GlobalDataManager.getInstance().galleryYPos);
                scrollDone = true;
            }
        });

        captureButton = v.findViewById(R.id.button1);

        captureButton.setOnClickListener(clicked -> {

            // Without camera permission, a request is shown and this tap does nothing more; a
            // later tap proceeds once permission is granted.
            if(checkPermission()) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Ensure that there's a camera activity to handle the intent
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = getOutputMediaFile();

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The photo is written straight into the cache's attachment folder as
                        // MyPic_yyyyMMdd_HHmmss.jpg. buildImageList lists it under a formatted
                        // date label.
                        Uri photoUri = FileProvider.getUriForFile(getActivity(), "cz.prileno.fileprovider", photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                }
            }
        });

        return v;
    }

    private boolean checkPermission() {
        boolean result = true;

        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_WRITE);

            // Also returns false while the permission request is still pending.
            result = false;
        }

        return result;
    }

    private void buildImageList() {
        // imgList is cleared but reused, so this and setContent must not run at the same time.
        compact  = PreferenceHelper.getInstance().getComactGallery();
        imgList.clear();
        ImDbAdapter db = new ImDbAdapter();
        try {

            // When the database cannot be opened, db becomes null, which skips both the
            // stored-image and the online-image sections below.
            if(db.open() == null) {
                db = null;
            }

            // offline images
            File offImg = new File(PreferenceHelper.getInstance().getCacheFolder(cache.code, "/offline/inc"));
            if(offImg.exists()) {
                File[] files = offImg.listFiles();
                if(files != null) {
                    for (File imgFile : files) {
                        // The file name must start with the cache code, which is used as a regular
                        // expression prefix.
                        if (imgFile.getName().matches(cache.code + ".*")) {
                            String key = imgFile.getAbsolutePath();
                            String val = imgFile.getName();
                            imgList.put(key, val);
                        }
                    }
                }
            }
        }catch (SQLException e) {
        }

        // sync spoilers
        File sofImg = new File(PreferenceHelper.getInstance().getDataFolder()+"/spoilersync");
        if(sofImg.exists()) {
            File[] files = sofImg.listFiles();
            if(files != null) {
                for (File imgFile : files) {
                    if (imgFile.getName().matches(cache.code + ".*")) {
                        String key = imgFile.getAbsolutePath();
                        String val = imgFile.getName();
                        // Spoiler-sync images are labelled with the file name plus a [SpoilerSync]
                        // suffix. If the folder is missing, it is created for later use.
                        imgList.put(key, val+" [SpoilerSync]");
                    }
                }
            }
        }else{
            sofImg.mkdirs();
        }

        // attachments
        File attach = new File(PreferenceHelper.getInstance().getCacheFolder(cache.code, "/attach"));
        if(attach.exists()) {
            File[] files = attach.listFiles();
            if(files != null) {
                for (File imgFile : files) {
                    if (imgFile.getName().matches(".*.jpg")) {
                        String key = imgFile.getAbsolutePath();
                        String val = imgFile.getName();

                        // Camera photos get a date label. The extension is stripped and the name
                        // is split on underscores. yyyyMMdd becomes dd.MM.yyyy, and HHmmss becomes
                        // HH:mm:ss. If the parts are too short or missing, the exception is
                        // swallowed and the label stays the name without its extension.
                        if(val.startsWith("MyPic")) {
                            val = val.replaceAll("\\..*$", "");
                            String[] pts = val.split("_");
                            try {
                                val = pts[1].substring(6, 8) + "."
                                        + pts[1].substring(4, 6) + "."
                                        + pts[1].substring(0, 4) + " "
                                        + pts[2].substring(0, 2) + ":"
                                        + pts[2].substring(2, 4) + ":"
                                        + pts[2].substring(4, 6);
                            } catch (Exception e) {
                            }
                        }
                        imgList.put(key, val);
                    }
                }
            }
        }

        //local cache images
        if(db != null) {
            List<String> cacheImages = db.getCacheImages(cache.code);
            if (cacheImages != null) {
                int img_cnt = 1;
                // Each stored image is copied to a temp file named by UrlToLocalFile. Only
                // non-empty blobs are written and labelled, as [1], [2] and so on in list order.
                // URI or write failures skip that image without using a number.
                for (String img : cacheImages) {
                    try {
                        URI ru = new URI(img);
                        String fileName = UrlToLocalFile(ru);
                        byte[] imgByte = db.getImage(ru.toString());

                        if (imgByte != null) {
                            if (imgByte.length > 0) {

                                FileOutputStream fos;
                                fos = new FileOutputStream(fileName);
                                fos.write(imgByte, 0, imgByte.length);
                                fos.close();
                                String key = new File(fileName).getAbsolutePath();
                                String val = "[" + img_cnt + "]";
                                imgList.put(key, val);
                                img_cnt++;

                            }
                        }
                    } catch(URISyntaxException | IOException e) {
                    }
                }


                // online images
                if(cache.tags != null) {
                    for(Pair<String, String> tag : cache.tags) {
                        if (tag.first.equals("gcimage")) {
                            if (tag.second.matches("<a href=\"https?://.*\">.*</a>.*")) {
                                int distart = tag.second.indexOf("http://");
                                if (distart < 0) {
                                    distart = tag.second.indexOf("https://");
                                }
                                int diend = tag.second.indexOf("\"", distart);

                                try {
                                    URI ru = new URI(tag.second.substring(distart, diend));
                                    String loc = UrlToLocalFile(ru);

                                    int distart_desc = tag.second.indexOf(">");
                                    int diend_desc = tag.second.indexOf("</a>");
                                    String desc = tag.second.substring(distart_desc + 1, diend_desc);
                                    if (diend_desc + 5 < tag.second.length()) {
                                        desc += " - " + tag.second.substring(diend_desc + 4);
                                    }

                                    String key;
                                    String val;

                                    // Stored bytes are written to the local file, which then
                                    // becomes the key. Otherwise, with the save-images preference
                                    // on, a download to that file is queued and the local path is
                                    // used anyway. Without that preference, the URL is kept, and
                                    // setContent shows it as a missing-image placeholder.
                                    if(db != null) {
                                        byte[] imgByte = db.getImage(ru.toString());
                                        if (imgByte != null && imgByte.length > 0) {
                                            FileOutputStream fos;
                                            try {
                                                fos = new FileOutputStream(loc);
                                                fos.write(imgByte, 0, imgByte.length);
                                                fos.close();
                                            } catch (IOException e) {
                                            }
                                            key = loc;
                                        } else {
                                            if (PreferenceHelper.getInstance().getSaveImages()) {
                                                FileDownloadRequest fr = new FileDownloadRequest(ru.toString(), cache);
                                                FileDownloadService.getInstance().add(fr);
                                                FileDownloadService.getInstance().setListener(this);
                                                key = loc;
                                            } else {
                                                key = ru.toString();
                                            }
                                        }
                                        val = desc;
                                        imgList.put(key, val);
                                    }

                                } catch (URISyntaxException e) {
                                }
                            }
                        }
                    }
                }
            }
        }

        // A catch of SQLException above leaves db non-null, so the adapter is still closed here.
        if (db != null) {
            db.close();
        }
    }

    private void setContent() {

        // The scroll offset is saved before the page is replaced, so a rebuild returns to the same
        // place.
        saveScrollPosition();

        images = new StringBuffer();
        images.append("<html><head><style>");
        if(PreferenceHelper.getInstance().isLightTheme()) {
            images.append("body { margin: 0; padding: 0; background-color: white; color: black; }");
            images.append("a { color: black; }");
        }else{
            images.append("body { margin: 0; padding: 0; background-color: black; color: white; }");
            images.append("a { color: silver; }");
        }
        images.append(".cache_name {text-align:center;font-size:14px;font-weight:bold;padding:3px;}");
        images.append(".list_body {text-align:center;padding-left: 1em; padding-right: 1em;}");
        images.append(".img_missing {background:silver; color:black; padding:10px; margin:2px; text-align:center}");
        images.append("TD {text-align:center; vertical-align:top};");
        images.append("</style></head><body>");
        images.append("<div class=\"cache_name\">");
        images.append(TextUtils.htmlEncode(String.valueOf(cache.name)));
        images.append("</div>");
        images.append("\n");
        images.append("<div class=\"list_body\">");

        imgListByName.clear();
        // Labels become the keys, so the gallery is ordered alphabetically by label rather than by
        // path.
        for (Map.Entry<String, String> entry : imgList.entrySet()) {
            imgListByName.put(entry.getValue(), entry.getKey());
        }


        if(compact) {
            images.append("<table width='100%' border=0>\n");
        }
        boolean tblLine = false;
        for (Map.Entry<String, String> entry : imgListByName.entrySet()) {
            String label = TextUtils.htmlEncode(entry.getKey());
            String target = entry.getValue();
            // In compact mode, tblLine alternates cells: the first opens a row, the second closes
            // it. Three images give one full row and a second row with one cell.
            if(compact) {
                images.append((tblLine) ? "<td width='50%'>" : "<tr><td width='50%'>");
                if (target.startsWith("http")) {
                    images.append("<a href =\"" + TextUtils.htmlEncode(target.replace("http", "imgload")) + "\">");
                    images.append("<div class=\"img_missing\">" + getResources().getString(R.string.img_missing) + "</div></a><br>" + label + "<p>");
                } else {
                    images.append("<a href =\"imgview://" + TextUtils.htmlEncode(target) + "\">");
                    images.append("<img src =\"file://" + TextUtils.htmlEncode(target) + "\" width='90%'></a><br>" + label + "<p>");
                }
                images.append((tblLine) ? "</td></tr>" : "</td>");
                tblLine = !tblLine;

            }else {
                if (target.startsWith("http")) {
                    images.append("<a href =\"" + TextUtils.htmlEncode(target.replace("http", "imgload")) + "\">");
                    images.append("<div class=\"img_missing\">" + getResources().getString(R.string.img_missing) + "</div></a><br>" + label + "<p>");
                } else {
                    images.append("<a href =\"imgview://" + TextUtils.htmlEncode(target) + "\">");
                    images.append("<img src =\"file://" + TextUtils.htmlEncode(target) + "\" width='90%'></a><br>" + label + "<p>");
                }
            }
            images.append("\n");
        }
        if(compact) {
            images.append("</table>\n");
        }
        images.append("</div></body></html>");

        scrollDone = false;
        wv.getSettings().setAllowFileAccess(true);
        wv.loadDataWithBaseURL("", images.toString(), "text/html", null, "");
    }

    private void saveScrollPosition() {
        GlobalDataManager.getInstance().galleryYPos = wv.getScrollY();
    }

    public void onPause() {
        super.onPause();
        // Without a listener, downloads that finish while paused trigger no rebuild; onResume
        // rebuilds anyway.
        FileDownloadService.getInstance().setListener(null);
    }



    @Override
    public void onFileDownloadFinished(String fileName, boolean failed) {
        // A failed download leaves the gallery as it is.
        if(failed) {
            return;
        }

        saveScrollPosition();
        // A completion that arrives while a build is running starts no second build.
        if(!buildInProgress) {
            new LoadGallery().execute();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (fileUri != null){
                    FileUtils.makeFileDiscoverable(fileUri.toString().replace("file://", ""));
                    Toast.makeText(getActivity(), "Image saved to: " + fileUri, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The query is kept so URLs that differ only by query map to different files. For example,
     * /img/a.jpg?w=1 becomes <tmp folder>/CODE-a.jpg_w=1, with CODE being the cache code.
     */
    private String UrlToLocalFile(URI ru) {
        String pth = ru.getPath() + ((ru.getQuery() == null)?"":"_"+ru.getQuery());
        String fn = pth.substring(pth.lastIndexOf("/")+1);
        String fileName = PreferenceHelper.getInstance().getCacheFolder(cache.code, "/tmp") + File.separator + cache.code +"-"+fn;
        return fileName;
    }

    private Uri getOutputMediaFileUri(){
        return  Uri.fromFile(getOutputMediaFile());
    }

    private File getOutputMediaFile() {

        File mediaStorageDir = new File(PreferenceHelper.getInstance().getCacheFolder(cache.code, "/attach"));
        // Returns null when the attachment folder cannot be created, and the capture click then
        // does nothing.
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // The timestamp uses the default locale and has second resolution, so two captures in the
        // same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "MyPic_"+ timeStamp + ".jpg");
    }
}
