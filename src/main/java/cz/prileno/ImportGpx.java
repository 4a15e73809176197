/*
 * Imports caches and waypoints from a GPX file chosen by the user into the database, then shows a
 * text report. Creating the fragment opens a file dialog, and its result starts a background task
 * that parses the file twice with SAX: once to count caches for the progress bar and once to save
 * them. During the save pass the handler's progress callbacks store each cache and waypoint and
 * commit the transaction in blocks. Counters and a time-stamped log live in the fragment and are
 * filled from the task's thread; writeReport then turns them into status text and asks the
 * activity to show the "IML" fragment.
 */
package cz.prileno;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.prileno.data.GeoCache;
import cz.prileno.data.GpxSAXHandler;
import cz.prileno.ui.FileSelDlg;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.IfReloadable;
import cz.prileno.utils.OnDialogResultListener;
import cz.prileno.utils.PreferenceHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ImportGpx extends Fragment implements OnDialogResultListener {
	/**
	 * Tag cleared from all caches before the save pass and added to each saved cache, so it marks
	 * those from the latest import.
	 */
	public static final String LAST_IMPORT = "LastImport";
	/**
	 * One line per cache from the save pass plus any parse errors; writeReport later puts the
	 * counts in front.
	 */
	private final StringBuffer log = new StringBuffer();
	private String gpxFile = null;
	private GgDbAdapter db = null;
	/**
	 * Latest cache code and name from the handler, combined into progress messages and log lines.
	 */
	private String code = "";
	private String name = "";
	private int importedCaches = 0;
	private int updatedCaches = 0;
	private int importedWpts = 0;
	private int totalCount = 0;
	/**
	 * Items saved since the last commit.
	 */
	private int counter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new FileSelDlg(getActivity(), this, FileSelDlg.MODE_OPEN, FileSelDlg.HANDLE_OPEN_GPX, ".*\\.gpx", PreferenceHelper.getInstance().getDataFolder()).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.import_log, container, false);
	}

	@Override
	public void onResult(String file) {
		gpxFile = file;

		new ImportGPXTask().execute();
	}
	
	@Override
	public void onCancel() {
		// Cancelling the file choice still shows a report, with all counts at zero.
		writeReport();
	}
	

	private void writeReport() {
		// E.g. 3 new caches, 2 updated and 5 waypoints give three count lines and a blank line
		// above the log.
		log.insert(0, "Počet importovaných keší: " + importedCaches + "\n"
				+ "Počet aktualizovaných keší: " + updatedCaches + "\n"
				+ "Počet importovaných waypointů: " + importedWpts + "\n" + "\n");

		GlobalDataManager.getInstance().setStatus(0, log.toString());

		if (getActivity() instanceof IfReloadable) {
			((IfReloadable) getActivity()).setFragment("IML", true);
		}
	}


	@Override
	public void onResult(String ret, int requestCode) {
		// nothing
		
	}

	private class ImportGPXTask extends AsyncTask<Void, String, Void> implements
			GpxSAXHandler.onGpxProgressListener {
		private final SimpleDateFormat timeFormater = new SimpleDateFormat(
				"H:mm:ss", Locale.US);
		private GpxSAXHandler dataHandler;
		private ProgressDialog progressDialog;
		private String savingMessage;

		@Override
		protected void onPreExecute() {
			savingMessage = getString(R.string.dlg_saving);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Message width is the screen width minus 20 px, capped at 480: a 1080 px screen gives
			// 480, a 400 px screen gives 380.
			int width = Math.min(metrics.widthPixels - 20, 480);

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getString(R.string.imp_progress) + " \""
					+ gpxFile + "\"");
			progressDialog.setCancelable(true);
			// Back during import marks the task cancelled, so onCancelled runs instead of
			// onPostExecute; the handler's cancel is called, and the dialog returns as a
			// non-cancelable spinner while the finally block commits.
			progressDialog.setOnCancelListener(dialog -> {
                cancel(true);
                dataHandler.cancel();
                progressDialog.setMessage(getString(R.string.dlg_saving));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            });
			progressDialog.show();

			// Called after show(); two lines leave room for a long file path or a code and name.
			TextView textView = progressDialog.getWindow().findViewById(android.R.id.message);
			textView.setLines(2);
			textView.setWidth(width);
		}

		@Override
		protected Void doInBackground(Void... aVoid) {
			SAXParserFactory factory;
			SAXParser parser;
			XMLReader xmlReader;

			// first pass only counts the caches for the progress bar
			try {
				factory = SAXParserFactory.newInstance();
				parser = factory.newSAXParser();
				xmlReader = parser.getXMLReader();
				// Turns off loading of external general and parameter entities for this reader.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dataHandler = new GpxSAXHandler(this, true);
				xmlReader.setContentHandler(dataHandler);
				xmlReader.parse(new InputSource(new FileInputStream(gpxFile)));
				
			} catch (ParserConfigurationException e) {
				log.append("\n\nParse error: " + e);
				Log.e("SAX XML", "sax parse error", e);
				// A failure in the counting pass returns before the database is opened, so nothing
				// is changed and the report shows only the error.
				return null;
			} catch (SAXException e) {
				log.append("\n\nError: " + e);
				Log.e("SAX XML", "sax error", e);
				return null;
			} catch (IOException e) {
				log.append("\n\nParse IO error: " + e);
				Log.e("SAX XML", "sax parse io error", e);
				return null;
			}
			
			db = GgDbAdapter.getInstance();

			db.open();
			db.deleteAllTags(LAST_IMPORT);
			db.beginGgTransaction();
			// The first pass's count sets the bar's maximum; each name callback advances it by
			// one.
			progressDialog.setMax(totalCount);

			try {
				factory = SAXParserFactory.newInstance();
				parser = factory.newSAXParser();
				xmlReader = parser.getXMLReader();
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dataHandler = new GpxSAXHandler(this, false);
				xmlReader.setContentHandler(dataHandler);
				xmlReader.parse(new InputSource(new FileInputStream(gpxFile)));
				
			} catch (ParserConfigurationException e) {
				log.append("\n\nParse error: " + e);
				Log.e("SAX XML", "sax parse error", e);
			} catch (SAXException e) {
				log.append("\n\nError: " + e);
				Log.e("SAX XML", "sax error", e);
			} catch (IOException e) {
				log.append("\n\nParse IO error: " + e);
				Log.e("SAX XML", "sax parse io error", e);
			}finally {
				try {
					// These dialog calls run off the UI thread; any exception they throw is
					// ignored so the commit below still happens.
					progressDialog.setIndeterminate(true);
					publishProgress(getString(R.string.dlg_saving));
				} catch (Exception e) {
					// nothing
				}
				db.setGgTransactionSuccessful();
						db.endGgTransaction();
				db.close();
			}

			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// nothing
			}
			writeReport();
		}
		
		@Override
		protected void onCancelled() {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// nothing
			}
			writeReport();
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			if (values.length > 0) {
				progressDialog.setMessage(values[0]);
			}
		}

		@Override
		public void onGpxProgress(int state, String param) {
			Calendar calendar;

			// State 4 counts a cache in the first pass; 0 gives a code, 1 a name with a log line
			// and progress step, 2 a finished cache to save, 3 a finished waypoint.
			switch (state) {
			case 4:
				// cache counted during the first pass
				totalCount++;
				break;
			case 0:
				code = param;
				publishProgress(code);
				break;
			case 1:
				name = param;
				publishProgress(code + " - " + name);
				calendar = Calendar.getInstance();
				log.append(timeFormater.format(calendar.getTime()) + " | "
						+ code + " - " + name + "\n");
				progressDialog.incrementProgressBy(1);
				break;
			case 2:
				GeoCache cache = dataHandler.getGeoCache();
				if (cache.tags == null)
					cache.tags = new ArrayList<>();
				cache.tags.add(new Pair<>(LAST_IMPORT, "x"));
				cache.setLite(false);
				// Any result other than 1 or 2 is counted in neither total.
				int res = cache.save(db);
				// 1 = newly saved, 2 = updated
				switch (res) {
				case 1:
					importedCaches++;
					break;
				case 2:
					updatedCaches++;
					break;
				}
				GgDbAdapter.getInstance().saveLastUpdate(cache.code, "gpx");

				
				
				// Caches and waypoints share this counter: with a block size of 50, the 50th saved
				// item commits, resets it to 0 and begins a transaction that the finally block
				// later closes.
				counter++;
				// Commits every COMMIT_BLOCK_SIZE saved items (caches and waypoints together) and
				// opens a new transaction, so a cancel keeps earlier batches.
				if (counter >= GlobalDataManager.COMMIT_BLOCK_SIZE) {
					publishProgress(savingMessage);
					counter = 0;
						db.setGgTransactionSuccessful();
						db.endGgTransaction();
						db.beginGgTransaction();
				}
				break;
				
			case 3:
				// When save returns false the waypoint is updated instead; importedWpts counts
				// both outcomes.
				if (!dataHandler.getWaypoint().save(db)) dataHandler.getWaypoint().update(db);
				importedWpts++;
				counter++;
				if (counter >= GlobalDataManager.COMMIT_BLOCK_SIZE) {
					publishProgress(savingMessage);
					counter = 0;
						db.setGgTransactionSuccessful();
						db.endGgTransaction();
						db.beginGgTransaction();
				}
			}
		}

	}
}
