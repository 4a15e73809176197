/*
 * Shows a cache's short and long descriptions as HTML in a WebView, with a sliding drawer whose
 * editor switches between the cache's note and its variables. LoadListing rebuilds the page off
 * the UI thread through buildListing and adjustImages, then setContent loads it; this happens when
 * the page becomes visible, when the invert button flips the colours, and after a successful image
 * download. The scroll offset is kept in GlobalDataManager.listingYPos and restored after each
 * page load. Editor text is written back to the cache when the drawer closes, on pause and when
 * the page is hidden.
 */
package cz.prileno;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.ToggleButton;

import cz.prileno.utils.FileDownloadRequest;
import cz.prileno.utils.FileDownloadService;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.ImDbAdapter;
import cz.prileno.utils.PreferenceHelper;
import cz.prileno.view.AdWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class GcDetListing extends GcDetBase implements FileDownloadService.FileDownloadListener
{
	private Button slideHandleButton;
	private SlidingDrawer slidingDrawer;
	private EditText editText;
	private ToggleButton switchText;
	private AdWebView wv;
	private Button invertButton;
	/**
	 * URLs whose download was reported as failed; adjustImages does not queue these again, so a
	 * failing image is not requested on every rebuild.
	 */
	private final ArrayList<String> wrongUrl = new ArrayList<String>();
	/**
	 * Stays null until buildListing first runs; while it is null, setContent does nothing and
	 * setUserVisibleHint skips saving when the page is hidden.
	 */
	private StringBuilder listing = null;
	/**
	 * Flipped by invertButton; buildListing combines it with the light-theme preference to pick a
	 * white or black background.
	 */
	private boolean invert = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MainActivity.deleteTmpFiles();
		cache = GlobalDataManager.getInstance().getCurrentCache();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		/* inflater.inflate is used with the attachToRoot parameter set to false because the system is already inflating the fragment into the container.
		*  Passing true (or passing a parent to which the fragment can be attached) would set up a redundant view group in the final UI layout. */
        View rootView = inflater.inflate(R.layout.gc_detail_listing, container, false);
        
        // Note / variables editor
        editText = rootView.findViewById(R.id.editText1);
		editText.setText(cache.note);

		// Drawer handle
		slideHandleButton = rootView.findViewById(R.id.handle);

		// Slide drawer
		slidingDrawer = rootView.findViewById(R.id.slidingDrawer);
    	slidingDrawer.setOnDrawerOpenListener(() -> slideHandleButton.setBackgroundResource(R.drawable.handle_expanded_background));
    	// Closing the drawer copies the editor text into the cache before the handle is redrawn,
    	// so the handle's look reflects the just-edited note or variables.
    	slidingDrawer.setOnDrawerCloseListener(() -> {updateNote(); setDrawerHandleCollapsed();});
    	
    	switchText = rootView.findViewById(R.id.button1);
    	switchText.setOnClickListener(v ->
			{
				// The toggle has already changed state when the click arrives, so switching to
				// variables first stores the editor text as the note (updateNote(false)), and
				// switching back stores it as the variables.
				if(switchText.isChecked())
				{
					updateNote(false);
					editText.setText(cache.variables);
					editText.setHint(R.string.det_vars_hint);
				}
				else
				{
					updateNote(true);
					editText.setText(cache.note);
					editText.setHint(R.string.det_note_hint);
				}
			});
    	
		invertButton = rootView.findViewById(R.id.button2);
		invertButton.setOnClickListener(v ->
		{
			invert = !invert;
			// The rebuild runs asynchronously and onPostExecute loads the new page; the offset
			// saved here is what onPageFinished restores after the reload.
			new LoadListing().execute();
			saveScrollPosition();
			setContent();
		});

    	// Listing
        wv = rootView.findViewById(R.id.webView1);
        wv.setWebViewClient(new WebViewClient()
        {
        	@Override
        	public void onPageFinished(WebView webView, String url)
        	{
        		super.onPageFinished(webView, url);

        		// Scroll to previous position
        		Handler handler = new Handler();
				// Restores the saved vertical offset 200 ms after the page finishes loading,
				// keeping the current horizontal offset.
				handler.postDelayed(() -> wv.scrollTo(wv.getScrollX(), GlobalDataManager.getInstance().listingYPos), 200);
        	}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.startsWith("imgload"))
				{
					// Download image
					String urlHttp = url.replace("imgload", "http");

					FileDownloadRequest request = new FileDownloadRequest(urlHttp, cache);
					FileDownloadService.getInstance().add(request);
					FileDownloadService.getInstance().setListener(GcDetListing.this);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}

				// Returning true stops the WebView from navigating itself; every link is handled
				// here, either as an image download or as an external ACTION_VIEW intent.
				return true;
			}
        });
		// Only records the scroll offset; returning false leaves the long click to the default
		// handling.
		wv.setOnLongClickListener(v ->
		{
			saveScrollPosition();
			return false;
		});

		WebSettings settings = wv.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
        settings.setBuiltInZoomControls(true); 
        
		return rootView;
	}

	
	@Override
	public void onResume()
	{
		setDrawerHandleCollapsed();
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		updateNote();
		cache.saveNote();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		
		if(isVisibleToUser)
		{
			// The listing is rebuilt every time the page becomes visible, so it follows the cache
			// currently selected in GlobalDataManager.
			new LoadListing().execute();
			
			// setUserVisibleHint can be called before onCreateView, when the views do not exist
			// yet.
			if(switchText != null && editText != null)
			{
				if(switchText.isChecked()) // variables
				{
					editText.setText(cache.variables);
					editText.setHint(R.string.det_vars_hint);
				}
				else // notes
				{
					editText.setText(cache.note);
					editText.setHint(R.string.det_note_hint);
				}
			}
		}
		else
		{
			if(listing != null) // Fragment instantiation is done lazily => instance not necessary exists
			{
				updateNote();
				cache.saveNote();
				saveScrollPosition();
				
				// Hide keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				
				slidingDrawer.close();
			}
		}
	}

	private class LoadListing extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background build, so buildListing works on the
			// currently selected cache.
			cache = GlobalDataManager.getInstance().getCurrentCache();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			buildListing();

			return null;
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			setContent();
		}
	}
	
	/**
	 * Runs on LoadListing's background thread and replaces listing with a fresh page: theme style,
	 * the img_missing placeholder style, the short description followed by a rule, the long
	 * description, and blank lines at the end.
	 */
	private void buildListing()
	{
		// Get day/night mode
		boolean lightTheme = PreferenceHelper.getInstance().isLightTheme();
		listing = new StringBuilder();
		listing.append("<html><head>");
		// True when exactly one of lightTheme and invert is set, e.g. a dark theme with invert on
		// gives a white background.
		if((lightTheme && !invert) || (!lightTheme && invert))
			listing.append("<style> BODY {background:white; color:black;} </style>");
		else
			listing.append("<style> BODY {background:black; color:white;} </style>");
        listing.append("<style> .img_missing {background:silver; color:black; padding:10px; margin:2px; text-align:center} </style>");
        listing.append("</head><body>");
        
        if(cache != null)
        {
        	if(cache.shortDescr != null)
        	{	
        		listing.append(adjustImages(cache.shortDescr));
        		
        		listing.append("<hr>");
        	}
        	if(cache.longDescr != null)
        		listing.append(adjustImages(cache.longDescr));
        }

        listing.append("<br>&nbsp;<br>&nbsp;<br>&nbsp;</body></html>");
	}

	// Remove local <img> tags; point remote ones to images from the sqlite database or download / mark them as missing
	private String adjustImages(String str)
	{
		// Tags are found in str while replacements go into the copy urlStr, so the positions found
		// in str stay valid. If a tag has no closing '>', pos2 becomes -1 and the loop stops.
		int pos1Old = 0;
		int pos1 = 0;
		int pos2 = 0;
		int srcPos;
		int srcEnd;
		int titlePos;
		String imgTag;
		String tmpImgStr;
		String imgName;
		String base;
		String query;
		String localName;
		String urlStr = str;

		while((pos1Old = str.indexOf("<img", pos1)) > -1 && pos2 > -1)
		{
			pos1 = pos1Old;
			pos2 = str.indexOf(">", pos1 + 1);
			imgTag = null;
			// With pos2 at -1, substring throws and imgTag stays null. Single quotes become double
			// quotes so that the src regex and the quote searches below handle both quoting
			// styles.
			try{imgTag = str.substring(pos1, pos2 + 1).replace("\'", "\"");}catch(Exception ignored){}

			if(imgTag != null)
			{
				// Remove line-breaks from img tag
				tmpImgStr = imgTag.replaceAll("\n", " ");

				if(tmpImgStr.matches("<\\s*img.*src\\s*=\\s*\"https?://.*\"\\s*/?>")) // onlineimg (HTTP img can be missing in imgDB)
				{
					srcPos = imgTag.indexOf("http://");
					// An http URL is looked for first; https is searched only when no http URL is
					// present.
					if(srcPos == -1) // remote https source
					{
						srcPos = imgTag.indexOf("https://");
					}

					if (srcPos > -1)
					{
						try
						{
							// The URL runs from its scheme up to the next double quote.
							srcEnd = imgTag.indexOf("\"", srcPos + 1);
							URI uri = new URI(imgTag.substring(srcPos, srcEnd));
							base = uri.getPath();
							query = uri.getQuery();
							// The last path segment, e.g. path "/images/x.png" gives "x.png".
							imgName = base.substring(base.lastIndexOf("/") + 1);

							// Smiley icons go to the shared standard folder; other images go to
							// the cache's tmp folder as "<code>-<name>".
							if(imgName.startsWith("icon_smile"))
								localName = PreferenceHelper.getInstance().getStdImgFolder() + File.separator + imgName;
							else
							{
								localName = PreferenceHelper.getInstance().getCacheFolder(cache.code, "/tmp") + File.separator + cache.code + "-" + imgName;
							}

							if (query != null)
							{
								// Appending the query keeps different queries on one path in
								// separate files, e.g. query "a=1&amp;b=2/3" adds "_a=1&b=2_3".
								localName += "_" + query.replaceAll("&amp;", "&").replace('/', '_').replace(File.separatorChar, '_');
							}
							
							// Open database connection
							ImDbAdapter imgDb = new ImDbAdapter();
							try
							{
								if(imgDb.open() != null)
								{
									// The key has "&amp;" decoded to "&", matching how the source
									// URL was stored; the same decoding is used for the download
									// request.
									byte[] img = imgDb.getImage(uri.toString().replaceAll("&amp;", "&"));

									if(img != null && img.length > 0)
									{
										try
										{
											// Save image to disk
											FileOutputStream fos = new FileOutputStream(localName);
											fos.write(img, 0, img.length);
											fos.close();
										}
										catch (IOException e)
										{}

										// Every occurrence of the remote URL in urlStr is
										// replaced, so repeated uses of one image all point to the
										// local file.
										urlStr = urlStr.replace(uri.toString(), "file://" + localName);

										// Close database connection
										imgDb.close();
									}
									else
									{
										// Close database connection
										imgDb.close();

										// Download when online images saving enabled
										if(PreferenceHelper.getInstance().getSaveImages())
										{
											// Download only if not failed already
											if (!wrongUrl.contains(uri.toString()))
											{
												FileDownloadRequest request = new FileDownloadRequest(uri.toString().replaceAll("&amp;", "&"), cache);
												FileDownloadService.getInstance().add(request);

												// Registering this fragment means a finished
												// download calls onFileDownloadFinished, which
												// rebuilds the listing.
												FileDownloadService.getInstance().setListener(this);
											}
										}
										else
										{
											// When image saving is off, the tag is replaced by a
											// grey box containing the tag's title, if it has one,
											// in bold and a link with the imgload scheme that
											// starts a download when tapped.
											imgName = "";
											titlePos = imgTag.indexOf("title");
											if(titlePos > -1)
											{
												// Takes the text from "title" up to the closing
												// quote, e.g. title="Map" yields title="Map without
												// the last quote, and replaceFirst then strips
												// title=" to leave Map.
												imgName = imgTag.substring(titlePos, imgTag.indexOf("\"", imgTag.indexOf("\"", titlePos + 1) + 1));
												imgName = "<b>" + imgName.replaceFirst("(?i)title\\s*=\\s*\"", "") + "</b><p>";
											}
											urlStr = urlStr.replace(imgTag, "<div class=\"img_missing\">" + imgName + "<a href =\"" + uri.toString().replace("http", "imgload") + "\" class=\"img_missing\">" + getResources().getString(R.string.img_missing) + "</a></div>");
										}
									}
								}
							}
							catch(SQLException e)
							{}
						}
						catch (URISyntaxException e){}
					}
				}
				else if(!tmpImgStr.matches("<\\s*img.*src\\s*=\\s*\"https?://.*\"\\s*/?>")) // Local file
				{
					// Remove <img> tags from local sources
					urlStr = urlStr.replace(imgTag, "");
				}

				// Continues the search just after the '>' of the tag that was handled.
				pos1 = pos2 + 1;
			}
		}

		return urlStr;
	}

	private void setContent()
	{
		if(listing != null)
		{
			wv.getSettings().setAllowFileAccess(true);
			wv.loadDataWithBaseURL("", listing.toString().replaceAll("marquee", "div"), "text/html", null, "");
		}
	}
	
	private void updateNote()
	{
		// Before onCreateView, switchText is null and there is no editor text to store.
		if(switchText == null)
			return;
		updateNote(switchText.isChecked());
	}

	/** Stores the editor's text as the variables or as the note, recording a change. */
	private void updateNote(boolean variables)
	{
		String newValue;
		
		if(variables)
		{
			newValue = editText.getText().toString();
			// Changes the value only when it really changed, and an empty editor does not turn a
			// null value into "": e.g. with note null and the editor empty, the note stays null
			// and noteChanged is left untouched.
			if (!newValue.equals(cache.variables) && (newValue.length() != 0 || cache.variables != null))
			{
				cache.variables = newValue;
				cache.noteChanged = true;
			}
		}
		else
		{
			newValue = editText.getText().toString();
			if (!newValue.equals(cache.note) && (newValue.length() != 0 || cache.note != null))
			{
				cache.note = newValue;
				cache.noteChanged = true;
			}
		}
	}

	private void setDrawerHandleCollapsed()
	{
		// The collapsed handle gets the focused look when either the note or the variables has
		// text.
		if ((cache.note != null && cache.note.length() != 0) || (cache.variables != null && cache.variables.length() != 0))
		{
			slideHandleButton.setBackgroundResource(R.drawable.handle_collapsed_focused);
		}
		else
		{
			slideHandleButton.setBackgroundResource(R.drawable.handle_collapsed_background);
		}
	}

	@Override
	public void onFileDownloadFinished(String url, boolean failed)
	{
		// Failed URLs are remembered so adjustImages does not queue them again; a success saves
		// the offset and rebuilds the listing.
		if (failed)
		{
			if (!wrongUrl.contains(url))
			{
				wrongUrl.add(url);
			}
		}
		else
		{
			saveScrollPosition();

			// Refresh webView
			new LoadListing().execute();
		}
	}

	private void saveScrollPosition()
	{
		// The offset is kept in GlobalDataManager so it survives rebuilds; onPageFinished reads it
		// back.
		GlobalDataManager.getInstance().listingYPos = wv.getScrollY();
	}
}
