/*
 * Writes debug output to standard output, filtered by numbered categories held in one static bit
 * set that every instance shares. The class initializer reads a configuration string through a
 * privileged action, tokenizes it into enabled categories, and then builds the cached description
 * that toString returns. Each out or exception call checks its category with on, prefixes the line
 * with a per-category tag and the instance identity, then prints and flushes. A failure while
 * printing clears the bit set, which turns all later output off, and rebuilds the description.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
	/**
	 * ALL and OFF are control values, not output categories: the out methods ignore them, an ALL
	 * bit enables every category, and passing OFF to set clears every bit.
	 */
	public static final int ALL = 1;

	public static final int OFF = 2;

	public static final int CCACHE = 3;

	public static final int AS = 4;

	public static final int CONFIG = 5;

	public static final int EXCEPTION = 6;

	public static final int CRYPTO = 7;

	public static final int KTAB = 8;

	public static final int KDC = 9;

	public static final int RCACHE = 10;

	public static final int TGS = 11;

	public static final int TOOL = 12;

	public static final int UTIL = 13;

	public static final int LAST = 13;

	/**
	 * One more than LAST, so bit indices and prefix array indices 0 through 13 all fit.
	 */
	private static final int CATEGORY_LIMIT = 14;

	/**
	 * Per-instance encoder, used only by out(int, byte[]) to render buffers as hex dumps.
	 */
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * Static, so calling set or unset on any instance changes filtering for all instances.
	 */
	private static BitSet enabledCategories = new BitSet(CATEGORY_LIMIT);
	private static String configValue;
	private static String helpMessage;
	private static String description;

	/**
	 * Printed after the category prefix; both constructors leave it non-null, and empty when no id
	 * is given.
	 */
	private String identity;
	/**
	 * Indexed directly by category number, so it must keep one entry for every index from 0
	 * through LAST.
	 */
	private static final String[] categoryPrefixes = { xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")) };

	/**
	 * Messages and configuration tokens are looked up by fixed position below, so inserting or
	 * reordering entries changes which token enables which category.
	 */
	private static String[] strings = { xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")),

			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
			xorDecode(xorToChars("")), xorDecode(xorToChars("")) };

	static {
		try {
			helpMessage = xorDecode(xorToChars(""));

			// doPrivileged makes the read use this class's own permissions rather than those of
			// every caller on the stack; a null result is handled by parseConfig as no
			// configuration.
			configValue = (String) AccessController.doPrivileged(new DebugPropertyAction());

			parseConfig();

			// Must run after parseConfig, because the description is built from the bits that
			// parseConfig sets.
			updateDescription();
		} catch (Exception e) {

			System.err.println(xorDecode(xorToChars("")) + e.toString());
			// KDC is added to whatever bits were already set, and the configuration string is
			// dropped.
			enabledCategories.set(KDC);
			configValue = null;
		}
	}

	public Krb5Debug() {
		this(null);
	}

	public Krb5Debug(String idString) {
		if (idString != null)
			identity = idString;
		else {
			identity = "";
		}
	}

	public void out(int category, String message) {
		String thrName = Thread.currentThread().getName();

		String line;
		// Control values are never printed, even when ALL is enabled.
		if ((category == ALL) || (category == OFF)) {
			return;
		}
		try {
			if (on(category)) {
				// The thread name is left out when the identity already contains it; for example,
				// identity "worker-1" on thread "worker-1" prints the name once.
				if (identity != null)
					line = categoryPrefixes[category] + identity + " "
							+ (identity.indexOf(thrName) >= 0 ? "" : thrName) + " " + message;
				else {
					line = categoryPrefixes[category] + " " + (identity.indexOf(thrName) > 0 ? "" : thrName) + " "
							+ message;
				}
				System.out.println(line);
				System.out.flush();
			}
		} catch (Exception e) {
			System.out.println(strings[15] + e.toString());

			// Swapping in an empty set turns off every category for all instances after the first
			// printing failure.
			enabledCategories = new BitSet(CATEGORY_LIMIT);
			updateDescription();
		}
		return;
	}

	public void out(int category, byte[] buffer) {
		String line;
		String thrName = Thread.currentThread().getName();

		if ((category == ALL) || (category == OFF)) {
			return;
		}
		try {
			if (on(category)) {
				// A null buffer prints a fixed suffix instead of a hex dump.
				if (buffer == null) {
					if (identity != null)
						line = categoryPrefixes[category] + identity + strings[36];
					else {
						line = categoryPrefixes[category] + strings[36];
					}
				} else {

					String tmp = hexEncoder.encodeBuffer(buffer);
					if (identity != null)
						line = categoryPrefixes[category] + identity + " "
								+ (identity.indexOf(thrName) >= 0 ? "" : thrName) + " " + tmp;
					else {
						line = categoryPrefixes[category] + " " + (identity.indexOf(thrName) > 0 ? "" : thrName) + " "
								+ tmp;
					}
				}
				System.out.println(line);
				System.out.flush();
			}
		} catch (Throwable e) {

			// Catches Throwable rather than Exception and disables output silently, with no
			// message printed.
			enabledCategories = new BitSet(CATEGORY_LIMIT);
			updateDescription();
		}
		return;
	}

	void outBytes(int category, byte[] data, String identity) {
		// Delegates to out(int, byte[]), so the line carries this instance's identity field.
		out(category, data);
	}

	public static boolean on() {
		// True when any category bit other than OFF is set, so the OFF bit set for a null
		// configuration leaves this false.
		return (enabledCategories.get(ALL)) || (enabledCategories.get(KDC)) || (enabledCategories.get(CCACHE))
				|| (enabledCategories.get(CONFIG)) || (enabledCategories.get(EXCEPTION))
				|| (enabledCategories.get(CRYPTO)) || (enabledCategories.get(AS)) || (enabledCategories.get(TGS))
				|| (enabledCategories.get(KTAB)) || (enabledCategories.get(RCACHE)) || (enabledCategories.get(UTIL))
				|| (enabledCategories.get(TOOL));
	}

	public static boolean on(int category) {
		// ALL acts as a wildcard; a negative category makes BitSet.get throw
		// IndexOutOfBoundsException, which the out methods catch by disabling output.
		return (enabledCategories.get(category)) || (enabledCategories.get(ALL));
	}

	public synchronized void set(int category) {
		// Values outside 1 through 13 are ignored; for example set(4) enables AS, while set(14)
		// does nothing.
		if (category == OFF)

			enabledCategories = new BitSet(CATEGORY_LIMIT);
		else if (isValidCategory(category))
			enabledCategories.set(category);
	}

	private boolean isValidCategory(int category) {
		return (category >= ALL) && (category <= LAST);
	}

	public void unset(int category) {
		// OFF is ignored here, while ALL clears every bit rather than only the ALL bit.
		if (category == OFF)
			return;
		if (category == ALL)
			enabledCategories = new BitSet(CATEGORY_LIMIT);
		else if (isValidCategory(category))
			enabledCategories.clear(category);
	}

	public String toString() {
		return description;
	}

	private static synchronized void updateDescription() {
		// Fragments are appended in a fixed order (KDC, CONFIG, EXCEPTION, CCACHE, AS, TGS,
		// CRYPTO, KTAB, RCACHE, UTIL, TOOL), which differs from category number order.
		String desc = strings[13];

		if (enabledCategories.get(ALL)) {
			description = desc + strings[3];
		} else if (!on()) {
			description = desc + strings[4];
		} else {
			StringBuffer sb = new StringBuffer(desc);
			if (enabledCategories.get(KDC)) {
				sb.append(strings[14]);

			}

			if (enabledCategories.get(CONFIG)) {
				sb.append(strings[10]);

			}

			if (enabledCategories.get(EXCEPTION)) {
				sb.append(strings[9]);

			}

			if (enabledCategories.get(CCACHE)) {
				sb.append(strings[2]);

			}

			if (enabledCategories.get(AS)) {
				sb.append(strings[11]);

			}

			if (enabledCategories.get(TGS)) {
				sb.append(strings[7]);

			}

			if (enabledCategories.get(CRYPTO)) {
				sb.append(strings[1]);

			}

			if (enabledCategories.get(KTAB)) {
				sb.append(strings[5]);

			}

			if (enabledCategories.get(RCACHE)) {
				sb.append(strings[8]);

			}

			if (enabledCategories.get(UTIL)) {
				sb.append(strings[6]);

			}

			if (enabledCategories.get(TOOL)) {
				sb.append(strings[12]);
			}

			// If the last appended fragment ends in a space, that space becomes the closing
			// bracket.
			int slen = sb.length() - 1;

			if (sb.charAt(slen) == ' ') {
				sb.setCharAt(slen, ']');
			} else {
				sb.append("");
			}

			description = sb.toString();
		}
	}

	public void out(int category, Exception e) {
		if (e == null) {
			return;
		}
		try {
			// EXCEPTION-category calls print even when the EXCEPTION bit is clear.
			if ((category != EXCEPTION) && (!on(category))) {
				return;
			}

			// Only the exception's toString is printed, with no category prefix or identity.
			String expString = e.toString();
			System.out.println(expString);
			System.out.flush();
		} catch (Exception ex) {
			System.out.println(strings[0] + ex.toString());

			enabledCategories = new BitSet(CATEGORY_LIMIT);
			updateDescription();
		}
	}

	public void exception(int category, Exception e) {
		if (e == null) {
			return;
		}
		try {
			if ((category != EXCEPTION) && (!on(category))) {
				return;
			}

			String line;
			if (identity != null)
				line = categoryPrefixes[category] + identity;
			else {
				line = categoryPrefixes[category];
			}
			System.out.println(line);

			// printStackTrace writes to System.err, while the flush that follows affects only
			// System.out.
			e.printStackTrace();
			System.out.flush();
		} catch (Exception ex) {
			System.out.println(strings[37] + ex.toString());

			enabledCategories = new BitSet(CATEGORY_LIMIT);
			updateDescription();
		}
	}

	private static void parseConfig() {
		if (configValue == null) {
			enabledCategories.set(OFF);
		} else {
			StringTokenizer st = null;
			// Tokens are split on the delimiter characters in strings[22] and compared
			// case-insensitively.
			st = new StringTokenizer(configValue, strings[22]);

			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// The first two checks break out of the loop, so any tokens after them are never
				// read.
				if (token.equalsIgnoreCase(strings[29])) {
					enabledCategories = new BitSet(CATEGORY_LIMIT);

					break;
				}
				if (token.equalsIgnoreCase(strings[32])) {
					enabledCategories.set(ALL);

					break;
				}
				if (token.equalsIgnoreCase(strings[26])) {
					enabledCategories.set(KDC);

				} else if (token.equalsIgnoreCase(strings[35])) {
					enabledCategories.set(CCACHE);

				} else if (token.equalsIgnoreCase(strings[31])) {
					enabledCategories.set(AS);

				} else if (token.equalsIgnoreCase(strings[27])) {
					enabledCategories.set(TGS);

				} else if (token.equalsIgnoreCase(strings[19])) {
					enabledCategories.set(CRYPTO);

				} else if ((token.equalsIgnoreCase(strings[28]))
						|| (token.equalsIgnoreCase(strings[21]))) {
					enabledCategories.set(CONFIG);

				} else if (token.equalsIgnoreCase(strings[24])) {
					enabledCategories.set(KTAB);

				} else if ((token.equalsIgnoreCase(strings[16]))
						|| (token.equalsIgnoreCase(strings[34]))) {
					enabledCategories.set(EXCEPTION);

				} else if (token.equalsIgnoreCase(strings[18])) {
					enabledCategories.set(RCACHE);

				} else if (token.equalsIgnoreCase(strings[33])) {
					enabledCategories.set(UTIL);

				} else if ((token.equalsIgnoreCase(strings[17]))
						|| (token.equalsIgnoreCase(strings[20]))) {
					enabledCategories.set(TOOL);

				}
				else if ((token.equalsIgnoreCase(strings[25]))
						|| (token.equalsIgnoreCase(strings[30]))
						|| (token.equalsIgnoreCase(""))
						|| (token.equalsIgnoreCase(strings[23]))) {
					// A help token prints the help text and ends the JVM with status 0 during
					// class initialization.
					System.out.println(helpMessage);
					System.out.flush();
					System.exit(0);
				}

			}

			// Makes KDC the default when no token enabled anything, for example when the
			// configuration holds only unknown tokens.
			if (enabledCategories.isEmpty())
				enabledCategories.set(KDC);
		}
	}

	// Single-character inputs get their only char masked.
	private static char[] xorToChars(String str) {
		// toCharArray returns a fresh array, so the masking below never changes the source string.
		char[] ca = str.toCharArray();

		int length;

		do {
			length = ca.length;
			if (length != 1) {
				return ca;
			}
		} while (length == 0);

		// This mask is applied before xorDecode applies its own key to the same character.
		ca[0] ^= 0x5B;
		return ca;
	}

	// Masks every char with a key cycling over five values.
	private static String xorDecode(char[] ca)
	{
		int i = 0;

		while (i < ca.length)
		{
			int n;
			// The key repeats every five characters; position 7 uses 7 % 5 = 2, key 37, so 'a'
			// (97) there becomes 97 ^ 37 = 68, 'D'.
			switch (i % 5) {
			case 0:
				n = 33;
				break;
			case 1:
				n = 73;
				break;
			case 2:
				n = 37;
				break;
			case 3:
				n = 47;
				break;
			default:
				n = 91;
			}

			// XOR is its own inverse, so masking a result again with the same keys restores the
			// input.
			ca[i] = (char) (ca[i] ^ n);

			i++;
		}
		// Interning makes equal results share one String instance.
		return new String(ca).intern();
	}
}
