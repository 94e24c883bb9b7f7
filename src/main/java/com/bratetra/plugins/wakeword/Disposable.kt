package com.bratetra.plugins.wakeword

/**
 * An object holding resources that must be released explicitly.
 */
interface Disposable {
    /**
     * Destroy/free resources.
     */
    fun destroy()

    companion object {
        fun destroy(vararg args: Any?) {
            for (object_ in args) {
                if (object_ is Disposable) {
                    object_.destroy()
                }
            }
        }
    }
}
