/*
 * Plain mutable bean that holds a Title and a template string, set through the two-argument
 * constructor or the setters. The getters return what was stored, or null if nothing was set.
 */
package com.velberia.ksc.ks3import.utils.lark;

public class Header{
    private Title title;
    private String template;

    public Header() {
    }

    public Header(Title title, String template) {
        this.title = title;
        this.template = template;
    }

    public void setTitle(Title title){
        this.title = title;
    }
    public Title getTitle(){
        return this.title;
    }
    public void setTemplate(String template){
        this.template = template;
    }
    public String getTemplate(){
        return this.template;
    }

}
