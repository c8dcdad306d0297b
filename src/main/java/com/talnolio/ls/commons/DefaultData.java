/*
 * Seeds the database at startup with default data for each environment. Every load method first
 * calls addRoles so the Administrator role exists. Development then adds an admin user that looks
 * up that role, activation details, YAML fixtures and a license with its default access token.
 * Most steps check row counts or a file first, so running them again does not duplicate data.
 * addUser relies on addRoles having run first.
 */
package com.talnolio.ls.commons;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlUpdate;
import com.talnolio.licensing.JRebelPublicKey;
import com.talnolio.licensing.LicenseFileException;
import com.talnolio.licensing.LicenseType;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import models.AccessToken;
import models.Lease;
import models.License;
import models.LicenseServerUser;
import models.Permission;
import models.RebelClient;
import models.Role;
import models.Statistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.libs.Yaml;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class DefaultData {

    private static final Logger              log = LoggerFactory.getLogger(DefaultData.class);

    public static void loadProduction() {
        log.info("Adding default data for production environment");
        addRoles();
    }

    public static void loadTest() {
        log.info("Adding default data for test environment");
        addRoles();

        // Test tokens are loaded only into an empty table, so rows from earlier runs are kept.
        if(AccessToken.getFind().findRowCount() <= 0) {
            DatabaseUtil.loadYamlFile("test-data/access-tokens.yaml");
        }
    }

    public static void loadDevelopment() {
        log.info("Adding default data for development environment");
        addRoles();
        // This must follow addRoles because the user is created with the role found by the name
        // Administrator.
        addUser();
        addActivationForDevelopment();
        loadInitialDataForDevelopment();
        addLicense();
    }

    private static void loadInitialDataForDevelopment() {

        //access tokens
        if (RebelClient.find.findRowCount() == 0 && AccessToken.getFind().findRowCount() == 0) {
            DatabaseUtil.loadYamlFile("initial-data/tokens-rebels.yaml");
            loadAccessTokenRebelConnections();
        }

        //leases and stats
        if (Lease.find.findRowCount() == 0 && Statistics.find.findRowCount() == 0) {
            DatabaseUtil.loadYamlFile("initial-data/leases.yaml");
            DatabaseUtil.loadYamlFile("initial-data/stats.yaml");
        }
    }

    @SuppressWarnings("unchecked")
    private static void loadAccessTokenRebelConnections() {
        // Each entry is read as a pair of token id and client id. For example, [1, 2] becomes a
        // row with access_token_id 1 and rebel_client_id 2. Any elements after the second are
        // ignored.
        final List<List<Integer>> rawdata = (List<List<Integer>>) Yaml.load("initial-data/tokens_rebels_connect.yaml");
        for (List<Integer> data: rawdata) {
            SqlUpdate sqlUpdate = Ebean.createSqlUpdate("insert into access_token_rebel_client (access_token_id, rebel_client_id) values (" + data.get(0) + ", " + data.get(1) + ")");
            sqlUpdate.execute();
        }
    }

    private static void addLicense() {
        if(License.find.findRowCount() > 0) {
            return;
        }
        try {
            // The ls.license system property overrides the default test license path.
            String license = System.getProperty("ls.license", "test/resources/licenses/enterprise.lic");
            // If loading fails with LicenseFileException, the message is logged and neither a
            // License nor a default token is created.
            final UserLicense lic = UserLicense.loadInstance(new File(license), JRebelPublicKey.getPublicKey());
            final License l = new License(lic);
            l.save();
            addDefaultGroup(l);
        } catch (LicenseFileException e) {
          log.error(e.getMessage());
        }
    }

    /**
     * Stores placeholder activation details for the development environment
     * if no activation store file exists yet.
     */
    private static void addActivationForDevelopment() {
      try {

        // Activation details are written only when no store file exists, so an existing activation
        // is never overwritten. An IOException lets setup continue without them.
        if (!ActivationStore.getActivationStoreFile().exists()) {
          String user = "Jane";
          String lastName = "Doe";
          String email = "jane.doe@devco.example";
          String company = "Devco Ltd";
          ActivationStore.store(user, lastName, email, company);
        }
      } catch (IOException e) {
      }
    }

    private static void addUser() {
        if (LicenseServerUser.find.findRowCount() > 0)
            return;
        LicenseServerUser u = new LicenseServerUser("admin@devco.example", "demo", Role.findByName("Administrator"));
        u.save();
    }

    /**
     * With no roles, this creates Administrator with every Permission. Otherwise it grants all
     * current Permission values to the existing Administrator again, so permissions added later
     * reach it.
     */
    public static void addRoles() {
        if (Role.find.findRowCount() == 0) {
            Role r = new Role("Administrator", Arrays.asList(Permission.values()));
            r.save();
        } else {
            Role r = Role.findByName("Administrator");
            r.setPermissions(Arrays.asList(Permission.values()));
            r.save();
        }
    }

    /**
     * A managed license maps to LS_MANAGED and a token named "Default - managed"; otherwise
     * LS_FLOATING and "Default - floating". The token is created only if no non-total token of
     * that type exists.
     */
    public static void addDefaultGroup(License license){
        LicenseType type = license.getManaged() ? LicenseType.LS_MANAGED : LicenseType.LS_FLOATING;
        // check if there is existing token with this type
        if(AccessToken.getFind().where().eq("is_total_token",false).eq("licenseType", type.getCode()).findRowCount()
            <= 0) {
          AccessToken at = new AccessToken("Default - " + (license.getManaged() ? "managed" : "floating"), type);
          at.save();
        }
    }
}
