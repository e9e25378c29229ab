/*
 * Static helpers that turn an Enumeration into a lazy ordered Stream and trim, escape or indent
 * strings for display.
 */
package cloud.tormevex.ninjas.heaphunter.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Util {

    private Util() {
    }

    public static <T> Stream<T> toStream(Enumeration<T> e) {
        // The stream is sequential and pulls from the Enumeration as it is traversed, so the
        // Enumeration is used up by one pass.
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                        new Iterator<T>() {
                            public T next() {
                                return e.nextElement();
                            }

                            public boolean hasNext() {
                                return e.hasMoreElements();
                            }
                        },
                        Spliterator.ORDERED), false);
    }

    public static String escapeNewlines(String v) {
        return v.replace("\n", "\\n");
    }
    /**
     * Keeps search plus size/2 characters on each side, clipped to v; for example, "ab" at index
     * 40 with size 10 gives substring(35, 44). With no search or no match, the first size
     * characters are returned.
     */
    public static String window(String v, String search, int size) {
        if(search == null || search.isEmpty())
            return v.substring(0, Math.min(size, v.length()));
        var idx = v.indexOf(search);
        if(idx < 0)
            return v.substring(0, Math.min(size, v.length()));
        return v.substring(Math.max(0, idx - size/2),
                Math.min(idx + search.length() + size/2, v.length()));
    }

    /**
     * Prepends exactly size spaces rather than padding to a width, so padLeft("x", 3) gives "
     * x".
     */
    public static String padLeft(String v, int size) {
        if(size <= 0)
            return v;
        return String.format("%" + size + "s", "") + v;
    }

}
