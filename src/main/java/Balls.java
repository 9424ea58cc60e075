/*
 * Models a game object made of sphere parts (BallPart) that travel with the object's position and
 * orientation. Pose setters and the per-frame update build a rotation matrix whose columns are
 * right, upper and negated direction, then move every part with it. Collision methods test each
 * part against another body and sum the per-part velocity changes. They average that sum over the
 * hit count, and the damage variants turn the resulting change in kinetic energy into durability
 * loss. Drawing pushes a model-view matrix from the same basis, then draws models, text and
 * spheres or trails according to the game's collision-boundary display mode.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;

abstract class Balls extends FirstPersonView implements Shooter
{
	/**
	 * Reads the radius first from the stage root and then from the common root, returning the
	 * first positive value. For example, 0 from root and 2.5 from rootCommon gives 2.5, while 0
	 * from root and -1 from rootCommon falls back to radiusDefault.
	 */
	static double loadRadius(Element rootCommon, Element root, String nameClass, double radiusDefault)
	{
		// XML#radius override
		double radius = XMLUtility.getDouble(root, nameClass, "radius", 0.0);
		if(radius > 0)return radius;

		// XML#radiusCommon override
		radius = XMLUtility.getDouble(rootCommon, nameClass, "radius", radiusDefault);
		if(radius > 0)return radius;

		return radiusDefault;
	}

	// this data
	private final ArrayList<BallPart> ballParts = new ArrayList<>(0);
	/**
	 * Cached ballParts.size(). add, clear and explodeDeletePartsAll refresh it, and getSize
	 * returns it, so any other edit to the list must refresh it too.
	 */
	private int numBall = ballParts.size();

	// mass
	private double mass = 1.0;

	// destroy object or not
	private boolean targetToDestroy = false;

	// durability
	private double durabilityMax = 1.0;
	/**
	 * Starts full at durabilityMax. setDurabilityMax and resetDurability refill it, and damage
	 * lowers it with no lower bound.
	 */
	private double durability = durabilityMax;

	// faction
	private Faction faction = Faction.NONE;

	// sound
	private AudioEngine damageSound = null;
	/**
	 * Defaults to explode1.wav, looked up with no XML roots. setSoundExplode with an empty name
	 * sets it to null, so explode then plays nothing.
	 */
	private AudioEngine explodeSound = AudioEngine.getInstance(null, null, "explode1.wav");

	// trail
	private boolean drawTrail = true;

	// damage display
	private static final double damagedDisplayTimeMax = 0.5;
	/**
	 * Set to damagedDisplayTimeMax (0.5) by damage and lowered by one time step per frame. In
	 * DETECT mode it fades the hit spheres: alpha is 0.5 * t / 0.5, so 0.25 s left gives alpha
	 * 0.25.
	 */
	private double damagedDisplayTime = 0.0;

	// text
	private final ArrayList<TextTexture> texts = new ArrayList<TextTexture>(0);
	/**
	 * RGBA used for every text entry; opaque red until setTextColor changes it.
	 */
	private final float[] textColor = new float[] {1.0f, 0.0f, 0.0f, 1.0f};

	// draw model
	private final Vector3dbl right = new Vector3dbl();
	/**
	 * Shared placement matrix for all parts. It is rebuilt by recalcRotateMatrix before each use,
	 * because the pose may have changed since the last build.
	 */
	private final Matrix3dbl rotateMatrix = new Matrix3dbl();
	private double radius = 1.0;

	// missile-locked or not
	private boolean missileLocked = false;
	/**
	 * Float.MAX_VALUE widened to double. It stays unchanged until setMissileLockedTime, and reset
	 * does not touch it.
	 */
	private double missileLockedTime = Float.MAX_VALUE;

	// active phase range
	private int phaseStart = 0;
	/**
	 * Default range covers every non-negative phase. The class only stores and returns these
	 * values.
	 */
	private int phaseEnd = Integer.MAX_VALUE;

	// bullet gun
	final ArrayList<GunMissile> gunMissiles = new ArrayList<GunMissile>(0);
	final ArrayList<GunBullet> gunBullets = new ArrayList<GunBullet>(0);

	// work space for collision estimation
	private final Vector3dbl rThis = new Vector3dbl();
	private final Vector3dbl rThat = new Vector3dbl();
	private final Vector3dbl rThisSum = new Vector3dbl();
	private final Vector3dbl rThatSum = new Vector3dbl();

	// work space for collision estimation
	private final Point3dbl pThis = new Point3dbl();
	private final Point3dbl pThat = new Point3dbl();

	// work space for sum
	private final WorkSpace tmp = new WorkSpace();

	// work space of matrix
	private final double[] m = new double[16];

	// default constructor
	Balls()
	{
		// Defaults to the origin, facing -z with +y up, and through the 9-argument constructor to
		// radius 1.0.
		this(0.0, 0.0, 0.0, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	// construct
	public Balls(double radius)
	{
		this();
		// Overwrites the radius of 1.0 that the chained constructor set through setRadius.
		this.radius = radius;
	}

	// construct
	Balls(double px, double py, double pz)
	{
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	// construct
	Balls(double px, double py, double pz, double vx, double vy, double vz)
	{
		this(px,py,pz, vx,vy,vz, 0.0,1.0,0.0);
	}

	// construct
	Balls(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz)
	{
		this(px, py, pz, vx, vy, vz, ux, uy, uz, 1.0);
	}

	// construct
	Balls(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz, double radius)
	{
		super(px, py, pz, vx, vy, vz, ux, uy, uz);
		// The radius is only stored; parts added later keep their own radii.
		setRadius(radius);
		init();
	}

	// construct
	Balls(Point3dbl position, Vector3dbl direction, Vector3dbl upper)
	{
		// This path skips setRadius, so radius keeps its field default of 1.0.
		super(position, direction, upper);
		init();
	}

	// construct
	Balls(Shooter.Builder builder)
	{
		// Geometry comes from the builder arrays at indices 0..2. Durability, mass, sounds,
		// lifetime and guns are applied after the pose is set.
		this(builder.position[0], builder.position[1], builder.position[2],
				builder.direction[0], builder.direction[1], builder.direction[2],
				builder.upper[0], builder.upper[1], builder.upper[2],
				builder.radius);
		// setDurabilityMax also refills current durability to the builder value.
		setDurabilityMax(builder.durability);
		setMass(builder.mass);
		setE(builder.rebound);
		setK(builder.repulse);
		setInertiaMove(builder.inertiaMove);
		setInertiaSpin(builder.inertiaSpin);
		setTimeToLive(builder.timeToLive);
		setSoundDamage(builder.soundDamage);
		setSoundExplode(builder.soundExplode);
		// Each gun builder is given this object as its shooter before the gun is built, so fired
		// shots start from this object.
		gunBullets.clear();
		for(GunBullet.BuilderGunBullet gunBuilder : builder.buildersGunBullet){
			gunBuilder.shooter(getFirstPersonView());
			gunBullets.add(new GunBullet(gunBuilder));
		}
		gunMissiles.clear();
		for(GunMissile.BuilderGunMissile gunBuilder : builder.buildersGunMissile){
			gunBuilder.shooter(getFirstPersonView());
			// The missile type selects the gun class. curve, and any type not listed, yields
			// GunMissileCurve.
			switch(gunBuilder.type){
			case curve:
			default:
				gunMissiles.add(new GunMissileCurve(gunBuilder));
				break;
			case zigzag:
				gunMissiles.add(new GunMissileZigzag(gunBuilder));
				break;
			case thunder:
				gunMissiles.add(new GunMissileThunder(gunBuilder));
				break;
			}
		}
	}

	// initialize
	private void init()
	{
		damagedDisplayTime = 0.0;
	}

	// text
	final void addTextTexture(String string, float x, float y, float z, float scale)
	{
		texts.add(new TextTexture(string, x,y,z, scale));
	}

	// target to destroy
	final void setTargetToDestroy(boolean flag)
	{
		targetToDestroy = flag;
	}

	final void add(double x, double y, double z, double radius)
	{
		add(new BallPart(x,y,z,radius));
	}

	/**
	 * Rebuilds the matrix first so the new part is placed against the current pose. The part is
	 * marked alive and counted. Colors, faction, rebound and friction set earlier are not applied
	 * to it.
	 */
	final void add(BallPart part)
	{
		recalcRotateMatrix();
		part.reposition(getPosition(), rotateMatrix);
		part.setAlive();
		ballParts.add(part);
		numBall = ballParts.size();
	}

	void clear()
	{
		ballParts.clear();
		numBall = ballParts.size();
		damagedDisplayTime = 0.0;
	}

	/**
	 * Walks backwards so that removing index i never shifts the lower indices still to be visited.
	 * Each part leaves an explosion of 0.5 s at its P1 with the part's radius, and then the list
	 * is empty.
	 */
	final void explodeDeletePartsAll()
	{
		for(int i=numBall-1; i>=0; i--){
			final ExplosionSphere explosion = ballParts.get(i).getExplosionSphere();
			explosion.setPosition(ballParts.get(i).getP1());
			explosion.setTimeToLiveSecond(0.5);
			explosion.setRadius(ballParts.get(i).getRadius());
			game.explosionSpheres.add(explosion);
			ballParts.remove(i);
		}
		numBall = ballParts.size();
	}

	/**
	 * Same explosions as explodeDeletePartsAll, but the parts stay in the list and numBall is
	 * unchanged.
	 */
	final void explodePartsAll()
	{
		for(int i=numBall-1; i>=0; i--){
			final ExplosionSphere explosion = ballParts.get(i).getExplosionSphere();
			explosion.setPosition(ballParts.get(i).getP1());
			explosion.setTimeToLiveSecond(0.5);
			explosion.setRadius(ballParts.get(i).getRadius());
			game.explosionSpheres.add(explosion);
		}
	}

	@Override
	abstract void update();

	// basic element of updating the parts
	final void updateParts()
	{
		// The order matters. Lifetime is counted down, then the base update moves the pose, and
		// only then do the parts follow. Updating the parts first would leave them one frame
		// behind.
		timeToLiveDown();

		super.update();
		updatePartsPositionAll();

		// damaged display time
		damagedDisplayTimeDown();
	}

	final void damagedDisplayTimeDown()
	{
		damagedDisplayTime -= game.getTimeStepSecond();
	}

	// move all parts along with this object
	private final void updatePartsPositionAll()
	{
		recalcRotateMatrix();
		for(BallPart part : ballParts){
			part.update(getPosition(), rotateMatrix);
		}
	}

	/**
	 * Moves only part i, but still runs the full base update. Calling it once per part would
	 * advance the base state once per call.
	 */
	final void updatePart(int i)
	{
		super.update();
		updatePartPosition(i);
	}

	private final void updatePartPosition(int i)
	{
		recalcRotateMatrix();
		ballParts.get(i).update(getPosition(), rotateMatrix);
	}

	/**
	 * Every pose setter below repositions all parts afterwards, so parts never lag a direct move
	 * or turn.
	 */
	@Override
	final void setPosition(Point3dbl position)
	{
		super.setPosition(position);
		resetPartsPositionAll();
	}

	@Override
	public final void setPosition(double[] position)
	{
		super.setPosition(position);
		resetPartsPositionAll();
	}

	@Override
	final void setPosition(double x, double y, double z)
	{
		super.setPosition(x, y, z);
		resetPartsPositionAll();
	}

	@Override
	public final void setDirection(double[] direction)
	{
		super.setDirection(direction);
		resetPartsPositionAll();
	}

	@Override
	public final void setUpper(double[] upper)
	{
		super.setUpper(upper);
		resetPartsPositionAll();
	}

	@Override
	final void setDirectionToward(Point3dbl target)
	{
		super.setDirectionToward(target);
		resetPartsPositionAll();
	}

	private final void resetPartsPositionAll()
	{
		recalcRotateMatrix();
		for(BallPart part : ballParts){
			part.reposition(getPosition(), rotateMatrix);
		}
	}

	/**
	 * right = direction x upper. The default pose, direction (0,0,-1) and upper (0,1,0), gives
	 * right (1,0,0), and the columns (1,0,0), (0,1,0), (0,0,1) form the identity.
	 */
	private final void recalcRotateMatrix()
	{
		right.cross(getDirection(), getUpper());
		rotateMatrix.setM00(right.getX());
		rotateMatrix.setM01(getUpperX());
		rotateMatrix.setM02(-getDirectionX());
		rotateMatrix.setM10(right.getY());
		rotateMatrix.setM11(getUpperY());
		rotateMatrix.setM12(-getDirectionY());
		rotateMatrix.setM20(right.getZ());
		rotateMatrix.setM21(getUpperZ());
		rotateMatrix.setM22(-getDirectionZ());
	}

	abstract void draw();

	// just drawing method
	final void display(Texture textureTrail)
	{
		// Passes no models, so draw takes the sphere-only branch.
		draw(null, textureTrail);
	}

	// draw model
	final void draw(ArrayList<Model3d> models, Texture textureTrail)
	{
		// draw once
		glutil.getGl().glPushMatrix();

		// model-view matrix
		right.cross(getDirection(), getUpper());
		// Column-major 4x4 with translation in m[12..14]. The first column is -right, so the
		// default pose maps model x to -x, whereas rotateMatrix maps part offsets to +x.
		m[0] = -right.getX();  m[4] = getUpperX();  m[ 8] = -getDirectionX();  m[12] = getPositionX();
		m[1] = -right.getY();  m[5] = getUpperY();  m[ 9] = -getDirectionY();  m[13] = getPositionY();
		m[2] = -right.getZ();  m[6] = getUpperZ();  m[10] = -getDirectionZ();  m[14] = getPositionZ();
		m[3] = 0.0;            m[7] = 0.0;          m[11] = 0.0;               m[15] = 1.0;
		glutil.getGl().glMultMatrixd(m, 0);

		// draw model
		if(models != null && models.size() > 0){
			// Models and text are drawn inside the pushed matrix, so text offsets are in the
			// object's local frame.
			Model3d.drawModelsLoop(models);
		}

		// display text
		if(texts.size() > 0){
			game.glutil.getTextRenderer3().begin3DRendering();
			game.glutil.getTextRenderer3().setColor(textColor[0], textColor[1], textColor[2], textColor[3]);
			for(TextTexture text : texts){
				game.glutil.getTextRenderer3().draw3D(text.getString(), text.getOffsetX(), text.getOffsetY(), text.getOffsetZ(), text.getScale());
			}
			game.glutil.getTextRenderer3().end3DRendering();
		}

		// restore
		glutil.getGl().glPopMatrix();

		// draw display
		if(models == null || models.size() <= 0){
			// Parts are drawn after the matrix is popped because part placement already uses the
			// pose. With no models the spheres themselves are the visible body; otherwise
			// collisionBoundDisplay decides what extra to draw.
			if(drawTrail){
				for(BallPart part : ballParts){
					part.drawBySphereWithTrail(textureTrail);
				}
			} else {
				for(BallPart part : ballParts){
					part.drawBySphereTrailless();
				}
			}
		} else {
			collisionBoundDisplay(textureTrail);
		}
	}

	final void collisionBoundDisplay(Texture textureTrail)
	{
		// ALWAYS draws half-transparent spheres colored by the durability ratio. For example,
		// durabilityMax 10 and durability 7.5 gives red 0.25 and green 0.75.
		switch(game.getCollisionBoundaryDisplay()){
		case ALWAYS:
			for(BallPart part : ballParts){
				part.setAlpha(0.5f);
				part.setColorReflect((float)((durabilityMax-durability) / durabilityMax), (float)(durability / durabilityMax), 0.0f);
				if(drawTrail){
					part.drawBySphereWithTrail(textureTrail);
				} else {
					part.drawBySphereTrailless();
				}
			}
			break;
		case DETECT:
			// Hit spheres show only while the damage timer is positive. Once it has run out, only
			// trails are drawn, and the timer is clamped to 0 so it does not keep falling.
			if(damagedDisplayTime > 0.0){
				for(BallPart part : ballParts){
					part.setColorReflect((float)((durabilityMax-durability) / durabilityMax), (float)(durability / durabilityMax), 0.0f);
					part.setAlpha(0.5f * (float)(damagedDisplayTime / damagedDisplayTimeMax));
					if(drawTrail){
						part.drawBySphereWithTrail(textureTrail);
					} else {
						part.drawBySphereTrailless();
					}
				}
			}
			else
			{
				if(drawTrail){
					for(BallPart part : ballParts){
						part.drawTrail(textureTrail);
					}
				}
				damagedDisplayTime = 0.0;
			}
			break;
		case NONE:
		default:
			if(drawTrail){
				for(BallPart part : ballParts){
					part.drawTrail(textureTrail);
				}
			}
			break;
		}
	}

	/**
	 * The color setters below reach only the parts present now; parts added later are not touched.
	 */
	void setColorDefault(float r, float g, float b, float a)
	{
		for(BallPart part : ballParts){
			part.setColorDefault(r, g, b, a);
		}
	}

	void setColorDefault(float r, float g, float b)
	{
		setColorDefault(r, g, b, 1.0f);
	}

	void setSpecular(float r, float g, float b, float a)
	{
		for(BallPart part : ballParts){
			part.setSpecular(r, g, b, a);
		}
	}

	void setDiffuse(float r, float g, float b, float a)
	{
		for(BallPart part : ballParts){
			part.setDiffuse(r, g, b, a);
		}
	}

	void setAmbient(float r, float g, float b, float a)
	{
		for(BallPart part : ballParts){
			part.setAmbient(r, g, b, a);
		}
	}

	void setEmission(float r, float g, float b, float a)
	{
		for(BallPart part : ballParts){
			part.setEmission(r, g, b, a);
		}
	}

	/**
	 * Tests every pair of parts, including parts marked through. The summed velocity changes are
	 * averaged over the hit count, and the absolute kinetic-energy change becomes damage for each
	 * side that had a hit part whose faction is not NONE. Returns the energy change, or 0 on no
	 * hit or NaN.
	 */
	final double collisionDamage(Balls that)
	{
		rThisSum.set(0,0,0);
		rThatSum.set(0,0,0);
		int numCollision = 0;
		int numCollisionCoreThis = 0;
		int numCollisionCoreThat = 0;
		final double mThis = getMass();
		final double mThat = that.getMass();
		// Taken before any velocity changes at the end of the method; otherwise the difference
		// would always be zero.
		final double energyBefore = getEnergy(mThis) + that.getEnergy(mThat);
		for(BallPart partThis : ballParts){
			for(BallPart partThat : that.ballParts){
				rThis.set(0,0,0);
				rThat.set(0,0,0);
				if(partThis.collisionNoDamage(partThat, mThis, mThat, rThis, rThat, tmp)){
					numCollision++;
					if(partThis.getFaction() != Faction.NONE){
						numCollisionCoreThis++;
					}
					if(partThat.getFaction() != Faction.NONE){
						numCollisionCoreThat++;
					}
					rThisSum.add(rThis);
					rThatSum.add(rThat);
				}
			}
		}
		if(numCollision > 0){
			// Dividing by the hit count keeps overlapping parts from multiplying the response.
			// Three hits summing to (3,0,0) add (1,0,0).
			getVelocityPerSec().scaleAdd(1.0/numCollision, rThisSum, getVelocityPerSec());
			that.getVelocityPerSec().scaleAdd(1.0/numCollision, rThatSum, that.getVelocityPerSec());
			final double energyAfter = getEnergy(mThis) + that.getEnergy(mThat);
			if(Double.isNaN(energyAfter))return 0;
			final double energyDiff = Math.abs(energyBefore - energyAfter);
			if(Double.isNaN(energyDiff))return 0;
			if(numCollisionCoreThis > 0)damage(energyDiff);
			if(numCollisionCoreThat > 0)that.damage(energyDiff);
			return energyDiff;
		} else {
			return 0;
		}
	}

	/**
	 * Velocity-only exchange that ignores through parts. Returns true when any pair touched.
	 */
	final boolean collisionReflect(Balls that)
	{
		boolean result = false;

		rThisSum.set(0,0,0);
		rThatSum.set(0,0,0);
		int numCollision = 0;
		final double mThis = getMass();
		final double mThat = that.getMass();

		for(BallPart partThis : ballParts){
			if(partThis.isThrough())continue;// invalid part
			for(BallPart partThat : that.ballParts){
				if(partThat.isThrough())continue;// invalid part
				rThis.set(0,0,0);
				rThat.set(0,0,0);
				if(partThis.collisionNoDamage(partThat, mThis, mThat, rThis, rThat, tmp)){
					numCollision++;
					rThisSum.add(rThis);
					rThatSum.add(rThat);
					result = true;
				}
			}
		}
		if(numCollision > 0){
			getVelocityPerSec().scaleAdd(1.0/numCollision, rThisSum, getVelocityPerSec());
			that.getVelocityPerSec().scaleAdd(1.0/numCollision, rThatSum, that.getVelocityPerSec());
		}
		return result;
	}

	/**
	 * Returns on the first touching pair; through parts are not skipped here.
	 */
	final boolean collisionDetect(Balls that)
	{
		for(BallPart partThis : ballParts){
			for(BallPart partThat : that.ballParts){
				if(partThis.collisionDecide(partThat, pThis, pThat, tmp)){
					return true;
				}
			}
		}
		return false;
	}

	final boolean collisionDetect(SphereSweptLine that)
	{
		for(BallPart partThis : ballParts){
			if(partThis.collisionDecide(that, pThis, pThat, tmp)){
				return true;
			}
		}
		return false;
	}

	final Faction getFaction()
	{
		return faction;
	}

	final double collisionDamage(BallMoving that)
	{
		// Uses this object's own workspace.
		return collisionDamage(that, tmp);
	}

	/**
	 * A caller can pass its own workspace. The other body takes damage on any hit, while this
	 * object is damaged only if a hit part has a faction. On NaN energy it logs the sums to stderr
	 * and returns -1; with no hit it returns 0.
	 */
	final double collisionDamage(BallMoving that, WorkSpace tmp)
	{
		tmp.rThisSum.set(0,0,0);
		tmp.rThatSum.set(0,0,0);
		int numCollision = 0;
		int numCollisionDamage = 0;
		final double mThis = getMass();
		final double mThat = that.getMass();
		final double energyBefore = getEnergy(mThis) + that.getEnergy();
		for(BallPart partThis : ballParts){
			if(partThis.collisionNoDamage(that, mThis, mThat, tmp.rThis, tmp.rThat, tmp)){
				numCollision++;
				if(partThis.getFaction() != Faction.NONE){
					numCollisionDamage++;
				}
				tmp.rThisSum.add(tmp.rThis);
				tmp.rThatSum.add(tmp.rThat);
			}
		}

		if(numCollision > 0){
			final double reciprocal = 1.0/numCollision;
			addVelocityPerSec(reciprocal, tmp.rThisSum);
			that.addVelocityPerSec(reciprocal, tmp.rThatSum);
			final double energyAfter = getEnergy(mThis) + that.getEnergy();
			if(Double.isNaN(energyAfter)){
				final String method = getClass().getName() + "#collsionDamage(BallMoving, ...)";
				System.err.println(method + " energyAfter : " + energyAfter);
				System.err.println(method + " rThisSum    : " + tmp.rThisSum);
				System.err.println(method + " rThatSum    : " + tmp.rThatSum);
				return -1;
			}
			final double energyDiff = Math.abs(energyBefore - energyAfter);
			if(Double.isNaN(energyDiff))return -1;
			if(numCollisionDamage > 0) damage(energyDiff);
			that.damage(energyDiff);
			return energyDiff;
		} else {
			return 0;
		}
	}

	/**
	 * Uses the signed energy change, so only a loss of energy damages this object, and only when a
	 * hit part has a faction. The other body is never damaged. A NaN energy still returns true if
	 * anything touched.
	 */
	final boolean collisionReflect(BallMoving that)
	{
		boolean result = false;

		rThisSum.set(0,0,0);
		rThatSum.set(0,0,0);

		int numCollision = 0;
		int numCollisionCore = 0;
		final double mThis = getMass();
		final double energyBefore = getEnergy(mThis) + that.getEnergy();

		for(BallPart partThis : ballParts){
			rThis.set(0,0,0);
			rThat.set(0,0,0);
			if(partThis.collisionNoDamage(that, mThis, that.mass, rThis, rThat, tmp)){
				numCollision++;
				if(partThis.getFaction() != Faction.NONE){
					numCollisionCore++;
				}
				rThisSum.add(rThis);
				rThatSum.add(rThat);
				result = true;
			}
		}

		if(numCollision > 0){
			getVelocityPerSec().scaleAdd(1.0/numCollision, rThisSum, getVelocityPerSec());
			that.getVelocityPerSec().scaleAdd(1.0/numCollision, rThatSum, that.getVelocityPerSec());
			final double energyAfter = getEnergy(mThis) + that.getEnergy();
			if(Double.isNaN(energyAfter))return true;
			final double energyDiff = energyBefore - energyAfter;
			if(Double.isNaN(energyDiff))return true;
			if(energyDiff > 0){
				if(numCollisionCore > 0) damage(energyDiff);
			}
		}
		return result;
	}


	/**
	 * Skips through parts and changes only velocities; durability is untouched.
	 */
	final boolean collisionNoDamage(BallMoving that)
	{
		boolean result = false;

		rThisSum.set(0,0,0);
		rThatSum.set(0,0,0);
		int numCollision = 0;
		final double mThis = getMass();

		for(BallPart partThis : ballParts){
			if(partThis.isThrough())continue;// invalid part
			rThis.set(0,0,0);
			rThat.set(0,0,0);
			if(partThis.collisionNoDamage(that, mThis, that.mass, rThis, rThat, tmp)){
				numCollision++;
				rThisSum.add(rThis);
				rThatSum.add(rThat);
				result = true;
			}
		}
		if(numCollision > 0){
			getVelocityPerSec().scaleAdd(1.0/numCollision, rThisSum, getVelocityPerSec());
			that.getVelocityPerSec().scaleAdd(1.0/numCollision, rThatSum, that.getVelocityPerSec());
		}
		return result;
	}

	final boolean collisionDetect(CylinderCapsule that)
	{
		for(BallPart partThis : ballParts){
			if(partThis.isThrough())continue;// invalid part
			if(partThis.collisionDecide(that, pThis, pThat, tmp)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Only this object's velocity changes. A part counts as hit when its own damage test returns
	 * more than 0, and any hit damages this object without a faction check. Returns 0 when nothing
	 * hit.
	 */
	final double collisionDamage(CylinderCapsule that)
	{
		rThisSum.set(0,0,0);
		int numCollision = 0;
		final double mThis = getMass();
		final double energyBefore = getEnergy(mThis);
		for(BallPart partThis : ballParts){
			rThis.set(0,0,0);
			rThat.set(0,0,0);
			if(partThis.collisionDamage(that, mThis, rThis, pThis, pThat, tmp) > 0.0){
				numCollision++;
				rThisSum.add(rThis);
			}
		}
		if(numCollision > 0){
			getVelocityPerSec().scaleAdd(1.0/numCollision, rThisSum, getVelocityPerSec());
			final double energyAfter = getEnergy(mThis);
			if(Double.isNaN(energyAfter))return 0;
			final double energyDiff = Math.abs(energyBefore - energyAfter);
			if(Double.isNaN(energyDiff))return 0;
			damage(energyDiff);
			return energyDiff;
		} else {
			return 0;
		}
	}

	final boolean collisionNoDamage(CylinderCapsule that)
	{
		boolean result = false;

		rThisSum.set(0,0,0);
		int numCollision = 0;

		for(BallPart partThis : ballParts){
			if(partThis.isThrough())continue;// invalid part
			rThis.set(0,0,0);
			if(partThis.collisionNoDamage(that, rThis, tmp)){
				numCollision++;
				rThisSum.add(rThis);
				result = true;
			}
		}

		if(numCollision > 0){
			getVelocityPerSec().scaleAdd(1.0/numCollision, rThisSum, getVelocityPerSec());
		}

		return result;
	}


	/**
	 * A part counts as hit when its test returns 0 or more. Unlike the capsule version, no hit
	 * returns -1, so callers can tell no contact apart from a contact with no energy change.
	 */
	final double collisionDamage(Sphere that)
	{
		rThisSum.set(0,0,0);
		int numCollision = 0;
		final double mThis = getMass();
		final double energyBefore = getEnergy(mThis);
		for(BallPart partThis : ballParts){
			rThis.set(0,0,0);
			if(partThis.collisionDamage(that, mThis, rThis, tmp) >= 0){
				numCollision++;
				rThisSum.add(rThis);
			}
		}
		if(numCollision > 0){
			getVelocityPerSec().scaleAdd(1.0/numCollision, rThisSum, getVelocityPerSec());
			final double energyAfter = getEnergy(mThis);
			if(Double.isNaN(energyAfter))return 0;
			final double energyDiff = Math.abs(energyBefore - energyAfter);
			if(Double.isNaN(energyDiff))return 0;
			damage(energyDiff);
			return energyDiff;
		} else {
			return -1;
		}
	}

	final boolean collisionNoDamage(Sphere that)
	{
		boolean result = false;

		rThisSum.set(0,0,0);
		int numCollision = 0;

		for(BallPart partThis : ballParts){
			if(partThis.isThrough())continue;// invalid part
			rThis.set(0,0,0);
			// The sphere case uses the part's reflect test rather than collisionNoDamage.
			if(partThis.collisionReflect(that, rThis, tmp)){
				numCollision++;
				rThisSum.add(rThis);
				result = true;
			}
		}

		if(numCollision > 0){
			addVelocityPerSec(1.0/numCollision, rThisSum);
		}
		return result;
	}

	/**
	 * The box computes the response and receives the part first. rThis collects this object's
	 * change, and rThat is filled but not used. No hit returns -1.
	 */
	final double collisionDamage(AxisAlignedBoundingBox that)
	{
		rThisSum.set(0,0,0);
		int numCollision = 0;
		final double mThis = getMass();
		final double energyBefore = getEnergy(mThis);
		for(BallPart partThis : ballParts){
			rThis.set(0,0,0);
			rThat.set(0,0,0);
			if(that.collisionDamage(partThis, rThat, rThis, mThis, tmp) >= 0){
				numCollision++;
				rThisSum.add(rThis);
			}
		}
		if(numCollision > 0){
			getVelocityPerSec().scaleAdd(1.0/numCollision, rThisSum, getVelocityPerSec());
			final double energyAfter = getEnergy(mThis);
			if(Double.isNaN(energyAfter))return 0;
			final double energyDiff = Math.abs(energyBefore - energyAfter);
			if(Double.isNaN(energyDiff))return 0;
			damage(energyDiff);
			return energyDiff;
		} else {
			return -1;
		}
	}

	final boolean collisionNoDamage(AxisAlignedBoundingBox that)
	{
		boolean result = false;

		rThisSum.set(0,0,0);
		int numCollision = 0;
		final double mThis = getMass();

		for(BallPart partThis : ballParts){
			if(partThis.isThrough())continue;// invalid part
			rThis.set(0,0,0);
			rThat.set(0,0,0);
			if(that.collisionNoDamage(partThis, rThat, rThis, mThis, tmp)){
				numCollision++;
				rThisSum.add(rThis);
				result = true;
			}
		}

		if(numCollision > 0){
			getVelocityPerSec().scaleAdd(1.0/numCollision, rThisSum, getVelocityPerSec());
		}

		return result;
	}

	final boolean collisionDetect(AxisAlignedBoundingBox that)
	{
		for(BallPart partThis : ballParts){
			if(partThis.isThrough())continue;// invalid part
			if(that.collisionDetect(partThis, tmp)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Delegates to the center-and-radius test, so through parts are skipped here as well.
	 */
	final boolean collisionDetect(Sphere sphere)
	{
		return collisionDetect(
				sphere.getCenter(),
				sphere.getRadius());
	}

	final boolean collisionDetect(Point3dbl center, double radius)
	{
		for(BallPart partThis : ballParts){
			if(partThis.isThrough())continue;// invalid part
			if(partThis.collisionDetect(center, radius, tmp)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Same loop as collisionDetect(center, radius), but uses the part's collisionDetectP1 test,
	 * which takes no workspace.
	 */
	final boolean collisionDetectP1(Point3dbl center, double radius)
	{
		for(BallPart partThis : ballParts){
			if(partThis.isThrough())continue;// invalid part
			if(partThis.collisionDetectP1(center, radius)){
				return true;
			}
		}
		return false;
	}

	@Override
	public final double getDurability()
	{
		return durability;
	}

	final void setDurability(double d)
	{
		durability = d;
	}

	final double getMass()
	{
		return mass;
	}

	@Override
	public final void setMass(double mass)
	{
		this.mass = mass;
	}

	/**
	 * Kinetic energy 0.5*m*|v|^2. For example, mass 2 and velocity (3,4,0) gives 25. The overload
	 * lets collision code reuse a mass read once before its loop.
	 */
	final double getEnergy()
	{
		return 0.5 * getMass() * getVelocityPerSec().lengthSquared();
	}

	final double getEnergy(double mass)
	{
		return 0.5 * mass * getVelocityPerSec().lengthSquared();
	}


	final BallPart getPart(int i)
	{
		return ballParts.get(i);
	}

	final double getRadius(int i)
	{
		return ballParts.get(i).getRadius();
	}


	final Point3dbl getP0(int i)
	{
		return ballParts.get(i).getP0();
	}

	final Point3dbl getP1(int i)
	{
		return ballParts.get(i).getP1();
	}

	@Override
	public final Point3dbl getPosition()
	{
		return super.getPosition();
	}

	@Override
	public final Vector3dbl getDirection()
	{
		return super.getDirection();
	}

	@Override
	public final Vector3dbl getUpper()
	{
		return super.getUpper();
	}

	@Override
	public final Vector3dbl getVelocity()
	{
		return super.getVelocityPerSec();
	}

	abstract Point3dbl getWeakPoint();

	final int getSize()
	{
		return numBall;
	}

	/**
	 * No clamping. At durability 1.0, damage 0.3 leaves 0.7 and plays the sound; damage 1.2 leaves
	 * -0.2 with no sound. The display timer restarts either way.
	 */
	final void damage(double d)
	{
		durability -= d;
		if(damageSound != null && durability > 0.0)damageSound.play();
		damagedDisplayTime = damagedDisplayTimeMax;
	}

	@Override
	public final void setSoundDamage(String filename)
	{
		// An empty name clears the sound, and a null name throws NullPointerException from
		// isEmpty.
		if(filename.isEmpty()){
			damageSound = null;
			return;
		}

		AudioEngine tmp = AudioEngine.getInstance(
				Game.getInstance().getStage().getRootElementCommon(),
				Game.getInstance().getStage().getRootElement(),
				filename);
		// A failed lookup keeps the previous sound rather than clearing it.
		if(tmp != null)damageSound = tmp;
	}

	@Override
	public final void setSoundExplode(String filename)
	{
		if(filename.isEmpty()){
			explodeSound = null;
			return;
		}

		AudioEngine tmp = AudioEngine.getInstance(
				Game.getInstance().getStage().getRootElementCommon(),
				Game.getInstance().getStage().getRootElement(),
				filename);
		if(tmp != null)explodeSound = tmp;
	}

	/**
	 * Plays the explosion sound if one is set and logs start and end to stdout. It neither removes
	 * parts nor spawns explosions.
	 */
	final void explode()
	{
		final String method = getClass().getName() + "#explode()";

		System.out.println(method + " start");
		if(explodeSound != null)explodeSound.play();
		System.out.println(method + " end");
	}

	@Override
	public final void setE(double e)
	{
		for(BallPart part : ballParts){
			part.setE(e);
		}
	}

	@Override
	public final void setK(double k)
	{
		for(BallPart part : ballParts){
			part.setK(k);
		}
	}

	/**
	 * Parts added afterwards keep whatever faction they had. Because the damage paths check each
	 * part's faction, call this after the parts are added.
	 */
	final void setFaction(Faction faction)
	{
		this.faction = faction;
		for(BallPart part : ballParts){
			part.setFaction(faction);
		}
	}

	/**
	 * Sets the base state first and then mirrors it onto every current part; the same holds for
	 * setAlive and setDying.
	 */
	@Override
	final void setDead()
	{
		super.setDead();

		for(BallPart partThis : ballParts){
			partThis.setDead();
		}
	}

	@Override
	final void setAlive()
	{
		super.setAlive();

		for(BallPart partThis : ballParts){
			partThis.setAlive();
		}
	}

	@Override
	final void setDying()
	{
		super.setDying();

		for(BallPart partThis : ballParts){
			partThis.setDying();
		}
	}

	@Override
	public final boolean isAlive()
	{
		return super.isAlive();
	}

	@Override
	public final boolean isDead()
	{
		return super.isDead();
	}

	final void resetTrailPosition(Point3dbl position)
	{
		for(BallPart partThis : ballParts){
			partThis.resetTrailPosition(position);
		}
	}

	final void setTextColor(float r, float g, float b)
	{
		setTextColor(r, g, b, 1.0f);
	}

	final void setTextColor(float r, float g, float b, float a)
	{
		textColor[0] = r;
		textColor[1] = g;
		textColor[2] = b;
		textColor[3] = a;
	}

	/**
	 * Each axis is uniform in [c - r, c + r). With center x 0, r 10 and nextDouble 0.25, x is
	 * 0.25*20 - 10 = -5. It goes through setPosition, so the parts follow.
	 */
	final void setPositionRandom(Point3dbl center, double radius, Random random)
	{
		final double x = center.getX() + random.nextDouble() * radius * 2.0 - radius;
		final double y = center.getY() + random.nextDouble() * radius * 2.0 - radius;
		final double z = center.getZ() + random.nextDouble() * radius * 2.0 - radius;
		setPosition(x, y, z);
	}

	/**
	 * Stores the object radius only; it does not resize any part.
	 */
	public void setRadius(double radius)
	{
		this.radius = radius;
	}

	@Override
	public double getRadius()
	{
		return radius;
	}

	@Override
	public final double getDurabilityMax()
	{
		return durabilityMax;
	}

	@Override
	public final void setDurabilityMax(double durabilityMax)
	{
		this.durabilityMax = durabilityMax;
		this.durability = durabilityMax;
	}

	final void resetDurability()
	{
		durability = durabilityMax;
	}

	final boolean isTargetToDestroy()
	{
		return targetToDestroy;
	}

	/**
	 * Returns this object, which the builder constructor hands to each gun as its shooter.
	 */
	@Override
	public final FirstPersonView getFirstPersonView()
	{
		return this;
	}

	final boolean isDrawTrail()
	{
		return drawTrail;
	}

	final void setDrawTrail(boolean drawTrail)
	{
		this.drawTrail = drawTrail;
	}

	/**
	 * Each gun appends its bullets to the shared list passed in; progress is logged to stdout.
	 */
	@Override
	public void bulletsEntry(ArrayList<BallMoving> bulltesGlobal)
	{
		final String method = getClass().getName() + "#bulletsEntry(" + "bulletsGlobal" + ")";

		System.out.println(method + " start");
		for(GunBullet gun : gunBullets){
			gun.bulletsEntry(bulltesGlobal);
		}
		System.out.println(method + " end");
	}

	@Override
	public void missilesEntry(ArrayList<Missile> bulletsGlobal)
	{
		final String method = getClass().getName() + "#missilesEntry(" + "bulletsGlobal" + ")";

		System.out.println(method + " start");
		for(GunMissile gun : gunMissiles){
			gun.missilesEntry(bulletsGlobal);
		}
		System.out.println(method + " end");
	}

	@Override
	public void bulletsEntry(Group group)
	{
	}

	/**
	 * Clears the missile lock after the base reset. missileLockedTime keeps its value.
	 */
	@Override
	public void reset()
	{
		super.reset();

		setMissileLocked(false);
	}

	/**
	 * Applies to current parts only, like setE and setK.
	 */
	@Override
	public final void setFriction(double friction)
	{
		for(BallPart partThis : ballParts){
			partThis.setFriction(friction);
		}
	}

	@Override
	public boolean isMissileLocked()
	{
		return missileLocked;
	}

	@Override
	public void setMissileLocked(boolean lock)
	{
		missileLocked = lock;
	}

	final int getPhaseStart()
	{
		return phaseStart;
	}

	final int getPhaseEnd()
	{
		return phaseEnd;
	}

	final void setPhaseStart(int phaseStart)
	{
		this.phaseStart = phaseStart;
	}

	final void setPhaseEnd(int phaseEnd)
	{
		this.phaseEnd = phaseEnd;
	}

	@Override
	public double getMissileLockedTime()
	{
		return missileLockedTime;
	}

	@Override
	public final void setMissileLockedTime(double missileLockedTime)
	{
		this.missileLockedTime = missileLockedTime;
	}
}
