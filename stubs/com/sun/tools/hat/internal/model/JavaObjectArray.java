/*
 * Stand-in for the JDK 8 heap model of jhat (com.sun.tools.hat), which left the JDK with Java 9.
 * It holds only what heaphunter calls and hands the HPROF parsing on to hprof-heap.
 */
package com.sun.tools.hat.internal.model;

import org.netbeans.lib.profiler.heap.ObjectArrayInstance;

public class JavaObjectArray extends JavaHeapObject {

    JavaObjectArray(Snapshot snapshot, ObjectArrayInstance instance) {
        super(snapshot, instance);
    }

    public JavaThing[] getElements() {
        return ((ObjectArrayInstance) instance).getValues().stream().map(snapshot::wrap).toArray(JavaThing[]::new);
    }
}
