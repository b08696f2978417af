/*
 * Stores file comparison results in the check_result table, one row per file path, through a
 * lazily created singleton. createTable drops any earlier table so each check starts empty, then
 * creates the table and a unique index on filePath. prepareStatements must run after init and
 * before any insert or lookup. Writes hold the store's write lock and reads hold its read lock.
 * scanAndExport writes every NOTEQUAL row to a text file.
 */
package com.velberia.ksc.ks3import.db;

import com.velberia.ksc.ks3import.constants.CheckStatus;
import com.velberia.ksc.ks3import.model.CheckResult;
import com.velberia.ksc.ks3import.model.DiskWriteFailException;
import com.velberia.ksc.ks3import.utils.BufferedFileWriterUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckResultTableVisitor extends AbstractTableVisitor {
	static Logger logger = LoggerFactory
			.getLogger(CheckResultTableVisitor.class);
	private static CheckResultTableVisitor checkResultVisitor = null;

	protected PreparedStatement insertOrReplaceStatement = null;

	/**
	 * The instance is first created here when DBUtils.initDBStore calls this method.
	 */
	public static CheckResultTableVisitor getInstance() {
		if (checkResultVisitor == null) {
			checkResultVisitor = new CheckResultTableVisitor();
		}
		return checkResultVisitor;
	}

	private CheckResultTableVisitor() {
		tableName = "check_result";
	}

	public void createTable() throws SQLException {
		try {
			// A failed drop is only logged, so table creation still goes ahead.
			dropTable();
		} catch (SQLException e1) {
			logger.warn("clean last result fail:" + e1.getMessage());
		}
		String sql = "create table " + tableName
				+ " (id INTEGER PRIMARY KEY, filePath TEXT UNIQUE,"
				+ " fileSize INTEGER, md5 TEXT, lastModifiedTime"
				+ " INTEGER, objectKey TEXT, checkOk INTEGER, errMsg TEXT)";
		try {
			sqliteDBVistor.createTable(sql);
		} catch (SQLException e) {
			String expectMsg = "table " + tableName + " already exists";

			// Only an "already exists" error is tolerated; any other SQLException propagates to
			// the caller.
			if (e.getMessage().contains(expectMsg)) {
				logger.warn(e.getMessage() + ", can ignore");
			} else {
				throw e;
			}
		}

		String indexName = tableName + "_file_path_index";
		String columnName = "filePath";
		try {
			sqliteDBVistor.createUniqueIndex(tableName, indexName, columnName);
		} catch (SQLException e) {
			String expectMsg = "index " + indexName + " already exists";
			// The same tolerance applies to the unique index on filePath.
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

	public void prepareStatements(int threadNum) throws SQLException {
		String insertSql = "insert into " + tableName
				+ " values (NULL, ?, ?, ?, ?, ?, ?, ?)";
		insertPreparedStatement = sqliteDBVistor.prepareStatement(insertSql);

		String getSql = "select * from " + tableName + " where filePath = ?";

		getPreparedStatements = new ArrayList<PreparedStatement>();
		// One lookup statement is prepared per thread index, from 0 to threadNum-1.
		// getFileMeta(seq) needs seq in that range, or ArrayList.get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < threadNum; i++) {
			PreparedStatement getPreparedStatement = sqliteDBVistor
					.prepareStatement(getSql);
			getPreparedStatements.add(getPreparedStatement);
		}

		String delSql = "delete from " + tableName + " where filePath = ?";
		deletePreparedStatement = sqliteDBVistor.prepareStatement(delSql);

		// Because filePath is UNIQUE, SQLite's INSERT OR REPLACE replaces an earlier row for the
		// same path, so each path keeps only its latest result.
		String insertOrReplaceSql = "INSERT OR REPLACE INTO " + this.tableName
				+ "(filePath, fileSize, md5, lastModifiedTime, objectKey, checkOk, errMsg) values (?, ?, ?, ?, ?, ?, ?)";
		insertOrReplaceStatement = sqliteDBVistor
				.prepareStatement(insertOrReplaceSql);
	}

	public void insert(CheckResult fileMeta) throws SQLException {

		try {
			
			long t1 = System.currentTimeMillis();
			
			this.readWriteLock.writeLock().lock();
			
			long t2 = System.currentTimeMillis();

			// 这里获取锁以后，已经提交的时候，必须保证这段代码逻辑肯定执行，否则就需要将write lock解除
			insertOrReplaceStatement.setString(1, fileMeta.getFilePath());
			// A null size or time is stored as 0. For example, a result with no fileSize is
			// written with fileSize 0.
			insertOrReplaceStatement
					.setLong(2, fileMeta.getFileSize() == null ? 0L : fileMeta
							.getFileSize());
			insertOrReplaceStatement.setString(3, fileMeta.getMd5());
			insertOrReplaceStatement.setLong(4,
					fileMeta.getLastModifieldTime() == null ? 0L : fileMeta
							.getLastModifieldTime());
			insertOrReplaceStatement.setString(5, fileMeta.getObjectKey());
			insertOrReplaceStatement.setLong(6, fileMeta.getCheckOk());
			insertOrReplaceStatement.setString(7, fileMeta.getErrMsg());
			
			// The JDBC query timeout is given in seconds.
			insertOrReplaceStatement
			.setQueryTimeout(10);
			
			long t3 = System.currentTimeMillis();

			insertOrReplaceStatement.executeUpdate();

			long t4 = System.currentTimeMillis();

			// Logs three timings in milliseconds: the wait for the lock, the time to bind
			// parameters, and the time to execute the statement.
			logger.info("[DB_INSERT_TIME] getLockUt={}ms, setParamsUt={}ms, execSqlUt={}ms",
						t2 - t1, t3 - t2, t4 - t3);
		} finally {
			this.readWriteLock.writeLock().unlock();
		}
	}

	@Override
	public CheckResult getFileMeta(String filePath, int seq)
			throws SQLException {
		// seq selects the caller's own statement from those made in prepareStatements.
		PreparedStatement getPreparedStatement = this.getPreparedStatements
				.get(seq);
		return get(filePath, getPreparedStatement);
	}

	public CheckResult get(String filePath, PreparedStatement getPreparedStatement)
			throws SQLException {

		try {
			
			long t1 = System.currentTimeMillis();
			
			// The read lock lets lookups run together but keeps them out while insert holds the
			// write lock.
			this.readWriteLock.readLock().lock();
			
			long t2 = System.currentTimeMillis();

			getPreparedStatement.setString(1, filePath);
			
			long t3 = System.currentTimeMillis();

			ResultSet rs = getPreparedStatement.executeQuery();
			
			long t4 = System.currentTimeMillis();

			ArrayList<CheckResult> fileMetaList = new ArrayList<CheckResult>();
			while (rs.next()) {
				CheckResult fileMeta = new CheckResult();
				fileMeta.setFilePath(rs.getString("filePath"));
				fileMeta.setFileSize(rs.getLong("fileSize"));
				fileMeta.setMd5(rs.getString("md5"));
				fileMeta.setLastModifieldTime(rs.getLong("lastModifiedTime"));
				fileMeta.setObjectKey(rs.getString("objectKey"));
				fileMeta.setCheckOk(rs.getLong("checkOk"));
				fileMeta.setErrMsg(rs.getString("errMsg"));
				fileMetaList.add(fileMeta);
			}
			
			long t5 = System.currentTimeMillis();
			rs.close();
			
			long t6 = System.currentTimeMillis();
			logger.info(
				"[DB_GET_TIME] getLockUt={}ms, setParmasUt={}ms, execSqlUt={}ms, walkResultUt={}ms, closeUt={}ms",
				t2 - t1, t3 - t2, t4 - t3, t5 - t4, t6 - t5);

			// filePath is unique, so at most one row matches; no match returns null.
			if (fileMetaList.isEmpty()) {
				return null;
			} else {
				return fileMetaList.get(0);
			}
		} finally {
			this.readWriteLock.readLock().unlock();
		}
	}

	/* ******************以下辅助方法********************* */
	public void scanAndExport(String exportPath) throws SQLException, DiskWriteFailException {
		// Writes a start line to exportPath, then one line per NOTEQUAL row, then an end line and
		// the record count. For example, 3 mismatches give 3 record lines and "record count = 3".
		// If the writer cannot be opened, the method logs the error and returns before taking the
		// lock.
		long count = 0;

		String sql = "select * from " + tableName + " where checkOk="
				+ CheckStatus.NOTEQUAL.val();

		BufferedFileWriterUtil fileWriterUtil = null;
		boolean locked = false;
		PreparedStatement preparedStatement = null;
		try {
			fileWriterUtil = new BufferedFileWriterUtil();
			if (!fileWriterUtil.init(exportPath)) {
				logger.error("init file=" + exportPath + " failed");
				return;
			}
			readWriteLock.readLock().lock();
			locked = true;
			// Uses a fresh statement on the store's connection rather than a prepared one, and
			// closes it in finally.
			preparedStatement = sqliteDBVistor.getConnection()
					.prepareStatement(sql);

			ResultSet rs = preparedStatement.executeQuery();
			fileWriterUtil.writeLine((new Date()) + " start========");
			String record = null;
			while (rs.next()) {
				record = "filepath=" + rs.getString("filePath")
						+ ", md5=" + rs.getString("md5") + ", fileSize="
						+ rs.getString("fileSize") + ", lastModifiedTime="
						+ rs.getString("lastModifiedTime") + ", objectKey="
						+ rs.getString("objectKey") + ", errMsg="
						+ rs.getString("errMsg");
				fileWriterUtil.writeLine(record);
				count++;
			}
			fileWriterUtil.writeLine((new Date()) + " end========");
			fileWriterUtil.writeLine("record count = " + count);
			preparedStatement.close();
			rs.close();
		} finally {
			// 只释放已获取的读锁
			if (locked) {
				readWriteLock.readLock().unlock();
			}
			if (fileWriterUtil != null) {
				fileWriterUtil.close();
			}
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}
	}
}
