/*
 * Reads bytes from an array at a movable position, each as an unsigned value from 0 to 255, moving
 * the position one byte per read.
 */
package sei

class ParsableBytes(@JvmField val data: ByteArray) {
    @JvmField
    var position = 0

    fun bytesLeft() = data.size - position

    fun readUnsignedByte() = data[position++].toInt() and 0xFF
}

fun interface SeiHandler {
    fun consume(presentationTime: Long, buffer: ParsableBytes)
}
