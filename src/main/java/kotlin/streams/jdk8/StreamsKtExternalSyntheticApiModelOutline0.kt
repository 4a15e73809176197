/*
 * Static helpers that look up a class's ClassValue entry and turn an array into a Stream.
 */
package kotlin.streams.jdk8

import java.util.stream.Stream

object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun lookup(o: ClassValue<*>, c: Class<*>?): Any? {
        return o.get(c)
    }

    @JvmStatic
    fun streamOf(os: Array<Any?>): Stream<Any?> {
        return Stream.of(*os)
    }
}
