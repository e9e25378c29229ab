/*
 * Stand-in for the JDK 8 heap model of jhat (com.sun.tools.hat), which left the JDK with Java 9.
 * It holds only what heaphunter calls and hands the HPROF parsing on to hprof-heap.
 */
package com.sun.tools.hat.internal.model;

public class JavaStatic {
    private final JavaField field;
    private final JavaThing value;

    JavaStatic(JavaField field, JavaThing value) {
        this.field = field;
        this.value = value;
    }

    public JavaField getField() {
        return field;
    }

    public JavaThing getValue() {
        return value;
    }
}
