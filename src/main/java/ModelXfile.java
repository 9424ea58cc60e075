/*
 * Loads a DirectX text-format .x model into the inherited Model3d lists and subsets. Each
 * constructor sets options and calls readFile; scaling and makeData run only when readFile returns
 * true. readFile scans the file line by line and hands Mesh and Material blocks to readMesh and
 * readMaterial. readMesh appends vertices, normals and texture coordinates to the whole-model
 * lists, offsetting its indices by what earlier meshes added. It then has SubSetXfile.addFace
 * split each face into triangles inside its material subset, and writes normal indices into those
 * triangles afterwards. A material referenced by name is looked up among subsets already read.
 */
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

final class ModelXfile extends Model3d {

	/**
	 * Leaves scaling to the inherited defaults; when readFile fails, makeData is not called.
	 */
	ModelXfile(String filePath, boolean handRight, boolean makeTriangles, boolean collision) {
		super();
		this.makeTriangles = makeTriangles;
		this.collision = collision;
		if (!readFile(filePath, handRight))
			return;
		super.makeData();
	}

	/**
	 * makeTriangles and collision are not set here, so they keep the values Model3d gives them;
	 * the per-axis scaling is applied to the loaded data before makeData.
	 */
	ModelXfile(String filePath, double scaleX, double scaleY, double scaleZ, boolean handRight) {
		super();
		if (!readFile(filePath, handRight))
			return;
		super.scaling(scaleX, scaleY, scaleZ);
		super.makeData();
	}

	ModelXfile(String filePath, double scale, boolean handRight, boolean makeTriangles, boolean collision) {
		super();
		this.makeTriangles = makeTriangles;
		this.collision = collision;
		// A zero scale means no scaling: scaling is switched off and scale becomes 1.0 so the
		// later scaling call leaves coordinates as read. Otherwise the sign is inverted into
		// scaleSign, e.g. 2.0 gives -1 and -0.5 gives +1.
		if (scale == 0.0d) {
			scaleSign = 1;
			scaling = false;
			scale = 1.0d;
		} else {
			scaleSign = scale > 0 ? -1 : +1;
		}
		if (!readFile(filePath, handRight))
			return;
		super.scaling(scale);
		super.makeData();
	}

	/**
	 * Returns false when the file cannot be opened, when a mesh block fails to parse, or when any
	 * exception or OutOfMemoryError escapes parsing; true once the end of the file is reached.
	 */
	private final boolean readFile(String filePath, boolean handRight) {
		final String method = getClass().getName() + "#readFile(" + filePath + ", " + handRight + ")";
		// Example: "models/ship.x" gives name "models/ship" and filename "models/ship.x", while
		// "models/ship" gives the same pair. directoryPath keeps the trailing separator
		// ("models/"), '/' is tried before '\\', and with neither the field is left unchanged.
		if (filePath.endsWith(".x") || filePath.endsWith(".X")) {
			name = filePath.substring(0, filePath.length() - 2);
			filename = filePath;
		} else {
			name = filePath;
			filename = filePath + ".x";
		}
		/* ディレクトリ名を取得 */
		if (name.lastIndexOf('/') >= 0)
			directoryPath = name.substring(0, name.lastIndexOf('/') + 1);
		else if (name.lastIndexOf('\\') >= 0)
			directoryPath = name.substring(0, name.lastIndexOf('\\') + 1);
		this.handRight = handRight;
		/* ファイルリーダ準備 */
		LineNumberReader xFile = null;
		try {
			// A missing file clears the shared whole-model lists and returns before readProperties
			// or any parsing runs; no reader needs closing here.
			xFile = new LineNumberReader(new FileReader(filename));
		} catch (FileNotFoundException e) {
			ready = false;
			vertexCoordinatesArrayListWhole.clear();
			normalsArrayListWhole.clear();
			textureCoordinatesArrayListWhole.clear();
			return false;
		}
		System.out.println(method + " read start");
		System.out.println(method + " directory " + directoryPath);
		// Uses the name without the extension, and runs before any mesh or material is parsed.
		readProperties(name);
		boolean result = true;
		try {
			while (true) {
				// A null token array means end of input and ends the loop; lines whose first token
				// is not recognised are skipped. A Frame line opens no structure, so a Mesh line
				// nested inside a frame is still found by this line scan.
				String[] token = getLineToken(xFile, "\\s+");
				if (token == null) {
					System.out.println(method + " file close");
					try {
						if (xFile != null)
							xFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				if (token[0].isEmpty())
					continue;
				else if (token[0].equals("Mesh")) {
					// A failed mesh returns at once; the finally block below still closes the
					// reader.
					if (!readMesh(xFile, token[1])) {
						return false;
					}
				} else if (token[0].equals("Material")) {
					// A top-level material becomes a subset that a later mesh can reference by
					// name inside its MeshMaterialList.
					readMaterial(xFile, token[1]);
				} else if (token[0].equals("Frame")) {
					/* 使用せず */
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			ready = false;
			result = false;
			game.garbageCollection();
		} catch (Exception e) {
			e.printStackTrace();
			ready = false;
			result = false;
			game.garbageCollection();
		} finally {
			// Runs on every exit, including the early return after a failed mesh, so the reader is
			// closed even when the end-of-file branch did not run.
			try {
				xFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println(method + " return " + result);
		return result;
	}

	/**
	 * Material subset whose triangles are built by addFace and later receive normal indices from
	 * readMesh.
	 */
	private final class SubSetXfile extends SubSet {

		SubSetXfile(String subsetName) {
			super(subsetName);
		}

		/**
		 * Splits a polygon into a fan sharing corner 0. For corners 0,1,2,3 it stores the
		 * triangles (2,1,0) and (3,2,0), reversed as the comment below explains. Each corner gets
		 * the vertex index and a texture pair, from texturePosition when given, otherwise from the
		 * global texture list at the same vertex index. An index error stops the remaining
		 * triangles of this face.
		 */
		private final void addFace(int numCorner, int[]vertexIndex, double[][]texturePosition) {
			int[] ip = new int[3];
			float[][] st = new float[3][2];
			final int A = 0, C = 2;
			final String method = getClass().getName() + "(" + filename + "," + subsetName + ")#addFace(" + numCorner + ", ...)";
			try {
				/* 三角形の一番目と二番目の頂点 */
				for (int i = A; i < C; i++) {
					ip[i] = vertexIndex[i];
					if (texturePosition != null) {
						st[i][0] = (float) texturePosition[i][0];
						st[i][1] = (float) texturePosition[i][1];
					} else if (textureCoordinatesArrayListWhole.size() > ip[i]) { /* グローバルテクスチャ参照 */
						st[i][0] = textureCoordinatesArrayListWhole.get(ip[i])[0];
						st[i][1] = textureCoordinatesArrayListWhole.get(ip[i])[1];
					}
					// The flip applies even when neither source supplied a value, so a missing
					// coordinate of 0 becomes 1.0.
					if (textureTGA) { /* v座標の参照が逆らしい */
						st[i][1] = 1.0f - st[i][1];
					}
				}
				for (int i = C; i < numCorner; i++) { /* numCorner頂点のポリゴンをnumCorner-2個の三角形に分ける */
					/* faceIndicesArrayListの要素を追加 */
					faceIndicesArrayList.add(new int[3][3]);
					textureCornersArrayList.add(new float[3][2]);
					/* 三角形の三番目の頂点 */
					ip[C] = vertexIndex[i];
					if (texturePosition != null) {
						st[C][0] = (float) texturePosition[i][0];
						st[C][1] = (float) texturePosition[i][1];
						if (textureTGA) { /* v座標の参照が逆らしい */
							st[C][1] = 1.0f - st[C][1];
						}
					} else if (textureCoordinatesArrayListWhole.size() > ip[C]) { /* グローバルテクスチャを参照 */
						try {
							st[C][0] = textureCoordinatesArrayListWhole.get(ip[C])[0];
							st[C][1] = textureCoordinatesArrayListWhole.get(ip[C])[1];
							if (textureTGA) { /* v座標の参照が逆らしい */
								st[C][1] = 1.0f - st[C][1];
							}
						} catch (java.lang.ArrayIndexOutOfBoundsException e) {
							System.err.println(method + " textureCoordinatesArrayListWhole.size():" + textureCoordinatesArrayListWhole.size());
							System.err.println(method + " ip[C]:" + ip[C]);
							e.printStackTrace();
						}
					}
					/* 頂点位置の順序を反対にする(DirectXとOpenGLでは、法線の向きが反対になる) */
					for (int c = 0; c <= 2; c++) {
						int faceLast = faceIndicesArrayList.size() - 1;
						int texLast = textureCornersArrayList.size() - 1;
						// Columns 0 and 1 both hold the vertex index; column 2 is left at 0 for
						// readMesh to fill with a normal index.
						faceIndicesArrayList.get(faceLast)[c][0] = ip[2 - c];
						faceIndicesArrayList.get(faceLast)[c][1] = ip[2 - c];
						if (textureCornersArrayList.size() > 0) {
							textureCornersArrayList.get(texLast)[c][0] = st[2 - c][0];
							textureCornersArrayList.get(texLast)[c][1] = st[2 - c][1];
						}
					}
					/* 次のための配列の準備 */
					st[1][0] = st[2][0];
					st[1][1] = st[2][1];
					for (int c = 1; c < C; c++)
						ip[c] = ip[c + 1];
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * テクスチャ読み込み
	 * 
	 */
	/* MATERIAL */
	private final int readMaterial(LineNumberReader file, String name) {
		final String method = getClass().getName() + "#readMaterial(" + "file, " + name + " )";
		System.out.println(method + " start");
		SubSetXfile material = new SubSetXfile(name);
		String[] token = getLineToken(file, "[\\s;,]+");
		material.setDiffuse(token[0], token[1], token[2], token[3]);
		token = getLineToken(file, "[\\s;,]+");
		material.setShininess(token[0]);
		token = getLineToken(file, "[\\s;,]+");
		material.setSpecular(token[0], token[1], token[2]);
		token = getLineToken(file, "[\\s;,]+");
		material.setEmission(token[0], token[1], token[2]);
		// In case the Texture Filename appears:
		token = getLineToken(file, "[\\s;,{]+");
		if (!token[0].isEmpty() && token[0].equals("TextureFilename")) {
			String textureFileName;
			// The file name is taken from this line when present; otherwise the next line is split
			// only on ';' and ',' so spaces inside the name survive. A further line is read when
			// the current one does not already carry what follows the name.
			if (token.length >= 2 && !token[1].isEmpty()) {
				textureFileName = token[1];
				if (token.length < 3 || token[2].isEmpty())
					token = getLineToken(file, "[\\s;,]+");
			} else {
				token = getLineToken(file, "[;,]+");
				textureFileName = token[0];
				if (token.length < 2 || token[1].isEmpty())
					token = getLineToken(file, "[\\s;,]+");
			}
			// Drops the first and last characters, the quotes: "\"wood.png\"" loads wood.png,
			// resolved by loadTexture.
			material.loadTexture(textureFileName.substring(1, textureFileName.length() - 1));
			/* トークン次のチェック要求かもしれない */
			token = getLineToken(file, "[\\s;,]+");
		}
		subsets.add(material);
		System.out.println(method + " subsets.size():" + subsets.size());
		System.out.println(method + " end");
		return subsets.size() - 1;
	}

	/* MESH */
	private final boolean readMesh(LineNumberReader file, String name) {
		// Reads one Mesh block up to its closing brace: counts, vertices, faces, then optional
		// sections. Returns false on a missing or malformed count and true after appending all
		// data.
		final String method = getClass().getName() + "#readMesh(file, " + name + ")";
		System.out.println(method + " start");
		int numVertex = 0;
		int nFaces = 0;
		String[] token = getLineToken(file, "[\\s;,{<]+");
		if (token == null)
			return false;
		if (token[0].equals("}"))
			return false;
		if (token[0].charAt(0) == '}')
			return false;
		/* vertex count */
		System.out.println(method + " getNumVertex():" + getNumVertex());
		// Counts from earlier meshes; this mesh's face and normal indices are shifted by them so
		// they address the shared lists.
		int vertexIndexOffset = getNumVertex();
		System.out.println(method + " getNumNormal():" + getNumNormal());
		int indexNormalOffset = getNumNormal();
		System.out.println(method + " getTextureCoordinatesArrayListWholeSize():" + getTextureCoordinatesArrayListWholeSize());
		System.out.println(method + " subsets.size():" + subsets.size());
		try {
			numVertex = Integer.valueOf(token[0]);
		} catch (java.lang.NumberFormatException e) {
			e.printStackTrace();
			System.err.println(method + " token[0]:" + token[0]);
			numVertex = 0;
			return false;
		}
		System.out.println(method + " numVertex:" + numVertex);
		/* vertices */
		for (int v = 0; v < numVertex; v++) {
			token = getLineToken(file, "[,;]+");
			if (token == null)
				break;
			if (token[0].isEmpty())
				continue;
			if (token[0].equals("}") || token[0].charAt(0) == '}')
				break;
			double x, y, z;
			x = Double.valueOf(token[0]);
			y = Double.valueOf(token[1]);
			z = Double.valueOf(token[2]);
			// z is negated in both cases; x is negated as well when handRight is false.
			if (handRight) /* 右手座標系 */
				addVertexCoordinatesWhole(x, y, -z);
			else
				addVertexCoordinatesWhole(-x, y, -z);
		}
		System.out.println(method + " getNumVertex():" + getNumVertex());

		/* face count */
		token = getLineToken(file, "[\\s;,{<]+");
		if (token == null)
			return false;
		if (token[0].equals("}"))
			return false;
		if (token[0].charAt(0) == '}')
			return false;
		try {
			nFaces = Integer.valueOf(token[0]);
		} catch (java.lang.NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		System.out.println(method + " nFaces:" + nFaces);
		/* faces */
		int[][] vertexIndexTmp = new int[nFaces][4];
		int[] numCorner = new int[nFaces];
		for (int f = 0; f < nFaces; f++) {
			token = getLineToken(file, "[\\s;,]+");
			if (token == null)
				break;
			if (token[0].isEmpty())
				continue;
			if (token[0].equals("}") || token[0].charAt(0) == '}')
				break;
			try {
				numCorner[f] = Integer.valueOf(token[0]);
			} catch (java.lang.NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			if (numCorner[f] > 4)
				vertexIndexTmp[f] = new int[numCorner[f]];
			for (int i = 1; i <= numCorner[f]; i++) {
				try {
					// Each row has four slots, grown for a face with more corners. Example:
					// "3;0,1,2;," gives three corners 0, 1 and 2 before the offset.
					vertexIndexTmp[f][i - 1] = Integer.valueOf(token[i]) + vertexIndexOffset;
				} catch (java.lang.NumberFormatException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		/* options */
		System.out.println(method + " read options start");
		int nMaterials = 0;
		int faceIndex[] = null;
		int nFaceNormals = 0;
		int faceVertexIndices[][] = null;
		int nFaceVertexIndices[] = null;
		int nFaceIndexes = 0;
		// Reads optional sections until the mesh's closing brace. The checks are separate ifs, not
		// else-ifs, so the line read at the end of one section is tested as the header of the
		// next.
		while (true) {
			token = getLineToken(file, "[\\s;,{<]+");
			if (token == null)
				return false;
			if (token[0].equals("}") || token[0].charAt(0) == '}') { /* end of options */
				break;
			}
			if (token[0].equals("MeshMaterialList")) {
				System.out.println(method + " MeshMaterialList start");
				token = getLineToken(file, "[\\s;,]+");
				nMaterials = Integer.valueOf(token[0]);
				System.out.println(method + " nMaterials:" + nMaterials);
				System.out.println(method + " subsets.size():" + subsets.size());
				token = getLineToken(file, "[\\s;,]+");
				nFaceIndexes = Integer.valueOf(token[0]);
				System.out.println(method + " nFaceIndexes:" + nFaceIndexes);
				faceIndex = new int[nFaceIndexes];
				for (int f = 0; f < nFaceIndexes; f++) {
					token = getLineToken(file, "[\\s;,]+");
					faceIndex[f] = Integer.valueOf(token[0]);
				}
				// Maps each local material number to a subset index, filled either by reading an
				// inline Material or by a name reference.
				int[] materialIndex = new int[nMaterials + subsets.size()];
				for (int m = 0; m < nMaterials; m++) {
					token = getLineToken(file, "[\\s;,]+");
					if (token[0].equals("Material"))
						materialIndex[m] = readMaterial(file, token[1]);
					else if (token[0].startsWith("{"))
						materialIndex[m] = getSubSetIndex(String.join("", token).replaceAll("[{}]", ""));
				}
				System.out.println(method + " subsets.size():" + subsets.size());
				// With no subsets at all, a white default material named after the mesh is added
				// and materialIndex is reset to zeros, so every face lands in subset 0.
				if (subsets.size() <= 0.0) {
					SubSetXfile material = new SubSetXfile(name);
					material.setDiffuse(1.0f, 1.0f, 1.0f, 1.0f);
					material.setShininess(8.0f);
					material.setSpecular(1.0f, 1.0f, 1.0f);
					material.setEmission(1.0f, 1.0f, 1.0f);
					subsets.add(material);
					materialIndex = new int[nMaterials + subsets.size()];
				}
				// The modulo keeps lookups inside the current subset count. Example: one earlier
				// subset plus two inline materials gives three subsets; local index 1 maps to
				// materialIndex[1], which is 2.
				for (int f = 0; f < nFaceIndexes; f++)
					faceIndex[f] = materialIndex[faceIndex[f] % subsets.size()];
				token = getLineToken(file, "[\\s;,]+");
				System.out.println(method + " MeshMaterialList end");
			}
			// A '}' in place of the count breaks out of the whole options loop, not just this
			// section.
			if (token[0].startsWith("MeshNormals")) {
				System.out.println(method + " MeshNormals start");
				token = getLineToken(file, "[\\s;,{<]+");
				if (token == null)
					return false;
				if (token[0].equals("}") || token[0].charAt(0) == '}')
					break;
				int nNormals = Integer.valueOf(token[0]);
				System.out.println(method + " nNormals:" + nNormals);
				System.out.println(method + " getNumNormal():" + getNumNormal());
				for (int n = 0; n < nNormals; n++) {
					token = getLineToken(file, "[\\s;,]+");
					if (token == null)
						return false;
					if (token[0].equals("}") || token[0].charAt(0) == '}')
						break;
					double nx, ny, nz;
					nx = Double.valueOf(token[0]);
					ny = Double.valueOf(token[1]);
					nz = Double.valueOf(token[2]);
					// Only x changes with handedness, negated when handRight is false; ny and nz
					// are stored as read.
					addNormal(handRight ? nx : -nx, ny, nz);
				}
				System.out.println(method + " getNumNormal():" + getNumNormal());
				token = getLineToken(file, "[\\s;,]+");
				nFaceNormals = Integer.valueOf(token[0]);
				System.out.println(method + " nFaceNormals:" + nFaceNormals);
				// Per face, the normal indices shifted by indexNormalOffset; an empty line leaves
				// that face with zero corners.
				faceVertexIndices = new int[nFaceNormals][4];
				nFaceVertexIndices = new int[nFaceNormals];
				for (int f = 0; f < nFaceNormals; f++) {
					token = getLineToken(file, "[\\s;,]+");
					if (token == null)
						continue;
					if (token[0].isEmpty())
						continue;
					if (token[0].equals("}") || token[0].charAt(0) == '}')
						break;
					nFaceVertexIndices[f] = Integer.valueOf(token[0]);
					if (nFaceVertexIndices[f] > 4)
						faceVertexIndices[f] = new int[nFaceVertexIndices[f]];
					for (int i = 1; i <= nFaceVertexIndices[f]; i++) {
						faceVertexIndices[f][i - 1] = Integer.valueOf(token[i]) + indexNormalOffset;
					}
				}
				token = getLineToken(file, "[\\s;,]+");
				System.out.println(method + " MeshNormals end");
			}
			// Coordinates are appended to the global texture list, which addFace reads by vertex
			// index.
			if (token[0].equals("MeshTextureCoords")) {
				System.out.println(method + " MeshTextureCoords start");
				token = getLineToken(file, "[\\s;,]+");
				int nTextureCoords = Integer.valueOf(token[0]);
				System.out.println(method + " nTextureCoords:" + nTextureCoords);
				System.out.println(method + " getTextureCoordinatesArrayListWholeSize():" + getTextureCoordinatesArrayListWholeSize());
				for (int t = 0; t < nTextureCoords; t++) {
					token = getLineToken(file, "[\\s;,]+");
					if (token == null)
						return false;
					if (token[0].isEmpty())
						continue;
					if (token[0].equals("}") || token[0].charAt(0) == '}')
						break;
					super.addTextureCoordinatesReverse(token[0], token[1]);
				}
				System.out.println(method + " getTextureCoordinatesArrayListWholeSize():" + getTextureCoordinatesArrayListWholeSize());
				token = getLineToken(file, "[\\s;,]+");
				System.out.println(method + " MeshTextureCoords end");
			}
			// Colours are read and discarded; a '}' instead of the count ends the options loop.
			if (token[0].equals("MeshVertexColors")) {
				System.out.println(method + " MeshVertexColors start");
				token = getLineToken(file, "[\\s;,{<]+");
				if (token == null)
					return false;
				if (token[0].equals("}") || token[0].charAt(0) == '}')
					break;
				int nVertexColors = Integer.valueOf(token[0]);
				for (int t = 0; t < nVertexColors; t++) {
					token = getLineToken(file, "[\\s;,]+");
					if (token == null)
						return false;
					if (token[0].isEmpty())
						continue;
					if (token[0].equals("}") || token[0].charAt(0) == '}')
						break;
				}
				token = getLineToken(file, "[\\s;,]+");
				System.out.println(method + " MeshVertexColors end");
			}
			// The count lines and each index line are consumed without storing anything.
			if (token[0].equals("VertexDuplicationIndices")) {
				System.out.println(method + " VertexDuplicationIndices start");
				token = getLineToken(file, "[\\s;,{<]+");
				int nIndices = Integer.valueOf(token[0]);
				token = getLineToken(file, "[\\s;,{<]+");
				int nOriginalVertices = Integer.valueOf(token[0]);
				System.out.println(method + " \t nOriginalVertices:" + nOriginalVertices);
				for (int v = 0; v < nIndices; v++) {
					token = getLineToken(file, "[\\s;,]+");
				}
				token = getLineToken(file, "[\\s;,]+");
				System.out.println(method + " VertexDuplicationIndices end");
			}
		}
		System.out.println(method + " read options end");
		// Per subset, the triangle count before this mesh's faces are added, so normal assignment
		// starts at this mesh's first triangle.
		int[] indexMaterial = new int[subsets.size()];
		for (int i = 0; i < indexMaterial.length; i++)
			indexMaterial[i] = subsets.get(i).faceIndicesArrayList.size();
		/* 材料毎のフェイスにまとめる */
		for (int f = 0; f < nFaceIndexes; f++) {
			((SubSetXfile) subsets.get(faceIndex[f])).addFace(numCorner[f], vertexIndexTmp[f], null);
		}
		/* テクスチャ、頂点を参照する法線ベクトルを使用する */
		for (int i = 0; i < subsets.size(); i++) {
			System.out.println(method + " subsets.get(" + i + ").textureCornersArrayList.size():" + subsets.get(i).textureCornersArrayList.size());
			System.out.println(method + " subsets.get(" + i + ").   faceIndicesArrayList.size():" + subsets.get(i).faceIndicesArrayList.size());
		}
		// Holds, per subset, the next triangle to get normals, starting after the triangles held
		// before this mesh. Each face gives
		// nFaceVertexIndices[f] - 2 triangles, the same split addFace makes. Column 2 of each
		// corner receives the normal index, in the reversed corner order of addFace.
		for (int f = 0; faceIndex != null && f < nFaceNormals; f++) {
			for (int i = 0; i < nFaceVertexIndices[f] - 2; i++) {
				int indexMaterialIndex = faceIndex[f];
				// A subset index past the counters is clamped to the last slot. With no counters
				// the counter grows to one slot.
				if (faceIndex[f] >= indexMaterial.length) {
					System.out.println(method + " faceIndex[" + f + "]:" + faceIndex[f] + " >= indexMaterial.length:" + indexMaterial.length);
					if (indexMaterial.length < 1) {
						indexMaterial = new int[1];
					}
					indexMaterialIndex = indexMaterial.length - 1;
				}
				int index = indexMaterial[indexMaterialIndex];
				// Triangle i of a face holds (v[i+2], v[i+1], v[0]) after addFace, so normals
				// follow the same order. Example: for quad normals n0..n3, i = 1 writes n3, n2,
				// n0.
				subsets.get(faceIndex[f]).faceIndicesArrayList.get(index)[0][2] = faceVertexIndices[f][i + 2];
				subsets.get(faceIndex[f]).faceIndicesArrayList.get(index)[1][2] = faceVertexIndices[f][i + 1];
				subsets.get(faceIndex[f]).faceIndicesArrayList.get(index)[2][2] = faceVertexIndices[f][0];
				indexMaterial[indexMaterialIndex]++;
			}
		}
		// Drops the per-mesh arrays once their contents are copied into the subsets.
		faceIndex = null;
		faceVertexIndices = null;
		nFaceVertexIndices = null;
		System.out.println(method + " end");
		return true;
	}

}
