/*
 * Loads a Metasequoia text model into the Model3d structures. readFile resolves the file and
 * directory names, reads properties, then walks the top-level chunks: Material blocks go to
 * readMaterial, which adds one subset per material line, and Object blocks go to readObject.
 * readObject appends transformed vertices to the shared whole-vertex list and passes each face to
 * its material's subset. Faces are split into fan triangles with reversed corner order, and a
 * mirrored object gets a second copy of its vertices and triangles. Each constructor reads the
 * file first and runs scaling and makeData only when reading succeeded.
 */
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

final class ModelMetasequoia extends Model3d {
	/**
	 * Subset that turns the polygon faces of an object into triangles in the model's face-index
	 * and texture-corner lists.
	 */
	private final class SubSetMetasequoia extends Model3d.SubSet {
		SubSetMetasequoia(String subsetName) {
			super(subsetName);
		}
		/**
		 * Splits an n-corner face into n-2 triangles that share corner 0; vertexIndex already
		 * holds global indices, and vertexIndexStride is the distance from a vertex to its
		 * mirrored copy. Example: corners 10,11,12,13 give triangles (12,11,10) and (13,12,10),
		 * with mirrored ones (10+s,11+s,12+s) and (10+s,12+s,13+s).
		 */
		private final void addFace(int numCorner, int vertexIndex[], double texturePosition[][], boolean mirror, int vertexIndexStride, double signX, double signY, double signZ) {
			final int DIM = 3;
			int ip[] = new int[DIM];
			float st[][] = new float[DIM][2];
			try {
				int i = 0;
				for (int c=0; c < DIM-1; c++) {
					ip[c] = vertexIndex[i+c];
					st[c][0] = (float)texturePosition[i+c][0];
					st[c][1] = (float)texturePosition[i+c][1];
					// With TGA textures the V coordinate is flipped to 1 - v, so v 0.25 becomes
					// 0.75.
					if (textureTGA) {
						st[c][1] = 1.0f - st[c][1];
					}
				}
				i += DIM-1;
				// Triangle fan around the first corner
				for (; i < numCorner; i++) {
					// Each triangle gets a new 3x3 index entry and a texture-corner entry at the
					// same list position preB; only column 0 of each index row is written here.
					faceIndicesArrayList.add(new int[DIM][DIM]);
					textureCornersArrayList.add(new float[DIM][2]);
					int preB = faceIndicesArrayList.size()-1;
					ip[DIM-1] = vertexIndex[i];
					st[DIM-1][0] = (float)texturePosition[i][0];
					st[DIM-1][1] = (float)texturePosition[i][1];
					if (textureTGA) {
						st[DIM-1][1] = 1.0f - st[DIM-1][1];
					}
					// Corners are written in reverse order, so the stored winding is the opposite
					// of the file's.
					for (int c=0; c <= DIM-1; c++) {
						faceIndicesArrayList.get(preB)[c][0] = ip[DIM-1-c];
						textureCornersArrayList.get(preB)[c][0] = st[DIM-1-c][0];
						textureCornersArrayList.get(preB)[c][1] = st[DIM-1-c][1];
					}
					// The mirrored triangle uses the shifted indices in the file's own order, the
					// opposite winding to the triangle at preB, and is stored right after it at
					// preB+1.
					if (mirror) {
						faceIndicesArrayList.add(new int[DIM][DIM]);
						textureCornersArrayList.add(new float[DIM][2]);
						for (int c=0; c <= DIM-1; c++) {
							faceIndicesArrayList.get(preB+1)[c][0] = ip[c]+vertexIndexStride;
							textureCornersArrayList.get(preB+1)[c][0] = st[c][0];
							textureCornersArrayList.get(preB+1)[c][1] = st[c][1];
						}
					}
					// The last corner's UV moves into the middle slot so the next triangle shares
					// this edge; slot 0 stays fixed as the fan center.
					st[DIM-2][0] = st[DIM-1][0];
					st[DIM-2][1] = st[DIM-1][1];
					// Normals are computed for the triangle at preB before the index shift below,
					// so they still see this triangle's corners.
					if (ModelMetasequoia.this.normalFlag) {
						super.addNormalsTriangle(preB, ip, texturePosition, mirror, vertexIndexStride, signX, signY, signZ);
					}
					// Same shift for the indices: the new corner becomes the middle corner of the
					// next fan triangle.
					for (int c=1; c < DIM-1; c++) {
						ip[c] = ip[c+1];
					}
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Builds the data without any scaling step; a missing file leaves the model unbuilt.
	 */
	ModelMetasequoia(String metasequoiaFileName, boolean handRight, boolean makeTriangles, boolean collision) {
		this.makeTriangles = makeTriangles;
		this.collision = collision;
		if (!this.readFile(metasequoiaFileName, handRight)) return;
		super.makeData();
	}
	/**
	 * Per-axis scaling variant; it leaves makeTriangles and collision at their inherited values.
	 */
	ModelMetasequoia(String metasequoiaFileName, double scaleX, double scaleY, double scaleZ, boolean handRight) {
		if (!this.readFile(metasequoiaFileName, handRight)) return;
		super.scaling(scaleX, scaleY, scaleZ);
		super.makeData();
	}
	ModelMetasequoia(String metasequoiaFileName, double scale, boolean handRight, boolean makeTriangles, boolean collision) {
		String classname = this.getClass().getName()+"("+metasequoiaFileName+","+scale+","+handRight+","+makeTriangles+","+collision+")";
		this.makeTriangles = makeTriangles;
		this.collision = collision;
		// A zero scale is reported and replaced by 1 with scaling turned off. Otherwise a positive
		// scale sets scaleSign to -1 and a negative one sets it to 1; readObject applies this
		// factor to X and Z of mirrored vertices.
		if (scale == 0.0f) {
			System.err.println(classname+" scale:"+scale);
			this.scaleSign = 1;
			this.scaling = false;
			scale = 1.0f;
		} else {
			this.scaleSign = (scale > 0f)? -1 : 1;
		}
		if (!this.readFile(metasequoiaFileName, handRight)) return;
		super.scaling(scale);
		super.makeData();
	}
	private final boolean readFile(String metasequoiaFileName, boolean handRight) {
		final String method = this.getClass().getName()+"#readFile("+metasequoiaFileName+","+handRight+")";
		// Example: "models/car.mqo" gives name "models/car" and filename "models/car.mqo";
		// "models/car" gives the same pair.
		if (metasequoiaFileName.endsWith(".mqo") || metasequoiaFileName.endsWith(".MQO")) {
			this.name = metasequoiaFileName.substring(0, metasequoiaFileName.length()-4);
			this.filename = metasequoiaFileName;
		} else {
			this.name = metasequoiaFileName;
			this.filename = metasequoiaFileName+".mqo";
		}
		// The directory keeps its trailing separator, "models/" here. Forward slashes are checked
		// first, and with no separator directoryPath is left as it was.
		if (name.lastIndexOf('/') >= 0) {
			this.directoryPath = name.substring(0, name.lastIndexOf('/')+1);
		} else if (name.lastIndexOf('\\') >= 0) {
			this.directoryPath = name.substring(0, name.lastIndexOf('\\')+1);
		}
		this.handRight = handRight;
		LineNumberReader metasequoiaFile = null;
		try {
			metasequoiaFile = new LineNumberReader(new FileReader(this.filename));
		} catch (FileNotFoundException e) {
			// A missing file marks the model not ready, empties the whole-model lists and returns
			// false, so the constructor skips scaling and makeData.
			this.ready = false;
			this.vertexCoordinatesArrayListWhole.clear();
			this.normalsArrayListWhole.clear();
			this.textureCoordinatesArrayListWhole.clear();
			return false;
		}
		System.out.println(method+" start");
		System.out.println(method+" directory "+this.directoryPath);
		// Properties are looked up by the base name before any chunk is parsed.
		this.readProperties(this.name);
		// Read file
		String token[];
		try {
		// Only chunks whose line starts with Material, or is exactly Object, are parsed; header
		// lines, braces and all other lines are passed over one by one.
		while ((token = getLineToken(metasequoiaFile, "\\s+")) != null) {
			if (token[0].isEmpty()) {
				continue;
			} else if (token[0].startsWith("Material")) {
				for (int t=0; t < token.length; t++) {
					System.out.print(token[t]+" ");
				}
				System.out.println();
				this.readMaterial(metasequoiaFile);
			} else if (token[0].equals("Object")) {
				for (int t=0; t < token.length; t++) {
					System.out.print(token[t]+" ");
				}
				System.out.println();
				this.readObject(metasequoiaFile);
			} else if (token[0].equals("Metasequoia")) {
			} else if (token[0].equals("Format")) {
			} else if (token[0].equals("}")) {
				;
			} else {
				;
			}
		}
		} finally {
		// The reader is closed even when a parse exception leaves the loop.
		try {
			if (metasequoiaFile != null) metasequoiaFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		System.out.println(method+" end");
		return true;
	}

	// readMaterial
	private final void readMaterial(LineNumberReader file) {
		// Each non-empty line up to the closing brace defines one material and appends one subset,
		// so subset order follows material order, which is the number faces give in M(...).
		String token[];
		while ((token = getLineToken(file, "\\s+")) != null) {
			if (token[0].isEmpty()) {
				continue;
			} else if (token[0].equals("}") || (token[0].charAt(0) == '}')) {
				break;
			} else {
				// Add subset
				super.subsets.add(new SubSetMetasequoia(token[0].substring(1, token[0].length()-1)));
				// The name token has its first and last characters removed, so a quoted "body"
				// becomes body.
				for (int i=1; i < token.length; i++) {
					// col spans four tokens, col(r g b a), and i is advanced across them; r loses
					// the prefix and a loses the closing parenthesis. Ambient, diffuse, specular
					// and emission all receive the same RGB.
					if (token[i].startsWith("col(")) {
						float r = Float.valueOf(token[i++].substring(4));
						float g = Float.valueOf(token[i++]);
						float b = Float.valueOf(token[i++]);
						float a = Float.valueOf(token[i].substring(0, token[i].length()-1));
						super.subsets.get(super.subsets.size()-1).setAmbient(r, g, b);
						super.subsets.get(super.subsets.size()-1).setDiffuse(r, g, b);
						super.subsets.get(super.subsets.size()-1).setSpecular(r, g, b);
						super.subsets.get(super.subsets.size()-1).setEmission(r, g, b);
						super.subsets.get(super.subsets.size()-1).setAlpha(a);
					} else if (token[i].startsWith("amb(")) {
						super.subsets.get(super.subsets.size()-1).multAmbient(Float.valueOf(token[i].substring(4, token[i].length()-1)));
					} else if (token[i].startsWith("dif(")) {
						super.subsets.get(super.subsets.size()-1).multDiffuse(Float.valueOf(token[i].substring(4, token[i].length()-1)));
					} else if (token[i].startsWith("spc(")) {
						super.subsets.get(super.subsets.size()-1).multSpecular(Float.valueOf(token[i].substring(4, token[i].length()-1)));
					} else if (token[i].startsWith("emi(")) {
						super.subsets.get(super.subsets.size()-1).multEmission(Float.valueOf(token[i].substring(4, token[i].length()-1)));
					} else if (token[i].startsWith("power(")) {
						super.subsets.get(super.subsets.size()-1).setShininess(Float.valueOf(token[i].substring(6, token[i].length()-1)));
					} else if (token[i].startsWith("tex(")) {
						super.subsets.get(super.subsets.size()-1).loadTexture(token[i].substring(5, token[i].length()-2));
					}
				}
			}
		}
	}
	// readObject
	private final void readObject(LineNumberReader file) {
		// Scale, translation, mirror and visible lines change local state that applies to the
		// vertex and face chunks read after them within this object.
		final String method = this.getClass().getName()+"#readObject(file)";
		System.out.println(method+" start");
		int numVertex = 0, numFace = 0, vertexIndexOffset = 0;
		boolean mirror = false, visible = true;
		double signX = 1.0, signY = 1.0, signZ = 1.0;
		Matrix4dbl matrix4dbl = new Matrix4dbl();
		matrix4dbl.setIdentity();
		Point4dbl position = new Point4dbl();
		String token[];
		// Used only when a default subset must be created for faces.
		float color[] = {0.898f, 0.498f, 0.698f};	//~Pink material light
		while ((token = getLineToken(file, "\\s+")) != null) {
			if (token[0].isEmpty()) {
				continue;
			}
			for (int t=0; t < token.length; t++) {
				System.out.print(token[t]+" ");
			}
			System.out.println();
			if (token[0].equals("}") || (token[0].charAt(0) == '}')) {
				break;
			} else if (token[0].equals("mirror")) {
				// mirror 0 leaves mirroring off; any other value turns it on.
				if (token[1].equals("0")) {
					continue;
				}
				mirror = true;
			} else if (token[0].equals("mirror_axis")) {
				// Only the exact values 1, 2 and 4 flip an axis, and only after a mirror line
				// turned mirroring on.
				if (token[1].equals("1") && mirror) {	// mirror_axis 1
					signX = -1.0;
				} else if (token[1].equals("2") && mirror) {	// mirror_axis 2
					signY = -1.0;
				} else if (token[1].equals("4") && mirror) {	// mirror_axis 4
					signZ = -1.0;
				}
			} else if (token[0].equals("vertex")) {
				// This object's vertices start after all vertices already stored, and its faces
				// add this offset to their file-local indices.
				vertexIndexOffset = super.getNumVertex();
				try {
					numVertex = Integer.valueOf(token[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					// An unreadable count becomes the cap 2<<16 = 131072; the loop then ends at
					// the closing brace or at end of input.
					numVertex = 2 << 16;
				}
				System.out.println(method+" numVertex:"+numVertex);
				// Empty lines are not counted
				for (int v=0; v < numVertex+1;) {
					// Up to numVertex+1 non-empty lines are read, so the closing brace after the
					// last vertex is consumed here.
					token = getLineToken(file, "\\s+");
					if (token == null) break;
					if (token[0].isEmpty()) continue;
					if (token[0].equals("}") || (token[0].charAt(0) == '}')) {
						break;
					}
					// The accumulated object matrix is applied before storing; left-handed output
					// negates X.
					position.set(Double.valueOf(token[0]),Double.valueOf(token[1]),Double.valueOf(token[2]),1.0d);
					matrix4dbl.transform(position);
					// Vertices of an invisible object are parsed but not stored, and its faces are
					// skipped below.
					if (visible) {
						if (this.handRight) {
							this.addVertexCoordinatesWhole(position.getX(), position.getY(), position.getZ());
						} else {
							this.addVertexCoordinatesWhole(-position.getX(), position.getY(), position.getZ());
						}
					}
					v++;
				}
				// Mirrored copies are appended right after the object's vertices and multiplied by
				// the axis signs, so vertex k's copy lies numVertex places later, which is the
				// stride addFace uses.
				if (visible && mirror) {
					for (int v1 = 0; v1 < numVertex+1; v1++) {
						addVertexCoordinatesWhole (vertexCoordinatesArrayListWhole.get(vertexIndexOffset+v1)[0]*signX*scaleSign, vertexCoordinatesArrayListWhole.get(vertexIndexOffset+v1)[1]*signY, vertexCoordinatesArrayListWhole.get(vertexIndexOffset+v1)[2]*signZ*scaleSign);
					}
				}
			} else if (token[0].equals("vertexattr")) {
				// The uid, weit and color subsections are read and discarded, each up to its own
				// closing brace; the next brace ends vertexattr.
				while ((token = getLineToken(file, "\\s+")) != null) {
					if (token[0].isEmpty()) {
						continue;
					} else {
						for (int t=0; t < token.length; t++) {
							System.out.print(token[t]+" ");
						}
						System.out.println();
						if (token[0].equals("}") || (token[0].charAt(0) == '}')) {
							break;
						} else if (token[0].equals("uid")) {
							System.out.println(method+" numVertex:"+numVertex);
							for (int v=0; v < numVertex+1;) {
								token = getLineToken(file, "\\s+");
								if (token == null) break;
								if (token[0].isEmpty()) continue;
								if (token[0].equals("}") || (token[0].charAt(0) == '}')) {
									break;
								}
								v++;
							}
						} else if (token[0].equals("weit")) {
							System.out.println(method+" numVertex:"+numVertex);
							for (int v=0; v < numVertex+1;) {
								token = getLineToken(file, "\\s+");
								if (token == null) break;
								if (token[0].isEmpty()) continue;
								if (token[0].equals("}") || (token[0].charAt(0) == '}')) {
									break;
								}
								v++;
							}
						} else if (token[0].equals("color")) {
							System.out.println(method+" numVertex:"+numVertex);
							for (int v=0; v < numVertex+1;) {
								token = getLineToken(file, "\\s+");
								if (token == null) break;
								if (token[0].isEmpty()) continue;
								if (token[0].equals("}") || (token[0].charAt(0) == '}')) {
									break;
								}
								v++;
							}
						}
					}
				}
			} else if (token[0].equals("face")) {
			//ファイル面数 {
			//面1頂点数 V(頂点1 頂点2 頂点3 頂点4 頂点5 頂点6...) M(マテリアル番号) UV(a0 b0  a1 b1  a2 b2  a3 b3  a4 b4  a5 b5...)
				int materialIndex = 0;
				// Sized for four corners and grown for larger faces. materialIndex and texturePosition carry over, so a
				// face without M(...) or UV(...) reuses the previous face's values.
				int vertexIndex[] = new int[4];
				double texturePosition[][] = new double[4][2];
				try {
					numFace = Integer.valueOf(token[1]);
				} catch (NumberFormatException e) {
					// An unreadable face count becomes the cap 65536.
					numFace = 65536;
				}
				faceLoop:
				for (int f=0; f < numFace+1;) {
					token = getLineToken(file, "\\s+");
					if (token == null) break;
					if (token[0].isEmpty()) continue;
					if (token[0].equals("}") || (token[0].charAt(0) == '}')) {
						break;
					}
					// A face line such as 3 V(0 1 2) M(0) UV(0 0 1 0 1 1) splits on whitespace;
					// the first and last V and UV tokens carry the parentheses and are trimmed,
					// while the number tokens in between match no prefix and are passed over.
					final int numCorner = Integer.valueOf(token[0]);	// 面1頂点数
					if (numCorner > vertexIndex.length) {
						vertexIndex = new int[numCorner];
						double grown[][] = new double[numCorner][2];
						for (int c=0; c < texturePosition.length; c++) {
							grown[c] = texturePosition[c];
						}
						texturePosition = grown;
					}
					for (int i=1; i < token.length; i++) {
						if (token[i].startsWith("M(")) {
							materialIndex = Integer.valueOf(token[i].substring(2, token[i].length()-1));	// 面1面マテリアル番号
						} else if (token[i].startsWith("V(")) {
							vertexIndex[0] = Integer.valueOf(token[i].substring(2));	// i点目の頂点インデックス
							for (int c=1; c < numCorner-1; c++) {
								vertexIndex[c] = Integer.valueOf(token[i+c]);	// i点目の頂点インデックス
							}
							vertexIndex[numCorner-1] = Integer.valueOf(token[i+numCorner-1].substring(0, token[i+numCorner-1].length()-1));	// i点目の頂点インデックス
						} else if (token[i].startsWith("UV(")) {	// 面1頂点数 V(頂点) M(マテリアル番号) UV(a0 b0  a1 b1 ...
							texturePosition[0][0] = Double.valueOf(token[i+0].substring(3));	// i点目の頂点テクスチャ位置U
							texturePosition[0][1] = Double.valueOf(token[i+1]);					// i点目の頂点テクスチャ位置V
							for (int c=1; c < numCorner-1; c++) {
								texturePosition[c][0] = Double.valueOf(token[i+c*2+0]);	// i点目の頂点テクスチャ位置U
								texturePosition[c][1] = Double.valueOf(token[i+c*2+1]);	// i点目の頂点テクスチャ位置V
							}
							texturePosition[numCorner-1][0] = Double.valueOf(token[i+(numCorner-1)*2+0]);	// i点目の頂点テクスチャ位置U
							texturePosition[numCorner-1][1] = Double.valueOf(token[i+(numCorner-1)*2+1].substring(0, token[i+(numCorner-1)*2+1].length()-1));	// i点目の頂点テクスチャ位置V
						} else if (token[i].startsWith("COL(")) {
						}
					}
					// A negative material index ends face reading for this object.
					if (materialIndex < 0) {
						break faceLoop;
					}
					// File-local indices become indices into the whole-model vertex list.
					for (int c=0; c < numCorner; c++) {
						vertexIndex[c] += vertexIndexOffset;
					}
					if (visible) {
						// With no materials at all, one unnamed subset in the object color is made
						// so M(0) has a target.
						if (super.subsets.size() <= 0) {
							System.out.println(method+" subsets.size() : "+super.subsets.size());
							super.subsets.add(new SubSetMetasequoia(""));
							super.subsets.get(0).setAmbient(color[0], color[1], color[2]);
							super.subsets.get(0).setDiffuse(color[0], color[1], color[2]);
							super.subsets.get(0).setSpecular(color[0], color[1], color[2]);
						}
						((SubSetMetasequoia)super.subsets.get(materialIndex)).addFace(numCorner, vertexIndex, texturePosition, mirror, numVertex, signX, signY, signZ);
					}
					f++;
				}
			} else if (token[0].equals("scale")) {
				// A scale line multiplies a diagonal matrix into the object matrix; it affects
				// only vertices read after it.
				Matrix4dbl scale = new Matrix4dbl();
				scale.setM00(Double.valueOf(token[1]));
				scale.setM11(Double.valueOf(token[2]));
				scale.setM22(Double.valueOf(token[3]));
				scale.setM33(1.0);
				System.out.println(method+" scale\n"+scale);
				matrix4dbl.mul(scale);
			} else if (token[0].equals("translation")) {
				Vector3dbl translation = new Vector3dbl(Double.valueOf(token[1]), Double.valueOf(token[2]), Double.valueOf(token[3]));
				System.out.println(method+" translation "+translation);
				// The translation replaces the matrix's translation part.
				matrix4dbl.setTranslation(translation);
			} else if (token[0].equals("visible")) {
				// visible 0 hides the object; any other value shows it.
				visible = token[1].equals("0")? false : true;
				System.out.println(method+" visible:"+visible);
			} else if (token[0].equals("color")) {
				// The object color is used only for the default subset made when no materials
				// exist.
				color[0] = Float.valueOf(token[1]);
				color[1] = Float.valueOf(token[2]);
				color[2] = Float.valueOf(token[3]);
			} else {
				;
			}
		}
		System.out.println(method+" matrix4dbl\n"+matrix4dbl);
		System.out.println(method+" end");
	}
}
