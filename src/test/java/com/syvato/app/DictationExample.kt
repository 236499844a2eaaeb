/*
 * Runs one dictation under Robolectric so its output can be read. It plays the Dart side, printing
 * each event and reply on the channel, and answers the activity's microphone request with a grant.
 * It then plays the speaker, feeding the recognizer ever longer partial results, then a stop, then
 * the whole sentence as the final result.
 */
package com.syvato.app

import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.speech.SpeechRecognizer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The README's start, kept out of the test run by its name: plays the Dart side and the speaker. */
@RunWith(RobolectricTestRunner::class)
class DictationExample {
    @Test
    fun dictate() {
        // The spoken words and the locale come from system properties when set, else "ciao come
        // stai" and it-IT.
        val words = System.getProperty("say", "ciao come stai").split(" ")
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val channel = "com.syvato.app/local_speech"
        messenger.listen(channel) { println("event ${it.method} ${it.arguments}") }
        val call = { method: String, arguments: Map<String, Any>? ->
            messenger.send(channel, method, arguments) { println("reply to $method: $it") }
        }
        call("available", null)
        call("start", mapOf("id" to 1, "locale" to System.getProperty("locale", "it-IT")))
        // Nothing granted RECORD_AUDIO before start, so the activity asked for it; granting it in
        // the shadow and then reporting the result lets the pending start go on.
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PERMISSION_GRANTED))
        shadowOf(getMainLooper()).idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun heard(count: Int) = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                arrayListOf(words.take(count).joinToString(" ")))
        }
        // For "ciao come stai" the partial results are "ciao", "ciao come", then the whole
        // sentence.
        for (count in 1..words.size) recognizer.triggerOnPartialResults(heard(count))
        call("stop", mapOf("id" to 1))
        recognizer.triggerOnResults(heard(words.size))
    }
}
