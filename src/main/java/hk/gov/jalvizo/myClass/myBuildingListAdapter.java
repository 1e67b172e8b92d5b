/*
 * Lists buildings in fixed rows: getView stores the position in the static id, then newView builds
 * the row from it, setting the number, image, description and the font size picked by
 * AppSetting.CURRENT_FONT_Theme. Each row view carries a ViewHolder recording the position it was
 * made for, and getView reuses a recycled view only when that matches. bindView does nothing, so a
 * row's content is fixed when newView creates it.
 */
package hk.gov.jalvizo.myClass;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;

/**
 * Always reports four rows. Their fixed texts are chosen by the row's position, not by the cursor.
 */
public class myBuildingListAdapter extends CursorAdapter {
	/**
	 * The position getView is making a row for. newView uses it to pick the row's number, image
	 * and text, so a row view is reused only for the position it was made for.
	 */
	static int id = 0;
	private LayoutInflater mInflater;
	private Context mContext;
	private Cursor cursor;
	private ImageLoader imgLoader;

	public myBuildingListAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		cursor = c;
		imgLoader = new ImageLoader(context);
		// id is static and shared by every instance, so it is reset here.
		id = 0;
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public Object getItem(int position) {
		// Every position reports item 0 and id 0; the rows come from the position alone.
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    /**
     * 透過bindview及Newview，由呼叫端取得view
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		id = position;
		// The tag is always the ViewHolder set in newView; a view made for position 2 offered for
		// position 0 is dropped and a new one inflated.
		if (convertView == null || ((ViewHolder) convertView.getTag()).position != position) {
			v = newView(mContext, cursor, parent);
        } else {
			v = convertView;
        }
		bindView(v, mContext, cursor);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

    /**
     * 需要inflater變數
     */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View convertView = mInflater.inflate(R.layout.list_building_row, null);
		ViewHolder holder = new ViewHolder();
		holder.position = id;
		holder.ivBg = (ImageView) convertView
				.findViewById(R.id.imageview_building_logo);
		holder.tv_num = (TextView) convertView.findViewById(R.id.tvItemNumber);
		holder.tv_desc = (TextView) convertView.findViewById(R.id.textView_desc);
		// Numbers are one-based: position 0 shows "1".
		holder.tv_num.setText(Integer.toString(id + 1));
        if (id == 0) {
			holder.ivBg.setImageResource(R.drawable.cell1);
			holder.tv_desc.setText("Columbarium and Garden at Wo Hop Shek");
		} else if (id == 1) {
			holder.ivBg.setImageResource(R.drawable.cell2);
			holder.tv_desc.setText("Reprovisioning of Diamond Hill Crematorium");
		} else if (id == 2) {
			holder.ivBg.setImageResource(R.drawable.cell3);
			holder.tv_desc.setText("Additional Columbarium at Diamond Hill");
		} else {
			// Position 3, and any beyond it, repeats the image and text of position 0.
			holder.ivBg.setImageResource(R.drawable.cell1);
			holder.tv_desc.setText("Columbarium and Garden at Wo Hop Shek");
		}
        // If the theme matches none of the three, the layout's own text appearance stays.
        if( AppSetting.CURRENT_FONT_Theme==R.style.Theme_Large)
        {
            holder.tv_num.setTextAppearance(context, R.style.large_body_text);
            holder.tv_desc.setTextAppearance(context, R.style.large_body_text);
        }
        else if( AppSetting.CURRENT_FONT_Theme==R.style.Theme_Medium)
        {
            holder.tv_num.setTextAppearance(context, R.style.medium_body_text);
            holder.tv_desc.setTextAppearance(context, R.style.medium_body_text);
        }
        else if( AppSetting.CURRENT_FONT_Theme==R.style.Theme_Small)
        {
            holder.tv_num.setTextAppearance(context, R.style.small_body_text);
            holder.tv_desc.setTextAppearance(context, R.style.small_body_text);
        }
		// Colour and bold are set after the text appearance, so they take precedence over what the
		// style sets.
		holder.tv_num.setTextColor(context.getResources().getColor(R.color.app_bg));
		holder.tv_num.setTypeface(null, Typeface.BOLD);
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder {
		public int position;
		public ImageView ivBg;
		public TextView tv_num;
		public TextView tv_desc;
	}

}
