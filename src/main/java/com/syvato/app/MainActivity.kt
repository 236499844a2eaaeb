/*
 * Hosts the Flutter engine and ties one LocalSpeechBridge, built on the engine's messenger, to the
 * activity's life. Permission results are passed on to it, it is cancelled on stop, and it is
 * disposed before the engine is cleaned up.
 */
package com.syvato.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var bridge: LocalSpeechBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        bridge = LocalSpeechBridge(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        bridge?.onPermissionResult(requestCode, grantResults)
    }

    // Not onPause: the permission dialog itself pauses the activity.
    override fun onStop() {
        bridge?.cancel()
        super.onStop()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        bridge?.dispose()
        // Cleared so permission results or stops that arrive later reach no disposed bridge.
        bridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
