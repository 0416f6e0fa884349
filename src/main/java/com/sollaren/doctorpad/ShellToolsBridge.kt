/*
 * Injects the shell-tools script into a WebView and, once it has run, hands the page one end of a
 * message channel tagged with a protocol name, keeping the other end to listen for a show request.
 * A generation counter shared by attach and revoke invalidates callbacks from earlier attaches,
 * and each callback also rechecks owner and origin. revoke disconnects the port, clears the owner
 * and hides the tools, so a later attach starts clean.
 */
package com.sollaren.doctorpad

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import com.sollaren.doctorpad.usb.BridgeOrigin

/**
 * Publishes the shell-tools capability only to pages of the expected origin,
 * through a message channel handed to the page after the script is injected.
 */
class ShellToolsBridge(context: Context, private val expectedOrigin: String,
                       private val setVisible: (Boolean) -> Unit) {
  private val script = context.assets.open("shell-tools.js")
    .bufferedReader().use { it.readText() }
  private val main = Handler(Looper.getMainLooper())
  private var port: WebMessagePort? = null
  private var generation = 0L
  private var owner: WebView? = null

  init {
    // Construction fails unless BridgeOrigin accepts the expected origin against itself.
    require(BridgeOrigin.allows(expectedOrigin, expectedOrigin))
  }

  /** Attaches only when [url] is allowed and is the page currently loaded in [view]. */
  fun attach(view: WebView, url: String) {
    if (!BridgeOrigin.allows(url, expectedOrigin)) return
    if (url != view.url) return
    if (owner === view) return
    revoke()
    owner = view
    // Read after revoke has incremented generation, so only this attach's callbacks match the
    // token.
    val token = generation
    view.evaluateJavascript(script) {
      if (!isCurrent(view, token)) return@evaluateJavascript
      val ports = view.createWebMessageChannel()
      port = ports[0]
      ports[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
        override fun onMessage(received: WebMessagePort, message: WebMessage) {
          if (!isCurrent(view, token) || received !== port) return
          // Messages carrying ports are rejected and their ports closed.
          if (message.ports?.isNotEmpty() == true) {
            message.ports!!.forEach { it.close() }
            return
          }
          if (message.data == STATE_SHOW) setVisible(true)
        }
      }, main)
      try {
        // Port 1 goes to the page, and the target origin limits delivery to expectedOrigin.
        view.postWebMessage(WebMessage(PROTOCOL, arrayOf(ports[1])),
                            Uri.parse(expectedOrigin))
      } catch (_: RuntimeException) {
        // The page never got its port, so close it and tear down the half-built channel.
        ports[1].close()
        revoke()
      }
    }
  }

  fun revoke() {
    generation++
    port?.let { current ->
      try {
        current.postMessage(WebMessage(STATE_DISCONNECT))
      } catch (_: RuntimeException) {
      }
      current.close()
    }
    port = null
    owner = null
    setVisible(false)
  }

  private fun isCurrent(view: WebView, token: Long): Boolean =
    owner === view && generation == token && BridgeOrigin.allows(view.url, expectedOrigin)

  private companion object {
    const val PROTOCOL = "sollaren.shell-tools.v1"
    const val STATE_SHOW = "show"
    const val STATE_DISCONNECT = "disconnect"
  }
}
