/*
 * Builds an enemy ball that turns toward game.getOwnPosition(), rolls to match game.getOwnUpper(),
 * gains speed along its facing direction every frame, and fires two side-by-side bullet guns
 * automatically. Static state (builder, skins, radius, trail texture) is set by initClass() or by
 * load(). load() resets these to defaults, then reads model paths, radius, trail texture and
 * builder values from the common XML element before the specific one. Each constructor calls
 * init(), which adds the guns and ends with a randomised reset.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class Shooter2 extends BallMovingOriented implements Shooter{

	private static final String className = Shooter2.class.getName();

	private static final Shooter.Builder builder = new Shooter.Builder();
    /**
     * Mass 2 and durability 2^12 = 4096; load() applies the same values again after
     * builder.reset().
     */
    private static final double massDefault = 2;
    private static final double durabilityDefault = Math.pow(2, 12);
    private static final double radiusDefault = 1;

    private static double radiusCommon = radiusDefault;
    private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
    private static Texture textureTrail;

    static{
        // inertiaMove is 1 - 2^-10 ≈ 0.99902, and load() repeats it because builder.reset() clears
        // it.
        builder
        .mass(massDefault)
        .durability(durabilityDefault)
        .inertiaMove(1 - Math.pow(0.5, 10));
    }

    static final void initClass(){
    	initClass(radiusCommon);
    }
    static final void initClass(double radius){
    	initClass(radius, className);
    }
    static final void initClass(double radius, String modelName){
    	radiusCommon = radius;
    	addModels(modelName);
	}
    /**
     * A null or empty name falls back to className; models are added with the current
     * radiusCommon.
     */
    static final void addModels(String modelName){
        if(modelName == null){
            modelName = className;
        }else if(modelName.isEmpty()){
            modelName = className;
        }
        Model3d.addSkinsCommon(
                modelName
                , radiusCommon
                , false
                , skins
		);
	}
    static final void load(Element rootCommon, Element root){
		// Clearing and resetting first keeps repeated loads from carrying over skins or builder
		// values.
		skins.clear();
		builder.reset();
		// The radius is reset to 1 here and read from XML only after the models below are added,
		// so those models use radius 1.
		builder
		.mass(massDefault)
		.durability(durabilityDefault)
		.inertiaMove(1 - Math.pow(0.5, 10))
		.radius(radiusCommon = radiusDefault);
		textureTrail = null;

		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for(String path : paths){
			addModels(path);
		}

		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);

		// The common-and-specific lookup comes first; the specific element is read second, with
		// the first result passed as its last argument.
		textureTrail = TextureUtil.loadTexture(
				rootCommon, root
				, XMLUtility.getString(rootCommon, className, "textureTrail", className)
		);
		textureTrail = TextureUtil.loadTexture(
				root
				, XMLUtility.getString(root, className, "textureTrail", className)
				, textureTrail
		);

		builder.load(rootCommon, className);
		builder.load(root, className);
	}

	/**
	 * Seconds given to each bullet gun and the upper bound of the random value passed to
	 * reset(double).
	 */
	private static final double gunFireInterval = 2;

	Shooter2(){
    	this(radiusCommon);
    }

    public Shooter2(double radius){
    	super(builder);
    	init();
    }

    Shooter2(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz){
    	super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
    	init();
    }

    Shooter2(double px, double py, double pz){
    	this(px, py, pz, 0, 0, -1, 0, 1, 0);
    }

    Shooter2(Point3dbl position, Vector3dbl direction, Vector3dbl upper){
        super(position, direction, upper, radiusCommon);
        init();
    }

    private final void init(){
    	final String method = this.getClass().getName() + "#init()";
    	System.out.println(method + " start");
        // Speed gain per second along the facing direction, 2^3 = 8, read by update() through
        // getAddSpeed().
        setAddSpeed(Math.pow(2, 3));
        setFaction(Faction.FOE);
        setTargetToDestroy(true);

        if(gunBullets.size() < 1 && gunMissiles.size() < 1){
            // g takes only -1 and 1, giving two guns offset half a radius either side of centre;
            // with radius 1 the muzzles sit at x = -0.5 and x = 0.5.
            for(int g = -1; g <= 1; g += 2){
                GunBullet gun = new GunBullet(
                		gunFireInterval
                		, gunFireInterval
                		, 0
            			, getFirstPersonView()
            			, null
            	);
                gun.setBulletMass(1);
                gun.setBulletCoefficientOfRestitution(0.5);
                gun.setBulletInertia(1);
                gun.setBulletDurability(1);
                gun.setMuzzleVelocityPerSec(32);
                gun.setMuzzlePositionOffset(g * 0.5 * getRadius(), 0, 0);
                gun.setMuzzleDirectionOffset(0, 0, -1);
                gun.setBulletFaction(Faction.FOE_MISSILE);
                gunBullets.add(gun);
            }
        }
        // Passes a random value in [0, 2) to reset(double).
        reset(gunFireInterval * game.getRandom().nextDouble());
        System.out.println(method + " end");
    }

	@Override
	final void update(){
		turnToPoint(game.getOwnPosition());
		rollToUpper(game.getOwnUpper());
        // Adds addSpeed * dt times the facing direction to the velocity in place; at dt 1/60 each
        // step adds about 0.133.
        getVelocityPerSec().scaleAdd(
        		getAddSpeed() * game.getTimeStepSecond()
        		, getDirection()
        		, getVelocityPerSec()
		);

        // Each gun runs its own update and automatic fire on every frame.
        for(GunBullet gun : gunBullets){
            gun.updateAndFireAuto();
        }
        for(GunMissile gun : gunMissiles){
            gun.updateAndFireAuto();
        }

		super.updateBallMovingOriented();
	}

	@Override
	final void draw(){
		drawWithTrail(skins, textureTrail);
	}

	@Override
	public final void add(Model3d skin){
		addSkin(skin);
	}
	/**
	 * Duplicates are detected with List.contains, that is, with equals.
	 */
	private static final void addSkin(Model3d skin){
		if(skins.contains(skin)){
		}else{
			skins.add(skin);
		}
	}
}
