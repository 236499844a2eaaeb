/*
 * Connects a Flutter method channel to Android's on-device speech recognizer, running at most one
 * dictation session at a time, keyed by a caller-chosen positive id. A "start" call checks
 * availability, asks for microphone permission if needed, and then begin creates the recognizer,
 * starts listening and completes the pending start result. Partial and final text, and any error,
 * go back to Dart as "recognition" calls that carry the session id. Every way a session ends goes
 * through fail or a final emit, and both call cleanup, which clears activeId so any late
 * recognizer callback is ignored. The host activity must forward permission results to
 * onPermissionResult.
 */
package com.syvato.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class LocalSpeechBridge(
    private val activity: Activity,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "com.syvato.app/local_speech")
    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    /**
     * Id of the live session, or null when idle; every callback compares against it before acting.
     */
    private var activeId: Long? = null
    /**
     * The "start" call's result, held until listening begins or the session fails, so it is
     * answered exactly once.
     */
    private var pending: MethodChannel.Result? = null
    private var timeout: Runnable? = null
    /**
     * Once set, it is never cleared, so available() stays false for the rest of this bridge's
     * life.
     */
    private var cleanupBlocked = false
    private var locale = "it-IT"

    init {
        channel.setMethodCallHandler { call, result ->
            val id = call.argument<Number>("id")?.toLong()
            when (call.method) {
                "available" -> result.success(available())
                "start" -> {
                    // Ids of zero or below are rejected, as is any second start while a session or
                    // a permission request is in flight.
                    if (id == null || id <= 0L || activeId != null || permissionPending) {
                        result.error("busy_or_invalid", "Sessione non disponibile.", null)
                        return@setMethodCallHandler
                    }
                    if (!available()) {
                        result.error("unavailable", "Dettatura locale non disponibile.", null)
                        return@setMethodCallHandler
                    }
                    activeId = id
                    pending = result
                    // Saved here because begin may run later, from onPermissionResult, after this
                    // call's arguments are gone.
                    locale = call.argument<String>("locale") ?: "it-IT"
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED) {
                        // The start result stays pending until the permission answer reaches
                        // onPermissionResult.
                        permissionPending = true
                        try {
                            activity.requestPermissions(
                                arrayOf(Manifest.permission.RECORD_AUDIO),
                                PERMISSION_REQUEST_CODE
                            )
                        } catch (e: Exception) {
                            permissionPending = false
                            fail(id, "permission_failed")
                        }
                    } else {
                        begin(id)
                    }
                }
                "stop" -> {
                    // stopListening only ends audio capture; the final text still arrives through
                    // onResults, or an error through onError.
                    if (id == activeId && id != null) {
                        try {
                            recognizer?.stopListening()
                        } catch (e: Exception) {
                            fail(id, "stop_failed")
                        }
                    }
                    result.success(null)
                }
                "cancel" -> {
                    // A null id with no active session also matches, but cancel() then does
                    // nothing.
                    if (id == activeId) cancel()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Requires API 31 (S) or later, which is needed for on-device recognition.
     */
    private fun available(): Boolean =
        !cleanupBlocked &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)

    /**
     * Checked again because the session may have been cancelled while the permission dialog was
     * showing.
     */
    private fun begin(id: Long) {
        if (activeId != id) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !available()) {
            fail(id, "unavailable")
            return
        }
        try {
            val next = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
            recognizer = next
            next.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onError(error: Int) {
                    // The recognizer's numeric error code becomes part of the reason, for example
                    // error 7 gives "recognition_7".
                    fail(id, "recognition_$error")
                }
                override fun onResults(results: Bundle?) {
                    emit(id, results, true)
                }
                override fun onPartialResults(partialResults: Bundle?) {
                    emit(id, partialResults, false)
                }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            next.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            })
            // The session may have ended while listening was being started.
            if (activeId != id) return
            // Start is reported as successful only once listening has begun; after this, failures
            // reach Dart only through the channel.
            pending?.success(null)
            pending = null
            // A session still active after 60 seconds is ended with "timeout", even while it is
            // producing partial results.
            timeout = Runnable { fail(id, "timeout") }
            handler.postDelayed(timeout!!, 60_000)
        } catch (e: Exception) {
            fail(id, "start_failed")
        }
    }

    /** Releases the recognizer; returns false and blocks further use if releasing failed. */
    private fun cleanup(): Boolean {
        activeId = null
        timeout?.let(handler::removeCallbacks)
        timeout = null
        val old = recognizer
        recognizer = null
        val cancelled = runCatching { old?.cancel() }.isSuccess
        val destroyed = runCatching { old?.destroy() }.isSuccess
        // A failed cancel or destroy leaves the recognizer's state unknown, so further sessions
        // are refused.
        if (!cancelled || !destroyed) cleanupBlocked = true
        return cancelled && destroyed
    }

    private fun emit(id: Long, bundle: Bundle?, final: Boolean) {
        if (activeId != id) return
        // Only the top hypothesis is read, matching EXTRA_MAX_RESULTS of 1, and a missing bundle
        // or list gives empty text.
        val text = bundle?.getStringArrayList(
            SpeechRecognizer.RESULTS_RECOGNITION
        )?.firstOrNull().orEmpty()
        // A 4,001-character result ends the session with "text_limit" instead of being sent.
        if (text.length > 4_000) {
            fail(id, "text_limit")
            return
        }
        // A final result ends the session: cleanup runs first, and if it fails, Dart gets
        // "cleanup_failed" instead of the text.
        if (final && !cleanup()) {
            channel.invokeMethod("recognition", mapOf("id" to id, "error" to "cleanup_failed"))
            return
        }
        channel.invokeMethod("recognition", mapOf("id" to id, "text" to text, "final" to final))
    }

    private fun fail(id: Long, reason: String) {
        if (activeId != id) return
        val result = pending
        pending = null
        // Cleanup runs before reporting, so Dart sees "cleanup_failed" in place of the reason when
        // releasing failed.
        val publicError = if (cleanup()) reason else "cleanup_failed"
        // Non-null only if failure happens before begin has completed the start call.
        result?.error(publicError, "Dettatura locale interrotta.", null)
        channel.invokeMethod("recognition", mapOf("id" to id, "error" to publicError))
    }

    fun cancel() {
        activeId?.let { fail(it, "cancelled") }
    }

    /**
     * Detaching the handler afterwards means later calls from Dart get no answer from this bridge.
     */
    fun dispose() {
        cancel()
        channel.setMethodCallHandler(null)
    }

    private var permissionPending = false

    /**
     * A grant with no active session does nothing, because the id is taken from activeId.
     */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != PERMISSION_REQUEST_CODE) return
        permissionPending = false
        val id = activeId ?: return
        // An empty grantResults array, which Android can deliver when the request is interrupted,
        // counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) begin(id)
        else fail(id, "permission_denied")
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 6173
    }
}
