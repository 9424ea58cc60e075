/*
 * A thin subclass of javax.vecmath Color4f that exposes each parent constructor package-private.
 * Colors can be built from arrays, tuples, AWT colors or four floats.
 */
import java.awt.Color;

import javax.vecmath.Color4f;
import javax.vecmath.Tuple4d;
import javax.vecmath.Tuple4f;

final class Color4flt extends javax.vecmath.Color4f {
	private static final long serialVersionUID = 1L;
	Color4flt() {}
	Color4flt(float[] t) {
		super(t);
	}
	Color4flt(Color4f t1) {
		super(t1);
	}
	Color4flt(Tuple4f t1) {
		super(t1);
	}
	Color4flt(Tuple4d t1) {
		super(t1);
	}
	Color4flt(Color t1) {
		super(t1);
	}
	Color4flt(float x, float y, float z, float w) {
		super(x, y, z, w);
	}
}
