/*
 * Plain mutable bean of two strings, content and tag. Its constructor takes content first and tag
 * second, the reverse of Title's constructor.
 */
package com.velberia.ksc.ks3import.utils.lark;

public class Text{
    private String content;
    private String tag;

    public Text() {
    }

    public Text(String content, String tag) {
        this.content = content;
        this.tag = tag;
    }

    public void setContent(String content){
        this.content = content;
    }
    public String getContent(){
        return this.content;
    }
    public void setTag(String tag){
        this.tag = tag;
    }
    public String getTag(){
        return this.tag;
    }

}
