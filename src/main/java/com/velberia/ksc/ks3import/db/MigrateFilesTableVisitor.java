/*
 * Keeps a SQLite table with one row per file path in a migration run, holding size, md5, modified
 * time, object key, source and destination buckets, status, and create and update times. Callers
 * get the single instance, call createTable, then prepareStatements, and only then insert, delete,
 * update or list, because those methods bind the statements prepared there. Each of those methods
 * takes the inherited write lock around binding and running a shared statement, then logs how long
 * each phase took. Rows are listed by status in pages of 1000, and their status is updated by file
 * path.
 */
package com.velberia.ksc.ks3import.db;

import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.model.FileMeta;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 本类封装对表MigrateFiles的全部操作，此表用于保存某次迁移文件的信息
 */
public class MigrateFilesTableVisitor extends AbstractTableVisitor {
    static Logger logger = LoggerFactory.getLogger(MigrateFilesTableVisitor.class);

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static MigrateFilesTableVisitor migrateFilesTableVisitor = null;

    protected PreparedStatement insertOrReplaceStatement = null;
    protected PreparedStatement updateFileStatusStatement = null;
    protected PreparedStatement selectUnConsumerCountStatement = null;


    public static MigrateFilesTableVisitor getInstance(){
        if(migrateFilesTableVisitor ==null){
            migrateFilesTableVisitor =new MigrateFilesTableVisitor ();
        }
        return migrateFilesTableVisitor;
    }

    private MigrateFilesTableVisitor(){
        // Every SQL string in this class is built from this name.
        this.tableName = "migrate_files";
    }
    @Override
    public void createTable() throws SQLException {
        // SQLite assigns id whenever NULL is inserted into this INTEGER PRIMARY KEY. The UNIQUE
        // filePath is the key that the upsert statement conflicts on. The create and update time
        // columns receive epoch milliseconds from insert and updateStatus.
        String sql = "create table "+tableName+" (id INTEGER PRIMARY KEY, "+
                "filePath TEXT UNIQUE ," +
                "fileSize BIGINT, " +
                "md5 TEXT, " +
                "lastModifiedTime INTEGER, " +
                "objectKey TEXT," +
                "srcBucket TEXT," +
                "dstBucket TEXT, " +
                "status INTEGER, " +
                "createTime TEXT, " +
                "updateTime TEXT)";
        try{
            sqliteDBVistor.createTable(sql);
        }catch(SQLException e){
            String expectMsg = "table "+tableName+" already exists";
            // The error is recognised by matching the SQLite message text, so createTable can run
            // again on an existing database. Any other error is rethrown.
            if(e.getMessage().contains(expectMsg)){
                logger.warn(e.getMessage()+", can ignore");
            }else{
                throw e;
            }
        }

        String indexName = tableName+"_file_path_index";
        String columnName = "filePath";
        try {
            sqliteDBVistor.createUniqueIndex(tableName,indexName,columnName);
        }catch(SQLException e){
            // Same tolerance for the filePath index. It is attempted even when the table already
            // existed.
            String expectMsg = "index "+indexName+" already exists";
            if(e.getMessage().contains(expectMsg)){
                logger.warn(e.getMessage()+", can ignore");
            }else{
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
        // The NULL fills id so SQLite assigns it, and the ten placeholders follow the column order
        // in createTable. The insert method in this class uses insertOrReplaceStatement, not this
        // statement.
        String insertSql = "insert into "+tableName+" values " +
                "(NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        insertPreparedStatement = sqliteDBVistor.prepareStatement(insertSql);

        // Offsets count only rows that currently have the requested status. If a caller changes
        // the status of rows between pages, later rows move up, and the same offset then skips
        // them.
        String getSql = "select * from "+tableName+" where status = ? ORDER BY id ASC LIMIT "+1000L+" OFFSET (?)";
        getPreparedStatements = new ArrayList <PreparedStatement>();
        // The loop runs once, so the list holds exactly one statement, and ListFileMetaWithStatus
        // uses it at index 0.
        for (int i=0;i<1;i++){
            PreparedStatement getPreparedStatement = sqliteDBVistor.prepareStatement(getSql);
            getPreparedStatements.add(getPreparedStatement);
        }

        // filePath is unique, so this removes at most one row. A path that is not present changes
        // nothing.
        String delSql = "delete from "+tableName+" where filePath = ?";
        deletePreparedStatement = sqliteDBVistor.prepareStatement(delSql);

        // If filePath already exists, SQLite deletes the old row and inserts a new one. The row
        // therefore gets a new id and a fresh createTime, and is ordered later when pages are
        // listed.
        String insertOrReplaceSql = "INSERT OR REPLACE INTO "+tableName+"" +
                 "(filePath, fileSize, md5, lastModifiedTime, objectKey,srcBucket ,dstBucket, status, createTime ,updateTime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        insertOrReplaceStatement = sqliteDBVistor.prepareStatement(insertOrReplaceSql);

        // Only status, updateTime and objectKey change. md5, size and createTime stay as stored,
        // and a path with no row updates nothing without any error.
        String updateSql = "update "+tableName+" set status = ?,updateTime = ?,objectKey = ? where filePath = ?";
        updateFileStatusStatement = sqliteDBVistor.prepareStatement(updateSql);

        // count(0) counts every row that matches the status, whatever its column values.
        String selectUnConsumerCountSql = "select count(0) as totalCount from "+tableName+" where status = ?";
        selectUnConsumerCountStatement = sqliteDBVistor.prepareStatement(selectUnConsumerCountSql);
    }

    @Override
    public FileMeta getFileMeta(String fileName, int seq) throws SQLException {
        return null;
    }

    public void insert(FileMeta fileMeta) throws SQLException {
        try{
            long t1 = System.currentTimeMillis();
            // The lock keeps callers from overwriting each other's parameters on the shared
            // statement. The timestamps split the cost; for example, t1=100, t2=103, t3=104,
            // t4=120 logs getLockUt=3ms, setParamsUt=1ms, execSqlUt=16ms.
            readWriteLock.writeLock().lock();

            long t2 = System.currentTimeMillis();

            Date insertDate = new Date();
            insertOrReplaceStatement.setString(1, fileMeta.getFilePath());
            insertOrReplaceStatement.setLong(2, fileMeta.getFileSize());
            insertOrReplaceStatement.setString(3, fileMeta.getMd5());
            // A missing modified time is stored as 0.
            insertOrReplaceStatement.setLong(4, fileMeta.getLastModifieldTime()==null?0:fileMeta.getLastModifieldTime());
            insertOrReplaceStatement.setString(5, fileMeta.getObjectKey());
            insertOrReplaceStatement.setString(6, fileMeta.getSrcBucketName());
            insertOrReplaceStatement.setString(7, fileMeta.getDstBucketName());
            insertOrReplaceStatement.setInt(8, fileMeta.getMigrateStatus());
            // Both timestamps get the same instant, in milliseconds since the epoch.
            insertOrReplaceStatement.setLong(9, insertDate.getTime());
            insertOrReplaceStatement.setLong(10, insertDate.getTime());
            // JDBC query timeout, in seconds.
            insertOrReplaceStatement.setQueryTimeout(10);

            long t3 = System.currentTimeMillis();

            insertOrReplaceStatement.executeUpdate();

            long t4 = System.currentTimeMillis();

            logger.info("[DB_INSERT_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms",
                    t2-t1, t3-t2, t4-t3);
        }finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Timed the same way as insert, under the same write lock.
     */
    public void delete(String filePath) throws SQLException {
        try{
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();

            long t2 = System.currentTimeMillis();

            deletePreparedStatement.setString(1, filePath);

            long t3 = System.currentTimeMillis();

            deletePreparedStatement.executeUpdate();

            long t4 = System.currentTimeMillis();

            logger.info("[DB_DEL_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms",
                    t2-t1, t3-t2, t4-t3);
        }finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * updateTime is the current time taken while the lock is held. Callers must send objectKey
     * too, because it is always overwritten.
     */
    public void updateStatus(FileMeta fileMeta) throws SQLException {
        try{
            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();

            long t2 = System.currentTimeMillis();

            updateFileStatusStatement.setInt(1,fileMeta.getMigrateStatus());
            updateFileStatusStatement.setLong(2,System.currentTimeMillis());
            updateFileStatusStatement.setString(3,fileMeta.getObjectKey());
            updateFileStatusStatement.setString(4,fileMeta.getFilePath());


            long t3 = System.currentTimeMillis();

            updateFileStatusStatement.executeUpdate();

            long t4 = System.currentTimeMillis();

            logger.info("[DB_UPDATE_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms",
                    t2-t1, t3-t2, t4-t3);
        }finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * The write lock is taken because all callers bind and execute the same statement, so
     * concurrent calls must not overwrite each other's parameters. Errors are printed and
     * swallowed, so a failure returns an empty or partial list. objectKey is not copied into the
     * result.
     */
    public List<FileMeta> ListFileMetaWithStatus(int status,int offset) {
        List<FileMeta> fileMetaList = new ArrayList <FileMeta>();
        try{
            PreparedStatement getPreparedStatement = getPreparedStatements.get(0);

            long t1 = System.currentTimeMillis();
            readWriteLock.writeLock().lock();

            long t2 = System.currentTimeMillis();

            getPreparedStatement.setInt(1,status);
            getPreparedStatement.setInt(2,offset);

            long t3 = System.currentTimeMillis();

            ResultSet rs = getPreparedStatement.executeQuery();

            long t4 = System.currentTimeMillis();

            // Besides objectKey, the id, createTime and updateTime columns are also left unset on
            // the returned objects.
            while (rs.next()) {
                FileMeta fileMeta = new FileMeta();
                fileMeta.setFilePath(rs.getString("filePath"));
                fileMeta.setMigrateStatus(rs.getInt("status"));
                fileMeta.setFileSize(rs.getLong("fileSize"));
                fileMeta.setMd5(rs.getString("md5"));
                fileMeta.setLastModifieldTime(rs.getLong("lastModifiedTime"));
                fileMeta.setSrcBucketName(rs.getString("srcBucket"));
                fileMeta.setDstBucketName(rs.getString("dstBucket"));
                fileMetaList.add(fileMeta);
            }

            long t5 = System.currentTimeMillis();

            rs.close();

            long t6 = System.currentTimeMillis();

            logger.info("[DB_GET_TIME] getLockUt={}ms, setParmasUt={}ms, execSqlUt={}ms, walkResultUt={}ms, closeUt={}ms",
                    t2-t1, t3-t2, t4-t3, t5-t4, t6-t5);

        }catch(Exception E){
            System.out.println(E.getMessage());
        }finally {
            readWriteLock.writeLock().unlock();
        }
        return fileMetaList;
    }

    /**
     * Returns the number of rows still in the unconsumed status. On SQLException it logs the error
     * and returns 0, so a failure looks the same as an empty queue.
     */
    public Long getUnConsumerCount() throws SQLException {
        long count = 0;
        try {
            long t1 = System.currentTimeMillis();

            readWriteLock.writeLock().lock();

            long t2 = System.currentTimeMillis();

            selectUnConsumerCountStatement.setInt(1, Constants.FILE_MIGRATE_STATUS_UNCONSUMED);

            long t3 = System.currentTimeMillis();

            ResultSet rs = selectUnConsumerCountStatement.executeQuery();
            if (rs.next()) {
                // The count is read as an int and widened to the long that is returned.
                count =  rs.getInt("totalCount");
            }
            rs.close();

            long t4 = System.currentTimeMillis();

            logger.info("[DB_COUNT_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms",
                    t2-t1, t3-t2, t4-t3);

        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("getUnConsumerCount+=="+e.getMessage());
        }finally {
            readWriteLock.writeLock().unlock();
        }
        return count;
    }

    /**
     * Sums fileSize over every row, whatever its status. It prepares a new statement on each call
     * and takes no lock. On an empty table SUM yields SQL NULL, which getLong reads as 0.
     */
    public Long getTotalSize() {
        long totalSize = 0;
        String sql = "select sum(fileSize)totalSize from "+tableName;
        try {
            PreparedStatement preparedStatement = sqliteDBVistor.prepareStatement(sql);
            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()) {
                totalSize = rs.getLong("totalSize");
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("getTotalSize+=="+e.getMessage());
        }
        return totalSize;
    }
}
