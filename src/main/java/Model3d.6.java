import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

abstract class Model3d {
	static Game game = null;
	boolean makeTriangles = false;
	String name="";
	private float[][] textureCoordinatesArray2DWhole;
	final ArrayList<SubSet> subsets=new ArrayList<SubSet>(0);
	ArrayList<double[]> vertexCoordinatesArrayListWhole=new ArrayList<double[]>(0);
	ArrayList<float[]> textureCoordinatesArrayListWhole=new ArrayList<float[]>(0);
	final double[] min={Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE};
	final double[] max={(-Double.MAX_VALUE),(-Double.MAX_VALUE),(-Double.MAX_VALUE)};
	final int[] numGrids={128,128,128};
	final double[] gridSize={32,32,32};
	/**
	 * Starts as 1/32 = 0.03125 and is overwritten in makeTriangles.
	 */
	final double[] gridScale={1/gridSize[0],1/gridSize[1],1/gridSize[2]};
	final ArrayList<Bone> bones;
	private int boneFrameIndexMax,boneFrameIndexMin,morphFrameIndexMax,morphFrameIndexMin;
	final ArrayList<Morph> morphs;
	final ArrayList<ArrayList<ArrayList<ArrayList<Triangle>>>> triangles;
	private final void makeTriangles(){
		final String method=getClass().getName()+"#makeTriangles()";
		System.out.println(method+" start");
		System.out.println(method+"   maxMemory() : "+Runtime.getRuntime().maxMemory());
		System.out.println(method+" totalMemory() : "+Runtime.getRuntime().totalMemory());
		System.out.println(method+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
		// min and max must be current before the grid is sized from them.
		calcMinMax(0);
		for(int xyz=0;xyz<3;xyz++){
			double widthMax=0;
			// widthMax starts at 0 for each axis, so a negative extent, such as min/max never set,
			// stays 0.
			if(widthMax<max[xyz]-min[xyz]){widthMax=max[xyz]-min[xyz];}
			System.out.println(method+" number of grids["+xyz+"] : "+numGrids[xyz]);
			System.out.println(method+" width max : "+widthMax);
			// Cells span width/(numGrids-1). A width of 254 over 128 cells gives a size of 2.0 and
			// a scale of 0.5.
			gridSize[xyz]=widthMax/(double)(numGrids[xyz]-1);
			System.out.println(method+" gridSize  ["+xyz+"] : "+gridSize[xyz]);
			gridScale[xyz]=1/gridSize[xyz];
			System.out.println(method+" gridScale ["+xyz+"] : "+gridScale[xyz]);
		}
		// This allocates 128*128*128 = 2,097,152 empty cell lists before the subset pass runs.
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
		// The texture array is created only when there is exactly one texture coordinate per
		// vertex. Otherwise it stays null.
		if(textureCoordinatesArrayListWhole.size()==numVertex){
			textureCoordinatesArray2DWhole=new float[numVertex][2];
		}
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
		for(int index=subsets.size()-1;index>=0;index--){
			if(subsets.get(index).specular[3]<1f||subsets.get(index).diffuse[3]<1f||subsets.get(index).ambient[3]<1f){
				subsets.add(subsets.get(index));subsets.remove(index);
			}
		}
		for(int index=subsets.size()-1;index>=0;index--){
			if(subsets.get(index).specular[3]<0.999f||subsets.get(index).diffuse[3]<0.999f||subsets.get(index).ambient[3]<0.999f){
				subsets.add(subsets.get(index));subsets.remove(index);
			}
		}
	}
	private final void makeDisplayData(int boneFrameIndex){
		final String method=getClass().getName()+"#makeDisplayData("+boneFrameIndex+")";
		System.out.println(method+" start");
		for(SubSet subset:subsets){
			// boneFrameIndex is used only on the display-list path.
			if(!game.main.bufferObject){subset.makeDisplayList(boneFrameIndex);}
			else{subset.makeBuffer();}
		}
		System.out.println(method+" end");
	}
	// Reads a little-endian int.
	final int readInt(DataInputStream file)throws IOException{
		// DataInputStream reads big-endian, so swapping gives the file's little-endian value.
		// Bytes 01 00 00 00 give 1.
		return Integer.reverseBytes(file.readInt());
	}
	final long readUnsignedInt(DataInputStream file)throws IOException{
		long i=readInt(file);
		// For example, -1 becomes 4294967295.
		if(i<0){i+=0x100000000L;}
		return i;
	}
	final short readShort(DataInputStream file){
		// An IOException yields 0.
		short s=0;try{s=Short.reverseBytes(file.readShort());}catch(IOException e){e.printStackTrace();}
		return s;
	}
	final int readUnsignedShort(DataInputStream file){
		int i=readShort(file);
		// For example, -2 becomes 65534.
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
	final String readByteString(DataInputStream file,String title,Integer lenghtBytes,byte[] temporary){
		try{file.read(temporary,0,lenghtBytes);}catch(IOException e){e.printStackTrace();return "";}
		int iLimit=lenghtBytes;
		for(int i=0;i<iLimit;i++){
			if(temporary[i]==0||temporary[i]==0xfd){iLimit=i;break;}else{temporary[i]=temporary[i];}
		}
		String string=null;
		// Bytes up to the first 0 are decoded as Shift_JIS. A read error returns "".
		try{string=new String(temporary,0,iLimit,"SJIS");}catch(UnsupportedEncodingException e){e.printStackTrace();string="";}
		string.trim();lenghtBytes=iLimit;return string;
	}
	// Splits a fixed-length field at '*' into strings[0] and strings[1].
	final void readByteString(DataInputStream file,String title,int lenghtBytes,String[] strings){
		byte[] temporary=new byte[lenghtBytes];
		int iLimit=lenghtBytes;
		boolean stared=false;
		try{file.read(temporary,0,lenghtBytes);}catch(IOException e){e.printStackTrace();return;}
		for(int i=0;i<lenghtBytes;i++){
			if(temporary[i]==0||temporary[i]==0xfd){iLimit=i;break;}
			else if(temporary[i]==0x2a){
				iLimit=i;stared=true;
				for(int j=0;i<lenghtBytes;){
					if(temporary[i]==0||temporary[i]==0xfd){i=lenghtBytes;lenghtBytes=j;break;}
					else{i++;j++;}
				}
			}
		}
		try{strings[0]=new String(temporary,0,iLimit,"SJIS");}catch(UnsupportedEncodingException e){e.printStackTrace();strings[0]="";}
		strings[0].trim();
		if(stared){
			try{strings[1]=new String(temporary,iLimit+1,lenghtBytes,"SJIS");}
			catch(UnsupportedEncodingException e){e.printStackTrace();strings[1]="";}
			catch(java.lang.StringIndexOutOfBoundsException e){e.printStackTrace();strings[1]="";}
			strings[1].trim();
		}else{strings[1]=new String("");}
		temporary=null;
	}
	// Reads a little-endian UTF-16 string by swapping byte pairs.
	final String readCharString(DataInputStream file,String title,int lenghtBytes){
		byte[] temporary=new byte[lenghtBytes];
		try{file.read(temporary);}catch(IOException e){e.printStackTrace();return "";}
		// lenghtBytes must be even. Bytes 41 00 become 00 41, which decodes as "A".
		for(int i=0;i<lenghtBytes;i+=2){byte w=temporary[i];temporary[i]=temporary[i+1];temporary[i+1]=w;}
		String string=null;
		try{string=new String(temporary,0,lenghtBytes,"UTF16");}catch(UnsupportedEncodingException e){e.printStackTrace();string="";}
		string.trim();temporary=null;return string;
	}
	final String readByteString(DataInputStream file,String title){
		// Reads at most 0x20000 = 131072 bytes, one at a time. The terminating 0 is consumed from
		// the stream.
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
	final String readByteString(DataInputStream file,int lenghtBytes){return readByteString(file,"",Integer.valueOf(lenghtBytes));}
	final String getByteString(DataInputStream file,int lenghtBytes){return readByteString(file,"",Integer.valueOf(lenghtBytes));}
	final Bone getBone(String string){
		// The first bone with an equal name wins. Returns null if none matches.
		for(Bone bone:bones){if(bone.getName().equals(string)){return bone;}}
		return null;
	}
	final Bone getBone(byte[] bytes){
		for(Bone bone:bones){
			if(bone.getNameBytes()!=null){
				// Arrays.copyOf cuts or zero-pads the bone's name to the query length. So name
				// {1,2,3} matches query {1,2}, and a longer query matches only if its extra bytes
				// are 0. The first match in list order wins.
				if(Arrays.equals(Arrays.copyOf(bone.getNameBytes(),bytes.length),bytes)){return bone;}
			}
		}
		return null;
	}
	final Morph getMorph(String string){
		for(Morph morph:morphs){if(morph.getName().equals(string)){return morph;}}
		return null;
	}
	final void readVocaloidPoseDataFiles(String string){
		final String method=getClass().getName()+"#readVocaloidPoseDataFiles("+string+")";
		// The _FAST file is tried only if _SLOW loaded. Otherwise the plain name goes into speed
		// slots 0 and 1 at frame 0, then _0, _1, and so on until the first file that fails to
		// load.
		if(string.endsWith("_SLOW")||string.endsWith("_FAST")
			||!readVocaloidPoseDataFile((string+"_SLOW.vpd"),0,0)
			||!readVocaloidPoseDataFile((string+"_FAST.vpd"),1,game.getMotionFPS()/2)){
			if(readVocaloidPoseDataFile((string+".vpd"),0,0)){
				readVocaloidPoseDataFile((string+".vpd"),1,0);
			}
			for(int i=0;;i++){
				if(readVocaloidPoseDataFile((string+"_"+i+".vpd"),0,0)){
					readVocaloidPoseDataFile((string+"_"+i+".vpd"),1,0);
				}else{break;}
			}
			return;
		}
		System.out.println(method+" game.getMotionFPS() : "+game.getMotionFPS());
		// Only the SLOW/FAST pair reaches this point. With 30 motion FPS both ranges run from 0 to
		// 15.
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
		// A missing file returns false. Any exception during parsing also returns false.
		try{file=new LineNumberReader(new FileReader(string));}catch(FileNotFoundException e){return false;}
		System.out.println(method+" read start");
		boolean result=true;
		try{
			int numBoneTotal=0;
			// Of the first three non-empty lines, only the first token of the third is used, as a
			// count that is just logged.
			String[] token=getLineToken(file,"");
			token=getLineToken(file,"[\\s;]+");
			token=getLineToken(file,"[\\s;]+");
			numBoneTotal=Integer.valueOf(token[0]);
			System.out.println(method+" numBoneTotal : "+numBoneTotal);
			int b=0;
			while(true){
				token=getLineToken(file,"[\\s{}]+");
				if(token==null){
					System.out.println(method+" numBone      : "+b);
					file.close();
					break;
				}
				if(token.length<1||token[0].isEmpty()){continue;}
				if(!token[0].startsWith("Bone")){continue;}
				Bone bone;
				// An unknown bone skips only its header. Its value lines do not start with "Bone",
				// so the loop passes over them too.
				bone=getBone(token[1]);
				if(bone==null){System.out.println(method+" bone["+b+"] "+token[1]+" not found");continue;}
				BoneFrame boneFrame=bone.getBoneFrame(speed);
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
		catch(OutOfMemoryError e){e.printStackTrace();result=false;game.garbageCollection();return result;}
		catch(Exception e){e.printStackTrace();result=false;game.garbageCollection();return result;}
		// The first pass has consumed the reader, so the morph pass reopens the file from the
		// start.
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
				// With no frame for this speed the value line is left unread. It is skipped as a
				// non-"Morph" line on the next turn.
				if(morphFrame!=null){
					morphFrame.setFrameIndex(frameIndexMax);
					token=getLineToken(file,"[\\s,;]+");
					morphFrame.setValue(Double.valueOf(token[0]));
					System.out.println(
						method+" "+morph.getName()+" value:"+morphFrame.getValue());
				}
				m++;
			}
		}
		catch(OutOfMemoryError e){e.printStackTrace();result=false;game.garbageCollection();return result;}
		catch(Exception e){e.printStackTrace();result=false;game.garbageCollection();return result;}
		System.out.println(method+" end");
		return result;
	}
}
