/*
 * Base for the per-table data access objects over one shared SQLite store. init binds a visitor to
 * the store and takes the store's read-write lock, which subclasses use to guard their statements.
 * Subclasses supply table creation, dropping, statement preparation and lookup by path. Lookup
 * statements are kept in a list so that each caller can use its own entry.
 */
package com.velberia.ksc.ks3import.db;

import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ServiceInitialException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * 
 * 表存取访问类，
 * 该对象提供对数据库表操作的接口
 * 
 */
public abstract class AbstractTableVisitor {

    /** 表名称 */
    protected String tableName = null;

    /** sqlite 访问对象，用于底层的数据库操作及相关控制 */
    protected SqliteDBVistor sqliteDBVistor = null;

    /** 读写锁，用于表的操作互斥控制 */
    protected ReadWriteLock readWriteLock = null;

    /** 插入preparedStatement */
    protected PreparedStatement insertPreparedStatement = null;

    /**
     * 可用的获取PreparedStatement的数量
     * 每一个线程去某一个preparedStatement
     */
    protected ArrayList<PreparedStatement> getPreparedStatements = null;

    /** 删除preparedStatement */
    protected PreparedStatement deletePreparedStatement = null;

    /** 访问对象是否经过了inited */
    protected boolean inited = false;

    /**
     * 初始化访问对象的私有变量
     * 
     * @param sqliteDBVistor
     */
    public void init(SqliteDBVistor sqliteDBVistor) {
        // Calling init again does nothing, so the first store bound stays in use even if another
        // store is passed.
        if (this.inited) {
            return;
        }

        this.sqliteDBVistor = sqliteDBVistor;
        this.readWriteLock = sqliteDBVistor.getRwlock();
        inited = true;
    }

    /**
     * Throws ServiceInitialException naming the table when init has not yet run.
     */
    public void checkInited() throws ServiceInitialException {
        if (this.inited) {
            return;
        }
        throw new ServiceInitialException(tableName + " visitor not inited");
    }

    /**
     * 创建对应表的数据库表，子类必须实现这个方法
     * 
     * @throws SQLException
     */
    public abstract void createTable() throws SQLException;

    /**
     * 删除表，子类需要实现这个方法
     * 
     * @throws SQLException
     */
    public abstract void dropTable() throws SQLException;

    /**
     * 初始化preparedStatements，子类需要实现这个方法
     * 
     * @param threadNum
     * @throws SQLException
     */
    public abstract void prepareStatements(int threadNum) throws SQLException;

    /**
     * 获取文件的meta信息
     * 
     * @param filePath
     * @param seq
     * @return	如果文件存在，则返回filemeta对象，否则返回null
     * @throws SQLException
     */
    public abstract FileMeta getFileMeta(String filePath, int seq)
            throws SQLException;
}
