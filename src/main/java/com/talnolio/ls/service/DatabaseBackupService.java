package com.talnolio.ls.service;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlUpdate;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.Global;
import com.talnolio.ls.dto.DatabaseBackupResultDto;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.FileUtil;
import com.talnolio.ls.util.StopWatchUtil;

import java.io.File;
import java.util.Calendar;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * Does online H2 database backups onto local file system.
 * Files are put into the configured backup directory ({@link Configuration#getBackupDir()});
 * the naming convention of files created is "db-<time>.zip"
 */
@Slf4j
public class DatabaseBackupService {

    private static final Logger perfLog = Global.getPerformanceLogger();

    /**
     * Holds the target of the latest backupDatabase run. Each run replaces it, so it is shared
     * state if one instance is used from several threads.
     */
    private File backupFile;

    public DatabaseBackupResultDto backupDatabase() {
        log.info("Going to perform online back for the H2 local database ..");
        StopWatch sw = StopWatchUtil.createAndStartStopWatch();

        // A new timestamped file name is computed on every run, so earlier backups are kept side
        // by side in the backup directory.
        backupFile = getBackupFile();
        File destDir = backupFile.getParentFile();
        destDir.mkdirs();

        try {
            // H2's BACKUP TO writes a zip copy of the live database while it stays in use.
            SqlUpdate update = Ebean.createSqlUpdate("BACKUP TO '" + backupFile.getAbsolutePath() + "'");
            int result = update.execute();
            log.info("Database backed up into file {} (result was {}).", backupFile.getAbsolutePath(), result);

            perfLog.debug("Database backup completed in {} ms.", StopWatchUtil.stopAndGetTime(sw));
            return DatabaseBackupResultDto.createForSuccess(backupFile.getAbsolutePath());
        } catch (Exception e) {
            log.error("Database backup failed! ", e);
            return DatabaseBackupResultDto.createForFailure();
        }
    }

    /**
     * @return a new File (that probably does not exist on FS yet)
     *   to use as the backup result target for the currently ongoing backup.
     */
    public File getBackupFile() {
        Calendar now = Calendar.getInstance();
        String timeString = CalendarUtil.toStringWithTimeFileSystemFriendly(now);

        File backupDir = Configuration.getBackupDir();
        FileUtil.prepareDirectory(backupDir);
        String backupDirPath = backupDir.getAbsolutePath();
        // Example: backup dir /data/backup and time string T give /data/backup/db-T.zip.
        String backupFilePath = backupDirPath + File.separator + "db-" + timeString + ".zip";

        return new File(backupFilePath);
    }


}
