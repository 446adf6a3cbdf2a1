/*
 * Serializes cues into a byte array through DataOutputStream, which writes big-endian numbers and
 * length-prefixed modified UTF-8 strings.
 */
package encoding

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object CueSerializer {
    /** The duration, the number of cues, then each cue's text. */
    fun encode(duration: Long, cues: List<String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        // use closes, and so flushes, the stream before the bytes are read.
        DataOutputStream(bytes).use { out ->
            out.writeLong(duration)
            out.writeInt(cues.size)
            // writeUTF throws UTFDataFormatException for a string whose encoding exceeds 65535
            // bytes.
            cues.forEach(out::writeUTF)
        }
        return bytes.toByteArray()
    }
}
