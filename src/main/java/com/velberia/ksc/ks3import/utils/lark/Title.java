/*
 * Plain mutable bean of two strings, tag and content. Its constructor takes tag first and content
 * second, the reverse of Text's constructor.
 */
package com.velberia.ksc.ks3import.utils.lark;

public class Title{
    private String tag;
    private String content;

    public Title() {
    }

    public Title(String tag, String content) {
        this.tag = tag;
        this.content = content;
    }

    public void setTag(String tag){
        this.tag = tag;
    }
    public String getTag(){
        return this.tag;
    }
    public void setContent(String content){
        this.content = content;
    }
    public String getContent(){
        return this.content;
    }

}
