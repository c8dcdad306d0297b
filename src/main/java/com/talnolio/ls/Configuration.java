package com.talnolio.ls;

import com.talnolio.ls.util.MiscUtil;

import java.io.File;

import models.Setting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer . RewrittenAccessor
@PropertiesEnhancer . GeneratedAccessor
public class Configuration
implements Constants
{

  private static final Logger log = LoggerFactory . getLogger( Configuration . class );

  private static Boolean forbidOfflineTokens;

  private static Boolean allowUsageReporting;

  private static Boolean version211MigrationsStarted;

  private static Boolean version211MigrationsComplete;

  private static Boolean version3MigrationsComplete;

  private static Boolean logHttpRequests = null;

  private static Boolean logPerformance = null;

  private static Boolean disableChartsJobs = null;

  public static boolean isOfflineTokensForbidden() {
    if ( forbidOfflineTokens == null ) {
      forbidOfflineTokens = Setting . getMiscSettings() . getForbidOfflineTokens();
    }
    return MiscUtil . toPrimitive( forbidOfflineTokens );
  }

  public static void updateOfflineTokensDisallowed( boolean newValue ) {
    forbidOfflineTokens = newValue;
  }

  public static boolean isUsageReportingAllowed() {
    if ( allowUsageReporting == null ) {
      allowUsageReporting = Setting . getMiscSettings() . getAllowUsageReporting();
    }
    return MiscUtil . toPrimitive( allowUsageReporting );
  }

  public static void updateUsageReportingAllowed( boolean newValue ) {
    allowUsageReporting = newValue;
  }

  public static boolean isLogHttpRequests() {
    if ( logHttpRequests == null ) {
      String argValue = System . getProperty( SYSTEM_PROPERTY_LOG_JREBEL_REQUEST_HEADERS );
      logHttpRequests = Boolean . parseBoolean( argValue );
    }
    return MiscUtil . toPrimitive( logHttpRequests );
  }

  public static boolean isVersion211MigrationsStarted() {
    if ( version211MigrationsStarted == null ) {
      version211MigrationsStarted = Setting . getVersion211MigrationsStarted();
    }
    return MiscUtil . toPrimitive( version211MigrationsStarted );
  }

  public static void setVersion211MigrationsStarted() {
    version211MigrationsStarted = true;
    Setting . setVersion211MigrationsStarted();
  }

  public static boolean isVersion211MigrationsComplete() {
    if ( version211MigrationsComplete == null ) {
      version211MigrationsComplete = Setting . getVersion211MigrationsComplete();
    }
    return MiscUtil . toPrimitive( version211MigrationsComplete );
  }

  public static void setVersion211MigrationsComplete() {
    version211MigrationsComplete = true;
    Setting . setVersion211MigrationsComplete();
  }

  public static boolean isVersion3MigrationsComplete() {
    if ( version3MigrationsComplete == null ) {
      version3MigrationsComplete = Setting . getVersion3MigrationsComplete();
    }
    return MiscUtil . toPrimitive( version3MigrationsComplete );
  }

  public static void setVersion3MigrationsComplete() {
    version3MigrationsComplete = true;
    Setting . setVersion3MigrationsComplete();
  }

  public static boolean isLogPerformance() {
    if ( logPerformance == null ) {
      logPerformance = Boolean . parseBoolean( System . getProperty( SYSTEM_PROPERTY_LOG_PERFORMANCE ) );
    }
    return logPerformance;
  }

  public static boolean showFailover() {
    return Boolean . parseBoolean( System . getProperty( SYSTEM_PROPERTY_SHOW_FAILOVER ) );
  }

  public static boolean isDisableChartsJobs() {
    if ( disableChartsJobs == null ) {
      disableChartsJobs = Boolean . parseBoolean( System . getProperty( SYSTEM_PROPERTY_DISABLE_CHARTS_JOBS ) );
    }
    return disableChartsJobs;
  }

  /**
   * Get the data directory as an absolute file.
   * <p/>
   * Attention, this method returns the directory, where the license server files reside. It is different from {@link
   * #getBackupDir()}
   *
   * @return the data directory
   */
  public static File getDataDir() {
    String dataDirectoryPath = getDataDirPath();
    return new File( dataDirectoryPath ) . getAbsoluteFile();
  }

  /**
   * Get the string path to the data directory from the application configuration.
   * <p/>
   * Attention, this method returns the path to directory, where the license server files reside. It is different from
   * {@link #getBackupDir()}
   *
   * @return path to data dir
   */
  public static String getDataDirPath() {
    return Play . application() . configuration() . getString( "rebel.ls.dataDir" );
  }

  /**
   * Gets the backup dir for this server. The path is the {@code data directory + "backup"} subdir.
   * <p/>
   * Attention, this method returns the directory, where the license server backup file reside. It is different from
   * {@link #getDataDir()}
   *
   * @return the backup directory
   */
  public static File getBackupDir() {
    String backupDirPath = getDataDirPath() + File . separator + "backup";
    return new File( backupDirPath );
  }

  public static String getDatabaseFilePath() {
    return Play . application() . configuration() . getString( "rebel.ls.internal.dbUrl" ) + ".h2.db";
  }
}
