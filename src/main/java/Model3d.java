import com.jogamp.opengl.util.texture.Texture;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

abstract class Model3d {

	static Game game = null;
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
	boolean makeTriangles     = false;
	//当たり判定を用意するかどうかのフラグ
	boolean collision         = false;
	//ポイントスプライトにするかどうかのフラグ
	boolean pointSprite       = false;
	//霧の影響を受けるかどうかのフラグ
	boolean fogAffected       = true;

	//カリングのフラグ
	private boolean culling    = true;
	//ブレンド関数のパラメータ (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
	private int     blendFuncSrc  = 770;
	private int     blendFuncDst  = 771;

	//ファイルパラメータ
	String filename;            //拡張子付き
	String name = "";               //拡張子なし
	String directoryPath = "";          //末尾に/か\つき
	/**
	 * Takes the value name has at this point, because name is declared just above. Moving this
	 * line above name would leave it null, and later assignments to name are not carried over
	 * here. The same holds for motionFileName.
	 */
	String poseFileName = this.name;    //拡張子無し
	String motionFileName = this.name;  //拡張子無し

	//ジオメトリ情報
	private final static boolean ARRAY = true;
	private double[][][] vertexCoordinatesArray2D;                  //huge
	private double[][] normalsArray2D;                  //huge
	private double[][] normalsArray2Dtmp;               //huge
	private float[][] textureCoordinatesArray2D;                    //huge
	private float[][] textureCoordinatesArray2DWhole;               //huge
	final ArrayList<SubSet> subsets = new ArrayList<SubSet>(0);
	ArrayList<double[]> vertexCoordinatesArrayListWhole = new ArrayList<double[]>(0);
	ArrayList<double[]> normalsArrayListWhole = new ArrayList<double[]>(0);
	ArrayList<float[]> textureCoordinatesArrayListWhole = new ArrayList<float[]>(0);

	//境界
	final double[] min = {+Double.MAX_VALUE, +Double.MAX_VALUE, +Double.MAX_VALUE};
	/**
	 * The negative of MAX_VALUE is used, not Double.MIN_VALUE, which is the smallest positive
	 * double. Any first point therefore replaces it.
	 */
	final double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
	//グリッド
	final int[] numGrids = {128, 128, 128};
	final double[] gridSize = {32.0, 32.0, 32.0};
	/**
	 * Computed once from gridSize at construction, so 1/32.0 gives 0.03125 per axis. Changing
	 * gridSize afterwards does not update these reciprocals, and gridSize must stay declared
	 * before this line.
	 */
	final double[] gridScale = {1.0/gridSize[0], 1.0/gridSize[1], 1.0/gridSize[2]};

	//テクスチャ、マテリアル情報
	private int     shaderProgram  = 0;
	private Texture textureDefault = null;

	//変換行列
	private final double[]   matrix   = {1.0,0.0,0.0,0.0, 0.0,1.0,0.0,0.0, 0.0,0.0,1.0,0.0, 0.0,0.0,0.0,1.0};
	private final Matrix4dbl matrix4d = new Matrix4dbl(this.matrix);
	final double[] offset               = {0.0,0.0,0.0};
	private final boolean[] adjust      = new boolean[3];
	{this.adjust[Y] = true;}
	double scale      = 1.0;

	//ボーン情報
	final ArrayList<Bone> bones = new ArrayList<Bone>(0);
	int[][]   boneIndex;                          //[][Vertex.BONE_ATTRIBUTES]
	float[][] boneWeight;                         //[][Vertex.BONE_ATTRIBUTES]
	int[] boneIndexNum;                           //頂点のウェイト数
	private int boneFrameIndexMax = 0;
	private int boneFrameIndexMin = 0;
	private int morphFrameIndexMax = 0;
	private int morphFrameIndexMin = 0;
	private int frameIndexMax = 0;
	private int frameIndexMin = 0;

	//IK情報
	private static final double angleLimitKneeMax = 1.0;
	private static final double angleLimitKneeMin = 0.0;
	private static final double angleLimitFoot    = 1.0;
	final ArrayList<IK> ikList    = new ArrayList<IK>(0);

	//モーフ情報
	final ArrayList<Morph>      morphs      = new ArrayList<Morph>(0);
	final ArrayList<MorphGroup> morphGroups = new ArrayList<MorphGroup>(0);

	//描画用バッファ
	private int[][]                 bufferObjectIDs;                                //描画
	private DoubleBuffer[]          positionsBuffer;                              //描画
	private DoubleBuffer[]          normalsBuffer;                                //描画
	private double[][]              positionsArray;                                 //入力
	private double[][]              normalsArray;                                   //入力
	private FloatBuffer             textureCornersBuffer; 								//入力
	private int numTextureCorner = 0;

	//各上限
	private final static int BUFFER_SIZE    = 1024*128;
	/**
	 * 1024*128 is 131072 entries. The face limit below is half that, 65536.
	 */
	final static int NUM_VERTEX_MAX         = 1024*128;
	final static int NUM_TEXTURE_CORNER_MAX = 1024*128;
	final static int NUM_NORMAL_MAX         = 1024*128;
	final static int NUM_FACE_SUB_MAX       = 1024* 64;

	//当たり判定
	final ArrayList<Sphere>           spheres   = new ArrayList<Sphere>(0);
	final ArrayList<AxisAlignedBoundingBox> boxes     = new ArrayList<AxisAlignedBoundingBox>(0);
	final ArrayList<CylinderCapsule>  capsules  = new ArrayList<CylinderCapsule>(0);
	final ArrayList<ArrayList<ArrayList<ArrayList<Triangle>>>> triangles = new ArrayList<ArrayList<ArrayList<ArrayList<Triangle>>>>(0);
	private final ArrayList<JetCornFan> jets = new ArrayList<JetCornFan>(0);
	final static int TRIANGLE = 3;
	final static int SQUARE = 4;
	//包囲物タイプ
	final static int SPHERE = 0;    //球
	final static int BOX = 1;       //箱
	final static int CAPSULE = 2;   //円柱
	/**
	 * Indexed by SPHERE, BOX and CAPSULE, so the order of these strings must match those
	 * constants.
	 */
	static final String[] shapeTypeString = {"sphere", "box", "capsule"};

	//各関数に渡す頂点X、法線U
	private Point3dbl[] vertexTmp = new Point3dbl[]{
			new Point3dbl(),
			new Point3dbl(),
			new Point3dbl(),
			new Point3dbl()
	};
	private Vector3dbl[] vectorTmp = new Vector3dbl[]{
			new Vector3dbl(),
			new Vector3dbl(),
			new Vector3dbl(),
			new Vector3dbl()
	};
	private final AxisAngle4dbl      axisAngle        = new AxisAngle4dbl();

	//変換後の主要情報
	private final Point3dbl  pThat    = new Point3dbl();
	private final Point3dbl  pThatTmp = new Point3dbl();
	private final Vector3dbl vThat    = new Vector3dbl();
	private final Vector3dbl vThatSum = new Vector3dbl();
	private final int[][] index = new int[3][2];
	private final ArrayList<Triangle> judged = new ArrayList<Triangle>(0);

	//グリッドエリアの範囲の添字。[?][MIN or MAX]
	private final static int MIN = 0;
	private final static int MAX = 1;
	private final static int MIN_MAX = 2;
	private final static int SLOW = 0;
	private final static int FAST = 1;
	private final static int SPHERE_NONE = 0;
	private final static int SPHERE_MODULATE = 1;
	private final static int SPHERE_ADD = 2;
	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;
	/**
	 * Several count constants equal the index of the next slot. XYZ equals W, RGB equals A and PTN
	 * equals F, so an array of size XYZ has no room for W.
	 */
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
	private final WorkSpace   tmp;        //作業領域

	/**
	 * Must run before any overload that reads game or glutil. glutil is read from game once here
	 * and is not refreshed if game.glutil later changes.
	 */
	static void init(final Game baller) {
		game = baller;
		glutil = game.glutil;
	}

	Model3d() {
		// Each model owns its own work area, so instances do not share scratch state through it.
		tmp = new WorkSpace();
	}

	/**
	 * Passes false for handRight, which the chained overloads also copy into makeTriangles and
	 * collision.
	 */
	static final Model3d loadSkinCommon(final String name, final double radius) {
		return loadSkinCommon(name, radius, false);
	}

	/**
	 * One flag drives all three options, so makeTriangles and collision are true exactly when
	 * handRight is.
	 */
	static final Model3d loadSkinCommon(final String name, final boolean handRight) {
		return loadSkinCommon(name, handRight, handRight, handRight);
	}

	/**
	 * Tries each loader in a fixed order and returns the first model whose isReady() is true. An
	 * exception from a loader is printed and the next loader is tried. Returns null when none is
	 * ready.
	 */
	static final Model3d loadSkinCommon(final String name, final boolean handRight, final boolean makeTriangles, final boolean collision) {
		//各形式で順に読み込みを試す
		Model3d skinCommon = null;
		try {
			skinCommon = new ModelWavefrontObject(name, handRight, makeTriangles, collision);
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
		// handRight also becomes makeTriangles and, through the next overload, collision.
		return loadSkinCommon(name, radius, handRight, handRight);
	}

	static final Model3d loadSkinCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles) {
		// collision follows makeTriangles.
		return loadSkinCommon(name, radius, handRight, makeTriangles, makeTriangles);
	}

	/**
	 * Same loader order and fallback as the radius-free variant. Returns null when no loader
	 * produces a ready model.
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

	static final ArrayList<Model3d> addSkinsCommon(final String className, final double radiusX, final double radiusY, final double radiusZ, final boolean handRight, final ArrayList<Model3d> skins) {
		//名前そのもの、_0、_1、…の順に読み込む
		final ArrayList<Model3d> result = new ArrayList<Model3d>(0);
		// Only the first suffix that matches is stripped, so "robot.pmx" is loaded as "robot" plus
		// its numbered variants. The stripped name is then tried with every loader, not only the
		// one the suffix suggests.
		for(final String suffix:suffixes)	if(className.endsWith(suffix)) {result.addAll(Model3d.addSkinsCommon(className.substring(0,className.length()-suffix.length()), radiusX, radiusY, radiusZ, handRight, skins)); skins.addAll(result); return result;}	//拡張子付きなら外して読み込む
		Model3d skin = null;
		// Tries the bare name first, then name_0 whether or not the bare name loaded. Results keep
		// that order, followed by _1, _2 and so on.
		skin = Model3d.loadSkinCommon(className, radiusX, radiusY, radiusZ, handRight);                if(skin!=null && skin.isReady()) result.add(skin);	//最初からあるか
		skin = Model3d.loadSkinCommon(className+"_0", radiusX, radiusY, radiusZ, handRight);           if(skin!=null && skin.isReady()) result.add(skin); skin=null;		//最初からある数字つき
		// Scans _1, _2, … and stops at the first index that fails to load. With name_1 and name_3
		// present but no name_2, name_3 is never loaded. A missing _0 does not stop this scan.
		for(int i=1;;i++) {skin = Model3d.loadSkinCommon(className+"_" + i, radiusX, radiusY, radiusZ, handRight);      if(skin!=null && skin.isReady()) result.add(skin); else {skin=null; break;}	}
		skins.addAll(result);
		return result;
	}

	/**
	 * Takes no makeTriangles or collision argument, so those flags are left to each loader's own
	 * constructor.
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

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final ArrayList<Model3d> skins) {
		return addSkinsCommon(name, radius, handRight, (Texture)null, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final Texture defaultTexture, final ArrayList<Model3d> skins) {
		// makeTriangles and collision both follow handRight.
		return addSkinsCommon(name, radius, handRight, handRight, defaultTexture, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles, final ArrayList<Model3d> skins) {
		return addSkinsCommon(name, radius, handRight, makeTriangles, (Texture)null, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles, final boolean collision, final ArrayList<Model3d> skins) {
		return addSkinsCommon(name, radius, handRight, makeTriangles, collision, (Texture)null, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles, final Texture defaultTexture, final ArrayList<Model3d> skins) {
		// collision follows makeTriangles.
		return addSkinsCommon(name, radius, handRight, makeTriangles, makeTriangles, defaultTexture, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String name, final double radius, final boolean handRight, final boolean makeTriangles, final boolean collision, final Texture defaultTexture, final ArrayList<Model3d> skins) {
		//名前そのもの、_0、_1、…の順に読み込む
		final ArrayList<Model3d> result = new ArrayList<Model3d>(0);
		// Strips one known extension and recurses with the bare name, so "robot.OBJ" becomes
		// "robot".
		for(final String suffix:suffixes)	if(name.endsWith(suffix)) {result.addAll(Model3d.addSkinsCommon(name.substring(0,name.length()-suffix.length()), radius, handRight, makeTriangles, collision, defaultTexture, skins)); skins.addAll(result); return result;}	//拡張子付きなら外して読み込む
		Model3d skin = null;
		skin = Model3d.loadSkinCommon(name, radius, handRight, makeTriangles, collision);                                 if(skin!=null && skin.isReady()) result.add(skin);	//最初からあるか
		skin = Model3d.loadSkinCommon(name+"_0", radius, handRight, makeTriangles, collision);            if(skin!=null && skin.isReady()) result.add(skin); skin=null;	//最初からある数字つき
		for(int i=1;;i++) {skin = Model3d.loadSkinCommon(name+"_" + i, radius, handRight, makeTriangles, collision);      if(skin!=null && skin.isReady()) result.add(skin); else {skin=null; break;}	}
		skins.addAll(result);
		return result;
	}

	static final ArrayList<Model3d> addSkinsCommon(final String path, final boolean handRight, final ArrayList<Model3d> skins) {
		// makeTriangles and collision both follow handRight.
		return addSkinsCommon(path, handRight, handRight, handRight, skins);
	}

	static final ArrayList<Model3d> addSkinsCommon(final String path, final boolean handRight, final boolean makeTriangles, final ArrayList<Model3d> skins) {
		// collision follows makeTriangles.
		return addSkinsCommon(path, handRight, makeTriangles, makeTriangles, skins);
	}

	private static final ArrayList<Model3d> addSkinsCommon(final String path, final boolean handRight, final boolean makeTriangles, final boolean collision, final ArrayList<Model3d> skins) {
		//名前そのもの、_0、_1、…の順に読み込む
		final ArrayList<Model3d> result = new ArrayList<Model3d>(0);
		// Strips one known extension and recurses with the bare name, so "robot.mqo" becomes
		// "robot".
		for(final String suffix:suffixes)	if(path.endsWith(suffix)) {result.addAll(Model3d.addSkinsCommon(path.substring(0,path.length()-suffix.length()), handRight, makeTriangles, collision, skins)); skins.addAll(result); return result;}	//拡張子付きなら外して読み込む
		Model3d skin = null;
		skin = Model3d.loadSkinCommon(path, handRight, makeTriangles, collision);                                         if(skin!=null && skin.isReady()) result.add(skin);	//最初からあるか
		skin = Model3d.loadSkinCommon(path+"_0", handRight, makeTriangles, collision);                   if(skin!=null && skin.isReady()) result.add(skin); skin=null;	//最初からある数字つき
		for(int i=1;;i++) {skin = Model3d.loadSkinCommon(path+"_" + i, handRight, makeTriangles, collision);              if(skin!=null && skin.isReady()) result.add(skin); else {skin=null; break;}	}
		skins.addAll(result);
		return result;
	}

	static final void drawModelsLoop(final ArrayList<Model3d> models) {
		// Elapsed seconds are narrowed to float, losing precision as the value grows large.
		Model3d.drawModelsLoop(models, (float)game.getTimeElapsedSecond());
	}

	static final void drawModelsLoop(final ArrayList<Model3d> models, final float time) {
		// Only this overload returns early on a null list. The others iterate directly and throw
		// NullPointerException on null.
		if(models==null) return;
		for(final Model3d model:models) model.drawModelLoop(time);
	}

	static final void drawModelsLoop(final ArrayList<Model3d> models, final BallMovingOriented parent) {
		Model3d.drawModelsLoop(models, parent, (float)parent.getTimeElapsedSecond());
	}

	static final void drawModelsLoop(final ArrayList<Model3d> models, final BallMovingOriented parent, final float time) {
		// Passes null as base, unlike the overload below, which forwards a caller-supplied base.
		for(final Model3d model:models) model.drawModelLoop(parent, time, null);
	}

	static final void drawModelsLoop(final ArrayList<Model3d> models, final BallMovingOriented parent, final float[] base) {
		for(final Model3d model:models) model.drawModelLoop(parent, (float)parent.getTimeElapsedSecond(), base);
	}

	static final void drawModelsClamp(final ArrayList<Model3d> models, final int boneFrameIndex) {
		Model3d.drawModelsClamp(models, boneFrameIndex, (float)game.getTimeElapsedSecond());
	}

	static final void drawModelsClamp(final ArrayList<Model3d> models, final int boneFrameIndex, final float time) {
		for(final Model3d model:models) model.drawModelClamp(boneFrameIndex, time);
	}

	static final void drawModelsLoop(final ArrayList<Model3d> models, final int boneFrameIndex) {
		Model3d.drawModelsLoop(models, boneFrameIndex, (float)game.getTimeElapsedSecond());
	}

	static final void drawModelsLoop(final ArrayList<Model3d> models, final int boneFrameIndex, final float time) {
		for(final Model3d model:models) model.drawModelLoop(boneFrameIndex, time);
	}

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

}
