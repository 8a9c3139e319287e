/*
 * Draws time-synced scrolling and top/bottom fixed text over video on a transparent SurfaceView,
 * with all drawing on one background render thread. Public setters run on the caller's thread.
 * They either write volatile fields or queue data under dataLock, then post a wake to
 * RenderEngine, which drains the queue at the start of each Choreographer frame. Each frame
 * advances an internal timeline by the frame delta times play speed, spawns due items into tracks,
 * moves and blits active entries from cached bitmaps, and reschedules itself only while playing or
 * while a few static/clear frames remain. Surface callbacks attach, resize and detach the holder
 * on that thread, and release stops it.
 */
package io.flutter.plugins.videoplayer.platformview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.Choreographer
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.abs

/**
 * 原生弹幕层。
 * - SurfaceView：透明背景，置于媒体层之上。
 * - 单一渲染线程 + Choreographer VSync 逐帧重绘：每帧 drawColor(CLEAR) 后
 *   按最新位置（播放态按真实 dt 推进 x）绘制全部活跃弹幕。
 * - 暂停/关闭/可见性变化时补画几帧静态画面。
 * - 文字光栅化成 Bitmap，按 (text, color) key 缓存复用。
 */
class DanmakuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    // ── 配置 ──────────────────────────────────────────────────────────────
    @Volatile private var alphaInt: Int = 217
    /**
     * When false, shoot drops input, doFrame stops drawing text and clears the screen, and
     * drainPending discards queued shots.
     */
    @Volatile private var enabled: Boolean = true

    // 弹幕字号：基准值 = sp(15)，再乘 requestedFontScale。
    @Volatile private var requestedFontScale: Float = 1f

    /**
     * Multiplies both the timeline advance and the scroll pixel speed; setPlaySpeed keeps it
     * within 0.25..4.
     */
    @Volatile private var playSpeed: Float = 1f
    /**
     * Together with enabled and a nonzero view width, this decides whether doFrame advances time
     * and keeps rescheduling itself.
     */
    @Volatile private var playing: Boolean = false

    /**
     * Read by isTypeVisible on the render thread: showTop gates type 5, showBottom type 4, and
     * showScroll every other type plus shoot.
     */
    @Volatile private var showTop: Boolean = true
    @Volatile private var showBottom: Boolean = true
    @Volatile private var showScroll: Boolean = true

    /**
     * Fraction of 92% of the view height that rebuildTracks fills with tracks.
     */
    @Volatile private var areaRatio: Float = 1f

    // 跨线程交接区（调用方线程写、渲染线程在 doFrame 读并清空）。
    private var pendingItems: List<DmDto>? = null
    /**
     * pendingReset and pendingResetTime are written together under dataLock, so drainPending
     * always reads a matching pair; a later request overwrites an earlier one.
     */
    private var pendingReset: Boolean = false
    private var pendingResetTime: Long = 0L
    private var pendingClear: Boolean = false
    /**
     * Parallel lists: index i of the text list pairs with index i of the color list, and both are
     * appended and cleared under dataLock.
     */
    private val pendingShootText = ArrayList<String>(4)
    private val pendingShootColor = ArrayList<Int>(4)
    private val dataLock = Any()
    /**
     * Set without the lock by setters; drainPending clears each one after acting on it.
     */
    @Volatile private var areaDirty: Boolean = false
    @Volatile private var timeDirty: Boolean = false

    // 外部播放位置（由 updateTime/reset 写入），与渲染线程的时间轴 timeMs 分开。
    @Volatile private var externalTimeMs: Long = 0L

    /**
     * Null after release; later calls that go through engine?. do nothing on the render side.
     */
    private var engine: RenderEngine? = null

    init {
        // The engine starts during construction, before any surface exists; its holder stays null
        // until surfaceCreated, so doFrame draws nothing until then.
        val initStart = SystemClock.elapsedRealtime()
        // [dm] 诊断：View 构造。viewHash 区分多次实例化。
        Log.d("VideoPlayerPlugin", "[dm] DanmakuView <init> viewHash=${System.identityHashCode(this)}")
        // 透明背景，置于媒体层之上。
        setZOrderMediaOverlay(true)
        // A translucent format lets the per-frame CLEAR expose the media layer beneath.
        holder.setFormat(PixelFormat.TRANSLUCENT)
        holder.addCallback(this)
        // 立即启动渲染线程。
        engine = RenderEngine().also { it.start() }
        Log.d("VideoPlayerPlugin", "[vp-perf] DanmakuView <init> cost=${SystemClock.elapsedRealtime() - initStart}ms viewHash=${System.identityHashCode(this)}")
    }

    // 颜色 alpha 为 0 时补成不透明。
    private fun forceOpaque(c: Int): Int =
        if ((c ushr 24) == 0) c or 0xFF000000.toInt() else c

    // ── 项目类型 ──────────────────────────────────────────────────────────
    // type: 4 底部固定, 5 顶部固定, 其余滚动
    class Item(@JvmField val text: String, @JvmField val color: Int, @JvmField val type: Int, @JvmField val timeMs: Long) {
        /**
         * -1 means not yet measured: measure fills it lazily, and applyTextSize sets it back to -1
         * when the text size changes.
         */
        @JvmField var width: Float = -1f
    }

    /**
     * Pooled on-screen entry: obtain takes one from freeList and recycle returns it. x/y are the
     * bitmap's top-left in pixels, track indexes the track arrays, and for fixed entries bornMs
     * plus fixedHoldMs decides removal.
     */
    class Active {
        @JvmField var text: String = ""
        @JvmField var color: Int = Color.WHITE
        @JvmField var width: Float = 0f
        @JvmField var bitmap: Bitmap? = null
        @JvmField var x: Float = 0f
        @JvmField var y: Float = 0f
        @JvmField var type: Int = 1
        @JvmField var track: Int = 0
        @JvmField var fixed: Boolean = false
        @JvmField var bornMs: Long = 0L
        @JvmField var alive: Boolean = false
    }

    // 外部输入用的项目类型。
    class DmDto(
        @JvmField val content: String?,
        @JvmField val time: Double,
        @JvmField val color: Int,
        @JvmField val type: Int,
    )

    // ── 公开 API ──────────────────────────────────────────────────────────

    /** 停止渲染线程并清理位图缓存。 */
    fun release() {
        /**
         * quit posts cleanup and then calls quitSafely, so messages already due, including that
         * cleanup, run before the looper stops.
         */
        Log.d("VideoPlayerPlugin", "[dm] DanmakuView.release viewHash=${System.identityHashCode(this)}")
        engine?.quit()
        engine = null
    }

    /** 把时间轴重置到 [timeMs] 并清空活跃弹幕。 */
    fun reset(timeMs: Long) {
        // The reset itself goes through the locked queue. timeDirty also makes drainPending
        // compare externalTimeMs, but doReset has already set timeMs to the same value, so no
        // second jump follows.
        synchronized(dataLock) {
            pendingReset = true
            pendingResetTime = timeMs
        }
        this.externalTimeMs = timeMs
        timeDirty = true
        engine?.wake()
    }

    fun setArea(ratio: Float) {
        // For example, 0.05 becomes 0.1 and 1.5 becomes 1.
        areaRatio = ratio.coerceIn(0.1f, 1f)
        areaDirty = true
        // areaRatio 只重算轨道，下一次唤醒会 doFrame 处理。
        engine?.wake()
    }

    fun setDanmakuAlpha(v: Float) {
        // For example, 0.85 gives 216 because toInt truncates 216.75. No wake is posted, so the
        // new alpha shows on the next frame that draws.
        alphaInt = (v.coerceIn(0f, 1f) * 255f).toInt()
    }

    fun setDanmakuEnabled(enabled: Boolean) {
        // Turning on after being off uses wakeFromIdle, so the first frame's dt is zero instead of
        // the whole idle gap.
        val old = this.enabled
        this.enabled = enabled
        if (!enabled) {
            // 弹幕关闭不改变时间轴，只需异步清屏；像素级清理交给渲染线程。
            synchronized(dataLock) { pendingClear = true }
            // 请求补画几帧，把屏幕清空。
            engine?.requestStaticRedraw()
        }
        // 重新开启时重置帧时间后唤醒。
        if (enabled && !old) engine?.wakeFromIdle() else engine?.wake()
    }

    /**
     * A second setData before the render thread drains replaces the first list. preprocess later
     * copies the entries into sorted Items.
     */
    fun setData(list: List<DmDto>) {
        val t0 = SystemClock.elapsedRealtime()
        Log.d("VideoPlayerPlugin", "[dm] DanmakuView.setData size=${list.size} viewHash=${System.identityHashCode(this)}")
        synchronized(dataLock) {
            // 交给渲染线程替换弹幕列表，并按当前外部播放位置重置时间轴。
            pendingItems = list
            pendingReset = true
            // The reset uses the current external position, so doReset places the cursor at the
            // first item at or after it and earlier items are not replayed.
            pendingResetTime = externalTimeMs
        }
        // 数据不会改变外部时间，只通知渲染线程处理。
        engine?.wake()
        Log.d("VideoPlayerPlugin", "[vp-perf] DanmakuView.setData queued size=${list.size} cost=${SystemClock.elapsedRealtime() - t0}ms viewHash=${System.identityHashCode(this)}")
    }

    fun setFontScale(scale: Float) {
        // No wake is posted; drainPending notices the mismatch with fontScale on the next frame.
        // For example, 1.2 gives 18 sp text.
        requestedFontScale = scale
        // 渲染线程发现字号变化后重设文字大小并重建轨道。
    }

    fun setPlaySpeed(speed: Float) {
        // For example, 8 becomes 4 and 0.1 becomes 0.25.
        playSpeed = speed.coerceIn(0.25f, 4f)
        // playSpeed 纯乘进位移，无需重算轨道；doFrame 自然生效。
    }

    fun setPlaying(playing: Boolean) {
        val old = this.playing
        this.playing = playing
        // requestStaticRedraw lets doFrame keep scheduling up to three more frames after playing
        // turns false.
        if (!playing) {
            // 暂停：请求补画几帧静态画面。
            engine?.requestStaticRedraw()
        }
        // 从暂停恢复播放时重置帧时间后唤醒。
        if (playing && !old) engine?.wakeFromIdle() else engine?.wake()
    }

    /** 三类独立勾选：关掉顶部=收起 type5，底部=type4，滚动=其余。丢弃新 emit + 清掉正在飞的同类。 */
    fun setTypeVisible(top: Boolean, bottom: Boolean, scroll: Boolean) {
        // Only a real change posts the filter pass; a wake is posted either way.
        val changed = showTop != top || showBottom != bottom || showScroll != scroll
        showTop = top
        showBottom = bottom
        showScroll = scroll
        if (changed) {
            // 在渲染线程移除已隐藏类型的活跃弹幕，并重建固定轨道占用。
            engine?.filterActiveByType()
        }
        engine?.wake()
    }

    fun shoot(text: String, color: Int) {
        if (text.isEmpty()) return
        if (!enabled) return   // 关闭时丢弃，不积压 active
        // Colors are forced opaque later, when drainPending spawns the shots.
        synchronized(dataLock) {
            pendingShootText.add(text)
            pendingShootColor.add(color)
        }
        engine?.wake()
    }

    fun updateTime(timeMs: Long) {
        // This does not move the timeline directly: absorbExternalTime acts only on gaps over 2000
        // ms. For example, with internal 10000, an external 11500 is ignored and 13000 causes a
        // sync.
        externalTimeMs = timeMs
        timeDirty = true
        engine?.wake()
    }

    // ── SurfaceHolder.Callback ─────────────────────────────────────────────
    override fun surfaceCreated(holder: SurfaceHolder) {
        val t0 = SystemClock.elapsedRealtime()
        Log.d("VideoPlayerPlugin", "[dm] surfaceCreated viewHash=${System.identityHashCode(this)}")
        // attachSurface hands the holder to the render thread by posting once the handler exists.
        engine?.attachSurface(holder)
        Log.d("VideoPlayerPlugin", "[vp-perf] DanmakuView.surfaceCreated attach cost=${SystemClock.elapsedRealtime() - t0}ms viewHash=${System.identityHashCode(this)}")
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Width and height reach the render thread through a posted task, so viewW/viewH change
        // between frames, never mid-frame.
        engine?.onSizeChanged(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.d("VideoPlayerPlugin", "[dm] surfaceDestroyed viewHash=${System.identityHashCode(this)}")
        // Blocks this callback until the render thread has dropped the holder.
        engine?.detachSurface()
    }

    // ── 渲染线程 ──────────────────────────────────────────────────────────
    inner class RenderEngine {

        /**
         * Written on the render thread (or on the caller's thread before the handler exists) and
         * checked by doFrame, scheduleFrame and lockCanvas.
         */
        @Volatile private var holder: SurfaceHolder? = null

        /**
         * Its looper runs both posted tasks and, through the Choreographer obtained on this
         * thread, the frame callbacks.
         */
        private val handlerThread: HandlerThread = HandlerThread("danmaku-render")
        private var handler: Handler? = null
        private var choreographer: Choreographer? = null
        /**
         * Stops the same callback from being posted twice for one frame; doFrame clears it first
         * thing.
         */
        private var frameScheduled = false
        // 上一帧时间戳（用于计算 dt）
        private var lastFrameNanos = 0L
        // 静态重绘剩余帧数：暂停、关闭弹幕、surface 重建等情况下置 3，
        // 非播放态也继续补画几帧。
        @Volatile private var staticFramesRemaining = 0
        /**
         * Frames drawFrame still locks and clears after active empties, so the last drawn
         * positions get wiped; it is reset to 3 while anything is active.
         */
        private var clearFramesRemaining = 0

        // ── 绘制资源（仅渲染线程访问） ─────────────────────────────────────
        // 文字用描边 + 粗体填充预渲染到 ARGB_8888 Bitmap，每帧直接 blit。
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // fill.color is set for each text inside rasterize.
            style = Paint.Style.FILL
            isFakeBoldText = true
        }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // The stroke pass is drawn first, under the fill.
            color = Color.argb(160, 0, 0, 0) // 描边色
            isFakeBoldText = true
        }
        // 每帧 blit 用，透明度通过它的 alpha 控制。
        private val blitPaint = Paint().apply {
            // Bitmaps are drawn unscaled at whole-pixel positions.
            isFilterBitmap = false
            isDither = false
        }

        // 文字位图缓存（key = text hash ⊕ color），超过 400 条时整体清空。
        private val bitmapCache = HashMap<Long, Bitmap>(256)

        // 尺寸变化标志：避免每帧重算轨道（面积/字号/宽高变化时置位）。
        // 初始 true，让渲染线程首帧做一次轨道布局。
        private var sizeChanged: Boolean = true

        /**
         * Sorted ascending by timeMs; cursor indexes the next item not yet considered for
         * spawning.
         */
        private var items: Array<Item> = emptyArray()

        /**
         * Recycled Active objects waiting for reuse by obtain.
         */
        private val freeList = ArrayList<Active>(256)
        // 活跃弹幕（滚动 + 顶部/底部固定）。
        private val active = ArrayList<Active>(256)

        /**
         * Set by rebuildTracks to the size of the track arrays.
         */
        private var maxTracks: Int = 6
        /**
         * Last applied scale; drainPending compares it with requestedFontScale.
         */
        private var fontScale: Float = 1f

        /**
         * A single instance, so quit's removeFrameCallback can find a pending post.
         */
        private val frameCallback = Choreographer.FrameCallback { ts -> doFrame(ts) }

        private val fixedHoldMs = 4000L // 固定弹幕在屏 4 秒

        // ── 渲染状态（仅渲染线程改动） ─────────────────────────────────────
        // 时间轴：播放态每帧按 dt × 倍速推进；外部时间只在偏差明显时（如拖动 seek / 切集）覆盖。
        private var timeMs: Long = 0L
        /**
         * Index into items; spawning moves it forward, and doReset/preprocess/sync recompute it by
         * search.
         */
        private var cursor: Int = 0
        /**
         * Stays 0 until onSizeChanged runs; while 0, doFrame neither draws nor reschedules.
         */
        private var viewW: Int = 0
        private var viewH: Int = 0

        // 滚动轨道占用（像素）
        private lateinit var trackRightEdge: FloatArray
        // 顶部/底部固定轨道占用（时间 ms）
        private lateinit var topTrackUntil: LongArray
        /**
         * Created on the first frame by rebuildTracks, so every user checks isInitialized first.
         */
        private lateinit var bottomTrackUntil: LongArray

        // 外部时间与时间轴偏差超过 2 秒时视为跳转：无活跃弹幕直接 doReset，
        // 否则只同步时间轴和游标，保留屏上弹幕。
        private fun absorbExternalTime() {
            // For example, after a seek back with the timeline at 60000 and external at 5000, the
            // gap of 55000 triggers a jump, and on-screen entries keep moving if any exist.
            val ext = externalTimeMs
            if (abs(ext - timeMs) > 2000L) {
                if (active.isEmpty()) {
                    doReset(ext)
                    return
                }
                syncTimelineWithoutClearing(ext)
            }
        }

        private fun getBaseTextSizePx(): Float {
            // 15 sp in pixels; for example, a scaledDensity of 3 gives 45 px.
            val scaledDensity = resources.displayMetrics.scaledDensity
            return 15f * scaledDensity
        }

        private fun applyTextSize() {
            // Mutates the paints and the cache, so it runs only on the render thread. For example,
            // a 45 px size gives a 4.5 px stroke.
            fontScale = requestedFontScale
            val size = getBaseTextSizePx() * fontScale
            fill.textSize = size
            stroke.textSize = size
            stroke.strokeWidth = size * 0.1f
            // Cached bitmaps and measured item widths belong to the old size, so they are dropped.
            bitmapCache.clear()
            for (item in items) item.width = -1f
        }

        private fun bitmapHeight(): Float {
            // strokePad 留给描边外溢（描边宽 ≈ 字号 * 0.1f）
            val fm = fill.fontMetrics
            val strokePad = stroke.strokeWidth + 2f
            val contentH = fm.bottom - fm.top
            return contentH + strokePad * 2
        }

        private fun clearScreen() {
            // Used only while disabled, to wipe whatever text remains.
            val h = holder ?: return
            val canvas = lockCanvas() ?: return
            try {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            } finally {
                h.unlockCanvasAndPost(canvas)
            }
        }

        private fun doFrame(frameTimeNanos: Long) {
            // Clearing the flag first lets any scheduleFrame below post the next frame.
            frameScheduled = false
            if (holder == null) return
            // Draining comes before the track rebuild because a font or area change in
            // drainPending sets sizeChanged.
            drainPending()
            if (sizeChanged) {
                rebuildTracks()
                sizeChanged = false
            }
            val prev = lastFrameNanos
            var dtMs = 0L
            if (prev != 0L) {
                // For example, a 16.6 ms VSync gap gives 16, and a 2 s stall is capped at 50, so
                // text never jumps far in one frame.
                dtMs = ((frameTimeNanos - prev) / 1_000_000L).coerceIn(0L, 50L)
            }
            lastFrameNanos = frameTimeNanos
            val advancing = playing && enabled && viewW > 0
            if (viewW > 0) {
                if (enabled) {
                    drawFrame(advancing, dtMs)
                } else if (staticFramesRemaining > 0) {
                    clearScreen()
                }
            }
            // While playing and enabled, frames chain every VSync. Otherwise each remaining static
            // frame re-arms clearFramesRemaining, so drawFrame repaints even with nothing active.
            if (holder != null && viewW > 0) {
                if (enabled && playing) {
                    scheduleFrame()
                    return
                }
                if (staticFramesRemaining > 0) {
                    staticFramesRemaining--
                    clearFramesRemaining = 3
                    scheduleFrame()
                }
            }
        }

        private fun doReset(newTimeMs: Long) {
            // Entries are marked dead and dropped without returning to freeList. lastFrameNanos =
            // 0 makes the next dt zero.
            timeMs = newTimeMs
            for (i in 0 until active.size) active[i].alive = false
            active.clear()
            if (::trackRightEdge.isInitialized) trackRightEdge.fill(0f)
            if (::topTrackUntil.isInitialized) topTrackUntil.fill(0L)
            if (::bottomTrackUntil.isInitialized) bottomTrackUntil.fill(0L)
            // For example, with items at 1000, 5000 and 9000 and a reset to 5000, the cursor
            // becomes 1; a reset past 9000 gives items.size.
            val idx = items.indexOfFirst { it.timeMs >= newTimeMs }
            cursor = if (idx < 0) items.size else idx
            lastFrameNanos = 0L
        }

        private fun drainPending() {
            // Copies requests out under the lock and does the heavy work outside it. Reset runs
            // after preprocess so the cursor is computed against the new list.
            var newItems: List<DmDto>? = null
            var resetRequested = false
            var resetTime = 0L
            var clearRequested = false
            var shootCount = 0
            synchronized(dataLock) {
                if (pendingItems != null) {
                    newItems = pendingItems
                    pendingItems = null
                }
                if (pendingReset) {
                    resetTime = pendingResetTime
                    pendingReset = false
                    resetRequested = true
                }
                if (pendingClear) {
                    pendingClear = false
                    clearRequested = true
                }
                // Only a hint: the second locked block processes whatever the lists hold by then.
                shootCount = pendingShootText.size
            }
            if (fontScale != requestedFontScale) {
                applyTextSize()
                sizeChanged = true
            }
            if (areaDirty) {
                areaDirty = false
                sizeChanged = true
            }
            newItems?.let { preprocess(it) }
            if (resetRequested) doReset(resetTime)
            // Entries are dropped without the pool, and three clear frames are armed so the screen
            // gets wiped.
            if (clearRequested) {
                for (i in 0 until active.size) active[i].alive = false
                active.clear()
                clearFramesRemaining = 3
            }
            if (timeDirty) {
                absorbExternalTime()
                timeDirty = false
            }
            if (shootCount > 0) {
                synchronized(dataLock) {
                    // enabled is rechecked because it may have turned off since the shot was
                    // queued; queued shots are discarded then.
                    if (enabled) {
                        for (i in 0 until pendingShootText.size) {
                            spawnScroll(pendingShootText[i], forceOpaque(pendingShootColor[i]))
                        }
                    }
                    pendingShootText.clear()
                    pendingShootColor.clear()
                }
            }
        }

        private fun drawFrame(advancing: Boolean, dtMs: Long) {
            // For example, dt 16 at speed 1.5 adds 24 ms. A 1080 px view moves 216 × 1.5 = 324
            // px/s, so dx is about 5.18 px.
            if (advancing) {
                timeMs += (dtMs * playSpeed).toLong()
            }
            val dx = if (advancing) getSpeedPerSec() * (dtMs / 1000f) else 0f
            if (advancing && dx > 0f && ::trackRightEdge.isInitialized) {
                // Each track's right edge moves left with its text, so spawnScrollItem sees free
                // space that matches what is drawn.
                for (i in trackRightEdge.indices) {
                    if (trackRightEdge[i] > -1e8f) trackRightEdge[i] -= dx
                }
            }
            if (advancing) {
                val list = items
                while (cursor < list.size) {
                    val item = list[cursor]
                    if (item.timeMs > timeMs) break
                    // 落后超过 1 秒的弹幕直接跳过
                    if (timeMs - item.timeMs < 1000L) spawn(item)
                    cursor++
                }
            }
            // With nothing active, the canvas is locked only while clear frames remain, so an idle
            // view stops drawing after three blank frames.
            if (active.isEmpty()) {
                if (clearFramesRemaining <= 0) return
                clearFramesRemaining--
            } else {
                clearFramesRemaining = 3
            }
            val canvas = lockCanvas() ?: return
            try {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                if (enabled) {
                    blitPaint.alpha = alphaInt
                    var i = 0
                    while (i < active.size) {
                        val a = active[i]
                        // Scrolling text is removed once its right end passes x = 0. Fixed text
                        // expires after 4000 ms of timeline, and only while advancing, so paused
                        // fixed text stays.
                        if (!a.fixed) {
                            if (advancing) a.x -= dx
                            if (a.x + a.width < 0f) {
                                // recycle moves the last entry into slot i, so i is not
                                // incremented and that entry is checked next.
                                recycle(active, i)
                                continue
                            }
                        } else if (advancing && timeMs - a.bornMs > fixedHoldMs) {
                            recycle(active, i)
                            continue
                        }
                        val bmp = a.bitmap
                        if (bmp != null) {
                            // Rounds to the nearest pixel for non-negative positions; for example,
                            // 12.6 draws at 13.
                            canvas.drawBitmap(bmp, (a.x + 0.5f).toInt().toFloat(), (a.y + 0.5f).toInt().toFloat(), blitPaint)
                        }
                        i++
                    }
                }
            } finally {
                // Posts even if drawing throws, so the surface is never left locked.
                holder?.unlockCanvasAndPost(canvas)
            }
        }

        /**
         * At 1x, text crosses the full width in 5 s.
         */
        private fun getSpeedPerSec(): Float = viewW * 0.2f * playSpeed

        /**
         * For example, 45 px text gives a 76.5 px track.
         */
        private fun getTrackHeight(): Float = fill.textSize * 1.7f

        private fun isTypeVisible(type: Int): Boolean = when (type) {
            5 -> showTop
            4 -> showBottom
            else -> showScroll
        }

        /**
         * Returns null when there is no holder or the lock throws; callers then skip drawing that
         * frame.
         */
        private fun lockCanvas(): Canvas? = try {
            holder?.lockHardwareCanvas()
        } catch (e: Exception) {
            null
        }

        private fun measure(item: Item): Float {
            if (item.width < 0f) item.width = fill.measureText(item.text)
            return item.width
        }

        /**
         * Taking the last element keeps removal O(1).
         */
        private fun obtain(): Active =
            if (freeList.isNotEmpty()) freeList.removeAt(freeList.size - 1).also { it.alive = true }
            else Active().apply { alive = true }

        /**
         * Skips null or empty content and converts seconds to ms, e.g. 12.345 → 12345. sortBy is
         * stable, so equal times keep input order.
         */
        private fun preprocess(list: List<DmDto>) {
            val out = ArrayList<Item>(list.size)
            for (dto in list) {
                val content = dto.content
                if (content.isNullOrEmpty()) continue
                out.add(Item(content, forceOpaque(dto.color), dto.type, (dto.time * 1000).toLong()))
            }
            if (out.size > 1) out.sortBy { it.timeMs }
            items = out.toTypedArray()
            val idx = items.indexOfFirst { it.timeMs >= timeMs }
            cursor = if (idx < 0) items.size else idx
        }

        private fun rasterize(text: String, color: Int, w: Float): Bitmap {
            // The upper 32 bits hold the text hash and the lower 32 bits the color, so the same
            // text in another color gets its own bitmap.
            val key = (text.hashCode().toLong() shl 32) xor (color.toLong() and 0xffffffffL)
            bitmapCache[key]?.let { return it }
            val strokePad = stroke.strokeWidth + 2f
            val padTotal = 2 * strokePad
            // The stroke pad is added on both sides; for example, a width of 200 with a pad of 6.5
            // gives 213.
            val bw = (w + padTotal).toInt().coerceAtLeast(1)
            val fm = fill.fontMetrics
            val bmp = Bitmap.createBitmap(bw, (fm.bottom - fm.top + padTotal).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val baseline = strokePad - fm.top
            stroke.alpha = 255
            c.drawText(text, strokePad, baseline, stroke)
            // The fill is drawn opaque; user transparency is applied later through blitPaint at
            // blit time.
            fill.color = color or 0xFF000000.toInt()
            c.drawText(text, strokePad, baseline, fill)
            // The whole cache is dropped past 400 entries; bitmaps still held by Active entries
            // stay usable.
            if (bitmapCache.size > 400) bitmapCache.clear()
            bitmapCache[key] = bmp
            return bmp
        }

        private fun rebuildFixedTrackOccupancy() {
            // Recomputes occupancy from the surviving fixed entries; for example, one born at 3000
            // holds its row until 7000.
            if (!::topTrackUntil.isInitialized || !::bottomTrackUntil.isInitialized) return
            topTrackUntil.fill(0L)
            bottomTrackUntil.fill(0L)
            for (a in active) {
                if (!a.fixed) continue
                val until = a.bornMs + fixedHoldMs
                if (a.type == 5 && a.track in topTrackUntil.indices) {
                    topTrackUntil[a.track] = until
                    continue
                }
                if (a.type == 4 && a.track in bottomTrackUntil.indices) {
                    bottomTrackUntil[a.track] = until
                }
            }
        }

        private fun rebuildTracks() {
            // For example, viewH 1080, ratio 1 and a 76.5 px track give 993.6 / 76.5 → 12 tracks.
            // Scroll, top and bottom all share this count.
            val tracks = if (viewH > 0) {
                (viewH * 0.92f * areaRatio / getTrackHeight()).toInt().coerceIn(1, 20)
            } else {
                5
            }
            maxTracks = tracks
            // The fresh arrays start at zero, so every track counts as free even while old entries
            // are still on screen.
            trackRightEdge = FloatArray(tracks)
            topTrackUntil = LongArray(tracks)
            bottomTrackUntil = LongArray(tracks)
        }

        private fun recycle(list: ArrayList<Active>, index: Int) {
            val last = list.size - 1
            val a = list[index]
            a.alive = false
            // Dropping the bitmap keeps pooled objects from holding cached bitmaps.
            a.bitmap = null
            // swap-remove：把末尾项拷入被移除槽位，再弹出末尾。O(1) 且顺序无关。
            if (index != last) list[index] = list[last]
            list.removeAt(last)
            freeList.add(a)
        }

        private fun scheduleFrame() {
            // Without a holder no frame is requested; attachSurface schedules one when a surface
            // arrives.
            if (frameScheduled || holder == null) return
            frameScheduled = true
            choreographer?.postFrameCallback(frameCallback)
        }

        private fun spawn(item: Item) {
            // Hidden types are dropped at spawn time, and the cursor still moves past them.
            if (!isTypeVisible(item.type)) return
            if (item.type == 4 || item.type == 5) spawnFixed(item) else {
                val w = measure(item)
                spawnScrollItem(item.text, item.color, w)
            }
        }

        // 固定(顶部/底部)弹幕：居中，单行高度复用滚动轨道，选第一个空闲轨道。
        private fun spawnFixed(item: Item) {
            // Top and bottom arrays are created together, so checking one covers both.
            if (!::topTrackUntil.isInitialized || topTrackUntil.isEmpty()) return
            val isTop = item.type == 5
            val tracks = if (isTop) topTrackUntil else bottomTrackUntil
            var track = -1
            if (isTop) {
                for (i in tracks.indices) {
                    if (tracks[i] <= timeMs) { track = i; break } // 轨道已释放
                }
            } else {
                // Bottom track 0 is the lowest row, so a bottom text takes the lowest free index,
                // the free row nearest the bottom edge.
                for (i in tracks.indices) {
                    if (tracks[i] <= timeMs) { track = i; break }
                }
            }
            if (track < 0) return // 轨道都占满，丢弃
            // For example, spawning at 20000 holds the row until 24000.
            tracks[track] = timeMs + fixedHoldMs
            val w = measure(item)
            val bitmap = rasterize(item.text, item.color, w)
            val a = obtain()
            a.text = item.text
            a.color = item.color
            a.width = bitmap.width.toFloat()
            a.bitmap = bitmap
            // Centred horizontally, whatever the row.
            a.x = (viewW - bitmap.width) / 2f
            // Top rows count down from the top and bottom rows up from the bottom. For example,
            // with viewH 1080, track 0, a 76.5 track and a 66 bitmap, y = 1080 − 76.5 + 5.25 =
            // 1008.75.
            a.y = if (isTop) track * getTrackHeight() + ((getTrackHeight() - bitmapHeight()) / 2f)
                  else viewH - (track + 1) * getTrackHeight() + ((getTrackHeight() - bitmapHeight()) / 2f)
            a.track = track
            a.type = item.type
            a.fixed = true
            a.bornMs = timeMs
            active.add(a)
        }

        // 即时发送的滚动弹幕（shoot）。
        private fun spawnScroll(text: String, color: Int) {
            // Measured directly, since a shot has no Item to keep the width on.
            if (!showScroll) return
            val w = fill.measureText(text)
            spawnScrollItem(text, color, w)
        }

        private fun spawnScrollItem(text: String, color: Int, w: Float) {
            if (!::trackRightEdge.isInitialized || trackRightEdge.isEmpty()) return
            // 选右边缘最靠左的轨道；该轨道尾部加最小间隔仍超出视图宽度时丢弃，
            // 避免新弹幕与前一条重叠。
            val minGap = fill.textSize * 2f
            // For example, with viewW 1080 and a 90 px minGap (45 px text), edges [1000, 400] pick
            // track 1 because 490 ≤ 1080. Text is dropped when every edge is over 990.
            var track = -1
            var earliest = Float.MAX_VALUE
            for (i in trackRightEdge.indices) {
                if (trackRightEdge[i] < earliest) { earliest = trackRightEdge[i]; track = i }
            }
            if (earliest + minGap > viewW) return // 全轨道都满，丢弃

            val bitmap = rasterize(text, color, w)
            val a = obtain()
            a.text = text
            a.color = color
            a.width = bitmap.width.toFloat()
            a.bitmap = bitmap
            a.x = viewW.toFloat()
            val trackHeight = getTrackHeight()
            a.y = track * trackHeight + ((trackHeight - bitmapHeight()) / 2f)
            a.track = track
            a.type = 1
            a.fixed = false
            a.bornMs = timeMs
            active.add(a)
            // The edge becomes the right end of the new bitmap and then moves left by dx each
            // advancing frame.
            trackRightEdge[track] = viewW + a.width
        }

        private fun syncTimelineWithoutClearing(newTimeMs: Long) {
            // Unlike doReset, this keeps active entries and track occupancy and only moves the
            // timeline and cursor.
            timeMs = newTimeMs
            val idx = items.indexOfFirst { it.timeMs >= newTimeMs }
            cursor = if (idx < 0) items.size else idx
            lastFrameNanos = 0L
        }

        fun attachSurface(h: SurfaceHolder) {
            // Before start has set the handler, the holder is stored directly and the first-frame
            // task in start picks it up.
            val hd = handler
            if (hd != null) {
                hd.post {
                    holder = h
                    lastFrameNanos = 0L
                    sizeChanged = true
                    requestStaticRedraw()
                    scheduleFrame()
                }
                return
            }
            holder = h
        }

        fun detachSurface() {
            // Once holder is null, doFrame returns without drawing. The caller waits for that, as
            // the surface is gone once surfaceDestroyed returns.
            val detached = java.util.concurrent.CountDownLatch(1)
            // post returns false once the looper has quit, and then the call does not wait.
            if (handler?.post { holder = null; detached.countDown() } == true) detached.await()
        }

        fun filterActiveByType() {
            // Runs on the render thread because it mutates active and the track arrays.
            handler?.post {
                var i = 0
                while (i < active.size) {
                    if (!isTypeVisible(active[i].type)) {
                        recycle(active, i)
                        continue
                    }
                    i++
                }
                rebuildFixedTrackOccupancy()
                clearFramesRemaining = 3
                requestStaticRedraw()
                scheduleFrame()
            }
        }

        fun onSizeChanged(w: Int, h: Int) {
            // sizeChanged makes the next frame rebuild tracks for the new height.
            handler?.post {
                viewW = w
                viewH = h
                sizeChanged = true
                scheduleFrame()
            }
        }

        fun quit() {
            // The cleanup is posted before quitSafely, so it runs before the looper stops.
            handler?.post {
                choreographer?.removeFrameCallback(frameCallback)
                bitmapCache.clear()
            }
            handlerThread.quitSafely()
        }

        fun requestStaticRedraw() {
            // Written from both threads; doFrame counts it down one frame at a time.
            staticFramesRemaining = 3
        }

        fun start() {
            val t0 = SystemClock.elapsedRealtime()
            // The handler is assigned before any post, so later wake calls can reach the thread.
            handlerThread.start()
            val h = Handler(handlerThread.looper)
            handler = h
            // Choreographer.getInstance is bound to the calling thread, so it must be obtained
            // inside this task; the text size is set before any frame is drawn.
            h.post {
                choreographer = Choreographer.getInstance()
                applyTextSize()
                lastFrameNanos = 0L
                if (holder != null) scheduleFrame()
                Log.d("VideoPlayerPlugin", "[vp-perf] Danmaku RenderEngine ready cost=${SystemClock.elapsedRealtime() - t0}ms")
            }
        }

        fun wake() {
            // Runs scheduleFrame on the render thread, where frameScheduled is owned.
            handler?.post { scheduleFrame() }
        }

        fun wakeFromIdle() {
            handler?.post {
                // Zeroing lastFrameNanos makes the first frame after idle use dt 0, so text does
                // not jump by the paused time.
                lastFrameNanos = 0L
                scheduleFrame()
            }
        }
    }
}
