package com.renmelia.utils;

import android.support.annotation.NonNull;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

/**
 * Whole-content readers that hold everything in memory.
 */
public class IoUtils {
    /**
     * Returns file content as a string.
     * <em>Do not use</em> this with files that cannot fit in the memory.
     * @param file The file
     * @return File content as String.
     * @throws IOException
     */
    public static String readFile(@NonNull final File file) throws IOException {
        // The stream is closed by readStreamWithCharset, including when reading fails.
        final InputStream in = new FileInputStream(file);
        return readStream(in);
    }

    /**
     * Returns stream content as a string. Also <b>closes</b> the stream.
     * <em>Do not use</em> this with streams that do not finish, e.g. {@link System#in} or will not fit in the memory.
     * @param in Input stream to read.
     * @return File content as String.
     * @throws IOException
     */
    public static String readStream(final InputStream in) throws IOException {
        // Only affects how many reads are made, not the result.
        final int BUF_SIZE = 1048;
        final char[] buf = new char[BUF_SIZE];
        return readStreamWithCharset(in, "UTF-8", buf);
    }

    public static String readStreamWithCharset(final InputStream in, final String charset, char[] buf) throws IOException {
        InputStreamReader r = null;
        StringWriter sw = null;
        try {
            r = new InputStreamReader(in, charset);
            sw = new StringWriter();
            int read;
            while ((read = r.read(buf)) != -1) {
                sw.write(buf, 0, read);
            }
            return sw.getBuffer().toString();
        } finally {
            // Closing the reader also closes the wrapped stream, so the caller cannot reuse it.
            IoUtils.closeQuietly(r);
            IoUtils.closeQuietly(sw);
        }
    }

    /**
     * Null-tolerant and ignores IOException from close. It is meant for cleanup in finally blocks,
     * where a failed close must not hide the real result.
     */
    public static void closeQuietly(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // do nothing
            }
        }
    }
}
