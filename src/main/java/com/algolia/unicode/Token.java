package com.algolia.unicode;

/**
 * A run of text from the Tokenizer: alphanumeric, or a separator.
 */
public class Token {
    public String content;
    public boolean isSeparator;
}
