/*
 * Checks three views of one string that has separators at both ends and a mixed run of separators
 * in the middle.
 */
package com.algolia.unicode;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TokenizerTest {

    private final Tokenizer tokenizer = new Tokenizer();

    @Test
    public void handlesLeadingAndTrailingSeparators() {
        String text = "  ab,, cd!";
        // Runs of separators collapse to one space and the ends are trimmed.
        assertEquals("ab cd", tokenizer.normalizeSep(text));
        assertEquals(Arrays.asList("ab", "cd"), tokenizer.tokenizeNoSep(text));

        List<Token> tokens = tokenizer.tokenize(text);
        StringBuilder joined = new StringBuilder();
        StringBuilder kinds = new StringBuilder();
        for (Token token : tokens) {
            joined.append(token.content);
            kinds.append(token.isSeparator ? 'S' : 'W');
        }
        // tokenize keeps every character, and its tokens alternate between separators and words.
        assertEquals(text, joined.toString());
        assertEquals("SWSWS", kinds.toString());
        assertEquals(",, ", tokens.get(2).content);
    }
}
