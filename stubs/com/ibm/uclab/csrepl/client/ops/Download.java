// Stand-in for the artifact repository client's download of a version's files.
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class Download {

    private final CodestationClient client;
    private final File dir;
    private final UUID versionId;
    private List<String> includes;
    private Charset outputCharset;

    public Download(CodestationClient client, File dir, UUID versionId) {
        this.client = client;
        this.dir = dir;
        this.versionId = versionId;
    }

    public void setIncludes(List<String> includes) {
        this.includes = includes;
    }

    /** Charset the XML files are written in; they are served in UTF-8. */
    public void setOutputCharset(Charset outputCharset) {
        this.outputCharset = outputCharset;
    }

    /**
     * Fetches every included file of the version into dir. Any answer but 200 throws.
     */
    public void run() throws IOException {
        for (String file : includes) {
            try (CloseableHttpResponse response = client.get("versions/" + versionId + "/" + file)) {
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("Could not download " + file + " of version " + versionId + ": " +
                            response.getStatusLine());
                }
                Path target = new File(dir, file).toPath();
                if (file.endsWith(".xml")) {
                    Files.writeString(target, EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8),
                            outputCharset);
                } else {
                    try (InputStream in = response.getEntity().getContent()) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
