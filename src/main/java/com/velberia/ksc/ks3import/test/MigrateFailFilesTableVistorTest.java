/*
 * Exercises the failed-files table against a SQLite database named failfiles_test. It binds the
 * visitor to the shared database visitor, creates the table and prepares statements. It then
 * inserts one FileMeta marked with a failure reason and exports the table's rows to a text file.
 * The finally block closes the database on every path.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.constants.FailReason;
import com.velberia.ksc.ks3import.db.MigrateFailFilesTableVisitor;
import com.velberia.ksc.ks3import.db.SqliteDBVistor;
import com.velberia.ksc.ks3import.model.DiskWriteFailException;
import com.velberia.ksc.ks3import.model.FileMeta;

import java.sql.SQLException;

public class MigrateFailFilesTableVistorTest {
    public static void main(String[] args) throws SQLException {
        String dbName = "failfiles_test";
        try {
            SqliteDBVistor.INSTANCE.init(dbName);
            SqliteDBVistor.INSTANCE.listIndex();

            MigrateFailFilesTableVisitor vistor = MigrateFailFilesTableVisitor.getInstance();
            vistor.init(SqliteDBVistor.INSTANCE);
            vistor.createTable();
            vistor.prepareStatements(1);

            // The path starts with a space, and sha1 is the four-character text "null", not a null
            // reference.
            String filepath = " /data/vols/vol4/2/0/030f6719c3130403bf2d8a80840a467d2561a5b6d9fe8d";
            String sha1 = "null";
            Long fileSize = 4200624L;
            Long lastModifiedTime = 1403238570000L;

            FileMeta fileMeta = new FileMeta(filepath, fileSize, sha1, lastModifiedTime);
            // The reason is stored as the enum constant's name string.
            fileMeta.setFailReason(FailReason.UPLOAD_PART_FAIL.name());

            vistor.insert(fileMeta);

            // The export is the step that can raise DiskWriteFailException, which is caught
            // separately below.
            vistor.scanAndExport("E:/fail_files.txt");


        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e)
        {
            e.printStackTrace();
        } catch (DiskWriteFailException e)
        {
            e.printStackTrace();
        } finally {
            // Closes the shared database even when setup, insert or export failed.
            try {
                SqliteDBVistor.INSTANCE.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
