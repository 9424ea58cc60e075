/*
 * Models an abstract weapon mounted on a FirstPersonView shooter: it counts down the fire
 * interval, tracks the magazine, reloads when empty or idle, and on each shot places the muzzle in
 * world space from the shooter's pose, pushes recoil into the shooter and plays sounds. Settings
 * arrive through the chained constructors or through Builder, which can read them from an XML
 * element before being passed to Gun(Builder). Subclasses supply fire() and setBulletMass. Each
 * frame a caller runs update, updateAndFire or updateAndFireAuto, which read the time step from
 * the static game, so init must have stored a Game first; draw then renders muzzle-flash and
 * charging models at the muzzle.
 */
import java.sql.Timestamp;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * 弾丸、弾丸の初速、発射レート、発射位置、方向、射手（慣性
 */
abstract class Gun {
  /**
   * Indices into the double arrays used for vectors; W and A both name the fourth slot, which
   * holds the angle of an axis-angle recoil spin, and the XYZ* constants are the matching array
   * lengths.
   */
  static final int X = 0, Y = 1, Z = 2, W = 3,
    XYZ = 3, XYZW = 4,
    A = 3, XYZA = 4;
  /**
   * Shared by every gun; the update methods read the frame time step from it and draw reads the
   * total elapsed time from it.
   */
  static Game game = null;
  static void init(final Game baller){
    game = baller;
  }
  /**
   * Pose source for the muzzle transform and receiver of recoil; when null, the muzzle calculation
   * logs to stderr and returns, and recoil does nothing.
   */
  final FirstPersonView shooter;
  double bulletTimeToLiveSecond = 1.0d;
  double muzzleSpeedPerSec = 32.0d;
  double bulletInertia = 1.0d;
  final Vector3dbl bulletAcceleration = new Vector3dbl();
  /**
   * Given in the shooter's local frame: x is right, y is up and -z is the shoot direction, because
   * the rotation built for each shot has columns right, up and -direction.
   */
  final Point3dbl muzzlePositionOffset;
  /**
   * Entry 0 is the main direction and is always present once a constructor has run; further
   * entries are cycled through shot by shot for multi-barrel guns.
   */
  private final ArrayList<Vector3dbl> muzzleDirectionsOffset
    = new ArrayList<Vector3dbl>(1);
  double fireIntervalSecond = 1.0d;
  /**
   * Counts down by the time step; zero or below means ready to fire. It may keep going negative
   * until it reaches -reloadTime, which triggers the idle reload in update.
   */
  double fireIntervalRemainSecond = 0.0d;
  /**
   * A huge negative value marks "not fired since reset"; fireBlank sets it to 0 and each update
   * step adds the time step, giving the muzzle-flash animation its time.
   */
  private double timeElapsedAfterFire = -Double.MAX_VALUE / 2.0d;
  /**
   * Recoil vectors are in the shooter's local frame and are rotated into world space by recoil().
   */
  final Vector3dbl recoilMove;
  final AxisAngle4dbl recoilSpin;
  AudioEngine soundFire, soundReload;
  Faction bulletFaction = Faction.NONE;
  double bulletMass = 1.0d;
  private final ArrayList<Model3d> muzzleFlashModels
    = new ArrayList<Model3d>(0);
  private final ArrayList<Model3d> chargingModels
    = new ArrayList<Model3d>(0);
  int magazineCapacity = 1;
  /**
   * Field initializers run in order, so this starts at the initial capacity of 1;
   * setMagazineCapacity and reset bring it back in line after the capacity changes.
   */
  private int magazineRemain = magazineCapacity;
  double reloadTime = 1.0d;
  boolean autoReload = true;
  private boolean trigger = false; // 引き金

  /**
   * Denominator of the ratio returned by update and updateAndFire; it is the fire interval after a
   * normal shot and the reload time after the shot that empties the magazine, so the ratio always
   * falls from 1 toward 0.
   */
  double remainDenom = fireIntervalSecond;

  /**
   * Working vectors reused on every shot and draw call.
   */
  private final Vector3dbl shooterRight = new Vector3dbl();
  private final Vector3dbl shooterUpper = new Vector3dbl();

  /** 銃口の位置（ワールド座標系 */
  final Point3dbl muzzlePositionTmp = new Point3dbl();
  /** 銃口の向き（ワールド座標系 */
  final Vector3dbl muzzleDirectionTmp = new Vector3dbl();
  /**
   * Frame of the muzzle, filled in draw and used for its model matrix.
   */
  private final FirstPersonView muzzleFPV = new FirstPersonView();
  private final Vector3dbl recoilMoveTmp = new Vector3dbl();
  private final Vector3dbl recoilSpinAxis = new Vector3dbl();
  private final Matrix3dbl rotate = new Matrix3dbl();
  /**
   * A 4x4 OpenGL matrix in column-major order, starting as identity; draw overwrites all sixteen
   * entries before handing it to glMultMatrixd.
   */
  private final double[] matrix
    = new double[]{1d,0d,0d,0d, 0d,1d,0d,0d, 0d,0d,1d,0d, 0d,0d,0d,1d};
  
  /**
   * Collects gun settings with defaults. Unlike Gun, its bullet faction defaults to FOE_MISSILE,
   * so builder-made guns get that faction unless it is set.
   */
  static class Builder {
    FirstPersonView shooter = null;
    double bulletMass = 1.0d;
    double bulletTimeToLive = 1.0d;
    double muzzleSpeed = 32.0d;
    double bulletInertia = 1.0d;
    double[] bulletAcceleration = new double[]{0d,0d,0d};
    double[] muzzlePositionOffset = new double[]{0d,0d,0d};
    ArrayList<Vector3dbl> muzzleDirectionsOffset
      = new ArrayList<Vector3dbl>(1);
    double fireInterval = 1.0d;
    double[] recoilMove = new double[]{0d,0d,0d};
    double[] recoilSpin = new double[]{0d,0d,0d,0d};
    String soundFileFire = "";
    String soundFileReload = "";
    private final ArrayList<String> muzzleFlashes = new ArrayList<String>(0);
    private final ArrayList<String> chargings = new ArrayList<String>(0);
    int magazineCapacity = 1;
    double reloadTime = 1.0d;
    Faction bulletFaction = Faction.FOE_MISSILE;

    Builder(){
      // Seeds entry 0 with the forward direction so that every setter that writes get(0) has an
      // entry to write.
      muzzleDirectionsOffset.add(new Vector3dbl(0.0d,0.0d,-1.0d));
    }
    final Builder shooter(final FirstPersonView v){
      shooter = v;
      return this;
    }
    
    Builder bulletMass(final double d){
      bulletMass = d;
      return this;
    }
    
    final Builder bulletTimeToLive(final double ttl){
      bulletTimeToLive = ttl;
      return this;
    }
    
    final Builder bulletFaction(final Faction f){
      bulletFaction = f;
      return this;
    }
    
    final Builder bulletInertia(final double d){
      bulletInertia = d;
      return this;
    }
    
    final Builder muzzleSpeedPerSec(final double d){
      muzzleSpeed = d;
      return this;
    }
    
    final Builder bulletAcceleration
    (final double x, final double y, final double z){
      bulletAcceleration[X] = x;
      bulletAcceleration[Y] = y;
      bulletAcceleration[Z] = z;
      return this;
    }
    
    final Builder muzzlePositionOffset
    (final double x, final double y, final double z){
      muzzlePositionOffset[X] = x;
      muzzlePositionOffset[Y] = y;
      muzzlePositionOffset[Z] = z;
      return this;
    }
    
    final Builder muzzlePositionOffset(final Point3dbl p){
      muzzlePositionOffset[X] = p.getX();
      muzzlePositionOffset[Y] = p.getY();
      muzzlePositionOffset[Z] = p.getZ();
      return this;
    }
    
    /**
     * Not normalized here; the Gun constructor normalizes entry 0 when it copies it.
     */
    final Builder setMuzzleDirectionOffset
    (final double x, final double y, final double z){
      muzzleDirectionsOffset.get(0).set(x,y,z);
      return this;
    }
    
    final Builder addMuzzleDirectionOffset
    (final double x, final double y, final double z){
      muzzleDirectionsOffset.add(new Vector3dbl(x,y,z));
      muzzleDirectionsOffset.get(muzzleDirectionsOffset.size()-1).normalize();
      return this;
    }
    
    final Builder setMuzzleDirectionOffset(final Vector3dbl v){
      muzzleDirectionsOffset.get(0).normalize(v);
      return this;
    }
    
    final Builder recoilMove
    (final double x, final double y, final double z){
      recoilMove[X] = x;
      recoilMove[Y] = y;
      recoilMove[Z] = z;
      return this;
    }
    
    final Builder recoilSpin
    (final double x, final double y, final double z, final double a){
      recoilSpin[X] = x;
      recoilSpin[Y] = y;
      recoilSpin[Z] = z;
      recoilSpin[A] = a;
      return this;
    }
    
    final Builder recoilSpin(final Vector3dbl v, final double a){
      recoilSpin[X] = v.getX();
      recoilSpin[Y] = v.getY();
      recoilSpin[Z] = v.getZ();
      recoilSpin[A] = a;
      return this;
    }
    
    /**
     * Stores only the file name; the AudioEngine is looked up later when Gun(Builder) calls
     * setSoundFire.
     */
    final Builder soundFire(final String s){
      final String method = getClass().getName() + "#soundFire(" + s + ")";
      System.out.println(method + " invoked");
      soundFileFire = s;
      return this;
    }
    
    final Builder soundReload(final String s){
      final String method = getClass().getName() + "#soundReload(" + s + ")";
      System.out.println(method + " invoked");
      soundFileReload = s;
      return this;
    }
    
    /**
     * Appends rather than replaces, so repeated calls and load accumulate names.
     */
    final Builder muzzleFlashes(final ArrayList<String> a){
      final String method
	= getClass().getName() + "#muzzleFlashes(" + a + ")";
      System.out.println(method + " invoked");
      muzzleFlashes.addAll(a);
      return this;
    }
    
    final Builder chargings(final ArrayList<String> a){
      final String method
	= getClass().getName() + "#chargings(" + a + ")";
      System.out.println(method + " invoked");
      chargings.addAll(a);
      return this;
    }
    
    final Builder magazineCapacity(final int n){
      magazineCapacity = n;
      return this;
    }
    
    final Builder fireInterval(final double d){
      final String method
	= getClass().getName() + "#fireInterval(" + d + ")";
      System.out.println(method + " invoked");
      fireInterval = d;
      return this;
    }
    
    final Builder reloadTime(final double d){
      reloadTime = d;
      return this;
    }
    
    /**
     * Reads each setting for the given name, passing the current value as the fallback, and
     * accepts it only if it passes a range check: mass, time to live, muzzle speed, interval and
     * reload time must be positive, inertia must lie in 0..1, and sound names must be non-empty.
     * For example, a bulletInertia of 1.5 is ignored and the previous value, 1.0 by default, is
     * kept.
     */
    final Builder load(final Element root, final String name){
      final String method
	= getClass().getName() + "#load(root, " + name + ")";
      System.out.println(method
	  + " start " + new Timestamp(System.currentTimeMillis()));
      double d = XMLUtility.getDouble(root, name, "bulletMass", bulletMass);
      if(d > 0.0d) bulletMass = d;
      d = XMLUtility.getDouble(root, name, "bulletInertia", bulletInertia);
      if(0.0d <= d && d <= 1.0d) bulletInertia = d;
      d = XMLUtility.getDouble(root, name, "bulletTimeToLive", bulletTimeToLive);
      if(d > 0.0d) bulletTimeToLive = d;
      String s = XMLUtility.getString(root, name, "soundFire", soundFileFire);
      if(s != null && !s.isEmpty()) soundFileFire = s;
      s = XMLUtility.getString(root, name, "soundReload", soundFileReload);
      if(s != null && !s.isEmpty()) soundFileReload = s;
      // Flash and charging names are appended to any names already present.
      final ArrayList<String> list
        = XMLUtility.getStrings(root, name, "muzzleFlash");
      if(list != null && !list.isEmpty()) muzzleFlashes.addAll(list);
      final ArrayList<String> list2
        = XMLUtility.getStrings(root, name, "charging");
      if(list2 != null && !list2.isEmpty()) chargings.addAll(list2);
      d = XMLUtility.getDouble(root, name, "muzzleSpeed", muzzleSpeed);
      if(d > 0.0d) muzzleSpeed = d;
      // Four slots so the same buffer can also take the XYZA recoil spin; vectors are copied only
      // when getXYZ or getXYZA reports success.
      final double[] buf = new double[4];
      if(XMLUtility.getXYZ(root,name,"position",buf))
	System.arraycopy(buf, 0, muzzlePositionOffset, 0, 3);
      if(XMLUtility.getXYZ(root,name,"direction",buf))
	muzzleDirectionsOffset.get(0).set(buf);
      System.out.println(method + " fireInterval " + fireInterval);
      d = XMLUtility.getDouble(root, name, "interval", fireInterval);
      if(d > 0.0d){
	System.out.println(method + " interval " + d);
	fireInterval = d;
        System.out.println(method + " fireInterval " + fireInterval);
      }
      if(XMLUtility.getXYZ(root, name, "recoilMove", buf))
	System.arraycopy(buf, 0, recoilMove, 0, 3);
      if(XMLUtility.getXYZA(root, name, "recoilSpin", buf))
	System.arraycopy(buf, 0, recoilSpin, 0, 4);
      d = XMLUtility.getDouble(root, name, "reloadTime", reloadTime);
      if(d > 0.0d) reloadTime = d;
      System.out.println(method
	  + " end " + new Timestamp(System.currentTimeMillis()));
      return this;
    }
    
    final ArrayList<String> getMuzzleFlashes(){
      return muzzleFlashes;
    }
    
    final ArrayList<String> getChargings(){
      return chargings;
    }
  }
  
  Gun(final double interval, final double TTL, final FirstPersonView shooter,
      final double x, final double y, final double z)
  {
    // Uses the forward direction (0,0,-1) of the shooter frame as the muzzle direction.
    this(interval, TTL, shooter, x, y, z, 0.0d, 0.0d, -1.0d);
  }
  
  Gun(final double interval, final double TTL, final FirstPersonView shooter,
      final double x, final double y, final double z,
      final double vx, final double vy, final double vz)
  {
    // The seven-argument constructor already called reset with the default interval; interval and
    // TTL are set afterwards and reset runs again so that remainDenom matches the new interval.
    this(shooter, x, y, z, vx, vy, vz);
    System.out.println("Gun(" + interval + ", " + TTL + ", FirstPersonView, ...)"
      + " invoked");
    fireIntervalSecond = interval;
    bulletTimeToLiveSecond = TTL;
    reset();
  }
  
  Gun(final FirstPersonView shooterfpv, final double muzzleX, final double muzzleY, final double muzzleZ,
      final double muzzleDirectionX, final double muzzleDirectionY, final double muzzleDirectionZ)
  {
    // Core constructor: the only one that assigns the final geometry and recoil fields, and every
    // other constructor ends up here.
    muzzlePositionOffset = new Point3dbl(muzzleX,muzzleY,muzzleZ);
    // On a fresh gun the list is empty, so the normalized direction becomes entry 0, which
    // getMuzzleDirection and the setters rely on.
    if(muzzleDirectionsOffset.size() < 1){
      final Vector3dbl v
        = new Vector3dbl(muzzleDirectionX,muzzleDirectionY,muzzleDirectionZ);
      v.normalize();
      muzzleDirectionsOffset.add(v);
    }else{
      muzzleDirectionsOffset.get(0)
        .set(muzzleDirectionX,muzzleDirectionY,muzzleDirectionZ);
    }
    recoilMove = new Vector3dbl();
    recoilSpin = new AxisAngle4dbl();
    shooter = shooterfpv;
    reset();
  }
  
  /**
   * constructor
   */
  Gun(final double interval, final double TTL, final FirstPersonView shooter,
      final double muzzleX, final double muzzleY, final double muzzleZ,
      final double muzzleDirectionX, final double muzzleDirectionY, final double muzzleDirectionZ,
      final Faction bulletfaction, final double bulletInertia, final double muzzleVelocityPerSec,
      final double bulletAccelerationX, final double bulletAccelerationY, final double bulletAccelerationZ,
      final double recoilX, final double recoilY, final double recoilZ,
      final double recoilAngleX, final double recoilAngleY, final double recoilAngleZ, final double recoilAngle,
      final String filename, final int magazineCapacity, final double secondReload, final boolean autoReload)
  {
    // After the chained constructors set the geometry and timing, the remaining settings are
    // applied; the last reset refills the magazine and resets the countdown, the trigger and
    // remainDenom.
    this(interval, TTL, shooter, muzzleX, muzzleY, muzzleZ, muzzleDirectionX, muzzleDirectionY, muzzleDirectionZ);
    
    bulletFaction = bulletfaction;
    this.bulletInertia = bulletInertia;
    muzzleSpeedPerSec = muzzleVelocityPerSec;
    bulletAcceleration.set(bulletAccelerationX, bulletAccelerationY, bulletAccelerationZ);
    recoilMove.set(recoilX,recoilY,recoilZ);
    recoilSpin.set(recoilAngleX,recoilAngleY,recoilAngleZ,recoilAngle); // x,y,z,angle 
    // Looks up the sound through Game.getInstance().getStage(), so a game with a loaded stage must
    // exist when this constructor runs.
    setSoundFire(filename);
    setMagazineCapacity(magazineCapacity);
    setReloadTime(secondReload);
    setAutoReload(autoReload);
    reset();
  }
  
  /**
   * Only entry 0 of the builder's directions is passed to the core constructor, which normalizes
   * it. The builder's shooter may still be null here.
   */
  Gun(final Builder builder){
    this(builder.fireInterval, builder.bulletTimeToLive, builder.shooter,
        builder.muzzlePositionOffset[X], builder.muzzlePositionOffset[Y], builder.muzzlePositionOffset[Z],
        
        builder.muzzleDirectionsOffset.get(0).getX(),
        builder.muzzleDirectionsOffset.get(0).getY(),
        builder.muzzleDirectionsOffset.get(0).getZ());
    
    bulletFaction = builder.bulletFaction;
    bulletInertia = builder.bulletInertia;
    bulletMass = builder.bulletMass;
    muzzleSpeedPerSec = builder.muzzleSpeed;
    bulletAcceleration.set(builder.bulletAcceleration);
    recoilMove.set(builder.recoilMove);
    recoilSpin.set(builder.recoilSpin);
    setSoundFire(builder.soundFileFire);
    setSoundReload(builder.soundFileReload);
    // Each flash or charging name is passed to Model3d.addSkinsCommon together with the target
    // list.
    for(final String s : builder.muzzleFlashes)
      Model3d.addSkinsCommon(s, 1.0d, false, muzzleFlashModels);
    for(final String s : builder.chargings)
      Model3d.addSkinsCommon(s, 1.0d, false, chargingModels);
    setMagazineCapacity(builder.magazineCapacity);
    setReloadTime(builder.reloadTime);
    // The builder has no auto-reload option, so guns built this way always auto-reload.
    final boolean autoReload = true;
    setAutoReload(autoReload);
    reset();
  }
  
  final void addMuzzleFlashModels(final ArrayList<Model3d> list){
    muzzleFlashModels.addAll(list);
  }
  
  final void addChargingModels(final ArrayList<Model3d> list){
    chargingModels.addAll(list);
  }
  
  void setBulletTimeToLive(final double d){
    bulletTimeToLiveSecond = d;
  }
  /**
   * Set this.BulletFaction
   */
  void setBulletFaction(final Faction faction) {
    bulletFaction = faction;
  }
  
  void setMuzzleVelocityPerSec(final double d){
    muzzleSpeedPerSec = d;
  }
  
  final void setBulletAcceleration
  (final double x, final double y, final double z){
    bulletAcceleration.set(x,y,z);
  }
  
  final void setMuzzlePositionOffset
  (final double offsetX, final double offsetY, final double offsetZ){
    muzzlePositionOffset.set(offsetX,offsetY,offsetZ);
  }
  
  final void setMuzzlePositionOffset(final double[] offset) {
    muzzlePositionOffset.set(offset);
  }
  
  final void setMuzzlePositionOffset(final Point3dbl pt) {
    muzzlePositionOffset.set(pt);
  }
  /**
   * Set this.muzzleDirectionOffset
   */
  final void setMuzzleDirectionOffset
  (final double muzzleDirectionX, final double muzzleDirectionY, final double muzzleDirectionZ) {
    // A zero vector has no direction to normalize, so the call leaves the current direction
    // unchanged.
    if(muzzleDirectionX == 0.0d && muzzleDirectionY == 0.0d && muzzleDirectionZ == 0.0d) return;
    muzzleDirectionsOffset.get(0)
      .set(muzzleDirectionX,muzzleDirectionY,muzzleDirectionZ);
    muzzleDirectionsOffset.get(0).normalize();
  }
  
  final void addMuzzleDirectionOffset
  (final double x, final double y, final double z){
    // Zero vectors are skipped for the same reason; every appended entry is stored normalized.
    if(x == 0.0d && y == 0.0d && z == 0.0d) return;
    muzzleDirectionsOffset.add(new Vector3dbl(x,y,z));
    muzzleDirectionsOffset.get(muzzleDirectionsOffset.size()-1).normalize();
  }
  
  final void setMuzzleDirectionOffset(final Vector3dbl direction) {
    if(direction.x == 0.0d && direction.y == 0.0d && direction.z == 0.0d) return;
    muzzleDirectionsOffset.get(0).normalize(direction);
  }
  
  final void setMuzzleDirectionOffset(final double[] direction) {
    if(direction[X] == 0.0d && direction[Y] == 0.0d && direction[Z] == 0.0d) return;
    muzzleDirectionsOffset.get(0).set(direction);
    muzzleDirectionsOffset.get(0).normalize();
  }
  
  final void setRecoilMove
  (final double recoilX, final double recoilY, final double recoilZ){
    recoilMove.set(recoilX,recoilY,recoilZ);
  }
  
  final void setRecoilSpin
  (final double x, final double y, final double z, final double a){
    recoilSpin.set(x,y,z,a);
  }
  
  final void setRecoilSpin(final Vector3dbl v, final double a){
    recoilSpin.set(v,a);
  }
  
  final void setSoundFire(final String filename) {
    final String method = getClass().getName() + "#setShotSound(" + filename + ")";
    System.out.println(method + " start");
    // Resolves the file against the common and current stage root elements. When the lookup
    // returns null the previous engine is kept, and whichever engine remains is stopped so that it
    // does not keep playing.
    final AudioEngine tmp = AudioEngine.getInstance
      (Game.getInstance().getStage().getRootElementCommon(),
       Game.getInstance().getStage().getRootElement(),
       filename);
    if(tmp != null) soundFire = tmp;
    if(soundFire != null) soundFire.stop();
    System.out.println(method + " end");
  }
  
  final boolean isSoundFireNull(){
    // True when there is no engine or the engine itself reports null.
    if(soundFire == null || soundFire.isNull()) return true;
    return false;
  }
  
  final boolean isSoundReloadNull(){
    if(soundReload == null || soundReload.isNull()) return true;
    return false;
  }
  
  final void setSoundReload(final String soundFileName) {
    final String method = getClass().getName() + "#setSoundReload(" + soundFileName + ")";
    System.out.println(method + " start");
    final AudioEngine tmp = AudioEngine.getInstance
	(Game.getInstance().getStage().getRootElementCommon(),
	 Game.getInstance().getStage().getRootElement(),
	 soundFileName);
    if(tmp != null) {
      soundReload = tmp;
      System.out.println(method + " this.reloadedSound : " + soundReload);
    }
    if(soundReload != null) soundReload.stop();
    System.out.println(method + " end");
  }
  
  final void setMagazineCapacity(final int n) {
    magazineCapacity = n;
    // Changing the capacity also refills the magazine.
    magazineRemain = magazineCapacity;
  }
  
  final void setFireInterval(final double d) {
    final String method
      = getClass().getName() + "#setFireInterval(" + d + ")";
    System.out.println(method + " invoked");
    fireIntervalSecond = d;
    // Also updates the ratio denominator so that the next returned ratio uses the new interval.
    remainDenom = d;
  }
  
  final void setReloadTime(final double d){
    reloadTime = d;
  }
  
  final void setAutoReload(final boolean auto){
    autoReload = auto;
  }
  
  final void setTrigger(final boolean triggerHard){
    // Held-trigger state: updateAndFire shoots only while it is true, and the idle reload in
    // update waits until it is false.
    trigger = triggerHard;
  }
  
  abstract void setBulletMass(double mass);
  
  final boolean getTrigger(){
    return trigger;
  }
  /** 銃口の向き（銃口座標系 */
  final Vector3dbl getMuzzleDirection() {
    return muzzleDirectionsOffset.get(0);
  }
  /** 銃口の向き（銃口座標系 index銃口の種類 */
  final Vector3dbl getMuzzleDirection(final int i){
    return muzzleDirectionsOffset.get(i);
  }
  
  final double getMuzzleVelocityPerSec() {
    return muzzleSpeedPerSec;
  }
  /** 
   * timeStepSecond秒だけ発射間隔を経過させ、
   * 発射間隔が経過していれば発射してtrueを返す */
  final boolean updateAndFireAuto(){
    fireIntervalRemainSecond -= game.getTimeStepSecond();
    updateTimeElapsedAfterFire();
    if(fireIntervalRemainSecond <= 0.0d){
      fire();
      fireIntervalRemainSecond += fireIntervalSecond;
      return true;
    }
    return false;
  }
  
  /**
   * Advances the countdown and handles reloading without firing. An empty magazine is refilled
   * once the countdown reaches 0. If the countdown sinks to -reloadTime, a partly used magazine is
   * refilled, but only while the trigger is released, and the countdown is clamped back to 0 so it
   * stops growing more negative. The returned ratio is 1 right after a shot, 0 when the gun is
   * ready, and negative while the gun sits idle.
   */
  final double update(){
    fireIntervalRemainSecond -= game.getTimeStepSecond();
    updateTimeElapsedAfterFire();
    if(autoReload && fireIntervalRemainSecond <= 0.0d && magazineRemain <= 0){
      magazineRemain = magazineCapacity;
      soundReloadedPlay();
    }
    // Example: interval 0.2, reload 1.0, one shot fired from a magazine of 3 and the trigger
    // released. The countdown goes 0.2 → 0 → -1.0, which is 1.2 s after the shot; the magazine
    // then refills and the countdown returns to 0.
    if(fireIntervalRemainSecond <= -reloadTime){
      if(autoReload && !trigger && magazineRemain < magazineCapacity) {
        magazineRemain = magazineCapacity;
        soundReloadedPlay();
      }
      fireIntervalRemainSecond = 0.0d;
    }
    return fireIntervalRemainSecond / remainDenom;
  }
  
  double updateAndFire(){
    update();
    if(trigger && fireIntervalRemainSecond <= 0.0d && magazineRemain > 0){
      fireIntervalRemainSecond = fireIntervalSecond;
      remainDenom = fireIntervalRemainSecond;
      magazineRemain -= 1;
      fire();
      if(magazineRemain <= 0 && autoReload){
        fireIntervalRemainSecond = reloadTime;
        remainDenom = fireIntervalRemainSecond;
      }
    }
    return fireIntervalRemainSecond / remainDenom;
  }
  
  final void updateTimeElapsedAfterFire(){
    timeElapsedAfterFire += game.getTimeStepSecond();
  }
  
  abstract void fire();
  
  final void fireBlank(){
    // Restarts the muzzle-flash animation clock.
    timeElapsedAfterFire = 0.0d;
    // Must run before recoil(), because it fills the rotation matrix that recoil() uses to move
    // the recoil into world space.
    calcMuzzlePositionDirectionTmp();
    recoil();
    soundShotPlay();
  }
  
  /**
   * calculate muzzle position & direction
   */
  private final void calcMuzzlePositionDirectionTmp(){
    if(shooter == null){
      final String method = getClass().getName()
	+ "#calcMuzzlePositionDirectionTmp()";
      System.err.println(method + " shooter:" + shooter);
      return;
    }
    shooterRight.cross(shooter.getShootDirection(), shooter.getShootUpper());
    shooterUpper.set(shooter.getShootUpper());
    
    // shooterの現在の姿勢から銃口の位置を計算するための行列
    rotate.setM00(shooterRight.getX());
    rotate.setM01(shooterUpper.getX());
    rotate.setM02(-shooter.getShootDirectionX());
    rotate.setM10(shooterRight.getY());
    rotate.setM11(shooterUpper.getY());
    rotate.setM12(-shooter.getShootDirectionY());
    rotate.setM20(shooterRight.getZ());
    rotate.setM21(shooterUpper.getZ());
    rotate.setM22(-shooter.getShootDirectionZ());
    muzzlePositionTmp.set(muzzlePositionOffset);
    rotate.transform(muzzlePositionTmp);
    muzzlePositionTmp.add(shooter.getPosition());
    
    // 予め指定しておいた複数の発射方向に銃口の方向を変える
    // 弾数が残り少ないほど後に変わった銃口の向きになる
    // 多銃身に対応
    final int index = (magazineCapacity - magazineRemain) % muzzleDirectionsOffset.size();
    muzzleDirectionTmp.set(muzzleDirectionsOffset.get(index));
    // The direction is only rotated and never translated, since it is a direction rather than a
    // point.
    rotate.transform(muzzleDirectionTmp);
  }
  
  final void soundShotPlay(){
    if(soundFire != null) soundFire.play();
  }
  
  final void soundReloadedPlay(){
    if(soundReload != null) soundReload.play();
  }
  
  /** 反動 */
  private final void recoil() {
    if(shooter == null) return;
    recoilMoveTmp.set(recoilMove);
    rotate.transform(recoilMoveTmp);
    shooter.addVelocityPerSec(recoilMoveTmp);
    recoilSpinAxis.set(recoilSpin.getX(),recoilSpin.getY(),recoilSpin.getZ());
    rotate.transform(recoilSpinAxis);
    shooter.addSpin(recoilSpinAxis, recoilSpin.angle);
  }
  
  @Override
  public String toString() {
    return getClass().getName() + "\n"
      + " trigger:" + trigger + "\n"
      + " fireIntervalRemain:" + fireIntervalRemainSecond + "[sec]\n"
      + " muzzlePositionOffset      " + muzzlePositionOffset + "\n"
      + " muzzleDirectionsOffset[0] " + muzzleDirectionsOffset.get(0);
  }
  
  void reset() {
    // A countdown of 0 means the gun can fire on the first update after a reset.
    reset(0.0d);
  }
  
  /**
   * Refills the magazine, releases the trigger, restores the ratio denominator to the fire
   * interval, stops both sounds and marks the gun as not yet fired.
   */
  void reset(final double fireIntervalRemain){
    fireIntervalRemainSecond = fireIntervalRemain;
    magazineRemain = magazineCapacity;
    trigger = false;
    remainDenom = fireIntervalSecond;
    if(soundFire != null) soundFire.stop();
    if(soundReload != null) soundReload.stop();
    timeElapsedAfterFire = -Double.MAX_VALUE / 2.0d;
  }
  
  final double getBulletTimeToLiveSecond(){
    return bulletTimeToLiveSecond;
  }
  
  final void setBulletTimeToLiveSecond(final double d){
    bulletTimeToLiveSecond = d;
  }
  
  void setBulletInertia(final double inertia){
    bulletInertia = inertia;
  }
  
  final double getBulletMass(){
    return bulletMass;
  }
  
  final double getFireInterval(){
    return fireIntervalSecond;
  }
  
  void draw() {
    draw(false);
  }
  
  /**
   * Draws only if there are flash models, or charging models while the trigger is held. The muzzle
   * frame needs an up vector that is not parallel to its direction, so when the muzzle points
   * exactly along the shooter's up, the negated shoot direction is used as up instead; this check
   * uses exact equality.
   */
  final void draw(final boolean triggerHard){
    if(muzzleFlashModels.size() > 0 || (triggerHard && chargingModels.size() > 0)){
      calcMuzzlePositionDirectionTmp();
      muzzleFPV.setPosition(muzzlePositionTmp);
      muzzleFPV.setDirection(muzzleDirectionTmp);
      if(muzzleDirectionTmp.equals(shooter.getShootUpper())){
        shooterUpper.set(shooter.getShootDirection());
        shooterUpper.negate();
        muzzleFPV.setUpper(shooterUpper);
      }else{
        muzzleFPV.setUpper(shooter.getShootUpper());
      }
      // The push and pop keep the muzzle transform from affecting anything drawn afterwards.
      Collider.glutil.getGl().glPushMatrix();
      // Columns are -right, up, -direction and the muzzle position, so a model's local -z points
      // along the muzzle, matching the offset convention.
      matrix[ 0] = -muzzleFPV.getRightX();
      matrix[ 1] = -muzzleFPV.getRightY();
      matrix[ 2] = -muzzleFPV.getRightZ();
      matrix[ 3] = 0d;
      matrix[ 4] = muzzleFPV.getUpperX();
      matrix[ 5] = muzzleFPV.getUpperY();
      matrix[ 6] = muzzleFPV.getUpperZ();
      matrix[ 7] = 0d;
      matrix[ 8] = -muzzleFPV.getDirectionX();
      matrix[ 9] = -muzzleFPV.getDirectionY();
      matrix[10] = -muzzleFPV.getDirectionZ();
      matrix[11] = 0d;
      matrix[12] = muzzleFPV.getPositionX();
      matrix[13] = muzzleFPV.getPositionY();
      matrix[14] = muzzleFPV.getPositionZ();
      matrix[15] = 1d;
      Collider.glutil.getGl().glMultMatrixd(matrix, 0);
      // Muzzle flashes play a clamped animation timed from the last shot, while charging models
      // loop on the game's total elapsed time.
      if(muzzleFlashModels.size() > 0)
        Model3d.drawModelsClamp(muzzleFlashModels, muzzleFPV, (float)timeElapsedAfterFire);
      if(triggerHard && chargingModels.size() > 0)
        Model3d.drawModelsLoop(chargingModels, muzzleFPV, (float)game.getTimeElapsedSecond());
      Collider.glutil.getGl().glPopMatrix();
    }
  }
}
