/*
 * Static entry points that set up and tear down the shared SQLite store and its six table
 * visitors. initDB runs the steps in the required order: bind the store and every visitor, create
 * the tables, then prepare the statements. Statements are prepared last because they refer to the
 * tables. Commit and close log any SQLException instead of throwing it.
 */
package com.velberia.ksc.ks3import.db;

import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {

    static Logger logger = LoggerFactory.getLogger(DBUtils.class);

    public static void initDB(String dbName) throws SQLException, ClassNotFoundException {
        initDBStore(dbName);
        createTables();
        // The task's thread count decides how many lookup statements each visitor prepares;
        // callers select one by a seq index.
        prepareStatements(UptoolsTaskSingle.getInstanceTaskConfig().getThreadsNum());
    }

    /* ********************DB编程*************************** */
    /**
     * 初始化数据库，该方法需要在单线程中运行
     */
    public static void initDBStore(String dbName) throws SQLException, ClassNotFoundException {
        // The store is opened first because each visitor's init reads the store's lock.
        SqliteDBVistor.INSTANCE.init(dbName);
        MigrateOkFilesTableVisitor.getInstance().init(SqliteDBVistor.INSTANCE);
        MigrateFailFilesTableVisitor.getInstance().init(SqliteDBVistor.INSTANCE);
        MigrateProgressTableVisitor.getInstance().init(SqliteDBVistor.INSTANCE);
        UploadIdListTableVisitor.getInstance().init(SqliteDBVistor.INSTANCE);
        CheckResultTableVisitor.getInstance().init(SqliteDBVistor.INSTANCE);
        MigrateFilesTableVisitor.getInstance().init(SqliteDBVistor.INSTANCE);
    }

    /**
     * 创建全部表
     */
    public static void createTables() throws SQLException {
        MigrateOkFilesTableVisitor.getInstance().createTable();
        MigrateFailFilesTableVisitor.getInstance().createTable();
        MigrateProgressTableVisitor.getInstance().createTable();
        MigrateFilesTableVisitor.getInstance().createTable();
        UploadIdListTableVisitor.getInstance().createTable();
        // The check_result table is dropped and rebuilt here, so earlier check results do not
        // carry over.
        CheckResultTableVisitor.getInstance().createTable();
    }


    public static void prepareStatements(int threadNum) throws SQLException {
        MigrateOkFilesTableVisitor.getInstance().prepareStatements(threadNum);
        MigrateFailFilesTableVisitor.getInstance().prepareStatements(threadNum);
        MigrateProgressTableVisitor.getInstance().prepareStatements(threadNum);
        UploadIdListTableVisitor.getInstance().prepareStatements(threadNum);
        CheckResultTableVisitor.getInstance().prepareStatements(threadNum);
        MigrateFilesTableVisitor.getInstance().prepareStatements(threadNum);
    }

    /**
     * Drops all six tables through their visitors; the first failure stops the remaining drops.
     */
    public static void dropDBTables() throws SQLException {
        MigrateOkFilesTableVisitor.getInstance().dropTable();
        MigrateFailFilesTableVisitor.getInstance().dropTable();
        MigrateProgressTableVisitor.getInstance().dropTable();
        UploadIdListTableVisitor.getInstance().dropTable();
        CheckResultTableVisitor.getInstance().dropTable();
        MigrateFilesTableVisitor.getInstance().dropTable();
    }

    public static void closeDBStore() {
        try {
            // Errors are logged and swallowed so that shutdown can continue.
            SqliteDBVistor.INSTANCE.close();
        } catch (SQLException e) {
            logger.error("[DB_CLOSE] " + e.getMessage(), e);
        }
    }

    public static void commitDBStore() {
        try {
            long t1 = System.currentTimeMillis();
            // The time the commit takes is logged in milliseconds.
            SqliteDBVistor.INSTANCE.commit();
            long ut = System.currentTimeMillis() - t1;
            logger.info("[DB_COMMIT] commit ut=" + ut + "ms");
        } catch (SQLException e) {
            logger.error("[DB_COMMIT] " + e.getMessage(), e);
        }
    }
}
