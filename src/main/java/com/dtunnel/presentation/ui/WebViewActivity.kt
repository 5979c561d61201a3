/*
 * Shows the page whose address comes in the URL intent extra, in a WebView obtained from a
 * WebPageHost with JavaScript on. Before the activity is torn down, that view is passed to
 * SwitchTask kind 19 along with the host.
 */
package com.dtunnel.presentation.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import unnamed.SwitchTask
import unnamed.WebPageHost

class WebViewActivity : Activity() {
    val page = WebPageHost()
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = page.webViews.obtain(this)
        webView.settings.javaScriptEnabled = true
        // With a plain WebViewClient set, links load inside this view rather than being handed to
        // another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // The !! throws a NullPointerException when the intent has no URL extra, so every caller
        // must set it.
        webView.loadUrl(intent.getStringExtra("URL")!!)
    }

    override fun onDestroy() {
        // Runs before super.onDestroy(), while the view and host are still in place.
        SwitchTask(19, page).invoke(webView)
        super.onDestroy()
    }
}
