/*
 * Stand-in for the JDK 8 heap model of jhat (com.sun.tools.hat), which left the JDK with Java 9.
 * It holds only what heaphunter calls and hands the HPROF parsing on to hprof-heap.
 */
package com.sun.tools.hat.internal.model;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.ObjectFieldValue;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

/**
 * A parsed heap dump. It keeps one model object per heap id.
 */
public class Snapshot {
    private final Heap heap;
    private final Map<Long, JavaHeapObject> things = new HashMap<>();

    public Snapshot(Heap heap) {
        this.heap = heap;
    }

    /**
     * hprof-heap indexes the objects while it reads the dump. With calculateRefs, the referrer
     * index that it otherwise builds on the first getReferers is built now.
     */
    public void resolve(boolean calculateRefs) {
        Iterator<Instance> all = heap.getAllInstances().iterator();
        if (calculateRefs && all.hasNext()) {
            all.next().getReferences();
        }
    }

    /**
     * Every object in the heap but the class objects.
     */
    public Enumeration<JavaHeapObject> getThings() {
        Iterator<Instance> all = heap.getAllInstances().iterator();
        return new Enumeration<>() {
            @Override
            public boolean hasMoreElements() {
                return all.hasNext();
            }

            @Override
            public JavaHeapObject nextElement() {
                return wrap(all.next());
            }
        };
    }

    /**
     * Takes an id as getIdString prints it, e.g. "0x7f0a1b2c8"; null when no object has it.
     */
    public JavaHeapObject findThing(String id) {
        try {
            return wrap(heap.getInstanceByID(Long.decode(id)));
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    JavaClass getClass(org.netbeans.lib.profiler.heap.JavaClass type) {
        return (JavaClass) wrap(heap.getInstanceByID(type.getJavaClassId()));
    }

    /**
     * The object a field holds, or null for a primitive value or a null reference.
     */
    JavaThing valueOf(FieldValue value) {
        return value instanceof ObjectFieldValue ? wrap(((ObjectFieldValue) value).getInstance()) : null;
    }

    JavaHeapObject wrap(Instance instance) {
        if (instance == null) {
            return null;
        }
        return things.computeIfAbsent(instance.getInstanceId(), id -> {
            org.netbeans.lib.profiler.heap.JavaClass type = heap.getJavaClassByID(id);
            if (type != null) {
                return new JavaClass(this, instance, type);
            }
            if (instance instanceof ObjectArrayInstance) {
                return new JavaObjectArray(this, (ObjectArrayInstance) instance);
            }
            if (instance instanceof PrimitiveArrayInstance) {
                return new JavaHeapObject(this, instance);
            }
            return new JavaObject(this, instance);
        });
    }
}
