/*
 * Holds the program's single SQLite connection as an enum singleton, together with a read-write
 * lock that guards it. init loads the JDBC driver and opens the database with autocommit off, so
 * every change stays in one open transaction until commit or close runs. Table visitors get the
 * lock through getRwlock and the connection through getConnection. They use the helpers here to
 * create, drop and index tables and to prepare statements.
 */
package com.velberia.ksc.ks3import.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum  SqliteDBVistor {
    INSTANCE;
    static Logger logger = LoggerFactory.getLogger(SqliteDBVistor.class);

    private String dbName = null;
    private Connection connection = null;
    /**
     * Non-fair lock, shared with each TableVistor by its init, so the visitors' reads and writes
     * exclude schema changes and commits made here.
     */
    private ReadWriteLock rwlock = new ReentrantReadWriteLock(false);


    public void init(String dbName) throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbName);
        //need explicit call commit
        connection.setAutoCommit(false);
        this.dbName = dbName;

    }

    public void createTable(String sql) throws SQLException{
        try {
            rwlock.writeLock().lock();
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            // JDBC query timeout in seconds, which limits how long this statement may run.
            preparedStatement.setQueryTimeout(10);
            preparedStatement.executeUpdate();
            preparedStatement.close();
        } finally {
            rwlock.writeLock().unlock();
        }

    }

    public void createUniqueIndex(String tableName, String indexName, String columnName) throws SQLException{
        try {
            rwlock.writeLock().lock();
            // The names are joined straight into the SQL text, so they must be plain SQL
            // identifiers.
            String createIndex = "CREATE INDEX " + indexName +
                    " on " + tableName + " (" + columnName + ");";
            PreparedStatement preparedStatement = connection.prepareStatement(createIndex);
            preparedStatement.execute();
            preparedStatement.close();
        } finally {
            rwlock.writeLock().unlock();
        }
    }

    /**
     * Only the preparing runs under the write lock; callers take the lock again when they bind and
     * run the returned statement, as the table visitors do.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        try {
            rwlock.writeLock().lock();
            return connection.prepareStatement(sql);
        } finally {
            rwlock.writeLock().unlock();
        }
    }

    public void dropTable(String tableName) throws SQLException {
        try {
            rwlock.writeLock().lock();
            String sql = "drop table if exists " + tableName;
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setQueryTimeout(10);
            preparedStatement.executeUpdate();
            preparedStatement.close();
        } finally {
            rwlock.writeLock().unlock();
        }
    }

    public void listIndex() throws SQLException {
        if (connection == null) {
            return;
        }
        try {
            rwlock.writeLock().lock();
            String sql = "SELECT name,tbl_name,sql FROM sqlite_master WHERE type = 'index'";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            ResultSet rs = preparedStatement.executeQuery();
            while(rs.next()) {
                logger.info("index name=" + rs.getString("name") + ", tableName=" + rs.getString("tbl_name") +
                        ", sql=" + rs.getString("sql"));
            }
            preparedStatement.close();
        } finally {
            rwlock.writeLock().unlock();
        }

    }

    public void close() throws SQLException {
        if (connection == null) {
            return;
        }
        if (connection.isClosed()) {
            return;
        }
        try {
            rwlock.writeLock().lock();
            // Checked again under the lock because another thread may have closed the connection
            // between the first check and taking the lock.
            if (connection.isClosed()) {
                return;
            }
            connection.commit();
            connection.close();
            // Once cleared, commit, close and listIndex return early, and getConnection returns
            // null.
            connection = null;
        } finally {
            rwlock.writeLock().unlock();
        }
    }

    public void commit() throws SQLException {
        if (connection == null) {
            return;
        }
        try {
            rwlock.writeLock().lock();
            connection.commit();
        } finally {
            rwlock.writeLock().unlock();
        }

    }

    public ReadWriteLock getRwlock() {
        return rwlock;
    }

    public Connection getConnection() {
        return connection;
    }

}
