import com.jogamp.opengl.util.texture.Texture;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

// This file shows one part of the Model3d class. This part holds the subset
// material setup, buffer object upload and drawing, the display and draw loop
// entry points, shader uniform setup, and texture coordinate helpers.
// Members used here but declared in other parts of the class:
//   static final void beginSphereMapping(Texture textureSphere, boolean textureEnvModeAdd)
//   static final void endSphereMapping(Texture textureSphere, boolean textureEnvModeAdd)
//   final void addTextureCoordinates(float s, float t)
abstract class Model3d {
	/** ゲーム。 */
	static Game game = null;
	/** glutility. */
	static GLUtility glutil = null;
	/** PointSprite. */
	boolean pointSprite = false;
	/** フォグの影響を受けるか。 */
	boolean fogAffected = true;
	/** culling. */
	private boolean culling = true;
	/** 入力された色の透明度(アルファ成分)を参照して描画(GL_SRC_ALPHA)。 */
	private int blendFuncSrc = 770;
	/** 1から入力された色の透明度を減じた値を係数とする(GL_ONE_MINUS_SRC_ALPHA)。 */
	private int blendFuncDst = 771;
	/** ファイル名。 */
	String filename;

	/**
	 * サブセット
	 */
	abstract class SubSet {
		// ディスプレイリスト
		/** ディスプレイリストID。 */
		int[] displayListID = null;

		/** 鏡面反射の反射光強度。 */
		final float[] specular = new float[] {0.5f, 0.5f, 0.5f, 1.0f};
		/** 拡散反射の反射光強度。 */
		final float[] diffuse = new float[] {0.75f, 0.75f, 0.75f, 1.0f};
		/** 環境光の反射光強度。 */
		final float[] ambient = new float[] {0.25f, 0.25f, 0.25f, 1.0f};
		/** 放射光の反射光強度。 */
		final float[] emission = new float[] {0.0f, 0.0f, 0.0f, 0.0f};
		/** 鏡面の鋭さ。 */
		float shininess = 8.0f;

		/** テクスチャ。 */
		Texture texture = null;
		/** テクスチャスフィア。 */
		Texture textureSphere = null;
		/** TextureEnvModeAdd。 */
		boolean textureEnvModeAdd = false;

		/** サブセット名。 */
		String subsetName;

		/**
		 * TextureCornersArray3D。
		 * E:サブセット
		 * F:テクスチャ座標（UV）
		 * G:座標
		 */
		float[][][] textureCornersArray3D = null;
		/**
		 * FaceVertexIndices3D。
		 * E:サブセット
		 * F:三角形
		 * G:法線と頂点表
		 */
		int[][][] faceIndices3D = null;

		/**
		 * culling。
		 */
		private boolean culling = true;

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
		 * FaceVertexIndices。
		 */
		ArrayList<int[][]> faceIndicesArrayList = new ArrayList<>(0);

		/**
		 * TextureCornersArray。
		 */
		ArrayList<float[][]> textureCornersArrayList = new ArrayList<>();

		/**
		 * 作業用ベクトル。
		 */
		Vector3dbl v1 = new Vector3dbl();
		/**
		 * 作業用ベクトル。
		 */
		Vector3dbl v2 = new Vector3dbl();

		/**
		 * <p>
		 * マテリアル
		 * </p>
		 * @param boneFrameIndex
		 */
		private final void beginMaterial(int boneFrameIndex) {
			// The morphs are applied to copies, so the base specular, diffuse, ambient and
			// shininess stay the same from frame to frame.
			final float[] specularTmp = new float[4];
			final float[] diffuseTmp = new float[4];
			final float[] ambientTmp = new float[4];
			float shininessTmp = shininess;
			System.arraycopy(specular, 0, specularTmp, 0, 4);
			System.arraycopy(diffuse,  0, diffuseTmp,  0, 4);
			System.arraycopy(ambient,  0, ambientTmp,  0, 4);
			float[] blend = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
			float[] sphere = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

			// The weight of each morph entry is its own value for this frame plus the contribution
			// of every morph group.
			for (MorphMaterial.MorphData data: morphMaterialData) {
				float value = (float)data.getMorphValue(boneFrameIndex);
				for (final MorphGroup group: morphGroups) {
					value += group.getMorphValue(data, boneFrameIndex);
				}
				// With an offset of zero the morph multiplies the material: each channel moves
				// from its base toward base times factor as value goes from 0 to 1. For example,
				// value 0.5, factor 0.2 and base 0.75 give 0.5*0.15 + 0.5*0.75 = 0.45. In this
				// branch only diffuse has its alpha changed, and specular and ambient alpha never
				// change in either branch.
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
					// Any other offset adds value times the morph entry to each channel, including
					// diffuse, texture and sphere alpha. The sum is not clamped, so channels can
					// leave the range 0 to 1.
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
					glutil.glDisableCullFace();
				}

				//テクスチャのリピートモードを設定 GL_REPEAT
				glutil.glTexParameterWrapRepeat();
			}

			// Sphere mapping starts even when there is no base texture.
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
			System.out.println(method + " start");
			System.out.println(method + " filename:" + filename);
			System.out.println(method + " this.subsetName:" + subsetName);
			System.out.println(method + " this.faceIndices3D:" + faceIndices3D);
			if (faceIndices3D != null) System.out.println(method + " this.faceIndices3D.length:" + faceIndices3D.length);
			System.out.println(method + " this.vertexIndicesBuffer:" + vertexIndicesBuffer);
			System.out.println(method + " this.vertexIndicesBuffer.isDirect():" + vertexIndicesBuffer.isDirect());
			// 頂点インデックスバッファ
			for (final int[][] faceIndex3D: faceIndices3D) {
				// 集計頂点ループ
				for (int c=0;c < faceIndex3D.length;c++) {
					// 頂点インデックスバッファ
					final int index = faceIndex3D[c][0];
					// Only the first entry of each corner, the vertex index, goes into the element
					// buffer. The buffer needs room for every corner of every triangle, or put
					// throws BufferOverflowException.
					vertexIndicesBuffer.put(index);
				}
			}
			// put moved the position to the end, so it is rewound before the upload reads from
			// position 0.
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
			// Every frame shares buffer 0. The chosen frame's normals are copied in and sent with
			// glBufferSubData, so frameBoneIndex must index normalsArray. The rewind before and
			// after is needed because put moves the position.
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
			// The positions go through the same steps as the normals, so frameBoneIndex must also
			// be a valid index into positionsArray.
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
				// Texture unit 0 is enabled again right before the draw, so the sphere mapping
				// setup leaves it in the right state.
				glutil.glActiveTexture(0);
				glutil.glEnableTexture2D();
			}
			beginSphereMapping(textureSphere, textureEnvModeAdd);
			// DrawElementsを使う
			glutil.glDrawElementsTriangles(vertexIndicesBuffer.capacity());
			// This ends the sphere mapping that began just before the draw.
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
					// The texture is disabled only under the same conditions under which it was
					// bound and enabled above.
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
			if (pointSprite ) {
				// 点のサイズ
				glutil.getGl().glPointSize(game.getUnitPointSize());
				glutil.texturePointSpriteEnable(texture, blendFuncSrc, blendFuncDst);
				// Point sprites are drawn between glBegin(GL_POINTS) and the glEnd call below,
				// which has the same condition.
				glutil.glBeginPoints();
			} else {
				// 内部の色を指定した色と現在の色でブレンディングする。
				glutil.glEnableBlending(blendFuncSrc, blendFuncDst);
			}
			// The buffer object path updates the shared buffers for this frame. The display list
			// path needs one list ID for each frame index.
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
			// The lists are cleared before they are set to null. After release, this subset's
			// geometry lists and work vectors are gone.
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

	/** サブセットリスト。 */
	final ArrayList<SubSet> subsets = new ArrayList<>(0);

	/** 最小点。 */
	final double[] min = new double[] {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
	/** 最大点。 */
	final double[] max = new double[] {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};

	/** シェーダプログラムID。 */
	private int shaderProgram = 0;

	/** フレーム番号最大値。 */
	private int frameIndexMax;

	/** モーフグループ。 */
	final ArrayList<MorphGroup> morphGroups;

	/** バッファオブジェクトID。 */
	private int[][] bufferObjectIDs;
	/** 位置座標。 */
	private DoubleBuffer[] positionsBuffer;
	/** 法線座標。 */
	private DoubleBuffer[] normalsBuffer;
	/** 位置座標。 */
	private double[][] positionsArray;
	/** 法線座標。 */
	private double[][] normalsArray;
	/** テクスチャ座標バッファ。 */
	private FloatBuffer textureCornersBuffer;
	/** テクスチャ座標頂点数。 */
	private int numTextureCorner;

	/**
	 * 噴射口リスト。
	 */
	private final ArrayList<JetCornFan> jets;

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
			jets.stream().forEach(jet -> jet.draw(parent));
		} else {
			jets.stream().forEach(jet -> jet.draw());
		}

		// カリングの有効化
		if (game.main.culling) {
			glutil.glEnableCullFace();
		}

		// シェーダープログラムの有効化。
		if (parent == null) {
			// The program is enabled after the jets, so the jets are not drawn with this model's
			// shader.
			glUseProgram(time, null);
		} else {
			glUseProgram(time, parent.getFirstPersonView());
		}

		// エミッシブ
		if (color != null) {
			// The base color uniform is set after the program is in use, because uniforms go to
			// the current program.
			ColliderColored.glutil.glUniform(shaderProgram, "base", color[0], color[1], color[2], color[3]);
		}

		// サブセットの描画
		for (final SubSet subset : subsets) {
			subset.displayLoop();
		}

		// シェーダプログラムの無効化。
		ColliderColored.glutil.glUseProgram(0);
		// フォグの有効化
		if (game.main.fogEnable) {
			// Fog is turned back on only when the game enables it. This undoes the disable done
			// for models that fog does not affect.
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
			jet.draw(boneFrameInterpolate, parent);
		}

		// カリングの有効化
		if (game.main.culling) {
			glutil.glEnableCullFace();
		}

		// FirstPersonViewを渡す。
		if (parent != null) {
			// The 0 to 1 fraction is mapped onto the frames and truncated. For example, 0.5 * 59 =
			// 29.5 becomes frame 29.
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
			// This overload does not change culling, and the jets draw with whatever cull state is
			// current.
			jet.draw(boneFrameInterpolate);
		}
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
		for (int i=subsets.size() - 1;i >= 0;i--) {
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
			// The index wraps with modulo frameIndexMax + 1. A negative index stays negative.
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
		ColliderColored.glutil.glUseProgramWithTime(shaderProgram, time);
		ColliderColored.glutil.glUniform(shaderProgram, "cameraPosition", (float)game.getCameraPositionX(), (float)game.getCameraPositionY(), (float)game.getCameraPositionZ());
		ColliderColored.glutil.glUniform(shaderProgram, "cameraDirection", (float)game.getCameraDirectionX(), (float)game.getCameraDirectionY(), (float)game.getCameraDirectionZ());
		if (fpv != null) {
			ColliderColored.glutil.glUniform(shaderProgram, "modelPosition", fpv.getPosition());
			ColliderColored.glutil.glUniform(shaderProgram, "modelDirection", fpv.getDirection());
			ColliderColored.glutil.glUniform(shaderProgram, "modelUpper", fpv.getUpper());
		} else {
			// With no view given, the model sits at the origin, faces negative Z and has positive
			// Y as up.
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
		// Float.valueOf throws NumberFormatException on text it cannot parse.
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
		// The V coordinate is flipped, so t = 0.25 is stored as 0.75.
		addTextureCoordinates(Float.valueOf(s), 1.0f - Float.valueOf(t));
	}
}
