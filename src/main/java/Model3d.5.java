import java.util.ArrayList;

abstract class Model3d {

	boolean					ready		= false;

	private final boolean[]	adjust;

	int						scaleSign	= 1;

	boolean					scaling		= true;

	double					scale;

	final ArrayList<Bone>	bones;

	String					filename;

	final ArrayList<Morph>	morphs;

	private double[][][]			vertexCoordinatesArray2D;

	private final Matrix4dbl		matrix4d						= new Matrix4dbl(
			matrix);

	/**
	 * These are sentinels, so the first vertex scanned always replaces them.
	 */
	final double[]					max												= {
			-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };

	final double[]					min												= {
			Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };

	ArrayList<double[]>				vertexCoordinatesArrayListWhole	= new ArrayList<double[]>(
			0);

	ArrayList<double[]>				normalsArrayListWhole			= new ArrayList<double[]>(
			0);

	ArrayList<float[]>				textureCoordinatesArrayListWhole	= new ArrayList<float[]>(
			0);

	final ArrayList<SubSet>			subsets							= new ArrayList<SubSet>(
			0);

	/**
	 * texture coordinates
	 * 
	 * @param s
	 *            horizontal texture coordinate
	 * @param t
	 *            vertical texture coordinate
	 */
	final void addTextureCoordinates(float s, float t) {
		textureCoordinatesArrayListWhole.add(new float[2]);
		int i = textureCoordinatesArrayListWhole.size() - 1;
		textureCoordinatesArrayListWhole.get(i)[0] = s;
		textureCoordinatesArrayListWhole.get(i)[1] = t;
	}

	final int getTextureCoordinatesArrayListWholeSize() {
		return textureCoordinatesArrayListWhole.size();
	}

	/**
	 * Only the vertical coordinate is wrapped into [0,1). For example, -0.25 becomes 0.75 and 1.0
	 * becomes 0. The horizontal coordinate is left unchanged.
	 */
	final void textureCoordinatesNormalize() {

		for (float[] textureCoordinate : textureCoordinatesArrayListWhole) {

			while (textureCoordinate[1] < 0)
				textureCoordinate[1] += 1;

			while (textureCoordinate[1] >= 1)
				textureCoordinate[1] -= 1;

		}

	}

	final void addNormal(String x, String y, String z) {
		addNormal(Double.valueOf(x).doubleValue(), Double.valueOf(y)
				.doubleValue(), Double.valueOf(z).doubleValue());
	}

	final void addNormal(double x, double y, double z) {
		double[] normal = new double[3];
		// Mirroring uses scaleSign on x and z, and z is also negated. For example, scaleSign -1
		// turns (1,2,3) into (-1,2,3), the same result as an inverted vertex.
		normal[0] = x * scaleSign;
		normal[1] = y;
		normal[2] = -z * scaleSign;
		normalsArrayListWhole.add(normal);
	}

	final int getNumNormal() {
		return normalsArrayListWhole.size();
	}

	final void addVertexCoordinatesInvert(String x, String y, String z) {
		addVertexCoordinatesWholeInvert(Double.valueOf(x), Double
				.valueOf(y), Double.valueOf(z));
	}

	final void addVertexCoordinatesWholeInvert(double x, double y, double z) {
		addVertexCoordinatesWhole(x, y, -z);
	}

	final void addVertexCoordinatesWhole(double x, double y, double z) {
		double[] vertex = new double[3];
		vertex[0] = x * scaleSign;
		vertex[1] = y;
		vertex[2] = z * scaleSign;
		vertexCoordinatesArrayListWhole.add(vertex);
	}

	final boolean isReady() {
		return ready;
	}

	final String getFileName() {
		return filename;
	}

	final int getNumVertex() {
		return vertexCoordinatesArrayListWhole.size();
	}

	/**
	 * Index 0 is the default subset: the search starts at 1, so a name held only by entry 0 is
	 * never matched, and any unmatched name falls back to entry 0. At least one subset must exist.
	 */
	final SubSet getSubSet(String subsetName) {
		String METHOD_NAME = getClass().getName() + "#getSubSet("
				+ subsetName + ")";
		for (int i = 1; i < subsets.size(); i++) {
			if (subsets.get(i).subsetName.equals(subsetName)) {
				return subsets.get(i);
			}
		}
		System.err.println(METHOD_NAME + " no such subset");
		return subsets.get(0);
	}

	/**
	 * Returns 0 both for an unknown name and for the default subset, so callers cannot tell the
	 * two apart.
	 */
	final int getSubSetIndex(String subsetName) {
		for (int i = 1; i < subsets.size(); i++) {
			if (subsets.get(i).subsetName.equals(subsetName)) {
				return i;
			}
		}
		return 0;
	}

	private final void addMorphMaterialDataToSubSetAll(
			MorphMaterial.MorphData morphMaterialData) {
		for (SubSet subset : subsets) {
			subset.addMorphMaterialData(morphMaterialData);
		}
	}

	final boolean addMorphMaterialDataToSubSet(
			MorphMaterial.MorphData morphMaterialData) {
		String METHOD_NAME = getClass().getName()
				+ "#addMorphMaterialDataToSubSet("
				+ morphMaterialData.getSubsetIndex() + ")";
		int index = morphMaterialData.getSubsetIndex();
		System.out.println(METHOD_NAME + " index " + index);
		// An index of -1 applies the data to every subset, including the default one at index 0.
		if (index == -1) {
			addMorphMaterialDataToSubSetAll(morphMaterialData);
			return true;
		}
		if (index >= 0 && index < subsets.size()) {
			subsets.get(index).addMorphMaterialData(morphMaterialData);
			return true;
		}
		System.err.println(METHOD_NAME + " index not found");
		return false;
	}

	final double scaling(double absoluteScale) {

		String METHOD_NAME = getClass().getName() + "#scaling("
				+ absoluteScale + ")";

		System.out.println(METHOD_NAME + " invoked");

		return scaling(absoluteScale, adjust[0], adjust[1], adjust[2]);

	}

	final double scaling(double absoluteScale, boolean adjustX,
			boolean adjustY, boolean adjustZ) {

		String METHOD_NAME = getClass().getName() + "#scaling("
				+ absoluteScale + "," + adjustX + "," + adjustY + "," + adjustZ
				+ ")";

		System.out.println(METHOD_NAME + " start");

		// The flags are stored before the empty check, so they persist even when the call returns
		// 0. The one-argument overload reuses them.
		adjust[0] = adjustX;
		System.out.println(METHOD_NAME + " adjust[X]:" + adjust[0]);
		adjust[1] = adjustY;
		System.out.println(METHOD_NAME + " adjust[Y]:" + adjust[1]);
		adjust[2] = adjustZ;
		System.out.println(METHOD_NAME + " adjust[Z]:" + adjust[2]);

		int numVertex = vertexCoordinatesArrayListWhole.size();
		if (numVertex == 0) {
			System.err.println(METHOD_NAME
					+ " vertexCoordinatesArrayListWhole.size():"
					+ vertexCoordinatesArrayListWhole.size());
			return 0;
		}

		for (int xyz = 0; xyz < 3; xyz++) {

			min[xyz] = Double.MAX_VALUE;
			max[xyz] = -Double.MAX_VALUE;

			for (double[] vertex : vertexCoordinatesArrayListWhole) {

				if (max[xyz] < vertex[xyz])
					max[xyz] = vertex[xyz];

				if (min[xyz] > vertex[xyz])
					min[xyz] = vertex[xyz];

			}

			System.out.println(METHOD_NAME + " max[" + xyz + "]:"
					+ max[xyz] + " min[" + xyz + "]:" + min[xyz]);

			System.out.println(METHOD_NAME + " adjust[" + xyz + "]:"
					+ adjust[xyz]);

			if (adjust[xyz]) {

				// The midpoint of the axis range becomes the new origin. For example, min -2 and
				// max 6 give a stride of 2, and the range becomes -4..4.
				double stride = ((max[xyz] + min[xyz]) * 0.5);

				System.out.println(METHOD_NAME + " stride[" + xyz
						+ "] : " + stride);

				for (double[] vertex : vertexCoordinatesArrayListWhole) {

					vertex[xyz] -= stride;

				}

				// Bones are shifted by the same stride so they stay aligned with the mesh. Bones
				// without a child also record the stride.
				switch (xyz) {

				case 0:
					for (Bone bone : bones) {
						bone.getPosition().x -= stride;
						if (bone.getChild() == null) {
							bone.setOffsetStrideX(stride);
						}
					}
					break;

				case 1:
					for (Bone bone : bones) {
						bone.getPosition().y -= stride;
						if (bone.getChild() == null) {
							bone.setOffsetStrideY(stride);
						}
					}
					break;

				case 2:
					for (Bone bone : bones) {
						bone.getPosition().z -= stride;
						if (bone.getChild() == null) {
							bone.setOffsetStrideZ(stride);
						}
					}
					break;

				}

			}

		}

		// The extents are recomputed after centering. The result is the largest absolute
		// coordinate on any axis.
		double maxXYZ = calcMinMax();

		System.out.println(METHOD_NAME + " calcMinMax() : " + maxXYZ);

		// This guard prevents a division by zero when every vertex sits at the origin. Centering
		// has already been applied at that point.
		if (maxXYZ == 0) {

			System.err.println(METHOD_NAME + " maxXYZ : " + maxXYZ);

			return 0;

		}

		// For example, maxXYZ 4 and absoluteScale 2 give a size of 0.5, so the farthest coordinate
		// ends at magnitude 2.
		double size = Math.abs(absoluteScale) / maxXYZ;

		System.out.println(METHOD_NAME + " size    : " + size);

		for (double[] vertex : vertexCoordinatesArrayListWhole) {

			for (int xyz = 0; xyz < 3; xyz++) {
				vertex[xyz] *= size;
			}

		}

		// A non-negative uniform factor keeps the ordering of coordinates, so the stored min and
		// max can be scaled directly instead of rescanned.
		for (int xyz = 0; xyz < 3; xyz++) {
			max[xyz] *= size;
			min[xyz] *= size;
		}

		System.out.println(METHOD_NAME + " min[X]  : " + min[0]);
		System.out.println(METHOD_NAME + " max[X]  : " + max[0]);
		System.out.println(METHOD_NAME + " min[Y]  : " + min[1]);
		System.out.println(METHOD_NAME + " max[Y]  : " + max[1]);
		System.out.println(METHOD_NAME + " min[Z]  : " + min[2]);
		System.out.println(METHOD_NAME + " max[Z]  : " + max[2]);

		for (Bone bone : bones) {
			bone.scaleTranslate(size);
		}

		// Morphs are scaled by size times the scale field. Only MorphVertex and MorphBone are
		// handled; other morph kinds are left as they are.
		for (Morph morph : morphs) {
			if (morph instanceof MorphVertex) {
				MorphVertex morphVertex = (MorphVertex) morph;
				morphVertex.scale(size * scale);
			} else if (morph instanceof MorphBone) {
				MorphBone morphBone = (MorphBone) morph;
				morphBone.scaleMove(size * scale);
			}
		}

		System.out.println(METHOD_NAME + " end");

		// This is the extent measured before scaling, not after.
		return maxXYZ;

	}

	final double scaling(double x, double y, double z) {
		String METHOD_NAME = getClass().getName() + "#scaling(" + x
				+ "," + y + "," + z + ")";
		System.out.println(METHOD_NAME + " start");
		int numVertex = vertexCoordinatesArrayListWhole.size();
		if (numVertex == 0) {
			System.err.println(METHOD_NAME
					+ " vertexCoordinatesArrayListWhole.size():"
					+ vertexCoordinatesArrayListWhole.size());
			return 0;
		}
		calcMinMax();
		// Every axis needs a positive maximum, because it is used as a divisor. Otherwise nothing
		// is changed.
		if ((max[0] <= 0) || (max[1] <= 0) || (max[2] <= 0)) {
			System.err.println(METHOD_NAME + " max[X]:" + max[0]);
			System.err.println(METHOD_NAME + " max[Y]:" + max[1]);
			System.err.println(METHOD_NAME + " max[Z]:" + max[2]);
			return 0;
		}
		double[] size = new double[3];
		// Each axis is scaled so that its maximum reaches the requested magnitude. For example,
		// max[0] 4 and x 2 give 0.5.
		size[0] = Math.abs(x) / max[0];
		size[1] = Math.abs(y) / max[1];
		size[2] = Math.abs(z) / max[2];
		for (double[] vertex : vertexCoordinatesArrayListWhole) {
			for (int xyz = 0; xyz < 3; xyz++) {
				vertex[xyz] *= size[xyz];
			}
		}
		for (Bone bone : bones) {
			bone.getPosition().x *= size[0];
			bone.getPosition().y *= size[1];
			bone.getPosition().z *= size[2];
		}
		// min and max are not refreshed here, so the logged and returned values describe the
		// extent before scaling.
		System.out.println(METHOD_NAME + " min[X]  : " + min[0]);
		System.out.println(METHOD_NAME + " max[X]  : " + max[0]);
		System.out.println(METHOD_NAME + " min[Y]  : " + min[1]);
		System.out.println(METHOD_NAME + " max[Y]  : " + max[1]);
		System.out.println(METHOD_NAME + " min[Z]  : " + min[2]);
		System.out.println(METHOD_NAME + " max[Z]  : " + max[2]);
		System.out.println(METHOD_NAME + " end");
		return (max[0] > max[1] ? (max[0] > max[2] ? max[0] : max[2])
				: (max[1] > max[2] ? max[1] : max[2]));
	}

	/**
	 * The result reflects the last scan or scaling. Before any scan it is -MAX_VALUE.
	 */
	final double getMinOfMax() {
		return (max[0] < max[1] ? (max[0] < max[2] ? max[0] : max[2])
				: (max[1] < max[2] ? max[1] : max[2]));
	}

	final double getMax() {
		return (max[0] > max[1] ? (max[0] > max[2] ? max[0] : max[2])
				: (max[1] > max[2] ? max[1] : max[2]));
	}

	/**
	 * calculate min and max
	 */
	private final double calcMinMax() {
		String METHOD_NAME = getClass().getName() + "#calcMinMax()";
		System.out.println(METHOD_NAME + " start");
		// If there are no vertices, min stays at MAX_VALUE, max stays at -MAX_VALUE, and the
		// method returns 0. For example, a single vertex (1,-5,2) gives 5.
		double maxXYZ = 0;
		min[0] = min[1] = min[2] = Double.MAX_VALUE;
		max[0] = max[1] = max[2] = -Double.MAX_VALUE;
		for (double[] vertex : vertexCoordinatesArrayListWhole) {
			for (int xyz = 0; xyz < 3; xyz++) {
				if (maxXYZ < Math.abs(vertex[xyz]))
					maxXYZ = Math.abs(vertex[xyz]);
				if (max[xyz] < vertex[xyz])
					max[xyz] = vertex[xyz];
				if (min[xyz] > vertex[xyz])
					min[xyz] = vertex[xyz];
			}
		}
		System.out.println(METHOD_NAME + " maxXYZ  : " + maxXYZ);
		System.out.println(METHOD_NAME + " min[X]  : " + min[0]);
		System.out.println(METHOD_NAME + " max[X]  : " + max[0]);
		System.out.println(METHOD_NAME + " min[Y]  : " + min[1]);
		System.out.println(METHOD_NAME + " max[Y]  : " + max[1]);
		System.out.println(METHOD_NAME + " min[Z]  : " + min[2]);
		System.out.println(METHOD_NAME + " max[Z]  : " + max[2]);
		System.out.println(METHOD_NAME + " end");
		return maxXYZ;
	}

	/**
	 * This writes to the same min and max arrays as the whole-model scan, so it replaces those
	 * values.
	 */
	private final double calcMinMax(int frameIndex) {
		String METHOD_NAME = getClass().getName() + "#calcMinMax("
				+ frameIndex + ")";
		System.out.println(METHOD_NAME + " start");
		System.out.println(METHOD_NAME + " min[X]  : " + min[0]);
		System.out.println(METHOD_NAME + " max[X]  : " + max[0]);
		System.out.println(METHOD_NAME + " min[Y]  : " + min[1]);
		System.out.println(METHOD_NAME + " max[Y]  : " + max[1]);
		System.out.println(METHOD_NAME + " min[Z]  : " + min[2]);
		System.out.println(METHOD_NAME + " max[Z]  : " + max[2]);
		double maxXYZ = 0;
		min[0] = min[1] = min[2] = Double.MAX_VALUE;
		max[0] = max[1] = max[2] = -Double.MAX_VALUE;
		for (double[] vertex : vertexCoordinatesArray2D[frameIndex]) {
			for (int xyz = 0; xyz < 3; xyz++) {
				if (maxXYZ < Math.abs(vertex[xyz]))
					maxXYZ = Math.abs(vertex[xyz]);
				if (max[xyz] < vertex[xyz])
					max[xyz] = vertex[xyz];
				if (min[xyz] > vertex[xyz])
					min[xyz] = vertex[xyz];
			}
		}
		System.out.println(METHOD_NAME + " maxXYZ  : " + maxXYZ);
		System.out.println(METHOD_NAME + " min[X]  : " + min[0]);
		System.out.println(METHOD_NAME + " max[X]  : " + max[0]);
		System.out.println(METHOD_NAME + " min[Y]  : " + min[1]);
		System.out.println(METHOD_NAME + " max[Y]  : " + max[1]);
		System.out.println(METHOD_NAME + " min[Z]  : " + min[2]);
		System.out.println(METHOD_NAME + " max[Z]  : " + max[2]);
		System.out.println(METHOD_NAME + " end");
		return maxXYZ;
	}

	private final void applyMatrixToVertices() {
		String METHOD_NAME = getClass().getName()
				+ "#applyMatrixToVertices()";
		System.out.println(METHOD_NAME + " start");
		Point4dbl point4d = new Point4dbl();
		for (double[] vertex : vertexCoordinatesArrayListWhole) {
			// With w set to 1, the translation part of the matrix is applied as well.
			point4d.set(vertex[0], vertex[1], vertex[2], 1);
			matrix4d.transform(point4d);
			vertex[0] = point4d.getX();
			vertex[1] = point4d.getY();
			vertex[2] = point4d.getZ();
		}
		for (Bone bone : bones) {
			matrix4d.transform(bone.getPosition());
		}
		calcMinMax();
		System.out.println(METHOD_NAME + " end");
	}

}
