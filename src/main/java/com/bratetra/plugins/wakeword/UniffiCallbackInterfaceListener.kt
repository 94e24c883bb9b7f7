package com.bratetra.plugins.wakeword

import com.sun.jna.Pointer
import java.nio.ByteOrder

/**
 * Routes calls from Rust to the Kotlin Listener that a handle stands for. The method index chooses
 * the action.
 */
internal class UniffiCallbackInterfaceListener : ForeignCallback {

    // Invoke the post() method on the foreign callback interface
    //
    // Arguments:
    //   kotlinCallbackInterface: the listener the handle refers to
    //   argsData, argsLen: the serialized arguments of the call
    private fun invokePost(kotlinCallbackInterface: Listener, argsData: Pointer, argsLen: Int,
                           outBuf: RustBufferByReference): Int {
        // The buffer is a view of argsLen bytes of native memory. Arguments are read big-endian in
        // declaration order.
        val argsBuf = argsData.getByteBuffer(0, argsLen.toLong()).also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
        fun makeCall(): Int {
            kotlinCallbackInterface.post(
                FfiConverterString.read(argsBuf),
            )
            return UNIFFI_CALLBACK_SUCCESS
        }
        fun makeCallAndHandleError(): Int = makeCall()
        return makeCallAndHandleError()
    }

    // Callback return codes 
    private val UNIFFI_CALLBACK_SUCCESS = 0
    private val UNIFFI_CALLBACK_UNEXPECTED_ERROR = 2 

    override fun invoke(handle: Long, method: Int, argsData: Pointer, argsLen: Int, outBuf: RustBufferByReference): Int {
        // Looked up only when post uses it, so a stale handle ends in post's error path; destroy
        // does not use it.
        val kotlinCallbackInterface by lazy { FfiConverterTypeListener.handleMap.get(handle) }
        return when (method) {
            // Call `destroy`
            0 -> {
                // After removal, later calls with this handle find no listener.
                FfiConverterTypeListener.handleMap.remove(handle)
                UNIFFI_CALLBACK_SUCCESS
            }
            // Call `post`
            1 -> {
                try {
                    invokePost(kotlinCallbackInterface, argsData, argsLen, outBuf)
                } catch (e: Throwable) {
                    // The error text goes back to Rust through outBuf. If encoding it fails, Rust
                    // only gets the status code.
                    try {
                        outBuf.setValue(FfiConverterString.lower(e.toString()))
                    } catch (e: Throwable) {
                        // The error can't be reported back to Rust
                    }
                    UNIFFI_CALLBACK_UNEXPECTED_ERROR
                }
            }
            else -> {
                try {
                    outBuf.setValue(FfiConverterString.lower("Invalid Callback index"))
                } catch (e: Throwable) {
                    // The error can't be reported back to Rust
                }
                UNIFFI_CALLBACK_UNEXPECTED_ERROR
            }
        }
    }

    /**
     * Must run after the library is loaded. The INSTANCE initializer calls it.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_wakeword_fn_init_callback_listener(this)
    }
}
