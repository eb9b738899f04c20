/*
 * Starts the gateway program as a child process, writes an XML request to its standard input,
 * streams its merged output to the console, and checks its exit status. getRequest builds the
 * request in memory first, and it is sent in one write. Closing the writer signals the end of
 * input. Each execute call starts its own process, and the instance holds only the two configured
 * strings.
 */
package com.ibm.urbancode.zos.rexx;

import com.ibm.urbancode.zos.common.util.Console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Runs a REXX exec through the ISPF gateway program (ISPZINT in the gateway's bin folder). The
 * gateway reads its request on standard input: the ISPF profile to use, a temporary one under the
 * DSN prefix, and the TSO command that runs the exec with its arguments.
 */
public class RexxExecutor {

    private static final String GATEWAY_PROGRAM = "ISPZINT";

    /**
     * Names the ISPF profile dataset, as prefix.ISPPROF.
     */
    private final String tempDsnPrefix;
    private final String ispfGatewayBinPath;

    public RexxExecutor(String tempDsnPrefix, String ispfGatewayBinPath) {
        this.tempDsnPrefix = tempDsnPrefix;
        this.ispfGatewayBinPath = ispfGatewayBinPath;
    }

    /**
     * Copies what the gateway prints to the console, and throws when it ends with a non-zero exit
     * code.
     */
    public void execute(String rexxFilePath, String arguments) throws Exception {
        // redirectErrorStream merges standard error into standard output, so one reader drains
        // both and the child cannot block on a full error pipe.
        Process gateway = new ProcessBuilder(ispfGatewayBinPath + File.separator + GATEWAY_PROGRAM)
                .redirectErrorStream(true)
                .start();
        // Closing the writer closes the child's standard input, which ends the request. The output
        // is read only after this, and the writer uses the platform default charset.
        try (Writer request = new OutputStreamWriter(gateway.getOutputStream())) {
            request.write(getRequest(rexxFilePath, arguments));
        }
        // The output is read to its end before waitFor, so the child does not stall on a full
        // output pipe.
        try (BufferedReader output = new BufferedReader(new InputStreamReader(gateway.getInputStream()))) {
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                Console.printProcessOutput(line);
            }
        }
        // waitFor blocks with no timeout until the gateway exits.
        int exitCode = gateway.waitFor();
        if (exitCode != 0) {
            throw new Exception("The ISPF gateway failed with exit code " + exitCode + " running " + rexxFilePath);
        }
    }

    /**
     * With prefix USER.TEMP, exec /u/x.rexx and arguments A B, the result is the XML declaration
     * followed by <ISPF-INIT><ISPPROF>USER.TEMP.ISPPROF</ISPPROF><TSO-CMD>EX '/u/x.rexx' 'A
     * B'</TSO-CMD></ISPF-INIT>.
     */
    private String getRequest(String rexxFilePath, String arguments) throws XMLStreamException {
        StringWriter request = new StringWriter();
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(request);
        xml.writeStartDocument();
        xml.writeStartElement("ISPF-INIT");
        xml.writeStartElement("ISPPROF");
        xml.writeCharacters(tempDsnPrefix + ".ISPPROF");
        xml.writeEndElement();
        xml.writeStartElement("TSO-CMD");
        // writeCharacters escapes XML characters such as '&' and '<', so the gateway receives the
        // command text as written here.
        xml.writeCharacters("EX '" + rexxFilePath + "' '" + arguments + "'");
        xml.writeEndElement();
        xml.writeEndElement();
        xml.writeEndDocument();
        xml.close();
        return request.toString();
    }
}
