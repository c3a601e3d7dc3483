/*
 * A printf-like formatter that expands lazily. format() builds a Format and calls toString, which
 * on its first call with a non-empty argument list allocates a FormatBuffer and runs parseFormat;
 * with no arguments the pattern is returned verbatim. parseFormat walks the pattern and stores
 * each conversion's width, flags and precision in instance fields, which FormatBuffer then reads
 * while appending, so those fields are scratch state reset for every '%'. Problems are printed
 * through reportError instead of thrown, and a malformed pattern stops output at the point
 * reached.
 */
package flipboard.toolbox;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Lightweight printf-style formatter. Example:
 *<pre>
 * Format.format("%d items, %1$,d total", 9876) =>  9876 items, 9,876 total
 *</pre>
 *
 * Supported formatting:
 *<ul>
 * <li><code>%%</code> prints a % character.</li>
 * <li><code>%<i>&lt;conversion-char&gt;</i></code> - appends the next argument using the conversion character.
 *    Supported are d, u, x, X, s, c, f, e, E (throwables) and t, T (current stack trace).</li>
 * <li><code>%<i>&lt;arg-index&gt;</i>$<i>&lt;conversion-char&gt;</i></code> - explicitly indexed argument (starting with 1).</li>
 * <li>Flags: <code>-</code> pads to the right instead of the left, <code>0</code> pads with zeros instead of spaces,
 *    <code>*</code> takes the width from the next argument.</li>
 * <li><code>%,d</code> - groups numbers in chunks of 3 to show thousands.</li>
 *</ul>
 * Formatting errors are printed instead of thrown.
 */
public class Format {
    static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
    static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Used by appendStackTrace to skip leading frames from this class. Because it is a prefix
     * match, it also skips the nested FormatBuffer and Exception classes.
     */
    static final String CLASS_NAME = Format.class.getName();

    public static String format(String fmt, Object... args) {
        return new Format(fmt, args).toString();
    }

    /**
     * A separator goes before every element except the first, and an empty iterable yields "".
     * Each element is converted with toString, so a null element throws.
     */
    public static String join(String separator, Iterable elements) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Object element : elements) {
            if (n++ > 0) {
                sb.append(separator);
            }
            sb.append(element.toString());
        }
        return sb.toString();
    }

    final String pattern;
    final Object[] args;

    Format(final String msg, Object... args) {
        this.pattern = msg;
        this.args = args;
    }

    /**
     * Stays null until the first toString call with arguments; it then caches the formatted text
     * for any later calls.
     */
    FormatBuffer buffer;

    // Values used by actual formatting.
    int width;
    /**
     * Reset for each conversion by parseFormat and read by FormatBuffer during appending and
     * padding.
     */
    boolean widthFromArg;
    boolean leftAlign;
    boolean zeroPad;
    int precision;
    boolean groupThousands;

    /**
     * iArg tracks the next implicit argument. An explicit index or '*' changes how it advances.
     */
    void parseFormat(final String pattern, final Object[] args) {
        int len = pattern.length();
        int iArg = 0;
        for (int i = 0; i < len; i++) {
            char ch = pattern.charAt(i);
            if (ch != '%') {
                buffer.append(ch);
                continue;
            }
            final int start = i;
            width = 0;
            // A trailing '%' is reported as malformed, and the buffer keeps only the text before
            // it.
            if (checkIndex(++i, len)) {
                return; // ERROR
            }
            int nArg = 0;
            ch = pattern.charAt(i);
            // Either an explicit argument index (followed by '$') or a width.
            if (ch >= '1' && ch <= '9') {
                nArg = ch - '0';
                for (;;) {
                    if (++i >= len) {
                        nArg = 0;
                        break;
                    }
                    ch = pattern.charAt(i);
                    if (ch == '$') {
                        i++;
                        break;
                    }
                    else if (ch < '0' || ch > '9') {
                        width = nArg;
                        nArg = 0;
                        break;
                    }
                    else
                        nArg = nArg*10 + (ch - '0');
                }
            }
            widthFromArg = false;
            zeroPad = false;
            groupThousands = false;
            leftAlign = false;
            // Flags are read only when no width was parsed above, so they can follow an index, as
            // in "%1$,d", but not a width.
            if (width == 0) {
                // [-,*0]
                flags:
                for (;;) {
                    ch = pattern.charAt(i);
                    switch (ch) {
                    case '*':
                        widthFromArg = true;
                        break;
                    case '0':
                        zeroPad = true;
                        break;
                    case ',':
                        groupThousands = true;
                        break;
                    case '-':
                        leftAlign = true;
                        break;
                    default:
                        break flags;
                    } // switch
                    if (++i >= len) {
                        break;
                    }
                }
                if (checkIndex(i, len)) {
                    return; // ERROR
                }
                width = 0;
                // '*' consumes the next implicit argument as the width, before the value argument
                // itself.
                if (widthFromArg) {
                    if (iArg >= args.length) {
                        reportError(new Exception("missing argument for %s at index %d",
                                                        pattern.substring(start, i+1), start));
                    } else {
                        Number w = (Number) args[iArg++];
                        width = w.intValue();
                    }
                } else {
                    // Digits after the flags form the width; for "%-8s" this gives 8.
                    while (ch >= '0' && ch <= '9') {
                        width = width*10 + (ch - '0');
                        if (++i >= len) {
                            break;
                        }
                        ch = pattern.charAt(i);
                    }
                }
            }
            if (checkIndex(i, len)) {
                return; // ERROR
            }
            // A precision of -1 means none was given; only appendFloat uses it. "%.2f" sets it to
            // 2.
            precision = -1;
            if (ch == '.') {
                precision = 0;
                for (;;) {
                    if (++i >= len) {
                        break;
                    }
                    ch = pattern.charAt(i);
                    if (ch < '0' || ch > '9') {
                        break;
                    }
                    precision = precision *10 + (ch - '0');
                }
            }

            if (checkIndex(i, len)) {
                return; // ERROR
            }
            // "%%" emits a single '%' and consumes no argument; "%t" and "%T" consume none either.
            if (ch == '%') {
                buffer.append('%');
            } else if (ch == 't' || ch == 'T') {
                // Append the current stack trace.
                buffer.dumpStack(ch == 'T', width);
            } else {
                int nextArg;
                // With "%2$s %s" and arguments (a, b), the first conversion prints b and restores
                // iArg to 0, so the second prints a.
                if (nArg > 0) {
                    // An explicit index does not advance the implicit argument position.
                    nextArg = iArg;
                    iArg = nArg - 1;
                } else {
                    nextArg = iArg + 1;
                }
                // A missing argument is reported and printed as "???", and formatting continues.
                if (iArg >= args.length) {
                    reportError(new Exception("missing argument for %s at index %d",pattern.substring(start, i+1), start));
                    buffer.appendConversion('s',"???");
                } else {
                    buffer.appendConversion(ch, args[iArg]);
                }
                iArg = nextArg;
            }
        }
    }

    /**
     * Returns true, after reporting, when the pattern ended in the middle of a conversion.
     */
    boolean checkIndex(final int i, final int len) {
        if (i >= len) {
            reportError(new Exception("malformed format: %s at index %d", pattern, i));
            return true;
        }
        return false;
    }

    /** Instead of throwing the exception, print it to stdout. */
    void reportError(RuntimeException ex) {
        System.out.println("ERROR: suppressing format exception: "+ex);
    }

    @SuppressWarnings("serial")
    static class Exception extends RuntimeException {
        Exception(String str, Object... args) {
            super(new Format (str, args).toString());
        }
    }

    /**
     * The capacity guess is three times the pattern length; the buffer grows on demand if that is
     * not enough.
     */
    private void formatIfNeeded() {
        if (args.length > 0 && buffer == null) {
            buffer = new FormatBuffer(pattern.length()*3);
            parseFormat(pattern, args);
        }
    }

    @Override
    public String toString() {
        formatIfNeeded();
        return buffer == null ? pattern : buffer.toString();
    }

    /**
     * A growable char array that is an inner class, so it reads the enclosing Format's width, flag
     * and precision fields directly.
     */
    final class FormatBuffer implements CharSequence {
        char[] chars;
        int count;
        
        FormatBuffer(int init) {
            chars = new char[init];
        }

        public char charAt(int i) {
            if (i >= count) {
                throw new IndexOutOfBoundsException(i+" >= limit="+count);
            }
            return chars[i];
        }

        public CharSequence subSequence(int i, int j) {
            throw new UnsupportedOperationException();
        }

        public int length() {
            return count;
        }

        void append(final char ch) {
            // Grows when the array is full.
            if (count == chars.length) {
                ensureCapacity(count+1);
            }
            chars[count++] = ch;
        }

        /**
         * i0 marks where this conversion's output begins, so the padding below measures only this
         * value. Both 'd' and 'u' print signed decimals. A Double goes through longValue and a
         * Float through intValue, so the fraction is truncated.
         */
        void appendConversion(char conv, Object value) {
            int i0 = count;
            try {
                switch (conv) {
                case 'd':
                case 'u':  appendLong(value instanceof Long || value instanceof Double ? ((Number) value).longValue()
                        : value instanceof Integer || value instanceof Float ? ((Number) value).intValue()
                        : value instanceof Short ? ((Number) value).shortValue()
                        : value instanceof Byte ? ((Number) value).byteValue()
                        : ((Number) value).longValue());
                break;
                case 'f': appendFloat(((Number) value).floatValue());
                break;
                case 'e':
                // A null throwable prints "null".
                case 'E': if (!appendThrowable((Throwable) value,
                        conv == 'E', width)) {
                    appendString("null");
                }
                break;
                case 'x':
                case 'X': {
                    // Masking to the boxed type's width makes an Integer -1 print as "ffffffff"
                    // instead of sixteen f's.
                    long v = ((Number) value).longValue();
                    // Treat as unsigned.
                    if (value instanceof Integer)
                        v = v & 0xFFFFFFFFL;
                    else if (value instanceof Short)
                        v = v & 0xFFFFL;
                    else if (value instanceof Byte)
                        v = v & 0xFFL;
                    appendHex(v, conv == 'X');
                }                
                break;
                // A nested Format is expanded into this same buffer with its own pattern and
                // arguments.
                case 's': if (value == null) value = "null";
                if (value instanceof Format) {
                    // A nested Format is expanded into this buffer.
                    Format fmt = (Format) value;
                    parseFormat(fmt.pattern, fmt.args);
                } else {
                    appendString(value.toString());
                }
                break;
                case 'c':
                    if (value instanceof Character) {
                        append(((Character) value).charValue());
                    }
                    else {
                        // Numbers are masked to 16 bits, so 65 gives 'A'.
                        int c = ((Number) value).intValue();
                        // Treat as unsigned
                        c = c & 0xFFFF;
                        append((char) c);
                    }
                    break;
                    
                default: reportError(new IllegalArgumentException("%"+conv+": not supported. SORRY!"));
                }
            } catch (ClassCastException ex) {
                reportError(new Exception("%s not compatible with %%%s", value.getClass(), conv));
                appendString("???");
            } catch (NullPointerException ex) {
                reportError(new Exception("null not compatible with %%%s", conv));
                appendString("???");
            }
            // Pad the converted value to the requested width.
            if (width > 0) {
                int count = this.count - i0;
                int padding = width - count;
                if (padding > 0) {
                    char padChar = zeroPad ? '0' : ' ';
                    if (! leftAlign) {
                        // Zero padding goes after a minus sign. For -42 at width 5, "-42" skips
                        // the sign, shifts "42" right by 2 and fills "00", giving "-0042".
                        if (zeroPad && (conv == 'd' || conv == 'u') && count > 0 && chars[i0] == '-') {
                            i0++;
                            count--;
                        }
                        if (this.count + padding >= chars.length) {
                            ensureCapacity(this.count + padding);
                        }
                        System.arraycopy(chars, i0, chars, i0+padding, count);
                        this.count += padding;
                        while (--padding >= 0) {
                            chars[i0++] = padChar;
                        }
                    } else {
                        // Left alignment pads after the value, so "ab" at width 4 gains two pad
                        // characters.
                        while (count++ < width) {
                            append(padChar);
                        }
                    }
                }
            }
        }

        /**
         * The sign is appended before start, so the reversal leaves it first. With grouping, 9876
         * is written as "678,9" and reversed to "9,876".
         */
        void appendLong(long v) {
            if (v < 0) {
                append('-');
                v = -v;
            }
            int start = this.count;
            int ngroup = 0;
            for (;;) {
                if (groupThousands && ngroup == 3) {
                    append(',');
                    ngroup = 0;
                }
                // Digits are appended in reverse order and flipped at the end.
                append((char) ('0'+(v % 10)));
                ngroup++;

                v = v / 10;
                if (v == 0) {
                    break;
                }
            }
            reverseFrom(start);
        }

        /** Print in hex. The value is treated as unsigned. */
        void appendHex(final long v0, final boolean uppercase) {
            long v = v0;
            char[] digits = uppercase ? HEX_UPPER : HEX_LOWER;
            int start = this.count;
            for (;;) {
                append(digits[(int) (v & 0xF)]);
                v >>>= 4;
                if (v == 0)
                    break;
            }
            reverseFrom(start);
        }
        
        /**
         * Reverses chars[start..count) in place by swapping from both ends.
         */
        private void reverseFrom(final int start) {
            int i = start, j = count;
            while (j-i >= 2) {
                char t = chars[i];
                chars[i] = chars [--j];
                chars[j] = t;
                i++;
            }
        }

        /**
         * Without a precision, Float.toString is used unchanged. With one, the value is rounded
         * HALF_UP through BigDecimal, so 1.5f with ".0" gives "2". NaN and infinities are left
         * alone because BigDecimal cannot parse them.
         */
        void appendFloat(final float value) {
            int p = precision;
            String s = Float.toString(value);
            
            if (p >= 0 && !Float.isNaN(value) && !Float.isInfinite(value)) {
                s = new BigDecimal(s).setScale(p, RoundingMode.HALF_UP).toPlainString();
            }
            appendString(s);
        }

        /**
         * Right-justifies by width minus length when not left-aligned; longer strings are not
         * truncated.
         */
        void appendString(String s) {
            final int len = s.length();
            int padChar = zeroPad ? '0' : ' ';
            if (!leftAlign && width > 0) {
                for (int i = width - len;   --i >= 0; ) {
                    append((char) padChar);
                }
            }
            if (count + len >= chars.length) {
                ensureCapacity(count + len);
            }
            s.getChars(0, len, chars, count);
            count += len;
        }

        /**
         * The exception is created here so that its trace is the caller's current stack once this
         * class's own frames are skipped.
         */
        void dumpStack(final boolean narrow, final int limit) {
            appendThrowable(new Format.Exception("dump stack"), narrow, limit);
        }

        /**
         * Recurses to the innermost cause first, so causes print before their wrappers, joined by
         * a newline or ", ". Returns false only for null.
         */
        boolean appendThrowable(Throwable th, boolean narrow, final int limit) {
            if (th == null) {
                return false;
            }
            if (appendThrowable(th.getCause(), narrow, limit))
                        appendString(narrow ? "\n" : ", ");
            appendStackTrace(th, narrow, limit);
            return true;
        }

        /**
         * The '-' flag is reused here to print every frame. Otherwise each run of frames outside
         * the app's own package collapses into one "...". limit counts only printed frames: a
         * negative value is made positive and 0 becomes 20. narrow prints full frames on new
         * lines; otherwise frames are shown compactly as "Class:method:line" separated by commas.
         */
        void appendStackTrace(Throwable tr, boolean narrow, int limit) {
            boolean rev = Format.this.leftAlign;
            StackTraceElement[] stack = tr.getStackTrace();
            if (limit < 0) {
                limit = -limit;
            } else if (limit == 0) {
                limit = 20;
            }
            appendString(tr.getClass().getName() + ": " + tr.getLocalizedMessage());
            boolean empty = true, skip = true, elk = false;
            for (int i = 0; i < stack.length && limit > 0; i++) {
                StackTraceElement el = stack[i];
                String clname = el.getClassName();
                if (skip) {
                    if (clname.startsWith(CLASS_NAME))
                        continue;
                    skip = false;
                }
                String s;
                if (!rev && !clname.startsWith("flipboard.")) {
                    // Collapse consecutive non-app frames into a single "...".
                    if (!elk) {
                        s = "...";
                        elk = true;
                        appendString(narrow ? "\n    " : ", ");
                        appendString(s);
                    }
                } else {
                    if (!narrow) {
                        int dot = clname.lastIndexOf('.');
                        if (dot >= 0)
                            clname = clname.substring(dot+1);
                        s = Format.format("%s:%s:%d", clname, el.getMethodName(), el.getLineNumber());
                    } else {
                        s = el.toString();
                    }
                    limit--;
                    elk = false;
                    appendString(narrow ? "\n    " : ", ");
                    appendString(s);
                }
                empty = false;
            }
            // Reached only when every frame was skipped as belonging to this class, or the trace
            // was empty.
            if (empty) {
                appendString("<no stack trace>");
            }
        }

        /**
         * Allocates twice the requested size and copies only the used portion.
         */
        private void ensureCapacity(int n) {
            char[] x = new char[n*2];
            System.arraycopy(chars, 0, x, 0, count);
            chars = x;
        }
        
        @Override
        public String toString() {
            return new String(chars, 0, count);
        }
    }
    
}
