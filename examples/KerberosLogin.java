/*
 * Runs a Kerberos login for a user and password taken from the arguments, with fixed defaults when
 * they are missing, and then queries the GSS framework. A Configuration built in code gives every
 * application name one required Krb5LoginModule entry with no options. A callback handler answers
 * the module's prompts from the two values, and LoginContext ties both to a fresh Subject. A
 * failed login prints only the first line of its message and does not stop the run, so the GSS
 * part always follows: it lists the mechanisms of a new GSSManagerImpl, builds a user name and
 * prints whether that name is a mechanism name.
 */
import com.ibm.security.auth.module.Krb5LoginModule;
import com.ibm.security.jgss.GSSManagerImpl;

import java.util.Arrays;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

/**
 * Logs a user in with the Kerberos login module, then asks the GSS framework
 * for its mechanisms and a name. Arguments: user and password.
 */
public class KerberosLogin {

    public static void main(String[] args) throws Exception {
        String user = args.length > 0 ? args[0] : "alice@EXAMPLE.COM";
        char[] password = (args.length > 1 ? args[1] : "secret").toCharArray();

        // The name argument is ignored, so the LoginContext name "KerberosLogin" needs no entry in
        // any JAAS configuration file.
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
            }
        };
        // Name and password prompts get the arguments. Any TextInputCallback gets an empty answer,
        // and that includes the module's ccache and keytab prompts, which are its subclasses.
        // Other callback types are passed over without an UnsupportedCallbackException.
        CallbackHandler handler = (Callback[] callbacks) -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password);
                } else if (callback instanceof TextInputCallback) {
                    ((TextInputCallback) callback).setText("");
                }
            }
        };

        // The login module fills this Subject on commit, so printing it after login shows what the
        // commit added.
        Subject subject = new Subject();
        try {
            new LoginContext("KerberosLogin", subject, handler, config).login();
            System.out.println("Logged in: " + subject);
        } catch (LoginException e) {
            // The message may span several lines and only the first is kept; orElse covers a
            // message with no lines at all.
            System.out.println("Login failed: " + e.getMessage().lines().findFirst().orElse(""));
        }

        GSSManager manager = new GSSManagerImpl();
        System.out.println("GSS mechanisms: " + Arrays.toString(manager.getMechs()));
        GSSName name = manager.createName(user, GSSName.NT_USER_NAME);
        System.out.println("GSS name: " + name + ", a mechanism name: " + name.isMN());
    }
}
