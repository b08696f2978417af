/*
 * Manual driver programs for the migration tool's uploader and path logic, run through main and
 * printing results instead of asserting them. dbTest opens the shared SQLite visitor and binds
 * both table visitors to it. For each visitor it runs init, createTable and prepareStatements in
 * that order, builds an uploader and a downloader from the test task config, and closes the
 * database in a finally block. testMakeDstPath feeds one source path through
 * Ks3Uploader.makeDstPath with many source and destination prefix pairs. main runs only the path
 * cases, once per source type.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.db.MigrateOkFilesTableVisitor;
import com.velberia.ksc.ks3import.db.SqliteDBVistor;
import com.velberia.ksc.ks3import.db.UploadIdListTableVisitor;
import com.velberia.ksc.ks3import.downloader.DownloaderImpl;
import com.velberia.ksc.ks3import.uploader.Ks3Uploader;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ks3UploaderTest {

    static Logger logger = LoggerFactory.getLogger(Ks3UploaderTest.class);

    /**
     * Sets up the database singleton and both table visitors, then closes the database whatever
     * happened.
     */
    public static void dbTest() {
        String dbName = "test1";
        try {
            // The database singleton must be initialised before any visitor is bound to it.
            // listIndex runs here and again after table creation, so the two printed listings show
            // what creating the tables added.
            SqliteDBVistor.INSTANCE.init(dbName);
            SqliteDBVistor.INSTANCE.listIndex();
            System.out.println("============after init db visitor=============");
            // Each table visitor is a singleton tied to the shared database visitor, and is
            // prepared in the same sequence: bind, create its table, then prepare statements with
            // argument 1.
            MigrateOkFilesTableVisitor migrateOkFilesTableVisitor = MigrateOkFilesTableVisitor.getInstance();
            migrateOkFilesTableVisitor.init(SqliteDBVistor.INSTANCE);
            migrateOkFilesTableVisitor.createTable();
            migrateOkFilesTableVisitor.prepareStatements(1);
            UploadIdListTableVisitor uploadIdListTableVisitor = UploadIdListTableVisitor.getInstance();
            uploadIdListTableVisitor.init(SqliteDBVistor.INSTANCE);
            uploadIdListTableVisitor.createTable();
            uploadIdListTableVisitor.prepareStatements(1);
            System.out.println("============after create table=============");
            SqliteDBVistor.INSTANCE.listIndex();

            // The uploader is built with 0 threads and the downloader with 3, both from the same
            // test task config; neither is started here.
            TaskConfig taskConfig = TaskConfig.TEST_SetTaskConfig();
            int uploadThreadNum = 0;
            Ks3Uploader uploader = new Ks3Uploader(taskConfig, uploadThreadNum);

            int downloadThreadNum = 3;
            DownloaderImpl downloader = new DownloaderImpl(taskConfig, downloadThreadNum);
            String filepath = "D:/softs/elasticsearch-1.7.3.zip";

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e)
        {
            e.printStackTrace();
        } finally {
            try {
                SqliteDBVistor.INSTANCE.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the fixed path "a/b/c/d" under a series of prefix pairs and prints each result. Every
     * call has its own try, so an exception in one case is printed and the remaining cases still
     * run.
     */
    public static void testMakeDstPath(String srcType) {
        String srcPath = "a/b/c/d";
        // "b" occurs inside the path but is not at its start, so this case shows how a non-leading
        // source prefix is treated.
        String srcPrefix = "b";
        String dstPrefix = "";
        String res = null;
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        srcPrefix = "";
        dstPrefix = "";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        srcPrefix = "";
        dstPrefix = "d-level1/d-level2";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        srcPrefix = "";
        dstPrefix = "/d-level1/d-level2/";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The source prefix is now the leading part of the path, tried without and then with a
        // trailing separator.
        srcPrefix = "a/b";
        dstPrefix = "";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        srcPrefix = "a/b/";
        dstPrefix = "";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        srcPrefix = "a/b/";
        dstPrefix = "";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        srcPrefix = "a/b/";
        dstPrefix = "d-level1/d-level2";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        srcPrefix = "a/b/";
        dstPrefix = "/d-level1/d-level2/";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        srcPrefix = "a/b/";
        // The destination prefix carries a doubled inner separator as well as leading and trailing
        // ones.
        dstPrefix = "/d-level1//d-level2/";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        srcPrefix = "a/b/";
        // The destination prefix consists only of separators.
        dstPrefix = "//";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The source prefix equals the whole path, so nothing is left after it is taken off.
        srcPrefix = srcPath;
        dstPrefix = "/d-level1//d-level2/";
        try {
            res = Ks3Uploader.makeDstPath(srcPath, srcType, srcPrefix, dstPrefix);
            System.out.println("srcType=" + srcType + ", srcPrefix=" + srcPrefix + ", dstPrefix=" + dstPrefix + ", srcPath=" + srcPath + ", dstPath=" + res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same cases for both source types so their outputs can be compared line by line;
     * dbTest is not called from here.
     */
    public static void main(String[] args) {
        testMakeDstPath("ks3");
        testMakeDstPath("local");
    }
}
