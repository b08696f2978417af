/*
 * Checked exception with an optional message and no added behaviour.
 */
package com.velberia.ksc.ks3import.model;

public class ServiceInitialException extends Exception {
    public ServiceInitialException() {
    }

    public ServiceInitialException(String msg) {
        super(msg);
    }
}
