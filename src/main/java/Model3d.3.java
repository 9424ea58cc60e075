import com.jogamp.opengl.util.texture.Texture;
import java.util.ArrayList;

/**
 * 3Dモデルの描画処理を司るクラス
 */
abstract class Model3d {
	
	static Game game = null;
	static GLUtility glutil = null;

	boolean normalFlag = true;
	/**
	 * 三角形をグリッドに登録するかのフラグ
	 */
	boolean makeTriangles = false;
	/**
	 * カリングの有無
	 */
	private boolean culling = true;
	/**
	 * フレーム別の頂点座標配列
	 */
	private double[][][]		vertexCoordinatesArray2D;
	/**
	 * 頂点法線配列
	 */
	private double[][]			normalsArray2D;
	/**
	 * 描画に使う頂点法線配列
	 */
	private double[][]			normalsArray2Dtmp;
	/**
	 * テクスチャ座標配列
	 */
	private float[][]			textureCoordinatesArray2D;
	/**
	 * 頂点別のテクスチャ座標配列
	 */
	private float[][]			textureCoordinatesArray2DWhole;
	/**
	 * 頂点座標リスト
	 */
	ArrayList<double[]>			vertexCoordinatesArrayListWhole = new ArrayList<>(0);
	/**
	 * 法線リスト
	 */
	ArrayList<double[]>			normalsArrayListWhole = new ArrayList<>(0);
	/**
	 * 頂点座標の最小値
	 */
	final double[]				min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
	/**
	 * グリッド幅の逆数
	 */
	final double[]				gridScale = {1.0 / gridSize[0], 1.0 / gridSize[1], 1.0 / gridSize[2]};
	/**
	 * フレーム番号の最大値
	 */
	private int					frameIndexMax;

	/**
	 * 面
	 */
	final ArrayList<ArrayList<ArrayList<ArrayList<Triangle>>>> triangles;
	/**
	 * 面の頂点インデックス
	 */
	private final int[][]		index;

	/**
	 * サブセット
	 */
	abstract class SubSet {
		/**
		 * サブセット名
		 */
		String				subsetName;
		/**
		 * DisplayListID
		 */
		int[]				displayListID = null;
		/**
		 * テクスチャ
		 */
		Texture				texture = null;
		/**
		 * 環境マップ用テクスチャ
		 */
		Texture				textureSphere = null;
		/**
		 * 環境マップをあてるときに加算モードにするかのフラグ
		 * @see #makeDisplayList
		 */
		boolean					textureEnvModeAdd = false;
		/**
		 * 面別のテクスチャ座標
		 */
		float[][][]				textureCornersArray3D = null;
		/**
		 * subset別の面の頂点indexで使用される頂点座標等のインデックス
		 */
		int[][][]				faceIndices3D = null;
		/**
		 * カリングの有無
		 */
		private boolean			culling = true;
		/**
		 * 面の頂点座標等のインデックス配列リスト
		 */
		ArrayList<int[][]>			faceIndicesArrayList =
				new ArrayList<int[][]>(0);
		/**
		 * テクスチャ座標配列リスト
		 */
		ArrayList<float[][]>		textureCornersArrayList =
				new ArrayList<float[][]>();
		
		/**
		 * 法線面計算用
		 */
		Vector3dbl v1 = new Vector3dbl();
		/**
		 * 法線面計算用
		 */
		Vector3dbl v2 = new Vector3dbl();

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
			String method = getClass().getName() + ".addNormalsTriangle(" + f + "," + "{" + pi[0] + "," + pi[1] + "," + pi[2] + "}," + ti + "," + isNx + "," + ni + "," + x + "," + y + "," + z + ")";
			v1.set(vertexCoordinatesArrayListWhole.get(pi[1])[0] - vertexCoordinatesArrayListWhole.get(pi[0])[0],
					vertexCoordinatesArrayListWhole.get(pi[1])[1] - vertexCoordinatesArrayListWhole.get(pi[0])[1],
					vertexCoordinatesArrayListWhole.get(pi[1])[2] - vertexCoordinatesArrayListWhole.get(pi[0])[2]);
			v2.set(vertexCoordinatesArrayListWhole.get(pi[2])[0] - vertexCoordinatesArrayListWhole.get(pi[0])[0],
					vertexCoordinatesArrayListWhole.get(pi[2])[1] - vertexCoordinatesArrayListWhole.get(pi[0])[1],
					vertexCoordinatesArrayListWhole.get(pi[2])[2] - vertexCoordinatesArrayListWhole.get(pi[0])[2]);

			// The cross product is left unnormalized, so its length is twice the triangle's area
			// and larger faces weigh more once the normals are summed per vertex.
			v2.cross(v1, v2);

			//	面法線リストに加算
			for (int i = 0 ; i < 3 ; ++i) {
				// New entries start at zero, so the += below accumulates from a clean value; the
				// list only grows and never shrinks.
				while (normalsArrayListWhole.size() <= pi[i]) {
					//	最終的なnormalsArray2Dサイズになるまで配列を広げる
					normalsArrayListWhole.add(new double[3]);
				}
				normalsArrayListWhole.get(pi[i])[0] += v2.getX();
				normalsArrayListWhole.get(pi[i])[1] += v2.getY();
				normalsArrayListWhole.get(pi[i])[2] += v2.getZ();
				// Corner i's normal slot [2] takes the vertex of corner 2 - i, so corner 0 points
				// at pi[2] and corner 2 at pi[0]; only corner 1 keeps its own vertex.
				faceIndicesArrayList.get(f)[i][2] = pi[2 - i];
			}
			//	反転させた面法線をずらした頂点に加算
			if (isNx) {
				for (int i = 0 ; i < 3 ; ++i) {
					// The mirrored vertex sits ni places after the original, e.g. pi[i] = 4 and ni
					// = 100 give 104.
					int ii = pi[i] + ni;
					while (normalsArrayListWhole.size() <= ii) {
						//	最終的なnormalsArray2Dサイズになるまで配列を広げる
						normalsArrayListWhole.add(new double[3]);
					}
					// Each component is scaled by its own factor, so passing -1 for x, y and z
					// adds the exact opposite of the face normal.
					normalsArrayListWhole.get(ii)[0] += v2.getX() * x;
					normalsArrayListWhole.get(ii)[1] += v2.getY() * y;
					normalsArrayListWhole.get(ii)[2] += v2.getZ() * z;
					// The shifted normals belong to face f + 1, so the caller must add that face
					// right after face f; if it is missing, only a log line is written and the
					// normals are still summed.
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
			String method = getClass().getName() + "#preMakeData()";
			System.out.println(method + " start");
			System.out.println(method + " subsetName:" + subsetName);
			// With buffer objects no display lists are allocated and displayListID stays null.
			if (game.main.bufferObject) {
			} else {
				// One display list per frame, frameIndexMax + 1 of them; the array is allocated
				// before the GL call, so a failure leaves it full of zeros, which makeDisplayList
				// checks for.
				this.displayListID = new int[frameIndexMax + 1];
				int id = 0;
				try {
					// glGenLists returns the first of a contiguous block, e.g. 4 lists starting at
					// 7 give IDs 7, 8, 9 and 10.
					id = glutil.getGl().glGenLists(this.displayListID.length);
				} catch (Exception e) {
					e.printStackTrace();
					// Returning here also skips building faceIndices3D and textureCornersArray3D.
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
			// After this only textureCornersArray3D holds the per-face coordinates, and any later
			// check of this list's size sees zero.
			textureCornersArrayList.clear();

			/* 頂点インデックス配列の構築とテクスチャ座標の書き込み */
			System.out.println(method + " this.faceIndicesArrayList.size():" + faceIndicesArrayList.size());
			faceIndices3D = new int[faceIndicesArrayList.size()][3][3];
			int 				numFace = faceIndicesArrayList.size(); // 「頂点座標等のインデックス」計算ループ用終了値

			for (int f = 0 ; f < numFace ; ++f) {
				for (int c = 0 ; c < 3 ; ++c) {
					for (int ptn = 0 ; ptn < faceIndices3D[f][c].length ; ++ptn) {
						faceIndices3D[f][c][ptn] = faceIndicesArrayList.get(f)[c][ptn];
					}
					//	テクスチャ座標の修正
					if (textureCoordinatesArray2DWhole != null && textureCoordinatesArray2D != null) {
						// Slot [0] is the position index, [1] the texture index and [2] the normal
						// index; a vertex shared by faces with different texture indices keeps the
						// last one written.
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
			// Writes the smallest value to minmax[0] and the largest to minmax[1] and returns
			// their difference, e.g. 3, 1, 2 gives 1, 3 and returns 2.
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
				// Only frame 0 positions are used, so the grid matches the first frame alone.
				Triangle triangle = new Triangle(vertexCoordinatesArray2D[0][ip0], vertexCoordinatesArray2D[0][ip1], vertexCoordinatesArray2D[0][ip2]);
				/*各捕捉範囲計算*/
				double range;
				for (int xyz = 0 ; xyz < 3 ; ++xyz) {
					range = calcTriangleRange(vertexCoordinatesArray2D[0][ip0][xyz], vertexCoordinatesArray2D[0][ip1][xyz], vertexCoordinatesArray2D[0][ip2][xyz], minmax[xyz]);
					if (rangeMax[xyz] < range) {
						rangeMax[xyz] = range;
					}
					// Cell index is the offset from the model minimum times the inverse grid
					// width, truncated, e.g. min 0, width 2 and value 5 give cell 2; min must
					// already hold the real minimum.
					index[xyz][0] = (int)((minmax[xyz][0] - min[xyz]) * gridScale[xyz]);
					index[xyz][1] = (int)((minmax[xyz][1] - min[xyz]) * gridScale[xyz]);
				}
				// Bounds are inclusive, so the triangle goes into every cell its bounding box
				// touches, and triangles must already have cells up to the largest index.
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
			String method = getClass().getName() + "#makeNormalsFromFaces()";
			int c, xyz;
			for (int[][] f : faceIndicesArrayList) {
				for (c = 0 ; c < 3 ; ++c) {
					for (xyz = 0 ; xyz < 3 ; ++xyz) {
						try {
							// Sums into vertex f[c][0] the accumulated normal stored under index
							// f[c][2]; on any error it returns and the remaining faces get
							// nothing.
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
			String method = getClass().getName() + "#makeDisplayList(" + boneFrameIndex + ")";
			// A zero ID means glGenLists failed, so nothing is recorded for this frame.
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
						glutil.glMultiTexCoord(0, textureCoordinatesArray2DWhole[index]);
						glutil.getGl().glNormal3dv(normalsArray2Dtmp[index], 0);
						glutil.getGl().glVertex3dv(vertexCoordinatesArray2D[0][index], 0);
					}
				glutil.getGl().glEnd();

				endSphereMapping(textureSphere, textureEnvModeAdd);
				glutil.disable(texture);
				glutil.glActiveTexture(0);
				glutil.glDisableTexture2D();
	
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

				// Culling is off while this list is drawn if either the subset or the model
				// disables it, and is turned back on before the list ends so later drawing starts
				// with culling enabled.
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

				// Here f indexes both faceIndices3D and textureCornersArray3D, so both must hold
				// the same faces in the same order.
				final int numFace = this.faceIndices3D.length;
				for (int f = 0 ; f < numFace ; ++f)
					for (int c = 0 ; c < 3 ; ++c) {
						int index = faceIndices3D[f][c][0];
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
	}
}
