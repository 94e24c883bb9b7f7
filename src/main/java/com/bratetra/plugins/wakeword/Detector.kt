/*
 * Wraps a native wakeword detector held behind a JNA Pointer. The String constructor asks the
 * native library to build one from a model name and a files directory, turning native errors into
 * WakewordException. recordSpeaker, start and stop each pass the handle through callWithPointer,
 * with arguments lowered by the FFI converters. A cleaner registered at construction frees the
 * native object through UniffiCleanAction once this wrapper becomes unreachable.
 */
package com.bratetra.plugins.wakeword

import com.sun.jna.Pointer

open class Detector : FFIObject, DetectorInterface {
    constructor(wakewordModel: String, filesDir: String) : this(
        uniffiRustCallWithError(WakewordException) { status ->
            UniffiLib.INSTANCE.uniffi_wakeword_fn_constructor_detector_new(
                FfiConverterString.lower(wakewordModel),FfiConverterString.lower(filesDir),status)
        })

    /**
     * @suppress
     */
    constructor(pointer: Pointer) : super(pointer)

    /**
     * @suppress
     */
    constructor(noPointer: NoPointer) : super(noPointer)



        @Throws(WakewordException::class) override fun recordSpeaker(speakerModel: String, listener: Listener) =
        
    callWithPointer {
    uniffiRustCallWithError(WakewordException) { status ->
    UniffiLib.INSTANCE.uniffi_wakeword_fn_method_detector_record_speaker(it,
        FfiConverterString.lower(speakerModel),FfiConverterTypeListener.lower(listener),status)
}
    }
        

        /**
         * A null model is lowered as an absent optional string.
         */
        @Throws(WakewordException::class) override fun start(model: String?, listener: Listener) =
        
    callWithPointer {
    uniffiRustCallWithError(WakewordException) { status ->
    UniffiLib.INSTANCE.uniffi_wakeword_fn_method_detector_start(it,
        FfiConverterOptionalString.lower(model),FfiConverterTypeListener.lower(listener),status)
}
    }
        

        /**
         * Uses uniffiRustCall without an error type, so this method declares no WakewordException.
         */
        override fun stop() =
        
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_wakeword_fn_method_detector_stop(it,status)
}
    }
        
    
    

    // A static nested class, so that the cleaner Runnable doesn't
    // retain a reference to the object.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * A null pointer skips the native free call.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_wakeword_fn_free_detector(ptr, status)
                }
            }
        }
    }

    override protected val cleanable: UniffiCleaner.Cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))


    
    /**
     * Asks the native side for another handle to the same detector; pointer!! throws if pointer is
     * null.
     */
    override fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
        UniffiLib.INSTANCE.uniffi_wakeword_fn_clone_detector(pointer!!, status)
    }
    }
    
    
    companion object
    
}
