/*
 * Manual walkthrough of the progress table on SQLite: builds the test task config, opens a
 * database named from source prefix plus destination bucket, and lists its indexes. The
 * progress-table singleton then binds to that database visitor, creates its table, prepares
 * statements and reads all rows, with the indexes listed again after table creation. The
 * connection is closed in finally, whatever fails.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.db.MigrateProgressTableVisitor;
import com.velberia.ksc.ks3import.db.SqliteDBVistor;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableVisitorTest {
	
	static Logger logger = LoggerFactory.getLogger(TableVisitorTest.class);

	public static void main(String[] args) {
		logger.info("hello world");
		TaskConfig taskConfig = TaskConfig.TEST_SetTaskConfig();
		
		// Plain concatenation with no separator, so prefix "src_" and bucket "dst" give "src_dst".
		String dbName = taskConfig.getSrcPrefix() + taskConfig.getDstBucket();
		
		try {
			SqliteDBVistor.INSTANCE.init(dbName);
			SqliteDBVistor.INSTANCE.listIndex();
			System.out.println("============after init db visitor=============");
			// Reached only when init and the first listing returned normally, since either
			// exception jumps straight to its catch.
			MigrateProgressTableVisitor  migrateProgressTableVisitor = MigrateProgressTableVisitor.getInstance();
			migrateProgressTableVisitor.init(SqliteDBVistor.INSTANCE);
			migrateProgressTableVisitor.createTable();
			migrateProgressTableVisitor.prepareStatements(1);

			System.out.println("============after create table=============");
			
			SqliteDBVistor.INSTANCE.listIndex();
			
			migrateProgressTableVisitor.getAll();
			
			System.out.println("============after list index and scan=============");
			System.out.println("============after update=============");
			System.out.println("============after scan again=============");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				SqliteDBVistor.INSTANCE.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
