/*
 * Builds a heavy enemy ball (mass 9, durability 2^19) that turns toward game.getOwnPosition(),
 * gains speed along its facing direction every frame, and carries nine curving missile guns
 * pointing evenly around a circle. Static state (builder, skins, radius, trail texture) is filled
 * by initClass() or by load(). load() resets it to defaults, then reads the common XML element
 * before the specific one. Constructors call init(), which adds the guns and calls reset().
 * reset() passes a random value to the superclass and restores the speed gain.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class Shooter9 extends BallMovingOriented implements Shooter{

	private static final String className = Shooter9.class.getName();

	private static final Shooter.Builder builder = new Shooter.Builder();
    private static Texture textureTrail;

    /**
     * Upper bound of the random value reset() passes to reset(double).
     */
    final static private double gunFireInterval = 0.5;

    private static final double massDefault = 9;
    /**
     * 2^19 = 524288, the largest durability of these shooters.
     */
    private static final double durabilityDefault = Math.pow(2, 19);
    private static final double radiusDefault = 1;

    private static double radiusCommon = radiusDefault;
    private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);

    static{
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
    	skins.clear();
    	// Reset before reading XML so values from a previous load do not carry over.
    	builder.reset();
    	// The radius returns to 1 here and is read from XML only after the models below are added,
    	// so those models use radius 1.
    	builder
		.mass(massDefault)
		.durability(durabilityDefault)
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
     * Gun count, and also the divisor that spaces the muzzle directions 40 degrees apart.
     */
    final private static int numGun = 9;

    Shooter9(){
    	this(radiusCommon);
    }

    /**
     * Builds from the given radius rather than from the shared builder.
     */
    public Shooter9(double radius){
    	super(radius);
    	init();
    }

    Shooter9(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz){
    	super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
    	init();
    }

    /**
     * Uses the default up vector (0, 1, 0).
     */
    Shooter9(double px, double py, double pz, double vx, double vy, double vz){
    	this(px, py, pz, vx, vy, vz, 0, 1, 0);
    }

    Shooter9(double px, double py, double pz){
    	this(px, py, pz, 0, 0, -1, 0, 1, 0);
    }

    Shooter9(Point3dbl position, Vector3dbl direction, Vector3dbl upper){
        super(position, direction, upper, radiusCommon);
        init();
    }

    private final void init(){
        setAngleTurnLimit(1);
        setFaction(Faction.FOE);
        setTargetToDestroy(true);

        // guns spread evenly around the full circle
        for(int i = 0; i < numGun; i++){
        	// Unlike the other shooters' init(), no check on existing guns is made here, so each
        	// call appends nine guns.
        	GunMissileCurve gun = new GunMissileCurve(
            		0.5
            		, 8
            		, 0.25
            		, getFirstPersonView()
            		, null
        	);
        	gun.setBulletMass(1);
        	gun.setBulletCoefficientOfRestitution(0.5);
            gun.setBulletInertia(1);
            gun.setBulletDurability(1);
            gun.setMuzzleVelocityPerSec(16);
            gun.setAccelerationScalar(64);
        	gun.setMuzzlePositionOffset(0, 0, 0);
        	// Gun i points at angle i*2π/9 in the x-y plane: i=0 gives (1,0,0), and i=2 gives
        	// about (0.174, 0.985, 0).
        	gun.setMuzzleDirectionOffset(
        			Math.cos(i * 2 * Math.PI / numGun)
        			, Math.sin(i * 2 * Math.PI / numGun)
        			, 0
    		);
        	// Each gun reloads in 2 s, independent of gunFireInterval.
        	gun.setReloadTime(2);
            gun.setAngleTurnMax(1);
        	gun.setBulletFaction(Faction.FOE_MISSILE);
        	gun.setTargetFaction(Faction.OWN);
        	gunMissiles.add(gun);
        }

        reset();
    }

    @Override
	final public void reset(){
		// Passes a random value in [0, 0.5) to the superclass; the speed gain is set back to 8 on
		// every reset.
		super.reset(gunFireInterval * game.getRandom().nextDouble());
		setAddSpeed(8);
	}

	@Override
	final void update(){
		turnToPoint(game.getOwnPosition());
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
