package com.algolia.unicode;

/**
 * Tells the characters that make up tokens (letters and digits) from the separators.
 */
public class StringNormalizer {

    public boolean isAlphaNum(char c) {
        return Character.isLetterOrDigit(c);
    }
}
