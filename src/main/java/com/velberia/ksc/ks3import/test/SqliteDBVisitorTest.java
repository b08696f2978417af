/*
 * Manual check that opens the SQLite database "test1" through the shared visitor singleton, lists
 * its indexes and closes the connection.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.db.SqliteDBVistor;

import java.sql.SQLException;

public class SqliteDBVisitorTest {
	
	public static void main(String[] args) {
		
		String dbName = "test1";
		try {
			SqliteDBVistor.INSTANCE.init(dbName);
			SqliteDBVistor.INSTANCE.listIndex();
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}catch (SQLException e) {
			e.printStackTrace();
		}finally {
			// Close sits in finally so it runs whether init or listing threw.
			try {
				SqliteDBVistor.INSTANCE.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
	}

}
