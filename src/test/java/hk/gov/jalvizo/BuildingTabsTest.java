package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.setting.Setting;
import hk.gov.jalvizo.youtube.OpenYouTubePlayerActivity;

/** The five tabs of building 1. */
@RunWith(RobolectricTestRunner.class)
public class BuildingTabsTest {
	/**
	 * The fields below are static and would otherwise carry a previous test's playing video,
	 * satellite map, player or tab.
	 */
	private static final String D = ScreensTest.D;

	@Before
	public void setUp() {
		// This test uses ScreensTest's setup first, then resets the statics that the tab screens
		// read.
		new ScreensTest().setUp();
		Setting.isRunningVideo = false;
		Setting.isMapStatellite = false;
		Setting.mediaPlayer = null;
		AppSetting.CURRENT_ITEM_TAB = 0;
	}

	@Test
	public void tabsShowVideoGalleryDescriptionDetailsAndMap() throws JSONException {
		AppRun run = AppRun.launchPastSplash();
		ScreensTest.toMain(run);
		run.click(R.id.imageButton_theme1);
		// two audio tracks for building 1 (seqs 11 and 12)
		ScreensTest.rows(run, Setting.enumTable.Image, "image",
				"[[20,\"b1_a1.mp3\",1," + D + ",\"b1_a1.mp3\"],[21,\"b1_a2.mp3\",1," + D + ",\"b1_a2.mp3\"]]");
		// Fields 1111 and 1112 point at image rows 20 and 21; the gallery later tags dot 4 with
		// 21.
		ScreensTest.rows(run, Setting.enumTable.FieldData, "field_data", "[[1,1111,\"20\"," + D + "],[1,1112,\"21\"," + D + "]]");
		// The player is expected to load the local .ebuildm path, not the row's .mp3 name; the
		// check after the gallery opens compares against this source.
		DataSource track = DataSource.toDataSource(Setting.getLocalPath("b1_a1.ebuildm"));
		// A 60000 ms track with no preparation delay, so it starts at once. Only this track gets
		// media info, so the second one has none and fails.
		ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(60000, 0));
		openBuilding(run);

		// video: thumbnail of the YouTube id, play opens the player with it
		assertEquals("http://img.youtube.com/vi/M7lc1UVf-VE/mqdefault.jpg", run.view(R.id.imageView_video_logo).getTag());
		run.click(R.id.imageButton_play_movie);
		Intent player = shadowOf(run.activity).getNextStartedActivity();
		assertEquals(OpenYouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("ytv://M7lc1UVf-VE", player.getDataString());

		// gallery: two pages with captions, dots 1 and 4 for two tracks, the first one playing
		ViewPager pages = tab(run, R.id.galleryIcon, R.id.image_vp);
		TextView caption = run.view(R.id.textView_gallery_content);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals("Main façade on Queen's Road", caption.getText().toString());
		// Dots are listed in order 0 to 4. With two tracks, only dots 1 and 4 show, and the others
		// are INVISIBLE rather than GONE.
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE), Arrays.asList(
				visibility(run, R.id.imageButton_gallery0), visibility(run, R.id.imageButton_gallery1), visibility(run, R.id.imageButton_gallery2),
				visibility(run, R.id.imageButton_gallery3), visibility(run, R.id.imageButton_gallery4)));
		assertEquals(21, run.view(R.id.imageButton_gallery4).getTag());
		assertTrue(Setting.mediaPlayer.isPlaying());
		assertEquals(track, shadowOf(Setting.mediaPlayer).getDataSource());
		// as on a device, stop() on a player that never loaded throws: a track that fails (dot 4, no
		// media), then the first one plays again; leaving the gallery after a failed one (the tabs below)
		ShadowMediaPlayer.setCreateListener((created, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		run.click(R.id.imageButton_gallery4);
		run.click(R.id.imageButton_gallery1);
		assertTrue(Setting.mediaPlayer.isPlaying());
		run.click(R.id.imageButton_gallery4);
		// The pager scrolls and the caption changes over several frames, so the test draws until
		// both reach page 1.
		run.click(R.id.imageButton_right);
		run.drawUntil(() -> pages.getCurrentItem() == 1 && caption.getText().toString().equals("The restored courtroom"));

		// a tap opens the photo pager at that page; closing it brings its page back
		DialogFragment photos = openPhotos(run, pages);
		ViewPager photoPages = (ViewPager) photos.getView().findViewById(R.id.viewpager);
		// The photo pager's adapter is set after the dialog shows.
		run.waitFor(() -> photoPages.getAdapter() != null, 3000);
		assertEquals(1, photoPages.getCurrentItem());
		// Closing must hand this page, not the one it opened at, back to the gallery.
		photoPages.setCurrentItem(0); // the user pages back in the photo pager
		photos.getView().findViewById(R.id.button_frame_close).performClick();
		run.drawUntil(() -> pages.getCurrentItem() == 0 && caption.getText().toString().equals("Main façade on Queen's Road"));

		// description (seqs 4 and 5) and details (module 2)
		LinearLayout desc = tab(run, R.id.descIcon, R.id.linearlayout_info);
		List<String> texts = texts(desc);
		// Children alternate between heading and body: even indexes are headings and odd indexes
		// are texts.
		assertEquals(Arrays.asList("History:", "Architecture:"), Arrays.asList(texts.get(0), texts.get(2)));
		assertTrue(texts.get(1).startsWith("Completed in 1913") && texts.get(3).startsWith("A two-storey granite"));
		LinearLayout details = tab(run, R.id.detailIcon, R.id.linearlayout_detail);
		assertEquals(Arrays.asList("Architect:", "Public Works Department", "Address:", "10 Queen's Road Central, Central, Hong Kong",
				"Year of Completion:", "1913"), texts(details));

		// map: a marker at the building with its title and address; the toggle switches to satellite
		MapView mapView = tab(run, R.id.mapIcon, R.id.mMapView);
		GoogleMap map = mapView.getMap();
		// Exactly one marker is expected: the building's own.
		Marker marker = map.getMarkers().get(0);
		assertEquals(Arrays.asList("Former Harbour Magistracy", "10 Queen's Road Central, Central, Hong Kong", 22.2793, 114.1628),
				Arrays.asList(marker.getTitle(), marker.getSnippet(), marker.getPosition().latitude, marker.getPosition().longitude));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		run.click(R.id.MapNS_ONOFF);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

		// no YouTube id: no play button
		ScreensTest.rows(run, Setting.enumTable.FieldData, "field_data", "[[1,1102,\"\"," + D + "]]");
		View play = tab(run, R.id.videoIcon, R.id.imageButton_play_movie);
		// The button is hidden but keeps its space (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, play.getVisibility());

		// the device turns with the photo pager open: the close button of the pager made again closes it
		openPhotos(run, tab(run, R.id.galleryIcon, R.id.image_vp));
		// The fragment manager of the new activity is used. The dialog is found again by its
		// "dialog" tag.
		FragmentManager turned = run.recreate().activity.getSupportFragmentManager();
		turned.findFragmentByTag("dialog").getView().findViewById(R.id.button_frame_close).performClick();
		run.waitFor(() -> turned.findFragmentByTag("dialog") == null, 3000);
	}

	/** Taps the gallery's pager and waits for the photo pager it opens. */
	private static DialogFragment openPhotos(AppRun run, ViewPager pages) {
		long t = SystemClock.uptimeMillis();
		// Down and up 2 px and 80 ms apart, so the pager takes a tap rather than a drag.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 102, 100, 0));
		// The dialog's commit lands only after frames are drawn.
		run.drawUntil(() -> run.activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		return (DialogFragment) run.activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	@Test
	public void tabsOpenWithNoThemePickedAndWithNoBuilding() {
		AppRun run = AppRun.launchPastSplash();
		ScreensTest.toMain(run);
		run.click(R.id.imageButton_theme1);
		run.waitFor(() -> ((ListView) run.view(R.id.itemList)).getChildCount() == 1, 5000);
		// Only the theme is cleared; the building stays selected.
		Setting.mSelectedFrameData = null; // a building but no theme: the tabs and the details still show
		openBuilding(run);
		LinearLayout details = tab(run, R.id.detailIcon, R.id.linearlayout_detail);
		assertEquals(Arrays.asList("Architect:", "Public Works Department"), texts(details).subList(0, 2));

		// no building: the screen opens with no tabs
		Setting.mSelectedBuildingData = null;
		// This rebuilds the screen from the current Setting state, now with no building.
		run.activity.FragmentControl();
		run.waitFor(() -> ((ViewGroup) run.view(R.id.tabcontent)).getChildCount() == 0, 5000);
	}

	/** Taps the project list's one row (building 1). */
	private static void openBuilding(AppRun run) {
		ListView list = run.view(R.id.itemList);
		run.waitFor(() -> list.getChildCount() == 1, 5000);
		// Passes the row's view, position and id together, as a real tap on the row would.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		run.idle();
	}

	/** Taps a tab icon and waits for the tab's view to replace the previous one. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T tab(AppRun run, int icon, int id) {
		run.click(icon);
		// laid out, as before a user can tap it
		run.drawUntil(() -> run.view(id) != null && run.view(id).getWidth() > 0);
		// Unchecked cast: the caller's T must match the view's class, or the assignment throws
		// ClassCastException.
		return (T) run.view(id);
	}

	private static int visibility(AppRun run, int id) {
		return run.view(id).getVisibility();
	}

	private static List<String> texts(LinearLayout layout) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Every child must be a TextView.
			texts.add(((TextView) layout.getChildAt(i)).getText().toString());
		}
		return texts;
	}
}
