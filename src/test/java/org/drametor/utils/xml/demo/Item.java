/*
 * Demo element covering int, long, String, a nested object and arrays.
 */
package org.drametor.utils.xml.demo;

public class Item {
    public int id;
    public long size;
    public String name;
    public Part part;
    public Part[] parts;
    public String[] tags;
}
