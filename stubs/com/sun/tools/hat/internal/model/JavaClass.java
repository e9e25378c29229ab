/*
 * Stand-in for the JDK 8 heap model of jhat (com.sun.tools.hat), which left the JDK with Java 9.
 * It holds only what heaphunter calls and hands the HPROF parsing on to hprof-heap.
 */
package com.sun.tools.hat.internal.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.netbeans.lib.profiler.heap.Field;
import org.netbeans.lib.profiler.heap.Instance;

/**
 * A class object; its own getClazz() is java.lang.Class.
 */
public class JavaClass extends JavaHeapObject {
    private static final Map<String, String> PRIMITIVE_CODES = Map.of("boolean", "Z", "byte", "B", "char", "C",
            "short", "S", "int", "I", "long", "J", "float", "F", "double", "D");
    private final org.netbeans.lib.profiler.heap.JavaClass type;
    private List<JavaField> instanceFields;

    JavaClass(Snapshot snapshot, Instance instance, org.netbeans.lib.profiler.heap.JavaClass type) {
        super(snapshot, instance);
        this.type = type;
    }

    /**
     * The name as the dump writes it, with dots: an array of Strings is "[Ljava.lang.String;".
     */
    public String getName() {
        String name = type.getName();
        String dimensions = "";
        // hprof-heap names arrays like "java.lang.String[]".
        while (name.endsWith("[]")) {
            name = name.substring(0, name.length() - 2);
            dimensions += "[";
        }
        return dimensions.isEmpty() ? name : dimensions + PRIMITIVE_CODES.getOrDefault(name, "L" + name + ";");
    }

    public boolean isString() {
        return "java.lang.String".equals(type.getName());
    }

    /**
     * The field of instance value i: this class's own fields first, then each superclass's.
     */
    public JavaField getFieldForInstance(int i) {
        if (instanceFields == null) {
            instanceFields = new ArrayList<>();
            for (org.netbeans.lib.profiler.heap.JavaClass c = type; c != null; c = c.getSuperClass()) {
                for (Field f : c.getFields()) {
                    if (!f.isStatic()) {
                        instanceFields.add(new JavaField(f));
                    }
                }
            }
        }
        return instanceFields.get(i);
    }

    public JavaStatic[] getStatics() {
        return type.getStaticFieldValues().stream()
                .map(v -> new JavaStatic(new JavaField(v.getField()), snapshot.valueOf(v)))
                .toArray(JavaStatic[]::new);
    }
}
