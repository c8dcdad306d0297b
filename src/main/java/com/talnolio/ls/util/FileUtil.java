package com.talnolio.ls.util;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File system helpers.
 */
public class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Creates the directory and its missing parents if it does not exist yet.
     */
    public static void prepareDirectory(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            log.error("Unable to create directory {}", directory.getAbsolutePath());
        }
    }
}
