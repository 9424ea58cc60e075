/*
 * Defines a friendly unit that stays on a short leash around the player and, when the nearest
 * target seen from the player's view is alive and closer than distanceTarget, turns toward it at a
 * capped rate, fires every gun and thrusts forward. The skin list, trail texture, common radius
 * and Shooter builder are class-wide, shared by all instances and rebuilt by load(). Instances
 * made through the builder constructor take whatever load() last set. Each update() aims or idles,
 * rolls to the player's upper vector, clamps the position, and then runs
 * updateBallMovingOriented().
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class FriendIntercept extends BallMovingOriented {
  private static final String className = FriendIntercept.class.getName();
  /**
   * Shared by every instance; add() and addModels() append to it, and load() clears it first.
   */
  private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
  private static Texture textureTrail;
  private static final Shooter.Builder builder = new Shooter.Builder();
  private final static double massDefault = 0x1p0;
  private final static double durabilityDefault = Math.pow(0x1p1, 16);
  private final static double radiusDefault = 0x1p0;
  static {
    builder.mass(massDefault).durability(durabilityDefault);
  }
  private static double radiusCommon = radiusDefault;
  final static void initClass() {
    initClass(radiusCommon);
  }
  final static void initClass(double radius) {
    initClass(radius, className);
  }
  final static void initClass(double radius, String modelName) {
    final String method = className+"#initClass("+radius+", "+modelName+")";
    System.out.println(method+" start");
    radiusCommon = radius;
    addModels(modelName);
    System.out.println(method+" end");
  }
  final static void addModels(String modelName) {
    final String method = className+"#addModels("+modelName+")";
    System.out.println(method+" start");
    if (modelName == null) {
      modelName = FriendIntercept.class.getName();
    } else if (modelName.isEmpty()) {
      modelName = FriendIntercept.class.getName();
    }
    // Models go into the shared list at the current radiusCommon, so the radius has to be set
    // before this call.
    Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
    System.out.println(method+" end");
  }
  /**
   * Resets the builder, radius and texture to defaults, then applies the common root before the
   * specific root so the specific settings land last. Model paths are added while radiusCommon is
   * still radiusDefault, so the radius read by loadRadius only affects later addModels calls.
   */
  final static void load(Element rootCommon, Element root) {
    skins.clear();
    builder.reset();
    builder.mass(massDefault).durability(durabilityDefault);
    radiusCommon = radiusDefault;
    builder.radius(radiusDefault);
    textureTrail = null;
    final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
    paths.addAll(XMLUtility.getModelPaths(root, className));
    for (String path : paths) {
      addModels(path);
    }
    radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
    textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
    // The specific root is read after the common one, with the common texture passed as the last
    // argument.
    textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
    builder.load(rootCommon, className);
    builder.load(root, className);
  }


  /**
   * 1 - 2^-7 = 127/128 = 0.9921875.
   */
  final private static double inertiaMove = 0x1p0 - Math.pow(0x1p-1, 7);

  /**
   * Leash radius of 2 units around the player's position; distanceTarget (16) is the engage range.
   */
  final private static double distance = 0x1p1;
  final private static double distanceTarget = 0x1p4;
  /**
   * Directional acceleration used while engaging: -128 along z, which matches the default forward
   * direction (0, 0, -1).
   */
  final private Vector3dbl accelerationByDirectionClose = new Vector3dbl(0f, 0f, -0x1p7);

  /**
   * Scratch vectors are reused every frame, so update() allocates nothing.
   */
  final private Point3dbl targetPosition = new Point3dbl();
  final private Vector3dbl directionOwn = new Vector3dbl();
  final private Vector3dbl targetDirection = new Vector3dbl();
  final private Vector3dbl targetDirectionTmp = new Vector3dbl();

  final private Vector3dbl axis = new Vector3dbl();
  final private Matrix3dbl rotate = new Matrix3dbl();
  final private AxisAngle4dbl axisAngle = new AxisAngle4dbl();

  FriendIntercept() { this(radiusCommon
    );
  }
  /**
   * Takes its settings from the shared builder, so values set by load() apply here.
   */
  public FriendIntercept(final double radius) {
    super(builder);
    init();
  }

  FriendIntercept(
      final double px, final double py, final double pz
      , final double vx, final double vy, final double vz
      , final double ux, final double uy, final double uz
      ) {
    super(px, py, pz, vx, vy, vz, ux, uy, uz
        , radiusCommon
        );
    init();
  }

  FriendIntercept(final double px, final double py, final double pz) {
    this(px, py, pz, 0, 0, -1, 0, 1, 0);
  }

  FriendIntercept(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
    super(position, direction, upper,
        radiusCommon
        );
    init();
  }

  final void init() {
    setInertiaSpin(0.99609375);
    setFaction(Faction.FRIEND);
    setTargetToDestroy(false);
// Cap on turning speed; update() multiplies it by the time step to bound each frame's rotation.
setAngleTurnLimit(0x1p7);
    setAngleRollMargin(0x0p0);
setSoundDamage("");
setSoundExplode("");

    // Guns already attached send their shots to the game's friendly bullet and missile lists.
    for (GunBullet gunBullet : gunBullets) {
      gunBullet.setBulletsGlobal(game.bulletsFriend);
    }
    for (GunMissile gunMissile : gunMissiles) {
      gunMissile.setBulletsGlobal(game.missilesFriend);
    }

    // One default bullet gun is added only when no gun of either kind exists: 8 rounds, a 1 second
    // reload, 64 units per second straight ahead.
    if ((gunBullets.size() < 1) && (gunMissiles.size() < 1)) {
      for (int g = 0; g < 1; g++) {
        final GunBullet gunBullet = new GunBullet(0.125, 0.25, 0, getFirstPersonView(), game.bulletsFriend);
        gunBullet.setBulletMass(1);
        gunBullet.setBulletCoefficientOfRestitution(0.5);
        gunBullet.setBulletInertia(1);
        gunBullet.setBulletDurability(1);
        gunBullet.setMuzzleVelocityPerSec(64);
        gunBullet.setMuzzlePositionOffset(0, 0, 0);
        gunBullet.setMuzzleDirectionOffset(0, 0, -1);
        gunBullet.setMagazineCapacity(8);
        gunBullet.setReloadTime(1);
        gunBullets.add(gunBullet);
      }
    }
    bulletsEntry();

    reset();
  }

  @Override
  public final void reset() {
    super.reset();

    // Set after super.reset() so that every reset leaves the unit idle, with no directional thrust
    // and its own move inertia.
    super.setAccelerationByDirection(0, 0, 0);
    setInertiaOfMove(inertiaMove);
  }

  @Override
  final void update() {
    if ((game.getTargetNearestFPV() != null) && game.getTargetNearestFPV().isAlive()
        && (game.getTargetNearestFPV().getDistanceOwn() < distanceTarget))
    {
      double targetAngle = 0;
      directionOwn.set(getDirection());
      // Vector from getP1() to the target; its angle to the own direction is the turn still to
      // make.
      targetDirectionTmp.sub(game.getTargetNearestFPV().getPosition(), getP1());
      targetAngle = directionOwn.angle(targetDirectionTmp);
      targetPosition.set(game.getTargetNearestFPV().getPosition());
      targetDirection.set(targetDirectionTmp);

      axis.cross(directionOwn, targetDirection);
      // Target exactly behind: the cross product vanishes, so turn around the vertical axis
      if (   (axis.getX() == 0f)
          && (axis.getY() == 0f)
          && (axis.getZ() == 0f)
          && (targetAngle == Math.PI)
          ) {
        axis.set(0f, 1f, 0f);
      }
      // The turn this frame is the smaller of the remaining angle and limit times step. With a
      // limit of 128 and a step of 1/64 s the cap is 2, so a target 0.5 off is faced at once. When
      // the target is straight ahead the axis is zero, but the angle is then zero too.
      axisAngle.set(axis, Math.min(targetAngle, getAngleTurnLimit() * game.getTimeStepSecond()));
      rotate.set(axisAngle);
      // Upper, direction and velocity rotate together so the frame stays consistent and the
      // velocity keeps its heading relative to the nose; normalize() is then called on the rotated
      // state.
      rotate.transform(getUpper());
      rotate.transform(getDirection());
      rotate.transform(getVelocityPerSec());
      normalize();

      for (GunBullet gunBullet : gunBullets) {
        gunBullet.setTrigger(true);
        gunBullet.updateAndFire();
      }
      for (GunMissile gunMissile : gunMissiles) {
        gunMissile.setTrigger(true);
        gunMissile.updateAndFire();
      }

      super.setAccelerationByDirection(accelerationByDirectionClose);
    } else {
      // Guns still get updateAndFire() with the trigger off, so their per-frame update keeps
      // running while idle.
      for (GunBullet gunBullet : gunBullets) {
        gunBullet.setTrigger(false);
        gunBullet.updateAndFire();
      }
      for (GunMissile gunMissile : gunMissiles) {
        gunMissile.setTrigger(false);
        gunMissile.updateAndFire();
      }
      super.setAccelerationByDirection(0, 0, 0);
      turnToUpper(game.getOwnUpper());
    }
    rollToUpper(game.getOwnUpper());

    // Beyond distance from the player, the position is pulled back along the line to the player.
    // Taking interpolate(a, b, t) as a + t(b - a), d = 8 gives t = 0.25 and the unit ends exactly
    // 2 units away.
    final double d = getPosition().distance(game.getOwnPosition());
    if (d > distance) {
      getPosition().interpolate(game.getOwnPosition(), getPosition(), distance / d);
      setPoint(getPosition());
    }
    super.updateBallMovingOriented();
  }

  public final void bulletsEntry() {
    final String method = getClass().getName()+"#bulletsEntry()";
    System.out.println(method+" start");
    for (GunBullet gunBullet : gunBullets) {
      gunBullet.bulletsEntry();
    }
    System.out.println(method+" end");
  }

  @Override
  final void draw() {
    drawBoundless(skins, textureTrail);
  }

  /**
   * Instance call that edits the class-wide list, so a skin added through any instance appears for
   * all of them.
   */
  @Override
  public final void add(final Model3d model) {
    addSkin(model);
  }
  /**
   * contains() skips models already present, so repeated adds leave a single entry.
   */
  private final static void addSkin(final Model3d model) {
    if (!skins.contains(model))
      skins.add(model);
  }
}
