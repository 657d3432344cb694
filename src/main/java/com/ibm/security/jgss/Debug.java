package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

    /**
     * Indicates that all debug facilities are on.
     **/
    public static final int OPTS_ALL = 1;

    /**
     * Indicates that all debug facilities are off.
     **/
    public static final int OPTS_OFF = 2;

    /**
     * Indicates that debug of the application is desired.
     **/
    public static final int OPTS_CAT_APPLICATION = 3;

    /**
     * Indicates that debug of the internal context, GSSContextSpi
     * and GSSContextImpl is desired.
     **/
    public static final int OPTS_CAT_CONTEXT = 4;

    /**
     * Indicates that debug of the internal credential,
     * GSSCredentialImpl and GSSCredentialSpi is desired.
     **/
    public static final int OPTS_CAT_CREDENTIAL = 5;

    /**
     * Indicates that debug of marshalling is desired.
    **/
    public static final int OPTS_CAT_MARSHAL = 6;

    /**
     * Indicates that debug of generation and verification of MIC
     * tokens is desired.
     **/
    public static final int OPTS_CAT_MIC = 7;

    /**
     * Indicates that debug of connection between JGSS and the
     * provider is desired.
     **/
    public static final int OPTS_CAT_PROVIDER = 8;

    /**
     * Indicates that debug of wrapping and unwrapping of tokens
     * is desired.
     **/
    public static final int OPTS_CAT_WRAP = 9;

    /**
     * Indicates that debug of unmarshalling is desired.
     **/
    public static final int OPTS_CAT_UNMARSHAL = 10;

    /**
     * Indicates that information on the QOP's being requested and
     * returned is desired.
     **/
    public static final int OPTS_CAT_QOP = 11;

    // Bit vector size.
    private final int bitSetSize = 12;
    private BitSet options = new BitSet(bitSetSize); // vector of on/off options
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    private static String debugProperty = null;
    private static String exitMessage = null;

    // Output prefix for each category, indexed by category number.
    private static final String[] categoryPrefixes = {
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
    };

    private static String[] encodedStrings;

    static
    {
        encodedStrings = new String[]{
                decode(unmask("")), // 0
                decode(unmask("")), // 1
                decode(unmask("")), // 2
                decode(unmask("")), // 3
                decode(unmask("")), // 4
                decode(unmask("")), // 5
                decode(unmask("")), // 6
                decode(unmask("")), // 7
                decode(unmask("")), // 8
                decode(unmask("")), // 9
                decode(unmask("")), // 10
                decode(unmask("")), // 11
                decode(unmask("")), // 12
                decode(unmask("")), // 13
                decode(unmask("")), // 14
                decode(unmask("")), // 15
                decode(unmask("")), // 16
                decode(unmask("")), // 17
                decode(unmask("")), // 18
                decode(unmask("")), // 19
                decode(unmask("")), // 20
                decode(unmask("")), // 21
                decode(unmask("")), // 22
                decode(unmask("")), // 23
                decode(unmask("")), // 24
                decode(unmask("")), // 25
                decode(unmask("")), // 26
                decode(unmask("")), // 27
                decode(unmask("")), // 28
                decode(unmask("")), // 29
                decode(unmask("")), // 30
                decode(unmask("")), // 31
                decode(unmask("")), // 32
                decode(unmask("")), // 33
                decode(unmask("")), // 34
                decode(unmask("")), // 35
        };
    }

    /**
     * Default constructor.  It reads the debug options from the debug property.
     */
    public Debug() {
        try {
            parseOptions();
        } catch (Exception e) {
            System.out.println(encodedStrings[0] + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Constructor, with debug options specified explicitly.
     * If the value is null, then it reads the debug property to
     * get the options requested.
     *
     * @param options a BitSet with the desired options.
     */
    public Debug(BitSet options) {
        try {
            if (options != null)
                this.options = options;
            else
                parseOptions();
        } catch (Exception e) {
            System.out.println(encodedStrings[0] + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Print the debug messages.
     *
     * @param category the category for which you are printing the message.
     * @param desc the message.
     */
    public void out(int category, String desc) {
        String threadName = Thread.currentThread().getName();

        // Nothing is printed for the ALL and OFF pseudo-categories.
        if (category == OPTS_ALL || category == OPTS_OFF)
            return;

        try {
            if (on(category)) {
                System.out.println(categoryPrefixes[category] + " " + (desc.indexOf(threadName) >= 0 ? "" : threadName) + " " + desc);
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(encodedStrings[12] + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Print the debug messages as bytes in hex form.
     *
     * @param category the category for which you are printing the message.
     * @param bytes array with bytes that you are printing in hex form.
     */
    public void out(int category, byte[] bytes) {
        String threadName = Thread.currentThread().getName();
        String desc = null;

        if (category == OPTS_ALL || category == OPTS_OFF)
            return;

        try {
            if (on(category)) {
                if (bytes != null) {
                    desc = hexEncoder.encodeBuffer(bytes);
                    System.out.println(categoryPrefixes[category] + " " + threadName + " " + desc);
                    System.out.flush();
                } else {
                    System.out.println(categoryPrefixes[category] + encodedStrings[35]);
                    System.out.flush();
                }
            }
        } catch (Throwable t) {
            // Catch for OutOfMemory error created by large byte arrays being passed
            // to this debug method. A low priority exception should not cause the
            // current transaction to fail, so debugging is switched off instead.
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Log bytes in hex form.
     *
     * @param category the category of the message, see above for a list of
     *        categories.
     * @param bytes array with the bytes that you are printing in hex form.
     * @param desc description of the bytes.
     */
    void logBytes(int category, byte[] bytes, String desc) {
        out(category, desc);
        out(category, bytes);
    }

    /**
     * Are any debug options on?
     *
     * @return true if any of the OPTS are on, false otherwise.
     */
    public boolean on() {
        return options.get(OPTS_ALL)
                || options.get(OPTS_CAT_APPLICATION)
                || options.get(OPTS_CAT_CONTEXT)
                || options.get(OPTS_CAT_CREDENTIAL)
                || options.get(OPTS_CAT_MARSHAL)
                || options.get(OPTS_CAT_MIC)
                || options.get(OPTS_CAT_PROVIDER)
                || options.get(OPTS_CAT_WRAP)
                || options.get(OPTS_CAT_UNMARSHAL)
                || options.get(OPTS_CAT_QOP);
    }

    /**
     * Are any of the debug options in the category on?
     *
     * @param category the desired debugging category
     * @return true if the category is on, false otherwise
     */
    public boolean on(int category) {
        return options.get(category) || options.get(OPTS_ALL);
    }

    /**
     * Sets the specified debug category.
     *
     * @param cat The category to be set.
     */
    public void set(int cat) {
        if (cat == OPTS_OFF)
            options = new BitSet(bitSetSize);
        else
            options.set(cat);
    }

    /**
     * Unsets the specified debug category.
     *
     * @param cat The category to be unset.
     */
    public void unset(int cat) {
        if (cat == OPTS_OFF)
            return;
        else if (cat == OPTS_ALL)
            options = new BitSet(bitSetSize);
        else
            options.clear(cat);
    }

    /**
     * Return readable rep of this.
     */
    public String toString() {
        String s = getClass().getName() + "";
        PropertyResource pr;
        if (options.get(OPTS_ALL)) {
            pr = PropertyResource.getGeneralInstance();
            return s + pr.getString(encodedStrings[8]) + "";
        }
        if (!on()) {
            pr = PropertyResource.getGeneralInstance();
            return s + pr.getString(encodedStrings[1]) + "";
        }

        if (options.get(OPTS_CAT_APPLICATION))
            s += encodedStrings[3];
        if (options.get(OPTS_CAT_CONTEXT))
            s += encodedStrings[6];
        if (options.get(OPTS_CAT_CREDENTIAL))
            s += encodedStrings[10];
        if (options.get(OPTS_CAT_MARSHAL))
            s += encodedStrings[9];
        if (options.get(OPTS_CAT_MIC))
            s += encodedStrings[5];
        if (options.get(OPTS_CAT_PROVIDER))
            s += encodedStrings[4];
        if (options.get(OPTS_CAT_WRAP))
            s += encodedStrings[11];
        if (options.get(OPTS_CAT_UNMARSHAL))
            s += encodedStrings[2];
        if (options.get(OPTS_CAT_QOP))
            s += encodedStrings[7];
        return s + "";
    }

    /**
     * Parses the debug property to retrieve the requested options.
     */
    private void parseOptions() {
        StringTokenizer tokenizer = null;
        String option = null;

        if (debugProperty == null) {
            // No debug property set, default to the application category.
            options.set(Debug.OPTS_CAT_APPLICATION);
            return;
        }

        tokenizer = new StringTokenizer(debugProperty, encodedStrings[18]);

        while (tokenizer.hasMoreTokens()) {
            option = tokenizer.nextToken();
            if (option.equalsIgnoreCase(encodedStrings[26])) {
                options = new BitSet(bitSetSize);
                break;
            } else if (option.equalsIgnoreCase(encodedStrings[25])) {
                options.set(Debug.OPTS_ALL);
                break;
            } else if (option.equalsIgnoreCase(encodedStrings[23])
                    || option.equalsIgnoreCase(encodedStrings[3]))
                options.set(Debug.OPTS_CAT_APPLICATION);
            else if (option.equalsIgnoreCase(encodedStrings[13])
                    || option.equalsIgnoreCase(encodedStrings[17]))
                options.set(Debug.OPTS_CAT_CONTEXT);
            else if (option.equalsIgnoreCase(encodedStrings[24]))
                options.set(Debug.OPTS_CAT_WRAP);
            else if (option.equalsIgnoreCase(encodedStrings[21]))
                options.set(Debug.OPTS_CAT_MIC);
            else if (option.equalsIgnoreCase(encodedStrings[14])
                    || option.equalsIgnoreCase(encodedStrings[19]))
                options.set(Debug.OPTS_CAT_MARSHAL);
            else if (option.equalsIgnoreCase(encodedStrings[32])
                    || option.equalsIgnoreCase(encodedStrings[20]))
                options.set(Debug.OPTS_CAT_UNMARSHAL);
            else if (option.equalsIgnoreCase(encodedStrings[27])
                    || option.equalsIgnoreCase(encodedStrings[31])
                    || option.equalsIgnoreCase(encodedStrings[15])
                    || option.equalsIgnoreCase(encodedStrings[22]))
                options.set(Debug.OPTS_CAT_PROVIDER);
            else if (option.equalsIgnoreCase(encodedStrings[28])
                    || option.equalsIgnoreCase(encodedStrings[29])
                    || option.equalsIgnoreCase(encodedStrings[33])
                    || option.equalsIgnoreCase(encodedStrings[16]))
                options.set(Debug.OPTS_CAT_CREDENTIAL);
            else if (option.equalsIgnoreCase(encodedStrings[30]))
                options.set(Debug.OPTS_CAT_QOP);
            else if (option.equalsIgnoreCase(encodedStrings[34])) {
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(1);
            }
            // Unrecognized option. Ignore, don't even print a message.
        }

        if (options.isEmpty()) {
            // If there were no options set, default to the application category.
            options.set(Debug.OPTS_CAT_APPLICATION);
        }
    }

    // First step of unmasking a stored string; only single characters are changed here.
    private static char[] unmask( String x ) {
        char c[] = x.toCharArray();
        if( c.length == 1 ) c[0] ^= '\u001a';
        return c;
    }

    // Second step: XORs every character with a five-character key.
    private static String decode( char[] cs ) {
        for( int i = 0; i < cs.length; i+=1 ) {
            switch( i % 5 ) {
                case 0: cs[i] ^= '`'; break;
                case 1: cs[i] ^= '\u0012'; break;
                case 2: cs[i] ^= 'K'; break;
                case 3: cs[i] ^= '['; break;
                default: cs[i] ^= '\u001a'; break;
            }
        }
        return new String( cs ).intern();
    }

    static {
        exitMessage = decode(unmask(""));
    }

    static {
        try {
            // Read the debug property with privileges.
            debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction());
        } catch (Exception e) {
            System.err.println(decode(unmask("")) + e.toString());
            debugProperty = null;
        }
    }

    static {
        if (encodedStrings[25].equalsIgnoreCase(debugProperty))
            System.out.println(decode(unmask("")));
    }
}
