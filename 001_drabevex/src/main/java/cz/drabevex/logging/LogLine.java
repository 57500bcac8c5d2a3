/*
 * Holds one application log entry as date, time, source, level and message strings. It can be
 * built from fields, from a raw string, from a tokenizer over a space-separated line with a
 * bracketed source, or stamped with the current date and time. A line that does not begin with a
 * 10-character date and an 8-character time becomes a continuation line: its date and time are
 * empty and its whole text is the message. write serializes the entry back to the same layout.
 */
package cz.drabevex.logging;

import cz.drabevex.securewinbox.utils.DateUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

public class LogLine {

    private String date;
    private String time;
    private String src;
    private String level;
    private String msg;

    private static final Charset utf8 = Charset.forName("utf-8");

    public LogLine(String date, String time, String src, String level, String msg) {
        this.date = date;
        this.time = time;
        this.src = src;
        this.level = level;
        this.msg = msg;
    }

    public LogLine(String line) {
        // Splits on spaces that are not followed by a closing bracket before any opening one,
        // meaning spaces outside [...], into at most five parts so the message keeps its spaces;
        // "D T [main worker] INFO a b" gives D, T, "[main worker]", INFO and "a b", with the
        // brackets left in src.
        String[] tokens = line.split(" (?![^\\[\\]]*+\\])", 5);
        if(tokens.length == 5 && (tokens[0].length() == 10) && (tokens[1].length() == 8)) {
            this.date = tokens[0];
            this.time = tokens[1];
            // Drops the leading zero of the hour, so "09:15:00" becomes "9:15:00"; write restores
            // it whenever time has 7 characters.
            if(time.startsWith("0")) {
                this.time = this.time.substring(1);
            }
            this.src = tokens[2];
            this.level = tokens[3];
            this.msg = tokens[4];
        } else { // exception line
            this.date = "";
            this.time = "";
            this.src = "";
            this.level = "";
            this.msg = line;
        }
    }


    public LogLine(CSVTokenizer tokenizer) {
        date = tokenizer.next();
        // The tokenizer has already removed the brackets around src. A first token that is not 10
        // characters long or does not start with a digit turns the whole line into a text line.
        if(date.isEmpty() || (date.length() != 10) || !Character.isDigit(date.charAt(0))) {
            mkTextLine(tokenizer);
        } else {
            time = tokenizer.next();
            if(time.isEmpty() || (time.length() != 8) || !Character.isDigit(time.charAt(0))) {
                mkTextLine(tokenizer);
            } else {
                if(time.startsWith("0")) {
                    time = time.substring(1);
                }
                src = tokenizer.next();
                level = tokenizer.next();
                // rest keeps the message exactly as written, including spaces and brackets.
                msg = tokenizer.rest();
            }
        }
    }

    private void mkTextLine(CSVTokenizer tokenizer) {
        date = "";
        time = ""; // exception line
        src = "";
        // Unlike the string constructor, tokenizer text lines get level WARN, which
        // ExceptionFilter overwrites with the preceding entry's level when it keeps the line.
        level = "WARN";
        msg = tokenizer.getText().toString();
    }

    /**
     * Uses DateUtil to stamp the current date and time; src is not set here.
     */
    public LogLine(String level, String msg) {
        Calendar cal = Calendar.getInstance();
        Date dt = cal.getTime();
        this.date = DateUtil.printISODate(dt);
        this.time = DateUtil.printISOTime(dt);
        this.level = level;
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void write(OutputStream out) throws IOException {
        // Continuation lines are written as the message alone, prefixed by a tab.
        if(time.isEmpty()) { // exception line
            out.write(("\t" + msg + "\n").getBytes(utf8));
        } else {
            out.write((date + " " + (time.length() == 7 ? "0" + time : time) + " [" + src +"] " + level + " " + msg + "\n").getBytes(utf8));
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
