package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.util.ValueUtil;

import java.lang.ref.SoftReference;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TextUtils {

    public static final String EMPTY_STRING = "";

    private static final Map<Character, Character> nationalChars = new HashMap<>();
    private static final Character[] UTF_16 = { 0x011b, 0x0161, 0x010d, 0x0159, 0x017e, 0x00fd, 0x00e1, 0x00ed, 0x00e9,
        0x00f3, 0x00fa, 0x016f, 0x010f, 0x0165, 0x0148, 0x011a, 0x0160, 0x010c, 0x0158, 0x017d,
        0x00dd, 0x00c1, 0x00cd, 0x00c9, 0x00d3, 0x016e, 0x00da, 0x010e, 0x0164, 0x0147, 0x00e4,
        0x010f, 0x013a, 0x013e, 0x0148, 0x0155, 0x0165, 0x00fa, 0x00c4, 0x010e, 0x0139, 0x013d,
        0x0147, 0x0154, 0x0164, 0x00da, 0x00f4, 0x00d4 };
    private static final Character[] US_ASCII = { 'e', 's', 'c', 'r', 'z', 'y', 'a', 'i', 'e', 'o', 'u', 'u', 'd', 't', 'n',
        'E', 'S', 'C', 'R', 'Z', 'Y', 'A', 'I', 'E', 'O', 'U', 'U', 'D', 'T', 'N', 'a', 'd', 'l',
        'l', 'n', 'r', 't', 'u', 'A', 'D', 'L', 'L', 'N', 'R', 'T', 'U', 'o', 'O' };
    static {
        // UTF_16 and US_ASCII are paired by index and must stay the same length. A shorter
        // US_ASCII array would throw during class initialisation. A code point listed twice keeps
        // the mapping of its later entry.
        for (int i = 0; i < UTF_16.length; ++i) {
            nationalChars.put(UTF_16[i], US_ASCII[i]);
        }
    }

    /** Vraci vstup bez diakritiky (varianta pro CZ a SK znaky). */
    public static String stripDiacritics(String input) {
        // Each char maps to exactly one char, so the output has the input's length. Characters not
        // in the table pass through unchanged, and null input throws.
        StringBuilder buffer = new StringBuilder(input.length());

        for (int i = 0; i < input.length(); ++i) {
            char inputChar = input.charAt(i);
            Character transformedChar = nationalChars.get(inputChar);

            if (transformedChar != null) {
                buffer.append(transformedChar);
            } else {
                buffer.append(inputChar);
            }
        }

        return buffer.toString();
    }

    /** Odebere ze vstupu vsechny dodane znaky (binarni vyhledavani). */
    public static String strip(String input, String forbiddenChars) {
        char[] sortedChars = forbiddenChars.toCharArray();
        // binarni vyhledavani vyzaduje serazene pole
        Arrays.sort(sortedChars);

        return strip(input, sortedChars);
    }

    /** Odebere ze vstupu vsechny dodane znaky (binarni vyhledavani, pole musi byt serazene). */
    public static String strip(String input, char[] forbiddenChars) {
        StringBuilder buffer = new StringBuilder(input.length());

        for (char ch: input.toCharArray()) {
            // binarySearch needs forbiddenChars sorted ascending. On an unsorted array the result
            // is undefined, and some listed characters may survive.
            if (Arrays.binarySearch(forbiddenChars, ch) < 0) {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    /***************/
    /** REPEATERS **/
    /***************/

    /**
     * Vrati prazdny retezec o zadany velikosti.
     * @param size pocet spacek v retezci
     * @return String vyplneny spacemi
     */
    public static String empty(int size) {
        return repeat(' ', size);
    }

    /** Repeats pattern N times. */
    public static String repeat(String str, int n) {
        int len = str.length();

        if ((len <= 0) || (n <= 0)) {
            return EMPTY_STRING;
        } else if (len == 1) {
            // A one-character pattern goes to the char[] fill rather than the append loop.
            return repeat(str.charAt(0), n);
        }

        // n * len must fit in an int. A product that wraps negative makes the StringBuilder
        // constructor throw.
        StringBuilder result = new StringBuilder(n * len);

        for (int i = 0; i < n; i++) {
            result.append(str);
        }

        return result.toString();
    }

    /** Repeats character N times. */
    public static String repeat(char c, int n) {
        // A zero or negative count gives the empty string.
        if (n > 0) {
            char[] result = new char[n];
            Arrays.fill(result, c);

            return new String(result, 0, n);
        }

        return EMPTY_STRING;
    }

    /***************/
    /** CONCATS **/
    /***************/

    /**
     * Spoji dva objekty do stringu (= neobsahuje mezi nimi oddelovaci znak).
     * Objekty mohou byt i null (v takovem pripade je objekt vynechan).
     * Objekty samy o sobe musi mit smysluplny toString(), ne tridy xyz@1234ff4.
     * @param str1 prvni pripojovany objekt
     * @param str2 druhy pripojovany objekt
     * @return String spojeny objekt1 + objekt2
     */
    public static String concat(Object str1, Object str2) {
        String result;

        if (str1 != null) {
            if (str2 != null) {
                result = concat2(str1.toString(), str2.toString());
            } else {
                result = str1.toString();
            }
        } else {
            if (str2 != null) {
                result = str2.toString();
            } else {
                result = EMPTY_STRING;
            }
        }

        return result;
    }

    /**
     * Spoji tri objekty do stringu (= neobsahuje mezi nimi oddelovaci znak).
     * Objekty mohou byt i null (v takovem pripade je objekt vynechan).
     * Objekty samy o sobe musi mit smysluplny toString(), ne tridy xyz@1234ff4.
     * @param str1 prvni pripojovany objekt
     * @param str2 druhy pripojovany objekt
     * @param str3 treti pripojovany objekt
     * @return String spojeny objekt1 + objekt2 + objekt3
     */
    public static String concat(Object str1, Object str2, Object str3) {
        String result;

        if (str1 != null) {
            if (str2 != null) {
                if (str3 != null) {
                    result = concat3(str1.toString(), str2.toString(), str3.toString());
                } else {
                    result = concat2(str1.toString(), str2.toString());
                }
            } else {
                if (str3 != null) {
                    result = concat2(str1.toString(), str3.toString());
                } else {
                    result = str1.toString();
                }
            }
        } else {
            if (str2 != null) {
                if (str3 != null) {
                    result = concat2(str2.toString(), str3.toString());
                } else {
                    result = str2.toString();
                }
            } else {
                if (str3 != null) {
                    result = str3.toString();
                } else {
                    result = EMPTY_STRING;
                }
            }
        }

        return result;
    }

    /**
     * Spoji ctyri objekty do stringu (= neobsahuje mezi nimi oddelovaci znak).
     * Objekty mohou byt i null (v takovem pripade je objekt vynechan).
     * Objekty samy o sobe musi mit smysluplny toString(), ne tridy xyz@1234ff4.
     * @param str1 prvni pripojovany objekt
     * @param str2 druhy pripojovany objekt
     * @param str3 treti pripojovany objekt
     * @param str4 ctvrty pripojovany objekt
     * @return String spojeny objekt1 + objekt2 + objekt3 + objekt4
     */
    public static String concat(Object str1, Object str2, Object str3, Object str4) {
        String result;

        if (str1 != null) {
            if (str2 != null) {
                if (str3 != null) {
                    if (str4 != null) {
                        result = concat4(str1.toString(), str2.toString(), str3.toString(), str4.toString());
                    } else { // str4 == null
                        result = concat3(str1.toString(), str2.toString(), str3.toString());
                    }
                } else { // str3 == null
                    if (str4 != null) {
                        result = concat3(str1.toString(), str2.toString(), str4.toString());
                    } else { // str4 == null
                        result = concat2(str1.toString(), str2.toString());
                    }
                }
            } else { // str2 == null
                if (str3 != null) {
                    if (str4 != null) {
                        result = concat3(str1.toString(), str3.toString(), str4.toString());
                    } else { // str4 == null
                        result = concat2(str1.toString(), str3.toString());
                    }
                } else { // str3 == null
                    if (str4 != null) {
                        result = concat2(str1.toString(), str4.toString());
                    } else { // str4 == null
                        result = str1.toString();
                    }
                }
            }
        } else { // str1 == null
            if (str2 != null) {
                if (str3 != null) {
                    if (str4 != null) {
                        result = concat3(str2.toString(), str3.toString(), str4.toString());
                    } else { // str4 == null
                        result = concat2(str2.toString(), str3.toString());
                    }
                } else { // str3 == null
                    if (str4 != null) {
                        result = concat2(str2.toString(), str4.toString());
                    } else { // str4 == null
                        result = str2.toString();
                    }
                }
            } else { // str2 == null
                if (str3 != null) {
                    if (str4 != null) {
                        result = concat2(str3.toString(), str4.toString());
                    } else { // str4 == null
                        result = str3.toString();
                    }
                } else { // str3 == null
                    if (str4 != null) {
                        result = str4.toString();
                    } else { // str4 == null
                        result = EMPTY_STRING;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Spoji pet objektu do stringu (= neobsahuje mezi nimi oddelovaci znak).
     * Objekty mohou byt i null (v takovem pripade je objekt vynechan).
     * Objekty samy o sobe musi mit smysluplny toString(), ne tridy xyz@1234ff4.
     * @param str1 prvni pripojovany objekt
     * @param str2 druhy pripojovany objekt
     * @param str3 treti pripojovany objekt
     * @param str4 ctvrty pripojovany objekt
     * @param str5 paty pripojovany objekt
     * @return String spojeny objekt1 + objekt2 + objekt3 + objekt4 + objekt5
     */
    public static String concat(Object str1, Object str2, Object str3, Object str4, Object str5) {
        String result;

        if (str1 == null) { // + 4
            // Each branch drops the first null argument and hands the rest to the four-argument
            // overload. That overload removes any further nulls, so the order of the non-null
            // values is kept.
            result = concat(str2, str3, str4, str5);
        } else if (str2 == null) { // str1 + 3
            result = concat(str1, str3, str4, str5);
        } else if (str3 == null) { // str1, str2 + 2
            result = concat(str1, str2, str4, str5);
        } else if (str4 == null) { // str1, str2, str3 + 1
            result = concat(str1, str2, str3, str5);
        } else if (str5 == null) { // str1, str2, str3, str4 + 0
            result = concat(str1, str2, str3, str4);
        } else {
            result = concat5(str1.toString(), str2.toString(), str3.toString(), str4.toString(), str5.toString());
        }

        return result;
    }

    private static String concat2(String str1, String str2) {
        // concat2 to concat5 build in the thread's shared buffer. toString copies the text out
        // before the buffer can be handed out again. The capacities are only starting sizes.
        return TextUtils.newBuffer(16).append(str1).append(str2).toString();
    }

    private static String concat3(String str1, String str2, String str3) {
        return TextUtils.newBuffer(24).append(str1).append(str2).append(str3).toString();
    }

    private static String concat4(String str1, String str2, String str3, String str4) {
        return TextUtils.newBuffer(24).append(str1).append(str2).append(str3).append(str4).toString();
    }

    private static String concat5(String str1, String str2, String str3, String str4, String str5) {
        return TextUtils.newBuffer(32).append(str1).append(str2).append(str3).append(str4).append(str5).toString();
    }

    /**
     * Spoji objekty do stringu (= neobsahuje mezi nimi oddelovaci znak).
     * Objekty mohou byt i null (v takovem pripade je objekt vynechan).
     * Objekty samy o sobe musi mit smysluplny toString(), ne tridy xyz@1234ff4.
     * @param first prvni pripojovany objekt
     * @param add ostatni objekty, mohou byt i vypusteny jako null dela prazdny retezec
     * @return String spojeny objekt1 + objekt2 + ...
     */
    public static String concat(String first, Object... add) {
        if (first == null) {
            return concatN(add);
        } else if (add == null) {
            return first;
        } else {
            // Ten characters per extra argument is a capacity guess: three extra arguments reserve
            // 30 characters beyond first.
            StringBuilder result = new StringBuilder(first.length() + add.length * 10).append(first);

            return concatN(result, add);
        }
    }

    /**
     * Spoji objekty do stringu (= neobsahuje mezi nimi oddelovaci znak).
     * Objekty mohou byt i null (v takovem pripade je objekt vynechan).
     * Objekty samy o sobe musi mit smysluplny toString(), ne tridy xyz@1234ff4.
     * @param first prvni pripojovany objekt
     * @param add ostatni objekty, mohou byt i vypusteny jako null dela prazdny retezec
     * @return String spojeny objekt1 + objekt2 + ...
     */
    public static String concat(Object first, Object... add) {
        if (first == null) {
            return concatN(add);
        } else if (add == null) {
            return first.toString();
        } else {
            String str = first.toString();

            // Calls with two to five arguments reach the fixed-arity overloads above, because Java
            // picks them before any varargs method. This one is used for more arguments or an
            // explicit array.
            return concatN(new StringBuilder(16 + add.length * 10).append(str), add);
        }
    }

    private static String concatN(Object... add) {
        if (add == null) {
            return EMPTY_STRING;
        }

        // A null element inside add is skipped. A null add array as a whole gives the empty
        // string.
        StringBuilder result = new StringBuilder(add.length * 10);

        return concatN(result, add);
    }

    private static String concatN(StringBuilder result, Object... add) {
        for (Object s: add) {
            if (s != null) {
                result.append(s.toString());
            }
        }

        return result.toString();
    }

    /***************/
    /** PADDINGS  **/
    /***************/

    /**
     * Returns the given string with the given padding string appended to the
     * left until the string is at least length characters.
     * <ul>
     *   <li><code>leftPadding(null, " ", 5) -> "     "</code></li>
     *   <li><code>leftPadding(null, "*", 5) -> "*****"</code></li>
     *   <li><code>leftPadding("", "a", 0) -> ""</code></li>
     *   <li><code>leftPadding("", "a", 1) -> "a"</code></li>
     *   <li><code>leftPadding("test", " ", 0) -> "test"</code></li>
     *   <li><code>leftPadding("test", " ", 1) -> "test"</code></li>
     *   <li><code>leftPadding("test", " ", 10) -> "      test"</code></li>
     *   <li><code>leftPadding("abcexample", "123", 7) -> "abcexample"</code></li>
     * </ul>
     * <p/>
     * @param str the string to pad
     * @param c the string to be used as the padding characters
     * @param size the desired size of the final string
     * @return the result string
     */
    public static String leftPadding(String str, String c, int size) {
        String result;

        if (str == null) {
            result = repeat(c, size);
        } else if (str.length() >= size) {
            result = str;
        } else {
            // The pattern is repeated once per missing character, not once per its length.
            // leftPadding("ab", "12", 4) gives "1212ab", six characters, which meets the
            // documented "at least" size. A null pattern throws in repeat.
            result = repeat(c, size - str.length()) + str;
        }

        return result;
    }

    /**
     * Returns the given string with the given padding string appended to the
     * right until the string is at least length characters.
     * <p/>
     * @param str the string to pad
     * @param c the string to be used as the padding characters
     * @param size the desired size of the final string
     * @return the result string
     */
    public static String rightPadding(String str, String c, int size) {
        String result;

        if (str == null) {
            result = repeat(c, size);
        } else if (str.length() >= size) {
            result = str;
        } else {
            result = str + repeat(c, size - str.length());
        }

        return result;
    }

    /**
     * Returns the string cut to given length.
     * @param str input string
     * @param size maximum length
     * @return the string with given maximum length
     */
    public static String trim(String str, int size) {
        String result;

        if ((str == null) || (size < 0)) {
            result = EMPTY_STRING;
        } else if (str.length() <= size) {
            result = str;
        } else {
            result = str.substring(0, size);
        }

        return result;
    }

    /**
     * Returns the string with first character converted to lower case.
     * @param str input string
     * @return result
     */
    public static String makeFirstLowercase(String str) {
        if (ValueUtil.isBlank(str)) {
            return EMPTY_STRING;
        }

        // The first character is lowered with the default locale. Anything the isBlank check
        // accepts comes back as the empty string, never null.
        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    /**
     * Returns the string with first character converted to upper case.
     * @param str input string
     * @return result
     */
    public static String makeFirstUppercase(String str) {
        if (ValueUtil.isBlank(str)) {
            return EMPTY_STRING;
        }

        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /** Hexa cislice indexovane svou hodnotou 0 az 15. */
    private static final String[] DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

    /**
     * Vrati byte pole zapsane jako hexa retezec (bez separatoru).
     * Velikost retezce je dvojnasobna vuci poctu byte v poli.
     * Napr. vstup: byte[]{ 0xFF, 0x23 }, vystupem je retezec "FF23".
     * @param data
     * @return String reprezentujici byte pole v hexa podobe ve dvojitem poctu byte
     */
    public static String getBytesAsHexStr(byte[] data) {
        if (data == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(data.length * 2);

        for (int i = 0; i < data.length; i++) {
            int j = data[i];

            // konverze zaporneho byte na kladny int
            if (j < 0) {
                // Java bytes are signed. Adding 0x100 maps -1 to 255, so it prints "FF".
                j = 0x100 + j;
            }

            // konverze dat na retezec
            int high = j / 0x10;
            int low = j % 0x10;
            // j is now 0..255, so high and low are both 0..15. For 0x23 (35), high is 2 and low is
            // 3, giving "23".
            sb.append(getIntDigitAsHexStr(high));
            sb.append(getIntDigitAsHexStr(low));
        }

        return sb.toString();
    }

    /** Vrati jeden hexa znak odpovidajici dodanemu rozsahu od 0 do 15. */
    private static String getIntDigitAsHexStr(int i) {
        if ((i >= 0) && (i <= DIGITS.length)) {
            return DIGITS[i];
        } else {
            return "";
        }
    }

    /***************/
    /** JOINERS   **/
    /***************/

    public static String join(String separator, String[] strings) {
        if (strings == null || strings.length == 0) {
            return "";
        }

        // The capacity guess reads strings[0].length(), so the first element must be non-null.
        // Later null elements and a null separator are appended as the text "null" by
        // StringBuilder.
        StringBuilder buf = new StringBuilder(strings.length * strings[0].length()).append(strings[0]);

        for (int i = 1; i < strings.length; i++) {
            buf.append(separator).append(strings[i]);
        }

        return buf.toString();
    }

    public static String join(String separator, Iterator<?> objects) {
        if (objects == null) {
            return "";
        }

        StringBuilder buf = new StringBuilder();

        if (objects.hasNext()) {
            // This consumes the iterator. An iterator with no elements gives the empty string.
            buf.append(objects.next());
        }

        while (objects.hasNext()) {
            buf.append(separator).append(objects.next());
        }

        return buf.toString();
    }

    public static String join(String separator, Collection<?> collection) {
        if (collection == null) {
            return "";
        }

        return join(separator, collection.iterator());
    }

    /***************/
    /** BREAKERS  **/
    /***************/

    /**
     * Rozlozi string na pole stringu o dane maximalni delce.
     * Pokud je zadany pozadovany rozsah 100 znaku, pak tato metoda se bude pokouset
     * najit oddelovace v okruhu u konce stringu pozadovane delky, aby zalomila
     * text po whitespace a nerozsekavala v pulce slova.
     * @param text
     * @param lineSize maximalni delka 1 stringu
     * @return String[] pole s retezci to lineSize dlouhymi, poslednim zbytek
     */
    public static String[] splitText(String text, int lineSize) {
        // konec procesu
        if (text == null) {
            return null;
        }

        // rozdelit na radky
        String[] lines = text.split("([\\\r][\\\n])|[\\\n]|[\\\r]");

        // naplnit vysledek radky maximalni delky
        boolean splitLines = false;

        // Lines are compared by trimmed length. Only when at least one line is too long are all
        // lines trimmed and rebuilt. Otherwise the split lines come back untrimmed.
        for (String line: lines) {
            if (line.trim().length() > lineSize) {
                splitLines = true;

                break;
            }
        }

        // slovni deleni
        if (splitLines) {
            List<String> ll = new ArrayList<>(lines.length);

            // vytvorit iterator na deleni slov
            BreakIterator word = BreakIterator.getWordInstance();

            // The one BreakIterator is reused for every long line, because breakLineByWords calls
            // setText on each.
            for (String line: lines) {
                String trimmedLine = line.trim();

                if (trimmedLine.length() > lineSize) {
                    breakLineByWords(ll, trimmedLine, word, lineSize);
                } else {
                    ll.add(trimmedLine);
                }
            }

            // String.split has already dropped trailing empty lines. An empty text still yields
            // one empty element, and null text returns null.
            lines = ll.toArray(new String[ll.size()]);
        }

        // ukoncit vysledkem
        return lines;
    }

    private static void breakLineByWords(List<String> ll, String line, BreakIterator word, int lineSize) {
        word.setText(line);

        int start = 0;
        int end = lineSize;

        // preceding(end + 1) gives the last word boundary at or before end, so a chunk never runs
        // past lineSize. It returns DONE only at the text start. For "aaaa bbbb cccc" with
        // lineSize 10, the boundary is 10, giving "aaaa bbbb", and the remaining 4 characters go
        // to "cccc".
        while ((end = word.preceding(end + 1)) != BreakIterator.DONE) {
            // hranice slova pred zacatkem - rozseknout natvrdo po lineSize
            if (end <= start) {
                // When no boundary lies after start, one word is longer than lineSize. It is cut
                // hard, so "abcdefghijklmnop" with lineSize 5 becomes abcde, fghij, klmno, p.
                end = start + lineSize;
            }

            // posledni usek radku
            if (end >= line.length()) {
                end = line.length();
                ll.add(line.substring(start, end).trim());

                break;
            }

            // Chunks are trimmed, so whitespace at a break is dropped and a chunk may be shorter
            // than lineSize.
            ll.add(line.substring(start, end).trim());
            start = end;
            end = start + lineSize;

            // pojisteni konce
            if (end >= line.length()) {
                end = line.length();
            }

            // zbytek se vejde do jednoho radku
            if ((end - start + 1) <= lineSize) {
                // Here the remainder fits in one line, so it is added whole and the loop ends.
                ll.add(line.substring(start, end).trim());

                break;
            }

            // udrzet index pro preceding() v platnem rozsahu
            if (end + 1 >= line.length()) {
                // preceding() throws IllegalArgumentException for an offset past the text end.
                // Keeping end at length - 2 makes the next offset end + 1 at most length - 1.
                end = line.length() - 2;
            }
        }
    }

    /***************/
    /** COMPARE     */
    /***************/

    /**
     * Case sensitive comparator. Returns true when strings are equals.
     * @param str1
     * @param str2
     * @return
     */
    public static boolean isSameString(String str1, String str2) {
        boolean result;

        // oba retezce neprazdne
        if (ValueUtil.isNotEmpty(str1) && ValueUtil.isNotEmpty(str2)) {
            // Null never equals anything here, not even another null. Two empty strings are equal,
            // but an empty string and null are not.
            result = str1.equals(str2);
        } else {
            // ošetřit 2 prázdné: '' <> null
            if (str1 != null && str2 != null && str1.length() == 0 && str2.length() == 0) {
                // jen 2 '' stringy
                result = true;
            } else {
                // jiné kombinace nejsou shodné
                result = false;
            }
        }

        return result;
    }

    /** Case insensitive comparator with diacritic awareness. */
    public static boolean isSimilarString(String str1, String str2) {
        boolean result;

        // oba retezce neprazdne
        if (ValueUtil.isNotBlank(str1) && ValueUtil.isNotBlank(str2)) {
            // Values are trimmed and their table characters replaced before the case-insensitive
            // compare, so leading and trailing whitespace does not matter.
            result = stripDiacritics(str1.trim()).equalsIgnoreCase(stripDiacritics(str2.trim()));
        } else {
            // ošetřit 2 prázdné: '' <> null
            if (ValueUtil.isBlank(str1) && ValueUtil.isBlank(str2) && str1 != null && str2 != null) {
                // Any two non-null values that both pass isBlank count as similar. Null is never
                // similar to anything.
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /** Computes simple distance of both strings. */
    public static int diffSimilarStrings(String str1, String str2) {
        // prazdne retezce se povazuji za null
        String str1t = ValueUtil.trimToNull(str1);
        String str2t = ValueUtil.trimToNull(str2);
        // The distance is the length difference plus the mismatched positions within the shorter
        // string. "Abc" against "abxd" gives 1 for length plus 1 for c/x, so 2. Null or blank on
        // one side gives the other's trimmed length.
        int result = 0;

        if ((str1t != null) && (str2t != null)) {
            // string bez diakritiky a bez case-sensitive
            String str1Conv = TextUtils.stripDiacritics(str1t).toLowerCase();
            String str2Conv = TextUtils.stripDiacritics(str2t).toLowerCase();

            // kratsi vzdy na levou stranu
            if (str1t.length() > str2t.length()) {
                // The swap keeps the shorter string on the left, so charAt(i) stays inside the
                // longer one.
                String temp = str1Conv;
                str1Conv = str2Conv;
                str2Conv = temp;
            }

            // vysledek je pro zacatek o velikost rozdilu
            int diff = str2Conv.length() - str1Conv.length();

            // kazdy rozdilny znak zvysi diff o jednicku
            for (int i = 0; i < str1Conv.length(); ++i) {
                // pokud jsou znaky ruzne
                if (str1Conv.charAt(i) != str2Conv.charAt(i)) {
                    ++diff;
                }
            }

            // vlozit hodnotu
            result = diff;
        } else {
            // jeden z retezcu je prazdny, rozdilem je delka druheho
            if (str1t != null) {
                result = str1t.length();
            } else if (str2t != null) {
                result = str2t.length();
            } else {
                // oba jsou prazdne
                result = 0;
            }
        }

        return result;
    }

    /**
     * Same value of simple objects?
     * when both valus are null, returns false!
     * @param val1
     * @param val2
     * @return true when they are not null and equals
     */
    public static boolean isSameValue(Object val1, Object val2) {
        // Two nulls are deliberately not the same value.
        return val1 != null && val2 != null && val1.equals(val2);
    }

    /***************/
    /** FORMATTERS **/
    /***************/

    /**
     * Same as String.substring(startIndex), but never throws for out of range indexes.
     * Negative index counts from the end.
     * @param a
     * @param startIndex
     * @return String
     */
    public static String safeSubstring(String a, int startIndex) {
        String result;

        if (a != null) {
            result = TextUtils.safeSubstring(a, startIndex, a.length());
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Same as String.substring(startIndex, endIndex), but never throws for out of range indexes.
     * Negative indexes count from the end.
     * @param a
     * @param startIndex
     * @param endIndex
     * @return String
     */
    public static String safeSubstring(String a, int startIndex, int endIndex) {
        String result;

        if (a != null) {
            // A negative index counts from the end. For "abcdef", start -2 becomes 4 and gives
            // "ef", and start 1 with end -1 gives "bcde". Indexes that are still negative clamp to
            // 0.
            if (startIndex < 0) {
                // pozice je od konce
                int newStart = a.length() + startIndex;

                if (newStart < 0) {
                    newStart = 0;
                }

                // newStart is never negative, so this recursion resolves in one more step. The
                // same holds for newEnd below.
                result = TextUtils.safeSubstring(a, newStart, endIndex);
            } else if (a.length() < startIndex) {
                // zacatek za koncem retezce
                result = EMPTY_STRING;
            } else if (endIndex < 0) {
                // konec je od konce
                int newEnd = a.length() + endIndex;

                if (newEnd < 0) {
                    newEnd = 0;
                }

                result = TextUtils.safeSubstring(a, startIndex, newEnd);
            } else if (endIndex <= startIndex) {
                // konec pred zacatkem
                result = EMPTY_STRING;
            } else {
                // korektni rozsah
                result = a.substring(startIndex, (a.length() < endIndex) ? a.length() : endIndex);
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Prorizne string na maximalni velikost.
     * @param txt
     * @param length max. velikost
     * @return String orez na dane velikost
     */
    public static String toLength(String txt, int length) {
        // A negative length counts from the end as in safeSubstring, so toLength("abcdef", -2)
        // gives "abcd". Null stays null.
        return TextUtils.safeSubstring(txt, 0, length);
    }

    /**
     * Doplni string na velikost tim, ze bud:
     *   zaplni pravou stranu mezerami
     *   ubere nadbytecne znaky
     * @param txt string na upravu
     * @param length cilova velikost
     * @return String
     */
    public static String fitToLength(String txt, int length) {
        String result;

        if (txt == null) {
            // Null becomes length spaces. A length of zero or less gives the empty string.
            result = empty(length);
        } else if (txt.length() < length) {
            result = txt + empty(length - txt.length());
        } else {
            result = toLength(txt, length);
        }

        return result;
    }

    /**
     * Doplni string na velikost tim, ze bud:
     *   zaplni levou stranu mezerami
     *   ubere nadbytecne znaky
     * @param txt string na upravu
     * @param length cilova velikost
     * @return String
     */
    public static String fitToLengthAlignRight(String txt, int length) {
        String result;

        if (txt == null) {
            result = empty(length);
        } else if (txt.length() < length) {
            result = empty(length - txt.length()) + txt;
        } else {
            result = toLength(txt, length);
        }

        return result;
    }

    /**
     * Odebere prvni a posledni znak retezce, pokud ma alespon 2 znaky.
     * Jinak vraci hodnotu beze zmeny.
     * @param val
     * @return removeParens
     */
    public static String removeParens(String val) {
        if (val != null && val.length() > 1) {
            // The outer characters are removed whatever they are, so "ab" becomes the empty
            // string.
            return val.substring(1, val.length() - 1);
        }

        return val;
    }

    /**
     * Odstrani z okraju zadany par zavorek.
     * Pokud nejsou splneny podminky pro odstraneni, hodnota neni zmenena.
     * @param val
     * @param open like '('
     * @param close like ')'
     * @return removeParens
     */
    public static String removeParens(String val, char open, char close) {
        if (hasParens(val, open, close)) {
            return val.substring(1, val.length() - 1);
        }

        return val;
    }

    /**
     * V hodnote je par specifickych zavorek?
     * @param val
     * @param open like '('
     * @param close like ')'
     */
    public static boolean hasParens(String val, char open, char close) {
        return val != null && val.length() > 1 && val.charAt(0) == open && val.charAt(val.length() - 1) == close;
    }

    /**
     * Odstrani delimitery na zacatku a konci, pouze, kdyz jsou stejne.
     * @param val
     * @return removeDelimiters
     */
    public static String removeDelimiters(String val) {
        if (isDelimited(val))  {
            return val.substring(1, val.length() - 1);
        }

        return val;
    }

    /**
     * Odstrani jakoukoliv dvojici delimiteru, pokud jsou prvni a posledni
     * shodne a odpovidaji nekteremu ze zadanych delimiteru.
     * @param val
     * @param delims like '"', '\'' ...
     * @return removeDelimiters
     */
    public static String removeDelimiters(String val, char... delims) {
        if (isDelimited(val, delims))  {
            return val.substring(1, val.length() - 1);
        }

        return val;
    }

    /**
     * Odstrani z okraju prvni ze zadanych retezcovych delimiteru, napr. "HODNOTA" -> HODNOTA.
     * @param val
     * @return removeDelimiters
     */
    public static String removeDelimiters(String val, String... delims) {
        if ((val != null) && (val.length() > 1)) {
            for (String delim : delims) {
                // The first delimiter in argument order that matches both ends wins. An empty
                // delimiter matches any value and leaves it unchanged.
                if (val.startsWith(delim) && val.endsWith(delim)) {
                    int delimLen = delim.length();

                    return val.substring(delimLen, val.length() - delimLen);
                }
            }
        }

        return val;
    }

    /**
     * Je hodnota obalena stejnymi dvema koncovymi znaky?
     * @param val
     */
    public static boolean isDelimited(String val) {
        return val != null && val.length() > 1 && val.charAt(0) == val.charAt(val.length() - 1);
    }

    /**
     * Je hodnota obalena stejnymi dvema koncovymi znaky z dodaneho vyctu?
     * @param val
     */
    public static boolean isDelimited(String val, char... delims) {
        if (isDelimited(val)) {
            char firstChar = val.charAt(0);

            for (char delim : delims) {
                // The value must start and end with the same character, and that character must be
                // one of delims. An empty delims list never matches.
                if (delim == firstChar) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Zacina a konci hodnota nekterym z dodanych retezcu?
     * @param val
     */
    public static boolean isDelimited(String val, String... delims) {
        if (val != null && val.length() > 1) {
            for (String delim : delims) {
                if (val.startsWith(delim) && val.endsWith(delim)) {
                    return true;
                }
            }
        }

        return false;
    }

    /***************/
    /** CACHING   **/
    /***************/

    private static final ThreadLocal<SoftReference<StringBuilder>> STRBUF_POOL = ThreadLocal.withInitial(() -> new SoftReference<>(null));

    /** Vrati znovupouzitelny StringBuilder aktualniho vlakna s vychozi kapacitou. */
    public static StringBuilder newBuffer() {
        return newBuffer(16);
    }

    /**
     * Vrati znovupouzitelny StringBuilder aktualniho vlakna naplneny dodanym retezcem.
     * @see #newBuffer(String, int)
     */
    public static StringBuilder newBuffer(String str) {
        // Unlike newBuffer(String, int), this overload needs a non-null str, because it reads its
        // length first.
        return newBuffer(str, str.length() + 16);
    }

    /** Vrati znovupouzitelny StringBuilder aktualniho vlakna, vyprazdneny a s alespon zadanou kapacitou. */
    public static StringBuilder newBuffer(int size) {
        // Each thread keeps a single StringBuilder behind a SoftReference, so the garbage
        // collector may drop it under memory pressure. Every newBuffer call on the same thread
        // then returns that same instance again. A caller must therefore finish with the buffer
        // (usually by calling toString) before anything on that thread calls newBuffer again,
        // including a toString of an object being appended.
        SoftReference<StringBuilder> ref = STRBUF_POOL.get();
        StringBuilder buf = ref.get();

        // An empty reference (from the initial supplier or after the collector cleared it) gets a
        // fresh builder. ensureCapacity never shrinks, so a reused builder keeps the largest
        // capacity it has ever reached.
        if (buf == null) {
            buf = new StringBuilder(size);
            STRBUF_POOL.set(new SoftReference<>(buf));
        } else {
            buf.ensureCapacity(size);
            // Clearing after ensureCapacity hands back an empty builder whatever the previous
            // owner left in it.
            buf.setLength(0);
        }

        return buf;
    }

    /** Vrati znovupouzitelny StringBuilder aktualniho vlakna naplneny dodanym retezcem (pokud neni null). */
    public static StringBuilder newBuffer(String str, int size) {
        StringBuilder buf = newBuffer(size);

        if (str != null) {
            buf.append(str);
        }

        return buf;
    }

    private TextUtils() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError("Forbidden use of contructor!");
    }

}
