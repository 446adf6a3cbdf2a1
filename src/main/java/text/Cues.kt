/*
 * Cue timing and encoded cue data, plus a collector that stores encoded cues and passes some on to
 * its output.
 */
package text

import util.ValueConsumer

class TimedCues(@JvmField val startTime: Long, @JvmField val duration: Long, @JvmField val cues: List<String>) {
    /**
     * Example: start 900 with duration 100 gives end 1000; a sum past Long.MAX_VALUE wraps
     * negative.
     */
    @JvmField
    val endTime = startTime + duration
}

class EncodedCues(@JvmField val startTime: Long, @JvmField val data: ByteArray)

/** Keeps every encoded cue and emits those that the collector's output start time lets through. */
class CueCollector(@JvmField val outputStartTime: Long, private val output: ValueConsumer) {
    @JvmField
    val encodedCues = ArrayList<EncodedCues>()

    /**
     * Forwards unconditionally; nothing here compares against outputStartTime.
     */
    fun emit(cues: EncodedCues) = output.accept(cues)
}
