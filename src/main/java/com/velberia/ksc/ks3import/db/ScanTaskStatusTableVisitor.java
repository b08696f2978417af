/*
 * Keeps the state of scan tasks in a SQLite table keyed by task id, with columns for the run flag,
 * the stop flag, the scan-finished flag, the file count and the total size. After init and
 * prepareStatements, writers use update to store a whole MigrateProgress row, or updateStopFlag
 * and updateIsRunning to change one column. Readers load one row by id through a per-thread
 * statement, or every row with getAll. Writes hold the write lock and reads hold the read lock,
 * and both locks come from the lock shared by SqliteDBVistor. The connection does not autocommit,
 * so writes stay in the open transaction until SqliteDBVistor commits.
 */
package com.velberia.ksc.ks3import.db;

import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.MigrateProgress;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanTaskStatusTableVisitor extends TableVistor {
    static Logger logger = LoggerFactory.getLogger(ScanTaskStatusTableVisitor.class);
    private static ScanTaskStatusTableVisitor scanTaskStatusTableVisitor = null;
    /**
     * Upsert statement used by update; this and the two update statements below stay null until
     * prepareStatements runs.
     */
    protected PreparedStatement insertOrReplaceStatement = null;
    protected PreparedStatement updateStopFlagStatement = null;
    protected PreparedStatement updateIsRunningStatement = null;

    public static ScanTaskStatusTableVisitor getInstance() {
        if (null == scanTaskStatusTableVisitor) {
            scanTaskStatusTableVisitor = new ScanTaskStatusTableVisitor();
        }
        return scanTaskStatusTableVisitor;
    }

    private ScanTaskStatusTableVisitor() {
        tableName = "scan_task_status";
    }

    @Override
    public void createTable() throws SQLException {
        // This column order fixes the positions of the six ? parameters in the insert statements
        // built in prepareStatements: id, isRunning, stopFlag, isScanFinished, totalNum,
        // totalSize.
        String sql = "create table " + tableName +
                " (id INTEGER PRIMARY KEY, isRunning INTEGER, stopFlag INTEGER, isScanFinished INTEGER, " +
                "totalNum INTEGER, totalSize INTEGER)";
        try {
            sqliteDBVistor.createTable(sql);
        } catch (SQLException e) {
            // Creating the table twice is tolerated: an error whose message contains this text is
            // logged and swallowed, and any other error is rethrown.
            String expectMsg = "table " + tableName + " already exists";
            if (!e.getMessage().contains(expectMsg)) {
                throw e;
            } else {
                logger.warn(e.getMessage() + ", can ignore");
            }
        }

    }

    @Override
    public void dropTable() throws SQLException {
        sqliteDBVistor.dropTable(tableName);
    }

    @Override
    public void prepareStatements(int threadNum) throws SQLException {
        String sql = "insert into " + tableName
                + " values (?, ?, ?, ?, ?, ?)";
        insertPreparedStatement = sqliteDBVistor.prepareStatement(sql);
        sql = "select * from " + tableName + " where id = ?";
        // One select statement per worker thread, picked by the seq argument of getScanTaskStatus.
        // Readers hold the shared read lock at the same time, so each needs its own statement, or
        // another thread could overwrite its id parameter; with threadNum 4, valid seq values are
        // 0 to 3.
        getPreparedStatements = new ArrayList<PreparedStatement>();
        for (int i = 0; i < threadNum; i++) {
            PreparedStatement getPreparedStatement = sqliteDBVistor.prepareStatement(sql);
            getPreparedStatements.add(getPreparedStatement);
        }
        // SQLite INSERT OR REPLACE deletes any row with the same primary key id and then inserts
        // the new one, so update both creates and overwrites a task's row.
        sql = "INSERT OR REPLACE INTO " + tableName + " values " + "(?, ?, ?, ?, ?, ?)";
        insertOrReplaceStatement = sqliteDBVistor.prepareStatement(sql);

        // These change one column and touch no row when the id is absent; they never insert.
        String updateStopFlagSql = "update " +  tableName + " set stopFlag = ? where id = ?";
        updateStopFlagStatement = sqliteDBVistor.prepareStatement(updateStopFlagSql);

        String updateIsRunningSql = "update " +  tableName + " set isRunning = ? where id = ?";
        updateIsRunningStatement = sqliteDBVistor.prepareStatement(updateIsRunningSql);
    }

    public void update(int id, MigrateProgress curScanTaskStatus) throws SQLException {
        // The timestamps split the logged time into lock wait (t2-t1), binding (t3-t2) and
        // execution (t4-t3); t1=1000, t2=1003, t3=1003, t4=1010 logs 3ms, 0ms and 7ms.
        long t3, t4;
        try {
            long t1 = System.currentTimeMillis();
            // The write lock keeps out readers and other writers, because every caller shares this
            // statement's bound parameters.
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();

            insertOrReplaceStatement.setLong(1, id);
            insertOrReplaceStatement.setInt(2, curScanTaskStatus.getIsRunning());
            insertOrReplaceStatement.setInt(3, curScanTaskStatus.getStopFlag());
            insertOrReplaceStatement.setInt(4, curScanTaskStatus.getIsScanFinished());
            insertOrReplaceStatement.setLong(5, curScanTaskStatus.totalNum.get());
            insertOrReplaceStatement.setLong(6, curScanTaskStatus.totalSize.get());
            t3 = System.currentTimeMillis();

            insertOrReplaceStatement.executeUpdate();
            t4 = System.currentTimeMillis();
            logger.info("[DB_UPDATE_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms" ,
                    t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }


    /**
     * Writes only the stop flag of curProgress, and leaves the stored counters and other flags as
     * they are.
     */
    public void updateStopFlag(int id, MigrateProgress curProgress) throws SQLException {
        long t3, t4;
        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();

            updateStopFlagStatement.setInt(1, curProgress.getStopFlag());
            updateStopFlagStatement.setInt(2, id);
            t3 = System.currentTimeMillis();

            updateStopFlagStatement.executeUpdate();
            t4 = System.currentTimeMillis();
            logger.info("[DB_UPDATE_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms" ,
                    t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }


    public void updateIsRunning(int id, MigrateProgress curProgress) throws SQLException {
        long t3, t4;
        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();

            // Bound with setLong, although the value is an int read from isRunning; SQLite stores
            // it in the same INTEGER column.
            updateIsRunningStatement.setLong(1, curProgress.getIsRunning());
            updateIsRunningStatement.setInt(2, id);
            t3 = System.currentTimeMillis();

            updateIsRunningStatement.executeUpdate();
            t4 = System.currentTimeMillis();
            logger.info("[DB_UPDATE_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms" ,
                    t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }


    /**
     * Returns null for any arguments; this table holds no file entries.
     */
    @Override
    public FileMeta getFileMeta(String fileName, int seq) throws SQLException {
        return null;
    }

    /**
     * seq must be below the threadNum given to prepareStatements, or ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public MigrateProgress getScanTaskStatus(int id, int seq) throws SQLException {
        PreparedStatement getPreparedStatement = getPreparedStatements.get(seq);
        return getScanTaskStatus(id, getPreparedStatement);
    }

    public MigrateProgress getScanTaskStatus(int id, PreparedStatement getPreparedStatement) throws SQLException {
        long t2, t3, t4, t5;
        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.readLock().lock();
            t2 = System.currentTimeMillis();

            getPreparedStatement.setInt(1, id);
            t3 = System.currentTimeMillis();

            ResultSet rs = getPreparedStatement.executeQuery();
            t4 = System.currentTimeMillis();

            // id is the primary key, so the loop sees at most one row; the id column is not read
            // into the returned object.
            ArrayList<MigrateProgress> scanTaskStatusList = new ArrayList<MigrateProgress>();
            while (rs.next()) {
                MigrateProgress scanTaskStatus = new MigrateProgress();
                scanTaskStatus.setIsRunning(rs.getInt("isRunning"));
                scanTaskStatus.setStopFlag(rs.getInt("stopFlag"));
                scanTaskStatus.setIsScanFinished(rs.getInt("isScanFinished"));
                scanTaskStatus.totalNum.set(rs.getLong("totalNum"));
                scanTaskStatus.totalSize.set(rs.getLong("totalSize"));
                scanTaskStatusList.add(scanTaskStatus);
            }
            rs.close();

            t5 = System.currentTimeMillis();
            logger.info("[DB_GET_TIME] getLockUt={}ms, setParmasUt={}ms, execSqlUt={}ms, walkResultUt={}ms" ,
                    t2 - t1, t3 - t2, t4 - t3, t5 - t4);
            // null tells the caller that no row exists for this id.
            if (scanTaskStatusList.isEmpty()) {
                return null;
            } else {
                return scanTaskStatusList.get(0);
            }
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Unlike getScanTaskStatus, the id is set here through the four-argument constructor. On an
     * SQLException the error is logged and the rows gathered so far are returned.
     */
    public ArrayList<MigrateProgress> getAll() {
        ArrayList<MigrateProgress> allRecords = new ArrayList<MigrateProgress>();
        String sql = "select * from " + tableName;
        ResultSet rs = null;
        PreparedStatement preparedStatement = null;
        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.readLock().lock();
            long t2 = System.currentTimeMillis();
            // Prepared on the raw connection rather than through sqliteDBVistor.prepareStatement,
            // which takes the write lock of this same ReentrantReadWriteLock; a thread that holds
            // the read lock cannot take the write lock and would block forever.
            preparedStatement = sqliteDBVistor.getConnection().prepareStatement(sql);
            long t3 = System.currentTimeMillis();
            rs = preparedStatement.executeQuery();
            long t4 = System.currentTimeMillis();
            while (rs.next()) {
                MigrateProgress migrateProgress = new MigrateProgress(rs.getInt("id"), rs.getInt("isScanFinished"),
                        rs.getLong("totalNum"), rs.getLong("totalSize"));
                migrateProgress.setIsRunning(rs.getInt("isRunning"));
                migrateProgress.setStopFlag(rs.getInt("stopFlag"));
                allRecords.add(migrateProgress);
            }
            long t5 = System.currentTimeMillis();
            preparedStatement.close();
            rs.close();
            long t6 = System.currentTimeMillis();
            logger.info("[DB_GETALL_TIME] getLockUt={}ms, prepareSqlUt={}ms, execSqlUt={}ms, walkResultUt={}ms, closUt={}ms" ,
                    t2 - t1, t3 - t2, t4 - t3, t5 - t4, t6 - t5);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            // Covers the path where the query or the loop threw before the closes above were
            // reached.
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            readWriteLock.readLock().unlock();
        }
        return allRecords;
    }
}
