package com.algolia.internal;

/**
 * What IntegerEncoderDecoder's decoders give back: the bytes read, and the value as a long or an
 * int.
 */
public class IntegerDecoderResult {
    public int nbBytes;
    public long lvalue;
    public int ivalue;
}
