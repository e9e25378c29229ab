/*
 * Stand-in for the JDK 8 heap model of jhat (com.sun.tools.hat), which left the JDK with Java 9.
 * It holds only what heaphunter calls and hands the HPROF parsing on to hprof-heap.
 */
package com.sun.tools.hat.internal.model;

import org.gridkit.jvmtool.heapdump.HeapWalker;
import org.netbeans.lib.profiler.heap.Instance;

public class JavaObject extends JavaHeapObject {

    JavaObject(Snapshot snapshot, Instance instance) {
        super(snapshot, instance);
    }

    /**
     * Value i belongs to getClazz().getFieldForInstance(i).
     */
    public JavaThing[] getFields() {
        return instance.getFieldValues().stream().map(snapshot::valueOf).toArray(JavaThing[]::new);
    }

    /**
     * A String gives its text.
     */
    @Override
    public String toString() {
        return getClazz().isString() ? HeapWalker.stringValue(instance) : super.toString();
    }
}
