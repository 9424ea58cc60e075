/*
 * Test stage built from the XML elements passed to its constructor. reset() loads those elements,
 * and only when loadXML returns false does it add a single CameraSeeker at (0,8,-8). polling()
 * stays in phase 0 while the update continues, then advances and returns true.
 */
import java.sql.Timestamp;

import org.w3c.dom.Element;

/**
 * test stage
 * @see Stage
 */
final class StageTest extends Stage {
	
	private final WorkSpace tmp = new WorkSpace();
	
	/**
	 * test stage
	 */
	StageTest( final Element rootCommon, final Element root ) {
		super(rootCommon, root);
	}
	
	@Override
	final void load() {
		final String At = this.getClass().getName() + "#load()";
		System.out.println(At + " start " + new Timestamp(System.currentTimeMillis()));
		game.loadModels();
		System.out.println(At + " end   " + new Timestamp(System.currentTimeMillis()));
	}
	
	@Override
	final void reset() {
		final String At = this.getClass().getName() + "#reset()";
		System.out.println(At + " start");
		clear();
		game.getOwn().init(0.0, 0.0, 8.0);
		game.friendsBall.add(0, game.getOwn());
		// r1 holds whether the XML load succeeded; a false result triggers the fallback foe below.
		final boolean r1 = super.loadXML(this.getRootElementCommon(), this.getRootElement());
		super.loadProperties();
		if ( !r1 ) {
			this.addFoe(new CameraSeeker(0.0, 8.0, -8.0));
		}
		System.out.println(At + " end");
	}
	
	@Override
	final boolean polling() {
		switch ( phase ) {
		case 0:
			if ( super.updateAndIfContinue(tmp) ) return false;
			this.phase++;
			return true;
		default:
			return true;
		}
	}
	
	@Override
	final void clear() {
		super.end();
	}
}
