package com.talnolio.ls.service;

import java.util.Hashtable;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import lombok.extern.slf4j.Slf4j;

import models.LdapDomain;
import models.LicenseServerUser;

/**
 * Logs users of an LDAP domain in to the web interface: the user's entry is searched anonymously
 * under the domain's base DN by e-mail, then a bind with that entry's DN checks the password.
 * A directory user logging in for the first time gets a local user without a role (so without
 * permissions, until an administrator gives one) and with a random local password.
 */
@Slf4j
public class LdapService {

    private static final String TIMEOUT_MS = "10000";

    private final LdapDomain domain;

    private LdapService(LdapDomain domain) {
        this.domain = domain;
    }

    public static LdapService createForDomain(LdapDomain domain) {
        return new LdapService(domain);
    }

    /**
     * @return the local user of the directory user, null when the domain is unknown, the user is
     *     not found or the password is wrong
     */
    public LicenseServerUser loginLdapUser(String email, String password) {
        // An empty password would make the bind anonymous, which always succeeds.
        if (domain == null || email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return null;
        }
        try {
            String dn = findUserDn(email);
            if (dn == null) {
                log.info("LDAP login failed: {} not found in LDAP domain {}", email, domain.getName());
                return null;
            }
            connect(dn, password).close();
        } catch (NamingException e) {
            log.info("LDAP login of {} in LDAP domain {} failed: {}", email, domain.getName(), e.toString());
            return null;
        }

        LicenseServerUser user = LicenseServerUser.findByEmail(email);
        if (user == null) {
            log.info("Creating the local user of {} from LDAP domain {}", email, domain.getName());
            user = new LicenseServerUser(email, UUID.randomUUID().toString(), null);
            user.save();
        }
        return user;
    }

    private String findUserDn(String email) throws NamingException {
        String attribute = domain.getEmailAttribute() == null || domain.getEmailAttribute().isEmpty()
                ? "mail" : domain.getEmailAttribute();
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[0]);
        controls.setCountLimit(1);
        LdapContext context = connect(null, null);
        try {
            // The e-mail goes in as a filter argument, so JNDI escapes it.
            NamingEnumeration<SearchResult> results =
                    context.search(domain.getBaseDn(), "(" + attribute + "={0})", new Object[] {email}, controls);
            try {
                return results.hasMore() ? results.next().getNameInNamespace() : null;
            } finally {
                results.close();
            }
        } finally {
            context.close();
        }
    }

    /**
     * Anonymous connection when dn is null, else a simple bind as dn.
     */
    private LdapContext connect(String dn, String password) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, domain.getUrl());
        env.put("com.sun.jndi.ldap.connect.timeout", TIMEOUT_MS);
        env.put("com.sun.jndi.ldap.read.timeout", TIMEOUT_MS);
        if (dn == null) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, dn);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        return new InitialLdapContext(env, null);
    }
}
