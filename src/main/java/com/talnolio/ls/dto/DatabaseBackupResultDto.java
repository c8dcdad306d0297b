package com.talnolio.ls.dto;

/**
 * Outcome of a database backup: success and the backup file's absolute path.
 */
public class DatabaseBackupResultDto {

    private final boolean success;
    private final String absolutePath;

    private DatabaseBackupResultDto(boolean success, String absolutePath) {
        this.success = success;
        this.absolutePath = absolutePath;
    }

    public static DatabaseBackupResultDto createForSuccess(String absolutePath) {
        return new DatabaseBackupResultDto(true, absolutePath);
    }

    public static DatabaseBackupResultDto createForFailure() {
        return new DatabaseBackupResultDto(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the backup file's path, null on failure
     */
    public String getAbsolutePath() {
        return absolutePath;
    }
}
