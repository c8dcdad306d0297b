/*
 * Shared constants: names of JVM system properties and configuration keys the server reads, fixed
 * numeric limits, and section titles grouped into ordered menu lists. Configuration implements
 * this interface and uses the names unqualified. It reads the request-header, performance,
 * failover and chart-job properties through System.getProperty. It builds its data and database
 * paths from configuration keys spelled the same as SYSTEM_PROPERTY_DATA_DIR and
 * SYSTEM_PROPERTY_DB_URL.
 */
package com.talnolio.ls;

import com.google.common.collect.Lists;

import java.util.List;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer . RewrittenAccessor
@PropertiesEnhancer . GeneratedAccessor
public interface Constants {

  String SYSTEM_PROPERTY_HTTP_ADDRESS = "http.address";
  String SYSTEM_PROPERTY_HTTP_PORT = "http.port";
  String SYSTEM_PROPERTY_APPLICATION_CONTEXT = "application.context";
  String SYSTEM_PROPERTY_HEADLESS = "ls.headless";
  String SYSTEM_PROPERTY_IGNORE_DUPLICATE_INSTANCE = "rebel.ls.ignoreDuplicate";
  // Configuration.isLogHttpRequests reads this once. Boolean.parseBoolean treats an unset
  // property, or any text other than true in any case, as false.
  String SYSTEM_PROPERTY_LOG_JREBEL_REQUEST_HEADERS = "rebel.ls.logHttpHeaders";
  // Configuration.showFailover reads this property on every call rather than caching it, so a
  // change at runtime is seen immediately.
  String SYSTEM_PROPERTY_SHOW_FAILOVER = "rebel.ls.failoverShow";
  // The property must be passed with exactly this spelling for Configuration.isLogPerformance to
  // pick it up.
  String SYSTEM_PROPERTY_LOG_PERFORMANCE = "rebel.ls.logPerformace";
  String SYSTEM_PROPERTY_DISABLE_CHARTS_JOBS = "rebel.ls.disableChartsJobs";

  /**
   * The name of the additional logging configuration file, which should be used, instead of the default one
   */
  String SYSTEM_PROPERTY_LOG_FILE = "rebel.ls.logfile";
  String SYSTEM_PROPERTY_DB_URL_FULL = "db.default.url";
  // Configuration.getDataDirPath reads this key from the application configuration, and
  // getBackupDir appends a backup subdirectory to that path.
  String SYSTEM_PROPERTY_DATA_DIR = "rebel.ls.dataDir";
  // Configuration.getDatabaseFilePath appends .h2.db to the value configured under this key.
  String SYSTEM_PROPERTY_DB_URL = "rebel.ls.internal.dbUrl";

  int SECURITY_PORT = 15359;
  int REBEL_CLIENT_CONFIRMATION_LIMIT = 10;
  // 1 * 60 * 60 * 1000 gives 3,600,000 milliseconds, which fits in an int.
  int MINIMAL_SEAT_RESERVATION_TIME = 1 * 60 * 60 * 1000; // one hour
  int MAX_CLIENTS_PER_USER = 3;
  int MAX_CLIENTS_CHECK_PERIOD = 30;
  float MAX_USER_REMOVE_LIMIT = 1.0f;



  //Dash Board
  String SECTION_DASHBOARD = "Dashboard";

  //Licenses
  String SECTION_LICENSES = "Licenses";

  //Help and support
  String SECTION_HELP_AND_SUPPORT = "Help & Support";

  //Analytics
  String SECTION_ANALYTICS_SEATS_IN_USE = "Seats in Use";
  String SECTION_ANALYTICS_TIME_SAVED = "Time Saved";
  String SECTION_ANALYTICS_COMPOSITE_VIEW = "Composite View";
  String SECTION_ANALYTICS_ROI = "ROI";
  String SECTION_ANALYTICS_EVENTS_HISTORY = "Events History";

  //Configuration
  String SECTION_CONFIGURATION_USERS = "Users";
  String SECTION_CONFIGURATION_PERMISSIONS = "Permissions";
  String SECTION_CONFIGURATION_LDAP = "LDAP";
  String SECTION_CONFIGURATION_MAIL_SERVICE = "Mail Service";
  String SECTION_CONFIGURATION_FAILOVER = "Failover";
  String SECTION_CONFIGURATION_IP_RESTRICTIONS = "IP Restrictions";
  String SECTION_CONFIGURATION_MISC_SETTINGS = "Miscellaneous Settings";
  String SECTION_CONFIGURATION_USER_PROFILE = "User Profile";
  String SECTION_CONFIGURATION_DATABASE_BACKUP = "Database Backup";

  //Users and Groups
  String SECTION_UAG_GROUPS = "groups";
  String SECTION_UAG_USERS = "users";

  //Rebel Client
  String SECTION_UAG_REBEL_CLIENT = "rebel client";


  // Each list is a mutable ArrayList shared by every class that uses this interface. Its element
  // order is the argument order given here.
  List<String> ANALYTICS_MENU_SECTION_NAMES = Lists.newArrayList(SECTION_ANALYTICS_SEATS_IN_USE,
      SECTION_ANALYTICS_TIME_SAVED, SECTION_ANALYTICS_COMPOSITE_VIEW,
      SECTION_ANALYTICS_ROI, SECTION_ANALYTICS_EVENTS_HISTORY);

  List<String> USERS_AND_GROUPS_MENU_SECTION_NAMES = Lists.newArrayList(SECTION_UAG_GROUPS, SECTION_UAG_USERS);

  List<String> CONFIGURATION_MENU_SECTION_NAMES = Lists.newArrayList(
                                                                SECTION_CONFIGURATION_USERS,
                                                                SECTION_CONFIGURATION_PERMISSIONS,
                                                                SECTION_CONFIGURATION_LDAP,
                                                                SECTION_CONFIGURATION_MAIL_SERVICE,
                                                                SECTION_CONFIGURATION_FAILOVER,
                                                                SECTION_CONFIGURATION_IP_RESTRICTIONS,
                                                                SECTION_CONFIGURATION_MISC_SETTINGS,
                                                                SECTION_CONFIGURATION_USER_PROFILE,
                                                                SECTION_CONFIGURATION_DATABASE_BACKUP);

}
