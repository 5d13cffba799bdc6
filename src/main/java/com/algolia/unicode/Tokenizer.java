/*
 * Splits text into runs of alphanumeric and separator characters, deciding each character's kind
 * with the normalizer's isAlphaNum. normalizeSep returns one string with each separator run
 * reduced to one space, tokenizeNoSep returns only the alphanumeric runs, and tokenize returns
 * every run as a Token flagged as separator or not. All three reset and reuse the one
 * tokenBuilder, so an instance should serve one call at a time.
 */
package com.algolia.unicode;

import java.util.ArrayList;
import java.util.List;

/*
 * Class Tokenizer
 * Extract tokens from text content using the provided StringNormalizer
 *
 */

public class Tokenizer {

    /**
     * Scratch buffer shared by all methods; each method clears it before use.
     */
    private StringBuilder 	tokenBuilder;

    private StringNormalizer normalizer;


    /**
     * Uses a default StringNormalizer to classify characters.
     */
    public Tokenizer() {
        tokenBuilder = new StringBuilder();
        normalizer = new StringNormalizer();
    }

    public Tokenizer(StringNormalizer normalizer) {
        tokenBuilder = new StringBuilder();
        this.normalizer = normalizer;
    }

    // Replace each run of non Alpha/Numeric characters with a single white space
    public final String normalizeSep(String text) {
        tokenBuilder.setLength(0);
        boolean prevNormal = false;
        for (int t = 0; t<text.length(); t++) {
            char lastChar = text.charAt(t);

            boolean currentNormal = normalizer.isAlphaNum(lastChar);

            if (currentNormal) {
                tokenBuilder.append(lastChar);
            } else if (prevNormal) {
                // Only the first separator after an alphanumeric character adds a space, so "a, b"
                // gives "a b" and leading separators add nothing.
                tokenBuilder.append(' ');
            }
            prevNormal = currentNormal;
        }
        // Don't finish by a separator
        if (tokenBuilder.length() > 0 && !prevNormal) {
            // A trailing separator run always left exactly one space, which is dropped here; the
            // length check keeps an all-separator input at "" instead of a negative length.
            tokenBuilder.setLength(tokenBuilder.length() - 1);
        }

        return tokenBuilder.toString();
    }

    public final List<String> tokenizeNoSep(String text) {
        List<String> tokens = new ArrayList<String>();

        tokenBuilder.setLength(0);
        boolean prevNormal = true;
        for (int t = 0; t<text.length(); t++) {
            char lastChar = text.charAt(t);

            boolean currentNormal = normalizer.isAlphaNum(lastChar);

            // True only on a switch from alphanumeric to separator; starting with prevNormal true
            // and an empty builder stops an empty first token.
            if (currentNormal != prevNormal && prevNormal) {
                if (tokenBuilder.length() > 0) {
                    tokens.add(tokenBuilder.toString());
                    tokenBuilder.setLength(0);
                }
            }
            if (currentNormal) {
                tokenBuilder.append(lastChar);
            }
            prevNormal = currentNormal;
        }
        // If the text ended with separators the last word was already flushed, so this adds only a
        // word still being built, e.g. "ab  cd" gives ["ab", "cd"].
        if (tokenBuilder.length() > 0 && prevNormal) {
            tokens.add(tokenBuilder.toString());
        }

        return tokens;
    }

    public final List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<Token>();

        tokenBuilder.setLength(0);
        boolean prevNormal = true;
        for (int t = 0; t<text.length(); t++) {
            char lastChar = text.charAt(t);

            boolean currentNormal = normalizer.isAlphaNum(lastChar);

            // Every change of kind closes the current run, so "hi, you" gives "hi", ", "
            // (separator) and "you", and joining the contents gives back the input.
            if (currentNormal != prevNormal) {
                if (tokenBuilder.length() > 0) {
                    Token newToken = new Token();
                    newToken.content = tokenBuilder.toString();
                    newToken.isSeparator = !prevNormal;
                    tokens.add(newToken);
                    tokenBuilder.setLength(0);
                }
            }

            tokenBuilder.append(lastChar);
            prevNormal = currentNormal;
        }
        if (tokenBuilder.length() > 0) {
            Token newToken = new Token();
            newToken.content = tokenBuilder.toString();
            newToken.isSeparator = !prevNormal;
            tokens.add(newToken);
        }

        return tokens;
    }
}
