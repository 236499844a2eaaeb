/*
 * Checks the speech bridge only through the messages Dart would exchange on its channel, with
 * Robolectric's ShadowSpeechRecognizer firing the recognizer callbacks. Each test starts
 * MainActivity with on-device recognition available and the microphone granted. It collects every
 * event the bridge pushes in events and reads each reply from the list call returns. Sessions are
 * named by the id sent with start, and each test checks what the bridge answers or emits for them.
 */
package com.syvato.app

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.*
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import io.flutter.plugin.common.PlatformError
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.concurrent.TimeUnit.SECONDS

/** Talks to MainActivity only as the Dart side does, over the channel. */
@RunWith(RobolectricTestRunner::class)
class LocalSpeechBridgeTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val events = mutableListOf<Any?>()
    /**
     * The reply start gets when another session is running or the id is missing, zero or negative,
     * as the tests below show.
     */
    private val busy = listOf(PlatformError("busy_or_invalid", "Sessione non disponibile."))

    @Before
    fun launch() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // Granted before setup so start reaches the recognizer without a prompt; permission()
        // takes this back.
        shadowOf(controller.get().application).grantPermissions(RECORD_AUDIO)
        controller.setup()
        // The event's method name is dropped; tests compare only the argument maps.
        messenger().listen(CHANNEL) { events += it.arguments }
    }

    private fun messenger() = controller.get().flutterEngine!!.dartExecutor.binaryMessenger

    /** The replies to one call: none while it is pending. */
    private fun call(method: String, arguments: Map<String, Any?>? = null): List<Any?> {
        val replies = mutableListOf<Any?>()
        // The list is returned at once, so a reply sent later, such as the one after a permission
        // result, still lands in it.
        messenger().send(CHANNEL, method, arguments) { replies += it }
        return replies
    }

    private fun start(id: Any?) = call("start", mapOf("id" to id, "locale" to "en-US"))

    private fun recognizer(): ShadowSpeechRecognizer {
        // Queued main-looper work runs first, so a recognizer created there is the latest one.
        shadowOf(getMainLooper()).idle()
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    private fun heard(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /**
     * Events carry ids as Long, so ended(3, "timeout") builds {id=3L, error=timeout} to match
     * them.
     */
    private fun ended(id: Long, error: String) = mapOf("id" to id, "error" to error)

    @Test
    fun available() {
        assertEquals(listOf(true), call("available"))
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        assertEquals(listOf(false), call("available"))
        assertEquals(listOf(PlatformError("unavailable", "Dettatura locale non disponibile.")), start(1))
    }

    @Test
    fun dictationWithTheMicrophoneGranted() {
        // start answers null once the session runs; a second start while it runs is refused.
        assertEquals(listOf(null), start(1))
        assertEquals(busy, start(2))
        val recognizer = recognizer()
        val intent = recognizer.lastRecognizerIntent
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
        recognizer.triggerOnPartialResults(heard("hello"))
        recognizer.triggerOnResults(heard("hello world"))
        // Partial text comes with final false and the result with final true, both under the
        // session's id widened to Long.
        assertEquals(listOf(
            mapOf("id" to 1L, "text" to "hello", "final" to false),
            mapOf("id" to 1L, "text" to "hello world", "final" to true)), events)
        // The final result ends the session and destroys the recognizer, so a new start is
        // accepted again.
        assertTrue(recognizer.isDestroyed)
        assertEquals(listOf(null), start(2))
    }

    @Test
    fun permission() {
        val activity = controller.get()
        shadowOf(activity.application).denyPermissions(RECORD_AUDIO)
        val granted = start(1)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), asked.requestedPermissions.toList())
        // While the prompt is open start has no reply yet, yet the session already counts as busy.
        assertEquals(listOf<Any?>(), granted)
        assertEquals(busy, start(2))
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED))
        // The grant completes the pending start, filling the same list.
        assertEquals(listOf(null), granted)
        // Cancelling session 1 and clearing its event keeps the denial case below apart.
        call("cancel", mapOf("id" to 1))
        events.clear()

        val denied = start(3)
        // A denial fails the pending start with permission_denied and also sends an ended event
        // for session 3.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PERMISSION_DENIED))
        assertEquals(listOf(PlatformError("permission_denied", "Dettatura locale interrotta.")), denied)
        assertEquals(listOf(ended(3, "permission_denied")), events)
    }

    @Test
    fun stop() {
        start(1)
        val recognizer = recognizer()
        assertEquals(listOf(null), call("stop", mapOf("id" to 1)))
        // stopListening hands its stop to the recognizer's thread.
        assertFalse(shadowOf(getMainLooper()).isIdle)
        // A stop with an unknown id is still answered null and leaves session 1 running.
        assertEquals(listOf(null), call("stop", mapOf("id" to 9)))
        // The result that comes after stop is still delivered as final.
        recognizer.triggerOnResults(heard("done"))
        assertEquals(listOf(mapOf("id" to 1L, "text" to "done", "final" to true)), events)
    }

    @Test
    fun cancel() {
        start(1)
        val recognizer = recognizer()
        // Unlike stop, cancel sends the ended event at once and destroys the recognizer.
        assertEquals(listOf(null), call("cancel", mapOf("id" to 1)))
        assertEquals(listOf(ended(1, "cancelled")), events)
        assertTrue(recognizer.isDestroyed)

        start(2)
        // Stopping the activity cancels the running session through MainActivity.onStop.
        controller.pause().stop()
        assertEquals(ended(2, "cancelled"), events.last())
        controller.destroy()
        // After destroy even available is answered notImplemented.
        assertEquals(listOf(PlatformError("notImplemented", null)), call("available"))
    }

    @Test
    fun errorsTheSessionChecks() {
        assertEquals(busy, call("start"))
        assertEquals(busy, start(0))
        assertEquals(busy, start(-1))
        assertEquals(listOf(PlatformError("notImplemented", null)), call("pause"))

        start(1)
        // A recognizer error ends the session as recognition_ plus its code; ERROR_NO_MATCH is 7,
        // giving recognition_7.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        start(2)
        // Advancing the clock 60 seconds with no result ends session 2 with timeout.
        shadowOf(getMainLooper()).idleFor(60, SECONDS)
        start(3)
        // 4,001 characters of partial text end session 3 with text_limit.
        recognizer().triggerOnPartialResults(heard("a".repeat(4_001)))
        assertEquals(listOf(ended(1, "recognition_7"), ended(2, "timeout"), ended(3, "text_limit")),
            events)
    }

    companion object {
        private const val CHANNEL = "com.syvato.app/local_speech"
    }
}
