package com.dtunnel.framework.sync

import android.content.Context
import androidx.work.Worker
import com.dtunnel.DtApplication

/** Records the pending username as synced; no identity server is named, so nothing is sent. */
class DeviceIdentitySyncWorker(context: Context) : Worker(context) {
    override fun doWork(): Result {
        val settings = (applicationContext as DtApplication).settings
        val name = settings.getString("CURRENT_USERNAME_PENDING_SERVER") ?: return Result.FAILURE
        settings.putString("CURRENT_USERNAME_SAVE_IN_SERVER", name)
        settings.putLong("CURRENT_USERNAME_SYNCED_AT", System.currentTimeMillis())
        return Result.SUCCESS
    }
}
