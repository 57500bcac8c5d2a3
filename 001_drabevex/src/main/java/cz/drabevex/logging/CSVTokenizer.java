/*
 * Splits a character sequence into tokens on demand, reusing one StringBuilder for every token.
 * parse stores the text and rewinds to its start. After that, next returns successive tokens,
 * hasNext tells whether unread text remains and rest returns everything not yet read.
 */
package cz.drabevex.logging;

public class CSVTokenizer {
    private final char separator;
    private final char quoteStart;
    private final char quoteEnd;
    private CharSequence text;
    private final StringBuilder buf;
    private int pos = 0;

    public CSVTokenizer(char separator, char quoteStart, char quoteEnd, int estimatedTokenSize) {
        this.separator = separator;
        this.quoteStart = quoteStart;
        this.quoteEnd = quoteEnd;
        this.buf = new StringBuilder(estimatedTokenSize);
    }

    public void parse(CharSequence txt) {
       this.text = txt;
       pos = 0;
    }

    /**
     * Reads up to the next separator outside quotes and moves past it, drops the quote characters,
     * keeps separators inside quotes and trims the result; with ' ', '[' and ']', "[a b] c" yields
     * "a b" and then "c", and two adjacent separators yield an empty token.
     */
    public String next() {
        int limit = text.length();
        buf.setLength(0);
        boolean quoted = false;
        while(pos < limit) {
            char c = text.charAt(pos);
            if(quoted) {
                if(c == quoteEnd) {
                    quoted = false;
                } else {
                    buf.append(c);
                }
            } else {
                if(c == quoteStart) {
                    quoted = true;
                } else if(c == separator) {
                     pos++;
                     break;
                } else {
                    buf.append(c);
                }
            }
           pos++;
        }
        return buf.toString().trim();
    }

    public boolean hasNext() { return pos < text.length(); }

    /**
     * Returns the unread remainder as it is, with no trimming or quote removal, or an empty string
     * once the text is used up.
     */
    public String rest() {
        int len = text.length();
        String ret;
        if(len > pos) {
            ret = text.subSequence(pos, text.length()).toString();
        } else {
            ret = "";
        }
        return ret;
    }

    public CharSequence getText() {
        return text;
    }
}
