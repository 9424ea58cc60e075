/*
 * Builds a hostile shooter as a cluster of small part balls that fill the shared skin models, then
 * arms it with a 64-gun bullet fan and 24 curving missile launchers. load and initClass fill the
 * static skins, radius, trail texture and builder that init reads, so they have to run before
 * instances are created. Each update yaws and accelerates toward the own position and fires
 * missiles. It fires the bullet fan only once durability has dropped below its maximum.
 * shootUpperRandom keeps the randomized bullet aim between updates, and reset restores it together
 * with the staggered gun timers.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.w3c.dom.Element;

final class ShooterTrimed extends Balls implements Shooter
{

	private static final String className = ShooterTrimed.class.getName();

	// プレイヤー制作ゲームデータ 共通の始め

	private static final Shooter.Builder builder = new Shooter.Builder();
	private static final double massDefault = Math.pow( 2.0, 10.0 );
	/**
	 * Durability 2^24 = 16777216 is the default that load writes back into the builder.
	 */
	private static final double durabilityDefault = Math.pow( 2.0, 24.0 );
	private static final double radiusDefault = 1.0;

	/** 自身の半径[m]です。 */
	private static double radiusCommon = radiusDefault;

	// プレイヤー制作ゲームデータ 共通の終わり

	private static double radiusOdd = 4.0;
	/**
	 * radiusMax only grows: addModels raises it to the largest skin.getMax() seen, and load does
	 * not lower it.
	 */
	private static double radiusMax = radiusDefault;

	/**
	 * Acceleration magnitude passed to accelerateToPoint on every update.
	 */
	final private double addVelocity = 8.0;

	/** 自機のスキンです。 */
	private static final ArrayList< Model3d > skins = new ArrayList< Model3d >( 0 );

	/** 自機の軌跡のテクスチャです。 */
	private static Texture textureTrail;

	/** マシンガンの銃口の数です。 */
	private static final int numGun = 64;

	/** マシンガンの発射間隔[s]です。 */
	private static final double bulletDelay = Math.pow( 0.5, 6.0 );

	/** 弾丸の有効時間[s]です。 */
	private static final double bulletTimeToLive = 1.0;

	/** 軌跡の長さ[s]です。 */
	private static final double trailLengthSec = 1.0;

	/** 弾丸の発射時の銃口の速度[m/s]です。 */
	private static final double bulletVelocity = 512.0;

	/** 全弾発射に要する時間[s]です。 */
	private static final double timeToFire = numGun * bulletDelay;

	/** 発射間隔[s]です。 */
	private static final double fireInterval = timeToFire * 1.5;

	/** 発射待機時間[s]です。 */
	private double timeWait = 0.0;

	/**
	 * Per-instance aim for the bullet fan. update rewrites it once per fireInterval while damaged,
	 * and reset sets it back to (0, 1, 0).
	 */
	private final Vector3dbl shootUpperRandom = new Vector3dbl( 0.0, 1.0, 0.0 );

	static
	{
		// inertiaMove 0.9990234375 is 1 − 1/1024.
		builder.mass( massDefault ).durability( durabilityDefault ).inertiaMove( 0.9990234375 );
	}

	/**
	 * 現在の半径で3Dモデルを読み込みます。
	 */
	static final void initClass()
	{
		initClass( radiusCommon );
	}

	/**
	 * 3Dモデルを読み込みます。
	 * @param radius 半径 [m] です。
	 */
	static final void initClass( final double radius )
	{
		initClass( radius, className );
	}

	/**
	 * 3Dモデルを読み込みます。
	 * @param radius 半径 [m] です。
	 * @param tagOfModels XMLの3Dモデルのタグです。
	 */
	static final void initClass( final double radius, final String tagOfModels )
	{
		radiusCommon = radius;
		addModels( tagOfModels );
	}

	/**
	 * 自機の3Dモデルを追加し、最大の大きさを更新します。
	 * @param tagOfModels XMLの3Dモデルのタグです。null または空の場合はクラス名を使います。
	 */
	static final void addModels( String tagOfModels )
	{
		if ( tagOfModels == null )
		{
			tagOfModels = className;
		}
		else if ( tagOfModels.isEmpty() )
		{
			tagOfModels = className;
		}

		// Skins are scaled by the current radiusCommon. The loop below then scans every skin in
		// the list, including ones added by earlier calls.
		Model3d.addSkinsCommon( tagOfModels, radiusCommon, false, true, false, skins );

		for ( Model3d skin : skins )
		{
			double max = skin.getMax();
			if ( radiusMax < max )
			{
				radiusMax = max;
			}
		}
	}

	/**
	 * XMLから3Dモデル、半径、軌跡のテクスチャ、パラメータを読み込みます。
	 * @param rootCommon 共通のXML要素です。
	 * @param root 個別のXML要素です。
	 */
	static final void load( final Element rootCommon, final Element root )
	{
		skins.clear();
		ShooterTrimed.builder.reset();
		Shooter.Builder builder = ShooterTrimed.builder.mass( massDefault ).durability( durabilityDefault ).inertiaMove( 0.9990234375 );
		radiusCommon = radiusDefault;
		builder.radius( radiusDefault );
		textureTrail = null;

		ArrayList< String > paths = XMLUtility.getModelPaths( rootCommon, className );
		paths.addAll( XMLUtility.getModelPaths( root, className ) );
		// The radius is read before the models are added, so addModels scales them by the loaded
		// value.
		radiusCommon = loadRadius( rootCommon, root, className, radiusCommon );
		for ( String path : paths )
		{
			addModels( path );
		}

		// 部品の球の細かさです。正の値のみ受け付けます。
		double radOdd = XMLUtility.getDouble( root, className, "radiusOdd", radiusOdd );
		if ( radOdd > 0.0 )
		{
			radiusOdd = radOdd;
		}

		// 共通の指定を読み、個別の指定があれば置き換えます。
		textureTrail = TextureUtil.loadTexture( rootCommon, root, XMLUtility.getString( rootCommon, className, "textureTrail", className ) );
		// The common texture is passed as the fallback, so the individual element replaces it only
		// when it names its own texture.
		textureTrail = TextureUtil.loadTexture( root, XMLUtility.getString( root, className, "textureTrail", className ), textureTrail );

		// Loading common before individual lets individual values overwrite common ones.
		ShooterTrimed.builder.load( rootCommon, className );
		ShooterTrimed.builder.load( root, className );
	}

	/**
	 * プレイヤー制作ゲームデータ 作成します。
	 */
	ShooterTrimed()
	{
		this( radiusCommon );
	}

	/**
	 * プレイヤー制作ゲームデータ 作成します。
	 */
	public ShooterTrimed( double radius )
	{
		super( builder );
		init();
	}

	/**
	 * 3次元空間に存在する自機を作成します。
	 * @param x 中心座標 x [m] です。
	 * @param y 中心座標 y [m] です。
	 * @param z 中心座標 z [m] です。
	 */
	ShooterTrimed( final double x, final double y, final double z, final double vx, final double vy, final double vz, final double dx, final double dy, final double dz )
	{
		super( x, y, z, vx, vy, vz, dx, dy, dz );
		init();
	}

	/**
	 * 3次元空間に存在する自機を作成します。
	 * @param x 中心座標 x [m] です。
	 * @param y 中心座標 y [m] です。
	 * @param z 中心座標 z [m] です。
	 */
	ShooterTrimed( final double x, final double y, final double z )
	{
		this( x, y, z, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0 );
	}

	/**
	 * 3次元空間に存在する自機を作成します。
	 * @param ballCenter 中心座標です。
	 * @param directionAccelerate 直線運動の向きです。
	 * @param directionUpper 軸運動の向きです。
	 */
	ShooterTrimed( final Point3dbl ballCenter, final Vector3dbl directionAccelerate, final Vector3dbl directionUpper )
	{
		super( ballCenter, directionAccelerate, directionUpper );
		init();
	}

	/**
	 * スキンの内部を球で埋め、銃をセットします。
	 */
	private final void init()
	{

		// Prefix for the timing and debug lines printed during init.
		String name = this.getClass().getName() + "#init()";
		System.out.println( name + " start " + new Timestamp( System.currentTimeMillis() ) );

		// The guns sit at z = −radius unless a skin exists, in which case the first skin's minimum
		// z is used.
		double gunOffsetZ = -getRadius();

		if ( skins != null )
		{

			// デバッグメッセージです。
			System.out.println( name + " skins.size() : " + skins.size() );

			// The loop stops at the first skin whose getMinOfMax() is not positive. Later skins
			// are then skipped, and a zero never reaches the division below.
			for ( int s = 0; s < skins.size() &&  skins.get( s ).getMinOfMax() > 0.0; s++ )
			{
				Model3d skin = skins.get( s );

				// デバッグメッセージです。
				System.out.println( name + " skins.get(" + s + ").getMinOfMax() : " + skin.getMinOfMax() );

				BallPart ball;

				// Ball radius and grid step are the same. For example, getMinOfMax() 2.0 with
				// radiusOdd 4.0 gives 0.5 m balls every 0.5 m.
				double radius = skin.getMinOfMax() / radiusOdd;

				// デバッグメッセージです。
				System.out.println( name + " radius of ball : " + radius );

				// スキンの範囲を格子状に調べ、スキンと衝突する位置に球を置きます。
				for ( double ix = skin.min[ 0 ]; ix <= skin.max[ 0 ]; ix += radius )
				{
					for ( double iy = skin.min[ 1 ]; iy <= skin.max[ 1 ]; iy += radius )
					{
						// z starts one step inside the lower bound and ends one step inside the
						// upper bound, while x and y include both bounds.
						for ( double iz = skin.min[ 2 ] + radius; iz <= skin.max[ 2 ] - radius; iz += radius )
						{
							ball = new BallPart( ix, iy, iz, radius );

							// Only grid points where the ball touches the skin keep a part; the
							// others are discarded.
							if ( skin.collisionDetect( ball ) )
							{
								add( ball );
							}
							else
							{
								ball = null;
							}
						}
					}
				}

			}

			if ( skins.size() >= 1 ) gunOffsetZ = skins.get( 0 ).min[ 2 ];

		}

		// デバッグメッセージです。
		System.out.println( name + " this.getSize() : " + this.getSize() );

		// When no skin produced parts, a single ball of the shooter's own radius is placed at the
		// centre so the body is never empty.
		if ( this.getSize() < 1 )
		{
			add( 0.0, 0.0, 0.0, getRadius() );
		}

		setAngleTurnLimit( 2.0 );

		setColorDefault( 0, 1, 0, 1 );

		setFaction( Faction.FOE );
		setAngleTurnLimit( 1.0 );
		setTargetToDestroy( true );

		// Guns are added only while the list is empty, so a list already holding guns is left as
		// it is.
		if ( gunBullets.size() < 1 )
		{

			newShootUpper();

			// マシンガンをセットします。
			for ( int g = 0; g < numGun; g++ )
			{
				GunBullet gun;

				// The same half-circle fan as gun g at angle g·π/64 in the x–z plane, with all
				// muzzles offset to gunOffsetZ.
				gun = new GunBullet( fireInterval, 1.0, 1.0, getFirstPersonView(), null, 0.0, 0.0, gunOffsetZ, Math.cos( g * Math.PI / numGun ), 0.0, -Math.sin( g * Math.PI / numGun ) );

				// Bullet mass is 0.5^7 = 1/128.
				gun.setBulletMass( Math.pow( 0.5, 7.0 ) );

				gun.setBulletCoefficientOfRestitution( 0.5 );
				gun.setBulletInertia( 1.0 );

				gun.setBulletDurability( 1.0 );

				gun.setMuzzleVelocityPerSec( bulletVelocity );

				gun.setBulletFaction( Faction.FOE_MISSILE );

				// 弾丸の追尾速度です。
				gun.setAccelerationScalar( 32.0 );

				gunBullets.add( gun );
			}

		}

		if ( gunMissiles.size() < 1 )
		{
			int numMissile = 8;
			// There are three rings, y = −1, 0 and 1, of 8 launchers each, 24 in total. Directions
			// are (cos θ, y, sin θ) with θ = i·45°.
			for ( int y = -1; y <= 1; y++ )
			{
				for ( int i = 0; i < numMissile; i++ )
				{
					GunMissileCurve gun;

					double accelerationMax = 8.0;
					double timeLife = 2.0;

					// Missiles live timeLife = 2.0 s with accelerationMax 8.0, and leave the
					// muzzle at 512 / 16 = 32 m/s.
					gun = new GunMissileCurve( timeLife, accelerationMax, 0.5, this, null );
					gun.setMuzzleDirectionOffset( Math.cos( i * 2.0 * Math.PI / numMissile ), y, Math.sin( i * 2 * Math.PI / numMissile ) );

					gun.setBulletMass( 0.125 );
					gun.setBulletCoefficientOfRestitution( 0.5 );
					gun.setBulletInertia( 1.0 );
					gun.setBulletDurability( 1.0 );

					// 弾丸の射出速度です。
					gun.setMuzzleVelocityPerSec( bulletVelocity / 16.0 );

					gun.setAngleTurnMax( 1.0 );
					gun.setBulletFaction( Faction.FOE_MISSILE );
					gun.setTargetFaction( Faction.OWN );

					gun.setAccelerationScalar( 32.0 );

					gunMissiles.add( gun );
				}
			}
		}

		// reset runs after the guns exist, because it is what staggers their timers.
		reset();

		System.out.println( name + " end   " + new Timestamp( System.currentTimeMillis() ) );

	}

	@Override
	public final void reset()
	{
		super.reset();
		String name = this.getClass().getName() + "#reset()";

		// 銃口ごとに発射時刻をずらします。
		for ( int g = 0; g < gunBullets.size(); g++ )
		{
			gunBullets.get( g ).reset();
			// Gun g first fires after (g+1)/64 s, from 0.015625 s up to 1.0 s, so one volley
			// sweeps the fan over timeToFire.
			gunBullets.get( g ).fireIntervalRemainSecond = ( g + 1 ) * bulletDelay;
		}

		for ( GunMissile missile : gunMissiles )
		{
			System.out.println( name + " missile " + missile.toString() );
		}

		timeWait = 0.0;

		// Restores the straight-up aim so a reused instance starts from the same state.
		shootUpperRandom.set( 0, 1, 0 );
	}

		@Override
		final void update()
		{
			yawToPoint( game.getOwnPosition() );

			accelerateToPoint( game.getOwnPosition(), addVelocity );

			// 損傷を受けてからマシンガンを撃ちます。
			if ( getDurability() < getDurabilityMax() )
			{
				// getUpper() and getShootUpper() are compared as references, so the countdown runs
				// only while they return different objects.
				if ( getUpper() != getShootUpper() )
				{
					timeWait -= game.getTimeStepSecond();
					if ( timeWait <= 0.0 )
					{
						// Adding fireInterval keeps the overshoot, so the average re-aim period
						// stays at 1.5 s.
						timeWait += fireInterval;
						// x and y lie in [−0.5, 0.5) and z is 0, so the roll axis stays in the x–y
						// plane.
						shootUpperRandom.set( game.random.nextDouble() - 0.5, game.random.nextDouble() - 0.5, 0 );
					}
				}
				// The stored aim is applied on every damaged update, not only on re-rolls, because
				// the call below overwrites the shoot-upper each time.
				setShootUpper( shootUpperRandom );

				for ( GunBullet gun : gunBullets ) gun.updateAndFireAuto();
			}

			// Missiles always fire with shoot-upper (0, 1, 0), whatever aim the bullet fan used.
			setShootUpper( 0, 1, 0 );

			for ( GunMissile gun : gunMissiles ) gun.updateAndFireAuto();

			// The part balls are moved after targeting and firing are done.
			updateParts();
		}

		@Override
		final Point3dbl getWeakPoint()
		{
			// The centre position is reported as the weak point.
			return getPosition();
		}

		/**
		 * 描画をします。
		 */
		@Override
		final void draw()
		{
				draw( skins, textureTrail );
		}

		@Override
		public final void add( Model3d skin )
		{
			addSkin( skin );
		}

		private static final void addSkin( Model3d skin )
		{
			// Skins equal to one already held are ignored, so adding the same skin twice leaves
			// one entry.
			if ( !skins.contains( skin ) )
			{
				skins.add( skin );
			}
		}

}
