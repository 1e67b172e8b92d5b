/*
 * Pages through a list of image file paths. Each page is a new full-size ImageView whose picture
 * AppSetting.imgLoader loads from the path, when a loader is set. The page object handed back to
 * ViewPager is the view itself, which is why isViewFromObject compares identity and destroyItem
 * casts the object to an ImageView before recycling its drawing cache and removing it.
 */
package hk.gov.jalvizo.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import hk.gov.jalvizo.appSetting.AppSetting;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private View mCurrentView;
    private Activity activity;
    private List<String> filepaths;

    public ViewPagerAdapter(Activity activty, List<String> _fpaths) {
        this.filepaths = _fpaths;
        this.activity = activty;
    }

    public ViewPagerAdapter(Activity activty, List<String> _fpaths, int i) {
        this.filepaths = _fpaths;
        this.activity = activty;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {

        // Failures while recycling are ignored, so the view is still removed.
        try {
            ImageView iv = (ImageView) object;

            Bitmap bmp = iv.getDrawingCache();

            if (bmp !=null && !bmp.isRecycled())
                bmp.recycle();

        } catch (Exception ex) {
        }

        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getCount() {
        // A null path list counts as zero pages.
        return filepaths != null ? filepaths.size() : 0;
    }

    @Override
    public Object instantiateItem(View container, int position) {

        ImageView iv = new ImageView(activity);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        iv.setLayoutParams(params);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        iv.setTag(filepaths.get(position));

        // Without a loader the page stays blank but is still added.
        if (AppSetting.imgLoader != null)
            AppSetting.imgLoader
                    .DisplayImage(iv, filepaths.get(position));

        ((ViewPager) container).addView(iv, 0);

        return iv;
    }

    @Override
    public void setPrimaryItem(ViewGroup container,
            int position, Object object) {
        mCurrentView = ((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

}
