/*
 * Defines a friendly unit that follows a parent view. It copies the player's heading, rolls to the
 * parent's upper vector, stays within 2 units of the parent's position, counts down its lifetime,
 * and fires whenever the player's gun trigger is held. The skins, common radius and Shooter
 * builder are class-wide and rebuilt by load(). It has no trail texture and draws as a head with
 * texts.
 */
import java.util.ArrayList;

import org.w3c.dom.Element;

final class FriendTrace extends BallMovingOriented {
  private static final String className = FriendTrace.class.getName();
  private final static double massDefault = 0x1p0;
  private final static double durabilityDefault = Math.pow(0x1p1, 16);
  private final static double radiusDefault = 0x1p0;
  private static double radiusCommon = radiusDefault;
  private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
  private static final Shooter.Builder builder = new Shooter.Builder();
  static {
    builder.mass(massDefault).durability(durabilityDefault);
  }

  /**
   * Leash radius of 2 units around the parent's position.
   */
  final private static double distance = 0x1p1;

  /**
   * Filled from getFirstPersonView() when the field initialisers run, which happens before init()
   * in every constructor; setParent() can replace it later.
   */
  private FirstPersonView parent = getFirstPersonView();

  final static void initClass() {
    initClass(radiusCommon);
  }
  final static void initClass(final double radius) {
    initClass(radius, FriendTrace.class.getName());
  }
  final static void initClass(final double radius, final String modelName) {
    radiusCommon = radius;
    addModels(modelName);
  }
  /**
   * A null or empty name falls back to the class name.
   */
  final static void addModels(String modelName) {
    if (modelName == null) {
      modelName = FriendTrace.class.getName();
    } else if (modelName.isEmpty()) {
      modelName = FriendTrace.class.getName();
    }
    Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
  }
  /**
   * Resets the builder and radius, then reads the common root before the specific one. Models are
   * added at radiusDefault, because the radius is loaded after them.
   */
  final static void load(final Element rootCommon, final Element root) {
    skins.clear();
    builder.reset();
    builder.mass(massDefault).durability(durabilityDefault);
    radiusCommon = radiusDefault;
    builder.radius(radiusDefault);
    final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
    paths.addAll(XMLUtility.getModelPaths(root, className));
    for (String path : paths) {
      addModels(path);
    }
    radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
    builder.load(rootCommon, className);
    builder.load(root, className);
  }

  FriendTrace() { this(radiusCommon
    );
  }
  public FriendTrace(final double radius) {
    super(builder);
    init();
  }

  FriendTrace(
      final double px, final double py, final double pz
      , final double vx, final double vy, final double vz
      , final double ux, final double uy, final double uz
      ) {
    super(px, py, pz, vx, vy, vz, ux, uy, uz
        , radiusCommon
        );
    init();
  }

  FriendTrace(final double px, final double py, final double pz) {
    this(px, py, pz, 0, 0, -1, 0, 1, 0);
  }

  FriendTrace(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
    super(position, direction, upper,
        radiusCommon
        );
    init();
  }

  final void init() {
    final String method = getClass().getName()+"#init()";
    System.out.println(method+" start");
// Faction is NONE, but any shots still go to the friendly bullet and missile lists.
setFaction(Faction.NONE);
setTargetToDestroy(false);
setAngleRollMargin(0x0p0);
setSoundDamage("");
setSoundExplode("");

      for (GunBullet gunBullet : gunBullets) {
	      gunBullet.setBulletsGlobal(game.bulletsFriend);
      }
      for (GunMissile gunMissile : gunMissiles) {
	      gunMissile.setBulletsGlobal(game.missilesFriend);
      }
      // A default gun is added only when none exists: an 8-round magazine with auto reload, firing
      // 0.25 mass bullets at 512 units per second along -z.
      if ((gunBullets.size() < 1) && (gunMissiles.size() < 1)) {
	      for (int g = 0; g < 1; g++) {
	        final GunBullet gunBullet = new GunBullet(0.125, 1, 0.0625, getFirstPersonView(), game.bulletsFriend);
		      gunBullet.setMagazineCapacity(8);
		      gunBullet.setBulletMass(0.25);
		      gunBullet.setBulletCoefficientOfRestitution(0.5);
		      gunBullet.setBulletInertia(1);
		      gunBullet.setBulletDurability(1);
		      gunBullet.setMuzzleVelocityPerSec(512);
		      gunBullet.setMuzzlePositionOffset(0, 0, 0);
		      gunBullet.setMuzzleDirectionOffset(0, 0, -1);
		      gunBullet.setAutoReload(true);
		      gunBullets.add(gunBullet);
	      }
	    }
      bulletsEntry();

    reset();
    System.out.println(method+" end");
  }

  final void setParent(final FirstPersonView parent) {
    this.parent = parent;
  }

  @Override
  final void update() {
    // The heading comes from the player, but the roll and the leash come from parent, and the two
    // can differ after setParent().
    setDirection(game.getOwn().getDirection());
    rollToUpper(parent.getUpper());

    // Beyond 2 units from the parent, the position is pulled back along the line to it; d = 4
    // gives alpha 0.5, which leaves the unit 2 units away.
    final double d = getPosition().distance(parent.getPosition());
    if (d > distance) {
      getPosition().interpolate(parent.getPosition(), getPosition(), distance / d);
      setPoint(getPosition());
    }
    super.timeToLiveSecondDown();
    for (GunBullet gunBullet : gunBullets) {
      // The trigger mirrors the player's gun trigger each frame, so this unit fires together with
      // the player.
      gunBullet.setTrigger(game.getOwn().getTriggerGun());
      gunBullet.updateAndFire();
    }
    for (GunMissile gunMissile : gunMissiles) {
      gunMissile.setTrigger(game.getOwn().getTriggerGun());
      gunMissile.updateAndFire();
    }
  }

  private final void bulletsEntry() {
    final String method = getClass().getName()+"#bulletsEntry()";
    System.out.println(method+" start");
    System.out.println(method+" this.gunBullets.size() : "+gunBullets.size());
    for (GunBullet gunBullet : gunBullets) {
      gunBullet.bulletsEntry();
    }
    System.out.println(method+" end");
  }

  @Override
  final void draw() {
    drawHeadWithTexts(skins);
  }

  @Override
  public final void add(final Model3d model) {
    addSkin(model);
  }
  /**
   * Shared list; contains() keeps each model only once.
   */
  private final static void addSkin(final Model3d model) {
    if (!skins.contains(model))
      skins.add(model);
  }
}
