/*
 * Wraps a JOGL GL2 context in one object that sets up fixed-function render state, loads a GLSL
 * program and hands out small state-changing helpers to the rest of the program. The constructor
 * does all setup in a fixed order: it captures the GL2 from the drawable, logs driver limits,
 * enables depth, culling, lighting, blending and point sprites, applies fog from the "fog" group
 * of Stage.xml, builds three text renderers and makes the "shader" program current. Every later
 * helper sends its calls through the same GL2, so it must run on the thread and context that own
 * that drawable. printGlError is called after each setup step so a GL error is logged with the
 * step that raised it.
 */
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.gl2.GLUT;
import com.jogamp.opengl.util.texture.Texture;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.sql.Timestamp;

import javax.activation.URLDataSource;

import org.lwjgl.util.glu.GLU;
import org.w3c.dom.Element;

/**
 * Holds the GL2 handle, the linked shader program id and three prebuilt text renderers; most
 * methods are one-line wrappers that fix the enum arguments of a single GL call.
 */
final class GLUtility {

	/**
	 * Indices into the four-float RGBA arrays used for fog, material and light colours, e.g.
	 * fogColor[B] is the blue channel.
	 */
	static final int R = 0, G = 1, B = 2, A = 3;

	/**
	 * UV is the component count per texture coordinate and XYZ per vertex position, used as the
	 * size argument of the pointer calls below.
	 */
	private static final int UV = 2;
	private static final int XYZ = 3;
	private static final int TRIANGLE = 3;

	/**
	 * Maps a plain unit index 0..31 to its GL_TEXTUREn enum; glActiveTexture and glMultiTexCoord
	 * index this table, so any index outside 0..31 throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] GL_TEXTURES = new int[] {
		GL.GL_TEXTURE0,  GL.GL_TEXTURE1,  GL.GL_TEXTURE2,  GL.GL_TEXTURE3,  GL.GL_TEXTURE4,  GL.GL_TEXTURE5,  GL.GL_TEXTURE6,  GL.GL_TEXTURE7,  GL.GL_TEXTURE8,  GL.GL_TEXTURE9,
		GL.GL_TEXTURE10, GL.GL_TEXTURE11, GL.GL_TEXTURE12, GL.GL_TEXTURE13, GL.GL_TEXTURE14, GL.GL_TEXTURE15,
		GL.GL_TEXTURE16, GL.GL_TEXTURE17, GL.GL_TEXTURE18, GL.GL_TEXTURE19, GL.GL_TEXTURE20, GL.GL_TEXTURE21, GL.GL_TEXTURE22, GL.GL_TEXTURE23, GL.GL_TEXTURE24, GL.GL_TEXTURE25,
		GL.GL_TEXTURE26, GL.GL_TEXTURE27, GL.GL_TEXTURE28, GL.GL_TEXTURE29, GL.GL_TEXTURE30, GL.GL_TEXTURE31
	};

	/**
	 * Texture unit roles: unit 1 carries sphere-map coordinate generation (see glTexGenST), and
	 * unit 0 is the unit that helpers switch back to afterwards.
	 */
	static final int GL_TEXTURE_INDEX_DEFAULT    = 0;
	static final int GL_TEXTURE_INDEX_SPHERE_MAP = 1;
	static final int GL_TEXTURE_INDEX_SCENE      = 2;
	static final int GL_TEXTURE_INDEX_BLUR_Y     = 3;
	static final int GL_TEXTURE_INDEX_BLUR_X     = 4;

	/**
	 * Re-exported blend factors so callers of texturePointSpriteEnable and glEnableBlending can
	 * pass them without importing GL.
	 */
	static final int GL_SRC_ALPHA           = GL.GL_SRC_ALPHA;
	static final int GL_ONE_MINUS_SRC_ALPHA = GL.GL_ONE_MINUS_SRC_ALPHA;
	static final int GL_ONE                 = GL.GL_ONE;

	/**
	 * One GLUT helper per instance, handed out by getGlut.
	 */
	private final GLUT glut = new GLUT();
	/**
	 * Captured once in the constructor; every wrapper goes through it, so it is only valid while
	 * the drawable's context is current.
	 */
	private final GL2 gl2;

	/**
	 * Program id from getShaderProgram("shader"); 0 when loading, compiling or linking failed,
	 * which glUseProgram treats as "no program", i.e. fixed-function rendering.
	 */
	private final int shaderProgram;

	/**
	 * Bold monospaced renderers at two, three and four times the constructor's fontSize; for
	 * fontSize 8 that is 16, 24 and 32 points.
	 */
	private final TextRenderer renderer2;
	private final TextRenderer renderer3;
	private final TextRenderer renderer4;

	/**
	 * Shade-model values for glShadeModel, also available through getSmooth and getFlat.
	 */
	static final int SMOOTH = GLLightingFunc.GL_SMOOTH;
	static final int FLAT   = GLLightingFunc.GL_FLAT;

	GLUtility(final GLAutoDrawable drawable, final int fontSize) {
		// Label prefixed to every log line and error check of the constructor, e.g.
		// "GLUtility#(GLAutoDrawable,12)".
		final String method = getClass().getName() + "#(" + "GLAutoDrawable," + fontSize + ")";
		System.out.println(method + " start");

		gl2 = drawable.getGL().getGL2();
		// Reads and clears any error already pending on the context, so later checks only report
		// errors raised by this setup.
		printGlError(method);

		System.out.println(method + " " + "GL_VENDOR"                  + "                   : " + getGl().glGetString(GL.GL_VENDOR));
		System.out.println(method + " " + "GL_RENDERER"                + "                 : " + getGl().glGetString(GL.GL_RENDERER));
		System.out.println(method + " " + "GL_VERSION"                 + "                  : " + getGl().glGetString(GL.GL_VERSION));
		System.out.println(method + " " + "GL_SHADING_LANGUAGE_VERSION" + " : " + getGl().glGetString(GL2.GL_SHADING_LANGUAGE_VERSION));
		System.out.println(method + " " + "GL_EXTENSIONS"              + "               : " + getGl().glGetString(GL.GL_EXTENSIONS));

		System.out.println(method + " VBO extension: " + getGl().isExtensionAvailable("GL_ARB_vertex_buffer_object"));
		System.out.println(method + " glGenBuffersARB:    " + getGl().isFunctionAvailable("glGenBuffersARB"));
		System.out.println(method + " glBindBufferARB:    " + getGl().isFunctionAvailable("glBindBufferARB"));
		System.out.println(method + " glBufferDataARB:    " + getGl().isFunctionAvailable("glBufferDataARB"));
		System.out.println(method + " glDeleteBuffersARB: " + getGl().isFunctionAvailable("glDeleteBuffersARB"));
		printGlError(method);

		final String source = "Stage.xml";
		// The parsed stage description is only used by configFog further down; configFog also
		// accepts a null root.
		final Element root = XMLUtility.getRoot(source);

		getGl().glEnable(GL.GL_DEPTH_TEST);

		// With culling on, only faces whose winding matches glFrontFace survive;
		// glFrontFaceClockWise/CounterClockWise and glDisableCullFace change this later.
		getGl().glEnable(GL.GL_CULL_FACE);

		getGl().glEnable(GL2.GL_LIGHTING);

		getGl().glEnable(GL2.GL_LIGHT0);

		// Renormalises normals after the modelview transform, so scaled models are still lit
		// correctly.
		getGl().glEnable(GL2.GL_NORMALIZE);
		printGlError(method);

		// Turns on alpha blending plus an alpha test that drops fully transparent fragments, so
		// they write neither colour nor depth.
		glEnableBlending();
		printGlError(method);

		// Every quality hint asks for the fastest variant; the driver may still ignore them.
		getGl().glHint(GL2.GL_FOG_HINT,                     GL.GL_FASTEST);
		getGl().glHint(GL2.GL_LINE_SMOOTH_HINT,             GL.GL_FASTEST);
		getGl().glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT,  GL.GL_FASTEST);
		getGl().glHint(GL2.GL_POINT_SMOOTH_HINT,            GL.GL_FASTEST);
		getGl().glHint(GL2.GL_POLYGON_SMOOTH_HINT,          GL.GL_FASTEST);
		getGl().glHint(GL2.GL_TEXTURE_COMPRESSION_HINT,     GL.GL_FASTEST);

		printGlError(method);

		final int[] tmp = new int[1];
		// Logs how many fixed-function texture units the driver offers, which can be fewer than
		// the 32 entries of GL_TEXTURES.
		getGl().glGetIntegerv(GL2.GL_MAX_TEXTURE_UNITS, tmp, 0);
		System.out.println(method + " " + "GL_MAX_TEXTURE_UNITS" + " : " + tmp[0]);
		printGlError(method);

		// Sets sphere-map generation mode on unit 1 only; generation stays off until
		// glEnableTextureGenST is called.
		glTexGenST();
		printGlError(method);

		// Adds the specular term after texturing, so highlights are not darkened by a dark
		// texture.
		getGl().glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
		printGlError(method);

		// Makes each point sprite receive texture coordinates running from 0 to 1 across its
		// square, so a bound texture covers the whole point.
		getGl().glTexEnvi(GL2.GL_POINT_SPRITE, GL2.GL_COORD_REPLACE, GL.GL_TRUE);

		glEnablePointSprite();
		glEnablePointSmooth();
		// Lets a vertex shader set gl_PointSize per vertex instead of using the fixed point size.
		getGl().glEnable(GL2.GL_VERTEX_PROGRAM_POINT_SIZE);

		float[] pointSizeRange = new float[2];
		// Logs the implementation's smallest and largest point size, before and after smoothing.
		getGl().glGetFloatv(GL2.GL_ALIASED_POINT_SIZE_RANGE, pointSizeRange, 0);
		System.out.println(method + " " + "GL_ALIASED_POINT_SIZE_RANGE" + " min : " + pointSizeRange[0]);
		System.out.println(method + " " + "GL_ALIASED_POINT_SIZE_RANGE" + " max : " + pointSizeRange[1]);

		getGl().glGetFloatv(GL2.GL_SMOOTH_POINT_SIZE_RANGE, pointSizeRange, 0);
		System.out.println(method + " " + "GL_SMOOTH_POINT_SIZE_RANGE" + " min : " + pointSizeRange[0]);
		System.out.println(method + " " + "GL_SMOOTH_POINT_SIZE_RANGE" + " max : " + pointSizeRange[1]);
		pointSizeRange = null;

		// Reads the default attenuation coefficients (a, b, c) into an array prefilled with 0, 0,
		// 1.
		float[] pointParam = new float[]{0, 0, 1};
		getGl().glGetFloatv(GL2.GL_POINT_DISTANCE_ATTENUATION, pointParam, 0);
		System.out.println(method + " " + "GL_POINT_DISTANCE_ATTENUATION (default)" + " : "
			+ pointParam[0] + ", " + pointParam[1] + ", "  + pointParam[2]);

		// With coefficients (0, 0, 1) the derived size is size / sqrt(a + b*d + c*d*d) = size / d,
		// so points shrink inversely with eye distance d: a 32-pixel point at distance 8 is drawn
		// 4 pixels wide, then clamped to the point-size range.
		pointParam[0] = 0;
		pointParam[1] = 0;
		pointParam[2] = 1;
		getGl().glPointParameterfv(GL2.GL_POINT_DISTANCE_ATTENUATION, pointParam, 0);
		System.out.println(method + " glPointParameterfv(" + GL2.GL_POINT_DISTANCE_ATTENUATION + ", "
			+ pointParam[0] + ", " + pointParam[1] + ", " + pointParam[2] + ")");

		// Placeholder values that would stay visible in the log if the read-back left the array
		// untouched.
		pointParam[0] = 123;
		pointParam[1] = 456;
		pointParam[2] = 789;
		getGl().glGetFloatv(GL2.GL_POINT_DISTANCE_ATTENUATION, pointParam, 0);
		System.out.println(method + " " + "GL_POINT_DISTANCE_ATTENUATION" + " : " + pointParam[0] + ", " + pointParam[1] + ", " + pointParam[2]);

		// Also raises GL_POINT_SIZE_MAX to 8192 before logging the limits; the returned size is
		// not kept here.
		getPointSize();
		printGlError(method);
		pointParam = null;

		// The query overwrites both starting values with the implementation's smallest and largest
		// line width.
		float[] lineWidthRange = new float[]{1.0f/4, 8192 };
		getGl().glGetFloatv(GL2.GL_LINE_WIDTH_RANGE, lineWidthRange, 0);
		printGlError(method);
		System.out.println(method + " " + "GL_LINE_WIDTH_RANGE" + " min : " + lineWidthRange[0]);
		System.out.println(method + " " + "GL_LINE_WIDTH_RANGE" + " max : " + lineWidthRange[1]);

		getGl().glGetFloatv(GL2.GL_LINE_WIDTH_RANGE, lineWidthRange, 0);
		printGlError(method);
		System.out.println(method + " " + "GL_SMOOTH_LINE_WIDTH_RANGE" + " min : " + lineWidthRange[0]);
		System.out.println(method + " " + "GL_SMOOTH_LINE_WIDTH_RANGE" + " max : " + lineWidthRange[1]);
		lineWidthRange = null;

		printGlError(method);

		// Must run after lighting is set up; it also sets the clear colour used by glClear.
		configFog(root);

		// Smoothing is off for all three renderers, so glyphs are drawn without filtering at these
		// exact sizes.
		renderer2 = new TextRenderer(new Font(Font.MONOSPACED, Font.BOLD,  fontSize * 2));
		renderer2.setSmoothing(false);

		renderer3 = new TextRenderer(new Font(Font.MONOSPACED, Font.BOLD,  fontSize * 3));
		renderer3.setSmoothing(false);

		renderer4 = new TextRenderer(new Font(Font.MONOSPACED, Font.BOLD,  fontSize * 4));
		renderer4.setSmoothing(false);

		printGlError(method + " TextRenderer ");

		// Tries shader.vert/.vs and shader.frag/.fs; when it returns 0, glUseProgram(0) leaves the
		// fixed-function pipeline active.
		shaderProgram = getShaderProgram("shader");
		getGl().glUseProgram(shaderProgram);
		printGlError(method + " shader ");

		System.out.println(method + " end");
	}

	/**
	 * Enables linear fog from 1/8 to 4096 by default, then overrides mode, range, density and
	 * colour from the "fog" group of root; with a null root the fog turns black. The final fog
	 * colour is also used as the clear colour.
	 */
	final void configFog(final Element root) {
		final String method = getClass().getName() + "#configFog(" + root + ")";
		System.out.println(method + " start");

		glEnableFog();
		getGl().glFogi(GL2.GL_FOG_MODE, GL.GL_LINEAR);
		final float[] fogColor = new float[]{0.5f,0.5f,0.5f,0.0f};
		float fogNear    = 1.0f/8;
		float fogFar     = 4096;
		float fogDensity = 1.0f / 4096;

		getGl().glFogf(GL2.GL_FOG_START , fogNear   );
		getGl().glFogf(GL2.GL_FOG_END   , fogFar );

		if (root != null) {
			// Fills fogColor in place from the RGBA values of the fog group; the 0.5 grey defaults
			// apply to whatever it leaves unchanged.
			XMLUtility.getRGBA(root, /*group*/ "fog", fogColor);

			final String mode = XMLUtility.getString(root, /*group*/ "fog", "mode");
			// "exp" and "exp2" select exponential fog whose density defaults to 1; any other mode
			// falls through to linear fog with start and end read from near and far.
			switch (mode) {
			case "exp" :
				getGl().glFogi (GL2.GL_FOG_MODE, GL2.GL_EXP  );
				fogDensity =  (float) XMLUtility.getDouble(root, /*group*/ "fog", "density",     1);
				getGl().glFogf(GL2.GL_FOG_DENSITY, fogDensity);
				break;
			case "exp2" :
				getGl().glFogi (GL2.GL_FOG_MODE, GL2.GL_EXP2 );
				fogDensity = (float) XMLUtility.getDouble(root, /*group*/ "fog", "density",   1);
				getGl().glFogf(GL2.GL_FOG_DENSITY, fogDensity);
				break;
			case "linear" :
			default :
				getGl().glFogi(GL2.GL_FOG_MODE, GL.GL_LINEAR);

				fogNear    = (float) XMLUtility.getDouble(root, /*group*/ "fog",   "near", 1.0f/8);
				fogFar     = (float) XMLUtility.getDouble(root, /*group*/ "fog",   "far", 4096);

				getGl().glFogf (GL2.GL_FOG_START, fogNear   );
				getGl().glFogf (GL2.GL_FOG_END,   fogFar );
			}
		} else {
			// Without a stage description the fog is black; alpha stays 0.
			fogColor[2] = fogColor[1] = fogColor[0] = 0.0f;
		}
		System.out.println(method + " fog" + " (" + fogColor[R] + ", " + fogColor[G] + ", " + fogColor[B] + ")");

		getGl().glFogfv(GL2.GL_FOG_COLOR, fogColor, 0);
		printGlError(method + " fog ");

		// Clearing to the fog colour makes fully fogged distant geometry blend into the
		// background.
		getGl().glClearColor(fogColor[R], fogColor[G], fogColor[B], fogColor[A]);
		printGlError(method + " " + "glClearColor(...)" + " ");

		System.out.println(method + " end");
	}

	/**
	 * Builds a program from <filename>.vert (or .vs) and <filename>.frag (or .fs). Returns 0 when
	 * either source is missing, when compilation or linking fails (after logging the info log and
	 * beeping), or otherwise the linked program id. Shader objects are deleted on every path once
	 * no longer needed.
	 */
	final int getShaderProgram(final String filename) {

		final String method = getClass().getName() + "#getShaderProgram(" + filename + ")";

		// The .vs/.fs names are only tried when the preferred extension yields null.
		String[] vertex_source   = readShaderSource(filename + ".vert");
		if (vertex_source == null) {
			vertex_source   = readShaderSource(filename + ".vs");
		}

		String[] fragment_source = readShaderSource(filename + ".frag");
		if (fragment_source == null) {
			fragment_source   = readShaderSource(filename + ".fs");
		}

		if (null == vertex_source) {
			return 0;
		}
		if (null == fragment_source) {
			return 0;
		}

		System.out.println(method + " start");
		printGlError(method + " start ");

		final int vertexShader   = getGl().glCreateShader(GL2.GL_VERTEX_SHADER);
		final int fragmentShader = getGl().glCreateShader(GL2.GL_FRAGMENT_SHADER);

		System.out.println(method + " " + "  vertexShader" + ":" + vertexShader);
		System.out.println(method + " " + "fragmentShader" + ":" + fragmentShader);
		printGlError(method + " glCreateShader(...) ");

		final int[] vertex_length = new int[1];
		// The source is one string holding the whole file, so one length entry covers it.
		vertex_length[0] = vertex_source[0].length();
		getGl().glShaderSource(vertexShader, 1, vertex_source, vertex_length, 0);

		getGl().glCompileShader(vertexShader);

		// Slot 0 holds the vertex compile status, slot 1 the fragment compile status and slot 2
		// the link status, each read back into its own index.
		final int[] result = new int[3];
		final int[] length = new int[1];
		// 64 KiB buffer for compiler and linker info logs; longer logs are cut to this size.
		final byte[] infoLog = new byte[0x10000];

		getGl().glGetShaderiv(vertexShader, GL2.GL_COMPILE_STATUS, result, 0);
		System.out.println(method + " " + "compiled" + ":" + result[0]);

		if (0 == result[0]) {
			System.err.println(method + " Compile error in vertex shader.");
			getGl().glGetShaderInfoLog(vertexShader, infoLog.length, length, 0, infoLog, 0);
			System.err.println(new String(infoLog));
			java.awt.Toolkit.getDefaultToolkit().beep();
			getGl().glDeleteShader(vertexShader);
			getGl().glDeleteShader(fragmentShader);
			return 0;
		}
		printGlError(method + " compile ");

		// A null length array tells GL to take the full length of each Java string.
		getGl().glShaderSource(fragmentShader, 1, fragment_source, null, 0);

		getGl().glCompileShader(fragmentShader);

		getGl().glGetShaderiv(fragmentShader, GL2.GL_COMPILE_STATUS, result, 1);
		System.out.println(method + " " + "compiled" + ":" + result[1]);

		if (0 == result[1]) {
			System.err.println(method + " Compile error in fragment shader.");
			getGl().glGetShaderInfoLog(fragmentShader, infoLog.length, length, 0, infoLog, 0);
			System.err.println(new String(infoLog));
			java.awt.Toolkit.getDefaultToolkit().beep();
			getGl().glDeleteShader(vertexShader);
			getGl().glDeleteShader(fragmentShader);
			return 0;
		}
		printGlError(method + " compile");

		final int shaderProgram = getGl().glCreateProgram();
		System.out.println(method + " " + "shaderProgram" + ":" + shaderProgram);
		printGlError(method + " " + "shaderProgram" + " ");

		getGl().glAttachShader(shaderProgram,   vertexShader);
		getGl().glAttachShader(shaderProgram, fragmentShader);

		// Deleting after attaching only flags the shaders; GL frees them once the program that
		// holds them is deleted.
		getGl().glDeleteShader(vertexShader);
		getGl().glDeleteShader(fragmentShader);

		getGl().glLinkProgram(shaderProgram);

		// Only a nonzero link status lets the program id escape; a failed link deletes the program
		// and returns 0.
		getGl().glGetProgramiv(shaderProgram, GL2.GL_LINK_STATUS, result, 2);
		System.out.println(method + " " + "linked" + ":" + result[2]);

		if (0 == result[2]) {
			System.err.println(method + " Link error in shader program.");
			getGl().glGetProgramInfoLog(shaderProgram, infoLog.length, length, 0, infoLog, 0);
			System.err.println(new String(infoLog));
			java.awt.Toolkit.getDefaultToolkit().beep();
			getGl().glDeleteProgram(shaderProgram);
			return 0;
		}
		printGlError(method + " link");

		// Validation result is not read back; only a GL error raised by the call is logged.
		getGl().glValidateProgram(shaderProgram);
		printGlError(method + " " + "glValidateProgram" + "(" + shaderProgram + ")");

		final String[] texturePrefix = new String[] {
		};

		// Set Texture
		for (int s = 0; s < texturePrefix.length; s++) {
			int uniformLocation;

			uniformLocation = getGl().glGetUniformLocation(shaderProgram, texturePrefix[s]);
			printGlError(method + " " + "glGetUniformLocation(" + texturePrefix[s] + ")");
			if(uniformLocation >= 0) {
				getGl().glUniform1i(uniformLocation, 0);
				printGlError(method + " " + "glUniform1i(" + uniformLocation + ", " + 0 + ")");
			}

			uniformLocation = getGl().glGetUniformLocation(shaderProgram, texturePrefix[s] + "Sphere");
			printGlError(method + " " + "glGetUniformLocation(" + texturePrefix[s] + ")");
			if(uniformLocation >= 0) {
				getGl().glUniform1i(uniformLocation, 1);
				printGlError(method + " " + "glUniform1i(" + uniformLocation + ", " + 1 + ")");
			}

			uniformLocation = getGl().glGetUniformLocation(shaderProgram, texturePrefix[s] + "Normal");
			printGlError(method + " " + "glGetUniformLocation(" + texturePrefix[s] + ")");
			if(uniformLocation >= 0) {
				getGl().glUniform1i(uniformLocation, 2);
				printGlError(method + " " + "glUniform1i(" + uniformLocation +  ", " + 2 + ")");
			}

			uniformLocation = getGl().glGetUniformLocation(shaderProgram, texturePrefix[s] + "Random");
			printGlError(method + " " + "glGetUniformLocation(" + texturePrefix[s] + ")");
			if(uniformLocation >= 0) {
				getGl().glUniform1i(uniformLocation, 3);
				printGlError(method + " " + "glUniform1i(" + uniformLocation +  ", " + 3 + ")");
			}
		}

		System.out.println(method + " end");
		return shaderProgram;
	}

	/**
	 * Reads a shader file first from the working directory and, if absent there, from the
	 * classpath next to this class. Returns a one-element array holding the whole text with each
	 * line ended by "\n", or null when the file cannot be found or read.
	 */
	private final String[] readShaderSource(final String filename) {

		final String method = getClass().getName() + "#readShaderSource(" + filename + ")";
		System.out.println(method + " start");
		printGlError(method);

		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException e) {
			System.out.println(method + " file not found");
			// Classpath lookup relative to this class's package, used only when the plain file
			// path does not exist.
			final URL url = this.getClass().getResource(filename);
			if (url == null) {
				printGlError(method);
				System.out.println(method + " resource not found");
				return null;
			}
			try {
				br = new BufferedReader (new InputStreamReader(new URLDataSource(url).getInputStream()));
			} catch (FileNotFoundException e2) {
				System.out.println(method + " file not found");
				java.awt.Toolkit.getDefaultToolkit().beep();
				return null;
			} catch (IOException e1) {
				e1.printStackTrace();
				java.awt.Toolkit.getDefaultToolkit().beep();
				return null;
			}
		}
		// A single element so the array can be passed straight to glShaderSource with a count of
		// 1.
		final String[] src = new String[1];
		src[0] = "";
		try {
			String line;
			while( (line = br.readLine() ) != null ) {
				// readLine strips line endings, so each line gets "\n" back; without it, //
				// comments in GLSL would swallow the following lines.
				src[0] += line + "\n";
			}
			br.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		System.out.println(method + " end");
		return src;
	}

	/**
	 * Reactivates the program loaded in the constructor; 0 selects fixed-function rendering.
	 */
	final void glUseProgram() {
		getGl().glUseProgram(shaderProgram);
	}

	final void glUseProgram(final int id) {
		getGl().glUseProgram(id);
	}

	/**
	 * Makes program id current first, because glUniform* always writes to the current program; a
	 * uniform the shader does not use has location -1 and is skipped.
	 */
	final void glUseProgram(final int id, final String uniform, final float value) {
		getGl().glUseProgram(id);
		final int uniformLocation = getGl().glGetUniformLocation(id, uniform);
		if(uniformLocation >= 0) {
			getGl().glUniform1f(uniformLocation, value);
		}
	}

	final void glUseProgram(final int id, final String uniform, final int value) {
		getGl().glUseProgram(id);
		glUniform(id, uniform, value);
	}

	/**
	 * Same as the float overload with the uniform name fixed to "time".
	 */
	final void glUseProgramWithTime(final int id, final float value) {
		getGl().glUseProgram(id);
		final int uniformLocation = getGl().glGetUniformLocation(id, "time");
		if(uniformLocation >= 0) {
			getGl().glUniform1f(uniformLocation, value);
		}
	}

	final void glUseProgram(final String uniform, final float value) {
		getGl().glUseProgram(shaderProgram);
		final int uniformLocation = getGl().glGetUniformLocation(shaderProgram, uniform);
		if(uniformLocation >= 0) {
			getGl().glUniform1f(uniformLocation, value);
		}
	}

	/**
	 * The glUniform overloads look up the location on every call and write nothing when it is -1.
	 * They do not switch programs, so id must already be the current program for the value to land
	 * in it.
	 */
	final void glUniform(final int id, final String uniform, final float value) {
		final int uniformLocation = getGl().glGetUniformLocation(id, uniform);
		if(uniformLocation >= 0) {
			getGl().glUniform1f(uniformLocation, value);
		}
	}

	final void glUniform(final int id, final String uniform, final int value) {
		final int uniformLocation = getGl().glGetUniformLocation(id, uniform);
		if(uniformLocation >= 0) {
			getGl().glUniform1i(uniformLocation, value);
		}
	}

	final void glUniform(final int id, final String uniform, final float v0, final float v1, final float v2, final float v3) {
		final int uniformLocation = getGl().glGetUniformLocation(id, uniform);
		if(uniformLocation >= 0) {
			getGl().glUniform4f(uniformLocation, v0, v1, v2, v3);
		}
	}

	final void glUniform(final int id, final String uniform, final float v0, final float v1, final float v2) {
		final int uniformLocation = getGl().glGetUniformLocation(id, uniform);
		if(uniformLocation >= 0) {
			getGl().glUniform3f(uniformLocation, v0, v1, v2);
		}
	}

	final void glUniform(final int id, final String uniform, final Point3dbl v) {
		final int uniformLocation = getGl().glGetUniformLocation(id, uniform);
		if(uniformLocation >= 0) {
			getGl().glUniform3f(uniformLocation,(float) v.getX(),(float) v.getY(),(float) v.getZ());
		}
	}

	final void glUniform(final int id, final String uniform, final Vector3dbl v) {
		final int uniformLocation = getGl().glGetUniformLocation(id, uniform);
		if(uniformLocation >= 0) {
			getGl().glUniform3f(uniformLocation,(float) v.getX(),(float) v.getY(),(float) v.getZ());
		}
	}

	/**
	 * The nine values are listed row by row and sent with transpose false, so GL reads each group
	 * of three as one column of the shader's mat3.
	 */
	final void glUniform(final int id, final String uniform, final Matrix3dbl matrix) {
		final int uniformLocation = getGl().glGetUniformLocation(id, uniform);
		if(uniformLocation >= 0) {
			final float[] value = new float[] {
				(float) matrix.getM00(), (float) matrix.getM01(), (float) matrix.getM02(),
				(float) matrix.getM10(), (float) matrix.getM11(), (float) matrix.getM12(),
				(float) matrix.getM20(), (float) matrix.getM21(), (float) matrix.getM22()
			};
			getGl().glUniformMatrix3fv(uniformLocation, 1, false, value, 0);
		}
	}

	/**
	 * Each colour array is read from index 0 and needs four floats; the values apply to both front
	 * and back faces.
	 */
	final void glMaterial(
			final float[] specular,
			final float[] diffuse,
			final float[] ambient,
			final float[] emission,
			final float   shininess
	) {
		getGl().glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR ,  specular,  0);
		getGl().glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE ,   diffuse,   0);
		getGl().glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT ,   ambient,   0);
		getGl().glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION ,  emission,  0);
		getGl().glMaterialf (GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, shininess);
	}

	/**
	 * GL_COMPILE records the following commands without executing them; GL requires the list to be
	 * closed with glEndList.
	 */
	final void glNewList(final int id) {
		getGl().glNewList(id, GL2.GL_COMPILE);
	}

	final void glBeginQuads() {
		getGl().glBegin(GL2.GL_QUADS);
	}

	final void glEnableFog() {
		getGl().glEnable(GL2.GL_FOG);
	}

	final void glDisableFog() {
		getGl().glDisable(GL2.GL_FOG);
	}

	final void glEnableLineSmooth() {
		getGl().glEnable(GL2.GL_LINE_SMOOTH);
	}

	final void glDisableLineSmooth() {
		getGl().glDisable(GL2.GL_LINE_SMOOTH);
	}

	final void glMatrixModeProjection() {
		getGl().glMatrixMode(GL2.GL_PROJECTION);
	}

	final void glMatrixModeModelView() {
		getGl().glMatrixMode(GL2.GL_MODELVIEW);
	}

	final void glMatrixModeTexture() {
		getGl().glMatrixMode(GL2.GL_TEXTURE);
	}

	/**
	 * Clears colour to the fog colour set in configFog and depth to the current clear depth.
	 */
	final void glClear() {
		getGl().glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * Sets only GL_LIGHT0, the one light enabled in the constructor. The position is transformed
	 * by the modelview matrix current at call time, so call this after setting the view; w = 0
	 * makes a directional light, w = 1 a point light.
	 */
	final void glLight(
		final float[] position,
		final float[] specular,
		final float[] diffuse,
		final float[] ambient
	) {
		getGl().glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, position, 0);
		getGl().glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, specular, 0);
		getGl().glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE,  diffuse, 0);
		getGl().glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT,  ambient, 0);
	}

	final void glEnableBlending() {
		glEnableBlending(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * The alpha test with GREATER 0 discards fragments whose alpha is exactly 0, so they leave the
	 * depth buffer untouched even while blending is on.
	 */
	final void glEnableBlending(final int blendFuncSrc, final int blendFuncDst) {
		getGl().glEnable(GL2.GL_BLEND);
		getGl().glBlendFunc(blendFuncSrc, blendFuncDst);
		getGl().glEnable(GL2.GL_ALPHA_TEST);
		getGl().glAlphaFunc(GL2.GL_GREATER, 0.0f);
	}

	/**
	 * Turns off the alpha test together with blending, undoing both parts of glEnableBlending.
	 */
	final void glDisableBlending() {
		getGl().glDisable(GL2.GL_BLEND);
		getGl().glDisable(GL2.GL_ALPHA_TEST);
	}

	final void glDepthMask(final boolean flag) {
		getGl().glDepthMask(flag);
	}

	final void glBeginTriangleFan() {
		getGl().glBegin(GL.GL_TRIANGLE_FAN);
	}

	final void glBeginTriangles() {
		getGl().glBegin(GL.GL_TRIANGLES);
	}

	final void glBeginLineStrip() {
		getGl().glBegin(GL.GL_LINE_STRIP);
	}

	final void glBeginLines() {
		getGl().glBegin(GL.GL_LINES);
	}

	final void glBeginPoints() {
		getGl().glBegin(GL.GL_POINTS);
	}

	/**
	 * Two-sided lighting lights back faces with reversed normals; it only matters when culling is
	 * off.
	 */
	final void glLightModelTwoSideTrue() {
		getGl().glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, GL.GL_TRUE);
	}

	final void glLightModelTwoSideFalse() {
		getGl().glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, GL.GL_FALSE);
	}

	final void glEnableTexture2D() {
		getGl().glEnable(GL.GL_TEXTURE_2D);
	}

	final void glDisableTexture2D() {
		getGl().glDisable(GL.GL_TEXTURE_2D);
	}

	/**
	 * i is a unit number 0..31 (see the GL_TEXTURE_INDEX_ constants), not a GL_TEXTUREn enum.
	 */
	final void glActiveTexture(final int i) {
		getGl().glActiveTexture(GL_TEXTURES[i]);
	}

	final void glEnablePointSmooth() {
		getGl().glEnable(GL2.GL_POINT_SMOOTH);
	}

	final void glEnablePointSprite() {
		getGl().glEnable(GL2.GL_POINT_SPRITE);
	}

	final void glDisablePointSprite() {
		getGl().glDisable(GL2.GL_POINT_SPRITE);
	}

	final void texturePointSpriteEnable(final Texture texture) {
		texturePointSpriteEnable(texture, GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Does nothing for a null texture; otherwise turns on sprites and blending with the given
	 * factors, binds the texture and enables its target.
	 */
	final void texturePointSpriteEnable(
		final Texture texture,
		final int blendFuncSrc,
		final int blendFuncDst
	) {
		if (texture == null) { return; }
		glEnablePointSprite();
		glEnableBlending(blendFuncSrc, blendFuncDst);
		texture.bind(getGl());
		texture.enable(getGl());
	}

	/**
	 * Disables the texture target and point sprites but leaves blending on.
	 */
	final void texturePointSpriteDisable(final Texture texture) {
		if (texture == null) { return; }
		texture.disable(getGl());
		glDisablePointSprite();
	}

	/**
	 * Sets the mode on unit 1 and switches back to unit 0, so the caller's texture state stays on
	 * the default unit.
	 */
	final void glTexGenST() {
		glActiveTexture(GL_TEXTURE_INDEX_SPHERE_MAP);
		getGl().glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);
		getGl().glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);
		glActiveTexture(GL_TEXTURE_INDEX_DEFAULT);
	}

	/**
	 * The glTexEnv helpers act on whichever texture unit is active at call time.
	 */
	final void glTexEnvModeModulate() {
		getGl().glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
	}

	final void glTexEnvModeAdd() {
		getGl().glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_ADD);
	}

	final void glTexEnvModeDecal() {
		getGl().glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_DECAL);
	}

	final void glTexEnvModeBlend() {
		getGl().glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL.GL_BLEND);
	}

	final void glTexEnvColor(final float[] color) {
		getGl().glTexEnvfv(
			GL2.GL_TEXTURE_ENV,
			GL2.GL_TEXTURE_ENV_COLOR,
			color, 0);
	}

	/**
	 * In BLEND mode the env colour is the constant that the texture blends towards.
	 */
	final void glTexEnvBlend(final float[] blend) {
		getGl().glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL.GL_BLEND);
		getGl().glTexEnvfv(
			GL2.GL_TEXTURE_ENV,
			GL2.GL_TEXTURE_ENV_COLOR,
			blend, 0);
	}

	/**
	 * GL accepts only 1, 2 or 4 as alpha scale.
	 */
	final void glTexEnvScale(final float scale) {
		getGl().glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_ALPHA_SCALE, scale);
	}

	/**
	 * Chooses ADD or MODULATE and sets the env colour in one call.
	 */
	final void glTexCombine(
		final float[] blend,
		final boolean textureEnvModeAdd
	) {
		if (textureEnvModeAdd) {
			getGl().glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_ADD);
		} else {
			getGl().glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		}
		getGl().glTexEnvfv(
			GL2.GL_TEXTURE_ENV,
			GL2.GL_TEXTURE_ENV_COLOR,
			blend, 0);
	}

	/**
	 * With null data GL allocates width*height RGBA 8-bit storage on the bound 2D texture and
	 * leaves its contents undefined, e.g. as a framebuffer render target.
	 */
	final void glTexImage2D(final int width, final int height) {
		getGl().glTexImage2D(
			GL.GL_TEXTURE_2D,
			0,
			GL.GL_RGBA,
			width, height,
			0,
			GL.GL_RGBA, GL.GL_UNSIGNED_BYTE,
			null
		);
	}

	/**
	 * Leaves texture unit 1 active afterwards; glDisableTextureGenST switches back to unit 0.
	 */
	final void glEnableTextureGenST() {
		glActiveTexture(GL_TEXTURE_INDEX_SPHERE_MAP);
		getGl().glEnable(GL2.GL_TEXTURE_GEN_S);
		getGl().glEnable(GL2.GL_TEXTURE_GEN_T);
	}

	final void glDisableTextureGenST() {
		glActiveTexture(GL_TEXTURE_INDEX_SPHERE_MAP);
		getGl().glDisable(GL2.GL_TEXTURE_GEN_S);
		getGl().glDisable(GL2.GL_TEXTURE_GEN_T);
		glActiveTexture(GL_TEXTURE_INDEX_DEFAULT);
	}

	/**
	 * The wrap and filter helpers change the texture currently bound to GL_TEXTURE_2D on the
	 * active unit.
	 */
	final void glTexParameterWrapRepeat() {
		getGl().glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
		getGl().glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);
	}

	final void glTexParameterWrapClamp() {
		getGl().glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP);
		getGl().glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP);
	}

	/**
	 * Linear or nearest minification filters need no mipmaps, so single-level textures are
	 * complete with either helper.
	 */
	final void glTexParameterLinear() {
		getGl().glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
		getGl().glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
	}

	final void glTexParameterNearest() {
		getGl().glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		getGl().glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
	}

	final void glBindBufferArray(final int id) {
		getGl().glBindBuffer(GL.GL_ARRAY_BUFFER, id);
	}

	final void glBindBufferArrayElement(final int id) {
		getGl().glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, id);
	}

	final void glBindBufferPixelPack(final int id) {
		getGl().glBindBuffer(GL2.GL_PIXEL_PACK_BUFFER, id);
	}

	final void glBindBufferPixelUnPack(final int id) {
		getGl().glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, id);
	}

	/**
	 * size is in bytes and the data goes to whatever buffer is bound to GL_ARRAY_BUFFER, so
	 * glBindBufferArray must come first; e.g. 100 vertices of three floats take 1200 bytes.
	 */
	final void glBindBufferArrayStatic(
		final int size,
		final FloatBuffer buffer
	) {
		final String method = getClass().getName() + "#glBindBufferArrayStatic" + "(" + size + "," + buffer + ")";
		getGl().glBufferData(
			GL.GL_ARRAY_BUFFER,
			size,
			buffer,
			GL2.GL_STATIC_DRAW
		);
		System.out.println(method + " glBufferData(" + GL.GL_ARRAY_BUFFER + "," + size + "," + buffer + "," + GL2.GL_STATIC_DRAW + ") done");
	}

	/**
	 * Byte size for doubles is eight per value: 100 vertices of three doubles take 2400 bytes.
	 */
	final void glBindBufferArrayStatic(
		final int size,
		final DoubleBuffer buffer
	) {
		final String method = getClass().getName() + "#glBindBufferArrayStatic" + "(" + size + "," + buffer + ")";
		getGl().glBufferData(
			GL.GL_ARRAY_BUFFER,
			size,
			buffer,
			GL2.GL_STATIC_DRAW
		);
		System.out.println(method + " glBufferData(" + GL.GL_ARRAY_BUFFER + "," + size + "," + buffer + "," + GL2.GL_STATIC_DRAW + ") done");
	}

	/**
	 * Fills the bound element array buffer; e.g. 12 triangles need 36 unsigned ints, 144 bytes.
	 */
	final void glBindBufferArrayElementStatic(
		final int size,
		final IntBuffer buffer
	) {
		final String method = getClass().getName() + "#glBindBufferArrayElementStatic" + "(" + size + "," + buffer + ")";
		getGl().glBufferData(
			GL2.GL_ELEMENT_ARRAY_BUFFER,
			size,
			buffer,
			GL2.GL_STATIC_DRAW
		);
		System.out.println(method + " glBufferData(" + GL2.GL_ELEMENT_ARRAY_BUFFER + "," + size + "," + buffer + "," + GL2.GL_STATIC_DRAW + ") done");
	}

	final void glBindTexture(final int tid) {
		getGl().glBindTexture(GL.GL_TEXTURE_2D, tid);
	}

	final void glEnableClientStateNormalArray() {
		getGl().glEnableClientState(GL2.GL_NORMAL_ARRAY);
	}

	final void glDisableClientStateNormalArray() {
		getGl().glDisableClientState(GL2.GL_NORMAL_ARRAY);
	}

	final void glEnableClientStateTextureCoordArray() {
		getGl().glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
	}

	final void glDisableClientStateTextureCoordArray() {
		getGl().glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
	}

	final void glEnableClientStateVertexArray() {
		getGl().glEnableClientState(GL2.GL_VERTEX_ARRAY);
	}

	final void glDisableClientStateVertexArray() {
		getGl().glDisableClientState(GL2.GL_VERTEX_ARRAY);
	}

	/**
	 * With offset 0L the normals are read from the start of the bound GL_ARRAY_BUFFER, tightly
	 * packed three doubles each.
	 */
	final void glNormalPointerDouble() {
		getGl().glNormalPointer(GL2.GL_DOUBLE, 0, 0L);
	}

	final void glNormalPointer(final DoubleBuffer buffer) {
		getGl().glNormalPointer(GL2.GL_DOUBLE, 0, buffer);
	}

	/**
	 * Reads two floats per vertex from offset 0 of the bound array buffer.
	 */
	final void glTexCoordPointerFloat() {
		getGl().glTexCoordPointer(UV, GL.GL_FLOAT, 0, 0L);
	}

	final void glTexCoordPointer(final FloatBuffer buffer) {
		getGl().glTexCoordPointer(UV, GL.GL_FLOAT, 0, buffer);
	}

	/**
	 * Always targets unit 0; glMultiTexCoord takes the unit number.
	 */
	final void glTexCoord(final float[] st) {
		getGl().glMultiTexCoord2fv(GL.GL_TEXTURE0, st, 0);
	}

	final void glMultiTexCoord(final int i, final float[] st) {
		getGl().glMultiTexCoord2fv(GL_TEXTURES[i], st, 0);
	}

	/**
	 * Positions are three doubles per vertex from offset 0 of the bound array buffer.
	 */
	final void glVertexPointerDouble() {
		getGl().glVertexPointer(XYZ, GL2.GL_DOUBLE, 0, 0L);
	}

	final void glVertexPointer(final DoubleBuffer pointer) {
		final int stride = 0;
		getGl().glVertexPointer(XYZ, GL2.GL_DOUBLE, stride, pointer);
	}

	final void glVertexPointerDouble(final DoubleBuffer buffer) {
		getGl().glVertexPointer(XYZ, GL2.GL_DOUBLE, 0, buffer);
	}

	/**
	 * Integer positions, three ints per vertex, read from client memory.
	 */
	final void glVertexPointerInteger(final IntBuffer buffer) {
		getGl().glVertexPointer(XYZ, GL2.GL_INT, 0, buffer);
	}

	/**
	 * numCorner counts vertices, not triangles: 4 triangles need 12.
	 */
	final void glDrawArraysTriangles(final int numCorner) {
		getGl().glDrawArrays(GL.GL_TRIANGLES, 0, numCorner);
	}

	/**
	 * Reads numElements unsigned ints from offset 0 of the bound element array buffer; e.g. 36
	 * indices draw 12 triangles.
	 */
	final void glDrawElementsTriangles(final int numElements) {
		getGl().glDrawElements(GL.GL_TRIANGLES, numElements, GL.GL_UNSIGNED_INT, 0L);
	}

	final void glDrawElementsTriangles(final IntBuffer buffer) {
		final String method = getClass().getName() + "#glDrawElementsTriangles" + "(" + buffer + ")";
		System.out.println(method + " start");
		// The count comes from capacity, so the whole buffer is drawn regardless of its position;
		// calls are logged before and after.
		getGl().glDrawElements(GL.GL_TRIANGLES, buffer.capacity(), GL.GL_UNSIGNED_INT, buffer);
		System.out.println(method + " end");
	}

	final void glBufferData(final int size, final FloatBuffer buffer) {
		getGl().glBufferData(GL.GL_ARRAY_BUFFER, size, buffer, GL2.GL_STATIC_DRAW);
	}

	final void glBufferDataStaticDraw(final int size, final DoubleBuffer buffer) {
		getGl().glBufferData(GL.GL_ARRAY_BUFFER, size, buffer, GL2.GL_STATIC_DRAW);
	}

	final void glBufferDataDynamicDraw(final int size, final DoubleBuffer buffer) {
		getGl().glBufferData(GL.GL_ARRAY_BUFFER, size, buffer, GL2.GL_DYNAMIC_DRAW);
	}

	/**
	 * Overwrites the bound array buffer from byte 0 with capacity * 64 / 8 bytes, e.g. 300 doubles
	 * become 2400 bytes; the buffer must already be at least that large.
	 */
	final void glBufferSubData(final DoubleBuffer buffer) {
		getGl().glBufferSubData(GL.GL_ARRAY_BUFFER, 0L, buffer.capacity() * Double.SIZE / Byte.SIZE, buffer);
	}

	final void glEnableCullFace() {
		getGl().glEnable(GL.GL_CULL_FACE);
	}

	final void glDisableCullFace() {
		getGl().glDisable(GL.GL_CULL_FACE);
	}

	final void glFrontFaceClockWise() {
		getGl().glFrontFace(GL.GL_CW);
	}

	final void glFrontFaceCounterClockWise() {
		getGl().glFrontFace(GL.GL_CCW);
	}

	final TextRenderer getTextRenderer2() {
		return renderer2;
	}

	final TextRenderer getTextRenderer3() {
		return renderer3;
	}

	final TextRenderer getTextRenderer4() {
		return renderer4;
	}

	/**
	 * Builds a renderer like the three prebuilt ones but at the exact point size given; it is not
	 * stored here.
	 */
	final TextRenderer newTextRenderer(final int fontSize) {
		final TextRenderer renderer = new TextRenderer(new Font(Font.MONOSPACED, Font.BOLD, fontSize));
		renderer.setSmoothing(false);
		return renderer;
	}

	final GLUT getGlut() {
		return glut;
	}

	final GL2 getGl() {
		return gl2;
	}

	static final int getSmooth() {
		return GLLightingFunc.GL_SMOOTH;
	}

	static final int getFlat() {
		return GLLightingFunc.GL_FLAT;
	}

	/**
	 * Raises the largest allowed point size to 8192, logs GL_POINT_SIZE_MIN, GL_POINT_SIZE_MAX and
	 * GL_POINT_SIZE in turn, then returns the last value read, the current point size.
	 */
	final float getPointSize() {
		final String method = getClass().getName() + "#getPointSize()";
		final float[] pointParam = new float[] {0};
		pointParam[0] = 8192;
		getGl().glPointParameterfv(GL2.GL_POINT_SIZE_MAX, pointParam, 0);
		getGl().glGetFloatv(GL2.GL_POINT_SIZE_MIN, pointParam, 0);
		System.out.println(method + " " + "GL_POINT_SIZE_MIN" + " : " + pointParam[0]);
		getGl().glGetFloatv(GL2.GL_POINT_SIZE_MAX, pointParam, 0);
		System.out.println(method + " " + "GL_POINT_SIZE_MAX" + " : " + pointParam[0]);
		getGl().glGetFloatv(GL2.GL_POINT_SIZE, pointParam, 0);
		System.out.println(method + " " + "GL_POINT_SIZE" + "     : " + pointParam[0]);
		return pointParam[0];
	}

	/**
	 * GL returns the matrix column by column, so each printed row is a matrix column and the
	 * translation appears as the first three numbers of the last row.
	 */
	final void glPrintModelViewMatrix() {
		final String method = getClass().getName() + "#glPrintModelViewMatrix()";
		final float[] matrix = new float[16];
		getGl().glGetFloatv(GL2.GL_MODELVIEW_MATRIX, matrix, 0);
		System.out.println(method + " " + "GL_MODELVIEW_MATRIX" + "\n"
			+ matrix[0] + "\t" + matrix[1] + "\t" + matrix[2] + "\t" + matrix[3] + "\n"
			+ matrix[4] + "\t" + matrix[5] + "\t" + matrix[6] + "\t" + matrix[7] + "\n"
			+ matrix[8] + "\t" + matrix[9] +  "\t" +matrix[10] + "\t" + matrix[11] + "\n"
			+ matrix[12] + "\t" +matrix[13] + "\t" +matrix[14] + "\t" + matrix[15]
		);
	}

	/**
	 * matrix must hold at least 16 floats; values are column-major.
	 */
	final void glGetModelViewMatrix(final float[] matrix) {
		getGl().glGetFloatv(GL2.GL_MODELVIEW_MATRIX, matrix, 0);
	}

	/**
	 * These texture helpers pass the context to the Texture's own calls; a null texture throws,
	 * unlike texturePointSpriteEnable.
	 */
	final void bind(final Texture texture) {
		texture.bind(getGl());
	}

	final void enable(final Texture texture) {
		texture.enable(getGl());
	}

	final void disable(final Texture texture) {
		texture.disable(getGl());
	}

	final void printGlError() {
		printGlError("");
	}

	/**
	 * Each call reads and clears one pending GL error flag, so errors reported here were raised
	 * since the previous check; the error is printed with the caller's label and a timestamp, and
	 * nothing is printed when no error is pending.
	 */
	final void printGlError(final String source) {
		final String method = getClass().getName() + "#printGlError(" + source + ")";

		if(getGl() == null) {
			System.err.println(method + " " + "getGl()" + " " + getGl());
			return;
		}

		try {
			final int code = getGl().glGetError();
			// gluErrorString turns the numeric code into readable text for the log line.
			if (code != GL.GL_NO_ERROR) {
				System.out.printf("%s glGetError() 0x%x %s %s\n", source, code, GLU.gluErrorString(code), new Timestamp(System.currentTimeMillis()).toString());
			}
		} catch (NullPointerException e) {
			System.out.println(method + " " + "getGl()" + " " + getGl());
		}
	}

	final void glGenFrameBuffers(final int n, final int[] buffers) {
		gl2.glGenFramebuffers(n, buffers, 0);
	}

	final void glBindFramebuffer(final int buffer) {
		getGl().glBindFramebuffer(GL.GL_FRAMEBUFFER, buffer);
	}

	final void glGenTextures(final int n, final int[] textures) {
		gl2.glGenTextures(n, textures, 0);
	}

	/**
	 * Attaches level 0 of the texture as colour attachment 0 of the bound framebuffer; bind the
	 * framebuffer first.
	 */
	final void glFramebufferTexture2D(final int texture) {
		getGl().glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, texture, 0);
	}

	final void glGenRenderbuffers(final int n, final int[] buffers) {
		getGl().glGenRenderbuffers(n, buffers, 0);
	}

	final void glBindRenderbuffer(final int buffer) {
		getGl().glBindRenderbuffer(GL.GL_RENDERBUFFER, buffer);
	}

	/**
	 * Allocates depth storage for the bound renderbuffer, which glFramebufferRenderbuffer then
	 * attaches as the framebuffer's depth attachment.
	 */
	final void glRenderbufferStorage(final int width, final int height) {
		getGl().glRenderbufferStorage(GL.GL_RENDERBUFFER, GL2.GL_DEPTH_COMPONENT, width, height);
	}

	final void glFramebufferRenderbuffer(final int buffer) {
		getGl().glFramebufferRenderbuffer(GL.GL_FRAMEBUFFER, GL.GL_DEPTH_ATTACHMENT, GL.GL_RENDERBUFFER, buffer);
	}

	final void glViewport(final int x, final int y, final int width, final int height) {
		getGl().glViewport(x, y, width, height);
	}
}
