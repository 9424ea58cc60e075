/*
 * Drives a hostile shooter through a fixed cycle: move toward a random point ahead of the own
 * position, stop and wait, then fire every gun once. Skins, radius, trail texture and builder
 * defaults are static and shared, and load or initClass sets them before instances are built. init
 * configures the trail and one forward bullet gun. update turns toward the own position and then
 * advances the state machine in updateLocal, which also runs the base-class movement step.
 * timeWait counts down the current phase, and targetPosition and targetDirection are reused each
 * time a move starts.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ShooterZ extends BallMovingOriented implements Shooter
{

	private static final String className = ShooterZ.class.getName();

	// プレイヤー制作ゲームデータ 共通の始め

	private static final Shooter.Builder builder = new Shooter.Builder();
	/**
	 * Mass 1.0 and durability 2^16 = 65536 are the defaults that load writes back into the
	 * builder.
	 */
	private static final double massDefault = 1.0;
	private static final double durabilityDefault = Math.pow( 2.0, 16.0 );
	private static final double radiusDefault = 1.0;

	/** 自身の半径[m]です。 */
	private static double radiusCommon = radiusDefault;

	// プレイヤー制作ゲームデータ 共通の終わり

	/** 自機のスキンです。 */
	private static final ArrayList< Model3d > skins = new ArrayList< Model3d >( 0 );

	/** 自機の軌跡のテクスチャです。 */
	private static Texture textureTrail;

	/** 等速移動の時間[s]です。 */
	private static final double timeToMove = 0.25;

	/** 休止の時間[s]です。 */
	private static final double timeToIdle = 0.25;

	/** 直進ミサイルを発射する間隔[s]です。 */
	private static final double timeToFire = 0.25;

	/** 発射待機時間[s]です。 */
	private double timeWait = timeToFire;

	/** 直進の距離[m]です。 */
	private static final double distance = 16.0;

	/** 移動後の目標位置です。 */
	private final Point3dbl targetPosition = new Point3dbl();

	/** 移動方向です。 */
	private final Vector3dbl targetDirection = new Vector3dbl();

	static
	{
		// inertiaMove 0.9921875 is 1 − 1/128.
		builder.mass( massDefault ).durability( durabilityDefault ).inertiaMove( 0.9921875 );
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
		if ( tagOfModels == null )
		{
			tagOfModels = className;
		}
		else if ( tagOfModels.isEmpty() )
		{
			tagOfModels = className;
		}

		// Skins are scaled by radiusCommon as it stands at call time.
		Model3d.addSkinsCommon( tagOfModels, radiusCommon, false, skins );
	}

	/**
	 * XMLから3Dモデル、半径、軌跡のテクスチャ、パラメータを読み込みます。
	 * @param rootCommon 共通のXML要素です。
	 * @param root 個別のXML要素です。
	 */
	static final void load( final Element rootCommon, final Element root )
	{
		skins.clear();
		ShooterZ.builder.reset();
		Shooter.Builder builder = ShooterZ.builder.mass( massDefault ).durability( durabilityDefault ).inertiaMove( 0.9921875 );
		radiusCommon = radiusDefault;
		builder.radius( radiusDefault );
		textureTrail = null;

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
		ShooterZ.builder.load( rootCommon, className );
		ShooterZ.builder.load( root, className );
	}

	/**
	 * プレイヤー制作ゲームデータ 作成します。
	 */
	ShooterZ()
	{
		this( radiusCommon );
	}

	/**
	 * プレイヤー制作ゲームデータ 作成します。
	 */
	public ShooterZ( double radius )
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
	ShooterZ( final double x, final double y, final double z, final double vx, final double vy, final double vz, final double dx, final double dy, final double dz )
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
	ShooterZ( final double x, final double y, final double z )
	{
		this( x, y, z, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0 );
	}

	/**
	 * 3次元空間に存在する自機を作成します。
	 * @param ballCenter 中心座標です。
	 * @param directionAccelerate 直線運動の向きです。
	 * @param directionUpper 軸運動の向きです。
	 */
	ShooterZ( final Point3dbl ballCenter, final Vector3dbl directionAccelerate, final Vector3dbl directionUpper )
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

		setAngleTurnLimit( 128.0 );

		// The trail holds one move phase of frames plus one. At 60 fps, 60 × 0.25 = 15, so 16
		// points; the cast truncates any fraction.
		initTrail( ( int ) ( game.getFramePerSecond() * timeToMove ) + 1 );
		setTrailRadius( timeToMove );
		setTrailEmission( 1.0f, 1.0f, 1.0f );

		// The gun is added only when both gun lists are empty.
		if ( gunBullets.size() < 1 && gunMissiles.size() < 1 )
		{
			for ( int g = 0; g < 1; g++ )
			{

				GunBullet gun;

				gun = new GunBullet( 0.5, 8.0, 0.25, getFirstPersonView(), null );

				gun.setBulletMass( 0.125 );

				gun.setBulletCoefficientOfRestitution( 0.5 );
				gun.setBulletInertia( 1.0 );

				gun.setBulletDurability( 1.0 );

				// 弾丸の発射時の銃口の速度です。
				gun.setMuzzleVelocityPerSec( 64.0 );

				gun.setMuzzlePositionOffset( 0.0, 0.0, 0.0 );
				// The single gun fires straight along −z from the centre at 64 m/s.
				gun.setMuzzleDirectionOffset( 0.0, 0.0, -1.0 );

				gunBullets.add( gun );
			}
		}

		reset();

	}

	@Override
	public final void reset()
	{
		super.reset();

		// A random start in [0, 0.25) s keeps instances from switching phases in step.
		timeWait = game.random.nextDouble() * timeToMove;
	}

		/**
		 * 移動、停止、発射の状態を順に切り替えます。
		 */
		private final void updateLocal()
		{

			// One countdown serves every state, and each transition below reloads it.
			timeWait -= game.getTimeStepSecond();

			switch ( getState() )
			{
			case MOVE:
				if ( timeWait <= 0.0 )
				{
					setState( ActionState.WAIT_TO_FIRE );
					// Zero acceleration ends the thrust for the idle phase.
					setAccelerationByDirection( 0.0, 0.0, 0.0 );
					timeWait = timeToIdle;
				}
				break;
			case WAIT_TO_FIRE:
				if ( timeWait <= 0.0 )
				{
					setState( ActionState.WAIT_TO_MOVE );

					// Guns are fired here by direct fire() calls, once per cycle, not by their own
					// timers.
					for ( GunBullet gun : gunBullets ) gun.fire();

					for ( GunMissile gun : gunMissiles ) gun.fire();

					timeWait = timeToMove;
				}
				break;
			case WAIT_TO_MOVE:
				if ( timeWait <= 0.0 )
				{
					// 自機の前方のランダムな位置へ向かいます。
					targetPosition.set( game.getOwnPosition() );
					// The x and y offsets lie in [−8, 8) m and z is 16 m less. For example, own
					// position (0, 0, 0) with randoms 0.75 and 0.25 gives (4, −4, −16).
					targetPosition.x += distance * ( game.random.nextDouble() - 0.5 );
					targetPosition.y += distance * ( game.random.nextDouble() - 0.5 );
					targetPosition.z -= distance;

					targetDirection.sub( targetPosition, getPosition() );
					// The direction is normalised, so setAcceleration gets a unit vector whatever
					// the distance.
					targetDirection.normalize();
					setAcceleration( targetDirection );

					setState( ActionState.MOVE );
					// Assigning rather than adding drops any overshoot. A full cycle is 0.25 s
					// move + 0.25 s idle + 0.25 s wait = 0.75 s.
					timeWait = timeToMove;
				}
				break;
			// Any other state changes nothing here, but the movement step below still runs.
			default:
				break;
			}

			super.updateBallMovingOriented();

		}

		@Override
		final void update()
		{

			// Turning happens before the state update, so a new move direction is picked after the
			// shooter has faced the own position.
			turnToPoint( game.getOwnPosition() );

			updateLocal();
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
			if ( !skins.contains( skin ) )
			{
				skins.add( skin );
			}
		}

}
