import java.util.ArrayList;

/**
 * MissileCurve弾を発射するGunMissileのサブタイプ<br>
 * 
 *
 */
class GunMissileCurve extends GunMissile{
	/**
	 * コンストラクタ
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLength	弾の航跡の保持秒数
	 * @param numBulletMax		生成する弾の個数
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するMissileの配列
	 * @param px				shooterの持ち主の座標系でずらす量
	 * @param py				shooterの持ち主の座標系でずらす量
	 * @param pz				shooterの持ち主の座標系でずらす量
	 * @param vx				持ち主の速度にプラスする速度
	 * @param vy				持ち主の速度にプラスする速度
	 * @param vz				持ち主の速度にプラスする速度
	 * @param bulletRadius		弾の半径
	 */
	GunMissileCurve(double fireInterval, double bulletTimeToLive,
			double trailTimeLength, int numBulletMax, FirstPersonView shooter,
			ArrayList<Missile> bullets, double px, double py, double pz, double vx, double vy, double vz,
			double bulletRadius){
		// A numBulletMax below 1 makes the pool size come from interval, TTL and trail.
		super(fireInterval, bulletTimeToLive,
				trailTimeLength, numBulletMax, shooter,
				bullets, px, py, pz, vx, vy, vz, bulletRadius);
	}
	
	/**
	 * 
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLengthSec 弾の航跡の時間長[秒]
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するMissileの配列
	 */
	GunMissileCurve(double fireInterval, double bulletTimeToLive, double trailTimeLengthSec, FirstPersonView shooter,
			ArrayList<Missile> bullets){
		// This path uses zero offset, added velocity (0, 0, -1), turn rate 2^-10 rad, search angle
		// 3, range 8192 and faction NONE.
		super(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, bullets);
	}
	
	/**
	 * 
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLengthSec 弾の航跡の時間長[秒]
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するMissileの配列
	 * @param x					shooterの持ち主の座標系でxずらす量
	 * @param y					shooterの持ち主の座標系でyずらす量
	 * @param z					shooterの持ち主の座標系でzずらす量
	 */
	GunMissileCurve(double fireInterval, double bulletTimeToLive, double trailTimeLengthSec, FirstPersonView shooter,
			ArrayList<Missile> bullets, double x, double y, double z){
		// The same defaults apply as in the shorter constructor, except for the given offset.
		super(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, bullets, x, y, z);
	}
	
	/**
	 * 
	 * @param fireInterval		発射間隔[秒]
	 * @param bulletTimeToLive	弾の生存時間[秒]
	 * @param trailTimeLengthSec 弾の航跡の時間長[秒]
	 * @param shooter			所有するFirstPersonView
	 * @param bullets			弾を登録するMissileの配列
	 * @param px				shooterの持ち主の座標系でずらす量
	 * @param py				shooterの持ち主の座標系でずらす量
	 * @param pz				shooterの持ち主の座標系でずらす量
	 * @param vx				持ち主の速度にプラスする速度
	 * @param vy				持ち主の速度にプラスする速度
	 * @param vz				持ち主の速度にプラスする速度
	 */
	GunMissileCurve(double fireInterval, double bulletTimeToLive, double trailTimeLengthSec, FirstPersonView shooter,
			ArrayList<Missile> bullets, double px, double py, double pz, double vx, double vy, double vz){
		super(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, bullets, px, py, pz, vx, vy, vz);
	}
	
	/**
	 * Builderを受け取るコンストラクタ
	 * @param builder
	 */
	GunMissileCurve(BuilderGunMissile builder){
		// Pool size, turn rate, search range and target faction come from the builder.
		super(builder);
	}

	@Override
	final Missile newMissile(double radius) {
		// This runs from the GunMissile constructor through reserveBullets, before any field of
		// this subclass is initialized, so it must not read such fields.
		return new MissileCurve(radius);
	}
	
}
