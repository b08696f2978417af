/*
 * Plain mutable bean that pairs a tag string with a Text. It is filled either through the setters
 * or through the two-argument constructor, with no checks on either value.
 */
package com.velberia.ksc.ks3import.utils.lark;

public class Elements{
    private String tag;
    private Text text;

    public Elements() {
    }

    public Elements(String tag, Text text) {
        this.tag = tag;
        this.text = text;
    }

    public void setTag(String tag){
        this.tag = tag;
    }
    public String getTag(){
        return this.tag;
    }
    public void setText(Text text){
        this.text = text;
    }
    public Text getText(){
        return this.text;
    }

}
