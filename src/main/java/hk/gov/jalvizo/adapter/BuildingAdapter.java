/*
 * Feeds a list of buildings into list_building_item rows, each with a sequence number, a localized
 * description from the database (the building name as fallback) and a cached logo. getView records
 * each row's logo view by position. setAnime later runs a looping dim-and-brighten animation over
 * those views for the positions it is given. The display range it sets is checked at the end of
 * every animation step, so narrowing it through the two setters stops the rows that fall outside
 * it.
 */
package hk.gov.jalvizo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.dataset.BuildingData;
import hk.gov.jalvizo.setting.Setting;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BuildingAdapter extends BaseAdapter {

    private Context mContext;
    private String mUSER_LOCALE;
    private ArrayList<BuildingData> array;
    /**
     * Bitmap cache keyed by image ID. The soft references let the memory be reclaimed, and
     * clearBmp recycles whatever is still held.
     */
    private HashMap<Integer, SoftReference<Bitmap>> bm_list;
    /**
     * Logo view per list position, stored only when getView showed a bitmap there. Entries are
     * never removed, so a position keeps the view last stored for it even after that view is
     * recycled for another row.
     */
    private HashMap<Integer, ImageView> viewArray;
    /**
     * With displayLastPosition, the inclusive range of positions allowed to keep animating, read
     * at the end of every animation step.
     */
    private int displayFirstPosition;
    private int displayLastPosition;

    /**
     * Constant 0.2 alpha, held after it ends. It is the resting state for rows leaving the
     * animation and for stopAllAnim, and it has no listener, so starting it ends a view's
     * animation chain.
     */
    private AlphaAnimation keepDim = new AlphaAnimation(0.2f, 0.2f);

    public BuildingAdapter(Context context, String locale, ArrayList<BuildingData> _array) {
        this.array = _array;
        this.mUSER_LOCALE = locale;

        this.mContext = context;
        bm_list = new HashMap<Integer, SoftReference<Bitmap>>();
        viewArray = new HashMap<Integer, ImageView>();
        displayFirstPosition = 0;
        // Starts one past the last index, so until setAnime or the setters narrow it, no position
        // counts as out of range.
        displayLastPosition = _array.size();
        Log.d("debug-dp", "Display Last: " + displayLastPosition);

        keepDim.setFillAfter(true);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public BuildingData getItem(int position) {
        // Null on an empty list; otherwise the position must be a valid index.
        return array.size() > 0 ? array.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return (array.size() > 0) ? array.get(position).getBuildingID() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        try {

            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = infalInflater.inflate(R.layout.list_building_item,
                        null);

                holder = new ViewHolder();

                holder.Number = (TextView) convertView
                        .findViewById(R.id.tvItemNumber);

                holder.Logo = (ImageView) convertView
                        .findViewById(R.id.imageview_building_logo);

                holder.Desc = (TextView) convertView
                        .findViewById(R.id.textView_desc);

                holder.Bar = (ImageView) convertView
                        .findViewById(R.id.imageView_bar);

                holder.Line = (ImageView) convertView
                        .findViewById(R.id.imageview_line);

                // Title and body sizes follow the font theme: 17/15 by default, 12/10 for the
                // small theme and 23/20 for the large one.
                int size_title = 17;
                int size_body = 15;

                if (AppSetting.CURRENT_FONT_Theme == R.style.Theme_Small) {
                    size_title = 12;
                    size_body = 10;
                } else if (AppSetting.CURRENT_FONT_Theme == R.style.Theme_Large) {
                    size_title = 23;
                    size_body = 20;
                }

                holder.Number.setTextSize(size_title);
                holder.Desc.setTextSize(size_body);

                // The theme color is read as hex without a leading hash, so one is prepended
                // before parsing.
                holder.Bar.setBackgroundColor(Color.parseColor("#"
                        + Setting.mSelectedFrameData.getThemeColor()));

                holder.Line.setBackgroundColor(Color.parseColor("#"
                        + Setting.mSelectedFrameData.getThemeColor()));

                convertView.setTag(holder);

                // The extra bottom line; it shows only on the last row, whichever row the view is
                // later recycled for.
                holder.Line2 = (ImageView) convertView
                        .findViewById(R.id.imageview_line2);
                holder.Line2.setBackgroundColor(Color.parseColor("#"
                        + Setting.mSelectedFrameData.getThemeColor()));

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.Line2.setVisibility(position == array.size() - 1 ? View.VISIBLE : View.GONE);

            if (array.size() > 0) {

                holder.Number.setText(Integer.toString(array.get(position)
                        .getSeq()));

                // Field 1 of the BuildingInfo module for this building in the user's locale. An
                // empty result falls back to the building name.
                String ret = DBUtils.DB_GetFieldData(array.get(position)
                        .getBuildingID(), Setting.getUSER_LOCALE(),
                        Setting.enumDBModuleID.BuildingInfo.ordinal(), 1);

                if (ret.length() > 0) {
                    Log.d("debu", ret);
                    holder.Desc.setText(ret);
                } else {
                    holder.Desc.setText(array.get(position).getName());
                }

                int imageID = array.get(position).getListImageID();

                // Looks the logo up by image ID through Setting.softBmp. A null or recycled result
                // leaves the logo blank and stores no view for animation.
                Bitmap bmp = Setting.softBmp(bm_list, imageID, 0);

                if (bmp != null && !bmp.isRecycled()) {

                    holder.Logo.setImageBitmap(bmp);
                    holder.Logo.setTag(array.get(position).getBuildingID());

                    viewArray.put(position, holder.Logo);

                } else {
                    // A recycled row must not keep the previous building's logo.
                    holder.Logo.setImageDrawable(null);
                }

            }

            // Any exception while building the row is swallowed, and the view is returned as far
            // as it got, which is null if inflation failed.
            return convertView;
        } catch (Exception ex) {
        }

        return convertView;
    }

    /**
     * Chains six alpha steps into an endless loop: dim for (position - fp) steps, brighten, dim,
     * dim for (total - position) steps, brighten, dim, repeat. The second brightening starts at
     * total - fp + 2 steps for every row, so the first pass is a wave down the list and the second
     * lights all rows together. Example with fp 2, total 4 and duration 1200: rows 2, 3 and 4
     * first brighten at 0, 1200 and 2400 ms, all brighten again at 4800 ms, and the cycle restarts
     * at 7200 ms.
     */
    private void setTweenAnimation(final ImageView image, int position,
            int fp, int total, int duration) {

        Log.d("In set Tween ", "position :" + position);

        AlphaAnimation keepDim_1 = new AlphaAnimation(0.2f, 0.2f);
        keepDim_1.setDuration((position - fp) * duration);
        keepDim_1.setFillAfter(true);

        AlphaAnimation fade_in_1 = new AlphaAnimation(0.2f, 1.0f);
        fade_in_1.setDuration(duration);
        fade_in_1.setFillAfter(true);

        AlphaAnimation fade_out_1 = new AlphaAnimation(1.0f, 0.2f);
        fade_out_1.setDuration(duration);
        fade_out_1.setFillAfter(true);

        AlphaAnimation keepDim_2 = new AlphaAnimation(0.2f, 0.2f);
        keepDim_2.setDuration((total - position) * duration);
        keepDim_2.setFillAfter(true);

        AlphaAnimation fade_in_2 = new AlphaAnimation(0.2f, 1.0f);
        fade_in_2.setDuration(duration);
        fade_in_2.setFillAfter(true);

        AlphaAnimation fade_out_2 = new AlphaAnimation(1.0f, 0.2f);
        fade_out_2.setDuration(duration);
        fade_out_2.setFillAfter(true);

        // Fading Seq
        // keepDim_1 -> fade_in_1 -> fade_out_1 -> keepDim_2
        // fade_in_2 -> fade_out_2 -> keepDim_1(start again)

        animationTrans(image, keepDim_1, fade_in_1, position);
        animationTrans(image, fade_in_1, fade_out_1, position);
        animationTrans(image, fade_out_1, keepDim_2, position);
        animationTrans(image, keepDim_2, fade_in_2, position);
        animationTrans(image, fade_in_2, fade_out_2, position);
        animationTrans(image, fade_out_2, keepDim_1, position);
        image.startAnimation(keepDim_1);
    }

    /**
     * When fromAnim ends, the view starts toAnim if its position is still inside the display
     * range, or settles on keepDim otherwise, which ends the loop for that view.
     */
    private void animationTrans(final ImageView image,
            Animation fromAnim, final Animation toAnim, final int position) {
        fromAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d("In anime end", "DisplayLast: " + displayLastPosition);
                if ((position < displayFirstPosition)
                        || (position > displayLastPosition)) {
                    image.clearAnimation();
                    image.startAnimation(keepDim);
                } else {
                    Log.d("AnimSET:", "position" + position);
                    image.clearAnimation();
                    image.startAnimation(toAnim);
                }
            }
        });

    }

    /**
     * Sets every stored logo view, whatever its position, back to dim.
     */
    public void stopAllAnim() {

        for (int i : viewArray.keySet()) {
            ImageView iv = viewArray.get(i);
            Log.d("debug-i", "The i value: " + i);
            if (iv != null) {
                iv.startAnimation(keepDim);

            }
        }

    }

    // ---------------Animation----------------------
    public void setAnime(int fp, int lp) {

        displayFirstPosition = fp;
        displayLastPosition = lp;

        Log.d("set-anime", "First pos:" + fp);
        Log.d("set-anime", "lp value :" + lp);

        // Both ends are inclusive, and lp also serves as the total in the tween, so the last row
        // waits (lp - fp) steps before its first brightening and none before its second.
        for (int i = fp; i <=lp; i++) {

            ImageView iv = viewArray.get(i);
            Log.d("debug-tween", "The i :" + i);
            // A row without a shown bitmap stored no logo view, so it has nothing to animate.
            if (iv != null)
                setTweenAnimation(iv, i, fp, lp, 1200);
        }

    }

    /**
     * Recycled bitmaps stay in bm_list. If Setting.softBmp hands one back later, getView's
     * isRecycled check blanks that logo instead of drawing it.
     */
    public void clearBmp() {
        for (SoftReference<Bitmap> bmp : bm_list.values()) {
            if (bmp != null && bmp.get() != null) {
                bmp.get().recycle();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * A changed range takes effect at each view's next step end, when rows outside it drop to
     * keepDim.
     */
    public void setDisplayedFirstPosition(int p) {
        this.displayFirstPosition = p;
    }

    public void setDisplayedLastPosition(int p) {
        this.displayLastPosition = p;
    }

}
