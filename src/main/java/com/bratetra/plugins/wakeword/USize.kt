package com.bratetra.plugins.wakeword

import com.sun.jna.IntegerType
import com.sun.jna.Native
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Unsigned integer as wide as the platform size_t (4 or 8 bytes), so it can stand in for a
 * pointer-sized value.
 */
internal class USize(value: Long = 0) : IntegerType(Native.SIZE_T_SIZE, value, true) {
    override fun toByte() = toInt().toByte()
    override fun toChar() = toInt().toChar()
    override fun toShort() = toInt().toShort()

    fun writeToBuffer(buf: ByteBuffer) {
        // Make sure we always write usize integers using native byte-order, since they may be
        // casted to pointer values
        buf.order(ByteOrder.nativeOrder())
        try {
            // Only 4- and 8-byte widths are handled; any other width throws before anything is
            // written.
            when (Native.SIZE_T_SIZE) {
                4 -> buf.putInt(toInt())
                8 -> buf.putLong(toLong())
                else -> // Fail hard if we can't handle the size...
                    throw RuntimeException("Invalid SIZE_T_SIZE: ${Native.SIZE_T_SIZE}")
            }
        } finally {
            // Always leaves the buffer big-endian, even if the write throws, because the other
            // fields in the buffer are encoded big-endian.
            buf.order(ByteOrder.BIG_ENDIAN)
        }
    }

    companion object {
        val size: Int
            get() = Native.SIZE_T_SIZE

        fun readFromBuffer(buf: ByteBuffer) : USize {
            // Make sure we always read usize integers using native byte-order, since they may be
            // casted from pointer values
            buf.order(ByteOrder.nativeOrder())
            try {
                return USize(
                    when (Native.SIZE_T_SIZE) {
                        4 -> buf.getInt().toLong()
                        8 -> buf.getLong()
                        else -> throw RuntimeException("Invalid SIZE_T_SIZE: ${Native.SIZE_T_SIZE}")
                    }
                )
            } finally {
                buf.order(ByteOrder.BIG_ENDIAN)
            }
        }
    }
}
