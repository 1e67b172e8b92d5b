/*
 * Draws one outlined circle for each page of a bound ViewPager and a filled circle over the
 * current page. The filled circle slides between circles as the pager scrolls, unless snap is on.
 * setViewPager makes the indicator the pager's page listener, so callers pass their own listener
 * to setOnPageChangeListener instead. The indicator redraws on each page event before forwarding
 * it to that listener.
 */
package hk.gov.jalvizo.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle a page of the bound ViewPager, the current one filled. Page events are forwarded to
 * the listener given by setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mPageOffset;
	private boolean mCentered;
	private boolean mSnap;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 4 dp in pixels, for example 8 px at density 2, and the stroke width is a
		// quarter of it. Each circle is 2r wide with a gap of r, so circle centres are 3r apart.
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setStrokeWidth(mRadius / 4);
		mPaintPage.setColor(0x88FFFFFF);
		mPaintFill.setColor(Color.WHITE);
		mPaintStroke.setColor(Color.DKGRAY);
	}

	public void setCentered(boolean centered) {
		mCentered = centered;
		invalidate();
	}

	public void setFillColor(int color) {
		mPaintFill.setColor(color);
		invalidate();
	}

	public void setPageColor(int color) {
		mPaintPage.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		mPaintStroke.setColor(color);
		invalidate();
	}

	public void setSnap(boolean snap) {
		mSnap = snap;
		invalidate();
	}

	/**
	 * Returns zero pages while no pager or adapter is bound, and onDraw then draws nothing.
	 */
	private int getCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// n circles with their gaps take (3n - 1) r. For 3 pages and r = 8 px that is 64 px, plus
		// 1 and the horizontal padding. The height is one diameter plus 1 and the vertical
		// padding.
		int width = (int) (getPaddingLeft() + getPaddingRight() + (getCount() * 3 - 1) * mRadius + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float step = 3 * mRadius;
		float left = getPaddingLeft() + mRadius;
		if (mCentered) {
			// Shifts the row right by half the spare width. Without centering, the row starts at
			// the left padding.
			left += (getWidth() - getPaddingLeft() - getPaddingRight() - (count * 3 - 1) * mRadius) / 2;
		}
		float cy = getPaddingTop() + mRadius;
		for (int i = 0; i < count; i++) {
			float cx = left + i * step;
			canvas.drawCircle(cx, cy, mRadius, mPaintPage);
			canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
		}
		// With snap, the fill jumps when a page is selected. Otherwise page 1 scrolled 0.25 of the
		// way puts the fill at 1.25 steps, between two circles.
		float current = mSnap ? mCurrentPage : mCurrentPage + mPageOffset;
		canvas.drawCircle(left + current * step, cy, mRadius, mPaintFill);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// Replaces any listener the pager had. setViewPager must run before setCurrentItem, which
		// calls mViewPager directly.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = view.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// With snap, the page changes only in onPageSelected, so the fill stays put while the user
		// drags.
		if (!mSnap) {
			mCurrentPage = position;
		}
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
