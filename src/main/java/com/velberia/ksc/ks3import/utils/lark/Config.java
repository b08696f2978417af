/*
 * Holds two boolean card flags, both true by default. The no-argument constructor keeps those
 * defaults, while the two-argument constructor overwrites both.
 */
package com.velberia.ksc.ks3import.utils.lark;

public class Config{
    private boolean wide_screen_mode = true;
    private boolean enable_forward = true;

    public Config() {
    }

    public Config(boolean wide_screen_mode, boolean enable_forward) {
        this.wide_screen_mode = wide_screen_mode;
        this.enable_forward = enable_forward;
    }

    public void setWide_screen_mode(boolean wide_screen_mode){
        this.wide_screen_mode = wide_screen_mode;
    }
    /**
     * Mirrors the field's underscore spelling, so the derived property name matches the field
     * name.
     */
    public boolean getWide_screen_mode(){
        return this.wide_screen_mode;
    }
    public void setEnable_forward(boolean enable_forward){
        this.enable_forward = enable_forward;
    }
    public boolean getEnable_forward(){
        return this.enable_forward;
    }

}
