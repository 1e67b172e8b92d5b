/*
 * Shows bitmaps in ImageViews, remembering for each view the last path asked for. DisplayImage
 * tries the memory cache, then for paths not starting with a web scheme Setting.GetImage, and sets
 * the bitmap at once when found. Otherwise it queues a PhotosLoader on a three-thread pool;
 * results are meant to reach the view through BitmapDisplayer posted on the handler. Both the task
 * and the displayer first call imageViewReused, so a view that has since asked for another path is
 * left alone.
 */
package hk.gov.jalvizo.myClass;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import hk.gov.jalvizo.setting.Setting;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    MemoryCache memoryCache=new MemoryCache();
    FileCache fileCache;
    /**
     * Keys are held weakly, so entries for views that are garbage-collected drop out; the map is
     * synchronized because pool threads read it while the UI thread writes.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService; 
    /**
     * A Handler made with no Looper binds to the constructing thread, so the loader must be built
     * on the UI thread for displayed bitmaps to run there.
     */
    Handler handler = new Handler();//handler to display images in UI thread
    Context context;
    
    public ImageLoader(Context context){
        fileCache=new FileCache(context);
        this.context = context;
        executorService= Executors.newFixedThreadPool(3);
    }
    
    public void DisplayImage( ImageView imageView, String path ) {
        // Recorded before any lookup, so a newer call for the same view makes older queued work
        // for it skip the view.
        imageViews.put(imageView, path);
        Bitmap bitmap = null;
        
        if ( path != null ){
        	bitmap = memoryCache.get(path);
        	if ((bitmap == null) && 
        		!path.contains("http://") && !path.contains("https://")) {
        		bitmap = Setting.GetImage( path , 1 );
        	}
        }
        if(bitmap!=null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // A null path is queued as well; its task returns at once.
            queuePhoto(path, imageView);
        }
    }
        
    private void queuePhoto(String path, ImageView imageView)
    {
        PhotoToLoad p = new PhotoToLoad(context,path, imageView);
        executorService.submit(new PhotosLoader(p));
    }
    
    private class PhotoToLoad
    {
        public String path;
        public ImageView imageView;
        public Context context;
        public PhotoToLoad(Context ctx, String paths, ImageView i){
            this.path=paths; 
            this.imageView=i;
            this.context = ctx;
        }
    }
    
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
            try{
                if(imageViewReused(photoToLoad) || photoToLoad.path == null)
                    return;
                Bitmap bmp=null;
				if (bmp != null) {
                    memoryCache.put(photoToLoad.path, bmp);
                    BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
                    handler.post(bd);
                }
            }catch(Throwable th){
                th.printStackTrace();
                // On running out of memory the memory cache is emptied so later images have room.
                if(th instanceof OutOfMemoryError)
                    memoryCache.clear();
            }
        }
    }
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(PhotoToLoad p){
        	photoToLoad = p;
        }
        public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
        	bitmap=b;
        	photoToLoad=p;
        }
        public void run(){
            if(imageViewReused(photoToLoad))
                return;
            if(bitmap!=null) {
                photoToLoad.imageView.setImageBitmap(bitmap);
            }
        }
    }
    
    /**
     * True when the view's latest path differs from the task's: a view asked for "a" then "b"
     * makes the task for "a" return true and leave the view alone.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad)	{
        String tag = imageViews.get(photoToLoad.imageView);
        if(tag == null || !tag.equals(photoToLoad.path))
            return true;
        return false;
    }
    
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }
}
