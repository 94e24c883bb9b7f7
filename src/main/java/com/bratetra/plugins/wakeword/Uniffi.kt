package com.bratetra.plugins.wakeword

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.ByReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// The UniFFI runtime types that the wakeword bindings use.

/** Stands for a missing native pointer. */
object NoPointer

/** The listener that the native detector posts its JSON messages to. */
interface Listener {
    fun post(msg: String)

    companion object
}

interface DetectorInterface {
    fun recordSpeaker(speakerModel: String, listener: Listener)

    fun start(model: String?, listener: Listener)

    fun stop()

    companion object
}

/** A byte buffer owned by the native side. */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Int = 0
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    internal fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len.toLong())?.also { it.order(ByteOrder.BIG_ENDIAN) }

    companion object {
        internal fun alloc(size: Int): ByValue = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_wakeword_rustbuffer_alloc(size, status)
        }.also { if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)") }

        internal fun free(buf: ByValue) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_wakeword_rustbuffer_free(buf, status)
        }
    }
}

/** Bytes lent to the native side. */
@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}

/** Where a callback writes the RustBuffer that it hands back to the native side. */
class RustBufferByReference : ByReference(16) {
    fun setValue(value: RustBuffer.ByValue) {
        pointer.setInt(0, value.capacity)
        pointer.setInt(4, value.len)
        pointer.setPointer(8, value.data)
    }
}

/** What a native call reports: 0 success, 1 a declared error in error_buf, 2 a panic. */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess() = code == CALL_SUCCESS

    fun isError() = code == CALL_ERROR

    fun isPanic() = code == CALL_PANIC

    companion object {
        const val CALL_SUCCESS: Byte = 0
        const val CALL_ERROR: Byte = 1
        const val CALL_PANIC: Byte = 2
    }
}

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

class InternalException(message: String) : Exception(message)

interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

/** The cleaner for Android below API 33, from JNA. */
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

/** The native side calls a listener's methods through this. */
internal interface ForeignCallback : Callback {
    fun invoke(handle: Long, method: Int, argsData: Pointer, argsLen: Int, outBuf: RustBufferByReference): Int
}

internal interface UniFffiRustFutureContinuationCallbackType : Callback {
    fun callback(continuationHandle: USize, pollResult: Byte)
}

/**
 * An object behind a native pointer. Each call holds the object alive; the native object is freed
 * once it is destroyed and no call is running.
 */
abstract class FFIObject : Disposable, AutoCloseable {
    constructor(pointer: Pointer) {
        this.pointer = pointer
    }

    constructor(noPointer: NoPointer) {
        this.pointer = null
    }

    protected val pointer: Pointer?

    protected abstract val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) {
            cleanable.clean()
        }
    }

    override fun close() = destroy()

    internal fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        do {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
        } while (!callCounter.compareAndSet(count, count + 1))
        try {
            return block(uniffiClonePointer())
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    abstract fun uniffiClonePointer(): Pointer
}

internal object FfiConverterString {
    fun lift(value: RustBuffer.ByValue): String {
        try {
            val bytes = value.asByteBuffer() ?: return ""
            return ByteArray(bytes.remaining()).also { bytes.get(it) }.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    fun read(buf: ByteBuffer): String = ByteArray(buf.getInt()).also { buf.get(it) }.toString(Charsets.UTF_8)

    fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return RustBuffer.alloc(bytes.size).also { it.asByteBuffer()?.put(bytes) }
    }
}

internal object FfiConverterOptionalString {
    fun lower(value: String?): RustBuffer.ByValue {
        val bytes = value?.toByteArray(Charsets.UTF_8) ?: return RustBuffer.alloc(1).also { it.asByteBuffer()!!.put(0) }
        return RustBuffer.alloc(5 + bytes.size).also { it.asByteBuffer()!!.put(1).putInt(bytes.size).put(bytes) }
    }
}

internal object FfiConverterTypeListener {
    internal val handleMap = UniFfiHandleMap<Listener>()

    /** The listener's handle, passed where the native side takes a pointer. */
    fun lower(value: Listener): Pointer = Pointer(handleMap.insert(value).toLong())
}

internal object FfiConverterTypeWakewordError {
    fun lift(error_buf: RustBuffer.ByValue): WakewordException {
        try {
            val buf = error_buf.asByteBuffer()!!
            return when (buf.getInt()) {
                1 -> WakewordException.Running(FfiConverterString.read(buf))
                2 -> WakewordException.LoadModel(FfiConverterString.read(buf))
                3 -> WakewordException.DeviceUnavailable(FfiConverterString.read(buf))
                else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
            }
        } finally {
            RustBuffer.free(error_buf)
        }
    }
}
