/*
 * Defines a friendly unit that never steers toward a target: each update() lets its guns fire on
 * their own and then runs the base movement step. The skins, trail texture, common radius and
 * Shooter builder are class-wide, shared by all instances and rebuilt by load(). Construction sets
 * faction and inertia, routes guns to the friendly lists, adds a fast default bullet gun when none
 * exists, registers bullets and resets. Init and reset both log the elapsed game time.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class FriendStandstill extends BallMovingOriented {
  private static final String className = FriendStandstill.class.getName();
  /**
   * Shared by every instance; load() clears it before re-adding models.
   */
  private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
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
      modelName = FriendStandstill.class.getName();
    } else if (modelName.isEmpty()) {
      modelName = FriendStandstill.class.getName();
    }
    Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
    System.out.println(method+" end");
  }
  final static void load(Element rootCommon, Element root) {
    skins.clear();
    builder.reset();
    builder.mass(massDefault).durability(durabilityDefault);
    radiusCommon = radiusDefault;
    builder.radius(radiusDefault);
    textureTrail = null;
    // Paths from the common root come first, then those of the specific root. All of them are
    // added while radiusCommon is still radiusDefault.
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

  private static Texture textureTrail;
  /**
   * (1/2)^1 = 0.5, a much lower move inertia than the value 127/128 used elsewhere in these units.
   */
  final private static double inertiaMove = Math.pow(0x1p-1, 1);

  FriendStandstill() { this(radiusCommon
    );
  }
  public FriendStandstill(final double radius) {
    super(builder);
    init();
  }

  FriendStandstill(
      final double px, final double py, final double pz
      , final double vx, final double vy, final double vz
      , final double ux, final double uy, final double uz
      ) {
    super(px, py, pz, vx, vy, vz, ux, uy, uz
        , radiusCommon
        );
    init();
  }

  FriendStandstill(final double px, final double py, final double pz) {
    this(px, py, pz, 0, 0, -1, 0, 1, 0);
  }

  FriendStandstill(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
    super(position, direction, upper,
        radiusCommon
        );
    init();
  }

  final void init() {
    final String method = getClass().getName()+"#init()";
    System.out.println(method+" start");
    System.out.println(method+" time "+game.getTimeElapsedSecond()+"[sec]");
    setInertiaOfMove(inertiaMove);
    setInertiaSpin(0.99609375);
    setFaction(Faction.FRIEND);
    setTargetToDestroy(false);
setSoundDamage("");
setSoundExplode("");

      // Existing guns are routed to the game's friendly bullet and missile lists.
      for (GunBullet gunBullet : gunBullets) {
        gunBullet.setBulletsGlobal(game.bulletsFriend);
      }
      for (GunMissile gunMissile : gunMissiles) {
        gunMissile.setBulletsGlobal(game.missilesFriend);
      }
      // A default gun is added only when there are no bullet guns and no missile guns: 1.5 mass
      // bullets at 512 units per second along -z, with a recoil spin of 2^-10 about z.
      if ((gunBullets.size() < 1) && (gunMissiles.size() < 1)) {
        for (int g = 0; g < 1; g++) {
          final GunBullet gunBullet = new GunBullet(0.125, 2, 0.125, getFirstPersonView(), game.bulletsFriend);
          gunBullet.setBulletMass(1.5);
          gunBullet.setBulletCoefficientOfRestitution(0.5);
          gunBullet.setBulletInertia(1);
          gunBullet.setBulletDurability(1);
          gunBullet.setMuzzleVelocityPerSec(512);
          gunBullet.setMuzzlePositionOffset(0, 0, 0);
          gunBullet.setMuzzleDirectionOffset(0, 0, -1);
          gunBullet.setRecoilSpin(0, 0, 1, 0x1p-10);
          gunBullets.add(gunBullet);
        }
      }
      // Bullets are registered once the gun list is final, and then reset() puts the unit in its
      // start state.
      bulletsEntry();

    reset();
    System.out.println(method+" end");
  }

  @Override
  public final void reset() {
    final String method = getClass().getName()+"#reset()";
    System.out.println(method+" start");
    System.out.println(method+" time "+game.getTimeElapsedSecond()+"[sec]");
    super.reset();
    System.out.println(method+" end");
  }

  /**
   * Guns get updateAndFireAuto(), which takes no trigger value, before the base movement step
   * runs.
   */
  final private void updateLocal() {
    for (GunBullet gunBullet : gunBullets) {
      gunBullet.updateAndFireAuto();
    }
    for (GunMissile gunMissile : gunMissiles) {
      gunMissile.updateAndFireAuto();
    }
    super.updateBallMovingOriented();
  }

  @Override
  final void update() {
    updateLocal();
  }

  final void bulletsEntry() {
    final String method = getClass().getName()+"#bulletsEntry()";
    System.out.println(method+" start");
    for (GunBullet gunBullet : gunBullets) {
      gunBullet.bulletsEntry();
    }
    System.out.println(method+" end");
  }

  @Override
  final void draw() {
    // Draws with the shared skins and the class-wide trail texture, which stays null unless load()
    // has set it.
    drawBoundless(skins, textureTrail);
  }

  /**
   * Adds to the class-wide list, so every instance sees the skin; duplicates are skipped.
   */
  @Override
  public final void add(final Model3d model) {
    addSkin(model);
  }
  private final static void addSkin(final Model3d model) {
    if (!skins.contains(model))
      skins.add(model);
  }
}
