/*
 * Shows news items as news_item rows, with the post date and title together in the title view, the
 * content below and the date view emptied. When the news style setting is on, content longer than
 * Setting.APP_NewsMaxSize is cut to that many characters plus an ellipsis. Only such a shortened
 * row opens a NewsDetailDialogFragment for its news ID when clicked, through
 * MainFragmentActivity's static fragment manager; every other row ignores clicks.
 */
package hk.gov.jalvizo.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.activity.MainFragmentActivity;
import hk.gov.jalvizo.activity.NewsDetailDialogFragment;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.dataset.NewsData;
import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {

    private Context mContext;
    private String mUSER_LOCALE;
    private ArrayList<NewsData> array;

    public static FragmentManager fragmentManager;
    public static FragmentTransaction ft;
    private static Fragment tabFrag = null;
    /**
     * ID of the last clicked row, set just before the detail dialog is built.
     */
    private int mID = -1;
    /**
     * Static and overwritten by every getView call; each row's click listener keeps the value of
     * its own row.
     */
    private static boolean isShowDetails = false;

    public NewsAdapter(Context context, String locale,
            ArrayList<NewsData> _array) {
        this.array = _array;
        this.mUSER_LOCALE = locale;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public NewsData getItem(int position) {
        // Null on an empty list; otherwise the position must be a valid index.
        return (array.size() > 0) ? array.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row ID is the news ID, or 0 when the list is empty.
        return (array.size() > 0) ? array.get(position).getNewsID() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        try {

            if (convertView == null) {

                LayoutInflater infalInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = infalInflater.inflate(R.layout.news_item, null);

                holder = new ViewHolder();
                holder.Title = (TextView) convertView
                        .findViewById(R.id.tvNewsTitle);
                holder.Content = (TextView) convertView
                        .findViewById(R.id.tvNewsContent);
                holder.Date = (TextView) convertView
                        .findViewById(R.id.tvNewsDate);

                // Same sizes as the building list: 17/15 by default, 12/10 for small and 23/20 for
                // large. The date uses the body size.
                int size_title = 17;
                int size_body = 15;

                if (AppSetting.CURRENT_FONT_Theme == R.style.Theme_Small) {
                    size_title = 12;
                    size_body = 10;
                } else if (AppSetting.CURRENT_FONT_Theme == R.style.Theme_Large) {
                    size_title = 23;
                    size_body = 20;
                }

                holder.Title.setTextSize(size_title);
                holder.Content.setTextSize(size_body);
                holder.Date.setTextSize(size_body);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            if (array.size() > 0) {
                // Reset for every bound row, so only a row truncated below sets it again.
                isShowDetails = false;

                if (!Setting.isNewsStyle) {
                    holder.Title.setText(array.get(position).getPostDate()
                            + " " + array.get(position).getTitle());
                    holder.Date.setText("");

                    holder.Content.setText(array.get(position).getContent());

                } else {
                    holder.Title.setText(array.get(position).getPostDate()
                            + " " + array.get(position).getTitle());
                     holder.Date
                     .setText("");
                    // Example: with a limit of 100 and content of 150 characters, the row shows
                    // the first 100 characters plus "...", and a click opens the full item.
                    if (array.get(position).getContent().length() > Setting.APP_NewsMaxSize) {
                        isShowDetails = true;
                        holder.Content.setText(array.get(position).getContent()
                                .substring(0, Setting.APP_NewsMaxSize)
                                + "...");

                    } else {
                        holder.Content.setText(array.get(position).getContent());
                    }

                }

            }

        } catch (Exception ex) {

        }

        // Set outside the try, so the new listener replaces whatever one the recycled view carried
        // for its previous row.
        final boolean showDetails = isShowDetails;
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (showDetails) {

                    System.gc();
                    // The position is fixed when the row is bound, but the ID is read from the
                    // list at click time.
                    mID = array.get(position).getNewsID();

                    Setting.log("[List] Selected NewsID:" + Integer.toString(mID));

                    // show the news detail dialog
                    try {
                        NewsDetailDialogFragment newFragment = NewsDetailDialogFragment
                                .newInstance(mID);
                        // Stores a fresh transaction in the activity's static field and shows the
                        // dialog under the tag "dialog". Any failure is only printed.
                        MainFragmentActivity.ft = MainFragmentActivity.fragmentManager
                                .beginTransaction();
                        newFragment.show(MainFragmentActivity.ft, "dialog");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView Title;
        TextView Content;
        TextView Date;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
