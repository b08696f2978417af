package com.velberia.ksc.ks3import.entry;

import com.velberia.ksc.ks3import.utils.OsUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Entry {
	static Logger logger = LoggerFactory.getLogger(Entry.class);

	/**
	 * The process needs at least three arguments, the first being "-c". Otherwise usage is
	 * printed.
	 */
	public static void main(String[] args) {
		// 初始化操作系统
		OsUtils.main(null);

		if (args == null || args.length < 3 || !args[0].equals("-c")) {
			Operations.usage();
		}

		try {
			Operations.runOp(args);
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
		} finally {
			// The file lock is released on every exit path, including a failed operation.
			Operations.releaseFileLock();
		}
		// A BOS client's I/O threads are not daemons and its shutdown leaves them running, so the
		// JVM is ended here once the operation is over.
		System.exit(0);
	}

}
