package com.algolia.search;

import com.algolia.internal.EncoderHelper;
import com.algolia.internal.IntegerDecoderResult;
import com.algolia.internal.IntegerEncoderDecoder;
import com.algolia.internal.InternalLatLng;

import java.io.IOException;

/**
 * Cursor over a window of a byte array. offset is where the window starts, length is its absolute
 * end index, and position is the absolute cursor; public positions count from offset. A single
 * decoderRes is reused by every read, so an instance must not be shared between threads. Use
 * duplicates for an independent cursor.
 */
public class Deserializer {
    private byte[] buffer;
    private int position;
    private int offset;
    private int length;
    private IntegerDecoderResult decoderRes;
    private int indexBinaryVersion;

    public static class LatitudeLongitude {
        public double latitude;
        public double longitude;

        public LatitudeLongitude(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    Deserializer(byte[] buffer, int indexBinaryVersion) {
        this.buffer = buffer;
        this.position = this.offset = 0;
        this.length = buffer.length;
        this.decoderRes = new IntegerDecoderResult();
        this.indexBinaryVersion = indexBinaryVersion;
    }

    Deserializer(byte[] buffer, int offset, int len, int indexBinaryVersion) {
        this.buffer = buffer;
        this.position = this.offset = offset;
        // length is an end index, not a size; size() subtracts offset to get the size.
        this.length = offset + len;
        this.decoderRes = new IntegerDecoderResult();
        this.indexBinaryVersion = indexBinaryVersion;
    }

    final void reset() {
        position = offset;
    }

    final void seek(int pos) throws IOException {
        // pos is relative to the window. The window's end itself is rejected, so seek cannot move
        // just past the last byte.
        int abs = offset + pos;
        if (abs < 0 || abs >= length) {
            throw new IOException("Invalid position : " + abs + " size=" + length);
        }
        position = abs;
    }

    final int getPosition() {
        return position - offset;
    }

    final int size() {
        return length - offset;
    }

    final int getBufferPosition() {
        return position;
    }

    final byte[] getBuffer() {
        return buffer;
    }

    final public byte readByte() throws IOException {
        if (position >= length) {
            throw new IOException("End of buffer reached when decoding a byte");
        }
        return buffer[position++];
    }

    final public char readChar() throws IOException {
        // Values above 0xFFFF are truncated by the cast.
        return (char)readUnsignedInteger();
    }

    final public int readInteger() throws IOException {
        // The sign takes a whole byte: 1 means negative, and any other value means positive.
        byte sign = readByte();
        int b = readUnsignedInteger();
        return (sign == 1 ? -b : b);
    }

    final public int readUnsignedInteger() throws IOException {
        // The varint read is bounded by the array end, not by this window's end.
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        return decoderRes.ivalue;
    }

    /**
     * Fixed-width little-endian integer in which each stored byte is offset by -128. Byte -123
     * means 5, so -123 followed by -127 decodes to 5 + 1*256 = 261.
     */
    final int readUnsignedIntegerFull(int nbBytes) throws IOException {
        int result = 0;
        int multiplier = 1;
        for (int i = 0; i < nbBytes; ++i) {
            if (position >= length) {
                throw new IOException("End of buffer reached when decoding a " + nbBytes + "-bytes integer");
            }
            result += ((int)buffer[position] + 128) * multiplier;
            multiplier *= 256;
            position++;
        }
        return result;
    }

    final public long readLong() throws IOException {
        byte sign = readByte();
        long b = readUnsignedLong();
        return (sign == 1 ? -b : b);
    }

    final public long readUnsignedLong() throws IOException {
        IntegerEncoderDecoder.decode64(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        return decoderRes.lvalue;
    }

    final public String readString() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        int sizeStr = decoderRes.ivalue;

        position += decoderRes.nbBytes;
        // From binary version 4 the length is stored plus one, so 0 means null and "ab" has prefix
        // 3. Earlier versions store the plain length and cannot express null.
        if (indexBinaryVersion >= 4) {
            if (sizeStr == 0) {
                return null;
            } else {
                sizeStr--;
            }
        }

        StringBuilder b = new StringBuilder();
        // Each char is its own varint, so a string's byte size is not its length.
        for (int i = 0; i < sizeStr; ++i) {
            IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
            b.append((char) decoderRes.ivalue);
            position += decoderRes.nbBytes;
        }
        return b.toString();
    }

    final public byte[] readBuffer() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        int len = decoderRes.ivalue;
        // Prefix 0 means null, so an empty array is stored as 1. The result is a copy.
        if (len == 0)
            return null;
        --len;
        if (position + len > length) {
            throw new IOException("unable to fetch buffer of size: " + len + " from buffer at position " + position);
        }
        int pos = position;
        position += len;
        byte [] ret = new byte[len];
        for (int i = 0; i < len; ++i) {
            ret[i] = buffer[pos + i];
        }
        return ret;
    }

    final public float readFloat() throws IOException {
        if (position + 4 > length) {
            throw new IOException("unable to fetch float from buffer at position " + position);
        }
        float res = EncoderHelper.readFloat(buffer, position);
        position += 4;
        return res;
    }

    final public double readDouble() throws IOException {
        if (position + 8 > length) {
            throw new IOException("unable to fetch double from buffer at position " + position);
        }
        double res = EncoderHelper.readDouble(buffer, position);
        position += 8;
        return res;
    }

    public final LatitudeLongitude readLatitudeLongitude() {
        // Always consumes 7 bytes.
        InternalLatLng internalLatLng = EncoderHelper.readLatitudeLongitude(buffer, position);
        LatitudeLongitude res = new LatitudeLongitude(internalLatLng.latitude, internalLatLng.longitude);
        position += 7;
        return res;
    }

    // skip functions, to stay lazy
    final void skipString() throws IOException {
        // Chars vary in width, so each one must be decoded to find where the string ends.
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        int len = decoderRes.ivalue;
        // since binary version 4 the stored length is shifted by one (0 means null)
        if (indexBinaryVersion >= 4 && len > 0) {
            len--;
        }
        for (int i = 0; i < len; ++i) {
            IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
            position += decoderRes.nbBytes;
        }
    }

    final boolean skipBuff() throws IOException {
        // Returns false for a null buffer (prefix 0) and true otherwise, leaving the cursor just
        // past the bytes.
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        int len = decoderRes.ivalue;
        if (len == 0)
            return false;
        else
            len--;
        if (position + len > length) {
            throw new IOException("unable to fetch buffer of size: " + len + " from buffer at position " + position);
        }
        position += len;
        return true;
    }

    // returns a deserializer over the next length-prefixed buffer, sharing the same byte[]
    final Deserializer readBuff() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        int len = decoderRes.ivalue;
        if (len == 0) {
            return null;
        }
        --len;
        if (position + len > length) {
            throw new IOException("unable to fetch buffer of size: " + len + " from buffer at position " + position);
        }
        // The sub-window starts at the current position, so its seek and getPosition count from
        // the sub-buffer's first byte. It inherits the binary version.
        Deserializer sub = new Deserializer(buffer, position, len, indexBinaryVersion);
        position += len;
        return sub;
    }

    /**
     * Independent cursor over the same window. It starts at the window's beginning, not at this
     * cursor's position.
     */
    final Deserializer duplicates() {
        return new Deserializer(buffer, offset, length - offset, indexBinaryVersion);
    }
}
