import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.Arrays;

abstract class Model3d {
	static Game game = null;
	static GLUtility glutil = null;
	private boolean ik = true;
	boolean ready = false;
	boolean makeTriangles = false;
	String name = "";
	private double[][][] vertexCoordinatesArray2D;
	private double[][] normalsArray2D;
	private double[][] normalsArray2Dtmp;
	private float[][] textureCoordinatesArray2D;
	ArrayList<double[]> vertexCoordinatesArrayListWhole = new ArrayList<double[]>(0);
	ArrayList<float[]> textureCoordinatesArrayListWhole = new ArrayList<float[]>(0);
	private int shaderProgram = 0;
	final ArrayList<Bone> bones;
	// boneIndex[列][頂点番号]: 頂点に影響するボーンのインデクス
	int[][] boneIndex;
	// boneWeight[列][頂点番号]: 同じ列のボーンインデクスに対応するウエイト
	float[][] boneWeight;
	// 頂点ごとに有効な列の数
	int[] boneIndexNum;
	private int boneFrameIndexMax;
	private int boneFrameIndexMin;
	private int morphFrameIndexMax;
	private int morphFrameIndexMin;
	private int frameIndexMax;
	private int frameIndexMin;
	final ArrayList<IK> ikList;
	final ArrayList<Morph> morphs;
	private int[][] bufferObjectIDs;
	private DoubleBuffer[] positionsBuffer;
	private DoubleBuffer[] normalsBuffer;
	private double[][] positionsArray;
	private double[][] normalsArray;
	private Point3dbl[] vertexTmp;
	private Vector3dbl[] vectorTmp;
	private final AxisAngle4dbl axisAngle;
	private final int[][] index;

	final boolean readVocaloidMotionDataFile(String filename) {
		String MTHN = this.getClass().getName()+"#readVocaloidMotionDataFile("+filename+")";
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		} catch (FileNotFoundException e) {
			return false;
		}
		System.out.println(MTHN+" read start");
		boolean b = true;
		try {
			String header=readByteString(in,"header",30);
			System.out.println(MTHN+" header:"+header);
			String name=readByteString(in,"name",header.equals("Vocaloid Motion Data file") ? 10 : 20);
			System.out.println(MTHN+" name:"+name);
			int numBoneFrame = readInt(in);
			System.out.println(MTHN+" numBoneFrame:"+numBoneFrame);
			System.out.println(MTHN+" motionFPS:"+game.getMotionFPS());
			for (int i=0; i<numBoneFrame; i++) {
				try {
					byte[] boneNameByte = new byte[15];
					Integer l = boneNameByte.length;
					String boneName = readByteString(in,"boneName",l,boneNameByte);
					BoneFrame boneFrame = new BoneFrame(boneName);
					boneFrame.setNameBytes(Arrays.copyOf(boneNameByte,l));
					int frameIndex = readInt(in)*game.getMotionFPS()/30;
					if (frameIndex<0) {
						System.err.println(MTHN+" "+i+" frameIndex:"+frameIndex+"<0");
						break;
					}
					boneFrame.setFrameIndex(frameIndex);
					if (boneFrameIndexMax < frameIndex) boneFrameIndexMax = frameIndex;
					if (boneFrameIndexMin > frameIndex) boneFrameIndexMin = frameIndex;

					float x = readFloat(in);
					float y = readFloat(in);
					float z = readFloat(in);
					boneFrame.addTranslate(x,y,z);

					float qx = readFloat(in);
					float qy = readFloat(in);
					float qz = readFloat(in);
					float qw = readFloat(in);
					boneFrame.mulRotate(qx,qy,qz,qw);

					// 残りの64バイトは読み飛ばす
					in.skipBytes(64);

					Bone bone = getBone(boneFrame.getNameBytes());
					if (bone==null) bone = getBone(boneName);
					if (bone==null) {
						System.out.println(MTHN+" boneFrame["+i+"] "+boneName+" not found");
					} else {
						bone.addBoneFrame(boneFrame);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					b = false;
					game.garbageCollection();
					return b;
				} catch (EOFException e) {
					System.err.println(MTHN+" boneFrame["+i+"] error");
					e.printStackTrace();
					b = false;
					game.garbageCollection();
					return b;
				} catch (Exception e) {
					System.err.println(MTHN+" boneFrame["+i+"] error");
					e.printStackTrace();
					b = false;
					game.garbageCollection();
					return b;
				}
			}
			int numMorphFrame = readInt(in);
			for (int i=0; i<numMorphFrame; i++) {
				byte[] morphNameByte = new byte[15];
				Integer l = morphNameByte.length;
				String morphName = readByteString(in,"morphName",l,morphNameByte);
				int frameIndex = readInt(in)*game.getMotionFPS()/30;
				if (frameIndex<0) {
					System.err.println(MTHN+" "+i+" frameIndex:"+frameIndex+"<0");
					break;
				}
				float value = readFloat(in);
				Morph morph = getMorph(morphName);
				if (morph==null) {
					System.err.println(MTHN+" morphFrame["+i+"] "+morphName+" not found");
				} else {
					morph.addMorphFrame(new MorphFrame(morph,frameIndex,value));
					if (morphFrameIndexMax < frameIndex) morphFrameIndexMax = frameIndex;
					if (morphFrameIndexMin > frameIndex) morphFrameIndexMin = frameIndex;
				}
			}
			interpolateMotionFrames();
		} catch (IOException e) {
			e.printStackTrace();
			b = false;
			game.garbageCollection();
			return b;
		}
		System.out.println(MTHN+" end");
		return b;
	}

	private final void interpolateMotionFrames() {
		String methodName=getClass().getName()+"#interpolateMotionFrames()";
		System.out.println(methodName+" start");
		System.out.println(methodName+" boneFrameIndexMin  : "+boneFrameIndexMin);
		System.out.println(methodName+" boneFrameIndexMax  : "+boneFrameIndexMax);
		System.out.println(methodName+" bones.size()       : "+bones.size());
		System.out.println(methodName+" morphFrameIndexMin : "+morphFrameIndexMin);
		System.out.println(methodName+" morphFrameIndexMax : "+morphFrameIndexMax);
		System.out.println(methodName+" morphs.size()      : "+morphs.size());
		frameIndexMin=Math.min(boneFrameIndexMin,morphFrameIndexMin);
		frameIndexMax=Math.max(boneFrameIndexMax,morphFrameIndexMax);
		for (Bone b: bones) {
			b.interpolateBoneFrames(frameIndexMax);
		}
		for (Morph m: morphs) {
			m.interpolateFrames(frameIndexMax);
		}
		System.out.println(methodName+" end");
	}


	final void makeData() {
		String methodName=getClass().getName()+"#makeData()";
		System.out.println(methodName+" start");
		System.out.println(methodName+"   maxMemory() : "+Runtime.getRuntime().maxMemory());
		System.out.println(methodName+" totalMemory() : "+Runtime.getRuntime().totalMemory());
		System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
		System.out.println(methodName+" textureCoordinatesArrayListWhole.size():"+textureCoordinatesArrayListWhole.size());
		textureCoordinatesArray2D = new float[textureCoordinatesArrayListWhole.size()][2];
		for (int c=0; c<textureCoordinatesArray2D.length; c++) {
			for (int i=0; i<textureCoordinatesArray2D[c].length; i++) {
				textureCoordinatesArray2D[c][i]=textureCoordinatesArrayListWhole.get(c)[i];
			}
		}
		System.out.println(methodName+"  vertexCoordinatesArrayListWhole.size():"+vertexCoordinatesArrayListWhole.size());
		normalsArray2D = new double[vertexCoordinatesArrayListWhole.size()][3];
		System.out.println(methodName+"  boneFrameIndexMax:"+boneFrameIndexMax);
		System.out.println(methodName+" morphFrameIndexMax:"+morphFrameIndexMax);
		System.out.println(methodName+"      frameIndexMax:"+frameIndexMax);
		vertexCoordinatesArray2D = new double[1][vertexCoordinatesArrayListWhole.size()][3];
		System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
		applyMatrixToVertices();
		if (game.main.bufferObject) {
			bufferObjectIDs = new int[frameIndexMax+1][3];
			for (int[] b: bufferObjectIDs) {
				glutil.getGl().glGenBuffers(b.length, b, 0);
			}
			positionsBuffer = new DoubleBuffer[frameIndexMax+1];
			normalsBuffer = new DoubleBuffer[frameIndexMax+1];
			System.out.println(methodName+" positionsBuffer : "+positionsBuffer);
			System.out.println(methodName+"   normalsBuffer : "+normalsBuffer);
			System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
			System.out.println(methodName+" positionsBuffer["+(0)+"]:"+positionsBuffer[0]);
			System.out.println(methodName+" positionsBuffer["+(0)+"].isDirect():"+positionsBuffer[0].isDirect());
			System.out.println(methodName+" glBindBuffer(GL_ARRAY_BUFFER,"+bufferObjectIDs[0][0]+")");
			glutil.glBindBufferArray(bufferObjectIDs[0][0]);
			glutil.glBufferDataDynamicDraw(positionsBuffer[0].capacity()*Double.SIZE/Byte.SIZE, positionsBuffer[0]);
			System.out.println(methodName+" positionsBuffer["+(0)+"]:"+positionsBuffer[0]);
			System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
			System.out.println(methodName+" normalsBuffer["+(0)+"]:"+normalsBuffer[0]);
			System.out.println(methodName+" normalsBuffer["+(0)+"].isDirect():"+normalsBuffer[0].isDirect());
			System.out.println(methodName+" glBindBuffer(GL_ARRAY_BUFFER,"+bufferObjectIDs[0][2]+")");
			glutil.glBindBufferArray(bufferObjectIDs[0][2]);
			glutil.glBufferDataDynamicDraw(normalsBuffer[0].capacity()*Double.SIZE/Byte.SIZE, normalsBuffer[0]);
			System.out.println(methodName+" normalsBuffer["+(0)+"]:"+normalsBuffer[0]);
			System.out.println(methodName+"  freeMemory() : "+Runtime.getRuntime().freeMemory());
			positionsArray = new double[frameIndexMax+1][vertexCoordinatesArray2D[0].length*3];
			normalsArray = new double[frameIndexMax+1][normalsArray2D.length*3];
			System.out.println(methodName+" positionsArray : "+positionsArray);
			System.out.println(methodName+"   normalsArray : "+normalsArray);
			System.out.println(methodName+" freeMemory()   : "+Runtime.getRuntime().freeMemory());
		}
		preMakeDisplayData();
		if (boneIndexNum == null) {
			for (double[][] vertexFrame: vertexCoordinatesArray2D) {
				for (int p=0; p<vertexFrame.length; p++) {
					for (int i=0; i<vertexFrame[p].length; i++) {
						vertexFrame[p][i]=vertexCoordinatesArrayListWhole.get(p)[i];
					}
				}
			}
			normalsArray2Dtmp=normalsArray2D;
			if (game.main.bufferObject) {
				makeBuffer(0);
				makeTextureBuffer();
			}
			makeDisplayData(0);
		} else {
			normalsArray2Dtmp=new double[vertexCoordinatesArrayListWhole.size()][3];
			for (int i=frameIndexMin; i<=frameIndexMax; i++) {
				bonePosing(i);
				if (game.main.bufferObject) {
					if (!makeBuffer(i)) {
						Main.garbageCollection();
						frameIndexMax=i-1;
						break;
					}
				} else {
					makeDisplayData(i);
				}
			}
			if (game.main.bufferObject) {
				makeDisplayData(0);
				makeTextureBuffer();
			}
		}
		System.out.println(methodName+" makeTriangles:"+makeTriangles);
		if (makeTriangles) {
			makeTriangles();
		}
		shaderProgram = ColliderColored.glutil.getShaderProgram(name);
		System.out.println(methodName+" shaderProgram:"+shaderProgram);
		release();
		ready = true;
		System.out.println(methodName+" end");
	}

	private final void bonePosing(int frameIndex) {
		if (game.isIK() && ik) {
			for (IK ik: ikList) {
				for (int j=0; j<ik.getIteration(); j++) {
					for (int m=0; m<ik.getChildlenSize(); m++) {
						ik.getBoneTarget().transferRecursive(frameIndex,vertexTmp[1]);
						ik.getBone().transferRecursive(frameIndex,vertexTmp[2]);
						Bone child = ik.getChild(m);
						child.transferRecursive(frameIndex,vertexTmp[0]);
						vectorTmp[1].sub(vertexTmp[1],vertexTmp[0]);
						vectorTmp[2].sub(vertexTmp[2],vertexTmp[0]);
						if (child.getRotateAxis() != null) {
							vectorTmp[1].setX(0);
							vectorTmp[2].setX(0);
							vectorTmp[3].set(child.getRotateAxis());
						} else {
							vectorTmp[3].cross(vectorTmp[1],vectorTmp[2]);
							vectorTmp[3].normalize();
						}
						double angle = vectorTmp[1].angle(vectorTmp[2]);
						if (angle > ik.getWeight()) {
							angle = ik.getWeight();
						}
						axisAngle.set(vectorTmp[3],angle);
						child.mulRotate(frameIndex,axisAngle);
						if (child.getName().indexOf("ひざ")>=0) { // ひざの回転を[0,1]に制限する
							if (child.getRotate(frameIndex,axisAngle) > 1) {
								axisAngle.angle = 1;
								child.setRotate(frameIndex,axisAngle);
							} else if (child.getRotate(frameIndex,axisAngle) < 0) {
								axisAngle.angle = 0;
								child.setRotate(frameIndex,axisAngle);
							}
						}
						if (child.getName().indexOf("足首")>=0) { // 足首の回転を1以下に制限する
							if (child.getRotate(frameIndex,axisAngle) > 1) {
								axisAngle.angle = 1;
								child.setRotate(frameIndex,axisAngle);
							}
						}
					}
					if (vertexTmp[1].distanceSquared(vertexTmp[2]) < 1.0e-6f) break;
				}
			}
		}
		int num=getNumVertex();
		for (int i=0; i<num; i++) {
			Arrays.fill(vertexCoordinatesArray2D[0][i],0);
			Arrays.fill(normalsArray2Dtmp[i],0);
		}
		for (Morph morph: morphs) {
			if (morph instanceof MorphVertex) {
				MorphVertex mv=(MorphVertex)morph;
				morph(mv,frameIndex,mv.getValue(frameIndex));
			} else if (morph instanceof MorphGroup) {
				MorphGroup mg=(MorphGroup)morph;
				double mgv=mg.getValue(frameIndex);
				for (int i=0; i<mg.getDataSize(); i++) {
					int mi=mg.getIndex(i);
					float r=mg.getRate(i);
					if (morphs.get(mi) instanceof MorphVertex) {
						MorphVertex mv=(MorphVertex)morphs.get(mi);
						morph(mv,frameIndex,mgv*r);
					} else if (morphs.get(mi) instanceof MorphBone) {
						MorphBone mb=(MorphBone)morphs.get(mi);
						morph(mb,frameIndex,mgv*r);
					}
				}
			} else if (morph instanceof MorphBone) {
				MorphBone mb=(MorphBone)morph;
				morph(mb,frameIndex,mb.getValue(frameIndex));
			}
		}
		// ボーンウエイトをもとにボーン移動を加味
		int num2=getNumVertex();
		for (int i=0; i<num2; i++) {
			for (int index=0; index<boneIndexNum[i]; index++) {
				vertexTmp[index].set(vertexCoordinatesArrayListWhole.get(i));
				vectorTmp[index].set(normalsArray2D[i]);
				if (boneIndex[index][i]>=0) {
					Bone bone = bones.get(boneIndex[index][i]);
					while (bone != null) {
						bone.getBoneFrame(frameIndex).transfer(vertexTmp[index]);
						bone.getBoneFrame(frameIndex).rotate(vectorTmp[index]);
						bone = bone.getParent();
					}
				}
			}
			for (int index=0; index<boneIndexNum[i]; index++) {
				vertexCoordinatesArray2D[0][i][0] += vertexTmp[index].getX()*boneWeight[index][i];
				vertexCoordinatesArray2D[0][i][1] += vertexTmp[index].getY()*boneWeight[index][i];
				vertexCoordinatesArray2D[0][i][2] += vertexTmp[index].getZ()*boneWeight[index][i];
				normalsArray2Dtmp[i][0] += vectorTmp[index].getX()*boneWeight[index][i];
				normalsArray2Dtmp[i][1] += vectorTmp[index].getY()*boneWeight[index][i];
				normalsArray2Dtmp[i][2] += vectorTmp[index].getZ()*boneWeight[index][i];
			}
		}
	}

	private final void morph(MorphVertex morphVertex, int frameIndex, double value) {
		int num=morphVertex.getDataSize();
		for (int i=0; i<num; i++) {
			int vertexIndex = morphVertex.getVertexIndex(i);
			for (int j=0; j<3; j++) {
				vertexCoordinatesArray2D[0][vertexIndex][j] += value * morphVertex.getOffset(i,j);
			}
		}
	}

}
