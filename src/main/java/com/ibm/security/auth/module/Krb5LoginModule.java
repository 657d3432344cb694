package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Krb5LoginModule is a LoginModule that authenticates a user with Kerberos,
 * using a credential cache, a keytab or a password, and stores the resulting
 * principal, ticket and keys in the subject.
 */

public class Krb5LoginModule implements LoginModule {

    /**
     * Keys into the shared-state map that JAAS passes to every module of one login context. login
     * reads the password under sharedPasswordKey when useFirstPass or storePassword is set. With
     * storePassword it also writes the user name and a cloned password back under these keys.
     */
    private static final String sharedPasswordKey = fromXorChars(toXorChars(""));
    private static final String sharedUsernameKey = fromXorChars(toXorChars(""));

    /* shared state keys for the keys, the principal and the ticket */
    private static final String keysKey = fromXorChars(toXorChars(""));
    /**
     * authenticate writes these entries only when storeStateKeys is set, and clearState removes
     * them. Other modules therefore see them from a successful authenticate until the next
     * initialize, abort or logout.
     */
    private static final String principalKey = fromXorChars(toXorChars(""));
    private static final String ticketKey = fromXorChars(toXorChars(""));

    // ticket source modes
    private static final int keytabCredentials = 0;
    /**
     * Ticket-source codes compared in the switches of authenticate, shouldPrompt, getModeName and
     * getModeDescription. clearState restores ccache as the default, and authenticate and
     * shouldPrompt reject any other value.
     */
    private static final int ccache = 1;
    private static final int keytab = 2;

    /**
     * Set by initialize and returned by getSubject; this class reads it nowhere else.
     */
    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Replaced only when initialize gets a non-null map, so a null argument keeps the previous
     * reference. login, authenticate and clearState read and write entries in it.
     */
    private Map<String,Object> sharedState;
    /**
     * Raw login-configuration options. processOptions first checks every key against
     * knownOptionKeys and then casts each looked-up value to String.
     */
    private Map options;

    /**
     * Rebuilt empty by every processOptions call and given only the forwardable, renewable and
     * proxiable bits. It is passed to KrbAsReqBuilder in getTgtWithPassword and
     * reacquireCredentials, and clearState sets it to null.
     */
    private KDCOptions kdcOptions;

    //// initial state 
    private String username = null;
    /**
     * Client name used for AS requests and keytab lookups. promptForCredentials and
     * acquireCredentials build it from username, using KRB_NT_PRINCIPAL only when the ticket
     * source is ccache.
     */
    private PrincipalName principalName;
    /**
     * Private copy of the password, filled from shared state or from a PasswordCallback.
     * clearPassword zero-fills and drops it after each login attempt.
     */
    private char password[] = null;
    /**
     * Either a ccache URL taken from the options or from a prompt, or null. validateOptions opens
     * ccacheStream from it, and getTgtFromCache reads that stream.
     */
    private String ccacheFile;
    private InputStream ccacheStream;
    /**
     * Keytab path from the options or a prompt, or null. acquireCredentials opens it as a File;
     * when it is null, useKeytab selects the default keytab instead.
     */
    private String keytabFile;
    /**
     * Shared array reused by the four name prompts, which fill only slot 0; clearState empties and
     * drops it. promptForCredentials uses its own local array instead.
     */
    private Callback[] callbacks;
    /**
     * KerberosKey objects built by authenticate from the service keys of the credentials.
     * clearState destroys each one and removes the shared-state entry.
     */
    private KerberosKey[] keys;
    /**
     * Set by acquireCredentials from a keytab file or the default keytab, and not reset by
     * clearState. In keytab mode it remains the key source, and reacquireCredentials builds its
     * request from it when no password is held.
     */
    private KeyTab keyTab = null;
    /**
     * Ticket built from the TGT for the ccache and keytabCredentials sources; clearState destroys
     * it.
     */
    private KerberosTicket ticket;
    /**
     * Client principal. authenticate builds it from the credentials' client; acquireCredentials
     * builds it from username only when it is still null.
     */
    private KerberosPrincipal principal;
    /**
     * When the debug option is present, processOptions replaces this with an all-on or all-off
     * mask; otherwise the default-constructed instance is used.
     */
    private Debug debug = new Debug();

    //// configurable option
    private boolean loginSucceeded = false;
    /**
     * Set only after the commit action finishes without an exception. abort then calls logout, and
     * logout runs the logout action only when it is set.
     */
    private boolean committed = false;
    /**
     * Computed by shouldPrompt at the end of processOptions. When it is false, authenticate skips
     * its password and key fallbacks and promptForCredentials returns without asking.
     */
    private boolean promptAllowed = true;
    /**
     * True when the ccache option asks for the default cache rather than a file. validateOptions
     * rejects it together with a ccacheFile, and getTgtFromCache then reads the default cache.
     */
    private boolean useCcache = false;
    /**
     * Keytab counterpart: true selects KeyTab.getInstance() in acquireCredentials, and
     * validateOptions rejects it together with keytabFile.
     */
    private boolean useKeytab = false;
    /**
     * Read from the options in initialize; when true, authenticate copies principal, keys and
     * ticket into the shared state.
     */
    private boolean storeStateKeys = false;
    /**
     * The forwardable, proxiable and renewable flags. processOptions only ever sets them to true
     * and clearState does not touch them, so validateOptions sees any value set by an earlier
     * processOptions call on this instance.
     */
    private boolean forwardable = false;
    private boolean proxiable = false;
    private boolean renewable = false;
    /**
     * Chosen by processOptions, with ccache as the default. It decides which prompts
     * processCcacheOption and processKeytabOption may show and which path authenticate takes.
     */
    private int ticketSource = ccache;
    /**
     * Both are read in initialize. refreshConfig makes login reload the Kerberos configuration.
     * renewTicket makes getTgtFromCache try to renew an expired cached TGT instead of dropping it,
     * and makes validateOptions require a configured cache.
     */
    private boolean refreshConfig = false;
    private boolean renewTicket = false;
    /**
     * These four are only ever set to true in this class. passwordFromSharedState records that
     * password came from the shared map, which lets login retry once without it when storePassword
     * is set.
     */
    boolean storePassword;
    boolean useFirstPass;
    boolean displayInfo;
    boolean passwordFromSharedState;
    
    /**
     * Used as a set: only the keys matter and every value is null. checkOptionKeys fails the login
     * for any option key not present here.
     */
    private static HashMap<String, Object> knownOptionKeys = new HashMap<String, Object>(20);

    /**
     * Table of 149 constant strings shared by all instances. Each use picks an entry by position,
     * so the order of assignments in the static initializer fixes what each index means.
     */
    private static String[] strings_;

/**
 * Fills the table first and registers option keys second. The registrations read strings_, so
 * moving them above the assignment to strings_ would fail class initialization with a
 * NullPointerException.
 */
static 
{
 int count = 0;

// The size must equal the number of assignments below, 149. One more would throw
// ArrayIndexOutOfBoundsException during class initialization, and one fewer would leave a null in
// the last slot.
String[] strings = new String[149];

strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));
strings[count++] = fromXorChars(toXorChars(""));

// Published only after all 149 entries are filled.
strings_ = strings;

// option keys accepted by this module
knownOptionKeys.put(strings_[43], null);
// Seventeen keys are registered in all; one of them is built inline rather than read from the
// table.
knownOptionKeys.put(strings_[27], null);
knownOptionKeys.put(strings_[34], null);
knownOptionKeys.put(fromXorChars(toXorChars("")), null);
knownOptionKeys.put(strings_[36], null);
knownOptionKeys.put(strings_[100], null);
knownOptionKeys.put(strings_[99], null);
knownOptionKeys.put(strings_[50], null);
knownOptionKeys.put(strings_[52], null);
knownOptionKeys.put(strings_[29], null);
knownOptionKeys.put(strings_[21], null);
knownOptionKeys.put(strings_[45], null);
knownOptionKeys.put(strings_[38], null);
knownOptionKeys.put(strings_[4], null);
knownOptionKeys.put(strings_[3], null);
knownOptionKeys.put(strings_[14], null);
knownOptionKeys.put(strings_[5], null);
}
    /**
     * Calls clearState first, so keys, ticket and shared-state entries from a previous use of this
     * instance are destroyed before the new subject, handler and options are stored.
     */
    public void initialize(Subject subject,
            CallbackHandler callbackHandler,
            Map sharedState,
            Map options) {

        /* clear up the ticket state */
        clearState();
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        if (sharedState != null) {
            this.sharedState = sharedState;
        }
        this.options = options;
        // The table constant is the receiver of equalsIgnoreCase, so an absent option (null from
        // get) yields false instead of a NullPointerException. Any value other than the accepted
        // spelling also yields false.
        refreshConfig = strings_[6].equalsIgnoreCase((String)options.get(strings_[3]));
        renewTicket = strings_[6].equalsIgnoreCase((String)options.get(strings_[4]));
        storeStateKeys= strings_[6].equalsIgnoreCase((String)options.get(strings_[5]));

    }

    /**
     * Steps in order: user name from a system property, option parsing, optional configuration
     * refresh, shared password pickup, authenticate with one retry, shared-state update, password
     * wipe. A false return means no credentials were obtained; configuration errors and failed
     * retries throw LoginException.
     */
    public boolean login() throws LoginException {

        // This runs before processOptions, which takes the user name from the options only when
        // username is still null, so the system property wins over the option.
        String propertyUsername = System.getProperty(strings_[126]);
        // user name from a system property, unless already known
        if (propertyUsername != null && username == null) {
            username = propertyUsername;
        }

        // Runs before any Kerberos request. It may show prompts for ccache and keytab names, opens
        // the ccache stream, and throws on unknown keys or invalid combinations.
        processOptions(options);

            // A failed refresh becomes a LoginException that carries only the KrbException
            // message.
            if (refreshConfig) {
                try {
                    if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
                    {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[127]);
                    }
                    com.ibm.security.krb5.internal.Config.refresh();
                } catch (KrbException e) {
                    throw new LoginException(e.getMessage());
                }

            }

        /*
         * take the password from the shared state if useFirstPass or storePass is set
         */
        if (useFirstPass || storePassword) {
            // A char[] is cloned so that clearPassword wipes only this module's copy and the
            // shared value stays usable by other modules. A String is converted; any other type is
            // only logged and leaves password null.
            Object passwordObject = sharedState.get(sharedPasswordKey);
                if (passwordObject!= null) {
                    if(passwordObject instanceof char[])
                    {
                        password = ((char[])passwordObject).clone();
                        passwordFromSharedState = true;
                    }
                    else if(passwordObject instanceof String)
                    {
                        password = ((String)passwordObject).toCharArray();
                        passwordFromSharedState = true;
                    }
                    else if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
                    {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[119]);
                    }
                }
                else if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
                {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[122]);
                }


        }

        // A LoginException is swallowed only when storePassword is set and the password came from
        // shared state; loginSucceeded then stays false so the retry below runs. Every other
        // exception clears the password and is rethrown, with non-LoginExceptions wrapped using
        // their toString text.
        try {
            loginSucceeded = authenticate();
        } catch (LoginException e) {
            if (storePassword && passwordFromSharedState) {
            	
                loginSucceeded = false;
            } else {
                clearPassword();
                throw e;
            }
        } catch (Exception e) {
            clearPassword();
            throw new LoginException(e.toString());
        }

        // the shared password failed, so retry without it
        if (!loginSucceeded && storePassword && passwordFromSharedState) {
            // Wiping the shared password before the retry makes promptForCredentials ask for one
            // again, since it prompts only when password is null and no cache is configured. A
            // LoginException from the retry propagates.
            clearPassword();

            if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
            {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[123]);
            }
            try {
                loginSucceeded = authenticate();
            } catch (LoginException le) {
                loginSucceeded = false;
                clearPassword();
                throw le;
            }
        }

        // A false return tells the login context to ignore this module, and commit then also
        // returns false because loginSucceeded is false.
        if (!loginSucceeded) {
            clearPassword();
            return false;
        }

        if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
        {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[128]);
        }


        // handle the shared username and password
        if (storePassword) {

            try {
                if (username != null && sharedState.containsKey(sharedUsernameKey) == false) {
                    sharedState.put(sharedUsernameKey, username);
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[125] + username + strings_[120]);
                    }

                }
                if (password != null && sharedState.containsKey(sharedPasswordKey) == false) {
                    sharedState.put(sharedPasswordKey, password.clone());
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[121]);
                    }
                }
            } catch (Exception ex) {

                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[124] + ex);
                }
            }
        }
        // Runs on success too, so the password is not kept once login returns.
        clearPassword();
        return loginSucceeded;
    }

    // password cleaned no matter if success or fail
    private void clearPassword()
    {
        // Returning early on null makes repeated calls harmless; clearState calls this again after
        // login has already wiped the array.
        if (password == null) {
            return;
        }

        // Arrays.fill zeroes the characters in place before the reference is dropped, so the
        // secret does not remain in the array after release.
        try {
            Arrays.fill(password, (char)0);
            password = null;
        } catch (Exception ex) {
            {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[129]);
            }
        }
    }

    /**
     * Returns true once credentials, or in keytab mode a usable keytab, have been turned into
     * principal, ticket and keys, and false when none were found. ccache mode tries the cache and
     * then a password AS request. keytab mode checks the keytab and falls back to password-derived
     * keys. keytabCredentials needs keys first, then a TGT from the cache or from a new AS
     * request, and attaches the keys to it.
     */
    private boolean authenticate() throws LoginException 
    {
      Credentials creds = null;

      switch (ticketSource)
      {
      case ccache:
          creds = getTgtFromCache();
          if (promptAllowed && creds == null)
          {
            creds = getTgtWithPassword();
          }
          break;
      case keytab:
          creds = acquireCredentials(keytab);
          if (promptAllowed && creds == null)
          {
            creds = getTgtFromKeys();
          }
          break;
      // Service keys come first, from the keytab or, when prompting is allowed, derived from a
      // prompted password. Without them the login fails at once, before any cache or KDC access.
      case keytabCredentials:
        {
          Credentials kCreds = acquireCredentials(keytabCredentials);
          if (promptAllowed && kCreds == null)
          {
            kCreds = getTgtFromKeys();
          }
          if (kCreds == null)
          {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
              debug.out(Debug.OPTS_CAT_CREDENTIAL, ((promptAllowed) ? strings_[74] : strings_[72]) + strings_[73]);
            loginSucceeded = false;
            return false;
          }

          // The TGT is looked up in the configured cache even in this mode, because
          // processCcacheOption also handles keytabCredentials.
          creds = getTgtFromCache();
          // A fresh AS request is made only when no cache was configured at all. If a cache was
          // named but held no valid TGT, creds stays null and authenticate returns false below.
          if ((ccacheFile == null) && !useCcache && creds == null)
          {
            creds = reacquireCredentials(kCreds);
          }
          // The keytab-derived keys are attached to the TGT credentials so that the key-building
          // step below finds them through creds.getServiceKeys().
          if (creds != null) try
          {
            creds.setServiceKeys(kCreds.getServiceKeys());
          } catch (Exception e)
          {
            I18NException.throwLoginException(strings_[67], new String[] { e.toString() });
          }
        }
        break;
      default:
        I18NException.throwLoginException(strings_[71], new Integer[] { new Integer(ticketSource) });
      }

      // keytab mode may go on with null creds because a found keyTab is itself the result; for the
      // other sources, no credentials means failure.
      if ((creds == null) && (ticketSource != keytab))
      {
        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
          debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[68]);
        }
        return false;
      }
      try {
        // A KerberosTicket is built only when there is a TGT; in keytab mode no ticket is made.
        if ((ticketSource == ccache) || (ticketSource == keytabCredentials))
        {
          principal = new KerberosPrincipal(creds.getClient().toString());
          ticket = new KerberosTicket(
            creds.getEncoded(),
            principal,
            new KerberosPrincipal(creds.getServer().toString()),
            creds.getSessionKey().getBytes(), 
            creds.getSessionKey().getEType(), 
            creds.getFlags(), 
            creds.getAuthTime(), 
            creds.getStartTime(), 
            creds.getEndTime(), 
            creds.getRenewTill(), 
            creds.getClientAddresses()
            );
        }

        // Keys are copied out of the credentials in keytabCredentials mode. In keytab mode this
        // happens only when no keyTab was found, that is, when getTgtFromKeys derived the keys
        // from a password. A found keyTab keeps its keys inside the KeyTab object.
        if (((keyTab == null) && (ticketSource == keytab)) || (ticketSource == keytabCredentials))
        {
          EncryptionKey[] encKeys = creds.getServiceKeys();
          if (encKeys == null)
          {
            I18NException.throwFailedLoginException(strings_[70]);
          }
          this.keys = new KerberosKey[encKeys.length];

          // A missing key version number becomes 0 in the KerberosKey.
          for (int i = 0; i < encKeys.length; i++)
          {
            Integer version = encKeys[i].getKeyVersionNumber();
            this.keys[i] = new KerberosKey(
              principal, 
              encKeys[i].getBytes(), 
              encKeys[i].getEType(), 
              version != null ? version.intValue() : 0);
          }
        }
        // keys and ticket are added only when they were built, so in keytab mode with a found
        // keyTab only the principal is shared.
        if (storeStateKeys)
        {
          sharedState.put(principalKey, principal);
          if (keys != null) {
            sharedState.put(keysKey, keys);
          }
          if (ticket != null) {
            sharedState.put(ticketKey, ticket);
          }
          if (principal != null) {
            sharedState.put(principalKey, principal);
          }
        }
      } catch (Exception e) {
        I18NException.throwFailedLoginException(strings_[69], new String[] { e.toString() });
      }

      // With storePassword, the user name becomes the principal's full name, which login then
      // writes to shared state.
      if (storePassword) {
        username = principal.getName();
      }
      return true;
    }

    /**
     * Asks through a DefaultKeytabTextInputCallback whether to use the default keytab. Returns
     * strings_[0] when the handler gives no text or throws. Only a missing handler raises a
     * LoginException, which processKeytabOption catches and replaces with the same fallback.
     */
    private String promptForKeytabName() throws LoginException, FailedLoginException {
            // Prompt for Keytab name
            if (callbackHandler == null) {
                throw new LoginException(strings_[2]);
            }

            String keytabName = strings_[0];

            TextInputCallback tic = null;
            try {
						String promptMsg = PropertyResource.getGeneralInstance().getString(strings_[75]);

                tic = new DefaultKeytabTextInputCallback(promptMsg);
                // The field array is allocated with one slot only when absent or empty; otherwise
                // it is reused with slot 0 overwritten. clearState drops it.
                if (callbacks == null || callbacks.length == 0) {
                    callbacks = new Callback[1];
                }
                callbacks[0] = tic;
                callbackHandler.handle(callbacks);

                keytabName = tic.getText();
                if (keytabName != null) {
                    return keytabName;

                }
                return strings_[0];

            } catch (Exception e) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                }
            }
            return strings_[0];
    }

    /**
     * Asks for a keytab file name. Unlike promptForKeytabName, it returns null when the handler
     * fails or gives no text, which processKeytabOption treats like a blank name: keytabFile stays
     * null.
     */
    private String promptForKeytabFile() throws LoginException, FailedLoginException {
            if (callbackHandler == null) {
                throw new LoginException(strings_[2]);
            }

            TextInputCallback tic = null;
            String name = null;
            try {

					  String promptMsg = PropertyResource.getGeneralInstance().getString(strings_[55]);
                tic = new DefaultKeytabTextInputCallback(promptMsg);
                if (callbacks == null || callbacks.length == 0) {
                    callbacks = new Callback[1];
                }
                callbacks[0] = tic;
                callbackHandler.handle(callbacks);

                name = tic.getText();

            } catch (Exception e) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                }
            }
            return name;
    }

    /**
     * Mirror of promptForKeytabName for the default credential cache, using a
     * DefaultCcacheTextInputCallback and the same strings_[0] fallback.
     */
    private String promptForCcacheName() throws LoginException, FailedLoginException {
            // Prompt for Ccache name/ file
            if (callbackHandler == null) {
                throw new LoginException(strings_[2]);
            }

            String ticketCache = strings_[0];

            TextInputCallback tic = null;
            try {

					  String promptMsg = PropertyResource.getGeneralInstance().getString(strings_[1]);

                tic = new DefaultCcacheTextInputCallback(promptMsg);
                if (callbacks == null || callbacks.length == 0) {
                    callbacks = new Callback[1];
                }

                callbacks[0] = tic;

                callbackHandler.handle(callbacks);

                ticketCache = tic.getText();
                if (ticketCache != null) {
                    return ticketCache;
                }
                return strings_[0];

            } catch (Exception le) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                }
            }
            return strings_[0];
    }

    /**
     * Mirror of promptForKeytabFile for the ccache location. validateOptions later opens the text
     * as a URL; null on failure means no ccacheFile.
     */
    private String promptForCcacheFile() throws LoginException, FailedLoginException {
            if (callbackHandler == null) {
                throw new LoginException(strings_[2]);
            }

            TextInputCallback tic = null;
            String name = null;
            try {

					  String promptMsg = PropertyResource.getGeneralInstance().getString(strings_[95]);
                tic = new CcacheFileTextInputCallback(promptMsg);
                if (callbacks == null || callbacks.length == 0) {
                    callbacks = new Callback[1];
                }
                callbacks[0] = tic;
                callbackHandler.handle(callbacks);
                name = tic.getText();

            } catch (Exception e) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                }
            }
            return name;
    }

    /**
     * After a failed login, state is cleared and false is returned. Otherwise a Krb5CommitAction
     * wrapping this module runs in a privileged block, and a PrivilegedActionException is
     * unwrapped to its cause's text. committed is set only when the action finished, so after a
     * failing commit abort clears state instead of logging out.
     */
    public boolean commit() throws LoginException {
        if (!loginSucceeded) {
            clearState();
            return false;
        } else {

            try {
                AccessController.doPrivileged(new Krb5CommitAction(this));
            } catch (PrivilegedActionException e) {
                throw new LoginException(e.getException().toString());
            } catch (Exception e) {
                throw new LoginException(e.toString());
            }
            committed = true;
        }
        return true;
    }

    /**
     * Returns true in both branches. With a committed login, logout runs the logout action and
     * then clears state; otherwise only the module state is cleared.
     */
    public boolean abort() throws LoginException {
        if (committed) {
            logout();
        } else {
            clearState();
        }

        return true;
    }

    /**
     * The privileged Krb5LogoutAction runs only after a commit, and its Boolean result is
     * returned. clearState runs after it either way, so logout on an uncommitted module just
     * resets state and returns true.
     */
    public boolean logout() throws LoginException {
        boolean returnValue = true;
        if (committed) {
            // Do all the removal of tokens with a doPrivileged block
            returnValue = ((Boolean) AccessController.doPrivileged(new Krb5LogoutAction(this))).booleanValue();

        }

        clearState();
        return returnValue;
    }

    /**
     * Order matters. Unknown keys are rejected first. ticketSource is chosen before the ccache and
     * keytab sections, because they prompt only for the selected source. validateOptions runs once
     * every flag is known, and shouldPrompt comes last because it reads the final file and default
     * flags.
     */
    private void processOptions(Map options)
            throws LoginException {

            checkOptionKeys(options);

            String debugOn = (String)options.get(strings_[29]);
            if (debugOn != null) {
                // Each boolean option accepts two case-insensitive spellings for on (strings_[6],
                // strings_[11]) and two for off (strings_[0], strings_[48]); any other value is
                // rejected. The same pairs are used for all the boolean options below.
                if (debugOn.equalsIgnoreCase(strings_[6]) || debugOn.equalsIgnoreCase(strings_[11])) {
                    BitSet debugMask = new BitSet();
                    debugMask.set(Debug.OPTS_ALL);
                    debug = new Debug(debugMask);
                } else if (debugOn.equalsIgnoreCase(strings_[0]) || debugOn.equalsIgnoreCase(strings_[48])) {
                    BitSet debugMask = new BitSet();
                    debugMask.set(Debug.OPTS_OFF);
                    debug = new Debug(debugMask);
                } else {
                    I18NException.throwLoginException(strings_[44],
                            new String[] { debugOn });
                }
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[18] + debugOn);
                }
            }

            // user name from the options, unless already known
            String optionUsername = (String)options.get(strings_[43]);
            if (optionUsername != null) {
                if (username == null) {
                    username = optionUsername;

                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[13] + username);
                    }
                }
            }

            // retrieve the ticket source from the options
            String ticketSourceOption = (String)options.get(strings_[27]);
            if (ticketSourceOption != null) {
                // Three ticket sources are recognized, with the combined keytabCredentials source
                // accepted under two spellings; an unknown value is rejected.
                if (ticketSourceOption.equalsIgnoreCase(strings_[32])) {
                    ticketSource = keytab;
                } else if (ticketSourceOption.equalsIgnoreCase(strings_[46])) {
                    ticketSource = ccache;
                } else if (ticketSourceOption.equalsIgnoreCase(strings_[31]) || ticketSourceOption.equalsIgnoreCase(strings_[23])) {
                    ticketSource = keytabCredentials;
                } else {
                    I18NException.throwLoginException(strings_[24], new String[] { ticketSourceOption });
                }
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[15] + getModeName(ticketSource));
                }
            } else
            {
                // Without the option, the source stays as it was, which is ccache after
                // clearState.
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[15] + getModeName(ticketSource) + strings_[19]);
                }
            }

            /* ccache option section */
            processCcacheOption(options);

            /* keytab option section */
            processKeytabOption(options);

            /* Get the kdc options */
            kdcOptions = new KDCOptions();
            // Only an on value changes anything, setting both the field and the KDC option bit. An
            // off value just logs and leaves the field as it was.
            String optionValue = (String)options.get(strings_[34]);
            if (optionValue != null) {
                if (optionValue.equalsIgnoreCase(strings_[6]) || optionValue.equalsIgnoreCase(strings_[11])) {
                    forwardable = true;

                    kdcOptions.set(KDCOptions.FORWARDABLE, true);
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[41] + forwardable);
                    }
                } else if (optionValue.equalsIgnoreCase(strings_[0]) || optionValue.equalsIgnoreCase(strings_[48])) {
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[22]);
                    }
                } else
                {
                    I18NException.throwLoginException(strings_[26],
                            new String[] { optionValue });

                }
            } else {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {

                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[41] + forwardable + strings_[19]);
                }
            }


            // Same pattern for the renewable bit. validateOptions later rejects it when a cache is
            // configured or the source is keytab.
            optionValue = (String)options.get(strings_[14]);
            if (optionValue != null) {
                if (optionValue.equalsIgnoreCase(strings_[6]) || optionValue.equalsIgnoreCase(strings_[11])) {
                    renewable = true;
                    kdcOptions.set(KDCOptions.RENEWABLE, true);
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[39] + renewable);
                    }
                } else if (optionValue.equalsIgnoreCase(strings_[0]) || optionValue.equalsIgnoreCase(strings_[48])) {
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[12]);
                    }
                } else
                {
                    I18NException.throwLoginException(strings_[26], new String[] { optionValue });
                }
            } else {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[39] + renewable + strings_[19]);
                }
            }

            // Same pattern for the proxiable bit, with its own error message for invalid values.
            optionValue = (String)options.get(strings_[36]);
            if (optionValue != null) {
                if (optionValue.equalsIgnoreCase(strings_[6]) || optionValue.equalsIgnoreCase(strings_[11])) {
                    proxiable = true;
                    kdcOptions.set(KDCOptions.PROXIABLE, true);
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[47] + proxiable);
                    }
                } else if (optionValue.equalsIgnoreCase(strings_[0]) || optionValue.equalsIgnoreCase(strings_[48])) {
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[17]);
                    }
                } else
                {
                    I18NException.throwLoginException(strings_[10], new String[] { optionValue });
                }
            } else {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[47] + proxiable + strings_[19]);
                }
            }

            // storePassword both lets login read a shared password and makes it write the user
            // name and password back after a success.
            optionValue = (String)options.get(strings_[45]);
            if (optionValue != null) {
                if (optionValue.equalsIgnoreCase(strings_[6]) || optionValue.equalsIgnoreCase(strings_[11])) {
                    storePassword = true;
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[28] + storePassword);
                    }
                } else if (optionValue.equalsIgnoreCase(strings_[0]) || optionValue.equalsIgnoreCase(strings_[48])) {
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[35]);
                    }
                } else
                {
                    I18NException.throwLoginException(strings_[33], new String[] { optionValue });
                }
            } else {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[28] + storePassword + strings_[19]);
            }

            // useFirstPass makes login read the shared password; validateOptions allows it only
            // when neither a cache nor a keytab is configured.
            optionValue = (String)options.get(strings_[38]);
            if (optionValue != null) {
                if (optionValue.equalsIgnoreCase(strings_[6]) || optionValue.equalsIgnoreCase(strings_[11])) {

                    useFirstPass = true;
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[16] + useFirstPass);
                } else if (optionValue.equalsIgnoreCase(strings_[0]) || optionValue.equalsIgnoreCase(strings_[48])) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[37]);
                } else
                {
                    I18NException.throwLoginException(strings_[30], new String[] { optionValue });
                }
            } else {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[16] + useFirstPass + strings_[19]);
            }

            // displayInfo makes promptForCredentials show an information message through a
            // TextOutputCallback before asking for a name or password.
            optionValue = (String)options.get(strings_[21]);
            if (optionValue != null) {
                if (optionValue.equalsIgnoreCase(strings_[6]) || optionValue.equalsIgnoreCase(strings_[11])) {
                    displayInfo = true;

                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[25] + displayInfo);
                } else if (optionValue.equalsIgnoreCase(strings_[0]) || optionValue.equalsIgnoreCase(strings_[48])) {

                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[40]);
                } else
                {
                    I18NException.throwLoginException(strings_[42], new String[] { optionValue });
                }
            } else {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[25] + displayInfo + strings_[19]);
            }


            // Check if parameter combinations are valid
            validateOptions();

            // promptAllowed is derived from the final file and default flags, so it must come
            // after the ccache and keytab sections.
            promptAllowed = shouldPrompt();

            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[20] + ((promptAllowed) ? strings_[11] : strings_[48]));

    }

    /**
     * Handles two options: the first says whether to use the default cache, the second gives a
     * cache location. A blank option is prompted for only when the ticket source reads a cache
     * (ccache or keytabCredentials). For the keytab source both end as useCcache false and
     * ccacheFile null.
     */
    private void processCcacheOption(Map options) throws LoginException {
            /* ccache option section */
            String ccacheOption = (String)options.get(strings_[100]);

            // A value of only spaces counts as absent because of trim.
            if ((ccacheOption == null || "".equals(ccacheOption.trim()))
                    && ((ticketSource == ccache || ticketSource == keytabCredentials))) {
                String ticketCache = strings_[0];
                try {
                    // Any Throwable from the prompt, including the missing-handler LoginException,
                    // is replaced by the same fallback value, so option parsing continues without
                    // a handler.
                    ticketCache = promptForCcacheName();
                } catch (Throwable t) {
                    ticketCache = strings_[0];
                }
                if (ticketCache != null) {
                    ccacheOption = ticketCache;
                }

            }



            // A prompted answer goes through the same on/off check as a configured value, so an
            // unexpected reply is rejected as an invalid option.
            if (ccacheOption != null && !"".equals(ccacheOption.trim())) {
                if (ccacheOption.equalsIgnoreCase(strings_[6]) || ccacheOption.equalsIgnoreCase(strings_[11])) {
                    useCcache = true;
                } else if (ccacheOption.equalsIgnoreCase(strings_[0]) || ccacheOption.equalsIgnoreCase(strings_[48])) {
                    useCcache = false;
                } else
                {
                    I18NException.throwLoginException(strings_[96],
                            new String[] { ccacheOption });

                }
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[101] + useCcache);
                }
            }
            else {
                useCcache = false;
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[98]);
                }
            }

            // ccache file name, prompted for if not given
            String tempResult = (String)options.get(strings_[99]);

            // The file prompt is skipped once the default cache was chosen, which keeps
            // validateOptions from seeing both a file and the default.
            if (!useCcache && (tempResult == null || "".equals(tempResult.trim()))
                    && ((ticketSource == ccache || ticketSource == keytabCredentials))) {
                String ticketCache = null;
                try {
                    ticketCache = promptForCcacheFile();
                } catch (Throwable t) {
                    ticketCache = null;
                }
                if (ticketCache != null) {
                    tempResult = ticketCache;
                }

            }




            // A blank answer or a failed prompt ends as null, which shouldPrompt and
            // getTgtFromCache read as no file.
            if (tempResult != null && !"".equals(tempResult.trim())) {
                ccacheFile = tempResult;
            }
            else {
                ccacheFile = null;
            }
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[97] + ccacheFile);
            }
    }

    /**
     * Keytab counterpart of processCcacheOption. It prompts only for the keytab and
     * keytabCredentials sources, turns the first option into useKeytab and the second into
     * keytabFile, and otherwise leaves them false and null.
     */
    private void processKeytabOption(Map options) throws LoginException {

            String keytabOption = (String)options.get(strings_[52]);
            if ((keytabOption == null || "".equals(keytabOption.trim()))
                    && (ticketSource == keytab || ticketSource == keytabCredentials)) {
                String keytabName = strings_[0];
                try {
                    keytabName = promptForKeytabName();
                } catch (Throwable t) {
                    keytabName = strings_[0];
                }

                // Unlike the ccache section, the prompted answer is used without a null check;
                // promptForKeytabName returns its fallback string instead of null.
                keytabOption = keytabName;


            }

            if (keytabOption != null && !"".equals(keytabOption.trim())) {
                if (keytabOption.equalsIgnoreCase(strings_[6]) || keytabOption.equalsIgnoreCase(strings_[11])) {
                    useKeytab = true;
                } else if (keytabOption.equalsIgnoreCase(strings_[0]) || keytabOption.equalsIgnoreCase(strings_[48])) {
                    useKeytab = false;
                } else
                {
                    I18NException.throwLoginException(strings_[54],
                            new String[] { keytabOption });
                }

                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[51] + useKeytab);
                }
            }
            else {
                useKeytab = false;
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[53]);
                }
            }

            // keytab file name, prompted for if not given
            String tempResult = (String)options.get(strings_[50]);


            // Failures of promptForKeytabFile are ignored and leave tempResult as it was, blank or
            // null, so keytabFile ends as null.
            if (!useKeytab && (tempResult == null || "".equals(tempResult.trim()))
                    && (ticketSource == keytab || ticketSource == keytabCredentials)) {
                try {
                    tempResult = promptForKeytabFile();
                } catch (Throwable t) {
                }

            }



            if (tempResult != null && !"".equals(tempResult.trim())) {
                keytabFile = tempResult;
            }
            else {
                keytabFile = null;
            }
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[49] + keytabFile);
            }

    }

    // rejects option keys this module does not know
    private void checkOptionKeys(Map options) throws LoginException
    {
        // An empty option map passes. A key that is not a String fails the cast and is reported
        // with the exception text; an unknown key is reported by name.
        Set keys = options.keySet();
        if(keys == null)
            return;
        
        Iterator it = keys.iterator();
        String keyName = null;

        while(it.hasNext())
        {
            try {
                keyName = (String)it.next();
            } catch (Exception e)
            {
                I18NException.throwLoginException(strings_[81],
                        new String[] { e.toString() });
            }

            if(!knownOptionKeys.containsKey(keyName))
            {

                I18NException.throwLoginException(strings_[80],
                        new String[] { keyName });

            }


        }



    }

    /**
     * Resets per-login state. It wipes the password, destroys keys and ticket and removes their
     * shared-state entries, drops the callback array and the ccache stream, and restores the
     * defaults for ticket source, file names and prompting. subject, handler, options, keyTab,
     * principalName and the flags set only by processOptions keep their values.
     */
    private void clearState() {
        clearPassword();

        // destroy failures are ignored. If one throws, the loop stops and the rest of the array is
        // not nulled, but the reference to it is dropped anyway.
        if (keys != null) {
            try {
                for (int i = 0; i < keys.length; i++) {
                    keys[i].destroy();
                    keys[i] = null;
                }
            } catch (Exception e) {
            }
            keys = null;
            if (sharedState != null && sharedState.containsKey(keysKey))
                sharedState.remove(keysKey);
        }

        if (ticket != null) {
            try {
                ticket.destroy();
            } catch (Exception e) {
            }
            ticket = null;
            if (sharedState != null && sharedState.containsKey(ticketKey))
                sharedState.remove(ticketKey);
        }

        // The principal entry is removed on every call that has a shared map, even when no keys or
        // ticket were present.
        if (sharedState != null && sharedState.containsKey(principalKey))
            sharedState.remove(principalKey);

        if (callbacks != null) {
            Arrays.fill(callbacks, null);
            callbacks = null;
        }

        ticketSource = ccache;
        principal = null;
        username = null;
        kdcOptions = null;
        ccacheFile = null;
        keytabFile = null;
        useKeytab =false;
        useCcache = false;

        promptAllowed = true;

        ccacheStream = null;
    }

    // prompt only if neither a file nor the default for the ticket source is given
    private boolean shouldPrompt() throws LoginException {
        boolean result = false;
        // keytabCredentials decides from the keytab settings alone, like keytab. For example, a
        // default keytab with no cache configured gives false, so neither keys nor a password are
        // prompted for.
        switch (ticketSource) {
            case ccache:
                result = (ccacheFile == null && !useCcache);
                break;
            case keytab:
                result = (keytabFile == null && !useKeytab);
                break;
            case keytabCredentials:
                result = (keytabFile == null && !useKeytab);
                break;
            default:
                I18NException.throwLoginException(strings_[71], new Integer[] {
                    new Integer(ticketSource) });

        }
        return result;
    }

    // Check if parameter combinations are valid
    private void validateOptions() throws LoginException {
        // both a ccache and a keytab are specified
        if (ticketSource != keytabCredentials && ((ccacheFile != null || useCcache) && (keytabFile != null || useKeytab)))
                I18NException.throwLoginException(strings_[58]);

        // Contradictory settings are rejected before any credential is touched. Only
        // keytabCredentials may name both a cache and a keytab (checked just above); the ccache
        // source may not name a keytab, and the keytab source may not name a cache.
        if (ticketSource == ccache) {
            if (keytabFile != null || useKeytab)
                I18NException.throwLoginException(strings_[64]);
        } else if (ticketSource == keytab) {
            if (ccacheFile != null || useCcache)
                I18NException.throwLoginException(strings_[59]);
        }

        // A cache file and the default cache exclude each other, as do a keytab file and the
        // default keytab below.
        if (ccacheFile != null && useCcache)
            I18NException.throwLoginException(strings_[60]);

        // Renewal needs a cache to renew from, so renewTicket without a ccache file or the default
        // cache is rejected.
        if (ccacheFile == null && renewTicket && !useCcache)
            I18NException.throwLoginException(strings_[61]);

        if (keytabFile != null && useKeytab)
                I18NException.throwLoginException(strings_[63]);

        // ticket flags are not allowed with a ccache or the keytab ticket source
        if (forwardable || proxiable || renewable) {
            // kdcOptions reaches only the AS requests in getTgtWithPassword and
            // reacquireCredentials, not the cache lookup. The flags are therefore refused with any
            // cache, and with the keytab source, whose message includes getModeDescription.
            if (ccacheFile != null || useCcache)
                I18NException.throwLoginException(strings_[57]);

            if (ticketSource == keytab)
                I18NException.throwLoginException(strings_[66],
                        new String[] { getModeDescription(ticketSource) });
        }
        // useFirstPass needs a password login, so any cache or keytab setting is rejected with it.
        if (useFirstPass) {
            if (ccacheFile != null || keytabFile != null || useCcache || useKeytab)
            	I18NException.throwLoginException(strings_[56]);
        }
        // Open stream to the specified ccache
        if (ccacheFile != null) {
            try {
                // ccacheFile is a URL, not a path: a value such as file:/tmp/cc opens, while a
                // bare /tmp/cc has no scheme, throws MalformedURLException and fails the login
                // here. The open stream is what getTgtFromCache reads, so validateOptions must run
                // before authenticate.
                ccacheStream = new URL(ccacheFile).openStream();
            } catch (MalformedURLException me) {
            	String[] arg = { ccacheFile, me.toString() };
            	I18NException.throwLoginException(strings_[65],arg);
            } catch (IOException ie) {
            	String[] arg = { ccacheFile, ie.toString() };
            	I18NException.throwLoginException(strings_[62],arg);
            }
        }

    }

    /**
     * Prompts for any missing name and password, then makes an AS request for a TGT with the
     * current KDC options. It is reached only from authenticate with promptAllowed true, so
     * promptForCredentials has either set principalName or thrown.
     */
    private Credentials getTgtWithPassword() throws LoginException, FailedLoginException {
        // prompt for username / password
        promptForCredentials();


         Credentials creds = null;

         try {

             debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[115] + principalName);
 

             // Without a realm no target can be built. The LoginException thrown here is caught by
             // the generic handler below and reported as a FailedLoginException with its text.
             String realm = principalName.getRealmString();
             if (realm == null) {
                 throw new LoginException(strings_[114] + principalName);
             }

             // The target principal joins a fixed table string with the client's realm.
             PrincipalName tgsPrincipal = new PrincipalName(strings_[116] + realm);


             StringBuffer pwd = new StringBuffer();
             if (password != null)
                pwd.append(password);

            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[113] + principalName);

            // The builder gets the password array itself, and destroy is called once the
            // credentials are taken out.
            KrbAsReqBuilder builder = new KrbAsReqBuilder(principalName, password);
            
              builder.setOptions(kdcOptions);

              builder.setTarget(tgsPrincipal);

            creds = builder.action().getCreds();
            builder.destroy();


         } catch (KrbException e) {
             if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
             }
             I18NException.throwFailedLoginException(
                     strings_[90], 
                     new String[] { e.toString()});
         } catch (Exception e) {
             if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
             }
             I18NException.throwFailedLoginException(
                     strings_[90], 
                     new String[] { e.toString()});
         }
         debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[112]);
         return creds;
    }

    /**
     * Used in keytabCredentials mode when no cache is configured. It makes an AS request for the
     * client of the keytab-derived credentials, authenticating with the password when one is held
     * and otherwise with keyTab. Any Throwable, including the FailedLoginExceptions raised inside,
     * leaves through rethrow unchanged.
     */
    private Credentials reacquireCredentials(Credentials secondaryCreds) throws LoginException, FailedLoginException {
      try {
         Credentials creds = null;
         try {
             PrincipalName princ = secondaryCreds.getClient();
             String realm = princ.getRealmString();
             // A missing realm or an empty key list is reported as a FailedLoginException before
             // any request is sent.
             if (realm == null) {
                 I18NException.throwFailedLoginException(
                         strings_[117], 
                         new String[] { princ.toString()});

             }

             PrincipalName tgsPrincipal = new PrincipalName(strings_[116] + realm);
             // Unlike in getTgtWithPassword, the realm is also set explicitly on the target
             // principal.
             tgsPrincipal.setRealm(realm);

             debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[115] + princ);
 

             EncryptionKey[] encKeys = secondaryCreds.getServiceKeys();
             if (encKeys == null || encKeys.length == 0)
             {
                 I18NException.throwFailedLoginException(strings_[118]);
             }

             Vector<Integer> vect = new Vector<Integer>(encKeys.length);

             // collect each encryption type once
             for ( int i=0; i < encKeys.length; i++) {
                 Integer eType = new Integer(encKeys[i].getEType());
                 if (vect.indexOf(eType) == -1) {
                     vect.add(eType);
                 }
             }

             Integer[] uniqueETypes = vect.toArray(new Integer[0]);

             int[] etypes = new int[uniqueETypes.length];

             for(int i=0; i<etypes.length; i++) {
                 etypes[i] = uniqueETypes[i].intValue();
             }

             KrbAsReqBuilder builder;
             // The request uses principalName, set by acquireCredentials or promptForCredentials,
             // rather than the client taken from secondaryCreds.
             if (null != password)
                builder = new KrbAsReqBuilder(principalName, password);
             else {
                builder = new KrbAsReqBuilder(principalName, keyTab);
             }
              builder.setOptions(kdcOptions);

              builder.setTarget(tgsPrincipal);

             creds = builder.action().getCreds();
             builder.destroy();

             Throwable t = null;
             if (creds == null) {
                 if (t != null)
                     throw t;
                 I18NException.throwFailedLoginException(strings_[90]);
             }

             debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[112]);
             return creds;

         } catch (FailedLoginException e) {
             // FailedLoginException is rethrown as it is, so the generic handler below does not
             // wrap it again.
             throw e;
         } catch (KrbException e) {
             I18NException.throwFailedLoginException(
                     strings_[90], 
                     new String[] { e.toString()});
         } catch (Exception e) {
             I18NException.throwFailedLoginException(strings_[90], 
                     new String[] { e.toString()});
         }
         return null;
      } catch (Throwable thrown) {
         // rethrow passes the Throwable on without wrapping; the throw keyword only satisfies the
         // compiler's flow analysis.
         throw rethrow(thrown);
      }
    }

    /**
     * Looks for a TGT in the configured cache: the default cache when useCcache is set, otherwise
     * the stream opened from ccacheFile, and as a last resort the native default credentials. An
     * expired TGT is renewed or dropped. With no cache configured nothing is read and null is
     * returned, so authenticate falls back to a password. promptForCredentials runs first, so with
     * prompting allowed a name, and without a cache a password, may be asked for here.
     */
    private Credentials getTgtFromCache() throws FailedLoginException, LoginException {
         Credentials creds = null;
         debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[136] + username);
                promptForCredentials();

        try {

             PrincipalName user = null;
            // A blank or missing user name leaves user null, which accepts whatever client the
            // cache holds.
            if (username != null && !"".equals(username.trim())) {
                user = new PrincipalName(username);
            }

            if (useCcache || ccacheFile != null) {
                if (useCcache) {
                    String cacheType = strings_[139];
                    String suppliedCacheName = null;
                    String suppliedCacheAPI = System.getenv(strings_[131]);
                    // When the environment variable's first five characters match the cache-type
                    // string, ignoring case, the text after that string's length is taken as the
                    // cache name; otherwise the name stays null.
                    if (suppliedCacheAPI != null && suppliedCacheAPI.length() >= 5 &&
                        suppliedCacheAPI.substring(0,5).equalsIgnoreCase(cacheType)) {

                        suppliedCacheName = suppliedCacheAPI.substring(cacheType.length());

                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[130] + suppliedCacheName + strings_[132]);
                    }

                    creds = Credentials.acquireTGTFromCache(user, suppliedCacheName);

                } else if (ccacheFile != null) {
                    try {
                        creds = Credentials.acquireTGTFromCache(user, ccacheStream);

                    } catch (IOException ie) {
                        // Read failures on the stream are only logged; creds stays null and the
                        // native fallback below is tried.
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[138] + ccacheStream.toString());
                    } catch (Exception e) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[138] + ccacheStream.toString());
                    }

                }

                // The native default credentials are used only when they belong to the requested
                // user; a different client is logged and discarded.
                if (creds == null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[137]);

                    creds = Credentials.getDefaultNativeCreds();


                    if (creds != null) {
                        PrincipalName nativeClient = creds.getClient();

                        if (user != null && nativeClient.equals(user) == false) {
                            creds = null;
                            debug.out(Debug.OPTS_CAT_CREDENTIAL, 
                                    strings_[133]
                                    + nativeClient + strings_[135] + user + strings_[134]);
                        }
                    }
                }
            }
            // Expired TGTs are renewed when renewTicket is set. renewTicket returns null on
            // failure, so an unrenewable TGT also ends in null.
            if (creds != null && isCredentialValid(creds) == false) {
                if (renewTicket) {
                    creds = renewTicket(creds);
                } else {
                    creds = null;
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[142]);
                    }
                }
            }

            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                if (creds != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[143]);
                } else if (username != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[141] + username);
                } else {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[140]);
                }

            }

            return creds;
        } catch (KrbException ke) {
            I18NException.throwFailedLoginException(
                    strings_[90],
                    new String[] { ke.toString() });
        } catch (Exception le) {
            I18NException.throwFailedLoginException(
                    strings_[90],
                    new String[] { le.toString()});
        }
        return null;
    }

    /**
     * Loads keys for username from the keytab file or the default keytab. In a non-keytab mode it
     * returns Credentials holding those keys without contacting a KDC. In keytab mode it only
     * checks that the keytab has keys for the principal and returns null, leaving keyTab as the
     * result. Without a user name it does nothing and returns null.
     */
    private Credentials acquireCredentials(int mode) throws LoginException {
         Credentials creds = null;
         // only with a known user name
         if (username != null && !"".equals(username)) {
             debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[93] + username);

             // Both call sites in authenticate run with ticketSource keytab or keytabCredentials,
             // so the ccache branch does not change the type there and the service-host type is
             // used.
             int type = PrincipalName.KRB_NT_SRV_HST;
             if (ticketSource == ccache) {
                 type = PrincipalName.KRB_NT_PRINCIPAL;
             }

            try {
                 principalName = new PrincipalName(username, type);
            } catch (RealmException re) {
                 I18NException.throwLoginException(strings_[94]);
            }

            // An existing principal is kept, so one from an earlier authenticate on this instance
            // is reused unless clearState ran in between.
            if (principal == null) {
                 principal = new KerberosPrincipal(username, type);
            }

            try {
                 // With neither a keytab file nor useKeytab, keyTab keeps its previous value,
                 // which clearState does not reset.
                 if (keytabFile != null && !"".equals(keytabFile)) {
                     keyTab = KeyTab.getInstance(new File(keytabFile));
                 } else if (useKeytab) {
                     keyTab = KeyTab.getInstance();
                 }

                 if (keyTab != null) {

                     if (mode != keytab) {
                         EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, principalName);

                         // Missing keys only clear keyTab and print a message when debugging; the
                         // Credentials below are still built from the empty or null array.
                         if (keys == null || keys.length == 0) {
                             if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                                 System.out.println(strings_[89]
                                         + principalName + strings_[91] +
                                         ((keytabFile == null) ? strings_[85] : keytabFile));
                             }

                             keyTab = null;
                         }

                         creds = new Credentials(principalName, keys);
                     } else {
                         // In keytab mode the keys are looked up only to prove they exist. An
                         // empty result is reported as a FailedLoginException, which the handler
                         // below wraps again with its own message.
                         KerberosKey[] keys = keyTab.getKeys(principal);
                         if (keys == null || keys.length == 0) {
                             debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[88] + username);
                             I18NException.throwFailedLoginException(strings_[86],
                                     new String[] { username });
                         }
                     }
                 }
                 if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                     if (creds != null) {
                         debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[92]);
                     } else if (username != null) {
                         debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[88] + username);
                     } else {
                         debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[87]);
                     }
                 }

            } catch (Exception e) {
             // Every exception, including that FailedLoginException, has its stack trace printed
             // and is reported through the generic failure message with its text.
             e.printStackTrace();
             I18NException.throwFailedLoginException(strings_[90], 
                     new String[] { e.toString() });
             return null;
            }

        }
        return creds;
    }

    /**
     * Derives service keys from the password and the principal's salt instead of reading a keytab.
     * It makes one key per encryption type configured under the table's key name, or a single key
     * of the default type when none is configured; for example, three configured types give three
     * keys from the same password and salt. promptForCredentials runs first, so principalName and
     * password are filled when prompting is allowed.
     */
    private Credentials getTgtFromKeys() throws LoginException {
         // prompt for username / password
            promptForCredentials();
         Credentials creds = null;

         debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[83] + principalName);
 

         try {

             // The encryption types come from the Kerberos configuration, looked up under a key
             // taken from the table.
             int[] etypes = com.ibm.security.krb5.internal.Config.getInstance().defaultEtype(strings_[82]);

             if (etypes == null || etypes.length == 0) {
                 EncryptionKey key = new EncryptionKey(String.valueOf(password),
                         principalName.getSalt());

                 creds = new Credentials(principalName, key);
             } else {
                 // one key per configured encryption type
                 EncryptionKey[] keys = new EncryptionKey[etypes.length];
                 for (int i = 0; i < keys.length; i++) {
                     keys[i] = new EncryptionKey(String.valueOf(password),
                             principalName.getSalt(),
                             etypes[i]);
                 }


                 creds = new Credentials(principalName, keys);
             }

         } catch (Exception e) {
             // Any failure while deriving keys is reported as a LoginException with the exception
             // text.
             I18NException.throwLoginException(strings_[84],
                     new String[] { e.toString() });
         }

        return creds;
    }

    /**
     * Returns the renewed credentials or null. A ticket that is not renewable, or whose renew-till
     * time has passed, raises a FailedLoginException that is caught here and turned into null, as
     * is any other exception, so getTgtFromCache just sees null.
     */
    private Credentials renewTicket(Credentials creds) {
         try {

            if (creds.isRenewable() == false) {
                I18NException.throwFailedLoginException(strings_[7]);
            }

             // renewal period already over
             if (System.currentTimeMillis() > creds.getRenewTill().getTime()) {
                 // For example, with renew-till at 10:00 and the clock at 10:05 the check fails
                 // and the result is null; at 09:59 creds.renew() is called.
                 I18NException.throwFailedLoginException(strings_[7]);
             }

             creds = creds.renew();

             if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                 debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[9]);
             }

         } catch (Exception e) {
             creds = null;
             if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                 debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[8] + e.getMessage());
             }
         }
        return creds;
    }

    /**
     * The end time is inclusive: a TGT ending at exactly the current millisecond still counts as
     * valid. Credentials without an end time also count as valid.
     */
    private boolean isCredentialValid(Credentials creds) {
         Date endTime = creds.getEndTime();
         if (endTime != null)
             return (System.currentTimeMillis() <= endTime.getTime());
        return true;
    }

    /**
     * Asks the callback handler for whatever is missing: a user name when none is known, and a
     * password when none is held and no cache is configured. The name becomes principalName with
     * the same name-type rule as acquireCredentials. It does nothing when prompting is not
     * allowed, and any handler failure becomes a LoginException.
     */
    private void promptForCredentials() throws LoginException {
            // Captured before the early return and before the displayInfo message, so it reflects
            // whether a name was known on entry.
            boolean promptForName = username == null;

            if (!promptAllowed) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings_[111]);
                return;
            }

            // A missing handler while prompting is allowed is an error; the message gains an extra
            // part when the user name is also missing.
            if (callbackHandler == null) {
                throw new LoginException(strings_[110] +
                        ((username == null) ? strings_[103] : " ") +
                        strings_[109]);
            }

            PasswordCallback passwordCallback = null;
            Callback[] callbacks = new Callback[1];
            // The information message uses the same one-slot array as the name and password
            // callbacks, and a failure to show it is only logged.
            if (displayInfo) {
                try {


                    callbacks[0] = new TextOutputCallback(TextOutputCallback.INFORMATION,
                    		strings_[102]);
                    callbackHandler.handle(callbacks);

                } catch (Exception e) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,strings_[104] + e);
                }
            }
            try {
                if (promptForName) {
	                String promptMsg = PropertyResource.getGeneralInstance().getString(strings_[106]);

                    NameCallback nameCallback = new NameCallback(promptMsg);
                    callbacks[0] = nameCallback;

                    callbackHandler.handle(callbacks);

                    username = nameCallback.getName();
                }

                // A handler that leaves the name unset gives null here, and the login fails.
                if (username != null) {

                    int type = PrincipalName.KRB_NT_SRV_HST;
                    if (ticketSource == ccache) {
                        type = PrincipalName.KRB_NT_PRINCIPAL;

                    }

                    principalName = new PrincipalName(username, type);
                } else {
                    I18NException.throwLoginException(strings_[108]);

                }

                if (principalName == null) {
                    I18NException.throwLoginException(strings_[94]);
                }

                // No password prompt when a cache is configured, because the cached TGT needs
                // none.
                if (password == null && ccacheFile == null && useCcache == false) {
	                 String stringsToUse;
                    // Names longer than 40 characters use strings_[105] and shorter ones
                    // strings_[107]; a 41-character principal, for example, picks the first. The
                    // chosen string is formatted with the principal text.
                    String principalText = principalName.toString();

                    // prompt text depends on the principal name length
                    if (principalText.length() > 40)
                        stringsToUse = strings_[105];
                    else
                        stringsToUse = strings_[107];
                    String passwdPrompt = PropertyResource.getGeneralInstance().getFormattedString(
	                 												stringsToUse, 
                       											new String[] { principalText});

                    passwordCallback = new PasswordCallback(passwdPrompt, false);
                    callbacks[0] = passwordCallback;

                    callbackHandler.handle(callbacks);

                    char[] tempPassword = (passwordCallback != null) ? passwordCallback.getPassword() : null;
                    // An empty password is ignored and password stays null. A non-empty one is
                    // copied into a new array so the callback's own copy can be cleared in
                    // finally.
                    if (tempPassword != null && tempPassword.length > 0) {
                        password = new char[tempPassword.length];
                        System.arraycopy(tempPassword, 0, password, 0, tempPassword.length);

                    }
                }
            } catch (LoginException le) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                }

                throw le;
            } catch (Exception e) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                }

                throw new LoginException(e.toString());
            } finally {
                /* clear password in the call back */
                if (passwordCallback != null) {
                    // Clears the callback's copy whether the handler succeeded or threw.
                    passwordCallback.clearPassword();
                }
            }

    }

    /**
     * Localized description of a ticket source for messages; validateOptions uses it when
     * rejecting ticket flags for the keytab source. Unknown codes get a formatted message
     * containing the number.
     */
    private String getModeDescription(int mode) {
	    PropertyResource rs = PropertyResource.getGeneralInstance();
        switch (mode) {
            case ccache:
                return rs.getString(strings_[76]);
            case keytab:
                return rs.getString(strings_[78]);
            case keytabCredentials:
                return rs.getString(strings_[79]);
            default:
                return rs.getFormattedString(strings_[77], new Integer[] { new Integer(mode) });
        }
    }

    /**
     * Short name of a ticket source for debug output; unknown codes get a fixed prefix followed by
     * the number.
     */
    private String getModeName(int mode) {
        switch (mode) {
            case ccache:
                return strings_[146];
            case keytab:
                return strings_[147];
            case keytabCredentials:
                return strings_[145];
            default:
                return strings_[144] + mode;
        }
    }

    /**
     * These static getters give other classes in this package read access to the module's private
     * state. They return the fields themselves, not copies.
     */
    static KerberosPrincipal getPrincipal(Krb5LoginModule module)

    {
        return module.principal;
    }
    static Subject getSubject(Krb5LoginModule module)

    {
        return module.subject;
    }
    static Debug getDebug(Krb5LoginModule module)

    {
        return module.debug;
    }
    static KerberosTicket getTicket(Krb5LoginModule module)

    {
        return module.ticket;
    }
    static KeyTab getKeyTab(Krb5LoginModule module)

    {
        return module.keyTab;
    }
    static KerberosKey[] getKeys(Krb5LoginModule module)

    {
        return module.keys;
    }

    // first step of decoding a string constant: flips the first char of one-char strings
    private static char[] toXorChars(String str)
    {
        char[] chars = str.toCharArray();
        int length;
        // The do/while runs once: any length other than 1 returns the array as it is, and a
        // one-char array falls through to the flip below.
        do
        {
            length = chars.length;
            if (length != 1)
            {
                return chars;
            }
        }
        while (length == 0);

        chars[0] = (char)(chars[0] ^ 71);
        return chars;
    }

    // second step of decoding a string constant: XOR with a five-char key
    private static String fromXorChars(char[] chars)
    {
        int count = chars.length;
        int i = 0;
        // checkEnd starts false only for one-char arrays, so their single char is XORed before the
        // bound is tested; an empty array returns at the first test. Each char is XORed with one
        // of five fixed masks chosen by its position modulo 5, and the result is interned so equal
        // constants share one String instance.
        boolean checkEnd = count != 1;

        while (true)
        {
            if (checkEnd)
            {
                if (count <= i)
                {
                    return new String(chars).intern();
                }
                checkEnd = false;
                continue;
            }

            int mask;
            switch (i % 5)
            {
            case 0:
                mask = 58;
                break;

            case 1:
                mask = 91;
                break;

            case 2:
                mask = 8;
                break;

            case 3:
                mask = 68;
                break;

            default:
                mask = 71;
                break;
            }
            chars[i] = (char)(chars[i] ^ mask);

            i++;
            checkEnd = true;
        }
    }

    /**
     * Rethrows any Throwable, checked or not, without wrapping: the cast to T is unchecked and
     * erased, so the original object propagates. The RuntimeException return type lets callers
     * write throw rethrow(t), so the compiler knows that path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }

}
