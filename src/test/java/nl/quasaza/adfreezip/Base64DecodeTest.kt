/*
 * Checks Base64Decode with no, one and two padding characters, and with a trailing newline it must
 * skip.
 */
package nl.quasaza.adfreezip

import org.junit.Assert.assertEquals
import org.junit.Test

class Base64DecodeTest {
    @Test
    fun decodesPaddedInputAndSkipsWhatIsNoBase64() {
        assertEquals("Man", Base64Decode.decode("TWFu"))
        assertEquals("Ma", Base64Decode.decode("TWE="))
        assertEquals("M", Base64Decode.decode("TQ=="))
        assertEquals("hi\u00ff", Base64Decode.decode("aGn/\n"))
    }
}
