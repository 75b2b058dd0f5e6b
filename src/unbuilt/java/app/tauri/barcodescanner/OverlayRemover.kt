/*
 * When a scanner handle exists, this stops its registry, removes the scanner and overlay views
 * from the web view's parent and nulls both fields; otherwise it does nothing.
 */
package app.tauri.barcodescanner

import android.view.ViewGroup

class OverlayRemover(private val plugin: BarcodeScannerPlugin) : Runnable {
    override fun run() {
        val provider = plugin.scannerHandle
        if (provider != null) {
            provider.registry.stop()
            val parent = plugin.webView.parent as ViewGroup
            parent.removeView(plugin.scannerView)
            parent.removeView(plugin.overlayView)
            plugin.scannerView = null
            plugin.overlayView = null
        }
    }
}
