package app.util

import java.io.File
import java.io.IOException
import java.security.MessageDigest

object Md5Verifier {

    private const val TAG = "Md5Verifier"

    /**
     * False for a null md5 or file, a missing file or a read failure; otherwise whether the file's
     * MD5 matches md5, ignoring case.
     */
    fun verify(md5: String?, file: File?): Boolean {
        if (md5 == null || file == null || !file.isFile) return false
        return try {
            md5Of(file).equals(md5, ignoreCase = true)
        } catch (e: IOException) {
            AppLog.e(TAG, "verify: cannot read $file", e)
            false
        }
    }

    /**
     * Lowercase hex MD5 of the file, read in chunks so large APKs are never held in memory.
     */
    private fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
