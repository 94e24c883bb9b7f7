/*
 * Registers objects with Android's shared SystemCleaner, which runs each cleanup task after its
 * object becomes unreachable, and wraps the returned handle.
 */
package com.bratetra.plugins.wakeword

import android.annotation.SuppressLint
import android.system.SystemCleaner
import java.lang.ref.Cleaner

internal class AndroidSystemCleaner : UniffiCleaner {
    @SuppressLint("NewApi")
    val cleaner: Cleaner = SystemCleaner.cleaner()

    @SuppressLint("NewApi")
    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        AndroidSystemCleanable(cleaner.register(value, cleanUpTask))

}
