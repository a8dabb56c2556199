// Stand-in for the Wear support library's android.support.wearable.view.GridViewPager: a frame that shows the
// page of its adapter at the current row and column (the adapter puts that page's fragment into it). A
// horizontal swipe of a quarter of its width moves one column; setCurrentItem moves anywhere.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Jumps between pages without animation, moves by swipe only between columns, and never calls
 * onPageScrolled or onPageScrollStateChanged; the Wear library's pager scrolls between pages,
 * swipes vertically between rows too, and reports scroll offsets and states.
 */
public class GridViewPager extends FrameLayout {
    private FragmentGridPagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mRow = 0;
    private int mColumn = 0;
    private float mDownX;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        mAdapter = adapter;
        mRow = 0;
        mColumn = 0;
        mAdapter.instantiateItem(this, 0, 0);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setCurrentItem(int row, int column) {
        if (mAdapter == null || row < 0 || row >= mAdapter.getRowCount()
                || column < 0 || column >= mAdapter.getColumnCount(row)
                || (row == mRow && column == mColumn)) return;
        mRow = row;
        mColumn = column;
        mAdapter.instantiateItem(this, row, column);
        if (mListener != null) mListener.onPageSelected(row, column);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) mDownX = ev.getX();
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - mDownX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4) {
            setCurrentItem(mRow, mColumn + (dx < 0 ? 1 : -1));
        }
        return true;
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                            int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }
}
