// Stand-in for the z/OS Java utilities: the platform's default encoding.
package com.ibm.jzos;

import java.nio.charset.Charset;

public class ZUtil {

    /** Off z/OS, the JVM's default charset. */
    public static String getDefaultPlatformEncoding() {
        return Charset.defaultCharset().name();
    }
}
