/*
 * Drives a snake-shaped foe built from a chain of ball parts. The head steers toward the player
 * and records its path in a trail. Each later joint is placed on that trail and pulled back to
 * within one diameter of the joint ahead of it. Skins go into shared static lists, and the head,
 * body and tail lists fall back to the common list. Damage unlocks weapons in stages: four missile
 * launchers on a view that follows the tail fire once any durability is lost, and the bullet guns
 * and missile guns fire below half durability.
 */
import java.util.ArrayList;

import org.w3c.dom.Element;

final class ShooterSnake extends Balls {

	private final static Vector3dbl ZERO = new Vector3dbl(0, 0, 0);

	private final static String	className 	= ShooterSnake.class.getName();
	private final static Shooter.Builder builder 	= new Shooter.Builder();
	
	private final static ArrayList<Model3d> s 		= new ArrayList<>(0);
	private final static ArrayList<Model3d> sHead	= new ArrayList<>(0);
	private final static ArrayList<Model3d> sBody	= new ArrayList<>(0);
	private final static ArrayList<Model3d> sTail	= new ArrayList<>(0);

	private final static double	mass			= Math.pow(2, 16);
	private final static double	durability		= Math.pow(2, 20);
	
	private final static double radiusDefault = 1;
	private static double radius = radiusDefault;

	private final static int 	nJoint			= 64;	// 関節数
	private final static double jointInterval 	= Math.pow(.5, 6);	// 本体と関節の間隔(sec)
	/**
	 * 64 joints times 1/64 s is one second of head path, so this comes to (int)(1.0 * 1000) = 1000
	 * slots.
	 */
	private final static int trailLength 		= (int)( ( nJoint * jointInterval ) * 1e+3);	// timeStep 1ms 換算
	
	private final static double addSpeed	 	= 16;// 前進速度(m/s)

	/**
	 * Holds the time step for each trail slot. init fills every slot with jointInterval, and
	 * update overwrites the head's current slot each frame.
	 */
	private final double[]	timeStepSecond = new double[trailLength];
	
	private final static int slices = 8, stacks = 8;	// 大球の分割数

	private final static double	fireInterval	= 1;
	private final double bulletTimeToLiveSecond = 1;
	private final double bulletSpeed			= 1;

	/**
	 * This view is moved to the tail part on each update. The missile launchers are built on it,
	 * so their muzzle offsets are measured from the tail.
	 */
	private final FirstPersonView tail = new FirstPersonView();
	private BallPart tailPart;

	private final double missileDurability = Math.pow(2, 0);
	
	private final ArrayList<GunMissileLaunch> 	gunMissileLaunchs = new ArrayList<>(0);
	
	private final Vector3dbl direction	= new Vector3dbl();
	private final Vector3dbl right 		= new Vector3dbl();
	private final Vector3dbl upper 		= new Vector3dbl();

	private final double[] m = new double[16];
	private final Point3dbl position 	= new Point3dbl();

	static {
		builder.mass(mass).durability(durability).inertiaMove(.9990234375);
	}

	static final void initClass() { initClass(radius); }
	static final void initClass(final double radius) {
		initClass(radius, className);
	}
	static final void initClass(double radius, String path) {
		ShooterSnake.radius = radius;
		addModels(path);
	}
	
	static final void addModels(String path) {
		if(path == null) path = className;
		else if(path.isEmpty()) path = className;

		Model3d.addSkinsCommon(path, radius, false, s);
		Model3d.addSkinsCommon(path + "Head", radius, false, sHead);
		Model3d.addSkinsCommon(path + "Body", radius, false, sBody);
		Model3d.addSkinsCommon(path + "Tail", radius, false, sTail);
		// 部位ごとのスキンが無ければ共通スキンを使う
		if(sHead.size() <= 0) sHead.addAll(s);
		if(sBody.size() <= 0) sBody.addAll(s);
		if(sTail.size() <= 0) sTail.addAll(s);
	}
	
	/**
	 * Reloads class state for a stage. The common document is applied first and the stage document
	 * second, so the stage's builder values are applied last. The shared skin list s and the head,
	 * body and tail skin lists are cleared here.
	 */
	static final void load(final Element rootCommon, final Element root) {
		s.clear();
		sHead.clear();
		sBody.clear();
		sTail.clear();
		
		builder.reset();
		builder.mass(mass).durability(durability).inertiaMove(.9990234375);	// 初期値
		radius = radiusDefault;
		builder.radius(radiusDefault);

		final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		paths.addAll(XMLUtility.getModelPaths(root, className));
		// The radius is loaded before the model loop, so the skins from every path are scaled by
		// the loaded radius.
		radius = loadRadius(rootCommon, root, className, radius);
		for(final String path : paths) {
			addModels(path);
		}
		
		builder.load(rootCommon, className);
		builder.load(root, className);
	}
	
	ShooterSnake() {
		this(radius);
	}
	public ShooterSnake(final double radius) {
		super(builder);
		init();
	}
	ShooterSnake(double px, double py, double pz, final double vx, final double vy, final double vz, double ux, double uy, double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz);
		init();
	}
	ShooterSnake(final double px, final double py, final double pz) {
		this(px, py, pz, 0, 0, -1, 0, 1, 0);
	}
	ShooterSnake(Point3dbl p, Vector3dbl v, Vector3dbl u) {
		super(p, v, u);
		init();
	}
	
	private final void init() {
		final String method = ShooterSnake.class.getName() + "#init()";
		System.out.println(method + " start");
		System.out.println(method + " radius:" + getRadius());

		for(int i = 0; i < nJoint; i++) add(0, 0, 0, getRadius());

		tailPart = getPart(getSize() - 1);
		setFaction(Faction.FOE);
		
		// Parts from 1 onward are set through and end up with Faction.NONE, whatever
		// setFaction(FOE) gave them.
		for(int i = 1; i < getSize(); i++) { getPart(i).setThrough(); getPart(i).setFaction(Faction.NONE); }
		setColorDefault(0, 1, 0, 1);
		for(int i = 1; i < getSize(); i++) {
			getPart(i).setColorDefault(0, 0, 1);
			getPart(i).setFaction(Faction.NONE);
		}

		System.out.println(method + " FPS:" + game.getFramePerSecond());
		
		getPart(0).initTrail(trailLength);		// 本体の軌跡をもとに各関節を動かす
		setDrawTrail(false);

		// 以降、この時間(sec)関節は移動しない
		for(int i = 0; i < timeStepSecond.length; i++) timeStepSecond[i] = jointInterval;
		
		setTargetToDestroy(true);

		setAngleTurnLimit(slices);
		
		setAngleRollMargin(0);
		setAngleRollMax(1);
		
		// 弾、ミサイル共用
		if(gunBullets.size() < 1 && gunMissiles.size() < 1) {
			// This builds 9 by 9 = 81 guns over a hemisphere. Theta sweeps the full circle and phi
			// runs from 0 to π/2, so the directions (sinφcosθ, sinφsinθ, -cosφ) all lean toward
			// -z, and every j = 0 gun points straight along -z.
			for(int i = 0; i <= slices; i++) {
				final double theta = (i / (double)slices) * Math.PI * 2, cosTheta = Math.cos(theta), sinTheta = Math.sin(theta);
				for(int j = 0; j <= stacks ; j++) {
					final double phi = (j / (double)stacks) * Math.PI * .5, cosPhi = Math.cos(phi), sinPhi = Math.sin(phi);
					
					final GunBullet g = new GunBullet(1, 1, 0, this, null, 0, 0, -getRadius(), sinPhi * cosTheta, sinPhi * sinTheta, -cosPhi);
					
					g.setBulletMass(1);
					g.setBulletCoefficientOfRestitution(.5);
					g.setBulletInertia(1);
					g.setBulletDurability(1);
					g.setMuzzleVelocityPerSec(bulletSpeed);
					g.setAccelerationScalar(bulletSpeed * 128);

					gunBullets.add(g);
				}
			}
		}
		
		// ii and jj each take -1 and 1, which gives four launchers at (±2r, ±2r, 2r) on the tail
		// view, each angled outward along (ii, jj, 0.125).
		for(int i = 1, ii = -1; ii <= 1; ii += 2) {
		for(int jj = -1; jj <= 1; jj += 2) {
				final GunMissileLaunch g = new GunMissileLaunch(4, 8, 3, .5, tail, this, null);
				g.setBulletMass(8);
				g.setMuzzlePositionOffset(ii * getRadius() * 2, jj * getRadius() * 2, getRadius() * 2);
				g.setMuzzleDirectionOffset(ii, jj, .125);
			gunMissileLaunchs.add(g);
		}}

		reset();
		
		System.out.println(method + " end");
	} // init()
	
	@Override public final void reset() {
		final String method = ShooterSnake.class.getName() + "#reset()";
		System.out.println(method + " start");
		
		super.reset();

		System.out.println(method + " gunMissileLaunchs.size() " + gunMissileLaunchs.size());
		for(GunMissileLaunch g : gunMissileLaunchs) {
			g.reset();
			g.setParent(this);
		}

		System.out.println(method + " end");
	} // reset()
	
	/**
	 * The head moves first: it rolls to the player's up, turns toward the player and gains 16 m/s
	 * per second of step (0.256 at a 16 ms step). Then part 0 is updated, so its trail holds the
	 * newest point before the joints read it.
	 */
	@Override final void update() {
		super.rollToUpper(game.getOwnUpper());
		turnToPoint(game.getOwnPosition());
		addVelocityPerSec(addSpeed * game.getTimeStepSecond());
		super.updatePart(0);	// 頭部更新

		super.damagedDisplayTimeDown();
		
		final int trailIndex = getPart(0).getTrail().getTrailIndex();
		timeStepSecond[trailIndex] = game.getTimeStepSecond();
		for(int b = 1, t = trailIndex; b < getSize(); b++) {
			double trailTimeSecond = 0;
			while(trailTimeSecond < b * jointInterval) {
				trailTimeSecond += timeStepSecond[t];
				t = (t - 1 + trailLength) % trailLength;
			}
			// Joint b takes trail index b*(length-1)/(size-1), with the multiplication done before
			// the integer division. For a trail length of 1000 and 64 parts, b = 1 gives 15 and b
			// = 63 gives 999.
			position.set(getPart(0).getTrail().getPoint(b * (getPart(0).getTrail().getLength() - 1) / (getSize() - 1)));
			// 前の関節から直径以上離れないように寄せる
			if(position.distanceSquared(getPart(b-1).getP1()) > (getRadius() * 2) * (getRadius() * 2)) {
				final double distance = position.distance(getPart(b-1).getP1());
				// 1 - 2r/distance is the share of the gap removed so that 2r remains. With r = 1
				// and a gap of 5 it is 0.6, which leaves 2.
				position.interpolate(getPart(b-1).getP1(), 1 - (getRadius() * 2) / distance);
			}
			getPart(b).updateToPoint(position);	// 関節位置更新
		}
		
		// isAlive is checked together with durability, so the area damage applies on each update
		// in which the snake is alive with durability at or below zero. Each hit costs
		// missileDurability, which is 1.
		if(isAlive() && getDurability() <= 0) {
			final String method = ShooterSnake.class.getName() + "#update()";
			System.out.println(method + " durability " + getDurability());
			for(int i = game.stage.groupIndexFirst; i < game.stage.groupIndexNext; i++) {
				for(BallMovingOriented b : game.stage.getFoeGroup(i).getFoesBall()) {
					if(b.isAlive()) b.damage(missileDurability);
				}
			}
		}

		// Forward is the tail's vector and right is forward × the snake's up. Up is then
		// re-derived as right × forward, so the tail view gets a perpendicular frame.
		if(getDurability() < getDurabilityMax() && !tailPart.getVector().equals(ZERO)) {
		direction.normalize(tailPart.getVector());
		right.cross(direction, getUpper());
		right.normalize();
		upper.cross(right, direction);
		upper.normalize();
		
		tail.set(tailPart.getPosition(), direction, upper);
		tail.setVelocityPerSec(tailPart.getVelocityPerSec());

		for(GunMissileLaunch g : gunMissileLaunchs) { g.updateAndFireAuto(); }
		}
		
		if(getDurability() < getDurabilityMax() * .5) { for(GunBullet g : gunBullets) { g.updateAndFireAuto(); } // 死にそうになったら撃ってくる

		for(GunMissile g : gunMissiles) { g.updateAndFireAuto(); }
		}
	} // update();
	
	@Override public final void bulletsEntry(final Group group) {
		for(GunMissileLaunch g : gunMissileLaunchs) {
			g.setBulletsGlobal(group.getFoesBall());
			g.setParent(this);
		}
	}
	
	@Override final Point3dbl getWeakPoint() { return getPosition(); }

	@Override final void draw() {
		// Skinned drawing uses sHead for part 0, sBody for the middle parts and sTail for the last
		// part. When all three lists are empty, the plain display is used instead.
		if(sHead.size() > 0 || sBody.size() > 0 || sTail.size() > 0) {
			drawPart(getPart(0), sHead);
			for(int p = 1; p < getSize() - 1; p++) drawPart(getPart(p), sBody);
			drawPart(getPart(getSize() - 1), sTail);
			for(int p = 0; p < getSize(); p++) { collisionBoundDisplay(null); }
		} else display(null);
	}

	private final void drawPart(final BallPart part, final ArrayList<Model3d> s) {
		glutil.getGl().glPushMatrix();
		
		direction.normalize(part.getVector());
		right.cross(direction, getUpper());
		right.normalize();
		upper.cross(right, direction);
		upper.normalize();

		// The matrix below is column-major, with columns -right, upper, -direction and the
		// position. So the skin's -z axis points along the part's travel, and its origin sits at
		// the part.
		final Point3dbl position = part.getPosition();

		// 右ベクトルを反転した姿勢行列
		m[ 0]=-right.getX();	m[ 1]=-right.getY();	m[ 2]=-right.getZ();	m[ 3]=0;
		m[ 4]=upper.getX();	m[ 5]=upper.getY();	m[ 6]=upper.getZ();	m[ 7]=0;
	    m[ 8]=-direction.getX();	m[ 9]=-direction.getY();	m[10]=-direction.getZ();	m[11]=0;
	    m[12]=position.getX();	m[13]=position.getY();	m[14]=position.getZ();	m[15]=1;		
		glutil.getGl().glMultMatrixd(m, 0);

		Model3d.drawModelsLoop(s);
	    
		glutil.getGl().glPopMatrix();
	} // drawPart(BallPart, ArrayList<Model3d>;

	@Override public final void add(Model3d skin) {
	}

} // class ShooterSnake
