/*
 * Points java.security.krb5.conf at a temporary file with a [domain_realm] section and a section
 * with an empty name. It then checks that Krb5RealmUtil maps hosts from the empty-named section
 * alone. The previous property value is restored and Config refreshed in finally, so later tests
 * read the shared configuration again.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class Krb5RealmUtilTest {

    /**
     * The section that mapHostToRealm reads has a hidden (empty) name, "[]" in a krb5.conf.
     * The platform's Kerberos refuses such a header, so this krb5.conf is read by the
     * project's Config alone, and the tests' own is restored after.
     */
    @Test
    void hostsMapThroughTheHiddenSectionOnly() throws Exception {
        // The temporary file holds an entry under [domain_realm] and one under the empty-named
        // section, so the results show which section is read.
        File conf = File.createTempFile("krb5", ".conf");
        Files.writeString(conf.toPath(), "[domain_realm]\n  .example.com = EXAMPLE.COM\n"
                + "[]\n  .bars.example = BARS.EXAMPLE\n");
        // setProperty returns the previous value, which is kept for the restore in finally.
        String shared = System.setProperty("java.security.krb5.conf", conf.getPath());
        try {
            // Config caches its file, so it has to be refreshed after the property changes.
            Config.refresh();
            // A host inside .bars.example and the domain itself, written with its leading dot,
            // both map to BARS.EXAMPLE.
            assertEquals("BARS.EXAMPLE", Krb5RealmUtil.mapHostToRealm("www.dept.bars.example"));
            assertEquals("BARS.EXAMPLE", Krb5RealmUtil.mapHostToRealm(".bars.example"));
            assertNull(Krb5RealmUtil.mapHostToRealm("www.other.example"));
            assertNull(Krb5RealmUtil.mapHostToRealm("www.example.com")); // under [domain_realm] alone
            // the system property it reads first has a hidden name
            assertThrows(IllegalArgumentException.class, Krb5RealmUtil::getDefaultRealmString);
        } finally {
            // If no property was set before, it is cleared rather than set to null, which
            // setProperty would reject.
            if (shared == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", shared);
            }
            Config.refresh();
        }
    }
}
