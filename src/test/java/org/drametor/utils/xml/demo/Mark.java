package org.drametor.utils.xml.demo;

/** Readable from attributes only: write takes no short field. */
public class Mark {
    public short kind;
}
