/*
 * Stateless static path checks built on java.io.File, plus a write of a whole string through
 * java.nio.file.Files.
 */
package com.ibm.urbancode.zos.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File checks and writes used by the deployment steps.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * True only for an existing regular file, so a directory gives false and isFileNotExist is
     * then true.
     */
    public static boolean isFileExist(String path) {
        return new File(path).isFile();
    }

    public static boolean isFileNotExist(String path) {
        return !isFileExist(path);
    }

    public static boolean isDirectoryNotExist(String path) {
        // Also true when the path names a regular file rather than nothing.
        return !new File(path).isDirectory();
    }

    /**
     * Writes the content in UTF-8, replacing any file there.
     */
    public static void writeStringToFile(String content, String path) throws IOException {
        // The parent directory is not created, so a missing parent makes the write throw.
        Files.writeString(Path.of(path), content, StandardCharsets.UTF_8);
    }
}
