/*
 * Packs one deferred call into a Runnable. kind selects one of nine branches, and target, number
 * and payload are cast to that branch's types, so a mismatched combination fails with
 * ClassCastException only when run executes. The branches deliver or park activity results and
 * wrap an intent-sender failure as a result. They also evaluate a script on a RustWebView, bind
 * barcode-scanner camera use cases, and forward indexed values, events and camera2 callbacks.
 * number is the request code, script id, lens facing, index, sequence id or error code, depending
 * on the branch.
 */
package app.tasks

import camerainternal.AnalysisSettings
import camerainternal.IndexedListener
import camerainternal.LensFacingFilter
import camerainternal.ListenerEvent
import camerainternal.OptionsSnapshot
import camerainternal.OutputConfig
import camerainternal.PreviewSettings

import ai.branefen.bellevo.RustWebView
import ai.branefen.bellevo.ScriptResultCallback

import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.util.Log
import android.util.Size

import androidx.lifecycle.LifecycleOwner

import app.tauri.barcodescanner.BarcodeScannerPlugin

import builders.UseCaseBuilder
import callbacks.AnalyzerCallback
import cameraprovider.CameraProvider
import camerawrappers.CaptureCallbackWrapper
import camerawrappers.StateCallbackWrapper
import contracts.ImmediateResult
import listeners.ListenerValue
import resultcallbacks.CallbackEntry
import results.ResultRegistry

import support.Checks
import support.ContextExecutors

import java.util.LinkedHashSet
import java.util.concurrent.Executor

import usecases.ImageAnalysisUseCase
import usecases.LensSelector
import usecases.PreviewUseCase

class DispatchTask private constructor(
    @JvmField val kind: Int,
    @JvmField val number: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
) : Runnable {

    /**
     * Always builds kind 4, with number as the lens facing.
     */
    constructor(number: Int, plugin: BarcodeScannerPlugin, cameraProvider: CameraProvider) :
        this(4, number, plugin, cameraProvider)

    /**
     * This constructor and the next differ only in argument order; both take kind explicitly.
     */
    constructor(target: Any?, number: Int, payload: Any?, kind: Int) :
        this(kind, number, target, payload)

    constructor(target: Any?, payload: Any?, number: Int, kind: Int) :
        this(kind, number, target, payload)

    override fun run() {
        when (kind) {
            0 -> ((target as PendingDispatch).target as IndexedConsumer).accept(number, payload)

            1 -> {
                // Deliver the result, or keep it pending until a callback is registered.
                val registry = target as ResultRegistry
                val value = (payload as ImmediateResult).value
                // An unmapped request code finds no key, and the result is discarded.
                val key = registry.requestCodeToKey[number] as String?
                if (key != null) {
                    val entry = registry.keyToCallback[key] as CallbackEntry?
                    val callback = entry?.callback
                    // With no callback registered yet, any raw pending entry is replaced by the
                    // parsed value so it can be handed over later.
                    if (callback == null) {
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults[key] = value
                    } else {
                        // Delivery needs the key to still be in launchedKeys. Removing it makes a
                        // second result for the same launch be ignored.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onResult(value)
                        }
                    }
                }
            }

            2 -> {
                val registry = target as ResultRegistry
                val exception = payload as IntentSender.SendIntentException
                // Result code 0 is Activity.RESULT_CANCELED. The exception travels in an extra
                // under the intent-sender request action, where the result contract can read it.
                registry.dispatchResult(
                    number,
                    0,
                    Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception),
                )
            }

            3 -> {
                val view = target as RustWebView
                val script = payload as String
                // number identifies the script so that ScriptResultCallback can match its result.
                view.evaluateJavascript(script, ScriptResultCallback(view, number))
            }

            4 -> {
                // Binds a preview and a 1280x720 image analysis to the plugin's activity.
                val plugin = target as BarcodeScannerPlugin
                val cameraProvider = payload as CameraProvider
                val e = UseCaseBuilder(6)
                val previewConfig = PreviewSettings(OptionsSnapshot.from(e.options))
                OutputConfig.validate(previewConfig)
                val preview = PreviewUseCase(previewConfig)
                preview.surfaceExecutor = PreviewUseCase.defaultExecutor
                val filters = LinkedHashSet<LensFacingFilter>()
                // Throws before any filter is built when number is -1.
                Checks.checkArgument(
                    "The specified lens facing is invalid.",
                    number != -1,
                )
                filters.add(LensFacingFilter(number))
                val selector = LensSelector(filters)
                // If the plugin has no preview view, a null surface provider is set.
                preview.setSurfaceProvider(plugin.previewView?.surfaceProvider)
                val e1 = UseCaseBuilder(4)
                e1.options.insert(
                    AnalysisSettings.BACKPRESSURE_OPTION,
                    0
                )
                e1.options.insert(
                    OutputConfig.TARGET_RESOLUTION,
                    Size(1280, 720)
                )
                val analysisConfig = AnalysisSettings(OptionsSnapshot.from(e1.options))
                OutputConfig.validate(analysisConfig)
                val analysis = ImageAnalysisUseCase(analysisConfig)
                val executor: Executor = ContextExecutors.mainExecutor(plugin.activity)
                // Locks are taken in the order analysisLock, then analyzerLock. notifyActive runs
                // only when no analyzer was subscribed before, so only the first subscription
                // activates analysis.
                synchronized(analysis.analysisLock) {
                    val wrapper = analysis.analyzerWrapper
                    if (wrapper != null) {
                        val callback = AnalyzerCallback(14, plugin)
                        synchronized(wrapper.analyzerLock) {
                            wrapper.analyzer = callback
                            wrapper.executor = executor
                        }
                    }
                    if (analysis.subscribedAnalyzer == null) {
                        analysis.notifyActive()
                    }
                    analysis.analyzerExecutor = executor
                    analysis.subscribedAnalyzer = plugin
                }
                try {
                    // A binding failure is only logged. run returns normally, and the use cases
                    // stay unbound.
                    cameraProvider.bindToLifecycle(
                        plugin.activity as LifecycleOwner,
                        selector,
                        preview,
                        analysis,
                    )
                } catch (e: Exception) {
                    Log.e("DispatchTask", "Binding the camera use cases failed", e)
                }
            }

            // This branch and the next forward number unchanged as the listener index.
            5 -> (target as IndexedListener).onValue(number, payload as ListenerValue)

            6 -> (target as IndexedListener).onEvent(number, payload as ListenerEvent)

            // number is passed as the aborted sequence id. In the fallback branch below, number
            // becomes the CameraDevice error code.
            7 -> ((target as CaptureCallbackWrapper).callback as CameraCaptureSession.CaptureCallback)
                .onCaptureSequenceAborted(payload as CameraCaptureSession, number)

            else -> ((target as StateCallbackWrapper).callback as CameraDevice.StateCallback)
                .onError(payload as CameraDevice, number)
        }
    }
}
