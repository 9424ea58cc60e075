/**
 * Sets up a stage of random fixed boxes among several foe groups and runs the battle until it
 * ends. reset() reseeds the shared game.random with 0, so each reset lays out the same boxes. It
 * also puts the own ship first in game.friendsBall before loading XML and properties. polling()
 * returns false while the battle goes on; once it ends, it shows a message, moves to phase 2 and
 * returns true from then on.
 */
final class StageBoxes extends Stage{
	private static final double stageRadius = 1024.0;	//	半径

	private WorkSpace tmp = null;

	StageBoxes(){
		super(null, null);
		super.title = "boxes";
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
		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();

		game.friendsBall.add(0, game.getOwn());

		for(int x = -1; x <= 1; x += 2){
			for(int z = -1; z <= 1; z += 2){
				addFoes();
				for(int y = -1; y <= 1; y += 2){
					// Two thirds of the radius is about 682.7, so the eight Shooter1 foes sit at
					// the corners of a cube, two per group.
					addFoe(new Shooter1(x * stageRadius * 2.0 / 3.0, z * stageRadius * 2.0 / 3.0, y * stageRadius * 2.0 / 3.0));
				}
			}
		}

		//	味方・敵と重ならない箱だけを置く
		for(int i = 0; i < 128; i++){
			// Centres fall in -1024..1023 and the last three values in 64..191; the order of the
			// six nextInt calls fixes the layout for seed 0.
			AxisAlignedBoundingBox box = new AxisAlignedBoundingBox(game.random.nextInt(2048) - 1024.0, game.random.nextInt(2048) - 1024.0, game.random.nextInt(2048) - 1024.0, game.random.nextInt(128) + 64, game.random.nextInt(128) + 64, game.random.nextInt(128) + 64);
			for(int f = 0; f < game.friendsBall.size(); f++){
				if(box.collisionDetect(game.friendsBall.get(f), tmp)){
					box = null;
					break;
				}
			}
			if(box != null){
				// Only foe group 0 is checked, and the groups added after this loop are placed
				// without any check against the boxes.
				for(int f = 0; f < getFoeGroup(0).getFoesBallSize(); f++){
					if(box.collisionDetect(getFoeGroup(0).getFoesBall(f), tmp)){
						box = null;
						break;
					}
				}
				if(box != null){
					box.setDurability(Double.POSITIVE_INFINITY);
					game.aabbs.add(box);
				}
			}
		}
		System.out.println(method + " aabbs.size():" + game.aabbs.size());

		for(int i = 0; i < 4; i++){
			addFoes();
			addFoe(new ShooterRipple(0.0, foesPositionRadius, -foesPositionRadius));
		}

		addFoes();
		addFoe(new ShooterHalo());

		addFoes();
		addFoe(new ShooterRound());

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
			System.err.println(getClass().getName() + ".polling() phase:" + phase);
			return true;
		}
	}

	@Override
	final void clear(){
		super.end();
	}

}
