package app.util

import java.nio.ByteBuffer
import java.security.MessageDigest

object HashUtils {

    /**
     * Stable 64-bit hash of value: the first 8 bytes of its UTF-8 MD5, so the same string gives
     * the same id on every run and device.
     */
    fun hash(value: String): Long {
        val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        return ByteBuffer.wrap(digest, 0, 8).long
    }
}
