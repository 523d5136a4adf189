/*
 * Holds a fetched document's Base64 image data and its file format suffix.
 */
package bravevex.lonicera.request.document;

public class DocumentContent {
    public String data;
    public String format;
}
