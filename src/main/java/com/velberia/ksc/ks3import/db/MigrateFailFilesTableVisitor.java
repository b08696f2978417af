/*
 * Records files that failed to migrate in one SQLite table, keyed by unique filePath, and reads,
 * counts and exports them. A single shared instance comes from getInstance; createTable must have
 * run and prepareStatements must be called before insert, delete, the get methods or
 * getUnConsumerCount, since those use the statements it builds. Writers (insert, delete,
 * getUnConsumerCount) take the inherited write lock, while get, retryGet, scanAndExport and
 * ListFileMetaWithStatus take the read lock. The export methods turn rows into text lines through
 * BufferedFileWriterUtil.
 */
package com.velberia.ksc.ks3import.db;

import com.velberia.ksc.ks3import.model.DiskWriteFailException;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.utils.BufferedFileWriterUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses tableName, sqliteDBVistor, readWriteLock and the insert, get and delete statement fields
 * from AbstractTableVisitor, so the lock here is shared with whatever else uses those inherited
 * members.
 */
public class MigrateFailFilesTableVisitor extends AbstractTableVisitor {

    static Logger logger = LoggerFactory.getLogger(MigrateFailFilesTableVisitor.class);

    /**
     * Holds the one instance; it stays null until the first getInstance call.
     */
    private static MigrateFailFilesTableVisitor migrateFailFilesVisitor = null;

    /**
     * Upsert used by insert; it stays null until prepareStatements runs.
     */
    protected PreparedStatement insertOrReplaceStatement = null;

    /**
     * Counts every row; used only by getUnConsumerCount.
     */
    protected PreparedStatement selectFailedCountStatement = null;
    /**
     * Stamps createTime and updateTime on the row insert has just written.
     */
    protected PreparedStatement updateTimeStatement = null;

    /**
     * Creates the instance on the first call, then returns that same object on every later call.
     */
    public static MigrateFailFilesTableVisitor getInstance() {
        if (migrateFailFilesVisitor == null)
            migrateFailFilesVisitor = new MigrateFailFilesTableVisitor();
        return migrateFailFilesVisitor;
    }

    /**
     * Fixing tableName here makes every SQL string built in this class target migrate_fail_files.
     */
    private MigrateFailFilesTableVisitor() {
        tableName = "migrate_fail_files";
    }

    @Override
    public void createTable() throws SQLException {
        // id INTEGER PRIMARY KEY becomes SQLite's rowid, so new rows get increasing ids, which
        // ListFileMetaWithStatus orders by. The time columns hold epoch milliseconds.
        String sql = "create table " + tableName + " (id INTEGER PRIMARY KEY, filePath TEXT UNIQUE, fileSize BIGINT, md5 TEXT, lastModifiedTime INTEGER, failReason TEXT,srcBucket TEXT,dstBucket TEXT,occurrenceNum INTEGER,errorCode INTEGER, createTime INTEGER, updateTime INTEGER)";
        try {
            sqliteDBVistor.createTable(sql);
        } catch (SQLException e) {
            // An "already exists" message counts as success, so createTable can run on every
            // start. Only that exact substring is swallowed; any other failure is rethrown.
            String expectMsg = "table " + tableName + " already exists";
            if (e.getMessage().contains(expectMsg)) {
                logger.warn(e.getMessage() + ", can ignore");
            } else {
                throw e;
            }
        }
        String indexName = tableName + "_file_path_index";
        String columnName = "filePath";
        try {
            // The index gets the same "already exists" tolerance as the table, so a second run on
            // an existing database passes both steps.
            sqliteDBVistor.createUniqueIndex(tableName, indexName, columnName);
        } catch (SQLException e) {
            String expectMsg = "index " + indexName + " already exists";
            if (e.getMessage().contains(expectMsg)) {
                logger.warn(e.getMessage() + ", can ignore");
            } else {
                throw e;
            }
        }
    }

    @Override
    public void dropTable() throws SQLException {
        sqliteDBVistor.dropTable(tableName);
    }

    @Override
    public void prepareStatements(int threadNum) throws SQLException {
        String insertSql = "insert into " + tableName + " values (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        insertPreparedStatement = sqliteDBVistor.prepareStatement(insertSql);
        //每个线程都需要一个get的preparedStatement
        String getSql = "select * from " + tableName + " where filePath = ?";
        getPreparedStatements = new ArrayList<PreparedStatement>();
        // One get statement per thread, so seq passed to getFileMeta or retryGetFileMeta must lie
        // in 0 to threadNum-1, or ArrayList.get throws IndexOutOfBoundsException.
        for (int i = 0; i < threadNum; i++) {
            PreparedStatement getPreparedStatement = sqliteDBVistor.prepareStatement(getSql);
            getPreparedStatements.add(getPreparedStatement);
        }
        String delSql = "delete from " + tableName + " where filePath = ?";
        // Deleting a path that has no row affects zero rows and raises no error.
        deletePreparedStatement = sqliteDBVistor.prepareStatement(delSql);

        // With filePath UNIQUE, a repeat path makes SQLite delete the old row and insert a new
        // one. The row gets a fresh id, and createTime and updateTime, which are not in this
        // column list, are set by the statement after it.
        String insertOrReplaceSql = "INSERT OR REPLACE INTO " + tableName + "(filePath, fileSize, md5, lastModifiedTime, failReason,srcBucket ,dstBucket , occurrenceNum, errorCode) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        insertOrReplaceStatement = sqliteDBVistor.prepareStatement(insertOrReplaceSql);
        // The time of the failure, which exportFailReport selects and prints.
        updateTimeStatement = sqliteDBVistor.prepareStatement("update " + tableName + " set createTime = ?, updateTime = ? where filePath = ?");

        // count(0) counts every row, the same as count(*).
        String selectUnConsumerCountSql = "select count(0) as totalCount from " + tableName;
        selectFailedCountStatement = sqliteDBVistor.prepareStatement(selectUnConsumerCountSql);
    }

    /**
     * Both statements run under one write lock, so a reader using this lock never sees the
     * replaced row before its times are set. Every column comes from fileMeta: a path already
     * stored with occurrenceNum 3 and re-inserted with occurrenceNum 1 ends up holding 1.
     */
    public void insert(FileMeta fileMeta) throws SQLException {
        long t1, t2, t3, t4;
        try {
            t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            t2 = System.currentTimeMillis();
            insertOrReplaceStatement.setString(1, fileMeta.getFilePath());
            insertOrReplaceStatement.setLong(2, fileMeta.getFileSize());
            insertOrReplaceStatement.setString(3, fileMeta.getMd5());
            // A null last-modified time is stored as 0, so get later returns 0L rather than null
            // for it.
            insertOrReplaceStatement.setLong(4, null == fileMeta.getLastModifieldTime() ? 0L : fileMeta
                    .getLastModifieldTime());
            insertOrReplaceStatement.setString(5, fileMeta.getFailReason());
            insertOrReplaceStatement.setString(6, fileMeta.getSrcBucketName());
            insertOrReplaceStatement.setString(7, fileMeta.getDstBucketName());
            insertOrReplaceStatement.setLong(8, fileMeta.getOccurrenceNum());
            insertOrReplaceStatement.setLong(9, fileMeta.getErrorCode());
            // The JDBC timeout is in seconds, so the upsert may run for up to 10 seconds. It is
            // not set on the time update.
            insertOrReplaceStatement.setQueryTimeout(10);
            t3 = System.currentTimeMillis();
            insertOrReplaceStatement.executeUpdate();
            // Both columns get the same instant. Because the replace drops the old row, createTime
            // holds the latest failure, not the first.
            long now = System.currentTimeMillis();
            updateTimeStatement.setLong(1, now);
            updateTimeStatement.setLong(2, now);
            updateTimeStatement.setString(3, fileMeta.getFilePath());
            updateTimeStatement.executeUpdate();
            t4 = System.currentTimeMillis();
            // execSqlUt covers both the upsert and the time update.
            logger.info("[DB_INSERT_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", (t2 - t1), (t3 - t2), (t4 - t3));
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Removes a path's row under the write lock, so no get on this table overlaps it.
     */
    public void delete(String filePath) throws SQLException {
        long t1, t2, t3, t4;
        try {
            t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            t2 = System.currentTimeMillis();
            deletePreparedStatement.setString(1, filePath);
            t3 = System.currentTimeMillis();
            deletePreparedStatement.executeUpdate();
            t4 = System.currentTimeMillis();
            logger.info("[DB_DEL_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", (t2 - t1), (t3 - t2), (t4 - t3));
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }


    @Override
    public FileMeta getFileMeta(String fileName, int seq) throws SQLException {
        // Each thread reads through its own statement. The read lock admits many readers at once,
        // so a shared statement could have its parameter overwritten by another thread between
        // setString and executeQuery.
        PreparedStatement getPreparedStatement = getPreparedStatements.get(seq);
        return get(fileName, getPreparedStatement);
    }

    public FileMeta retryGetFileMeta(String fileName, int seq) throws SQLException {
        PreparedStatement getPreparedStatement = getPreparedStatements.get(seq);
        return retryGet(fileName, getPreparedStatement);
    }

    /**
     * Returns the first matching row or null. Because filePath is unique, at most one row can
     * match. srcBucket and dstBucket are not copied into the result.
     */
    public FileMeta get(String fileName, PreparedStatement getPreparedStatement) throws SQLException {
        long t1, t2, t3, t4, t5;
        try {
            t1 = System.currentTimeMillis();
            readWriteLock.readLock().lock();
            t2 = System.currentTimeMillis();
            getPreparedStatement.setString(1, fileName);
            t3 = System.currentTimeMillis();
            ResultSet rs = getPreparedStatement.executeQuery();
            t4 = System.currentTimeMillis();
            ArrayList<FileMeta> fileMetaList = new ArrayList<FileMeta>();
            while (rs.next()) {
                FileMeta fileMeta = new FileMeta();
                fileMeta.setFilePath(rs.getString("filePath"));
                fileMeta.setFileSize(rs.getLong("fileSize"));
                fileMeta.setMd5(rs.getString("md5"));
                fileMeta.setLastModifieldTime(rs.getLong("lastModifiedTime"));
                fileMeta.setFailReason(rs.getString("failReason"));
                fileMeta.setOccurrenceNum(rs.getLong("occurrenceNum"));
                fileMeta.setErrorCode(rs.getLong("errorCode"));
                fileMetaList.add(fileMeta);
            }
            rs.close();
            t5 = System.currentTimeMillis();
            logger.info("[DB_GET_TIME] getLockUt={}ms, setParmasUt={}ms, execSqlUt={}ms, walkResultUt={}ms", (t2 - t1), (t3 - t2), (t4 - t3), (t5 - t4));
            // null means the path has no recorded failure.
            return fileMetaList.isEmpty() ? null : fileMetaList.get(0);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Reads the same columns as get, except errorCode, and also times closing the result set on
     * its own.
     */
    public FileMeta retryGet(String filePath, PreparedStatement getPreparedStatement) throws SQLException {
        long t1, t2, t3, t4, t5, t6;
        try {
            t1 = System.currentTimeMillis();
            readWriteLock.readLock().lock();
            t2 = System.currentTimeMillis();
            getPreparedStatement.setString(1, filePath);
            t3 = System.currentTimeMillis();
            ResultSet rs = getPreparedStatement.executeQuery();
            t4 = System.currentTimeMillis();
            ArrayList<FileMeta> fileMetaList = new ArrayList<FileMeta>();
            while (rs.next()) {
                FileMeta fileMeta = new FileMeta();
                fileMeta.setFilePath(rs.getString("filePath"));
                fileMeta.setFileSize(rs.getLong("fileSize"));
                fileMeta.setMd5(rs.getString("md5"));
                fileMeta.setLastModifieldTime(rs.getLong("lastModifiedTime"));
                fileMeta.setFailReason(rs.getString("failReason"));
                fileMeta.setOccurrenceNum(rs.getLong("occurrenceNum"));
                fileMetaList.add(fileMeta);
            }
            t5 = System.currentTimeMillis();
            rs.close();
            t6 = System.currentTimeMillis();
            logger.info("[DB_GET_TIME] getLockUt={}ms, setParmasUt={}ms, execSqlUt={}ms, walkResultUt={}ms, closeUt={}ms", (t2 - t1), (t3 - t2), (t4 - t3), (t5 - t4), (t6 - t5));
            return fileMetaList.isEmpty() ? null : fileMetaList.get(0);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Writes every row between a start line and an end line, followed by a record count. The whole
     * scan holds the read lock, so insert and delete wait until it ends. If the file can't be
     * opened, it logs and returns without writing. The writer is closed in finally on every path.
     */
    public void scanAndExport(String exportPath) throws SQLException, DiskWriteFailException {
        long count = 0L;
        String sql = "select * from " + tableName;
        BufferedFileWriterUtil fileWriterUtil = null;
        readWriteLock.readLock().lock();
        try {
            fileWriterUtil = new BufferedFileWriterUtil();
            if (!fileWriterUtil.init(exportPath)) {
                logger.error("init file=" + exportPath + " failed");
                return;
            }
            PreparedStatement preparedStatement = sqliteDBVistor.getConnection().prepareStatement(sql);
            ResultSet rs = preparedStatement.executeQuery();
            fileWriterUtil.writeLine(new Date() + " start========");
            while (rs.next()) {
                // getString returns numeric columns as decimal text, and a SQL NULL prints as
                // "null" through string concatenation.
                String record = "filepath=" + rs.getString("filePath") + ", md5=" + rs.getString("md5")
                        + ", fileSize=" + rs.getString("fileSize") + ", lastModifiedTime=" + rs.getString("lastModifiedTime")
                        + ", failReason=" + rs.getString("failReason") + ", occurrenceNum=" + rs.getString("occurrenceNum")
                        + ", errorCode=" + rs.getString("errorCode");
                fileWriterUtil.writeLine(record);
                count++;
            }

            fileWriterUtil.writeLine(new Date() + " end========");
            fileWriterUtil.writeLine("record count = " + count);
            rs.close();
            preparedStatement.close();
        } finally {
            readWriteLock.readLock().unlock();
            if (fileWriterUtil != null) {
                fileWriterUtil.close();
            }
        }
    }

    /**
     * Lists rows whose updateTime is strictly earlier than fromTime: with fromTime at 1000 ms, a
     * row stamped 999 is listed and one stamped 1000 is not. A NULL updateTime fails the
     * comparison, so such rows are never listed. The count and elapsed milliseconds go to standard
     * output.
     */
    public void exportFailReport(String exportPath, Date fromTime) throws SQLException, DiskWriteFailException {
        long count = 0L;
        String sql = "select filePath,failReason,updateTime,errorCode from " + tableName + " where updateTime < ? ";
        BufferedFileWriterUtil fileWriterUtil = null;
        try {
            long startTime = System.currentTimeMillis();
            fileWriterUtil = new BufferedFileWriterUtil();
            if (!fileWriterUtil.init(exportPath)) {
                logger.error("init file=" + exportPath + " failed");
                return;
            }
            PreparedStatement preparedStatement = sqliteDBVistor.getConnection().prepareStatement(sql);
            // Date.getTime gives epoch milliseconds, the same unit insert stores in updateTime.
            preparedStatement.setLong(1, fromTime.getTime());
            ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                // Each line holds four fields separated by two spaces, with updateTime as raw
                // epoch milliseconds.
                String record = rs.getString("filePath") + "  " + rs.getString("updateTime") + "  "
                        + rs.getString("failReason") + "  " + rs.getString("errorCode");
                fileWriterUtil.writeLine(record);
                count++;
            }
            rs.close();
            preparedStatement.close();
            System.out.println("write fail = " + count + " cost " + (System.currentTimeMillis() - startTime));
        } finally {
            if (null != fileWriterUtil) {
                fileWriterUtil.close();
            }
        }

    }

    /**
     * Returns the row count. On a SQLException it logs and returns 0, so a 0 result can also mean
     * the query failed. t2 and t3 are read back to back, so setParamsUt is near 0.
     */
    public Long getUnConsumerCount() throws SQLException {
        ResultSet rs = null;
        long count = 0;
        long t1, t2, t3, t4;
        try {
            t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            t2 = System.currentTimeMillis();
            t3 = System.currentTimeMillis();
            rs = selectFailedCountStatement.executeQuery();
            if (rs.next()) {
                // The int count widens to long; a SQL NULL would read as 0.
                count = rs.getInt("totalCount");
            }
            rs.close();
            t4 = System.currentTimeMillis();
            logger.info("[DB_UPDATE_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", (t2 - t1), (t3 - t2), (t4 - t3));
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("getUnConsumerCount+==" + e.getMessage());
        } finally {
            readWriteLock.writeLock().unlock();
        }

        return count;
    }

    /**
     * Returns up to 1000 rows in id order, starting at offset, so callers page with offsets 0,
     * 1000, 2000 and so on until a short or empty list comes back. Since a replaced row gets a new
     * id, a path that fails again moves to the end of this order. Any exception is printed, and
     * whatever rows were already collected, possibly none, are returned.
     */
    public List<FileMeta> ListFileMetaWithStatus(int offset) {
        ArrayList<FileMeta> fileMetaList = new ArrayList<FileMeta>();
        try {
            // The page size is written into the SQL text; only the offset is a bound parameter.
            String getSql = "select * from " + tableName + " ORDER BY id ASC" + " LIMIT " + 1000L + " OFFSET (?)";
            PreparedStatement getPreparedStatement = sqliteDBVistor.prepareStatement(getSql);
            long t1, t2, t3, t4, t5, t6;
            t1 = System.currentTimeMillis();
            readWriteLock.readLock().lock();
            t2 = System.currentTimeMillis();
            getPreparedStatement.setInt(1, offset);
            t3 = System.currentTimeMillis();
            ResultSet rs = getPreparedStatement.executeQuery();
            t4 = System.currentTimeMillis();

            while (rs.next()) {
                FileMeta fileMeta = new FileMeta();
                fileMeta.setFilePath(rs.getString("filePath"));
                fileMeta.setFileSize(rs.getLong("fileSize"));
                fileMeta.setMd5(rs.getString("md5"));
                fileMeta.setLastModifieldTime(rs.getLong("lastModifiedTime"));
                fileMeta.setFailReason(rs.getString("failReason"));
                fileMeta.setOccurrenceNum(rs.getLong("occurrenceNum"));
                fileMeta.setErrorCode(rs.getLong("errorCode"));
                fileMeta.setSrcBucketName(rs.getString("srcBucket"));
                fileMeta.setDstBucketName(rs.getString("dstBucket"));
                fileMetaList.add(fileMeta);
            }
            t5 = System.currentTimeMillis();
            rs.close();
            t6 = System.currentTimeMillis();
            logger.info("[DB_GET_TIME] getLockUt={}ms, setParmasUt={}ms, execSqlUt={}ms, walkResultUt={}ms, closeUt={}ms", (t2 - t1), (t3 - t2), (t4 - t3), (t5 - t4), (t6 - t5));
        } catch (Exception E) {
            System.out.println(E.getMessage());
        } finally {
            readWriteLock.readLock().unlock();
        }
        return fileMetaList;
    }

    /**
     * Gives the same count as getUnConsumerCount, but without the lock and with a statement
     * prepared on each call. It returns 0 on a SQLException.
     */
    public Long getCount() {
        ResultSet rs;
        long count = 0;
        String sql = "select count(0)totalCount from " + tableName;
        try {
            PreparedStatement preparedStatement = sqliteDBVistor.prepareStatement(sql);
            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                count = rs.getInt("totalCount");
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("getCount+==" + e.getMessage());
        }

        return count;
    }

    /**
     * On an empty table, sum() yields NULL, which getLong reads as 0, so empty and failed queries
     * both return 0.
     */
    public Long getTotalSize() {
        ResultSet rs;
        long totalSize = 0;
        String sql = "select sum(fileSize)totalSize from " + tableName;
        try {
            PreparedStatement preparedStatement = sqliteDBVistor.prepareStatement(sql);
            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                totalSize = rs.getLong("totalSize");
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("getTotalSize+==" + e.getMessage());
        }

        return totalSize;
    }
}
