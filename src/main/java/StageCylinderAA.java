/**
 * Fills a cube of radius 1024 with thin axis-aligned rods along x, y and z, and runs a battle
 * against one ShooterTrail. reset() reseeds game.random with 0, resets the own ship and puts it
 * first in game.friendsBall, then loads XML and properties and adds the foe. It then tries 128
 * rods per axis, in x, y, z order. A rod touching any friend or any ball of foe group 0 is logged
 * and dropped. Kept rods get infinite durability and white colour, and go into game.cylinderAAs
 * and into the list for their axis.
 */
final class StageCylinderAA extends Stage{
	private static final double stageRadius = 1024.0;		//	半径
	private static final double cylinderRadius = 8.0;		//	cylinder半径

	/**
	 * Scratch space passed to each collision check and to updateAndIfContinue; reset() makes a new
	 * one each time.
	 */
	WorkSpace tmp = null;

	StageCylinderAA(){
		super(null, null);
		super.title = "axis aligned cylinders";
	}

	@Override
	final void load(){
		game.loadModels();
	}

	@Override
	final void reset(){//ゲーム開始時とステージ選択で初期化
		String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");

		tmp = new WorkSpace();

		game.random.setSeed(0);

		clear();						//	カウンタクリア
		game.getOwn().reset();			//	先にリセットしておく
		game.friendsBall.add(0, game.getOwn());
		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();

		addFoes();
		// The foe is added before the rods so they can be tested against it; only foe group 0 is
		// checked.
		addFoe(new ShooterTrail(0.0, foesPositionRadius, -foesPositionRadius));

		for(int i = 0; i < 128; i++){
			// The two random values range over -1024..1023, while the radius of 8 and the bounds
			// of ±1024 are the same for every rod.
			CylinderX cylinder = new CylinderX(game.random.nextInt(2048) - 1024.0, game.random.nextInt(2048) - 1024.0, cylinderRadius, -stageRadius, stageRadius);
			for(int f = 0; f < game.friendsBall.size(); f++){
				if(cylinder.collisionDetect(game.friendsBall.get(f), tmp)){
					String log = method + " friend[" + f + "] CylinderX[" + i + "] collision";
					System.out.println(log);
					cylinder = null;
					break;
				}
			}
			if(cylinder != null){
				for(int f = 0; f < getFoeGroup(0).getFoesBallSize(); f++){
					if(cylinder.collisionDetect(getFoeGroup(0).getFoesBall(f), tmp)){
						String log = method + " foe[" + f + "] CylinderX[" + i + "] collision";
						System.out.println(log);
						cylinder = null;
						break;
					}
				}
				if(cylinder != null){
					cylinder.setDurability(Double.POSITIVE_INFINITY);
					cylinder.setColorDefault(1f, 1f, 1f);
					game.cylinderAAs.add(cylinder);
					// Each kept rod goes into two lists, so cylinderAAs gathers all three axes and
					// its printed size grows after each loop.
					game.cylinderXs.add(cylinder);
				}
			}
		}
		System.out.println(method + " cylinderAAs.size():" + game.cylinderAAs.size());
		System.out.println(method + " cylinderXs .size():" + game.cylinderXs .size());

		for(int i = 0; i < 128; i++){
			// Same test as the x loop; the y rods draw only after all x draws, so any change to
			// the x loop moves every later rod.
			CylinderY cylinder = new CylinderY(game.random.nextInt(2048) - 1024.0, game.random.nextInt(2048) - 1024.0, cylinderRadius, -stageRadius, stageRadius);
			for(int f = 0; f < game.friendsBall.size(); f++){
				if(cylinder.collisionDetect(game.friendsBall.get(f), tmp)){
					String log = method + " friend[" + f + "] CylinderY[" + i + "] collision";
					System.out.println(log);
					cylinder = null;
					break;
				}
			}
			if(cylinder != null){
				for(int f = 0; f < getFoeGroup(0).getFoesBallSize(); f++){
					if(cylinder.collisionDetect(getFoeGroup(0).getFoesBall(f), tmp)){
						String log = method + " foe[" + f + "] CylinderY[" + i + "] collision";
						System.out.println(log);
						cylinder = null;
						break;
					}
				}
				if(cylinder != null){
					cylinder.setDurability(Double.POSITIVE_INFINITY);
					cylinder.setColorDefault(1f, 1f, 1f);
					game.cylinderAAs.add(cylinder);
					game.cylinderYs.add(cylinder);
				}
			}
		}
		System.out.println(method + " cylinderAAs.size():" + game.cylinderAAs.size());
		System.out.println(method + " cylinderYs .size():" + game.cylinderYs .size());

		for(int i = 0; i < 128; i++){
			// The z rods take the last draws from game.random, after all x and y rods.
			CylinderZ cylinder = new CylinderZ(game.random.nextInt(2048) - 1024.0, game.random.nextInt(2048) - 1024.0, cylinderRadius, -stageRadius, stageRadius);
			for(int f = 0; f < game.friendsBall.size(); f++){
				if(cylinder.collisionDetect(game.friendsBall.get(f), tmp)){
					String log = method + " friend[" + f + "] CylinderZ[" + i + "] collision";
					System.out.println(log);
					cylinder = null;
					break;
				}
			}
			if(cylinder != null){
				for(int f = 0; f < getFoeGroup(0).getFoesBallSize(); f++){
					if(cylinder.collisionDetect(getFoeGroup(0).getFoesBall(f), tmp)){
						String log = method + " foe[" + f + "] CylinderZ[" + i + "] collision";
						System.out.println(log);
						cylinder = null;
						break;
					}
				}
				if(cylinder != null){
					cylinder.setDurability(Double.POSITIVE_INFINITY);
					cylinder.setColorDefault(1f, 1f, 1f);
					game.cylinderAAs.add(cylinder);
					game.cylinderZs.add(cylinder);
				}
			}
		}
		System.out.println(method + " cylinderAAs.size():" + game.cylinderAAs.size());
		System.out.println(method + " cylinderZs .size():" + game.cylinderZs .size());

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
		default:
			return true;
		}
	}

	@Override
	final void clear(){
		super.end();
	}

}
