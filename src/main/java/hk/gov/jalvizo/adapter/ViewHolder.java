/*
 * Holds one building row's views, looked up once when BuildingAdapter inflates the row.
 */
package hk.gov.jalvizo.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    TextView Number;
    ImageView Logo;
    TextView Desc;
    ImageView Bar;
    ImageView Line;
    ImageView Line2;
}
