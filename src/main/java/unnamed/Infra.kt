/*
 * Infrastructure pieces. DefinitionModule keys each SingleFactory by type name plus the root
 * qualifier, and the factory builds its value once, on first get, through a ValueProvider.
 * SessionGenerator makes random 32-character hex session ids. ThreadWatchdog keeps shared atomic
 * state for a guarded section: ThreadAction releases a thread's hold, FlagUpdate sets flag bits,
 * and SimpleAction clears them. The remaining small interfaces and holders wrap suppliers, futures
 * and closeables.
 */
package unnamed

import android.util.Log
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.function.IntUnaryOperator
import java.util.function.Supplier
import kotlin.reflect.KClass

/** A small dependency container: single definitions keyed by "type name::qualifier". */
class DefinitionModule {
    /**
     * One entry per key, so registering a second factory for the same primary type replaces the
     * first. Secondary types get no key.
     */
    val mappings = mutableMapOf<String, SingleFactory>()

    fun register(factory: SingleFactory) {
        // For example, a factory whose primary type is String is stored under
        // java.lang.String::_root_.
        mappings["${TypeNames.nameOf(factory.definition.primaryType)}::${RootScope.qualifier}"] = factory
    }
}

class Definition(val primaryType: KClass<*>, val provider: ValueProvider, kind: Int) {
    /**
     * Starts empty, and register does not read it.
     */
    val secondaryTypes = mutableListOf<KClass<*>>()
}

class SingleFactory(val definition: Definition) {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first gets build the value once. If
     * the provider throws, nothing is stored and the next get tries again.
     */
    private val instance by lazy { definition.provider.provide() }

    fun get() = instance
}

class ValueProvider(kind: Int, private val value: Any?) {
    /**
     * Returns the value given at construction on every call.
     */
    fun provide() = value
}

object RootScope {
    const val qualifier = "_root_"
}

object TypeNames {
    /**
     * Returns the Java binary name, so a nested class reads as Outer$Inner.
     */
    fun nameOf(type: KClass<*>): String = type.java.name
}

// Stand-ins for a sessions data store library that is not served (serializer, generator, data, corruption).
class SessionDataSerializer {
    val sessionGenerator = SessionGenerator()
}

class SessionGenerator {
    /**
     * Makes a new random UUID with the hyphens removed, 32 hex characters, e.g.
     * 123e4567e89b12d3a456426614174000. The previous details play no part.
     */
    fun generate(previous: SessionDetails?) = SessionDetails(UUID.randomUUID().toString().replace("-", ""))
}

class SessionDetails(val sessionId: String)

class SessionData(val details: SessionDetails, backgroundTime: Any?, processData: Any?)

class DataCorruptionException(message: String) : Exception(message)

class PartialSpec(val type: Any?, val primary: Any?, val secondary: Any?, val tertiary: Any?, fifth: Any?)

interface SpecOwner

fun interface SpecProvider {
    fun provide(spec: PartialSpec): Any?
}

class SpecAction(kind: Int, private val provider: SpecProvider, private val spec: PartialSpec) : () -> Any? {
    /**
     * Each invoke asks the provider again with the same spec; nothing is cached.
     */
    override fun invoke() = provider.provide(spec)
}

class PendingRequest : CompletableFuture<Any?>() {
    /**
     * complete returns true only for the first result, and later finish calls leave the value
     * unchanged.
     */
    fun finish(result: Any?) = complete(result)
}

interface RequestCallback

interface CallbackHandle

class HandleHolder(var handle: CallbackHandle?)

class ProviderSource(@JvmField val supplier: Supplier<ProviderResult>)

class ProviderResult

fun interface ConfigProvider {
    fun get(): Any?
}

fun interface ResultSource {
    fun get(): Any?
}

class ProviderHolder(@JvmField val supplier: Supplier<ProviderItem>)

class ProviderItem(@JvmField val value: Any?)

fun interface IndexedSource {
    fun itemAt(index: Int): Any?
}

/** Describes a serialized type: its name and its named elements in order. */
class TypeDescriptor(private val name: String, elements: Map<String, TypeDescriptor> = emptyMap()) {
    /**
     * Both lists follow the map's iteration order, so elementNames[i] and elementDescriptor(i)
     * describe the same element.
     */
    val elementNames = elements.keys.toList()
    private val descriptors = elements.values.toList()

    fun serialName() = name
    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to count - 1.
     */
    fun elementDescriptor(index: Int) = descriptors[index]
}

fun interface ValueSource {
    fun produce(): Any?
}

fun interface ClosableHandle {
    fun close()
}

class SafeInvoker(@JvmField val invocable: () -> Any?, @JvmField val enabled: Boolean)

class CoroutineScopeHolder(@JvmField val context: Map<ContextKeys, Any>)

enum class ContextKeys { JOB }

class JobHandle(private val work: Future<*>) {
    /**
     * Cancels the work and interrupts it if it is running; cause does not affect the result.
     */
    fun cancel(cause: Throwable?) {
        work.cancel(true)
    }
}

class ConnectionManager(@JvmField val closeable: Closeable)

object ErrorReporter {
    @JvmStatic fun report(scope: Any?, message: String) {
        // Appends the scope's string form straight after the message with no separator; a null
        // scope prints as null.
        Log.e("ErrorReporter", message + scope)
    }
}

/** Watches a thread's hold on a guarded section: one not let go within 10 s of its latch is marked stalled. */
class ThreadWatchdog {
    class State {
        /**
         * The thread that holds the section, or null when none does.
         */
        val owner = AtomicReference<Thread?>()
        /**
         * Bit flags that FlagUpdate sets and SimpleAction resets to 0.
         */
        val flags = AtomicInteger()
    }

    /**
     * Reads the shared companion state, so every instance gives the same answer.
     */
    fun isReleased() = state.owner.get() == null

    companion object {
        /**
         * Shared by all instances.
         */
        val state = State()
        /**
         * The latch for the current hold, or null when there is none.
         */
        val pendingLatch = AtomicReference<CountDownLatch?>()
        val instance = ThreadWatchdog()

        fun runFor(action: ThreadAction) = action.run()
    }
}

/** Ends [thread]'s hold, if it still has it. */
class ThreadAction(private val thread: Thread, kind: Int) {
    /**
     * Clears the owner only if it is still this thread. It returns false when another thread holds
     * it or none does, so a late release cannot undo a newer hold.
     */
    fun run() = ThreadWatchdog.state.owner.compareAndSet(thread, null)
}

/** Clears the watchdog's flags once a hold ended cleanly. */
class SimpleAction(kind: Int) : Runnable {
    /**
     * Resets every flag bit at once.
     */
    override fun run() = ThreadWatchdog.state.flags.set(0)
}

class FlagUpdate(private val flag: Int) : IntUnaryOperator {
    /**
     * Sets bits without clearing others; for example, flags 0b01 with flag 0b10 give 0b11. As an
     * IntUnaryOperator it fits AtomicInteger.updateAndGet, which applies it atomically.
     */
    override fun applyAsInt(flags: Int) = flags or flag
}

abstract class BaseCollection : AbstractCollection<Any?>() {
    /**
     * Formats as [a, b], passing each element first through SwitchTask kind 0 with this
     * collection; an empty collection gives [].
     */
    override fun toString() = joinToString(", ", "[", "]") { SwitchTask(0, this).invoke(it).toString() }
}
