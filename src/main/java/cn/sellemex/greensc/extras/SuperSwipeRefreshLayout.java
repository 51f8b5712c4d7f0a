/*
 * Turns vertical drags at the edges of one content view into pull-to-refresh and push-to-load
 * gestures, with a header laid out above the content and a footer below it. touchDown records
 * where the finger went down and whether the content is at its top or bottom. startDragIfNeeded
 * fixes the direction once the finger passes touchSlop, dragTo moves all three views through
 * pullTo or pushTo, and release either holds the header or footer open and calls its listener or
 * slides it back. While refreshing or loadMore is set, this layout ignores touches until the owner
 * calls setRefreshing(false) or setLoadMore(false).
 */
package cn.sellemex.greensc.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 下拉刷新、上拉加载布局
 * 只包含一个内容子view(如RecyclerView),头部view在内容上方,尾部view在内容下方。
 * 内容到顶时下拉显示头部,松开时超过距离则刷新;内容到底时上拉显示尾部,松开时超过距离则加载更多。
 */

public class SuperSwipeRefreshLayout extends ViewGroup {

    private static final float DRAG_RATE = 0.5f; //内容移动距离为手指移动距离的一半
    private static final int MIN_DISTANCE_DP = 64; //触发刷新或加载的最小距离

    private View target; //内容view
    private View headerView; //头部view
    private View footerView; //尾部view

    private OnPullRefreshListener pullRefreshListener;
    private OnPushLoadMoreListener pushLoadMoreListener;

    private int touchSlop;
    private int minDistance;

    private float initialDownY; //按下时的位置
    private float initialMotionY; //开始拖动时的位置
    private boolean isBeingDragged; //是否正在拖动
    private boolean isPulling; //true为下拉, false为上拉
    private boolean canPull; //按下时内容已到顶
    private boolean canPush; //按下时内容已到底

    /**
     * Recomputed on every pullTo and kept after the finger lifts, so release acts on the distance
     * of the last move.
     */
    private boolean pullEnable; //松开是否刷新
    private boolean pushEnable; //松开是否加载
    /**
     * While either flag is true, both touch methods return false, so no new drag can start.
     */
    private boolean refreshing; //正在刷新
    private boolean loadMore; //正在加载

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp converted to pixels and truncated; at density 2.75 that gives 176 px.
        minDistance = (int) (MIN_DISTANCE_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * Call this before the layout is first measured, since onMeasure, onLayout and moveContent all
     * use headerView.
     */
    public void setHeaderView(View child) {
        headerView = child;
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Call this before the first measure as well, for the same reason as the header.
     */
    public void setFooterView(View child) {
        footerView = child;
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        pullRefreshListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        pushLoadMoreListener = listener;
    }

    //结束刷新时收起头部
    public void setRefreshing(boolean refreshing) {
        // Only a change in the flag does anything. Setting true only marks the state and does not
        // show the header. Setting false slides back through pullTo(0), which also reports
        // distance 0 and may switch pullEnable off.
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        if (!refreshing) pullTo(0);
    }

    //结束加载时收起尾部
    public void setLoadMore(boolean loadMore) {
        // Mirrors setRefreshing: setting false slides the footer back through pushTo(0).
        if (this.loadMore == loadMore) return;
        this.loadMore = loadMore;
        if (!loadMore) pushTo(0);
    }

    //内容view为头部和尾部之外的子view
    private void ensureTarget() {
        // The first child that is neither the header nor the footer becomes the content and is
        // cached; children added later are never checked again.
        if (target != null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                target = child;
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures itself by the parent's rules first. The content is then sized to exactly the
        // inner area, and the header and footer may take up to that height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTarget();
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        target.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        headerView.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        footerView.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    //头部在内容上方, 尾部在内容下方, 拖动时三者一起平移
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bounds come from padding and measured sizes, not from l, t, r, b. For example, with
        // top padding 0 and a 120 px header, the header sits at -120..0, out of sight until the
        // views are shifted down by 120.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = left + target.getMeasuredWidth();
        int bottom = top + target.getMeasuredHeight();
        target.layout(left, top, right, bottom);
        headerView.layout(left, top - headerView.getMeasuredHeight(), right, top);
        footerView.layout(left, bottom, right, bottom + footerView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the rest of the gesture away from the content, and that happens
        // only after startDragIfNeeded has set isBeingDragged.
        if (!isEnabled() || refreshing || loadMore) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset here so the next gesture starts undragged.
                isBeingDragged = false;
                break;
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns true for every event while enabled and idle, so the gesture keeps coming here
        // even when no child consumed the down event.
        if (!isEnabled() || refreshing || loadMore) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move can start the drag here too, for gestures that reach this view directly
                // without passing through interception.
                if (!isBeingDragged) startDragIfNeeded(ev.getY());
                if (isBeingDragged) dragTo(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (isBeingDragged) {
                    // The final position is applied before release, so the threshold flags match
                    // where the finger lifted.
                    dragTo(ev.getY());
                    release();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel releases at the last move's distance, so it can still start a refresh
                // or a load if that move was past the threshold.
                if (isBeingDragged) release();
                break;
        }
        return true;
    }

    //内容view自己滚动时会请求不拦截, 这里不理会, 只转给上层, 否则内容到顶或到底时无法下拉或上拉
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private void touchDown(float y) {
        initialDownY = y;
        isBeingDragged = false;
        // A false canScrollVertically(-1) means the content is already at its top. Both flags are
        // true when the content is shorter than the layout.
        canPull = !target.canScrollVertically(-1);
        canPush = !target.canScrollVertically(1);
    }

    //按下时内容已到顶并向下拖动, 或已到底并向上拖动, 超过touchSlop即开始拖动
    private void startDragIfNeeded(float y) {
        // The edge is checked again at move time because the content may have scrolled since the
        // down event. initialMotionY is moved by touchSlop so the drag starts from zero instead of
        // jumping. For example, with touchSlop 8 and a down at 100, a pull starts at 108.
        float dy = y - initialDownY;
        if (dy > touchSlop && canPull && !target.canScrollVertically(-1)) {
            isPulling = true;
            initialMotionY = initialDownY + touchSlop;
        } else if (dy < -touchSlop && canPush && !target.canScrollVertically(1)) {
            isPulling = false;
            initialMotionY = initialDownY - touchSlop;
        } else {
            return;
        }
        isBeingDragged = true;
    }

    private void dragTo(float y) {
        // Half the finger travel past initialMotionY, truncated, so a move from 108 to 208 gives
        // 50 px. Moving back past the start clamps to 0 rather than showing the other edge's view.
        int distance = (int) ((y - initialMotionY) * DRAG_RATE);
        if (isPulling) {
            pullTo(Math.max(distance, 0));
        } else {
            pushTo(Math.max(-distance, 0));
        }
    }

    //松开时超过距离则保持显示并回调, 否则收回
    private void release() {
        isBeingDragged = false;
        if (isPulling) {
            if (pullEnable) {
                // While refreshing, the content is held exactly one header height down, however
                // far it was dragged.
                refreshing = true;
                moveContent(headerView.getMeasuredHeight());
                if (pullRefreshListener != null) pullRefreshListener.onRefresh();
            } else {
                pullTo(0);
            }
        } else {
            if (pushEnable) {
                loadMore = true;
                moveContent(-footerView.getMeasuredHeight());
                if (pushLoadMoreListener != null) pushLoadMoreListener.onLoadMore();
            } else {
                pushTo(0);
            }
        }
    }

    private void pullTo(int distance) {
        moveContent(distance);
        // The threshold is the larger of the header height and minDistance, so a 100 px header
        // with a 176 px minimum needs 176 px.
        boolean enable = distance >= Math.max(headerView.getMeasuredHeight(), minDistance);
        if (pullRefreshListener != null) pullRefreshListener.onPullDistance(distance);
        // onPullDistance fires on every call, but onPullEnable fires only when the flag flips.
        if (enable != pullEnable) {
            pullEnable = enable;
            if (pullRefreshListener != null) pullRefreshListener.onPullEnable(enable);
        }
    }

    private void pushTo(int distance) {
        // A negative offset moves all three views up to show the footer.
        moveContent(-distance);
        boolean enable = distance >= Math.max(footerView.getMeasuredHeight(), minDistance);
        if (pushLoadMoreListener != null) pushLoadMoreListener.onPushDistance(distance);
        if (enable != pushEnable) {
            pushEnable = enable;
            if (pushLoadMoreListener != null) pushLoadMoreListener.onPushEnable(enable);
        }
    }

    //offset大于0时露出头部, 小于0时露出尾部
    private void moveContent(int offset) {
        // Uses translation only, so no relayout happens, and all three views move by the same
        // amount and stay stacked.
        target.setTranslationY(offset);
        headerView.setTranslationY(offset);
        footerView.setTranslationY(offset);
    }

    /**
     * Fires in this order during a gesture: onPullDistance on each move, onPullEnable when the
     * threshold is crossed either way, and onRefresh once on a release past it. The owner then
     * ends the refresh with setRefreshing(false).
     */
    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    /**
     * The push counterpart of the pull listener; the owner ends a load with setLoadMore(false).
     */
    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }
}
