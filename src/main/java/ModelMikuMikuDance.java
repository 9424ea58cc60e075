/*
 * Parses a PMD binary model into the shared collections of the Model3d base: vertices, normals,
 * texture coordinates, two-bone skin weights, material subsets with triangle faces, bones, IK
 * chains, vertex morphs and collider shapes. It then loads the pose and motion files that share
 * the model's base name. Each constructor sets its flags, calls readFile, and applies scaling and
 * makeData only when readFile returns true. readFile fills faceVertexIndicesWhole with the whole
 * index buffer before the material loop, whose SubSetPMD.addFace calls read triangles from it, and
 * drops the buffer once parsing ends.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

final class ModelMikuMikuDance extends Model3d {
	/**
	 * Inner, non-static subset, so its faces index straight into the enclosing model's
	 * whole-vertex lists and index buffer.
	 */
	private final class SubSetPMD extends Model3d.SubSet {
		SubSetPMD(String subsetName) {
			super(subsetName);
		}
		/**
		 * Texture v coordinates are flipped unless textureTGA is set.
		 */
		private final void addFace(int index) {
			addFace(index, !textureTGA);
		}
		/**
		 * Turns the three index-buffer entries starting at index into one face. The same number is
		 * used as position, texture and normal index because a PMD vertex carries all three. The
		 * sign test makes the flip idempotent: a shared vertex with v = 0.25 becomes -0.25 on its
		 * first face and is left alone by later faces. An index beyond the buffer throws, and
		 * readFile's generic catch handles that.
		 */
		private final void addFace(int index, boolean invert) {
			int positionIndices[] = new int[3];
			int textureIndices[] = new int[3];
			int normalIndices[] = new int[3];
			int faceVertexCount = 2;
			for (int i = 1; i <= 3; i ++) {
				positionIndices[i - 1] = faceVertexIndicesWhole[index + i - 1];
				textureIndices[i - 1] = faceVertexIndicesWhole[index + i - 1];
				normalIndices[i - 1] = faceVertexIndicesWhole[index + i - 1];
			}
			// The face is appended first and then filled in place through the last list element.
			faceIndicesArrayList.add(new int[3][3]);
			for (int c = 0; c <= 2; c ++) {
				faceIndicesArrayList.get(faceIndicesArrayList.size() - 1)[c][0] =
					positionIndices[c];
				faceIndicesArrayList.get(faceIndicesArrayList.size() - 1)[c][1] =
					textureIndices[c];
				faceIndicesArrayList.get(faceIndicesArrayList.size() - 1)[c][2] =
					normalIndices[c];
				if (invert) {
					if (textureCoordinatesArrayListWhole.get(textureIndices[c])[1] > 0.0f) {
						textureCoordinatesArrayListWhole.get(textureIndices[c])[1] *= -1.0f;
					}
				}
			}
			positionIndices = null;
			textureIndices = null;
			normalIndices = null;
		}
	}
	/**
	 * Whole triangle index buffer, each triangle's corners reversed at read time. It is only
	 * non-null while readFile runs.
	 */
	private int[] faceVertexIndicesWhole;
	/**
	 * makeData runs only after a successful read, so a failed read leaves the model without built
	 * data.
	 */
	ModelMikuMikuDance(String fileName, boolean handRight, boolean makeTriangles, boolean collision) {
		this.makeTriangles = makeTriangles;
		this.collision = collision;
		if (!readFile(fileName, handRight)) {
			return;
		}
		super.makeData();
	}
	/**
	 * This overload leaves makeTriangles and collision unchanged and applies per-axis scaling
	 * before makeData.
	 */
	ModelMikuMikuDance(String fileName, double scaleX, double scaleY, double scaleZ, boolean handRight) {
		if (!readFile(fileName, handRight)) {
			return;
		}
		super.scaling(scaleX, scaleY, scaleZ);
		super.makeData();
	}
	ModelMikuMikuDance(String name, double scale, boolean handRight, boolean makeTriangles, boolean collision) {
		this.makeTriangles = makeTriangles;
		this.collision = collision;
		// A scale of 0 means no scaling: the sign becomes 1 and the factor becomes 1.0. Otherwise
		// the sign is taken from the value, for example -2.5 / 2.5 = -1.
		if (scale == 0.0) {
			scaleSign = 1;
			scaling = false;
			scale = 1.0;
		}
		else {
			scaleSign = (int)(scale / Math.abs(scale));
			scaling = true;
		}
		if (!readFile(name, handRight)) {
			return;
		}
		super.scaling(scale);
		super.makeData();
	}
	/**
	 * Reads the sections strictly in file order. Ignored fields are still read, because the stream
	 * has no offsets to skip by. It returns false if the file cannot be opened, or on
	 * OutOfMemoryError or any other non-IO exception. EOF and IO errors are printed but keep the
	 * result true, and the data read up to that point is kept.
	 */
	private final boolean readFile(String name, boolean handRight) {
		String method = getClass().getName() + "#readFile(" + name + "," + handRight + ")";
		// "models/a.pmd" gives name "models/a" and filename "models/a.pmd". "models/a" gets ".pmd"
		// appended.
		if (name.endsWith(".pmd") || name.endsWith(".PMD")) {
			this.name = name.substring(0, name.length() - 4);
			filename = name;
		}
		else {
			this.name = name;
			filename = name + ".pmd";
		}
		// Pose and motion files default to the base name and are loaded after parsing.
		poseFileName = this.name;
		motionFileName = this.name;
		// Keeps the trailing separator: "models/a" gives "models/". The forward slash is tested
		// first. With no separator, directoryPath is left as it was.
		if (name.lastIndexOf('/') >= 0) {
			directoryPath = this.name.substring(0, this.name.lastIndexOf('/') + 1);
		}
		else if (name.lastIndexOf('\\') >= 0) {
			directoryPath = this.name.substring(0, this.name.lastIndexOf('\\') + 1);
		}
		this.handRight = handRight;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		}
		catch (FileNotFoundException e) {
			in = null;
			// A missing file empties the whole-model vertex lists and returns before the pose and
			// motion files are loaded.
			ready = false;
			vertexCoordinatesArrayListWhole.clear();
			normalsArrayListWhole.clear();
			textureCoordinatesArrayListWhole.clear();
			return false;
		}
		System.out.println(method + " read start");
		System.out.println(method + " directory " + directoryPath);
		// プロパティファイルを読み込む。
		readProperties(name);
		boolean result = true;
		int numVertex = 0;
		try {
			// Magic bytes and version are consumed only to advance the stream.
			getByteString(in, 3);	// pmd
			readFloat(in);	// version

			// 名前(20バイト)
			System.out.println(method + " name:" + readByteString(in, "name", 20));
			// コメント
			System.out.println(method + " comment:");
			System.out.println(readByteString(in, "comment", 256));
			// vertices_count;long;頂点数
			numVertex = readInt(in);
			System.out.println(method + " numVertex:" + numVertex);
			// Every vertex has exactly two bone influences, so the count per vertex is fixed at 2.
			boneIndex = new int[2][numVertex];
			boneWeight = new float[2][numVertex];
			boneIndexNum = new int[numVertex];
			for (int v = 0; v < boneIndexNum.length; v ++) {
				boneIndexNum[v] = 2;
			}
			for (int v = 0; v < numVertex; v ++) {
				// 頂点座標;float3;頂点の座標
				float px = readFloat(in);
				float py = readFloat(in);
				float pz = readFloat(in);
				// With handRight the position is mirrored on z.
				if (this.handRight) {
					addVertexCoordinatesWhole(px, py, -pz);
				}
				else {
					addVertexCoordinatesWhole(px, py, pz);
				}
				// 法線ベクトル;float3;頂点法線ベクトル
				float nx = readFloat(in);
				float ny = readFloat(in);
				float nz = readFloat(in);
				if (this.handRight) {
					addNormal(nx, ny, nz);
				}
				else {
					addNormal(nx, ny, -nz);
				}
				// UV座標;float2;テクスチャUV座標
				float s = readFloat(in);
				float t = readFloat(in);
				addTextureCoordinates(s, t);
				// ボーン番号1;short;ボーン番号1
				boneIndex[0][v] = readShort(in);
				// ボーン番号2;short;ボーン番号2
				boneIndex[1][v] = readShort(in);
				// ボーン影響度;byte;ボーン１に対する影響度(0～100)、残りがボーン２
				boneWeight[0][v] = (float)in.readByte() * 0.01f;
				boneWeight[1][v] = 1.0f - boneWeight[0][v];
				// 輪郭線フラグ;byte;0:通常、 1:輪郭線無効
				in.readByte();
			}
			// インデックス数;long;頂点数
			int numFaceVertex = (int)readUnsignedInt(in);
			faceVertexIndicesWhole = new int[numFaceVertex];
			for (int f = 0; f < numFaceVertex; f += 3) {
				int c1 = readUnsignedShort(in);
				int c2 = readUnsignedShort(in);
				int c3 = readUnsignedShort(in);
				// ushort:3頂点インデックスの順番が逆になっている
				faceVertexIndicesWhole[f + 0] = c3;
				faceVertexIndicesWhole[f + 1] = c2;
				faceVertexIndicesWhole[f + 2] = c1;
			}

			// 材質数
			int numMaterial = readInt(in);
			// Materials own consecutive ranges of the index buffer. With 300 and 60 indices,
			// material 0 reads offsets 0 to 297 and material 1 reads 300 to 357, in steps of
			// three.
			int numFaceVertexAccumulate = 0;
			for (int m = 0; m < numMaterial; m ++) {
				SubSetPMD current = new SubSetPMD(Integer.toString(m));
				float dr = readFloat(in); float dg = readFloat(in); float db = readFloat(in); float da = readFloat(in);
				current.setDiffuse(dr, dg, db, da);
				float shininess = readFloat(in);
				current.setShininess(shininess);
				float sr = readFloat(in); float sg = readFloat(in); float sb = readFloat(in);
				current.setSpecular(sr, sg, sb);
				float ar = readFloat(in); float ag = readFloat(in); float ab = readFloat(in);
				current.setAmbient(ar, ag, ab);
				in.readByte(); 	// byte unknown
				in.readByte(); 	// byte エッジフラグ 0:通常、 1:エッジ有効
				current.setCulling(false);
				// この材質が割り当てられる頂点数
				int numFaceVertexMaterial = readInt(in);
				String[] fileNameString = new String[2];
				// Both entries the helper fills are passed to loadTexture, and neither result
				// changes the parse.
				super.readByteString(in, "texture", 20, fileNameString);
				if (!current.loadTexture(fileNameString[1])) {
				}
				if (!current.loadTexture(fileNameString[0])) {
				}
for (int v = 0; v < numFaceVertexMaterial; v += 3) {
	current.addFace(numFaceVertexAccumulate + v);
}
numFaceVertexAccumulate += numFaceVertexMaterial;
				subsets.add(current);
			}
			// Normalisation runs after every face is added, so it sees the v values that addFace
			// flipped.
			textureCoordinatesNormalize();

			// ボーン数
			int numBone = readUnsignedShort(in);
			System.out.println(method + " numBone:" + numBone);
			for (int b = 0; b < numBone; b ++) {
				// ボーン名
				byte[] nameBytes = new byte[20];
				// The raw 20 name bytes are kept beside the decoded string. Arrays.copyOf gives
				// each bone its own array, since nameBytes is reallocated per bone.
				Integer nameBytesLength = new Integer(nameBytes.length);
				String boneName = readByteString(in, "boneName", nameBytesLength, nameBytes);
				Bone bone = new Bone(boneName);
				// 名前をbyte配列のまま保持
				bone.setNameBytes(Arrays.copyOf(nameBytes, nameBytesLength));
				if (boneName.indexOf("ひざ") >= 0) {
					// 膝の回転軸を強制的に設定
					bone.setRotateAxis(-1.0, 0.0, 0.0);
				}
				// 親ボーン番号;short;親ボーン番号
				bone.setParentIndex(readShort(in));
				// 子ボーン番号;short;子ボーン番号
				bone.setChildIndex(readShort(in));
				// ボーン種類;byte;ボーンの種類
				// 0:回転
				// 1:回転と移動
				// 2:IK
				// 3:不明
				// 4:IK影響下
				// 5:回転影響下
				// 6:IK接続先
				// 7:非表示
				// 8:捻り
				// 9:回転運動
				bone.setType(in.readByte());
				// IKボーン番号;short;IK(ボーン種類が2の場合のみ有効)
				bone.setIkBoneIndex(readShort(in));
				// ボーンのヘッドの位置;float3;ボーンのヘッドの位置（X、Y、Z）
				float boneX = readFloat(in);
				float boneY = readFloat(in);
				float boneZ = readFloat(in);
				bone.setPosition(boneX, boneY, boneZ);
				System.out.println(method + " bone[" + b + "] " + boneName + " " + (bone.getPosition()));
				bones.add(bone);
			}
			// This is a second pass because parent, child and IK indices may point to bones read
			// later. Any index outside 0 to size-1 leaves that link unset.
			for (int b = 0; b < numBone; b ++) {
				// 親ボーン登録
				int parentIndex = bones.get(b).getParentIndex();
				if (parentIndex >= 0 && parentIndex < bones.size()) {
					bones.get(b).setParent(bones.get(parentIndex));
				}
				// 子ボーン登録
				int childIndex = bones.get(b).getChildIndex();
				if (childIndex >= 0 && childIndex < bones.size()) {
					bones.get(b).setChild(bones.get(childIndex));
				}
				// IKボーン登録
				int ikBoneIndex = bones.get(b).getIkBoneIndex();
				if (ikBoneIndex >= 0 && ikBoneIndex < bones.size()) {
					bones.get(b).setIkBone(bones.get(ikBoneIndex));
				}
			}

			// IKデータ数
			int numIK = readUnsignedShort(in);
			System.out.println(method + " numIK:" + numIK);
			for (int k = 0; k < numIK; k ++) {
				// Java evaluates arguments left to right, so the reads match the file's field
				// order. Reordering them would corrupt the stream position.
				IK ik = new IK
				(
					// IKボーン番号;ushort;ikボーンのインデックス
					readUnsignedShort(in),
					// IKターゲットボーン番号;ushort;IK移動先ボーンのインデックス
					readUnsignedShort(in),
					// チェーンの長さ;byte
					in.readByte(),
					// 再帰演算回数;ushort;全ての演算回数
					readUnsignedShort(in),
					// IK制限角;float;真っ直ぐな場合0、直角の場合1.5708
					readFloat(in)
				);
				if (ik.getBoneIndex() >= 0 && ik.getBoneIndex() < bones.size()) {
					// IKボーンリンク
					ik.setBone(bones.get(ik.getBoneIndex()));
				}
				if (ik.getBoneIndexTarget() >= 0 && ik.getBoneIndexTarget() < bones.size()) {
					// IKターゲットボーンリンク
					ik.setBoneTarget(bones.get(ik.getBoneIndexTarget()));
				}
				// チェインボーン;ushort[チェーンの長さ];IKチェインボーン群。一番子が先頭
				for (int c = 0; c < ik.getChainLength(); c ++) {
					int childBoneIndex = readUnsignedShort(in);
					ik.addChildIndex(childBoneIndex);
					if (childBoneIndex >= 0 && childBoneIndex < bones.size()) {
						// IK子ボーンリンク
						ik.addChild(bones.get(childBoneIndex));
					}
				}
				ikList.add(ik);
			}

			// 表情データ数
			int numSkin = readUnsignedShort(in);
			System.out.println(method + " numSkin:" + numSkin);
			for (int s = 0; s < numSkin; s ++) {
				// 表情名
				String nameSkin = readByteString(in, "skin", 20);
				System.out.println(method + " skin name:" + nameSkin);
				// 表情用頂点数
				int numSkinVertex = readInt(in);
				System.out.println(method + " numSkinVertex:" + numSkinVertex);
				// 表情種類;byte;0:base、1:眉、2:目、3:口、4:その他
				byte type = in.readByte();
				// 表情まとめ
				MorphVertex morphTmp = new MorphVertex(nameSkin, nameSkin, type, s);
				// 頂点番号;int;表情用頂点の番号。表情のベースとなる頂点ではなく
				// 頂点データ中のインデックスを参照している
				// 頂点座標;float3;表情用頂点の座標
				for (int v = 0; v < numSkinVertex; v ++) {
					int vertexIndex = readInt(in);
					float sx = readFloat(in);
					float sy = readFloat(in);
					float sz = readFloat(in);
					// 表情ベースを見つける
					MorphVertex morphBase = null;
					for (Morph morph: morphs) {
						if (morph.getControlPanel() == 0) {	// 0 はベース表情
							morphBase = (MorphVertex)morph;
							break;
						}
					}
					if (type != 0 && morphBase != null) {	// 0 じゃないもの
						morphTmp.add(morphBase.getVertexIndex(vertexIndex), sx, sy, sz);
					}
					else {
						morphTmp.add(vertexIndex, sx, sy, sz);
					}
				}
				morphs.add(morphTmp);
			}

			// 表情枠用表情番号;byte;表情枠用表示する表情番号(表情枠の次に記載されている表情の番号)
			byte numSkinDisp = in.readByte();
			System.out.println(method + " numSkinDisp:" + numSkinDisp);
for (int d = 0; d < numSkinDisp; d ++) {
	readShort(in);
}

			// 表情枠名数;byte;表情枠の数
			byte numBoneDispName = in.readByte();
			System.out.println(method + " numBoneDispName:" + numBoneDispName);
			// 表情枠表示名;char[50];表情枠の名前。終端は0x00 - 0x20までで埋める
for (int d = 0; d < numBoneDispName; d ++) {
	readByteString(in, "bone display name", 50);
}

			// ボーン枠用枠名数;int;ボーン枠枠用の枠名数
			int numBoneDisp = in.readInt();
			numBoneDisp = Integer.reverseBytes(numBoneDisp);
			System.out.println(method + " numBoneDisp:" + numBoneDisp);
			// ボーン番号;ushort
			// ボーン枠番;byte;表示枠用表示するボーン枠の番号
for (int d = 0; d < numBoneDisp; d ++) {
	readUnsignedShort(in);
	in.readUnsignedByte();
}

			// 英名対応;byte;0:なし、1:あり
			byte englishNameCompatibility = in.readByte();
			System.out.println(method + " englishNameCompatibility:" + englishNameCompatibility);
			// The English block exists only when the flag is 1. Skin names skip the base morph, so
			// there are numSkin - 1 of them, and none when numSkin is 0.
			if (englishNameCompatibility == 1) {
				// モデル名英;char[20];モデル名の英名。終端は0x00、0xFDで埋める
				System.out.println(method + " English name:" + readByteString(in, "name", 20));
				// コメント英;char[256];モデルコメントの英名。終端は0x00、0xFDで埋める
				System.out.println(method + " English comment:" + readByteString(in, "comment", 256));
				// ボーン名英;char[ボーン数][20];ボーン名の英名。終端は0x00 - 0x20までで埋める
				// ボーン数分繰り返し
				for (int b = 0; b < numBone; b ++) {
					readByteString(in, "bone name English", 20);
				}
				// 表情名英;char[(表情数-1)][20];表情名の英名。終端は0x00、0xFDで埋める
				// (表情数-1)分繰り返し。base以外
				for (int s = 0; s < (numSkin - 1); s ++) {
					readByteString(in, "skin name English", 20);
				}
				// 表情枠英;char[表情枠名数][50]表情枠英名。終端は0x00 - 0x20までで埋める
				// 表情枠数分繰り返し
				for (int d = 0; d < numBoneDispName; d ++) {
					readByteString(in, "bone display name English", 50);
				}
			}

			// トゥーンマップファイル名;char[10][100];
			// トゥーンマップのファイル名で100バイトx10で保存されている
			for (int t = 0; t < 10; t ++) {
				System.out.println(method + " toon[" + t + "]:"
					+ readByteString(in, "toon", 100));
			}

			// 剛体データ数;int;剛体データ数
			spheres.clear();
			boxes.clear();
			capsules.clear();
			int numRigidBody = readInt(in);
			System.out.println(method + " numRigidBody:" + numRigidBody);
			for (int r = 0; r < numRigidBody; r ++) {
				// 剛体データ
				// 剛体名;char[20];剛体の名前
				System.out.println(method + " rigid body name["
					+ r + "]:" + readByteString(in, "rigid body name", 20));
				// 関連ボーン番号;ushort;関連するボーンの番号。無い場合は0xFFFF
				int relateBoneIndex = readUnsignedShort(in);
				System.out.println(method + " relate bone index["
					+ r + "]:" + relateBoneIndex);
				// 剛体グループ番号;byte; 剛体のグループ番号
				in.readUnsignedByte();
				// 剛体グループマスク;ushort; 所属しないグループ番号のフラグ
				readUnsignedShort(in);
				// 形状;byte;剛体の形状
				// 0:球
				// 1:箱
				// 2:カプセル
				int shapeType = in.readUnsignedByte();
				// 縦幅;float;各形状でパラメーターとして利用
				// 0:半径
				// 1:高さ
				// 2:高さ
				float width = readFloat(in);
				// 横幅;float;各形状でパラメーターとして利用
				// 0:高さ
				// 1:x辺半径
				// 2:半径
				float height = readFloat(in);
				// 奥行;float;各形状でパラメーターとして利用
				// 0:無し
				// 1:z辺半径
				// 2:無し
				float depth = readFloat(in);
				// 位置;float3;剛体の位置要調整。
				// コライダの中心位置。ボーンからの相対値
				float px = readFloat(in);
				float py = readFloat(in);
				float pz = readFloat(in);
				// 回転;float3;剛体の回転。
				// コライダの回転。ボーンからの相対値。ラジアン。YXZの順で適用
				float rx = readFloat(in);
				float ry = readFloat(in);
				float rz = readFloat(in);
				// 質量;float;材質設定。
				// 0を記述すると静的、そうでない場合は動的
				float mass = readFloat(in);
				// 移動減磨;float
				float linearDamping = readFloat(in);
				// 回転減磨;float
				float angularDamping = readFloat(in);
				// 反発力;float
				float restitution = readFloat(in);
				// 摩擦力;float
				float friction = readFloat(in);
				// 剛体タイプ;byte;剛体の演算方法（未定）
				// 0:関連ボーン追従（static）
				// 1:物理演算（dynamic）
				// 2:物理演算＋Bone位置合わせ
				int rigidType = in.readUnsignedByte();
				// The bone index was read unsigned, so the none value 0xFFFF (65535) fails this
				// test unless there are more than 65535 bones, and that collider is skipped.
				if (relateBoneIndex < bones.size()) {
					switch (shapeType) {
					// The centre is the bone head position plus the relative offset. It is then
					// mirrored on z like the vertices when handRight is set.
					case 0:	// 球
						// TODO: 弾性体のコライダを計算結果で整合できるようにする。
						// 関連ボーンが存在しないコライダは当面無視する。
						Sphere sphere = new Sphere(
							bones.get(relateBoneIndex).getPositionX() + px,
							bones.get(relateBoneIndex).getPositionY() + py,
							bones.get(relateBoneIndex).getPositionZ() + pz,
							width);
						if (handRight) {
							sphere.setCenter(
								sphere.getCenterX(),
								sphere.getCenterY(),
								-sphere.getCenterZ()
							);
						}
						sphere.setColorDefault(1.0f, 0.0f, 0.0f);
						spheres.add(sphere);
						break;
					case 1:	// 箱
						// TODO: 弾性体のコライダを計算結果で整合できるようにする。
						// 関連ボーンが存在しないコライダは当面無視する。
						AxisAlignedBoundingBox box = new AxisAlignedBoundingBox(
							bones.get(relateBoneIndex).getPositionX() + px,
							bones.get(relateBoneIndex).getPositionY() + py,
							bones.get(relateBoneIndex).getPositionZ() + pz,
							width, height, depth);
						if (handRight) {
							box.setCenter(
								box.getCenterX(),
								box.getCenterY(),
								-box.getCenterZ()
							);
						}
						// 箱の向きの補正。
						// 妥協案として状況に応じてx, y, z, のローカル的に交換
						if (Math.abs(rx) > 1.0f) {
							box.setRadius(box.getRadiusX(), box.getRadiusZ(), box.getRadiusY());
						}
						if (Math.abs(ry) > 1.0f) {
							box.setRadius(box.getRadiusZ(), box.getRadiusY(), box.getRadiusX());
						}
						if (Math.abs(rz) > 1.0f) {
							box.setRadius(box.getRadiusY(), box.getRadiusX(), box.getRadiusZ());
						}
						box.setColorDefault(1.0f, 0.0f, 0.0f);
						boxes.add(box);
						break;
					case 2:
						// TODO: 弾性体のコライダを計算結果で整合できるようにする。
						// 関連ボーンが存在しないコライダは当面無視する。
						CylinderCapsule capsule = new CylinderCapsule(
							bones.get(relateBoneIndex).getPositionX() + px,
							bones.get(relateBoneIndex).getPositionY() + py,
							bones.get(relateBoneIndex).getPositionZ() + pz,
							width);
						// Both capsule endpoints are mirrored on z so that the axis follows the
						// mirrored model.
						if (handRight) {
							capsule.setP1(
								capsule.getP1x(),
								capsule.getP1y(),
								-capsule.getP1z()
							);
							capsule.setP0(
								capsule.getP0x(),
								capsule.getP0y(),
								-capsule.getP0z()
							);
						}
						capsule.setColorDefault(1.0f, 0.0f, 0.0f);
						capsules.add(capsule);
						break;
					}
				}
			}

			// ジョイントデータ数;int;ジョイントデータ数。繰り返し
			int numJoint = readInt(in);
			System.out.println(method + " numJoint:" + numJoint);
			for (int j = 0; j < numJoint; j ++) {
				// 名前;char[20];ジョイントの名前
				readByteString(in, "rigid joint name", 20);
				// 剛体A;int;剛体の番号
				readInt(in);
				// 剛体B;int;剛体の番号
				readInt(in);
				// 位置;float3;ジョイントの位置
				readFloat(in); readFloat(in); readFloat(in);
				// 回転;float3;ジョイントの回転
				readFloat(in); readFloat(in); readFloat(in);
				// 移動制限-下;float3;軸ごとの移動制限
				readFloat(in); readFloat(in); readFloat(in);
				// 移動制限-上;float3;軸ごとの移動制限
				readFloat(in); readFloat(in); readFloat(in);
				// 回転制限-下;float3;軸ごとの回転制限
				readFloat(in); readFloat(in); readFloat(in);
				// 回転制限-上;float3;軸ごとの回転制限
				readFloat(in); readFloat(in); readFloat(in);
				// バネ定数-移動;float3;軸ごとのバネ定数
				readFloat(in); readFloat(in); readFloat(in);
				// バネ定数-回転;float3;軸ごとのバネ定数
				readFloat(in); readFloat(in); readFloat(in);
			}
			System.out.println(method + " pmd end");
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			ready = false;
			result = false;
			game.garbageCollection();
		}
		catch (EOFException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
			ready = false;
			result = false;
			game.garbageCollection();
		}
		// The index buffer is released whatever the outcome. The stream is closed in its own try,
		// so a close failure does not change the result.
		faceVertexIndicesWhole = null;
		try {
			System.out.println(method + " pmd file close");
			if (in != null) {
				in.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// A trailing ".vpd" is stripped from the pose name before it is passed on. A missing
		// ".vmd" is appended to the motion name. Both loads run even when parsing set result to
		// false.
		super.readVocaloidPoseDataFiles(poseFileName.endsWith(".vpd")
			? poseFileName.substring(0, poseFileName.length() - 4) : poseFileName);
		String vmdFileName = motionFileName.endsWith(".vmd")
			? motionFileName : motionFileName + ".vmd";
		readVocaloidMotionDataFile(vmdFileName);

		System.out.println(method + " return " + result);
		return result;
	}

}
