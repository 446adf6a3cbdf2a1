/*
 * Walks the payloads of an SEI message in order, reading each payload's type and size, and for a
 * matching closed-caption payload copies its cc_data triplets into an EncodedCues sent to every
 * output. Whatever a payload holds, the read position is then reset to that payload's end, so
 * unknown or non-matching payloads are skipped whole. Sizes and types use the 0xFF-run coding read
 * by readFfCodedValue.
 */
package captions

import sei.ParsableBytes
import text.EncodedCues
import util.ValueConsumer

/** Reads SEI messages and hands on the cc_data of ATSC A/53 ("GA94") closed captions. */
object CaptionSei {
    private const val USER_DATA_REGISTERED_ITU_T_T35 = 4
    private const val COUNTRY_CODE_USA = 0xB5
    private const val PROVIDER_CODE_ATSC = 0x31
    private const val USER_IDENTIFIER_GA94 = 0x47413934
    private const val USER_DATA_TYPE_CC_DATA = 3

    fun consume(presentationTime: Long, buffer: ParsableBytes, outputs: List<ValueConsumer>) {
        // The last byte holds the RBSP trailing bits.
        while (buffer.bytesLeft() > 1) {
            // Type and size both use the run coding, so a value of 255 or more spans several
            // bytes.
            val payloadType = readFfCodedValue(buffer)
            val payloadSize = readFfCodedValue(buffer)
            // Taken before any payload byte is read, because the checks below consume a varying
            // number of bytes before one fails.
            val next = buffer.position + payloadSize
            // The && chain stops at the first mismatch, so later fields are not read.
            if (payloadType == USER_DATA_REGISTERED_ITU_T_T35 &&
                buffer.readUnsignedByte() == COUNTRY_CODE_USA &&
                readBigEndian(buffer, 2) == PROVIDER_CODE_ATSC &&
                readBigEndian(buffer, 4) == USER_IDENTIFIER_GA94 &&
                buffer.readUnsignedByte() == USER_DATA_TYPE_CC_DATA
            ) {
                // The low five bits hold the count; example: 0x42 masked with 0x1F gives 2, so 6
                // bytes are copied.
                val ccCount = buffer.readUnsignedByte() and 0x1F
                // em_data
                buffer.readUnsignedByte()
                // Each cc_data entry is three bytes; copyOfRange throws when the buffer ends
                // before them.
                val ccData = buffer.data.copyOfRange(buffer.position, buffer.position + 3 * ccCount)
                // Each output gets its own EncodedCues, but all share the same ccData array.
                outputs.forEach { it.accept(EncodedCues(presentationTime, ccData)) }
            }
            // Jumping to next also skips anything after the cc_data, such as its end marker.
            buffer.position = next
        }
    }

    /** A value written as a run of 0xFF bytes, each adding 255, and a last byte below 0xFF. */
    private fun readFfCodedValue(buffer: ParsableBytes): Int {
        // Example: bytes 0xFF then 0x02 add up to 255 + 2 = 257; a single 0x10 gives 16.
        var value = 0
        var b: Int
        do {
            // readUnsignedByte throws ArrayIndexOutOfBoundsException once the data runs out
            // mid-value.
            b = buffer.readUnsignedByte()
            value += b
        } while (b == 0xFF)
        return value
    }

    /**
     * Example: bytes 0x00 then 0x31 fold to 0x31; four bytes fill an Int, so a four-byte value
     * whose top bit is set comes out negative.
     */
    private fun readBigEndian(buffer: ParsableBytes, bytes: Int) =
        (1..bytes).fold(0) { value, _ -> (value shl 8) or buffer.readUnsignedByte() }
}
