/*
 * Text and count that Example round-trips through XML serialization.
 */
package example;

public class Note {
    public String text;
    public int count;
}
