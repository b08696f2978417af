/*
 * Checked exception with an optional message and no added behaviour.
 */
package com.velberia.ksc.ks3import.model;

public class DiskWriteFailException extends Exception {
    public DiskWriteFailException() {
    }

    public DiskWriteFailException(String msg) {
        super(msg);
    }
}
