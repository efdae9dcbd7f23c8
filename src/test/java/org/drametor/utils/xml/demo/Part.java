/*
 * Demo nested object with a string code and an integer quantity.
 */
package org.drametor.utils.xml.demo;

public class Part {
    public String code;
    public int qty;
}
