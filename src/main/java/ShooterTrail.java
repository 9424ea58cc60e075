/*
 * Defines a hostile shooter whose skins, trail texture, radius and builder parameters are static,
 * so every instance shares what load or initClass set. Each instance builds a fan of 64 bullet
 * guns in init. reset staggers their first shots so that one volley sweeps across the fan. Every
 * update re-aims the fan with a random shoot-upper vector once per fireInterval and fires the guns
 * that are due. It then turns toward the own position and pushes along its heading before the
 * base-class movement step. draw renders the shared skins with the trail texture.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ShooterTrail extends BallMovingOriented implements Shooter
{

	private static final String className = ShooterTrail.class.getName();

	// プレイヤー制作ゲームデータ 共通の始め

	private static final Shooter.Builder builder = new Shooter.Builder();
	/**
	 * Mass 2^10 = 1024 and durability 2^19 = 524288 are the defaults that load writes back into
	 * the builder before reading XML.
	 */
	private static final double massDefault = Math.pow( 2.0, 10.0 );
	private static final double durabilityDefault = Math.pow( 2.0, 19.0 );
	private static final double radiusDefault = 1.0;

	/** 自身の半径[m]です。 */
	private static double radiusCommon = radiusDefault;

	// プレイヤー制作ゲームデータ 共通の終わり

	/** 自機のスキンです。 */
	private static final ArrayList< Model3d > skins = new ArrayList< Model3d >( 0 );

	/** 自機の軌跡のテクスチャです。 */
	private static Texture textureTrail;

	/** マシンガンの銃口の数です。 */
	private static final int numGun = 64;

	/** マシンガンの発射間隔[s]です。 */
	private static final double bulletDelay = Math.pow( 0.5, 6.0 );

	/** 弾丸の有効時間[s]です。 */
	private static final double bulletTimeToLiveMillis = 1.0;

	/** 軌跡の長さ[s]です。 */
	private static final double trailLengthSec = 1.0;

	/** 弾丸の発射時の銃口の速度[m/s]です。 */
	private static final double bulletVelocity = 256.0;

	/** 全弾発射に要する時間[s]です。 */
	private static final double timeToFire = numGun * bulletDelay;

	/** 発射間隔[s]です。 */
	private static final double fireInterval = timeToFire * 1.5;

	/** 発射待機時間[s]です。 */
	private double timeWait = 0.0;

	static
	{
		// inertiaMove 0.998046875 is 1 − 1/512; reset also applies this same value to each
		// instance.
		builder.mass( massDefault ).durability( durabilityDefault ).inertiaMove( 0.998046875 );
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
	 * 自機の3Dモデルを追加します。
	 * @param tagOfModels XMLの3Dモデルのタグです。null または空の場合はクラス名を使います。
	 */
	static final void addModels( String tagOfModels )
	{
		// A null tag and an empty tag both fall back to the class name, so addModels(null) loads
		// the models listed under this class.
		if ( tagOfModels == null )
		{
			tagOfModels = className;
		}
		else if ( tagOfModels.isEmpty() )
		{
			tagOfModels = className;
		}

		// Skins are scaled by radiusCommon as it stands at call time, which is why initClass
		// stores the radius before adding models.
		Model3d.addSkinsCommon( tagOfModels, radiusCommon, false, skins );
	}

	/**
	 * XMLから3Dモデル、半径、軌跡のテクスチャ、パラメータを読み込みます。
	 * @param rootCommon 共通のXML要素です。
	 * @param root 個別のXML要素です。
	 */
	static final void load( final Element rootCommon, final Element root )
	{
		// Clearing the skins and resetting the builder, radius and texture first makes a repeated
		// load replace earlier data instead of piling onto it.
		skins.clear();
		ShooterTrail.builder.reset();
		Shooter.Builder builder = ShooterTrail.builder.mass( massDefault ).durability( durabilityDefault );
		radiusCommon = radiusDefault;
		builder.radius( radiusDefault );
		textureTrail = null;

		// Common paths come first, then individual ones, and all are appended to the one shared
		// skins list.
		ArrayList< String > paths = XMLUtility.getModelPaths( rootCommon, className );
		paths.addAll( XMLUtility.getModelPaths( root, className ) );
		for ( String path : paths )
		{
			addModels( path );
		}

		// The radius is read only after the models are added, so those models were scaled with
		// radiusDefault.
		radiusCommon = loadRadius( rootCommon, root, className, radiusCommon );

		// 共通の指定を読み、個別の指定があれば置き換えます。
		textureTrail = TextureUtil.loadTexture( rootCommon, root, XMLUtility.getString( rootCommon, className, "textureTrail", className ) );
		// The common texture is passed as the fallback, so the individual element replaces it only
		// when it names its own texture.
		textureTrail = TextureUtil.loadTexture( root, XMLUtility.getString( root, className, "textureTrail", className ), textureTrail );

		// Loading common before individual lets individual values overwrite common ones.
		ShooterTrail.builder.load( rootCommon, className );
		ShooterTrail.builder.load( root, className );
	}

	/**
	 * プレイヤー制作ゲームデータ 作成します。
	 */
	ShooterTrail()
	{
		this( radiusCommon );
	}

	/**
	 * プレイヤー制作ゲームデータ 作成します。
	 */
	public ShooterTrail( double radius )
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
	ShooterTrail( final double x, final double y, final double z, final double vx, final double vy, final double vz, final double dx, final double dy, final double dz )
	{
		super( x, y, z, vx, vy, vz, dx, dy, dz, radiusCommon );
		init();
	}

	/**
	 * 3次元空間に存在する自機を作成します。
	 * @param x 中心座標 x [m] です。
	 * @param y 中心座標 y [m] です。
	 * @param z 中心座標 z [m] です。
	 */
	ShooterTrail( final double x, final double y, final double z )
	{
		this( x, y, z, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0 );
	}

	/**
	 * 3次元空間に存在する自機を作成します。
	 * @param ballCenter 中心座標です。
	 * @param directionAccelerate 直線運動の向きです。
	 * @param directionUpper 軸運動の向きです。
	 */
	ShooterTrail( final Point3dbl ballCenter, final Vector3dbl directionAccelerate, final Vector3dbl directionUpper )
	{
		super( ballCenter, directionAccelerate, directionUpper, radiusCommon );
		init();
	}

	/**
	 * 初期化をします。
	 */
	private final void init()
	{
		setFaction( Faction.FOE );
		setTargetToDestroy( true );

		newShootUpper();

		setAngleTurnLimit( Math.pow( 0.5, 0.0 ) );
		setAngleTargetRangeCompulsion( 1.5 );

		// マシンガンをセットします。
		for ( int g = 0; g < numGun; g++ )
		{
			double z = 0.0;

			GunBullet gun;

			// Gun g points at angle g·π/64 in the x–z plane. g = 0 aims along +x, g = 32 along −z,
			// and g = 63 stops one step short of −x, giving a half-circle fan with every muzzle at
			// the centre.
			gun = new GunBullet( fireInterval, 1.0, 1.0, getFirstPersonView(), null, 0.0, 0.0, z, Math.cos( g * Math.PI / numGun ), 0.0, -Math.sin( g * Math.PI / numGun ) );
			gun.setBulletMass( Math.pow( 0.5, 3.0 ) );
			gun.setBulletCoefficientOfRestitution( 0.5 );
			gun.setBulletInertia( 1.0 );
			gun.setBulletDurability( 1.0 );
			gun.setMuzzleVelocityPerSec( bulletVelocity );
			gun.setBulletFaction( Faction.FOE_MISSILE );

			// 弾丸の追尾速度です。
			gun.setAccelerationScalar( 32.0 );

			gunBullets.add( gun );
		}

		// reset must run after the guns exist, because it is what staggers their timers.
		reset();

	}

	@Override
	public final void reset()
	{
		super.reset();

		setInertiaOfMove( 0.998046875 );

		// 銃口ごとに発射時刻をずらします。
		for ( int g = 0; g < gunBullets.size(); g++ )
		{
			gunBullets.get( g ).reset();
			// Gun g first fires after (g+1)/64 s. Gun 0 fires at 0.015625 s and gun 63 at 1.0 s,
			// so a volley takes timeToFire = 1.0 s and fireInterval = 1.5 s leaves a 0.5 s gap.
			gunBullets.get( g ).fireIntervalRemainSecond = ( g + 1 ) * bulletDelay;
		}

		timeWait = 0.0;
	}

		/**
		 * 移動します。
		 */
		@Override
		final void update()
		{

			timeWait -= game.getTimeStepSecond();
			if ( timeWait <= 0.0 )
			{
				// Adding fireInterval instead of assigning it keeps the overshoot, so the average
				// re-aim period stays at 1.5 s even with uneven time steps.
				timeWait += fireInterval;
				// Each component lies in [−0.5, 0.5), so the fan gets a random roll axis for the
				// next interval.
				setShootUpper( game.random.nextDouble() - 0.5, game.random.nextDouble() - 0.5, game.random.nextDouble() - 0.5 );
			}

			for ( GunBullet gun : gunBullets ) gun.updateAndFireAuto();

			for ( GunMissile gun : gunMissiles ) gun.updateAndFireAuto();

			turnToPoint( game.getOwnPosition() );

			// velocity += addSpeed × dt × direction, using the direction as it is after
			// turnToPoint; updateBallMovingOriented then moves the ball.
			getVelocityPerSec().scaleAdd( getAddSpeed() * game.getTimeStepSecond(), getDirection(), getVelocityPerSec() );

			super.updateBallMovingOriented();

		}

		/**
		 * 描画をします。
		 */
		@Override
		final void draw()
		{

			drawWithTrail( skins, textureTrail );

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
