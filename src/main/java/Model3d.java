/*
 * Loads a 3D model through one of several format subclasses, prepares its geometry, animation
 * frames and GL resources, draws it, and answers collision queries against its triangles. The
 * static loadSkinCommon and addSkinsCommon helpers try the subclass constructors in a fixed order
 * and keep the first model whose ready flag is set. makeData then transforms the vertices by the
 * model matrix, poses each animation frame, records display lists or fills buffer-object data per
 * SubSet, optionally fills a uniform triangle grid, and drops the load-time lists. The drawing
 * methods bind a shader program, set camera and model uniforms, and have each SubSet draw one
 * frame index chosen by looping, clamping or interpolating over frameIndexMax. The collision
 * methods turn a moving ball or a sphere into a range of grid cells, test each triangle once per
 * query, and average the impulses or push-outs they find.
 */
import static com.jogamp.opengl.GL.GL_ONE;
import static com.jogamp.opengl.GL.GL_ONE_MINUS_SRC_ALPHA;
import static com.jogamp.opengl.GL.GL_SRC_ALPHA;

import com.jogamp.opengl.GLException;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * 3Dモデルの描画処理を司るクラス
 */
abstract class Model3d {

	/**
	 * Must be set before any SubSet is built, because the SubSet constructor reads the sphere map
	 * from it.
	 *
	 * ゲーム。
	 */
	static Game game = null;
	/**
	 * Must be set before the static sphere-mapping helpers run.
	 *
	 * glutility.
	 */
	static GLUtility glutil = null;

	//実装中のファイルフォーマット
	static final String[] suffixes=new String[]{
			".pmx",".PMX",
			".pmd",".PMD",
			".mqo",".MQO",
			".obj",".OBJ",
			".3ds",".3DS",
			".x"  ,".X"
	};
	//法線ベクトルを利用するかどうかのフラグ
	boolean normalFlag = true;

	//IKのオン・オフを設定するフラグ
	private boolean ik = true;

	//ロード済のフラグ
	boolean ready = false;
	//拡縮の符号
	int scaleSign = 1;
	//拡縮を使用するかどうかのフラグ
	boolean scaling = true;
	//右手座標系のフラグ
	boolean handRight         = true;
	//三角ポリゴンを用意するかどうかのフラグ
	/**
	 * 三角形をグリッドに登録するかのフラグ
	 */
	boolean makeTriangles     = false;
	//当たり判定を用意するかどうかのフラグ
	boolean collision         = false;
	//ポイントスプライトにするかどうかのフラグ
	/** PointSprite. */
	boolean pointSprite       = false;
	//霧の影響を受けるかどうかのフラグ
	/** フォグの影響を受けるか。 */
	boolean fogAffected       = true;

	//カリングのフラグ
	/**
	 * カリングの有無
	 *
	 * culling.
	 */
	private boolean culling    = true;
	//ブレンド関数のパラメータ (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
	/** 入力された色の透明度(アルファ成分)を参照して描画(GL_SRC_ALPHA)。 */
	private int     blendFuncSrc  = 770;
	/** 1から入力された色の透明度を減じた値を係数とする(GL_ONE_MINUS_SRC_ALPHA)。 */
	private int     blendFuncDst  = 771;

	//ファイルパラメータ
	/** ファイル名。 */
	String filename;            //拡張子付き
	String name = "";               //拡張子なし
	String directoryPath = "";          //末尾に/か\つき
	/**
	 * Field initializers run in textual order, so this copies the empty name set on the line
	 * above; readProperties later replaces it with the pose property or the name current at that
	 * time.
	 */
	String poseFileName = this.name;    //拡張子無し
	String motionFileName = this.name;  //拡張子無し

	//ジオメトリ情報
	private final static boolean ARRAY = true;
	/**
	 * フレーム別の頂点座標配列
	 */
	private double[][][] vertexCoordinatesArray2D;                  //huge
	/**
	 * 頂点法線配列
	 */
	private double[][] normalsArray2D;                  //huge
	/**
	 * 描画に使う頂点法線配列
	 */
	private double[][] normalsArray2Dtmp;               //huge
	/**
	 * テクスチャ座標配列
	 */
	private float[][] textureCoordinatesArray2D;                    //huge
	/**
	 * 頂点別のテクスチャ座標配列
	 */
	private float[][] textureCoordinatesArray2DWhole;               //huge
	/** サブセットリスト。 */
	final ArrayList<SubSet> subsets = new ArrayList<SubSet>(0);
	/**
	 * 頂点座標リスト
	 */
	ArrayList<double[]> vertexCoordinatesArrayListWhole = new ArrayList<double[]>(0);
	/**
	 * 法線リスト
	 */
	ArrayList<double[]> normalsArrayListWhole = new ArrayList<double[]>(0);
	/**
	 * Texture coordinates in the order addTextureCoordinates received them; makeData copies them
	 * into textureCoordinatesArray2D, and release clears the list and drops it.
	 */
	ArrayList<float[]> textureCoordinatesArrayListWhole = new ArrayList<float[]>(0);

	//境界
	/**
	 * 頂点座標の最小値
	 *
	 * 最小点。
	 *
	 * Starts at the largest double so the first vertex compared always lowers it.
	 */
	final double[] min = {+Double.MAX_VALUE, +Double.MAX_VALUE, +Double.MAX_VALUE};
	/**
	 * The negative of MAX_VALUE is used, not Double.MIN_VALUE, which is the smallest positive
	 * double. Any first point therefore replaces it.
	 *
	 * 最大点。
	 *
	 * These are sentinels, so the first vertex scanned always replaces them.
	 */
	final double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
	//グリッド
	final int[] numGrids = {128, 128, 128};
	/**
	 * Cell edge length per axis. The model-level makeTriangles overwrites it with the bounding
	 * width divided by numGrids - 1, so a width of 254 with 128 cells gives 2.0.
	 */
	final double[] gridSize = {32.0, 32.0, 32.0};
	/**
	 * Computed once from gridSize at construction, so 1/32.0 gives 0.03125 per axis. Changing
	 * gridSize afterwards does not update these reciprocals, and gridSize must stay declared
	 * before this line.
	 *
	 * グリッド幅の逆数
	 *
	 * Starts as 1/32 = 0.03125 and is overwritten in makeTriangles.
	 */
	final double[] gridScale = {1.0/gridSize[0], 1.0/gridSize[1], 1.0/gridSize[2]};

	//テクスチャ、マテリアル情報
	/** シェーダプログラムID。 */
	private int     shaderProgram  = 0;
	/**
	 * Texture loaded by readProperties. Each SubSet constructor copies it as that subset's
	 * starting texture, so it only affects subsets created after readProperties ran.
	 */
	private Texture textureDefault = null;

	//変換行列
	private final double[]   matrix   = {1.0,0.0,0.0,0.0, 0.0,1.0,0.0,0.0, 0.0,0.0,1.0,0.0, 0.0,0.0,0.0,1.0};
	/**
	 * Built from the identity values in matrix. setMatrix and readProperties rebuild it as the
	 * inverted rotation plus translation and scale, and applyMatrixToVertices uses it to move
	 * vertices and bone positions.
	 */
	private final Matrix4dbl matrix4d = new Matrix4dbl(this.matrix);
	/**
	 * Model offset from the modelOffset properties or setMatrix; it becomes the translation part
	 * of both matrix and matrix4d.
	 */
	final double[] offset               = {0.0,0.0,0.0};
	/**
	 * Per-axis flags telling scaling whether to recentre that axis on its bounding-box midpoint;
	 * the initializer block that follows makes Y default to true.
	 */
	private final boolean[] adjust      = new boolean[3];
	{this.adjust[Y] = true;}
	/**
	 * Uniform scale from modelScale or setMatrix. It is applied to matrix4d, multiplied into the
	 * first twelve entries of matrix, and folded into the factor used for morph scaling.
	 */
	double scale      = 1.0;

	//ボーン情報
	final ArrayList<Bone> bones = new ArrayList<Bone>(0);
	// boneIndex[列][頂点番号]: 頂点に影響するボーンのインデクス
	int[][]   boneIndex;
	// boneWeight[列][頂点番号]: 同じ列のボーンインデクスに対応するウエイト
	float[][] boneWeight;
	// 頂点ごとに有効な列の数
	int[] boneIndexNum;                           //頂点のウェイト数
	/**
	 * Frame bounds collected while reading motion or pose files; interpolateMotionFrames merges
	 * the bone and morph pairs into frameIndexMin and frameIndexMax.
	 */
	private int boneFrameIndexMax = 0;
	private int boneFrameIndexMin = 0;
	private int morphFrameIndexMax = 0;
	private int morphFrameIndexMin = 0;
	/**
	 * フレーム番号の最大値
	 *
	 * フレーム番号最大値。
	 */
	private int frameIndexMax = 0;
	/**
	 * First frame posed in makeData. frameIndexMax ends that range and also sizes the display
	 * lists, the per-frame arrays and the modulo used when looping.
	 */
	private int frameIndexMin = 0;

	//IK情報
	private static final double angleLimitKneeMax = 1.0;
	private static final double angleLimitKneeMin = 0.0;
	private static final double angleLimitFoot    = 1.0;
	/**
	 * IK chains walked by bonePosing when both game.isIK() and this model's ik flag are true;
	 * release clears the list.
	 */
	final ArrayList<IK> ikList    = new ArrayList<IK>(0);

	//モーフ情報
	final ArrayList<Morph>      morphs      = new ArrayList<Morph>(0);
	/** モーフグループ。 */
	final ArrayList<MorphGroup> morphGroups = new ArrayList<MorphGroup>(0);

	//描画用バッファ
	/** バッファオブジェクトID。 */
	private int[][]                 bufferObjectIDs;                                //描画
	/** 位置座標。 */
	private DoubleBuffer[]          positionsBuffer;                              //描画
	/** 法線座標。 */
	private DoubleBuffer[]          normalsBuffer;                                //描画
	/** 位置座標。 */
	private double[][]              positionsArray;                                 //入力
	/** 法線座標。 */
	private double[][]              normalsArray;                                   //入力
	/** テクスチャ座標バッファ。 */
	private FloatBuffer             textureCornersBuffer; 								//入力
	/** テクスチャ座標頂点数。 */
	private int numTextureCorner = 0;

	//各上限
	private final static int BUFFER_SIZE    = 1024*128;
	final static int NUM_VERTEX_MAX         = 1024*128;
	final static int NUM_TEXTURE_CORNER_MAX = 1024*128;
	final static int NUM_NORMAL_MAX         = 1024*128;
	final static int NUM_FACE_SUB_MAX       = 1024* 64;

	//当たり判定
	final ArrayList<Sphere>           spheres   = new ArrayList<Sphere>(0);
	final ArrayList<AxisAlignedBoundingBox> boxes     = new ArrayList<AxisAlignedBoundingBox>(0);
	final ArrayList<CylinderCapsule>  capsules  = new ArrayList<CylinderCapsule>(0);
	/**
	 * 面
	 */
	final ArrayList<ArrayList<ArrayList<ArrayList<Triangle>>>> triangles = new ArrayList<ArrayList<ArrayList<ArrayList<Triangle>>>>(0);
	/**
	 * 噴射口リスト。
	 */
	private final ArrayList<JetCornFan> jets = new ArrayList<JetCornFan>(0);
	final static int TRIANGLE = 3;
	final static int SQUARE = 4;
	//包囲物タイプ
	final static int SPHERE = 0;    //球
	final static int BOX = 1;       //箱
	final static int CAPSULE = 2;   //円柱
	/**
	 * Names indexed by the SPHERE, BOX and CAPSULE constants, in that order.
	 */
	static final String[] shapeTypeString = {"sphere", "box", "capsule"};

	//各関数に渡す頂点X、法線U
	private Point3dbl[] vertexTmp = new Point3dbl[]{
			new Point3dbl(),
			new Point3dbl(),
			new Point3dbl(),
			new Point3dbl()
	};
	/**
	 * Four scratch vectors matching vertexTmp. bonePosing uses slots 1 to 3 for IK and slots 0 to
	 * boneIndexNum - 1 for weighted skinning, so a vertex may carry at most four bone weights.
	 */
	private Vector3dbl[] vectorTmp = new Vector3dbl[]{
			new Vector3dbl(),
			new Vector3dbl(),
			new Vector3dbl(),
			new Vector3dbl()
	};
	/**
	 * Reused rotation for IK steps; its angle is overwritten whenever the knee or ankle limits
	 * apply.
	 */
	private final AxisAngle4dbl      axisAngle        = new AxisAngle4dbl();

	//変換後の主要情報
	private final Point3dbl  pThat    = new Point3dbl();
	/**
	 * Output slot for the segment test in collisionBullet, whose three components are read back as
	 * weights of the triangle's corners.
	 */
	private final Point3dbl  pThatTmp = new Point3dbl();
	/**
	 * These scratch vectors are shared by every collision method, so collision calls on one model
	 * must not overlap or they overwrite each other's sums.
	 */
	private final Vector3dbl vThat    = new Vector3dbl();
	private final Vector3dbl vThatSum = new Vector3dbl();
	private final Vector3dbl vPart    = new Vector3dbl();
	/**
	 * 面の頂点インデックス
	 */
	private final int[][] index = new int[3][2];
	/**
	 * Triangles already tested in the current query. A triangle registered in several grid cells
	 * is therefore tested once; contains is a linear scan, so cost grows with the number of
	 * distinct triangles met.
	 */
	private final ArrayList<Triangle> judged = new ArrayList<Triangle>(0);

	//グリッドエリアの範囲の添字。[?][MIN or MAX]
	private final static int MIN = 0;
	private final static int MAX = 1;
	private final static int MIN_MAX = 2;
	/**
	 * Speed slots passed to Bone.getBoneFrame and Morph.getMorphFrame when pose files are read.
	 */
	private final static int SLOW = 0;
	private final static int FAST = 1;
	/**
	 * Mode values for SubSet.loadTexture: 1 loads the file as a multiplying sphere map, 2 as an
	 * additive one, and 0 decides by file extension.
	 */
	private final static int SPHERE_NONE = 0;
	private final static int SPHERE_MODULATE = 1;
	private final static int SPHERE_ADD = 2;
	/**
	 * Index names for coordinate, texture, face-index and colour arrays. For example a face corner
	 * f[c] is read as P, T and N through f[c][0], f[c][1] and f[c][2].
	 */
	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;
	static final int XYZ = 3;
	static final int W = 3;
	static final int U = 0;
	static final int V = 1;
	static final int UV = 2;
	static final int P = 0;
	static final int T = 1;
	static final int N = 2;
	static final int PTN = 3;
	static final int F = 3;
	static final int PTNF = 4;
	static final int R = 0;
	static final int G = 1;
	static final int B = 2;
	static final int RGB = 3;
	static final int A = 3;
	static final int RGBA = 4;
	/**
	 * Scratch workspace handed to the Triangle tests in the collision methods; one per model.
	 */
	private final WorkSpace   tmp;        //作業領域

	/**
	 * Stores the game and its glutil for static use; call it before any loader or draw method.
	 */
	static void init(final Game baller) {
		game = baller;
		glutil = game.glutil;
	}

	/**
	 * Only allocates the collision workspace; every list starts empty and ready stays false until
	 * makeData finishes.
	 */
	Model3d() {
		tmp = new WorkSpace();
	}

	/**
	 * Passing false for handRight runs down the overload chain below, so makeTriangles and
	 * collision are false as well.
	 */
	static final Model3d loadSkinCommon(final String name, final double radius) {
		return loadSkinCommon(name, radius, false);
	}

	/**
	 * One flag feeds handRight, makeTriangles and collision, so a right-handed load also requests
	 * the triangle grid and collision.
	 */
	static final Model3d loadSkinCommon(final String name, final boolean handRight) {
		return loadSkinCommon(name, handRight, handRight, handRight);
	}

	/**
	 * Tries the six subclass constructors in source order and returns the first model whose ready
	 * flag is set. An exception from one constructor is printed and the next is tried, so a name
	 * that none of them reads yields null after six attempts.
	 */
	static final Model3d loadSkinCommon(final String name, final boolean handRight, final boolean makeTriangles, final boolean collision) {
		//各形式で順に読み込みを試す
		Model3d skinCommon = null;
		try {
			skinCommon = new ModelWavefrontObject(name, handRight, makeTriangles, collision);
			// isReady is the success signal; a constructor that returns normally but leaves ready
			// false falls through to the next format.
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelMetasequoia(name, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelXfile(name, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelMikuMikuDance(name, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelMikuMikuDanceExtend(name, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new Model3DS(name, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		skinCommon = null;
		return skinCommon;
	}

	static final Model3d loadSkinCommon(final String name, final double radius, final boolean handRight) {
		return loadSkinCommon(name, radius, handRight, handRight);
	}

	static final Model3d loadSkinCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles) {
		return loadSkinCommon(name, radius, handRight, makeTriangles, makeTriangles);
	}

	/**
	 * Same constructor chain as the radius-less overload, with the radius forwarded to each
	 * constructor.
	 */
	static final Model3d loadSkinCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles, final boolean collision) {
		//各形式で順に読み込みを試す
		Model3d skinCommon = null;
		try {
			skinCommon = new ModelWavefrontObject(name, radius, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelMetasequoia(name, radius, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelXfile(name, radius, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelMikuMikuDance(name, radius, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelMikuMikuDanceExtend(name, radius, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new Model3DS(name, radius, handRight, makeTriangles, collision);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		skinCommon = null;
		return skinCommon;
	}

	/**
	 * Loads a numbered family of models. For "ship.obj" it strips the suffix and recurses; for
	 * "ship" it tries ship, ship_0, ship_1 and so on, stopping at the first failing ship_N with N
	 * of 1 or more. Each ready model is appended to skins and returned.
	 */
	static final ArrayList<Model3d> addSkinsCommon(final String className, final double radiusX, final double radiusY, final double radiusZ, final boolean handRight, final ArrayList<Model3d> skins) {
		//名前そのもの、_0、_1、…の順に読み込む
		final ArrayList<Model3d> result = new ArrayList<Model3d>(0);
		// The recursive call already appends to skins, so returning here keeps the models from
		// being added twice; each loader appends its own extension to the bare name.
		for(final String suffix:suffixes)	if(className.endsWith(suffix)) {result.addAll(Model3d.addSkinsCommon(className.substring(0,className.length()-suffix.length()), radiusX, radiusY, radiusZ, handRight, skins)); return result;}	//拡張子付きなら外して読み込む
		Model3d skin = null;
		skin = Model3d.loadSkinCommon(className, radiusX, radiusY, radiusZ, handRight);                if(skin!=null && skin.isReady()) result.add(skin);	//最初からあるか
		// A missing name_0 is tolerated; the loop below starts at 1 either way.
		skin = Model3d.loadSkinCommon(className+"_0", radiusX, radiusY, radiusZ, handRight);           if(skin!=null && skin.isReady()) result.add(skin); skin=null;		//最初からある数字つき
		// The loop ends at the first index whose load fails, so models numbered after a gap are
		// not loaded.
		for(int i=1;;i++) {skin = Model3d.loadSkinCommon(className+"_" + i, radiusX, radiusY, radiusZ, handRight);      if(skin!=null && skin.isReady()) result.add(skin); else {skin=null; break;}	}
		skins.addAll(result);
		return result;
	}

	/**
	 * Per-axis radius variant; makeTriangles and collision are not passed to these constructors.
	 */
	static final Model3d loadSkinCommon(final String name, final double radiusX, final double radiusY, final double radiusZ, final boolean handRight) {
		//各形式で順に読み込みを試す
		Model3d skinCommon = null;
		try {
			skinCommon = new ModelWavefrontObject(name, radiusX, radiusY, radiusZ, handRight);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelMetasequoia(name, radiusX, radiusY, radiusZ, handRight);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelXfile(name, radiusX, radiusY, radiusZ, handRight);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelMikuMikuDance(name, radiusX, radiusY, radiusZ, handRight);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new ModelMikuMikuDanceExtend(name, radiusX, radiusY, radiusZ, handRight);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skinCommon = new Model3DS(name, radiusX, radiusY, radiusZ, handRight);
			if(skinCommon != null && skinCommon.isReady()) return skinCommon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		skinCommon = null;
		return skinCommon;
	}

	/**
	 * The shorter overloads fill defaults down this chain: a null default texture, makeTriangles
	 * equal to handRight, and collision equal to makeTriangles.
	 */
	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final ArrayList<Model3d> skins) {
		return addSkinsCommon(name, radius, handRight, (Texture)null, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final Texture defaultTexture, final ArrayList<Model3d> skins) {
		return addSkinsCommon(name, radius, handRight, handRight, defaultTexture, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles, final ArrayList<Model3d> skins) {
		return addSkinsCommon(name, radius, handRight, makeTriangles, (Texture)null, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles, final boolean collision, final ArrayList<Model3d> skins) {
		return addSkinsCommon(name, radius, handRight, makeTriangles, collision, (Texture)null, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles, final Texture defaultTexture, final ArrayList<Model3d> skins) {
		return addSkinsCommon(name, radius, handRight, makeTriangles, makeTriangles, defaultTexture, skins);
	}

	/**
	 * Same suffix stripping and name, name_0, name_1 scan as the per-axis variant, using the
	 * single-radius loader.
	 */
	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles, final boolean collision, final Texture defaultTexture, final ArrayList<Model3d> skins) {
		//名前そのもの、_0、_1、…の順に読み込む
		final ArrayList<Model3d> result = new ArrayList<Model3d>(0);
		for(final String suffix:suffixes)	if(name.endsWith(suffix)) {result.addAll(Model3d.addSkinsCommon(name.substring(0,name.length()-suffix.length()), radius, handRight, makeTriangles, collision, defaultTexture, skins)); return result;}	//拡張子付きなら外して読み込む
		Model3d skin = null;
		skin = Model3d.loadSkinCommon(name, radius, handRight, makeTriangles, collision);                                 if(skin!=null && skin.isReady()) result.add(skin);	//最初からあるか
		skin = Model3d.loadSkinCommon(name+"_0", radius, handRight, makeTriangles, collision);            if(skin!=null && skin.isReady()) result.add(skin); skin=null;	//最初からある数字つき
		for(int i=1;;i++) {skin = Model3d.loadSkinCommon(name+"_" + i, radius, handRight, makeTriangles, collision);      if(skin!=null && skin.isReady()) result.add(skin); else {skin=null; break;}	}
		skins.addAll(result);
		return result;
	}

	static final ArrayList<Model3d> addSkinsCommon(final String path, final boolean handRight, final ArrayList<Model3d> skins) {
		return addSkinsCommon(path, handRight, handRight, handRight, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String path, final boolean handRight, final boolean makeTriangles, final ArrayList<Model3d> skins) {
		return addSkinsCommon(path, handRight, makeTriangles, makeTriangles, skins);
	}

	/**
	 * End of the path-only chain; the two overloads above derive makeTriangles and collision from
	 * handRight.
	 */
	private static final ArrayList<Model3d> addSkinsCommon(final String path, final boolean handRight, final boolean makeTriangles, final boolean collision, final ArrayList<Model3d> skins) {
		//名前そのもの、_0、_1、…の順に読み込む
		final ArrayList<Model3d> result = new ArrayList<Model3d>(0);
		for(final String suffix:suffixes)	if(path.endsWith(suffix)) {result.addAll(Model3d.addSkinsCommon(path.substring(0,path.length()-suffix.length()), handRight, makeTriangles, collision, skins)); return result;}	//拡張子付きなら外して読み込む
		Model3d skin = null;
		skin = Model3d.loadSkinCommon(path, handRight, makeTriangles, collision);                                         if(skin!=null && skin.isReady()) result.add(skin);	//最初からあるか
		skin = Model3d.loadSkinCommon(path+"_0", handRight, makeTriangles, collision);                   if(skin!=null && skin.isReady()) result.add(skin); skin=null;	//最初からある数字つき
		for(int i=1;;i++) {skin = Model3d.loadSkinCommon(path+"_" + i, handRight, makeTriangles, collision);              if(skin!=null && skin.isReady()) result.add(skin); else {skin=null; break;}	}
		skins.addAll(result);
		return result;
	}

	/**
	 * Uses the game's elapsed seconds as the animation clock, so looping animation advances with
	 * game time.
	 */
	static final void drawModelsLoop(final ArrayList<Model3d> models) {
		Model3d.drawModelsLoop(models, (float)game.getTimeElapsedSecond());
	}

	/**
	 * A null list draws nothing here; the other list overloads iterate without this check.
	 */
	static final void drawModelsLoop(final ArrayList<Model3d> models, final float time) {
		if(models==null) return;
		for(final Model3d model:models) model.drawModelLoop(time);
	}

	/**
	 * Times the animation by the parent's own elapsed seconds instead of the game clock.
	 */
	static final void drawModelsLoop(final ArrayList<Model3d> models, final BallMovingOriented parent) {
		Model3d.drawModelsLoop(models, parent, (float)parent.getTimeElapsedSecond());
	}

	/**
	 * A null colour is passed, so no base colour uniform is set.
	 */
	static final void drawModelsLoop(final ArrayList<Model3d> models, final BallMovingOriented parent, final float time) {
		for(final Model3d model:models) model.drawModelLoop(parent, time, null);
	}

	/**
	 * base is sent to each model's shader as its base colour uniform.
	 */
	static final void drawModelsLoop(final ArrayList<Model3d> models, final BallMovingOriented parent, final float[] base) {
		for(final Model3d model:models) model.drawModelLoop(parent, (float)parent.getTimeElapsedSecond(), base);
	}

	/**
	 * Clamp variant: an index past a model's last frame stays on that last frame instead of
	 * wrapping.
	 */
	static final void drawModelsClamp(final ArrayList<Model3d> models, final int boneFrameIndex) {
		Model3d.drawModelsClamp(models, boneFrameIndex, (float)game.getTimeElapsedSecond());
	}

	static final void drawModelsClamp(final ArrayList<Model3d> models, final int boneFrameIndex, final float time) {
		for(final Model3d model:models) model.drawModelClamp(boneFrameIndex, time);
	}

	/**
	 * The same index is wrapped per model by its own frameIndexMax + 1, so one index can drive
	 * models of different lengths.
	 */
	static final void drawModelsLoop(final ArrayList<Model3d> models, final int boneFrameIndex) {
		Model3d.drawModelsLoop(models, boneFrameIndex, (float)game.getTimeElapsedSecond());
	}

	static final void drawModelsLoop(final ArrayList<Model3d> models, final int boneFrameIndex, final float time) {
		for(final Model3d model:models) model.drawModelLoop(boneFrameIndex, time);
	}

	/**
	 * boneFrameInterpolate is a fraction of each model's own frame range, so 0.5 selects frame 30
	 * of a model whose frameIndexMax is 60.
	 */
	static final void drawModelsInterpolate(final ArrayList<Model3d> models, final double boneFrameInterpolate) {
		Model3d.drawModelsInterpolate(models, boneFrameInterpolate, (float)game.getTimeElapsedSecond());
	}

	static final void drawModelsInterpolate(final ArrayList<Model3d> models, final double boneFrameInterpolate, final float time) {
		for(final Model3d model:models) model.drawModelInterpolate(boneFrameInterpolate, time);
	}

	static final void drawModelsInterpolate(final ArrayList<Model3d> models, final double boneFrameInterpolate, final BallMovingOriented parent) {
		Model3d.drawModelsInterpolate(models, boneFrameInterpolate, parent, (float)parent.getTimeElapsedSecond());
	}

	static final void drawModelsInterpolate(final ArrayList<Model3d> models, final double boneFrameInterpolate, final BallMovingOriented parent, final float time) {
		for(final Model3d model:models) model.drawModelInterpolate(boneFrameInterpolate, parent, time);
	}

	/**
	 * モデル群を補間モードで描く
	 * 
	 * @param models
	 * @param boneFrame
	 * @param moving
	 * @param base
	 */
	static final void drawModelsInterpolate(final ArrayList<Model3d> models, double boneFrame, final BallMovingOriented moving, final float[] base) {
		// Each model uses the moving object's elapsed time and receives base as its base colour.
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
		// Works on texture unit 1 so the material texture on unit 0 stays bound, with S and T
		// coordinates generated instead of taken from the mesh. A null texture leaves the GL state
		// untouched.
		if(texture != null) {
			glutil.glActiveTexture(1);
			glutil.glEnableTexture2D();
			glutil.glEnableTextureGenST();
			// Additive mode adds the sphere map to the colour; modulate multiplies it. The flag
			// comes from a .spa file or mode 2 in newTexture.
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
		// Undoes beginSphereMapping on unit 1 and resets that unit to modulate only when additive
		// mode was used.
		if(texture != null) {
			glutil.disable(texture);
			glutil.glActiveTexture(1);
			glutil.glDisableTextureGenST();
			glutil.glDisableTexture2D();
			if(textureEnvModeAdd)
				glutil.glTexEnvModeModulate();
		}
	
	    // Runs even for a null texture, so every call leaves unit 0 active in modulate mode.
	    glutil.glActiveTexture(0);
	    glutil.glTexEnvModeModulate();
	}

	/**
	 * Reads the file dirPathName.properties and applies it to this model.
	 * @param dirPathName
	 * @return false if the file could not be read
	 */
	final boolean readProperties(String dirPathName) {
		// Missing keys keep the defaults written in each getProperty call below; flags such as
		// handRight default to their current field value.
		String	METHOD_NAME = getClass().getName() + "#readProperties("
		+ dirPathName
	+ ")";
		System.out.println(METHOD_NAME + " start");
		// The default texture is loaded from Stage.xml before the properties file is opened, so it
		// is set even when that file is missing.
		Element	element = XMLUtility.getRoot("Stage.xml");
		textureDefault = TextureUtil.loadTexture(element, dirPathName);
		
		try {
			Properties	properties = new Properties();
			// try-with-resources closes the reader before any value is parsed; a missing file
			// raises FileNotFoundException, caught below as a false return.
			try (FileReader reader = new FileReader(dirPathName + ".properties")) {
				properties.load(reader);
			}
			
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

			// Direction defaults to +Z and up to +Y; together they define the model's local axes.
			Vector3dbl	z = new Vector3dbl(
					Double.valueOf(properties.getProperty("modelDirectionX", "0")),
					Double.valueOf(properties.getProperty("modelDirectionY", "0")),
					Double.valueOf(properties.getProperty("modelDirectionZ", "1")));
			Vector3dbl	y = new Vector3dbl(
					Double.valueOf(properties.getProperty("modelUpperX", "0")),
					Double.valueOf(properties.getProperty("modelUpperY", "1")),
					Double.valueOf(properties.getProperty("modelUpperZ", "0")));
			// x = z × y, then y is rebuilt as x × z so the three axes are perpendicular even when
			// the given up vector is not. With the defaults z (0,0,1) and y (0,1,0), x is (-1,0,0)
			// and y stays (0,1,0).
			Vector3dbl x = new Vector3dbl();
			x.cross(z, y);
			y.cross(x, z);
			z.normalize();
			y.normalize();
			x.normalize();
			
			// The first three entries take negated x, so with the defaults the three rows read
			// (1,0,0), (0,1,0), (0,0,1), the identity rotation.
			matrix[ 0] = -x.getX();	matrix[ 1] = -x.getY();	matrix[ 2] = -x.getZ();	matrix[ 3] = 0;
			matrix[ 4] =  y.getX();	matrix[ 5] =  y.getY();	matrix[ 6] =  y.getZ();	matrix[ 7] = 0;
			matrix[ 8] =  z.getX();	matrix[ 9] =  z.getY();	matrix[10] =  z.getZ();	matrix[11] = 0;

			// matrix4d is set and inverted before the translation entries are written; its
			// translation and scale are set afterwards, while the array keeps the uninverted
			// rotation.
			matrix4d.set(matrix);
			matrix4d.invert();
			
			matrix[12] = offset[0];
			matrix[13] = offset[1];
			matrix[14] = offset[2];
			matrix[15] = 1;

			Vector3dbl	v3dbl_offset = new Vector3dbl(offset);

			matrix4d.setTranslation(v3dbl_offset);
			
			// Scale goes into matrix4d now, and into the array's first twelve entries only after
			// the whole try block has succeeded.
			scale = Double.valueOf(properties.getProperty("modelScale", "1"));
			System.out.println(METHOD_NAME + " modelScale:" + scale);
			matrix4d.setScale(scale);
			
			// Set jets
			clearJet();
			// Existing jets were cleared just before, so reading properties again replaces the
			// jets instead of appending; each jet is built from the same properties and its index.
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
				// Collision queries read the triangle grid that only makeTriangles fills, so
				// collision is turned off when triangles are off and the change is logged to
				// stderr.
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
			// A missing file is only logged to stdout; other failures print a stack trace. In both
			// cases fields assigned before the failure keep their new values.
			System.out.println(METHOD_NAME + " file " + dirPathName + ".properties" + " not found");
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Runs only on success. It scales the nine rotation entries plus the three zero entries of
		// the fourth column and leaves the translation at 12 to 14 unscaled; scale 2 turns the
		// default identity into a diagonal of 2, 2, 2.
		for(int i = 0; i < 12; i++)
			matrix[i] *= scale;
		System.out.println(METHOD_NAME + " matrix4d:\n" + matrix4d.toString());
		
		System.out.println(METHOD_NAME + " end");
		return true;
	}

	/**
	 * Maps the names SRC_ALPHA, ONE_MINUS_SRC_ALPHA and ONE to their GL constants. A missing key
	 * or any other text, including a lowercase spelling, returns the default, which for the two
	 * callers matches the field initialisers 770 and 771.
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
		// Matrix part of readProperties without a file: the same axis construction and the same
		// order of rotation into the array, inverting matrix4d, translation, scale, and scaling
		// the first twelve array entries. offset, directionArray and upperArray must hold at least
		// three values.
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
	 * サブセット
	 */
	abstract class SubSet {
		/**
		 * サブセット名
		 *
		 * サブセット名。
		 */
		String subsetName;
		// ディスプレイリスト
		/**
		 * DisplayListID
		 *
		 * ディスプレイリストID。
		 */
		int[] displayListID = null;

		// Set lighting As Default
		/** 鏡面反射の反射光強度。 */
		final float[] specular	= {0.5f, 0.5f, 0.5f, 1f};
		/** 拡散反射の反射光強度。 */
		final float[] diffuse	= {0.75f, 0.75f, 0.75f, 1f};
		/** 環境光の反射光強度。 */
		final float[] ambient	= {0.25f, 0.25f, 0.25f, 1f};
		/** 放射光の反射光強度。 */
		final float[] emission	= {0f, 0f, 0f, 0f};
		/** 鏡面の鋭さ。 */
		float shininess			= 8f;

		// Default Texture
		/**
		 * テクスチャ
		 *
		 * テクスチャ。
		 */
		Texture texture = null;

		// Sphere Mapping Texture
		/**
		 * 環境マップ用テクスチャ
		 *
		 * テクスチャスフィア。
		 */
		Texture		textureSphere	= null;
		/**
		 * 環境マップをあてるときに加算モードにするかのフラグ
		 *
		 * TextureEnvModeAdd。
		 * @see #makeDisplayList
		 */
		boolean		textureEnvModeAdd	= false;

		/**
		 * Set from the last path newTexture tried, before loading, so it records the attempt
		 * rather than a successful load; only the spellings tga and TGA match.
		 */
		boolean		textureTGA				= false;
		/**
		 * Path of the last file for which TextureIO.newTexture returned without throwing.
		 */
		String		textureFileName			= null;
		/**
		 * 面別のテクスチャ座標
		 *
		 * TextureCornersArray3D。
		 * E:サブセット
		 * F:テクスチャ座標（UV）
		 * G:座標
		 */
		float[][][]	textureCornersArray3D	= null;
		/**
		 * subset別の面の頂点indexで使用される頂点座標等のインデックス
		 *
		 * FaceVertexIndices3D。
		 * E:サブセット
		 * F:三角形
		 * G:法線と頂点表
		 */
		int[][][]	faceIndices3D			= null;

		/**
		 * カリングの有無
		 *
		 * culling。
		 */
		private boolean culling = true;

		// VBO
		/** モーフマテリアルデータ。 */
		final ArrayList<MorphMaterial.MorphData> morphMaterialData = new ArrayList<>(0);
		/**
		 * バッファオブジェクトID。
		 * 3に頂点IDバッファのIDが入っている。
		 */
		private final int[] bufferObjectIdSubSet = new int[4];
		/** 頂点IDバッファ。 */
		private IntBuffer vertexIndicesBuffer;

		/**
		 * 面の頂点座標等のインデックス配列リスト
		 *
		 * FaceVertexIndices。
		 */
		ArrayList<int[][]>	faceIndicesArrayList	= new ArrayList<int[][]>(0);
		/**
		 * テクスチャ座標配列リスト
		 *
		 * TextureCornersArray。
		 */
		ArrayList<float[][]>	textureCornersArrayList	= new ArrayList<float[][]>();

		/**
		 * 法線面計算用
		 *
		 * 作業用ベクトル。
		 */
		Vector3dbl	v1 = new Vector3dbl();
		/**
		 * 法線面計算用
		 *
		 * 作業用ベクトル。
		 */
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
			this.subsetName = subsetName;
			// The sphere map and colour texture are read from game and the model at construction,
			// so init and readProperties must have run for these defaults to apply; loadTexture
			// can replace either later.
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
			// An empty name fails at once; a null name throws a NullPointerException here.
			if(textureFileName.isEmpty())
				return false;
			System.out.println(METHOD_NAME + " start");
			
			// For a name containing a colon, doubled backslashes become slashes, the name is split
			// at single backslashes, and the last part is tried on its own; "C:\tex\a.png" first
			// tries "a.png". The whole name is still tried below.
			if(textureFileName.contains(":")) {
				
				textureFileName = textureFileName.replace("\\\\", "/");
				String[] token = textureFileName.split("\\\\");
				if(token.length > 1) {
					isSuccessful = loadTexture(token[token.length - 1], mode);
				}
			}
			
			// '*' separates several files, so "body.png*body.sph" loads a colour texture and a
			// sphere map in one call. Each part is tried as given, then under directoryPath, then
			// under name with a slash and with a backslash; the first candidate that loads ends
			// the search for that part.
			String[] token = textureFileName.split("\\*");
			for(String path: token) {
				System.out.println(METHOD_NAME + " token[" + "i" + "]:" + path);
				// Success of any one part makes the whole call report success.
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

		private final boolean newTexture(String textureFileName, int mode) {
			String	METHOD_NAME = getClass().getName() + "#newTexture(" + textureFileName + ", " + mode + ")";
			if(textureFileName == null)
				return false;
			
			if(textureFileName.isEmpty())
				return false;
			System.out.println(METHOD_NAME + " start");
	
			// The literal is already lowercase, so the two checks test "tga" and "TGA"; a
			// mixed-case ending is not matched.
			textureTGA = textureFileName.endsWith("tga".toLowerCase()) || textureFileName.endsWith("tga".toUpperCase());
			
			Texture	texture = null;
			try {
				// The second argument asks TextureIO to build mipmaps.
				texture = TextureIO.newTexture(new File(textureFileName), true);
				
				// Is Valid
				if(texture != null) {
					// sph, spa
					if(            textureFileName.endsWith(".sph")
							|| textureFileName.endsWith(".spa")
							|| mode == SPHERE_MODULATE
							|| mode == SPHERE_ADD
							) {
						// Files ending in .sph or .spa, or any load with mode 1 or 2, go to the
						// sphere slot; everything else replaces the colour texture. .spa or mode 2
						// also selects additive blending.
						textureSphere = texture;
						textureEnvModeAdd = textureFileName.endsWith(".spa") || mode == SPHERE_ADD;
					}
					else
						this.texture = texture;
				}
				
				// Reached even when the returned texture is null, so the call still reports
				// success.
				this.textureFileName = new String(textureFileName);
				return true;
			}
			catch(FileNotFoundException e) {
			}
			catch (IOException e) {
				// A missing file falls through to false so loadTexture tries the next candidate
				// path; a read error instead counts as success and ends the search for this part.
				System.err.println(METHOD_NAME + " IOException:" + e);
				return true;
			}
			catch (GLException e) {
				e.printStackTrace();
				// A GL failure clears the colour texture, so beginMaterial skips texturing for
				// this subset; true still stops the path search.
				this.texture = null;
				return true;
			}
			catch (Exception e) {
				// Other exceptions fall through to false, so the next candidate path is tried.
				e.printStackTrace();
			}
			return false;
		}

		final void setAmbient(String red, String green, String blue) {
			// Non-numeric text throws NumberFormatException to the caller; the same holds for
			// every String overload below.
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

		/**
		 * Scales RGB only; alpha in index 3 is left unchanged, as in the other mult methods.
		 */
		final void multAmbient(float scale) {
			ambient[0] *= scale;
			ambient[1] *= scale;
			ambient[2] *= scale;
		}

		final void setDiffuse(String red, String green, String blue) {
			// Alpha defaults to 1, so sortSubSetsByAlpha does not move the subset.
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
		 * Writes one alpha into all four colours. sortSubSetsByAlpha checks specular, diffuse and
		 * ambient, so a value below 1 moves the subset toward the end of the draw order.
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
		/**
		 * Appended in call order; beginMaterial applies the entries in that order, which matters
		 * because the multiplicative and additive kinds do not commute.
		 */
		final void addMorphMaterialData(MorphMaterial.MorphData data) {

			morphMaterialData.add(data);
			
		
		}
		final void addNormalsTriangle(int faceIndex) {
			// Collects the positions of corners 2, 1 and 0 in that order, so the normal computed
			// from them follows the reversed winding.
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

		/**
		 * 三角形の法線面を計算する<br>
		 * <br>
		 * 正規化はしない
		 *
		 * @param f		面のインデックス
		 * @param pi	頂点のインデックス
		 * @param ti	テクスチャ座標（ログ出力用）
		 * @param isNx	反転した法線も加算するか
		 * @param ni	反転した法線を加算する頂点インデックスのずらし幅
		 * @param x		反転した法線のX成分に掛ける値
		 * @param y		反転した法線のY成分に掛ける値
		 * @param z		反転した法線のZ成分に掛ける値
		 */
		final void addNormalsTriangle(int f, int[] pi, double[][] ti, boolean isNx, int ni, double x, double y, double z) {
			// Builds edge vectors from pi[0] to pi[1] and to pi[2] in the shared position list;
			// their cross product, left unnormalised, is added to the normals of all three
			// vertices, so larger faces weigh more in the vertex normal.
			String method = getClass().getName() + ".addNormalsTriangle(" + f + "," + "{" + pi[0] + "," + pi[1] + "," + pi[2] + "}," + ti + "," + isNx + "," + ni + "," + x + "," + y + "," + z + ")";
			v1.set(vertexCoordinatesArrayListWhole.get(pi[1])[0] - vertexCoordinatesArrayListWhole.get(pi[0])[0],
					vertexCoordinatesArrayListWhole.get(pi[1])[1] - vertexCoordinatesArrayListWhole.get(pi[0])[1],
					vertexCoordinatesArrayListWhole.get(pi[1])[2] - vertexCoordinatesArrayListWhole.get(pi[0])[2]);
			v2.set(vertexCoordinatesArrayListWhole.get(pi[2])[0] - vertexCoordinatesArrayListWhole.get(pi[0])[0],
					vertexCoordinatesArrayListWhole.get(pi[2])[1] - vertexCoordinatesArrayListWhole.get(pi[0])[1],
					vertexCoordinatesArrayListWhole.get(pi[2])[2] - vertexCoordinatesArrayListWhole.get(pi[0])[2]);

			// v2 becomes v1 × v2, whose length is twice the triangle's area.
			v2.cross(v1, v2);

			//	面法線リストに加算
			for (int i = 0 ; i < 3 ; ++i) {
				// Grows the normal list with zero vectors until pi[i] is a valid index, so faces
				// may name vertices beyond the normals added so far.
				while (normalsArrayListWhole.size() <= pi[i]) {
					//	最終的なnormalsArray2Dサイズになるまで配列を広げる
					normalsArrayListWhole.add(new double[3]);
				}
				normalsArrayListWhole.get(pi[i])[0] += v2.getX();
				normalsArrayListWhole.get(pi[i])[1] += v2.getY();
				normalsArrayListWhole.get(pi[i])[2] += v2.getZ();
				// Stores the normal index of corner i as pi[2 - i]; with the reversed pi from the
				// one-argument overload this is the corner's own position index, so the face reads
				// the normal accumulated at its vertex.
				faceIndicesArrayList.get(f)[i][2] = pi[2 - i];
			}
			//	反転させた面法線をずらした頂点に加算
			if (isNx) {
				// When isNx is set, the normal scaled per component by x, y and z is also added at
				// each index shifted by ni, and the next face's normal indices point there;
				// passing -1 flips that component.
				for (int i = 0 ; i < 3 ; ++i) {
					int ii = pi[i] + ni;
					while (normalsArrayListWhole.size() <= ii) {
						//	最終的なnormalsArray2Dサイズになるまで配列を広げる
						normalsArrayListWhole.add(new double[3]);
					}
					normalsArrayListWhole.get(ii)[0] += v2.getX() * x;
					normalsArrayListWhole.get(ii)[1] += v2.getY() * y;
					normalsArrayListWhole.get(ii)[2] += v2.getZ() * z;
					try {
						faceIndicesArrayList.get(f + 1)[i][2] = ii;
					} catch (IndexOutOfBoundsException e) {
						System.err.println(method + " this.faceIndicesArrayList.size(): " + faceIndicesArrayList.size());
					}
				}
			}

		}
		/**
		 * ディスプレイリストIDの確保と描画用配列の構築を行う
		 *
		 */
		private final void preMakeData() {
			// Allocates one display list per frame from 0 to frameIndexMax unless buffer objects
			// are used, then turns face normals into vertex normals and copies the face and
			// texture lists into arrays.
			String method = getClass().getName() + "#preMakeData()";
			System.out.println(method + " start");
			System.out.println(method + " subsetName:" + subsetName);
			if (game.main.bufferObject) {
			} else {
				this.displayListID = new int[frameIndexMax + 1];
				int id = 0;
				try {
					// glGenLists reserves consecutive names, so frame i gets id + i. On an
					// exception or a zero id the method returns early and the face arrays below
					// stay null.
					id = glutil.getGl().glGenLists(this.displayListID.length);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				if (id == 0) {
					//	GL#glGenLists()は、その領域があいていない場合0を返す
					System.err.println(method + " glGenLists(" + this.displayListID.length + ") displayListID:" + id);
					return;
				} else {
					for (int i = 0 ; i < this.displayListID.length ; ++i) {
						this.displayListID[i] = id + i;
					}
				}
			}


			// Vertex normals are built from faces only when face normals were added to the shared
			// list.
			if (Model3d.this.normalFlag && normalsArrayListWhole.size() > 0) {
				/* 法線面を使う場合の頂点法線を類推 */
				makeNormalsFromFaces();
			} else if (Model3d.this.normalFlag) {
				for (int v = 0 ; v < vertexCoordinatesArrayListWhole.size() ; ++v) {
					for (int xyz = 0 ; xyz < 3 ; ++xyz) {
					}
				}
			}

			/* テクスチャ座標リストを配列へ */
			this.textureCornersArray3D = new float[this.textureCornersArrayList.size()][3][2];
			for (int f = 0 ; f < this.textureCornersArrayList.size() ; f++) {
				for (int c = 0 ; c < 3 ; ++c) {
					for (int uv = 0 ; uv < 2 ; ++uv) {
						this.textureCornersArray3D[f][c][uv] =
								this.textureCornersArrayList.get(f)[c][uv];
					}
				}
			}
			textureCornersArrayList.clear();

			/* 頂点インデックス配列の構築とテクスチャ座標の書き込み */
			System.out.println(method + " this.faceIndicesArrayList.size():" + faceIndicesArrayList.size());
			// Each face becomes three corners of [P, T, N] indices; makeDisplayList and makeBuffer
			// read this array.
			faceIndices3D = new int[faceIndicesArrayList.size()][3][3];
			int 				numFace = faceIndicesArrayList.size(); // 「頂点座標等のインデックス」計算ループ用終了値

			for (int f = 0 ; f < numFace ; ++f) {
				for (int c = 0 ; c < 3 ; ++c) {
					for (int ptn = 0 ; ptn < faceIndices3D[f][c].length ; ++ptn) {
						faceIndices3D[f][c][ptn] = faceIndicesArrayList.get(f)[c][ptn];
					}
					//	テクスチャ座標の修正
					if (textureCoordinatesArray2DWhole != null && textureCoordinatesArray2D != null) {
						// Rewrites the per-vertex texture array from each corner's texture index,
						// so a position shared by faces keeps the last face's value: if face 0
						// maps position 5 to coordinate 2 and face 7 maps it to coordinate 9,
						// position 5 ends with coordinate 9.
						textureCoordinatesArray2DWhole[faceIndices3D[f][c][0]][0] = textureCoordinatesArray2D[faceIndices3D[f][c][1]][0];
						textureCoordinatesArray2DWhole[faceIndices3D[f][c][0]][1] = textureCoordinatesArray2D[faceIndices3D[f][c][1]][1];
					}
				}
			}
			System.out.println(method + " end");
		}
		/**
		 * 面の範囲を計算
		 * 
		 * @param v1	頂点座標値
		 * @param v2	頂点座標値
		 * @param v3	頂点座標値
		 * @param minmax	範囲設定するための値のリスト
		 * @return	範囲
		 */
		private final double calcTriangleRange(double v1, double v2, double v3, double[] minmax) {
			// Orders three values with at most three comparisons, writes the smallest to minmax[0]
			// and the largest to minmax[1], and returns their spread. For (3, 7, 5) the outer else
			// branch and v2 > v3 give max 7, min 3 and spread 4.
			if (v1 > v2) {
				if (v2 > v3) {
					minmax[1] = v1;
					minmax[0] = v3;
					return v1 - v3;
				} else {
					if (v1 > v3) {
						minmax[1] = v1;
						minmax[0] = v2;
						return v1 - v2;
					} else {
						minmax[1] = v3;
						minmax[0] = v2;
						return v3 - v2;
					}
				}
			} else {
				if (v1 > v3) {
					minmax[1] = v2;
					minmax[0] = v3;
					return v2 - v3;
				} else {
					if (v2 > v3) {
						minmax[1] = v2;
						minmax[0] = v1;
						return v2 - v1;
					} else {
						minmax[1] = v3;
						minmax[0] = v1;
						return v3 - v1;
					}
				}
			}
		}
		/**
		 * 三角形を作り、範囲が重なるグリッドに登録する
		 */
		final void makeTriangles() {
			// Builds one Triangle per face from posed frame 0 and registers it in each grid cell
			// its bounding box touches. The model-level makeTriangles must first set min and
			// gridScale from the same frame.
			String method = getClass().getName() + "#makeTriangles()";
			System.out.println(method + " start");
			double[]	rangeMax = {0, 0, 0};
			double[][]	minmax = new double[3][2];
			int[][] index = new int[3][2];
			int added = 0;
			System.out.println(method + " num faces : " + faceIndicesArrayList.size());
			for (int[][] f : faceIndicesArrayList) {
				int ip0 = f[0][0];
				int ip1 = f[1][0];
				int ip2 = f[2][0];
				// Reads vertexCoordinatesArray2D, so this must run before release discards it.
				Triangle triangle = new Triangle(vertexCoordinatesArray2D[0][ip0], vertexCoordinatesArray2D[0][ip1], vertexCoordinatesArray2D[0][ip2]);
				/*各捕捉範囲計算*/
				double range;
				for (int xyz = 0 ; xyz < 3 ; ++xyz) {
					range = calcTriangleRange(vertexCoordinatesArray2D[0][ip0][xyz], vertexCoordinatesArray2D[0][ip1][xyz], vertexCoordinatesArray2D[0][ip2][xyz], minmax[xyz]);
					if (rangeMax[xyz] < range) {
						rangeMax[xyz] = range;
					}
					// Cell index is (coordinate - min) × gridScale, truncated: with min 0 and
					// gridScale 0.5, a triangle spanning x from 3 to 7 covers cells 1 to 3.
					index[xyz][0] = (int)((minmax[xyz][0] - min[xyz]) * gridScale[xyz]);
					index[xyz][1] = (int)((minmax[xyz][1] - min[xyz]) * gridScale[xyz]);
				}
				// Bounds are inclusive, so a triangle inside one cell is added once and a large
				// triangle is added to every cell of its box; queries rely on the judged list to
				// test it once.
				for (int x = index[0][0] ; x <= index[0][1] ; ++x) {
					for (int y = index[1][0] ; y <= index[1][1] ; ++y) {
						for (int z = index[2][0] ; z <= index[2][1] ; ++z) {
							triangles.get(x).get(y).get(z).add(triangle);
							++added;
						}
					}
				}
			}
			System.out.println(method + " added : " + added);
			rangeMax = null;
			minmax = null;
			index = null;
			System.out.println(method + " end");
		}
		/**
		 * 法線面から法線を作る<br>
		 * <br>
		 * 面の法線を頂点ごとに足し合わせる<br>
		 */
		private final void makeNormalsFromFaces() {
			// For each face corner, adds the face normal stored at the corner's N index into the
			// normal of its P index; the result is left unnormalised.
			String method = getClass().getName() + "#makeNormalsFromFaces()";
			int c, xyz;
			for (int[][] f : faceIndicesArrayList) {
				for (c = 0 ; c < 3 ; ++c) {
					for (xyz = 0 ; xyz < 3 ; ++xyz) {
						try {
							// normalsArray2D is allocated by makeData before preMakeDisplayData
							// runs; a bad index logs the corner and stops the whole pass.
							normalsArray2D[f[c][0]][xyz] += normalsArrayListWhole.get(f[c][2])[xyz];
						} catch (Exception e) {
							e.printStackTrace();
							System.err.println(method + " c:" + c);
							System.err.println(method + " xyz:" + xyz);
							System.err.println(method + " this.faceIndicesArrayList.get(f)[c][P]:" + f[c][0]);
							System.err.println(method + " this.faceIndicesArrayList.get(f)[c][N]:" + f[c][2]);
							System.err.println(method + " this.faceIndicesArrayList.get(f)[c][T]:" + f[c][1]);
							return;
						}
					}
				}
			}
		}
		//	subsetごとにDisplayListを作る
		/**
		 * ディスプレイリストを作る
		 * 
		 * @param boneFrameIndex	骨アニメーション枠番号
		 */
		private final void makeDisplayList(int boneFrameIndex) {
			// Records frame boneFrameIndex into its display list by the first branch whose data
			// exist: texture with normals and texture coordinates, texture with per-vertex
			// coordinates and posed normals, no texture with normals, texture with per-vertex
			// coordinates only, texture with per-face coordinates, or positions alone. Each branch
			// sets the material, emits triangles from frame slot 0, then undoes texture and sphere
			// state.
			String method = getClass().getName() + "#makeDisplayList(" + boneFrameIndex + ")";
			// A zero id means glGenLists gave no name, so nothing is recorded for this frame.
			if (this.displayListID[boneFrameIndex] == 0) {
				//	GL#glGenLists()は、その領域があいていない場合0を返す
				System.err.println(method + " displayListID:" + this.displayListID[boneFrameIndex]);
				System.err.println(method + " faceIndices3D:" + this.faceIndices3D);
			} else if (this.texture != null && normalFlag && textureCornersArrayList.size() > 0 && Model3d.this.textureCoordinatesArray2DWhole != null) {	//	テクスチャマッピングで位置、法線、テクスチャ座標
				glutil.glNewList(this.displayListID[boneFrameIndex]);
				beginMaterial(boneFrameIndex);

				glutil.glBeginTriangles();
				for (int[][] f : faceIndices3D)
					for (int c = 0 ; c < 3 ; ++c) {
						int index = f[c][0];
						// Texture coordinate and normal are set before glVertex, because a vertex
						// takes the attributes current when it is emitted.
						glutil.glMultiTexCoord(0, textureCoordinatesArray2DWhole[index]);
						glutil.getGl().glNormal3dv(normalsArray2Dtmp[index], 0);
						glutil.getGl().glVertex3dv(vertexCoordinatesArray2D[0][index], 0);
					}
				glutil.getGl().glEnd();

				endSphereMapping(textureSphere, textureEnvModeAdd);
				glutil.disable(texture);
				glutil.glActiveTexture(0);
				glutil.glDisableTexture2D();
	
				// beginMaterial disabled face culling for textured subsets that do not cull, so it
				// is switched back on inside the list.
				if (!this.culling || !isCulling()) {
					glutil.glEnableCullFace();
				}
				glutil.getGl().glEndList();
			} else if (this.texture != null && Model3d.this.normalsArray2Dtmp != null && Model3d.this.normalsArray2Dtmp.length > 0 && Model3d.this.textureCoordinatesArray2DWhole != null) {	//	テクスチャマッピングで位置、法線、テクスチャ座標
				glutil.glNewList(this.displayListID[boneFrameIndex]);
				beginMaterial(boneFrameIndex);

				glutil.glBeginTriangles();
				for (int[][] f : faceIndices3D)
					for (int c = 0 ; c < 3 ; ++c) {
						int index = f[c][0];
						glutil.glMultiTexCoord(0, textureCoordinatesArray2DWhole[index]);
						glutil.getGl().glNormal3dv(normalsArray2Dtmp[index], 0);
						glutil.getGl().glVertex3dv(vertexCoordinatesArray2D[0][index], 0);
					}
				glutil.getGl().glEnd();

				glutil.disable(texture);
				endSphereMapping(textureSphere, textureEnvModeAdd);
				glutil.glActiveTexture(0);
				glutil.glDisableTexture2D();

				if (!this.culling || !isCulling()) {
					glutil.glEnableCullFace();
				}
				glutil.getGl().glEndList();
			} else if (this.texture == null && normalFlag) {	//	テクスチャがなく法線があるという想定
				glutil.glNewList(this.displayListID[boneFrameIndex]);
				beginMaterial(boneFrameIndex);

				// Without a texture beginMaterial leaves culling alone, so it is disabled here and
				// enabled again after the triangles.
				if (!this.culling || !isCulling()) {
					glutil.glDisableCullFace();
				}
				glutil.glBeginTriangles();
				for (int[][] f : faceIndices3D)
					for (int c = 0 ; c < 3 ; ++c) {
						int index = f[c][0];
						glutil.getGl().glNormal3dv(normalsArray2Dtmp[index], 0);
						glutil.getGl().glVertex3dv(vertexCoordinatesArray2D[0][index], 0);
					}
				glutil.getGl().glEnd();
				endSphereMapping(textureSphere, textureEnvModeAdd);
				if (!this.culling || !isCulling()) {
					glutil.glEnableCullFace();
				}
				glutil.getGl().glEndList();
			} else if (this.texture != null && Model3d.this.textureCoordinatesArray2DWhole != null) {	//	テクスチャマッピングで位置、テクスチャ座標
				glutil.glNewList(this.displayListID[boneFrameIndex]);
				beginMaterial(boneFrameIndex);

				glutil.glBeginTriangles();
				for (int[][] f : faceIndices3D)
					for (int c = 0 ; c < 3 ; ++c) {
						int index = f[c][0];
						glutil.glMultiTexCoord(0, textureCoordinatesArray2DWhole[index]);
						glutil.getGl().glVertex3dv(vertexCoordinatesArray2D[0][index], 0);
					}
				glutil.getGl().glEnd();

				glutil.disable(texture);
				endSphereMapping(textureSphere, textureEnvModeAdd);
				glutil.glActiveTexture(0);
				glutil.glDisableTexture2D();

				if (!this.culling || !isCulling()) {
					glutil.glEnableCullFace();
				}
				glutil.getGl().glEndList();
			} else if (this.texture != null && normalFlag && this.textureCornersArray3D != null && this.textureCornersArray3D.length > 0) {	//	テクスチャマッピングで位置、法線、面別のテクスチャ座標
				glutil.glNewList(this.displayListID[boneFrameIndex]);
				beginMaterial(boneFrameIndex);

				glutil.glBeginTriangles();

				final int numFace = this.faceIndices3D.length;
				for (int f = 0 ; f < numFace ; ++f)
					for (int c = 0 ; c < 3 ; ++c) {
						int index = faceIndices3D[f][c][0];
						// Uses the face's own texture coordinates, so a position shared by several
						// faces can carry different coordinates on each.
						glutil.glMultiTexCoord(0, textureCornersArray3D[f][c]);
						glutil.getGl().glNormal3dv(normalsArray2Dtmp[index], 0);
						glutil.getGl().glVertex3dv(vertexCoordinatesArray2D[0][index], 0);
					}
				glutil.getGl().glEnd();
				glutil.disable(texture);
				endSphereMapping(textureSphere, textureEnvModeAdd);
				glutil.glActiveTexture(0);
				glutil.glDisableTexture2D();
	
				if (!this.culling || !isCulling()) {
					glutil.glEnableCullFace();
				}
				glutil.getGl().glEndList();
			} else {
				// Positions only: no normals or texture coordinates are sent, so lighting uses
				// whatever normal is current.
				glutil.glNewList(this.displayListID[boneFrameIndex]);
				if (!this.culling || !isCulling()) {
					glutil.glDisableCullFace();
				}
				beginMaterial(boneFrameIndex);
	
				glutil.glBeginTriangles();
				for (int[][] f : faceIndices3D)
					for (int c = 0 ; c < 3 ; ++c) {
						int index = f[c][0];
						glutil.getGl().glVertex3dv(vertexCoordinatesArray2D[0][index], 0);
					}
				glutil.getGl().glEnd();
				endSphereMapping(textureSphere, textureEnvModeAdd);
				if (!this.culling || !isCulling()) {
					glutil.glEnableCullFace();
				}
				glutil.getGl().glEndList();
			}
		}

		/**
		 * <p>
		 * マテリアル
		 * </p>
		 * @param boneFrameIndex
		 */
		private final void beginMaterial(int boneFrameIndex) {
			// Works on copies of the material colours so morphs for one frame never alter the
			// stored values, applies each material morph in order, then sets the GL material and
			// binds the colour texture and sphere map.
			final float[] specularTmp = new float[4];
			final float[] diffuseTmp = new float[4];
			final float[] ambientTmp = new float[4];
			float shininessTmp = shininess;
			System.arraycopy(specular, 0, specularTmp, 0, 4);
			System.arraycopy(diffuse,  0, diffuseTmp,  0, 4);
			System.arraycopy(ambient,  0, ambientTmp,  0, 4);
			float[] blend = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
			float[] sphere = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

			for (MorphMaterial.MorphData data: morphMaterialData) {
				// Morph weight for this frame plus the contribution of every morph group.
				float value = (float)data.getMorphValue(boneFrameIndex);
				for (final MorphGroup group: morphGroups) {
					value += group.getMorphValue(data, boneFrameIndex);
				}
				// Offset 0 is multiplicative: the colour moves toward colour × morph colour by the
				// weight. Diffuse 0.8 with morph diffuse 0.5 gives 0.4 at weight 1 and 0.6 at
				// weight 0.5.
				if (data.getOffset() == 0) {
					for (int c=0;c < 3;c++) {
						diffuseTmp[c] = value *( data.getDiffuse()[c] * diffuseTmp[c]) + (1.0f - value) * diffuseTmp[c];
						specularTmp[c] = value * (data.getSpecular()[c] * specularTmp[c])  + (1.0f - value) * specularTmp[c];
						ambientTmp[c] = value * (data.getAmbient()[c] * ambientTmp[c]) + (1.0f - value) * ambientTmp[c];
						blend[c] = value * (data.getTexture()[c] * blend[c]) + (1.0f - value) * blend[c];
						sphere[c] = value * (data.getTextureSphere()[c] * sphere[c]) + (1.0f - value) * sphere[c];
					}
					diffuseTmp[3] = value * (data.getDiffuse()[3] * diffuseTmp[3]) + (1.0f - value) * diffuseTmp[3];
					shininessTmp = value * (data.getShininess() * shininessTmp) + (1.0f - value)*shininessTmp;
				} else {
					// Any other offset is additive: diffuse 0.8 plus weight 0.5 times 0.2 gives
					// 0.9. This branch also changes the alpha of the blend and sphere factors,
					// which the multiplicative branch leaves at 1.
					for (int c=0;c < 3;c++) {
						diffuseTmp[c] += value * data.getDiffuse()[c];
						specularTmp[c] += value * data.getSpecular()[c];
						ambientTmp[c] += value * data.getAmbient()[c];
						blend[c] += value * data.getTexture()[c];
						sphere[c] += value * data.getTextureSphere()[c];
					}
					diffuseTmp[3] += value * data.getDiffuse()[3];
					blend[3] += value * data.getTexture()[3];
					sphere[3] += value * data.getTextureSphere()[3];
					shininessTmp += value * data.getShininess();
				}
			}

			// マテリアルの設定
			glutil.glMaterial(specularTmp, diffuseTmp, ambientTmp, emission, shininessTmp);

			if (texture != null) {
				// アクティブテクスチャ
				glutil.glActiveTexture(0);

				// A texture combine setup from the blend factors above is issued only when
				// material morphs exist; otherwise the default environment mode stays.
				glutil.glEnableTexture2D();
				// テクスチャエンドモード
				if (morphMaterialData.size() > 0) {
					// モード
					glutil.glTexCombine(blend, textureEnvModeAdd);
				}
				// バインド
				glutil.bind(texture);
				glutil.enable(texture);
				// カリングが無効なときカリングを無効にする
				if (!(culling && Model3d.this.isCulling())) {
					// Culling is turned off unless both the subset and the model allow it.
					glutil.glDisableCullFace();
				}

				//テクスチャのリピートモードを設定 GL_REPEAT
				glutil.glTexParameterWrapRepeat();
			}

			// Sphere mapping starts last, on unit 1, and is ended by the callers after the
			// geometry.
			beginSphereMapping(textureSphere, textureEnvModeAdd);
		}

		/**
		 * <p>
		 * バッファの作成
		 * </p>
		 */
		private final void makeBuffer() {
			///////////////////////////////////////////////////////////////
			// デバッグ開始
			final String method = this.getClass().getName() + "#makeBuffer(" + ")";
			// Fills a direct native-order int buffer with the position index of every face corner,
			// creates four buffer names, and uploads the indices as a static element buffer under
			// the fourth.
			System.out.println(method + " start");
			System.out.println(method + " filename:" + filename);
			System.out.println(method + " this.subsetName:" + subsetName);
			System.out.println(method + " this.faceIndices3D:" + faceIndices3D);
			if (faceIndices3D != null) System.out.println(method + " this.faceIndices3D.length:" + faceIndices3D.length);
			// Three ints per face at four bytes each, so 100 faces take 1200 bytes; faceIndices3D
			// must already be filled by preMakeData.
			vertexIndicesBuffer = ByteBuffer.allocateDirect(faceIndices3D.length * 3 * Integer.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asIntBuffer();
			System.out.println(method + " this.vertexIndicesBuffer:" + vertexIndicesBuffer);
			System.out.println(method + " this.vertexIndicesBuffer.isDirect():" + vertexIndicesBuffer.isDirect());
			// 頂点インデックスバッファ
			for (final int[][] faceIndex3D: faceIndices3D) {
				// 集計頂点ループ
				for (int c=0;c < faceIndex3D.length;c++) {
					// 頂点インデックスバッファ
					final int index = faceIndex3D[c][0];
					vertexIndicesBuffer.put(index);
				}
			}
			vertexIndicesBuffer.rewind();
			System.out.println(method + " subsetName:" + subsetName + " this.vertexIndicesBuffer:" + vertexIndicesBuffer);
			// EBOの登録
			System.out.println(method + " this.bufferObjectIdSubSet.length:" + bufferObjectIdSubSet.length);
			// バッファの生成
			glutil.getGl().glGenBuffers(bufferObjectIdSubSet.length, bufferObjectIdSubSet, 0);
			for (int i=0;i < bufferObjectIdSubSet.length;i++) {
				System.out.println(method + " this.bufferObjectIdSubSet[" + i  + "]:"  + bufferObjectIdSubSet[i]);
			}
			System.out.println(method + " this.vertexIndicesBuffer:" + vertexIndicesBuffer);
			vertexIndicesBuffer.rewind();
			System.out.println(method + " this.vertexIndicesBuffer:" + vertexIndicesBuffer);
			// バッファのバインド
			System.out.println(method + " glBindBuffer(" + bufferObjectIdSubSet[3] + ")");
			// Index 3 holds the element buffer; its size in bytes is capacity × 32 / 8, so 300
			// indices give 1200 bytes. Positions, normals and texture coordinates use the
			// model-level bufferObjectIDs.
			glutil.glBindBufferArrayElement(bufferObjectIdSubSet[3]);
			// 静的利用の設定
			glutil.glBindBufferArrayElementStatic(vertexIndicesBuffer.capacity() * 32 / 8, vertexIndicesBuffer);
			System.out.println(method + " this.vertexIndicesBuffer:" + vertexIndicesBuffer);
			System.out.println(method + " end");
		}

		/**
		 * <p>
		 * ModelのSubSetのデッィプレイ
		 * </p>
		 * @param frameBoneIndex
		 */
		private final void drawBufferObject(int frameBoneIndex) {
			//検査
			// バッファがなければなにもしない。
			if (vertexIndicesBuffer == null) { return; }
			// サイズが０以下のときなにもしない。
			if (vertexIndicesBuffer.capacity() <= 0) { return; }
			// マテリアル
			glutil.glMaterial(specular, diffuse, ambient, emission, shininess);
			////////////////////////////////////////////////////////////////////////////////////////////////////
			//法線
			normalsBuffer[0].rewind();
			// Copies this frame's normals into the shared direct buffer and re-uploads it to frame
			// slot 0's normal buffer, so every frame reuses one GL buffer.
			normalsBuffer[0].put(normalsArray[frameBoneIndex]);
			normalsBuffer[0].rewind();
			// 法線属性の有効にする
			glutil.glEnableClientStateNormalArray();
			// バッファをバインドする。
			glutil.glBindBufferArray(bufferObjectIDs[0][2]);
			// バッファのデータを更新する。
			glutil.glBufferSubData(normalsBuffer[0]);
			// 表示する。型とステップとオフセット
			glutil.glNormalPointerDouble();
			////////////////////////////////////////////////////////////////////////////////////////////////////
			//UV
			if (texture != null) {
				// Texture coordinates were uploaded once by makeTextureBuffer, so only the pointer
				// is set here, and only when numTextureCorner is positive.
				if ((numTextureCorner > 0)) {
					//テクスチャ
					glutil.glEnableTexture2D();
					// アクティブテクスチャ
					glutil.glActiveTexture(0);
					glutil.bind(texture);
					glutil.enable(texture);
					// テクスチャ処理を使用可能に
					glutil.glEnableClientStateTextureCoordArray();
					// テクスチャ座標のストリームを設定
					textureCornersBuffer.rewind();
					// バッファをバインドする。
					glutil.glBindBufferArray(bufferObjectIDs[0][1]);
					// 表示する。型とステップとオフセット
					glutil.glTexCoordPointerFloat();
				}
			}
			////////////////////////////////////////////////////////////////////////////////////////////////////
			// 位置を有効化する。
			glutil.glEnableClientStateVertexArray();
			////////////////////////////////////////////////////////////////////////////////////////////////////
			// 位置座標
			positionsBuffer[0].rewind();
			// Positions follow the same pattern as normals: this frame's array into the shared
			// buffer, then into slot 0's position buffer.
			positionsBuffer[0].put(positionsArray[frameBoneIndex]);
			positionsBuffer[0].rewind();
			// 位置座標バッファをバインドする。
			glutil.glBindBufferArray(bufferObjectIDs[0][0]);
			// 位置データを更新する。
			glutil.glBufferSubData(positionsBuffer[0]);
			// 表示する。種類、ステップ、オフセット
			// 位置座標
			glutil.glVertexPointerDouble();
			////////////////////////////////////////////////////////////////////////////////////////////////////
			//頂点インデックスバッファ
			vertexIndicesBuffer.rewind();
			// バッファをバインドする。
			glutil.glBindBufferArrayElement(bufferObjectIdSubSet[3]);
			////////////////////////////////////////////////////////////////////////////////////////////////////
			// テクスチャ
			if (texture != null) {
				glutil.glActiveTexture(0);
				glutil.glEnableTexture2D();
			}
			// Sphere mapping brackets only the draw call, so unit 1 state does not carry into the
			// next subset.
			beginSphereMapping(textureSphere, textureEnvModeAdd);
			// DrawElementsを使う
			glutil.glDrawElementsTriangles(vertexIndicesBuffer.capacity());
			endSphereMapping(textureSphere, textureEnvModeAdd);
			// テクスチャ
			if (texture != null) {
				glutil.glActiveTexture(0);
				glutil.glDisableTexture2D();
			}
			////////////////////////////////////////////////////////////////////////////////////////////////////
			// バッファをアンバインドする。
			glutil.glBindBufferArray(0);
			// バッファをアンバインドする。
			glutil.glBindBufferArrayElement(0);
			////////////////////////////////////////////////////////////////////////////////////////////////////
			// テクスチャ処理の無効化
			if (texture != null) {
				if ((numTextureCorner > 0)) {
					glutil.disable(texture);
				}
			}
			// glFlush
			glutil.getGl().glFlush();
		}

		/**
		 * <p>
		 * サブセット表示ループ
		 * </p>
		 */
		private final void displayLoop() {
			// Game time in seconds times the motion rate gives a frame count wrapped by
			// frameIndexMax + 1: at 30 frames per second with frameIndexMax 59, time 2.5 gives 75
			// % 60 = 15.
			displayLoop(Model3d.game.getTimeElapsedSecond());
		}
		/**
		 * <p>
		 * サブセット表示ループ
		 * </p>
		 */
		private final void displayLoop(double time) {
			// 経過時間で時間インデックスを計算する。
			final int frameBoneIndex = (int)(time * Model3d.game.getMotionFPS()) % (frameIndexMax + 1);
			////////////////////////////////////////////////////////////////////////////////
			display(frameBoneIndex);
			////////////////////////////////////////////////////////////////////////////////
		}

		/**
		 * <p>
		 * サブセット表示固定
		 * </p>
		 */
		private final void displayClamp(double time) {
			// 経過時間で時間インデックスを計算する。
			final int frameBoneIndex = Math.max(0, Math.min((int)(time * Model3d.game.getMotionFPS()), frameIndexMax));
			////////////////////////////////////////////////////////////////////////////////
			display(frameBoneIndex);
			////////////////////////////////////////////////////////////////////////////////
		}

		/**
		 * display
		 * @param frameBoneIndex フレームインデックス
		 */
		private final void display(int frameBoneIndex) {
			// Point-sprite models draw inside a points primitive, opened here and closed after the
			// draw; other models enable blending with the model's source and destination factors.
			if (pointSprite ) {
				// 点のサイズ
				glutil.getGl().glPointSize(game.getUnitPointSize());
				glutil.texturePointSpriteEnable(texture, blendFuncSrc, blendFuncDst);
				glutil.glBeginPoints();
			} else {
				// 内部の色を指定した色と現在の色でブレンディングする。
				glutil.glEnableBlending(blendFuncSrc, blendFuncDst);
			}
			// The same flag chose lists or buffers in preMakeData and makeDisplayData, so it must
			// not change after makeData.
			if (game.main.bufferObject) {
				// バッファオブジェクト
				drawBufferObject(frameBoneIndex);
			} else {
				// ディスプレイリストを呼び出す
				glutil.getGl().glCallList(displayListID[frameBoneIndex]);
			}
			if (pointSprite ) {
				glutil.getGl().glEnd();
			}
		}

		/** クリア処理 */
		private final void release() {
			// Drops the load-time face and texture data once display lists or buffers hold them;
			// the face-based methods of this subset cannot run afterwards.
			faceIndices3D = null;
			faceIndicesArrayList.clear();
			faceIndicesArrayList = null;
			textureCornersArray3D = null;
			textureCornersArrayList.clear();
			textureCornersArrayList = null;
			v1 = null;
			v2 = null;
		}

		/**
		 * カリングの設定
		 * @param culling
		 */
		final void setCulling(boolean culling) {
			this.culling = culling;
		}

		/**
		 * テクスチャの取得
		 * @return texture
		 */
		final Texture getTexture() {
			return texture;
		}
		/**
		 * テクスチャの設定
		 * @param texture
		 */
		final void setTexture(Texture texture) {
			this.texture = texture;
		}
	}

	/**
	 * <p>
	 * モデル描画
	 * </p>
	 */
	final void drawModelLoop() {
		drawModelLoop((float)game.getTimeElapsedSecond());
	}

	/**
	 * <p>
	 * モデル描画
	 * </p>
	 * @param time 時間
	 */
	final void drawModelLoop(float time) {
		// The cast selects the BallMovingOriented overload with a null parent, so jets draw
		// without a parent and the shader gets the default model pose.
		drawModelLoop((BallMovingOriented)null, time, null);
	}

	/**
	 * <p>
	 * モデル描画
	 * </p>
	 * @param parent 移動中視点
	 */
	final void drawModelLoop(BallMovingOriented parent) {
		drawModelLoop(parent, (float)game.getTimeElapsedSecond(), null);
	}

	/**
	 * <p>
	 * モデル描画
	 * </p>
	 * @param parent 移動中視点
	 * @param time 時間
	 * @param color エミッシブ
	 */
	final void drawModelLoop(BallMovingOriented parent, float time, float[] color) {
		// カリングの無効化(前)
		glutil.glDisableCullFace();

		// 噴射口
		if (parent != null) {
			// Jets are drawn with culling off and before this model's shader program is bound.
			jets.stream().forEach(jet -> jet.draw(parent));
		} else {
			jets.stream().forEach(jet -> jet.draw());
		}

		// カリングの有効化
		if (game.main.culling) {
			// Culling is turned back on only when the game enables it.
			glutil.glEnableCullFace();
		}

		// シェーダープログラムの有効化。
		if (parent == null) {
			glUseProgram(time, null);
		} else {
			glUseProgram(time, parent.getFirstPersonView());
		}

		// エミッシブ
		if (color != null) {
			// The base colour uniform is set after glUseProgram, because uniforms go to the bound
			// program.
			ColliderColored.glutil.glUniform(shaderProgram, "base", color[0], color[1], color[2], color[3]);
		}

		// サブセットの描画
		for (final SubSet subset : subsets) {
			// Each subset derives its own frame from time by looping.
			subset.displayLoop(time);
		}

		// シェーダプログラムの無効化。
		ColliderColored.glutil.glUseProgram(0);
		// フォグの有効化
		if (game.main.fogEnable) {
			// Fog is re-enabled when the game uses fog; this method does not check fogAffected
			// first, unlike the clamp and index paths.
			glutil.glEnableFog();
		}
	}

	/**
	 * <p>
	 * モデル描画
	 * </p>
	 * @param boneFrameInterpolate [0:1] 0.0f開始 1.0f終了
	 * @param parent 移動中視点
	 */
	final void drawModelInterpolate(double boneFrameInterpolate, BallMovingOriented parent) {
		drawModelInterpolate(boneFrameInterpolate, parent, (float)game.getTimeElapsedSecond());
	}

	/**
	 * <p>
	 * モデル描画
	 * </p>
	 * @param boneFrameInterpolate [0:1] 0.0f開始 1.0f終了
	 * @param parent 移動中視点
	 * @param time 時間
	 */
	final void drawModelInterpolate(double boneFrameInterpolate, BallMovingOriented parent, float time) {
		// カリングの無効化(前)
		glutil.glDisableCullFace();

		// 噴射口
		for (final JetCornFan jet: jets) {
			// Jets receive the interpolation fraction as well.
			jet.draw(boneFrameInterpolate, parent);
		}

		// カリングの有効化
		if (game.main.culling) {
			glutil.glEnableCullFace();
		}

		// FirstPersonViewを渡す。
		if (parent != null) {
			// The fraction becomes a frame by truncation: with frameIndexMax 60, 0.999 gives 59
			// and only 1.0 reaches 60.
			drawModelClamp((int)(boneFrameInterpolate * frameIndexMax), time, null,  parent.getFirstPersonView());
		} else {
			drawModelClamp((int)(boneFrameInterpolate * frameIndexMax), time, null,  null);
		}
	}

	/**
	 * <p>
	 * モデル描画
	 * </p>
	 * @param boneFrameInterpolate [0:1] 0.0f開始 1.0f終了
	 * @param parent 移動中視点
	 * @param time 時間
	 * @param baseColor エミッシブ
	 */
	final void drawModelInterpolate(double boneFrameInterpolate, BallMovingOriented parent, float time, float[] baseColor) {
		// カリングの無効化(前)
		glutil.glDisableCullFace();

		// 噴射口
		if (parent != null) {
			for (final JetCornFan jet: jets) {
				jet.draw(boneFrameInterpolate, parent);
			}
		} else {
			for (final JetCornFan jet: jets) {
				jet.draw(boneFrameInterpolate);
			}
		}
		// カリングの有効化
		if (game.main.culling) {
			glutil.glEnableCullFace();
		}

		// FirstPersonViewを渡す。
		if (parent != null) {
			drawModelClamp((int)(boneFrameInterpolate * frameIndexMax), time, baseColor,  parent.getFirstPersonView());
		} else {
			drawModelClamp((int)(boneFrameInterpolate * frameIndexMax), time, baseColor,  null);
		}
	}

	/**
	 * <p>
	 * モデル描画
	 * </p>
	 * @param boneFrameInterpolate [0:1] 0.0f開始 1.0f終了
	 */
	final void drawModelInterpolate(double boneFrameInterpolate) {
		drawModelInterpolate(boneFrameInterpolate, (float)game.getTimeElapsedSecond());
	}

	/**
	 * <p>
	 * モデル描画
	 * </p>
	 * @param boneFrameInterpolate [0:1] 0.0f開始 1.0f終了
	 * @param time 時間
	 */
	final void drawModelInterpolate(double boneFrameInterpolate, float time) {
		// 噴射口
		for (final JetCornFan jet: jets) {
			jet.draw(boneFrameInterpolate);
		}
		// This overload draws jets but does not touch culling and passes no view, so the shader
		// gets the default model pose.
		drawModelClamp((int)(boneFrameInterpolate * frameIndexMax), time);
	}

	/**
	 * <p>
	 * フレーム固定で描画する
	 * </p>
	 * @param boneFrameIndex フレーム固定
	 */
	final void drawModelClamp(int boneFrameIndex) {
		drawModelClamp(boneFrameIndex, (float)game.getTimeElapsedSecond());
	}

	/**
	 * <p>
	 * フレーム固定で描画する
	 * </p>
	 * @param boneFrameIndex フレーム固定
	 * @param time 時間
	 */
	final void drawModelClamp(int boneFrameIndex, float time) {
		drawModelClamp(boneFrameIndex, time, null, null);
	}

	/**
	 * <p>
	 * フレーム固定で描画する
	 * </p>
	 * @param boneFrameIndex フレーム位置
	 * @param time 時間
	 * @param color 合成色
	 * @param fpv 移動中視点
	 */
	final void drawModelClamp(int boneFrameIndex, float time, float[] color, FirstPersonView fpv) {
		// フォグ
		if (!fogAffected) {
			// Models that ignore fog turn it off for their own draw; it is turned back on
			// afterwards only when the game enables fog.
			glutil.glDisableFog();
		}
		// シェーダープログラムの有効化。
		glUseProgram(time, fpv);
		// エミッシブ
		if (color != null) {
			ColliderColored.glutil.glUniform(shaderProgram, "base", color[0], color[1], color[2], color[3]);
		}
		// 時間
		boneFrameIndex = Math.min(boneFrameIndex, frameIndexMax);
		boneFrameIndex = Math.max(boneFrameIndex, 0);
		// 描画
		for (int i=0;i < subsets.size();i++) {
			subsets.get(i).display(boneFrameIndex);
		}
		// シェーダプログラムの無効化。
		ColliderColored.glutil.glUseProgram(0);
		// フォグの有効化
		if (game.main.fogEnable) {
			glutil.glEnableFog();
		}
	}

	/**
	 * <p>
	 * フレーム固定で描画をループする
	 * </p>
	 * @param boneFrameIndex フレーム固定
	 */
	final void drawModelLoop(int boneFrameIndex) {
		drawModelLoop(boneFrameIndex, (float)game.getTimeElapsedSecond());
	}

	/**
	 * <p>
	 * フレーム固定で描画をループする。
	 * 位置と方向持たないから
	 * </p>
	 * @param boneFrameIndex フレーム固定
	 * @param time 時間
	 */
	final void drawModelLoop(int boneFrameIndex, float time) {
		// フォグ
		if (!fogAffected) {
			glutil.glDisableFog();
		}
		// シェーダープログラムの有効化。
		glUseProgram(time);
		// 描画
		for (final SubSet subset : subsets) {
			// Wraps an explicit index: 75 with frameIndexMax 59 gives 15. Java's % keeps the sign
			// of the left operand, so the index must not be negative.
			subset.display(boneFrameIndex % (frameIndexMax + 1));
		}
		// シェーダプログラムの無効化。
		ColliderColored.glutil.glUseProgram(0);
		// フォグの有効化
		if (game.main.fogEnable) {
			glutil.glEnableFog();
		}
	}

	/**
	 * <p>
	 * FirstPersonViewのモデル描画
	 * </p>
	 * @param parent 移動中視点
	 * @param time 時間
	 * @param color エミッシブ
	 */
	final void drawModelLoop(FirstPersonView parent, float time, float[] color) {
		// カリングの無効化(前)
		glutil.glDisableCullFace();

		// 噴射口
		for (final JetCornFan jet : jets) {
			// This view-based variant draws jets without a parent whatever view is given.
			jet.draw();
		}

		// カリングの有効化
		if (game.main.culling) {
			glutil.glEnableCullFace();
		}

		// シェーダープログラムの有効化。
		if (parent == null) {
			glUseProgram(time, null);
		} else {
			glUseProgram(time, parent);
		}

		// エミッシブ
		if (color != null) {
			ColliderColored.glutil.glUniform(shaderProgram, "base", color[0], color[1], color[2], color[3]);
		}

		// サブセットの描画
		for (final SubSet subset: subsets) {
			subset.displayLoop(time);
		}

		// シェーダプログラムの無効化。
		ColliderColored.glutil.glUseProgram(0);
		// フォグの有効化
		if (game.main.fogEnable) {
			glutil.glEnableFog();
		}
	}

	/**
	 * <p>
	 * FirstPersonViewのモデル描画
	 * 中心
	 * </p>
	 * @param parent 移動中視点
	 * @param time 時間
	 * @param color エミッシブ
	 */
	final void drawModelClamp(FirstPersonView parent, float time, float[] color) {
		// カリングの無効化(前)
		glutil.glDisableCullFace();

		// 噴射口
		for (final JetCornFan jet: jets) {
			jet.draw();
		}

		// カリングの有効化
		if (game.main.culling) {
			glutil.glEnableCullFace();
		}

		// シェーダープログラムの有効化。
		if (parent == null) {
			glUseProgram(time, null);
		} else {
			glUseProgram(time, parent);
		}

		// エミッシブ
		if (color != null) {
			ColliderColored.glutil.glUniform(shaderProgram, "base", color[0],  color[1],  color[2],  color[3]);
		}

		// サブセットの描画
		for (final SubSet subset: subsets) {
			// Each subset clamps its own frame from time: at 30 frames per second with
			// frameIndexMax 59, time 2.5 stays on frame 59 and a negative time gives frame 0.
			subset.displayClamp(time);
		}

		// シェーダプログラムの無効化。
		ColliderColored.glutil.glUseProgram(0);
		// フォグの有効化
		if (game.main.fogEnable) {
			glutil.glEnableFog();
		}
	}

	/**
	 * カリング
	 * @return culling
	 */
	final boolean isCulling() {
		// Model-wide flag from readProperties; a subset draws culled only when both this and its
		// own flag are true.
		return culling;
	}

	/**
	 * glUseProgram
	 */
	private final void glUseProgram(float time) {
		glUseProgram(time, null);
	}

	/**
	 * glUseProgram
	 */
	private final void glUseProgram(float time, FirstPersonView fpv) {
		// Binds the program with the time value, then sets camera position and direction from the
		// game and model position, direction and up from the view. Without a view the model sits
		// at the origin facing -Z with +Y up.
		ColliderColored.glutil.glUseProgramWithTime(shaderProgram, time);
		ColliderColored.glutil.glUniform(shaderProgram, "cameraPosition", (float)game.getCameraPositionX(), (float)game.getCameraPositionY(), (float)game.getCameraPositionZ());
		ColliderColored.glutil.glUniform(shaderProgram, "cameraDirection", (float)game.getCameraDirectionX(), (float)game.getCameraDirectionY(), (float)game.getCameraDirectionZ());
		if (fpv != null) {
			ColliderColored.glutil.glUniform(shaderProgram, "modelPosition", fpv.getPosition());
			ColliderColored.glutil.glUniform(shaderProgram, "modelDirection", fpv.getDirection());
			ColliderColored.glutil.glUniform(shaderProgram, "modelUpper", fpv.getUpper());
		} else {
			ColliderColored.glutil.glUniform(shaderProgram, "modelPosition",  0.0f, 0.0f,  0.0f);
			ColliderColored.glutil.glUniform(shaderProgram, "modelDirection", 0.0f, 0.0f, -1.0f);
			ColliderColored.glutil.glUniform(shaderProgram, "modelUpper",     0.0f, 1.0f,  0.0f);
		}
	}

	/**
	 * <p>
	 * テクスチャ座標の追加
	 * </p>
	 * @param s U座標
	 * @param t V座標
	 */
	final void addTextureCoordinates(String s, String t) {
		addTextureCoordinates(Float.valueOf(s), Float.valueOf(t));
	}

	/**
	 * <p>
	 * テクスチャ座標の追加をする。
	 * </p>
	 * @param s U座標
	 * @param t V座標
	 */
	final void addTextureCoordinatesReverse(String s, String t) {
		// Stores V flipped as 1 - t, so t 0.25 is stored as 0.75.
		addTextureCoordinates(Float.valueOf(s), 1.0f - Float.valueOf(t));
	}

	/**
	 * texture coordinates
	 * 
	 * @param s
	 *            horizontal texture coordinate
	 * @param t
	 *            vertical texture coordinate
	 */
	final void addTextureCoordinates(float s, float t) {
		// Entries are appended in order, so a coordinate's index is its position in this list,
		// which is what face T indices refer to.
		textureCoordinatesArrayListWhole.add(new float[2]);
		int i = textureCoordinatesArrayListWhole.size() - 1;
		textureCoordinatesArrayListWhole.get(i)[0] = s;
		textureCoordinatesArrayListWhole.get(i)[1] = t;
	}

	final int getTextureCoordinatesArrayListWholeSize() {
		return textureCoordinatesArrayListWhole.size();
	}

	/**
	 * Wraps only V into [0, 1) by whole steps, so -0.25 becomes 0.75 and 2.5 becomes 0.5; U is
	 * left as given.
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

	/**
	 * Applies scaleSign to X and Z and also negates Z: with scaleSign 1 the normal (1, 2, 3) is
	 * stored as (1, 2, -3), with -1 as (-1, 2, 3).
	 */
	final void addNormal(double x, double y, double z) {
		double[] normal = new double[3];
		normal[0] = x * scaleSign;
		normal[1] = y;
		normal[2] = -z * scaleSign;
		normalsArrayListWhole.add(normal);
	}

	final int getNumNormal() {
		return normalsArrayListWhole.size();
	}

	/**
	 * Inverts Z before addVertexCoordinatesWhole applies scaleSign.
	 */
	final void addVertexCoordinatesInvert(String x, String y, String z) {
		addVertexCoordinatesWholeInvert(Double.valueOf(x), Double
				.valueOf(y), Double.valueOf(z));
	}

	final void addVertexCoordinatesWholeInvert(double x, double y, double z) {
		addVertexCoordinatesWhole(x, y, -z);
	}

	/**
	 * scaleSign multiplies X and Z but not Y, so -1 flips both axes, which amounts to a half turn
	 * about Y rather than a mirror image.
	 */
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
	 * Searches from index 1 and falls back to subset 0, so subset 0 serves as the default and is
	 * returned for any unknown name; the list must hold at least one subset.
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
	 * Returns 0 both for an unknown name and for the name of subset 0.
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

	/**
	 * Index -1 targets every subset; any other index outside the list is rejected with false.
	 */
	final boolean addMorphMaterialDataToSubSet(
			MorphMaterial.MorphData morphMaterialData) {
		String METHOD_NAME = getClass().getName()
				+ "#addMorphMaterialDataToSubSet("
				+ morphMaterialData.getSubsetIndex() + ")";
		int index = morphMaterialData.getSubsetIndex();
		System.out.println(METHOD_NAME + " index " + index);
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

	/**
	 * Uses the adjust flags last stored, which readProperties or setMatrix may have set.
	 */
	final double scaling(double absoluteScale) {

		String METHOD_NAME = getClass().getName() + "#scaling("
				+ absoluteScale + ")";

		System.out.println(METHOD_NAME + " invoked");

		return scaling(absoluteScale, adjust[0], adjust[1], adjust[2]);

	}

	/**
	 * Optionally recentres the chosen axes on their bounding-box midpoints, then scales uniformly
	 * so the largest absolute coordinate equals |absoluteScale|. Returns that coordinate as it was
	 * before scaling, or 0 for a model with no vertices or all coordinates zero.
	 */
	final double scaling(double absoluteScale, boolean adjustX,
			boolean adjustY, boolean adjustZ) {

		String METHOD_NAME = getClass().getName() + "#scaling("
				+ absoluteScale + "," + adjustX + "," + adjustY + "," + adjustZ
				+ ")";

		System.out.println(METHOD_NAME + " start");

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

			// Bounds are recomputed per axis from the current vertices before that axis is
			// recentred.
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

				// Midpoint of the axis: min -2 and max 6 give 2, so the range becomes -4 to 4.
				double stride = ((max[xyz] + min[xyz]) * 0.5);

				System.out.println(METHOD_NAME + " stride[" + xyz
						+ "] : " + stride);

				for (double[] vertex : vertexCoordinatesArrayListWhole) {

					vertex[xyz] -= stride;

				}

				switch (xyz) {

				case 0:
					// Bones move with the vertices, and bones without a child also record the
					// shift through their offset-stride setter.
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

		// calcMinMax refreshes min and max after recentring and returns the largest absolute
		// coordinate over all axes.
		double maxXYZ = calcMinMax();

		System.out.println(METHOD_NAME + " calcMinMax() : " + maxXYZ);

		if (maxXYZ == 0) {

			System.err.println(METHOD_NAME + " maxXYZ : " + maxXYZ);

			return 0;

		}

		// Largest coordinate 4 and absoluteScale -2 give size 0.5; the sign of absoluteScale is
		// ignored.
		double size = Math.abs(absoluteScale) / maxXYZ;

		System.out.println(METHOD_NAME + " size    : " + size);

		for (double[] vertex : vertexCoordinatesArrayListWhole) {

			for (int xyz = 0; xyz < 3; xyz++) {
				vertex[xyz] *= size;
			}

		}

		// Bounds are scaled in place instead of rescanned, which matches a rescan for a positive
		// factor.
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

		for (Morph morph : morphs) {
			if (morph instanceof MorphVertex) {
				MorphVertex morphVertex = (MorphVertex) morph;
				// Morphs receive size times the model scale, while vertices and bones above
				// receive size alone.
				morphVertex.scale(size * scale);
			} else if (morph instanceof MorphBone) {
				MorphBone morphBone = (MorphBone) morph;
				morphBone.scaleMove(size * scale);
			}
		}

		System.out.println(METHOD_NAME + " end");

		return maxXYZ;

	}

	/**
	 * Scales each axis so its maximum reaches |x|, |y| or |z| and requires every axis maximum to
	 * be positive, returning 0 otherwise. min and max are left at their pre-scaling values: maxima
	 * (2, 4, 1) with target (1, 1, 1) give factors 0.5, 0.25 and 1 and return 4.
	 */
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
		if ((max[0] <= 0) || (max[1] <= 0) || (max[2] <= 0)) {
			System.err.println(METHOD_NAME + " max[X]:" + max[0]);
			System.err.println(METHOD_NAME + " max[Y]:" + max[1]);
			System.err.println(METHOD_NAME + " max[Z]:" + max[2]);
			return 0;
		}
		double[] size = new double[3];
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
	 * Smallest of the three axis maxima, so maxima (2, 4, 1) give 1.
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
		// Resets the bounds to their sentinels, scans the load-time vertex list, and returns the
		// largest absolute coordinate, which can come from a minimum: a vertex at x -5 with the
		// rest inside ±3 returns 5.
		String METHOD_NAME = getClass().getName() + "#calcMinMax()";
		System.out.println(METHOD_NAME + " start");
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
	 * Same scan over the posed frame array; vertexCoordinatesArray2D holds a single frame, so
	 * frameIndex must be 0, as makeTriangles passes.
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

	/**
	 * Transforms each load-time vertex and bone position by matrix4d as a point with w 1, so
	 * translation applies, then refreshes the bounds; normals are not transformed here.
	 */
	private final void applyMatrixToVertices() {
		String METHOD_NAME = getClass().getName()
				+ "#applyMatrixToVertices()";
		System.out.println(METHOD_NAME + " start");
		Point4dbl point4d = new Point4dbl();
		for (double[] vertex : vertexCoordinatesArrayListWhole) {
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

	/**
	 * Sizes the grid from frame 0's bounds, allocates an empty list for every cell, then lets each
	 * subset insert its triangles; 128 cells per axis make 2,097,152 lists.
	 */
	private final void makeTriangles(){
		final String method=getClass().getName()+"#makeTriangles()";
		System.out.println(method+" start");
		System.out.println(method+"   maxMemory() : "+Runtime.getRuntime().maxMemory());
		System.out.println(method+" totalMemory() : "+Runtime.getRuntime().totalMemory());
		System.out.println(method+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
		calcMinMax(0);
		for(int xyz=0;xyz<3;xyz++){
			// widthMax is reset per axis, so each axis gets its own cell size: width 254 over 127
			// gaps gives 2.0 and the farthest vertex maps to cell 127. A flat axis gives width 0
			// and an infinite scale, and (int) of the resulting NaN is 0, so triangles land in
			// cell 0 on that axis.
			double widthMax=0;
			if(widthMax<max[xyz]-min[xyz]){widthMax=max[xyz]-min[xyz];}
			System.out.println(method+" number of grids["+xyz+"] : "+numGrids[xyz]);
			System.out.println(method+" width max : "+widthMax);
			gridSize[xyz]=widthMax/(double)(numGrids[xyz]-1);
			System.out.println(method+" gridSize  ["+xyz+"] : "+gridSize[xyz]);
			gridScale[xyz]=1/gridSize[xyz];
			System.out.println(method+" gridScale ["+xyz+"] : "+gridScale[xyz]);
		}
		for(int x=0;x<numGrids[0];x++){
			triangles.add(new ArrayList<ArrayList<ArrayList<Triangle>>>(numGrids[1]));
			for(int y=0;y<numGrids[1];y++){
				triangles.get(x).add(new ArrayList<ArrayList<Triangle>>(numGrids[2]));
				for(int z=0;z<numGrids[2];z++){
					triangles.get(x).get(y).add(new ArrayList<Triangle>(0));
				}
			}
		}
		System.out.println(method+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
		for(SubSet subset:subsets){subset.makeTriangles();}
		System.out.println(method+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
		System.out.println(method+" end");
	}
	// Returns the next non-empty line split by the given regex, or null at end of input or on error.
	static final String[] getLineToken(LineNumberReader file,String separaterRegex){
		// Trims each line and skips blank ones; a read error is printed and returns null, the same
		// as end of input. An empty regex splits the line into single characters.
		String line=null;
		while(true){
			try{line=file.readLine();}
			catch(IOException e){e.printStackTrace();return null;}
			if(line==null){break;}
			line=line.trim();
			if(!line.isEmpty()){break;}
		}
		if(line==null){return null;}else{return line.split(separaterRegex);}
	}
	private final void preMakeDisplayData(){
		final String method=getClass().getName()+"#preMakeDisplayData()";
		System.out.println(method+" start");
		final int numVertex=vertexCoordinatesArrayListWhole.size();
		// A per-vertex texture array is created only when there are exactly as many texture
		// coordinates as vertices; otherwise it stays null and the texture branches that need it
		// are skipped.
		if(textureCoordinatesArrayListWhole.size()==numVertex){
			textureCoordinatesArray2DWhole=new float[numVertex][2];
		}
		// Sorting comes before preMakeData, so the list order used for drawing already has
		// translucent subsets last.
		sortSubSetsByAlpha();
		int numFace=0;
		for(SubSet subset:subsets){
			numFace+=subset.faceIndicesArrayList.size();
			subset.preMakeData();
		}
		System.out.println(method+" faces : "+numFace);
		System.out.println(method+" end");
	}
	// Moves translucent subsets to the end of the list so they are drawn last.
	private final void sortSubSetsByAlpha(){
		// Walks from the end, so removing a moved entry never shifts an entry still to be visited;
		// each match is appended and then removed from its old slot.
		for(int index=subsets.size()-1;index>=0;index--){
			if(subsets.get(index).specular[3]<1f||subsets.get(index).diffuse[3]<1f||subsets.get(index).ambient[3]<1f){
				subsets.add(subsets.get(index));subsets.remove(index);
			}
		}
		// A second pass with a 0.999 threshold moves clearly translucent subsets behind those
		// whose alpha lies in [0.999, 1).
		for(int index=subsets.size()-1;index>=0;index--){
			if(subsets.get(index).specular[3]<0.999f||subsets.get(index).diffuse[3]<0.999f||subsets.get(index).ambient[3]<0.999f){
				subsets.add(subsets.get(index));subsets.remove(index);
			}
		}
	}
	/**
	 * In display-list mode records this frame for each subset; in buffer mode it builds each
	 * subset's index buffer, which does not depend on the frame.
	 */
	private final void makeDisplayData(int boneFrameIndex){
		final String method=getClass().getName()+"#makeDisplayData("+boneFrameIndex+")";
		System.out.println(method+" start");
		for(SubSet subset:subsets){
			if(!game.main.bufferObject){subset.makeDisplayList(boneFrameIndex);}
			else{subset.makeBuffer();}
		}
		System.out.println(method+" end");
	}
	// Reads a little-endian int.
	final int readInt(DataInputStream file)throws IOException{
		// DataInputStream.readInt is big-endian, so the bytes are swapped: 01 00 00 00 reads as 1.
		return Integer.reverseBytes(file.readInt());
	}
	/**
	 * Adds 2^32 to negative values, so bytes FF FF FF FF give 4294967295.
	 */
	final long readUnsignedInt(DataInputStream file)throws IOException{
		long i=readInt(file);
		if(i<0){i+=0x100000000L;}
		return i;
	}
	/**
	 * A read error is printed and yields 0, so a caller cannot tell it from a stored zero.
	 */
	final short readShort(DataInputStream file){
		short s=0;try{s=Short.reverseBytes(file.readShort());}catch(IOException e){e.printStackTrace();}
		return s;
	}
	/**
	 * Adds 2^16 to negative values, so -1 becomes 65535.
	 */
	final int readUnsignedShort(DataInputStream file){
		int i=readShort(file);
		if(i<0){i+=0x10000;}
		return i;
	}
	final float readFloat(DataInputStream file)throws IOException{
		return Float.intBitsToFloat(readInt(file));
	}
	final String readByteString(DataInputStream file,String title,Integer lenghtBytes){
		byte[] temporary=new byte[lenghtBytes];
		return readByteString(file,title,lenghtBytes,temporary);
	}
	/**
	 * Reads a fixed-length field into temporary, ends the text at the first zero or 0xfd byte,
	 * decodes it as SJIS and trims it. The raw bytes stay in temporary, which
	 * readVocaloidMotionDataFile keeps for byte-exact bone matching.
	 */
	final String readByteString(DataInputStream file,String title,Integer lenghtBytes,byte[] temporary){
		try{file.read(temporary,0,lenghtBytes);}catch(IOException e){e.printStackTrace();return "";}
		int iLimit=lenghtBytes;
		for(int i=0;i<iLimit;i++){
			if(temporary[i]==0||temporary[i]==(byte)0xfd){iLimit=i;break;}else{temporary[i]=temporary[i];}
		}
		String string=null;
		try{string=new String(temporary,0,iLimit,"SJIS");}catch(UnsupportedEncodingException e){e.printStackTrace();string="";}
		string=string.trim();lenghtBytes=iLimit;return string;
	}
	// Splits a fixed-length field at '*' into strings[0] and strings[1].
	final void readByteString(DataInputStream file,String title,int lenghtBytes,String[] strings){
		byte[] temporary=new byte[lenghtBytes];
		int iLimit=lenghtBytes;
		boolean stared=false;
		try{file.read(temporary,0,lenghtBytes);}catch(IOException e){e.printStackTrace();return;}
		for(int i=0;i<lenghtBytes;i++){
			if(temporary[i]==0||temporary[i]==(byte)0xfd){iLimit=i;break;}
			else if(temporary[i]==0x2a){
				iLimit=i;stared=true;
				for(int j=0;i<lenghtBytes;){
					if(temporary[i]==0||temporary[i]==0xfd){i=lenghtBytes;lenghtBytes=j;break;}
					else{i++;j++;}
				}
			}
		}
		// strings[0] holds the text before the first terminator or star; strings[1] is an empty
		// string unless a star was found.
		try{strings[0]=new String(temporary,0,iLimit,"SJIS");}catch(UnsupportedEncodingException e){e.printStackTrace();strings[0]="";}
		strings[0]=strings[0].trim();
		if(stared){
			try{strings[1]=new String(temporary,iLimit+1,lenghtBytes,"SJIS");}
			catch(UnsupportedEncodingException e){e.printStackTrace();strings[1]="";}
			catch(java.lang.StringIndexOutOfBoundsException e){e.printStackTrace();strings[1]="";}
			strings[1]=strings[1].trim();
		}else{strings[1]=new String("");}
		temporary=null;
	}
	// Reads a little-endian UTF-16 string by swapping byte pairs.
	final String readCharString(DataInputStream file,String title,int lenghtBytes){
		byte[] temporary=new byte[lenghtBytes];
		try{file.read(temporary);}catch(IOException e){e.printStackTrace();return "";}
		// Swaps each byte pair, turning little-endian UTF-16 into the big-endian order that Java's
		// UTF-16 decoder assumes without a byte-order mark; lenghtBytes must be even for the last
		// swap to stay inside the array.
		for(int i=0;i<lenghtBytes;i+=2){byte w=temporary[i];temporary[i]=temporary[i+1];temporary[i+1]=w;}
		String string=null;
		try{string=new String(temporary,0,lenghtBytes,"UTF16");}catch(UnsupportedEncodingException e){e.printStackTrace();string="";}
		string=string.trim();temporary=null;return string;
	}
	/**
	 * Reads one byte at a time, up to 0x20000 bytes, and consumes the zero byte that ends the
	 * string.
	 */
	final String readByteString(DataInputStream file,String title){
		int iLimit=0x20000;
		byte[] temporary=new byte[iLimit];
		try{for(int i=0;i<iLimit;i++){
			temporary[i]=file.readByte();
			if(temporary[i]==0||temporary[i]==0xfd){iLimit=i;break;}
		}}
		catch(IOException e){e.printStackTrace();}
		String string=null;
		try{string=new String(temporary,0,iLimit,"SJIS");}catch(UnsupportedEncodingException e){e.printStackTrace();string="";}
		string.trim();
		temporary=null;
		return string;
	}
	/**
	 * Both names read a fixed-length field through the same path.
	 */
	final String readByteString(DataInputStream file,int lenghtBytes){return readByteString(file,"",Integer.valueOf(lenghtBytes));}
	final String getByteString(DataInputStream file,int lenghtBytes){return readByteString(file,"",Integer.valueOf(lenghtBytes));}
	/**
	 * Linear search by name, returning the first match or null.
	 */
	final Bone getBone(String string){
		for(Bone bone:bones){if(bone.getName().equals(string)){return bone;}}
		return null;
	}
	/**
	 * Truncates or zero-pads each stored name to bytes.length before comparing, so bytes after the
	 * terminator inside the field must also match.
	 */
	final Bone getBone(byte[] bytes){
		for(Bone bone:bones){
			if(bone.getNameBytes()!=null){
				if(Arrays.equals(Arrays.copyOf(bone.getNameBytes(),bytes.length),bytes)){return bone;}
			}
		}
		return null;
	}
	final Morph getMorph(String string){
		for(Morph morph:morphs){if(morph.getName().equals(string)){return morph;}}
		return null;
	}
	/**
	 * Prefers a _SLOW/_FAST pair, _SLOW at frame 0 and _FAST at frame motionFPS/2. If the base
	 * name already ends in _SLOW or _FAST, or either file fails, it falls back to base.vpd and
	 * then base_0.vpd, base_1.vpd and so on, loading each into both speed slots at frame 0; that
	 * path returns without changing the frame bounds or interpolating.
	 */
	final void readVocaloidPoseDataFiles(String string){
		final String method=getClass().getName()+"#readVocaloidPoseDataFiles("+string+")";
		if(string.endsWith("_SLOW")||string.endsWith("_FAST")
			||!readVocaloidPoseDataFile((string+"_SLOW.vpd"),SLOW,0)
			||!readVocaloidPoseDataFile((string+"_FAST.vpd"),FAST,game.getMotionFPS()/2)){
			if(readVocaloidPoseDataFile((string+".vpd"),SLOW,0)){
				readVocaloidPoseDataFile((string+".vpd"),FAST,0);
			}
			for(int i=0;;i++){
				if(readVocaloidPoseDataFile((string+"_"+i+".vpd"),SLOW,0)){
					readVocaloidPoseDataFile((string+"_"+i+".vpd"),FAST,0);
				}else{break;}
			}
			return;
		}
		System.out.println(method+" game.getMotionFPS() : "+game.getMotionFPS());
		// Frame range becomes 0 to motionFPS/2, so 0 to 15 at 30 frames per second, and
		// interpolateMotionFrames runs over it.
		boneFrameIndexMin=0;
		boneFrameIndexMax=game.getMotionFPS()/2;
		morphFrameIndexMin=0;
		morphFrameIndexMax=game.getMotionFPS()/2;
		interpolateMotionFrames();
	}
	// Reads bone poses in a first pass and morph values in a second pass over the same file.
	private final boolean readVocaloidPoseDataFile(String string,int speed,int frameIndexMax){
		final String method=getClass().getName()+"#readVocaloidPoseDataFile("+string+","+speed+","+frameIndexMax+")";
		LineNumberReader file=null;
		// A missing file returns false before anything is read.
		try{file=new LineNumberReader(new FileReader(string));}catch(FileNotFoundException e){return false;}
		System.out.println(method+" read start");
		boolean result=true;
		try{
			int numBoneTotal=0;
			// Skips two lines, the first split into single characters, and takes the first token
			// of the third as the bone count, which is only logged.
			String[] token=getLineToken(file,"");
			token=getLineToken(file,"[\\s;]+");
			token=getLineToken(file,"[\\s;]+");
			numBoneTotal=Integer.valueOf(token[0]);
			System.out.println(method+" numBoneTotal : "+numBoneTotal);
			int b=0;
			while(true){
				// Splitting on whitespace and braces turns "Bone0{head" into "Bone0" and "head",
				// so token[1] is the bone name.
				token=getLineToken(file,"[\\s{}]+");
				if(token==null){
					System.out.println(method+" numBone      : "+b);
					file.close();
					break;
				}
				if(token.length<1||token[0].isEmpty()){continue;}
				if(!token[0].startsWith("Bone")){continue;}
				Bone bone;
				bone=getBone(token[1]);
				if(bone==null){System.out.println(method+" bone["+b+"] "+token[1]+" not found");continue;}
				BoneFrame boneFrame=bone.getBoneFrame(speed);
				// Stores the frame index the caller passed; the next two lines hold the three
				// translation values and the four rotation values.
				boneFrame.setFrameIndex(frameIndexMax);
				token=getLineToken(file,"[\\s,;]+");
				boneFrame.addTranslate(
					Double.valueOf(token[0]),Double.valueOf(token[1]),Double.valueOf(token[2]));
				token=getLineToken(file,"[\\s,;]+");
				System.out.println(
					method+" "+bone.getName()+" rotation "+
					boneFrame.mulRotate(
						Double.valueOf(token[0]),Double.valueOf(token[1]),Double.valueOf(token[2]),Double.valueOf(token[3])));
				b++;
			}
		}
		catch(OutOfMemoryError e){e.printStackTrace();result=false;try{file.close();}catch(IOException ex){ex.printStackTrace();}game.garbageCollection();return result;}
		catch(Exception e){e.printStackTrace();result=false;try{file.close();}catch(IOException ex){ex.printStackTrace();}game.garbageCollection();return result;}
		// Reopens the file for a second pass that reads morph values after the same header skip.
		try{file=new LineNumberReader(new FileReader(string));}catch(FileNotFoundException e){System.err.println(method+" file not found");return false;}
		try{
			int numMorphTotal=0;
			result=true;
			String[] token=getLineToken(file,"");
			token=getLineToken(file,"[\\s;]+");
			token=getLineToken(file,"[\\s;]+");
			numMorphTotal=Integer.valueOf(token[0]);
			System.out.println(method+" numTotal : "+numMorphTotal);
			int m=0;
			while(true){
				token=getLineToken(file,"[\\s{}]+");
				if(token==null){
					System.out.println(method+" numMorph     : "+m);
					file.close();
					break;
				}
				if(token.length<1||token[0].isEmpty()){continue;}
				if(!token[0].startsWith("Morph")){continue;}
				Morph morph;
				morph=getMorph(token[1]);
				if(morph==null){System.out.println(method+" morph["+m+"] "+token[1]+" not found");continue;}
				MorphFrame morphFrame=morph.getMorphFrame(speed);
				if(morphFrame!=null){
					morphFrame.setFrameIndex(frameIndexMax);
					token=getLineToken(file,"[\\s,;]+");
					// Only the first token of the following line is read, as the morph weight.
					morphFrame.setValue(Double.valueOf(token[0]));
					System.out.println(
						method+" "+morph.getName()+" value:"+morphFrame.getValue());
				}
				m++;
			}
		}
		catch(OutOfMemoryError e){e.printStackTrace();result=false;try{file.close();}catch(IOException ex){ex.printStackTrace();}game.garbageCollection();return result;}
		catch(Exception e){e.printStackTrace();result=false;try{file.close();}catch(IOException ex){ex.printStackTrace();}game.garbageCollection();return result;}
		System.out.println(method+" end");
		return result;
	}

	/**
	 * Parses the binary motion file: a 30-byte header, a name of 10 or 20 bytes, bone key frames
	 * of 111 bytes each and morph key frames of 23 bytes each, all little-endian. Frame numbers
	 * are rescaled from 30 per second to the game's motion rate, and interpolateMotionFrames then
	 * fills the frame range.
	 */
	final boolean readVocaloidMotionDataFile(String filename) {
		String MTHN = this.getClass().getName()+"#readVocaloidMotionDataFile("+filename+")";
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		} catch (FileNotFoundException e) {
			return false;
		}
		System.out.println(MTHN+" read start");
		boolean b = true;
		try {
			String header=readByteString(in,"header",30);
			System.out.println(MTHN+" header:"+header);
			// The name field is 10 bytes long for that exact header text and 20 bytes for any
			// other.
			String name=readByteString(in,"name",header.equals("Vocaloid Motion Data file") ? 10 : 20);
			System.out.println(MTHN+" name:"+name);
			int numBoneFrame = readInt(in);
			System.out.println(MTHN+" numBoneFrame:"+numBoneFrame);
			System.out.println(MTHN+" motionFPS:"+game.getMotionFPS());
			for (int i=0; i<numBoneFrame; i++) {
				try {
					byte[] boneNameByte = new byte[15];
					Integer l = boneNameByte.length;
					String boneName = readByteString(in,"boneName",l,boneNameByte);
					BoneFrame boneFrame = new BoneFrame(boneName);
					boneFrame.setNameBytes(Arrays.copyOf(boneNameByte,l));
					// Rescaling truncates: frame 45 at motion rate 60 becomes 90, and frame 1 at
					// rate 15 becomes 0.
					int frameIndex = readInt(in)*game.getMotionFPS()/30;
					// A negative index ends the bone loop, and parsing continues with the morph
					// count.
					if (frameIndex<0) {
						System.err.println(MTHN+" "+i+" frameIndex:"+frameIndex+"<0");
						break;
					}
					boneFrame.setFrameIndex(frameIndex);
					// Tracks the largest frame seen; interpolation later covers the range up to
					// it.
					if (boneFrameIndexMax < frameIndex) boneFrameIndexMax = frameIndex;
					if (boneFrameIndexMin > frameIndex) boneFrameIndexMin = frameIndex;

					float x = readFloat(in);
					float y = readFloat(in);
					float z = readFloat(in);
					boneFrame.addTranslate(x,y,z);

					float qx = readFloat(in);
					float qy = readFloat(in);
					float qz = readFloat(in);
					float qw = readFloat(in);
					boneFrame.mulRotate(qx,qy,qz,qw);

					// 残りの64バイトは読み飛ばす
					in.skipBytes(64);

					// Byte-exact name match first, then the decoded text, so a name whose bytes
					// after the terminator differ still matches by text.
					Bone bone = getBone(boneFrame.getNameBytes());
					if (bone==null) bone = getBone(boneName);
					if (bone==null) {
						System.out.println(MTHN+" boneFrame["+i+"] "+boneName+" not found");
					} else {
						bone.addBoneFrame(boneFrame);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					b = false;
					// On any failure the bone frames read so far stay attached to their bones and
					// the method returns false without interpolating.
					game.garbageCollection();
					return b;
				} catch (EOFException e) {
					System.err.println(MTHN+" boneFrame["+i+"] error");
					e.printStackTrace();
					b = false;
					game.garbageCollection();
					return b;
				} catch (Exception e) {
					System.err.println(MTHN+" boneFrame["+i+"] error");
					e.printStackTrace();
					b = false;
					game.garbageCollection();
					return b;
				}
			}
			// Morph section: a count, then per entry a 15-byte name, a frame rescaled like bone
			// frames, and a weight; unknown morph names are logged and skipped.
			int numMorphFrame = readInt(in);
			for (int i=0; i<numMorphFrame; i++) {
				byte[] morphNameByte = new byte[15];
				Integer l = morphNameByte.length;
				String morphName = readByteString(in,"morphName",l,morphNameByte);
				int frameIndex = readInt(in)*game.getMotionFPS()/30;
				if (frameIndex<0) {
					System.err.println(MTHN+" "+i+" frameIndex:"+frameIndex+"<0");
					break;
				}
				float value = readFloat(in);
				Morph morph = getMorph(morphName);
				if (morph==null) {
					System.err.println(MTHN+" morphFrame["+i+"] "+morphName+" not found");
				} else {
					morph.addMorphFrame(new MorphFrame(morph,frameIndex,value));
					if (morphFrameIndexMax < frameIndex) morphFrameIndexMax = frameIndex;
					if (morphFrameIndexMin > frameIndex) morphFrameIndexMin = frameIndex;
				}
			}
			// Interpolation runs only after both sections were read without an IOException.
			interpolateMotionFrames();
		} catch (IOException e) {
			e.printStackTrace();
			b = false;
			game.garbageCollection();
			return b;
		} finally {
			// The finally block closes the stream on every path after it was opened, including the
			// early returns inside the bone loop.
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println(MTHN+" end");
		return b;
	}

	/**
	 * Merges the bone and morph ranges into frameIndexMin and frameIndexMax and has each bone and
	 * morph fill its frames up to frameIndexMax; makeData later builds one display list or array
	 * pair per frame in that range.
	 */
	private final void interpolateMotionFrames() {
		String methodName=getClass().getName()+"#interpolateMotionFrames()";
		System.out.println(methodName+" start");
		System.out.println(methodName+" boneFrameIndexMin  : "+boneFrameIndexMin);
		System.out.println(methodName+" boneFrameIndexMax  : "+boneFrameIndexMax);
		System.out.println(methodName+" bones.size()       : "+bones.size());
		System.out.println(methodName+" morphFrameIndexMin : "+morphFrameIndexMin);
		System.out.println(methodName+" morphFrameIndexMax : "+morphFrameIndexMax);
		System.out.println(methodName+" morphs.size()      : "+morphs.size());
		frameIndexMin=Math.min(boneFrameIndexMin,morphFrameIndexMin);
		frameIndexMax=Math.max(boneFrameIndexMax,morphFrameIndexMax);
		for (Bone b: bones) {
			b.interpolateBoneFrames(frameIndexMax);
		}
		for (Morph m: morphs) {
			m.interpolateFrames(frameIndexMax);
		}
		System.out.println(methodName+" end");
	}

	/**
	 * Turns the load-time lists into drawable data in a fixed order: texture and normal arrays,
	 * matrix transform, optional buffer objects, preMakeDisplayData, per-frame posing and
	 * recording, optional triangle grid, shader lookup, and release of load-time data. ready
	 * becomes true only at the end.
	 */
	final void makeData() {
		String methodName=getClass().getName()+"#makeData()";
		System.out.println(methodName+" start");
		System.out.println(methodName+"   maxMemory() : "+Runtime.getRuntime().maxMemory());
		System.out.println(methodName+" totalMemory() : "+Runtime.getRuntime().totalMemory());
		System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
		System.out.println(methodName+" textureCoordinatesArrayListWhole.size():"+textureCoordinatesArrayListWhole.size());
		textureCoordinatesArray2D = new float[textureCoordinatesArrayListWhole.size()][2];
		for (int c=0; c<textureCoordinatesArray2D.length; c++) {
			for (int i=0; i<textureCoordinatesArray2D[c].length; i++) {
				textureCoordinatesArray2D[c][i]=textureCoordinatesArrayListWhole.get(c)[i];
			}
		}
		System.out.println(methodName+"  vertexCoordinatesArrayListWhole.size():"+vertexCoordinatesArrayListWhole.size());
		// Zero-filled per-vertex normals, summed by makeNormalsFromFaces during
		// preMakeDisplayData.
		normalsArray2D = new double[vertexCoordinatesArrayListWhole.size()][3];
		System.out.println(methodName+"  boneFrameIndexMax:"+boneFrameIndexMax);
		System.out.println(methodName+" morphFrameIndexMax:"+morphFrameIndexMax);
		System.out.println(methodName+"      frameIndexMax:"+frameIndexMax);
		// One frame slot only; bonePosing overwrites it for each frame in turn, and display lists
		// or the per-frame arrays keep each result.
		vertexCoordinatesArray2D = new double[1][vertexCoordinatesArrayListWhole.size()][3];
		System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
		// Vertices are transformed before any frame is built, so normals, bounds and the grid all
		// use transformed coordinates.
		applyMatrixToVertices();
		if (game.main.bufferObject) {
			// Buffer mode creates three buffer names per frame, but data go only into slot 0's
			// buffers; per-frame positions and normals live in positionsArray and normalsArray and
			// are uploaded at draw time.
			bufferObjectIDs = new int[frameIndexMax+1][3];
			for (int[] b: bufferObjectIDs) {
				glutil.getGl().glGenBuffers(b.length, b, 0);
			}
			positionsBuffer = new DoubleBuffer[frameIndexMax+1];
			normalsBuffer = new DoubleBuffer[frameIndexMax+1];
			// Direct native-order buffers sized as vertices × 3 doubles × 8 bytes, so 1000
			// vertices take 24000 bytes.
			positionsBuffer[0] = ByteBuffer.allocateDirect(vertexCoordinatesArray2D[0].length*3*Double.SIZE/Byte.SIZE).order(ByteOrder.nativeOrder()).asDoubleBuffer();
			normalsBuffer[0] = ByteBuffer.allocateDirect(normalsArray2D.length*3*Double.SIZE/Byte.SIZE).order(ByteOrder.nativeOrder()).asDoubleBuffer();
			System.out.println(methodName+" positionsBuffer : "+positionsBuffer);
			System.out.println(methodName+"   normalsBuffer : "+normalsBuffer);
			System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
			System.out.println(methodName+" positionsBuffer["+(0)+"]:"+positionsBuffer[0]);
			System.out.println(methodName+" positionsBuffer["+(0)+"].isDirect():"+positionsBuffer[0].isDirect());
			System.out.println(methodName+" glBindBuffer(GL_ARRAY_BUFFER,"+bufferObjectIDs[0][0]+")");
			glutil.glBindBufferArray(bufferObjectIDs[0][0]);
			// Dynamic draw, because drawBufferObject replaces the contents each time it draws.
			glutil.glBufferDataDynamicDraw(positionsBuffer[0].capacity()*Double.SIZE/Byte.SIZE, positionsBuffer[0]);
			System.out.println(methodName+" positionsBuffer["+(0)+"]:"+positionsBuffer[0]);
			System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
			System.out.println(methodName+" normalsBuffer["+(0)+"]:"+normalsBuffer[0]);
			System.out.println(methodName+" normalsBuffer["+(0)+"].isDirect():"+normalsBuffer[0].isDirect());
			System.out.println(methodName+" glBindBuffer(GL_ARRAY_BUFFER,"+bufferObjectIDs[0][2]+")");
			glutil.glBindBufferArray(bufferObjectIDs[0][2]);
			glutil.glBufferDataDynamicDraw(normalsBuffer[0].capacity()*Double.SIZE/Byte.SIZE, normalsBuffer[0]);
			System.out.println(methodName+" normalsBuffer["+(0)+"]:"+normalsBuffer[0]);
			System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
			// One flattened array per frame: 1000 vertices and frameIndexMax 59 give 60 arrays of
			// 3000 doubles for positions and the same for normals.
			positionsArray = new double[frameIndexMax+1][vertexCoordinatesArray2D[0].length*3];
			normalsArray = new double[frameIndexMax+1][normalsArray2D.length*3];
			System.out.println(methodName+" positionsArray : "+positionsArray);
			System.out.println(methodName+"   normalsArray : "+normalsArray);
			System.out.println(methodName+" freeMemory()   : "+Runtime.getRuntime().freeMemory());
		}
		preMakeDisplayData();
		// Without bone weights the model is static: frame 0 is copied from the load-time list and
		// built once.
		if (boneIndexNum == null) {
			for (double[][] vertexFrame: vertexCoordinatesArray2D) {
				for (int p=0; p<vertexFrame.length; p++) {
					for (int i=0; i<vertexFrame[p].length; i++) {
						vertexFrame[p][i]=vertexCoordinatesArrayListWhole.get(p)[i];
					}
				}
			}
			// The static path shares the normal array instead of copying it.
			normalsArray2Dtmp=normalsArray2D;
			// Packs frame 0 into the per-frame arrays and uploads texture coordinates;
			// makeDisplayData then builds each subset's index buffer.
			if (game.main.bufferObject) {
				makeBuffer(0);
				makeTextureBuffer();
			}
			makeDisplayData(0);
		} else {
			// Skinned path: a separate array receives posed normals while normalsArray2D keeps the
			// rest pose.
			normalsArray2Dtmp=new double[vertexCoordinatesArrayListWhole.size()][3];
			// Poses and stores each frame from frameIndexMin to frameIndexMax; if storing a frame
			// fails, frameIndexMax drops to the last stored frame so drawing stays in range.
			for (int i=frameIndexMin; i<=frameIndexMax; i++) {
				bonePosing(i);
				if (game.main.bufferObject) {
					if (!makeBuffer(i)) {
						Main.garbageCollection();
						frameIndexMax=i-1;
						break;
					}
				} else {
					makeDisplayData(i);
				}
			}
			// Index buffers do not depend on the frame, so buffer mode builds them once after
			// posing.
			if (game.main.bufferObject) {
				makeDisplayData(0);
				makeTextureBuffer();
			}
		}
		System.out.println(methodName+" makeTriangles:"+makeTriangles);
		if (makeTriangles) {
			makeTriangles();
		}
		// The shader program is looked up by the model's name.
		shaderProgram = ColliderColored.glutil.getShaderProgram(name);
		System.out.println(methodName+" shaderProgram:"+shaderProgram);
		// Load-time lists are dropped before ready is set, so scaling, posing, motion loading and
		// grid building must all happen before this point.
		release();
		ready = true;
		System.out.println(methodName+" end");
	}

	/**
	 * Computes one frame into vertexCoordinatesArray2D[0] and normalsArray2Dtmp: optional IK
	 * adjusts bone rotations, morphs add vertex offsets and bone changes, then each vertex becomes
	 * the weighted sum of its rest position carried through every bone from its weighting bone up
	 * to the root.
	 */
	private final void bonePosing(int frameIndex) {
		// IK runs only when both the game and this model enable it.
		if (game.isIK() && ik) {
			for (IK ik: ikList) {
				// Each iteration turns every child of the chain about the cross product of the
				// vectors from its joint to the target and to the effector, by the angle between
				// them capped at the IK weight.
				for (int j=0; j<ik.getIteration(); j++) {
					for (int m=0; m<ik.getChildlenSize(); m++) {
						ik.getBoneTarget().transferRecursive(frameIndex,vertexTmp[1]);
						ik.getBone().transferRecursive(frameIndex,vertexTmp[2]);
						Bone child = ik.getChild(m);
						child.transferRecursive(frameIndex,vertexTmp[0]);
						vectorTmp[1].sub(vertexTmp[1],vertexTmp[0]);
						vectorTmp[2].sub(vertexTmp[2],vertexTmp[0]);
						// A child with a fixed rotation axis drops the X parts of both vectors and
						// turns about that axis instead.
						if (child.getRotateAxis() != null) {
							vectorTmp[1].setX(0);
							vectorTmp[2].setX(0);
							vectorTmp[3].set(child.getRotateAxis());
						} else {
							vectorTmp[3].cross(vectorTmp[1],vectorTmp[2]);
							vectorTmp[3].normalize();
						}
						double angle = vectorTmp[1].angle(vectorTmp[2]);
						if (angle > ik.getWeight()) {
							angle = ik.getWeight();
						}
						axisAngle.set(vectorTmp[3],angle);
						child.mulRotate(frameIndex,axisAngle);
						// Children whose names contain the knee fragment are held between angles 0
						// and 1, and ankles are capped at 1.
						if (child.getName().indexOf("ひざ")>=0) { // ひざの回転を[0,1]に制限する
							if (child.getRotate(frameIndex,axisAngle) > 1) {
								axisAngle.angle = 1;
								child.setRotate(frameIndex,axisAngle);
							} else if (child.getRotate(frameIndex,axisAngle) < 0) {
								axisAngle.angle = 0;
								child.setRotate(frameIndex,axisAngle);
							}
						}
						if (child.getName().indexOf("足首")>=0) { // 足首の回転を1以下に制限する
							if (child.getRotate(frameIndex,axisAngle) > 1) {
								axisAngle.angle = 1;
								child.setRotate(frameIndex,axisAngle);
							}
						}
					}
					// Stops iterating once effector and target are within 0.001 of each other, a
					// squared distance below 1e-6.
					if (vertexTmp[1].distanceSquared(vertexTmp[2]) < 1.0e-6f) break;
				}
			}
		}
		int num=getNumVertex();
		for (int i=0; i<num; i++) {
			// Frame outputs start at zero because morphs and skinning both add into them.
			Arrays.fill(vertexCoordinatesArray2D[0][i],0);
			Arrays.fill(normalsArray2Dtmp[i],0);
		}
		for (Morph morph: morphs) {
			if (morph instanceof MorphVertex) {
				MorphVertex mv=(MorphVertex)morph;
				// Vertex morph offsets go straight into the output, so they are added to the
				// skinned result without being moved by bones.
				morph(mv,frameIndex,mv.getValue(frameIndex));
			} else if (morph instanceof MorphGroup) {
				MorphGroup mg=(MorphGroup)morph;
				double mgv=mg.getValue(frameIndex);
				// Group morphs scale each member's weight by its rate: group weight 0.5 with rate
				// 0.8 applies the member at 0.4.
				for (int i=0; i<mg.getDataSize(); i++) {
					int mi=mg.getIndex(i);
					float r=mg.getRate(i);
					if (morphs.get(mi) instanceof MorphVertex) {
						MorphVertex mv=(MorphVertex)morphs.get(mi);
						morph(mv,frameIndex,mgv*r);
					} else if (morphs.get(mi) instanceof MorphBone) {
						MorphBone mb=(MorphBone)morphs.get(mi);
						morph(mb,frameIndex,mgv*r);
					}
				}
			} else if (morph instanceof MorphBone) {
				MorphBone mb=(MorphBone)morph;
				morph(mb,frameIndex,mb.getValue(frameIndex));
			}
		}
		// ボーンウエイトをもとにボーン移動を加味
		int num2=getNumVertex();
		for (int i=0; i<num2; i++) {
			// Each weighting bone carries a copy of the rest position and normal through itself
			// and all its parents; a negative bone index leaves the rest values as they are.
			for (int index=0; index<boneIndexNum[i]; index++) {
				vertexTmp[index].set(vertexCoordinatesArrayListWhole.get(i));
				vectorTmp[index].set(normalsArray2D[i]);
				if (boneIndex[index][i]>=0) {
					Bone bone = bones.get(boneIndex[index][i]);
					while (bone != null) {
						bone.getBoneFrame(frameIndex).transfer(vertexTmp[index]);
						bone.getBoneFrame(frameIndex).rotate(vectorTmp[index]);
						bone = bone.getParent();
					}
				}
			}
			for (int index=0; index<boneIndexNum[i]; index++) {
				// Weighted sum: weights 0.7 and 0.3 with x of 10 and 20 give x 13. Weights are
				// used as stored, so they must sum to 1 for the vertex to keep its scale.
				vertexCoordinatesArray2D[0][i][0] += vertexTmp[index].getX()*boneWeight[index][i];
				vertexCoordinatesArray2D[0][i][1] += vertexTmp[index].getY()*boneWeight[index][i];
				vertexCoordinatesArray2D[0][i][2] += vertexTmp[index].getZ()*boneWeight[index][i];
				normalsArray2Dtmp[i][0] += vectorTmp[index].getX()*boneWeight[index][i];
				normalsArray2Dtmp[i][1] += vectorTmp[index].getY()*boneWeight[index][i];
				normalsArray2Dtmp[i][2] += vectorTmp[index].getZ()*boneWeight[index][i];
			}
		}
	}

	/**
	 * Adds weight × offset to each listed vertex in the current frame slot: weight 0.5 with offset
	 * (0, 2, 0) raises y by 1.
	 */
	private final void morph(MorphVertex morphVertex, int frameIndex, double value) {
		int num=morphVertex.getDataSize();
		for (int i=0; i<num; i++) {
			int vertexIndex = morphVertex.getVertexIndex(i);
			for (int j=0; j<3; j++) {
				vertexCoordinatesArray2D[0][vertexIndex][j] += value * morphVertex.getOffset(i,j);
			}
		}
	}

	/**
	 * Passes the weight, move and rotation of each entry to that bone's frame, so the change is in
	 * place before skinning reads the frame; it logs once per call.
	 */
	private final void morph(MorphBone morphBone, int frameIndex, double value) {
		String method = getClass().getName() + "#morph(" + morphBone.getName() + ",\t"+ frameIndex + ",\t"+ value + ")";
		System.out.println(method + " invoked");
		for(MorphBone.MorphData data : morphBone.getData()){
			int boneIndex = data.getIndex();
			BoneFrame boneFrame = bones.get(boneIndex).getBoneFrame(frameIndex);
			boneFrame.addScale(value, data.getMove(), data.getAxisAngle());
		}
	}
	/**
	 * Frees data needed only while building: geometry lists and arrays, bones, IK chains, morphs
	 * and scratch vectors.
	 */
	private final void release(){
		for(SubSet subset : subsets){
			subset.release();
		}
		normalsArrayListWhole.clear();
		textureCoordinatesArrayListWhole.clear();
		vertexCoordinatesArrayListWhole.clear();
		normalsArrayListWhole = null;
		textureCoordinatesArrayListWhole = null;
		vertexCoordinatesArrayListWhole = null;
		vertexCoordinatesArray2D = null;
		normalsArray2D = null;
		normalsArray2Dtmp = null;
		textureCoordinatesArray2D = null;
		textureCoordinatesArray2DWhole = null;
		bones.clear();
		boneIndex = null;
		boneWeight = null;
		boneIndexNum = null;
		ikList.clear();
		morphs.clear();
		for(int b = 0; b < vertexTmp.length; b++){
			vertexTmp[b] = null;
		}
		vertexTmp = null;
		for(int b = 0; b < vectorTmp.length; b++){
			vectorTmp[b] = null;
		}
		vectorTmp = null;
	}
	/**
	 * Copies per-vertex texture coordinates into textureCornersBuffer, counting them in
	 * numTextureCorner, then uploads the buffer to slot 0's texture-coordinate buffer.
	 */
	private final void makeTextureBuffer(){
		String method = getClass().getName() + "#makeTextureBuffer()";
		System.out.println(method + " start");
		System.out.println(method + " filename:" + filename);

		System.out.println(method + " textureCoordinatesArray2DWhole:" + textureCoordinatesArray2DWhole);
		if(textureCoordinatesArray2DWhole != null){
			System.out.println(method + " textureCoordinatesArray2DWhole.length:" + textureCoordinatesArray2DWhole.length);
			System.out.println(method + " numTextureCorner:" + numTextureCorner);
			numTextureCorner = textureCoordinatesArray2DWhole.length;
			System.out.println(method + " numTextureCorner:" + numTextureCorner);

			System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
			System.out.println(method + " textureCornersBuffer.isDirect():" + textureCornersBuffer.isDirect());
			textureCornersBuffer.rewind();
			System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
			for(float[] textureCoordinate : textureCoordinatesArray2DWhole){
				textureCornersBuffer.put(textureCoordinate, 0, 2);
			}
			System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
			textureCornersBuffer.rewind();
			System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
		}
			if(textureCornersBuffer != null){
				System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
						textureCornersBuffer.rewind();
						System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
							System.out.println(method + " glBindBuffer(GL_ARRAY_BUFFER," + bufferObjectIDs[0][1] + ")");
						glutil.glBindBufferArray(bufferObjectIDs[0][1]);
						// Size in bytes is capacity × 4, since each float is 32 bits.
						glutil.glBufferData(
								// size in bytes
								textureCornersBuffer.capacity() *
										// 32bit / Byte
										32 / 8,
								// data
								textureCornersBuffer
								);
							System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
				}
				System.out.println(method + " end");
	}
	/**
	 * Packs the posed positions and normals into the shared direct buffers, then copies them out
	 * into this frame's arrays, which drawBufferObject later uploads. It returns true unless an
	 * exception escapes.
	 */
	private final boolean makeBuffer(int boneFrameIndex) {
		String method = getClass().getName() + "#makeBuffer(" + boneFrameIndex + ")";
		System.out.println(method + " start");
		System.out.println(method + "   maxMemory() : " + Runtime.getRuntime().maxMemory());
		System.out.println(method + " totalMemory() : " + Runtime.getRuntime().totalMemory());
		System.out.println(method + "  freeMemory() : " + Runtime.getRuntime().freeMemory());
		System.out.println(method + " vertexCoordinatesArray2D[0].length:" + vertexCoordinatesArray2D[0].length);
		// Rewinding before and after each pass keeps put and get aligned at index 0; 1000 vertices
		// fill 3000 doubles.
		positionsBuffer[0].rewind();
		for(double[] vertexCoordinate : vertexCoordinatesArray2D[0]){
			positionsBuffer[0].put(vertexCoordinate, 0, 3);
		}
		positionsBuffer[0].rewind();
		positionsBuffer[0].get(positionsArray[boneFrameIndex]);
		positionsBuffer[0].rewind();
		normalsBuffer[0].rewind();
		for(double[] normal : normalsArray2Dtmp){
			normalsBuffer[0].put(normal, 0, 3);
		}
		normalsBuffer[0].rewind();
		normalsBuffer[0].get(normalsArray[boneFrameIndex]);
			normalsBuffer[0].rewind();
		System.out.println(method + " end");
		return true;
	}
	final int getBoneFrameIndexMax(){
		return boneFrameIndexMax;
	}
	final int getFrameIndexMax(){
		return frameIndexMax;
	}
	/**
	 * Largest last frame among the models, or 0 for an empty list.
	 */
	static final int calcFrameIndexMax(ArrayList<Model3d> models){
		int frameIndexMax = 0;
		for(Model3d model : models){
			if(frameIndexMax < model.getFrameIndexMax()){
				frameIndexMax = model.getFrameIndexMax();
			}
		}
		return frameIndexMax;
	}
	/**
	 * Adds the averaged bounce impulse to the ball when its segment from P0 to head crosses a
	 * triangle.
	 */
	final boolean collisionBullet(BallMoving ball){
		if(collisionBullet(ball, vThatSum, pThat)){
			ball.addVelocityPerSec(vThatSum);
			return true;
		}
		return false;
	}
	private final boolean collisionBullet(BallMoving ball, Vector3dbl vThatSum, Point3dbl pThatAve){
		// grid cell range covered by the segment from P0 to head
		if(ball.getP0x() < ball.getHead().x){
			// With min x 0 and gridScale 0.5, P0 x 7 and head x 3 give cells 1 to 3.
			index[0][0] =(int)((ball.getP0x() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getHead().x - min[0]) * gridScale[0]);
		}else{
			index[0][0] =(int)((ball.getHead().x - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP0x() - min[0]) * gridScale[0]);
		}
		if(ball.getP0y() < ball.getHead().y){
			index[1][0] =(int)((ball.getP0y() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getHead().y - min[1]) * gridScale[1]);
		}else{
			index[1][0] =(int)((ball.getHead().y - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP0y() - min[1]) * gridScale[1]);
		}
		if(ball.getP0z() < ball.getHead().z){
			index[2][0] =(int)((ball.getP0z() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getHead().z - min[2]) * gridScale[2]);
		}else{
			index[2][0] =(int)((ball.getHead().z - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP0z() - min[2]) * gridScale[2]);
		}

		// Indices are clamped into the grid; a segment entirely beyond one side of an axis ends
		// with an empty range.
		for(int xyz = 0; xyz < 3; xyz++){
			if(index[xyz][0] < 0) index[xyz][0] = 0;
			if(numGrids[xyz] <= index[xyz][1]) index[xyz][1] = numGrids[xyz] - 1;
		}
		judged.clear();
		// Sums start at zero because the caller's vectors double as outputs.
		vThatSum.set(0, 0, 0);
		pThatAve.set(0, 0, 0);
		int numCollision = 0;
		for(int x = index[0][0]; x <= index[0][1]; x++){
			for(int y = index[1][0]; y <= index[1][1]; y++){
				for(int z = index[2][0]; z <= index[2][1]; z++){
					for(Triangle triangle : triangles.get(x).get(y).get(z)){
						if(!judged.contains(triangle)){
							judged.add(triangle);
							if(triangle.isIntersectLineSegment(
									ball.getP0(), ball.getHead(),
									pThatTmp, tmp
									)){
								// Impulse along the unit face normal is -(1 + e) × (v · n): a
								// normal speed of -4 with e 0.5 gives +6, leaving a normal speed
								// of +2.
								double r = (ball.getVelocityPerSec().dot(triangle.getNormalNormal()));
								vThat.scale((-1 - ball.getE()) * r, triangle.getNormalNormal());
								vThatSum.add(vThat);
								// pThatTmp holds the barycentric weights of the hit point
								pThatAve.scaleAdd(pThatTmp.getX(), triangle.getCorner(0), pThatAve);
								// The hit point is rebuilt from the corners and summed, so after
								// averaging pThatAve is the mean hit point.
								pThatAve.scaleAdd(pThatTmp.getY(), triangle.getCorner(1), pThatAve);
								pThatAve.scaleAdd(pThatTmp.getZ(), triangle.getCorner(2), pThatAve);
								numCollision++;
							} // if
						} // if
					} // for
				} // for
			} // for
		} // for

		if(0 < numCollision){
			// Averaging over hits makes a ball crossing two triangles at a shared edge get one
			// mean bounce rather than two.
			vThatSum.scale(1.0 / numCollision);
			pThatAve.scale(1.0 / numCollision);
			return true;
		}
		return false;
	}
	/**
	 * Tests each part, sums their averaged impulses, applies the total divided by the number of
	 * parts that hit, and applies damage equal to the resulting energy change.
	 */
	final boolean collisionBullet(Balls balls){
		boolean result = false;
			vThatSum.set(0, 0, 0);
			int numCollision = 0;
			// Energy is read before any velocity changes, so the damage measures the change this
			// call causes.
			double energyBefore = balls.getEnergy();
			for(int i = 0; i < balls.getSize(); i++){
				vPart.set(0, 0, 0);
				if(collisionBullet(balls.getPart(i), vPart, pThat)){
					vThatSum.add(vPart);
					numCollision++;
				}
			}
			if(0 < numCollision){
				balls.addVelocityPerSec(1 / (double) numCollision, vThatSum);
				balls.damage(Math.abs(energyBefore - balls.getEnergy()));
				result = true;
			}
		return result;
	}

	final boolean collisionBall(Balls balls){
		boolean result = false;
		vThatSum.set(0, 0, 0);
		int numCollision = 0;
		for(int i = 0; i < balls.getSize(); i++){
			// Parts flagged isThrough are skipped.
			if(!balls.getPart(i).isThrough() && collisionBall(balls.getPart(i), vPart)){
				vThatSum.add(vPart);
				numCollision++;
			}
		}
		if(0 < numCollision){
			balls.addVelocityPerSec(1.0 / (double) numCollision, vThatSum);
			result = true;
		}
		return result;
	}
	/**
	 * A segment hit returns the bounce impulse at once; otherwise the swept sphere's cell range is
	 * searched and each triangle closer than the radius to P1 pushes the ball back.
	 */
	private final boolean collisionBall(BallMoving ball, Vector3dbl vThatSum){
		if(collisionBullet(ball, vThatSum, pThat)){
			return true;
		}
		vThatSum.set(0, 0, 0);
		int numCollision = 0;

		// grid cell range covered by the swept sphere
		if(ball.getP0x() < ball.getP1x()){
			// The radius widens the range: P0 x 2, P1 x 5 and radius 1 with min 0 and gridScale 1
			// cover cells 1 to 6.
			index[0][0] =(int)((ball.getP0x() - ball.getRadius() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP1x() + ball.getRadius() - min[0]) * gridScale[0]);
		}else{
			index[0][0] =(int)((ball.getP1x() - ball.getRadius() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP0x() + ball.getRadius() - min[0]) * gridScale[0]);
		}
		if(ball.getP0y() < ball.getP1y()){
			index[1][0] =(int)((ball.getP0y() - ball.getRadius() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP1y() + ball.getRadius() - min[1]) * gridScale[1]);
		}else{
			index[1][0] =(int)((ball.getP1y() - ball.getRadius() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP0y() + ball.getRadius() - min[1]) * gridScale[1]);
		}
		if(ball.getP0z() < ball.getP1z()){
			index[2][0] =(int)((ball.getP0z() - ball.getRadius() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP1z() + ball.getRadius() - min[2]) * gridScale[2]);
		}else{
			index[2][0] =(int)((ball.getP1z() - ball.getRadius() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP0z() + ball.getRadius() - min[2]) * gridScale[2]);
		}
		for(int xyz = 0; xyz < 3; xyz++){
			if(index[xyz][0] < 0) index[xyz][0] = 0;
			if(numGrids[xyz] <= index[xyz][1]) index[xyz][1] = numGrids[xyz] - 1;
		}
		judged.clear();
		double closestDistance;
		double r2 = ball.getRadiusSquared();
		for(int x = index[0][0]; x <= index[0][1]; x++){
			for(int y = index[1][0]; y <= index[1][1]; y++){
				for(int z = index[2][0]; z <= index[2][1]; z++){
					for(Triangle triangle : triangles.get(x).get(y).get(z)){
						if(!judged.contains(triangle)){
							judged.add(triangle);
							// Returns a squared distance, compared with the squared radius, and
							// writes the closest point into pThat.
							closestDistance = triangle.calcClosestPoint(ball.getP1(), pThat, tmp);
							if(closestDistance < r2){
								// Zero distance is skipped, because the push below divides by its
								// square root.
								if(!(closestDistance <= 0)){
									vThat.sub(pThat, ball.getP1());
										// Radius 1, squared distance 0.25, 60 frames per second
										// and k 0.1 give a factor -(2 - 1) × 60 × 0.1 = -6 on the
										// vector from ball to contact point, pointing away from
										// the triangle.
										double k = ball.getK();
										// push the ball out of the triangle in proportion to the penetration
										vThat.scale(-(ball.getRadius() / Math.sqrt(closestDistance) - 1) * game.getFramePerSecond() * k);
											vThatSum.add(vThat);
										numCollision++;
								} // if
							} // if
						} // if
					} // for
				} // for voxel[2]
			} // for voxel[1]
		} // for voxel[0]
		if(0 < numCollision){
			vThatSum.scale(1.0 / numCollision);
			return true;
		}else{
		return false;
		}
	}

	/**
	 * Yes-or-no test at end point P1, returning true at the first triangle within the radius with
	 * pThat holding its closest point; the cell range still spans back to P0.
	 */
	final boolean collisionDetect(SphereSweptLine ball){

		if(ball.getP0x() < ball.getP1x()){
			index[0][0] =(int)((ball.getP0x() - ball.getRadius() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP1x() + ball.getRadius() - min[0]) * gridScale[0]);
		}else{
			index[0][0] =(int)((ball.getP1x() - ball.getRadius() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP0x() + ball.getRadius() - min[0]) * gridScale[0]);
		}
		if(ball.getP0y() < ball.getP1y()){
			index[1][0] =(int)((ball.getP0y() - ball.getRadius() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP1y() + ball.getRadius() - min[1]) * gridScale[1]);
		}else{
			index[1][0] =(int)((ball.getP1y() - ball.getRadius() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP0y() + ball.getRadius() - min[1]) * gridScale[1]);
		}
		if(ball.getP0z() < ball.getP1z()){
			index[2][0] =(int)((ball.getP0z() - ball.getRadius() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP1z() + ball.getRadius() - min[2]) * gridScale[2]);
		}else{
			index[2][0] =(int)((ball.getP1z() - ball.getRadius() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP0z() + ball.getRadius() - min[2]) * gridScale[2]);
		}
		for(int xyz = 0; xyz < 3; xyz++){
			if(index[xyz][0] < 0) index[xyz][0] = 0;
			if(numGrids[xyz] <= index[xyz][1]) index[xyz][1] = numGrids[xyz] - 1;
		}
		judged.clear();
		double r2 = ball.getRadiusSquared();
		for(int x = index[0][0]; x <= index[0][1]; x++){
			for(int y = index[1][0]; y <= index[1][1]; y++){
				for(int z = index[2][0]; z <= index[2][1]; z++){
					for(Triangle triangle : triangles.get(x).get(y).get(z)){
						if(!judged.contains(triangle)){
							judged.add(triangle);
							if(triangle.calcClosestPoint(ball.getP1(), pThat, tmp) < r2){
								return true;
							} // if
						} // if
					} // for
				} // for voxel[2]
			} // for voxel[1]
		} // for voxel[0]
		return false;
	}

	/**
	 * Same early-exit test for a fixed sphere over its bounding cube: centre x 10, radius 2, min 0
	 * and gridScale 0.5 give cells 4 to 6.
	 */
	final boolean collisionDetect(Point3dbl center, double radius){
		index[0][0] =(int)((center.getX() - radius - min[0]) * gridScale[0]);
		index[0][1] =(int)((center.getX() + radius - min[0]) * gridScale[0]);
		index[1][0] =(int)((center.getY() - radius - min[1]) * gridScale[1]);
		index[1][1] =(int)((center.getY() + radius - min[1]) * gridScale[1]);
		index[2][0] =(int)((center.getZ() - radius - min[2]) * gridScale[2]);
		index[2][1] =(int)((center.getZ() + radius - min[2]) * gridScale[2]);
		for(int xyz = 0; xyz < 3; xyz++){
			if(index[xyz][0] < 0) index[xyz][0] = 0;
			if(numGrids[xyz] <= index[xyz][1]) index[xyz][1] = numGrids[xyz] - 1;
		}
		judged.clear();
		double r2 = radius * radius;
		for(int x = index[0][0]; x <= index[0][1]; x++){
			for(int y = index[1][0]; y <= index[1][1]; y++){
				for(int z = index[2][0]; z <= index[2][1]; z++){
					for(Triangle triangle : triangles.get(x).get(y).get(z)){
						if(!judged.contains(triangle)){
							judged.add(triangle);
							if(triangle.calcClosestPoint(center, pThat, tmp) < r2){
								return true;
							} // if
						} // if
					} // for
				} // for voxel[2]
			} // for voxel[1]
		} // for voxel[0]
		return false;
	}
	/**
	 * Gives the texture only to subsets with no colour texture, leaving textured subsets
	 * unchanged.
	 */
	final void setTexture(Texture pointSprite){
		for(SubSet subset : subsets){
			if(subset.getTexture() == null){
				subset.setTexture(pointSprite);
			}
		}
	}
}
