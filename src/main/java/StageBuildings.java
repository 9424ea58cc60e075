/*
 * Builds a field of box buildings inside a grey cube cage and runs a battle against eight
 * ShooterCore foes. reset() places the own ship just above foesPositionRadius, registers it first
 * in game.friendsBall, loads XML and properties, and sets the cage. It then fills four mirrored
 * quadrants with buildings, using a private Random reseeded to 0 so the heights repeat on each
 * reset. polling() returns false during the battle, then shows "target destroyed" and stays in
 * phase 2.
 */
import java.util.Random;

final class StageBuildings extends Stage{
	private static final double buildingRadiusWidth = 64;			//	ビルの１辺の長さの半分
	private static final double buildingInterval = 256;				//	ビルの間隔
	private static final double buildingRadiusHeightMin = 128;		//	ビルの高さの最小値の半分
	private static final double buildingRadiusHeightMax = 1024;		//	ビルの高さの最大値の半分
	private static final double cageRadius = 4096.0;				//	立方体空間の大きさ

	/**
	 * Kept apart from game.random, so drawing building heights never shifts the draws other code
	 * takes from the shared generator.
	 */
	private final Random random = new Random(0);

	private WorkSpace tmp = null;

	StageBuildings(){
		super(null, null);
		super.title = "buildings";
	}

	@Override
	final void load(){
		game.loadModels();
	}

	private final void initCage(){
		//	立方体空間
		game.setCageGround(new CageGround(cageRadius));
		game.getCageGround().setColorDefault(0.25f, 0.25f, 0.25f);
		game.getCageGround().setE(0.75);
	}

	@Override
	final void reset(){//ゲーム開始時とステージ選択で初期化
		String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");

		tmp = new WorkSpace();

		random.setSeed(0);

		game.getOwn().init(0.0, foesPositionRadius + 16.0, 0.0);

		game.friendsBall.add(0, game.getOwn());

		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();

		initCage();

		//	ひたすらビル
		double radiusHeight = 0.0;
		// cageRadius / buildingInterval is 16, so x and y run 1..15 and each quadrant gets 15 × 15
		// buildings, 900 in all; the lines x = 0 and z = 0 stay free of buildings.
		for(int x = 1; x < cageRadius / buildingInterval; x++){
			for(int y = 1; y < cageRadius / buildingInterval; y++){
				// buildingRadiusHeightMax casts to 1024, so nextInt gives 0..1023 and each height
				// value falls in 128..1151; the same value is passed as both the second coordinate
				// and the second size.
				radiusHeight = buildingRadiusHeightMin + random.nextInt((int) (buildingRadiusHeightMax));
				game.aabbs.add(new AxisAlignedBoundingBox(x * buildingInterval, radiusHeight, y * buildingInterval, buildingRadiusWidth, radiusHeight, buildingRadiusWidth));
				radiusHeight = buildingRadiusHeightMin + random.nextInt((int) (buildingRadiusHeightMax));
				game.aabbs.add(new AxisAlignedBoundingBox(-x * buildingInterval, radiusHeight, y * buildingInterval, buildingRadiusWidth, radiusHeight, buildingRadiusWidth));
				radiusHeight = buildingRadiusHeightMin + random.nextInt((int) (buildingRadiusHeightMax));
				game.aabbs.add(new AxisAlignedBoundingBox(x * buildingInterval, radiusHeight, -y * buildingInterval, buildingRadiusWidth, radiusHeight, buildingRadiusWidth));
				radiusHeight = buildingRadiusHeightMin + random.nextInt((int) (buildingRadiusHeightMax));
				game.aabbs.add(new AxisAlignedBoundingBox(-x * buildingInterval, radiusHeight, -y * buildingInterval, buildingRadiusWidth, radiusHeight, buildingRadiusWidth));
			}
		}

		clear();

		for(int x = -1; x <= 1; x += 2){
			for(int z = -1; z <= 1; z += 2){
				addFoes();
				for(int y = -1; y <= 1; y += 2){
					// The second coordinate is shifted by foesPositionRadius + 16, the own ship's
					// start height, so the eight foes form a cube of side 2 × foesPositionRadius
					// centred on the ship.
					addFoe(new ShooterCore(x * foesPositionRadius, z * foesPositionRadius + foesPositionRadius + 16.0, y * foesPositionRadius));
				}
			}
		}

		System.out.println(method + " end");
	}

	@Override
	final boolean polling(){
		switch(phase){
		case 0:	//	battle
			if(updateAndIfContinue(tmp)){
				return false;
			}
			game.resetMessage(0, "target destroyed");
			phase = 2;
			return true;
		case 2:	//	key wait
			return true;
		default:
			// Any phase other than 0 and 2 is only logged, and polling still returns true.
			System.err.println(getClass().getName() + "#polling() phase:" + phase);
			return true;
		}
	}

	@Override
	final void clear(){
		super.end();
	}

}
