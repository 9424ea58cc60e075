/*
 * An abstract moving sphere that also has an orientation (direction and upper vectors) and shoots.
 * Its pose, velocity, spin and aiming live in one FirstPersonView, and most movement calls simply
 * delegate to it. Position reads come from that view, while position writes go to both the
 * superclass and the view and then restart the trail behind the body. Each draw call pushes a
 * matrix built from the pose and radius, draws the models (or a default display-list model) plus
 * head texts, pops it, and then draws the guns. It can then add the trail and a collision boundary
 * tinted by durability. The static initDrawer must run with a GL context before drawDefaultModel
 * calls the display lists.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;
import java.util.Random;

import javax.vecmath.SingularMatrixException;

import org.w3c.dom.Element;

/** 向きの変わる球. 
 */
abstract class BallMovingOriented extends BallMoving implements Shooter {
	/** テーポット */
	private static int teapot = 0;
	/**
	 * Teapot material, used only while compiling the teapot display list in initDrawer.
	 */
	private static final float[] specularTeapot = {0.75f, 0.75f, 0.75f, 1.0f}, diffuseTeapot = {0.75f, 0.75f, 0.75f, 1.0f}, ambientTeapot = {0.25f, 0.25f, 0.25f, 1.0f}, emissionTeapot = {0.0f, 0.0f, 0.0f, 1.0f};
	private static final float shininessTeapot = 8.0f;
	/**
	 * Sphere-map texture for the teapot, shared by every instance and set only by initDrawer.
	 */
	private static Texture sphereMap = null;
	
	/** オクタヘドロン */
	private static int octahedron = 0;
	/**
	 * Solid octahedron material; its diffuse and ambient alpha of 0.875 is below 1, while the wire
	 * material below it is darker and drawn first.
	 */
	private static final float[] specularOctahedronSolid = {1.0f, 1.0f, 1.0f, 1.0f};
	private static final float[] diffuseOctahedronSolid = {0.0f, 0.0f, 0.75f, 0.875f};
	private static final float[] ambientOctahedronSolid = {0.0f, 0.0f, 0.25f, 0.875f};
	private static final float[] emissionOctahedronSolid = {0.0f, 0.0f, 0.0f, 1.0f};
	private static final float shininessOctahedronSolid = 32.0f;
	private static final float[] specularOctahedronWire = {0.0f, 0.0f, 0.25f, 1.0f};
	private static final float[] diffuseOctahedronWire = {0.0f, 0.0f, 0.25f, 1.0f};
	private static final float[] ambientOctahedronWire = {0.0f, 0.0f, 0.25f, 1.0f};
	private static final float[] emissionOctahedronWire = {0.0f, 0.0f, 0.0f, 1.0f};
	private static final float shininessOctahedronWire = 4.0f;
	
	/** トーラス */
	private static int torus = 0;
	/**
	 * Torus material, yellow in diffuse and ambient.
	 */
	private static final float[] specularTorus = {0.75f, 0.75f, 0.75f, 1.0f}, diffuseTorus = {0.75f, 0.75f, 0.0f, 1.0f}, ambientTorus = {0.25f, 0.25f, 0.0f, 1.0f}, emissionTorus = {0.0f, 0.0f, 0.0f, 1.0f};
	private static final float shininessTorus = 8.0f;
	
	/** デフォルトモデル表示 */
	static void initDrawer(final Element rootCommon, final Element root) {
		// If glGenLists throws, the stack trace is printed and teapot keeps its previous id (0 on
		// the first run), and compilation below still uses that id.
		try {
			teapot = glutil.getGl().glGenLists(1);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// Loads the common sphere map first, then loads the stage-specific one and passes the
		// common texture as the third argument.
		sphereMap = TextureUtil.loadTexture(rootCommon, "sphereMap");
		sphereMap = TextureUtil.loadTexture(root, "sphereMap", sphereMap);
		
		// The teapot list enables face culling and wraps the material and teapot between begin and
		// end of sphere mapping, so the mapping state is restored when the list finishes.
		glutil.glNewList(teapot);
		glutil.glEnableCullFace();
		Model3d.beginSphereMapping(sphereMap, false);
		glutil.glMaterial(specularTeapot, diffuseTeapot, ambientTeapot, emissionTeapot, shininessTeapot);
		glutil.getGlut().glutSolidTeapot(0.5);
		
		Model3d.endSphereMapping(sphereMap, false);
		
		glutil.getGl().glEndList();
		
		try {
			octahedron = glutil.getGl().glGenLists(1);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// Two-sided lighting is switched on for the octahedron and off again before the list ends,
		// so it does not leak into later drawing.
		glutil.glNewList(octahedron);
		glutil.glEnableCullFace();
		glutil.glLightModelTwoSideTrue();
		// The wire outline is drawn with the dark material first, then the solid with the
		// translucent blue material.
		glutil.glMaterial(specularOctahedronWire, diffuseOctahedronWire, ambientOctahedronWire, emissionOctahedronWire, shininessOctahedronWire);
		glutil.getGlut().glutWireOctahedron();
		glutil.glMaterial(specularOctahedronSolid, diffuseOctahedronSolid, ambientOctahedronSolid, emissionOctahedronSolid, shininessOctahedronSolid);
		glutil.getGlut().glutSolidOctahedron();
		glutil.glLightModelTwoSideFalse();
		glutil.getGl().glEndList();
		
		try {
			torus = glutil.getGl().glGenLists(1);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		glutil.glNewList(torus);
		// The torus list disables culling and does not re-enable it; drawDefaultModel turns
		// culling back on after calling this list when the game's culling setting is on.
		glutil.glDisableCullFace();
		glutil.glMaterial(specularTorus, diffuseTorus, ambientTorus, emissionTorus, shininessTorus);
		// Tube radius 0.125, ring radius 1.0, 32 sides and 32 rings.
		glutil.getGlut().glutSolidTorus(0.125, 1.0, 32, 32);
		glutil.getGl().glEndList();
	}
	
	/**
	 * Returns the radius for className, taking the first positive value found. A missing stage
	 * value (read as 0) or any non-positive value falls through to the common file. For example,
	 * if the stage gives 0 and the common file gives -2, radiusDefault is returned.
	 */
	static double loadRadius(final Element rootCommon, final Element root, final String className, final double radiusDefault) {
		double radius = XMLUtility.getDouble(root, className, "radius", 0);
		if (radius > 0)
			return radius;
		
		radius = XMLUtility.getDouble(rootCommon, className, "radius", radiusDefault);
		if (radius > 0)
			return radius;
		
		return radiusDefault;
	}
	
	/** 向き */
	private final FirstPersonView fpv = new FirstPersonView();
	/** アクセルによる加速度 */
	private double addSpeed = Math.pow(0.5, 6);
	/** ダメージ音 */
	private AudioEngine damageSound;
	/** 爆発音 */
	private AudioEngine explodeSound = AudioEngine.getInstance(null, null, "explode1.wav");
	/** ダメージ表記継続予定秒数 */
	private static final double damagedDisplayTimeMax = 0.5;
	/** ダメージ表記残り秒数 */
	private double damagedDisplayTime = 0.0;
	/**
	 * Starts as WAIT_TO_MOVE and changes only through setState.
	 */
	private ActionState state = ActionState.WAIT_TO_MOVE;
	/** 最大耐久度 */
	private double durabilityMax = 1.0;
	/** ジェット */
	private final ArrayList<JetCornFan> jet = new ArrayList<>(0);
	/**
	 * Cleared by reset; set from outside through setMissileLocked.
	 */
	private boolean missileLocked = false;
	/**
	 * Starts at Float.MAX_VALUE, widened to double; reset does not change it.
	 */
	private double missileLockedTime = Float.MAX_VALUE; // 固定してない
	
	/** 頭に表示するテキスト */
	private final ArrayList<TextTexture> texts = new ArrayList<>(0);
	/**
	 * Opaque red by default, changed in place by setTextColor and read by drawTexts.
	 */
	private final float[] textColor = { 1.0f, 0.0f, 0.0f, 1.0f };
	
	/** 玉。空のときもnullにしない。 */
	final ArrayList<GunBullet> gunBullets = new ArrayList<>(0);
	/**
	 * One list per missile type, filled by the builder constructor according to each gun builder's
	 * type.
	 */
	final ArrayList<GunMissile> gunMissileCurves = new ArrayList<>(0), gunMissileThunders = new ArrayList<>(0), gunMissileZigzags = new ArrayList<>(0);
	/**
	 * Points at one of the three lists. reset, the draw methods and missilesEntry iterate only
	 * this alias, so after the builder constructor only guns of the last-built type take part; the
	 * other constructors leave it at the empty curve list.
	 */
	ArrayList<GunMissile> gunMissiles = gunMissileCurves;
	final ArrayList<GunMissileLaunch> gunMissileLaunchs = new ArrayList<>(0);
	
	/**
	 * Scratch objects reused by pushMatrix on every draw to avoid allocation.
	 */
	private final Vector3dbl right = new Vector3dbl();
	private final Point3dbl trailRoot = new Point3dbl();
	private final Vector3dbl offset = new Vector3dbl();
	/**
	 * Column-major 4x4 array handed to glMultMatrixd: indices 0-2, 4-6 and 8-10 are the basis
	 * columns, and 12-14 the translation. pushMatrix overwrites its contents on each call.
	 */
	private final double[] matrixArray = {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1};
	/**
	 * Built from the initial array, then refreshed in pushMatrix and exposed through
	 * getMatrix4jet.
	 */
	private final Matrix4dbl matrix4jet = new Matrix4dbl(matrixArray);

	/** 生成する球の半径は1, 方向はZ軸負方向, 上はY軸正方向 
	 */
	BallMovingOriented() {
		// Delegates with radius 1.0 at the origin, facing -Z with +Y up.
		this(1.0);
	}

	/** 生成する球の半径はradius, 方向はZ軸負方向, 上はY軸正方向 
	 * @param radius 球の半径
	 */
	public BallMovingOriented(final double radius) {
		// Delegates to the full constructor with the origin, direction (0,0,-1) and upper (0,1,0).
		this(0, 0, 0, 0, 0, -1, 0, 1, 0, radius);
	}

	/** 生成する球の半径は1, 方向はZ軸負方向, 上はY軸正方向 
	 * @param px position.x 
	 * @param py position.y 
	 * @param pz position.z */
	BallMovingOriented(final double px, final double py, final double pz) {
		this(px, py, pz, 0, 0, -1, 0, 1, 0, 1);
	}

	/** 生成する球の半径は1, 上はY軸正方向 
	 * @param px position.x 
	 * @param py position.y 
	 * @param pz position.z 
	 * @param vx vector.x 
	 * @param vy vector.y 
	 * @param vz vector.z */
	BallMovingOriented(final double px, final double py, final double pz, final double vx, final double vy, final double vz) {
		this(px, py, pz, vx, vy, vz, 0, 1, 0, 1);
	}

	/** 生成する球の半径は1 
	 * @param px position.x 
	 * @param py position.y 
	 * @param pz position.z 
	 * @param vx vector.x 
	 * @param vy vector.y 
	 * @param vz vector.z 
	 * @param ux upper.x 
	 * @param uy upper.y 
	 * @param uz upper.z */
	BallMovingOriented(final double px, final double py, final double pz, final double vx, final double vy, final double vz, final double ux, final double uy, final double uz) {
		this(px, py, pz, vx, vy, vz, ux, uy, uz, 1.0);
	}

	/** 生成する球の半径を指定する 
	 * @param px position.x 
	 * @param py position.y 
	 * @param pz position.z 
	 * @param vx vector.x 
	 * @param vy vector.y 
	 * @param vz vector.z 
	 * @param ux upper.x 
	 * @param uy upper.y 
	 * @param uz upper.z 
	 * @param radius 球の半径 */
	BallMovingOriented(final double px, final double py, final double pz, final double vx, final double vy, final double vz, final double ux, final double uy, final double uz, final double radius) {
		// The superclass gets position and radius, and the view gets the same position plus
		// direction and upper.
		super(px, py, pz, radius);
		
		fpv.setPosition(px, py, pz);
		fpv.setDirection(vx, vy, vz);
		fpv.setUpper(ux, uy, uz);
		
		// Hands the view's movement object to the superclass, so both work from the view's motion
		// state.
		setMovement(fpv.movement);
		
		// Clears the damage display timer and sets the default color to all zeros.
		init();
	}

	BallMovingOriented(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		this(position, direction, upper, 1.0);
	}

	BallMovingOriented(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper, final double radius) {
		// Same steps as the scalar constructor, using point and vector objects.
		super(position, radius);
		
		fpv.setPosition(position);
		fpv.setDirection(direction);
		fpv.setUpper(upper);
		
		setMovement(fpv.movement);
		
		init();
	}
	
	/**
	 * Builds the pose from the builder's arrays, then applies its physical, sound, trail and gun
	 * settings.
	 */
	BallMovingOriented(final Shooter.Builder builder) {
		this(builder.position[0], builder.position[1], builder.position[2],
				builder.direction[0], builder.direction[1], builder.direction[2],
				builder.upper[0], builder.upper[1], builder.upper[2],
				builder.radius);
		
		final String method = getClass().getName() + "(" + builder + ")";
		
		// setDurabilityMax ignores a non-positive value, so durability then stays at the field
		// default of 1.0.
		setDurabilityMax(builder.durability);
		setMass(builder.mass);
		setE(builder.rebound);
		setK(builder.repulse);
		setInertiaMove(builder.inertiaMove);
		setInertiaSpin(builder.inertiaSpin);
		setTimeToLiveSecond(builder.timeToLive);
		setFriction(builder.friction);
		setSoundDamage(builder.soundDamage);
		setSoundExplode(builder.soundExplode);
		initTrail(builder.trailLengthFrame);
		
		// Logs the bullet gun count before and after rebuilding the list.
		System.out.println(method + " gunBullets.size() " + gunBullets.size());
		gunBullets.clear();
		for (final GunBullet.BuilderGunBullet gunBuilder : builder.buildersGunBullet) {
			// Each gun builder is given this object's view as its shooter, so the guns aim from
			// this pose.
			gunBuilder.shooter(getFirstPersonView());
			gunBullets.add(new GunBullet(gunBuilder));
		}
		System.out.println(method + " gunBullets.size() " + gunBullets.size());
		
		gunMissileCurves.clear();
		gunMissileThunders.clear();
		gunMissileZigzags.clear();
		for (final GunMissile.BuilderGunMissile gunBuilder : builder.buildersGunMissile) {
			gunBuilder.shooter(getFirstPersonView());
			// Any type other than thunder or zigzag, including an unset one, becomes a curve
			// missile gun.
			switch (gunBuilder.type) {
			case thunder:
				gunMissileThunders.add(new GunMissileThunder(gunBuilder));
				gunMissiles = gunMissileThunders;
				break;
			case zigzag:
				gunMissileZigzags.add(new GunMissileZigzag(gunBuilder));
				gunMissiles = gunMissileZigzags;
				break;
			default:
				gunMissileCurves.add(new GunMissileCurve(gunBuilder));
				gunMissiles = gunMissileCurves;
				break;
			}
		}
		
		System.out.println(method + " end");
	}

	/** コンストラクタの初期化処理 */
	private final void init() {
		damagedDisplayTime = 0.0;
		
		setColorDefault(0.0f, 0.0f, 0.0f, 0.0f);
	}
	
	/** 各部位の状態を初期状態に戻す */
	@Override
	public void reset() {
		// Full reset with no remaining fire interval.
		reset(0.0);
	}
	
	/** 各部位の状態を初期状態に戻す */
	void reset(final double fireIntervalRemain) {
		// clear zeroes the damage timer and resets the view. Spin, velocity and direction-based
		// acceleration are then zeroed, durability is refilled, the ball is marked alive and
		// unlocked, and each gun gets fireIntervalRemain.
		clear();
		
		setSpin(0, 0, 1, 0);
		
		setVelocityPerSec(0, 0, 0);
		setAccelerationByDirection(0, 0, 0);
		resetDurability();
		setAlive();
		setMissileLocked(false);
		
		for (final GunBullet gun : gunBullets) {
			gun.reset(fireIntervalRemain);
		}
		// Only guns in the current gunMissiles list are reset.
		for (final GunMissile gun : gunMissiles) {
			gun.reset(fireIntervalRemain);
		}
	}
	
	void addTextTexture(final String string, final float x, final  float y, final  float z, final  float scale) {
		// Texts are drawn by drawTexts inside the pushed model matrix, so x, y and z are in the
		// body's local frame, which is scaled by the radius.
		texts.add(new TextTexture(string, x, y, z, scale));
	}
	
	/** アップデートの処理 */
	@Override
	abstract void update();
	
	/**
	 * Per-frame update step for subclasses to call from update(). The view is updated first so
	 * that the trail root below uses this frame's pose.
	 */
	final void updateBallMovingOriented() {
		super.timeToLiveSecondDown();
		
		fpv.update();
		
		// 飛翔体の後部からエンジンを出す
		trailRoot.scaleAdd(-getRadius(), getDirection(), getP1());
		
		// trailRoot is the body's rear, getP1() minus radius times direction. With radius 2,
		// direction (0,0,-1) and P1 at the origin, it lands at (0,0,2). The trail then runs from
		// the view position toward it.
		super.updateToPoint(getPosition(), trailRoot);
		
		// Can drop below zero here; drawBoundaryTrailless clamps it back to 0.
		damagedDisplayTime -= game.getTimeStepSecond();
	}

	/** 球の位置を設定する */
	@Override
	final void setPosition(final Point3dbl position) {
		// Both positions are updated so reads (which come from the view) and the superclass agree,
		// then the trail restarts at the new rear point.
		super.setPosition(position);
		fpv.setPosition(position);
		resetTrail();
	}

	/** 球の位置を設定する */
	@Override
	final void setPosition(final double x, final double y, final double z) {
		super.setPosition(x, y, z);
		fpv.setPosition(x, y, z);
		resetTrail();
	}
	
	/** 球の位置を設定する */
	@Override
	public final void setPosition(final double[] position) {
		super.setPosition(position);
		fpv.setPosition(position);
		resetTrail();
	}
	
	final void setPositionRandom(final Point3dbl center, final double radius, final Random random) {
		// Picks a point uniformly in the cube from center-radius up to (but not including)
		// center+radius on each axis. For example, with center.x 10, radius 2 and nextDouble 0.25,
		// x = 10 + 1 - 2 = 9.
		final double x = center.x + random.nextDouble() * radius * 2.0 - radius, y = center.y + random.nextDouble() * radius * 2.0 - radius, z = center.z + random.nextDouble() * radius * 2.0 - radius;
		
		setPosition(x, y, z);
	}
	
	final void getPositionAroundRandom(final double radius, final Random random, final Point3dbl point) {
		// Same cube sampling around getP1(), but writes into the caller's point and does not move
		// this ball.
		final double x = getP1x() + random.nextDouble() * radius * 2.0 - radius, y = getP1y() + random.nextDouble() * radius * 2.0 - radius, z = getP1z() + random.nextDouble() * radius * 2.0 - radius;
		point.set(x, y, z);
	}
	
	/** 航跡をクリアする */
	final void resetTrail() {
		// 飛翔体の後部から噴出させる
		trailRoot.scaleAdd(-getRadius(), getDirection(), getP1());
		// Moves the trail start to the rear point computed from the current direction, so
		// direction should be set before calling.
		resetTrailPosition(trailRoot);
	}

	@Override
	public final Point3dbl getPosition() {
		// Position reads come from the view, not the superclass.
		return fpv.getPosition();
	}

	final double getPositionX() {
		return fpv.getPositionX();
	}

	final double getPositionY() {
		return fpv.getPositionY();
	}

	final double getPositionZ() {
		return fpv.getPositionZ();
	}
	
	abstract void draw();

	final void drawWithTrail(final ArrayList<Model3d> models, final Texture textureTrail) {
		// Draws head, texts and guns, then the trail texture, then the durability-tinted boundary
		// sphere.
		drawHeadWithTexts(models);
		super.drawTrail(textureTrail);
		drawBoundaryTrailless();
	}
	
	/** 表示 モデルは3Dモデル。
	 * @param models 動作塊
	 * @param boneFrameIndex 骨組みフレーム番号
	 * @param textureTrail 航跡のテクスチャ
	 */
	private final void drawWithTrail(final ArrayList<Model3d> models, final int boneFrameIndex, final Texture textureTrail) {
		// Integer-frame variant; its head drawing also draws the jet effects.
		drawHeadWithTexts(models, boneFrameIndex);
		super.drawTrail(textureTrail);
		drawBoundaryTrailless();
	}
	
	final void drawWithTrail(final ArrayList<Model3d> models, final double boneFrameInterpolate, final Texture textureTrail) {
		drawHeadWithTexts(models, boneFrameInterpolate);
		super.drawTrail(textureTrail);
		drawBoundaryTrailless();
	}
	
	final void drawWithTrail(final ArrayList<Model3d> models, final double boneFrameInterpolate, final ArrayList<Model3d> boundaries, final Texture textureTrail) {
		// Like the interpolated variant, but the boundary is drawn with the given boundary models
		// instead of a sphere whenever that list is non-empty.
		drawHeadWithTexts(models, boneFrameInterpolate);
		super.drawTrail(textureTrail);
		drawBoundaryTrailless(boundaries);
	}
	
	/** 衝突境界なしで表示する */
	final void drawBoundless(final ArrayList<Model3d> models, final Texture textureTrail) {
		// Same as drawWithTrail but skips the collision boundary.
		drawHeadWithTexts(models);
		super.drawTrail(textureTrail);
	}

	private final void drawBoundless(final ArrayList<Model3d> models, final int boneFrameIndex, final Texture textureTrail) {
		// Integer-frame version without the boundary.
		drawHeadWithTexts(models, boneFrameIndex);
		super.drawTrail(textureTrail);
	}

	final void drawBoundless(final ArrayList<Model3d> models, final double boneFrameInterpolate, final Texture textureTrail) {
		drawHeadWithTexts(models, boneFrameInterpolate);
		super.drawTrail(textureTrail);
	}

	final void drawTrailless(final ArrayList<Model3d> models) {
		// Head and boundary only, with no trail.
		drawHeadWithTexts(models);
		drawBoundaryTrailless();
	}

	private final void drawTrailless(final ArrayList<Model3d> models, final int boneFrameIndex) {
		// Integer-frame version without the trail.
		drawHeadWithTexts(models, boneFrameIndex);
		drawBoundaryTrailless();
	}

	final void drawTrailless(final ArrayList<Model3d> models, final double boneFrameInterpolate) {
		drawHeadWithTexts(models, boneFrameInterpolate);
		drawBoundaryTrailless();
	}
	
	final void drawTrailless(final ArrayList<Model3d> models, final double boneFrameInterpolate, final ArrayList<Model3d> boundaries) {
		// The boundary uses the given models, or falls back to the sphere when the list is empty.
		drawHeadWithTexts(models, boneFrameInterpolate);
		
		drawBoundaryTrailless(boundaries);
	}
	
	final void drawHeadWithTexts(final ArrayList<Model3d> models) {
		// 頭部
		pushMatrix();
		
		// A null or empty model list falls back to the default display-list model.
		if (models != null && models.size() > 0)
			Model3d.drawModelsLoop(models, this);
		else
			drawDefaultModel();
		
		// Texts are drawn before the pop, so they follow the body's pose and scale.
		drawTexts();
		glutil.getGl().glPopMatrix();
		
		// Guns are drawn after the pop, in the outer frame rather than the body's frame.
		for (final Gun gun : gunBullets)
			gun.draw();
		
		for (final Gun gun : gunMissiles)
			gun.draw();
	}
	
	private final void drawHeadWithTexts(final ArrayList<Model3d> models, final int boneFrameIndex) {
		// 頭部
		pushMatrix();

		// 射出エフェクト
		Collider.glutil.glUseProgram(0);
		// With the shader program off, each jet is drawn inside the body frame with argument 0.
		// This is the only place the jet list is drawn.
		for (int j = 0; j < jet.size(); j++) {
			jet.get(j).draw(0);
		}
		
		// Picks the frame by index, clamped, and passes the elapsed seconds as a float.
		if (models != null && models.size() > 0)
			Model3d.drawModelsClamp(models, boneFrameIndex, (float) getTimeElapsedSecond());
		else
			drawDefaultModel();

		drawTexts();
		glutil.getGl().glPopMatrix();

		for (final Gun gun : gunBullets)
			gun.draw();
		
		for (final Gun gun : gunMissiles)
			gun.draw();
	}
	
	final void drawHeadWithTexts(final ArrayList<Model3d> models, final double boneFrameInterpolate) {
		// 頭部
		pushMatrix();
		
		// Turns the shader program off before drawing interpolated models.
		Collider.glutil.glUseProgram(0);
		
		if (models != null && models.size() > 0)
			Model3d.drawModelsInterpolate(models, boneFrameInterpolate, this);
		else
			drawDefaultModel();
		
		drawTexts();
		glutil.getGl().glPopMatrix();
		
		for (final Gun gun : gunBullets)
			gun.draw();
		
		for (final Gun gun : gunMissiles)
			gun.draw();
	}
	
	/**
	 * Draws the models tinted by the base color, with no texts; the fallback is the plain boundary
	 * sphere rather than the default model. drawBoundaryTrailless uses it to draw boundary models.
	 */
	final void drawHeadTextless(final ArrayList<Model3d> models, final double boneFrameInterpolate, final float[] base) {
		// 頭部
		pushMatrix();
		
		Collider.glutil.glUseProgram(0);
		
		if (models != null && models.size() > 0)
			Model3d.drawModelsInterpolate(models, boneFrameInterpolate, this, base);
		else
			super.drawBySphereTrailless();
		
		glutil.getGl().glPopMatrix();

		for (final Gun gun : gunBullets)
			gun.draw();

		for (final Gun gun : gunMissiles)
			gun.draw();
	}
	
	/**
	 * Looping-animation version of the tinted, textless head drawing.
	 */
	final void drawHeadTextless(final ArrayList<Model3d> models, final float[] base) {
		// 頭部
		pushMatrix();
		
		Collider.glutil.glUseProgram(0);
		
		if (models != null && models.size() > 0)
			Model3d.drawModelsLoop(models, this, base);
		else
			super.drawBySphereTrailless();
		
		glutil.getGl().glPopMatrix();

		for (final Gun gun : gunBullets)
			gun.draw();

		for (final Gun gun : gunMissiles)
			gun.draw();
	}
	
	final void drawDefaultModel() {
		// The dummy texture is bound when present; otherwise the missing texture is logged and
		// drawing goes ahead unbound.
		if (game.textureDummy != null) {
			glutil.bind(game.textureDummy);
		} else {
			final String method = getClass().getName() + "#drawDefaultModel()";
			System.err.println(method + " " + game.getTimeElapsedString() + " textureDummy " + game.textureDummy);
		}
		
		switch (game.main.defaultModel) {
		case TEAPOT:
			// Only the teapot is drawn with the shader program on, and the program is turned back
			// off right after.
			Collider.glutil.glUseProgram();
			glutil.getGl().glCallList(teapot);
			Collider.glutil.glUseProgram(0);
			break;
		case OCTAHEDRON:
			// The line width for the wire outline is derived from how many pixels radius/64 covers
			// at getP1().
			glutil.getGl().glLineWidth(game.getPixelSizeOnScreen(getP1(), getRadius() / 64.0));
			glutil.getGl().glCallList(octahedron);
			break;
		case TORUS:
			glutil.getGl().glCallList(torus);
			
			// Restores culling after the torus list, which disabled it.
			if (Game.getInstance().main.culling)
				glutil.glEnableCullFace();
			break;
		default:
			// An unknown model kind is only logged and nothing is drawn.
			System.err.println("defaultModel:" + game.main.defaultModel);
			break;
		}
	}
	
	/**
	 * 耐久度に応じた色で衝突境界を表示する．
	 */
	private final void drawBoundaryTrailless() {
		// Red is the lost fraction of durability and green the remaining fraction. For example,
		// max 4 and current 1 give red 0.75 and green 0.25. In DETECT mode the sphere appears only
		// while the damage timer runs, with alpha 0.5 times the remaining fraction of 0.5 s, so
		// 0.25 s left gives 0.25.
		switch (game.getCollisionBoundaryDisplay()) {
		case DETECT:
			if (damagedDisplayTime > 0.0) {
				Collider.glutil.glUseProgram(0);
				setColorReflect((float) ((durabilityMax - durability) / durabilityMax), (float) (durability / durabilityMax), 0.0f);
				super.setAlpha(0.5f * (float) (damagedDisplayTime / damagedDisplayTimeMax));
				
				super.drawBySphereTrailless();
			} else {
				// Clamps the timer, which updateBallMovingOriented may have pushed negative.
				damagedDisplayTime = 0.0;
			}
			break;
		case ALWAYS:
			Collider.glutil.glUseProgram(0);
			setColorReflect((float) ((durabilityMax - durability) / durabilityMax), (float) (durability / durabilityMax), 0.0f);
			super.setAlpha(0.5f);
			
			super.drawBySphereTrailless();
			break;
		default:
			break;
		}
	}
	
	private final void drawBoundaryTrailless(final ArrayList<Model3d> boundaries) {
		// An empty list falls back to the sphere boundary.
		if (boundaries.size() < 1) {
			drawBoundaryTrailless();
			return;
		}
		// Uses the same red and green rule as the sphere version, with blue fixed at 0.25. The
		// array is passed as the base color for drawing the models.
		final float[] base = { 1.0f, 1.0f, 1.0f ,1.0f };
		switch (game.getCollisionBoundaryDisplay()) {
		case DETECT:
			if (damagedDisplayTime > 0.0) {
				Collider.glutil.glUseProgram(0);
				base[0] = (float) ((durabilityMax - durability) / durabilityMax);
				base[1] = (float) (durability / durabilityMax);
				base[2] = 0.25f;
				setColorReflect(base[0], base[1], base[2]);
				final double ratio = damagedDisplayTime / damagedDisplayTimeMax;
				base[3] = 0.5f * (float) ratio;
				super.setAlpha(base[3]);
				
				// The interpolation frame runs the other way from the timer: at the moment of a
				// hit ratio is 1 so the frame is 0.0, and it moves toward 1.0 as the timer runs
				// out.
				drawHeadTextless(boundaries, 1.0 - ratio, base);
			} else {
				damagedDisplayTime = 0.0;
			}
			break;
		case ALWAYS:
			base[0] = (float) ((durabilityMax - durability) / durabilityMax);
			base[1] = (float) (durability / durabilityMax);
			base[2] = 0.25f;
			setColorReflect(base[0], base[1], base[2]);
			base[3] = 0.5f;
			super.setAlpha(base[3]);
			
			drawHeadTextless(boundaries, base);
			break;
		default:
			break;
		}
	}
	
	private final void drawTexts() {
		// Nothing happens with no texts. Otherwise every text is drawn in the current textColor
		// with the 3D text renderer, between one begin and end pair.
		if (texts.size() > 0) {
			Collider.glutil.glUseProgram(0);
			game.glutil.getTextRenderer3().begin3DRendering();
			game.glutil.getTextRenderer3().setColor(textColor[0], textColor[1], textColor[2], textColor[3]);
			for (int i = 0; i < texts.size(); i++) {
				game.glutil.getTextRenderer3().draw3D(texts.get(i).getString(), texts.get(i).getOffsetX(), texts.get(i).getOffsetY(), texts.get(i).getOffsetZ(), texts.get(i).getScale());
			}
			game.glutil.getTextRenderer3().end3DRendering();
		}
	}
	
	@Override
	final void damage(final double d) {
		// The damage sound plays only if durability is still above zero after the hit, and every
		// hit restarts the boundary display timer at 0.5 s.
		super.damage(d);
		
		if (damageSound != null && getDurability() > 0)
			damageSound.play();
		
		damagedDisplayTime = damagedDisplayTimeMax;
	}
	
	@Override
	public final void setSoundDamage(final String filename) {
		// filename must not be null. An empty name removes the sound, and a lookup that returns
		// null keeps the previous sound.
		if (filename.isEmpty()) {
			damageSound = null;
			return;
		}
		final AudioEngine tmp = AudioEngine.getInstance(Game.getInstance().getStage().getRootElementCommon(), Game.getInstance().getStage().getRootElement(), filename);
		if (tmp != null)
			damageSound = tmp;
	}
	
	@Override
	public final void setSoundExplode(final String filename) {
		// Same rules as setSoundDamage; the field starts as explode1.wav looked up with no roots.
		if (filename.isEmpty()) {
			explodeSound = null;
			return;
		}
		final AudioEngine tmp = AudioEngine.getInstance(Game.getInstance().getStage().getRootElementCommon(), Game.getInstance().getStage().getRootElement(), filename);
		if (tmp != null)
			explodeSound = tmp;
	}
	
	final void explode() {
		// Only plays the sound; nothing else about the ball changes here.
		if (explodeSound != null) explodeSound.play();
	}
	
	final void setTextColor(final float r, final float g, final float b) {
		// Sets an opaque color.
		setTextColor(r, g, b, 1.0f);
	}
	final void setTextColor(final float r, final float g, final float b, final float a) {
		textColor[0] = r;
		textColor[1] = g;
		textColor[2] = b;
		textColor[3] = a;
	}
	
	@Override
	public final double calcDistanceOwn() {
		return fpv.calcDistanceOwn();
	}
	
	@Override
	public final double getDistanceOwn() {
		return fpv.getDistanceOwn();
	}
	
	/**
	 * direction基準で{x,y,z}の加速度を設定する
	 */
	final void setAccelerationByDirection(final double x, final double y, final double z) {
		fpv.setAccelerationByDirection(x, y, z);
	}
	
	final void setAccelerationByDirection(final double x, final double y) {
		fpv.setAccelerationByDirection(x, y);
	}
	
	final void setAccelerationByDirection(final double z) {
		fpv.setAccelerationByDirection(z);
	}
	
	final void setAccelerationByDirection(final Vector3dbl acceleration) {
		// Passes the components along in the direction-based frame.
		setAccelerationByDirection(acceleration.x, acceleration.y, acceleration.z);
	}
	
	/** direction基準で速度を加算する
	 * @param v 速度ベクトル
	 */
	final void addVelocityByDirection(final Vector3dbl v) {
		fpv.addVelocityByDirection(v);
	}
	
	/** direction基準で速度を加算する
	 * @param x 速度のX成分
	 * @param y 速度のY成分
	 * @param z 速度のZ成分
	 */
	final void addVelocityByDirection(final double x, final double y, final double z) {
		fpv.addVelocityByDirection(x, y, z);
	}
	
	/** 向きを変える（ラジアン） */
	final void aimRadians(final double x, final double y) {
		fpv.aimRadians(x, y);
	}
	
	/** 向きを変える（度） */
	final void aimDegrees(final double x, final double y) {
		// Converts both angles from degrees to radians.
		aimRadians(Math.toRadians(x), Math.toRadians(y));
	}
	
	/** 各軸の単位ベクトル長を1にする */
	final void normalize() {
		fpv.normalize();
	}
	
	/** 右方向ベクトル */
	final Vector3dbl getRight() {
		// Computed fresh by the view on each call.
		return fpv.calcRight();
	}
	
	/** 軸axisを中心にangle回転させる
	 * @param axis 
	 * @param angle 
	 */
	final void addSpin(final Vector3dbl axis, final double angle) {
		fpv.addSpin(axis, angle);
	}
	
	/** rollだけ回転させる
	 * @param roll 
	 */
	final void addSpin(final AxisAngle4dbl roll) {
		fpv.addSpin(roll);
	}
	
	/** ロール回転する
	 * @param degree 回転量（度） */
	final void rollDegrees(final double degree) {
		rollRadians(Math.toRadians(degree));
	}
	
	/** ロール回転する
	 * @param radian 回転量（ラジアン） */
	final void rollRadians(final double radian) {
		fpv.rollRadians(radian);
	}
	
	/** 上方向をupperへ向けてロールする */
	final void rollToUpper(final Vector3dbl upper) {
		fpv.rollToUpper(upper);
	}
	
	/** 上方向をupperへ向けて向きを変える */
	final void turnToUpper(final Vector3dbl upper) {
		fpv.turnToUpper(upper);
	}

	final void setAngleRollMargin(final double angleRollMargin) {
		fpv.setAngleRollMargin(angleRollMargin);
	}
	
	/** 平行移動する */
	final void move(final Vector3dbl v) {
		move(v.x, v.y, v.z);
	}
	
	/** 平行移動する */
	final void move(final double x, final double y, final double z) {
		fpv.move(x, y, z);
	}
	
	/** 目的点へ向きを変える */
	double turnToPoint(final Point3dbl target) {
		return fpv.turnToPoint(target);
	}
	
	/**
	 * 指定点にYAW回転する。
	 * @param target 目的点
	 */
	final void yawToPoint(final Point3dbl target) {
		fpv.yawToPoint(target);
	}
	
	/** 最大方向変化角速度 */
	final void setAngleTurnLimit(final double angleTurnLimit) {
		fpv.setAngleTurnLimit(angleTurnLimit);
	}

	/** 最大方向変化角速度取得 */
	final double getAngleTurnLimit() {
		return fpv.getAngleTurnLimit();
	}

	final void setAngleTargetRangeCompulsion(final double angleTargetRangeCompulsion) {
		fpv.setAngleTargetRangeCompulsion(angleTargetRangeCompulsion);
	}
	
	/** ベクトルを設定する
	 * @param x X軸ベクトル要素
	 * @param y Y軸ベクトル要素
	 * @param z Z軸ベクトル要素 */
	final void setDirection(final double x, final double y, final double z) {
		fpv.setDirection(x, y, z);
	}
	
	final void setDirection(final Vector3dbl direction) {
		fpv.setDirection(direction);
	}
	
	@Override
	public final void setDirection(final double[] direction) {
		fpv.setDirection(direction);
	}
	
	@Override
	public final Vector3dbl getDirection() {
		return fpv.getDirection();
	}
	
	@Override
	public final Vector3dbl getVelocity() {
		return fpv.getVelocityPerSec();
	}
	
	final void setUpper(final double x, final double y, final double z) {
		fpv.setUpper(x, y, z);
	}
	
	final void setUpper(final Vector3dbl upper) {
		fpv.setUpper(upper);
	}
	
	@Override
	public final void setUpper(final double[] upper) {
		fpv.setUpper(upper);
	}
	
	@Override
	public final Vector3dbl getUpper() {
		return fpv.getUpper();
	}
	
	final void set(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		// Direction and upper are set before position because setPosition resets the trail from
		// the current direction.
		setDirection(direction);
		setUpper(upper);
		setPosition(position);
	}
	
	/** 自転を設定する */
	final void setSpin(final double x, final double y, final double z, final double a) {
		fpv.setSpin(x, y, z, a);
	}
	
	@Override
	public final void setInertiaMove(final double inertia) {
		fpv.setInertiaMove(inertia);
	}
	
	@Override
	public final void setInertiaSpin(final double inertia) {
		fpv.setInertiaSpin(inertia);
	}
	
	@Override
	public final FirstPersonView getFirstPersonView() {
		return fpv;
	}
	
	/**
	 * Overridable; reset calls it first.
	 */
	void clear() {
		damagedDisplayTime = 0.0;
		
		fpv.reset();
	}
	
	/** 射方向を更新して設定する */
	final void newShootDirection(final Vector3dbl direction) {
		fpv.newShootDirection(direction);
	}
	
	/** 射方向を更新して設定する */
	final void newShootDirection() {
		fpv.newShootDirection();
	}
	
	final Vector3dbl getShootDirection() {
		return fpv.getShootDirection();
	}
	
	/** 射方向を直接上書きする */
	final void setShootDirection(final double x, final double y, final double z) {
		fpv.setShootDirection(x, y, z);
	}
	
	/** 射撃の上方向を設定する */
	final void setShootUpper(final double x, final double y, final double z) {
		fpv.setShootUpper(x, y, z);
	}
	
	/** 射撃の上方向を更新して設定する */
	final void newShootUpper(final Vector3dbl upper) {
		fpv.newShootUpper(upper);
	}
	
	final void newShootUpper() {
		fpv.newShootUpper();
	}
	
	final Vector3dbl getShootUpper() {
		return fpv.getShootUpper();
	}
	
	final void accelerateToPoint(final Point3dbl targetPosition, final double addVelocity) {
		fpv.accelerateToPoint(targetPosition, addVelocity);
	}
	
	/**
	 * Pushes the GL matrix and multiplies in a frame whose columns are -right, upper and
	 * -direction, where right is direction × upper. For the default direction (0,0,-1) and upper
	 * (0,1,0), right is (1,0,0), giving columns (-1,0,0), (0,1,0) and (0,0,1), so local -Z points
	 * along direction. The callers pop it with glPopMatrix.
	 */
	private final void pushMatrix() {
		glutil.getGl().glPushMatrix();
		
		right.cross(fpv.getDirection(), fpv.getUpper());
		
		matrixArray[0] = -right.x;
		matrixArray[1] = -right.y;
		matrixArray[2] = -right.z;
	
		matrixArray[4] = fpv.getUpperX();
		matrixArray[5] = fpv.getUpperY();
		matrixArray[6] = fpv.getUpperZ();
		
		matrixArray[8] = -fpv.getDirectionX();
		matrixArray[9] = -fpv.getDirectionY();
		matrixArray[10] = -fpv.getDirectionZ();
		
		// matrix4jet gets the basis before the translation and scaling below are written into the
		// array.
		matrix4jet.set(matrixArray);
		try {
			matrix4jet.invert();
		} catch (final SingularMatrixException e) {
			// 逆行列が求まらないときはそのまま使う
		} catch (final RuntimeException e) {
			// 逆行列が求まらないときはそのまま使う
		}
		
		// The translation goes into the array only after matrix4jet was loaded from it.
		matrixArray[12] = getPositionX();
		matrixArray[13] = getPositionY();
		matrixArray[14] = getPositionZ();
		
		offset.set(getPosition());
		matrix4jet.setTranslation(offset);
		
		// Scales the basis entries by the radius; entries 3, 7 and 11 are 0 and stay 0. With
		// radius 2, the first column becomes (-2,0,0) in the default pose.
		for (int m = 0; m < 12; m++)
			matrixArray[m] *= getRadius();
		
		// matrix4jet gets the position and radius separately from the array.
		matrix4jet.setScale(getRadius());
		
		glutil.getGl().glMultMatrixd(matrixArray, 0);
	}

	@Override
	public final double getDurabilityMax() {
		return durabilityMax;
	}

	@Override
	public final void setDurabilityMax(final double durabilityMax) {
		// Non-positive values are ignored. A positive value also refills current durability to the
		// new maximum.
		if (durabilityMax > 0.0) {
			this.durabilityMax = durabilityMax;
			this.durability = durabilityMax;
		}
	}

	final void resetDurability() {
		// Refills durability to the maximum; used by reset.
		durability = durabilityMax;
	}

	ActionState getState() {
		return state;
	}

	final void setState(final ActionState state) {
		this.state = state;
	}

	final double getAddSpeed() {
		return addSpeed;
	}

	/** 加速度 */
	final void setAddSpeed(final double addSpeed) {
		this.addSpeed = addSpeed;
	}

	final void clearJet() {
		// Empties the jet list drawn by the integer-frame head drawing.
		jet.clear();
	}

	final void addJet(final JetCornFan jet) {
		this.jet.add(jet);
	}
	
	/** ジェット表示用の行列 */
	final Matrix4dbl getMatrix4jet() {
		return matrix4jet;
	}
	
	@Override
	public void bulletsEntry(final ArrayList<BallMoving> bulltesGlobal) {
		// Passes the global bullet list to every bullet gun.
		for (final GunBullet gun : gunBullets)
			gun.bulletsEntry(bulltesGlobal);
	}
	
	@Override
	public void missilesEntry(final ArrayList<Missile> bulletsGlobal) {
		// Passes the global missile list to the guns in the current gunMissiles list only.
		for (final GunMissile gun : gunMissiles)
			gun.missilesEntry(bulletsGlobal);
	}
	
	/**
	 * The Group variant does nothing.
	 */
	@Override
	public void bulletsEntry(final Group group) {
	}
	
	@Override
	final double collisionDamage(final BallMovingOriented that, final WorkSpace tmp) {
		// Collision damage against another oriented ball, using the workspace's rThis and rThat
		// scratch values.
		return super.collisionDamage(that, tmp.rThis, tmp.rThat, tmp);
	}

	/** 標的補足中か */
	@Override
	public boolean isMissileLocked() {
		// Set by setMissileLocked and cleared by reset.
		return missileLocked;
	}

	/** 標的捕捉時設定 */
	@Override
	public void setMissileLocked(final boolean lock) {
		// Only stores the flag; missileLockedTime is not changed here.
		this.missileLocked = lock;
	}

	/** 標的補足からの時間秒 */
	@Override
	public double getMissileLockedTime() {
		// Float.MAX_VALUE until it is set.
		return missileLockedTime;
	}

	/** 標的補足からの時間秒を設定する */
	@Override
	public final void setMissileLockedTime(double missileLockedTime) {
		// Stored as given.
		this.missileLockedTime = missileLockedTime;
	}
}
