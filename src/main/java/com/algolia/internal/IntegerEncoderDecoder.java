package com.algolia.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Variable-length unsigned integers in base 128, least significant group first. Every byte except
 * the last holds -(group)-1 and so is negative. The last byte holds its group as 0..127, which
 * marks the end of the value.
 */
public class IntegerEncoderDecoder {
    /**
     * For example, 300 is 2*128 + 44 and is written as -45 then 2. Zero writes a single 0 byte.
     * Returns the number of bytes written. A negative value throws before anything is written.
     */
    static public int encode64(ByteArrayOutputStream stream, long value) throws IOException {
        long num = value;
        int written = 0;
        do {
            if (num < 0) {
                throw new IOException("Could not encode negative integer: " + num);
            }
            long intermValue = num % 128;
            num /= 128;
            if (num > 0) {
                intermValue = -intermValue - 1;
            }
            stream.write((byte)intermValue);
            written++;
        } while (num != 0);
        return written;
    }

    static public int encode32(ByteArrayOutputStream stream, int value) throws IOException {
        int num = value;
        int written = 0;
        do {
            if (num < 0) {
                throw new IOException("Could not encode negative integer: " + num);
            }
            long intermValue = num % 128;
            num /= 128;
            if (num > 0) {
                intermValue = -intermValue - 1;
            }
            stream.write((byte)intermValue);
            written++;
        } while (num != 0);
        return written;
    }

    /**
     * Reads from offset up to the first non-negative byte, setting lvalue and nbBytes (bytes
     * consumed, terminator included). Throws if the array ends first. Only buffer.length bounds
     * the read.
     */
    static public void decode64(byte[] buffer, int offset, IntegerDecoderResult result) throws IOException {
        int pos = offset;
        long multiplier = 1;
        long ret = 0;
        byte b;

        result.nbBytes = 0;
        
        while (pos < buffer.length) {
            result.nbBytes++;
            b = buffer[pos];
            if (b >= 0) {
                result.lvalue = ret + multiplier * b;
                return;
            }
            // -1 - b maps -1..-128 back to 0..127, undoing the encoder. For -45 then 2: 44 + 128*2
            // = 300.
            ret += multiplier * (byte)(-1 - b);
            multiplier *= 128;
            pos++;
        }
        throw new IOException("End of stream reached while decoding a buffer");
    }

    /**
     * Same scheme as decode64, but the result goes into ivalue.
     */
    static public void decode32(byte[] buffer, int offset, IntegerDecoderResult result) throws IOException {
        int pos = offset;
        int multiplier = 1;
        int ret = 0;
        byte b;

        result.nbBytes = 0;
        while (pos < buffer.length) {
            result.nbBytes++;
            b = buffer[pos];
            if (b >= 0) {
                result.ivalue = ret + multiplier * b;
                return;
            }
            ret += multiplier * (byte)(-1 - b);
            multiplier *= 128;
            pos++;
        }
        throw new IOException("End of stream reached while decoding a buffer");
    }
}
