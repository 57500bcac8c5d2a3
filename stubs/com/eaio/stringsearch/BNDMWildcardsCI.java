package com.eaio.stringsearch;

/**
 * Stand-in for the BNDMWildcardsCI string search of the com.eaio.stringsearch library, which is
 * not served here. Only the member that cz.drabevex.logging.LogFilter calls: a case-insensitive
 * byte search in which the wildcard '?' in the pattern matches any single byte. Case is folded
 * for ASCII letters only.
 */
public class BNDMWildcardsCI {

    private static final byte WILDCARD = '?';

    /**
     * Returns the index of the first match of pattern in text[textStart, textEnd), or -1.
     */
    public int searchBytes(byte[] text, int textStart, int textEnd, byte[] pattern) {
        int last = textEnd - pattern.length;
        for (int i = textStart; i <= last; i++) {
            int j = 0;
            while (j < pattern.length
                    && (pattern[j] == WILDCARD || lower(pattern[j]) == lower(text[i + j]))) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte lower(byte b) {
        return b >= 'A' && b <= 'Z' ? (byte) (b + ('a' - 'A')) : b;
    }
}
