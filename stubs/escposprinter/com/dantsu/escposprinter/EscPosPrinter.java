// Stand-in for com.dantsu.escposprinter.EscPosPrinter of the ESC/POS thermal printer library, which
// no package registry serves. Only the members the app calls: it turns the library's formatted text
// into ESC/POS bytes and sends them through the printer connection.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    private static final byte[] RESET_PRINTER = {0x1B, 0x40};
    private static final byte[] LINE_FEED = {0x0A};
    /**
     * The code page a printer starts with (PC437) when no charset encoding is given.
     */
    private static final String DEFAULT_CHARSET = "IBM437";
    private static final float FEED_PAPER_MM = 20f;

    /**
     * Column tags: [L], [C] and [R] start a left, centred or right aligned column.
     */
    private static final Pattern ALIGN_TAG = Pattern.compile("\\[([LCR])\\]");
    /**
     * Style tags: <b>, <u> (type='double'), <font size='big|tall|wide|normal'> and their closing tags.
     */
    private static final Pattern STYLE_TAG = Pattern.compile("<(/?)(b|u|font)(\\s[^>]*)?>");

    private final DeviceConnection printerConnection;
    private final int printerDpi;
    private final int printerNbrCharactersPerLine;
    private final EscPosCharsetEncoding charsetEncoding;

    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine) throws EscPosConnectionException {
        this(printerConnection, printerDpi, printerWidthMM, printerNbrCharactersPerLine, null);
    }

    /**
     * Connects the printer connection if it is not yet connected.
     */
    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine, EscPosCharsetEncoding charsetEncoding)
            throws EscPosConnectionException {
        if (printerConnection == null) {
            throw new EscPosConnectionException("No printer connection.");
        }
        this.printerConnection = printerConnection.connect();
        this.printerDpi = printerDpi;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
        this.charsetEncoding = charsetEncoding;
    }

    /**
     * Prints the text line by line, then feeds 20 mm of paper. A line is split into columns by its
     * [L]/[C]/[R] tags (text before the first tag is a left column); the line's characters are shared
     * evenly between the columns and each column's text is aligned in its share.
     */
    public EscPosPrinter printFormattedText(String text) throws EscPosConnectionException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(RESET_PRINTER, 0, RESET_PRINTER.length);
        Charset charset = Charset.forName(DEFAULT_CHARSET);
        if (charsetEncoding != null) {
            charset = Charset.forName(charsetEncoding.getName());
            byte[] command = charsetEncoding.getCommand();
            bytes.write(command, 0, command.length);
        }
        for (String line : text.split("\n")) {
            writeLine(bytes, line.replace("\r", ""), charset);
        }
        int feedDots = Math.min(255, Math.round(FEED_PAPER_MM / 25.4f * printerDpi));
        bytes.write(new byte[]{0x1B, 0x4A, (byte) feedDots}, 0, 3);
        printerConnection.write(bytes.toByteArray());
        printerConnection.send();
        return this;
    }

    private void writeLine(ByteArrayOutputStream bytes, String line, Charset charset) {
        List<Character> alignments = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        Matcher matcher = ALIGN_TAG.matcher(line);
        Character alignment = null;
        int start = 0;
        while (matcher.find()) {
            String before = line.substring(start, matcher.start());
            if (alignment != null || !before.isEmpty()) {
                alignments.add(alignment == null ? 'L' : alignment);
                columns.add(before);
            }
            alignment = matcher.group(1).charAt(0);
            start = matcher.end();
        }
        String rest = line.substring(start);
        if (alignment != null || !rest.isEmpty()) {
            alignments.add(alignment == null ? 'L' : alignment);
            columns.add(rest);
        }

        boolean styled = false;
        int count = columns.size();
        for (int i = 0; i < count; i++) {
            int width = printerNbrCharactersPerLine / count;
            if (i == count - 1) {
                width = printerNbrCharactersPerLine - width * (count - 1);
            }
            String column = columns.get(i);
            int padding = Math.max(0, width - STYLE_TAG.matcher(column).replaceAll("").length());
            int left = 0;
            if (alignments.get(i) == 'R') {
                left = padding;
            } else if (alignments.get(i) == 'C') {
                left = padding / 2;
            }
            writeText(bytes, spaces(left), charset);
            styled |= writeStyledText(bytes, column, charset);
            // The last column needs no trailing spaces, which could wrap the line.
            if (i < count - 1) {
                writeText(bytes, spaces(padding - left), charset);
            }
        }
        if (styled) {
            bytes.write(new byte[]{0x1B, 0x45, 0, 0x1B, 0x2D, 0, 0x1D, 0x21, 0}, 0, 9);
        }
        bytes.write(LINE_FEED, 0, LINE_FEED.length);
    }

    /**
     * Writes the text with its style tags turned into commands; true if it had any.
     */
    private boolean writeStyledText(ByteArrayOutputStream bytes, String text, Charset charset) {
        Matcher matcher = STYLE_TAG.matcher(text);
        boolean styled = false;
        int start = 0;
        while (matcher.find()) {
            writeText(bytes, text.substring(start, matcher.start()), charset);
            boolean closing = !matcher.group(1).isEmpty();
            String attributes = matcher.group(3) == null ? "" : matcher.group(3);
            switch (matcher.group(2)) {
                case "b":
                    bytes.write(new byte[]{0x1B, 0x45, (byte) (closing ? 0 : 1)}, 0, 3);
                    break;
                case "u":
                    int underline = closing ? 0 : (attributes.contains("double") ? 2 : 1);
                    bytes.write(new byte[]{0x1B, 0x2D, (byte) underline}, 0, 3);
                    break;
                default:
                    int size = 0x00;
                    if (!closing && attributes.contains("big")) {
                        size = 0x11;
                    } else if (!closing && attributes.contains("tall")) {
                        size = 0x01;
                    } else if (!closing && attributes.contains("wide")) {
                        size = 0x10;
                    }
                    bytes.write(new byte[]{0x1D, 0x21, (byte) size}, 0, 3);
                    break;
            }
            styled = true;
            start = matcher.end();
        }
        writeText(bytes, text.substring(start), charset);
        return styled;
    }

    private static void writeText(ByteArrayOutputStream bytes, String text, Charset charset) {
        byte[] encoded = text.getBytes(charset);
        bytes.write(encoded, 0, encoded.length);
    }

    private static String spaces(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }
}
