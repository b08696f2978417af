/*
 * Persists migration progress in a SQLite table through prepared statements that prepareStatements
 * builds once; update, end, updateStopFlag and updateIsRunning use those cached statements, so
 * prepareStatements must run first. update and end copy the counters of the shared progress object
 * from UptoolsTaskSingle.getInstanceMigrateProgress into the row with id 1 via INSERT OR REPLACE.
 * updateStopFlag and updateIsRunning each change one flag for a caller-given id. Every writer
 * holds the write lock of the inherited readWriteLock and logs its lock, bind and execute times.
 * getAll reads every row under the read lock and turns a query failure into a logged error plus a
 * partial or empty list.
 */
package com.velberia.ksc.ks3import.db;

import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateProgressTableVisitor extends AbstractTableVisitor {

    static Logger logger = LoggerFactory.getLogger(MigrateProgressTableVisitor.class);
    private static MigrateProgressTableVisitor migrateProgressVisitor = null;

    /**
     * The shared instance is created on the first call, and every later call returns that same
     * object.
     */
    public static MigrateProgressTableVisitor getInstance() {
        if (migrateProgressVisitor == null) {
            migrateProgressVisitor = new MigrateProgressTableVisitor();
        }
        return migrateProgressVisitor;
    }

    /**
     * These statements stay null until prepareStatements creates them on sqliteDBVistor.
     */
    protected PreparedStatement updateStatement = null;
    protected PreparedStatement insertOrReplaceStatement = null;
    protected PreparedStatement updateStopFlagStatement = null;
    protected PreparedStatement updateIsRunningStatement = null;

    private MigrateProgressTableVisitor() {
        this.tableName = "migrate_progress";
    }

    @Override
    public void createTable() throws SQLException {

        // The thirteen columns fix the positional order that the insert and INSERT OR REPLACE
        // placeholders follow: id, isRunning, stopFlag, isScanFinished, six counters from totalNum
        // to failSize, syncCount, startTime, endTime.
        String createSql = "create table " + this.tableName + " (id INTEGER PRIMARY KEY, isRunning INTEGER, stopFlag INTEGER, isScanFinished INTEGER, " +
                "totalNum INTEGER, totalSize INTEGER, okNum INTEGER, okSize INTEGER, failNum INTEGER, failSize INTEGER, syncCount INTEGER, startTime INTEGER, endTime INTEGER)";

        try {
            sqliteDBVistor.createTable(createSql);
        } catch (SQLException e) {
            // Creating the table twice is tolerated. An error whose message contains this "already
            // exists" text is only logged, so an existing database keeps its rows; any other
            // failure propagates to the caller.
            String expectMsg = "table " + this.tableName + " already exists";
            if (!e.getMessage().contains(expectMsg)) {
                throw e;
            }
            logger.warn(e.getMessage() + ", can ignore");
        }

    }

    @Override
    public void dropTable() throws SQLException {
        sqliteDBVistor.dropTable(this.tableName);
    }

    @Override
    public void prepareStatements(int threadNum) throws SQLException {
        //preparedStatement for insert

        String insertSql = "insert into " + this.tableName + " values (?, ?, ?, ?, ? , ?, ?, ?, ? ,?, ?, ?, ?)";
        insertPreparedStatement = sqliteDBVistor.prepareStatement(insertSql);

        //preparedStatement for get

        String getSql = "select * from " + this.tableName + " where id = ?";
        // Each worker thread gets its own select statement, indexed 0 to threadNum-1, so threads
        // never bind parameters on a shared statement. A threadNum of zero leaves the list empty.
        getPreparedStatements = new ArrayList<PreparedStatement>();
        for (int i = 0; i < threadNum; i++) {
            PreparedStatement getPreparedStatement = sqliteDBVistor.prepareStatement(getSql);
            getPreparedStatements.add(getPreparedStatement);
        }

        //preparedStatement for update

        String updateSql = "update " + this.tableName
                + " set isRunning = ?, stopFlag = ? , isScanFinished = ? ,"
                + "totalNum = ? ,totalSize = ? ,okNum = ?, okSize = ?, failNum = ?, failSize = ? , syncCount = ? , endTime = ? "
                + " where id = ?";
        updateStatement = sqliteDBVistor.prepareStatement(updateSql);

        //preparedStatement for insert or replace

        String replaceSql = "INSERT OR REPLACE INTO " + this.tableName + " values (?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?)";
        // INSERT OR REPLACE replaces the whole row when the id already exists, so the row is
        // rewritten from the bound values rather than merged with the stored ones.
        insertOrReplaceStatement = sqliteDBVistor.prepareStatement(replaceSql);

        //preparedStatement for update stopFlag

        String updateStopFlagSql = "update " + this.tableName + " set stopFlag = ? where id = ?";
        updateStopFlagStatement = sqliteDBVistor.prepareStatement(updateStopFlagSql);

        //preparedStatement for update isRuning
        String updateIsRunningSql = "update " + this.tableName + " set isRunning = ? where id = ?";
        updateIsRunningStatement = sqliteDBVistor.prepareStatement(updateIsRunningSql);
    }

    /**
     * Snapshots the shared progress object into row 1, creating that row on first use. The
     * counters are read one at a time, so values still changing on other threads can come from
     * slightly different moments.
     */
    public void update() throws SQLException {
        try {
            // The timestamps split the call: t2-t1 is the wait for the write lock, t3-t2 is
            // parameter binding and t4-t3 is the SQL execution; the log line below reports all
            // three.
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();

            insertOrReplaceStatement.setLong(1, 1);
            insertOrReplaceStatement.setInt(2, UptoolsTaskSingle.getInstanceMigrateProgress().getIsRunning());
            insertOrReplaceStatement.setInt(3, UptoolsTaskSingle.getInstanceMigrateProgress().getStopFlag());
            insertOrReplaceStatement.setInt(4, UptoolsTaskSingle.getInstanceMigrateProgress().getIsScanFinished());
            insertOrReplaceStatement.setLong(5, UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.get());
            insertOrReplaceStatement.setLong(6, UptoolsTaskSingle.getInstanceMigrateProgress().totalSize.get());
            insertOrReplaceStatement.setLong(7, UptoolsTaskSingle.getInstanceMigrateProgress().okNum.get());
            insertOrReplaceStatement.setLong(8, UptoolsTaskSingle.getInstanceMigrateProgress().okSize.get());
            insertOrReplaceStatement.setLong(9, UptoolsTaskSingle.getInstanceMigrateProgress().failNum.get());
            insertOrReplaceStatement.setLong(10, UptoolsTaskSingle.getInstanceMigrateProgress().failSize.get());
            insertOrReplaceStatement.setLong(11, UptoolsTaskSingle.getInstanceMigrateProgress().syncCount.get());
            // startTime is stored as epoch milliseconds taken from the progress object's start
            // time.
            insertOrReplaceStatement.setLong(12, UptoolsTaskSingle.getInstanceMigrateProgress().getStartTime().getTime());
            long t3 = System.currentTimeMillis();
            insertOrReplaceStatement.executeUpdate();
            long t4 = System.currentTimeMillis();
            logger.info("[DB_INSERT_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }

    }

    /**
     * Writes the same snapshot as update, and also binds endTime to the current epoch milliseconds
     * to mark when the run finished.
     */
    public void end() throws SQLException {
        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();

            insertOrReplaceStatement.setLong(1, 1);
            insertOrReplaceStatement.setInt(2, UptoolsTaskSingle.getInstanceMigrateProgress().getIsRunning());
            insertOrReplaceStatement.setInt(3, UptoolsTaskSingle.getInstanceMigrateProgress().getStopFlag());
            insertOrReplaceStatement.setInt(4, UptoolsTaskSingle.getInstanceMigrateProgress().getIsScanFinished());
            insertOrReplaceStatement.setLong(5, UptoolsTaskSingle.getInstanceMigrateProgress().totalNum.get());
            insertOrReplaceStatement.setLong(6, UptoolsTaskSingle.getInstanceMigrateProgress().totalSize.get());
            insertOrReplaceStatement.setLong(7, UptoolsTaskSingle.getInstanceMigrateProgress().okNum.get());
            insertOrReplaceStatement.setLong(8, UptoolsTaskSingle.getInstanceMigrateProgress().okSize.get());
            insertOrReplaceStatement.setLong(9, UptoolsTaskSingle.getInstanceMigrateProgress().failNum.get());
            insertOrReplaceStatement.setLong(10, UptoolsTaskSingle.getInstanceMigrateProgress().failSize.get());
            insertOrReplaceStatement.setLong(11, UptoolsTaskSingle.getInstanceMigrateProgress().syncCount.get());
            insertOrReplaceStatement.setLong(12, UptoolsTaskSingle.getInstanceMigrateProgress().getStartTime().getTime());
            insertOrReplaceStatement.setLong(13, System.currentTimeMillis());
            long t3 = System.currentTimeMillis();
            insertOrReplaceStatement.executeUpdate();
            long t4 = System.currentTimeMillis();
            logger.info("[DB_INSERT_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }

    }


    @Override
    public FileMeta getFileMeta(String fileName, int seq) throws SQLException {
        // This table holds no file records, so the base-type lookup always returns null here.
        return null;
    }

    /**
     * Rewrites only stopFlag, using the value from curProgress, for the row with the given id.
     * Other columns are untouched, and an id with no row changes nothing.
     */
    public void updateStopFlag(int id, MigrateProgress curProgress) throws SQLException {

        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();

            updateStopFlagStatement.setInt(1, curProgress.getStopFlag());
            updateStopFlagStatement.setInt(2, id);
            long t3 = System.currentTimeMillis();
            updateStopFlagStatement.executeUpdate();
            long t4 = System.currentTimeMillis();
            logger.info("[DB_UPDATE_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Rewrites only isRunning for the given id, with the same locking and timing pattern as
     * updateStopFlag.
     */
    public void updateIsRunning(int id, MigrateProgress curProgress) throws SQLException {

        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();

            updateIsRunningStatement.setLong(1, curProgress.getIsRunning());
            updateIsRunningStatement.setInt(2, id);
            long t3 = System.currentTimeMillis();
            updateIsRunningStatement.executeUpdate();
            long t4 = System.currentTimeMillis();
            logger.info("[DB_UPDATE_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }


    /**
     * Prepares a fresh statement on the connection instead of a cached one. A SQLException is
     * logged rather than thrown, so the caller receives whatever rows were read before the error,
     * possibly an empty list.
     */
    public ArrayList<MigrateProgress> getAll() {
        ArrayList<MigrateProgress> allRecords = new ArrayList<MigrateProgress>();
        String sql = "select * from " + this.tableName;
        ResultSet rs = null;
        PreparedStatement preparedStatement = null;
        try {
            readWriteLock.readLock().lock();
            preparedStatement = sqliteDBVistor.getConnection().prepareStatement(sql);

            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                // Columns are read by name, so this mapping does not depend on the positional
                // order used by the insert statements.
                MigrateProgress migrateProgress = new MigrateProgress(rs.getInt("id"),
                        rs.getInt("isRunning"),
                        rs.getInt("stopFlag"),
                        rs.getInt("isScanFinished"),
                        rs.getLong("totalNum"),
                        rs.getLong("totalSize"),
                        rs.getLong("okNum"),
                        rs.getLong("okSize"),
                        rs.getLong("failNum"),
                        rs.getLong("failSize"),
                        rs.getLong("syncCount"),
                        rs.getLong("startTime"),
                        rs.getLong("endTime"));
                allRecords.add(migrateProgress);
            }
        } catch (SQLException e) {
            logger.error("[DB_GET]" + e.getMessage(), e);
        } finally {
            // The result set is closed before its statement. Each close failure is logged and
            // swallowed, so the read lock below is still released.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            readWriteLock.readLock().unlock();
        }


        return allRecords;
    }

}
