/*
 * Tests a variable-length integer codec: encode32 and encode64 append a value to a stream and
 * return its byte count, and decode32 and decode64 read at an offset into a reused
 * IntegerDecoderResult that holds the value and nbBytes.
 */
package com.algolia.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class IntegerEncoderDecoderTest {

    @Test
    public void roundTripsAcrossTheOneAndTwoByteBoundary() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 127 takes one byte and 128 takes two, so the boundary between one and two bytes lies
        // between them.
        assertEquals(1, IntegerEncoderDecoder.encode32(stream, 127));
        assertEquals(2, IntegerEncoderDecoder.encode32(stream, 128));
        assertEquals(2, IntegerEncoderDecoder.encode64(stream, 300L));
        byte[] bytes = stream.toByteArray();
        assertArrayEquals(new byte[]{127, -1, 1, -45, 2}, bytes);

        IntegerDecoderResult result = new IntegerDecoderResult();
        IntegerEncoderDecoder.decode32(bytes, 0, result);
        assertEquals(127, result.ivalue);
        assertEquals(1, result.nbBytes);
        // Offset 1 follows the one-byte 127, and offset 3 below follows the two-byte 128.
        IntegerEncoderDecoder.decode32(bytes, 1, result);
        assertEquals(128, result.ivalue);
        assertEquals(2, result.nbBytes);
        IntegerEncoderDecoder.decode64(bytes, 3, result);
        assertEquals(300L, result.lvalue);
        assertEquals(2, result.nbBytes);
    }

    @Test
    public void failsOnATruncatedBufferAndANegativeValue() {
        try {
            // This is only the first byte of the 300 encoding, so the decoder must report the
            // missing rest.
            IntegerEncoderDecoder.decode64(new byte[]{-45}, 0, new IntegerDecoderResult());
            fail("a value without its last byte decoded");
        } catch (IOException expected) {
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            IntegerEncoderDecoder.encode32(stream, -1);
            fail("a negative value encoded");
        } catch (IOException expected) {
            // A rejected value leaves the stream empty.
            assertEquals(0, stream.size());
        }
    }
}
