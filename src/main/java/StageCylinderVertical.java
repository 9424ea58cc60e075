/*
 * Builds a vertical cylinder cage of radius 512 around the origin and runs a battle against four
 * foes, each placed 256, half the radius, from the centre. reset() clears, starts the own ship at
 * the origin, registers it first in game.friendsBall, loads XML and properties, builds the cage,
 * then adds the foes. polling() returns false while the battle continues, then advances the phase
 * once and returns true.
 */
import java.sql.Timestamp;

final class StageCylinderVertical extends Stage{
	private static final double widthRadius = 512;	//	幅の半径

	private WorkSpace tmp = null;

	StageCylinderVertical(){
		super(null, null);
		super.title = "cylinder vertical";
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

		//	Natural Vertical Cylinder 自然垂直面円柱空間（バレル）
		game.setCageCylinderY(new CageCylinderY(widthRadius));
		game.getCageCylinderY().setColorDefault(1.0f, 1.0f, 1.0f);
		game.getCageCylinderY().setE(0.5);

		System.out.println(method + " end");
	}

	@Override
	final void reset(){
		String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");

		clear();
		tmp = new WorkSpace();

		game.getOwn().init(0.0, 0.0, 0.0);

		game.friendsBall.add(0, game.getOwn());

		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();

		//　中心垂直軸円柱
		initCage();

		//	しゅーたー
		addFoe(new ShooterSnake(0.0, 0.0, -widthRadius * 0.5));
		addFoes();
		// ShooterTrail here and ShooterSphere below are given the same position, (0, -256, 0).
		addFoe(new ShooterTrail(0.0, -widthRadius * 0.5, 0.0));
		addFoes();
		addFoe(new ShooterHalo(0.0, widthRadius * 0.5, 0.0));
		addFoes();
		addFoe(new ShooterSphere(0.0, -widthRadius * 0.5, 0.0));

		System.out.println(method + " end");
	}

	@Override
	final boolean polling(){
		switch(phase){
		case 0:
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
