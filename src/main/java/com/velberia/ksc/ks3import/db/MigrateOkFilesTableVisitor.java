/*
 * Records migrated files in a SQLite table keyed by a unique file path, and reads them back for
 * per-file lookups, text exports, a path-keyed map and totals. Callers get the single shared
 * instance, call createTable, then prepareStatements with the worker thread count before using
 * insert, delete or getFileMeta. insert and delete hold the inherited write lock, get and
 * scanAndExport hold its read lock, and exportOkReport, selectAll, getCount and getTotalSize run
 * without it. selectAll, getCount and getTotalSize log SQL failures and return what they have
 * instead of throwing.
 */
package com.velberia.ksc.ks3import.db;

import com.velberia.ksc.ks3import.model.DiskWriteFailException;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.utils.BufferedFileWriterUtil;
import com.velberia.ksc.ks3import.utils.LocalUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateOkFilesTableVisitor extends AbstractTableVisitor {
    static Logger logger = LoggerFactory.getLogger(MigrateOkFilesTableVisitor.class);
    /**
     * Created by the first getInstance call and handed to every later caller, so all of them share
     * the one set of prepared statements and the one lock.
     */
    private static MigrateOkFilesTableVisitor migrateOkFilesVisitor = null;

    /**
     * Used only by insert; because filePath is UNIQUE, a second insert for the same path
     * overwrites the earlier row instead of failing.
     */
    protected PreparedStatement insertOrReplaceStatement = null;

    public static MigrateOkFilesTableVisitor getInstance() {
        if (migrateOkFilesVisitor == null) {
            migrateOkFilesVisitor = new MigrateOkFilesTableVisitor();
        }
        return migrateOkFilesVisitor;
    }

    private MigrateOkFilesTableVisitor() {
        tableName = "migrate_ok_files";
    }

    @Override
    public void createTable() throws SQLException {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it when the insert leaves it NULL; the
        // times are stored as integer milliseconds.
        String sql = "create table " + tableName
                + " (id INTEGER PRIMARY KEY, filePath TEXT UNIQUE, fileSize BIGINT, md5 TEXT, lastModifiedTime INTEGER, "
                + "objectKey TEXT,occurrenceNum INTEGER,fileState TEXT, createTime INTEGER, updateTime INTEGER)";
        try {
            sqliteDBVistor.createTable(sql);
        } catch (SQLException e) {
            // Matching the driver's "already exists" message lets createTable run again on an
            // existing database; any other SQL failure is rethrown.
            String expectMsg = "table " + tableName + " already exists";
            if (e.getMessage().contains(expectMsg)) {
                logger.warn(e.getMessage() + ", can ignore");
            } else {
                throw e;
            }
        }

        String indexName = tableName + "_file_path_index";
        String colunmName = "filePath";
        try {
            sqliteDBVistor.createUniqueIndex(tableName, indexName, colunmName);
        } catch (SQLException e) {
            // Same tolerance as for the table, so repeated startups do not fail on an index that
            // is already there.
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
        // prepare insert statement
        String insertSql = "insert into " + tableName + " values (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        insertPreparedStatement = sqliteDBVistor.prepareStatement(insertSql);

        // prepare get statements
        String getSql = "select * from " + tableName + " where filePath = ?";
        getPreparedStatements = new ArrayList<>();
        // One select statement per worker thread, so concurrent lookups never overwrite each
        // other's bound parameter; the index used later must lie in 0 to threadNum - 1.
        for (int i = 0; i < threadNum; i++) {
            PreparedStatement getPreparedStatement = sqliteDBVistor.prepareStatement(getSql);
            getPreparedStatements.add(getPreparedStatement);
        }

        // prepare delete statement
        String delSql = "delete from " + tableName + " where filePath = ?";
        deletePreparedStatement = sqliteDBVistor.prepareStatement(delSql);

        //prepare insert or replace statement
        String insertOrReplaceSql =
                "INSERT OR REPLACE INTO " + tableName + "(filePath, fileSize, md5, lastModifiedTime, objectKey, occurrenceNum, fileState ,createTime ,updateTime) values "
                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Lists the columns explicitly and omits id, so under SQLite's REPLACE the conflicting row
        // is deleted and the new row gets a fresh id.
        insertOrReplaceStatement = sqliteDBVistor.prepareStatement(insertOrReplaceSql);
    }

    /**
     * Holds the write lock for the whole bind-and-execute step, which keeps lookups and deletes
     * from running on the shared statements in between; getFileState must not be null because
     * name() is called on it.
     */
    public void insert(FileMeta fileMeta) throws SQLException {
        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();

            insertOrReplaceStatement.setString(1, fileMeta.getFilePath());
            insertOrReplaceStatement.setLong(2, fileMeta.getFileSize());
            insertOrReplaceStatement.setString(3, fileMeta.getMd5());
            insertOrReplaceStatement
                    .setLong(4, fileMeta.getLastModifieldTime() == null ? 0 : fileMeta.getLastModifieldTime());
            insertOrReplaceStatement.setString(5, fileMeta.getObjectKey());
            insertOrReplaceStatement.setLong(6, fileMeta.getOccurrenceNum());
            insertOrReplaceStatement.setString(7, fileMeta.getFileState().name());
            // The start and end migration times go into the createTime and updateTime columns that
            // exportOkReport later filters and prints.
            insertOrReplaceStatement.setLong(8,fileMeta.getStartMigrateTime());
            insertOrReplaceStatement.setLong(9,fileMeta.getEndMigrateTime());
            // The timeout is in seconds, so a write blocked in SQLite fails after 10 seconds
            // instead of hanging.
            insertOrReplaceStatement.setQueryTimeout(10);
            long t3 = System.currentTimeMillis();

            insertOrReplaceStatement.executeUpdate();
            long t4 = System.currentTimeMillis();

            // The three figures are lock wait, parameter binding and execution; for example
            // t1=100, t2=105, t3=106, t4=130 logs 5ms, 1ms and 24ms.
            logger.info("[DB_INSERT_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Removes the row with exactly this path; a path with no row changes nothing and raises no
     * error.
     */
    public void delete(String filePath) throws SQLException {
        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();

            deletePreparedStatement.setString(1, filePath);
            long t3 = System.currentTimeMillis();

            deletePreparedStatement.executeUpdate();
            long t4 = System.currentTimeMillis();

            logger.info("[DB_DEL_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public FileMeta getFileMeta(String filePath, int seq) throws SQLException {
        // seq picks the calling thread's own statement; a value outside the prepared range makes
        // ArrayList.get throw IndexOutOfBoundsException.
        PreparedStatement getPreparedStatement = getPreparedStatements.get(seq);
        return get(filePath, getPreparedStatement);
    }

    /**
     * The read lock lets several lookups run together but waits while insert or delete hold the
     * write lock.
     */
    public FileMeta get(String filePath, PreparedStatement getPreparedStatement) throws SQLException {
        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.readLock().lock();
            long t2 = System.currentTimeMillis();

            getPreparedStatement.setString(1, filePath);
            long t3 = System.currentTimeMillis();

            ResultSet rs = getPreparedStatement.executeQuery();
            long t4 = System.currentTimeMillis();

            ArrayList<FileMeta> fileMetaList = new ArrayList<>();
            while (rs.next()) {
                FileMeta fileMeta = new FileMeta();
                fileMeta.setFilePath(rs.getString("filePath"));
                fileMeta.setFileSize(rs.getLong("fileSize"));
                fileMeta.setMd5(rs.getString("md5"));
                // A time stored as 0 for a missing value comes back as 0, not null; fileState,
                // createTime and updateTime are not read back.
                fileMeta.setLastModifieldTime(rs.getLong("lastModifiedTime"));
                fileMeta.setObjectKey(rs.getString("objectKey"));
                fileMeta.setOccurrenceNum(rs.getLong("occurrenceNum"));
                fileMetaList.add(fileMeta);
            }
            long t5 = System.currentTimeMillis();

            rs.close();
            long t6 = System.currentTimeMillis();

            logger.info("[DB_GET_TIME] getLockUt={}ms, setParmasUt={}ms, execSqlUt={}ms, walkResultUt={}ms, closeUt={}ms",
                    t2 - t1, t3 - t2, t4 - t3, t5 - t4, t6 - t5);
            // filePath is unique, so at most one row matches; no match yields null rather than an
            // empty object.
            return fileMetaList.isEmpty() ? null : fileMetaList.get(0);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Holds the read lock for the whole scan, so no insert or delete changes rows while the file
     * is being written.
     */
    public void scanAndExport(String exportPath) throws SQLException, DiskWriteFailException {
        long count = 0;
        String sql = "select * from " + tableName;
        BufferedFileWriterUtil fileWriterUtil = null;
        readWriteLock.readLock().lock();
        try {
            fileWriterUtil = new BufferedFileWriterUtil();
            // When the output file cannot be opened, nothing is exported and no exception is
            // raised; the finally block still releases the lock.
            if (!fileWriterUtil.init(exportPath)) {
                logger.error("init file=" + exportPath + " failed");
                return;
            }

            PreparedStatement preparedStatement = sqliteDBVistor.getConnection().prepareStatement(sql);
            ResultSet rs = preparedStatement.executeQuery();

            // Output is a timestamped start line, one key=value line per row, an end line and the
            // row count, so a file of only the start line means the scan did not finish.
            fileWriterUtil.writeLine(new Date() + " start========");
            while (rs.next()) {
                String record = "filepath=" + rs.getString("filePath") +
                        ", md5=" + rs.getString("md5") +
                        ", fileSize=" + rs.getString("fileSize") +
                        ", lastModifiedTime=" + rs.getString("lastModifiedTime") +
                        ", objectKey=" + rs.getString("objectKey") +
                        ", occurrenceNum=" + rs.getString("occurrenceNum");
                fileWriterUtil.writeLine(record);
                count++;
            }
            fileWriterUtil.writeLine(new Date() + " end========");
            fileWriterUtil.writeLine("record count = " + count);
            preparedStatement.close();
            rs.close();
        } finally {
            readWriteLock.readLock().unlock();
            if (fileWriterUtil != null) {
                fileWriterUtil.close();
            }
        }
    }

    public void exportOkReport(String exportPath, Date fromTime) throws SQLException, DiskWriteFailException {
        long count = 0;
        // Selects rows whose end-of-migration time is strictly earlier than fromTime, compared in
        // milliseconds, and runs without taking the lock.
        String sql = "select filePath,fileSize,md5,createTime,updateTime from " + tableName + " where updateTime < ? ";
        BufferedFileWriterUtil fileWriterUtil = null;
        try {
            long startTime = System.currentTimeMillis();
            fileWriterUtil = new BufferedFileWriterUtil();
            if (!fileWriterUtil.init(exportPath)) {
                logger.error("init file=" + exportPath + " failed");
                fileWriterUtil.close();
                return;
            }
            PreparedStatement preparedStatement = sqliteDBVistor.getConnection().prepareStatement(sql);
            preparedStatement.setLong(1, fromTime.getTime());
            ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                // Fields are separated by two spaces; createTime and updateTime must be numeric
                // text, since Long.parseLong throws NumberFormatException on null or anything
                // else.
                String record = rs.getString("filePath")
                        + "  "
                        + rs.getString("md5")
                        + "  "
                        + rs.getString("fileSize")
                        + "  " +
                        LocalUtils.getDateNumber(new Date(Long.parseLong(rs.getString("createTime"))))
                        + "  " +
                        LocalUtils.getDateNumber(new Date(Long.parseLong(rs.getString("updateTime"))));
                fileWriterUtil.writeLine(record);
                count++;
            }
            preparedStatement.close();
            rs.close();
            // Reports the written line count and the elapsed milliseconds on standard output
            // rather than through the logger.
            System.out.println("write ok = " + count + " cost " + (System.currentTimeMillis() - startTime));

        } finally {
            if (fileWriterUtil != null) {
                fileWriterUtil.close();
            }
        }
    }

    /**
     * Builds a map from filePath to its row; occurrenceNum, fileState and the timestamps are left
     * unset on the returned objects.
     */
    public HashMap<String, FileMeta> selectAll() throws SQLException {
        String sql = "select * from " + tableName;
        PreparedStatement preparedStatement;
        HashMap<String, FileMeta> fileMetaMap = new HashMap<String, FileMeta>();
        try {
            preparedStatement = sqliteDBVistor.prepareStatement(sql);
            ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                FileMeta fileMeta = new FileMeta();
                fileMeta.setFilePath(rs.getString("filePath"));
                fileMeta.setFileSize(rs.getLong("fileSize"));
                fileMeta.setMd5(rs.getString("md5"));
                fileMeta.setLastModifieldTime(rs.getLong("lastModifiedTime"));
                fileMeta.setObjectKey(rs.getString("objectKey"));
                fileMetaMap.put(fileMeta.getFilePath(), fileMeta);
            }
            rs.close();
            preparedStatement.close();

        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("selectAll+==" + e.getMessage());
        } finally {
            // any failure still yields the entries collected so far
            return fileMetaMap;
        }
    }

    /**
     * count(0) counts every row; the value is read with getInt, and any SQL failure is logged and
     * answered with 0.
     */
    public Long getCount() {
        long count = 0;
        String sql = "select count(0)totalCount from " + tableName;
        PreparedStatement preparedStatement;
        try {
            preparedStatement = sqliteDBVistor.prepareStatement(sql);
            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()) {
                count = rs.getInt("totalCount");
            }
            rs.close();
            preparedStatement.close();

        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("getCount+==" + e.getMessage());
        } finally {
            return count;
        }
    }

    /**
     * SUM over an empty table is SQL NULL, which getLong returns as 0; any SQL failure is also
     * logged and answered with 0.
     */
    public Long getTotalSize() {
        long totalSize = 0;
        String sql = "select sum(fileSize)totalSize from " + tableName;
        PreparedStatement preparedStatement;
        try {
            preparedStatement = sqliteDBVistor.prepareStatement(sql);
            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()) {
                totalSize = rs.getLong("totalSize");
            }
            rs.close();

        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("getTotalSize+==" + e.getMessage());
        } finally {
            return totalSize;
        }
    }
}
