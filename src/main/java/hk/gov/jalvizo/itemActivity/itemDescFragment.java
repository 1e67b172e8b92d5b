/*
 * Shows a building's descriptive fields as a vertical list of label and value text views, inflated
 * under the app's current font theme. onCreateView wraps the activity in that theme, stores the
 * wrapper in the shared AppSetting.MAIN_CONTEXT and sends an analytics event. It then loads the
 * field list and builds one label/value pair per usable field. onDestroyView clears the list and
 * removes the views.
 */
package hk.gov.jalvizo.itemActivity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.dataset.FieldData;
import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;

public class itemDescFragment extends Fragment {

    private LinearLayout layoutContent;

    private ArrayList<FieldData> objData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.item_desc_tab, container, false);

        //GA tracking desc page
        Setting.sendGAEvent("project", "navigation", "description", 882L);
        //pass the themed context
        AppSetting.MAIN_CONTEXT = contextThemeWrapper;

        init(view, inflater, savedInstanceState);
        return view;
    }

    private void init(View v, LayoutInflater inflater, Bundle savedInstanceState) {
        layoutContent = (LinearLayout) v.findViewById(R.id.linearlayout_info);
        // objData must be assigned before init() below iterates it.
        objData = Setting.loadData(Setting.enumDBModuleID.BuildingInfo.ordinal(), "4,5");

        init();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearLocalData();
        System.gc();
    }

    private void clearLocalData() {
        if (objData != null) {
            objData.clear();
        }
        // Views are removed here because init() adds them again on each new view creation.
        layoutContent.removeAllViewsInLayout();
    }

    private void init() {
        // One params object is shared by every added view.
        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < objData.size(); i++) {
            FieldData item = objData.get(i);

            // Fields with an empty name or an empty value are skipped, so each shown field adds
            // exactly two views: its label and its value.
            if (item.getValue().length() > 0 && item.getName().length() > 0) {
                TextView tv = new TextView(getActivity());
                tv.setLayoutParams(lparams);
                tv.setText(item.getName() + ":");
                tv.setTextSize(Setting.GetFontSize(Setting.enumContentType.Title));
                tv.setPadding(0, 10, 0, 10);
                // The label colour is the selected frame's theme colour with "#" prepended, so
                // "1E88E5" becomes "#1E88E5"; with no selected frame, the default text colour
                // stays.
                if (Setting.mSelectedFrameData != null){
                	tv.setTextColor(Color.parseColor("#"  + Setting.mSelectedFrameData.getThemeColor()));
                }

                TextView tv2 = new TextView(getActivity());
                tv2.setLayoutParams(lparams);
                tv2.setText(item.getValue());
                tv2.setTextSize(Setting.GetFontSize(Setting.enumContentType.Body));
                tv2.setPadding(0, 0, 0, 20);
                tv2.setTextColor(Color.WHITE);

                layoutContent.addView(tv);
                layoutContent.addView(tv2);
            }
        }
    }

}
