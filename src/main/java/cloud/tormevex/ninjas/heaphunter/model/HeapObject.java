package cloud.tormevex.ninjas.heaphunter.model;

import com.sun.tools.hat.internal.model.JavaClass;
import com.sun.tools.hat.internal.model.JavaField;
import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaObject;
import com.sun.tools.hat.internal.model.JavaObjectArray;
import com.sun.tools.hat.internal.model.JavaStatic;
import com.sun.tools.hat.internal.model.JavaThing;

/**
 * Wraps a JavaHeap object, providing display names and references
 */
public class HeapObject {
	/**
	 * This is the object reached just before this one. getReference names the slot or field in
	 * source that points at it.
	 */
	private final HeapObject parent;
	private final JavaHeapObject source;

	public HeapObject(JavaHeapObject source, HeapObject parent) {
		this.parent = parent;
		this.source = source;
	}

	public JavaHeapObject getSource() {
		return source;
	}

	public HeapObject getParent() {
		return parent;
	}

	// class name and heap id of this object
	public String getIdString() {
		return getClazzName() + "@" + source.getIdString();
	}

	// gets the array index, field name or static field name of this object that references the parent
	public String getReference() {
		// The start of a chain references nothing, so it gets an empty name.
		if (parent == null) return "";

		// All matching below uses ==, so only the same model instance as the parent's source
		// counts.
		if (source instanceof JavaObjectArray) {
			JavaThing[] elements = ((JavaObjectArray)source).getElements();
			for(int i=0; i<elements.length; i++) {
				if (elements[i] == parent.getSource()) {
					return "[" + i + "]";
				}
			}
		}

		if (source instanceof JavaObject) {
			JavaThing[] flds = ((JavaObject)source).getFields();
			for(int i=0; i<flds.length; i++) {
				if (flds[i] == parent.getSource()) {
					// Value index i corresponds to instance field i of the object's class.
					JavaField f = source.getClazz().getFieldForInstance(i);
					return f.getName();
				}
			}
		}

		if (source instanceof JavaClass) {
			JavaClass clazz = (JavaClass)source;
			JavaStatic[] statics = clazz.getStatics();
			for(JavaStatic s : statics) {
				JavaField f = s.getField();
				// Only statics that hold object references are compared.
				if (f.hasId()) {
					JavaThing other = s.getValue();
					if (other == parent.getSource()) {
						return f.getName();
					}
				}
			}
		}		
		// No array slot, instance field or static field of this object points at the parent.
		return "??";
	}


	/** Returns the class name to display for this object */
	public String getClazzName() {
		String className = source.getClazz().getName();
		// For a class object, its own name is shown rather than the name of its class.
		if (source instanceof JavaClass) {
			className = ((JavaClass)source).getName();
		}

		// convert from internal format to more user-friendly format.
		if (source instanceof JavaObjectArray) {
			// Internal array names become readable, e.g. "[Ljava.lang.String;" becomes
			// "java.lang.String[]" by dropping the first two characters and the trailing ';'.
			className = className.substring(2, className.length()-1) + "[]";
		}

		return className;
	}

	public boolean isClazz() { return source instanceof JavaClass; }
	public boolean isArray() { return source instanceof JavaObjectArray; }
}
