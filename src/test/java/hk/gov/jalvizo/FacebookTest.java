/*
 * Tests the building tabs' Facebook popup under Robolectric against a local Graph server, checking
 * both what the screen shows and what the server recorded. Before each test, the server is
 * started, an https handler is installed once per process, an SDK session is opened with a ready
 * token, and the app is launched as far as building 1's tabs. Tests press a popup item through
 * fbButton and read the outcome dialog with awaitResult. They then find the request with posted,
 * which fetches the server's log over HTTP and searches only the entries from index seen onward.
 */
package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import hk.gov.jalvizo.activity.PickFriendsActivity;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.setting.Setting;

/** Facebook: share, create an event (time and friends picked), check in, against the Facebook stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Base URL of the local Graph server; call() appends control paths such as "__posted" or
	 * "__fail_next" to it.
	 */
	private static final String GRAPH = "https://graph.fbstub.test:18443/";
	private AppRun run;
	/**
	 * Count of requests the server had logged before this test began, so posted() skips requests
	 * made by earlier tests in the same process.
	 */
	private int seen;

	@Before
	public void openSessionAndBuildingTabs() throws Exception {
		// The server has to be up before the log count below is read.
		Stubs.facebookServer();
		// URL.setURLStreamHandlerFactory throws if called a second time in one JVM, so a system
		// property records that the factory is already installed.
		if (System.getProperty("fbstub.https") == null) {
			System.setProperty("fbstub.https", "1");
			// Only "https" gets a handler here; returning null for other protocols leaves them on
			// the default handlers.
			URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new com.android.okhttp.HttpsHandler() : null);
		}
		seen = recorded().length;
		// Points the SDK's Graph requests at the local server's host and port.
		Settings.setFacebookDomain("fbstub.test:18443");
		// The token carries the event, check-in, friend-list and publish permissions, so the app's
		// requests need no login or permission screen; the expiry argument is null.
		AccessToken token = AccessToken.createFromExistingAccessToken("STUB-TOKEN", null, new Date(), AccessTokenSource.TEST_USER,
				Arrays.asList("create_event", "publish_checkins", "read_friendlists", "publish_actions"));
		// Opened before launch so the app finds a logged-in active session.
		Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), token, null);
		Setting.FACEBOOK_ACTION = 0;
		AppSetting.CURRENT_FONT_Theme = R.style.Theme_Medium;
		openBuildingTabs();
	}

	/** Launches the app and opens building 1's tabs. */
	private void openBuildingTabs() {
		// Each call replaces run, so the helpers below always act on the latest launched activity.
		run = AppRun.launchPastSplash();
		// The theme pick as the main screen makes it, then the project list's own row click.
		AppSetting.SELECTED_THEMEID = "1";
		Setting.mSelectedFrameData = DBUtils.DB_GetTheme("1");
		AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
		// FragmentControl shows the fragment named by CURRENT_FRAGMENT_ID, here the project list
		// of theme 1.
		run.activity.FragmentControl();
		// The rows appear some time after FragmentControl returns, so the row click waits, up to
		// 10 s, for at least one row.
		run.waitFor(() -> run.view(R.id.itemList) != null && ((ListView) run.view(R.id.itemList)).getChildCount() > 0, 10000);
		ListView rows = run.view(R.id.itemList);
		// Row 0 is building 1, whose tabs hold the Facebook button.
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		run.waitFor(() -> run.view(R.id.btnBuildingFB) != null, 10000);
		assertEquals(AppSetting.FRAG_ITEM, AppSetting.CURRENT_FRAGMENT_ID);
	}

	/** Pausing the activity lets its fragment drop its session callbacks before the next test's session opens. */
	@After
	public void pause() {
		run.controller.pause();
	}

	@Test
	public void shareShowsSuccessAndPostsNameLinkPicture() throws Exception {
		fbButton(R.id.btnFBShare);
		assertEquals(str(R.string.fb_share_success), awaitResult());
		// The first logged POST to me/feed made during this test.
		String line = posted("\"path\":\"me/feed\"", "POST");
		assertTrue(line, line.contains("\"name\":\"" + str(R.string.app_name) + "\""));
		assertTrue(line, line.contains("\"link\":\"https://play.google.com/store/apps/details?id=hk.gov.jalvizo\""));
		// The share carries the app name, the store link and the icon URL exactly as shown.
		assertTrue(line, line.contains("\"picture\":\"http://media.example/images/icon.png\""));
	}

	@Test
	public void createEventWithPickedTimeAndFriendsPostsEventAndInvites() throws Exception {
		fbButton(R.id.btnFBInvite);
		// The invite item opens the event form as a dialog fragment tagged
		// "FBEventDialogFragment".
		View event = dialogFragment("FBEventDialogFragment");

		// date and time through the picker dialog: tomorrow 18:30
		event.findViewById(R.id.btnInviteTime).performClick();
		// The picker dialog fragment is added only once the main looper runs.
		run.idle();
		View picker = dialogFragment("DateTimePicker");
		// Tomorrow, so the picked 18:30 is always in the future whatever the current time.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		((DatePicker) picker.findViewById(R.id.myDatePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		TimePicker time = picker.findViewById(R.id.myTimePicker);
		time.setHour(18);
		time.setMinute(30);
		picker.findViewById(R.id.btnTimeSet).performClick();
		run.idle();
		// "%tF" formats the calendar as year-month-day with dashes; only this prefix is compared,
		// because the posted start_time goes on past the minutes.
		String start = String.format("%tF", day) + "T18:30:";

		// friends through PickFriendsActivity, started by the dialog as the app does
		event.findViewById(R.id.btnShowFDList).performClick();
		run.idle();
		// Robolectric records the started activity instead of running it, so the test builds
		// PickFriendsActivity from the recorded intent and later hands its result back by hand.
		Intent pick = shadowOf(run.activity).getNextStartedActivityForResult().intent;
		assertEquals(PickFriendsActivity.class.getName(), pick.getComponent().getClassName());
		ActivityController<PickFriendsActivity> friends = Robolectric.buildActivity(PickFriendsActivity.class, pick).setup();
		ListView list = friends.get().findViewById(com.facebook.android.R.id.com_facebook_picker_list_view);
		// The friend list loads from the local server; at least four rows must be present before
		// the names below can be found.
		run.waitFor(() -> list.getCount() >= 4, 10000);
		clickRow(list, "Ben Lee");
		clickRow(list, "David Ho");
		friends.get().findViewById(com.facebook.android.R.id.com_facebook_picker_done_button).performClick();
		// Done must finish the picker for its result to count.
		assertTrue(friends.get().isFinishing());
		// Delivers the picker's result code and data to the main activity, as the system would on
		// return.
		shadowOf(run.activity).receiveResult(pick, shadowOf(friends.get()).getResultCode(), shadowOf(friends.get()).getResultIntent());
		run.idle();
		// The friends button relabels itself with the picked names joined by "and".
		assertEquals("Ben Lee and David Ho", ((TextView) event.findViewById(R.id.btnShowFDList)).getText().toString());

		((EditText) event.findViewById(R.id.etEventDetail)).setText("Tour FB-EVENT-1");
		event.findViewById(R.id.btnPost).performClick();
		assertEquals(str(R.string.fb_create_event_success), awaitResult());

		String line = posted("\"path\":\"me/events\"", "FB-EVENT-1");
		assertTrue(line, line.contains("\"name\":\"" + str(R.string.app_name) + "\""));
		assertTrue(line, line.contains("\"privacy_type\":\"OPEN\""));
		assertTrue(line, line.contains("\"location_id\":\"110765362279102\""));
		assertTrue(line, line.contains("\"start_time\":\"" + start));
		// The invite is a second POST to a path ending in "/invited", carrying the two picked
		// users' ids comma-separated in that order.
		assertTrue(posted("/invited\"", "\"users\":\"100002,100004\"").contains("POST"));
	}

	@Test
	public void checkInPostsPlaceAndCoordinates() throws Exception {
		fbButton(R.id.btnFBCheckIn);
		assertEquals(str(R.string.fb_check_success), awaitResult());
		String line = posted("\"path\":\"me/checkins\"", "POST");
		assertTrue(line, line.contains("\"place\":\"110765362279102\""));
		// The coordinates go as a JSON object encoded into one string field, so its quotes appear
		// escaped in the logged line.
		assertTrue(line, line.contains("\"coordinates\":\"{\\\"latitude\\\":22.2793,\\\"longitude\\\":114.1628}\""));
	}

	@Test
	public void eventDialogAsksForDetailThenTime() {
		fbButton(R.id.btnFBInvite);
		View event = dialogFragment("FBEventDialogFragment");
		// Posting with empty details shows the missing-detail message first; the time is checked
		// only once details are given.
		event.findViewById(R.id.btnPost).performClick();
		run.idle();
		assertEquals(str(R.string.fb_event_missing_detail), resultText());
		((EditText) event.findViewById(R.id.etEventDetail)).setText("No time yet");
		event.findViewById(R.id.btnPost).performClick();
		run.idle();
		assertEquals(str(R.string.fb_event_missing_time), resultText());
		// the event dialog stays open for the user to fix it
		assertTrue(((DialogFragment) run.activity.getSupportFragmentManager().findFragmentByTag("FBEventDialogFragment")).getDialog().isShowing());
	}

	/** The event dialog and its picker outlive a recreated activity; a time kept from a later day is checked again when the day goes back to today. */
	@Test
	public void eventDialogAndPickerSurviveRecreationAndPickedTimeIsNotPast() throws Exception {
		fbButton(R.id.btnFBInvite);
		dialogFragment("FBEventDialogFragment").findViewById(R.id.btnInviteTime).performClick();
		run.idle();
		dialogFragment("DateTimePicker");
		// recreate() hands back a new AppRun; the dialog fragments come back under the same tags,
		// so the picker is looked up again after it.
		run = run.recreate();
		View picker = dialogFragment("DateTimePicker");
		Calendar now = Calendar.getInstance();
		Calendar day = (Calendar) now.clone();
		day.add(Calendar.DATE, 1);
		DatePicker date = picker.findViewById(R.id.myDatePicker);
		// Moving to tomorrow first, then setting 00:00, then going back to today leaves a picked
		// time that is already past today.
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		TimePicker time = picker.findViewById(R.id.myTimePicker);
		time.setHour(0);
		time.setMinute(0);
		date.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		picker.findViewById(R.id.btnTimeSet).performClick();
		run.idle();
		View event = dialogFragment("FBEventDialogFragment");
		String shown = ((TextView) event.findViewById(R.id.btnInviteTime)).getText().toString();
		// The shown text only has minute precision, so seconds and milliseconds are cleared; a
		// shown time equal to the current minute then does not count as before now.
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		assertFalse(shown, new SimpleDateFormat("yyyy-MM-dd hh:mm a").parse(shown).before(now.getTime()));
		// closing it reaches the owner fragment (its loading dialog)
		event.findViewById(R.id.btnCancel).performClick();
		// Cancel removes the fragment; the wait of up to 5 s covers the removal running after the
		// click.
		run.waitFor(() -> run.activity.getSupportFragmentManager().findFragmentByTag("FBEventDialogFragment") == null, 5000);
	}

	@Test
	public void graphErrorShowsFailure() throws Exception {
		// Asks the server to fail its next me/feed call, so the share below gets an error back.
		call("POST", "__fail_next?path=me/feed");
		fbButton(R.id.btnFBShare);
		assertEquals(str(R.string.fb_fail_share), awaitResult());
	}

	@Test
	public void tabsOpenAgainAfterTheActivityWentDuringLogin() {
		// Without a session, share goes to login and its loading dialog stays open.
		Session.getActiveSession().closeAndClearTokenInformation();
		fbButton(R.id.btnFBShare); // not logged in: the loading dialog stays while the login screen is up
		Dialog loading = ShadowDialog.getLatestDialog();
		// the activity goes (a rotation), and with it its windows, as on a device
		run.controller.pause().stop().destroy();
		// Robolectric does not drop the destroyed activity's windows, so the loading dialog's view
		// is removed by hand.
		loading.getWindow().getWindowManager().removeViewImmediate(loading.getWindow().getDecorView());
		// Passes if a fresh launch reaches the tabs again; openBuildingTabs asserts the item
		// fragment.
		openBuildingTabs();
	}

	/** The building's Facebook button, then one item of its popup. */
	private void fbButton(int item) {
		// The button opens a popup dialog, which is then the latest dialog and holds the share,
		// invite and check-in items.
		run.click(R.id.btnBuildingFB);
		// The popup item's click is handled once the main looper runs.
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		run.idle();
	}

	private View dialogFragment(String tag) {
		// Waits up to 5 s for the fragment, then returns its dialog's decor view so findViewById
		// searches the whole dialog window.
		run.waitFor(() -> run.activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
		DialogFragment f = (DialogFragment) run.activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f.getDialog().getWindow().getDecorView();
	}

	private static void clickRow(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object user = list.getItemAtPosition(i);
			// Rows are matched by the GraphUser's name; rows holding anything else are passed
			// over.
			if (user instanceof GraphUser && name.equals(((GraphUser) user).getName())) {
				// getView with a null convertView builds a fresh row view for the click, so rows
				// scrolled out of sight can still be picked.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Fails the test when no row has that name.
		throw new AssertionError("no row " + name);
	}

	private String resultText() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView tv = d.findViewById(R.id.tvFBResult);
		// Null while the latest dialog is not the result dialog or is no longer showing, so
		// awaitResult keeps waiting while only the loading dialog is up.
		return tv == null || !d.isShowing() ? null : tv.getText().toString();
	}

	/** Waits for the Graph call's callback to show the result dialog and close the loading one. */
	private String awaitResult() {
		// Up to 15 s, as the result comes from a Graph call on another thread.
		run.waitFor(() -> resultText() != null, 15000);
		return resultText();
	}

	private static String[] recorded() throws Exception {
		String all = call("GET", "__posted");
		// "".split("\n") gives one empty element, so an empty log is turned into a zero-length
		// array by hand.
		return all.isEmpty() ? new String[0] : all.split("\n");
	}

	/** The call with both marks among those the stand-in recorded during this test. */
	private String posted(String path, String mark) throws Exception {
		String[] lines = recorded();
		// Returns the first line from index seen that holds both strings; a second matching
		// request is never looked at.
		for (int i = seen; i < lines.length; i++) {
			if (lines[i].contains(path) && lines[i].contains(mark)) {
				return lines[i];
			}
		}
		throw new AssertionError("not posted: " + path + " " + mark);
	}

	private static String call(String method, String path) throws Exception {
		// The control calls go to the same server; getInputStream throws for an error status, so a
		// failed control call fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(GRAPH + path).openConnection();
		c.setRequestMethod(method);
		try (InputStream in = c.getInputStream()) {
			// The whole body is read as UTF-8 and the stream is closed by try-with-resources.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
