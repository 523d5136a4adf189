/*
 * Marks types that can be rebuilt from a FieldReader; a Decoder consumes the next fields and
 * returns one instance.
 */
package bravevex.parser.util;

public interface Codec {
    public interface Decoder<T> {
        public T decode(FieldReader data);
    }
}
