/*
 * Top-level holder pairing a message type string with one Card. With only the implicit
 * constructor, both stay null until set.
 */
package com.velberia.ksc.ks3import.utils.lark;

public class JsonRootBean{
    private String msg_type;
    private Card card;

    public void setMsg_type(String msg_type){
        this.msg_type = msg_type;
    }
    public String getMsg_type(){
        return this.msg_type;
    }
    public void setCard(Card card){
        this.card = card;
    }
    public Card getCard(){
        return this.card;
    }

}
