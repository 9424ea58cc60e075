/*
 * Draws a cone-shaped triangle fan with a configurable position, orientation and size.
 * initDisplayList must run first, with a current GL context, to build 16 display lists; each holds
 * one fan whose rim points have random lengths. Each draw call then picks the next list in turn,
 * so repeated draws cycle through the jittered shapes. Each instance holds a SLOW and a FAST
 * setting for offset, direction and scale, loaded by a constructor from properties;
 * draw(interpolate) blends the two, while the other draw overloads use only SLOW. The static
 * adjuster, scaleRadius and scaleLength apply to every instance.
 */
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Properties;

import org.w3c.dom.Element;

final class JetCornFan
{

	/**
	 * Number of display lists built by initDisplayList and cycled through by draw.
	 */
	private static final int PATTERN = 16;
	/**
	 * Indexes into the two-element setting arrays; draw(interpolate) treats SLOW as interpolate 0
	 * and FAST as interpolate 1.
	 */
	private static final int SLOW = 0;
	private static final int FAST = 1;
	private static final int[] DISPLAY_ID = new int[PATTERN];
	/**
	 * Shared offset added to every instance's jet offset before translating, in all draw
	 * overloads.
	 */
	static final Vector3dbl adjuster = new Vector3dbl();
	/**
	 * Global multipliers on every instance's scale: scaleRadius applies to x and y, scaleLength to
	 * z.
	 */
	static double scaleRadius = 1.0;
	static double scaleLength = 1.0;

	/**
	 * Only the emission arrays are nonzero, so the fan's colour comes from emission alone: white
	 * at the apex (emission) and emissionEnd at the rim.
	 */
	private final static float[] specular =
	{
		0.0f, 0.0f, 0.0f, 1.0f
	};
	private final static float[] diffuse =
	{
		0.0f, 0.0f, 0.0f, 1.0f
	};
	private final static float[] ambient =
	{
		0.0f, 0.0f, 0.0f, 1.0f
	};
	private final static float[] emission =
	{
		1.0f, 1.0f, 1.0f, 1.0f
	};
	/**
	 * Rim colour; initDisplayList replaces this blue default with the jetColor value from
	 * Stage.xml.
	 */
	private final static float[] emissionEnd =
	{
		0.0f, 0.0f, 1.0f, 1.0f
	};
	private final static float shininess = 0.0f;

	static void init(Game game)
	{
	}

	/**
	 * Needs a current GL context. Each list holds one triangle fan with its apex at the origin and
	 * a rim around +z, so the fan points along +z with a length between 0.5 and 1.
	 */
	static void initDisplayList()
	{
		Element root = XMLUtility.getRoot("Stage.xml");
		XMLUtility.getRGBA(root, "jetColor", emissionEnd);
		for (int p = 0; p < DISPLAY_ID.length; p++)
		{
			try
			{
				DISPLAY_ID[p] = Collider.glutil.getGl().glGenLists(1);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			Collider.glutil.glNewList(DISPLAY_ID[p]);
			Collider.glutil.getGl().glLineWidth(1.0f);
			// 256 segments; the loop runs i from 0 to 256 inclusive, so the last vertex, at 2π,
			// repeats the first angle and closes the fan.
			final int d = 1 << 8;
			Collider.glutil.glBeginTriangleFan();
			// The apex gets the white emission and every rim vertex gets emissionEnd, so the
			// colour blends from apex to rim across each triangle.
			Collider.glutil.glMaterial(specular, diffuse, ambient, emission, shininess);
			Collider.glutil.getGl().glVertex3d(0, 0, 0);
			Collider.glutil.glMaterial(specular, diffuse, ambient, emissionEnd, shininess);
			for (int i = 0; i <= 1 << 8; i++)
			{
				final double theta = Math.PI * 2 * i / d;
				// Random length in [0.5, 1.0). For example, l = 0.8 puts the vertex at radius 0.4
				// and z 0.8, so each list gets a different ragged rim.
				final double l = (1 + Math.random()) * 0.5;
				Collider.glutil.getGl().glVertex3d(l * Math.cos(theta) * 0.5, l * Math.sin(theta) * 0.5, l);
			}
			Collider.glutil.getGl().glEnd();
			Collider.glutil.getGl().glEndList();
		}
	}
	/**
	 * Supplies the matrix for draw(interpolate); it is null when the instance is built from a
	 * Model3d.
	 */
	private final BallMovingOriented parent;
	/**
	 * Per-setting values indexed by SLOW and FAST; these defaults stay in place if the properties
	 * file cannot be read.
	 */
	private final Vector3dbl[] offset =
	{
		new Vector3dbl(0, 0, 1), new Vector3dbl(0, 0, 1)
	};
	private final Point3dbl[] scale =
	{
		new Point3dbl(1, 1, 1), new Point3dbl(1, 1, 1)
	};
	private final Vector3dbl[] direction =
	{
		new Vector3dbl(0, 0, 1), new Vector3dbl(0, 0, 1)
	};
	private final Vector3dbl[] axis =
	{
		new Vector3dbl(0, 1, 0), new Vector3dbl(0, 1, 0)
	};
	/**
	 * Rotation in degrees about axis that turns +z toward direction; it is computed once, in the
	 * constructor.
	 */
	private final double[] angle =
	{
		0, 0
	};
	/**
	 * Starts at the jet index and is incremented on each draw to choose which display list to
	 * call, so jets with different indexes start on different lists.
	 */
	private int index;

	JetCornFan(BallMovingOriented parent)
	{
		this(parent, 0);
	}

	/**
	 * Reads a file named after the parent's runtime class name plus ".properties", relative to the
	 * working directory. If the file is missing or fails to load, the constructor returns early
	 * and keeps the defaults: offset and direction +z, scale 1.
	 */
	JetCornFan(BallMovingOriented parent, int index)
	{
		final String name = parent.getClass().getName();
		this.parent = parent;
		this.index += index;
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(name + ".properties"))
		{
			properties.load(reader);
		} catch (FileNotFoundException e)
		{
			return;
		} catch (Exception e)
		{
			return;
		}
		// per-jet keys ("jet<index>...") fall back to the shared "jet..." keys
		final String offsetX = properties.getProperty("jet" + index + "OffsetX", properties.getProperty("jetOffsetX", "0"));
		final String offsetY = properties.getProperty("jet" + index + "OffsetY", properties.getProperty("jetOffsetY", "0"));
		final String offsetZ = properties.getProperty("jet" + index + "OffsetZ", properties.getProperty("jetOffsetZ", "1"));
		// Lookup order for the slow X value, for example with index 2: jet2OffsetSlowX, then
		// jetOffsetSlowX, then the general value from jet2OffsetX, then jetOffsetX, else 0. A
		// value that is not a number makes Double.valueOf throw NumberFormatException.
		offset[SLOW].setX(Double.valueOf(properties.getProperty("jet" + index + "OffsetSlowX", properties.getProperty("jetOffsetSlowX", offsetX))));
		offset[SLOW].setY(Double.valueOf(properties.getProperty("jet" + index + "OffsetSlowY", properties.getProperty("jetOffsetSlowY", offsetY))));
		offset[SLOW].setZ(Double.valueOf(properties.getProperty("jet" + index + "OffsetSlowZ", properties.getProperty("jetOffsetSlowZ", offsetZ))));
		offset[FAST].setX(Double.valueOf(properties.getProperty("jet" + index + "OffsetFastX", properties.getProperty("jetOffsetFastX", offsetX))));
		offset[FAST].setY(Double.valueOf(properties.getProperty("jet" + index + "OffsetFastY", properties.getProperty("jetOffsetFastY", offsetY))));
		offset[FAST].setZ(Double.valueOf(properties.getProperty("jet" + index + "OffsetFastZ", properties.getProperty("jetOffsetFastZ", offsetZ))));
		final String directionX = properties.getProperty("jet" + index + "DirectionX", properties.getProperty("jetDirectionX", "0"));
		final String directionY = properties.getProperty("jet" + index + "DirectionY", properties.getProperty("jetDirectionY", "0"));
		final String directionZ = properties.getProperty("jet" + index + "DirectionZ", properties.getProperty("jetDirectionZ", "1"));
		direction[SLOW].set(
			Double.valueOf(properties.getProperty("jet" + index + "DirectionSlowX", properties.getProperty("jetDirectionSlowX", directionX))).doubleValue(),
			Double.valueOf(properties.getProperty("jet" + index + "DirectionSlowY", properties.getProperty("jetDirectionSlowY", directionY))).doubleValue(),
			Double.valueOf(properties.getProperty("jet" + index + "DirectionSlowZ", properties.getProperty("jetDirectionSlowZ", directionZ))).doubleValue());
		direction[FAST].set(
			Double.valueOf(properties.getProperty("jet" + index + "DirectionFastX", properties.getProperty("jetDirectionFastX", directionX))).doubleValue(),
			Double.valueOf(properties.getProperty("jet" + index + "DirectionFastY", properties.getProperty("jetDirectionFastY", directionY))).doubleValue(),
			Double.valueOf(properties.getProperty("jet" + index + "DirectionFastZ", properties.getProperty("jetDirectionFastZ", directionZ))).doubleValue());
		for (int s = SLOW; s <= FAST; s++)
		{
			// An all-zero direction has no angle to +z, so it is reset to +z before the angle and
			// axis are computed.
			if (direction[s].getX() == 0 && direction[s].getY() == 0 && direction[s].getZ() == 0)
			{
				direction[s].set(0, 0, 1);
			}
			final Vector3dbl reference = new Vector3dbl(0, 0, 1);
			// The fan is modelled along +z. Angle and axis feed glRotated in draw. For example,
			// direction (1,0,0) gives 90 degrees about axis (0,1,0).
			angle[s] = Math.toDegrees(reference.angle(direction[s]));
			axis[s].cross(reference, direction[s]);
		}
		final String scaleR = properties.getProperty("jet" + index + "ScaleRadius", properties.getProperty("jetScaleRadius", "1"));
		final String scaleL = properties.getProperty("jet" + index + "ScaleLength", properties.getProperty("jetScaleLength", "1"));
		// The radius scale goes to both x and y so the cross-section stays circular; the length
		// scale goes to z, the fan's axis.
		scale[SLOW].setX(Double.valueOf(properties.getProperty("jet" + index + "ScaleRadiusSlow", properties.getProperty("jetScaleRadiusSlow", scaleR))));
		scale[SLOW].setY(scale[SLOW].getX());
		scale[SLOW].setZ(Double.valueOf(properties.getProperty("jet" + index + "ScaleLengthSlow", properties.getProperty("jetScaleLengthSlow", scaleL))));
		scale[FAST].setX(Double.valueOf(properties.getProperty("jet" + index + "ScaleRadiusFast", properties.getProperty("jetScaleRadiusFast", scaleR))));
		scale[FAST].setY(scale[FAST].getX());
		scale[FAST].setZ(Double.valueOf(properties.getProperty("jet" + index + "ScaleLengthFast", properties.getProperty("jetScaleLengthFast", scaleL))));
	}

	/**
	 * Does the same parsing as the file-based constructor, but from properties the caller
	 * supplies; parent stays null and the Model3d argument is not read.
	 */
	JetCornFan(Model3d parent, Properties properties, int index)
	{
		this.parent = null;
		this.index += index;
		final String offsetX = properties.getProperty("jet" + index + "OffsetX", properties.getProperty("jetOffsetX", "0"));
		final String offsetY = properties.getProperty("jet" + index + "OffsetY", properties.getProperty("jetOffsetY", "0"));
		final String offsetZ = properties.getProperty("jet" + index + "OffsetZ", properties.getProperty("jetOffsetZ", "1"));
		offset[SLOW].setX(Double.valueOf(properties.getProperty("jet" + index + "OffsetSlowX", properties.getProperty("jetOffsetSlowX", offsetX))));
		offset[SLOW].setY(Double.valueOf(properties.getProperty("jet" + index + "OffsetSlowY", properties.getProperty("jetOffsetSlowY", offsetY))));
		offset[SLOW].setZ(Double.valueOf(properties.getProperty("jet" + index + "OffsetSlowZ", properties.getProperty("jetOffsetSlowZ", offsetZ))));
		offset[FAST].setX(Double.valueOf(properties.getProperty("jet" + index + "OffsetFastX", properties.getProperty("jetOffsetFastX", offsetX))));
		offset[FAST].setY(Double.valueOf(properties.getProperty("jet" + index + "OffsetFastY", properties.getProperty("jetOffsetFastY", offsetY))));
		offset[FAST].setZ(Double.valueOf(properties.getProperty("jet" + index + "OffsetFastZ", properties.getProperty("jetOffsetFastZ", offsetZ))));
		final String directionX = properties.getProperty("jet" + index + "DirectionX", properties.getProperty("jetDirectionX", "0"));
		final String directionY = properties.getProperty("jet" + index + "DirectionY", properties.getProperty("jetDirectionY", "0"));
		final String directionZ = properties.getProperty("jet" + index + "DirectionZ", properties.getProperty("jetDirectionZ", "1"));
		direction[SLOW].set(
			Double.valueOf(properties.getProperty("jet" + index + "DirectionSlowX", properties.getProperty("jetDirectionSlowX", directionX))).doubleValue(),
			Double.valueOf(properties.getProperty("jet" + index + "DirectionSlowY", properties.getProperty("jetDirectionSlowY", directionY))).doubleValue(),
			Double.valueOf(properties.getProperty("jet" + index + "DirectionSlowZ", properties.getProperty("jetDirectionSlowZ", directionZ))).doubleValue());
		direction[FAST].set(
			Double.valueOf(properties.getProperty("jet" + index + "DirectionFastX", properties.getProperty("jetDirectionFastX", directionX))).doubleValue(),
			Double.valueOf(properties.getProperty("jet" + index + "DirectionFastY", properties.getProperty("jetDirectionFastY", directionY))).doubleValue(),
			Double.valueOf(properties.getProperty("jet" + index + "DirectionFastZ", properties.getProperty("jetDirectionFastZ", directionZ))).doubleValue());
		for (int s = SLOW; s <= FAST; s++)
		{
			if (direction[s].getX() == 0 && direction[s].getY() == 0 && direction[s].getZ() == 0)
			{
				direction[s].set(0, 0, 1);
			}
			final Vector3dbl reference = new Vector3dbl(0, 0, 1);
			// Radians to degrees, the same conversion as Math.toDegrees in the other constructor.
			angle[s] = reference.angle(direction[s]) / Math.PI * 180;
			axis[s].cross(reference, direction[s]);
		}
		final String scaleR = properties.getProperty("jet" + index + "ScaleRadius", properties.getProperty("jetScaleRadius", "1"));
		final String scaleL = properties.getProperty("jet" + index + "ScaleLength", properties.getProperty("jetScaleLength", "1"));
		scale[SLOW].setX(Double.valueOf(properties.getProperty("jet" + index + "ScaleRadiusSlow", properties.getProperty("jetScaleRadiusSlow", scaleR))));
		scale[SLOW].setY(scale[SLOW].getX());
		scale[SLOW].setZ(Double.valueOf(properties.getProperty("jet" + index + "ScaleLengthSlow", properties.getProperty("jetScaleLengthSlow", scaleL))));
		scale[FAST].setX(Double.valueOf(properties.getProperty("jet" + index + "ScaleRadiusFast", properties.getProperty("jetScaleRadiusFast", scaleR))));
		scale[FAST].setY(scale[FAST].getX());
		scale[FAST].setZ(Double.valueOf(properties.getProperty("jet" + index + "ScaleLengthFast", properties.getProperty("jetScaleLengthFast", scaleL))));
	}
	/**
	 * Scratch objects reused by every draw overload, so their contents hold only for the current
	 * call.
	 */
	private final Vector3dbl offsetTmp = new Vector3dbl(0, 0, 1);
	private final Vector3dbl offsetInterpolate = new Vector3dbl(0, 0, 1);
	private final Point3dbl scaleInterpolate = new Point3dbl(1, 1, 1);
	private final Vector3dbl axisInterpolate = new Vector3dbl(0, 1, 0);
	private final Vector3dbl directionTmp = new Vector3dbl(0, 0, 1);

	final void draw(double interpolate)
	{
		draw(interpolate, parent);
	}

	final void draw(double interpolate, BallMovingOriented parent)
	{
		draw(interpolate, parent.getMatrix4jet());
	}

	/**
	 * Blends SLOW and FAST by interpolate, where 0 gives SLOW and 1 gives FAST.
	 */
	final void draw(double interpolate, Matrix4dbl parentMatrix)
	{
		// Program 0 selects the fixed-function pipeline, so the display list's emission materials
		// take effect.
		Collider.glutil.glUseProgram(0);
		offsetInterpolate.interpolate(offset[SLOW], offset[FAST], interpolate);
		offsetInterpolate.add(adjuster);
		offsetTmp.set(offsetInterpolate);
		if (parentMatrix != null)
		{
			parentMatrix.transform(offsetTmp);
		}
		directionTmp.interpolate(direction[SLOW], direction[FAST], interpolate);
		if (parentMatrix != null)
		{
			parentMatrix.transform(directionTmp);
		}
		scaleInterpolate.interpolate(scale[SLOW], scale[FAST], interpolate);
		scaleInterpolate.x *= scaleRadius;
		scaleInterpolate.y *= scaleRadius;
		scaleInterpolate.z *= scaleLength;
		// Push and pop keep the caller's modelview matrix. The three calls act on the fan in
		// reverse order: scale it, rotate it from +z toward direction, then translate it to the
		// offset.
		Collider.glutil.getGl().glPushMatrix();
		Collider.glutil.getGl().glTranslated(offsetInterpolate.getX(), offsetInterpolate
			.getY(), offsetInterpolate.getZ());
		axisInterpolate.interpolate(axis[SLOW], axis[FAST], interpolate);
		// The angle is blended linearly; for example, angles 0 and 40 at interpolate 0.25 give 10
		// degrees, while the axis is blended separately.
		Collider.glutil.getGl().glRotated((1 - interpolate) * angle[SLOW] + interpolate * angle[FAST], axisInterpolate
			.getX(), axisInterpolate.getY(), axisInterpolate.getZ());
		Collider.glutil.getGl().glScaled(scaleInterpolate.getX(), scaleInterpolate.getY(), scaleInterpolate.getZ());
		// The post-increment moves to the next list on each call; for example, index 17 draws list
		// 1 and leaves index at 18.
		Collider.glutil.getGl().glCallList(DISPLAY_ID[index++ % DISPLAY_ID.length]);
		Collider.glutil.getGl().glPopMatrix();
	}

	/**
	 * A null parent falls back to draw(), which applies no parent matrix.
	 */
	final void draw(BallMovingOriented parent)
	{
		if (parent == null)
		{
			draw();
		} else
		{
			draw(parent.getMatrix4jet());
		}
	}

	/**
	 * Works like draw(interpolate, matrix) but uses the SLOW setting only, with no blending.
	 */
	private final void draw(Matrix4dbl parentMatrix)
	{
		Collider.glutil.glUseProgram(0);
		offsetInterpolate.add(offset[SLOW], adjuster);
		offsetTmp.set(offsetInterpolate);
		if (parentMatrix != null)
		{
			parentMatrix.transform(offsetTmp);
		}
		directionTmp.set(direction[SLOW]);
		if (parentMatrix != null)
		{
			parentMatrix.transform(directionTmp);
		}
		scaleInterpolate.set(scale[SLOW]);
		scaleInterpolate.x *= scaleRadius;
		scaleInterpolate.y *= scaleRadius;
		scaleInterpolate.z *= scaleLength;
		Collider.glutil.getGl().glPushMatrix();
		Collider.glutil.getGl().glTranslated(offsetInterpolate.getX(), offsetInterpolate.getY(), offsetInterpolate
			.getZ());
		Collider.glutil.getGl().glRotated(angle[SLOW], axis[SLOW].getX(), axis[SLOW].getY(), axis[SLOW].getZ());
		Collider.glutil.getGl().glScaled(scaleInterpolate.getX(), scaleInterpolate.getY(), scaleInterpolate.getZ());
		Collider.glutil.getGl().glCallList(DISPLAY_ID[index++ % DISPLAY_ID.length]);
		Collider.glutil.getGl().glPopMatrix();
	}

	/**
	 * Same steps as the matrix overload, without any parent transform.
	 */
	final void draw()
	{
		Collider.glutil.glUseProgram(0);
		offsetInterpolate.add(offset[SLOW], adjuster);
		offsetTmp.set(offsetInterpolate);
		directionTmp.set(direction[SLOW]);
		scaleInterpolate.set(scale[SLOW]);
		scaleInterpolate.x *= scaleRadius;
		scaleInterpolate.y *= scaleRadius;
		scaleInterpolate.z *= scaleLength;
		Collider.glutil.getGl().glPushMatrix();
		Collider.glutil.getGl().glTranslated(offsetInterpolate.getX(), offsetInterpolate.getY(), offsetInterpolate
			.getZ());
		Collider.glutil.getGl().glRotated(angle[SLOW], axis[SLOW].getX(), axis[SLOW].getY(), axis[SLOW].getZ());
		Collider.glutil.getGl().glScaled(scaleInterpolate.getX(), scaleInterpolate.getY(), scaleInterpolate.getZ());
		Collider.glutil.getGl().glCallList(DISPLAY_ID[index++ % DISPLAY_ID.length]);
		Collider.glutil.getGl().glPopMatrix();
	}
}
