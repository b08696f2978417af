/*
 * Keeps a SQLite table that pairs each file path with an upload id, and supports insert, lookup by
 * path, delete by path and a text export of all rows. prepareStatements must run first because
 * insert, delete and getFileMeta use the statements it caches. It keeps one lookup statement per
 * worker thread, and the caller picks one through seq. Writers take the write lock of the
 * inherited readWriteLock and readers take its read lock; each operation logs its lock wait,
 * binding and execution times.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadIdListTableVisitor extends AbstractTableVisitor {

    static Logger logger = LoggerFactory.getLogger(UploadIdListTableVisitor.class);
    private static UploadIdListTableVisitor uploadIdListVisitor = null;

    public static UploadIdListTableVisitor getInstance() {
        if (uploadIdListVisitor == null) {
            uploadIdListVisitor = new UploadIdListTableVisitor();
        }
        return uploadIdListVisitor;
    }

    private UploadIdListTableVisitor() {
        this.tableName = "upload_id_list";
    }

    @Override
    public void createTable() throws SQLException {
        // id aliases SQLite's rowid, so the NULL bound by the insert gets a generated value.
        // filePath is UNIQUE, so inserting a path that already has a row fails with a constraint
        // error instead of adding a duplicate.
        String createSql = "create table " + this.tableName
                + " (id INTEGER PRIMARY KEY, filePath TEXT UNIQUE, uploadId TEXT)";

        try {
            sqliteDBVistor.createTable(createSql);
        } catch (SQLException e) {
            String expectMsg = "table " + this.tableName + " already exists";
            if (!e.getMessage().contains(expectMsg)) {
                throw e;
            }
            logger.warn(e.getMessage() + ", can ignore");
        }

        String indexName = this.tableName + "_file_path_index";
        String columnName = "filePath";
        try {
            // The unique index on filePath is created separately. As with the table, only an
            // "already exists" error is logged and ignored, so createTable can run against an
            // existing database.
            sqliteDBVistor.createUniqueIndex(this.tableName, indexName, columnName);
        } catch (SQLException e) {
            String expectMsg = "index " + indexName + " already exists";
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

        String insertSql = "insert into " + this.tableName + " values (NULL, ?, ?)";
        insertPreparedStatement = sqliteDBVistor.prepareStatement(insertSql);

        //preparedStatement for get

        String getSql = "select * from " + this.tableName + " where filePath = ?";
        getPreparedStatements = new ArrayList<PreparedStatement>();
        // Each worker thread gets its own lookup statement, indexed by position; getFileMeta
        // selects one by its seq argument.
        for (int i = 0; i < threadNum; i++) {
            PreparedStatement getPreparedStatement = sqliteDBVistor.prepareStatement(getSql);
            getPreparedStatements.add(getPreparedStatement);
        }

        //preparedStatement for delete

        String delSql = "delete from " + this.tableName + " where filePath = ?";
        deletePreparedStatement = sqliteDBVistor.prepareStatement(delSql);
    }

    /**
     * Adds one path and uploadId pair. A duplicate filePath makes executeUpdate throw
     * SQLException, which reaches the caller after the finally block releases the write lock.
     */
    public void insert(FileMeta fileMeta) throws SQLException {
        try {
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();
            long t2 = System.currentTimeMillis();
            insertPreparedStatement.setString(1, fileMeta.getFilePath());
            insertPreparedStatement.setString(2, fileMeta.getUploadId());
            // The driver is asked to abort this insert if it runs longer than ten seconds.
            insertPreparedStatement.setQueryTimeout(10);
            long t3 = System.currentTimeMillis();
            insertPreparedStatement.executeUpdate();
            long t4 = System.currentTimeMillis();
            logger.info("[DB_INSERT_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms", t2 - t1, t3 - t2, t4 - t3);
        } finally {
            readWriteLock.writeLock().unlock();
        }

    }

    @Override
    public FileMeta getFileMeta(String fileName, int seq) throws SQLException {
        // seq must lie within 0 to threadNum-1 as passed to prepareStatements; otherwise the list
        // lookup throws IndexOutOfBoundsException.
        PreparedStatement getPreparedStatement = getPreparedStatements.get(seq);
        return get(fileName, getPreparedStatement);
    }

    /**
     * Returns the first matching row, or null when the path is absent; the unique filePath means
     * there is at most one row. Only filePath and uploadId are copied into the FileMeta.
     */
    public FileMeta get(String fileName, PreparedStatement getPreparedStatement) throws SQLException {
        try {

            long t1 = System.currentTimeMillis();
            readWriteLock.readLock().lock();
            long t2 = System.currentTimeMillis();
            getPreparedStatement.setString(1, fileName);
            long t3 = System.currentTimeMillis();
            ResultSet rs = getPreparedStatement.executeQuery();
            long t4 = System.currentTimeMillis();
            ArrayList<FileMeta> fileMetaList = new ArrayList<FileMeta>();
            while (rs.next()) {
                FileMeta fileMeta = new FileMeta();
                fileMeta.setFilePath(rs.getString("filePath"));
                fileMeta.setUploadId(rs.getString("uploadId"));
                fileMetaList.add(fileMeta);
            }
            rs.close();
            long t5 = System.currentTimeMillis();
            logger.info("[DB_GET_TIME] getLockUt={}ms, setParmasUt={}ms, execSqlUt={}ms, walkResultUt={}ms", t2 - t1, t3 - t2, t4 - t3, t5 - t4);
            if (fileMetaList.isEmpty()) {
                return null;
            } else {
                return fileMetaList.get(0);
            }
        } finally {
            readWriteLock.readLock().unlock();
        }

    }

    /**
     * Removing a path that has no row is not an error, because executeUpdate simply affects zero
     * rows.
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


    /**
     * Writes every row as "filepath=..., uploadId=..." between timestamped start and end lines,
     * followed by a record count. For example, three rows give six lines: the start marker, three
     * records, the end marker and "record count = 3". If the writer cannot be initialised, the
     * method logs the failure and returns without querying.
     */
    public void scanAndExport(String exportPath) throws DiskWriteFailException, SQLException {
        long count = 0;
        String sql = "select * from " + this.tableName;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        String record = null;
        BufferedFileWriterUtil fileWriterUtil = null;
        // taken before the try so the finally block never releases a lock it does not hold
        readWriteLock.readLock().lock();
        // The read lock is held for the whole export, so writers wait until every row has been
        // written to the file.
        try {
            fileWriterUtil = new BufferedFileWriterUtil();
            boolean isSuccess = fileWriterUtil.init(exportPath);
            if (!isSuccess) {
                logger.error("init file=" + exportPath + " failed");
                return;
            }
            preparedStatement = sqliteDBVistor.getConnection().prepareStatement(sql);
            rs = preparedStatement.executeQuery();
            fileWriterUtil.writeLine(new Date() + " start========");
            while (rs.next()) {
                record = "filepath=" + rs.getString("filePath") + ", uploadId=" + rs.getString("uploadId");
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
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }


}
