import static com.jogamp.opengl.GL.GL_ONE;
import static com.jogamp.opengl.GL.GL_ONE_MINUS_SRC_ALPHA;
import static com.jogamp.opengl.GL.GL_SRC_ALPHA;

import com.jogamp.opengl.GLException;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Element;

abstract class Model3d {

	/**
	 * Must be set before any SubSet is built, because the SubSet constructor reads the sphere map
	 * from it.
	 */
	static Game	game = null;
	
	/**
	 * Must be set before the static sphere-mapping helpers run.
	 */
	static GLUtility glutil = null;
	
	private boolean	ik				= true;
	boolean			handRight		= true;
	boolean			makeTriangles	= false;
	boolean			collision		= false;
	boolean			pointSprite		= false;
	boolean			fogAffected		= true;
	private boolean	culling			= true;
	private int		blendFuncSrc	= GL_SRC_ALPHA;
	private int		blendFuncDst	= GL_ONE_MINUS_SRC_ALPHA;
	
	String	name			= "";
	String	directoryPath	= "";
	String	poseFileName	= name;
	String	motionFileName	= name;
	
	private Texture	textureDefault = null;
	
	/**
	 * Identity until setMatrix or readProperties fills it with the scaled basis in 0..11 and the
	 * offset in 12..14.
	 */
	private final double[]	matrix		= {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	private final Matrix4dbl	matrix4d	= new Matrix4dbl(matrix);
	final double[]			offset		= {0, 0, 0};
	/**
	 * Indices 0, 1, 2 hold the X, Y, Z flags. When read from properties, Y defaults to true and X
	 * and Z to false.
	 */
	private final boolean[]	adjust;
	double					scale;
	
	private final ArrayList<JetCornFan>	jets;
	
	
	/**
	 * モデル群を補間モードで描く
	 * 
	 * @param models
	 * @param boneFrame
	 * @param moving
	 * @param base
	 */
	static final void drawModelsInterpolate(final ArrayList<Model3d> models, double boneFrame, final BallMovingOriented moving, final float[] base) {
		// Every model gets the same elapsed time, read from moving and narrowed to float.
		for (Model3d model : models)
			model.drawModelInterpolate(boneFrame, moving, (float) moving.getTimeElapsedSecond(), base);
	}
	
	/**
	 * モデル群をループモードで描く
	 * @param models
	 * @param moving
	 * @param time
	 */
	static final void drawModelsLoop(ArrayList<Model3d> models, final FirstPersonView moving, float time) {
		for (Model3d model : models)
			model.drawModelLoop(moving, time, null);
	}

	/**
	 * モデル群をclampモードで描く
	 * @param models
	 * @param moving
	 * @param time
	 */
	static final void drawModelsClamp(ArrayList<Model3d> models, final FirstPersonView moving, float time) {
		for (Model3d model : models)
			model.drawModelClamp(moving, time, null);
	}

	
	/**
	 * Enables sphere mapping with the given texture on texture unit 1.
	 * @param texture
	 */
	static final void beginSphereMapping(Texture texture, boolean textureEnvModeAdd) {
		// A null texture changes no GL state here. Texture coordinates on unit 1 are generated
		// rather than taken from the model.
		if(texture != null) {
			glutil.glActiveTexture(1);
			glutil.glEnableTexture2D();
			glutil.glEnableTextureGenST();
			if(textureEnvModeAdd)
				glutil.glTexEnvModeAdd();
			else
				glutil.glTexEnvModeModulate();
			
			glutil.bind(texture);
			glutil.enable(texture);
		}
	}

	/**
	 * Disables sphere mapping and returns to texture unit 0.
	 * @param texture
	 */
	static final void endSphereMapping(Texture texture, boolean textureEnvModeAdd) {
		if(texture != null) {
			glutil.disable(texture);
			glutil.glActiveTexture(1);
			glutil.glDisableTextureGenST();
			glutil.glDisableTexture2D();
			if(textureEnvModeAdd)
				glutil.glTexEnvModeModulate();
		}
	
	    // Runs even with a null texture, so every caller ends on unit 0 in modulate mode.
	    glutil.glActiveTexture(0);
	    glutil.glTexEnvModeModulate();
	}

	
	/**
	 * Reads the file dirPathName.properties and applies it to this model.
	 * @param dirPathName
	 * @return false if the file could not be read
	 */
	final boolean readProperties(String dirPathName) {
		String	METHOD_NAME = getClass().getName() + "#readProperties("
		+ dirPathName
	+ ")";
		System.out.println(METHOD_NAME + " start");
		// The default texture is loaded before the properties file is opened, so it changes even
		// when this method returns false.
		Element	element = XMLUtility.getRoot("Stage.xml");
		textureDefault = TextureUtil.loadTexture(element, dirPathName);
		
		try {
			Properties	properties = new Properties();
			properties.load(new FileReader(dirPathName + ".properties"));
			
			adjust[0] = Boolean.valueOf(properties.getProperty("adjustX", "false"));
			System.out.println(METHOD_NAME + " adjust[X]:" + adjust[0]);
			adjust[1] = Boolean.valueOf(properties.getProperty("adjustY", "true" ));
			System.out.println(METHOD_NAME + " adjust[Y]:" + adjust[1]);
			adjust[2] = Boolean.valueOf(properties.getProperty("adjustZ", "false"));
			System.out.println(METHOD_NAME + " adjust[Z]:" + adjust[2]);
			

			// Set Matrix
			offset[0] = Double.valueOf(properties.getProperty("modelOffsetX", "0"));
			offset[1] = Double.valueOf(properties.getProperty("modelOffsetY", "0"));
			offset[2] = Double.valueOf(properties.getProperty("modelOffsetZ", "0"));

			Vector3dbl	z = new Vector3dbl(
					Double.valueOf(properties.getProperty("modelDirectionX", "0")),
					Double.valueOf(properties.getProperty("modelDirectionY", "0")),
					Double.valueOf(properties.getProperty("modelDirectionZ", "1")));
			Vector3dbl	y = new Vector3dbl(
					Double.valueOf(properties.getProperty("modelUpperX", "0")),
					Double.valueOf(properties.getProperty("modelUpperY", "1")),
					Double.valueOf(properties.getProperty("modelUpperZ", "0")));
			// x = z × y, then y is rebuilt as x × z, so y ends up perpendicular to z even when the
			// upper vector leans. Direction and upper must not be parallel, or x is zero and
			// cannot be normalized to a unit vector.
			Vector3dbl x = new Vector3dbl();
			x.cross(z, y);
			y.cross(x, z);
			z.normalize();
			y.normalize();
			x.normalize();
			
			// X is stored negated. With the defaults z=(0,0,1) and y=(0,1,0), x = z × y =
			// (-1,0,0), so -x = (1,0,0) and the upper 3x3 becomes the identity. The offset goes in
			// 12..14, as in OpenGL column-major order.
			matrix[ 0] = -x.getX();	matrix[ 1] = -x.getY();	matrix[ 2] = -x.getZ();	matrix[ 3] = 0;
			matrix[ 4] =  y.getX();	matrix[ 5] =  y.getY();	matrix[ 6] =  y.getZ();	matrix[ 7] = 0;
			matrix[ 8] =  z.getX();	matrix[ 9] =  z.getY();	matrix[10] =  z.getZ();	matrix[11] = 0;

			matrix4d.set(matrix);
			// The inversion runs before the offset and scale are set, so neither of them is
			// inverted.
			matrix4d.invert();
			
			matrix[12] = offset[0];
			matrix[13] = offset[1];
			matrix[14] = offset[2];
			matrix[15] = 1;

			Vector3dbl	v3dbl_offset = new Vector3dbl(offset);

			matrix4d.setTranslation(v3dbl_offset);
			
			scale = Double.valueOf(properties.getProperty("modelScale", "1"));
			System.out.println(METHOD_NAME + " modelScale:" + scale);
			matrix4d.setScale(scale);
			
			// Set jets
			clearJet();
			// Each jet reads its own settings from the same Properties by index 0..numJet-1. A
			// zero or negative count adds none.
			int numJet = Integer.valueOf(properties.getProperty("numJet", "0"));
			System.out.println(METHOD_NAME + " numJet:" + numJet);
			for(int i = 0; i < numJet; i++)
				addJet(new JetCornFan(this, properties, i));
			
			// Set pose and motion file names
			poseFileName = properties.getProperty("pose", name);
			motionFileName = properties.getProperty("motion", name);
			System.out.println(METHOD_NAME + "   poseFileName " + poseFileName);
			System.out.println(METHOD_NAME + " motionFileName " + motionFileName);
			
			// Set hand system
			handRight = Boolean.valueOf(properties.getProperty("handRight", String.valueOf(handRight)));
			System.out.println(METHOD_NAME + " handRight     " + handRight);
			
			// Set Triangle Mode
			makeTriangles = Boolean.valueOf(properties.getProperty("makeTriangles", String.valueOf(makeTriangles)));
			System.out.println(METHOD_NAME + " makeTriangles " + makeTriangles);
			collision = Boolean.valueOf(properties.getProperty("collision", String.valueOf(collision)));
			System.out.println(METHOD_NAME + " collision     " + collision);
			
			// Collision needs triangles
			if(!makeTriangles && collision) {
				collision = false;
				System.err.println(METHOD_NAME + " collision     " + collision);
			}
			
			
			// Set Point Sprite Mode
			pointSprite = Boolean.valueOf(properties.getProperty("pointSprite", "false"));
			
			// Set Fog Mode
			fogAffected = Boolean.valueOf(properties.getProperty("fog", "true"));
			
			// Set IK Mode
			ik = Boolean.valueOf(properties.getProperty("ik", String.valueOf(ik)));
			
			culling = Boolean.valueOf(properties.getProperty("culling", String.valueOf(culling)));
			
			// Set Blend Function Source Mode
			blendFuncSrc = getPropertyBlendFunc(properties, "blendFuncSrc", GL_SRC_ALPHA);
			
			// Set Blend Function Destination Mode
			blendFuncDst = getPropertyBlendFunc(properties, "blendFuncDst", GL_ONE_MINUS_SRC_ALPHA);
			
		}
		catch (FileNotFoundException e) {
			// Fields assigned before the failure keep their new values. The same holds for the
			// generic catch below, which also receives parse errors such as a non-numeric
			// modelScale.
			System.out.println(METHOD_NAME + " file " + dirPathName + ".properties" + " not found");
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Only the basis entries 0..11 are scaled; the offset in 12..14 is not. With modelScale 2
		// and default axes the diagonal becomes 2 while the offset stays as read. This runs only
		// when the file was read without error.
		for(int i = 0; i < 12; i++)
			matrix[i] *= scale;
		System.out.println(METHOD_NAME + " matrix4d:\n" + matrix4d.toString());
		
		System.out.println(METHOD_NAME + " end");
		return true;
	}
	
	/**
	 * Only SRC_ALPHA, ONE_MINUS_SRC_ALPHA and ONE are recognised, case-sensitively. A missing or
	 * unknown value yields defaultValue.
	 */
	final private int getPropertyBlendFunc(Properties properties, String propertyName, int defaultValue) {
		String	METHOD_NAME = getClass().getName() + "#getPropertyBlendFunc(" + "Properties" + "," + propertyName + "," + defaultValue + ")";

		String	propertyValue = properties.getProperty(propertyName);
		if(propertyValue == null)
			return defaultValue;
		
		int	value = 0;
		switch(propertyValue) {
		case "SRC_ALPHA":
			value = GL_SRC_ALPHA;
			break;
		case "ONE_MINUS_SRC_ALPHA":
			value = GL_ONE_MINUS_SRC_ALPHA;
			break;
		case "ONE":
			value = GL_ONE;
			System.out.println(METHOD_NAME + " return GL_ONE : " + value);
			break;
		default:
			return defaultValue;
		}
		return value;
	}

	final void clearJet() {
		jets.clear();
	}
	
	final void addJet(JetCornFan jet) {
		jets.add(jet);
	}
	
	
	/**
	 * Sets the model matrix from an offset, a direction, an upper vector and a scale.
	 * @param offset
	 * @param directionArray
	 * @param upperArray
	 * @param scale
	 */
	final void setMatrix(double[] offset, double[] directionArray, double[] upperArray, boolean adjustX, boolean adjustY, boolean adjustZ, double scale) {
		// Builds the same basis as readProperties from the caller's values. Only the first three
		// offset entries are copied.
		String	METHOD_NAME = getClass().getName() + "#setMatrix(" + "..." + ")";
		System.out.println(METHOD_NAME + " start");
		
		adjust[0] = adjustX;
		System.out.println(METHOD_NAME + " adjust[X]:" + adjust[0]);
		adjust[1] = adjustY;
		System.out.println(METHOD_NAME + " adjust[Y]:" + adjust[1]);
		adjust[2] = adjustZ;
		System.out.println(METHOD_NAME + " adjust[Z]:" + adjust[2]);

		// Update Matrix
		System.arraycopy(offset, 0, this.offset, 0, 3);
		Vector3dbl	z = new Vector3dbl(directionArray);
		Vector3dbl	y = new Vector3dbl(upperArray);
		Vector3dbl x = new Vector3dbl();
		x.cross(z, y);
		y.cross(x, z);
		z.normalize();
		y.normalize();
		x.normalize();
		
		matrix[ 0] = -x.getX();	matrix[ 1] = -x.getY();	matrix[ 2] = -x.getZ();	matrix[ 3] = 0;
		matrix[ 4] =  y.getX();	matrix[ 5] =  y.getY();	matrix[ 6] =  y.getZ();	matrix[ 7] = 0;
		matrix[ 8] =  z.getX();	matrix[ 9] =  z.getY();	matrix[10] =  z.getZ();	matrix[11] = 0;

		matrix4d.set(matrix);
		matrix4d.invert();
		
		matrix[12] = offset[0];
		matrix[13] = offset[1];
		matrix[14] = offset[2];
		matrix[15] = 1;

		Vector3dbl	v3dbl_offset = new Vector3dbl(offset);

		matrix4d.setTranslation(v3dbl_offset);
		
		this.scale = scale;

		matrix4d.setScale(this.scale);
		
		System.out.println(METHOD_NAME + " matrix4d:\n" + matrix4d.toString());
		
		for(int i = 0; i < 12; i++)
			matrix[i] *= this.scale;
		System.out.println(METHOD_NAME + " end");
	}

	
	/**
	 * A set of rendering data in units of Materials and Textures
	 *
	 */
	abstract class SubSet {
		String subsetName;
		int[] displayListID = null;
		
		// Set lighting As Default
		final float[] specular	= {0.5f, 0.5f, 0.5f, 1f};
		final float[] diffuse	= {0.75f, 0.75f, 0.75f, 1f};
		final float[] ambient	= {0.25f, 0.25f, 0.25f, 1f};
		final float[] emission	= {0f, 0f, 0f, 0f};
		float shininess			= 8f;
		
		// Default Texture
		Texture texture = null;
		
		// Sphere Mapping Texture
		Texture		textureSphere	= null;
		boolean		textureEnvModeAdd	= false;


		boolean		textureTGA				= false;
		String		textureFileName			= null;
		float[][][]	textureCornersArray3D	= null;
		int[][][]	faceIndices3D			= null;
		
		private boolean culling = true;

		
		// VBO
		final ArrayList<MorphMaterial.MorphData> morphMaterialData = new ArrayList<>(0);
		private final int[] bufferObjectIdSubSet = new int[4];
		private IntBuffer vertexIndicesBuffer;
		
		ArrayList<int[][]>	faceIndicesArrayList	= new ArrayList<int[][]>(0);
		ArrayList<float[][]>	textureCornersArrayList	= new ArrayList<float[][]>();
		
		Vector3dbl	v1 = new Vector3dbl();
		Vector3dbl	v2 = new Vector3dbl();
		
		/**
		 * Constructor
		 */
		SubSet() {
			this("");
		}
		
		/**
		 * Constructor
		 * @param subsetName
		 */
		SubSet(String subsetName) {
			// The texture is taken from textureDefault at construction, so a later readProperties
			// does not change subsets that already exist.
			this.subsetName = subsetName;
			textureSphere = game.getTextureSphereMap();
			texture = textureDefault;
		}
	
		final boolean loadTexture(String textureFileName) {
			return loadTexture(textureFileName, 0);
		}

		/**
		 * Loads a texture; "*" separates several file names.
		 * @param textureFileName
		 * @param mode 1: sphere map, 2: additive sphere map
		 * @return true if a texture file was found
		 */
		final boolean loadTexture(String textureFileName, int mode) {
			String	METHOD_NAME = getClass().getName() + "#loadTexture(" + textureFileName + ", " + mode + ")";
			boolean	isSuccessful = false;
			// An empty name returns false before logging; a null name throws here.
			if(textureFileName.isEmpty())
				return false;
			System.out.println(METHOD_NAME + " start");
			
			// A name containing ":" is taken as an absolute path. Doubled backslashes become "/",
			// then the last single-backslash segment is tried on its own, e.g. "C:\tex\a.png"
			// retries "a.png". The full name is still tried below.
			if(textureFileName.contains(":")) {
				
				textureFileName = textureFileName.replace("\\\\", "/");
				String[] token = textureFileName.split("\\\\");
				if(token.length > 1) {
					isSuccessful = loadTexture(token[token.length - 1], mode);
				}
			}
			
			// Every "*"-separated name is loaded. Each is looked up as given, under directoryPath,
			// then under name with "/" and "\". A later name of the same kind replaces the earlier
			// texture, so "a.png*b.sph" sets both the main and the sphere texture.
			String[] token = textureFileName.split("\\*");
			for(String path: token) {
				System.out.println(METHOD_NAME + " token[" + "i" + "]:" + path);
				if(newTexture(path, mode)) {
					isSuccessful = true;
				}
				else if(newTexture(directoryPath + path, mode)) {
					isSuccessful = true;
				}
				else if(newTexture(name + "/" + path, mode)) {
					isSuccessful = true;
				}
				else if(newTexture(name + "\\" + path, mode)) {
					isSuccessful = true;
				}
			}
			if(!isSuccessful)
				System.out.println(METHOD_NAME + " file not found");
	
			System.out.println(METHOD_NAME + " return " + isSuccessful);
			return isSuccessful;
		}

		/**
		 * Returns true whenever the file exists, even if loading failed with IOException or
		 * GLException or gave a null texture. loadTexture then stops trying other paths for that
		 * name. Only a missing file or another exception returns false and lets the next candidate
		 * be tried.
		 */
		private final boolean newTexture(String textureFileName, int mode) {
			String	METHOD_NAME = getClass().getName() + "#newTexture(" + textureFileName + ", " + mode + ")";
			if(textureFileName == null)
				return false;
			
			if(textureFileName.isEmpty())
				return false;
			System.out.println(METHOD_NAME + " start");
	
			// This is set on every attempt, including names that turn out missing, so it reflects
			// the last try. Only an all-lower or all-upper "tga" ending counts.
			textureTGA = textureFileName.endsWith("tga".toLowerCase()) || textureFileName.endsWith("tga".toUpperCase());
			
			Texture	texture = null;
			try {
				texture = TextureIO.newTexture(new File(textureFileName), true);
				
				// Is Valid
				if(texture != null) {
					// sph, spa
					if(            textureFileName.endsWith(".sph")
							|| textureFileName.endsWith(".spa")
							|| mode == 1
							|| mode == 2
							) {
						// A .sph file or mode 1 fills the sphere slot in modulate mode; a .spa
						// file or mode 2 fills it in add mode. Everything else replaces the main
						// texture.
						textureSphere = texture;
						textureEnvModeAdd = textureFileName.endsWith(".spa") || mode == 2;
					}
					else
						this.texture = texture;
				}
				
				this.textureFileName = new String(textureFileName);
				return true;
			}
			catch(FileNotFoundException e) {
			}
			catch (IOException e) {
				System.err.println(METHOD_NAME + " IOException:" + e);
				return true;
			}
			catch (GLException e) {
				e.printStackTrace();
				// The main texture is cleared here even when the file was meant as a sphere map.
				this.texture = null;
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		final void setAmbient(String red, String green, String blue) {
			// A malformed string throws NumberFormatException; alpha is left as it was.
			setAmbient(Float.valueOf(red), Float.valueOf(green), Float.valueOf(blue));
		}
		
		final void setAmbient(float red, float green, float blue) {
			ambient[0] = red;
			ambient[1] = green;
			ambient[2] = blue;
		}
	
		final void setAmbient(float red, float green, float blue, float alpha) {
			ambient[0] = red;
			ambient[1] = green;
			ambient[2] = blue;
			ambient[3] = alpha;
		}
	
		final void multAmbient(float scale) {
			ambient[0] *= scale;
			ambient[1] *= scale;
			ambient[2] *= scale;
		}
		
		final void setDiffuse(String red, String green, String blue) {
			setDiffuse(red, green, blue, "1");
		}
		
		final void setDiffuse(String red, String green, String blue, String alpha) {
			setDiffuse(Float.valueOf(red), Float.valueOf(green), Float.valueOf(blue), Float.valueOf(alpha));
		}
		
		final void setDiffuse(float red, float green, float blue) {
			setDiffuse(red, green, blue, 1.0f);
		}
		
		final void setDiffuse(float red, float green, float blue, float alpha) {
			diffuse[0] = red;
			diffuse[1] = green;
			diffuse[2] = blue;
			diffuse[3] = alpha;
		}
		
		final void multDiffuse(float scale) {
			diffuse[0] *= scale;
			diffuse[1] *= scale;
			diffuse[2] *= scale;
		}
		
		final void setSpecular(String red, String green, String blue) {
			setSpecular(Float.valueOf(red), Float.valueOf(green), Float.valueOf(blue));
		}
		
		final void setSpecular(float red, float green, float blue) {
			specular[0] = red;
			specular[1] = green;
			specular[2] = blue;
		}
	
		final void setSpecular(float red, float green, float blue, float alpha) {
			specular[0] = red;
			specular[1] = green;
			specular[2] = blue;
			specular[3] = alpha;
		}
	
		final void multSpecular(float scale) {
			specular[0]	*= scale;
			specular[1]	*= scale;
			specular[2]	*= scale;
		}
		
		final void setShininess(String value) {
			setShininess(Float.valueOf(value));
		}
		
		final void setShininess(float value) {
			shininess = value;
		}
		
		final void setAlpha(String alpha) {
			setAlpha(Float.valueOf(alpha));
		}
		
		/**
		 * Alpha goes into all four colours, emission included. The mult methods scale only RGB and
		 * never touch alpha.
		 */
		final void setAlpha(float alpha) {
			ambient[3] = alpha;
			diffuse[3] = alpha;
			specular[3] = alpha;
			emission[3] = alpha;
		}
		
		final void setEmission(String red, String green, String blue) {
			setEmission(Float.valueOf(red), Float.valueOf(green), Float.valueOf(blue));
		}
		
		final void setEmission(float red, float green, float blue) {
			emission[0] = red;
			emission[1] = green;
			emission[2] = blue;
		}
	
		final void multEmission(float scale) {
			emission[0] *= scale;
			emission[1] *= scale;
			emission[2] *= scale;
		}
		final void addMorphMaterialData(MorphMaterial.MorphData data) {

			morphMaterialData.add(data);
			
		
		}
		/**
		 * Corners are taken in reverse order 2, 1, 0, which flips the winding. Element [0] of each
		 * corner is used as its position index.
		 */
		final void addNormalsTriangle(int faceIndex) {
			int[] positionsIndicesTriangle = new int[] {
					faceIndicesArrayList.get(faceIndex)[2][0],
					faceIndicesArrayList.get(faceIndex)[1][0],
					faceIndicesArrayList.get(faceIndex)[0][0]
			};
			addNormalsTriangle(faceIndex, positionsIndicesTriangle);
		}
		
		final void addNormalsTriangle(int faceIndex, int[] positionsIndicesTriangle) {

			addNormalsTriangle(faceIndex, positionsIndicesTriangle, null, false, 0, 1, 1, 1);
		}
		
	}






}
