// Stands in for the native tunnel cores the services drive (absent here): it records what they hand it.
package unnamed

import java.util.concurrent.CopyOnWriteArrayList

enum class TunnelCore {
    Xray, Proto, HotSpot;

    val events = CopyOnWriteArrayList<String>()

    fun start() = events.add("started")
    fun stop() = events.add("stopped")
    fun send(message: String) = events.add(message)
}
