/*
 * Adapts a platform Cleaner.Cleanable handle to the UniffiCleaner.Cleanable interface.
 */
package com.bratetra.plugins.wakeword

import java.lang.ref.Cleaner

// Cleanable backed by a java.lang.ref.Cleaner.Cleanable.
internal class AndroidSystemCleanable(
    private val cleanable: Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
