// Stands in for WorkManager's Room database (androidx.work is not served): the parts its close callback uses.
package androidx.work.impl

import unnamed.ConnectionManager
import unnamed.CoroutineScopeHolder

class WorkDatabase(@JvmField var coroutineScope: CoroutineScopeHolder?, @JvmField var connectionManager: ConnectionManager?) {
    var trackerStopped = false
        private set

    fun stopTracker() {
        trackerStopped = true
    }
}
