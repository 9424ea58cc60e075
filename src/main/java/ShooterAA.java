/*
 * Builds an enemy ball that turns toward game.getOwnPosition(), gains speed along its facing
 * direction every frame, shows dark red text lines placed relative to its radius, and carries
 * eight curving missile guns fanned over a half circle. Static state (builder, skins, radius,
 * trail texture) is set by initClass() or by load(). load() resets it to defaults, then reads
 * model paths, radius, trail texture and builder values from the common XML element before the
 * specific one. Constructors call init(), which adds the text and guns and then calls reset() for
 * a randomised start.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ShooterAA extends BallMovingOriented implements Shooter{

	private static final String className = ShooterAA.class.getName();

	private static final Shooter.Builder builder = new Shooter.Builder();
    private static Texture textureTrail;

    /**
     * Reload time of every gun, and the upper bound of the random value passed to reset(double).
     */
    final static private double gunFireInterval = 1;

    private static final double massDefault = 1;
    /**
     * 2^16 = 65536.
     */
    private static final double durabilityDefault = Math.pow(2, 16);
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
    	// Clearing and resetting first keeps repeated loads from carrying over skins or builder
    	// values.
    	skins.clear();
    	builder.reset();
    	// The radius returns to 1 here and is read from XML only after the models below are added,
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
     * With angles i*π/8, the eight directions span only 0 to 157.5 degrees, a half fan rather than
     * a full circle.
     */
    final private static int numGun = 8;

    ShooterAA(){
    	this(radiusCommon);
    }

    public ShooterAA(double radius){
    	super(builder);
    	init();
    }

    ShooterAA(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz){
    	super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
    	init();
    }

    /**
     * Uses the default up vector (0, 1, 0).
     */
    ShooterAA(double px, double py, double pz, double vx, double vy, double vz){
    	this(px, py, pz, vx, vy, vz, 0, 1, 0);
    }

    ShooterAA(double px, double py, double pz){
    	this(px, py, pz, 0, 0, -1, 0, 1, 0);
    }

    ShooterAA(Point3dbl position, Vector3dbl direction, Vector3dbl upper){
    	super(position, direction, upper, radiusCommon);
    	init();
    }

	private final void init(){
        setAngleTurnLimit(1);
        setFaction(Faction.FOE);
        setTargetToDestroy(true);

        // face drawn as text lines in front of the body
        addTextTexture(
        		"\u309d\u3001\u3000 \u3000 \u3000\uff0f"
        		, -(float) getRadius() * 4.5f/8
        		,  (float) getRadius() * 2.0f/8
        		, (float) -getRadius()
        		,  (float) getRadius() * 0.03125f/8
		);
		// Offsets scale with the radius: x and y are eighths of it, z is -radius, and the last
		// argument is radius*0.03125/8 = radius/256. With radius 1 this line starts at x -0.625, y
		// 0.1875.
		addTextTexture(
        		"(\u30d2_] \u3000\u3000 \u3000\u30d2_\u30f3 )"
        		, -(float) getRadius() * 5.0f/8
        		,  (float) getRadius() * 1.5f/8
        		, (float) -getRadius()
        		,  (float) getRadius() * 0.03125f/8
		);
		addTextTexture(
        		"\"\"\u3000 ,\uff3f__, \u3000 \"\""
        		, -(float) getRadius() * 5.0f/8
        		,  (float) getRadius() * 0.0f/8
        		, (float) -getRadius()
        		,  (float) getRadius() * 0.03125f/8
		);
		// This line starts nearer the centre (x -2.5/8 of the radius) and sits lowest (y -1.5/8).
		addTextTexture(
        		"\u30fd _\u30f3"
        		, -(float) getRadius() * 2.5f/8
        		, -(float) getRadius() * 1.5f/8
        		, (float) -getRadius()
        		,  (float) getRadius() * 0.03125f/8
		);
		// The colour (0.5, 0, 0) is dark red and applies to the text lines added above.
		setTextColor(0.5f, 0, 0);

        // Guns are created only when both gun lists are empty.
        if(gunBullets.size() < 1 && gunMissiles.size() < 1){
	        for(int i = 0; i < numGun; i++){
	        	GunMissileCurve gun = new GunMissileCurve(
	            		1
	            		, 8
	            		, 0.5
	            		, getFirstPersonView()
	            		, null
            	);
	        	gun.setBulletMass(1);
	        	gun.setBulletCoefficientOfRestitution(0.5);
	            gun.setBulletInertia(1);
	            gun.setBulletDurability(1);
	            gun.setMuzzleVelocityPerSec(64);
	        	gun.setMuzzlePositionOffset(0, 0, 0);
	        	// Gun i points at angle i*π/8 in the x-y plane: i=0 gives (1,0,0), i=4 gives
	        	// (0,1,0), and i=7 gives about (-0.924, 0.383, 0).
	        	gun.setMuzzleDirectionOffset(
	        			Math.cos(i * Math.PI / numGun)
	        			, Math.sin(i * Math.PI / numGun)
	        			, 0
            	);
	        	gun.setReloadTime(gunFireInterval);
	            gun.setAngleTurnMax(1);
	        	gun.setBulletFaction(Faction.FOE_MISSILE);
	        	gun.setTargetFaction(Faction.OWN);
	        	gunMissiles.add(gun);
	        }
        }

        reset();
    }

    @Override
	final public void reset(){
		// Passes a random value in [0, 1) to the superclass; the speed gain is set back to 8 on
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
