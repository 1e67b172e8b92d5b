package hk.gov.jalvizo.myClass;

import android.content.Context;

import hk.gov.jalvizo.setting.Setting;

import java.io.File;

/**
 * The folder ImageLoader may keep downloaded files in; clear empties it.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = Setting.getCacheDirectory(context, "ImageLoader");
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		// listFiles gives null when the folder is missing or unreadable.
		if (files == null)
			return;
		// Only top-level entries are removed; a subfolder that isn't empty stays.
		for (File f : files)
			f.delete();
	}
}
