/**
 * Builds a field of random slanted capsules spanning y = -512 to 512 and runs a battle against
 * fourteen foe groups. reset() clears, starts the own ship at (0, 128, 0), registers it first in
 * game.friendsBall, loads XML and properties, and adds the foes. It then tries 128 capsules,
 * keeping those that touch no friend and no ball of foe group 0. polling() returns false during
 * the battle, then shows "target destroyed" and stays in phase 2.
 */
final class StageCylinders extends Stage{
	private static final double stageRadius = 512.0;	//	半径

	private WorkSpace tmp = null;

	StageCylinders(){
		super(null, null);
		super.title = "random cylinders";
	}

	@Override
	final void load(){
		game.loadModels();
	}

	@Override
	final void reset(){//ゲーム開始時とステージ選択で初期化
		String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");

		clear();
		this.tmp = new WorkSpace();

		game.getOwn().init(0.0, 128.0, 0.0);

		game.friendsBall.add(0, game.getOwn());

		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();

		for(int x = -1; x <= 1; x += 2){
			for(int z = -1; z <= 1; z += 2){
				addFoes();
				// With stageRadius 512 the four ShooterNonStop foes sit at (±256, 128, ±256),
				// level with the ship's start.
				addFoe(new ShooterNonStop(x * stageRadius / 2.0, 128.0, z * stageRadius / 2.0));
			}
		}

		for(int i = 0; i < 4; i++){
			addFoes();
			addFoe(new ShooterRapid());
		}

		for(int i = 0; i < 2; i++){
			addFoes();
			addFoe(new ShooterBack());
		}

		for(int i = 0; i < 4; i++){
			addFoes();
			addFoe(new ShooterSlow());
		}

		// This local tmp shadows the field and is nulled after the loop, while the field keeps the
		// WorkSpace that polling() uses.
		WorkSpace tmp = new WorkSpace();
		for(int i = 0; i < 128; i++){
			// End points take x and z in -512..511 at y = -512 and y = 512; game.random is not
			// reseeded in this class, so the layout depends on earlier draws.
			CylinderCapsule cylinder = new CylinderCapsule(game.random.nextInt(1024) - 512.0, -512.0, game.random.nextInt(1024) - 512.0, game.random.nextInt(1024) - 512.0, 512.0, game.random.nextInt(1024) - 512.0, 1.0);
			for(int f = 0; f < game.friendsBall.size(); f++){
				// Here the ball asks for the test via collisionDecide, reusing tmp.pThis and
				// tmp.pThat as its point buffers.
				if(game.friendsBall.get(f).collisionDecide(cylinder, tmp.pThis, tmp.pThat, tmp)){
					cylinder = null;
					break;
				}
			}
			if(cylinder != null){
				for(int f = 0; f < getFoeGroup(0).getFoesBallSize(); f++){
					if(getFoeGroup(0).getFoesBall(f).collisionDecide(cylinder, tmp.pThis, tmp.pThat, tmp)){
						cylinder = null;
						break;
					}
				}
				if(cylinder != null){
					cylinder.setColorDefault(0.75f, 0.75f, 0.75f);
					game.cylinders  .add(cylinder);
				}
			}
		}
		tmp = null;
		System.out.println(method + " cylinders.size():" + game.cylinders.size());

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
			System.err.println(getClass().getName() + "#polling() phase:" + phase);
			return true;
		}
	}

	@Override
	final void clear(){
		super.end();
	}

}
