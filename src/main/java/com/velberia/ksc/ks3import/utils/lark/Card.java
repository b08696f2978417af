/*
 * Mutable holder grouping a Config, a list of Elements and a Header into one card. Values come
 * from the three-argument constructor or the setters, and the getters return them unchanged.
 */
package com.velberia.ksc.ks3import.utils.lark;

import java.util.List;

public class Card{
    private Config config;
    private List<Elements> elements;
    private Header header;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public Card() {
    }

    public Card(Config config, List<Elements> elements, Header header) {
        this.config = config;
        this.elements = elements;
        this.header = header;
    }

    public void setConfig(Config config){
        this.config = config;
    }
    public Config getConfig(){
        return this.config;
    }
    public void setElements(List<Elements> elements){
        this.elements = elements;
    }
    /**
     * Returns the stored list reference, so changes made through it alter this card's elements.
     */
    public List<Elements> getElements(){
        return this.elements;
    }
    public void setHeader(Header header){
        this.header = header;
    }
    public Header getHeader(){
        return this.header;
    }

}
