/*
 * Typed errors from the native wake-word library, with one subclass per failure kind. The
 * ErrorHandler companion rebuilds them from a failed Rust call's error buffer through
 * FfiConverterTypeWakewordError.
 */
package com.bratetra.plugins.wakeword

@Suppress("ClassName", "RemoveRedundantQualifierName")
public sealed class WakewordException(message: String?) : Exception(message){
    class Running(message: String) : com.bratetra.plugins.wakeword.WakewordException(message)
    class LoadModel(message: String) : com.bratetra.plugins.wakeword.WakewordException(message)
    class DeviceUnavailable(message: String) : com.bratetra.plugins.wakeword.WakewordException(message)

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<com.bratetra.plugins.wakeword.WakewordException> {
        override fun lift(error_buf: RustBuffer.ByValue): WakewordException {
            return FfiConverterTypeWakewordError.lift(error_buf)

        }
    }

}
