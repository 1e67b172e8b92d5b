/*
 * Lists news from the local SQLite database in the user's language and can refresh that data from
 * a server. On resume, if a network is active and Setting.isNewsUpdate is set, GetUpdatedNews
 * shows the shared progress dialog and asks a ServerHandler to fire message 122 after 500 ms. The
 * handler builds the "ut" parameter and calls PostToServer, which starts an HttpConnection. That
 * connection writes the reply into a cache file and reports back through a local Handler. On
 * success the cached JSON is read, its news and field_data records are written through
 * DBUtils.DataToDB, and init reloads the list from the database.
 */
package hk.gov.jalvizo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.adapter.NewsAdapter;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.database.MySQLiteOpenHelper;
import hk.gov.jalvizo.dataset.NewsData;
import hk.gov.jalvizo.http.HttpConnection;
import hk.gov.jalvizo.setting.Setting;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewsListFragment extends Fragment 
{	
	private ListView mListView;
	/**
	 * Filled by loadData and given to NewsAdapter as the list's backing data. It is cleared and
	 * set to null in onDetach.
	 */
	private ArrayList<NewsData> mNewsList = new ArrayList<NewsData>();
	private LinearLayout mLoadLayout;
	private ListViewAdapter mListViewAdapter;
	private NewsAdapter mNewsAdapter;
	/**
	 * Both parameter sets are wrap-content and are reused each time init builds the loading row.
	 */
	private final ViewGroup.LayoutParams mProgressBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private final ViewGroup.LayoutParams mTipContentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private MainFragmentActivity act;
	/**
	 * Cache folder where HttpConnection writes server replies and where the DID_SUCCEED branch
	 * reads them back.
	 */
	private File jsonPath;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate localized layout.
		Context context = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);
		LayoutInflater localInflater = inflater.cloneInContext(context);
		
		mListViewAdapter = new ListViewAdapter(context);
		
		View view = localInflater.inflate(R.layout.news_list, container, false);
		mListView = (ListView) view.findViewById(R.id.newsList);
		mListView.setScrollbarFadingEnabled(false);
		// The cast assumes the host is MainFragmentActivity. It must be set before init, which
		// builds its views with act.
		act =  ((MainFragmentActivity)getActivity());
		act.getSupportActionBar().show();
		
		init();
		jsonPath = Setting.getCacheDirectory(getActivity(), "HTTP_Request_JSON");
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		// The flag is cleared as soon as the request is scheduled, whether or not it later
		// succeeds, so later resumes do not fetch again until something sets it back to true.
		super.onResume();
		
		// Update news from server if news flag is set to "true" and network is available.
		if(isNetworkAvailable() && Setting.isNewsUpdate){
			GetUpdatedNews();
			// Finish news update.
			Setting.isNewsUpdate = false;
		}		
	}
	
	// When onResume() is called and network is available, check if news is updated from Server.
	private void GetUpdatedNews()
	{
		// progDialog is a static dialog owned by MainFragmentActivity. It is shown only if not
		// already showing, and every result branch of PostToServer dismisses it.
		MainFragmentActivity.progDialog.setMessage(getResources().getString(R.string.ConnToServer));
		if (!MainFragmentActivity.progDialog.isShowing())
			MainFragmentActivity.progDialog.show();
		// Nothing is sent here. The post happens when the delayed message reaches
		// ServerHandler.handleMessage.
		new ServerHandler(Setting.enumWebAction.UpdateNews).sleep(500);
	}
	
	// Retrieve news information from Server. Parse news and store it to database.
	private void PostToServer(final Setting.enumWebAction action, final String URLpath, List<NameValuePair> nameValuePairs, final int inVal, final int port)
	{
		// inVal and port are handed to HttpConnection unchanged, and port is used only on the
		// https branch. The response is cached under jsonPath, so it is read back from disk rather
		// than from msg.
		Setting.log(URLpath);
		Setting.log(nameValuePairs.toString());
		// The same cache file name is used to write the response and to read it back on DID_SUCCEED.
		// It is derived from the URL.
		final String fname = Setting.UrlRemoveSpChar(URLpath) + ".json";
		Setting.log(fname);
		// Created on the main thread while ServerHandler handles its message, so the connection's
		// callbacks run on that thread and may touch the UI.
		Handler handler = new Handler()
		{
			public void handleMessage(android.os.Message msg) 
			{
				switch (msg.what) 
				{
				// Checking status of request
				case HttpConnection.DID_START:
					Setting.log("HTTP Thread Starting connection...");
					break;
				// On connection error
				case HttpConnection.DID_ERROR:
					((Exception) msg.obj).printStackTrace();
					// A connection error closes the progress dialog and shows error code 2, the
					// no-connection message.
					MainFragmentActivity.progDialog.dismiss();
					errorDialog(2);
					break;
				// When connection is successfully retrieve data from server
				case HttpConnection.DID_SUCCEED:
					// Extract saved data from Server.
					byte[] bytearray = Setting.ExtractJsonStream(jsonPath, fname);
					// If decoding fails, result stays empty and the tokenizer throws. The outer
					// catch below then shows error dialog 1, as it does for a reply that is not a
					// JSON object.
					String result = ""; 
					try 
					{
						result = new String(bytearray, "UTF8");
						Setting.log(result);
					} 
					catch (UnsupportedEncodingException e1) 
					{
						e1.printStackTrace();
					}
					
					try 
					{
						// If the top-level value is not a JSON object, the cast throws. The outer
						// catch then reports error code 1.
						JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
						String ut = "";
						try {
							if(action == Setting.enumWebAction.UpdateNews)
							{
								// Update Image count to 0
								Setting.APP_DownloadImageCount = 0;
								// A missing top-level "count" raises JSONException here. Its value
								// is then replaced by the news count.
								int count = json.getInt("count");
								// Expected shape: result[0].news and result[1].field_data, each
								// holding its own count and result array.
								JSONObject json2 = json.getJSONArray("result").getJSONObject(0).getJSONObject("news");
								count = json2.getInt("count");
								// If News count is larger than 0
						        if(count > 0){
									JSONArray jRecord = json2.getJSONArray("result");
									// Rows are written only when the news count is positive. An
									// empty section leaves the table as it was.
									DBUtils.DataToDB(getActivity(), Setting.enumTable.News.ordinal(), "news", jRecord, "");
								}	
								
								// Store the field data to database.
					            json2 = json.getJSONArray("result").getJSONObject(1).getJSONObject("field_data");
					            count = json2.getInt("count");
					            if(count > 0){
					            	JSONArray jRecord = json2.getJSONArray("result");
									DBUtils.DataToDB(getActivity(), Setting.enumTable.FieldData.ordinal(), "field_data", jRecord, "");
								}
					            Setting.log("Setting APP_NEWS_UPDATE_TIME:" + ut);
								// Dismiss progress dialog when news update completes.
					            MainFragmentActivity.progDialog.dismiss();
					            // Rebuilds the adapter from the database so the newly stored rows
					            // show in the list.
					            init();
					            
	                		}
							else
							{
								// For any other action, only a "Description" key is checked. If it
								// is missing, a JSONException leads to error code 1.
								json.getString("Description");
							}
						// When error occurs during parsing Json stream.
						} catch (JSONException e) {
							e.printStackTrace();
							MainFragmentActivity.progDialog.dismiss();
							errorDialog(1);
						} catch (Exception e) {
							e.printStackTrace();
							MainFragmentActivity.progDialog.dismiss();
							errorDialog(1);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						MainFragmentActivity.progDialog.dismiss();
						errorDialog(1);
					}
					break;
				}
			};
		};
		
		// The URL's scheme picks plain post or httpspost. With no network, or a URL with neither
		// prefix, no request is sent.
		if (isNetworkAvailable()) 
		{

			if(URLpath.startsWith("http://"))
				new HttpConnection(handler,act).post(URLpath, jsonPath, fname, nameValuePairs, inVal, Setting.connection_user, Setting.connection_pwd);
			else if(URLpath.startsWith("https://"))
				new HttpConnection(handler,act).httpspost(URLpath, jsonPath, fname, nameValuePairs, inVal, port, Setting.connection_user, Setting.connection_pwd, Setting.isAuSign);			
		}
	}

	/**
	 * Delays the server request: sleep queues message 122, and handleMessage turns it into a
	 * PostToServer call for its action.
	 */
	private class ServerHandler extends Handler {
		private Setting.enumWebAction action;

		public ServerHandler(Setting.enumWebAction action) {
			Setting.log("Action:" + action.toString());
			this.action = action;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// A message still pending after the fragment has left its activity is dropped.
			if (msg.what == 122 && getActivity() != null) {
				if (action == Setting.enumWebAction.UpdateNews) {

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// "ut" carries Setting.APP_UPDATE_TIME as a decimal string.
					nameValuePairs.add(new BasicNameValuePair("ut",
							String.valueOf(Setting.APP_UPDATE_TIME)));
					// inVal is 0, and the port is 443 for the https case.
					PostToServer(action, Setting.APP_NEWS_URL, nameValuePairs,
							0,
							443);
				}
			}
		}

		public void sleep(long delayMillis) {
			// Drops any trigger still pending on this handler, so at most one request is queued
			// per handler.
			this.removeMessages(122);
			sendMessageDelayed(obtainMessage(122), delayMillis);
		}
	}
	
	// Show success box, error box ... while updating news.
	private void errorDialog(int errCode) {
		try {
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
					getActivity());
			MyAlertDialog
					.setTitle(getResources().getString(R.string.app_name));
			switch (errCode) 
			{
			case 0:
				MyAlertDialog.setMessage(getResources().getString(R.string.UpdateSucceed));
	            break;
			case 1:
				MyAlertDialog.setMessage(getResources().getString(R.string.UpdateErr));
				break;
			case 2:
				MyAlertDialog.setMessage(getResources().getString(R.string.noConn));
				break;
			}
			// The confirm button only closes the dialog.
			MyAlertDialog.setNegativeButton(getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			MyAlertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// If network is unavailable, no news update!
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		Setting.log("isNetworkAvailable");
		// True whenever an active network is reported at all. The connected state is not checked.
		return activeNetworkInfo != null;
	}
	
	/**
	 * Joins news, field_data and field rows for module 4 (f.Mid = 4) in the given language,
	 * keeping only news with Status 1. Newest ModifyDate comes first.
	 */
	private void loadData(int langID) 
	{
		try 
		{
			int version = 2;
			MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext,
					"eBuildingDB.sqlite", null, version, null, null, null);
			// SELECT
			final StringBuilder table = new StringBuilder(
					"news n, field_data fd, field f");
			String where = "fd.PID = n.NewsID and f.Mid = 4 and f.FieldID = fd.FID and n.Status = 1 ";
			String order = "n.ModifyDate Desc";
			String group = "n.NewsID, f.LID ";
			// Grouping by news and language collapses each news item's field rows into one row.
			// For example, field rows with seq 1 "A" and seq 2 "B" for NewsID 5 become (5, lid,
			// "A", "B", ModifyDate).
			String[] column = new String[] {"n.NewsID", "f.LID",
					"max(case  f.seq when  1 then  fd.Content end) as Title",
					"max(case  f.seq when  2 then  fd.Content end) as Content",
					"n.ModifyDate" };

			where = where + " and f.LID = " + Integer.toString(langID);

			Setting.log(where);
			Cursor c = db.select(table.toString(), column, where, null, group, null, order);
			// The list is cleared only after the query returns, so an exception before this point
			// leaves the previous entries in place.
			mNewsList.clear();

			// Loop Cursor
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					// Column order matches the NewsData arguments: id, language id, title, content
					// and modify date.
					mNewsList.add(new NewsData(c.getInt(0), c.getInt(1), c
							.getString(2), c.getString(3), c.getString(4)));
				}
			}

			// Close Cursor
			c.close();
			// Close SQLiteOpenHelper
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs when the view is created and again after each successful update. Each run reloads
	 * mNewsList and sets a new NewsAdapter on the list.
	 */
	private void init() {
		
		// The loading row made here is not added to the list.
		mLoadLayout = new LinearLayout(act);
		mLoadLayout.setMinimumHeight(60);
		mLoadLayout.setGravity(Gravity.CENTER);
		mLoadLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		ProgressBar mProgressBar = new ProgressBar(act);
		mProgressBar.setPadding(0, 0, 15, 0);
		mLoadLayout.addView(mProgressBar, mProgressBarLayoutParams);
		
		TextView mTipContent = new TextView(act);
		mTipContent.setText("Loading...");
		mLoadLayout.addView(mTipContent, mTipContentLayoutParams);
		
		loadData(Setting.getUSER_LOCALE());
		
		mListView.setDivider(null);
		
		mNewsAdapter = new NewsAdapter(Setting.mContext, Setting.USER_LOCALE, mNewsList);
		mListView.setAdapter(mNewsAdapter); 
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		
		// Releases the list's data. After this, mNewsList is null for the rest of this instance's
		// life.
		mLoadLayout.removeAllViews();
		mNewsList.clear();
		mListViewAdapter = null;
		mNewsList = null;
		System.gc();
	}
	
	public void onDestoryView() 
	{	
		super.onDestroyView();
		mListView.removeAllViews();
	}
	
	/**
	 * Reports a fixed 10 rows, each a newly inflated news_item layout with no data bound and no
	 * view reuse.
	 */
	private class ListViewAdapter extends BaseAdapter {

		private int count = 10;
		private Context mContext;

		public ListViewAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.news_item, null);
			

			return rowView;
		}

	}
}
