/*
 * Shows one news item in a full-height, untitled dialog that has a close button. newInstance puts
 * the news id into the arguments bundle, and onCreate reads it back. onCreateView then sizes the
 * text for the current font theme and fetches the record for the user's locale to fill the views.
 */
package hk.gov.jalvizo.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.dataset.NewsData;
import hk.gov.jalvizo.setting.Setting;

public class NewsDetailDialogFragment extends DialogFragment {
	/**
	 * Holds the instance most recently made by newInstance; the close button dismisses the
	 * instance whose view it is in.
	 */
	private static NewsDetailDialogFragment f;
	
	
	/**
	 * Set from the "num" argument in onCreate and used as the key for the database lookup in
	 * onCreateView.
	 */
	private int mNewsID;	
	private TextView Title;
	private TextView Content;
	private TextView Date;
	
	public static NewsDetailDialogFragment newInstance(int num) {
		f = new NewsDetailDialogFragment();
		
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        
        return f;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNewsID = getArguments().getInt("num");

        int style = DialogFragment.STYLE_NO_TITLE, theme = 0;
        theme = R.style.FullHeightDialog;
        
        // setStyle has to run before the dialog is built, so it sits in onCreate rather than
        // onCreateView.
        setStyle(style, theme);        
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.dialog_layout_news_detail, container, false);
        
        Button button = (Button) v.findViewById(R.id.button_frame_close);
        Title = (TextView)v.findViewById(R.id.tvNewsTitle);
        Content = (TextView)v.findViewById(R.id.tvNewsContent);
        Date = (TextView)v.findViewById(R.id.tvNewsDate);
        
        button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        dismiss();
		    }
		});
        
        // The views start blank, so they stay empty when the lookup below returns null.
        Title.setText("");
        Content.setText("");
        Date.setText("");
        
        // Sizes are in sp: 17/15 by default, 12/10 for the small font theme and 23/20 for the
        // large one.
        int size_title = 17;
        int size_body = 15;

        if(AppSetting.CURRENT_FONT_Theme == R.style.Theme_Small){
        	size_title = 12;
            size_body = 10;
        }else if(AppSetting.CURRENT_FONT_Theme == R.style.Theme_Large){
        	size_title = 23;
            size_body = 20;
        }

        Title.setTextSize(size_title);
		Content.setTextSize(size_body);
		Date.setTextSize(size_body);
		
		// The title view gets the post date, a space and then the title, for example "postDate
		// title". The date view keeps the empty text set above.
		NewsData news = DBUtils.DB_GetNews(Setting.getUSER_LOCALE(), mNewsID);
		if(news != null){
			Title.setText(news.getPostDate() + " " + news.getTitle());
	    	Content.setText(news.getContent());			
		}
			
        return v;
    }   
}
