/*
 * Maps a check outcome to a boxed Long: 1 for equal, 0 otherwise.
 */
package com.velberia.ksc.ks3import.constants;

public enum CheckStatus {

    EQUAL(1L),NOTEQUAL(0L);

    private Long value;

    CheckStatus(long val) {
        this.value = val;
    }

    public Long val() { return this.value;}
}
