// Stands in for WorkManager's Room database (androidx.work is not served): the parts its close callback uses.
package androidx.work.impl

import unnamed.ConnectionManager
import unnamed.CoroutineScopeHolder

class WorkDatabase(@JvmField var a: CoroutineScopeHolder?, @JvmField var d: ConnectionManager?) {
    var trackerStopped = false
        private set

    fun g() {
        trackerStopped = true
    }
}
