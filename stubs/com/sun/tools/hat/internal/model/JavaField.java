/*
 * Stand-in for the JDK 8 heap model of jhat (com.sun.tools.hat), which left the JDK with Java 9.
 * It holds only what heaphunter calls and hands the HPROF parsing on to hprof-heap.
 */
package com.sun.tools.hat.internal.model;

import org.netbeans.lib.profiler.heap.Field;

public class JavaField {
    private final Field field;

    JavaField(Field field) {
        this.field = field;
    }

    public String getName() {
        return field.getName();
    }

    /**
     * True for a field that holds an object reference.
     */
    public boolean hasId() {
        return "object".equals(field.getType().getName());
    }
}
