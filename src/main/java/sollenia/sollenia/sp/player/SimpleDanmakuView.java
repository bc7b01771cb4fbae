/*
 * Overlays the video with text that scrolls from right to left. Added items go into a pool that is
 * never trimmed and into a pending queue sorted by time. start() posts a 100 ms tick that moves
 * due items from the queue into TextView children, each placed in a free row and moved by its own
 * translationX animator. When an animator ends or is cancelled, the child's removal is posted.
 * seekTo is the only thing that advances currentVideoTime, so callers must keep feeding it the
 * playback position: forward seeks trim stale queue entries, rewinds rebuild the queue from the
 * pool, and jumps over 5 s clear the screen.
 */
package sollenia.sollenia.sp.player;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sollenia.sollenia.sp.manager.DanmuConfig;
import sollenia.sollenia.sp.model.DanmuItem;

/**
 * Each child is a DanmakuItemView laid out at left 0 with a computed top margin; only its
 * translationX changes while it scrolls.
 */
public class SimpleDanmakuView extends FrameLayout {
    private static final String TAG = "SimpleDanmaku";
    
    /**
     * The base speed of 400 px/s is divided by this factor, so 1.5 gives about 266.7 px/s before
     * configSpeed is applied.
     */
    private float speedFactor = 1.5f; // 速度因子，默认1.5倍
    /**
     * Once this many items are active, showDanmakuNow drops the oldest before adding a new one;
     * applyConfig sets it to 10, 20 or 40.
     */
    private int maxVisibleDanmaku = 20; // 最大可见弹幕数
    /**
     * Read only when a view is created, so a change affects later items and leaves those already
     * on screen as they are.
     */
    private int textSizeSp = 24; // 字体大小
    private float configAlpha = 1f; // 透明度
    /**
     * Multiplies the pixel speed: 2 doubles it and roughly halves each unclamped duration.
     */
    private float configSpeed = 1f; // 弹幕设置中的速度倍率
    
    // 弹幕管理
    private List<DanmakuItemView> activeDanmakuList = new ArrayList<>(); // 正在显示的弹幕
    /**
     * Kept in ascending time order, with equal times in insertion order; seekTo and
     * checkAndShowDanmaku stop at the first entry that is not due and rely on this order.
     */
    private List<DanmuItem> pendingDanmakuList = new ArrayList<>(); // 待显示的弹幕
    /**
     * Holds every added item in add order until clearDanmaku; it is the only source for refilling
     * the queue after a rewind.
     */
    private List<DanmuItem> originalDanmakuPool = new ArrayList<>(); // 原始弹幕池（用于快退重新加载）
    /**
     * While true, ticks do nothing and newly created animators are left unstarted until resume().
     */
    private boolean isPaused = false;
    private boolean isHidden = false;

    /**
     * Compared against item times and changed only by seekTo, so nothing becomes due unless seekTo
     * keeps being called.
     */
    private long currentVideoTime = 0;

    private long lastSeekTime = 0;

    // 时间更新
    private Runnable timeUpdateRunnable;
    
    /**
     * Both constructors end in init, so code-created and inflated instances are set up the same
     * way.
     */
    public SimpleDanmakuView(Context context) {
        super(context);
        init();
    }
    
    public SimpleDanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        // 设置基本属性
        setLayoutParams(new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Not clickable or focusable, so touches are not consumed here and can reach the views
        // beneath the overlay.
        setClickable(false);
        setFocusable(false);
        
        // 确保View能够绘制
        setWillNotDraw(false);
        
        Log.d(TAG, "SimpleDanmakuView 初始化完成");
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.e(TAG, "【新弹幕引擎】尺寸变化: " + oldw + "x" + oldh + " -> " + w + "x" + h 
              + ", 当前弹幕数=" + activeDanmakuList.size());
        
        // 如果View宽度发生了变化，需要重新调整所有弹幕
        if (w > 0 && oldw > 0 && w != oldw && !activeDanmakuList.isEmpty()) {
            Log.e(TAG, "【新弹幕引擎】宽度变化，重新调整 " + activeDanmakuList.size() + " 条弹幕");
            
            // 重新计算所有弹幕的动画速度
            List<DanmakuItemView> tempList = new ArrayList<>(activeDanmakuList);
            for (DanmakuItemView item : tempList) {
                if (item.animator != null) {
                    // 先移除监听，避免取消时把弹幕从容器中移除
                    item.animator.removeAllListeners();
                    item.animator.cancel();
                }
                // 重新启动动画（会使用新的宽度计算速度）
                startDanmakuAnimation(item);
            }
        }
    }
    
    // ==================== 弹幕添加和管理 ====================
    
    /**
     * 添加弹幕
     * @param danmuItem 弹幕数据
     * @param yPosition 垂直位置（0-1之间，0为顶部，1为底部）
     */
    public void addDanmaku(DanmuItem danmuItem, float yPosition) {
        // Items added while hidden are dropped, not queued, so they do not appear after show().
        if (isHidden) {
            Log.d(TAG, "弹幕已隐藏，跳过添加");
            return;
        }
        
        // 确保Y位置在0-1之间
        if (yPosition < 0 || yPosition > 1) {
            yPosition = 0.5f; // 默认中间
        }
        
        // 设置弹幕位置
        danmuItem.setPosition(yPosition);
        
        // 添加到原始弹幕池（用于快退重新加载）
        synchronized (originalDanmakuPool) {
            originalDanmakuPool.add(danmuItem);
        }
        
        // 添加到待显示列表（按时间排序，便于快速查找）
        synchronized (pendingDanmakuList) {
            // 按出现时间插入到合适位置
            int insertIndex = 0;
            // Finds the first entry with a strictly later time. For example, with [100, 200, 200,
            // 300] a new 200 goes to index 3, after the existing 200s.
            for (int i = 0; i < pendingDanmakuList.size(); i++) {
                if (pendingDanmakuList.get(i).getTimeMs() > danmuItem.getTimeMs()) {
                    break;
                }
                insertIndex = i + 1;
            }
            pendingDanmakuList.add(insertIndex, danmuItem);
        }
        
        Log.e(TAG, "【新弹幕引擎】添加到待显示列表: content='" + danmuItem.getContent() + 
              "', time=" + danmuItem.getTimeMs() + "ms, yPercent=" + yPosition + 
              ", 待显示数量=" + pendingDanmakuList.size() + ", 原始池数量=" + originalDanmakuPool.size());
    }
    
    /**
     * 创建弹幕视图
     */
    private DanmakuItemView createDanmakuView(DanmuItem danmuItem, float yPosition) {
        DanmakuItemView view = new DanmakuItemView(getContext());
        view.danmuItem = danmuItem;
        view.yPercent = yPosition;
        
        // 设置弹幕内容
        view.setText(danmuItem.getContent());
        
        // 设置字体大小
        view.setTextSize(textSizeSp);
        view.setAlpha(configAlpha);
        
        // 设置颜色
        int colorInt = danmuItem.getColorInt();
        view.setTextColor(colorInt);
        view.setShadowLayer(3, 1, 1, Color.BLACK); // 添加阴影效果
        
        // 设置内边距，避免文字紧贴边缘
        view.setPadding(16, 8, 16, 8);
        view.setGravity(Gravity.CENTER_VERTICAL);
        Log.e(TAG, "【新弹幕引擎】设置颜色: content='" + danmuItem.getContent() + 
              "', color=" + String.format("#%08X", colorInt) + ", colorStr='" + danmuItem.getColor() + "'");
        
        // 测量文字宽度
        view.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        
        int textWidth = view.getMeasuredWidth();
        int textHeight = view.getMeasuredHeight();
        
        // 计算垂直位置
        int containerHeight = getHeight();
        if (containerHeight == 0) containerHeight = 1080;
        
        // For example, a container 1080 high with text 60 high gives maxY 1000, and yPosition 0.5
        // gives row 540. If the text is too tall, maxY drops below 20 and the clamp below settles
        // on 20.
        int maxY = containerHeight - textHeight - 20; // 留出边距
        int minY = 20; // 最小边距
        
        // 计算初始位置
        int targetY = (int) (containerHeight * yPosition);
        targetY = Math.max(minY, Math.min(targetY, maxY));
        
        // 检查与现有弹幕的碰撞
        boolean hasCollision = true;
        int attempts = 0;
        
        // Each pass checks every active item's top margin, ignoring how far it has scrolled. The
        // first one within 0.8 of the text height pushes the row down by height plus 10, and the
        // scan restarts. With height 60, a row at 560 clashes with 540 (gap 20 < 48) and moves to
        // 630. After 10 moves the last row is kept even if it still overlaps.
        while (hasCollision && attempts < 10) {
            hasCollision = false;
            
            for (DanmakuItemView existingView : activeDanmakuList) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) existingView.getLayoutParams();
                if (params != null) {
                    int existingY = params.topMargin;
                    // 检查垂直位置是否太近
                    if (Math.abs(existingY - targetY) < textHeight * 0.8) {
                        hasCollision = true;
                        targetY += textHeight + 10; // 向下移动（避免重叠）
                        attempts++;
                        break;
                    }
                }
            }
            
            // 检查是否超出边界
            if (targetY > maxY) {
                targetY = minY; // 重置到顶部
            }
        }
        
        // 设置布局参数
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        );
        
        // 设置布局对齐方式
        params.gravity = Gravity.TOP | Gravity.START;
        params.topMargin = targetY;
        params.leftMargin = 0; // 从左侧开始
        view.setLayoutParams(params);

        Log.e(TAG, "【新弹幕引擎】创建View: targetY=" + targetY + ", containerHeight=" + containerHeight + ", containerWidth=" + getWidth() + ", textWidth=" + textWidth);
        
        return view;
    }
    
    /**
     * 启动弹幕动画
     */
    private void startDanmakuAnimation(DanmakuItemView danmakuView) {
        int containerWidth = getWidth();
        
        // Before the first layout pass, the start is deferred to a one-shot global layout
        // listener. If the width is still 0 then, the retry registers another listener.
        if (containerWidth == 0) {
            // View未初始化，使用全局监听确保尺寸就绪
            Log.e(TAG, "【新弹幕引擎】错误: screenWidth=0，无法启动动画");
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 重新尝试启动动画
                    startDanmakuAnimation(danmakuView);
                    // 移除监听，避免重复触发
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            return;
        }
        
        // 确保View已经测量过
        danmakuView.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        
        int textWidth = danmakuView.getMeasuredWidth();
        
        // For example, width 1920 and text 200 give a distance of 2120. At 266.67 px/s that is
        // about 7950 ms, which lies inside the 3000 to 15000 ms clamp.
        float startX = containerWidth;
        float endX = -textWidth;
        
        // 固定速度（像素/秒）
        float speedPixelsPerSecond = 400f / speedFactor * configSpeed;
        
        // 计算滚动距离和动画时长
        float distance = startX - endX;
        long durationMs = (long) ((distance / speedPixelsPerSecond) * 1000L);

        // 限制最小和最大时长
        long minDuration = 3000L;  // 最小3秒
        long maxDuration = 15000L; // 最大15秒
        // The clamp changes the real speed: very long runs finish in 15 s and so move faster,
        // while short ones are slowed to last 3 s.
        durationMs = Math.max(minDuration, Math.min(durationMs, maxDuration));
        
        Log.e(TAG, "【新弹幕引擎】启动动画: screenWidth=" + containerWidth + 
                ", textWidth=" + textWidth + ", distance=" + distance + 
                ", duration=" + durationMs + "ms, speed=" + speedPixelsPerSecond + "px/s");
        
        // 创建平移动画
        ObjectAnimator animator = ObjectAnimator.ofFloat(danmakuView, "translationX", startX, endX);
        animator.setDuration(durationMs);
        // A null interpolator makes ValueAnimator move linearly, so the text scrolls at a constant
        // speed.
        animator.setInterpolator(null); // 线性动画
        
        // 存储动画引用
        danmakuView.animator = animator;
        
        // 动画监听器
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "弹幕动画开始: " + danmakuView.getText());
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "弹幕动画结束: " + danmakuView.getText());
                removeDanmakuView(danmakuView);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d(TAG, "弹幕动画取消: " + danmakuView.getText());
                removeDanmakuView(danmakuView);
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                // 不重复
            }
        });
        
        // 如果未暂停，开始动画
        if (!isPaused) {
            animator.start();
        }
    }
    
    /**
     * 移除弹幕视图
     */
    private void removeDanmakuView(DanmakuItemView danmakuView) {
        // 在主线程移除
        post(() -> {
            activeDanmakuList.remove(danmakuView);
            removeView(danmakuView);
            Log.e(TAG, "【新弹幕引擎】移除弹幕: content='" + danmakuView.danmuItem.getContent() + "', 剩余: " + activeDanmakuList.size());
        });
    }
    
    /**
     * 移除最旧的弹幕（用于控制最大数量）
     */
    private void removeOldestDanmaku() {
        // Index 0 is the earliest-shown item still active, because showDanmakuNow appends to the
        // end.
        if (!activeDanmakuList.isEmpty()) {
            // Taken off the list at once: the posted removal runs only later, so the next item due
            // in the same tick would otherwise pick this same view again.
            DanmakuItemView oldest = activeDanmakuList.remove(0);
            if (oldest.animator != null) {
                oldest.animator.cancel();
            }
            removeDanmakuView(oldest);
        }
    }
    
    // ==================== 播放控制 ====================
    
    /**
     * 暂停所有弹幕
     */
    public void pause() {
        // Only running animators are paused; ones created while paused stay unstarted until
        // resume().
        isPaused = true;
        // 暂停所有动画
        for (DanmakuItemView view : activeDanmakuList) {
            if (view.animator != null && view.animator.isRunning()) {
                view.animator.pause();
            }
        }
        Log.d(TAG, "暂停所有弹幕");
    }
    
    /**
     * 恢复所有弹幕
     */
    public void resume() {
        isPaused = false;
        // 恢复所有动画
        for (DanmakuItemView view : activeDanmakuList) {
            if (view.animator != null && view.animator.isPaused()) {
                view.animator.resume();
            } else if (view.animator != null && !view.animator.isStarted()) {
                // 暂停期间（重新）创建的动画尚未启动，例如宽度变化后重启的动画
                view.animator.start();
            }
        }
        Log.d(TAG, "恢复所有弹幕");
    }
    
    /**
     * 显示弹幕
     */
    public void show() {
        // Items that came due while hidden stay queued and can all appear at once. If seekTo kept
        // advancing meanwhile, though, those more than a second old will have been trimmed.
        isHidden = false;
        setVisibility(VISIBLE);
        Log.d(TAG, "显示弹幕");
    }
    
    /**
     * 隐藏弹幕
     */
    public void hide() {
        isHidden = true;
        // GONE also stops the tick from doing work, through its visibility check. Animators
        // already running are left as they are.
        setVisibility(GONE);
        Log.d(TAG, "隐藏弹幕");
    }
    
    /**
     * 根据播放时间同步弹幕
     * 支持快退功能：如果时间减少，需要重新加载弹幕
     *
     * @param timeMs 跳转到的播放时间（毫秒）
     */
    public void seekTo(long timeMs) {
        // 判断是否为快退操作
        boolean isRewind = (timeMs < currentVideoTime);
        long oldTime = currentVideoTime;
        
        // 更新当前视频时间
        currentVideoTime = timeMs;
        
        // 如果是快退操作，重新从原始弹幕池加载弹幕
        if (isRewind) {
            Log.e(TAG, "【新弹幕引擎】快退模式: 从 " + oldTime + "ms 到 " + timeMs + "ms，重新加载弹幕");
            reloadDanmakuForRewind(timeMs);
        } else {
            // 快进操作：只移除当前时间之前的弹幕（减少待显示列表）
            synchronized (pendingDanmakuList) {
                // 移除时间已经过去的弹幕
                Iterator<DanmuItem> iterator = pendingDanmakuList.iterator();
                while (iterator.hasNext()) {
                    DanmuItem item = iterator.next();
                    // For example, at 10000 an item at 8999 is dropped, while one at 9000 stays
                    // and is then shown, since it is within 500 ms of now.
                    if (item.getTimeMs() + 1000 < currentVideoTime) { // 给1秒缓冲
                        iterator.remove();
                    } else {
                        break; // 后面的都是未来的
                    }
                }
            }
        }
        
        // 如果跳转幅度很大，清空当前显示的弹幕，重新开始
        if (Math.abs(timeMs - lastSeekTime) > 5000) { // 跳转超过5秒
            clearActiveDanmakuOnly();
        }
        
        lastSeekTime = timeMs;
        
        // 记录日志
        if (timeMs % 1000 < 100) { // 约每秒记录一次
            Log.e(TAG, "【新弹幕引擎】seekTo: " + timeMs + "ms, 待显示=" + pendingDanmakuList.size() + 
                  ", 已显示=" + activeDanmakuList.size() + ", 原始池=" + originalDanmakuPool.size());
        }
    }
    
    /**
     * 快退时重新加载弹幕
     * 从原始弹幕池中筛选出指定时间点之后的弹幕
     */
    private void reloadDanmakuForRewind(long targetTime) {
        // Items earlier than targetTime are not restored, unlike the forward path's one-second
        // grace. The insertion sort costs time that grows with the square of the pool size.
        synchronized (originalDanmakuPool) {
            // 清空当前待显示列表
            pendingDanmakuList.clear();
            
            // 从原始弹幕池中筛选出时间 >= targetTime 的弹幕
            // Rewinding rebuilds the queue from the pool with every item timed at or after
            // targetTime, since nothing else refills it later.
            for (DanmuItem danmaku : originalDanmakuPool) {
                if (danmaku.getTimeMs() >= targetTime) {
                    // 重新按时间插入待显示列表
                    int insertIndex = 0;
                    for (int i = 0; i < pendingDanmakuList.size(); i++) {
                        if (pendingDanmakuList.get(i).getTimeMs() > danmaku.getTimeMs()) {
                            break;
                        }
                        insertIndex = i + 1;
                    }
                    pendingDanmakuList.add(insertIndex, danmaku);
                }
            }
        }
        
        Log.e(TAG, "【新弹幕引擎】快退加载完成: 待显示列表=" + pendingDanmakuList.size() + " 条弹幕");
    }
    
    /**
     * 只清空正在显示的弹幕（大幅跳转时使用）
     */
    private void clearActiveDanmakuOnly() {
        // 停止并移除所有正在显示的弹幕
        List<DanmakuItemView> tempList = new ArrayList<>(activeDanmakuList);
        // Each cancel triggers a posted removal through the listener, but clearing the list at
        // once means new items placed before those removals run no longer collide with the old
        // rows.
        for (DanmakuItemView view : tempList) {
            if (view.animator != null) {
                view.animator.cancel();
            }
            removeDanmakuView(view);
        }
        activeDanmakuList.clear();
        
        // 不清空待显示列表，让它们按新时间重新匹配
        Log.e(TAG, "【新弹幕引擎】清空正在显示的弹幕");
    }
    /**
     * 启动时间更新
     */
    public void start() {
        // The runnable is created once and reused; removing it before posting keeps repeated
        // start() calls from running two 100 ms chains.
        if (timeUpdateRunnable == null) {
            timeUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isPaused && getVisibility() == VISIBLE) {
                        checkAndShowDanmaku();
                    }
                    // It reposts itself even while paused or not visible, skipping only the work,
                    // so stop() is what ends the loop.
                    postDelayed(this, 100); // 每100ms检查一次
                }
            };
        }
        
        removeCallbacks(timeUpdateRunnable);
        post(timeUpdateRunnable);
        Log.e(TAG, "【新弹幕引擎】启动时间更新");
    }
    
    /**
     * 停止时间更新
     */
    public void stop() {
        // Nulling the runnable lets the next start() build a new one.
        if (timeUpdateRunnable != null) {
            removeCallbacks(timeUpdateRunnable);
            timeUpdateRunnable = null;
        }
        Log.e(TAG, "【新弹幕引擎】停止时间更新");
    }
    
    /**
     * 检查并显示应该出现的弹幕
     */
    private void checkAndShowDanmaku() {
        if (isPaused || isHidden || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        
        synchronized (pendingDanmakuList) {
            // 检查待显示列表中时间到了的弹幕
            Iterator<DanmuItem> iterator = pendingDanmakuList.iterator();
            while (iterator.hasNext()) {
                DanmuItem item = iterator.next();
                
                // 如果当前时间已经到达或超过弹幕时间（允许500ms误差）
                if (item.getTimeMs() <= currentVideoTime + 500) {
                    // 显示弹幕
                    showDanmakuNow(item);
                    
                    // 从待显示列表中移除
                    iterator.remove();
                } else {
                    // 后面的弹幕时间更晚，不需要继续检查
                    break;
                }
            }
        }
    }
    
    /**
     * 立即显示弹幕
     */
    private void showDanmakuNow(DanmuItem danmuItem) {
        // The item has already left the queue, so this 100 ms retry is its only way back on screen
        // before layout.
        if (getWidth() == 0 || getHeight() == 0) {
            Log.e(TAG, "【新弹幕引擎】View未布局: width=" + getWidth() + ", height=" + getHeight() + ", 100ms后重试");
            // 延迟重试
            postDelayed(() -> showDanmakuNow(danmuItem), 100);
            return;
        }
        
        // 检查是否已隐藏
        if (isHidden) {
            Log.d(TAG, "弹幕已隐藏，跳过显示");
            return;
        }
        
        // 检查最大弹幕数
        if (activeDanmakuList.size() >= maxVisibleDanmaku) {
            removeOldestDanmaku();
        }
        
        // 计算垂直位置
        float yPercent = danmuItem.getPosition();
        if (yPercent < 0 || yPercent > 1) {
            // Falls back to a random row between 10 % and 90 % of the height.
            yPercent = (float) (Math.random() * 0.8 + 0.1); // 随机位置
        }
        
        // 创建弹幕视图
        DanmakuItemView danmakuView = createDanmakuView(danmuItem, yPercent);
        if (danmakuView == null) {
            Log.e(TAG, "【新弹幕引擎】创建View失败");
            return;
        }
        
        // 添加到容器
        addView(danmakuView);
        activeDanmakuList.add(danmakuView);
        
        // 启动动画
        startDanmakuAnimation(danmakuView);
        
        Log.e(TAG, "【新弹幕引擎】显示弹幕: content='" + danmuItem.getContent() + 
              "', time=" + danmuItem.getTimeMs() + "ms, currentTime=" + currentVideoTime + 
              "ms, viewSize=" + getWidth() + "x" + getHeight());
    }
    
    // ==================== 清理和销毁 ====================
    
    /**
     * 清空所有弹幕（包括待显示和原始池）
     */
    public void clearDanmaku() {
        // Stopping first keeps a tick from adding views mid-clear. removeAllViews detaches the
        // children at once, so the posted removals later find nothing; start() must be called
        // again afterwards.
        stop(); // 先停止时间更新
        
        // 停止并移除所有正在显示的弹幕
        List<DanmakuItemView> tempList = new ArrayList<>(activeDanmakuList);
        for (DanmakuItemView view : tempList) {
            if (view.animator != null) {
                view.animator.cancel();
            }
            removeDanmakuView(view);
        }
        activeDanmakuList.clear();
        
        // 清空待显示列表
        synchronized (pendingDanmakuList) {
            pendingDanmakuList.clear();
        }
        
        // 同时清空原始弹幕池
        synchronized (originalDanmakuPool) {
            originalDanmakuPool.clear();
        }
        
        removeAllViews();
        
        Log.d(TAG, "清空所有弹幕（包括原始池）");
    }
    
    /**
     * 只清空当前显示的弹幕，保留原始池
     */
    public void clearCurrentDanmaku() {
        // The pool survives, but the queue is now empty and forward seeks never refill it, so only
        // a seek to an earlier time brings items back.
        stop(); // 先停止时间更新
        
        // 停止并移除所有正在显示的弹幕
        List<DanmakuItemView> tempList = new ArrayList<>(activeDanmakuList);
        for (DanmakuItemView view : tempList) {
            if (view.animator != null) {
                view.animator.cancel();
            }
            removeDanmakuView(view);
        }
        activeDanmakuList.clear();
        
        // 清空待显示列表
        synchronized (pendingDanmakuList) {
            pendingDanmakuList.clear();
        }
        
        // 不清空原始弹幕池，保留数据用于重新加载
        
        removeAllViews();
        
        Log.d(TAG, "清空当前弹幕，保留原始池");
    }
    
    // ==================== 设置和配置 ====================
    
    /**
     * 设置弹幕速度因子
     */
    public void setSpeedFactor(float factor) {
        // Zero or negative factors become 1, which avoids a division by zero or a negative speed
        // in startDanmakuAnimation.
        if (factor <= 0) {
            factor = 1.0f;
        }
        this.speedFactor = factor;
        Log.d(TAG, "设置速度因子: " + factor);
    }
    
    /**
     * 应用弹幕设置：密度决定最大可见数，字号、透明度和速度作用于之后出现的弹幕
     */
    public void applyConfig(DanmuConfig config) {
        // Density and text size are used as indexes 0 to 2, and any other value throws
        // ArrayIndexOutOfBoundsException. Alpha is scaled from 0–255, so 128 gives about 0.502.
        maxVisibleDanmaku = new int[] {10, 20, 40}[config.getDensity()];
        textSizeSp = new int[] {18, 24, 30}[config.getTextSize()];
        configAlpha = config.getAlpha() / 255f;
        configSpeed = config.getSpeed() > 0 ? config.getSpeed() : 1f;
    }

    /** 清除所有弹幕 */
    public void clear() {
        clearDanmaku();
    }
    
    /** 释放资源 */
    public void release() {
        clearDanmaku();
        Log.d(TAG, "释放弹幕资源");
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Detaching clears the pool as well, so a reattached instance needs its items added again
        // and start() called.
        super.onDetachedFromWindow();
        // 确保释放资源
        release();
    }

    /**
     * 弹幕项视图
     */
    private static class DanmakuItemView extends AppCompatTextView {
        /**
         * The animator is kept on the view so pause, resume, width changes and clears can reach
         * it; yPercent records the requested row fraction.
         */
        DanmuItem danmuItem;
        float yPercent;
        ObjectAnimator animator;
        
        /**
         * Each item is never focusable or clickable, so scrolling text cannot take focus or
         * touches from the player.
         */
        public DanmakuItemView(Context context) {
            super(context);
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
        }
    }
}
