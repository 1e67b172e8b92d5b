/*
 * Tests rules in DBUtils and the main activity directly, without driving screens, apart from the
 * recovery and history tests. DataToDB is fed JSON row arrays the way the content update delivers
 * them, and the tables are then read back through a separate read-only connection in column().
 * Each test begins with storage mounted, Setting.mContext set, and the updated-image id list
 * cleared, so its expected ids reflect only that test's writes.
 */
package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import hk.gov.jalvizo.activity.MainFragmentActivity;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.database.MySQLiteOpenHelper;
import hk.gov.jalvizo.setting.Setting;
import hk.gov.jalvizo.setting.Setting.enumTable;

/** The rules the screens rest on: update writes, file names on disk, image lookups, recovery, screen history. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Setting.getLocalPath and the image files need mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Setting.mContext = context;
		// DataToDB appends each image id it writes, so the list must start empty.
		DBUtils.mUpdated_ImageID.clear();
	}

	@Test
	public void updateWritesInsertThenUpdateByEachTablesKey() throws Exception {
		write(enumTable.Theme, "theme", "[[9,\"T9\",1,4,\"B71C1C\",5,9,1,\"2015-01-01 00:00:00\",\"2015-01-01 00:00:00\"]]");
		// Writing ThemeID 9 a second time updates the row rather than adding another: one name
		// comes back.
		write(enumTable.Theme, "theme", "[[9,\"T9 new\",1,4,\"B71C1C\",5,9,1,\"2015-02-01 00:00:00\",\"2015-01-01 00:00:00\"]]");
		assertEquals(Arrays.asList("T9 new"), column("SELECT Name FROM theme WHERE ThemeID = 9"));

		List<String> otherFields = column("SELECT Content FROM field_data WHERE PID = 1 ORDER BY FID");
		write(enumTable.FieldData, "field_data", "[[1,900,\"first\",\"2015-01-01 00:00:00\"]]");
		// field_data is keyed by PID and FID together: the second batch replaces PID 1/FID 900 and
		// adds PID 2/FID 900, while PID 1's other fields stay as read before.
		write(enumTable.FieldData, "field_data", "[[1,900,\"second\",\"2015-02-01 00:00:00\"],[2,900,\"other PID\",\"2015-02-01 00:00:00\"]]");
		assertEquals(Arrays.asList("second"), column("SELECT Content FROM field_data WHERE PID = 1 AND FID = 900"));
		assertEquals(Arrays.asList("other PID"), column("SELECT Content FROM field_data WHERE PID = 2 AND FID = 900"));
		assertEquals(otherFields, column("SELECT Content FROM field_data WHERE PID = 1 AND FID <> 900 ORDER BY FID"));

		write(enumTable.Image, "image", "[[50,\"n50.jpg\",1,\"2015-01-01 00:00:00\",\"n50.jpg\"]]");
		write(enumTable.Image, "image", "[[50,\"n50b.jpg\",1,\"2015-02-01 00:00:00\",\"n50b.jpg\"]]");
		assertEquals(Arrays.asList("n50b.jpg"), column("SELECT Photo FROM image WHERE ImageID = 50"));
		// Both the insert and the update record id "50", so the list holds it twice.
		assertEquals(Arrays.asList("50", "50"), DBUtils.mUpdated_ImageID);
	}

	@Test
	public void changeExtensionToEbuildRenamesImagesAndAudioAndDropsOtherDotsOfTheName() {
		assertEquals("t1.ebuildj", DBUtils.changeExtensionToEbuild("t1.jpg"));
		assertEquals("bg.ebuildj", DBUtils.changeExtensionToEbuild("bg.PNG"));
		assertEquals("a1.ebuildm", DBUtils.changeExtensionToEbuild("a1.mp3"));
		assertEquals("notes.txt", DBUtils.changeExtensionToEbuild("notes.txt"));
		// Directory dots stay, while dots inside the file name are dropped: "v1.2.jpeg" becomes
		// "v12" plus the image suffix.
		assertEquals("/sdcard/e.build/v12.ebuildj", DBUtils.changeExtensionToEbuild("/sdcard/e.build/v1.2.jpeg"));
	}

	@Test
	public void imageSyncKeepsThePathOfAFileImagetempNamesOnDisk() throws Exception {
		// The gif is created on disk first, so the image sync finds a file at its local path.
		File gif = new File(Setting.getLocalPath("n60.gif"));
		gif.getParentFile().mkdirs();
		gif.createNewFile();
		write(enumTable.Image, "image", "[[60,\"n60.gif\",1,\"2015-01-01 00:00:00\",\"n60.gif\"]]");
		write(enumTable.ImageTemp, "imagetemp", "[[60,\"n60.gif\",1,\"2015-02-01 00:00:00\",\"n60.gif\"]]");
		write(enumTable.Image, "image", "[[60,\"n60.gif\",1,\"2015-02-01 00:00:00\",\"n60.gif\"]]");
		// After the imagetemp write, the second image write stores the file's full local path in
		// Photo instead of the bare name.
		assertEquals(Arrays.asList(gif.getPath()), column("SELECT Photo FROM image WHERE ImageID = 60"));
	}

	@Test
	public void execSqlClosesItsConnectionAndReportsAFailingStatement() throws Exception {
		// The helper is constructed here but used only for the duplicate insert at the end.
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(context, "eBuildingDB.sqlite", null, 2, null, null, null);
		long open = openDatabaseFiles();
		DBUtils.ClearImageTemp();
		DBUtils.ClearImageTemp();
		// Two ClearImageTemp calls leave the same number of open handles on the database file, so
		// each call closes its connection.
		assertEquals(open, openDatabaseFiles());
		try {
			// ThemeID 1 already exists, so this insert is expected to end in SQLException.
			db.execSQL("INSERT INTO theme (ThemeID, Name) VALUES (1, 'again')");
			fail();
		} catch (SQLException expected) {
		}
	}

	/** Handles this process holds on the database file. */
	private static long openDatabaseFiles() throws Exception {
		long n = 0;
		// Counts the entries of /proc/self/fd that resolve to the database file; this needs a
		// Linux /proc.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			n += fd.getCanonicalPath().endsWith("/eBuildingDB.sqlite") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void getImageFilePathsFollowsTheOrderOfTheIds() {
		// Ids 5 and 2 come back as their file names in the order asked, not in table order; an
		// empty id list gives null.
		assertEquals(Arrays.asList("bg1.ebuildj", "t1_tc.ebuildj"), DBUtils.GetImageFilePaths(context, new ArrayList<Integer>(Arrays.asList(5, 2))));
		assertNull(DBUtils.GetImageFilePaths(context, new ArrayList<Integer>()));
	}

	@Test
	public void isRecoverFilesCountsActiveImagesMissingOnDisk() {
		AppRun.launchPastSplash(); // the first launch copies every bundled image
		// With every image freshly copied, nothing needs recovery.
		assertEquals(0, DBUtils.isRecoverFiles());
		new File(Setting.getLocalPath("bg1.ebuildj")).delete();
		assertEquals(1, DBUtils.isRecoverFiles());
		// Removing bg1's file makes one missing image, recorded under its ImageID 5.
		assertEquals(Arrays.asList("5"), DBUtils.mUpdated_ImageID_Recover);
	}

	@Test
	public void fragmentHistoryStartsAfterSplashKeepsNoRepeatsAndResetsAtMain() {
		AppRun run = AppRun.launchPastSplash();
		// The splash is not recorded; history starts with the disclaimer.
		assertEquals(Arrays.asList(AppSetting.FRAG_DISCLAIMER), MainFragmentActivity.list);
		show(run, AppSetting.FRAG_DISCLAIMER);
		// Showing the screen already last in the list adds nothing.
		assertEquals(Arrays.asList(AppSetting.FRAG_DISCLAIMER), MainFragmentActivity.list);
		show(run, AppSetting.FRAG_PRIVACY);
		assertEquals(Arrays.asList(AppSetting.FRAG_DISCLAIMER, AppSetting.FRAG_PRIVACY), MainFragmentActivity.list);
		show(run, AppSetting.FRAG_MAIN);
		// Going to the main screen clears the history and starts it again from main.
		assertEquals(Arrays.asList(AppSetting.FRAG_MAIN), MainFragmentActivity.list);
		show(run, AppSetting.FRAG_PRIVACY);
		assertEquals(Arrays.asList(AppSetting.FRAG_MAIN, AppSetting.FRAG_PRIVACY), MainFragmentActivity.list);
	}

	private static void show(AppRun run, int fragmentId) {
		AppSetting.CURRENT_FRAGMENT_ID = fragmentId;
		// FragmentControl shows whichever fragment CURRENT_FRAGMENT_ID names, which is how the
		// activity itself switches screens.
		run.activity.FragmentControl();
		run.idle();
	}

	private void write(enumTable table, String name, String rows) throws Exception {
		// Passes the table's enum ordinal together with its table name, as DataToDB expects.
		DBUtils.DataToDB(context, table.ordinal(), name, new JSONArray(rows), "");
	}

	private List<String> column(String sql) {
		// A separate read-only connection on the app's database file, closed after each query, so
		// reads do not share the app's own connection.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(context.getDir("databases", 0), "eBuildingDB.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> values = new ArrayList<String>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		db.close();
		return values;
	}
}
