package hk.gov.jalvizo.myClass;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by path for ImageLoader, up to a quarter of the heap; the least recently used go first.
 */
public class MemoryCache {
	/**
	 * Sizes are counted in bytes to match the byte limit: a 256 MB heap allows 64 MB of bitmaps.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public Bitmap get(String id) {
		return cache.get(id);
	}

	public void put(String id, Bitmap bitmap) {
		cache.put(id, bitmap);
	}

	public void clear() {
		cache.evictAll();
	}
}
