/*
 * Draws a row of page dots and previous/next arrows for a paged view; subclasses decide what
 * moving forward or back does by implementing shownext and showprevious. initialPageNumber must
 * run first, because it binds the arrows, stores the page count and current page, and adds one dot
 * per page. setPage moves the white dot and updates the arrows, and removeAllPager clears the
 * dots.
 */
package hk.gov.jalvizo.itemActivity;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import hk.gov.jalvizo.R;

public abstract class PageNumberFragment extends Fragment {
	private LinearLayout page_markers;
	private ImageButton previous_btn, next_btn;
	private int noofpage;
	private int currentpage;
	private RelativeLayout pageno_layout;

	protected void initialPageNumber(View v, int noofpage, int currentpage) {
		page_markers = (LinearLayout) v.findViewById(R.id.pager);

		previous_btn = (ImageButton) v.findViewById(R.id.imageButton_left);
		previous_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showprevious();
			}
		});

		next_btn = (ImageButton) v.findViewById(R.id.imageButton_right);
		next_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shownext();
			}
		});

		this.noofpage = noofpage;
		this.currentpage = currentpage;
		// Arrow visibility depends only on currentpage and noofpage, so it can be set before the
		// dots exist.
		changeicon();

		for (int i = 1; i <= noofpage; i++) {
			ImageView page_marker = new ImageView(getActivity());
			page_marker.setPadding(18, 7, 18, 3);
			page_marker.setBackgroundColor(Color.BLACK);
			// The tag is a boxed Integer equal to the 1-based page number, and setPage finds a dot
			// by passing an int of the same value to findViewWithTag.
			page_marker.setTag(i);
			
			if (i == currentpage) {
				page_marker.setImageResource(R.drawable.dot_white);
			} else {				
				page_marker.setImageResource(R.drawable.dot_grey);
			}

			// Dots are appended, so calling this again without removeAllPager adds a second set.
			page_markers.addView(page_marker);	
		}
	}

	protected abstract void shownext();

	protected abstract void showprevious();

	protected void setPage(int pageno) {
		ImageView page_marker = (ImageView) page_markers
				.findViewWithTag(currentpage);

		if (page_marker != null) {			
			page_marker.setImageResource(R.drawable.dot_grey);
		}

		// If no dot has this number, no dot turns white, but currentpage is still updated below.
		page_marker = (ImageView) page_markers.findViewWithTag(pageno);

		if (page_marker != null) {			
			page_marker.setImageResource(R.drawable.dot_white);
		}

		currentpage = pageno;
		changeicon();
	}

	private void changeicon() {
		// Page 1 never shows previous, and shows next only when there are at least two pages, so
		// noofpage 1 or 0 hides both arrows. On the last of several pages, next is GONE rather
		// than INVISIBLE, so it gives up its layout space.
		if (currentpage == 1) {
			previous_btn.setVisibility(View.INVISIBLE);

			if (currentpage != noofpage && noofpage != 0)
				next_btn.setVisibility(View.VISIBLE);
			else
				next_btn.setVisibility(View.INVISIBLE);

		} else if (currentpage == noofpage) {
			next_btn.setVisibility(View.GONE);
			previous_btn.setVisibility(View.VISIBLE);
		} else {
			next_btn.setVisibility(View.VISIBLE);
			previous_btn.setVisibility(View.VISIBLE);
		}
	}

	protected void removeAllPager() {
		if (page_markers != null)
			page_markers.removeAllViews();
	}

}
