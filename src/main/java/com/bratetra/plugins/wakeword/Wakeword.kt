package com.bratetra.plugins.wakeword

import android.os.Build
import com.sun.jna.Library
import com.sun.jna.Native

@Synchronized
fun findLibraryName(componentName: String): String {
    // A system property can replace the library name. The default "wakeword" is resolved by JNA.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "wakeword"
}

private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java,mapOf(Library.OPTION_ALLOW_OBJECTS to true))
}

// Uses the system cleaner from API 33 on, and the JNA cleaner below that.
@Suppress("NOTHING_TO_INLINE")
internal inline fun UniffiCleaner.Companion.create(): UniffiCleaner =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AndroidSystemCleaner()
        } else {
            UniffiJnaCleaner()
        }

internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 25
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_wakeword_uniffi_contract_version()
    // The bindings expect contract version 25. Any other value means the bindings and the native
    // library are from different builds.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Each checksum must match the native method's signature. The first mismatch aborts loading.
    if (lib.uniffi_wakeword_checksum_method_detector_record_speaker() != 57711.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wakeword_checksum_method_detector_start() != 3485.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wakeword_checksum_method_detector_stop() != 35567.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wakeword_checksum_method_listener_post() != 59387.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wakeword_checksum_constructor_detector_new() != 53081.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

internal fun <E : kotlin.Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus
) {
    // A status is checked in this order: success, declared error, panic, then any other code.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Runs a Rust call and turns a failed call status into an exception from the given handler.
internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U
): U {
    val status = UniffiRustCallStatus()
    // The status is checked only after the callback returns. On failure the return value is
    // discarded and an exception is thrown instead.
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Used for calls that declare no error type.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * destroy always runs, even when block throws. Its own exceptions are swallowed so they cannot
 * mask the block's result or exception.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        block(this)
    } finally {
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

internal val uniffiCallbackInterfaceListener = UniffiCallbackInterfaceListener()

internal const val IDX_CALLBACK_FREE = 0
// Callback return codes
internal const val UNIFFI_CALLBACK_SUCCESS = 0
/**
 * 1 reports an error the callback declares, and 2 reports any other failure.
 */
internal const val UNIFFI_CALLBACK_ERROR = 1
internal const val UNIFFI_CALLBACK_UNEXPECTED_ERROR = 2
