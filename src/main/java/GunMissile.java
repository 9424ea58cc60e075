import java.util.ArrayList;

/**
 * GunBallMoving のサブクラス<br>
 * GunBallMovingのサブタイプとして, 追尾機能をもつ<br>
 * 
 *
 */
abstract class GunMissile extends GunBallMoving{
	/**
	 * This is the gun's own pool of reusable missiles. It only grows, in fire(), until clear()
	 * empties it.
	 */
	private final ArrayList<Missile> bullets = new ArrayList<Missile>(0);
	/**
	 * This is the shared list the pool is registered into. The constructors store it but add
	 * nothing to it; bulletsEntry or missilesEntry does that.
	 */
	private ArrayList<Missile> missilesGlobal;
	
	/** 弾の生成時や変更時に, Missile#setAngleTurnMax(double)に渡される */
	private double angleTurnMax = 1.0;
	/** 弾の生成時や変更時に, Missile#setSearchRangeAngle(double)に渡される */
	private double searchRangeAngle = 3;
	/** 弾の生成時や変更時に, Missile#setSearchRangeDistance(double)に渡す */
	private double searchRangeLength = 8192;
	/**
	 * Every constructor overwrites this value. The numeric constructors end with NONE, and the
	 * builder defaults to OWN.
	 */
	private Faction targetFaction = Faction.OWN;
	
	/**
	 * GunMissileのBuilder
	 *
	 */
	static class BuilderGunMissile extends GunBallMoving.BuilderGunBallMoving{
		private ArrayList<Missile> missilesGlobal;
		/**
		 * 0.0009765625 is 2^-10 rad. The field default of 1.0 never survives construction.
		 */
		private double angleTurnMax = 0.0009765625;
		private double searchRangeAngle = 3.0;
		private double searchRangeLength = 8192.0;
		private Faction targetFaction = Faction.OWN;
		
		MissileType type = MissileType.curve;
		
		final BuilderGunMissile missilesGlobal(ArrayList<Missile> missilesGlobal){
			this.missilesGlobal = missilesGlobal;
			return this;
		}
		
		final BuilderGunMissile angleTurnMax(double angle){
			angleTurnMax = angle;
			return this;
		}
		
		final BuilderGunMissile searchRangeAngle(double angle){
			searchRangeAngle = angle;
			return this;
		}
		
		final BuilderGunMissile searchRangeLength(double range){
			searchRangeLength = range;
			return this;
		}
		
		final BuilderGunMissile targetFaction(Faction faction){
			targetFaction = faction;
			return this;
		}
		
		final BuilderGunMissile type(MissileType type){
			this.type = type;
			return this;
		}
		
	}
	
	
	/**
	 * コンストラクタ
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLengthSec 弾の航跡の時間長[秒]
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 */
	GunMissile(double fireInterval, double bulletTimeToLive, double trailTimeLengthSec, FirstPersonView shooter,
			ArrayList<Missile> bullets){
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec,
				shooter, bullets, 0, 0, 0);
	}
	
	/**
	 * コンストラクタ
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLength	弾の航跡の保持秒数
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 * @param ofstSht			shooterの持ち主の座標系でずらす量
	 */
	GunMissile(double fireInterval, double bulletTimeToLive, double trailTimeLength, FirstPersonView shooter,
			ArrayList<Missile> bullets, Point3dbl ofstSht){
		this(fireInterval, bulletTimeToLive, trailTimeLength, shooter, bullets,
				ofstSht.x, ofstSht.y, ofstSht.z, 0, 0, -1);
	}
	
	/**
	 * コンストラクタ
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLengthSec 弾の航跡の時間長[秒]
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 * @param x					shooterの持ち主の座標系でxずらす量
	 * @param y					shooterの持ち主の座標系でyずらす量
	 * @param z					shooterの持ち主の座標系でzずらす量
	 */
	GunMissile(double fireInterval, double bulletTimeToLive, double trailTimeLengthSec, FirstPersonView shooter,
			ArrayList<Missile> bullets, double x, double y, double z){
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, bullets,
				x, y, z, 0, 0, -1);
	}
	
	/**
	 * コンストラクタ
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLengthSec 弾の航跡の時間長[秒]
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 * @param x					shooterの持ち主の座標系でxずらす量
	 * @param y					shooterの持ち主の座標系でyずらす量
	 * @param z					shooterの持ち主の座標系でzずらす量
	 * @param v					持ち主の速度にプラスする速度
	 */
	GunMissile(double fireInterval, double bulletTimeToLive, double trailTimeLengthSec, FirstPersonView shooter,
			ArrayList<Missile> bullets, double x, double y, double z, Vector3dbl v){
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, bullets,
				x, y, z, v.x, v.y, v.z);
	}
	
	/**
	 * コンストラクタ
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLengthSec 弾の航跡の時間長[秒]
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 * @param px				shooterの持ち主の座標系でずらす量
	 * @param py				shooterの持ち主の座標系でずらす量
	 * @param pz				shooterの持ち主の座標系でずらす量
	 * @param vx				持ち主の速度にプラスする速度
	 * @param vy				持ち主の速度にプラスする速度
	 * @param vz				持ち主の速度にプラスする速度
	 */
	GunMissile(double fireInterval, double bulletTimeToLive, double trailTimeLengthSec, FirstPersonView shooter,
			ArrayList<Missile> bullets, double px, double py, double pz, double vx, double vy, double vz){
		// The pool must cover every missile still alive or trailing. For example, interval 0.5,
		// TTL 3 and trail 1 give (3+1+0.5)/0.5+2 = 11. An interval of 0 makes the cast give
		// Integer.MAX_VALUE.
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec,
				(int)((bulletTimeToLive + trailTimeLengthSec + 0.5) / fireInterval + 1 + 1),
				shooter, bullets, px, py, pz, vx, vy, vz);
	}
	
	/**
	 * 指定した個数の弾をあらかじめ生成しておく
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLength	弾の航跡の保持秒数
	 * @param numBulletMax		生成する弾の個数
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 * @param px				shooterの持ち主の座標系でずらす量
	 * @param py				shooterの持ち主の座標系でずらす量
	 * @param pz				shooterの持ち主の座標系でずらす量
	 * @param vx				持ち主の速度にプラスする速度
	 * @param vy				持ち主の速度にプラスする速度
	 * @param vz				持ち主の速度にプラスする速度
	 */
	GunMissile(double fireInterval, double bulletTimeToLive,
			double trailTimeLength, int numBulletMax, FirstPersonView shooter,
			ArrayList<Missile> bullets, double px, double py, double pz, double vx, double vy, double vz){
		// Java does not allow instance calls inside this(...), so getBulletRadiusCommon is
		// necessarily static.
		this(fireInterval, bulletTimeToLive,
				trailTimeLength, numBulletMax, shooter,
				bullets, px, py, pz, vx, vy, vz, getBulletRadiusCommon());
	}
	
	/**
	 * 指定した個数の弾をあらかじめ生成しておく
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLength	弾の航跡の保持秒数
	 * @param numBulletMax		生成する弾の個数
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 * @param px				shooterの持ち主の座標系でずらす量
	 * @param py				shooterの持ち主の座標系でずらす量
	 * @param pz				shooterの持ち主の座標系でずらす量
	 * @param vx				持ち主の速度にプラスする速度
	 * @param vy				持ち主の速度にプラスする速度
	 * @param vz				持ち主の速度にプラスする速度
	 * @param bulletRadius		弾の半径
	 */
	GunMissile(double fireInterval, double bulletTimeToLive,
			double trailTimeLength, int numBulletMax, FirstPersonView shooter,
			ArrayList<Missile> bullets, double px, double py, double pz, double vx, double vy, double vz,
			double bulletRadius){
		this(fireInterval, bulletTimeToLive,
				trailTimeLength, numBulletMax, shooter,
				bullets, px, py, pz, vx, vy, vz, bulletRadius,
				0.0009765625, 3, 8192, Faction.NONE);
	}
	
	/**
	 * 指定した個数の弾をあらかじめ生成しておく
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLiveSecond	弾の生存時間[秒]
	 * @param trailTimeLength	弾の航跡の保持秒数
	 * @param numBulletMax		生成する弾の個数
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 * @param px				shooterの持ち主の座標系でずらす量
	 * @param py				shooterの持ち主の座標系でずらす量
	 * @param pz				shooterの持ち主の座標系でずらす量
	 * @param vx				持ち主の速度にプラスする速度
	 * @param vy				持ち主の速度にプラスする速度
	 * @param vz				持ち主の速度にプラスする速度
	 * @param bulletRadius		弾の半径
	 * @param angleTurnMax		弾の旋回能力の上限[rad](通常 0.0009765625)
	 * @param searchRangeAngle	ロックオンするために, 弾のDirが敵の方向を向くことが必要な角度
	 * @param searchRangeLength	ロックオンできる距離[m](通常 8192)
	 * @param trgtFaction		ロックオンの対象とする敵の陣営
	 */
	GunMissile(double fireInterval, double bulletTimeToLiveSecond,
			double trailTimeLength, int numBulletMax, FirstPersonView shooter,
			ArrayList<Missile> bullets, double px, double py, double pz, double vx, double vy, double vz,
			double bulletRadius, double angleTurnMax, double searchRangeAngle, double searchRangeLength,
			Faction trgtFaction){
		// Field assignment cannot move above super, because Java requires super to come first.
		super(fireInterval, bulletTimeToLiveSecond, trailTimeLength, shooter, px, py, pz, vx, vy, vz);
		missilesGlobal = bullets;
		this.angleTurnMax = angleTurnMax;
		this.searchRangeAngle = searchRangeAngle;
		this.searchRangeLength = searchRangeLength;
		targetFaction = trgtFaction;
		this.bulletRadius = bulletRadius;
		// This must come last, because the pooled missiles copy angleTurnMax, searchRange* and
		// targetFaction, which are assigned just above.
		reserveBullets(numBulletMax);
	}
	
	/**
	 * コンストラクタ
	 * @param builder
	 */
	GunMissile(BuilderGunMissile builder){
		super(builder);
		missilesGlobal = builder.missilesGlobal;
		angleTurnMax = builder.angleTurnMax;
		searchRangeAngle = builder.searchRangeAngle;
		searchRangeLength = builder.searchRangeLength;
		targetFaction = builder.targetFaction;
		// A builder value below 1 lets reserveBullets compute the size.
		reserveBullets(builder.numBulletMax);
	}

	/**
	 * 指定した個数の弾をあらかじめ生成しておく
	 * @param numBulletMax	生成する弾の個数
	 * <code>numBulletMax<1</code>の場合, 自動で決定する
	 */
	private final void reserveBullets(int numBulletMax) {
		final String methodName = getClass().getName() + "#reserveBullets(" + numBulletMax + ")";
		System.out.println(methodName + " start");
		System.out.println(methodName + " FPS " + game.getFramePerSecond());
		System.out.println(methodName + " trailTimeLengthSec " + trailTimeLengthSec);
		
		// This uses the same sizing formula as the numeric constructor.
		if(numBulletMax<1)
			numBulletMax = (int)((bulletTimeToLiveSecond + trailTimeLengthSec + 0.5) / fireIntervalSecond + 1 + 1);
		
		for(int i=0; i<numBulletMax; i++) {
			final Missile tmp = newMissile(bulletRadius);
			// Pooled missiles start dead with zero TTL and durability, so fire() treats them as
			// free.
			tmp.setTimeToLiveSecond(0);
			//tmpは死んでいるはずのため, setDurabilityMaxは不要
			tmp.setDurability(0);
			tmp.setDead();
			// Trail length is counted in frames and truncated: 60 fps × 0.5 s = 30.
			tmp.initTrail((int)(game.getFramePerSecond() * trailTimeLengthSec));
			tmp.setFaction(bulletFaction);
			tmp.setModels(getBulletModels());
			tmp.setAngleTurnMax(angleTurnMax);
			tmp.setMass(bulletMass);
			tmp.setE(bulletCoefficientOfRestitution);
			tmp.setInertiaOfMove(bulletInertia);
			tmp.setTargetFaction(targetFaction);
			tmp.setSearchRangeAngle(searchRangeAngle);
			tmp.setSearchRangeDistance(searchRangeLength);
			tmp.setEmission(emissionBullet);
			tmp.setTrailEmission(emissionTrail);
			tmp.setAccelerationScalar(accelerationScalar);
			bullets.add(tmp);
		}
		System.out.println(methodName + " end");
	}
	
	/**
	 * bullets フィールドのオブジェクトをmissilesGlobalに登録する<br>
	 */
	final void bulletsEntry() {
		// ArrayList.addAll does not skip missiles already in the list, so a second call registers
		// every missile twice.
		for(Missile m: bullets) {
			m.setDead();
			m.setTimeToLiveSecond(0);
			m.setModels(getBulletModels());
		}
		missilesGlobal.addAll(bullets);
	}
	
	/**
	 * 登録先を引数のコレクションに変更し, bullets フィールドのオブジェクトを登録する<br>
	 */
	final void missilesEntry(ArrayList<Missile> bulletsGlobal) {
		for(Missile m: bullets) {
			m.setDead();
			m.setTimeToLiveSecond(0);
			m.setModels(getBulletModels());
		}
		// The old list keeps its references; only the target changes.
		missilesGlobal = bulletsGlobal;
		missilesGlobal.addAll(bullets);
	}
	
	/**
	 * 引数の半径の弾を生成して返す
	 * @param radius
	 * @return
	 */
	abstract Missile newMissile(double radius);
	
	/**
	 * 弾丸の各種物性を変更する<br>
	 * @param mass
	 */
	@Override
	public final void setBulletMass(double mass) {
		super.setBulletMass(mass);
		// The change also reaches missiles already in flight.
		for(Missile b: bullets)
			b.setMass(mass);
	}
	
	@Override
	final void setBulletCoefficientOfRestitution(double e) {
		super.setBulletCoefficientOfRestitution(e);
		for(Missile b: bullets)
			b.setE(e);
	}
	
	/**
	 * 弾丸の各種物性を変更する<br>
	 * @param inertia
	 */
	@Override
	final void setBulletInertia(double inertia) {
		super.setBulletInertia(inertia);
		for(Missile b: bullets)
			b.setInertiaOfMove(inertia);
	}
	
	/**
	 * 弾丸の各種物性を変更する<br>
	 */
	@Override
	final void setBulletDurability(double durability) {
		super.setBulletDurability(durability);
		// fire() reapplies durability when it reuses a missile, so this mostly affects live
		// missiles.
		for(Missile b: bullets)
			b.setDurability(durability);
	}
	
	/**
	 * 弾丸の各種物性を変更する<br>
	 * @param ttl
	 */
	@Override
	final void setBulletTimeToLive(double ttl) {
		super.setBulletTimeToLive(ttl);
		// fire() resets TTL on reuse, so on dead missiles this value is overwritten.
		for(Missile b: bullets)
			b.setTimeToLiveSecond(ttl);
	}
	
	@Override
	final void setBulletFaction(Faction faction) {
		super.setBulletFaction(faction);
		for(Missile b: bullets) 
			b.setFaction(faction);
	}
	
	/**
	 * ロックオンの対象とする陣営を変更する<br>
	 */
	final void setTargetFaction(Faction faction) {
		targetFaction = faction;
		for(Missile b: bullets) 
			b.setTargetFaction(faction);
	}
	
	/**
	 * 航跡の秒数 trailTimeLengthSec を変更する<br>
	 * @param time
	 */
	@Override
	final void setTrailTimeLengthSec(double time) {
		super.setTrailTimeLengthSec(time);
		for(Missile b: bullets)
			b.initTrail((int)(game.getFramePerSecond() * time));
	}
	
	/**
	 * 発光色を変更する
	 * @param r
	 * @param g
	 * @param b
	 */
	@Override
	final void setEmissionBullet(float r, float g, float b) {
		super.setEmissionBullet(r, g, b);
		for(Missile m: bullets)
			m.setEmission(r, g, b, 1f);
	}
	
	@Override
	final void setEmissionTrail(float r, float g, float b) {
		super.setEmissionTrail(r, g, b);
		for(Missile m: bullets)
			m.setTrailEmission(r, g, b);
	}
	
	/**
	 * 弾丸の進行方向を変化させる限界の角度[rad]を設定する<br>
	 * @param angle
	 */
	final void setAngleTurnMax(double angle) {
		angleTurnMax = angle;
		for(Missile b: bullets) {
			b.setAngleTurnMax(angle);
		}
	}
	
	/**
	 * 弾丸の進行方向を変化させる限界の角度[rad]を取得する<br>
	 * @return
	 */
	final double getAngleTurnMax() {
		return angleTurnMax;
	}
	
	/**
	 * 弾丸の各種物性を変更する
	 * @param accelerationScalar
	 */
	@Override
	final void setAccelerationScalar(double accelerationScalar) {
		super.setAccelerationScalar(accelerationScalar);
		for(Missile b: bullets) {
			b.setAccelerationScalar(accelerationScalar);
		}
	}
	
	/**
	 * 追尾できる角範囲を設定する
	 * @param angle
	 */
	final void setSearchRangeAngle(double angle) {
		searchRangeAngle = angle;
		for(Missile b: bullets) {
			b.setSearchRangeAngle(angle);
		}
	}
	
	/**
	 * 追尾できる距離範囲を設定する
	 * @param length
	 */
	final void setSearchRangeDistance(double length) {
		searchRangeLength = length;
		for(Missile b: bullets) {
			b.setSearchRangeDistance(length);
		}
	}
	
	/**
	 * 弾の登録先Missileコレクションを変更する<br>
	 * @param bullets
	 */
	final void setBulletsGlobal(ArrayList<Missile> bullets) {
		// Missiles already in the pool are not added to the new list; only missiles that fire()
		// creates later go there. missilesEntry does both steps.
		missilesGlobal = bullets;
	}
	
	/**
	 * FirstPersonViewの情報を反映しつつ, 弾丸を発射する<br>
	 */
	@Override
	final void fire() {
		super.fireBlank();
		//最初は毎回同じオブジェクトをbulletに参照させるが, 当たったり寿命が尽きると, 次の参照先が変わる
		Missile bullet = null;
		// This is a first-fit linear search for a dead missile.
		for(Missile b: bullets)
			if(b.isDead()) {
				bullet = b;
				break;
			}
		// Once the pool is exhausted, the new missile joins both the pool and the shared list and
		// stays in both permanently.
		if(bullet == null) {
			//使える弾が残っていない場合, 新しく生成する
			final String methodName = getClass().getName() + "#fire()";
			System.err.println(methodName + " time " + game.getTimeElapsedString());
			System.err.println(methodName + " bullets.size():" + bullets.size());
			bullet = newMissile(bulletRadius);
			bullets.add(bullet);
			System.err.println(methodName + " bullet.faction:" + bulletFaction);
			bullet.initTrail((int)(game.getFramePerSecond() * trailTimeLengthSec));
			bullet.setMass(bulletMass);
			bullet.setE(bulletCoefficientOfRestitution);
			bullet.setInertiaOfMove(bulletInertia);
			bullet.setDurability(bulletDurability);
			bullet.setFaction(bulletFaction);
			bullet.setModels(getBulletModels());
			bullet.setTargetFaction(targetFaction);
			bullet.setAngleTurnMax(angleTurnMax);
			bullet.setSearchRangeAngle(searchRangeAngle);
			bullet.setSearchRangeDistance(searchRangeLength);
			bullet.setEmission(emissionBullet);
			bullet.setTrailEmission(emissionTrail);
			bullet.setAccelerationScalar(this.accelerationScalar);
			missilesGlobal.add(bullet);
		}
		// Hits and earlier shots change durability, mass and TTL, so a reused missile must get
		// them again.
		bullet.setAlive();
		bullet.setPoint(muzzlePositionTmp);
		bullet.resetTrailPosition(muzzlePositionTmp);
		bullet.setDurability(bulletDurability);
		bullet.setMass(bulletMass);
		bullet.setTimeToLiveSecond(bulletTimeToLiveSecond);

		bullet.getVelocityPerSec().scale(muzzleSpeedPerSec, muzzleDirectionTmp);
	}
	
	void clear() {
		// The removed missiles stay in missilesGlobal; the next fire() builds new ones.
		bullets.clear();
	}
	
	@Override
	final void reset() {
		super.reset();
		// bullets can only be null if reset runs from the superclass constructor, before field
		// initializers have run.
		if(bullets != null)
			for(Missile b: bullets)
				b.setDead();
	}
	
	/**
	 * @return the bullet
	 */
	final Missile getBullet(int i) {
		// Indices follow pool order, which only changes through appends or clear(). An index out
		// of range throws IndexOutOfBoundsException.
		return bullets.get(i);
	}
	
	/**
	 * 弾丸のVelocityPerSecの大きさ(Norm)を変えると, 同時に保持している弾丸も変更する<br>
	 * @param velocityPerSec
	 */
	@Override
	final void setMuzzleVelocityPerSec(double velocityPerSec) {
		super.setMuzzleVelocityPerSec(velocityPerSec);
		for(Missile b: bullets) {
			// Speed is applied to every pooled missile, including those in flight.
			b.setVelocityPerSec(velocityPerSec);
		}
	}
	
}
