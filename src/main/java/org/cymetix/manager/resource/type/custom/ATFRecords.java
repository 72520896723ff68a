/*
 * Splits an ATF byte stream into text records, each starting at a header line matched by
 * ATF.HEADER and running to the next header or the end of input. next pulls raw lines from line,
 * which advances offset byte by byte. A header that ends a record is held in pending so the next
 * call starts from it. start and end then give the byte range of the record just returned.
 */
package org.cymetix.manager.resource.type.custom;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

/**
 * Lazy ATF text-record cursor.
 */
final class ATFRecords implements java.io.Closeable {
    private final BufferedInputStream input;

    /**
     * Header line read one call early, kept with its terminator; pendingOffset is its byte
     * position.
     */
    private String pending;

    private long offset;
    private long pendingOffset;
    private long start;
    private long end;

    private boolean firstLine=true;

    ATFRecords(InputStream input) {
        this.input=new BufferedInputStream(input);
    }

    long start() {
        return start;
    }

    long end() {
        return end;
    }

    ATF.TextRecord next() throws java.io.IOException {
        StringBuilder nativeText=new StringBuilder();
        String id=null;
        String title=null;

        start=(pending == null?offset:pendingOffset);
        while (true) {
            long lineOffset=(pending == null?offset:pendingOffset);
            String line=pending;

            pending=null;

            if (line == null)
                line=line();

            if (line == null) {
                end=offset;

                break;
            }

            int length=line.length();

            // Terminators are trimmed only for matching; nativeText gets the untouched line, so
            // record text keeps its original endings.
            while (length > 0 && (line.charAt(length - 1) == '\r' || line.charAt(length - 1) == '\n'))
                length--;

            String content=line.substring(0, length);

            if (firstLine) {
                // A byte-order mark is dropped only on the stream's first line, and only for
                // matching.
                if (content.startsWith("\uFEFF"))
                    content=content.substring(1);

                firstLine=false;
            }

            Matcher header=ATF.HEADER.matcher(content);

            // Before the first header, only blank lines and lines starting with # are accepted,
            // and they become part of the record text.
            if (header.matches()) {
                if (id != null) {
                    pending=line;
                    pendingOffset=lineOffset;
                    end=lineOffset;

                    break;
                }

                id=header.group(1);
                title=header.group(2);

                if (title == null || title.isBlank())
                    title=id;
            } else if (id == null && !content.isBlank() && !content.startsWith("#"))
                throw new java.io.IOException("Expected an ATF text header at byte "+lineOffset+": "+content);

            nativeText.append(line);
        }

        // Null when input ends without any header, even if comment lines were consumed.
        return (id == null?null:new ATF.TextRecord(id, title, nativeText.toString()));
    }

    private String line() throws java.io.IOException {
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        int next;

        while ((next=input.read()) != -1) {
            offset++;
            bytes.write(next);

            if (next == '\n')
                break;
            else if (next != '\r')
                continue;

            // After CR one byte is peeked: LF joins the same line, anything else is pushed back,
            // so CR, LF and CRLF each end one line; "A\r\nB" yields "A\r\n" at offset 3, then "B".
            input.mark(1);

            if (input.read() == '\n') {
                bytes.write('\n');

                offset++;
            } else
                input.reset();

            break;
        }

        return (bytes.size() == 0?null:bytes.toString(StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws java.io.IOException {
        input.close();
    }
}
