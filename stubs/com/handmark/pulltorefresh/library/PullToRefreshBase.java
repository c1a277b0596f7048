// Stand-in for the pull-to-refresh library's PullToRefreshBase (com.handmark.pulltorefresh.library.PullToRefreshBase):
// a vertical LinearLayout around a scrolling view. A drag down while that view is at its start, or up while it is at
// its end, as the Mode allows, shows the start or end LoadingLayout; released far enough it starts a refresh and
// calls the OnRefreshListener2, and onRefreshComplete() ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /** The finger moves this many times farther than the pull it makes. */
    private static final float FRICTION = 2.0f;
    /** Pull (after friction) that makes a release start a refresh, in dip. */
    private static final int REFRESH_DISTANCE_DIP = 48;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mTouchSlop;
    private final int mRefreshDistance;
    private Mode mMode = Mode.PULL_FROM_START;
    /** The side being pulled or refreshed: PULL_FROM_START or PULL_FROM_END. */
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private float mInitialX;
    private float mInitialY;
    private boolean mIsBeingDragged;

    private final ILoadingLayout mLoadingLayoutProxy = new ILoadingLayout() {
        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mHeaderLayout.setLastUpdatedLabel(label);
            mFooterLayout.setLastUpdatedLabel(label);
        }
    };

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, REFRESH_DISTANCE_DIP,
                getResources().getDisplayMetrics());
        mHeaderLayout = new LoadingLayout(context, true);
        mFooterLayout = new LoadingLayout(context, false);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addLoadingLayouts(mHeaderLayout, mFooterLayout);
    }

    /** The wrapped view, made from the same attributes as this one. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Puts the start and end rows where the wrapped view shows them. */
    abstract void addLoadingLayouts(LoadingLayout header, LoadingLayout footer);

    /** Called when the end row appears, so that the wrapped view can bring it into sight. */
    abstract void onFooterShown();

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
        if (mode == Mode.DISABLED && mState != State.REFRESHING) {
            mIsBeingDragged = false;
            setState(State.RESET);
        }
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return mLoadingLayoutProxy;
    }

    /** Starts a refresh from the start side (the end side if the Mode only allows that), as a pull would. */
    public final void setRefreshing() {
        if (mState == State.REFRESHING || mMode == Mode.DISABLED) {
            return;
        }
        mCurrentMode = mMode.permitsPullFromStart() ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
        setState(State.REFRESHING);
    }

    public final void onRefreshComplete() {
        if (mState == State.REFRESHING) {
            setState(State.RESET);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mState == State.REFRESHING) {
            mIsBeingDragged = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = event.getX();
                mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfPulled(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mState == State.REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = event.getX();
                mInitialY = event.getY();
                return (mMode.permitsPullFromStart() && isReadyForPullStart())
                        || (mMode.permitsPullFromEnd() && isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfPulled(event);
                }
                if (mIsBeingDragged) {
                    pullEvent(event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    boolean release = event.getActionMasked() == MotionEvent.ACTION_UP
                            && mState == State.RELEASE_TO_REFRESH;
                    setState(release ? State.REFRESHING : State.RESET);
                    return true;
                }
                return false;
            default:
                return mIsBeingDragged;
        }
    }

    /** A mostly vertical move past the touch slop, towards a side that the Mode allows and the view is at. */
    private void startDragIfPulled(MotionEvent event) {
        float dy = event.getY() - mInitialY;
        float dx = event.getX() - mInitialX;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        if (dy > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
            mCurrentMode = Mode.PULL_FROM_START;
        } else if (dy < 0 && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
            mCurrentMode = Mode.PULL_FROM_END;
        } else {
            return;
        }
        mIsBeingDragged = true;
        setState(State.PULL_TO_REFRESH);
    }

    private void pullEvent(float y) {
        float moved = mCurrentMode == Mode.PULL_FROM_START ? y - mInitialY : mInitialY - y;
        float pull = Math.max(0, moved) / FRICTION;
        State state = pull >= mRefreshDistance ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
        if (state != mState) {
            setState(state);
        }
    }

    private void setState(State state) {
        mState = state;
        LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout;
        switch (state) {
            case RESET:
                mHeaderLayout.reset();
                mFooterLayout.reset();
                break;
            case PULL_TO_REFRESH:
                layout.pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                layout.releaseToRefresh();
                break;
            case REFRESHING:
                layout.refreshing();
                break;
            default:
                break;
        }
        if (state != State.RESET && layout == mFooterLayout) {
            onFooterShown();
        }
        if (state == State.REFRESHING && mOnRefreshListener2 != null) {
            if (mCurrentMode == Mode.PULL_FROM_START) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }
}
