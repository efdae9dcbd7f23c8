/*
 * Demo root holding Item elements, a title text and one Mark.
 */
package org.drametor.utils.xml.demo;

public class Catalog {
    public Item[] Item;
    public String title;
    public Mark Mark;
}
