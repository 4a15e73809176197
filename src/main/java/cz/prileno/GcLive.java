/*
 * Fragment with three buttons: one opens the GcOAuth login activity, one shows the user's Live
 * account status, and one shows a terms page from the app assets chosen by language. On resume, if
 * the stored access token equals the literal checked there, it opens the login once for this
 * fragment instance. Status is read by an AsyncTask that clears and re-reads the user from
 * GlobalDataManager and builds an HTML table in the background. onPostExecute shows that table in
 * a WebView dialog when showStatusMessage returns true.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import cz.prileno.data.User;
import cz.prileno.utils.GlobalDataManager;
import cz.prileno.utils.PreferenceHelper;

public class GcLive extends Fragment {

	// the login screen is opened by itself only once, so backing out of it stays on this screen
	private boolean loginOpened = false;

	/**
	 * Static, so any Context can show the terms. A language setting of cs or sk, in any letter
	 * case, selects the live-cs.html asset; every other value selects live.html.
	 */
	public static void liveTerms(Context con){
		WebView wv = new WebView(con);
		// if setting is CS or SK
		if (PreferenceHelper.getInstance().getLanguage().equalsIgnoreCase("cs")  ||  PreferenceHelper.getInstance().getLanguage().equalsIgnoreCase("sk") ) {
			wv.loadUrl("file:///android_asset/live-cs.html");
		} else { 
			wv.loadUrl("file:///android_asset/live.html");
		}
		new AlertDialog.Builder(con)
		.setView(wv)
		.setTitle(R.string.live_terms)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gc_live, container, false);
		// register buttons
		Button btnLogin = v.findViewById(R.id.button1);
		btnLogin.setOnClickListener((View v1) -> liveLogin());
		Button btnStatus = v.findViewById(R.id.button2);
		btnStatus.setOnClickListener((View clicked) -> liveStatus());
		Button btnTerms = v.findViewById(R.id.button3);
		btnTerms.setOnClickListener((View clicked) -> liveTerms(getActivity()));
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// open login dialog if not logged in yet
		if (!loginOpened && PreferenceHelper.getInstance().getAccessToken().equals("[empty]")) {
			loginOpened = true;
			liveLogin();
		}


	}

	//---------------------------------------------------------------
	// Live connector
	//---------------------------------------------------------------

	public void liveLogin() {
		// login to gc.com via oauth
		Intent intent = new Intent(getActivity(), GcOAuth.class);
		startActivity(intent);
	}

	public void liveStatus() {
		// A fresh task instance is created per click, because an AsyncTask instance can be
		// executed only once.
		new readGcLiveStatus().execute();
	}

	//---------------------------------------------------------------------------
	// ASYNCTASK for reading download info from user's GC Live account
	//---------------------------------------------------------------------------

	private class readGcLiveStatus extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		/**
		 * message is built only when the status code is 0, and is null otherwise.
		 */
		private StringBuffer message;
		private Resources res;

		protected void onPreExecute() {
			res = getResources();
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_dnl_live), true);
		}		
		
		@Override
		protected Void doInBackground(Void... param) {
			// The stored user is cleared before getUser is called. A null result records status
			// 999 with empty text and leaves message null.
			GlobalDataManager.getInstance().setUser(null);
			// read user info from API
			User user = GlobalDataManager.getInstance().getUser();
			if (user == null) {
				GlobalDataManager.getInstance().setStatus(999, "");
				return null;
			}
			// The table rows put resource labels beside user and GlobalDataManager values,
			// appended into the HTML as they are.
			if (GlobalDataManager.getInstance().getStatusCode() == 0) {
				message = new StringBuffer();
				message.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
				message.append("<html><head>");
				message.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
				message.append("<style>body {background: black; color: white; font-size:10pt; }</style>");
				message.append("</head><body><table width=\"100%\">");
				message.append("<tr><td width=\"50%\"><b>");
				message.append(res.getString(R.string.about_live_1));
				message.append("<b></td><td>");
				message.append(user.nickname);
				message.append("</td></tr>");
				message.append("<tr><td><b>");
				message.append(res.getString(R.string.about_live_2));
				message.append("<b></td><td>");
				message.append(user.memberType);
				message.append("</td></tr>");
				message.append("<tr><td><b>");
				message.append(res.getString(R.string.about_live_3));
				message.append("<b></td><td>");
				message.append(user.findCount);
				message.append("</td></tr>");
				message.append("<tr><td><b>");
				message.append(res.getString(R.string.about_live_4));
				message.append("<b></td><td>");
				message.append(user.hideCount);
				message.append("</td></tr>");
				message.append("<tr bgcolor=\"dimgray\"><td colspan=2\"><b>");
				message.append("Lze je\u0161t\u011b st\u00e1hnout");
				message.append("<b>");
				message.append("</td></tr>");
				message.append("<tr><td><b>");
				message.append(res.getString(R.string.about_live_5));
				message.append("<b></td><td>");
				// The two download values come from GlobalDataManager's getCacheUsed and
				// getLiteCacheUsed.
				message.append(GlobalDataManager.getInstance().getCacheUsed());
				message.append("</td></tr>");
				message.append("<tr><td><b>");
				message.append(res.getString(R.string.about_live_6));
				message.append("<b></td><td>");
				message.append(GlobalDataManager.getInstance().getLiteCacheUsed());
				message.append("</td></tr>");
				message.append("</table>");
			}

			return null;
		}

		protected void onPostExecute(Void unused) {
			// Any failure to dismiss the progress dialog is ignored, so the result handling below
			// still runs.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// nothing
			}
			// the screen was left while the task ran
			if (getActivity() == null)
				return;
			// show error message if any
			if (GlobalDataManager.getInstance().showStatusMessage(getActivity())) {
				WebView wv = new WebView(getActivity());
				wv.loadDataWithBaseURL(null, message.toString(), "text/html", "UTF-8", null);
				new AlertDialog.Builder(getActivity())
				.setView(wv)
				.setTitle(R.string.about_live_status)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			}
		}
	} // asynctask
	
}
