/*
 * Starts one Kerby KDC for the whole test JVM on the loopback address, registers three principals,
 * then writes a krb5.conf naming that KDC's port and points the platform's Kerberos configuration
 * at it. start is synchronized and keeps the server in a static field, so the first caller does
 * all the setup and every later caller gets the same running server without a new port or file.
 * Tests call start before any Kerberos work that needs the EXAMPLE.COM realm.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * The one KDC of the test JVM (Kerby, on 127.0.0.1 and a free TCP port) and the one
 * krb5.conf that points at it: the platform's Kerberos reads its krb5.conf only once.
 */
public final class TestKdc {

    /**
     * Its password is "service", and the domain_realm entry below maps its host server.example.com
     * to EXAMPLE.COM.
     */
    public static final String SERVICE = "host/server.example.com@EXAMPLE.COM";

    /**
     * Null until the first start call finishes setup; after that start returns this server
     * unchanged.
     */
    private static SimpleKdcServer kdc;

    private TestKdc() {
    }

    public static synchronized SimpleKdcServer start() throws Exception {
        if (kdc != null) {
            return kdc;
        }
        File dir = Files.createTempDirectory("kdc").toFile();
        int port;
        // Port 0 makes the system pick a free port, and the socket is closed again so the KDC can
        // bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcTcpPort(port);
        // The KDC listens on TCP only, so the krb5.conf below sets udp_preference_limit to 1,
        // which makes clients send any larger message over TCP.
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice@EXAMPLE.COM", "secret");
        kdc.createPrincipal("bob@EXAMPLE.COM", "other");
        kdc.createPrincipal(SERVICE, "service");
        File conf = new File(dir, "krb5.conf");
        try (PrintWriter out = new PrintWriter(conf)) {
            out.println("[libdefaults]");
            out.println("  default_realm = EXAMPLE.COM");
            out.println("  clockskew = 300");
            out.println("  udp_preference_limit = 1");
            out.println("  dns_canonicalize_hostname = false");
            out.println("  default_tkt_enctypes = aes128-cts-hmac-sha1-96 des3-cbc-sha1 no-such-type");
            out.println("[realms]");
            out.println("  EXAMPLE.COM = {");
            out.println("    kdc = 127.0.0.1:" + port);
            out.println("  }");
            out.println("[domain_realm]");
            out.println("  .example.com = EXAMPLE.COM");
        }
        // Config.refresh is called only after the property is set, so it sees the new file's path.
        System.setProperty("java.security.krb5.conf", conf.getPath());
        Config.refresh();
        return kdc;
    }
}
