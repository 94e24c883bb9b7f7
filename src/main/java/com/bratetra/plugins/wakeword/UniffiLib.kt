/*
 * Declares the JNA binding to the native "wakeword" library, which covers Rust buffer management,
 * per-type future polling, the detector and listener objects, and version and checksum queries.
 * INSTANCE loads the library on first use and prepares it before any caller gets it. That
 * preparation initializes Android JNI access, runs the contract-version and checksum checks, and
 * registers the Kotlin listener callback. Arguments and results cross the boundary as Pointers,
 * RustBuffer structs passed by value, and a UniffiRustCallStatus that the native side fills in.
 * CLEANER is a separate lazy value shared by the wrapper objects.
 */
package com.bratetra.plugins.wakeword

import com.sun.jna.JNIEnv
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA matches each method here to a native symbol of the same name, so renaming a method or
 * changing its parameter list breaks the binding at call time.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * The apply block runs in this order: JNI init, the two checks, then callback
         * registration. If any step throws, the lazy initializer fails and a later access of
         * INSTANCE tries the whole load again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // The "allow-objects" option lets JNA pass plain Java objects as arguments, which the
            // callback registration below depends on.
            Native.load<UniffiLib>(findLibraryName(componentName = "wakeword"), UniffiLib::class.java, mapOf("allow-objects" to true)).apply {
                android_initialize(JNIEnv.CURRENT)
                uniffiCheckContractApiVersion(this)
                uniffiCheckApiChecksums(this)
                // Registration hands this library the UniffiCallbackInterfaceListener, which maps
                // method index 0 to destroy and index 1 to post.
                uniffiCallbackInterfaceListener.register(this)
            }
        }

        /**
         * This value is independent of the library load, so reading it does not load the native
         * library.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * JNIEnv.CURRENT tells JNA to pass the calling thread's JNI environment pointer.
     */
    fun android_initialize(jniEnv: JNIEnv
    ): Unit

    /**
     * The size is a signed Int, so a buffer cannot be larger than Int.MAX_VALUE bytes.
     */
    fun ffi_wakeword_rustbuffer_alloc(`size`: Int,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * The bytes are copied from a ForeignBytes struct that Kotlin owns.
     */
    fun ffi_wakeword_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue

    fun ffi_wakeword_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit

    /**
     * The buffer goes in by value and a buffer struct comes back, so the caller must use the
     * returned struct.
     */
    fun ffi_wakeword_rustbuffer_reserve(`buf`: RustBuffer.ByValue,
    `additional`: Int,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Each result type (u8 through f64, pointer, rust_buffer, void) has its own poll, cancel, free
     * and complete functions, and all four take the same future handle. Poll passes callbackData
     * back through the continuation callback as a pointer-sized USize.
     */
    fun ffi_wakeword_rust_future_poll_u8(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_u8(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_u8(`handle`: Pointer
    ): Unit

    /**
     * Complete reports failure through uniffi_out_err and returns the value in the native width of
     * its type, with u8 and i8 both read as Byte.
     */
    fun ffi_wakeword_rust_future_complete_u8(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Byte

    fun ffi_wakeword_rust_future_poll_i8(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_i8(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_i8(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_i8(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Byte

    fun ffi_wakeword_rust_future_poll_u16(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_u16(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_u16(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_u16(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Short

    fun ffi_wakeword_rust_future_poll_i16(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_i16(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_i16(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_i16(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Short

    fun ffi_wakeword_rust_future_poll_u32(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_u32(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_u32(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_u32(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Int

    fun ffi_wakeword_rust_future_poll_i32(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_i32(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_i32(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_i32(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Int

    fun ffi_wakeword_rust_future_poll_u64(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_u64(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_u64(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_u64(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Long

    fun ffi_wakeword_rust_future_poll_i64(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_i64(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_i64(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_i64(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Long

    fun ffi_wakeword_rust_future_poll_f32(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_f32(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_f32(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_f32(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Float

    fun ffi_wakeword_rust_future_poll_f64(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_f64(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_f64(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_f64(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Double

    fun ffi_wakeword_rust_future_poll_pointer(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_pointer(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_pointer(`handle`: Pointer
    ): Unit

    /**
     * This is the one complete function whose return type is nullable, so Kotlin callers must
     * handle a null Pointer.
     */
    fun ffi_wakeword_rust_future_complete_pointer(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer?

    fun ffi_wakeword_rust_future_poll_rust_buffer(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_rust_buffer(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_rust_buffer(`handle`: Pointer
    ): Unit

    /**
     * The returned buffer is passed by value, so it has to be freed separately from the future
     * itself.
     */
    fun ffi_wakeword_rust_future_complete_rust_buffer(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue

    fun ffi_wakeword_rust_future_poll_void(`handle`: Pointer,
    `callback`: UniFffiRustFutureContinuationCallbackType,
    `callbackData`: USize
    ): Unit

    fun ffi_wakeword_rust_future_cancel_void(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_free_void(`handle`: Pointer
    ): Unit

    fun ffi_wakeword_rust_future_complete_void(`handle`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit

    /**
     * Clone and free work on the raw detector pointer, and free reports errors through the status
     * struct instead of throwing.
     */
    fun uniffi_wakeword_fn_clone_detector(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer

    fun uniffi_wakeword_fn_free_detector(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit

    /**
     * The models and cfg arguments arrive as serialized RustBuffers, and the new detector comes
     * back as an opaque Pointer.
     */
    fun uniffi_wakeword_fn_constructor_detector_new(`models`: RustBuffer.ByValue,
    `cfg`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer

    /**
     * A listener is passed as a serialized RustBuffer. Any result is written through the
     * uniffi_out_return pointer, not returned.
     */
    fun uniffi_wakeword_fn_method_detector_start(`ptr`: Pointer,`listener`: RustBuffer.ByValue,
    uniffi_out_return: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit

    fun uniffi_wakeword_fn_method_detector_stop(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit

    /**
     * This uses the same out-pointer convention as start, with the source argument serialized into
     * a RustBuffer.
     */
    fun uniffi_wakeword_fn_method_detector_record_speaker(`ptr`: Pointer,`source`: RustBuffer.ByValue,
    uniffi_out_return: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit

    fun uniffi_wakeword_fn_clone_listener(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer

    fun uniffi_wakeword_fn_free_listener(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit

    /**
     * This is the native side of the post method that UniffiCallbackInterfaceListener also serves
     * from Kotlin.
     */
    fun uniffi_wakeword_fn_method_listener_post(`ptr`: Pointer,`name`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit

    /**
     * This call is made only from UniffiCallbackInterfaceListener.register, during the INSTANCE
     * initializer.
     */
    fun uniffi_wakeword_fn_init_callback_listener(`callbackStub`: ForeignCallback,
    
    ): Unit

    /**
     * The library instance is passed to uniffiCheckContractApiVersion while loading, before any
     * other call uses it.
     */
    fun ffi_wakeword_uniffi_contract_version(
    ): Int

    /**
     * These checksum functions take no arguments and each returns a Short. The library instance is
     * handed to uniffiCheckApiChecksums during loading.
     */
    fun uniffi_wakeword_checksum_constructor_detector_new(
    ): Short

    fun uniffi_wakeword_checksum_method_detector_start(
    ): Short

    fun uniffi_wakeword_checksum_method_detector_stop(
    ): Short

    fun uniffi_wakeword_checksum_method_detector_record_speaker(
    ): Short

    fun uniffi_wakeword_checksum_method_listener_post(
    ): Short

}
