package com.velberia.ksc.ks3import.utils;

import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.model.DiskWriteFailException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Line writer for the export files. init opens (and overwrites) the file; close may be called any
 * number of times, also after a failed init.
 */
public class BufferedFileWriterUtil {
    static Logger logger = LoggerFactory.getLogger(BufferedFileWriterUtil.class);
    private BufferedWriter writer = null;

    public boolean init(String path) {
        try {
            File file = new File(path);
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is not checked. If the directory is still missing,
                // FileOutputStream throws and init returns false.
                parent.mkdirs();
            }
            // Opening truncates any existing file at this path.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Constants.CHAR_SET));
            return true;
        } catch (IOException e) {
            logger.error("init file={} failed", path, e);
            return false;
        }
    }

    /**
     * Requires a successful init. After a failed init or a close, writer is null and this throws
     * NullPointerException.
     */
    public void writeLine(String line) throws DiskWriteFailException {
        try {
            writer.write(line);
            // Writes the platform line separator.
            writer.newLine();
        } catch (IOException e) {
            logger.error("write line failed", e);
            throw new DiskWriteFailException("write line failed: " + e.getMessage());
        }
    }

    public void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                logger.error("close file failed", e);
            }
            // Cleared even when close fails, so a second close does nothing.
            writer = null;
        }
    }
}
