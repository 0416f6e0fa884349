/*
 * Runs one device test round inside a full-screen dialog. The operator enters a device name and
 * optional accessory details. Then a scan-only phase and a scan-plus-speech-recognition phase each
 * run for a set number of seconds, while photos are taken at even intervals and resources are
 * sampled. A 250 ms main-thread tick drives the phase clock, photo timing, reconnects and
 * timeouts. Camera, recognizer and clinical-hold callbacks write into one shared SelectionReport
 * JSON, which is checkpointed after almost every change. begin() starts the preflight, the first
 * ready camera frame starts phase 0, and finish() closes the round before results, history, review
 * and ZIP export become usable.
 */
package com.sollaren.doctorpad.selection

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.sollaren.doctorpad.camera.UvcCameraDevice

import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * The host activity must pass permission and export results to onPermissionsResult and
 * onExportResult, and call background() and clinicalPageChanged() when those events happen. A null
 * clinicalWebView means there is no clinical hold, so preflight records the microphone release as
 * unavailable. onClose runs once, as the last step of close().
 */
class DeviceSelectionDialog(
    private val activity: Activity,
    clinicalWebView: WebView?,
    private val reportSync: SelectionReportSync,
    private val onClose: () -> Unit
) {
    /**
     * Every state field below is read and written only on this main-thread handler. Work done on
     * the executor posts its results back here before touching fields or views.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs photo saves and ZIP writes one at a time, off the UI thread. It is shut
     * down in close(), so nothing can be queued on it after the dialog is closed.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val dialog = Dialog(activity)
    /**
     * Stores the optional accessory fields, the device name and the last combinationId under the
     * same keys begin() writes. This lets the next round pre-fill the fields and reuse the id.
     */
    private val preferences = activity.getSharedPreferences("selection-accessories", Activity.MODE_PRIVATE)
    private val status = TextView(activity)
    private val metrics = TextView(activity)
    private val syncStatus = TextView(activity)
    private val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    private val preview = TextureView(activity)
    /**
     * Counts preview texture updates. It is reset when a phase begins, started with the phase
     * clock and stopped in endPhase, so each phase's rate covers only its own measurement window.
     */
    private val previewCadence = PreviewCadence()
    private val controls = LinearLayout(activity)
    private val settings = LinearLayout(activity)
    private val advanced = LinearLayout(activity)
    private val configurationHint = TextView(activity)
    /**
     * The linked map keeps insertion order: deviceName first, then the accessory keys. Each key is
     * used both as the combination JSON key and as the preference key.
     */
    private val fields = linkedMapOf<String, EditText>()
    private val duration = EditText(activity)
    private val count = EditText(activity)
    private val mode = Spinner(activity)
    private val resolution = Spinner(activity)
    private val format = Spinner(activity)
    private val start = Button(activity)
    private val stop = Button(activity)
    private val reconnect = Button(activity)
    private val skipAsr = Button(activity)
    private val result = Button(activity)
    private val asr = SelectionAsrClient(activity)
    private val speech = SelectionSpeechStimulus(activity)
    /**
     * Exists only when a clinical WebView was supplied. Every use goes through a null-safe call,
     * so a missing page never blocks the round.
     */
    private val clinicalHold = clinicalWebView?.let { SelectionClinicalHold(activity, it) }
    /**
     * Holds a copy of the latest preflight or hold-lost state. Its safetyConfirmed flag decides
     * whether phase 1 may start the recognizer and test speech, and how each phase labels
     * background audio isolation.
     */
    private var clinicalSafety = JSONObject()
    /**
     * Non-null only between openCamera and releaseCamera. The tick treats null as "needs
     * reconnect" once reconnectAfter has passed.
     */
    private var camera: UvcCameraDevice? = null
    private var report: SelectionReport? = null
    /**
     * Keeps the round chosen for export while the system file picker is open. onExportResult reads
     * it once and clears it.
     */
    private var exportReport: SelectionReport? = null
    private var running = false
    /**
     * True while a JPEG is being written on the executor. It blocks new captures, reconnects,
     * phase ends and failPendingPhoto, so the save path alone finishes that photo entry.
     */
    private var saving = false
    /**
     * True from the moment a photo is triggered until it is saved or marked failed. The next
     * capture and the end of a phase both wait for it to clear.
     */
    private var capturePending = false
    private var permissionPending = false
    /**
     * Set by begin() and cleared by completePreflight. While it is true, openCamera returns at
     * once, so the camera is never opened before the microphone hold is settled.
     */
    private var preflightPending = false
    private var humanSpeechPrompted = false
    private var humanSpeechReason: String? = null
    /**
     * Set only by close(). syncTick stops rescheduling itself and no new round can start once it
     * is true.
     */
    internal var closed = false
    /**
     * True only after the current camera generation reported onReady. capture() fails the photo at
     * once when it is false.
     */
    private var ready = false
    /**
     * -1 during preflight, 0 for the scan-only phase, 1 for the scan-plus-recognition phase.
     */
    private var phaseIndex = -1
    /**
     * Zero means the phase clock has not started. Phase 1 stays at zero while it waits for the
     * recognizer. Otherwise it holds the elapsedRealtime at which timing, photo scheduling and
     * progress began.
     */
    private var phaseStart = 0L
    private var phase: JSONObject? = null
    /**
     * attempts counts photo triggers in the current phase and is reset by beginPhase. photoIndex
     * below keeps counting across both phases, so phase 1 photos continue the numbering.
     */
    private var attempts = 0
    /**
     * Incremented by every openCamera and every releaseCamera. Each listener keeps the value it
     * was created with and ignores callbacks once it no longer matches, so a closed device cannot
     * change state.
     */
    private var cameraGeneration = 0
    private var photoIndex = 0
    /**
     * These defaults are overwritten by begin() from the validated inputs before any phase uses
     * them.
     */
    private var stageSeconds = 60
    private var photosPerStage = 5
    /**
     * In automatic mode these start as the preferred 1920×1080 MJPEG. onReady then overwrites them
     * with the mode the camera actually reported.
     */
    private var requestedWidth = 1920
    private var requestedHeight = 1080
    private var requestedFormat = "MJPEG"
    /**
     * Automatic mode opens the camera without a requested mode. The first onReady locks in the
     * actual mode, and later reconnects open with that exact mode. Manual mode is locked from the
     * start.
     */
    private var automaticMode = true
    private var modeLocked = false
    private var pendingPhoto: JSONObject? = null
    private var openedAt = 0L
    /**
     * The earliest elapsedRealtime at which the tick may reopen a missing camera. It is set 5 s
     * ahead on every open, error and disconnect.
     */
    private var reconnectAfter = 0L
    /**
     * Reset to zero in begin() so the first tick takes a sample at once; after that a sample is
     * taken every 5 s.
     */
    private var lastSampleAt = 0L
    private var lastPreview: JSONObject? = null
    /**
     * Records when phase 1 began waiting for the recognizer. The tick measures its 25 s start
     * timeout from here.
     */
    private var waitingAsrAt = 0L
    private var asrStarted = false
    /**
     * Once set, recognizer updates are ignored and the parallel assessment is reported as skipped.
     */
    private var asrSkipped = false
    private var asrLast = JSONObject()
    private var speechStarted = false

    init {
        // No title bar, and outside touches do not dismiss the dialog. A back press still cancels
        // it, which reaches close() through the cancel listener set below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 12, 20, 12)
            setBackgroundColor(Color.rgb(246, 249, 248))
        }
        val top = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(
            TextView(activity).apply {
                text = "设备选型测试 · 本地样张"
                textSize = 22f
                setTextColor(Color.rgb(24, 62, 52))
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        top.addView(button("历史轮次") { showHistory() })
        top.addView(button("关闭") { requestClose() })
        root.addView(top)
        root.addView(
            TextView(activity).apply {
                text = "接好平板和高拍仪，放好虚构纸样，填写设备名称后开始。报告自动保存并上传后台，失败留本地待补传；样张不上传、不 OCR。测试语音发送到现有 ASR。"
                textSize = 14f
            }
        )
        val body = LinearLayout(activity)
        val left = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        settings.orientation = LinearLayout.VERTICAL
        settings.addView(TextView(activity).apply { text = "设备名称（必填）"; textSize = 15f })
        // The name is capped at 120 characters here. begin() and editDeviceName also reject empty
        // names and names with control characters.
        val deviceNameInput = EditText(activity).apply {
            hint = "例如：门店 A · 小米平板 6 · 8GB/256GB"
            textSize = 15f
            setSingleLine(true)
            filters = arrayOf(InputFilter.LengthFilter(120))
        }
        settings.addView(deviceNameInput)
        fields["deviceName"] = deviceNameInput
        // Position 0 is the quick store test and position 1 the sustained test. The selection
        // listener below overwrites the duration and photo count fields to match.
        mode.adapter = choices("门店快测（建议）", "持续测试（建议）")
        settings.addView(mode)
        configurationHint.textSize = 14f
        settings.addView(configurationHint)
        // Toggles the optional parameter and accessory section. The values in it are still read by
        // begin() while it is hidden.
        settings.addView(button("参数 / 配件信息（选填，自动复用）") {
            advanced.visibility = if (advanced.visibility == View.GONE) View.VISIBLE else View.GONE
        })
        advanced.orientation = LinearLayout.VERTICAL
        advanced.visibility = View.GONE
        val numbers = LinearLayout(activity)
        // Both inputs are numeric and get their defaults here. begin() checks their ranges.
        inputNumber(numbers, "每阶段秒数", duration, "60")
        inputNumber(numbers, "每阶段拍照数", count, "5")
        advanced.addView(numbers)
        val modes = LinearLayout(activity)
        // Position 0 means automatic. Every other entry is split on "×" in begin() to get the
        // requested width and height.
        resolution.adapter = choices(
            "自动选择支持档位",
            "1920×1080",
            "1600×1200",
            "1280×720",
            "1024×768",
            "800×600",
            "640×480"
        )
        format.adapter = choices("MJPEG", "YUYV")
        modes.addView(resolution, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f))
        modes.addView(format, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        advanced.addView(modes)
        advanced.addView(
            TextView(activity).apply {
                text = "自动模式复用业务采集策略，选择支持的 MJPEG 优先、像素不超过 1080p 的档位并锁定两阶段及重连；实际档位和差异写入报告。比较不同平板时以相同实际档位为准。手动指定时不降档。参数是可调整建议，无采购合格线。"
                textSize = 12f
            }
        )
        // Each optional accessory field is pre-filled from preferences. begin() saves it back
        // under the same key, so the values carry over between rounds.
        linkedMapOf(
            "retailConfiguration" to "零售配置（内存/存储）",
            "cameraModel" to "高拍仪型号（选填）",
            "dock" to "扩展坞/转接器型号及价格",
            "cable" to "线材型号及价格",
            "charger" to "充电器型号及价格",
            "tabletPrice" to "平板价格（选填）"
        ).forEach { (key, label) ->
            val input = EditText(activity).apply {
                hint = label
                textSize = 14f
                setSingleLine(true)
                setText(preferences.getString(key, ""))
            }
            fields[key] = input
            advanced.addView(input)
        }
        settings.addView(advanced)
        left.addView(settings)
        status.textSize = 18f
        status.text = "点击开始后允许系统授权即可。听译登录态和网络自动检查；无法使用时单独记录，不影响保存扫描结果。"
        left.addView(status)
        metrics.textSize = 14f
        left.addView(metrics)
        syncStatus.textSize = 14f
        left.addView(syncStatus)
        // Each phase fills half of the 0–1000 range. The tick computes the value from phaseIndex
        // and the elapsed share of the phase.
        progress.max = 1_000
        left.addView(progress)
        controls.orientation = LinearLayout.HORIZONTAL
        start.text = "一键开始"
        start.setOnClickListener { begin() }
        stop.text = "停止并保留"
        stop.isEnabled = false
        // "user_stopped" makes failPendingPhoto mark any in-flight photo as skipped rather than
        // failed.
        stop.setOnClickListener { finish("stopped", "user_stopped") }
        controls.addView(start)
        controls.addView(stop)
        left.addView(controls)
        val more = LinearLayout(activity)
        reconnect.text = "重新连接"
        reconnect.isEnabled = false
        // openCamera has its own guards, so a click during preflight, a pending capture or a save
        // does nothing.
        reconnect.setOnClickListener { if (running) openCamera(true) }
        skipAsr.text = "跳过听译"
        skipAsr.isEnabled = false
        // Skipping is only possible in phase 1. If the phase clock was still waiting for the
        // recognizer, it starts now, so the phase runs its full time without speech.
        skipAsr.setOnClickListener {
            if (running && phaseIndex == 1) {
                asrSkipped = true
                speech.stop()
                asr.stop()
                asrLast = JSONObject().put("status", "skipped").put("reason", "user_skipped")
                event("asr_skipped", "操作者跳过真实听译；并行负载未完成")
                if (phaseStart == 0L) beginPhaseClock()
            }
        }
        more.addView(reconnect)
        more.addView(skipAsr)
        result.text = "结果 / 样张 / 导出"
        result.isEnabled = false
        // Always shows the round held in report, which is the latest one started in this dialog.
        result.setOnClickListener { report?.let(::showResult) }
        left.addView(more)
        left.addView(result)
        body.addView(
            ScrollView(activity).apply { addView(left) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        )
        val right = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(12, 0, 0, 0)
        }
        right.addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        right.addView(asr.view(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
        right.addView(
            TextView(activity).apply {
                text = "此处为真实原生预览。原始 JPEG 请在结果中放大查看；屏幕 FPS 未测。"
                textSize = 13f
            }
        )
        body.addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.3f))
        root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dialog.setContentView(root)
        // A back press goes through the same close path as the close button, but without the
        // running-round confirmation.
        dialog.setOnCancelListener { close() }
        preview.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                // openCamera returns while the surface is unavailable. This retry opens the camera
                // once the surface appears, but only if preflight and permissions are done and no
                // device is open.
                if (running && !permissionPending && !preflightPending && camera == null) openCamera(false)
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                fitPreview()
            }

            // Losing the surface ends the round as interrupted before the camera is released.
            // Returning true lets the system release the SurfaceTexture.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                if (running) finish("interrupted", "preview_surface_destroyed")
                releaseCamera()
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
                // Uses a nanosecond clock so PreviewCadence can compute the update rate of the
                // preview texture.
                previewCadence.onUpdate(SystemClock.elapsedRealtimeNanos())
            }
        })
        mode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Quick mode sets 60 s and 5 photos per phase, about 2 minutes and 10 photos over both
            // phases. Sustained mode sets 900 s and 20 photos, about 30 minutes and 40 photos.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                duration.setText(if (position == 0) "60" else "900")
                count.setText(if (position == 0) "5" else "20")
                configurationHint.text = if (position == 0) {
                    "默认约 2 分钟、自动拍 10 张；扫描与听译依次进行，结束后看原图、导出。"
                } else {
                    "默认约 30 分钟、自动拍 40 张；用于入围组合持续观察，可随时停止并保留。"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Reschedules itself every second until close() sets closed. While a round runs it shows the
     * paused notice; otherwise it shows the upload state of the latest round.
     */
    private val syncTick = object : Runnable {
        override fun run() {
            if (closed) return
            syncStatus.text = if (running) "后台同步：测量期间暂停，结束后自动上传报告（不含样张）" else report?.roundId?.let(::uploadText) ?: "报告将自动上传；离线时先保存在本机。"
            main.postDelayed(this, 1_000)
        }
    }

    /**
     * The 250 ms measurement loop. It stops rescheduling as soon as running is false, and finish()
     * also removes any pending post.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val currentElapsed = SystemClock.elapsedRealtime()
            if (currentElapsed - lastSampleAt >= 5_000) sample()
            // If the camera was opened but no phase started within 90 s (no first frame, or USB
            // permission never granted), the round fails. The check is skipped while runtime
            // permissions are pending.
            if (!permissionPending && phaseIndex < 0 && camera != null && currentElapsed - openedAt > 90_000) {
                finish("failed", "camera_authorization_or_open_timeout")
                return
            }
            // If the recognizer has not started 25 s into phase 1, it is aborted with a reason,
            // its snapshot is kept, and the phase clock starts so scanning still runs its full
            // time.
            if (phaseIndex == 1 && phaseStart == 0L && currentElapsed - waitingAsrAt > 25_000) {
                asr.abortStart(
                    "asr_start_timeout",
                    "听译启动超过 25 秒，未完成麦克风或服务启动；具体状态已保存。"
                )
                asrLast = asr.snapshot()
                event("asr_start_timeout", "继续记录扫描数据，但未完成真实听译并行")
                beginPhaseClock()
            }
            if (phaseIndex == 1 && phaseStart == 0L) {
                val microphone = asrLast.optJSONObject("microphone")?.optString("status", "unknown")
                status.text = "正在自动启动听译 · ${(currentElapsed - waitingAsrAt) / 1000}/25 秒\n麦克风状态：${microphone ?: "等待测试页"}；如有系统授权弹窗请允许。超时将继续扫描并保留原因。"
            }
            // Example: phase 1 with 30 s elapsed of 60 gives (1 + 0.5) × 500 = 750. Once the phase
            // time is over, the share caps at 1.0.
            if (phaseIndex >= 0 && phaseStart > 0) {
                val elapsed = currentElapsed - phaseStart
                progress.progress = min(
                    1_000,
                    ((phaseIndex + min(1.0, elapsed / (stageSeconds * 1_000.0))) * 500).toInt()
                )
                // Automatic recovery after an error or disconnect waits until reconnectAfter and
                // for any capture or save to finish.
                if (camera == null && currentElapsed >= reconnectAfter && !capturePending && !saving) openCamera(true)
                // Photos are spaced evenly from the start of the phase. With 60 s and 5 photos,
                // they are due at 0, 12, 24, 36 and 48 s. A slow capture delays later ones,
                // because only one photo can be in flight at a time.
                val dueElapsed = attempts * stageSeconds * 1_000L / photosPerStage
                if (attempts < photosPerStage && elapsed >= dueElapsed && !capturePending && !saving) capture()
                // A trigger with no callback after 12 s is marked failed, so it stops blocking the
                // next capture and the end of the phase. It is left alone while the JPEG is being
                // saved.
                pendingPhoto?.let {
                    if (capturePending && !saving &&
                        SystemClock.elapsedRealtimeNanos() - it.optLong("triggerElapsedNanos") > 12_000_000_000L
                    ) {
                        failPendingPhoto("capture_callback_timeout")
                    }
                }
                // A phase ends only when its time is up and no capture or save is in flight, so a
                // phase can run past its set time. After phase 0 comes phase 1; after phase 1 the
                // round finishes, and this pass stops once running is false.
                if (elapsed >= stageSeconds * 1_000L && !capturePending && !saving) {
                    endPhase("completed")
                    if (phaseIndex == 0) beginPhase(1) else finish("completed", "configured_observation_finished")
                    if (!running) return
                } else {
                    // The second status line shows recognizer progress in phase 1. In phase 0 it
                    // warns when the clinical microphone release was not confirmed, because the
                    // scan data then cannot count as a pure scan baseline.
                    status.text = "${if (phaseIndex == 0) "扫描观察" else if (asrStarted) "扫描＋听译观察" else "扫描继续（听译未启动）"} · ${elapsed / 1_000}/${stageSeconds} 秒 · 拍照 $attempts/$photosPerStage\n${if (phaseIndex == 1) asrProgress(elapsed) else if (!clinicalSafety.optBoolean("safetyConfirmed")) "业务录音释放未确认；扫描可记录，但不能作为纯扫描基线。" else "正在自动拍照与采样，请保持纸样、光照与摆放"}"
                }
            }
            if (running) main.postDelayed(this, 250)
        }
    }

    fun show() {
        // The window is made full screen and kept awake after show(). The sync ticker and one sync
        // kick start even when no round is running.
        dialog.show()
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        main.post(syncTick)
        reportSync.kick()
    }

    val isRunning: Boolean
        get() = running

    /**
     * Maps the sync status of one round to a label, then adds the sync message on a second line
     * when there is one. For example, status "failed" with a message gives two lines; unknown
     * statuses fall back to the pending label.
     */
    internal fun uploadText(roundId: String): String {
        val state = reportSync.status(roundId)
        val label = when (state.optString("status")) {
            "uploaded" -> "已上传"
            "uploading" -> "上传中"
            "login_required" -> "待上传，请登录"
            "failed" -> "上传失败，已保留本地"
            else -> "待上传，已保留本地"
        }
        val reason = state.optString("message", "")
        return "后台同步：$label" + if (reason.isEmpty()) "" else "\n$reason"
    }

    private fun choices(vararg values: String) = ArrayAdapter(
        activity,
        android.R.layout.simple_spinner_dropdown_item,
        values
    )

    /**
     * Builds a button that runs the given action on click; used for the header, toggles and result
     * dialogs.
     */
    private fun button(label: String, action: () -> Unit) = Button(activity).apply {
        text = label
        setOnClickListener { action() }
    }

    /**
     * Wraps the label and the number input in a vertical column of equal weight, sets numeric
     * input and puts in the default text.
     */
    private fun inputNumber(parent: LinearLayout, label: String, input: EditText, value: String) {
        parent.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = label; textSize = 12f })
            input.inputType = InputType.TYPE_CLASS_NUMBER
            input.setText(value)
            addView(input)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Checks the inputs, builds the round config and combination, creates the report, resets all
     * per-round state, and then starts the preflight. The camera opens only after
     * completePreflight, and phase 0 starts only on the camera's first ready frame.
     */
    private fun begin() {
        if (running || saving || closed) return
        val deviceNameInput = fields.getValue("deviceName")
        val deviceName = deviceNameInput.text.toString().trim()
        // Newlines, tabs and other ISO control characters are rejected, so the name stays on one
        // line in history and summaries.
        if (deviceName.isEmpty() || deviceName.any(Char::isISOControl)) {
            deviceNameInput.error = "请填写设备名称，不含换行、制表符等控制字符"
            deviceNameInput.requestFocus()
            status.text = "设备名称为必填项，用于后台区分每台设备。"
            return
        }
        val seconds = duration.text.toString().toIntOrNull()
        val photos = count.text.toString().toIntOrNull()
        // Each phase accepts 10–7200 seconds and 1–200 photos; the same values apply to both
        // phases. Non-numeric input becomes null and is rejected too.
        if (seconds == null || seconds !in 10..7_200 || photos == null || photos !in 1..200) {
            status.text = "每阶段时长填写 10–7200 秒，拍照次数填写 1–200。两阶段配置相同。"
            return
        }
        stageSeconds = seconds
        photosPerStage = photos
        automaticMode = resolution.selectedItemPosition == 0
        modeLocked = !automaticMode
        // Automatic mode records 1920×1080 as the preferred mode. The camera is still opened
        // without a requested mode until onReady locks the actual one.
        val dimensions = if (automaticMode) listOf("1920", "1080") else
            resolution.selectedItem.toString().split("×")
        requestedWidth = dimensions[0].toInt()
        requestedHeight = dimensions[1].toInt()
        requestedFormat = format.selectedItem.toString()
        // The format spinner is ignored in automatic mode, and MJPEG is recorded as preferred.
        if (automaticMode) requestedFormat = "MJPEG"
        val combination = JSONObject()
            .put("topology", "tablet+usb_camera+optional_adapter")
            .put("chargingRequired", false)
        // If any field, the device name included, differs from its saved value, the round gets a
        // new combinationId. Otherwise the saved id is reused, or a new one is made if none was
        // saved. Testing the same setup again therefore keeps the same id.
        var changed = false
        val edit = preferences.edit()
        fields.forEach { (key, input) ->
            val value = input.text.toString().trim().take(300)
            if (value != preferences.getString(key, "")) changed = true
            combination.put(key, value.ifEmpty { JSONObject.NULL })
            edit.putString(key, value)
        }
        val combinationId = if (changed) UUID.randomUUID().toString() else
            preferences.getString("combinationId", null) ?: UUID.randomUUID().toString()
        combination.put("combinationId", combinationId)
        // The combinationId is written in the same editor as the fields. apply() saves them all
        // asynchronously.
        edit.putString("combinationId", combinationId).apply()
        val config = JSONObject()
            .put("mode", if (mode.selectedItemPosition == 0) "store_quick" else "sustained")
            .put("secondsPerPhase", seconds)
            .put("photosPerPhase", photos)
            .put("resourceSampleIntervalMs", 5_000)
            .put("clinicalAudioHoldPollIntervalMs", 500)
            .put(
                "requestedMode",
                JSONObject()
                    .put("width", requestedWidth)
                    .put("height", requestedHeight)
                    .put("format", requestedFormat)
                    .put(
                        "policy",
                        if (automaticMode) "auto_advertised_mjpeg_preferred_max_1080p_then_lock" else "exact_no_fallback"
                    )
            )
            .put("thresholdPolicy", "uncalibrated_suggestions_no_acceptance_verdict")
            .put(
                "speechPolicy",
                "automatic_local_tts_through_real_microphone; human_speech_only_if_needed"
            )
            .put("phases", JSONArray(listOf("scan_only", "scan_with_real_asr")))
        // Creating the report can fail, for example on storage errors. The round then never
        // starts, and no state above has been changed yet apart from preferences.
        report = try {
            SelectionReport(activity, config, combination)
        } catch (error: Exception) {
            status.text = "无法创建本地报告：${error.javaClass.simpleName}。请检查可用存储。"
            return
        }
        // Background report upload is paused during the measurement and resumed in finish().
        running = true
        reportSync.setPaused(true)
        phaseIndex = -1
        phaseStart = 0L
        phase = null
        previewCadence.reset()
        photoIndex = 0
        lastPreview = null
        capturePending = false
        pendingPhoto = null
        asrStarted = false
        asrSkipped = false
        asrLast = JSONObject().put("status", "not_started")
        speechStarted = false
        humanSpeechPrompted = false
        humanSpeechReason = null
        // Keeps openCamera blocked until the clinical microphone hold answers, or until it is
        // recorded as unavailable.
        preflightPending = true
        clinicalSafety = JSONObject().put("status", "starting").put("safetyConfirmed", false)
        lastSampleAt = 0L
        settings.visibility = View.GONE
        start.isEnabled = false
        result.isEnabled = false
        stop.isEnabled = true
        status.text = "轮次 ${report!!.roundId}\n自动检查工作台录音与权限，授权提示请点允许。"
        // The first resource sample is labelled preflight, because no phase exists yet.
        sample()
        event("start", "当前连接组合；不以充电状态作判断，未进行采购验收判定")
        // The report is captured so that a late answer from the hold can be matched against the
        // round it was requested for.
        val clinicalTarget = report!!
        val hold = clinicalHold
        if (hold == null) {
            completePreflight(
                clinicalTarget,
                JSONObject()
                    .put("status", "unavailable")
                    .put("safetyConfirmed", false)
                    .put("reason", "clinical_page_unavailable")
            )
        } else {
            // The hold may call back again after preflight; completePreflight treats later
            // unconfirmed states as a lost hold.
            hold.prepare(clinicalTarget.roundId) { completePreflight(clinicalTarget, it) }
        }
        // The tick starts during preflight so the sampling and open timeouts already apply.
        main.post(tick)
    }

    /**
     * Ignores callbacks meant for an older round. The first call ends preflight, records a copy of
     * the hold state, and then either requests the missing permissions or opens the camera. Any
     * later call with an unconfirmed state means the hold was lost.
     */
    private fun completePreflight(target: SelectionReport, state: JSONObject) {
        if (!running || report != target) return
        if (!preflightPending) {
            if (!state.optBoolean("safetyConfirmed", false)) loseClinicalHold(state)
            return
        }
        preflightPending = false
        clinicalSafety = JSONObject(state.toString())
        target.data().put("clinicalMicrophonePreflight", clinicalSafety)
        event("clinical_microphone_preflight", clinicalSafety.toString())
        // Only permissions that are not yet granted are requested. The system result must be
        // passed back through onPermissionsResult.
        val needs = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        ).filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (needs.isNotEmpty()) {
            permissionPending = true
            activity.requestPermissions(needs.toTypedArray(), REQUEST_PERMISSIONS)
        } else {
            openCamera(false)
        }
    }

    /**
     * Acts at most once per round: it returns unless a confirmed hold is recorded, then sets it to
     * unconfirmed. It notes the loss on the current phase, stops test speech and recognition, and
     * starts a waiting phase 1 clock so scanning continues.
     */
    private fun loseClinicalHold(state: JSONObject) {
        if (!running || !clinicalSafety.optBoolean("safetyConfirmed", false)) return
        clinicalSafety = JSONObject(state.toString()).put("safetyConfirmed", false)
        report?.data()?.put("clinicalMicrophonePreflight", clinicalSafety)
        // The recognizer state just before the loss is kept on the phase before asrLast is
        // replaced below.
        phase?.put("asrBeforeClinicalHoldLost", JSONObject(asrLast.toString()))
        phase?.put(
            "backgroundAudioIsolation",
            JSONObject()
                .put("status", "failed")
                .put("reason", "Business audio hold was lost during this phase; scan-only load or parallel comparison is not assured")
        )
        speech.stop()
        asr.stop()
        asrLast = JSONObject()
            .put("status", "failed")
            .put("reason", "clinical_audio_hold_lost")
            .put("fullChainObserved", false)
        event("clinical_audio_hold_lost", "业务页面状态已变化，自动测试语音和听译已停止；扫描数据继续保存")
        if (phaseIndex == 1 && phaseStart == 0L) beginPhaseClock()
    }

    /**
     * Meant to be called by the host when the clinical document changes. It has no effect unless a
     * confirmed hold is active in a running round.
     */
    fun clinicalPageChanged() {
        loseClinicalHold(
            JSONObject()
                .put("status", "failed")
                .put("reason", "clinical_document_changed")
        )
    }

    /**
     * Clears the pending flag before anything else, so the camera can open and background() can
     * end the round again. The camera permission is required; without the microphone permission
     * only the recognizer part is lost.
     */
    fun onPermissionsResult() {
        permissionPending = false
        if (!running) return
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            event("camera_permission_denied", "请在系统设置允许相机后重测；本轮未采集。")
            finish("failed", "camera_permission_denied")
            return
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            event("microphone_permission_denied", "扫描仍可测；真实听译并行未完成")
        }
        openCamera(false)
    }

    /**
     * Returns during preflight, pending permissions, no surface, an in-flight capture or a save.
     * Otherwise it closes any current device, starts a new generation and opens a device that
     * requests either no mode (automatic, not yet locked) or the locked or manual mode.
     */
    private fun openCamera(recovery: Boolean) {
        if (!running || permissionPending || preflightPending || !preview.isAvailable || capturePending || saving) return
        releaseCamera()
        ready = false
        val generation = ++cameraGeneration
        openedAt = SystemClock.elapsedRealtime()
        // Sets a 5 s baseline for reconnects. The tick only uses it after an error or disconnect
        // has cleared camera.
        reconnectAfter = openedAt + 5_000
        status.text = if (recovery) "正在尝试恢复 USB 预览…" else "正在打开高拍仪，请允许 USB 授权…"
        event(
            if (recovery) "reconnect_attempt" else "camera_open",
            if (automaticMode && !modeLocked) "自动选择支持档位；选择后锁定" else
                "请求 ${requestedWidth}×$requestedHeight $requestedFormat"
        )
        val listener = object : UvcCameraDevice.Listener {
            override fun onReady(diagnostics: JSONObject) {
                if (!running || generation != cameraGeneration) return
                ready = true
                lastPreview = diagnostics
                // The first ready frame in automatic mode locks the actual mode. Example: an
                // actual 1280×720 MJPEG becomes the requested mode for every reconnect and is
                // recorded with resolvedModeDiffersFromPreferred true. A missing size or an
                // unknown format fails the round.
                if (!modeLocked) {
                    val actual = diagnostics.optJSONObject("actualMode")
                    requestedWidth = actual?.optInt("width", 0) ?: 0
                    requestedHeight = actual?.optInt("height", 0) ?: 0
                    requestedFormat = actual?.optString("format", "").orEmpty()
                    if (requestedWidth <= 0 || requestedHeight <= 0 ||
                        requestedFormat !in listOf("MJPEG", "YUYV")
                    ) {
                        finish("failed", "automatic_mode_could_not_be_locked")
                        return
                    }
                    modeLocked = true
                    report?.data()?.getJSONObject("config")?.put(
                        "resolvedMode",
                        JSONObject(actual.toString())
                    )?.put(
                        "resolvedModeDiffersFromPreferred",
                        requestedWidth != 1920 || requestedHeight != 1080 || requestedFormat != "MJPEG"
                    )
                    event(
                        "capture_mode_selected",
                        "自动选择并锁定 ${requestedWidth}×$requestedHeight $requestedFormat；比较组合请使用相同实际档位"
                    )
                }
                event(if (recovery) "reconnect_restored" else "first_frame", diagnostics.toString())
                fitPreview()
                // The first ready frame of the round starts phase 0. A ready frame after a
                // reconnect only resets the device metrics, so counts from before the disconnect
                // are not mixed into the new segment.
                if (phaseIndex < 0) beginPhase(0) else camera?.resetMetrics()
                reconnect.isEnabled = true
            }

            override fun onError(code: String) {
                if (!running || generation != cameraGeneration) return
                ready = false
                event("camera_error", code)
                status.text = cameraError(code)
                // An error before any phase fails the round with the error code. Later errors
                // release the device and let the tick reconnect after 5 s.
                if (phaseIndex < 0) finish("failed", code) else {
                    releaseCamera()
                    reconnect.isEnabled = true
                    reconnectAfter = SystemClock.elapsedRealtime() + 5_000
                }
            }

            // A disconnect fails any in-flight photo, keeps the device's last snapshot as a
            // segment through releaseCamera, and schedules a reconnect 5 s later.
            override fun onDisconnected() {
                if (!running || generation != cameraGeneration) return
                ready = false
                event("disconnected", "USB 设备断开；不等同 USB 丢包。重新插好后自动尝试恢复。")
                failPendingPhoto("disconnected")
                releaseCamera()
                reconnectAfter = SystemClock.elapsedRealtime() + 5_000
                reconnect.isEnabled = true
            }
        }
        // Without a locked mode the device is built without size or format; otherwise it gets the
        // exact requested mode.
        camera = if (automaticMode && !modeLocked) {
            UvcCameraDevice(activity, listener)
        } else UvcCameraDevice(
            activity,
            listener,
            requestedWidth,
            requestedHeight,
            requestedFormat
        )
        camera?.start(preview.surfaceTexture)
    }

    /**
     * Maps known error codes to operator hints; any other code is shown as it is.
     */
    private fun cameraError(code: String) = when (code) {
        "no_device" -> "未识别 USB 高拍仪。检查连接；失败后可尝试换线/直连排障再重测。"
        "multiple_devices" -> "发现多台 USB 相机，请只保留本次固定的高拍仪。"
        "unsupported", "unsupported_page_size" -> "当前 ABI/页大小或 UVC 驱动加载不支持；详见结果。"
        "usb_permission_denied" -> "USB 授权被拒绝，请重测并允许系统提示。"
        "unsupported_mode" -> "相机不支持请求档位；查看结果中的可用档位，选择相同支持档位重新比较。"
        else -> "相机失败：${code}；已保留数据，可检查连接后重新测试。"
    }

    /**
     * Starts a new phase record and adds it to the report's phases. Phase 0 starts its clock at
     * once. Phase 1 starts its clock only when the recognizer reports a usable or final state,
     * when it is unavailable, or on timeout, skip or loss of the hold.
     */
    private fun beginPhase(index: Int) {
        if (!running) return
        phaseIndex = index
        phaseStart = 0L
        previewCadence.reset()
        attempts = 0
        phase = JSONObject()
            .put("name", if (index == 0) "scan_only" else "scan_with_real_asr")
            .put("status", "running")
            .put("startedAt", Instant.now().toString())
            .put(
                "backgroundAudioIsolation",
                JSONObject()
                    .put(
                        "status",
                        if (clinicalSafety.optBoolean("safetyConfirmed")) "measured"
                        else "unavailable"
                    )
                    .put(
                        "reason",
                        if (clinicalSafety.optBoolean("safetyConfirmed"))
                            "Business microphone released and held; no automatic clinical resume"
                        else
                            "Business microphone state unconfirmed; retained scan data is not a confirmed scan-only baseline"
                    )
            )
            .put("cameraSamples", JSONArray())
            .put("cameraSegments", JSONArray())
            .put("previewUpdateSamples", JSONArray())
            .put("asrSamples", JSONArray())
        // Appends the phase object itself, so later writes to phase show up in the report without
        // being added again.
        report!!.data().getJSONArray("phases").put(phase)
        if (index == 0) beginPhaseClock() else {
            skipAsr.isEnabled = true
            waitingAsrAt = SystemClock.elapsedRealtime()
            // Without a confirmed clinical microphone release, phase 1 does not start the
            // recognizer or test speech; it runs as scan only with the reason recorded.
            if (!clinicalSafety.optBoolean("safetyConfirmed", false)) {
                asrLast = JSONObject()
                    .put("status", "unavailable")
                    .put("reason", "clinical_microphone_release_unconfirmed")
                event(
                    "asr_unavailable",
                    "未确认业务录音已安全释放；本轮继续扫描，不播放测试语音，不声称完成并行听译"
                )
                beginPhaseClock()
            } else {
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    asrLast = JSONObject()
                        .put("status", "unavailable")
                        .put("reason", "microphone_permission_denied")
                    beginPhaseClock()
                } else {
                    status.text = "自动启动真实听译并播放虚构测试语音；无需人工检查转写内容。"
                    val targetReport = report!!
                    val targetPhase = phase!!
                    // Updates for another round, after a skip, or after the hold is lost are
                    // dropped. Updates that arrive once the phase has ended are only stored on
                    // that phase. Otherwise the first "running" status starts test speech once,
                    // failure states stop it, and the first running or final status starts the
                    // phase clock.
                    asr.start(targetReport.roundId) { update ->
                        if (report != targetReport || asrSkipped ||
                            !clinicalSafety.optBoolean("safetyConfirmed", false)
                        ) return@start
                        // Updates arriving after the phase ended are only stored on that phase.
                        if (!running || targetPhase.optString("status") != "running") {
                            targetPhase.put("asr", JSONObject(update.toString()))
                            checkpoint()
                            return@start
                        }
                        if (phaseIndex != 1) return@start
                        asrLast = update
                        if (update.optString("status") == "running") {
                            asrStarted = true
                            if (!speechStarted) {
                                speechStarted = true
                                speech.start()
                            }
                        } else if (update.optString("status") in listOf("failed", "unavailable", "stopped")) {
                            speech.stop()
                        }
                        if (phaseStart == 0L && update.optString("status") in
                            listOf("running", "failed", "unavailable", "not_implemented")
                        ) beginPhaseClock()
                    }
                }
            }
        }
        checkpoint()
    }

    /**
     * Does nothing if the clock has already started, so skip, timeout, hold loss and recognizer
     * updates can all call it. It also resets the camera metrics, so phase counts start from the
     * clock.
     */
    private fun beginPhaseClock() {
        if (!running || phaseStart != 0L) return
        phaseStart = SystemClock.elapsedRealtime()
        previewCadence.start(SystemClock.elapsedRealtimeNanos())
        phase?.put("measurementStartedElapsedMs", phaseStart)
        camera?.resetMetrics()
        event("phase_started", phase?.optString("name").orEmpty())
    }

    /**
     * Builds the recognizer status line, and it also has a side effect. At most once per round, it
     * stops test speech and asks for a human to speak when automatic speech failed, or when no
     * transcript came 20 s into the phase.
     */
    private fun asrProgress(elapsed: Long): String {
        if (asrSkipped) return "听译已跳过，扫描数据继续保存。"
        if (!clinicalSafety.optBoolean("safetyConfirmed", false)) {
            return "业务录音释放未确认，听译未测；原因已保存。"
        }
        val statusName = asrLast.optString("status", "未启动")
        if (statusName in listOf("failed", "unavailable", "not_implemented")) {
            val reason = asrLast.optJSONObject("reason")?.optString("message")
                ?: asrLast.optString("reason", "详见报告")
            return "听译不可用：$reason。继续保存扫描结果，无需人工校验。"
        }
        val transcriptionObserved = asrLast.optBoolean("fullChainObserved", false)
        val speechStatus = speech.snapshot()
        if (asrStarted && !humanSpeechPrompted &&
            (speechStatus.optString("status") in listOf("unavailable", "failed") ||
                (!transcriptionObserved && elapsed >= 20_000))
        ) {
            humanSpeechPrompted = true
            humanSpeechReason = if (speechStatus.optString("status") in listOf("unavailable", "failed")) {
                "automatic_speech_unavailable"
            } else {
                "no_transcript_yet_possible_echo_cancellation_or_audio_route"
            }
            speech.stop()
            event("human_speech_requested", humanSpeechReason.orEmpty())
        }
        if (transcriptionObserved) {
            return if (humanSpeechPrompted) {
                "已观测到真实听译返回；自动播报不可用时可继续提供测试语音，无需人工校验转写。"
            } else {
                "程序已观测到真实听译返回，继续自动并行采样；无需人工校验。"
            }
        }
        return if (humanSpeechPrompted) {
            "尚未收到听译，请说一句：“这是设备测试，今天阳光很好。” 程序会自动判断；仍无返回会如实记录。"
        } else {
            "自动播放虚构测试语音，经真实麦克风和 ASR 采样中…"
        }
    }

    /**
     * Before test speech has started, a not_started record is used instead of asking the speech
     * object. The human speech fields are always added, and humanSpeechActuallyProvided stays null
     * because the code cannot observe it.
     */
    private fun speechSnapshot(): JSONObject = (
        if (speechStarted) speech.snapshot() else JSONObject()
            .put("status", "not_started")
            .put("reason", "real_asr_did_not_start_for_this_round")
        )
        .put("humanSpeechPrompted", humanSpeechPrompted)
        .put("humanSpeechReason", humanSpeechReason ?: JSONObject.NULL)
        .put("humanSpeechActuallyProvided", JSONObject.NULL)
        .put(
            "interpretation",
            "Acoustic TTS adds playback load; ASR responses establish chain activity, not speech accuracy or human conversation quality"
        )

    /**
     * Counts an attempt even when the camera is not ready; that photo is then recorded as failed
     * at once. Example: with 5 photos per phase, phase 1 photos are numbered 6 to 10.
     */
    private fun capture() {
        val target = report ?: return
        attempts++
        val index = ++photoIndex
        val stage = phase!!.getString("name")
        val triggerElapsed = SystemClock.elapsedRealtimeNanos()
        val item = JSONObject()
            .put("index", index)
            .put("phase", stage)
            .put("triggerElapsedNanos", triggerElapsed)
            .put("capturedAt", Instant.now().toString())
        pendingPhoto = item
        capturePending = true
        if (!ready || camera == null) {
            failPendingPhoto("camera_not_ready")
            return
        }
        camera?.capture(object : UvcCameraDevice.Callback {
            override fun onPhoto(jpeg: ByteArray, driverMetrics: JSONObject) {
                // The callback time is taken before any check, so the saved record shows when the
                // native callback arrived.
                val nativeCallbackElapsedNanos = SystemClock.elapsedRealtimeNanos()
                // Drops photos from an older round and photos that were already timed out or
                // failed.
                if (!running || report != target || pendingPhoto != item) return
                saving = true
                io.execute {
                    val saved = target.savePhoto(
                        jpeg,
                        index,
                        triggerElapsed,
                        driverMetrics,
                        stage,
                        nativeCallbackElapsedNanos
                    )
                    // Back on the main thread, the photo is appended and saving is cleared. The
                    // pending state is cleared only if it is still this photo. If the round ended
                    // during the save, Start and Result are enabled here, because finish() left
                    // them off while saving.
                    main.post {
                        target.data().getJSONArray("photos").put(saved)
                        saving = false
                        if (pendingPhoto == item) {
                            pendingPhoto = null
                            capturePending = false
                        }
                        try {
                            target.checkpoint()
                            reportSync.kick()
                        } catch (error: Exception) {
                            status.text = "样张已处理，但报告保存失败，请检查存储并导出。"
                        }
                        result.isEnabled = !running
                        start.isEnabled = !running && !closed
                    }
                }
            }

            override fun onError(code: String) {
                if (report == target && pendingPhoto == item) failPendingPhoto(code)
            }
        })
    }

    /**
     * Does nothing while a save is in progress, because the save path completes that photo.
     * "user_stopped" and "activity_backgrounded" count as skipped; every other code counts as
     * failed, with no file and no duration.
     */
    private fun failPendingPhoto(code: String) {
        if (saving) return
        val item = pendingPhoto ?: return
        item.put("status", if (code == "user_stopped" || code == "activity_backgrounded") "skipped" else "failed")
            .put("reason", code)
            .put("file", JSONObject.NULL)
            .put(
                "durationMs",
                JSONObject()
                    .put("status", "unavailable")
                    .put("value", JSONObject.NULL)
                    .put("reason", "No saved and decoded JPEG")
            )
        report?.data()?.getJSONArray("photos")?.put(item)
        pendingPhoto = null
        capturePending = false
        event("capture_failed", code)
    }

    /**
     * Adds a resource sample labelled with the current phase, refreshes the camera snapshot, and
     * adds per-phase camera, recognizer, speech and texture-rate samples. The camera and texture
     * samples are only added once the phase clock is running.
     */
    private fun sample() {
        val target = report ?: return
        lastSampleAt = SystemClock.elapsedRealtime()
        val resources = DeviceSnapshot.resources(activity, target.directory())
        resources.put("phase", phase?.optString("name") ?: "preflight")
        target.data().getJSONArray("resources").put(resources)
        camera?.snapshot()?.let { snapshot ->
            lastPreview = snapshot
            target.data().put("camera", snapshot)
            if (phaseStart > 0) phase?.getJSONArray("cameraSamples")?.put(
                JSONObject(snapshot.toString()).put("sampleElapsedMs", lastSampleAt)
            )
        }
        if (phaseIndex == 1) {
            phase?.getJSONArray("asrSamples")?.put(
                JSONObject(asrLast.toString()).put("sampleElapsedMs", lastSampleAt)
            )
            phase?.put("speechStimulus", speechSnapshot())
        }
        val previewUpdates = JSONObject(previewCadence.snapshot(SystemClock.elapsedRealtimeNanos()))
        if (phaseStart > 0) {
            phase?.put("previewUpdates", previewUpdates)
            phase?.getJSONArray("previewUpdateSamples")?.put(
                JSONObject(previewUpdates.toString()).put("sampleElapsedMs", lastSampleAt)
            )
        }
        val snapshot = lastPreview
        metrics.text = "驱动回调 FPS：${snapshot?.opt("previewFpsMeasured") ?: "未测"}（非显示 FPS）\n回调帧数：${snapshot?.opt("previewFrameCount") ?: "未测"} · 样张记录：${target.data().getJSONArray("photos").length()}\n异常与资源采样保存在本轮报告；未设 FPS/时延合格线。"
        // A null rate value means there were not yet enough updates, and it is shown as not
        // measured.
        val textureRate = previewUpdates.getJSONObject("rateHz")
        val textureText = if (textureRate.isNull("value")) "未测" else
            String.format(Locale.ROOT, "%.1f Hz", textureRate.getDouble("value"))
        metrics.append("\n预览纹理更新：${textureText}（非屏幕显示 FPS）")
        checkpoint()
    }

    /**
     * Only a phase still marked running is closed, so a second call does nothing. It stops the
     * texture counter, keeps a final camera segment, records the observation time and the missing
     * photos, and works out the callback FPS from all segments.
     */
    private fun endPhase(outcome: String) {
        val target = phase ?: return
        if (target.optString("status") != "running") return
        val previewEnded = SystemClock.elapsedRealtimeNanos()
        previewCadence.stop(previewEnded)
        target.put("previewUpdates", JSONObject(previewCadence.snapshot(previewEnded)))
        if (phaseStart > 0) {
            camera?.snapshot()?.let {
                target.getJSONArray("cameraSegments").put(it)
                target.put("finalCameraSnapshot", it)
            }
        }
        target.put("status", outcome)
            .put("endedAt", Instant.now().toString())
            .put(
                "actualObservationMs",
                if (phaseStart > 0) SystemClock.elapsedRealtime() - phaseStart else JSONObject.NULL
            )
            .put("captureAttempts", attempts)
            .put("unattemptedConfiguredPhotos", (photosPerStage - attempts).coerceAtLeast(0))
            .put(
                "unattemptedReason",
                when {
                    attempts >= photosPerStage -> JSONObject.NULL
                    outcome == "completed" -> "observation_ended_before_all_captures_could_complete"
                    else -> "observation_$outcome"
                }
            )
        val segments = target.getJSONArray("cameraSegments")
        var previewFrames = 0L
        for (index in 0 until segments.length()) {
            previewFrames += segments.getJSONObject(index).optLong("previewFrameCount", 0L)
        }
        // Scanning counts as observed only when the clock ran and the segments contain at least
        // one preview frame.
        val scanObserved = phaseStart > 0 && segments.length() > 0 && previewFrames > 0L
        target.put(
            "scanAssessment",
            JSONObject()
                .put("status", if (scanObserved) "measured" else "unavailable")
                .put(
                    "reason",
                    if (scanObserved) {
                        "Valid SDK frames observed; not an acceptance verdict"
                    } else {
                        "No valid scanning frames in the measurement window"
                    }
                )
        )
            .put(
                "phasePreviewFrameCount",
                if (segments.length() > 0) previewFrames else JSONObject.NULL
            )
            .put(
                "phaseCallbackFps",
                JSONObject()
                    .put("status", if (scanObserved) "measured" else "unavailable")
                    .put(
                        "value",
                        if (scanObserved) {
                            // Example: segments with 1500 and 300 frames over 60000 ms give 1800 ×
                            // 1000 / 60000 = 30.0. Time spent disconnected is included, and the
                            // divisor is at least 1 ms.
                            previewFrames * 1_000.0 /
                                target.getLong("actualObservationMs").coerceAtLeast(1)
                        } else JSONObject.NULL
                    )
                    .put(
                        "reason",
                        "Disjoint valid SDK callback counts / whole phase duration, including disconnected time; not display FPS"
                    )
            )
        // For phase 1, the recognizer state at the end is saved before speech and the recognizer
        // are stopped. Then the parallel status is chosen in order: skipped, failed, no scanning,
        // no full chain, measured.
        if (phaseIndex == 1) {
            val finalState = JSONObject(asrLast.toString())
            target.put("speechStimulusAtObservationEnd", speechSnapshot())
            speech.stop()
            asr.stop()
            target.put("asrAtObservationEnd", finalState)
                .put("asr", if (asrSkipped || !asrStarted) finalState else asr.snapshot())
                .put("asrWasRunning", asrStarted)
                .put(
                    "finalizationNote",
                    "Export may precede finalization; pending means final ASR tail is not yet confirmed"
                )
                .put(
                    "parallelAssessment",
                    JSONObject()
                        .put(
                            "status",
                            when {
                                asrSkipped -> "skipped"
                                finalState.optString("status") == "failed" -> "failed"
                                !scanObserved -> "unavailable"
                                !finalState.optBoolean("fullChainObserved", false) -> "unavailable"
                                else -> "measured"
                            }
                        )
                        .put(
                            "reason",
                            if (scanObserved && finalState.optBoolean("fullChainObserved", false)) {
                                "Scanning and full ASR chain observed, not an acceptance verdict; inspect interruptions and duration"
                            } else if (!scanObserved) {
                                "No valid scanning frames; ASR alone does not establish parallel scanning"
                            } else {
                                "Complete transcription evidence missing or skipped; retained observations do not prove full parallel ASR"
                            }
                        )
                )
        }
    }

    /**
     * The order matters here. The pending photo is settled first so endPhase counts it. Then the
     * phase is closed and the loop stopped. A last sample is taken while the camera still exists,
     * and the camera is released without adding a duplicate segment, since endPhase already added
     * one.
     */
    private fun finish(outcome: String, reason: String) {
        if (!running) return
        failPendingPhoto(reason)
        endPhase(outcome)
        running = false
        preflightPending = false
        permissionPending = false
        main.removeCallbacks(tick)
        asr.stop()
        speech.stop()
        clinicalHold?.release()
        sample()
        releaseCamera(recordSegment = false)
        report?.data()?.let {
            it.put("status", outcome).put("endedAt", Instant.now().toString())
                .put("endReason", reason).put("acceptanceVerdict", "not_assessed")
            val array = it.getJSONArray("phases")
            // The report always ends up with two phase entries. Example: a failure during
            // preflight adds scan_only as failed and scan_with_real_asr as skipped, both with the
            // end reason.
            while (array.length() < 2) {
                array.put(
                    JSONObject()
                        .put("name", if (array.length() == 0) "scan_only" else "scan_with_real_asr")
                        .put("status", if (array.length() == 0 && outcome == "failed") "failed" else "skipped")
                        .put("reason", reason)
                )
            }
        }
        checkpoint()
        reportSync.setPaused(false)
        stop.isEnabled = false
        reconnect.isEnabled = false
        skipAsr.isEnabled = false
        // While a save is still running, Start and Result stay off; the save path enables them
        // when it finishes.
        start.isEnabled = !saving
        result.isEnabled = !saving
        settings.visibility = View.VISIBLE
        val parallelAssessmentMeasured = report?.data()?.optJSONArray("phases")?.let { phases ->
            (0 until phases.length()).any { index ->
                phases.optJSONObject(index)
                    ?.optJSONObject("parallelAssessment")
                    ?.optString("status") == "measured"
            }
        } ?: false
        status.text = "本轮${if (outcome == "completed") "观察结束" else "已保留"}：$reason\n${if (parallelAssessmentMeasured) "已记录扫描与真实听译并行观测；不代表选型通过。" else "完整听译并行未测成；已保留扫描数据和具体原因。"}\n报告自动上传；原图仅保存在平板，需要时导出包含样张的 ZIP。"
        // The result dialog is posted, so it opens after the current callback. It opens only if
        // nothing started, no save is running, the dialog is still open and the report is
        // unchanged. Stopped and interrupted rounds do not open it automatically.
        if (outcome == "completed" || outcome == "failed") {
            val completedReport = report
            main.post {
                if (!running && !saving && !closed && completedReport != null &&
                    report == completedReport && dialog.isShowing) {
                    showResult(completedReport)
                }
            }
        }
    }

    /**
     * Takes a final snapshot before closing the device. It adds a segment only while a running
     * phase is being timed. Incrementing cameraGeneration makes any late callback from the closed
     * device be ignored.
     */
    private fun releaseCamera(recordSegment: Boolean = true) {
        camera?.let { device ->
            val snapshot = device.snapshot()
            lastPreview = snapshot
            report?.data()?.put("camera", snapshot)
            if (recordSegment && phaseStart > 0 && phase?.optString("status") == "running") {
                phase?.getJSONArray("cameraSegments")?.put(snapshot)
            }
            device.close()
        }
        camera = null
        ready = false
        cameraGeneration++
    }

    /**
     * Events get wall-clock time, elapsedRealtime and the phase name ("preflight" before phase 0),
     * and each event is saved at once.
     */
    private fun event(type: String, reason: String) {
        report?.data()?.getJSONArray("events")?.put(
            JSONObject()
                .put("type", type)
                .put("reason", reason)
                .put("time", Instant.now().toString())
                .put("elapsedMs", SystemClock.elapsedRealtime())
                .put("phase", phase?.optString("name") ?: "preflight")
        )
        checkpoint()
    }

    /**
     * Save errors are shown instead of thrown, so measurement goes on with data in memory. Sync is
     * kicked only when no round is running, because upload is paused during a round.
     */
    private fun checkpoint() {
        try {
            report?.checkpoint()
            if (!running) reportSync.kick()
        } catch (error: Exception) {
            metrics.text = "本地报告保存失败：${error.javaClass.simpleName}；已测数据暂留内存，请停止并重试导出。"
        }
    }

    /**
     * A TextureView stretches its content to the view size; this matrix scales it back to the
     * source aspect ratio around the view centre. Example: 1920×1080 in a 1000×800 view gives
     * scale 0.5208, x factor 1.0 and y factor 0.703, so there are bars above and below.
     */
    private fun fitPreview() {
        val size = lastPreview ?: return
        val sourceWidth = size.optInt("width")
        val sourceHeight = size.optInt("height")
        if (sourceWidth <= 0 || sourceHeight <= 0 || preview.width <= 0 || preview.height <= 0) return
        val scale = min(
            preview.width.toFloat() / sourceWidth,
            preview.height.toFloat() / sourceHeight
        )
        preview.setTransform(
            Matrix().apply {
                setScale(
                    sourceWidth * scale / preview.width,
                    sourceHeight * scale / preview.height,
                    preview.width / 2f,
                    preview.height / 2f
                )
            }
        )
    }

    /**
     * Closed while a round runs or a save is in progress. A round stored as still running, left
     * over from a process that ended, is marked interrupted when it is opened. If the current
     * round is picked, its in-memory object is reused instead of reloading it.
     */
    private fun showHistory() {
        if (running || saving) {
            Toast.makeText(activity, "请先停止本轮，已测数据会保留。", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val rounds = SelectionReport.list(activity)
            if (rounds.isEmpty()) {
                Toast.makeText(activity, "暂无本地轮次", Toast.LENGTH_SHORT).show()
                return
            }
            AlertDialog.Builder(activity)
                .setTitle("本地轮次")
                .setItems(
                    rounds.map {
                        val name = it.optJSONObject("combination")
                            ?.optString("deviceName", "未填写名称")
                        "$name · ${it.optString("createdAt")} · ${it.optString("status")}\n${it.optString("roundId")}"
                    }.toTypedArray()
                ) { _, which ->
                    try {
                        val roundId = rounds[which].getString("roundId")
                        val selected = report?.takeIf { it.roundId == roundId }
                            ?: SelectionReport.load(activity, roundId)
                        if (selected.data().optString("status") == "running") {
                            selected.data()
                                .put("status", "interrupted")
                                .put("endReason", "previous_process_ended_without_finalization")
                            selected.checkpoint()
                        }
                        showResult(selected)
                    } catch (error: Exception) {
                        status.text = "该轮次无法读取，可能文件不完整；其他轮次仍可导出。"
                    }
                }
                .setNegativeButton("返回", null)
                .show()
        } catch (error: Exception) {
            status.text = "无法读取历史轮次，请检查存储。"
        }
    }

    /**
     * Saves and kicks sync before showing. The summary text file is shown when it can be read;
     * otherwise the full report JSON is shown. The refresher is posted on main and removed when
     * the dialog is dismissed, so it stops with the dialog.
     */
    private fun showResult(target: SelectionReport) {
        try {
            target.checkpoint()
        } catch (error: Exception) {
            // The result is still shown when saving fails.
        }
        reportSync.kick()
        // The sync revision at open time is passed to the refresher.
        val shownRevision = target.data().optLong("syncRevision")
        val uploadStatus = TextView(activity).apply { setPadding(20, 12, 20, 12); textSize = 15f }
        val view = TextView(activity).apply {
            textSize = 15f
            setPadding(20, 12, 20, 12)
            setTextIsSelectable(true)
            text = try {
                File(target.directory(), "summary.txt").readText()
            } catch (error: Exception) {
                target.data().toString(2)
            }
        }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(view)
            addView(uploadStatus)
            addView(button("修改 / 补填设备名称") { editDeviceName(target) })
        }
        val resultDialog = AlertDialog.Builder(activity)
            .setTitle("观察结果 · ${target.roundId}")
            .setView(ScrollView(activity).apply { addView(layout) })
            .setPositiveButton("导出 ZIP") { _, _ -> export(target) }
            .setNeutralButton("原图与人工评估") { _, _ -> review(target) }
            .setNegativeButton("返回", null)
            .show()
        val refresh = ResultRefresher(resultDialog, this, uploadStatus, target, shownRevision, view)
        resultDialog.setOnDismissListener { main.removeCallbacks(refresh) }
        main.post(refresh)
    }

    /**
     * The positive button's click is replaced in onShow, so invalid input or a failed save keeps
     * the prompt open instead of closing it by default.
     */
    private fun editDeviceName(target: SelectionReport) {
        val input = EditText(activity).apply {
            setSingleLine(true)
            filters = arrayOf(InputFilter.LengthFilter(120))
            setText(target.data().optJSONObject("combination")?.optString("deviceName", "").orEmpty())
        }
        val prompt = AlertDialog.Builder(activity).setTitle("设备名称（必填）")
            .setView(input).setPositiveButton("保存并自动同步", null).setNegativeButton("取消", null).create()
        prompt.setOnShowListener {
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val value = input.text.toString().trim()
                if (value.isEmpty() || value.any(Char::isISOControl)) {
                    input.error = "请填写设备名称，不含换行、制表符等控制字符"
                    return@setOnClickListener
                }
                try {
                    target.data().getJSONObject("combination").put("deviceName", value)
                    target.checkpoint(); reportSync.kick(); prompt.dismiss()
                } catch (error: Exception) {
                    input.error = "保存失败，请检查存储后重试"
                }
            }
        }
        prompt.show()
    }

    /**
     * Lists a zoom button for each photo with a saved file, then adds one spinner per review item.
     * Position 0 of each spinner means not reviewed. A value saved earlier that is no longer an
     * option is added, so it stays selected.
     */
    private fun review(target: SelectionReport) {
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 8, 20, 8)
        }
        val photos = target.data().getJSONArray("photos")
        for (index in 0 until photos.length()) {
            val photo = photos.getJSONObject(index)
            val name = photo.optString("file")
            // Entries stored by failPendingPhoto have a JSON-null file, which reads back as the
            // text checked here and gets no button.
            if (name.isNotEmpty() && name != "null") {
                layout.addView(
                    button("${photo.optString("phase")} · 样张 ${photo.optInt("index")} · 放大原图") {
                        showPhoto(File(target.directory(), name))
                    }
                )
            }
        }
        if (layout.childCount == 0) {
            layout.addView(
                TextView(activity).apply {
                    text = "本轮没有已保存样张，不能评价图像质量。"
                }
            )
        }
        val existing = target.data().optJSONObject("review") ?: JSONObject()
        val reviews = linkedMapOf<String, Spinner>()
        linkedMapOf(
            "smallText" to listOf("小字清晰度", "未评估", "清晰可读", "部分难辨", "难以辨认"),
            "blurGlare" to listOf(
                "模糊/反光",
                "未评估",
                "无明显模糊反光",
                "明显模糊",
                "明显反光",
                "模糊且反光"
            ),
            "previewSmoothness" to listOf("预览流畅度", "未评估", "流畅", "偶有卡顿", "明显卡顿"),
            "touchAndPlacement" to listOf("触控及摆放体验", "未评估", "方便", "基本可用", "不便")
        ).forEach { (field, options) ->
            layout.addView(
                TextView(activity).apply {
                    text = options.first()
                }
            )
            val current = existing.optJSONObject(field)
                ?.takeIf { !it.isNull("value") }
                ?.optString("value", "")
                .orEmpty()
            val choices = options.drop(1).toMutableList()
            if (current.isNotEmpty() && current !in choices) choices += current
            val spinner = Spinner(activity).apply {
                adapter = choices(*choices.toTypedArray())
                setSelection(choices.indexOf(current).coerceAtLeast(0))
            }
            reviews[field] = spinner
            layout.addView(spinner)
        }
        AlertDialog.Builder(activity)
            .setTitle("看原图后点选（可留未评估）")
            .setView(ScrollView(activity).apply { addView(layout) })
            .setPositiveButton("保存并自动同步") { _, _ ->
                val review = JSONObject()
                // Choosing the first option records the item as skipped with a null value; any
                // other choice is recorded as a human observation, capped at 1000 characters.
                reviews.forEach { (key, spinner) ->
                    val value = if (spinner.selectedItemPosition == 0) ""
                        else spinner.selectedItem.toString().take(1_000)
                    review.put(
                        key,
                        JSONObject()
                            .put(
                                "status",
                                if (value.isEmpty()) "skipped" else "measured"
                            )
                            .put("value", if (value.isEmpty()) JSONObject.NULL else value)
                            .put(
                                "reason",
                                if (value.isEmpty()) "not_reviewed" else "human_observation"
                            )
                    )
                }
                review.put("reviewedAt", Instant.now().toString())
                target.data().put("review", review)
                try {
                    target.checkpoint()
                    reportSync.kick()
                } catch (error: Exception) {
                    status.text = "人工评估保存失败，请检查存储后重试。"
                }
            }
            .setNegativeButton("返回", null)
            .show()
    }

    /**
     * Decodes the full-size JPEG without downscaling. The bitmap is detached from the view and
     * recycled when the viewer closes.
     */
    private fun showPhoto(file: File) {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        if (bitmap == null) {
            Toast.makeText(activity, "原图无法解码", Toast.LENGTH_SHORT).show()
            return
        }
        val viewer = Dialog(activity).apply {
            setTitle("原始 JPEG · 双指放大/拖动 · ${bitmap.width}×${bitmap.height}")
        }
        val image = ZoomImage(activity).apply {
            setImageBitmap(bitmap)
        }
        viewer.setContentView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(button("返回（原图随本轮 ZIP 导出）") { viewer.dismiss() })
            }
        )
        viewer.show()
        viewer.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        viewer.setOnDismissListener {
            image.setImageDrawable(null)
            bitmap.recycle()
        }
    }

    /**
     * Opens the system create-document picker for a ZIP file. The chosen round is kept in
     * exportReport until onExportResult; if no picker exists, it is cleared right away.
     */
    private fun export(target: SelectionReport) {
        exportReport = target
        try {
            activity.startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, "Sampleco-device-test-${target.roundId}.zip"),
                REQUEST_EXPORT
            )
        } catch (error: Exception) {
            exportReport = null
            status.text = "本机未提供文件保存器。报告仍保存在 App，可稍后重试导出。"
        }
    }

    /**
     * Handles only an export started by export(). The report is saved and then reloaded from
     * storage, so the ZIP holds the saved snapshot and not objects the running round may still
     * change. The file is then written on the executor.
     */
    fun onExportResult(resultCode: Int, uri: Uri?) {
        val target = exportReport ?: return
        exportReport = null
        if (resultCode != Activity.RESULT_OK || uri == null) {
            status.text = "已取消导出，本地报告与样张保留。"
            return
        }
        try {
            target.checkpoint()
        } catch (error: Exception) {
            status.text = "报告写入失败，未导出旧摘要。"
            return
        }
        val frozen = try {
            SelectionReport.load(activity, target.roundId)
        } catch (error: Exception) {
            status.text = "无法读取本轮保存快照，未导出。"
            return
        }
        io.execute {
            try {
                activity.contentResolver.openOutputStream(uri, "w")?.use(frozen::writeZip)
                    ?: throw IllegalArgumentException("No output stream")
                main.post { status.text = "已导出 JSON＋摘要＋原始样张：${target.roundId}" }
            } catch (error: Exception) {
                main.post { status.text = "导出失败；目标文件可能不完整。本地数据保留，请重新导出。" }
            }
        }
    }

    /**
     * Asks for confirmation only while a round runs; close() then stops it and keeps the data.
     */
    private fun requestClose() {
        if (!running) {
            close()
            return
        }
        AlertDialog.Builder(activity).setMessage("停止本轮并保留已测数据？")
            .setPositiveButton("停止并关闭") { _, _ -> close() }
            .setNegativeButton("继续测试", null).show()
    }

    /**
     * While a runtime permission request is pending, backgrounding does not end the round;
     * otherwise a running round ends as interrupted.
     */
    fun background() {
        if (running && !permissionPending) finish("interrupted", "activity_backgrounded")
    }

    /**
     * Runs only once. A running round is stopped first so its data is finalized. Then the loops
     * are stopped, the camera, recognizer, speech and hold are closed, the dialog is dismissed and
     * the executor shut down, and onClose runs last.
     */
    fun close() {
        if (closed) return
        if (running) finish("stopped", "user_stopped")
        closed = true
        main.removeCallbacks(tick); main.removeCallbacks(syncTick); releaseCamera(recordSegment = false)
        asr.close(); speech.close(); clinicalHold?.close(); dialog.dismiss(); io.shutdown(); onClose()
    }

    /**
     * An ImageView drawn through its own matrix: it fits the picture on resize, scales it around
     * the pinch focus, and pans it with one finger.
     */
    private class ZoomImage(activity: Activity) : ImageView(activity) {
        private val transform = Matrix()
        private var lastX = 0f
        private var lastY = 0f
        private val pinch = ScaleGestureDetector(
            activity,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    transform.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
                    imageMatrix = transform
                    return true
                }
            }
        )

        init {
            scaleType = ScaleType.MATRIX
            setBackgroundColor(Color.DKGRAY)
        }

        /**
         * Fits the whole picture and centres it. Example: a 4000×3000 image in a 1000×1000 view
         * gets scale 0.25 and is moved down by 125 px. This also drops any zoom or pan made so
         * far.
         */
        override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
            super.onSizeChanged(width, height, oldWidth, oldHeight)
            val drawable = drawable ?: return
            val scale = min(
                width.toFloat() / drawable.intrinsicWidth,
                height.toFloat() / drawable.intrinsicHeight
            )
            transform.setScale(scale, scale)
            transform.postTranslate(
                (width - drawable.intrinsicWidth * scale) / 2f,
                (height - drawable.intrinsicHeight * scale) / 2f
            )
            imageMatrix = transform
        }

        /**
         * Pinch events always go to the scale detector first. A single-finger move pans only while
         * no pinch is in progress, and the last position is updated on every move so panning does
         * not jump after a pinch.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            pinch.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.x; lastY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!pinch.isInProgress && event.pointerCount == 1) {
                        transform.postTranslate(event.x - lastX, event.y - lastY)
                        imageMatrix = transform
                    }
                    lastX = event.x; lastY = event.y
                }
                MotionEvent.ACTION_UP -> performClick()
            }
            return true
        }

        override fun performClick(): Boolean {
            super.performClick(); return true
        }
    }

    /**
     * The host activity uses these request codes to route results to onPermissionsResult and
     * onExportResult.
     */
    companion object {
        const val REQUEST_PERMISSIONS = 4101
        const val REQUEST_EXPORT = 4102
    }
}
