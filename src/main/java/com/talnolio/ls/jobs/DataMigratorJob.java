/*
 * Imports data from an export XML file in the working directory, once, into empty tables. run
 * checks that the file exists and that Statistics and redeploys_sample hold no rows. It then
 * streams the file through the SAX Handler inside one Ebean transaction: each ROW under a LICENSE
 * section becomes a saved License, and each ROW under a HEARTBEAT section becomes a saved
 * Statistics record. After parsing, redeploy sampling runs repeatedly in the same transaction
 * before the commit, and the file is renamed so later runs skip it. Any exception rolls the
 * transaction back.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.google.common.collect.Maps;
import com.talnolio.licensing.JRebelPublicKey;
import com.talnolio.licensing.LicenseFileException;
import com.talnolio.licensing.UserLicense;
import com.talnolio.ls.util.StopWatchUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import models.License;
import models.Statistics;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import play.core.enhancers.PropertiesEnhancer;

/**
 * Responsible for migrating data into the current format if such data exists.
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class DataMigratorJob {

  private static final Logger log = LoggerFactory.getLogger(DataMigratorJob.class);

  public void run() {
    File migrationFile = new File("jr-license-server-export.xml");
    if (!migrationFile.exists()) {
      return;
    }
    log.info("Running DataMigratorJob");

    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
    try {

      // Refuses to run when either table already holds data, so imported rows never mix with data
      // the server collected itself.
      if (Statistics.find.findRowCount() > 0
          || Ebean.createSqlQuery("SELECT COUNT(*) AS count FROM redeploys_sample").findUnique().getInteger("count") > 0) {
        log.error("Could not migrate data: New JRebel data already in the database.");
        return;
      }

      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Stops at the first fatal XML error and turns off external general and parameter entities,
      // so the parser reads only the file's own content.
      factory.setFeature("http://apache.org/xml/features/continue-after-fatal-error", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      log.info("Starting migrating data.");

      Ebean.beginTransaction();

      saxParser.parse(migrationFile, new Handler());

      // Starts at 1 so the loop runs at least once; the sampler is called again until a call
      // returns 0.
      int savedRedeploys = 1;
      while (savedRedeploys != 0) {
        savedRedeploys = RedeploysSamplerJob.getInstance().call();
      }
      Ebean.commitTransaction();
      log.info("Data migrated successfully.");
      // The .migrated suffix makes the exists check fail on later runs, so the import is not
      // repeated.
      FileUtils.moveFile(migrationFile, new File(migrationFile.getPath() + ".migrated"));
    } catch (Exception e) {
      log.error("Failed to migrate data:", e);
      Ebean.rollbackTransaction();
    }
    log.info("DataMigratorJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
  }

  @PropertiesEnhancer.GeneratedAccessor
  @PropertiesEnhancer.RewrittenAccessor
  private class Handler extends DefaultHandler {
    /**
     * Field values of the current ROW, keyed by upper-cased tag name; a new map replaces it after
     * each ROW.
     */
    private Map<String, String> fields = Maps.newHashMap();
    private StringBuilder content = new StringBuilder();
    private Entity entity;

    /**
     * Section tags that clear the current entity instead of being stored as fields.
     */
    private List<String> parentTags = Arrays.asList("SERVERCONF", "USER", "LICENSE", "LICENSECLIENT", "HEARTBEAT", "EXPORT");

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Each chunk is trimmed and whitespace-only chunks are dropped, so text split across several
      // callbacks is joined without the whitespace between the chunks.
      String value = new String(ch, start, length).trim();
      if (value.length() > 0) {
        content.append(value);
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      qName = qName.toUpperCase();

      // Only these two sections select an entity; rows in any other section are collected but
      // never saved.
      if ("LICENSE".equals(qName)) {
        entity = Entity.LICENSE;
      } else if ("HEARTBEAT".equals(qName)) {
        entity = Entity.STATISTICS;
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      qName = qName.toUpperCase();

      if ("ROW".equals(qName)) {

        // Example: for LICENSE, ROW, RAWLICENSE with text, the RAWLICENSE end tag stores the text,
        // the ROW end tag calls handleLicense, and the LICENSE end tag clears the entity.
        if (entity == Entity.LICENSE) {
          handleLicense();
        } else if (entity == Entity.STATISTICS) {
          handleStatistics();
        }
        fields = Maps.newHashMap();
      }

      if (parentTags.contains(qName)) {
        entity = null;
      } else {
        fields.put(qName, content.toString().trim());
      }
      content = new StringBuilder();
    }

    private void handleLicense() {
      try {
        // The RAWLICENSE field is Base64 text, decoded to bytes before UserLicense loads it with
        // the public key.
        UserLicense lic = UserLicense.loadInstance(Base64.decodeBase64(fields.get("RAWLICENSE").getBytes()), JRebelPublicKey.getPublicKey());

        License license = new License(lic);
        // An invalid license or a LicenseFileException is logged and skipped, so one bad license
        // does not abort the import.
        if (license.isValid()) {
          license.save();
        } else {
          log.error("Failed to import license");
        }
      } catch (LicenseFileException e) {
        log.error("Failed to import license: {}", e.getMessage());
      }
    }

    private void handleStatistics() {
      Statistics s = new Statistics();
      String redeploys = fields.get("REDEPLOYCOUNT");
      String duration = fields.get("AVGREDEPLOYTIME");

      // A row without an average redeploy time gets a fixed fallback duration.
      if (duration == null) {
        duration = "146";
      }

      // TIMESTAMP is read as epoch milliseconds. A missing or non-numeric TIMESTAMP or
      // REDEPLOYCOUNT throws NumberFormatException, which ends the parse and makes run roll back
      // the whole transaction.
      s.setCreatedAt(new Date(Long.valueOf(fields.get("TIMESTAMP"))));
      s.setRedeploys(Long.valueOf(redeploys));
      s.setDuration(Long.valueOf(duration));

      // Rows with zero or negative redeploys are parsed but not saved.
      if (s.getRedeploys() <= 0) {
        return;
      }
      s.save();
    }
  }

  @PropertiesEnhancer.GeneratedAccessor
  @PropertiesEnhancer.RewrittenAccessor
  public enum Entity {
    LICENSE,
    STATISTICS
  }
}
