/*
 * Extracts a tar archive to disk with the Ant tar reader, one entry at a time.
 */
package com.torrotix.air.plugin.command.version.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public final class TarUtil {

    private TarUtil() {
    }

    /**
     * Unpacks every entry of the tar archive into destDir, creating the folders it needs.
     */
    public static void untar(String destDir, String archivePath) throws IOException {
        try (TarInputStream in = new TarInputStream(new BufferedInputStream(new FileInputStream(archivePath)))) {
            for (TarEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Entry names are resolved against destDir as given, so an entry a/b/c.txt lands
                // in destDir/a/b.
                final File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(file.toPath());
                } else {
                    // Parent folders are made for file entries too, because an archive need not
                    // list a directory before the files inside it.
                    Files.createDirectories(file.getParentFile().toPath());
                    // Copying from the stream reads only the current entry's bytes, and
                    // REPLACE_EXISTING overwrites files left by an earlier unpack.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
