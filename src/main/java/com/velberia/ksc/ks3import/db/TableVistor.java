/*
 * Base for the per-table visitors: it holds the table name, the shared SQLite visitor and its
 * lock, and the prepared statements that subclasses fill in. init must run before createTable or
 * prepareStatements, because sqliteDBVistor stays null until then.
 */
package com.velberia.ksc.ks3import.db;

import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ServiceInitialException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;

public abstract class TableVistor {
    protected String tableName = null;
    protected SqliteDBVistor sqliteDBVistor = null;
    protected ReadWriteLock readWriteLock = null;
    protected PreparedStatement insertPreparedStatement = null;
    protected ArrayList<PreparedStatement> getPreparedStatements = null;
    protected PreparedStatement deletePreparedStatement = null;
    protected boolean inited = false;

    /**
     * Only the first call counts; later calls are ignored, even when they pass another visitor.
     */
    public void init(SqliteDBVistor sqliteDBVistor) {
        if (inited) {
            return;
        }
        this.sqliteDBVistor = sqliteDBVistor;
        this.readWriteLock = sqliteDBVistor.getRwlock();
        this.inited = true;
    }

    /**
     * Throws ServiceInitialException naming the table when init has not run.
     */
    public void checkInited() throws ServiceInitialException {
        if (inited) {
            return;
        }
        throw new ServiceInitialException(tableName + " visitor not inited");
    }

    public abstract void createTable() throws SQLException;

    public abstract void dropTable() throws SQLException;

    public abstract void prepareStatements(int threadNum) throws SQLException;

    public abstract FileMeta getFileMeta(String fileName, int seq) throws SQLException;
}
