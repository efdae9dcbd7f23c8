/*
 * XML root whose array field, named like its element, collects Note entries.
 */
package example;

public class Notes {
    public Note[] Note;
}
