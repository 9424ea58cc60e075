import com.jogamp.opengl.util.texture.Texture;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

abstract class Model3d {
	static Game game = null;
	static GLUtility glutil = null;
	String filename;
	private double[][][] vertexCoordinatesArray2D;
	private double[][] normalsArray2D;
	private double[][] normalsArray2Dtmp;
	private float[][] textureCoordinatesArray2D;
	private float[][] textureCoordinatesArray2DWhole;
	final ArrayList<SubSet> subsets = new ArrayList<SubSet>(0);
	ArrayList<double[]> vertexCoordinatesArrayListWhole = new ArrayList<double[]>(0);
	ArrayList<double[]> normalsArrayListWhole = new ArrayList<double[]>(0);
	ArrayList<float[]> textureCoordinatesArrayListWhole = new ArrayList<float[]>(0);
	/**
	 * Starts at the largest double so the first vertex compared always lowers it.
	 */
	final double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
	/**
	 * The triangles lists must hold at least this many cells on each axis, since clamped indices
	 * reach numGrids - 1.
	 */
	final int[] numGrids = {128, 128, 128};
	final double[] gridScale = {1.0d / gridSize[0], 1.0d / gridSize[1], 1.0d / gridSize[2]};
	final ArrayList<Bone> bones;
	int[][] boneIndex;
	float[][] boneWeight;
	int[] boneIndexNum;
	private int boneFrameIndexMax;
	private int frameIndexMax;
	final ArrayList<IK> ikList;
	final ArrayList<Morph> morphs;
	private int[][] bufferObjectIDs;
	private DoubleBuffer[] positionsBuffer;
	private DoubleBuffer[] normalsBuffer;
	private double[][] positionsArray;
	private double[][] normalsArray;
	private FloatBuffer textureCornersBuffer;
	private int numTextureCorner;
	final ArrayList<ArrayList<ArrayList<ArrayList<Triangle>>>> triangles;
	private Point3dbl[] vertexTmp;
	private Vector3dbl[] vectorTmp;
	private final Point3dbl pThat;
	private final Point3dbl pThatTmp;
	private final Vector3dbl vThat;
	private final Vector3dbl vThatSum;
	private final int[][] index;
	private final ArrayList<Triangle> judged;
	private final WorkSpace tmp;
	/**
	 * Every bone index in the morph data must be a valid index into bones.
	 */
	private final void morph(MorphBone morphBone, int frameIndex, double value) {
		String method = getClass().getName() + "#morph(" + morphBone.getName() + ",\t"+ frameIndex + ",\t"+ value + ")";
		System.out.println(method + " invoked");
		for(MorphBone.MorphData data : morphBone.getData()){
			int boneIndex = data.getIndex();
			BoneFrame boneFrame = bones.get(boneIndex).getBoneFrame(frameIndex);
			boneFrame.addScale(value, data.getMove(), data.getAxisAngle());
		}
	}
	/**
	 * After this the whole-model lists are null, so nothing that reads them may run afterwards.
	 */
	private final void release(){
		for(SubSet subset : subsets){
			subset.release();
		}
		normalsArrayListWhole.clear();
		textureCoordinatesArrayListWhole.clear();
		vertexCoordinatesArrayListWhole.clear();
		normalsArrayListWhole = null;
		textureCoordinatesArrayListWhole = null;
		vertexCoordinatesArrayListWhole = null;
		vertexCoordinatesArray2D = null;
		normalsArray2D = null;
		normalsArray2Dtmp = null;
		textureCoordinatesArray2D = null;
		textureCoordinatesArray2DWhole = null;
		bones.clear();
		boneIndex = null;
		boneWeight = null;
		boneIndexNum = null;
		ikList.clear();
		morphs.clear();
		for(int b = 0; b < vertexTmp.length; b++){
			vertexTmp[b] = null;
		}
		vertexTmp = null;
		for(int b = 0; b < vectorTmp.length; b++){
			vectorTmp[b] = null;
		}
		vectorTmp = null;
	}
	private final void makeTextureBuffer(){
		String method = getClass().getName() + "#makeTextureBuffer()";
		System.out.println(method + " start");
		System.out.println(method + " filename:" + filename);

		System.out.println(method + " textureCoordinatesArray2DWhole:" + textureCoordinatesArray2DWhole);
		if(textureCoordinatesArray2DWhole != null){
			System.out.println(method + " textureCoordinatesArray2DWhole.length:" + textureCoordinatesArray2DWhole.length);
			System.out.println(method + " numTextureCorner:" + numTextureCorner);
			// Each corner holds u and v, two floats.
			numTextureCorner = textureCoordinatesArray2DWhole.length;
			System.out.println(method + " numTextureCorner:" + numTextureCorner);

			System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
			System.out.println(method + " textureCornersBuffer.isDirect():" + textureCornersBuffer.isDirect());
			textureCornersBuffer.rewind();
			System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
			for(float[] textureCoordinate : textureCoordinatesArray2DWhole){
				// Only the first two elements of each coordinate are written; the buffer needs
				// room for two floats per corner or put throws.
				textureCornersBuffer.put(textureCoordinate, 0, 2);
			}
			System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
			// Rewind so the upload starts at the first element.
			textureCornersBuffer.rewind();
			System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
		}
			if(textureCornersBuffer != null){
				System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
						textureCornersBuffer.rewind();
						System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
							System.out.println(method + " glBindBuffer(GL_ARRAY_BUFFER," + bufferObjectIDs[0][1] + ")");
						glutil.glBindBufferArray(bufferObjectIDs[0][1]);
						// Size in bytes is capacity times 4: 1000 corners are 2000 floats, 8000
						// bytes. The whole capacity is uploaded, not just the part written above.
						glutil.glBufferData(
								// size in bytes
								textureCornersBuffer.capacity() *
										// 32bit / Byte
										32 / 8,
								// data
								textureCornersBuffer
								);
							System.out.println(method + " textureCornersBuffer:" + textureCornersBuffer);
				}
				System.out.println(method + " end");
	}
	private final boolean makeBuffer(int boneFrameIndex) {
		String method = getClass().getName() + "#makeBuffer(" + boneFrameIndex + ")";
		System.out.println(method + " start");
		System.out.println(method + "   maxMemory() : " + Runtime.getRuntime().maxMemory());
		System.out.println(method + " totalMemory() : " + Runtime.getRuntime().totalMemory());
		System.out.println(method + "  freeMemory() : " + Runtime.getRuntime().freeMemory());
		System.out.println(method + " vertexCoordinatesArray2D[0].length:" + vertexCoordinatesArray2D[0].length);
		positionsBuffer[0].rewind();
		// Only vertexCoordinatesArray2D[0] is written, three doubles per vertex.
		for(double[] vertexCoordinate : vertexCoordinatesArray2D[0]){
			positionsBuffer[0].put(vertexCoordinate, 0, 3);
		}
		positionsBuffer[0].rewind();
		// Copy out after rewinding; positionsArray[boneFrameIndex] must be no longer than the
		// buffer or get throws.
		positionsBuffer[0].get(positionsArray[boneFrameIndex]);
		positionsBuffer[0].rewind();
		normalsBuffer[0].rewind();
		for(double[] normal : normalsArray2D){
			normalsBuffer[0].put(normal, 0, 3);
		}
		normalsBuffer[0].rewind();
		normalsBuffer[0].get(normalsArray[boneFrameIndex]);
			normalsBuffer[0].rewind();
		System.out.println(method + " end");
		// Always true; failures appear only as exceptions.
		return true;
	}
	final int getBoneFrameIndexMax(){
		return boneFrameIndexMax;
	}
	final int getFrameIndexMax(){
		return frameIndexMax;
	}
	/**
	 * Gives 0 for an empty list.
	 */
	static final int calcFrameIndexMax(ArrayList<Model3d> models){
		int frameIndexMax = 0;
		for(Model3d model : models){
			if(frameIndexMax < model.getFrameIndexMax()){
				frameIndexMax = model.getFrameIndexMax();
			}
		}
		return frameIndexMax;
	}
	final boolean collisionBullet(BallMoving ball){
		// The pThat field is used as the hit-point output here.
		if(collisionBullet(ball, vThatSum, pThat)){
			ball.addVelocityPerSec(vThatSum);
			return true;
		}
		return false;
	}
	private final boolean collisionBullet(BallMoving ball, Vector3dbl vThatSum, Point3dbl pThatAve){
		// grid cell range covered by the segment from P0 to P1
		if(ball.getP0x() < ball.getP1x()){
			index[0][0] =(int)((ball.getP0x() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP1x() - min[0]) * gridScale[0]);
		}else{
			index[0][0] =(int)((ball.getP1x() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP0x() - min[0]) * gridScale[0]);
		}
		if(ball.getP0y() < ball.getP1y()){
			index[1][0] =(int)((ball.getP0y() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP1y() - min[1]) * gridScale[1]);
		}else{
			index[1][0] =(int)((ball.getP1y() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP0y() - min[1]) * gridScale[1]);
		}
		if(ball.getP0z() < ball.getP1z()){
			index[2][0] =(int)((ball.getP0z() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP1z() - min[2]) * gridScale[2]);
		}else{
			index[2][0] =(int)((ball.getP1z() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP0z() - min[2]) * gridScale[2]);
		}

		// Clamp to the grid. A segment wholly outside on one axis leaves the lower end above the
		// upper end, so the loops run zero times instead of indexing out of range.
		for(int xyz = 0; xyz < 3; xyz++){
			if(index[xyz][0] < 0) index[xyz][0] = 0;
			if(numGrids[xyz] <= index[xyz][1]) index[xyz][1] = numGrids[xyz] - 1;
		}
		// A triangle can be listed in several cells; judged makes each one tested once per call.
		judged.clear();
		vThatSum.set(0, 0, 0);
		pThatAve.set(0, 0, 0);
		int numCollision = 0;
		for(int x = index[0][0]; x <= index[0][1]; x++){
			for(int y = index[1][0]; y <= index[1][1]; y++){
				for(int z = index[2][0]; z <= index[2][1]; z++){
					for(Triangle triangle : triangles.get(x).get(y).get(z)){
						if(!judged.contains(triangle)){
							judged.add(triangle);
							if(triangle.isIntersectLineSegment(
									ball.getP0(), ball.getHead(),
									pThatTmp, tmp
									)){
								// Reflection impulse along the unit normal: with restitution e 0.5
								// and a normal speed of -4, the scale is (-1.5)(-4) = 6, so the
								// normal speed becomes +2.
								double r = (ball.getVelocityPerSec().dot(triangle.getNormalNormal()));
								vThat.scale((-1 - ball.getE()) * r, triangle.getNormalNormal());
								vThatSum.add(vThat);
								// pThatTmp holds the barycentric weights of the hit point
								pThatAve.scaleAdd(pThatTmp.getX(), triangle.getCorner(0), pThatAve);
								pThatAve.scaleAdd(pThatTmp.getY(), triangle.getCorner(1), pThatAve);
								pThatAve.scaleAdd(pThatTmp.getZ(), triangle.getCorner(2), pThatAve);
								numCollision++;
							} // if
						} // if
					} // for
				} // for
			} // for
		} // for

		// Impulses and hit points are averaged over all triangles hit, so a seam crossing two
		// triangles does not double the bounce. pThatAve is left as the averaged hit point.
		if(0 < numCollision){
			vThatSum.scale(1.0 / numCollision);
			pThatAve.scale(1.0 / numCollision);
			return true;
		}
		return false;
	}
	final boolean collisionBullet(Balls balls){
		boolean result = false;
			vThatSum.set(0, 0, 0);
			int numCollision = 0;
			// Energy is sampled before the impulse so the damage equals the change it causes, in
			// either direction.
			double energyBefore = balls.getEnergy();
			for(int i = 0; i < balls.getSize(); i++){
				vThat.set(0, 0, 0);
				if(collisionBullet(balls.getPart(i), vThat, pThat)){
					vThatSum.add(vThat);
					numCollision++;
				}
			}
			if(0 < numCollision){
				// The summed impulse is divided by the number of colliding parts before it is
				// applied to the whole group.
				balls.addVelocityPerSec(1 / (double) numCollision, vThatSum);
				balls.damage(Math.abs(energyBefore - balls.getEnergy()));
				result = true;
			}
		return result;
	}

	final boolean collisionBall(Balls balls){
		boolean result = false;
		vThatSum.set(0, 0, 0);
		int numCollision = 0;
		for(int i = 0; i < balls.getSize(); i++){
			// Parts marked as passing through are skipped and add nothing to the average.
			if(!balls.getPart(i).isThrough() && collisionBall(balls.getPart(i), vThat)){
				vThatSum.add(vThat);
				numCollision++;
			}
		}
		if(0 < numCollision){
			balls.addVelocityPerSec(1.0 / (double) numCollision, vThatSum);
			result = true;
		}
		return result;
	}
	private final boolean collisionBall(BallMoving ball, Vector3dbl vThatSum){
		// A swept-segment hit is answered with a reflection and returns at once; the overlap push
		// below runs only when the segment crossed no triangle.
		if(collisionBullet(ball, vThatSum, pThat)){
			return true;
		}
		vThatSum.set(0, 0, 0);
		int numCollision = 0;

		// grid cell range covered by the swept sphere
		if(ball.getP0x() < ball.getP1x()){
			index[0][0] =(int)((ball.getP0x() - ball.getRadius() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP1x() + ball.getRadius() - min[0]) * gridScale[0]);
		}else{
			index[0][0] =(int)((ball.getP1x() - ball.getRadius() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP0x() + ball.getRadius() - min[0]) * gridScale[0]);
		}
		if(ball.getP0y() < ball.getP1y()){
			index[1][0] =(int)((ball.getP0y() - ball.getRadius() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP1y() + ball.getRadius() - min[1]) * gridScale[1]);
		}else{
			index[1][0] =(int)((ball.getP1y() - ball.getRadius() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP0y() + ball.getRadius() - min[1]) * gridScale[1]);
		}
		if(ball.getP0z() < ball.getP1z()){
			index[2][0] =(int)((ball.getP0z() - ball.getRadius() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP1z() + ball.getRadius() - min[2]) * gridScale[2]);
		}else{
			index[2][0] =(int)((ball.getP1z() - ball.getRadius() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP0z() + ball.getRadius() - min[2]) * gridScale[2]);
		}
		for(int xyz = 0; xyz < 3; xyz++){
			if(index[xyz][0] < 0) index[xyz][0] = 0;
			if(numGrids[xyz] <= index[xyz][1]) index[xyz][1] = numGrids[xyz] - 1;
		}
		judged.clear();
		double closestDistance;
		double r2 = ball.getRadiusSquared();
		for(int x = index[0][0]; x <= index[0][1]; x++){
			for(int y = index[1][0]; y <= index[1][1]; y++){
				for(int z = index[2][0]; z <= index[2][1]; z++){
					for(Triangle triangle : triangles.get(x).get(y).get(z)){
						if(!judged.contains(triangle)){
							judged.add(triangle);
							closestDistance = triangle.calcClosestPoint(ball.getP1(), pThat, tmp);
							// calcClosestPoint is compared with the squared radius, so its result
							// is a squared distance.
							if(closestDistance < r2){
								// A zero distance means the centre lies on the triangle; it is
								// skipped because sqrt(0) would divide by zero and the direction
								// is undefined.
								if(!(closestDistance <= 0)){
									// Vector from the ball centre to the closest point on the
									// triangle.
									vThat.sub(pThat, ball.getP1());
										double k = ball.getK();
										// push the ball out of the triangle in proportion to the penetration
										vThat.scale(-(ball.getRadius() / Math.sqrt(closestDistance) - 1) * game.getFramePerSecond() * k);
											vThatSum.add(vThat);
										numCollision++;
								} // if
							} // if
						} // if
					} // for
				} // for voxel[2]
			} // for voxel[1]
		} // for voxel[0]
		if(0 < numCollision){
			vThatSum.scale(1.0 / numCollision);
			return true;
		}else{
		return false;
		}
	}

	final boolean collisionDetect(SphereSweptLine ball){

		if(ball.getP0x() < ball.getP1x()){
			index[0][0] =(int)((ball.getP0x() - ball.getRadius() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP1x() + ball.getRadius() - min[0]) * gridScale[0]);
		}else{
			index[0][0] =(int)((ball.getP1x() - ball.getRadius() - min[0]) * gridScale[0]);
			index[0][1] =(int)((ball.getP0x() + ball.getRadius() - min[0]) * gridScale[0]);
		}
		if(ball.getP0y() < ball.getP1y()){
			index[1][0] =(int)((ball.getP0y() - ball.getRadius() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP1y() + ball.getRadius() - min[1]) * gridScale[1]);
		}else{
			index[1][0] =(int)((ball.getP1y() - ball.getRadius() - min[1]) * gridScale[1]);
			index[1][1] =(int)((ball.getP0y() + ball.getRadius() - min[1]) * gridScale[1]);
		}
		if(ball.getP0z() < ball.getP1z()){
			index[2][0] =(int)((ball.getP0z() - ball.getRadius() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP1z() + ball.getRadius() - min[2]) * gridScale[2]);
		}else{
			index[2][0] =(int)((ball.getP1z() - ball.getRadius() - min[2]) * gridScale[2]);
			index[2][1] =(int)((ball.getP0z() + ball.getRadius() - min[2]) * gridScale[2]);
		}
		for(int xyz = 0; xyz < 3; xyz++){
			if(index[xyz][0] < 0) index[xyz][0] = 0;
			if(numGrids[xyz] <= index[xyz][1]) index[xyz][1] = numGrids[xyz] - 1;
		}
		judged.clear();
		double r2 = ball.getRadiusSquared();
		for(int x = index[0][0]; x <= index[0][1]; x++){
			for(int y = index[1][0]; y <= index[1][1]; y++){
				for(int z = index[2][0]; z <= index[2][1]; z++){
					for(Triangle triangle : triangles.get(x).get(y).get(z)){
						if(!judged.contains(triangle)){
							judged.add(triangle);
							// Returns on the first overlap; pThat then holds that triangle's
							// closest point.
							if(triangle.calcClosestPoint(ball.getP1(), pThat, tmp) < r2){
								return true;
							} // if
						} // if
					} // for
				} // for voxel[2]
			} // for voxel[1]
		} // for voxel[0]
		return false;
	}

	/**
	 * The cell range is the sphere's axis-aligned bounding box.
	 */
	final boolean collisionDetect(Point3dbl center, double radius){
		index[0][0] =(int)((center.getX() - radius - min[0]) * gridScale[0]);
		index[0][1] =(int)((center.getX() + radius - min[0]) * gridScale[0]);
		index[1][0] =(int)((center.getY() - radius - min[1]) * gridScale[1]);
		index[1][1] =(int)((center.getY() + radius - min[1]) * gridScale[1]);
		index[2][0] =(int)((center.getZ() - radius - min[2]) * gridScale[2]);
		index[2][1] =(int)((center.getZ() + radius - min[2]) * gridScale[2]);
		for(int xyz = 0; xyz < 3; xyz++){
			if(index[xyz][0] < 0) index[xyz][0] = 0;
			if(numGrids[xyz] <= index[xyz][1]) index[xyz][1] = numGrids[xyz] - 1;
		}
		judged.clear();
		double r2 = radius * radius;
		for(int x = index[0][0]; x <= index[0][1]; x++){
			for(int y = index[1][0]; y <= index[1][1]; y++){
				for(int z = index[2][0]; z <= index[2][1]; z++){
					for(Triangle triangle : triangles.get(x).get(y).get(z)){
						if(!judged.contains(triangle)){
							judged.add(triangle);
							if(triangle.calcClosestPoint(center, pThat, tmp) < r2){
								return true;
							} // if
						} // if
					} // for
				} // for voxel[2]
			} // for voxel[1]
		} // for voxel[0]
		return false;
	}
	/**
	 * Only subsets that have no texture get the point sprite; existing textures are kept.
	 */
	final void setTexture(Texture pointSprite){
		for(SubSet subset : subsets){
			if(subset.getTexture() == null){
				subset.setTexture(pointSprite);
			}
		}
	}
}
