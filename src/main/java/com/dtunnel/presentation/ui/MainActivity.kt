/*
 * Sets up the main screen: onCreate inflates the status card binding, then passes its root view to
 * an ActionDispatcher built with the setContentView name and signature.
 */
package com.dtunnel.presentation.ui

import android.app.Activity
import android.os.Bundle
import unnamed.ActionDispatcher
import unnamed.StatusCardBinding

class MainActivity : Activity() {
    /**
     * lateinit: set in onCreate, so reading it before onCreate has run throws.
     */
    lateinit var statusCard: StatusCardBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusCard = StatusCardBinding.inflate(layoutInflater)
        ActionDispatcher(1, this, MainActivity::class.java, "setContentView", "setContentView(Landroid/view/View;)V", 0, 14)
            .invoke(statusCard.root)
    }
}
