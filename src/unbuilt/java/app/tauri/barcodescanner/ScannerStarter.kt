/*
 * Starts the barcode scanner by adding full-size preview and overlay views to the web view's
 * parent and, if asked, making the web view transparent and placing it on top. It then takes the
 * shared camera initialisation future and maps it to a provider. When that provider future
 * completes, ProviderReadyTask runs on the activity's main executor with the plugin and the
 * options string.
 */
package app.tauri.barcodescanner

import adapters.AsyncTransform

import callbacks.InitCallback
import callbacks.ProviderReadyTask

import camera.CameraAccess
import camera.InstanceSupplier

import cameracore.CameraRuntime

import executors.DirectExecutors
import executors.MainExecutors

import functions.AsyncStep

import futures.CallbackDispatch
import futures.ChainedFuture
import futures.FutureUtils

import lambdas.InitStep
import lambdas.ResultMapper

import preview.CameraPreviewView

import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

class ScannerStarter(
    private val plugin: BarcodeScannerPlugin,
    private val transparentWebView: Boolean,
    private val options: String
) : Runnable {
    override fun run() {
        // LayoutParams(-1, -1) is MATCH_PARENT in both directions, so each view fills the parent.
        plugin.scannerView = CameraPreviewView(plugin.activity).apply { layoutParams = FrameLayout.LayoutParams(-1, -1) }
        plugin.overlayView = GraphicOverlay(plugin.activity).apply { layoutParams = FrameLayout.LayoutParams(-1, -1) }

        val parent = plugin.webView.parent as ViewGroup
        parent.addView(plugin.scannerView)
        parent.addView(plugin.overlayView)

        plugin.webViewTransparent = transparentWebView
        if (transparentWebView) {
            // Brought to the front so the transparent web view draws above the preview and overlay
            // views that were just added.
            plugin.webView.bringToFront()
            plugin.originalBackground = plugin.webView.background
            plugin.webView.setBackgroundColor(Color.TRANSPARENT)
        }

        val activity = plugin.activity
        val registry = CameraAccess.instance.registry
        // Reuse a pending initialisation, or start one after any pending shutdown
        val initFuture = synchronized(registry.lock) {
            var future = registry.initFuture
            if (future == null) {
                val runtime = CameraRuntime(activity, null)
                val shutdownChain = ChainedFuture.from(registry.shutdownFuture)
                val initStep = InitStep(1, runtime)
                val asyncStep = AsyncStep(5, initStep)
                val chain = FutureUtils.transformAsync(shutdownChain, asyncStep, DirectExecutors.get())
                // The chain is stored while the lock is held, so later callers reuse it instead of
                // starting a second initialisation.
                registry.initFuture = chain
                val callback = InitCallback(registry, runtime, activity, 15)
                chain.addListener(CallbackDispatch(0, chain, callback), DirectExecutors.get())
                future = FutureUtils.nonCancellable(chain)
            }
            future
        }

        val mapper = ResultMapper(InstanceSupplier())
        val executor = DirectExecutors.get()
        val providerFuture = FutureUtils.transformAsync(initFuture, AsyncTransform(10, mapper), executor)
        // ProviderReadyTask is dispatched on MainExecutors.of(activity), not on the direct
        // executor used for the chain steps.
        providerFuture.addListener(
            ProviderReadyTask(providerFuture, plugin, options, 9),
            MainExecutors.of(plugin.activity)
        )
    }
}
