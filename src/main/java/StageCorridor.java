/*
 * Sets up a long box-shaped corridor and runs a battle against foes strung along its z axis.
 * reset() clears, places the own ship at z = 7168 near one end, and registers it first in
 * game.friendsBall. It then loads XML and properties, builds the cage and light, and adds foes
 * from z = 4096 down to z = -4096. polling() returns false while the battle continues, then
 * advances the phase once and returns true.
 */
import java.sql.Timestamp;

final class StageCorridor extends Stage{
	private static final double widthRadius = 512.0;	//	幅の半径

	private WorkSpace tmp = null;

	StageCorridor(){
		super(null, null);
		super.title = "corridor";
	}

	@Override
	final void load(){
		String method = getClass().getName() + "#load()";
		System.out.println(method + " start " + new Timestamp(System.currentTimeMillis()));

		game.loadModels();

		System.out.println(method + " end   " + new Timestamp(System.currentTimeMillis()));
	}

	private final void initCage(){
		//	直方体空間
		game.setCageBox(new CageBox(widthRadius, widthRadius, widthRadius * 15.0));
		game.getCageBox().setColorDefault(1.0f, 1.0f, 1.0f);
		game.getCageBox().setE(1.0);

		//	照明位置
		super.lightPosition[0] = 1.0f;
		super.lightPosition[1] = 1.0f;
		super.lightPosition[2] = 0.0f;
		super.lightPosition[3] = 0.0f;
	}

	@Override
	final void reset(){
		String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");

		clear();
		tmp = new WorkSpace();

		game.getOwn().init(0.0, 0.0, 7168.0);

		game.friendsBall.add(0, game.getOwn());

		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();

		//	直方体空間
		initCage();

		//	しゅーたー
		addFoe(new ShooterZ(256.0, 256.0, 4096.0));
		addFoes();
		addFoe(new ShooterZ(-256.0, -256.0, 4096.0));
		addFoes();
		addFoe(new Shooter1(256.0, -256.0, 4096.0));
		addFoes();
		addFoe(new Shooter1(-256.0, 256.0, 4096.0));
		addFoes();

		addFoe(new ShooterAA(256.0, 256.0, 2048.0));
		addFoes();
		addFoe(new ShooterAA(-256.0, -256.0, 2048.0));
		addFoes();
		addFoe(new ShooterAA(256.0, -256.0, 2048.0));
		addFoes();
		addFoe(new ShooterAA(-256.0, 256.0, 2048.0));
		addFoes();

		addFoe(new ShooterCore(0.0, 0.0, 0.0));
		addFoes();
		addFoe(new ShooterTrail(0.0, 0.0, -2048.0));
		addFoes();
		addFoe(new ShooterSphere(0.0, 0.0, -4096.0));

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
