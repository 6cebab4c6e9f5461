// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library): drag down at top / up at end calls the listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	private boolean mTracking;
	private float mDownY;
	private final float mThreshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = 50 * context.getResources().getDisplayMetrics().density;
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
	}

	/**
	 * Fires the listener on the move that passes 50 dp, with no loading header or footer; the
	 * library instead waits for the finger to lift and shows a loading layout.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mTracking = !mRefreshing && mListener != null && mMode != Mode.DISABLED;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - mDownY;
			if (mTracking && dy > mThreshold && mMode != Mode.PULL_FROM_END && isReadyForPullStart()) {
				mTracking = false;
				mRefreshing = true;
				mListener.onPullDownToRefresh(this);
			} else if (mTracking && -dy > mThreshold && mMode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
				mTracking = false;
				mRefreshing = true;
				mListener.onPullUpToRefresh(this);
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
