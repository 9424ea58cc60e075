/*
 * Player-controlled ship that owns its bullet guns, its two kinds of cannon, three
 * missile-launcher sets and five friend launchers, and that aims missiles by locking onto foes.
 * The static load reads skins, boundary models, cannon builders, the trail texture and the
 * Shooter.Builder from a common and a stage XML root. That state is shared by every instance, so
 * load must run before instances are reset. reset sets pose and physics, then builds the guns from
 * Own.properties and the Own element of Stage.xml, and wires them to the game's global bullet
 * lists. Each frame, update advances motion, the speed-change counter, the guns and the missile
 * lock-on states, and draw turns that counter into a bone-animation blend.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Own extends BallMovingOriented {

	/**
	 * SLOW and FAST index skinsWhole, boneFrameIndexMax and countChangeSign; SPEED, equal to 2, is
	 * how many speeds there are.
	 */
	private static final int SLOW = 0;
	private static final int FAST = 1;
	private static final int SPEED = FAST + 1;

	/**
	 * Tag name used by load and loadGunCannons to find this class's elements in both XML roots.
	 */
	private static final String className = Own.class.getName();

	/**
	 * Shared by all instances and passed to super by Own(double); load resets it and then feeds it
	 * both roots.
	 */
	private static final Shooter.Builder builder = new Shooter.Builder();
	/**
	 * Null until load; draw passes it only when it draws the ship with a trail.
	 */
	private static Texture textureTrail = null;
	
	/**
	 * 2^16 = 65536, the maximum durability for every difficulty except sudden death, unless
	 * setDurabilityInitEasy changes it for one instance.
	 */
	private static final double durabilityDefault = (double)(1L << 16);
	private        double durabilityInitEasy = durabilityDefault;
	private static final double massDefault      = 1.0;
	private static final double radiusDefault    = 1.0;

	/**
	 * Smallest positive double, so sudden death sets a maximum just above zero rather than exactly
	 * zero.
	 */
	private static final double durabilityInitSuddenDeath = Double.MIN_VALUE;

	/**
	 * 1 − 0.5^8 = 1 − 1/256 = 0.99609375; reset applies these to movement and spin.
	 */
	private static final double inertiaMove = 1.0 - Math.pow(0.5, 8.0);
	private static final double inertiaSpin = 1.0 - Math.pow(0.5, 8.0);

	
	/**
	 * All five gauges are 8 characters; getReadyGunString returns FULL when ready and a tail of
	 * YET while waiting.
	 */
	static final String GUN_READY_GAGE_FULL     = "********";
	static final String GUN_READY_GAGE_YET      = "--------";
	static final String GUN_READY_GAGE_CHARGING = ">>>>>>>>";
	static final String GUN_READY_GAGE_CHARGED  = "########";
	static final String GUN_READY_GAGE_OVER     = "xxxxxxxx";
	
	/**
	 * 8.0; scales a readiness fraction into a character count of the gauge.
	 */
	static final double GUN_READY_GAGE_WIDTH = (double)GUN_READY_GAGE_FULL.length();
	
	/**
	 * Static and shared: set by initClass and load, and read by the constructors and whenever
	 * skins are scaled.
	 */
	private static double radiusCommon = radiusDefault;
	/**
	 * Static, so the last reset or setSkin call on any instance decides which skin list every Own
	 * draws.
	 */
	private static ArrayList<Model3d> skinsCurrent = null;
	/**
	 * The static block adds the SLOW list first and the FAST list second, so list order must match
	 * the values 0 and 1.
	 */
	private static final ArrayList<ArrayList<Model3d>> skinsWhole = new ArrayList<>(SPEED);
	static {
		builder.mass(massDefault).durability(durabilityDefault);
		skinsWhole.add(new ArrayList<Model3d>(0));
		skinsWhole.add(new ArrayList<Model3d>(0));
	}
	/**
	 * Extra models passed to every draw call beside the skins.
	 */
	private static ArrayList<Model3d> boundaries = new ArrayList<>(0);
	/**
	 * Highest bone frame index among each speed's skins; draw reads only the SLOW entry, and
	 * addModels forces the FAST entry to 0.
	 */
	private static final int[] boneFrameIndexMax = new int[SPEED];
	/**
	 * Indexed by game.speedCurrent: 0 gives −1 and 1 gives +1; any other speed value would fall
	 * outside the array.
	 */
	private static final int[] countChangeSign = {-1, +1};

	/**
	 * Grows while the game runs fast and shrinks while slow; update clamps it at 0 and draw clamps
	 * it at the last SLOW frame.
	 */
	private double countChangeSecond;

	private GunFriendChase      gunFriendChase;
	private GunFriendTrace      gunFriendTrace;
	private GunFriendAround     gunFriendAround;
	private GunFriendStandstill gunFriendStandstill;
	private GunFriendIntercept  gunFriendIntercept;
	private GunSpiralTwin gunSpiralTwin;
	private GunCharge     gunCharge;

	/**
	 * Slots of readyGun, in the order bullet, missile, cannon, friend.
	 */
	private static final int GUN_BULLET  = 0;
	private static final int GUN_MISSILE = GUN_BULLET  + 1;
	private static final int GUN_CANNON  = GUN_MISSILE + 1;
	private static final int GUN_FRIEND  = GUN_CANNON  + 1;

	/**
	 * Mirror the latest setTrigger calls; triggerCannon feeds the charge gun in update and
	 * triggerMissile gates missile firing.
	 */
	private boolean triggerGun      = false;
	private boolean triggerCannon   = false;
	private boolean triggerMissile  = false;
	private boolean triggerFriend   = false;

	/**
	 * A positive value means the gun is still waiting and zero or less means ready, as read by
	 * getReadyGunString and updateMissile.
	 */
	private final double[] readyGun = { 0.0, 0.0, 0.0, 0.0 };
	private final int numGun = readyGun.length;

	/**
	 * Seeded with 0 and reseeded in reset, so the random missile directions repeat after every
	 * reset.
	 */
	private final Random random = new Random(0L);

	private static final ArrayList<Model3d> muzzleFlashModels = new ArrayList<Model3d>(0);
	private static final ArrayList<Model3d> muzzleFlashModelsCannon = new ArrayList<Model3d>(0);
	/**
	 * Filled by load; only the first cannon builder becomes gunCharge in reset.
	 */
	private static final ArrayList<Model3d> chargingModelsCannon = new ArrayList<Model3d>(0);
	private static final ArrayList<GunCharge.BuilderGunCharge> buildersGunCannon = new ArrayList<>(0);

	/**
	 * Lock-on candidate: the foe being tracked and the index of the launcher whose bullet holds
	 * it, or −1 when there is none.
	 */
	private int missileTargetCandidateIndex = -1;
	private Shooter missileTargetCandidate = null;
	/**
	 * missileLockOnCount adds up in-range time toward a full lock, and missileLockingCount
	 * restarts the locking sound each interval.
	 */
	private double missileLockOnCount  = 0.0;
	private double missileLockingCount = 0.0;
	/**
	 * 0.125 and 0.375 seconds by default; reset recomputes the locking interval as a third of the
	 * lock time read from XML.
	 */
	private double missileLockingCountMax = 0.125;
	private double missileLockOnCountMax = missileLockingCountMax * 3.0;
	private double missileLockDistance = 512.0;
	/**
	 * Widest angle between the view direction and a foe that still counts for locking, compared
	 * with Vector3dbl.angle results.
	 */
	static final double missileLockAngle = 0.5;

	/**
	 * Scratch vector reused by every target test, so the searches allocate nothing per foe.
	 */
	private final Vector3dbl targetDirectionTmp = new Vector3dbl();
	/**
	 * Default sounds; setSoundLocking and setSoundLocked replace them only with non-null
	 * instances.
	 */
	private AudioEngine locking = AudioEngine.getInstance(null, null, "locking.wav");
	private AudioEngine locked  = AudioEngine.getInstance(null, null, "locked.wav" );
	/**
	 * Foes fully locked since the last release; missileLockRelease clears their lock flags.
	 */
	private final ArrayList<Shooter> missileTargetLocked = new ArrayList<Shooter>(0);

	/**
	 * Without arguments, initClass uses the current radiusCommon and the class name as the model
	 * name.
	 */
	static final void initClass() {
		initClass(radiusCommon);
	}
	static final void initClass(double radius) {
		initClass(radius, Own.class.getName());
	}
	/**
	 * The radius is stored before addModels because skins are scaled with radiusCommon.
	 */
	static final void initClass(final double radius, final String modelName) {
		final String method = Own.class.getName() + "#initClass(" + radius + ", " + modelName + ")";
		System.out.println(method + " start");
		radiusCommon = radius;
		addModels(modelName);
		System.out.println(method + " end");
	}
	/**
	 * Appends skins for a model name to both speed lists and updates the frame maxima; it appends
	 * and never clears, so repeated calls accumulate.
	 */
	static final void addModels(String modelName) {
		final String method = Own.class.getName() + "#addModels(" + modelName + ")";
		System.out.println(method + " start");
		// A null or empty name falls back to the class name, "Own".
		if (modelName == null) {
			modelName = Own.class.getName();
		} else if (modelName.isEmpty()) {
			modelName = Own.class.getName();
		}
		System.out.println(method + " skinsWhole.get(SLOW).size() " + skinsWhole.get(SLOW).size());
		System.out.println(method + " skinsWhole.get(FAST).size() " + skinsWhole.get(FAST).size());
		// Suffixed names are tried first; for example "Own" becomes "Own_SLOW" and "Own_FAST". An
		// empty returned list is read as nothing loaded.
		ArrayList<Model3d> resultSlow = Model3d.addSkinsCommon(modelName + "_SLOW"
				, radiusCommon, false, skinsWhole.get(SLOW));
		ArrayList<Model3d> resultFast = Model3d.addSkinsCommon(modelName + "_FAST"
				, radiusCommon, false, skinsWhole.get(FAST));
		// With no slow-specific skins, the plain name is loaded as the SLOW skin.
		if (resultSlow.size() <= 0) {
			resultSlow = Model3d.addSkinsCommon(modelName, radiusCommon, false, skinsWhole.get(SLOW));
		}
		// Each speed borrows from the other when it got nothing: FAST takes the slow result, and
		// if both slow attempts failed SLOW takes the fast result. If all three loads were empty,
		// both lists stay unchanged.
		if (resultFast.size() <= 0) { skinsWhole.get(FAST).addAll(resultSlow); }
		if (resultSlow.size() <= 0) { skinsWhole.get(SLOW).addAll(resultFast); }
		for (int i = SLOW; i <= FAST; i++) {
			for (int f = 0; f < skinsWhole.get(i).size(); f++) {
				if (boneFrameIndexMax[i] < skinsWhole.get(i).get(f).getFrameIndexMax()) {
					boneFrameIndexMax[i] = skinsWhole.get(i).get(f).getFrameIndexMax();
				}
			}
		System.out.println(method + " boneFrameIndexMax[" + i + "]:" + boneFrameIndexMax[i]);
		}
		// Reset after the scan, so FAST frames never drive the animation.
		boneFrameIndexMax[FAST] = 0;
		System.out.println(method + " skinsWhole.get(SLOW).size() " + skinsWhole.get(SLOW).size());
		System.out.println(method + " skinsWhole.get(FAST).size() " + skinsWhole.get(FAST).size());
		System.out.println(method + " end");
	}
	/**
	 * Rebuilds all shared class state from a common root and a stage root; the common root goes
	 * first and the stage root is added after it.
	 */
	static final void load(final Element rootCommon, final Element root) {
		final String method = Own.class.getName() + "#load(" + rootCommon + "," + root + ")";
		System.out.println(method + " start");
		// Clearing first keeps a second load from stacking the previous stage's skins and
		// settings.
		skinsWhole.get(SLOW).clear();
		skinsWhole.get(FAST).clear();
		builder.reset();
		// The radius goes back to default here, so the skins loaded just below are scaled with the
		// default radius; the radius from XML is applied only by loadRadius afterwards.
		builder.mass(massDefault).durability(durabilityDefault).radius(radiusCommon = radiusDefault);
		textureTrail = null;
		{
			ArrayList<String> modelPaths = XMLUtility.getModelPaths(rootCommon, className);
			modelPaths.addAll(XMLUtility.getModelPaths(       root, className));
			for (String path : modelPaths) {
				addModels(path);
			}
		}
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		{
			// Boundary paths come from both roots; null and empty paths are skipped.
			boundaries.clear();
			ArrayList<String> boundaryPaths
				= XMLUtility.getStrings(rootCommon, className, "boundary", "model");
			boundaryPaths.addAll(XMLUtility.getStrings(root, className, "boundary", "model"));
			for(String path : boundaryPaths){
				System.out.println(method + " boundary " + path);
				if (path == null) continue;
				if (path.isEmpty()) continue;
				Model3d.addSkinsCommon(path, radiusCommon, false, boundaries);
			}
		}
		{
			buildersGunCannon.clear();
			muzzleFlashModelsCannon.clear();
			chargingModelsCannon.clear();
			loadGunCannons(rootCommon, buildersGunCannon);
			loadGunCannons(       root, buildersGunCannon);
			System.out.println(method + " buildersGunCannon.size() " + buildersGunCannon.size());
			// Inside this loop, builder is the cannon builder and shadows the static
			// Shooter.Builder.
			for (GunBullet.BuilderGunBullet builder : buildersGunCannon) {
				for (String path : builder.getMuzzleFlashes()) {
					System.out.println(method + " cannon muzzleFlash " + path);
					if (path == null) continue;
					if (path.isEmpty()) continue;
					// Muzzle-flash and charging models use radiusDefault, not the loaded ship
					// radius.
					Model3d.addSkinsCommon(path, radiusDefault, false, muzzleFlashModelsCannon);
				}
				for (String path : builder.getChargings()) {
					System.out.println(method + " cannon charging " + path);
					if (path == null) continue;
					if (path.isEmpty()) continue;
					Model3d.addSkinsCommon(path, radiusDefault, false, chargingModelsCannon);
				}
			}
			// Guarantees at least one builder, so reset can always use get(0).
			if (buildersGunCannon.size() <= 0) { buildersGunCannon.add(new GunCharge.BuilderGunCharge()); }
			System.out.println(method + " muzzleFlashModelsCannon.size() " + muzzleFlashModelsCannon.size());
			System.out.println(method + "    chargingModelsCannon.size() " + chargingModelsCannon.size());
		}
		// The trail texture is looked up in the common root first; the stage-root lookup then gets
		// that result as its fallback.
		textureTrail = TextureUtil.loadTexture(rootCommon, root
				, XMLUtility.getString(rootCommon, className, "textureTrail", className));
		textureTrail = TextureUtil.loadTexture(root
				, XMLUtility.getString(       root, className, "textureTrail", className), textureTrail);
		// The Shooter builder reads the common root, then the stage root.
		builder.load(rootCommon, className);
		builder.load(root      , className);
		System.out.println(method + " end");
	}
	/**
	 * getElementsByTagName returns every descendant, so the parent check keeps only className
	 * elements directly under root; a null root does nothing.
	 */
	private static final void loadGunCannons(
			final Element root, final ArrayList<GunCharge.BuilderGunCharge> builders) {
		if(root == null) return;
		final NodeList nodes = root.getElementsByTagName(className);
		for(int n = 0; n < nodes.getLength(); n++){
			final Element node = (Element)nodes.item(n);
			if (node.getParentNode() == root) {
				XMLUtility.loadGunCharges(node, "cannon", builders);
			}
		}
	}

	/**
	 * speed must be SLOW or FAST; the chosen list is static, so it affects all instances.
	 */
	final void setSkin(final int speed) {
		skinsCurrent = skinsWhole.get(speed);
	}

	Own() {
		this(radiusCommon);
	}
	/**
	 * Built from the static builder, then put into the default pose by reset.
	 */
	public Own(double radius) {
		super(builder);
		reset();
	}
	/**
	 * Uses radiusCommon, then resets to the given position, direction and up vectors.
	 */
	Own(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		reset(px, py, pz, vx, vy, vz, ux, uy, uz);
	}
	Own(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		reset(position.x, position.y, position.z
			, direction.x, direction.y, direction.z
			, upper.x, upper.y, upper.z);
	}

	/**
	 * Default pose: at the origin, facing −Z with +Y up.
	 */
	@Override
	public final void reset() {
		final String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");
		reset(0.0, 0.0, 0.0, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
		System.out.println(method + " end");
	}
	/**
	 * Same orientation as reset(), placed at the given position.
	 */
	final void init(double px, double py, double pz) {
		final String method = getClass().getName() + "#init(" + px + "," + py + "," + pz + ")";
		System.out.println(method + " start");
		reset(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
		System.out.println(method + " end");
	}
	final void reset(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz) {
		final String method = getClass().getName() + "#reset(" + px + "," + py + "," + pz + ",  " + vx + "," + vy + "," + vz + ",  " + ux + "," + uy + "," + uz + ")";
		System.out.println(method + " start");
		System.out.println(method + " time " + new java.sql.Timestamp(System.currentTimeMillis()) + "[milli-sec]");
		// own may be null when Stage.xml has no Own element; each later use checks for that.
		final Element root = XMLUtility.getRoot("Stage.xml");
		final Element own = XMLUtility.getElementFirst(root, "Own");
		random.setSeed(0L);
		setPosition(px, py, pz);
		setDirection(vx, vy, vz);
		setUpper(ux, uy, uz);
		setAccelerationByDirection(0.0, 0.0, 0.0);
		setSpin(0.0, 0.0, 1.0, 0.0);
		setVelocityPerSec(0.0, 0.0, 0.0);
		setInertiaOfMove(inertiaMove);
		setInertiaSpin(inertiaSpin);
		setFriction(0.0);
		// Maximum durability follows the game's current difficulty.
		initDurability(game.getDifficulty());
		setE(0.5);
		setFaction(Faction.OWN);
		setSoundDamage("damage.wav");
		setSoundExplode("explode0.wav");
		setAlive();
		setTimeToLiveSecond(Double.MAX_VALUE);
		// Trail length is half a second of frames plus one; for example, 60 fps gives 31.
		initTrail((int)(game.getFramePerSecond() * 0.5) + 1);
		setTrailRadius(0.25);
		setTrailEmission(1.0f, 1.0f, 1.0f);
		skinsCurrent = skinsWhole.get(SLOW);
		countChangeSecond = 0.0;
		// Own.properties is read from the working directory; a missing or unreadable file leaves
		// properties empty, so every lookup falls back to its default.
		Properties properties = new Properties();
		try {
			try (FileReader reader = new FileReader(getClass().getName() + ".properties")) {
				properties.load(reader);
			}
		} catch (FileNotFoundException ex) {
		} catch (Exception ex) {
		}

		{	System.out.println(method + " gunBullets.size() " + gunBullets.size());
			// Guns are built only while the list is empty; later resets keep the existing guns and
			// only rebind them below.
			if (gunBullets.size() < 1) {
				int numGunBullet = 1;
				// At least one gun; a non-integer value makes Integer.valueOf throw
				// NumberFormatException, which nothing here catches.
				numGunBullet = Math.max(
						Integer.valueOf(properties.getProperty("numGunBullet", "1")), 1);
				System.out.println(method + " numGunBullet " + numGunBullet);
				for (int g = 0; g < numGunBullet; g++) {
					double[] offset = {0.0 , 0.0, 0.0}
					    , direction = {0.0 , 0.0, -1.0};
					// A per-gun key falls back to the shared key, then to a literal; for gun 2 the
					// lookup is gunBullet2OffsetX, then gunBulletOffsetX, then "0".
					offset[0] = Double.valueOf(properties.getProperty(
							"gunBullet" + g + "OffsetX"
							, properties.getProperty("gunBulletOffsetX", "0")));
					offset[1] = Double.valueOf(properties.getProperty(
							"gunBullet" + g + "OffsetY"
							, properties.getProperty("gunBulletOffsetY", "0")));
					offset[2] = Double.valueOf(properties.getProperty(
							"gunBullet" + g + "OffsetZ"
							, properties.getProperty("gunBulletOffsetZ", "0")));
					direction[0] = Double.valueOf(properties.getProperty(
							"gunBullet" + g + "DirectionX"
							, properties.getProperty("gunBulletDirectionX", "0")));
					direction[1] = Double.valueOf(properties.getProperty(
							"gunBullet" + g + "DirectionY"
							, properties.getProperty("gunBulletDirectionY", "0")));
					direction[2] = Double.valueOf(properties.getProperty(
							"gunBullet" + g + "DirectionZ"
							, properties.getProperty("gunBulletDirectionZ", "-1")));
					double 	muzzleSpeed    = 512.0
							,	bulletTimeToLive = 1.0
							,	interval = 0.125
							,	reload  = 1.0
							,	trailTime    = 0.0625
							,	bulletMass   = 0.25;
					int magazine = 8;
					GunBullet gun = new GunBullet(interval, bulletTimeToLive, trailTime, getFirstPersonView(), game.bulletsFriend);
					// Bullet mass is split across guns so a volley weighs 0.25 in total; two guns
					// give 0.125 each.
					gun.setBulletMass(bulletMass               / numGunBullet);
					gun.setBulletCoefficientOfRestitution(0.5);
					gun.setBulletInertia(1.0);
					gun.setBulletDurability(1.0);
					gun.setMuzzleVelocityPerSec(muzzleSpeed);
					gun.setMagazineCapacity(magazine);
					gun.setReloadTime(reload);
					gun.setAutoReload(true);
					gun.setMuzzleDirectionOffset(0.0, 0.0, -1.0);
					gun.setMuzzlePositionOffset(offset);
					gun.setMuzzleDirectionOffset(direction);
					gun.addMuzzleFlashModels(muzzleFlashModels);
					gunBullets.add(gun);
				}
			}
			// Every gun, reused ones included, is rebound to bulletsFriend on each reset.
			for (GunBullet gun : gunBullets) {
				System.out.println(method + " interval " + gun.getFireInterval());
				gun.setBulletsGlobal(game.bulletsFriend);
			}
			// Default sounds go only on the first gun, and only when it has none.
			if (gunBullets.get(0).isSoundFireNull()  ) {
				gunBullets.get(0).setSoundFire("weapon0.wav");
			}
			if (gunBullets.get(0).isSoundReloadNull()) {
				gunBullets.get(0).setSoundReload("reload0.wav");
			}
		}

		{	gunSpiralTwin = new GunSpiralTwin(getFirstPersonView(), game.friendsBalls);
			gunSpiralTwin.addMuzzleFlashModels(muzzleFlashModelsCannon);
		}

		{	System.out.println(method + " buildersGunCannon.size() " + buildersGunCannon.size());
			// Builder 0 gets the friendly bullet list and this ship's view before it is turned
			// into gunCharge.
			if (buildersGunCannon.size() <= 0) { buildersGunCannon.add(new GunCharge.BuilderGunCharge()); }
			buildersGunCannon.get(0).bulletsGlobal(game.bulletsFriend).shooter(getFirstPersonView());
			// The builder's path lists are emptied; the models loaded from those paths in load are
			// attached directly below.
			buildersGunCannon.get(0).getMuzzleFlashes().clear();
			buildersGunCannon.get(0).getChargings().clear();
			gunCharge = new GunCharge(buildersGunCannon.get(0));
			System.out.println(method + " gunCharge.getBulletMass() " + gunCharge.getBulletMass());
			System.out.println(method + " gunCharge.getMuzzleVelocityPerSec() "
					+ gunCharge.getMuzzleVelocityPerSec());
			gunCharge.addMuzzleFlashModels(muzzleFlashModelsCannon);
			gunCharge.addChargingModels   (chargingModelsCannon);
		}

		System.out.println(method + " gunMissiles.size() " + gunMissiles.size());
		// Lock distance and lock time come from the Own element; the locking interval is a third
		// of the lock time, so 0.6 gives 0.2.
		if(own != null) {
			missileLockDistance   = XMLUtility.getDouble(own, "missileLockDistance", missileLockDistance);
			missileLockOnCountMax = XMLUtility.getDouble(own, "missileLockTime"    , missileLockOnCountMax);
			missileLockingCountMax = missileLockOnCountMax / 3.0;
		}

		// All three launcher sets are built; setMissileType then picks the active set from the
		// game setting.
		resetMissiles(own, properties, MissileType.curve  , gunMissileCurves  );
		resetMissiles(own, properties, MissileType.thunder, gunMissileThunders);
		resetMissiles(own, properties, MissileType.zigzag , gunMissileZigzags );
		setMissileType(game.getMissileType());

		missileTargetCandidate      = null;
		missileTargetCandidateIndex = -1;
		missileLockOnCount   = 0.0;
		missileLockingCount  = 0.0;
		missileTargetLocked.clear();

		// Friend launchers reload after Own/friend/reload seconds, 16 by default.
		double reload = 16.0;
		if (own != null) {
			reload = XMLUtility.getDouble(own, "friend", "reload"   , reload);
		}
		// Each friend kind's timeToLive comes from its own element under the Stage root, 8 by
		// default.
		gunFriendChase      = new GunFriendChase     (0.25, XMLUtility.getDouble(root, FriendChase     .class.getName(), "timeToLive", 8.0)
				, 0.5, getFirstPersonView(), game.friendsBall);
		gunFriendChase     .setReloadTime(reload);
		gunFriendTrace      = new GunFriendTrace     (0.25, XMLUtility.getDouble(root, FriendTrace     .class.getName(), "timeToLive", 8.0)
				, 0.0, getFirstPersonView(), game.friendsBall);
		gunFriendTrace     .setReloadTime(reload);
		gunFriendAround     = new GunFriendAround    (0.0 , XMLUtility.getDouble(root, FriendAround    .class.getName(), "timeToLive", 8.0)
				, 0.0, getFirstPersonView(), game.friendsBall);
		gunFriendAround    .setReloadTime(reload);
		gunFriendStandstill = new GunFriendStandstill(0.25, XMLUtility.getDouble(root, FriendStandstill.class.getName(), "timeToLive", 8.0)
				, 0.0, getFirstPersonView(), game.friendsBall);
		gunFriendStandstill.setReloadTime(reload);
		gunFriendIntercept  = new GunFriendIntercept (0.25, XMLUtility.getDouble(root, FriendIntercept .class.getName(), "timeToLive", 8.0)
				, 0.0, getFirstPersonView(), game.friendsBall);
		gunFriendIntercept .setReloadTime(reload);
		// Triggers are released only after the guns exist; setTriggerFriend touches only the
		// current friend type.
		setTriggerGun    (false);
		setTriggerCanon  (false);
		setTriggerMissile(false);
		setTriggerFriend (false);
		// Must come after gunCharge is built, because bulletsEntry calls it directly.
		bulletsEntry();
		System.out.println(method + " end    " + new java.sql.Timestamp(System.currentTimeMillis()));
	}
	/**
	 * Builds one missile type's launchers when the list is empty, then rebinds and resets every
	 * launcher in it.
	 */
	private final void resetMissiles(final Element own
			, final Properties properties, final MissileType missileType
			, final ArrayList<GunMissile> gunMissiles) {
		final String method = getClass().getName() + "#resetMissiles(" + own
				+ ", " + missileType + ", " + gunMissiles + ")";
		System.out.println(method + " start");
		System.out.println(method + " gunMissiles.size() " + gunMissiles.size());
		NodeList guns = null;
		if(own != null) {
			missileLockDistance   = XMLUtility.getDouble(own, "missileLockDistance", missileLockDistance);
			missileLockOnCountMax = XMLUtility.getDouble(own, "missileLockTime"    , missileLockOnCountMax);
			missileLockingCountMax = missileLockOnCountMax / 3.0;
			// The count of missile elements includes nested ones, but only direct children of own
			// configure a launcher below.
			guns = own.getElementsByTagName("missile");
		}
		if (gunMissiles.size() < 1) {
			int numGunMissile = 1;
			if (guns != null) {
				if (guns.getLength() > 0) {
					numGunMissile = Math.max(guns.getLength(), 1);
					System.out.println(method + " numGunMissile " + numGunMissile);
				} else {
					// With no missile elements, or no Own element at all, the count comes from
					// numGunMissile, 16 by default.
					numGunMissile = Math.max(Integer.valueOf(
							properties.getProperty("numGunMissile", "16")), 1);
				}
			} else {
				numGunMissile = Math.max(Integer.valueOf(
						properties.getProperty("numGunMissile", "16")), 1);
			}
			System.out.println(method + " numGunMissile " + numGunMissile);
			for (int g = 0; g < numGunMissile; g++) {
				double  muzzleSpeed     = 256.0 /* bullet speed [m/s] */;
				double  bulletTimeToLive  =   4.0 /* bullet time to live [s] */
				    ,interval    = 8.0 /* trigger [s] */
				    ,  reload    =   8.0 /* reload [s] */
					,  trailTime     =   0.25 /* trail sec [s] */
					,  bulletMass    =  Math.pow(0.5, 3.0) /* mass [kg] = 0.125 */;
				double turnSpeed = 2.0;
				double[] position  = {0.0, 0.0, -1.0};
				// x and y are random in [−0.5, 0.5) with z at −1, so the launchers fan out ahead
				// of the ship.
				double[] direction = {random.nextDouble() - 0.5
				                    , random.nextDouble() - 0.5, -1.0};

				if (guns != null) {
					if (guns.getLength() > 0) {
						// Elements are reused in turn; with 3 elements and 5 launchers, the
						// launchers take elements 0, 1, 2, 0, 1.
						int index = g % guns.getLength();
						Element element = (Element)guns.item(index);
						if (element.getParentNode() == own) {
							XMLUtility.getXYZ(element, "position" , position);
							XMLUtility.getXYZ(element, "direction", direction);
							muzzleSpeed    = XMLUtility.getDouble(element, "muzzleSpeed"   , muzzleSpeed);
							  bulletTimeToLive  = XMLUtility.getDouble(element, "bulletTimeToLive", bulletTimeToLive);
							  reload    = XMLUtility.getDouble(element, "reload"         , reload  );
							// A missing interval takes the reload value just read, not the 8.0
							// default.
							interval    = XMLUtility.getDouble(element, "interval"       , reload  );
							  trailTime     = XMLUtility.getDouble(element, "trailTime"      , trailTime   );
							  bulletMass    = XMLUtility.getDouble(element, "bulletMass"     , bulletMass  );
							turnSpeed     = XMLUtility.getDouble(element, "turnSpeed"      , turnSpeed   );
						}
					}
				}
				System.out.println(method + " muzzleSpeed " + muzzleSpeed);
				System.out.println(method + "  position { " + position[0] + " , " + position[1] + " , " + position[2] + " }");
				System.out.println(method + " direction { " + direction[0] + " , " + direction[1] + " , " + direction[2] + " }");
				GunMissile launcher = null;
				System.out.println(method + " missileType " + missileType);
				// Per-type scaling: curve uses mass 0.125, speed 256 and turn 4; thunder uses mass
				// 0.0078125, speed 1024 and turn 2; every other type gets zigzag with mass
				// 0.03125, speed 512 and no turn limit set here.
				switch(missileType) {
				case curve:
					launcher = new GunMissileCurve(interval   , bulletTimeToLive, trailTime
							, getFirstPersonView(), game.missilesFriend);
					launcher.setBulletMass    (bulletMass);
					launcher.setMuzzleVelocityPerSec(muzzleSpeed);
					launcher.setAngleTurnMax(turnSpeed * 2.0);
					break;
				case thunder:
					launcher = new GunMissileThunder(interval   , bulletTimeToLive, trailTime
							, getFirstPersonView(), game.missilesFriend);
					launcher.setBulletMass    (bulletMass * Math.pow(0.5, 4.0));
					launcher.setMuzzleVelocityPerSec(muzzleSpeed * 4.0);
					launcher.setAngleTurnMax(turnSpeed);
					break;
				default:
					launcher = new GunMissileZigzag (interval   , bulletTimeToLive, trailTime
							, getFirstPersonView(), game.missilesFriend);
					launcher.setBulletMass    (bulletMass * Math.pow(0.5, 2.0));
					launcher.setMuzzleVelocityPerSec(muzzleSpeed * 2.0);
					break;
				}
				launcher.setBulletCoefficientOfRestitution(0.25);
				launcher.setBulletInertia(1.0);
				launcher.setBulletDurability(1.0);
				launcher.setMuzzlePositionOffset (position);
				launcher.setMuzzleDirectionOffset(direction);
				// A magazine of 1 means one missile per launcher per reload.
				launcher.setMagazineCapacity(1);
				launcher.setReloadTime  (reload);
				launcher.setAutoReload  (true);
				launcher.setBulletFaction(Faction.OWN_MISSILE);
				launcher.setTargetFaction(Faction.FOE);
				launcher.setSearchRangeAngle(3.0);
				launcher.setSearchRangeDistance(missileLockDistance);
				launcher.addMuzzleFlashModels(muzzleFlashModels);
				System.out.println(method + "  launcher " + launcher);
				gunMissiles.add(launcher);
			}
		}
		for (GunMissile gun : gunMissiles) {
			gun.setBulletsGlobal(game.missilesFriend);
			gun.reset();
		}
		// Sounds go only on launcher 0, since updateMissile plays sounds only through launcher 0.
		switch(missileType) {
		case curve:
			gunMissiles.get(0).setSoundFire  ("weapon1a.wav");
			gunMissiles.get(0).setSoundReload("reload1a.wav");
			break;
		case thunder:
			gunMissiles.get(0).setSoundFire  ("weapon1b.wav");
			gunMissiles.get(0).setSoundReload("reload1b.wav");
			break;
		case zigzag:
			gunMissiles.get(0).setSoundFire  ("weapon1c.wav");
			gunMissiles.get(0).setSoundReload("reload1c.wav");
			break;
		default:
			break;
		}
	}
	final GunBullet getGun() {
		return getGun(0);
	}
	final GunBullet getGun(int index) {
		return gunBullets.get(index);
	}
	final ArrayList<GunBullet> getGuns () {
		return gunBullets;
	}
	/**
	 * Reads the active missile set chosen by setMissileType.
	 */
	final GunMissile getMissile() {
		return getMissile(0);
	}
	final GunMissile getMissile(int index) {
		return gunMissiles.get(index);
	}
	final GunSpiralTwin getGunSpiral() {
		return gunSpiralTwin;
	}
	final GunCharge getGunCharge() {
		return gunCharge;
	}
	final GunFriendChase getGunFriendChase() {
		return gunFriendChase;
	}
	final GunFriendTrace getGunFriendTrace() {
		return gunFriendTrace;
	}
	final GunFriendAround getGunFriendAround() {
		return gunFriendAround;
	}
	final GunFriendStandstill getGunFriendStandstill() {
		return gunFriendStandstill;
	}
	final GunFriendIntercept getGunFriendIntercept() {
		return gunFriendIntercept;
	}
	/**
	 * Returns true only when the sound was replaced; a null or empty name, or a null instance,
	 * keeps the current sound. Loading goes through the Game singleton's stage roots.
	 */
	final boolean setSoundLocking(final String filename) {
		final String method = getClass().getName() + "#setSoundLocking(" + filename + ")";
		System.out.println(method + " start");
		boolean result = false;
		if (filename == null) {
		} else if(filename.isEmpty()) {
		} else {
			final AudioEngine tmp =
					AudioEngine.getInstance(Game.getInstance().getStage().getRootElementCommon()
							, Game.getInstance().getStage().getRootElement()      , filename);
			if (tmp != null) {
				locking = tmp;
				result = true;
			}
		}
		System.out.println(method + " return " + result);
		return result;
	}
	final boolean setSoundLocked(final String filename) {
		final String method = getClass().getName() + "#setSoundLocked(" + filename + ")";
		System.out.println(method + " start");
		boolean result = false;
		if (filename == null) {
		} else if(filename.isEmpty()) {
		} else {
			final AudioEngine tmp =
					AudioEngine.getInstance(Game.getInstance().getStage().getRootElementCommon()
							, Game.getInstance().getStage().getRootElement()      , filename);
			if (tmp != null) {
				locked = tmp;
				result = true;
			}
		}
		System.out.println(method + " return " + result);
		return result;
	}
	/**
	 * Delegates to gunCharge, which exists only once reset has run.
	 */
	final boolean setSoundCharge(final String filename) {
		return gunCharge.setSoundCharge(filename);
	}
	final boolean setSoundChargeOver(final String filename) {
		return gunCharge.setSoundChargeOver(filename);
	}

	@Override
	final void update() {
		super.updateBallMovingOriented();
		// At a step of 1/60 s the counter gains about 0.0167 while fast and loses the same while
		// slow, never dropping below 0.
		countChangeSecond += countChangeSign[game.speedCurrent] * game.getTimeStepSecond();
		if (countChangeSecond < 0.0) {
			countChangeSecond = 0.0;
		}
		
		// Every bullet gun fires, but the slot keeps only the last gun's readiness.
		for (GunBullet gun : gunBullets){
			readyGun[GUN_BULLET ] = gun.updateAndFire();
		}

		updateMissile();

		// Only the selected cannon updates; the charge gun takes the triggerCannon flag directly.
		switch(game.gunCannonType) {
		case CHARGE:
			readyGun[GUN_CANNON ] = gunCharge.update(triggerCannon);
			break;
		case SPIRAL:
			readyGun[GUN_CANNON ] = gunSpiralTwin.updateAndFire();
			break;
		}
		
		switch(game.getFriendType()) {
		case chase:
			readyGun[GUN_FRIEND ] = gunFriendChase.updateAndFire();
			break;
		case trace:
			{	int n = game.friendsBall.size();
				for (int i = 1; i < n; i++) {
					FriendTrace friend = (FriendTrace)game.friendsBall.get(i);
					friend.setParent(game.friendsBall.get(i - 1).getFirstPersonView());
				}
			}
			readyGun[GUN_FRIEND ] = gunFriendTrace.updateAndFire();
			break;
		case around:
			readyGun[GUN_FRIEND ] = gunFriendAround.updateAndFire();
			break;
		case standstill:
			readyGun[GUN_FRIEND ] = gunFriendStandstill.updateAndFire();
			break;
		case intercept:
			readyGun[GUN_FRIEND ] = gunFriendIntercept.updateAndFire();
			break;
		}
	}
	/**
	 * Runs the lock-on states: pick a candidate, hold it in the cone until locked, then fire every
	 * launcher that has a target.
	 */
	private final void updateMissile() {
		final double readyMissilePrev = readyGun[GUN_MISSILE]; 

		// Launcher 0 alone sets readiness; the others only advance their timers.
		readyGun[GUN_MISSILE] = gunMissiles.get(0).update();
		for (int m = 1; m < gunMissiles.size(); m++) {
			gunMissiles.get(m).updateTimeElapsedAfterFire();
		}
		// While reloading, no search or lock happens.
		if (readyGun[GUN_MISSILE] > 0.0) return;
		// The first ready frame after a reload releases all locks and plays the reloaded sound.
		if (readyMissilePrev > 0.0) {
			missileLockRelease();
			gunMissiles.get(0).soundReloadedPlay();
		}
		// Lock-on runs only when speedCurrent is not 0.
		if (game.speedCurrent == 0) return;

		// The first launcher without a live target gets the search result as its bullet's target,
		// possibly null, and the counters restart; at most one launcher is assigned per frame.
		if(missileTargetCandidate == null) {
			for (int i = 0; i < gunMissiles.size(); i++){
				if (gunMissiles.get(i).getBullet(0).getTarget() != null) {
					if (!gunMissiles.get(i).getBullet(0).getTarget().isAlive()) {
						gunMissiles.get(i).getBullet(0).setTarget(null);
					}
				}
				if (gunMissiles.get(i).getBullet(0).getTarget() == null){
					gunMissiles.get(i).getBullet(0).setTarget(
							missileTargetCandidate = getTargetInRange());
					if (missileTargetCandidate != null) {
						missileTargetCandidateIndex = i;
					}
					missileLockOnCount   = 0.0;
					missileLockingCount  = 0.0;
					break;
				}
			}
		} else if(!missileTargetCandidate.isAlive()) {
			missileTargetCandidate.setMissileLocked(false);
			missileTargetCandidate.setMissileLockedTime(Float.MAX_VALUE);
			gunMissiles.get(missileTargetCandidateIndex).getBullet(0).setTarget(null);
			missileCandidateReset();
		} else if (isTargetInRange(missileTargetCandidate.getPosition())){
			missileLockOnCount  += game.getTimeStepSecond();
			missileLockingCount += game.getTimeStepSecond();
			// missileCandidateReset zeroes missileLockingCount, so the sound branch below is
			// skipped in the frame a lock completes.
			if(missileLockOnCount >= missileLockOnCountMax) {
				missileTargetCandidate.setMissileLocked(true);
				missileTargetCandidate.setMissileLockedTime(game.getTimeElapsedSecond());
				missileTargetLocked.add(missileTargetCandidate);
				missileCandidateReset();
				if (locked != null) {
					locked.play();
				}
			}
			// The locking sound restarts every missileLockingCountMax seconds while the foe stays
			// in range.
			if(missileLockingCount >= missileLockingCountMax) {
				if (locked != null) {
					locked.stop();
				}
				if (locking != null) {
					locking.playContinue();
				}
				missileLockingCount = 0.0;
			}
		} else {
			missileCandidateReset();
		}
		// Dead targets are dropped, and any live one allows firing.
		boolean haveTarget = false;
		for (GunMissile gun : gunMissiles) {
			if (gun.getBullet(0).getTarget() != null) {
				if (gun.getBullet(0).getTarget().isAlive()) {
					haveTarget = true;
				} else {
					gun.getBullet(0).setTarget(null);
				}
			}
		}
		// Every launcher with a target fires; launcher 0's interval is then set to its reload time
		// and the slot to 1.0, so the gauge shows not ready.
		if (haveTarget && triggerMissile) {
			if (locking != null) locking.stop();
			if (locked  != null) locked.stop();
			gunMissiles.get(0).soundShotPlay();
			for (GunMissile gun : gunMissiles) {
				if (gun.getBullet(0).getTarget() == null) continue;
				gun.fire();
			}
			gunMissiles.get(0).fireIntervalRemainSecond = gunMissiles.get(0).reloadTime;
			readyGun[GUN_MISSILE] = 1.0;
			missileCandidateReset();
		}
	}
	/**
	 * Clears lock flags and targets on every launcher's bullet and on every recorded lock, then
	 * resets the candidate.
	 */
	final void missileLockRelease() {
		for (GunMissile gun : gunMissiles) {
			if (gun.getBullet(0).getTarget() != null) {
				gun.getBullet(0).getTarget().setMissileLocked(false);
				gun.getBullet(0).getTarget().setMissileLockedTime(Float.MAX_VALUE);
			}
			gun.getBullet(0).setTarget(null);
		}
		for (Shooter target : missileTargetLocked) {
			target.setMissileLocked(false);
			target.setMissileLockedTime(Float.MAX_VALUE);
		}
		missileTargetLocked.clear();
		missileCandidateReset();
	}
	private final void missileCandidateReset() {
		if (locking != null) locking.stop();
		if (locked != null) locked.stop();
		missileTargetCandidate = null;
		missileTargetCandidateIndex = -1;
		missileLockOnCount  = 0.0;
		missileLockingCount = 0.0;
	}

	final void setTriggerGun     (boolean trigger) {
		triggerGun     = trigger; 
		for (GunBullet gun : gunBullets) {
			gun     .setTrigger(trigger);
		}
	}
	/**
	 * Only the spiral gun takes the trigger here; the charge gun reads triggerCannon in update.
	 */
	final void setTriggerCanon   (boolean trigger) {
		triggerCannon  = trigger; 
		gunSpiralTwin.setTrigger(trigger);
	}
	final void setTriggerMissile (boolean trigger) {
		triggerMissile = trigger; 
		for (GunMissile gun : gunMissiles) {
			gun.setTrigger(trigger);
		}
	}
	/**
	 * Only the friend launcher of the current type gets the trigger.
	 */
	final void setTriggerFriend  (boolean trigger) {
		triggerFriend  = trigger; 
		switch(game.getFriendType()) {
		case chase:
			gunFriendChase     .setTrigger(trigger);
			break;
		case trace:
			gunFriendTrace     .setTrigger(trigger);
			break;
		case around:
			gunFriendAround    .setTrigger(trigger);
			break;
		case standstill:
			gunFriendStandstill.setTrigger(trigger);
			break;
		case intercept:
			gunFriendIntercept.setTrigger(trigger);
			break;
		}
	}
	final boolean getTriggerGun     () { return triggerGun    ; }
	final boolean getTriggerCanon   () { return triggerCannon ; }
	final boolean getTriggerMissile () { return triggerMissile; }
	final boolean getTriggerFriend  () { return triggerFriend ; }

	/**
	 * Releases every gun but leaves the trigger fields unchanged, so the getters still report the
	 * earlier values. The null checks let it run before the guns exist.
	 */
	final void triggerReleaseAll() {
		for (GunBullet gun : gunBullets) {
			gun     .setTrigger(false);
		}
		for (GunMissile gun : gunMissiles) {
			gun.setTrigger(false);
		}
		if(gunFriendChase != null)          gunFriendChase     .setTrigger(false);
		if(gunFriendTrace != null)          gunFriendTrace     .setTrigger(false);
		if(gunFriendAround != null)         gunFriendAround    .setTrigger(false);
		if(gunFriendStandstill != null)     gunFriendStandstill.setTrigger(false);
		if(gunFriendIntercept != null)      gunFriendIntercept .setTrigger(false);
		if(gunSpiralTwin != null)           gunSpiralTwin.setTrigger(false);
		if(gunCharge != null)               gunCharge    .setTrigger(false);
	}
	/**
	 * The charge cannon shows its own gauge. Otherwise readiness r gives (int)(8r) dashes cut from
	 * the front; r = 0.3 gives 6 dashes, r above 1 gives an empty string, and r ≤ 0 gives the full
	 * gauge.
	 */
	final String getReadyGunString(int index) {
		if (index == GUN_CANNON
				&& game.gunCannonType == GunCannonType.CHARGE) {
			return gunCharge.getGage();
		}
		if (readyGun[index] > 0.0) {
			int tmpI = (int)(GUN_READY_GAGE_WIDTH
					* readyGun[index]);
			if (tmpI >= 0 && tmpI <= GUN_READY_GAGE_YET.length()) {
				return GUN_READY_GAGE_YET.substring(tmpI);
			} else {
				return "";
			}
		} else {
			return GUN_READY_GAGE_FULL;
		}
	}

	/**
	 * Returns the durability field after the maximum is set.
	 */
	final double initDurability(Difficulty difficulty) {
		switch(difficulty) {
		case SUDDEN_DEATH:
			setDurabilityMax(durabilityInitSuddenDeath);
			break;
		default:
			setDurabilityMax(durabilityInitEasy);
			break;
		}
		return durability;
	}

	/**
	 * Stores the value and applies it again at the current difficulty.
	 */
	final void setDurabilityInitEasy(double durability) {
		final String method = getClass().getName() + "#setDurabilityInitEasy(" + durability + ")";
		System.out.println(method + " start");
		this.durabilityInitEasy = durability;
		initDurability(game.getDifficulty());
		System.out.println(method + " end");
	}

	/**
	 * Clears and nulls every gun; draw and bulletsEntry dereference these without checks, so reset
	 * must rebuild the guns before either is called again.
	 */
	private final void clearGuns() {
		final String method = getClass().getName() + "#clear()";
		System.out.println(method + " start");

		super.clear();

		for (GunBullet gun : gunBullets          ){ gun.clear(); }
		gunBullets .clear();
		for (GunMissile 
			 gun : gunMissiles)  { gun.clear(); }
		gunMissiles.clear();
		if(gunFriendChase != null) gunFriendChase.clear();
		gunFriendChase      = null;
		if(gunFriendTrace != null) gunFriendTrace.clear();
		gunFriendTrace      = null;
		if(gunFriendAround != null) gunFriendAround.clear();
		gunFriendAround     = null;
		if(gunFriendStandstill != null) gunFriendStandstill.clear();
		gunFriendStandstill = null;
		if(gunFriendIntercept != null) gunFriendIntercept.clear();
		gunFriendIntercept  = null;
		if(gunSpiralTwin != null) gunSpiralTwin.clear();
		gunSpiralTwin  = null;
		if(gunCharge != null) gunCharge.clear();
		gunCharge = null;

		System.out.println(method + " end");
	}

	final void bulletsEntry() {
		final String method = getClass().getName() + "#bulletsEntry()";
		System.out.println(method + " start");
		for (GunBullet gun : gunBullets) {
			gun.bulletsEntry();
		}
		for(GunMissile gun : gunMissiles) {
			gun.bulletsEntry();
		}
		gunCharge.bulletsEntry();
		System.out.println(method + " end");
	}
	/**
	 * Only the active missile set is entered.
	 */
	@Override
	public final void missilesEntry(ArrayList<Missile> bulletsGlobal) {
		for(GunMissile gun : gunMissiles) {
			gun.missilesEntry(bulletsGlobal);
		}
	}
	@Override
	public final void bulletsEntry(@SuppressWarnings("unused") Group group) {
	}
	/**
	 * Covers the bullet guns and the charge gun only; missiles go through missilesEntry.
	 */
	@Override
	public final void bulletsEntry(ArrayList<BallMoving> bulletsGlobal) {
		final String method = getClass().getName() + "#bulletsEntry(" + "bulletsGlobal" + ")";
		System.out.println(method + " start");
		for (GunBullet gun : gunBullets) {
			gun.bulletsEntry(bulletsGlobal);
		}
		gunCharge.bulletsEntry(bulletsGlobal);
		System.out.println(method + " end");
	}

	/**
	 * With a maximum of 30 frames at 60 motion fps, a counter of 0.25 s gives frame 15 and a blend
	 * of 0.5; past the maximum, the counter is pulled back to the last frame.
	 */
	@Override
	final void draw() {
		int boneFrameIndex = (int) (countChangeSecond * game.getMotionFPS());
		if (boneFrameIndex > boneFrameIndexMax[SLOW]) {
			boneFrameIndex = boneFrameIndexMax[SLOW] ;
			countChangeSecond = (double)boneFrameIndexMax[SLOW] / game.getMotionFPS();
		}
		final double interpolate = (boneFrameIndexMax[SLOW] == 0.0)
				?  0.0 : (double)boneFrameIndex / boneFrameIndexMax[SLOW];
		// Camera modes that follow the ship never draw the trail.
		switch (game.getCamera().getMode()) {
		case RELATE_OWN:
		case TRACE_OWN_BEHIND:
		case TRACE_OWN_SIDE:
			super.drawTrailless(skinsCurrent , interpolate, boundaries);
			break;
		default:
			if (game.getFriendType() == FriendType.chase
					&& game.speedCurrent == 1) {
				super.drawWithTrail(skinsCurrent, interpolate, boundaries, textureTrail);
			} else {
				super.drawTrailless(skinsCurrent, interpolate, boundaries);
			}
			break;
		}
		// Every friend launcher and both cannons are drawn, whatever type is selected.
		gunFriendChase     .draw();
		gunFriendTrace     .draw();
		gunFriendAround    .draw();
		gunFriendStandstill.draw();
		gunFriendIntercept .draw();
		gunSpiralTwin.draw();
		gunCharge    .draw();
	}
	/**
	 * Returns the foe within missileLockDistance that has the smallest angle to the view
	 * direction, no wider than missileLockAngle, or null.
	 */
	final Shooter getTargetInRange() {
		Shooter target = null;
		double angleMin = missileLockAngle;
		for (int j = game.stage.groupIndexFirst; j < game.stage.groupIndexNext; j++) {
			Group group = game.stage.getFoeGroup(j);
			if (group != null) {
				for (BallMovingOriented foe : group.getFoesBall()) {
					// The first pass skips foes already locked, so launchers spread over different
					// foes.
					if (!foe.isAlive() || foe.isMissileLocked()) { continue; }
					final double distanceOwnTmp = foe.getDistanceOwn();
					if (missileLockDistance < distanceOwnTmp) { continue; }
					targetDirectionTmp.sub(foe.getP1(), getP1());
					final double angle = getFirstPersonView().getDirection().angle(targetDirectionTmp);
					// Because of <=, a later foe wins a tie.
					if (angle <= angleMin) {
						angleMin = angle;
						target = foe;
					}
				}
				for (Balls foe : group.getFoesBalls()) {
					if (!foe.isAlive() || foe.isMissileLocked()) { continue; }
					// Multi-ball foes are measured from the own position to their weak point, and
					// aimed at it.
					final double distanceOwnTmp = game.getOwnPosition()
							.distance(foe.getWeakPoint());
					if (missileLockDistance < distanceOwnTmp) { continue; }
					targetDirectionTmp.sub(foe.getWeakPoint(), getP1());
					final double angle = getFirstPersonView().getDirection().angle(targetDirectionTmp);
					if (angle <= angleMin) {
						angleMin = angle;
						target = foe;
					}
				}
			} else {
				final String method = getClass().getName() + "#getTargetInRange()";
				System.err.println(method + " game.stage.getFoeGroup(" + j + ") == null");
			}
		}
		// The second pass accepts locked foes too, so when every reachable foe is locked, a
		// launcher can share one.
		if (target != null) return target;
		angleMin = missileLockAngle;
		for (int j = game.stage.groupIndexFirst; j < game.stage.groupIndexNext; j++) {
			Group group = game.stage.getFoeGroup(j);
			if (group != null) {
				for (BallMovingOriented foe : group.getFoesBall()) {
					if (!foe.isAlive()) { continue; }
					final double distanceOwnTmp = foe.getDistanceOwn();
					if (missileLockDistance < distanceOwnTmp) { continue; }
					targetDirectionTmp.sub(foe.getP1(), getP1());
					final double angle = getFirstPersonView().getDirection().angle(targetDirectionTmp);
					if (angle <= angleMin) {
						angleMin = angle;
						target = foe;
					}
				}
				for (Balls foe : group.getFoesBalls()) {
					if (!foe.isAlive()) { continue; }
					final double distanceOwnTmp = game.getOwnPosition()
							.distance(foe.getWeakPoint());
					if (missileLockDistance < distanceOwnTmp) { continue; }
					targetDirectionTmp.sub(foe.getWeakPoint(), getP1());
					final double angle = getFirstPersonView().getDirection().angle(targetDirectionTmp);
					if (angle <= angleMin) {
						angleMin = angle;
						target = foe;
					}
				}
			} else {
				final String method = getClass().getName() + "#getTargetInRange()";
				System.err.println(method + " game.stage.getFoeGroup(" + j + ") == null");
			}
		}
		return target;
	}
	/**
	 * Applies the search's distance and cone test to a single point.
	 */
	private final boolean isTargetInRange(Point3dbl target) {
		final double distanceOwnTmp = game.getOwnPosition().distance(target);
		if (distanceOwnTmp <= missileLockDistance) {
			targetDirectionTmp.sub(target, getP1());
			final double angle = getFirstPersonView().getDirection().angle(targetDirectionTmp);
			if (angle <= missileLockAngle) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Always 4, the length of readyGun.
	 */
	final int getNumGun() {
		return numGun ;
	}
	@Override
	public final void add(Model3d skin){
		addSkin(skin);
	}
	/**
	 * Adds the skin to both speed lists, skipping any list that already contains it.
	 */
	private static void addSkin(Model3d skin){
		if (!skinsWhole.get(SLOW).contains(skin)){
			skinsWhole.get(SLOW).add(skin);
		}
		if (!skinsWhole.get(FAST).contains(skin)){
			skinsWhole.get(FAST).add(skin);
		}
	}
	/**
	 * Points the inherited gunMissiles at one set; triggers, update and entry then use that set.
	 * Any type other than curve or thunder selects zigzag.
	 */
	final void setMissileType(MissileType missileType) {
		switch(missileType) {
		case curve:
			gunMissiles = gunMissileCurves;
			break;
		case thunder:
			gunMissiles = gunMissileThunders;
			break;
		default:
			gunMissiles = gunMissileZigzags;
		break;
		}
	}
}
