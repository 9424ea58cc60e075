/*
 * Builds a horizontal cylinder cage along z and runs a battle against nine foes spaced along its
 * axis. reset() clears, starts the own ship at 0.875 × 8192 = 7168, and registers it first in
 * game.friendsBall. It then loads XML and properties, builds the cage, and adds foes from z = 5120
 * down to z = -4096. polling() returns false while the battle continues, then advances the phase
 * once and returns true.
 */
import java.sql.Timestamp;

final class StageCylinderHorizontal extends Stage{
	private static final double cylinderRadius = 512.0;			//	横半径
	private static final double cylinderlength = 8192.0;		//	縦半径

	private WorkSpace tmp = null;

	StageCylinderHorizontal(){
		super(null, null);
		super.title = "cylinder horizontal";
	}

	@Override
	final void load(){
		String method = getClass().getName() + "#load()";
		System.out.println(method + " start " + new Timestamp(System.currentTimeMillis()));

		game.loadModels();

		System.out.println(method + " end   " + new Timestamp(System.currentTimeMillis()));
	}

	private final void initCage(){
		String method = getClass().getName() + "#initCage()";
		System.out.println(method + " start");

		//	Natural Horizontal Cylinder 自然水平面円柱空間
		game.setCageCylinderZ(new CageCylinderZ(cylinderRadius, cylinderlength));
		game.getCageCylinderZ().setColorDefault(1.0f, 1.0f, 1.0f);
		game.getCageCylinderZ().setE(0.5);

		System.out.println(method + " end");
	}

	@Override
	final void reset(){//ゲーム開始時とステージ選択で初期化
		String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");

		clear();
		tmp = new WorkSpace();

		// The start at z = 7168 lies beyond every foe, the nearest of which is ShooterZ at 0.625 ×
		// 8192 = 5120.
		game.getOwn().init(0.0, 0.0, cylinderlength * 0.875);

		game.friendsBall.add(0, game.getOwn());

		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();

		//	円柱空間
		initCage();

		//	しゅーたー
		addFoe(new ShooterZ(256.0, 256.0, cylinderlength * 0.625));
		addFoes();
		addFoe(new Shooter1(256.0, -256.0, cylinderlength * 0.5));
		addFoes();

		addFoe(new ShooterAA(256.0, 256.0, cylinderlength * 0.25));
		addFoes();
		addFoe(new ShooterHalo(0.0, 0.0, cylinderlength * 0.125));
		addFoes();

		// 0.0 * 0.5 + 0.0 is zero, so the core sits at the centre of the cylinder.
		addFoe(new ShooterCore(0.0, 0.0, cylinderlength * (0.0 * 0.5 + 0.0)));
		addFoes();
		addFoe(new ShooterTrail(0.0, 0.0, -(cylinderlength * 0.125)));
		addFoes();
		addFoe(new ShooterSphere(0.0, 0.0, -(cylinderlength * 0.25)));
		addFoes();
		addFoe(new ShooterRound(0.0, 0.0, -(cylinderlength * 0.375)));
		addFoes();
		// The last foe, ShooterCorn2, sits at -4096, half the length value on the far side from
		// the ship.
		addFoe(new ShooterCorn2(0.0, 0.0, -(cylinderlength * 0.5)));

		System.out.println(method + " end");
	}

	@Override
	final boolean polling(){
		switch(phase){
		case 0:	//	battle
			if(super.updateAndIfContinue(tmp)){
				return false;
			}
			phase++;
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
