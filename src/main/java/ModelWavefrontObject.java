/*
 * Loads a Wavefront OBJ model into the Model3d structures. Each constructor calls readFile, which
 * reads the OBJ line by line: vertex, normal and texture-coordinate lines go to the inherited add
 * methods, and face lines go to the current subset's addFace. The constructor then may scale the
 * data and calls makeData. Position, normal and texture lists are shared by all subsets, while
 * each subset keeps its own triangles as index triples. An mtllib line reads a material file whose
 * newmtl entries create named subsets, which later usemtl lines select; if the OBJ can't be
 * opened, the constructor stops before scaling and makeData.
 */
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * Wavefront OBJファイルを読み込むクラス。
 * 1.OBJファイルにおいて、face(f)の表記はj/t/kとする。
 * 2.マテリアルファイル名はOBJファイル内に記述されるものとする。
 * 3.s,g,o,用の処理は行わない。
 */
final class ModelWavefrontObject extends Model3d{
	/**
	 * Wavefrontファイル用のサブセット。
	 */
	private final class SubSetWaveFrontObject extends Model3d.SubSet{
		/**
		 * @param subsetName 初期化用のサブセット名
		 */
		SubSetWaveFrontObject(final String subsetName){super(subsetName);}
		/**
		 * 新しい面を配列に追加する。
		 * 
		 * @param token OBJファイルの一行を各トークンごとにセパレートした配列
		 */
		final void addFace(final String[] token){
			// ip, it and in hold position, texture and normal indices for the three corners of the
			// triangle being built, and slot 0 keeps the face's first corner for the whole line.
			final int[]
				ip=new int[3],
				it=new int[3],
				in=new int[3];
			// A face line with fewer than three corners throws IndexOutOfBoundsException on
			// token[2], which is only printed, so no triangle is added.
			try{
				//最初の2頂点分のインデックスを読み込む。
				for(int i=1;i<3;i++){
					// Each corner is "p/t/n"; in "p//n" the empty texture field throws
					// NumberFormatException and falls back to index 0.
					String[] tuple=token[i].split("/");
					try{
						//頂点インデックスを配列に追加
						ip[i-1]=Integer.valueOf(tuple[0]);
						// OBJ indices are 1-based, and negative ones count back from the end of
						// the list read so far: 5 becomes 4, and -1 with 10 positions becomes 9.
						if(ip[i-1]>0) ip[i-1]--;
						else ip[i-1]+=vertexCoordinatesArrayListWhole.size();
					}catch(NumberFormatException e){continue;}	//省略されていた場合
					try{
						//テクスチャインデックスを配列に追加
						if(tuple.length>1){	//テクスチャは省略されることもある
							it[i-1]=Integer.valueOf(tuple[1]);
							if(it[i-1]>0) it[i-1]--;
							else it[i-1]+=textureCornersArrayList.size();
						}else it[i-1]=0;
					}catch(NumberFormatException e){it[i-1]=0;}	//省略されていた場合
					try{
						//ノーマルインデックスを配列に追加
						if(tuple.length>2){	//法線は省略されることもある
							in[i-1]=Integer.valueOf(tuple[2]);
							if(in[i-1]>0) in[i-1]--;
							else in[i-1]+=normalsArrayListWhole.size();
						}else in[i-1]=0;
					}catch(NumberFormatException e){in[i-1]=0;}
				}
				// Each further corner makes one triangle with the first corner and the previous
				// one, a fan: "f 1 2 3 4" yields (0,1,2) then (0,2,3).
				for(int i=3;i<token.length;i++){
					//インデックス配列3つ分(9個)を用意
					faceIndicesArrayList.add(new int[3][3]);
					String[] tuple=token[i].split("/");
					try{
						// If this position fails to parse, the triangle just added is removed and
						// the rest of the line is dropped.
						ip[2]=Integer.valueOf(tuple[0]);
						if(ip[2]>0) ip[2]--;
						else ip[2]+=vertexCoordinatesArrayListWhole.size();
						for(int c=0;c<=2;c++) faceIndicesArrayList.get(faceIndicesArrayList.size()-1)[c][0]=ip[c];
					}catch(NumberFormatException e){faceIndicesArrayList.remove(faceIndicesArrayList.size()-1);break;}
					// Only slot 1 is shifted, so slot 0 stays the fan's first corner and the
					// current corner becomes the previous one for the next triangle.
					for(int c=1;c<2;c++) ip[c]=ip[c+1];
					try{
						//テクスチャインデックスを配列に追加
						if(tuple.length>1){	//テクスチャは省略されることもある
							it[2]=Integer.valueOf(tuple[1]);
							if(it[2]>0) it[2]--;
							else it[2]+=textureCornersArrayList.size();
						}else it[2]=0;
						// If the texture field fails to parse, this copy is skipped and the
						// triangle keeps texture indices 0.
						for(int c=0;c<=2;c++) faceIndicesArrayList.get(faceIndicesArrayList.size()-1)[c][1]=it[c];
					}catch(NumberFormatException e){it[2]=0;}
					for(int c=1;c<2;c++) it[c]=it[c+1];
					try{
						//ノーマルインデックスを配列に追加
						if(tuple.length>2){	//法線は省略されることもある
							in[2]=Integer.valueOf(tuple[2]);
							if(in[2]>0) in[2]--;
							else in[2]+=normalsArrayListWhole.size();
						}else in[2]=0;
						for(int c=0;c<=2;c++) faceIndicesArrayList.get(faceIndicesArrayList.size()-1)[c][2]=in[c];
					}catch(NumberFormatException e){in[2]=0;}
					for(int c=1;c<2;c++) in[c]=in[c+1];
				}
			}catch(IndexOutOfBoundsException e){e.printStackTrace();}
		}	//addFace end
	}	//SubSetWavefrontObject end

	/**
	 * コンストラクタ。OBJファイルを読み込み、3Dオブジェクトを作成する。
	 * 
	 * @param fileName obj及びmtlファイルを相対パスで指定。
	 * @param makeTriangles OpenGL用のTriangle及びIndexデータを作成するか
	 */
	ModelWavefrontObject(final String fileName, final boolean handRight, final boolean makeTriangles, final boolean collision){
		// The flags are stored before reading; makeData runs only if readFile succeeds.
		this.makeTriangles=makeTriangles;
		this.collision=collision;
		if(!readFile(fileName, handRight)) return;		//データを読み込む。読み込み失敗時falseを返す
		super.makeData();
	}
	/**
	 * コンストラクタ。OBJファイルを読み込み、3Dオブジェクトを作成する。
	 * 
	 * @param fileName obj及びmtlファイルを相対パスで指定。
	 * @param scaleX X方向の縮尺
	 * @param scaleY Y方向の縮尺
	 * @param scaleZ Z方向の縮尺
	 */
	ModelWavefrontObject(final String fileName, final double scaleX, final double scaleY, final double scaleZ, final boolean handRight){
		// This constructor does not set makeTriangles or collision.
		if(!readFile(fileName, handRight)) return;		//データを読み込む。読み込み失敗時falseを返す
		super.scaling(scaleX, scaleY, scaleZ);
		super.makeData();
	}
	/**
	 * コンストラクタ。OBJファイルを読み込み、3Dオブジェクトを作成する。
	 * 
	 * @param objectFileName obj及びmtlファイルを相対パスで指定。
	 * @param scale 縮尺
	 * @param makeTriangles OpenGL用のTriangle及びIndexデータを作成するか
	 */
	ModelWavefrontObject(final String objectFileName, double scale, final boolean handRight, final boolean makeTriangles, final boolean collision){
		final String method=getClass().getName()+"("+objectFileName+","+scale+","+handRight+","+makeTriangles+","+collision+")";
		this.makeTriangles=makeTriangles;
		this.collision=collision;
		// A zero scale is reported and replaced by 1 with scaling turned off; otherwise scaleSign
		// is the sign of scale, so -2.5 gives -1 and 3 gives 1.
		if(scale==0){
			System.err.println(method+" scale:"+scale);
			scaleSign=1;
			scaling=false;
			scale=1;
		}else{
			scaleSign=(int)(scale/Math.abs(scale));
			scaling=true;
		}
		if(!readFile(objectFileName, handRight)) return;		//データを読み込む。読み込み失敗時falseを返す
		super.scaling(scale);
		super.makeData();
	}
	/**
	 * Wavefront OBJファイルを読み込む。
	 * mtllibで指定されたマテリアルファイルも読み込む。
	 * ファイル読み込みに失敗するとreadyがfalseになる。
	 * 
	 * @param objectFileName OBJファイルのファイル名
	 * @return 読み込みに成功したか
	 */
	private final boolean readFile(final String objectFileName, final boolean handRight){
		final String method=getClass().getName()+"#readFile("+objectFileName+","+handRight+")";
		this.handRight=handRight;
		
		//ファイル名設定
		if(objectFileName.endsWith(".obj") || objectFileName.endsWith(".OBJ")){
			name=objectFileName.substring(0, objectFileName.length()-4);
			filename=objectFileName;
		}else{
			name=objectFileName;
			filename=objectFileName+".obj";
		}
		if(name.lastIndexOf('/')>=0) directoryPath=name.substring(0, name.lastIndexOf('/')+1); 
		else if(name.lastIndexOf('\\')>=0) directoryPath=name.substring(0, name.lastIndexOf('\\')+1);
		
		LineNumberReader objectFile=null, materialFile=null;
		//WavefrontObjectにおいて頂点座標等のデータは、全てのオブジェクトの共用になる。
		//また、マテリアルのないカラーだけのものなどもあるので、はじめに一つSubSetを作っておく。
		
		subsets.add(new SubSetWaveFrontObject(""));	//defaultsubset
		try{
			objectFile=new LineNumberReader(new FileReader(filename));
		}catch(FileNotFoundException e){
			// The default subset added above stays in subsets even though loading failed.
			ready=false;
			vertexCoordinatesArrayListWhole.clear();
			normalsArrayListWhole.clear();
			textureCoordinatesArrayListWhole.clear();
			return false;
		}
		System.out.println(method+" start");
		System.out.println(method+" directory "+directoryPath);
		readProperties(name);
		// Faces before any usemtl go into the default subset.
		SubSetWaveFrontObject current=(SubSetWaveFrontObject)subsets.get(0);

		try{
		for(String[] token; (token=getLineToken(objectFile, "\\s+"))!=null;){
			// Lines are split on whitespace, so a blank line, or one starting with whitespace,
			// gives an empty first token and is skipped like a # comment.
			if(token[0].isEmpty() || token[0].charAt(0)=='#') continue;
			// Only the first two vt values are passed on.
			if(token[0].equals("v")) addVertexCoordinatesInvert(token[1], token[2], token[3]);
			else if(token[0].equals("f")) current.addFace(token);
			else if(token[0].equals("vn")) addNormal(token[1], token[2], token[3]);
			else if(token[0].equals("vt")) addTextureCoordinates(token[1], token[2]);
			else if(token[0].equals("mtllib")){
				try{
					// The last token is opened in the OBJ's folder, as the textures are.
					materialFile=new LineNumberReader(new FileReader(directoryPath+token[token.length-1]));
					// Materials read here become subsets appended after the default one, so usemtl
					// can find them by name.
					readMaterialFile(materialFile);
				}catch(FileNotFoundException e){
					e.printStackTrace();
					materialFile=null;
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(materialFile!=null) try{materialFile.close();}catch(IOException e){e.printStackTrace();}
					// Nulling after close keeps the outer finally from closing this reader a
					// second time.
					materialFile=null;
				}
			}else if(token[0].equals("usemtl"))	current=(SubSetWaveFrontObject)getSubSet(token[1]);
		}
		}finally{
		try{
			if(objectFile!=null) objectFile.close();
			if(materialFile!=null) materialFile.close();
		}catch(IOException e){System.err.println(method+" "+e);e.printStackTrace();}
		}
		// true is returned even when the material file was missing.
		return true;
	}

	
	
	/**
	 * マテリアルを読み込む。
	 * ファイルが読み込めない場合はデフォルトマテリアルとなる。
	 * 
	 * @param file マテリアルのファイル
	 */
	private final void readMaterialFile(final LineNumberReader file){
		final String method=getClass().getName()+"#readMaterailFile("+file.toString()+")";
		System.out.println(method+" start");
		// Every property line applies to the last subset in the list, normally the one made by the
		// latest newmtl; before any newmtl it goes to whichever subset was last, such as the
		// default one.
		for(String[] token; (token=getLineToken(file, "\\s+"))!=null;){
			if(token[0].isEmpty() || token[0].charAt(0)=='#') continue;
			if(token[0].equals("newmtl")) subsets.add(new SubSetWaveFrontObject(token[1]));
			else if(token[0].equals("Ka")) subsets.get(subsets.size()-1).setAmbient(token[1], token[2], token[3]);
			else if(token[0].equals("Kd")) subsets.get(subsets.size()-1).setDiffuse(token[1], token[2], token[3]);
			else if(token[0].equals("Ks")) subsets.get(subsets.size()-1).setSpecular(token[1], token[2], token[3]);
			else if(token[0].equals("Ke")) subsets.get(subsets.size()-1).setEmission(token[1], token[2], token[3]);
			else if(token[0].equals("Ns")) subsets.get(subsets.size()-1).setShininess(token[1]);
			else if(token[0].equals("Ni")) continue;	//光学密度
			else if(token[0].equals("d")) subsets.get(subsets.size()-1).setAlpha(token[1]);
			else if(token[0].equals("Tr")) subsets.get(subsets.size()-1).setAlpha(token[1]);
			else if(token[0].equals("map_Kd")) subsets.get(subsets.size()-1).loadTexture(token[1]);	//テクスチャ読込
			else if(token[0].equals("map_Ka")) subsets.get(subsets.size()-1).loadTexture(token[1]);	//アンビエントテクスチャ読込
			else if(token[0].equals("illum")) continue;	//描画モデル
		}
		System.out.println(method+" end");
	}
}
