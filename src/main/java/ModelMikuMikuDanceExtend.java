/*
 * Reads a binary model file into the inherited Model3d collections: vertices, normals, texture
 * coordinates, per-vertex bone indices and weights, faces grouped into material subsets, bones
 * with IK chains, morphs, and collision shapes built from rigid bodies. Each constructor sets
 * flags or scale, calls readFile, and goes on to the inherited scaling (where given) and makeData
 * steps only when readFile returns true. readFile walks the file strictly in section order,
 * because every later section's layout depends on counts and index widths read earlier, and the
 * header's encode value steers every text read through readTextBuffer. Face indices sit in
 * faceVertexIndicesWhole only while materials are read, where SubSetPMX.addFace turns each run of
 * three into a face entry. After the stream is closed, pose and motion files with the same base
 * name are read.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/** PMXファイルの読み込み．PMDを拡張したもの
 */
final class ModelMikuMikuDanceExtend extends Model3d {
	/**エンコードUTF16 */
	private static final int UTF16         = 0;
	/**エンコードUTF8*/
	private static final int UTF8          = 1;
	/**ウェイト変形方式 BDEF1 */
	private static final byte BDEF1 = 0;
	/**ウェイト変形方式 BDEF2 */
	private static final byte BDEF2 = 1;
	/**ウェイト変形方式 BDEF4 */
	private static final byte BDEF4 = 2;
	/**ウェイト変形方式 SDEF */
	private static final byte SDEF = 3;

	/**エンコード */
	private        int encode = UTF16;
	/**剛体形状 */
	private static final String[] shapeTypeString = {"sphere", "box", "capsule"};
	/**頂点インデックスのデータ*/
	private int[] faceVertexIndicesWhole;

	/** MMD拡張形式サブセット．SubSetクラスの自動インナークラスを継承する*/
	private final class SubSetPMX extends Model3d.SubSet { 
		/** @param subsetName セットの名前*/ 
		SubSetPMX(String subsetName){
			// The subset is an inner class, so addFace below reaches the outer model's
			// faceVertexIndicesWhole, textureTGA flag and whole-model texture coordinate list
			// directly.
			super(subsetName);
			return;
		}
		/** 面の集合に追加する．v 座標を変換する
		 * @param index 面情報配列インデクス*/
		private final void addFace(int index) {
			// Inversion follows the outer textureTGA flag: when textureTGA is false the v
			// coordinates of this face's corners are negated, and when it is true they are left as
			// read.
			addFace(index, !textureTGA);
			return;
		}
		/** 面の集合に追加する．v 座標を変換する
		 * @param index 面情報配列インデクス
		 * @param invert テクスチャイメージを反転するかどうか判定．0以上のgl_TextureCoordinatesを変更する*/
		private final void addFace(int index, boolean invert) {
			// The same vertex number is used as position, texture and normal index, which works
			// because the vertex loop in readFile adds exactly one coordinate, one normal and one
			// texture pair per vertex, keeping the three lists aligned.
			int [] ip = new int[3]; //位置座標
			int [] it = new int[3]; //テクスチャ座標
			int [] in = new int[3]; //法線ベクトル
			int c = 2;
			for (int i = 1; i <= 3; i++) {
				ip[i - 1] = faceVertexIndicesWhole[index + i - 1];
				it[i - 1] = faceVertexIndicesWhole[index + i - 1];
				in[i - 1] = faceVertexIndicesWhole[index + i - 1];
			}
			// Each face is a 3x3 array, one row per corner with columns position, texture, normal;
			// the rows are then written into the last list element, which is the array just added.
			faceIndicesArrayList.add(new int[3][3]); //new で新しい面を作成して内容は自動的に0で初期化
			for (c = 0; c <= 2; c++) {
				faceIndicesArrayList.get(faceIndicesArrayList.size() -1)[c][0] = ip[c];
				faceIndicesArrayList.get(faceIndicesArrayList.size() -1)[c][1] = it[c];
				faceIndicesArrayList.get(faceIndicesArrayList.size() -1)[c][2] = in[c];
				// Negation only happens while v is positive, so a texture coordinate shared by
				// several faces is flipped once: 0.25 becomes -0.25 on the first face and stays so
				// on later ones, and a v of zero or below is never changed.
				if (invert && textureCoordinatesArrayListWhole.get(it[c])[1] > 0) {
					textureCoordinatesArrayListWhole.get(it[c])[1] *= -1; //Y軸反転
				}
			}
			ip = null; // for gc
			it = null; // for gc
			in = null; // for gc
			return;
		}

	}
	/**-----------------constructor-----------------<br>
	 * ファイル・スケーリングの情報を設定して，モデルを読み込む．
	 * コリジョンの有無を設定．
	 * @param fileName ファイル名
	 * @param handRight  右手座標系の場合 true */
	ModelMikuMikuDanceExtend(String fileName, boolean handRight,
								final boolean makeTriangles, final boolean collision) {
		// Both flags are stored in inherited fields before reading, so they are already set when
		// readFile and makeData run.
		this.makeTriangles = makeTriangles;
		this.collision = collision;
		// readFile returns false on a missing file or a caught read error, and in that case
		// makeData is skipped and the model stays marked not ready.
		if (! this.readFile(fileName, handRight))return;
		super.makeData();
		return;
	}


	/**-----------------constructor-----------------<br>
	 * ファイル・スケーリングの情報を設定して，モデルを読み込む．
	 * @param fileName ファイル名
	 * @param scaleX,scaleY,scaleZ*/
	ModelMikuMikuDanceExtend(String fileName,
			double scaleX,double scaleY,double scaleZ, boolean handRight) {
		if (! this.readFile(fileName, handRight))return;
		// Per-axis scaling runs after the whole file is read and before makeData.
		super.scaling(scaleX,scaleY,scaleZ);
		super.makeData();
		return;
	}

	 /**-----------------constructor-----------------<br>
	 * ファイル・スケーリングの情報を設定して，モデルを読み込む．
	 * コリジョンの有無を設定．
	 * @param pmdFileName ファイル名
	 * @param scale 縮尺
	 * @param handRight  右手座標系の場合 true */
	ModelMikuMikuDanceExtend(String pmdFileName, double scale, boolean handRight,
										 final boolean makeTriangles, final boolean collision) {
		this.makeTriangles = makeTriangles;
		this.collision = collision;
		// A scale of zero is treated as no scaling: sign 1, the scaling flag off, and 1 passed to
		// super.scaling instead of 0.
		if(scale == 0) {
			scaleSign = 1;
			scaling = false;
			scale=1;
		} else {
			// The sign is scale divided by its magnitude, for example -0.5 / 0.5 = -1 and 3 / 3 =
			// 1; zero is handled above, so no division by zero reaches this line.
			scaleSign = (int)(scale / Math.abs(scale));
			scaling = true;
		}
		if (! this.readFile(pmdFileName, handRight))return;
		super.scaling(scale);
		super.makeData();
		return;
	}
	/** MMDモデルデータを読み込む．
	 * super.readProperties(name)を実行.
	 * @param handRight  右手座標系の場合 true
	 *  @return 終了コード */
	private final boolean readFile(String pmxFileName, boolean handRight) {
		// METHOD_NAME prefixes every progress line printed by this method with the class name,
		// file name and handedness flag.
		final String METHOD_NAME = this.getClass().getName() + "#readFile(" + pmxFileName + ", " + handRight + ")";
		this.handRight = handRight;
		// The base name drops a .pmx or .PMX suffix, otherwise .pmx is appended: models/a.pmx and
		// models/a both give name models/a and filename models/a.pmx; a mixed-case suffix such as
		// a.Pmx is kept and becomes a.Pmx.pmx.
		if (pmxFileName.endsWith(".pmx")|| pmxFileName.endsWith(".PMX")) {
			name = pmxFileName.substring(0, pmxFileName.length() - 4);
			filename = pmxFileName;
		}else {
			name = pmxFileName;
			filename = pmxFileName + ".pmx";
		}
		// Pose and motion files default to the model's base name; their extensions are handled at
		// the end of this method.
		poseFileName = name ;
		motionFileName = name;
		// directoryPath keeps the trailing separator and prefers '/' over '\\': models/a gives
		// models/. With no separator in the name, directoryPath keeps whatever value it had.
		if (name.lastIndexOf('/') >= 0) {
			directoryPath = name.substring(0, name.lastIndexOf('/')+1);
		}else if(name.lastIndexOf('\\') >= 0) {
			directoryPath = name.substring(0, name.lastIndexOf('\\')+1);
		}
		DataInputStream file = null;
		try {
			file = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		}catch(FileNotFoundException e) {
			// A missing file marks the model not ready, empties the whole-model vertex, normal and
			// texture lists, and returns before properties, pose or motion data are read.
			file = null;
			ready = false;
			vertexCoordinatesArrayListWhole.clear();
			normalsArrayListWhole.clear();
			textureCoordinatesArrayListWhole.clear();
			return false;
		}

		//ファイル読み込み
		System.out.println(METHOD_NAME + " read start");
		System.out.println(METHOD_NAME + " directory " + directoryPath);
		// Properties are read under the base name once the file is known to open and before any
		// parsing.
		super.readProperties(name);
		// result only turns false in the catch blocks, so it reports whether every section was
		// parsed without an exception.
		boolean result = true;
		try{
			//0-3バイト
			System.out.println(METHOD_NAME + " version:" + this.getByteString(file, 4));
			//4-7バイト
			final float version = this.readFloat(file); //float
			// The header continues with nine single unsigned bytes in fixed order: a value kept in
			// byteLength, the text encoding (0 UTF-16, 1 UTF-8), the additional UV count, then the
			// byte widths of vertex, texture, material, bone, morph and rigid-body indices used by
			// the index readers below.
			System.out.println(METHOD_NAME + " version:" + version);
			//8バイト
			int byteLength = file.readUnsignedByte(); //ubyte
			//9バイト
			encode = file.readUnsignedByte(); //ubyte
			//10バイト
			final int numAddUV = file.readUnsignedByte(); //ubyte
			//11バイト
			final int vertexIndexSize = file.readUnsignedByte(); //ubyte
			//12バイト
			final int textureIndexSize = file.readUnsignedByte(); //ubyte
			//13バイト
			final int materialIndexSize = file.readUnsignedByte(); //ubyte
			//14バイト
			final int boneIndexSize = file.readUnsignedByte(); //ubyte
			//15バイト
			final int morphIndexSize = file.readUnsignedByte(); //ubyte
			//16バイト
			final int rigidIndexSize = file.readUnsignedByte(); //ubyte
			//モデル情報begin--------
			System.out.println(METHOD_NAME + " nameJapanese : " + this.readTextBuffer(file));
			// Names and comments are four length-prefixed text buffers, decoded by the encode
			// value just read, which is why the header has to be parsed first.
			System.out.println(METHOD_NAME + " nameEnglish  : " + this.readTextBuffer(file));
			System.out.println(METHOD_NAME + " commentJapanese :");
			System.out.println(this.readTextBuffer(file));
			System.out.println(METHOD_NAME + " commentEnglish  :" + this.readTextBuffer(file));

			//モデル情報end--------

			//頂点数
			final int numVertex = this.readInt(file); //uint = int
			System.out.println(METHOD_NAME + " numVertex:" + numVertex);
			// Bone data is indexed as [slot][vertex] with four slots; boneIndexNum records how
			// many slots each vertex actually fills.
			boneIndex = new int[4][numVertex];
			boneWeight = new float[4][numVertex];
			boneIndexNum = new int[numVertex];
			int i = 0;
			for( int v = 0; v < numVertex; v++ ){
				float px = this.readFloat(file); //float 位置
				float py = this.readFloat(file); //float
				float pz = this.readFloat(file); //float
				// With handRight the position's z is negated and the normal kept; without it the
				// position is kept and the normal's z is negated.
				if (this.handRight) {
					this.addVertexCoordinatesWhole(px, py, -pz);
				}else {
					this.addVertexCoordinatesWhole(px, py,  pz);
				}
				float nx = this.readFloat(file); //float 法線ベクトル
				float ny = this.readFloat(file); //float
				float nz = this.readFloat(file); //float
				if (this.handRight) {
					this.addNormal(nx, ny, nz);
				}else {
					this.addNormal(nx, ny, -nz);
				}
				float s = this.readFloat(file); //float UV座標
				float t = this.readFloat(file); //float
				// One base texture pair per vertex is stored; it shares the vertex's index with
				// its position and normal.
				this.addTextureCoordinates(s, t);
				//追加UV
				for(i = 0; i < numAddUV; i++ ) {
					final float addUV0 = this.readFloat(file); //float
					final float addUV1 = this.readFloat(file); //float
					final float addUV2 = this.readFloat(file); //float
					final float addUV3 = this.readFloat(file); //float
				}

				// The deformation type byte decides how many bone indices and weights follow; each
				// index is boneIndexSize bytes wide.
				final byte weightMethod = file.readByte(); //ubyte
				switch(weightMethod) {
				case BDEF1:
					boneIndex[0][v]    = this.readIndexSigned(file, boneIndexSize); //int or short or byte
					// A single-bone vertex gets the full weight 1.
					boneWeight[0][v]   = 1f;
					boneIndexNum[v] = 1;
					break;
				case BDEF2:
					boneIndex[0][v]    = this.readIndexSigned(file, boneIndexSize); //int or short or byte
					boneIndex[1][v]    = this.readIndexSigned(file, boneIndexSize);
					boneWeight[0][v]   = this.readFloat(file); //float
					// Two-bone types store one weight and the second is its complement: a read 0.7
					// gives 0.3 for the second bone.
					boneWeight[1][v]   = 1f - boneWeight[0][v];
					boneIndexNum[v] = 2;
					break;
				case BDEF4:
					boneIndex[0][v]    = this.readIndexSigned(file, boneIndexSize); //int or short or byte
					boneIndex[1][v]    = this.readIndexSigned(file, boneIndexSize);
					boneIndex[2][v]    = this.readIndexSigned(file, boneIndexSize);
					boneIndex[3][v]    = this.readIndexSigned(file, boneIndexSize);
					// Four weights are stored as read; they are not normalised here.
					boneWeight[0][v]   = this.readFloat(file); //float
					boneWeight[1][v]   = this.readFloat(file); //float
					boneWeight[2][v]   = this.readFloat(file); //float
					boneWeight[3][v]   = this.readFloat(file); //float
					boneIndexNum[v] = 4;
					break;
				case SDEF:
					// This type fills bones and weights like the two-bone case; the nine extra
					// floats after them are read and discarded.
					boneIndex[0][v]    = this.readIndexSigned(file, boneIndexSize); //int or short or byte
					boneIndex[1][v]    = this.readIndexSigned(file, boneIndexSize);
					boneWeight[0][v]   = this.readFloat(file); //float
					boneWeight[1][v]   = 1f - boneWeight[0][v];
					boneIndexNum[v] = 2;
					//SDEFパラメータ
					for( i = 0; i < 9; i++ ) {
						final float paramSDEF = this.readFloat(file); //float
					}
					break;
				// An unknown type reads no bone data, leaving index 0, weight 0 and count 0 for
				// that vertex from the array defaults.
				default:
					break;
				}
				// One more float per vertex closes the record; it is consumed and not stored.
				final float addVertex    = this.readFloat(file);
			}
			//頂点インデックス
			final int numFaceVertex = (int)this.readUnsignedInt(file);
			faceVertexIndicesWhole = new int[numFaceVertex];
			for( int f = 0; f < numFaceVertex; f+=3 ){
				final int c1 = this.readIndexUnsigned(file, vertexIndexSize);
				final int c2 = this.readIndexUnsigned(file, vertexIndexSize);
				final int c3 = this.readIndexUnsigned(file, vertexIndexSize);
				// 逆転させてとりこむ
				faceVertexIndicesWhole[f + 0] = c3;
				faceVertexIndicesWhole[f + 1] = c2;
				faceVertexIndicesWhole[f + 2] = c1;
			}
			//テクスチャ
			final int numTexture = this.readInt(file); //uint
			System.out.println(METHOD_NAME + " numTexture:" + numTexture);
			// Paths stay in a local array so each material's texture indices can select from it.
			String[] texturePath = new String[numTexture];
			for(int t = 0; t < numTexture; t++ ) { //テクスチャ数だけ繰り返し
				texturePath[t] = this.readTextBuffer(file);
				System.out.println(METHOD_NAME + " texturePath[" + t + "] " + texturePath[t]);
			}
			//materials
			final int numMaterial = this.readInt(file); //uint
			System.out.println(METHOD_NAME + " numMaterial:" + numMaterial);
			// numFaceVertexAccumulate is where the current material's faces start in
			// faceVertexIndicesWhole, because materials take consecutive runs in file order: with
			// counts 300 and 600, material 0 uses entries 0-299 and material 1 entries 300-899.
			int numFaceVertexAccumulate = 0;
			for(int m = 0; m < numMaterial; m++ ){
				//サブセットの生成
				final String materialJapanese = this.readTextBuffer(file);
				System.out.println(METHOD_NAME + " materialJapanese:" + materialJapanese);
					//MMD拡張形式サブセットの生成
				final String materialEnglish = this.readTextBuffer(file);
				final SubSetPMX current = new SubSetPMX(materialJapanese);//マテリアルの日本語名を名前にする．englishは読み込みのみ
				//その他のパラメータの設定
				final float dr = this.readFloat(file); //拡散色
				final float dg = this.readFloat(file); //
				final float db = this.readFloat(file); //
				final float da = this.readFloat(file); //
				current.setDiffuse(dr, dg, db, da);
				System.out.println(METHOD_NAME + " diffuse  {" + dr + ", " + dg + ", " + db + ", "+ da + "}");
				final float sr = this.readFloat(file); //反射色
				final float sg = this.readFloat(file); //
				final float sb = this.readFloat(file); //
				current.setSpecular(sr, sg, sb);
				System.out.println(METHOD_NAME + " specular {" + sr + ", " + sg + ", " + sb + "}");
				final float shininess = this.readFloat(file); //反射強度
				current.setShininess(shininess);
				System.out.println(METHOD_NAME + " shininess " + shininess);
				final float ar = this.readFloat(file); //環境色
				final float ag = this.readFloat(file); //
				final float ab = this.readFloat(file); //
				current.setAmbient(ar, ag, ab);
				System.out.println(METHOD_NAME + " ambient  {"  + ar + ", " + ag + ", " + ab + "}");
				final byte drawFlag              = file.readByte(); //ubyte
				// Only bit 0 of the draw flags is used: when set, culling is turned off for this
				// subset; other bits are ignored.
				if ((drawFlag & 1) == 1) {
					current.setCulling(false);
				}
				//エッジ
				final float edgeColorR           = this.readFloat(file); //float
				final float edgeColorG           = this.readFloat(file); //float
				final float edgeColorB           = this.readFloat(file); //float
				final float edgeColorA           = this.readFloat(file); //float
				final float edgeColorSize        = this.readFloat(file); //float

				//テクスチャ
				final int standardTextureIndex = this.readIndexSigned(file, textureIndexSize); //int or short or byte
				System.out.println(METHOD_NAME + " standardTextureIndex:" + standardTextureIndex);
				// A negative texture index means no texture; a non-negative one selects from
				// texturePath.
				if (standardTextureIndex >= 0) {
					current.loadTexture(texturePath[standardTextureIndex]);
				}
				final int sphereTextureIndex = this.readIndexSigned(file, textureIndexSize); //int or short or byte
				System.out.println(METHOD_NAME + " sphereTextureIndex:" + sphereTextureIndex);
				final byte sphereMode = file.readByte(); //0:無効 1:乗算(sph) 2:加算(spa) 3:サブテクスチャ(追加UV1のx,yをUV参照)
				System.out.println(METHOD_NAME + " sphereMode:" + sphereMode);
				// The mode byte is always read; it is passed with the sphere texture only when
				// that index is non-negative.
				if (sphereTextureIndex >= 0) {
					current.loadTexture(texturePath[sphereTextureIndex], sphereMode);
				}
				final byte shareToonFlag = file.readByte(); //テクスチャ共有Toonフラグ 0:継続値は内部Toon 1:継続値は共有Toon
				// The toon flag decides what follows: 0 brings an index of textureIndexSize bytes,
				// 1 a single byte; both are discarded, and any other value reads nothing more.
				switch(shareToonFlag) {
				case 0:
					int toonTextureIndex = this.readIndexSigned(file, textureIndexSize); //int or short or byte
					break;
				case 1:
					byte shareToonID = file.readByte(); //ubyte
					break;
				default:
					break;
				}
				// The free-text note is read and dropped.
				final String note     = this.readTextBuffer(file);
				final int numFaceVertexMaterial = this.readInt(file);
				// addFace is called at each triple start within this material's run: a count of 6
				// adds faces at offsets +0 and +3.
				for( int v = 0; v < numFaceVertexMaterial; v+=3 ){
					current.addFace(numFaceVertexAccumulate + v); //addする頂点を登録する．
				}
				numFaceVertexAccumulate += numFaceVertexMaterial;
				subsets.add(current);	//サブセットを追加
			} //end for(int m = 0; m < numMaterial; m++ )

			// Normalisation runs only after every material has added its faces, so all v flips
			// made by addFace are already done.
			this.textureCoordinatesNormalize();

			//ボーン
			int numBone = this.readInt(file); //uint
			System.out.println(METHOD_NAME + " numBone:" + numBone);

			int l = 0;
			for(i = 0; i < numBone; i++ ){
				final String boneName = this.readTextBuffer(file);
				System.out.println(METHOD_NAME + " bone["+i+"] name Japanese : " + boneName);

				final String boneNameEnglish = this.readTextBuffer(file);
				System.out.println(METHOD_NAME + " bone["+i+"] name English  : " + boneNameEnglish);
				final Bone bone = new Bone(boneName);
				final float boneX            = this.readFloat(file);
				final float boneY            = this.readFloat(file);
				final float boneZ            = this.readFloat(file);
				bone.setPosition(boneX, boneY, boneZ);

				// Parents are kept as indices for now, since a parent may appear later in the
				// file; references are linked once every bone exists.
				final int boneIndexParent    = this.readIndexSigned(file, boneIndexSize);//短縮
				bone.setParentIndex(boneIndexParent);

				final int deform             = this.readInt(file);

				// boneFlag is a 16-bit set of bits, and each tested bit decides whether an
				// optional block follows, so the checks below must stay in file order: tail,
				// inheritance, fixed axis, local axis, external parent, IK.
				final int boneFlag           = this.readUnsignedShort(file);
				System.out.printf("%s bone[%d] %s boneFlag:0x%04x\n",METHOD_NAME, i, boneName, boneFlag);
				bone.setType(boneFlag);

				final  int KUBUN_POINT         = 0x0001;  // PMXボーン編。0x0001=接続先(PMD子ボーン指定)表示方法 -> 0:座標オフセットで指定 1:ボーンで指定 追加
				// Bit 0x0001 clear means a tail offset of three floats; set means a child bone
				// index, resolved to a Bone after the loop.
				if ((boneFlag & KUBUN_POINT) == 0) {
					final float boneOffX = this.readFloat(file);
					final float boneOffY = this.readFloat(file);
					final float boneOffZ = this.readFloat(file);
					bone.setOffset(boneOffX, boneOffY, boneOffZ);
				}else {
					final int boneIndexChild = this.readIndexSigned(file, boneIndexSize);//short
					bone.setChildIndex(boneIndexChild);
					System.out.println(METHOD_NAME + " bone["+i+"] " + boneName + " childBoneIndex:"+ bone.getChildIndex());
				}

				final int KUBUN_CONTINUING   = 0x0100;  // ボーン編。0x0100=回転付与
				final int KUBUN_MOVE         = 0x0200;  // ボーン編。0x0200=移動付与
				// Either inheritance bit brings one bone index and a rate, both read and
				// discarded.
				if ((boneFlag & KUBUN_CONTINUING) == KUBUN_CONTINUING || (boneFlag & KUBUN_MOVE) == KUBUN_MOVE) {
					final int boneIndexAdd   = this.readIndexSigned(file, boneIndexSize); //short or int
					final float giveRate      = this.readFloat(file);
				}

				// ひざボーンは回転軸を-X方向にする
				if (bone.getName().indexOf("ひざ") >= 0) {
					bone.setRotateAxis(-1, 0, 0);
				}

				final int KUBUN_STIFFNESS    = 0x0400;  // ボーン編。0x0400=軸制限
				if ((boneFlag & KUBUN_STIFFNESS) == KUBUN_STIFFNESS) {
					final double boneAxisX = this.readFloat(file);
					final double boneAxisY = this.readFloat(file);
					final double boneAxisZ = this.readFloat(file);
					bone.setRotateAxis(boneAxisX, boneAxisY, boneAxisZ);
					System.out.println(METHOD_NAME + " bone["+i+"] " + boneName + " axis:("+ boneAxisX + ", " + boneAxisY + ", " + boneAxisZ + ")");
				}

				final int KUBUN_LOCAL_AXIS   = 0x0800;  // ボーン編。0x0800=ローカル軸
				// Local axes are two vectors of three floats, logged and not stored.
				if ((boneFlag & KUBUN_LOCAL_AXIS) == KUBUN_LOCAL_AXIS) {
					final double localAxisX1 = this.readFloat(file);
					final double localAxisY1 = this.readFloat(file);
					final double localAxisZ1 = this.readFloat(file);
					System.out.print(METHOD_NAME + " bone["+i+"] " + boneName + " axis x:("+ localAxisX1 + ", " + localAxisY1 + ", " + localAxisZ1 + ")");

					final double localAxisX2 = this.readFloat(file);
					final double localAxisY2 = this.readFloat(file);
					final double localAxisZ2 = this.readFloat(file);
					System.out.println("  axis z:("+ localAxisX2 + ", " + localAxisY2 + ", " + localAxisZ2 + ")");
				}

				final  int KUBUN_EXTERNAL    = 0x2000;  // ボーン編。0x2000=外部親変形
				if ((boneFlag & KUBUN_EXTERNAL) == KUBUN_EXTERNAL) {
					// The external parent key is logged and not stored.
					final int boneExternalKey          = this.readInt(file);
					System.out.println(METHOD_NAME + " bone["+i+"] " + boneName + " key:"+ boneExternalKey);
				}

				final int KUBUN_IK           = 0x0020;  // ボーン編。0x0020=IK
				// The IK block holds a target index, iteration count, weight and link count, then
				// per link a bone index, a limit byte and, when that byte is 1, six limit floats
				// that are only logged.
				if((boneFlag & KUBUN_IK)==KUBUN_IK){
					final int boneIndexTarget    = this.readIndexSigned(file, boneIndexSize);
					final int iteration          = this.readInt(file);			//iteration
					final float weight           = this.readFloat(file);			//weight
					final int ikListSize         = this.readInt(file);			//ikListSize
					final IK ik = new IK(0, boneIndexTarget, ikListSize, iteration, weight);

					for(l = 0; l < ik.getChainLength(); l++){
						final int childBoneIndex = this.readIndexSigned(file, boneIndexSize);
						ik.addChildIndex(childBoneIndex);
						final byte angleLimit    = file.readByte();
						if (angleLimit == 1) {
							double limitAngleUnder3Axis1 = this.readFloat(file);
							double limitAngleUnder3Axis2 = this.readFloat(file);
							double limitAngleUnder3Axis3 = this.readFloat(file);
							System.out.println(METHOD_NAME + " bone["+i+"] " + boneName + " IK angle limit under:("+ limitAngleUnder3Axis1 + ", " + limitAngleUnder3Axis2 + ", " + limitAngleUnder3Axis3 + ")");

							double limitAngleUpper3Axis1 = this.readFloat(file);
							double limitAngleUpper3Axis2 = this.readFloat(file);
							double limitAngleUpper3Axis3 = this.readFloat(file);
							System.out.println(METHOD_NAME + " bone["+i+"] " + boneName + " IK angle limit upper:("+ limitAngleUpper3Axis1 + ", " + limitAngleUpper3Axis2 + ", " + limitAngleUpper3Axis3 + ")");
						}
					} //IKリスト最後まで繰り返し1
					// The IK entry is tied to its owning bone before being listed; its target and
					// link Bones are resolved after all bones are read.
					ik.setBone(bone);
					ikList.add(ik);
				} //end if((boneFlag & KUBUN_IK)==KUBUN_IK)

				// Later lookups use list position as the file's bone index, which is why bones are
				// added strictly in read order.
				bones.add(bone);

			}// boneリスト最後まで
			//Boneオブジェクトの親子関係の設定
			for(l = 0; l < numBone; l++ ){
				final int parentIndex = bones.get(l).getParentIndex();
				if(parentIndex >= 0 && parentIndex < bones.size()) {
					bones.get(l).setParent(bones.get(parentIndex));
				}
				final int childIndex = bones.get(l).getChildIndex();
				if(childIndex >= 0 && childIndex < bones.size()) {
					bones.get(l).setChild(bones.get(childIndex));
				}
				final int ikBoneIndex = bones.get(l).getIkBoneIndex();
				if(ikBoneIndex >= 0 && ikBoneIndex < bones.size()) {
					bones.get(l).setIkBone(bones.get(ikBoneIndex));
				}
			}
			System.out.println(METHOD_NAME + " ikList.size():" + ikList.size());
			// IK targets and link bones are resolved the same way; out-of-range link indices are
			// skipped, so a chain can receive fewer children than its length.
			final Iterator<IK> ites = ikList.iterator();
			while(ites.hasNext()) {
				final IK ik = ites.next();
				if(ik.getBoneIndexTarget() >= 0 && ik.getBoneIndexTarget() < bones.size()) {
					ik.setBoneTarget(bones.get(ik.getBoneIndexTarget()));
				}
				for(int c = 0; c < ik.getChainLength(); c++) {
					final int childBoneIndex = ik.getChildIndex(c);
					if(childBoneIndex >= 0 && childBoneIndex < bones.size()) {
						ik.addChild(bones.get(childBoneIndex));
					}
				}
			}

			final int numMorph = this.readInt(file);
			System.out.println(METHOD_NAME + " numMorph:" + numMorph);
				for( int m = 0; m < numMorph; m++ ) {
					final String nameJapanese = this.readTextBuffer(file);
					System.out.println(METHOD_NAME + " morph[" + m + "] name japanese : " + nameJapanese);
					final String nameEnglish = this.readTextBuffer(file);
					System.out.println(METHOD_NAME + " morph[" + m + "] name english  : " + nameEnglish);
					final byte controlPanel = file.readByte();
					System.out.println(METHOD_NAME + " morph[" + m + "] controlPanel:" + controlPanel);
					final byte morphKind = file.readByte();
					System.out.println(METHOD_NAME + " morph[" + m + "] morphKind:" + morphKind);
					final int numMorphOffset = this.readInt(file);
					System.out.println(METHOD_NAME + " morph[" + m + "] numMorphOffset:" + numMorphOffset);
					// morphKind selects the offset layout, and each case must read exactly that
					// layout to keep the stream aligned: 0 group, 1 vertex, 2 bone, 3-7 UV, 8
					// material; any other kind reads no offsets.
					switch(morphKind) {
					/**グループ0*/
					case 0 :
						MorphGroup morphTmp = new MorphGroup(nameJapanese, nameEnglish, morphKind, m);
						for( int o = 0; o < numMorphOffset; o++ ) {
							final int morphIndex = this.readIndexSigned(file, morphIndexSize);
							System.out.println(METHOD_NAME + " morphIndex:" + morphIndex);
							final float morphRate = this.readFloat(file);
							System.out.println(METHOD_NAME + " morphRate:" + morphRate);
							morphTmp.add(morphIndex, morphRate);
						}
						morphs.add(morphTmp);
						// Group morphs go into both morphs and morphGroups; each offset is a morph
						// index and a rate.
						morphGroups.add(morphTmp);// グループモーフ
						break;


					/** 頂点1*/
					case 1 :
						MorphVertex morphVertex = new MorphVertex(nameJapanese, nameEnglish, morphKind, m);
						for( int o = 0; o < numMorphOffset; o++ ) {
							// Java evaluates arguments left to right, so the vertex index is read
							// before its three floats, matching the file order.
							morphVertex.add(this.readIndexUnsigned(file, vertexIndexSize),
									this.readFloat(file), this.readFloat(file), this.readFloat(file));
						}
						morphs.add(morphVertex);
						break;

					/**ボーン2*/
					case 2 :
						MorphBone morphBone = new MorphBone(nameJapanese, nameEnglish, morphKind, m);
						for( int o = 0; o < numMorphOffset; o++ ) {
							// Each bone offset is a bone index followed by seven floats, read in
							// argument order.
							morphBone.add(this.readIndexSigned(file, boneIndexSize),
									this.readFloat(file), this.readFloat(file), this.readFloat(file),
									this.readFloat(file), this.readFloat(file), this.readFloat(file),
									this.readFloat(file));
						}
						morphs.add(morphBone);
						break;
					/**ＵＶ3-7*/
					case 3 :
					case 4 :
					case 5 :
					case 6 :
					case 7 :
						MorphUV morphUV = new MorphUV(nameJapanese, nameEnglish, morphKind, m);
						for( int o = 0; o < numMorphOffset; o++ ) {
							// Each UV offset is a vertex index followed by four floats; kinds 3 to
							// 7 share this layout.
							morphUV.add(this.readIndexUnsigned(file, vertexIndexSize),
									this.readFloat(file), this.readFloat(file), this.readFloat(file), this.readFloat(file));
						}
						morphs.add(morphUV);
						break;
					/***材質モーフ8*/
					case 8 :
						MorphMaterial morphMat = new MorphMaterial(nameJapanese, nameEnglish, morphKind, m);
						for( int o = 0; o < numMorphOffset; o++ ) {
							// Each material offset is a material index, an operation byte and 28
							// floats in seven groups of four; all are read even when the offset is
							// later dropped.
							final MorphMaterial.MorphData morphData = morphMat.newMorphData(
									this.readIndexSigned(file, materialIndexSize),
									file.readByte(), //対象を除くPMDモーフの操作 0:乗算 1:加算
									this.readFloat(file), this.readFloat(file), this.readFloat(file), this.readFloat(file),
									this.readFloat(file), this.readFloat(file), this.readFloat(file), this.readFloat(file),
									this.readFloat(file), this.readFloat(file), this.readFloat(file), this.readFloat(file),
									this.readFloat(file), this.readFloat(file), this.readFloat(file), this.readFloat(file),
									this.readFloat(file), this.readFloat(file), this.readFloat(file), this.readFloat(file),
									this.readFloat(file), this.readFloat(file), this.readFloat(file), this.readFloat(file),
									this.readFloat(file), this.readFloat(file), this.readFloat(file), this.readFloat(file) );
							// Only offsets accepted by addMorphMaterialDataToSubSet are kept, yet
							// the morph itself is added even if it ends up with none.
							if(super.addMorphMaterialDataToSubSet(morphData)) {//存在するmaterialのsubset.nameとmorphData.getMaterialIndex()が一致すれば追加する
								morphMat.add(morphData);
							}
						}// for
						morphs.add(morphMat);
						break;
					default:
						break;
					}//end switch(morphKind)
				} // 各モーフデータを読むループ2

				// 表示枠は読み飛ばす
				final int numFrame = this.readInt(file);
				for( int f = 0; f < numFrame; f++ ){
					final String frameName = this.readTextBuffer(file);
					final String frameNameEnglish = this.readTextBuffer(file);
					final byte specialFrame = file.readByte();
					final int numFrameElement = this.readInt(file);
					for( int e = 0; e < numFrameElement; e++ ){
						final byte elementKind = file.readByte(); //0:ボーン 1:モーフ
						if (elementKind == 0) {
							this.readIndexSigned(file, boneIndexSize);
						} else {
							this.readIndexSigned(file, morphIndexSize);
						}
					}
				}

				// 剛体
				final int numRigidBody = this.readInt(file);
				System.out.println(METHOD_NAME + " numRigidBody:" + numRigidBody);
				for( i = 0;i < numRigidBody; i++ ){
					System.out.println(METHOD_NAME + " rigid[" + i + "] name Japanese : " + this.readTextBuffer(file));
					System.out.println(METHOD_NAME + " rigid[" + i + "] name English  : " + this.readTextBuffer(file));
					final int relateBoneIndex = this.readIndexSigned(file, boneIndexSize);
					System.out.println(METHOD_NAME + " relate bone index[" + i + "]:" + relateBoneIndex);
					// The group byte and the 16-bit group mask are read and not used.
					final byte byte22 = file.readByte(); //グループ
					final int shortFFFF16 = this.readUnsignedShort(file); //グループ
					//剛体の種類 (0：球, 1：箱, 2：カプセル)
					final int shapeType = file.readByte(); //ubyte
					System.out.println(METHOD_NAME + " shapeType[" + i + "] : " + shapeType + " " + shapeTypeString[shapeType]);
					final float sx = this.readFloat(file); //寸法
					final float sy = this.readFloat(file);
					final float sz = this.readFloat(file);
					System.out.println(METHOD_NAME + " size[" + i + "] : " + sx + ", " + sy + ", " + sz);
					final float px = this.readFloat(file); //位置
					final float py = this.readFloat(file);
					final float pz = this.readFloat(file);
					System.out.println(METHOD_NAME + " position[" + i + "] : " + px + ", " + py + ", " + pz);
					final float rx = this.readFloat(file); //回転
					final float ry = this.readFloat(file);
					final float rz = this.readFloat(file);
					System.out.println(METHOD_NAME + " rotate[" + i + "] : " + rx + ", " + ry + ", " + rz);
					// Mass, damping, recoil, friction and the type byte are read for alignment;
					// only size, position and rotation shape the objects.
					final float mass        = this.readFloat(file); //質量
					final float movingAtt   = this.readFloat(file); //移動減
					final float rotationAtt = this.readFloat(file); //回転減
					final float recoil      = this.readFloat(file); //反発力
					System.out.println(METHOD_NAME + " recoil[" + i + "] : " + recoil);
					final float friction    = this.readFloat(file); //摩擦力
					final int type          = file.readByte(); //ubyte
					System.out.println(METHOD_NAME + " type[" + i + "] : " + type);
					switch(shapeType) {
					case 0 :
						Sphere sphere = new Sphere(px, py, pz, sx);
						// Right-handed mode negates the centre's z, as it does for vertex
						// positions.
						if (this.handRight) {
							sphere.setCenter(sphere.getCenterX(), sphere.getCenterY(), -sphere.getCenterZ());
						}
						sphere.setColorDefault(1, 0, 0);
						spheres.add(sphere);
						break;
					case 1 :
						AxisAlignedBoundingBox box = new AxisAlignedBoundingBox(px, py, pz, sx, sy, sz);
						if (this.handRight) {
							box.setCenter(box.getCenterX(), box.getCenterY(), -box.getCenterZ());
						}
						// 回転している軸に応じて半径を入れ替える
						if (Math.abs(rx) > 1) {
							box.setRadius(box.getRadiusX(), box.getRadiusZ(), box.getRadiusY());
						}
						if (Math.abs(ry) > 1) {
							box.setRadius(box.getRadiusZ(), box.getRadiusY(), box.getRadiusX());
						}
						if (Math.abs(rz) > 1) {
							box.setRadius(box.getRadiusY(), box.getRadiusX(), box.getRadiusZ());
						}
						box.setColorDefault(1, 0, 0);
						boxes.add(box);
						break;
					case 2 :
						// The capsule is built from the position and sx; right-handed mode negates
						// the z of both end points.
						CylinderCapsule capsule = new CylinderCapsule(px, py, pz, sx);
						if (this.handRight) {
							capsule.setP1(capsule.getP1x(), capsule.getP1y(), -capsule.getP1z());
							capsule.setP0(capsule.getP0x(), capsule.getP0y(), -capsule.getP0z());
						}
						capsule.setColorDefault(1, 0, 0);
						capsules.add(capsule);
						break;
					default :
						break;
					}
				}
				final int numJoint = this.readInt(file);
				for( int j = 0; j < numJoint; j++ ){
					final String jointName = this.readTextBuffer(file);
					final String jointNameEnglish = this.readTextBuffer(file);
					final byte jointKind = file.readByte();
					// Joints are parsed only to skip them; only kind 0 carries a body here, and
					// other kinds read nothing beyond the kind byte.
					if (jointKind == 0x00) {
						final int jointRigidIndexA = this.readIndexSigned(file, rigidIndexSize);
						final int jointRigidIndexB = this.readIndexSigned(file, rigidIndexSize);
						final float jointPositionX = this.readFloat(file);
						final float jointPositionY = this.readFloat(file);
						final float jointPositionZ = this.readFloat(file);
						final float jointRotationX = this.readFloat(file);
						final float jointRotationY = this.readFloat(file);
						final float jointRotationZ = this.readFloat(file);
						final float minTransITransXform = this.readFloat(file);
						final float minTransJTransYform = this.readFloat(file);
						final float minTransKTransZform = this.readFloat(file);
						final float maxTransITransXform = this.readFloat(file);
						final float maxTransJTransYform = this.readFloat(file);
						final float maxTransKTransZform = this.readFloat(file);
						final float minRotIRotXform = this.readFloat(file);
						final float minRotJRotYform = this.readFloat(file);
						final float minRotKRotZform = this.readFloat(file);
						final float maxRotIRotXform = this.readFloat(file);
						final float maxRotJRotYform = this.readFloat(file);
						final float maxRotKRotZform = this.readFloat(file);
						final float iTransXSprings = this.readFloat(file);
						final float jTransYSprings = this.readFloat(file);
						final float kTransZSprings = this.readFloat(file);
						final float iRotXSprings = this.readFloat(file);
						final float jRotYSprings = this.readFloat(file);
						final float kRotZSprings = this.readFloat(file);
					}
				}
		} catch (OutOfMemoryError e) {
			// Both failure paths mark the model not ready and make this method return false; the
			// stream is still closed and the pose and motion files still read below.
			e.printStackTrace();
			ready = false;
			result = false;
			game.garbageCollection();
		} catch (Exception e) {
			e.printStackTrace();
			ready = false;
			result = false;
			game.garbageCollection();
		}
		// The face index array is released on success and failure alike, since the subsets already
		// hold their faces.
		faceVertexIndicesWhole = null; // for gc
		try {
			if( file != null) file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The pose reader gets a name without .vpd, while the motion reader gets one ending in
		// .vmd: base models/a yields models/a and models/a.vmd.
		super.readVocaloidPoseDataFiles(
				poseFileName.endsWith(".vpd") ? 
						poseFileName.substring(0, poseFileName.length() - 4) : poseFileName);
		final String vmdFileName = motionFileName.endsWith(".vmd") ? motionFileName : motionFileName + ".vmd";
		this.readVocaloidMotionDataFile(vmdFileName);
		// The constructors use this to decide whether to run scaling and makeData.
		return result;
	}

	/** 符号無しのインデックスを読み込む．
	 * @param file DataInput
	 * @param byteSize サイズバイト数
	 * @return 1,2,または4byteのnumber */
	private final int readIndexUnsigned(DataInputStream file, int byteSize) throws Exception {
		// Widths 1, 2 and 4 are read; a width of 1 gives 0-255, and any other width prints a
		// message to stderr and returns 0 without consuming bytes.
		switch(byteSize) {
		case 1 :
			try {
				// A read error on the single byte is printed and yields 0 instead of reaching the
				// caller.
				return file.readUnsignedByte();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 0;
		case 2 :
			return this.readUnsignedShort(file);
		case 4 :
			return this.readInt(file);
		}
		System.err.println(this.getClass().getName() + "#readIndexUnsigned(file," + byteSize + ")");
		return 0;
	}
	/** 符号付きのインデックスを読み込む．
	 * @param file DataInput
	 * @param byteSize サイズバイト数
	 * @return 1,2,または4byteのnumber */
	private final int readIndexSigned(DataInputStream file, int byteSize) throws Exception {
		// A width of 1 is sign-extended, so 0xFF reads as -1, the no-reference value that callers
		// test with less than 0; other widths match readIndexUnsigned.
		switch(byteSize) {
		case 1 :
			try {
				return file.readByte();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 0;
		case 2 :
			return this.readShort(file);
		case 4 :
			return this.readInt(file);
		}
		System.err.println(this.getClass().getName() + "#readIndexSigned(file," + byteSize + ")");
		return 0;
	}

	/**MMDテキストバッファを読み込む．
	 * @param file DataInput
	 * @return 文字列*/
	private final String readTextBuffer(DataInputStream file) throws Exception {
		// The length prefix is a byte count: UTF-16 passes it to readCharString, UTF-8 decodes
		// exactly that many bytes, and any other encode value returns an empty string without
		// consuming the text bytes.
		final int byteSize = this.readInt(file);
		String result;
		switch(encode) {
		case UTF16 :
			result = this.readCharString(file, "", byteSize);
			break;
		case UTF8 :
			result = new String(file.readNBytes(byteSize), "UTF-8");
			break;
		default :
			result = "";
			break;
		}
		return result;
	}

}
