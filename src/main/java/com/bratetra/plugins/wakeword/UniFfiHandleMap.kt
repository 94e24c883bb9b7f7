package com.bratetra.plugins.wakeword

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// Map handles to objects
//
// This class maps USize values to objects so that we can pass a pointer-sized type to
// Rust when it needs an opaque pointer.
internal class UniFfiHandleMap<T: Any> {
    private val map = ConcurrentHashMap<USize, T>()
    private val counter = AtomicInteger(0)

    val size: Int
        get() = map.size

    // Insert a new object into the handle map and get a handle for it
    fun insert(obj: T): USize {
        // getAndAdd is atomic, so concurrent inserts never share a handle. Handles count up from
        // 0.
        val handle = USize(counter.getAndAdd(1).toLong())
        map[handle] = obj
        return handle
    }

    // Get an object from the handle map
    fun get(handle: USize): T? {
        return map[handle]
    }

    // Get the object behind a handle that came back from Rust; it must still be there
    fun get(handle: Long): T = get(USize(handle)) ?: throw InternalException("No callback in handlemap; this is a Uniffi bug")

    fun remove(handle: Long): T? = remove(USize(handle))

    // Remove an entry from the handlemap and get the Kotlin object back
    fun remove(handle: USize): T? {
        // Returns null if the handle was never issued or was already removed.
        return map.remove(handle)
    }
}
