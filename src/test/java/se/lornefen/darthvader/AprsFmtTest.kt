/*
 * Unit tests of the APRS helpers: the passcode, the builders for position, message, ack and login
 * lines, and the parser for plain, timestamped, compressed and Mic-E positions, status, ack and
 * rej. Built lines are fed back to the parser to check that both sides agree.
 */
package se.lornefen.darthvader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AprsFmtTest {
    /**
     * Latitudes and longitudes are compared to within 1e-4 degrees.
     */
    private fun near(want: Double, got: Double) = assertEquals(want, got, 1e-4)

    @Test fun passcodeIgnoresSsidAndCase() {
        assertEquals(13023, AprsFmt.passcode("N0CALL"))
        assertEquals(21165, AprsFmt.passcode("sm0abc-9"))
    }

    @Test fun buildersMakeLinesTheParserReadsBack() {
        val pos = AprsFmt.buildPosition("sm0abc-9", -33.5, -70.75, '/', '>', " hi ")
        // -33.5 becomes 3330.00S and -70.75 becomes 07045.00W: degrees and decimal minutes, with
        // the sign turned into S or W. The comment is trimmed.
        assertEquals("SM0ABC-9>APRS,TCPIP*:=3330.00S/07045.00W>hi\r\n", pos)
        val p = AprsFmt.parseLine(pos)
        assertEquals("position", p.type); near(-33.5, p.lat); near(-70.75, p.lon); assertEquals("hi", p.comment)
        val msg = AprsFmt.buildMessage("sm0abc", "n0call", "hello ", "42")
        // The destination is padded to nine characters, and the message id follows {.
        assertEquals("SM0ABC>APRS,TCPIP*::N0CALL   :hello{42\r\n", msg)
        val m = AprsFmt.parseLine(msg)
        assertEquals(listOf("message", "N0CALL", "hello", "42"), listOf(m.type, m.msgDest, m.msgBody, m.msgId))
        assertEquals("N0CALL>APRS,TCPIP*::SM0ABC   :ack42\r\n", AprsFmt.buildAck("N0CALL", "SM0ABC", "42"))
        // The callsign is upper-cased and the filter is trimmed.
        assertEquals("user N0CALL pass 13023 vers darthvader 1.0 filter m/50\n", AprsFmt.buildLogin("n0call", 13023, "1.0", " m/50"))
    }

    @Test fun parsesUncompressedWithTimestampCompressedAndMicE() {
        val t = AprsFmt.parseLine("A>APRS:@092345z5930.00N/01803.50E-home")
        // 5930.00N is 59 + 30/60 = 59.5, and 01803.50E is 18 + 3.5/60 ≈ 18.058333. The timestamp
        // in front is skipped.
        near(59.5, t.lat); near(18.058333, t.lon); assertEquals("home", t.comment)
        val c = AprsFmt.parseLine("B>APRS:=/5L!!<*e7>7P[ x")
        assertEquals("position", c.type); near(49.5, c.lat); near(-72.75, c.lon); assertEquals('>', c.symbolCode)
        // Mic-E: latitude digits and N/offset/W flags in the destination, longitude in the info.
        val e = AprsFmt.parseLine("C>374VUP:`265l\u001c\u001c>/ mobile")
        assertEquals("position", e.type); near(37.775, e.lat); near(-122.4375, e.lon); assertEquals("mobile", e.comment)
        val e2 = AprsFmt.parseLine("D>593P00,WIDE1-1:`.[Nl\u001c\u001c>/")
        near(59.5, e2.lat); near(18.058333, e2.lon)
        // An unreadable position gives the type "unknown" rather than an exception.
        assertEquals("unknown", AprsFmt.parseLine("E>APRS:!bad").type)
    }

    @Test fun parsesStatusAckAndRej() {
        val s = AprsFmt.parseLine("A>APRS:>On the air")
        assertEquals("status", s.type); assertEquals("On the air", s.comment)
        val a = AprsFmt.parseLine("A>APRS::N0CALL   :ack12")
        // A rej also counts as isAck.
        assertTrue(a.isAck); assertEquals("ack12", a.msgBody)
        assertTrue(AprsFmt.parseLine("A>APRS::N0CALL   :rej12").isAck)
    }
}
