// Stands in for WorkManager's Worker base (not served here); WorkScheduler runs doWork once in the background.
package androidx.work

import android.content.Context

abstract class Worker(context: Context) {
    val applicationContext: Context = context.applicationContext

    abstract fun doWork(): Result

    enum class Result { SUCCESS, FAILURE }
}
