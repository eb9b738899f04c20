// Stand-in for the maker's IO utilities: readers and copying.
package com.torrotix.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class IO {

    public static Reader reader(InputStream in, Charset charset) {
        return new InputStreamReader(in, charset);
    }

    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    /**
     * Appends all the reader's characters to the builder.
     */
    public static void copy(Reader reader, StringBuilder builder) throws IOException {
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) != -1; ) {
            builder.append(buffer, 0, n);
        }
    }
}
