package com.talnolio.ls.commons;

import com.talnolio.ls.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import models.LicenseServerUser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.api.libs.Crypto;

/**
 * Keeps the activation (registration) details of this server in a file in the data directory.
 * The file carries a signature made with the application secret, so a file that was edited by
 * hand or written by another installation does not count as an activation.
 */
public class ActivationStore {

    private static final Logger log = LoggerFactory.getLogger(ActivationStore.class);

    private static final String FILE_NAME = "activation.properties";

    /**
     * Test-mode setting: while true (the default), GUI requests in test mode are not sent to the
     * activation page. A test sets it to false to run behind the activation gate. Outside test
     * mode it has no effect.
     */
    public static final String CONFIG_DISABLED_FOR_TEST = "rebel.ls.test.activationDisabled";

    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String EMAIL = "email";
    private static final String COMPANY = "company";
    private static final String SIGNATURE = "signature";

    private static volatile ActivationData activationData;

    /**
     * @return true when activation data is stored and valid
     */
    public static boolean isActivated() {
        return loadAndValidate() != null;
    }

    /**
     * @return true when the server is activated and its first administrator exists
     */
    public static boolean isValid() {
        return isActivated() && LicenseServerUser.getTotalCount() > 0;
    }

    /**
     * True only in test mode (and there unless {@link #CONFIG_DISABLED_FOR_TEST} is false), so a
     * dev or prod run never gets past the activation gate this way.
     */
    public static boolean isDisabledForTest() {
        return Play.application().isTest()
                && Play.application().configuration().getBoolean(CONFIG_DISABLED_FOR_TEST, Boolean.TRUE);
    }

    /**
     * Forgets the activation and deletes its file (test mode clean-up).
     */
    public static synchronized void reset() {
        activationData = null;
        File file = getActivationStoreFile();
        if (file.exists() && !file.delete()) {
            log.warn("Unable to delete activation store file {}", file.getAbsolutePath());
        }
    }

    /**
     * @return the stored activation data, or null when there is none or it is not valid
     */
    public static ActivationData loadAndValidate() {
        ActivationData data = activationData;
        if (data == null) {
            data = load(getActivationStoreFile());
            activationData = data;
        }
        return data;
    }

    public static synchronized void store(String firstName, String lastName, String email, String company) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(FIRST_NAME, StringUtils.defaultString(firstName));
        properties.setProperty(LAST_NAME, StringUtils.defaultString(lastName));
        properties.setProperty(EMAIL, StringUtils.defaultString(email));
        properties.setProperty(COMPANY, StringUtils.defaultString(company));
        properties.setProperty(SIGNATURE, sign(properties));

        File file = getActivationStoreFile();
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create directory " + dir.getAbsolutePath());
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(writer, "License Server activation");
        }
        activationData = null;
        log.info("Stored activation data for {} ({})", email, company);
    }

    public static File getActivationStoreFile() {
        return new File(Configuration.getDataDir(), FILE_NAME);
    }

    private static ActivationData load(File file) {
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            log.error("Unable to read activation store file " + file.getAbsolutePath(), e);
            return null;
        }
        String firstName = properties.getProperty(FIRST_NAME);
        String lastName = properties.getProperty(LAST_NAME);
        String email = properties.getProperty(EMAIL);
        String company = properties.getProperty(COMPANY);
        if (StringUtils.isAnyBlank(firstName, lastName, email, company)) {
            log.warn("Activation store file {} is incomplete", file.getAbsolutePath());
            return null;
        }
        if (!sign(properties).equals(properties.getProperty(SIGNATURE))) {
            log.warn("Activation store file {} has an invalid signature", file.getAbsolutePath());
            return null;
        }
        return new ActivationData(firstName, lastName, email, company);
    }

    private static String sign(Properties properties) {
        return Crypto.sign(properties.getProperty(FIRST_NAME) + "\n" + properties.getProperty(LAST_NAME) + "\n"
                + properties.getProperty(EMAIL) + "\n" + properties.getProperty(COMPANY));
    }
}
