/*
 * Hosts a Facebook friend picker that fills the whole window and is set up from the launching
 * intent's extras, which populateParameters writes. When a session is open at start, the picker
 * loads the friend list. Errors from loading or from the picker itself appear in an alert. Done
 * stores the selection in the application object and finishes with RESULT_OK and no data intent,
 * so the caller reads the picked friends from ArchiTourApplication.
 */
package hk.gov.jalvizo.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

import hk.gov.jalvizo.myClass.ArchiTourApplication;

/**
 * Hosts the Facebook friend picker; Done stores the picked friends in ArchiTourApplication and
 * finishes with RESULT_OK.
 */
public class PickFriendsActivity extends FragmentActivity {
	private FriendPickerFragment friendPickerFragment;

	/**
	 * Writes the extras the picker fragment reads in onCreate: whose friends to list, whether
	 * several can be picked, and whether the title bar shows.
	 */
	public static void populateParameters(Intent intent, String userId, boolean multiSelect, boolean showTitleBar) {
		intent.putExtra(FriendPickerFragment.USER_ID_BUNDLE_KEY, userId);
		intent.putExtra(FriendPickerFragment.MULTI_SELECT_BUNDLE_KEY, multiSelect);
		intent.putExtra(FriendPickerFragment.SHOW_TITLE_BAR_BUNDLE_KEY, showTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			friendPickerFragment = new FriendPickerFragment(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, friendPickerFragment).commit();
		} else {
			friendPickerFragment = (FriendPickerFragment) fm.findFragmentById(android.R.id.content);
		}

		// Listeners are not restored with the fragment, so they are attached on every create,
		// fresh or restored.
		friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			@Override
			public void onError(PickerFragment<?> fragment, FacebookException error) {
				showError(error);
			}
		});

		friendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> fragment) {
				((ArchiTourApplication) getApplication()).setSelectedUsers(friendPickerFragment.getSelection());
				setResult(RESULT_OK, null);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Session session = Session.getActiveSession();
		// Without an open session nothing is loaded and the list stays empty.
		if (session != null && session.isOpened()) {
			try {
				friendPickerFragment.loadData(false);
			} catch (Exception ex) {
				showError(ex);
			}
		}
	}

	private void showError(Exception error) {
		new AlertDialog.Builder(this)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(error.getMessage())
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
