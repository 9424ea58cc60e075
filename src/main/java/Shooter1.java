/*
 * Builds an enemy ball that turns toward game.getOwnPosition() each frame and runs a timed cycle:
 * it accelerates, stops, fires its single curving missile gun, waits, then moves again. All
 * class-wide configuration sits in static fields. initClass() or load() fill them, and load()
 * first resets the builder, skin list, radius and trail texture to defaults before reading the
 * common XML element and then the specific one. Every constructor ends in init(), which sets
 * faction, trail and guns and then calls reset() to randomise spin, phase timing and sideways
 * drift.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class Shooter1 extends BallMovingOriented implements Shooter{

	/**
	 * Serves as the default model name, the key for every XML lookup in load(), and the default
	 * trail texture name.
	 */
	private static final String className = Shooter1.class.getName();

	/**
	 * Shared by all instances: the static block seeds it, load() resets and refills it, and the
	 * single-radius constructor builds from it.
	 */
	private static final Shooter.Builder builder = new Shooter.Builder();
    private static final double massDefault = 1;
    private static final double durabilityDefault = Math.pow(2, 11);
    private static final double radiusDefault = 1;

    /**
     * Radius passed to models and to the position-based constructors; initClass() and load()
     * overwrite it, so it must be set before instances are created.
     */
    private static double radiusCommon = radiusDefault;
    /**
     * Models drawn for every instance; addSkin() adds only entries not already present, and load()
     * empties the list before refilling it.
     */
    private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
    private static Texture textureTrail;

    static{
        builder
        .mass(radiusCommon)
        .durability(durabilityDefault)
        .inertiaMove(1 - Math.pow(0.5, 8))
        .inertiaSpin(1 - Math.pow(0.5, 8));
    }

    /**
     * Keeps the current radius, which is radiusDefault (1) until initClass(double) or load()
     * changes it.
     */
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
     * A null or empty name falls back to className; models are added with the current radiusCommon
     * into the shared skin list.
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
		// Clearing first keeps repeated loads from stacking skins from earlier runs.
		skins.clear();
		builder.reset();
		// The chained assignment also resets radiusCommon to 1, and the radius is read from XML
		// only after the loop below, so the models added here use radius 1.
		builder
		.mass(massDefault)
		.durability(durabilityDefault)
		.radius(radiusCommon = radiusDefault);
		textureTrail = null;

		// Paths from the common element come first, then those from the specific element, and all
		// of them are added in that order.
		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for(String path : paths){
			addModels(path);
		}

		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);

		// The first lookup reads both elements with a name taken from the common one; the second
		// reads the specific element and receives the first result as its last argument.
		textureTrail = TextureUtil.loadTexture(
				rootCommon, root
				, XMLUtility.getString(rootCommon, className, "textureTrail", className)
		);
		textureTrail = TextureUtil.loadTexture(
				root
				, XMLUtility.getString(root, className, "textureTrail", className)
				, textureTrail
		);

		// Common values are applied first, then the specific element's.
		builder.load(rootCommon, className);
		builder.load(root, className);
	}

	private final Trail trail = null;

	final static private int numGun = 1;

    /**
     * Phase lengths in seconds; timeWait counts down whichever phase is active.
     */
    final static private double timeToMove = 0.25;
    final static private double timeToWait = 0.5;
    final static private double timeToFire = 0.5;
    private double timeWait = timeToMove;

    /**
     * Reset on each reset() to a random in-plane vector of length 128 plus a z part of -256, and
     * used as the acceleration while in MOVE.
     */
    private final Vector3dbl accelerationByDirectionClose = new Vector3dbl();

    Shooter1(){
        this(radiusCommon);
    }

	public Shooter1(double radius){
    	super(builder);
    	init();
    }

    Shooter1(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz){
    	super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
    	init();
    }

    Shooter1(double px, double py, double pz){
    	this(px, py, pz, 0, 0, -1, 0, 1, 0);
    }

    Shooter1(Point3dbl position, Vector3dbl direction, Vector3dbl upper){
        super(position, direction, upper, radiusCommon);
        init();
    }

    private final void init(){
        setFaction(Faction.FOE);
        setTargetToDestroy(true);
        setAngleTurnLimit(64);

        // Trail length in frames is an eighth of a second plus one; at 60 fps that is (int)7.5 + 1
        // = 8.
        initTrail((int)(game.getFramePerSecond() * 0.125) + 1);
        setTrailRadius(0.25);
        setTrailEmission(1, 1, 1);

        // Guns are created only while both gun lists hold fewer than numGun entries.
        if(gunBullets.size() < numGun && gunMissiles.size() < numGun){
            for(int i = 0; i < numGun; i++){
            	// One missile gun with zero muzzle offset, firing along -z and given OWN as its
            	// target faction.
            	GunMissileCurve gun = new GunMissileCurve(
            			1
            			, 4
            			, 0.5
            			, getFirstPersonView()
            			, null
        		);
            	gun.setBulletMass(0.25);
            	gun.setBulletCoefficientOfRestitution(0.5);
                gun.setBulletInertia(1);
                gun.setBulletDurability(1);
                gun.setMuzzleVelocityPerSec(32);
                gun.setAccelerationScalar(64);
            	gun.setMuzzlePositionOffset(0, 0, 0);
            	gun.setMuzzleDirectionOffset(0, 0, -1);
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
		// Spin axis components are random in [0,1), passed with 4 as the last argument. The MOVE
		// countdown starts at a random fraction of timeToMove so instances created together do not
		// fire in step. Example: an angle of π/2 gives a drift of about (0, 128, -256).
		super.reset();
		setSpin(
				game.random.nextDouble()
				, game.random.nextDouble()
				, game.random.nextDouble()
				, 4
		);
		timeWait = game.random.nextDouble() * timeToMove;
		
		double angle = game.random.nextDouble() * Math.PI * 2;
		accelerationByDirectionClose.set(
				Math.cos(angle) * 128
				, Math.sin(angle) * 128
				, -2 * 128
		);
	}

	private final void updateLocal(){
        // The countdown drops before the switch, so a phase ends on the first frame it reaches
        // zero or below.
        timeWait -= game.getTimeStepSecond();
        switch(getState()){

            // Within 4 units (16 * 0.25) by getDistanceOwn() the z push is dropped and only the
            // sideways part applies; farther away the full vector, including -256 on z, is used.
            case MOVE:
                if(timeWait <= 0){
                    // On expiry the ball stops accelerating and the timeToFire (0.5 s) countdown
                    // starts.
                    setState(ActionState.WAIT_TO_FIRE);
                    setAccelerationByDirection(0, 0, 0);
                    timeWait = timeToFire;
                }else if(
                		getDistanceOwn() < 16 * 0.25
                ){
                	setAccelerationByDirection(accelerationByDirectionClose.getX(), accelerationByDirectionClose.getY(), 0);
                }else{
                	setAccelerationByDirection(accelerationByDirectionClose);
                }
                break;

            case WAIT_TO_FIRE:
                if(timeWait <= 0){
                    setState(ActionState.WAIT_TO_MOVE);
                    // Every gun fires once, then a 0.5 s countdown runs in WAIT_TO_MOVE.
                    for(GunBullet gun : gunBullets){
                        gun.fire();
                    }
                    for(GunMissile gun : gunMissiles){
                        gun.fire();
                    }
                    timeWait = 0.5;
                }
                break;

            case WAIT_TO_MOVE:
                // One full cycle after the first is 0.25 + 0.5 + 0.5 = 1.25 s.
                if(timeWait <= 0){
                    setState(ActionState.MOVE);
                    timeWait = timeToMove;
                }
                break;

            default:
                break;
        }
		// The physics step runs after the state logic on every frame, whatever the state.
		super.updateBallMovingOriented();
        if(trail != null){
            trail.setPoint(getPosition());
        }
    }

	@Override
	final void update(){
		turnToPoint(game.getOwnPosition());
		updateLocal();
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
