import java.awt.Toolkit;
import java.util.ArrayList;

/**
 * 弾に囚われる火砲
 * 複数の球（弾）を作成し、撃つ度に弾を取り換える。
 * 使用されていない他の弾は常に非活性である。
 * 弾道の軌跡を描くように設定できる。
 */
class GunBullet extends GunBallMoving {
	/** コンストラクタ用 Builder */
	static class BuilderGunBullet extends BuilderGunBallMoving {
		/** 生成された弾を集約するArrayList */
		private ArrayList<BallMoving> bulletsGlobal;

		/**
		 * ArrayListを登録
		 * @param bulletsGlobal 生成された弾を集約するArrayList
		 */
		final BuilderGunBullet bulletsGlobal(ArrayList<BallMoving> bulletsGlobal) {
			this.bulletsGlobal = bulletsGlobal;
			return this;
		}

		GunBullet build() {
			// When numBulletMax is not positive, the pool holds enough bullets for one lifetime
			// plus trail plus half a second of firing, with two spares. With lifetime 1.0, trail
			// 0.0625 and interval 0.125 that is 1.5625 / 0.125 + 2 = 14.5, truncated to 14. All
			// the builder's muzzle and bullet settings are applied by the superclass constructor.
			return new GunBullet(this);
		}
	}
	/** 弾オブジェクト。発射毎に変更する */
	private final ArrayList<BallMoving> bullets = new ArrayList<>(0);
	/** 生成された弾を集約するArrayList */
	private ArrayList<BallMoving> bulletsGlobal;

	/**
	 * 標準GunBullet
	 * 弾のサイズはShootingGame#BALL_RADIUS_COMMON[m]（通常球）依存。
	 * @param fireInterval 発射間隔(秒)
	 * @param bulletTimeToLive 弾の生存時間(秒)
	 * @param trailTimeLengthSec 弾道線の長さ(秒)
	 * @param shooter シューター
	 * @param bullets 弾(状態の配列)
	 */
	GunBullet(double fireInterval, double bulletTimeToLive, double trailTimeLengthSec, FirstPersonView shooter, ArrayList<BallMoving> bullets) {
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, bullets, 0.0, 0.0, 0.0);
	}

	/**
	 * 弾のサイズはShootingGame#BALL_RADIUS_COMMON[m]（通常球）依存。
	 * 発射方向　カメラ正面固定。原点からの位置が設定可能
	 * @param fireInterval 発射間隔(秒)
	 * @param bulletTimeToLive 弾の生存時間(秒)
	 * @param trailTimeLengthSec 弾道の長さ(秒)
	 * @param shooter シューター
	 * @param bullets 弾(状態の配列)
	 * @param x 発射位置x座標[m]撃ち手中心
	 * @param y 発射位置y座標[m]撃ち手中心
	 * @param z 発射位置z座標[m]撃ち手中心
	 */
	GunBullet(double fireInterval, double bulletTimeToLive, double trailTimeLengthSec, FirstPersonView shooter, ArrayList<BallMoving> bullets, double x, double y, double z) {
		// The direction defaults to (0, 0, -1), along negative z.
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, bullets, x, y, z, 0.0, 0.0, -1.0);
	}

	/**
	 * 弾のサイズはShootingGame#BALL_RADIUS_COMMON[m]（通常球）依存
	 * @param fireInterval 発射間隔(秒)
	 * @param timeToLive 弾の生存時間(秒)
	 * @param trailTimeLengthSec 弾道の長さ(秒)
	 * @param shooter シューター
	 * @param bullets 弾の配列
	 * @param x 発射位置x座標[m]
	 * @param y 発射位置y座標[m]
	 * @param z 発射位置z座標[m]
	 * @param v 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 */
	GunBullet(double fireInterval, double timeToLive, double trailTimeLengthSec, FirstPersonView shooter, ArrayList<BallMoving> bullets, double x, double y, double z, Vector3dbl v) {
		this(fireInterval, timeToLive, trailTimeLengthSec, shooter, bullets, x, y, z, v.getX(), v.getY(), v.getZ());
	}

	/**
	 * 弾のサイズはShootingGame#BALL_RADIUS_COMMON[m]（通常球）依存
	 * @param fireInterval 発射間隔(秒)
	 * @param timeToLive 弾の生存時間(秒)
	 * @param trailTimeLengthSec 弾道の長さ(秒)
	 * @param shooter シューター
	 * @param bullets 弾の配列
	 * @param px 発射位置x座標[m]
	 * @param py 発射位置y座標[m]
	 * @param pz 発射位置z座標[m]
	 * @param vx 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param vy 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param vz 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 */
	GunBullet(double fireInterval, double timeToLive, double trailTimeLengthSec, FirstPersonView shooter, ArrayList<BallMoving> bullets, double px, double py, double pz, double vx, double vy, double vz) {
		// This is the same pool size rule as the builder: (timeToLive + trail + 0.5) /
		// fireInterval + 2, truncated.
		this(fireInterval, timeToLive, trailTimeLengthSec, (int) ((timeToLive + trailTimeLengthSec + 0.5) / fireInterval + 1.0 + 1.0), shooter, bullets, px, py, pz, vx, vy, vz);
	}

	/**
	 * 弾のサイズはShootingGame#BALL_RADIUS_COMMON[m]（通常球）依存
	 * @param fireInterval 発射間隔(秒)
	 * @param bulletTimeToLiveMillis 弾の生存時間(秒)
	 * @param trailTimeLengthSec 弾道の長さ(秒)
	 * @param numBulletMax 最大同時存在数
	 * @param shooter シューター
	 * @param bullets 弾の配列
	 * @param px 発射位置x座標[m]
	 * @param py 発射位置y座標[m]
	 * @param pz 発射位置z座標[m]
	 * @param vx 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param vy 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param vz 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 */
	GunBullet(double fireInterval, double bulletTimeToLiveMillis, double trailTimeLengthSec, int numBulletMax, FirstPersonView shooter, ArrayList<BallMoving> bullets, double px, double py, double pz, double vx, double vy, double vz) {
		this(fireInterval, bulletTimeToLiveMillis, trailTimeLengthSec, numBulletMax, shooter, bullets, px, py, pz, vx, vy, vz, getBulletRadiusCommon());
	}

	/**
	 * 弾のサイズはShootingGame#BALL_RADIUS_COMMON[m]（通常球）依存
	 * @param fireInterval 発射間隔(秒)
	 * @param bulletTimeToLiveSecond 弾の生存時間(秒)
	 * @param trailTimeLengthSec 弾道の長さ(秒)
	 * @param numBulletMax 最大同時存在数
	 * @param shooter シューター
	 * @param bulletsGlobal 弾の配列
	 * @param px 発射位置x座標[m]
	 * @param py 発射位置y座標[m]
	 * @param pz 発射位置z座標[m]
	 * @param vx 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param vy 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param vz 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param bulletRadius 弾の半径[m]
	 */
	GunBullet(double fireInterval, double bulletTimeToLiveSecond, double trailTimeLengthSec, int numBulletMax, FirstPersonView shooter, ArrayList<BallMoving> bulletsGlobal, double px, double py, double pz, double vx, double vy, double vz, double bulletRadius) {
		// reserveBullets must run after super, because it reads radius, mass, trail length and
		// other bullet settings from fields not declared in this class.
		super(fireInterval, bulletTimeToLiveSecond, trailTimeLengthSec, shooter, px, py, pz, vx, vy, vz);
		this.bulletsGlobal = bulletsGlobal;
		this.bulletRadius = bulletRadius;
		reserveBullets(numBulletMax);
	}

	/**
	 * @param builder 設定パラメータ
	 */
	GunBullet(BuilderGunBullet builder) {
		super(builder);
		this.bulletsGlobal = builder.bulletsGlobal;
		// A numBulletMax below 1 makes reserveBullets compute the size from lifetime, trail and
		// interval.
		reserveBullets(builder.numBulletMax);
	}

	/**
	 * 全ての引数が指定される。
	 * @param fireInterval 発射間隔(秒)
	 * @param bulletTimeToLiveMillis 弾の生存時間(秒)
	 * @param trailTimeLengthSec 弾道の長さ(秒)
	 * @param numBulletMax 最大同時存在数
	 * @param shooter シューター
	 * @param bullets 弾の配列
	 * @param px 発射位置x座標[m]
	 * @param py 発射位置y座標[m]
	 * @param pz 発射位置z座標[m]
	 * @param vx 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param vy 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param vz 発射方向。sqrt(v.x*v.x+v.y*v.y+v.z*v.z)=1
	 * @param bulletRadius 弾の半径[m]
	 * @param bulletMass 弾の質量
	 * @param bulletCoefficientOfRestitution 弾の反撥係数
	 * @param bulletCoefficientOfRepulsion 弾の斥力係数
	 * @param bulletDurability 耐久力
	 * @param accelerationScalar 弾の加速度
	 */
	GunBullet(double fireInterval, double bulletTimeToLiveMillis, double trailTimeLengthSec, int numBulletMax, FirstPersonView shooter, ArrayList<BallMoving> bullets, double px, double py, double pz, double vx, double vy, double vz, double bulletRadius, double bulletMass, double bulletCoefficientOfRestitution, double bulletCoefficientOfRepulsion, double bulletDurability, double accelerationScalar) {
		super(fireInterval, bulletTimeToLiveMillis, trailTimeLengthSec, numBulletMax, shooter, px, py, pz, vx, vy, vz, bulletRadius, bulletMass, bulletCoefficientOfRestitution, bulletCoefficientOfRepulsion, bulletDurability, accelerationScalar);
		// The list passed as bullets becomes the shared list; the own pool is filled by
		// reserveBullets.
		this.bulletsGlobal = bullets;
		reserveBullets(numBulletMax);
	}

	/**
	 * 弾の事前生成
	 * @param numBulletMax 弾の最大配置数
	 */
	private final void reserveBullets(int numBulletMax) {
		if (numBulletMax < 1) {
			// This is the fallback size. For example, lifetime 2.0, trail 0.5 and interval 0.5
			// give 3.0 / 0.5 + 2 = 8 bullets.
			numBulletMax = (int)((bulletTimeToLiveSecond + trailTimeLengthSec + 0.5) / fireIntervalSecond + 1.0 + 1.0);
		}
		for (int i = 0; i < numBulletMax; i++) {
			final BallMoving bullet = new BallMoving(bulletRadius);
			// Each bullet starts dead with no lifetime or durability, so it stays inactive until
			// fire() picks it.
			bullet.setTimeToLiveSecond(0.0);
			bullet.setDurability(0.0);
			//非活性
			bullet.setDead();
			// Trail length is counted in frames: at 60 fps a 0.0625 s trail gives 3 (3.75
			// truncated).
			bullet.initTrail((int)(game.getFramePerSecond() * trailTimeLengthSec));
			bullet.setFaction(bulletFaction);
			bullet.setModels(getBulletModels());
			bullet.setMass(bulletMass);
			bullet.setE(bulletCoefficientOfRestitution);
			bullet.setInertiaOfMove(bulletInertia);
			bullet.setEmission(emissionBullet);
			bullet.setTrailEmission(emissionTrail);
			bullet.setAccelerationScalar(accelerationScalar);
			// Bullets go only into the own pool here; bulletsEntry adds them to the shared list.
			bullets.add(bullet);
		}
	}

	/**
	 * 弾を非活性にしてglobalリストに登録する
	 */
	final void bulletsEntry() {
		// Each call appends the whole pool to the shared list again and removes no earlier
		// entries, so calling it twice lists every bullet twice.
		final String method = getClass().getName() + "#bulletsEntry()" ;
		System.out.println(method + " start");
		System.out.println(method + " time " + game.getTimeElapsedSecond() + "[sec]");
		System.out.println(method + " this.bullets.size() : " + bullets.size());
		//弾の掃除
		for (BallMoving bullet: bullets) {
			bullet.setDead();
			bullet.setTimeToLiveSecond(0.0);
			bullet.setModels(getBulletModels());		//未設定対応
		}
		// With no shared list the pool stays unregistered; the error is logged, a beep sounds, and
		// the method returns normally.
		if (bulletsGlobal != null) {
			System.out.println(method + " bulletsGlobal.size() : " + bulletsGlobal.size());
			bulletsGlobal.addAll(bullets);
			System.out.println(method + " bulletsGlobal.size() : " + bulletsGlobal.size());
		} else {
			System.err.println(method + " bulletsGlobal : " + bulletsGlobal);		//未設定を検知
			Toolkit.getDefaultToolkit().beep();
		}
		System.out.println(method + " end");
	}

	/**
	 * 弾を非活性にして、指定したglobalリストに登録する
	 * @param bulletsGlobal 弾を集約するリスト
	 */
	final void bulletsEntry(ArrayList<BallMoving> bulletsGlobal) {
		final String method = getClass().getName() + "#bulletsEntry(bulletsGlobal)" ;
		//弾の掃除
		for (BallMoving bullet: bullets) {
			bullet.setDead();
			bullet.setTimeToLiveSecond(0.0);
			bullet.setModels(getBulletModels());		//未設定対応
		}
		// The given list replaces the stored one even when it is null, which also stops fire()
		// from growing the pool.
		this.bulletsGlobal = bulletsGlobal;
		if (this.bulletsGlobal != null) {
			this.bulletsGlobal.addAll(bullets);
		} else {
			System.err.println(method + " bulletsGlobal : " + this.bulletsGlobal);		//未設定を検知
			Toolkit.getDefaultToolkit().beep();
		}
	}

	@Override
	public final void setBulletMass(double mass) {
		super.setBulletMass(mass);
		// These setters store the value for later bullets and also apply it to every pooled
		// bullet, including any in flight.
		for (BallMoving bullet: bullets) {
			bullet.setMass(mass);
		}
	}

	@Override
	final void setBulletCoefficientOfRestitution(double e) {
		super.setBulletCoefficientOfRestitution(e);
		for (BallMoving bullet: bullets) {
			bullet.setE(e);
		}
	}

	@Override
	final void setBulletInertia(double inertia) {
		super.setBulletInertia(inertia);
		for (BallMoving bullet: bullets) {
			bullet.setInertiaOfMove(inertia);
		}
	}

	@Override
	final void setBulletDurability(double durability) {
		super.setBulletDurability(durability);
		for (BallMoving bullet: bullets) {
			bullet.setDurability(durability);
		}
	}

	@Override
	final void setBulletTimeToLive(double ttl) {
		super.setBulletTimeToLive(ttl);
		for (BallMoving bullet: bullets) {
			bullet.setTimeToLiveSecond(ttl);
		}
	}

	@Override
	final void setBulletFaction(Faction faction) {
		super.setBulletFaction(faction);
		for (BallMoving bullet: bullets) {
			bullet.setFaction(faction);
		}
	}

	@Override
	final void setTrailTimeLengthSec(double time) {
		super.setTrailTimeLengthSec(time);
		for (BallMoving bullet: bullets) {
			// The trail is rebuilt for every pooled bullet, sized in frames at the current frame
			// rate.
			bullet.initTrail((int)(game.getFramePerSecond() * time));
		}
	}

	@Override
	final void setEmissionBullet(float r, float g, float b) {
		super.setEmissionBullet(r, g, b);
		for (BallMoving bullet: bullets) {
			// Alpha is always 1.
			bullet.setEmission(r, g, b, 1.0f);
		}
	}

	@Override
	final void setEmissionTrail(float r, float g, float b) {
		super.setEmissionTrail(r, g, b);
		for (BallMoving bullet: bullets) {
			bullet.setTrailEmission(r, g, b);
		}
	}

	@Override
	final void setAccelerationScalar(double accelerationScalar) {
		super.setAccelerationScalar(accelerationScalar);
		for (BallMoving bullet: bullets) {
			bullet.setAccelerationScalar(accelerationScalar);
		}
	}

	final void setBulletsGlobal(ArrayList<BallMoving> bullets) {
		// This only stores the list; existing bullets are added to it only when bulletsEntry runs.
		bulletsGlobal = bullets;
	}

	@Override
	final void fire() {
		// fireBlank runs before a bullet is looked for, so it takes effect even when the shot is
		// dropped below.
		super.fireBlank();
		BallMoving bullet = null;
		// The first dead bullet in pool order is reused.
		for (BallMoving candidate: bullets) {
			if (candidate.isDead()) {
				bullet = candidate;
				break;
			}
		}
		if (bullet == null) {	//弾が全部活動中＝発射間隔が短い。予備軍に備える。
			final String method = getClass().getName() + "#fire()";
			System.err.println(method + " time " + game.getTimeElapsedString());
			System.err.println(method + " shooter:" + shooter.getClass().getName());
			System.err.println(method + " position:" + shooter.getPosition());
			System.err.println(method + " bulletTimeToLiveSecond:" + bulletTimeToLiveSecond);
			System.err.println(method + " fire interval[sec]:" + getFireInterval());
			System.err.println(method + " bullets.size():" + bullets.size());
			// Without a shared list the pool cannot grow, so this shot fires no bullet.
			if (bulletsGlobal == null) {
				System.err.println(method + " bulletsGlobal:" + bulletsGlobal);			//未設定を検知
				return;
			} else {
				// The pool grows by one and the new bullet goes straight into the shared list,
				// because bulletsEntry only registers bullets that exist when it runs.
				bullet = new BallMoving(bulletRadius);
				bullets.add(bullet);
				System.err.println(method + " bullets.size():" + bullets.size());
				System.err.println(method + " trailTimeLengthSec:" + trailTimeLengthSec);
				bullet.initTrail((int)(game.getFramePerSecond() * trailTimeLengthSec));
				System.err.println(method + " bulletsGlobal.size():" + bulletsGlobal.size());
				bulletsGlobal.add(bullet);
				System.err.println(method + " bulletsGlobal.size():" + bulletsGlobal.size());
				// Mass, durability and lifetime are set below for every shot, so they are not set
				// here.
				bullet.setE(bulletCoefficientOfRestitution);
				bullet.setInertiaOfMove(bulletInertia);
				bullet.setFaction(bulletFaction);
				bullet.setEmission(emissionBullet);
				bullet.setTrailEmission(emissionTrail);
				bullet.setAccelerationScalar(accelerationScalar);
				bullet.setModels(getBulletModels());
			}
		}
		// Alive state, position, durability, mass, lifetime and velocity are all reset on each
		// shot, because the bullet may be left over from an earlier shot.
		bullet.setAlive();												//生存状態に戻すよ
		bullet.setPosition(muzzlePositionTmp);
		bullet.setDurability(bulletDurability);							//使い回すので、生き返させる
		bullet.setMass(bulletMass);
		bullet.setTimeToLiveSecond(bulletTimeToLiveSecond);
		bullet.getVelocityPerSec().scale(muzzleSpeedPerSec, muzzleDirectionTmp);
	}

	/**
	 * 弾のリストを空にする
	 */
	void clear() {
		// Only the own pool is emptied; entries already in the shared list remain. Later shots
		// then grow the pool one bullet at a time, and only if a shared list is set.
		bullets.clear();
	}

	@Override
	final void reset() {
		reset(0.0);
	}

	@Override
	final void reset(double fireIntervalRemain) {
		super.reset(fireIntervalRemain);
		// bullets is assigned only after the superclass constructor returns, so if reset runs from
		// that constructor the field is still null.
		if (bullets != null) {
			for (BallMoving bullet: bullets) {
				// Only the alive flag is cleared here; fire() resets lifetime and the rest.
				bullet.setDead();
			}
		}
	}
}
