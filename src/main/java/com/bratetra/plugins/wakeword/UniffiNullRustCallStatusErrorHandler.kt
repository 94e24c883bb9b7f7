package com.bratetra.plugins.wakeword

// Error handler for calls without an error type: any CALL_ERROR is unexpected.
internal object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * No typed error exists here, so the buffer is freed unread and must not be used afterwards.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
