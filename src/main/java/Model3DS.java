/*
 * Parses a chunked 3DS binary model file into the vertex, face and material data held by Model3d,
 * then lets the base class scale it and build its data. Each constructor sets its flags and calls
 * readFile, which opens the file, walks the top-level chunks, and hands material entries to
 * readMaterial and named objects to readObject. readMaterial fills a SubSet3DS with colours,
 * shininess, alpha and culling. readObject appends vertices to the whole-model list and passes
 * offset face indices to the subset named by the object's material group. Every chunk starts with
 * a 6-byte header read by readChunk, and each loop stops at a null chunk, at the end of the
 * stream, or when its byte budget is spent.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

final class Model3DS extends Model3d {

  /**
   * ID and LEN are the slots in the two-element chunk arrays. SIZE is the header size, a 2-byte id
   * plus a 4-byte length, and every chunk length includes it.
   */
  private static final int ID = 0;
  private static final int LEN = 1;
  private static final int SIZE = 6;
  private static final int CHK_NULL_CHUNK = 0x0000;
  private static final int CHK_M3D_MAGIC = 0x4d4d;
  private static final int CHK_MDATA = 0x3d3d;
  private static final int CHK_MAT_ENTRY = 0xafff;
  private static final int CHK_MAT_NAME = 0xa000;
  private static final int CHK_MAT_AMBIENT = 0xa010;
  private static final int CHK_MAT_DIFFUSE = 0xa020;
  private static final int CHK_MAT_SPECULAR = 0xa030;
  private static final int CHK_COLOR_F = 0x0010;
  private static final int CHK_COLOR_24 = 0x0011;
  private static final int CHK_LIN_COLOR_24 = 0x0012;
  private static final int CHK_LIN_COLOR_F = 0x0013;
  private static final int CHK_INT_PERCENTAGE = 0x0030;
  private static final int CHK_FLOAT_PERCENTAGE = 0x0031;
  private static final int CHK_MAT_SHININESS = 0xa040;
  private static final int CHK_MAT_TRANSPARENCY = 0xa050;
  private static final int CHK_MAT_TWO_SIDE = 0xa081;
  private static final int CHK_NAMED_OBJECT = 0x4000;
  private static final int CHK_N_TRI_OBJECT = 0x4100;
  private static final int CHK_POINT_ARRAY = 0x4110;
  private static final int CHK_POINT_FLAG_ARRAY = 0x4111;
  private static final int CHK_FACE_ARRAY = 0x4120;
  private static final int CHK_MSH_MAT_GROUP = 0x4130;
  private static final int CHK_TEX_VERTS = 0x4140;
  private static final int CHK_MESH_MATRIX = 0x4160;

  /**
   * A material subset that turns one object's flat face index list into per-face entries of the
   * base class lists.
   */
  private final class SubSet3DS extends Model3d.SubSet {
    SubSet3DS(String subsetName) {
      super(subsetName);
    }

    /**
     * Adds the triangles and determines the normals of their vertices.
     * @param faceVertexIndices indices of vertices on faces, three per face.
     * @param numVertices number of vertices read for the object.
     */
    private final void addFaces(int[] faceVertexIndices, int numVertices) {
      addFaces(faceVertexIndices, numVertices, !textureTGA);
    }
    /**
     * Faces are taken three indices at a time, so 12 indices make 4 faces, and integer division
     * drops any remainder. Corner c of each face stores its vertex index at [c][0] of a new 3×3
     * array; the other cells are left at zero here.
     */
    private final void addFaces(int[] faceVertexIndices, int numVertices, boolean invert) {
      int[] triangleIndices = new int[3];

      int numFaces = faceVertexIndices.length / 3;
      for (int f = 0; f < numFaces; f++) {
        // must be (3 × 3)
        faceIndicesArrayList.add(new int[3][3]);
        int faceIndex = faceIndicesArrayList.size() - 1;

        for (int c = 0; c < 3; c++) {
          triangleIndices[c] = faceVertexIndices[f * 3 + c];
          faceIndicesArrayList.get(faceIndex)[c][0] = triangleIndices[c];
        }

        // faceIndex is the entry just appended, so the normal step works on this face.
        addNormalsTriangle(faceIndex, triangleIndices);
      }

      triangleIndices = null;
    }
  }

  /**
   * If the file can't be opened, the constructor returns early and makeData is not called.
   */
  Model3DS(String fileName,
           boolean handRight,
           boolean makeTriangles,
           boolean collision) {
    this.makeTriangles = makeTriangles;
    this.collision = collision;
    if (!readFile(fileName, handRight)) {
      return;
    }

    super.makeData();
  }

  Model3DS(String fileName,
           double scaleX,
           double scaleY,
           double scaleZ,
           boolean handRight) {
    if (!readFile(fileName, handRight)) {
      return;
    }

    // Scaling runs after readFile so it acts on the vertices just read, and before makeData so the
    // built data uses the scaled values.
    super.scaling(scaleX, scaleY, scaleZ);
    super.makeData();
  }

  Model3DS(String fileName,
           double scale,
           boolean handRight,
           boolean makeTriangles,
           boolean collision) {
    this.makeTriangles = makeTriangles;
    this.collision = collision;
    // A zero scale is treated as 1 with scaling off. Otherwise scaleSign keeps only the sign, so
    // -2.5 gives -1 and 4 gives 1.
    if (scale == 0) {
      scaleSign = 1;
      scaling = false;
      scale = 1;
    }
    else {
      scaleSign = (int)(scale / Math.abs(scale));
      scaling = true;
    }
    if (!readFile(fileName, handRight)) {
      return;
    }

    scaling(scale);
    super.makeData();
  }

  private final boolean readFile(String fileName, boolean handRight) {
    String method = getClass().getName() + "#readFile(" + fileName + ", " + handRight + ")";
    this.handRight = handRight;

    // "models/car.3ds" gives name "models/car" and keeps the file name, while "models/car" gives
    // the file name "models/car.3ds"; only these two exact letter cases of the extension are
    // recognised.
    if (fileName.endsWith(".3ds") || fileName.endsWith(".3DS")) {
      name = fileName.substring(0, fileName.length() - 4);
      filename = fileName;
    }
    else {
      name = fileName;
      filename = fileName + ".3ds";
    }

    // The directory keeps its trailing separator, so "models/car" gives "models/". A backslash is
    // looked for only when there is no forward slash, and with neither the directory path is left
    // unchanged.
    if (name.lastIndexOf('/') >= 0) {
      directoryPath = name.substring(0, name.lastIndexOf('/') + 1);
    }
    else if (name.lastIndexOf('\\') >= 0) {
      directoryPath = name.substring(0, name.lastIndexOf('\\') + 1);
    }

    DataInputStream file = null;
    // Create an immediate subsetName to store the current subset info
    // (relation between one texture and its vertices & normals).
    subsets.add(new SubSet3DS(""));
    try {
      // Open the 3DS file.
      file = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
    }
    catch (FileNotFoundException fe) {
      // When opening fails, the whole-model lists are emptied, and returning false makes the
      // constructor skip scaling and makeData.
      file = null;
      ready = false;
      vertexCoordinatesArrayListWhole.clear();
      normalsArrayListWhole.clear();
      textureCoordinatesArrayListWhole.clear();
      return false;
    }

    // Read model properties
    readProperties(name);
    System.out.println(method + " .3ds read start");
    System.out.println(method + " directory " + directoryPath);

    try {
      long[] chunk = new long[2];
      do {
        // Read the next chunk
        if (file.available() <= 0)
          break;

        // Magic and mesh-data chunks are containers, so only their header is consumed and their
        // children are read as the next chunks in this same loop. Material and object bodies are
        // passed on with their length minus the header.
        switch ((int)readChunk(file, chunk)) {
          case CHK_NULL_CHUNK:
          case CHK_MDATA:
          case CHK_M3D_MAGIC:
            break;
          case CHK_MAT_ENTRY:
            readMaterial(file, chunk[LEN] - SIZE);
            break;
          case CHK_NAMED_OBJECT:
            readObject(file, chunk[LEN] - SIZE);
            break;
          default:
            // Skip the remaining bytes of the chunk
            file.skipBytes((int)(chunk[LEN] - SIZE));
        }
      }
      while (chunk[ID] != CHK_NULL_CHUNK);
    }
    catch (Exception e) {
      // If an error occurred trying to load a 3DS model, dump it to the console
      e.printStackTrace();
    }

    // Close the 3DS file
    try {
      if (file != null)
        file.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    System.out.println(method + " vertexCoordinatesArrayListWhole.size():" + vertexCoordinatesArrayListWhole.size());
    System.out.println(method + " end");
    // True means only that the file was opened; a parse exception is printed, and the data read up
    // to that point is kept.
    return true;
  }

  /**
   * Reads one material entry's sub-chunks until its length budget runs out, then registers the
   * filled subset even if reading stopped midway. Each case subtracts the whole sub-chunk length,
   * header included, so the budget reaches zero at the end of the entry.
   */
  private final void readMaterial(DataInputStream file, long length) {
    String method = getClass().getName() + "#readMaterial(" + "file" + ", " + length + ")";
    long[] chunk = new long[2];

    // Create an immediate subsetName to store the current subset info (relation between
    // one texture and its vertices & normals).
    SubSet3DS current = new SubSet3DS("");
    try  {
      do {
        // Read the next chunk
        if (file.available() <= 0 || length <= 0)
          break;

        switch ((int)readChunk(file, chunk)) {
          case CHK_NULL_CHUNK:
            length -= chunk[LEN];
            break;
          case CHK_MAT_NAME:
            // texture name
            current.subsetName = readByteString(file, "CHK_MAT_NAME");
            System.out.println(method + " material name        : " + current.subsetName);
            length -= chunk[LEN];
            break;
          case CHK_MAT_AMBIENT:
            // readColor returns the bytes it consumed, including its own sub-chunk header, so this
            // skip covers whatever follows. A 24-byte ambient chunk holding a 24-bit colour skips
            // 24 - 6 - 9 = 9 bytes.
            file.skipBytes((int)(chunk[LEN] - SIZE - readColor(file, current.ambient)));
            length -= chunk[LEN];
            break;
          case CHK_MAT_DIFFUSE:
            file.skipBytes((int)(chunk[LEN] - SIZE - readColor(file, current.diffuse)));
            length -= chunk[LEN];
            break;
          case CHK_MAT_SPECULAR:
            file.skipBytes((int)(chunk[LEN] - SIZE - readColor(file, current.specular)));
            length -= chunk[LEN];
            break;
          case CHK_MAT_SHININESS:
            // The fraction is turned back into a percentage, so a stored 50 gives a shininess of
            // 50.
            current.shininess = readPercentage(file) * 100;
            length -= chunk[LEN];
            break;
          case CHK_MAT_TRANSPARENCY:
            // A transparency of 0.25 becomes an alpha of 0.75.
            float transparency = readPercentage(file);
            current.setAlpha(1 - transparency);
            length -= chunk[LEN];
            break;
          case CHK_MAT_TWO_SIDE:
            // No body bytes are skipped here, so this case relies on the chunk carrying nothing
            // beyond its header.
            current.setCulling(false);
            length -= chunk[LEN];
            break;
          default:
            // Skip the remaining bytes of the chunk
            file.skipBytes((int)(chunk[LEN] - SIZE));
            length -= chunk[LEN];
        }
      }
      while (chunk[ID] != CHK_NULL_CHUNK);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    subsets.add(current);
    chunk = null;
  }

  /**
   * Reads one named object: its name, then a flat run of sub-chunks that includes those nested
   * inside the triangle mesh. Faces are added only if a face array was found.
   */
  private final void readObject(DataInputStream file, long length) {
    String method = getClass().getName() + "#readObject(file, " + length + "[byte])";

    // Read the object name
    String objectName = readByteString(file, "object name");
    // The name counts as its characters plus one terminating byte.
    length -= (objectName.length() + 1);
    String materialName = "";
    int[] faceVertexIndices = null;
    int numVertices = 0;
    long[] chunk = new long[2];

    // Face indices in the file are local to this object. Adding the number of vertices already in
    // the whole list makes them index that list, so with 100 earlier vertices, local index 5
    // becomes 105.
    int vertexIndexStart = vertexCoordinatesArrayListWhole.size();
    try {
      do {
        // Read the next chunk
        if (file.available() <= 0 || length <= 0)
          break;

        switch ((int)readChunk(file, chunk)) {
          case CHK_NULL_CHUNK:
            length -= chunk[LEN];
            break;
          case CHK_N_TRI_OBJECT:
            // Only the header is subtracted, because the mesh's sub-chunks are read and subtracted
            // one by one in this loop.
            length -= SIZE;
            break;
          case CHK_POINT_ARRAY:
            // Read the number of vertices
            numVertices = readUnsignedShort(file);

            // Read the vertices
            for (int v = 0; v < numVertices; v++) {
              float px = readFloat(file);
              float py = readFloat(file);
              float pz = readFloat(file);
              if (handRight) {
                // note: z is negated for right-handed coordinates.
                addVertexCoordinatesWhole(px, py, -pz);
              }
              else {
                addVertexCoordinatesWhole(px, py, pz);
              }
            }
            length -= chunk[LEN];
            break;
          case CHK_POINT_FLAG_ARRAY:
            // Read the number of flags
            if (chunk[LEN] <= SIZE) {
              // A flag chunk of 6 bytes or fewer has no body and so no count; otherwise the flags
              // are read and thrown away.
              length -= chunk[LEN];
              break;
            }
            int numFlags = readUnsignedShort(file);

            // Read all of the flags
            for (int v = 0; v < numFlags; v++) {
              readUnsignedShort(file);
            }
            length -= chunk[LEN];
            break;
          case CHK_FACE_ARRAY:
            // Read the number of faces
            int numFaces = readUnsignedShort(file);
            faceVertexIndices = new int[numFaces * 3];
            for (int f = 0; f < numFaces; f++) {
              // Read the corner coordinates
              int c1 = readUnsignedShort(file);
              int c2 = readUnsignedShort(file);
              int c3 = readUnsignedShort(file);

              // Each face takes 8 bytes, three 2-byte indices plus the flags, so 10 faces account
              // for 6 + 2 + 80 = 88 bytes of the budget.
              file.skipBytes(2);  // Skip the face flags
              // Storing the corners as c3, c2, c1 reverses each triangle's winding order.
              faceVertexIndices[f * 3 + 0] = c3 + vertexIndexStart; // note: use not 'c1',    but 'c3'.
              faceVertexIndices[f * 3 + 1] = c2 + vertexIndexStart;
              faceVertexIndices[f * 3 + 2] = c1 + vertexIndexStart; // note: use not 'c3', but 'c1'.
            }
            // Only what was read: the group chunks nested in the face list come next in this loop.
            length -= SIZE + 2 + numFaces * 8;
            break;
          case CHK_MSH_MAT_GROUP:
            // Read the material name (texture)
            materialName = readByteString(file, "material name");

            // Read the number of faces using the material
            int numIndices = readUnsignedShort(file);

            for (int f = 0; f < numIndices; f++) {
              // Skip the index of the face
              file.skipBytes(2);
            }
            length -= chunk[LEN];
            break;
          case CHK_TEX_VERTS:
            file.skipBytes((int)(chunk[LEN] - SIZE));
            length -= chunk[LEN];
            break;
          case CHK_MESH_MATRIX:
            file.skipBytes((int)(chunk[LEN] - SIZE));
            length -= chunk[LEN];
            break;
          default:
            // Skip the remaining bytes of the chunk
            file.skipBytes((int)(chunk[LEN] - SIZE));
            length -= chunk[LEN];
        }
      }
      while (chunk[ID] != CHK_NULL_CHUNK);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // An object without a face array adds no faces, but the vertices it read stay in the whole
    // list.
    if (faceVertexIndices == null) {
      System.out.println(method + " faceVertexIndices:" + faceVertexIndices);
      faceVertexIndices = null;
      chunk = null;
      System.out.println(method + " end");
      return;
    }

    // Add faces
    SubSet3DS current = (SubSet3DS)getSubSet(materialName);
    current.addFaces(faceVertexIndices, numVertices);
    faceVertexIndices = null;
    chunk = null;
  }

  /* === DataInputStream primitives ======================================== */
  private final long readChunk(DataInputStream file, long[] chunk) throws Exception {
    // chunk[ID] value is returned.
    chunk[ID] = readUnsignedShort(file);

    // if (id == CHK_NULL_CHUNK) the chunk length of that is 2 that is size of id that is short.
    if (chunk[ID] == CHK_NULL_CHUNK) {
      chunk[LEN] = 2;
    }
    else {
      chunk[LEN] = readUnsignedInt(file);
    }
    return chunk[ID];
  }
  /**
   * Reads one colour sub-chunk into rgb and returns the bytes it took, header included: 18 for
   * three floats and 9 for three bytes. An unknown sub-chunk leaves rgb untouched and returns its
   * declared length.
   */
  private final long readColor(DataInputStream file, float[] rgb) throws Exception {
    long[] chunk = new long[2];
    switch ((int)readChunk(file, chunk)) {
      case CHK_COLOR_F:
      case CHK_LIN_COLOR_F:
        rgb[0] = readFloat(file);
        rgb[1] = readFloat(file);
        rgb[2] = readFloat(file);
        chunk = null;
        return SIZE + 3 * 4;

      case CHK_COLOR_24:
      case CHK_LIN_COLOR_24:
        try {
          // Byte channels are scaled to the range 0 to 1, so 255 becomes 1.0 and 128 about 0.502.
          rgb[0] = (float)file.readUnsignedByte() / 255.0f;
          rgb[1] = (float)file.readUnsignedByte() / 255.0f;
          rgb[2] = (float)file.readUnsignedByte() / 255.0f;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
        chunk = null;
        return SIZE + 3;

      default:
        return chunk[LEN];
    }
  }
  private final float readPercentage(DataInputStream file) throws Exception {
    long[] chunk = new long[2];
    // The percentage is returned as a fraction, 50 % as 0.5; any other chunk id gives 0.
    switch ((int)readChunk(file, chunk)) {
      case CHK_INT_PERCENTAGE:
        chunk = null;
        // An integer 75 gives 0.75, and a float 12.5 gives 0.125.
        return readUnsignedShort(file) / 100f;

      case CHK_FLOAT_PERCENTAGE:
        chunk = null;
        return readFloat(file) / 100f;
    }
    chunk = null;
    return 0;
  }
  /* === END DataInputStream primitives ===================================== */
}
