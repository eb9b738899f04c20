/*
 * Builds or extends a tar archive from Ant filesets without losing the entries it already holds.
 * It writes a sibling file with a .new suffix and first copies every existing entry into it. It
 * then appends each included file of each fileset. Only after the output stream closes does it
 * move the new file over the old one. The class has no state, and each call reads and rewrites the
 * whole archive.
 */
package com.ibm.team.enterprise.automation.hfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.tar.TarOutputStream;

public final class HFSUtil {

    private HFSUtil() {
    }

    /**
     * Adds the files of the filesets to the tar archive under prefix/<path in the fileset>. The
     * entries already in the archive are kept, so several calls can fill one archive.
     */
    public static void createTar(List<FileSet> fileSets, File archive, String prefix, Project project) throws IOException {
        // The new archive is built beside the old one, so the old one can still be read while the
        // new one is written, and a failure before the move leaves the old archive unchanged.
        final File newArchive = new File(archive.getPath() + ".new");
        try (TarOutputStream out = new TarOutputStream(new BufferedOutputStream(new FileOutputStream(newArchive)))) {
            // POSIX long-file mode stores entry names longer than the classic 100-character tar
            // name field through extended headers, instead of failing or truncating them.
            out.setLongFileMode(TarOutputStream.LONGFILE_POSIX);
            // With no archive yet, the output holds only the fileset files, so the first call
            // creates the archive.
            if (archive.exists()) {
                try (TarInputStream in = new TarInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
                    for (TarEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        // The old header is reused unchanged, so name, size and mode carry over,
                        // and the copied contents must match that size before closeEntry.
                        out.putNextEntry(entry);
                        in.copyEntryContents(out);
                        out.closeEntry();
                    }
                }
            }
            // Entry names always use '/', whatever the platform separator: prefix "bin\lib" on
            // Windows becomes "bin/lib/", and file "a\b.txt" then becomes "bin/lib/a/b.txt".
            final String entryPrefix = prefix.replace(File.separatorChar, '/') + '/';
            for (FileSet fileSet : fileSets) {
                final DirectoryScanner scanner = fileSet.getDirectoryScanner(project);
                for (String name : scanner.getIncludedFiles()) {
                    final File file = new File(scanner.getBasedir(), name);
                    // The File-based TarEntry takes its size from the file, so the header size
                    // agrees with the bytes Files.copy then writes.
                    out.putNextEntry(new TarEntry(file, entryPrefix + name.replace(File.separatorChar, '/')));
                    Files.copy(file.toPath(), out);
                    out.closeEntry();
                }
            }
        }
        // The move runs only after the try block has closed the stream, so the tar trailer is
        // written before the file replaces the archive.
        Files.move(newArchive.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
