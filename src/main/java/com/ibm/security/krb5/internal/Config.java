/*
 * Loads krb5.conf into a map of sections, whose entries are strings or nested brace blocks, and
 * answers lookups of realms, KDCs and etype lists from it. getInstance builds the shared instance
 * lazily and refresh replaces it, both under the class lock. The maps are filled only in the
 * constructor, before the instance is published. A missing file gives no sections, so every lookup
 * returns null or throws its "not configured" KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * The Kerberos configuration: the krb5.conf file named by the
 * java.security.krb5.conf system property, else /etc/krb5.conf.
 * A file that is not there is an empty configuration.
 */
public class Config {

    /**
     * Replaced as a whole by refresh; code holding an earlier instance keeps the old contents.
     */
    private static Config instance;

    // section name, then entry name, then a value (String) or a subsection (Map)
    private final Map<String, Map<String, Object>> sections = new HashMap<String, Map<String, Object>>();

    private Config() throws KrbException {
        String name = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        File file = new File(name);
        // isFile is false for a missing path or a directory, and neither is an error.
        if (file.isFile()) {
            try {
                read(file);
            } catch (IOException e) {
                throw new KrbException(0, "cannot read " + name + ": " + e);
            }
        }
    }

    public static synchronized Config getInstance() throws KrbException {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Reads the configuration file again.
     */
    public static synchronized void refresh() throws KrbException {
        instance = new Config();
    }

    private void read(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            Map<String, Object> section = null;
            // Stack of the brace blocks still open. New entries go into its top block, and it is
            // cleared at each section header, so a new section always starts at its top level.
            Deque<Map<String, Object>> open = new LinkedList<Map<String, Object>>();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Lines starting with '#' or ';' are comments; text after a value on the same line
                // stays part of the value.
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = new HashMap<String, Object>();
                    // A repeated section header replaces the earlier section's map, so the later
                    // section wins.
                    sections.put(line.substring(1, line.length() - 1).trim(), section);
                    open.clear();
                    continue;
                }
                // A '}' must stand alone on its line and closes the innermost open block.
                if (line.equals("}")) {
                    if (open.isEmpty()) {
                        throw new IOException("unbalanced '}'");
                    }
                    open.pop();
                    continue;
                }
                int eq = line.indexOf('=');
                // Every other line needs an '=' and an earlier section header.
                if (eq < 0 || section == null) {
                    throw new IOException("not an entry of a section: " + line);
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                // For "EX = {", then "kdc = h:88", then "}", the kdc entry lands in the block
                // stored under EX.
                Map<String, Object> into = open.isEmpty() ? section : open.peek();
                // Opening a block always stores it under the key, replacing any earlier value,
                // unlike a plain value.
                if (value.equals("{")) {
                    Map<String, Object> sub = new HashMap<String, Object>();
                    into.put(key, sub);
                    open.push(sub);
                } else if (!into.containsKey(key)) {
                    // the first value of a repeated entry wins
                    into.put(key, value);
                }
            }
            // At the end of the file every block must be closed; a section header that clears open
            // blocks raises no error.
            if (!open.isEmpty()) {
                throw new IOException("unbalanced '{'");
            }
        }
    }

    /**
     * Returns the value of the entry in the section, or in a subsection of that
     * name (such as a realm of [realms]); null when there is none.
     */
    public String getDefault(String name, String section) {
        // The name is first tried as a top-level section. Failing that, the first top-level
        // section holding a block of that name is used, so getDefault("kdc", "EX.COM") finds
        // [realms] EX.COM = {...}. HashMap order decides which section is used when several hold
        // such a block.
        Map<String, Object> entries = sections.get(section);
        if (entries == null) {
            for (Map<String, Object> top : sections.values()) {
                if (top.get(section) instanceof Map) {
                    entries = (Map<String, Object>) top.get(section);
                    break;
                }
            }
        }
        Object value = (entries == null) ? null : entries.get(name);
        // A block is not a value, so an entry naming a block gives null.
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * Returns the entry as an integer, Integer.MIN_VALUE when it is absent or not a number.
     */
    public int getDefaultIntValue(String name, String section) {
        String value = getDefault(name, section);
        try {
            // MIN_VALUE stands for "absent", so callers cannot tell it apart from a configured
            // MIN_VALUE.
            return (value == null) ? Integer.MIN_VALUE : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns default_realm of [libdefaults].
     *
     * @exception KrbException when none is configured
     */
    public String getDefaultRealm() throws KrbException {
        String realm = getDefault("default_realm", "libdefaults");
        if (realm == null) {
            throw new KrbException(0, "no default realm is configured");
        }
        return realm;
    }

    /**
     * Returns the etype numbers of the encryption types that the entry of
     * [libdefaults] lists, or null when there is no such entry.
     */
    public int[] defaultEtype(String name) {
        String value = getDefault(name, "libdefaults");
        if (value == null) {
            return null;
        }
        List<Integer> etypes = new ArrayList<Integer>();
        // The names are split on runs of whitespace or commas. Names that Kerby maps to NONE are
        // dropped, so a list of only such names gives an empty array rather than null.
        for (String etypeName : value.split("[\\s,]+")) {
            EncryptionType etype = EncryptionType.fromName(etypeName);
            if (etype != EncryptionType.NONE) {
                etypes.add(etype.getValue());
            }
        }
        int[] result = new int[etypes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = etypes.get(i);
        }
        return result;
    }

    /**
     * Returns the KDC of the realm, as host or host:port.
     *
     * @exception KrbException when the realm names no KDC
     */
    public String getKDC(String realm) throws KrbException {
        // The realm is used as the section name and is found through getDefault's block lookup.
        String kdc = getDefault("kdc", realm);
        if (kdc == null) {
            throw new KrbException(0, "no KDC is configured for the realm " + realm);
        }
        return kdc;
    }
}
