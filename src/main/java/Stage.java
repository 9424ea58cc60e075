/*
 * Builds one playable stage from configuration and then runs it step by step against the shared
 * static Game. The constructor takes the title, time limit and lights from an XML element, and
 * loadXML then fills the Game with player abilities, cages, fixed and randomly scattered
 * obstacles, drifting balls, screws and per-phase foe groups; loadProperties does similar work
 * from a Stage.properties file. While the stage runs, updateAndIfContinue is called once per time
 * step and moves a window of group indices through the current phase, presenting, retiring and
 * relocating objects, fading the phase sound and switching phases. The collision helpers and draw
 * methods read the same index window, and setGame must be called before any loader because nearly
 * every method goes through the static game.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ステージ
 *
 */
abstract class Stage {

	/**
	 * Indices into coordinate arrays. XYZ and XYZW are array lengths rather than indices, so W and
	 * XYZ both hold 3 with different meanings.
	 */
	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;
	static final int W = 3;
	static final int XYZ = 3;
	static final int XYZW = 4;
	/**
	 * Indices into colour arrays, with RGBA as their length; loops over light colours run from R
	 * up to RGBA.
	 */
	static final int R = 0;
	static final int G = 1;
	static final int B = 2;
	static final int A = 3;
	static final int RGBA = 4;

	/**
	 * Compared with equals before any normalize call, so a zero-length velocity or offset is never
	 * normalized in loadXML or relocateBallMovings.
	 */
	private final static Vector3dbl ZERO_VECTOR = new Vector3dbl(0.0, 0.0, 0.0);
	/**
	 * Shared by every Stage and assigned only through setGame. The loaders and all per-frame
	 * methods dereference it, so it must be set before loadXML runs; if it is not, loadXML ends in
	 * its NullPointerException handler and returns false.
	 */
	static Game game = null;
	/**
	 * Kept so that sound lookups in loadXML can hand both the common and the stage-specific
	 * document to AudioEngine.getInstance.
	 */
	private final Element rootElementCommon;
	private final Element rootElement;

	/**
	 * Light parameters as four-element arrays in x, y, z, w and r, g, b, a order. The constructor
	 * overwrites them from light elements and loadProperties overwrites them again from its own
	 * keys, so the last loader that runs decides the lighting.
	 */
	final float lightPosition[] = { 1.0f, 2.0f, 4.0f, 0.0f };
	final float lightSpecular[] = { 0.75f, 0.75f, 0.75f, 1.0f };
	final float lightDiffuse[] = { 0.75f, 0.75f, 0.75f, 1.0f };
	final float lightAmbient[] = { 0.5f, 0.5f, 0.5f, 1.0f };

	// ステージクリアまでの時間
	private double timeLimitSecond = 300.0;
	final double getTimeLimitSecond() { return timeLimitSecond; }
	// 直前の位相からの経過時間
	double timeElapsedSecond = 0.0;
	// 位相と位相の間の時間
	final double timePhaseIntervalSecondMax = 2.0;
	/**
	 * Counts up from 0 toward timePhaseIntervalSecondMax once every group of the phase has spent
	 * its bullets. Its ratio to the maximum drives the sound fade, for example 1.0 second into the
	 * 2.0 second interval gives a fade value of 0.5, and reaching the maximum ends the phase.
	 */
	double timePhaseIntervalSecond = 0.0;

	// タイトル
	String title = "DESTROY TARGET";
	final String getTitle() { return title; }

	// ステージ開始
	abstract void load();

	// 敵の群
	private final ArrayList<Phase> phases = new ArrayList<Phase>(1);

	/**
	 * Window into the current phase's group list. Groups from groupIndexFirst up to groupIndexNext
	 * have their foes on screen, and groups from bulletsIndexFirst up to groupIndexNext may still
	 * have flying bullets, so bulletsIndexFirst <= groupIndexFirst <= groupIndexNext while a phase
	 * runs. They are volatile so writes from the update step are seen by other threads.
	 */
	volatile int groupIndexFirst = 0;
	volatile int groupIndexNext = 0;
	volatile int bulletsIndexFirst = 0;
	/**
	 * Number of presented groups whose foes are not yet all dead. presentFoes adds one per group,
	 * not per foe, and updateAndIfContinue subtracts one when it retires a group; a value below 1
	 * makes the next group appear at once.
	 */
	private volatile int numPresentFoes = 0;
	/**
	 * Radius around the player used by presentFoes when a foe's configured position collides with
	 * something.
	 */
	double foesPositionRadius = 256.0;

	/**
	 * phaseIndex selects the entry of phases used by getFoeGroup, the sound calls and
	 * updateAndIfContinue. Within this class, phase is only logged by presentFoes and reset by
	 * end.
	 */
	volatile int phase = 0;
	volatile int phaseIndex = 0;

	/**
	 * Drifting balls are recycled once they are more than twice this radius from the player. The
	 * squared form avoids a square root: 512 gives 512 * 512 * 4 = 1048576, which is a distance of
	 * 1024. loadXML recomputes it whenever the range changes.
	 */
	private double ballMovingsRangeRadius = 512.0;
	private double ballMovingsRangeRadiusOutSquared = ballMovingsRangeRadius * ballMovingsRangeRadius * 4.0;
	/**
	 * ballMovingsVelocity is shared by all drifting balls. ballMovingsDirection is its opposite
	 * scaled to the range radius, the side of the player on which recycled balls reappear so that
	 * they travel toward the player.
	 */
	private final Vector3dbl ballMovingsVelocity = new Vector3dbl();
	private final Vector3dbl ballMovingsDirection = new Vector3dbl();

	/**
	 * Same recycling scheme as the drifting balls, applied to screws: beyond twice
	 * screwsRangeRadius they are moved back near the player.
	 */
	private double screwsRangeRadius = 512.0;
	private double screwsRangeRadiusOutSquared = screwsRangeRadius * screwsRangeRadius * 4.0;

	/**
	 * Played once when the last phase has finished and paused again by end; it stays null when no
	 * complete sound is configured.
	 */
	private AudioEngine soundComplete;

	/**
	 * Lines shown with an unlimited display time when the stage is cleared; loadXML replaces the
	 * empty default.
	 */
	ArrayList<String> messageComplete = new ArrayList<String>(0);

	/**
	 * Scratch objects reused by relocateBallMovings and presentFoes to avoid allocation per frame,
	 * so their contents never carry meaning from one call to the next.
	 */
	private final Point3dbl tmpPoint = new Point3dbl();
	private final Vector3dbl tmpVector = new Vector3dbl();

	/**
	 * Reset to 0 on a phase change and in end; nothing else in this class changes it.
	 */
	int bulletsAliveNum = 0;

	/**
	 * Stores both roots and reads the title, the time limit and the lights from root only;
	 * rootCommon is only kept here for later sound lookups. Object creation does not happen here,
	 * it is left to loadXML.
	 */
	Stage(Element rootCommon, Element root) {
		final String method = getClass().getName() + "(" + rootCommon + "," + root + ")";

		rootElementCommon = rootCommon;
		rootElement = root;

		title = XMLUtility.getString(root, "title");

		// ステージクリアまでの時間を取得して保持する
		double seconds = XMLUtility.getDouble(root, "time", "seconds");
		// Only a positive seconds value replaces the 300 second default, so zero, negative or
		// absent values all leave the limit at 300.
		if (seconds > 0.0) {
			timeLimitSecond = seconds;
		}

		// Every light element writes into the same four arrays, so with several lights each field
		// ends up with the value from the last element that supplied it.
		final NodeList lights = XMLUtility.evaluateNodeSet("light", root);

		if (lights != null) {

			for (int i = 0; i < lights.getLength(); i++) {

				final Element light = (Element)(lights.item(i));

				// getPosition only overwrites slots whose attributes are present, so absent
				// components keep these starting values; a position with only x="3" becomes {3, 0,
				// 1, 0}.
				double coordinates[] = { 0.0, 0.0, 1.0, 0.0 };

				// 位置を取得して保持する
				if (getPosition(light, coordinates)) {

					System.out.print(method + " light position {  ");
					for (int j = 0; j < XYZW; j++) {
						lightPosition[j] = (float)coordinates[j];
						System.out.print(lightPosition[j] + "  ");
					}
					System.out.println("}");
				}

				// One buffer is reused for all three colours. getColor returns true only after all
				// of r, g, b and a parse, and the copy happens only on true, so a colour that
				// fails partway never reaches the light arrays even though colors was partly
				// overwritten.
				float colors[] = new float[RGBA];

				// 散乱光を取得して保持する
				if (getColor(light, "diffuse", colors)) {
					for (int j = 0; j < RGBA; j++) {
						lightDiffuse[j] = colors[j];
					}
				}

				// 環境光を取得して保持する
				if (getColor(light, "ambient", colors)) {
					for (int j = 0; j < RGBA; j++) {
						lightAmbient[j] = colors[j];
					}
				}

				// 鏡面光を取得して保持する
				if (getColor(light, "specular", colors)) {
					for (int j = 0; j < RGBA; j++) {
						lightSpecular[j] = colors[j];
					}
				}
			}
		}
	}

	/**
	 * XMLファイルを読み込む
	 *
	 * @param rootElementCommon 部分ステージXMLファイルの要素（共通部分）
	 * @param rootElement 部分ステージXMLファイルの要素
	 */
	final boolean loadXML(Element rootElementCommon, Element rootElement) {

		// Applies player abilities from both roots, then reads everything else from rootElement,
		// apart from the completion sound which is also looked up in rootElementCommon. It returns
		// false when the phase list is present but empty or when a NullPointerException occurs;
		// objects already added to game's lists before that point remain there.
		final String method = getClass().getName() + "#loadXML" + "(" + rootElementCommon + "," + rootElement + ")";

		System.out.println(method + " start " + new Timestamp(System.currentTimeMillis()));

		try {

			// The common root is applied first so that any ability the stage root also sets
			// overrides the shared value.
			loadXmlOwn(rootElementCommon);

			loadXmlOwn(rootElement);

			// Shared four-slot buffer. getXYZ writes only the slots whose attributes exist, so
			// values from an earlier element carry into the next unless reset, which is why each
			// random section zeroes it before reading its center.
			final double coordinates[] = new double[4];

			// マテリアル
			final float specular[] = { 0.75f, 0.75f, 0.75f, 1.0f };
			// Material buffers shared by every element in this method. getColors only overwrites
			// what an element supplies, so an element without, say, a specular colour inherits the
			// specular value read for the previous element rather than these defaults.
			final float diffuse[] = { 0.75f, 0.75f, 0.75f, 1.0f };
			final float ambient[] = { 0.25f, 0.25f, 0.25f, 1.0f };
			final float emission[] = { 0.5f, 0.5f, 0.5f, 1.0f };
			final float shininess[] = { 8.0f };

			// Each Own element changes the player's position, direction and up vector only for the
			// parts it contains; missing parts keep the pose set earlier, for example by
			// loadPropertiesOwn.
			final NodeList owns = XMLUtility.evaluateNodeSet("Own", rootElement);

			if (owns != null) {

				for (int i = 0; i < owns.getLength(); i++) {

					final Element own = (Element)(owns.item(i));

					if (getXYZ(own, "position", coordinates)) {
						game.getOwn().setPosition(coordinates);
					}
					if (getXYZ(own, "direction", coordinates)) {
						game.getOwn().setDirection(coordinates);
					}
					if (getXYZ(own, "upper", coordinates)) {
						game.getOwn().setUpper(coordinates);
					}

					System.out.println(method + " own position  " + game.getOwn().getPosition());
					System.out.println(method + " own direction " + game.getOwn().getDirection());
					System.out.println(method + " own upper     " + game.getOwn().getUpper());
				}
			}

			final NodeList cages = XMLUtility.evaluateNodeSet("cage", rootElement);

			if (cages != null) {

				// Each valid cage entry is handed to the matching game setter and then styled
				// through the matching getter, and every created cage switches stageFrameDisplay
				// on. With several entries of one kind, the setter is called once per valid entry
				// in document order.
				for (int i = 0; i < cages.getLength(); i++) {

					final Element cage = (Element)(cages.item(i));

					// 球箱
					final NodeList spheres = XMLUtility.evaluateNodeSet("sphere", cage);

					if (spheres != null) {

						for (int j = 0; j < spheres.getLength(); j++) {

							final Element tmpSphere = (Element)(spheres.item(j));

							double tmpRadius = getRadius(tmpSphere);

							// A radius that is zero, negative or absent skips the element
							// entirely, including its material and rebound.
							if (tmpRadius > 0.0) {

								game.setCageSphere(new CageSphere(tmpRadius));
								game.main.stageFrameDisplay = true;

								// マテリアル
								getColors(tmpSphere, ambient, diffuse, specular, emission, shininess);
								game.getCageSphere().setSpecular(specular);
								game.getCageSphere().setDiffuse(diffuse);
								game.getCageSphere().setAmbient(ambient);
								game.getCageSphere().setEmission(emission);
								game.getCageSphere().setShininess(shininess[0]);

								game.getCageSphere().setE(getRebound(tmpSphere));
							}
						}
					}

					// 直方体檻
					final NodeList boxes = XMLUtility.evaluateNodeSet("box", cage);

					if (boxes != null) {

						for (int j = 0; j < boxes.getLength(); j++) {

							final Element tmpBox = (Element)(boxes.item(j));

							// 半径
							if (getXYZ(tmpBox, "radius", coordinates)) {

								// The box cage takes its three half sizes from the radius element;
								// components it omits keep whatever the coordinates buffer held
								// from the previous read.
								game.setCageBox(new CageBox(coordinates[0], coordinates[1], coordinates[2]));
								game.main.stageFrameDisplay = true;

								// マテリアル
								getColors(tmpBox, ambient, diffuse, specular, emission, shininess);
								game.getCageBox().setSpecular(specular);
								game.getCageBox().setDiffuse(diffuse);
								game.getCageBox().setAmbient(ambient);
								game.getCageBox().setEmission(emission);
								game.getCageBox().setShininess(shininess[0]);

								game.getCageBox().setE(getRebound(tmpBox));
							}
						}
					}

					// 地面
					final NodeList grounds = XMLUtility.evaluateNodeSet("ground", cage);

					if (grounds != null) {

						for (int j = 0; j < grounds.getLength(); j++) {

							final Element tmpGround = (Element)(grounds.item(j));

							double tmpRadius = getRadius(tmpGround);

							if (tmpRadius > 0.0) {

								game.setCageGround(new CageGround(tmpRadius));
								game.main.stageFrameDisplay = true;

								// マテリアル
								getColors(tmpGround, ambient, diffuse, specular, emission, shininess);
								game.getCageGround().setSpecular(specular);
								game.getCageGround().setDiffuse(diffuse);
								game.getCageGround().setAmbient(ambient);
								game.getCageGround().setEmission(emission);
								game.getCageGround().setShininess(shininess[0]);

								game.getCageGround().setE(getRebound(tmpGround));
							}
						}
					}

					// 塔
					final NodeList towers = XMLUtility.evaluateNodeSet("tower", cage);

					if (towers != null) {

						for (int j = 0; j < towers.getLength(); j++) {

							final Element tmpTower = (Element)(towers.item(j));

							double tmpRadius = getRadius(tmpTower);
							// Towers need both a positive radius and a positive height; the
							// material values applied below are the buffer contents left by
							// earlier elements, since no colours are read for this element.
							double tmpHeight = XMLUtility.getDouble(tmpTower, "height");

							if ((tmpRadius > 0.0) && (tmpHeight > 0.0)) {

								game.setCageCylinderY(new CageCylinderY(tmpRadius, tmpHeight));
								game.main.stageFrameDisplay = true;

								// マテリアル
								game.getCageCylinderY().setSpecular(specular);
								game.getCageCylinderY().setDiffuse(diffuse);
								game.getCageCylinderY().setAmbient(ambient);
								game.getCageCylinderY().setEmission(emission);
								game.getCageCylinderY().setShininess(shininess[0]);

								game.getCageCylinderY().setE(getRebound(tmpTower));
							}
						}
					}

					// トンネル
					final NodeList tunnels = XMLUtility.evaluateNodeSet("tunnel", cage);

					if (tunnels != null) {

						for (int j = 0; j < tunnels.getLength(); j++) {

							final Element tmpTunnel = (Element)(tunnels.item(j));

							double tmpRadius = getRadius(tmpTunnel);
							double tmpLength = XMLUtility.getDouble(tmpTunnel, "length");

							// Tunnels follow the tower rule with a length instead of a height.
							if ((tmpRadius > 0.0) && (tmpLength > 0.0)) {

								game.setCageCylinderZ(new CageCylinderZ(tmpRadius, tmpLength));
								game.main.stageFrameDisplay = true;

								// マテリアル
								game.getCageCylinderZ().setSpecular(specular);
								game.getCageCylinderZ().setDiffuse(diffuse);
								game.getCageCylinderZ().setAmbient(ambient);
								game.getCageCylinderZ().setEmission(emission);
								game.getCageCylinderZ().setShininess(shininess[0]);

								game.getCageCylinderZ().setE(getRebound(tmpTunnel));
							}
						}
					}
				}
			}

			// 球を取得して保持する
			final NodeList spheres = XMLUtility.evaluateNodeSet("sphere", rootElement);

			if (spheres != null) {

				for (int i = 0; i < spheres.getLength(); i++) {

					final Element tmpSphere = (Element)(spheres.item(i));

					// The return value is not checked, so a sphere without a position element is
					// placed at the last coordinates read in this call, and its radius is used
					// without a positivity test.
					getXYZ(tmpSphere, "position", coordinates);
					double tmpRadius = getRadius(tmpSphere);

					final Sphere tmpBall = new Sphere(coordinates, tmpRadius);
					getColors(tmpSphere, ambient, diffuse, specular, emission, shininess);
					tmpBall.setDiffuse(diffuse);
					tmpBall.setAmbient(ambient);
					tmpBall.setSpecular(specular);
					tmpBall.setEmission(emission);
					tmpBall.setShininess(shininess[0]);

					tmpBall.setE(getRebound(tmpSphere));

					game.spheres.add(tmpBall);
				}
			}

			// カプセルを取得して保持する
			final NodeList capsules = XMLUtility.evaluateNodeSet("capsule", rootElement);

			if (capsules != null) {

				for (int i = 0; i < capsules.getLength(); i++) {

					final Element tmpCapsule = (Element)(capsules.item(i));

					double tmpRadius = getRadius(tmpCapsule);

					double tmpStart[] = new double[3];
					double tmpEnd[] = new double[3];

					// A capsule is created only when both end points parse and the radius is
					// positive; the end arrays are fresh, so omitted components are 0.
					if (getXYZ(tmpCapsule, "start", tmpStart) &&
							getXYZ(tmpCapsule, "end", tmpEnd) &&
							(tmpRadius > 0.0)) {

						final CylinderCapsule tmpCylinderCapsule = new CylinderCapsule(tmpStart[0], tmpStart[1], tmpStart[2], tmpEnd[0], tmpEnd[1], tmpEnd[2], tmpRadius);
						getColors(tmpCapsule, ambient, diffuse, specular, emission, shininess);
						tmpCylinderCapsule.setSpecular(specular);
						tmpCylinderCapsule.setDiffuse(diffuse);
						tmpCylinderCapsule.setAmbient(ambient);
						tmpCylinderCapsule.setEmission(emission);
						tmpCylinderCapsule.setShininess(shininess[0]);

						tmpCylinderCapsule.setE(getRebound(tmpCapsule));

						game.cylinders.add(tmpCylinderCapsule);
					}
				}
			}

			// 直方体を取得して保持する
			final NodeList   boxes = XMLUtility.evaluateNodeSet("box", rootElement);

			if (boxes != null) {

				for (int i = 0; i < boxes.getLength(); i++) {

					final Element tmpBox = (Element)(boxes.item(i));

					// Fresh arrays per box, so a box needs both elements to exist and any omitted
					// component is 0.
					double position[] = new double[3];
					double radius[]   = new double[3];

					if (getXYZ(tmpBox, "position", position) &&
							getXYZ(tmpBox, "radius",   radius)) {

						final AxisAlignedBoundingBox TmpAxisAlignedBoundingBox = new AxisAlignedBoundingBox(position[0], position[1], position[2], radius[0], radius[1], radius[2]);
						getColors(tmpBox, ambient, diffuse, specular, emission, shininess);
						TmpAxisAlignedBoundingBox.setSpecular(specular);
						TmpAxisAlignedBoundingBox.setDiffuse(diffuse);
						TmpAxisAlignedBoundingBox.setAmbient(ambient);
						TmpAxisAlignedBoundingBox.setEmission(emission);
						TmpAxisAlignedBoundingBox.setShininess(shininess[0]);

						TmpAxisAlignedBoundingBox.setE(getRebound(tmpBox));

						game.aabbs.add(TmpAxisAlignedBoundingBox);
					}
				}
			}

			// X軸円柱を取得して保持する
			final NodeList   cylinderXs = XMLUtility.evaluateNodeSet("cylinderX", rootElement);

			if (cylinderXs != null) {

				for (int i = 0; i < cylinderXs.getLength(); i++) {

					final Element tmpCylinderX = (Element)(cylinderXs.item(i));

					double tmpRadius = getRadius(tmpCylinderX);
					// Without a length the cylinder runs from -4096 to 4096 along X. Only the y
					// and z of the position are used, since x lies along the axis.
					double tmpLength = XMLUtility.getDouble(tmpCylinderX, "length", 4096.0); // 無限円柱

					double tmpPosition[] = new double[3];

					if (getPosition(tmpCylinderX, tmpPosition) && (tmpRadius > 0.0)) {

						final CylinderX tmpCylinderAA = new CylinderX(tmpPosition[1], tmpPosition[2], tmpRadius, -tmpLength, tmpLength);
						getColors(tmpCylinderX, ambient, diffuse, specular, emission, shininess);
						tmpCylinderAA.setSpecular(specular);
						tmpCylinderAA.setDiffuse(diffuse);
						tmpCylinderAA.setAmbient(ambient);
						tmpCylinderAA.setEmission(emission);
						tmpCylinderAA.setShininess(shininess[0]);

						tmpCylinderAA.setE(getRebound(tmpCylinderX));

						game.cylinderAAs.add(tmpCylinderAA);
						game.cylinderXs.add(tmpCylinderAA);
					}
				}
			}

			// Y軸円柱を取得して保持する
			final NodeList   cylinderYs = XMLUtility.evaluateNodeSet("cylinderY", rootElement);

			if (cylinderYs != null) {

				for (int i = 0; i < cylinderYs.getLength(); i++) {

					final Element tmpCylinderY = (Element)(cylinderYs.item(i));

					double tmpRadius = getRadius(tmpCylinderY);
					// Unlike cylinderX, no default is passed here, so the span -length to length
					// depends on what getDouble returns for an absent length.
					double tmpLength = XMLUtility.getDouble(tmpCylinderY, "length");

					double tmpPosition[] = new double[3];

					if (getPosition(tmpCylinderY, tmpPosition) && (tmpRadius > 0.0)) {

						final CylinderY tmpCylinderAA = new CylinderY(tmpPosition[0], tmpPosition[2], tmpRadius, -tmpLength, tmpLength);
						getColors(tmpCylinderY, ambient, diffuse, specular, emission, shininess);
						tmpCylinderAA.setSpecular(specular);
						tmpCylinderAA.setDiffuse(diffuse);
						tmpCylinderAA.setAmbient(ambient);
						tmpCylinderAA.setEmission(emission);
						tmpCylinderAA.setShininess(shininess[0]);

						tmpCylinderAA.setE(getRebound(tmpCylinderY));

						game.cylinderAAs.add(tmpCylinderAA);
						game.cylinderYs.add(tmpCylinderAA);
					}
				}
			}

			// Z軸円柱を取得して保持する
			final NodeList   cylinderZs = XMLUtility.evaluateNodeSet("cylinderZ", rootElement);

			if (cylinderZs != null) {

				for (int i = 0; i < cylinderZs.getLength(); i++) {

					final Element tmpCylinderZ = (Element)(cylinderZs.item(i));

					double tmpRadius = getRadius(tmpCylinderZ);
					double tmpLength = XMLUtility.getDouble(tmpCylinderZ, "length");

					double tmpPosition[] = new double[3];

					if (getPosition(tmpCylinderZ, tmpPosition) && (tmpRadius > 0.0)) {

						final CylinderZ tmpCylinderAA = new CylinderZ(tmpPosition[0], tmpPosition[1], tmpRadius, -tmpLength, tmpLength);
						getColors(tmpCylinderZ, ambient, diffuse, specular, emission, shininess);
						tmpCylinderAA.setSpecular(specular);
						tmpCylinderAA.setDiffuse(diffuse);
						tmpCylinderAA.setAmbient(ambient);
						tmpCylinderAA.setEmission(emission);
						tmpCylinderAA.setShininess(shininess[0]);

						tmpCylinderAA.setE(getRebound(tmpCylinderZ));

						game.cylinderAAs.add(tmpCylinderAA);
						game.cylinderZs.add(tmpCylinderAA);
					}
				}
			}

			// 位相ごとに敵グループを取得して保持する
			final NodeList phases = XMLUtility.evaluateNodeSet("phase", rootElement);

			// A missing phase list skips this block and loading can still succeed, while a present
			// but empty one makes loadXML return false before anything is added to phases.
			if (phases != null) {

				System.out.println(method + " phases.getLength() : " + phases.getLength());

				if (phases.getLength() < 1) {

					return false;
				}

				// 位相ごとのループ
				for (int phaseIndex = 0; phaseIndex < phases.getLength(); phaseIndex++) {

					final Element phase = (Element)(phases.item(phaseIndex));

					// this.phases.get(phaseIndex) below expects this.phases to be empty when
					// loading starts, so that each appended Phase lands at the index of its XML
					// element.
					this.phases.add(new Phase());
					System.out.println(method + " phases.size() : " + this.phases.size());

					final NodeList messages = XMLUtility.evaluateNodeSet("message", phase);

					if (messages != null) {

						System.out.println(method + " messages.getLength() : " + messages.getLength());

						for (int messageIndex = 0; messageIndex < messages.getLength(); messageIndex++) {

							final Element message = (Element)(messages.item(messageIndex));

							// The text comes from the m attribute first, then the first child
							// node, then the default. An element with neither has no child, so
							// getFirstChild returns null, and the resulting NullPointerException
							// is printed and skips only this message.
							try {

								// メッセージの内容を取得する
								// 属性、テキストノードの順に探す
								if (!message.getAttribute("m").isEmpty()) {
									this.phases.get(phaseIndex).addMessage(messageIndex, message.getAttribute("m"));
								} else if (!message.getFirstChild().getNodeValue().isEmpty()) {
									this.phases.get(phaseIndex).addMessage(messageIndex, message.getFirstChild().getNodeValue());
								} else {
									this.phases.get(phaseIndex).addMessage(messageIndex, "destroy target");
								}

								// メッセージの表示時間を取得する
								if (!message.getAttribute("time").isEmpty()) {
									// The time attribute must be an integer; a bad value is
									// printed by the catch below after the message text was
									// already added.
									this.phases.get(phaseIndex).setMessageTime(Long.valueOf(message.getAttribute("time").trim()).longValue());
								}

							} catch (Exception e) {

								e.printStackTrace();
							}
						}
					}

					// start is played once when the phase begins and loop on every update; any
					// failure to load either sound is ignored and the phase runs without it.
					final NodeList sounds = XMLUtility.evaluateNodeSet("sound", phase);

					if (sounds != null) {

						System.out.println(method + " sounds.getLength() : " + sounds.getLength());

						for (int soundIndex = 0; soundIndex < sounds.getLength(); soundIndex++) {

							final Element sound = (Element)(sounds.item(soundIndex));

							try {

								String fileName;

								// 音ごとの処理
								fileName = sound.getAttribute("start");
								if (!fileName.isEmpty()) {
									this.phases.get(phaseIndex).setSoundStart(AudioEngine.getInstance(getRootElementCommon(), getRootElement(), fileName));
								}

								fileName = sound.getAttribute("loop");
								if (!fileName.isEmpty()) {
									this.phases.get(phaseIndex).setSoundLoop(AudioEngine.getInstance(getRootElementCommon(), getRootElement(), fileName));
								}

							} catch (Exception e) {

							}
						}
					}

					// 敵グループごとのループ
					final NodeList groups = XMLUtility.evaluateNodeSet("group", phase);

					if (groups != null) {

						// Group indices follow document order within the phase; addFoe creates
						// empty groups up to each index, so every group element gets a group slot.
						for (int groupIndex = 0; groupIndex < groups.getLength(); groupIndex++) {

							final Element group = (Element)(groups.item(groupIndex));

							// 敵を発生させる
							final NodeList foes = XMLUtility.evaluateNodeSet("foe", group);

							if (foes != null) {

								for (int i = 0; i < foes.getLength(); i++) {

									final Element foe = (Element)(foes.item(i));

									final String className = XMLUtility.getString(foe, "class");
									System.out.println(method + " className " + className);

									// A foe without a class name is reported on standard error
									// with a beep and nothing is created for it.
									if ((className != null) && (!className.isEmpty())) {

										double radius = getRadius(foe);

										// The same fallback of 1 is repeated in makeFoeReflection,
										// which reads the radius again for the constructor.
										if (radius <= 0.0) { radius = 1.0; }

										// At least one copy is made and fractions are cut: an
										// absent duplicate yields 1, and 3.7 yields 3.
										int numDuplicate = (int)(Math.max(1.0, XMLUtility.getDouble(foe, "duplicate")));

										// 複数の場合のパラメータを設定する
										double range = XMLUtility.getDouble(foe, "range");

										// A single foe gets range 0 so it sits exactly at its
										// configured position. For copies, a negative range is
										// replaced by radius * 2 * copies; radius 1 with 4 copies
										// gives 8, so each axis is shifted by up to 8 either way.
										if (numDuplicate == 1) {

											range = 0.0;
										} else {

											if (range < 0.0) {

												range = radius * 2.0 * numDuplicate;
											}
										}

										for (int j = 0; j < numDuplicate; j++) {

											makeFoeReflection(phaseIndex, groupIndex, foe, className, range);
										}
									} else {

										System.err.println(method + " className " + className);
										Toolkit.getDefaultToolkit().beep();
									}
								}
							}
						}
					}
				}
			}

			// Scratch space for the collision tests of all random placements below.
			final WorkSpace tmp = new WorkSpace();

			// ランダムの球がある場合
			final NodeList randomSpheres = XMLUtility.evaluateNodeSet("spheres", rootElement);

			// Each spheres element scatters n spheres in a cube around its center. A non-numeric n
			// throws NumberFormatException, which the NullPointerException handler does not catch,
			// so it leaves loadXML.
			if (randomSpheres != null) {

				for (int i = 0; i < randomSpheres.getLength(); i++) {

					final Element randomBalls = (Element)(randomSpheres.item(i));

					String tmpString = randomBalls.getAttribute("n");

					if ((tmpString != null) && (!(tmpString.isEmpty()))) {

						int number = Integer.valueOf(tmpString);
						double range = XMLUtility.getDouble(randomBalls, "range");

						// 球の中心
						coordinates[2] = 0.0;
						coordinates[1] = 0.0;
						coordinates[0] = 0.0;
						getXYZ(randomBalls, "center", coordinates);

						// radiusMin and radiusMax fall back to radius, so sizes vary only when
						// they differ; radiusMin 2 and radiusMax 6 give radii uniformly between 2
						// and 6.
						double tmpRadius = XMLUtility.getDouble(randomBalls, "radius", 1.0);
						double tmpRadiusMin = XMLUtility.getDouble(randomBalls, "radiusMin", tmpRadius);
						double tmpRadiusMax = XMLUtility.getDouble(randomBalls, "radiusMax", tmpRadius);

						getColors(randomBalls, ambient, diffuse, specular, emission, shininess);
						double rebound = getRebound(randomBalls);

						for (int j = 0; j < number; j++) {

							// Each axis is offset by (nextDouble * 2 - 1) * range, a value from
							// -range up to just under +range, so with center 0 and range 100 each
							// coordinate lies in [-100, 100).
							Sphere tmpBall = new Sphere(coordinates[0] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[1] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[2] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									tmpRadiusMin + game.random.nextDouble() * (tmpRadiusMax - tmpRadiusMin));

							// A candidate that overlaps a friendly ball or a foe of group 0 is
							// dropped, not retried, so fewer than n spheres may be created.
							// getFoeGroup(0) reads the phase at the field phaseIndex; when the
							// group lookup yields null, the dereference ends loadXML through the
							// NullPointerException handler.
							for (BallMovingOriented friendsBall: game.friendsBall) {
								if (friendsBall.collisionDetect(tmpBall, tmp)) {
									tmpBall = null;
									break;
								}
							}

							if (tmpBall != null) {

								for (BallMovingOriented foesBall: getFoeGroup(0).getFoesBall()) {
									if (foesBall.collisionDetect(tmpBall, tmp)) {
										tmpBall = null;
										break;
									}
								}

								if (tmpBall != null) {

									for (Balls foesBalls: getFoeGroup(0).getFoesBalls()) {
										if (foesBalls.collisionDetect(tmpBall)) {
											tmpBall = null;
											break;
										}
									}

									if (tmpBall != null) {

										tmpBall.setDiffuse(diffuse);
										tmpBall.setAmbient(ambient);
										tmpBall.setSpecular(specular);
										tmpBall.setEmission(emission);
										tmpBall.setShininess(shininess[0]);

										tmpBall.setE(rebound);

										game.spheres.add(tmpBall);
									}
								}
							}
						}
					}
				}
			}

			System.out.println(method + " spheres.size() : " + game.spheres.size());

			// ランダムのカプセルがある場合
			final NodeList randomCapsules = XMLUtility.evaluateNodeSet("capsules", rootElement);

			if (randomCapsules != null) {

				for (int i = 0; i < randomCapsules.getLength(); i++) {

					final Element randomBalls = (Element)(randomCapsules.item(i));

					String tmpString = randomBalls.getAttribute("n");

					if ((tmpString != null) && (!(tmpString.isEmpty()))) {

						int number = Integer.valueOf(tmpString);
						double range = XMLUtility.getDouble(randomBalls, "range");

						// 配置範囲の中心
						coordinates[2] = 0.0;
						coordinates[1] = 0.0;
						coordinates[0] = 0.0;
						getXYZ(randomBalls, "center", coordinates);

						double tmpRadius = XMLUtility.getDouble(randomBalls, "radius", 1.0);
						double tmpRadiusMin = XMLUtility.getDouble(randomBalls, "radiusMin", tmpRadius);
						double tmpRadiusMax = XMLUtility.getDouble(randomBalls, "radiusMax", tmpRadius);

						getColors(randomBalls, ambient, diffuse, specular, emission, shininess);
						double rebound = getRebound(randomBalls);

						for (int j = 0; j < number; j++) {

							// Both capsule end points are drawn independently inside the same
							// cube, so the capsule length and direction are random too. Overlap
							// with friends and foe balls is tested through collisionDecide and a
							// rejected capsule is not replaced.
							CylinderCapsule tmpBall = new CylinderCapsule(coordinates[0] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[1] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[2] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[0] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[1] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[2] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									tmpRadiusMin + game.random.nextDouble() * (tmpRadiusMax - tmpRadiusMin));

							for (BallMovingOriented friendsBall: game.friendsBall) {
								if (friendsBall.collisionDecide(tmpBall, tmp.pThis, tmp.pThat, tmp)) {
									tmpBall = null;
									break;
								}
							}

							if (tmpBall != null) {

								for (BallMovingOriented foesBall: getFoeGroup(0).getFoesBall()) {
									if (foesBall.collisionDecide(tmpBall, tmp.pThis, tmp.pThat, tmp)) {
										tmpBall = null;
										break;
									}
								}

								if (tmpBall != null) {

									for (Balls foesBalls: getFoeGroup(0).getFoesBalls()) {
										if (foesBalls.collisionDetect(tmpBall)) {
											tmpBall = null;
											break;
										}
									}

									if (tmpBall != null) {

										tmpBall.setDiffuse(diffuse);
										tmpBall.setAmbient(ambient);
										tmpBall.setSpecular(specular);
										tmpBall.setEmission(emission);
										tmpBall.setShininess(shininess[0]);

										tmpBall.setE(rebound);

										game.cylinders.add(tmpBall);
									}
								}
							}
						}
					}
				}
			}

			System.out.println(method + " cylinders.size() : " + game.cylinders.size());

			// ランダムの直方体がある場合
			final NodeList randomBoxes = XMLUtility.evaluateNodeSet("boxes", rootElement);

			if (randomBoxes != null) {

				for (int i = 0; i < randomBoxes.getLength(); i++) {

					final Element randomBalls = (Element)(randomBoxes.item(i));

					String tmpString = randomBalls.getAttribute("n");

					if ((tmpString != null) && (!(tmpString.isEmpty()))) {

						int number = Integer.valueOf(tmpString);
						double range = XMLUtility.getDouble(randomBalls, "range");

						// 配置範囲の中心
						coordinates[2] = 0.0;
						coordinates[1] = 0.0;
						coordinates[0] = 0.0;
						getXYZ(randomBalls, "center", coordinates);

						// Box half sizes per axis. radiusMin and radiusMax copy the three radius
						// values when their own element is absent; if one is present but omits a
						// component, that component stays 1.0.
						double tmpRadius[] = { 1.0, 1.0, 1.0 };
						double tmpRadiusMin[] = { 1.0, 1.0, 1.0 };
						double tmpRadiusMax[] = { 1.0, 1.0, 1.0 };

						getXYZ(randomBalls, "radius", tmpRadius);

						if (!(getXYZ(randomBalls, "radiusMin", tmpRadiusMin))) {

							System.arraycopy(tmpRadius, 0, tmpRadiusMin, 0, XYZ);
						}

						if (!(getXYZ(randomBalls, "radiusMax", tmpRadiusMax))) {

							System.arraycopy(tmpRadius, 0, tmpRadiusMax, 0, XYZ);
						}

						getColors(randomBalls, ambient, diffuse, specular, emission, shininess);
						double rebound = getRebound(randomBalls);

						for (int j = 0; j < number; j++) {

							// Each half size is drawn between its own min and max, so a box can be
							// stretched differently on each axis.
							AxisAlignedBoundingBox tmpBall = new AxisAlignedBoundingBox(coordinates[0] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[1] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[2] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									tmpRadiusMin[0] + game.random.nextDouble() * (tmpRadiusMax[0] - tmpRadiusMin[0]),
									tmpRadiusMin[1] + game.random.nextDouble() * (tmpRadiusMax[1] - tmpRadiusMin[1]),
									tmpRadiusMin[2] + game.random.nextDouble() * (tmpRadiusMax[2] - tmpRadiusMin[2]));

							for (BallMovingOriented friendsBall: game.friendsBall) {
								if (tmpBall.collisionDetect(friendsBall, tmp)) {
									tmpBall = null;
									break;
								}
							}

							if (tmpBall != null) {

								for (BallMovingOriented foesBall: getFoeGroup(0).getFoesBall()) {
									if (tmpBall.collisionDetect(foesBall, tmp)) {
										tmpBall = null;
										break;
									}
								}

								if (tmpBall != null) {

									for (Balls foesBalls: getFoeGroup(0).getFoesBalls()) {
										if (foesBalls.collisionDetect(tmpBall)) {
											tmpBall = null;
											break;
										}
									}

									if (tmpBall != null) {

										tmpBall.setDiffuse(diffuse);
										tmpBall.setAmbient(ambient);
										tmpBall.setSpecular(specular);
										tmpBall.setEmission(emission);
										tmpBall.setShininess(shininess[0]);

										tmpBall.setE(rebound);

										game.aabbs.add(tmpBall);
									}
								}
							}
						}
					}
				}
			}

			System.out.println(method + " aabbs.size() : " + game.aabbs.size());

			// ランダムのX軸円柱がある場合
			final NodeList randomCylinderXs = XMLUtility.evaluateNodeSet("cylindersX", rootElement);

			if (randomCylinderXs != null) {

				for (int i = 0; i < randomCylinderXs.getLength(); i++) {

					final Element randomBalls = (Element)(randomCylinderXs.item(i));

					String tmpString = randomBalls.getAttribute("n");

					if ((tmpString != null) && (!(tmpString.isEmpty()))) {

						int number = Integer.valueOf(tmpString);
						double range = XMLUtility.getDouble(randomBalls, "range");

						// 配置範囲の中心
						coordinates[2] = 0.0;
						coordinates[1] = 0.0;
						coordinates[0] = 0.0;
						getXYZ(randomBalls, "center", coordinates);

						double tmpRadius = XMLUtility.getDouble(randomBalls, "radius", 1.0);
						double tmpRadiusMin = XMLUtility.getDouble(randomBalls, "radiusMin", tmpRadius);
						double tmpRadiusMax = XMLUtility.getDouble(randomBalls, "radiusMax", tmpRadius);
						double tmpLength = XMLUtility.getDouble(randomBalls, "length", 4096.0); // 無限円柱

						getColors(randomBalls, ambient, diffuse, specular, emission, shininess);
						double rebound = getRebound(randomBalls);

						for (int j = 0; j < number; j++) {

							// The cylinder is jittered in y and z only; its span along X is center
							// x minus length to center x plus length, so center x 10 and the
							// default 4096 give -4086 to 4106.
							CylinderX tmpBall = new CylinderX(coordinates[1] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[2] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									tmpRadiusMin + game.random.nextDouble() * (tmpRadiusMax - tmpRadiusMin),
									coordinates[0] - tmpLength, coordinates[0] + tmpLength);

							for (BallMovingOriented friendsBall: game.friendsBall) {
								if (tmpBall.collisionDetect(friendsBall, tmp)) {
									tmpBall = null;
									break;
								}
							}

							if (tmpBall != null) {

								for (BallMovingOriented foesBall: getFoeGroup(0).getFoesBall()) {
									if (tmpBall.collisionDetect(foesBall, tmp)) {
										tmpBall = null;
										break;
									}
								}

								if (tmpBall != null) {

									for (Balls foesBalls: getFoeGroup(0).getFoesBalls()) {
										if (tmpBall.collisionDetect(foesBalls, tmp)) {
											tmpBall = null;
											break;
										}
									}

									if (tmpBall != null) {

										tmpBall.setDiffuse(diffuse);
										tmpBall.setAmbient(ambient);
										tmpBall.setSpecular(specular);
										tmpBall.setEmission(emission);
										tmpBall.setShininess(shininess[0]);

										tmpBall.setE(rebound);

										game.cylinderAAs.add(tmpBall);
										game.cylinderXs.add(tmpBall);
									}
								}
							}
						}
					}
				}
			}

			System.out.println(method + " cylinderAAs.size():" + game.cylinderAAs.size());
			System.out.println(method + " cylinderXs .size():" + game.cylinderXs.size());

			// ランダムのY軸円柱がある場合
			final NodeList randomCylinderYs = XMLUtility.evaluateNodeSet("cylindersY", rootElement);

			if (randomCylinderYs != null) {

				for (int i = 0; i < randomCylinderYs.getLength(); i++) {

					final Element randomBalls = (Element)(randomCylinderYs.item(i));

					String tmpString = randomBalls.getAttribute("n");

					if ((tmpString != null) && (!(tmpString.isEmpty()))) {

						int number = Integer.valueOf(tmpString);
						double range = XMLUtility.getDouble(randomBalls, "range");

						// 配置範囲の中心
						coordinates[2] = 0.0;
						coordinates[1] = 0.0;
						coordinates[0] = 0.0;
						getXYZ(randomBalls, "center", coordinates);

						double tmpRadius = XMLUtility.getDouble(randomBalls, "radius", 1.0);
						double tmpRadiusMin = XMLUtility.getDouble(randomBalls, "radiusMin", tmpRadius);
						double tmpRadiusMax = XMLUtility.getDouble(randomBalls, "radiusMax", tmpRadius);
						double tmpLength = XMLUtility.getDouble(randomBalls, "length", 4096.0); // 無限円柱

						getColors(randomBalls, ambient, diffuse, specular, emission, shininess);
						double rebound = getRebound(randomBalls);

						for (int j = 0; j < number; j++) {

							// Same scheme as the X cylinders with the axis along Y: x and z are
							// jittered and the span is centered on center y.
							CylinderY tmpBall = new CylinderY(coordinates[0] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[2] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									tmpRadiusMin + game.random.nextDouble() * (tmpRadiusMax - tmpRadiusMin),
									coordinates[1] - tmpLength, coordinates[1] + tmpLength);

							for (BallMovingOriented friendsBall: game.friendsBall) {
								if (tmpBall.collisionDetect(friendsBall, tmp)) {
									tmpBall = null;
									break;
								}
							}

							if (tmpBall != null) {

								for (BallMovingOriented foesBall: getFoeGroup(0).getFoesBall()) {
									if (tmpBall.collisionDetect(foesBall, tmp)) {
										tmpBall = null;
										break;
									}
								}

								if (tmpBall != null) {

									for (Balls foesBalls: getFoeGroup(0).getFoesBalls()) {
										if (tmpBall.collisionDetect(foesBalls, tmp)) {
											tmpBall = null;
											break;
										}
									}

									if (tmpBall != null) {

										tmpBall.setDiffuse(diffuse);
										tmpBall.setAmbient(ambient);
										tmpBall.setSpecular(specular);
										tmpBall.setEmission(emission);
										tmpBall.setShininess(shininess[0]);

										tmpBall.setE(rebound);

										game.cylinderAAs.add(tmpBall);
										game.cylinderYs.add(tmpBall);
									}
								}
							}
						}
					}
				}
			}

			System.out.println(method + " cylinderAAs.size():" + game.cylinderAAs.size());
			System.out.println(method + " cylinderYs .size():" + game.cylinderYs.size());

			// ランダムのZ軸円柱がある場合
			final NodeList randomCylinderZs = XMLUtility.evaluateNodeSet("cylindersZ", rootElement);

			if (randomCylinderZs != null) {

				for (int i = 0; i < randomCylinderZs.getLength(); i++) {

					final Element randomBalls = (Element)(randomCylinderZs.item(i));

					String tmpString = randomBalls.getAttribute("n");

					if ((tmpString != null) && (!(tmpString.isEmpty()))) {

						int number = Integer.valueOf(tmpString);
						double range = XMLUtility.getDouble(randomBalls, "range");

						// 配置範囲の中心
						coordinates[2] = 0.0;
						coordinates[1] = 0.0;
						coordinates[0] = 0.0;
						getXYZ(randomBalls, "center", coordinates);

						double tmpRadius = XMLUtility.getDouble(randomBalls, "radius", 1.0);
						double tmpRadiusMin = XMLUtility.getDouble(randomBalls, "radiusMin", tmpRadius);
						double tmpRadiusMax = XMLUtility.getDouble(randomBalls, "radiusMax", tmpRadius);
						double tmpLength = XMLUtility.getDouble(randomBalls, "length", 4096.0); // 無限円柱

						getColors(randomBalls, ambient, diffuse, specular, emission, shininess);
						double rebound = getRebound(randomBalls);

						for (int j = 0; j < number; j++) {

							// Same scheme with the axis along Z: x and y are jittered and the span
							// is centered on center z.
							CylinderZ tmpBall = new CylinderZ(coordinates[0] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									coordinates[1] + (game.random.nextDouble() * 2.0 - 1.0) * range,
									tmpRadiusMin + game.random.nextDouble() * (tmpRadiusMax - tmpRadiusMin),
									coordinates[2] - tmpLength, coordinates[2] + tmpLength);

							for (BallMovingOriented friendsBall: game.friendsBall) {
								if (tmpBall.collisionDetect(friendsBall, tmp)) {
									tmpBall = null;
									break;
								}
							}

							if (tmpBall != null) {

								for (BallMovingOriented foesBall: getFoeGroup(0).getFoesBall()) {
									if (tmpBall.collisionDetect(foesBall, tmp)) {
										tmpBall = null;
										break;
									}
								}

								if (tmpBall != null) {

									for (Balls foesBalls: getFoeGroup(0).getFoesBalls()) {
										if (tmpBall.collisionDetect(foesBalls, tmp)) {
											tmpBall = null;
											break;
										}
									}

									if (tmpBall != null) {

										tmpBall.setDiffuse(diffuse);
										tmpBall.setAmbient(ambient);
										tmpBall.setSpecular(specular);
										tmpBall.setEmission(emission);
										tmpBall.setShininess(shininess[0]);

										tmpBall.setE(rebound);

										game.cylinderAAs.add(tmpBall);
										game.cylinderZs.add(tmpBall);
									}
								}
							}
						}
					}
				}
			}

			System.out.println(method + " cylinderAAs.size():" + game.cylinderAAs.size());
			System.out.println(method + " cylinderZs .size():" + game.cylinderZs.size());

			// ランダムの流れる球がある場合
			final NodeList randomBallMovings = XMLUtility.evaluateNodeSet("ballsMoving", rootElement);

			if (randomBallMovings != null) {

				for (int i = 0; i < randomBallMovings.getLength(); i++) {

					final Element ballMovings = (Element)(randomBallMovings.item(i));

					String tmpString = ballMovings.getAttribute("n");

					if ((tmpString != null) && (!(tmpString.isEmpty()))) {

						int number = Integer.valueOf(tmpString);
						// 範囲
						ballMovingsRangeRadius = XMLUtility.getDouble(ballMovings, "range", ballMovingsRangeRadius);
						// The range updates the field, so relocateBallMovings uses the value of
						// the last ballsMoving element that supplied one, and the squared
						// threshold is refreshed to stay consistent with it.
						ballMovingsRangeRadiusOutSquared=  ballMovingsRangeRadius * ballMovingsRangeRadius * 4.0;
						// 速度
						coordinates[1] = 0.0;
						coordinates[0] = 0.0;
						coordinates[2] = 1.0;
						// The velocity field changes only when a velocity element exists, and its
						// omitted components come from the preset (0, 0, 1). Without the element,
						// the field keeps its previous value, initially zero.
						if (getXYZ(ballMovings, "velocity", coordinates)) {
							ballMovingsVelocity.set(coordinates);
						}
						// The respawn offset points against the velocity at range length: velocity
						// (0, 0, 8) with range 512 gives (0, 0, -512), so recycled balls reappear
						// upstream and drift toward the player. A zero velocity leaves the offset
						// zero.
						ballMovingsDirection.negate(ballMovingsVelocity);
						if (!ballMovingsDirection.equals(ZERO_VECTOR)) {
							ballMovingsDirection.normalize();
							ballMovingsDirection.scale(ballMovingsRangeRadius);
						}

						double tmpRadius = XMLUtility.getDouble(ballMovings, "radius", 1.0);
						double tmpRadiusMin = XMLUtility.getDouble(ballMovings, "radiusMin", tmpRadius);
						double tmpRadiusMax = XMLUtility.getDouble(ballMovings, "radiusMax", tmpRadius);

						getColors(ballMovings, ambient, diffuse, specular, emission, shininess);
						double rebound = getRebound(ballMovings);
						// Mass defaults to 1024 and the phase window to 0 through
						// Integer.MAX_VALUE, which means the balls take part in every phase.
						double mass = XMLUtility.getDouble(ballMovings, "mass", 1024.0);
						int tmpPhaseStart = (int)XMLUtility.getDouble(ballMovings, "phaseStart", 0.0);
						int tmpPhaseEnd = (int)XMLUtility.getDouble(ballMovings, "phaseEnd", Integer.MAX_VALUE);

						for (int j = 0; j < number; j++) {

							// (nextDouble + 1) lies in [1, 2) and nextInt(2) * 2 - 1 is -1 or +1,
							// so each axis is offset between one and two ranges from the player on
							// a random side; range 512 puts every new ball between 512 and 1024
							// away on each axis.
							BallMoving tmpBall = new BallMoving(
									game.getOwnPositionX() + (game.random.nextDouble() + 1.0) * ballMovingsRangeRadius * (game.random.nextInt(2) * 2 - 1),
									game.getOwnPositionY() + (game.random.nextDouble() + 1.0) * ballMovingsRangeRadius * (game.random.nextInt(2) * 2 - 1),
									game.getOwnPositionZ() + (game.random.nextDouble() + 1.0) * ballMovingsRangeRadius * (game.random.nextInt(2) * 2 - 1),
									tmpRadiusMin + game.random.nextDouble() * (tmpRadiusMax - tmpRadiusMin));

							// A rejected ball is dropped rather than retried, so fewer than n
							// balls may be created.
							for (BallMovingOriented friendsBall: game.friendsBall) {

								if (friendsBall.collisionDetect(tmpBall.getPosition(), tmpBall.getRadius(), tmp)) {

									tmpBall = null;
									break;
								}
							}

							if (tmpBall != null) {

								for (BallMovingOriented foesBall: getFoeGroup(0).getFoesBall()) {

									if (foesBall.collisionDetect(tmpBall.getPosition(), tmpBall.getRadius(), tmp)) {

										tmpBall = null;
										break;
									}
								}

								if (tmpBall != null) {

									for (Balls foesBalls: getFoeGroup(0).getFoesBalls()) {

										if (foesBalls.collisionDetect(tmpBall.getPosition(), tmpBall.getRadius())) {

											tmpBall = null;
											break;
										}
									}

									if (tmpBall != null) {

										tmpBall.setDiffuse(diffuse);
										tmpBall.setAmbient(ambient);
										tmpBall.setSpecular(specular);
										tmpBall.setEmission(emission);
										tmpBall.setShininess(shininess[0]);

										tmpBall.setE(rebound);
										tmpBall.setVelocityPerSec(ballMovingsVelocity);
										tmpBall.setMass(mass);
										tmpBall.setAlive();
										tmpBall.setPhaseStart(tmpPhaseStart);
										tmpBall.setPhaseEnd(tmpPhaseEnd);

										game.ballMovings.add(tmpBall);
									}
								}
							}
						}
					}
				}
			}

			System.out.println(method + " ballMovings.size() : " + game.ballMovings.size());

			// ねじ
			final NodeList randomScrews = XMLUtility.evaluateNodeSet("screws", rootElement);

			if (randomScrews != null) {

				for (int i = 0; i < randomScrews.getLength(); i++) {

					final Element screws = (Element)(randomScrews.item(i));

					String tmpString = screws.getAttribute("n");

					if ((tmpString != null) && (!(tmpString.isEmpty()))) {

						int number = Integer.valueOf(tmpString);
						screwsRangeRadius = XMLUtility.getDouble(screws, "range", screwsRangeRadius);
						screwsRangeRadiusOutSquared=  screwsRangeRadius * screwsRangeRadius * 4.0;

						getColors(screws, ambient, diffuse, specular, emission, shininess);
						double rebound = getRebound(screws);
						double mass = XMLUtility.getDouble(screws, "mass", 1024.0);
						int tmpPhaseStart = (int)XMLUtility.getDouble(screws, "phaseStart", 0.0);
						int tmpPhaseEnd = (int)XMLUtility.getDouble(screws, "phaseEnd", Integer.MAX_VALUE);

						for (int j = 0; j < number; j++) {

							// Screws are placed like drifting balls but take no radius here; their
							// size comes from the Screw itself.
							Screw tmpBall = new Screw(
									game.getOwnPositionX() + (game.random.nextDouble() + 1.0) * screwsRangeRadius * (game.random.nextInt(2) * 2 - 1),
									game.getOwnPositionY() + (game.random.nextDouble() + 1.0) * screwsRangeRadius * (game.random.nextInt(2) * 2 - 1),
									game.getOwnPositionZ() + (game.random.nextDouble() + 1.0) * screwsRangeRadius * (game.random.nextInt(2) * 2 - 1));

							for (BallMovingOriented friendsBall: game.friendsBall) {

								if (tmpBall.collisionDetect(friendsBall.getPosition(), friendsBall.getRadius())) {

									tmpBall = null;
									break;
								}
							}

							if (tmpBall != null) {

								for (BallMovingOriented foesBall: getFoeGroup(0).getFoesBall()) {

									if (tmpBall.collisionDetect(foesBall.getPosition(), foesBall.getRadius())) {

										tmpBall = null;
										break;
									}
								}

								if (tmpBall != null) {

									for (Balls foesBalls: getFoeGroup(0).getFoesBalls()) {

										if (foesBalls.collisionDetect(tmpBall)) {

											tmpBall = null;
											break;
										}
									}

									if (tmpBall != null) {

										tmpBall.setE(rebound);
										// Each screw is turned toward the player and given the
										// fixed vector (0, 0, -64) through setVelocityByDirection,
										// the same values relocateBallMovings applies when it
										// recycles a screw.
										tmpBall.setDirectionToward(game.getOwnPosition());
										tmpBall.setVelocityByDirection(0.0, 0.0, -64.0);
										tmpBall.setMass(mass);
										tmpBall.setAlive();
										tmpBall.setPhaseStart(tmpPhaseStart);
										tmpBall.setPhaseEnd(tmpPhaseEnd);

										game.ballses.add(tmpBall);
									}
								}
							}
						}
					}
				}
			}

			System.out.println(method + " ballses.size() : " + game.ballses.size());

			final NodeList commonSounds = XMLUtility.evaluateNodeSet("sound", rootElementCommon);

			// The common root is read before the stage root, so a complete sound in the stage file
			// replaces the shared one; load failures are ignored and leave the earlier value.
			if (commonSounds != null) {

				System.out.println(method + " sounds.getLength() : " + commonSounds.getLength());

				for (int soundIndex = 0; soundIndex < commonSounds.getLength(); soundIndex++) {

					final Element sound = (Element)(commonSounds.item(soundIndex));

					try {

						// 音ごとの処理
						String fileName = sound.getAttribute("complete");
						if (!fileName.isEmpty()) {
							soundComplete = AudioEngine.getInstance(getRootElementCommon(), getRootElement(), fileName);
						}

					} catch (Exception e) {

					}
				}
			}

			final NodeList sounds = XMLUtility.evaluateNodeSet("sound", rootElement);

			if (sounds != null) {

				System.out.println(method + " sounds.getLength() : " + sounds.getLength());

				for (int soundIndex = 0; soundIndex < sounds.getLength(); soundIndex++) {

					final Element sound = (Element)(sounds.item(soundIndex));

					try {

						// 音ごとの処理
						String fileName = sound.getAttribute("complete");
						if (!fileName.isEmpty()) {
							soundComplete = AudioEngine.getInstance(getRootElementCommon(), getRootElement(), fileName);
						}

					} catch (Exception e) {

					}
				}
			}

			// ステージをクリアしたときのメッセージ
			messageComplete = XMLUtility.getStrings(rootElement, "message", "complete");

		} catch (NullPointerException e) {

			// Only NullPointerException is turned into a false result; other runtime exceptions
			// propagate to the caller.
			return false;
		}

		System.out.println(method + " end " + new Timestamp(System.currentTimeMillis()));

		return true;
	}

	/**
	 * XMLファイルに記述されたプレイヤーの能力を読み込む
	 *
	 * @param rootElement 部分ステージXMLファイルの要素
	 */
	final void loadXmlOwn(Element rootElement) {

		// Applies player abilities from every Own element under the given root. Positive values
		// are required for durability, mass, speeds and trail length, and values in [0, 1] for
		// rebound, repulse, both inertias and friction; anything outside keeps the player's
		// current setting.
		final String method = getClass().getName() + "#loadXmlOwn(root)";

		System.out.println(method + " start " + new Timestamp(System.currentTimeMillis()));

		// A null root is only logged, which lets loadXML pass a missing common root without
		// failing.
		if (rootElement == null) {

			System.err.println(method + " root " + rootElement);
			return;
		}

		// プレイヤの能力
		final NodeList owns = XMLUtility.evaluateNodeSet("Own", rootElement);

		if (owns != null) {

			for (int i = 0; i < owns.getLength(); i++) {

				final Element own = (Element)(owns.item(i));

				// 効果音
				XMLUtility.loadSounds(own, game.getOwn());

				// 耐久力
				double durability = XMLUtility.getDouble(own, "durability");
				if (durability > 0.0) {
					game.getOwn().setDurabilityInitEasy(durability);
				}

				// 重さ
				double mass = XMLUtility.getDouble(own, "mass");
				if (mass > 0.0) {
					game.getOwn().setMass(mass);
				}

				// 反発係数
				double rebound = XMLUtility.getDouble(own, "rebound", "e");
				// The rebound is taken from the e attribute of a rebound element; 1.2 or -0.1
				// would leave the current coefficient unchanged.
				if ((rebound >= 0.0) && (rebound <= 1.0)) {

					game.getOwn().setE(rebound);
				}

				// 弾かれやすさ
				double repulse = XMLUtility.getDouble(own, "repulse", "k");
				if ((repulse >= 0.0) && (repulse <= 1.0)) {

					game.getOwn().setK(repulse);
				}

				// 遅い速さ
				double speed = XMLUtility.getDouble(own, "speedSlow");
				if (speed > 0.0) {
					game.setOwnMoveSpeedSlow(speed);
				}

				// 速い速さ（通常の速さ）
				speed = XMLUtility.getDouble(own, "speedFast");
				if (speed > 0.0) {
					game.setOwnMoveSpeedFast(speed);
				}

				// 移動の慣性
				double inertia = XMLUtility.getDouble(own, "inertiaMove");
				if ((inertia >= 0.0) && (inertia <= 1.0)) {

					game.getOwn().setInertiaMove(inertia);
				}

				// 旋回の慣性
				inertia = XMLUtility.getDouble(own, "inertiaSpin");
				if ((inertia >= 0.0) && (inertia <= 1.0)) {

					game.getOwn().setInertiaSpin(inertia);
				}

				// 摩擦力
				double friction = XMLUtility.getDouble(own, "friction");
				if ((friction >= 0.0) && (friction <= 1.0)) {

					game.getOwn().setFriction(friction);
				}

				// 残像
				double trailLen = XMLUtility.getDouble(own, "trailLengthSec");
				if (trailLen > 0.0) {
					// The trail length in frames is seconds times the target frame rate, so 0.5
					// seconds at 60 frames per second keeps 30 entries.
					game.getOwn().initTrail((int)(trailLen * game.getTargetFPS()));
				}

				// プレイヤーが含む大砲
				XMLUtility.loadGunParameters(own, "cannon", game.getOwn().getGunSpiral());
				// The same friend parameters are loaded into all five friend guns, so they cannot
				// be configured separately through this element.
				XMLUtility.loadGunParameters(own, "friend", game.getOwn().getGunFriendChase());
				XMLUtility.loadGunParameters(own, "friend", game.getOwn().getGunFriendTrace());
				XMLUtility.loadGunParameters(own, "friend", game.getOwn().getGunFriendAround());
				XMLUtility.loadGunParameters(own, "friend", game.getOwn().getGunFriendStandstill());
				XMLUtility.loadGunParameters(own, "friend", game.getOwn().getGunFriendIntercept());

				game.getOwn().setSoundLocking(XMLUtility.getString(own, "sound", "locking"));
				game.getOwn().setSoundLocked(XMLUtility.getString(own, "sound", "locked"));
				game.getOwn().setSoundCharge(XMLUtility.getString(own, "sound", "charge"));
				game.getOwn().setSoundChargeOver(XMLUtility.getString(own, "sound", "chargeOver"));

				// Each charge threshold is applied only when positive, so one can be changed
				// without restating the others.
				double charge = XMLUtility.getDouble(own, "cannon", "chargeFull");
				if (charge > 0.0) { game.getOwn().getGunCharge().setChargeCountToFull(charge); }
				charge = XMLUtility.getDouble(own, "cannon", "chargeOver");
				if (charge > 0.0) { game.getOwn().getGunCharge().setChargeCountToOver(charge); }
				charge = XMLUtility.getDouble(own, "cannon", "chargeReload");
				if (charge > 0.0) { game.getOwn().getGunCharge().setChargeCountToReload(charge); }
			}
		}
	}

	/**
	 * 敵を発生させる
	 *
	 * @param phase 位相
	 * @param group グループ
	 * @param foe 敵
	 * @param className 敵のクラスの名前
	 * @param range 複数存在する場合の配置の範囲
	 */
	private final void makeFoeReflection(int phase, int group, Element foe, String className, double range) {

		// Creates one foe by reflection. The named class must have a public constructor taking one
		// double, the radius; the reflection failures caught here are printed and the foe is
		// skipped, so a stage can load with fewer foes than it lists.
		final String method = getClass().getName() + "#makeFoeReflection" + "(" + phase + ", " + group + ", " + foe + ", " + className + ", " + range + ")";

		System.out.println(method + " start");

		if (foe == null) {

			System.err.println(method + " foe:" + foe);
			return;
		}

		Shooter tmpShooter;

		try {

			// The cast is unchecked, so a class that is not a Shooter is detected only when the
			// new instance is cast.
			final Class<? extends Shooter> classData = (Class<? extends Shooter>)(Class.forName(className));

			final Class[] arrayArgumentClass= {
					double.class,
			};

			Constructor<? extends Shooter> constructor = null;

			try {

				constructor = classData.getConstructor(arrayArgumentClass);
			} catch (SecurityException e) {

				e.printStackTrace();
				return;
			} catch (NoSuchMethodException e) {

				e.printStackTrace();
				return;
			}

			double radius = getRadius(foe);

			if (radius <= 0.0) { radius = 1.0; }

			final Object[] arrayArgumentObject = {
					radius,
			};

			// The double radius is boxed into the argument array and unboxed by the reflective
			// call to match double.class.
			tmpShooter = (Shooter)(constructor.newInstance(arrayArgumentObject));

			double coordinates[] = new double[3];

			// 位置
			if (XMLUtility.getXYZ(foe, "position", coordinates)) {

				// The jitter is applied only when a position exists; each axis moves by up to
				// range either way, so range 8 gives offsets in [-8, 8). A foe without a position
				// keeps the constructor's default and all its copies overlap.
				coordinates[0] += (game.getRandom().nextDouble() - 0.5) * range * 2.0;
				coordinates[1] += (game.getRandom().nextDouble() - 0.5) * range * 2.0;
				coordinates[2] += (game.getRandom().nextDouble() - 0.5) * range * 2.0;

				tmpShooter.setPosition(coordinates);
			}

			// 向いている方向
			if (XMLUtility.getXYZ(foe, "direction", coordinates)) {

				// coordinates is reused, so a direction or upper element that omits a component
				// takes that slot from the previous read, here the jittered position.
				tmpShooter.setDirection(coordinates);
			}

			// 上方向
			if (XMLUtility.getXYZ(foe, "upper", coordinates)) {

				tmpShooter.setUpper(coordinates);
			}

			// 耐久力
			if (XMLUtility.getDouble(foe, "durability") > 0.0) {

				// Durability and mass are applied only when positive and are each read twice, once
				// for the test and once for the value.
				tmpShooter.setDurabilityMax(XMLUtility.getDouble(foe, "durability"));
			}

			// 重さ
			if (XMLUtility.getDouble(foe, "mass") > 0.0) {

				tmpShooter.setMass(XMLUtility.getDouble(foe, "mass"));
			}

			// 反発係数
			double e = XMLUtility.getDouble(foe, "rebound", "e");
			if ((e >= 0.0) && (e <= 1.0)) {

				tmpShooter.setE(e);
			}

			// 弾かれやすさ
			double k = XMLUtility.getDouble(foe, "repulse", "k");
			if ((k >= 0.0) && (k <= 1.0)) {

				tmpShooter.setK(k);
			}

			// 移動の慣性
			double inertia = XMLUtility.getDouble(foe, "inertiaMove");
			if ((inertia >= 0.0) && (inertia <= 1.0)) {

				tmpShooter.setInertiaMove(inertia);
			}

			// 旋回の慣性
			inertia = XMLUtility.getDouble(foe, "inertiaSpin");
			if ((inertia >= 0.0) && (inertia <= 1.0)) {

				tmpShooter.setInertiaSpin(inertia);
			}

			// 残像の長さ（読み込むのみで使用しない）
			XMLUtility.getDouble(foe, "trailLengthSec");

			// 移動の摩擦
			double friction = XMLUtility.getDouble(foe, "friction");
			if ((friction >= 0.0) && (friction <= 1.0)) {

				tmpShooter.setFriction(friction);
			}

			// 攻撃時の音
			XMLUtility.loadSounds(foe, tmpShooter);

			System.out.println(method + " " + className + " radius    " + tmpShooter.getRadius() );
			System.out.println(method + " " + className + " position  " + tmpShooter.getPosition());
			System.out.println(method + " " + className + " direction " + tmpShooter.getDirection());
			System.out.println(method + " " + className + " upper     " + tmpShooter.getUpper());

			// 敵のグループに含める
			addFoe(tmpShooter, phase, group);

		} catch (InstantiationException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

		System.out.println(method + " end");

		return;
	}

	/**
	 * ならぶ位置を取得する
	 *
	 * @param element 要素
	 * @param coordinates 座標を返す
	 * @return 設定ファイルから取得の場合、真
	 */
	private final boolean getPosition(Element element, double [] coordinates) {

		// Reads the first position element that parses. Each of x, y, z and w that is present
		// overwrites its slot and absent ones keep the caller's values. A parse error moves on to
		// the next element, but slots written before the error stay changed. A w attribute needs a
		// four-slot array, since writing coordinates[3] throws for the three-slot arrays the
		// cylinder readers pass.
		final NodeList   positions = XMLUtility.evaluateNodeSet("position", element);

		if (positions != null) {

			for (int i = 0; i < positions.getLength(); i++) {

				try {

					final Element tmpPosition = (Element)(positions.item(i));

					// x座標を取得して保持する
					if (!(tmpPosition.getAttribute("x").isEmpty())) {
						coordinates[0] = Double.valueOf(tmpPosition.getAttribute("x").trim());
					}
					// y座標を取得して保持する
					if (!(tmpPosition.getAttribute("y").isEmpty())) {
						coordinates[1] = Double.valueOf(tmpPosition.getAttribute("y").trim());
					}
					// z座標を取得して保持する
					if (!(tmpPosition.getAttribute("z").isEmpty())) {
						coordinates[2] = Double.valueOf(tmpPosition.getAttribute("z").trim());
					}
					// w座標を取得して保持する
					if (!(tmpPosition.getAttribute("w").isEmpty())) {
						coordinates[3] = Double.valueOf(tmpPosition.getAttribute("w").trim());
					}

					// The first element that parses ends the search, so later position elements
					// are never read.
					return true;
				} catch (Exception e) {

				}

			}
		}

		return false;
	}

	/**
	 * タグ名で検索した最初のXYZ座標をセットする
	 *
	 * @param element 対象とする要素
	 * @param tagName タグ名
	 * @param coordinates 座標を返す
	 * @return 設定ファイルから取得の場合、真
	 */
	private final boolean getXYZ(Element element, String tagName, double [] coordinates) {

		// Same rules as getPosition without w: the first element that parses wins and empty
		// attributes keep the caller's values, so reading <radius x="2"/> into {1, 1, 1} gives {2,
		// 1, 1} and returns true.
		final NodeList xyzs = XMLUtility.evaluateNodeSet(tagName, element);

		if (xyzs != null) {

			for (int j = 0; j < xyzs.getLength(); j++) {

				try {

					final Element xyz = (Element)(xyzs.item(j));

					// x座標を取得して保持する
					if (!(xyz.getAttribute("x").isEmpty())) {
						coordinates[0] = Double.valueOf(((Element)(xyzs.item(j))).getAttribute("x").trim());
					}
					// y座標を取得して保持する
					if (!(xyz.getAttribute("y").isEmpty())) {
						coordinates[1] = Double.valueOf(((Element)(xyzs.item(j))).getAttribute("y").trim());
					}
					// z座標を取得して保持する
					if (!(xyz.getAttribute("z").isEmpty())) {
						coordinates[2] = Double.valueOf(((Element)(xyzs.item(j))).getAttribute("z").trim());
					}

					return true;
				} catch (Exception e) {

				}

			}
		}

		return false;
	}

	/**
	 * 半径を取得する
	 *
	 * @param element 要素
	 * @return 設定ファイルから取得の場合、半径
	 */
	private final double getRadius(Element element) {

		// Callers treat zero or negative results as absent and apply their own fallback or skip
		// the element.
		return XMLUtility.getDouble(element, "radius");
	}

	/**
	 * 反発係数を取得する
	 *
	 * @param element 要素
	 * @return 反発係数
	 */
	private final double getRebound(Element element) {

		double e = XMLUtility.getDouble(element, "rebound");

		// Values outside [0, 1] become 0.5, so 0.8 stays 0.8 while 1.5 or -1 become 0.5.
		return ((0.0 <= e) && (e <= 1.0)) ? e : 0.5;
	}

	/**
	 * 要素の色（r, g, b, a）を設定する
	 *
	 * @param element 要素
	 * @param kind 要素のタグ名
	 * @param rgba 色（r, g, b, a）
	 */
	private final boolean getColor(Element element, String kind, float rgba[]) {

		// Unlike position reading, all four channels are required: a missing attribute trims to an
		// empty string, Float.valueOf throws, and that element is skipped, so an alpha must always
		// be given.
		final NodeList colors = XMLUtility.evaluateNodeSet(kind, element);

		if (colors != null) {

			for (int i = 0; i < colors.getLength(); i++) {

				try {

					final Element color = (Element)(colors.item(i));
					rgba[0] = Float.valueOf(color.getAttribute("r").trim());
					rgba[1] = Float.valueOf(color.getAttribute("g").trim());
					rgba[2] = Float.valueOf(color.getAttribute("b").trim());
					rgba[3] = Float.valueOf(color.getAttribute("a").trim());

					return true;
				} catch (Exception e) {

				}
			}
		}

		return false;
	}

	/**
	 * マテリアル（色）を設定する
	 *
	 * @param element 要素
	 * @param ambient 環境光
	 * @param diffuse 散乱光
	 * @param specular 鏡面光
	 * @param emission 放射光
	 * @param shininess 光沢
	 */
	private final void getColors(Element element, float ambient[], float diffuse[], float specular[], float emission[], float shininess[]) {


		// 環境光を取得して保持する
		getColor(element, "ambient", ambient);

		// 散乱光を取得して保持する
		getColor(element, "diffuse", diffuse);

		// Each colour keeps the caller's value when absent. Shininess, however, is always
		// overwritten with whatever getDouble returns, with no range check.
		getColor(element, "specular", specular);
		getColor(element, "emission", emission);

		// 光沢を取得して保持する
		shininess[0] = (float)XMLUtility.getDouble(element, "shininess");
	}

	/**
	 * Loads a stage from Stage.properties in the working directory. It first applies the player
	 * pose via loadPropertiesOwn, which reads the same file, then the title, lights, one material
	 * and rebound shared by every object, cages with positive sizes, counted lists of obstacles,
	 * per-phase messages and foes. Missing keys take the defaults given in each getProperty call,
	 * while a malformed number throws NumberFormatException out of the method.
	 */
	final boolean loadProperties() {

		final String method = getClass().getName() + "#loadProperties()";

		System.out.println(method + " start");

		// A missing or unreadable file makes both this and loadPropertiesOwn return false before
		// any stage object is created.
		if (!(loadPropertiesOwn())) {

			return false;
		}

		final Properties properties = new Properties();

		try {

			// try-with-resources closes the reader even when load fails.
			try (FileReader reader = new FileReader("Stage.properties")) {
				properties.load(reader);
			}
		} catch (FileNotFoundException e) {

			return false;
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}

		// タイトル
		title = properties.getProperty("title", title);

		// These arrays are scratch reused for every object and foe below; each loop sets all the
		// slots it uses from properties or defaults first, so no values leak between entries.
		double position[] = { 0.0, 0.0, 0.0 };
		double direction[] = { 0.0, 0.0, -1.0 };
		double upper[] = { 0.0, 1.0, 0.0 };

		// 光の位置
		lightPosition[X] = Float.valueOf(properties.getProperty("lightPositionX", "1").trim());
		lightPosition[Y] = Float.valueOf(properties.getProperty("lightPositionY", "2").trim());
		lightPosition[Z] = Float.valueOf(properties.getProperty("lightPositionZ", "4").trim());
		lightPosition[W] = Float.valueOf(properties.getProperty("lightPositionW", "0").trim());

		// 光の鏡面光
		lightSpecular[R] = Float.valueOf(properties.getProperty("lightSpecularR", "1").trim());
		// The property defaults differ from the field initialisers (1 instead of 0.75 for specular
		// and diffuse), so loading a file without light keys still changes the light.
		lightSpecular[G] = Float.valueOf(properties.getProperty("lightSpecularG", "1").trim());
		lightSpecular[B] = Float.valueOf(properties.getProperty("lightSpecularB", "1").trim());
		lightSpecular[A] = Float.valueOf(properties.getProperty("lightSpecularA", "1").trim());

		// 光の散乱光
		lightDiffuse[R] = Float.valueOf(properties.getProperty("lightDiffuseR", "1").trim());
		lightDiffuse[G] = Float.valueOf(properties.getProperty("lightDiffuseG", "1").trim());
		lightDiffuse[B] = Float.valueOf(properties.getProperty("lightDiffuseB", "1").trim());
		lightDiffuse[A] = Float.valueOf(properties.getProperty("lightDiffuseA", "1").trim());

		// 光の環境光
		lightAmbient[R] = Float.valueOf(properties.getProperty("lightAmbientR", "0.5").trim());
		lightAmbient[G] = Float.valueOf(properties.getProperty("lightAmbientG", "0.5").trim());
		lightAmbient[B] = Float.valueOf(properties.getProperty("lightAmbientB", "0.5").trim());
		lightAmbient[A] = Float.valueOf(properties.getProperty("lightAmbientA", "1").trim());

		// 反発係数
		double rebound = Double.valueOf(properties.getProperty("stageCoefficientOfRestitution", "1").trim());

		// マテリアル
		final float specular[] = { 0.75f, 0.75f, 0.75f, 1.0f } ;	// 鏡面光
		final float diffuse[] = { 0.75f, 0.75f, 0.75f, 1.0f } ;		// 拡散光
		final float ambient[] = { 0.25f, 0.25f, 0.25f, 1.0f } ; 	// 環境光
		final float emission[] = { 0.5f, 0.5f, 0.5f, 1.0f } ; 		// 放射光
		final float shininess[] = { 8.0f }; 						// 光沢

		// Every object from the properties file shares this one material and the rebound read just
		// above, whose default is 1 and which is not range-checked here.
		specular[R] = Float.valueOf(properties.getProperty("stageSpecularR", "0.75").trim());
		specular[G] = Float.valueOf(properties.getProperty("stageSpecularG", "0.75").trim());
		specular[B] = Float.valueOf(properties.getProperty("stageSpecularB", "0.75").trim());
		specular[A] = Float.valueOf(properties.getProperty("stageSpecularA", "1").trim());
		diffuse[R] = Float.valueOf(properties.getProperty("stageDiffuseR", "0.75").trim());
		diffuse[G] = Float.valueOf(properties.getProperty("stageDiffuseG", "0.75").trim());
		diffuse[B] = Float.valueOf(properties.getProperty("stageDiffuseB", "0.75").trim());
		diffuse[A] = Float.valueOf(properties.getProperty("stageDiffuseA", "1").trim());
		ambient[R] = Float.valueOf(properties.getProperty("stageAmbientR", "0.25").trim());
		ambient[G] = Float.valueOf(properties.getProperty("stageAmbientG", "0.25").trim());
		ambient[B] = Float.valueOf(properties.getProperty("stageAmbientB", "0.25").trim());
		ambient[A] = Float.valueOf(properties.getProperty("stageAmbientA", "1").trim());
		emission[R] = Float.valueOf(properties.getProperty("stageEmissionR", "0.50").trim());
		emission[G] = Float.valueOf(properties.getProperty("stageEmissionG", "0.50").trim());
		emission[B] = Float.valueOf(properties.getProperty("stageEmissionB", "0.50").trim());
		emission[A] = Float.valueOf(properties.getProperty("stageEmissionA", "1").trim());
		shininess[0] = Float.valueOf(properties.getProperty("stageShininess", "8").trim());

		// -1 marks a cage size as unset, and each cage is created only when every size it needs is
		// positive.
		double radius[] = { -1.0, -1.0, -1.0 };

		// 直方体檻
		radius[X] = Double.valueOf(properties.getProperty("cageBoxRadiusX", "-1").trim());
		radius[Y] = Double.valueOf(properties.getProperty("cageBoxRadiusY", "-1").trim());
		radius[Z] = Double.valueOf(properties.getProperty("cageBoxRadiusZ", "-1").trim());

		// The box cage needs all three half sizes positive; a single missing key leaves the
		// default -1 and no box cage is made.
		if ((radius[X] > 0.0) &&
				(radius[Y] > 0.0) &&
				(radius[Z] > 0.0)) {

			game.setCageBox(new CageBox(radius[X], radius[Y], radius[Z]));
			game.main.stageFrameDisplay = true;

			// マテリアル
			game.getCageBox().setSpecular(specular);
			game.getCageBox().setDiffuse(diffuse);
			game.getCageBox().setAmbient(ambient);
			game.getCageBox().setEmission(emission);
			game.getCageBox().setShininess(shininess[0]);

			game.getCageBox().setE(rebound);
		}

		// 地面
		radius[X] = Double.valueOf(properties.getProperty("cageGroundRadius", "-1").trim());

		if (radius[X] > 0.0) {

			game.setCageGround(new CageGround(radius[X]));
			game.main.stageFrameDisplay = true;

			// マテリアル
			game.getCageGround().setSpecular(specular);
			game.getCageGround().setDiffuse(diffuse);
			game.getCageGround().setAmbient(ambient);
			game.getCageGround().setEmission(emission);
			game.getCageGround().setShininess(shininess[0]);

			game.getCageGround().setE(rebound);
		}

		// 球箱
		radius[X] = Double.valueOf(properties.getProperty("cageSphereRadius", "-1").trim());

		if (radius[X] > 0.0) {

			game.setCageSphere(new CageSphere(radius[X]));
			game.main.stageFrameDisplay = true;

			// マテリアル
			game.getCageSphere().setSpecular(specular);
			game.getCageSphere().setDiffuse(diffuse);
			game.getCageSphere().setAmbient(ambient);
			game.getCageSphere().setEmission(emission);
			game.getCageSphere().setShininess(shininess[0]);

			game.getCageSphere().setE(rebound);
		}

		// 縦円柱箱
		radius[X] = Double.valueOf(properties.getProperty("cageCylinderVerticalRadius", "-1").trim());
		radius[Y] = Double.valueOf(properties.getProperty("cageCylinderVerticalHeight", "-1").trim());

		// The vertical cage stores its height in the Y slot and the horizontal cage below stores
		// its length in the Z slot of the same scratch array.
		if ((radius[X] > 0.0) &&
				(radius[Y] > 0.0)) {

			game.setCageCylinderY(new CageCylinderY(radius[X], radius[Y]));
			game.main.stageFrameDisplay = true;

			// マテリアル
			game.getCageCylinderY().setSpecular(specular);
			game.getCageCylinderY().setDiffuse(diffuse);
			game.getCageCylinderY().setAmbient(ambient);
			game.getCageCylinderY().setEmission(emission);
			game.getCageCylinderY().setShininess(shininess[0]);

			game.getCageCylinderY().setE(rebound);
		}

		// 横円柱箱
		radius[X] = Double.valueOf(properties.getProperty("cageCylinderHorizontalRadius", "-1").trim());
		radius[Z] = Double.valueOf(properties.getProperty("cageCylinderHorizontalLength", "-1").trim());

		if ((radius[X] > 0.0) &&
				(radius[Z] > 0.0)) {

			game.setCageCylinderZ(new CageCylinderZ(radius[X], radius[Z]));
			game.main.stageFrameDisplay = true;

			// マテリアル
			game.getCageCylinderZ().setSpecular(specular);
			game.getCageCylinderZ().setDiffuse(diffuse);
			game.getCageCylinderZ().setAmbient(ambient);
			game.getCageCylinderZ().setEmission(emission);
			game.getCageCylinderZ().setShininess(shininess[0]);

			game.getCageCylinderZ().setE(rebound);
		}

		// 直方体を取得して保持する
		int numAxisAlignedBoundingBox = Integer.valueOf(properties.getProperty("numAxisAlignedBoundingBox", "0"));

		// The count keys are parsed without trim, so surrounding spaces in them throw, unlike the
		// other keys.
		for (int i = 0; i < numAxisAlignedBoundingBox; i++) {

			position[X] = Double.valueOf(properties.getProperty("axisAlignedBoundingBox" + i + "PositionX", "0").trim());
			position[Y] = Double.valueOf(properties.getProperty("axisAlignedBoundingBox" + i + "PositionY", "0").trim());
			position[Z] = Double.valueOf(properties.getProperty("axisAlignedBoundingBox" + i + "PositionZ", "0").trim());
			radius[X] = Double.valueOf(properties.getProperty("axisAlignedBoundingBox" + i + "RadiusX", "1").trim());
			radius[Y] = Double.valueOf(properties.getProperty("axisAlignedBoundingBox" + i + "RadiusY", "1").trim());
			radius[Z] = Double.valueOf(properties.getProperty("axisAlignedBoundingBox" + i + "RadiusZ", "1").trim());

			final AxisAlignedBoundingBox TmpAxisAlignedBoundingBox = new AxisAlignedBoundingBox(position[X], position[Y], position[Z],
					radius[X], radius[Y], radius[Z]);
			TmpAxisAlignedBoundingBox.setSpecular(specular);
			TmpAxisAlignedBoundingBox.setDiffuse(diffuse);
			TmpAxisAlignedBoundingBox.setAmbient(ambient);
			TmpAxisAlignedBoundingBox.setEmission(emission);
			TmpAxisAlignedBoundingBox.setShininess(shininess[0]);

			TmpAxisAlignedBoundingBox.setE(rebound);

			game.aabbs.add(TmpAxisAlignedBoundingBox);
		}

		// カプセルを取得して保持する
		int numCylinderCapsule = Integer.valueOf(properties.getProperty("numCylinderCapsule", "0"));

		for (int i = 0; i < numCylinderCapsule; i++) {

			position[X] = Double.valueOf(properties.getProperty("cylinderCapsule" + i + "StartX", "0").trim());
			position[Y] = Double.valueOf(properties.getProperty("cylinderCapsule" + i + "StartY", "0").trim());
			position[Z] = Double.valueOf(properties.getProperty("cylinderCapsule" + i + "StartZ", "0").trim());
			// The capsule end point is kept in the direction array; with no keys a capsule runs
			// from the origin to (16, 16, 16) with radius 8.
			direction[X] = Double.valueOf(properties.getProperty("cylinderCapsule" + i + "EndX", "16").trim());
			direction[Y] = Double.valueOf(properties.getProperty("cylinderCapsule" + i + "EndY", "16").trim());
			direction[Z] = Double.valueOf(properties.getProperty("cylinderCapsule" + i + "EndZ", "16").trim());
			radius[X] = Double.valueOf(properties.getProperty("cylinderCapsule" + i + "Radius", "8").trim());

			final CylinderCapsule TmpCylinderCapsule = new CylinderCapsule(position[X], position[Y], position[Z],
					direction[X], direction[Y], direction[Z],
					radius[X]);
			TmpCylinderCapsule.setSpecular(specular);
			TmpCylinderCapsule.setDiffuse(diffuse);
			TmpCylinderCapsule.setAmbient(ambient);
			TmpCylinderCapsule.setEmission(emission);
			TmpCylinderCapsule.setShininess(shininess[0]);

			TmpCylinderCapsule.setE(rebound);

			game.cylinders.add(TmpCylinderCapsule);
		}

		// X軸円柱を取得して保持する
		int numCylinderX = Integer.valueOf(properties.getProperty("numCylinderX", "0"));

		for (int i = 0; i < numCylinderX; i++) {

			// Start and End give the span along X and default to -4096 and 4096; Y and Z position
			// the axis.
			position[X] = Double.valueOf(properties.getProperty("cylinderX" + i + "Start", "-4096").trim());
			position[Y] = Double.valueOf(properties.getProperty("cylinderX" + i + "Y", "0").trim());
			position[Z] = Double.valueOf(properties.getProperty("cylinderX" + i + "Z", "0").trim());
			direction[X] = Double.valueOf(properties.getProperty("cylinderX" + i + "End", "4096").trim());
			radius[X] = Double.valueOf(properties.getProperty("cylinderX" + i + "Radius", "8").trim());

			final CylinderX TmpCylinderX = new CylinderX(position[Y], position[Z],
					radius[X],
					position[X], direction[X]);
			TmpCylinderX.setSpecular(specular);
			TmpCylinderX.setDiffuse(diffuse);
			TmpCylinderX.setAmbient(ambient);
			TmpCylinderX.setEmission(emission);
			TmpCylinderX.setShininess(shininess[0]);

			TmpCylinderX.setE(rebound);

			game.cylinderAAs.add(TmpCylinderX);
			game.cylinderXs.add(TmpCylinderX);
		}

		// Y軸円柱を取得して保持する
		int numCylinderY = Integer.valueOf(properties.getProperty("numCylinderY", "0"));

		for (int i = 0; i < numCylinderY; i++) {

			// The Y and Z cylinders below follow the same layout with the span along their own
			// axis.
			position[X] = Double.valueOf(properties.getProperty("cylinderY" + i + "X", "0").trim());
			position[Y] = Double.valueOf(properties.getProperty("cylinderY" + i + "Start", "-4096").trim());
			position[Z] = Double.valueOf(properties.getProperty("cylinderY" + i + "Z", "0").trim());
			direction[Y] = Double.valueOf(properties.getProperty("cylinderY" + i + "End", "4096").trim());
			radius[X] = Double.valueOf(properties.getProperty("cylinderY" + i + "Radius", "8").trim());

			final CylinderY TmpCylinderY = new CylinderY(position[X], position[Z],
					radius[X],
					position[Y], direction[Y]);
			TmpCylinderY.setSpecular(specular);
			TmpCylinderY.setDiffuse(diffuse);
			TmpCylinderY.setAmbient(ambient);
			TmpCylinderY.setEmission(emission);
			TmpCylinderY.setShininess(shininess[0]);

			TmpCylinderY.setE(rebound);

			game.cylinderAAs.add(TmpCylinderY);
			game.cylinderYs.add(TmpCylinderY);
		}

		// Z軸円柱を取得して保持する
		int numCylinderZ = Integer.valueOf(properties.getProperty("numCylinderZ", "0"));

		for (int i = 0; i < numCylinderZ; i++) {

			position[X] = Double.valueOf(properties.getProperty("cylinderZ" + i + "X", "0").trim());
			position[Y] = Double.valueOf(properties.getProperty("cylinderZ" + i + "Y", "0").trim());
			position[Z] = Double.valueOf(properties.getProperty("cylinderZ" + i + "Start", "-4096").trim());
			direction[Z] = Double.valueOf(properties.getProperty("cylinderZ" + i + "End", "4096").trim());
			radius[X] = Double.valueOf(properties.getProperty("cylinderZ" + i + "Radius", "8").trim());

			final CylinderZ TmpCylinderZ = new CylinderZ(position[X], position[Y],
					radius[X],
					position[Z], direction[Z]);
			TmpCylinderZ.setSpecular(specular);
			TmpCylinderZ.setDiffuse(diffuse);
			TmpCylinderZ.setAmbient(ambient);
			TmpCylinderZ.setEmission(emission);
			TmpCylinderZ.setShininess(shininess[0]);

			TmpCylinderZ.setE(rebound);

			game.cylinderAAs.add(TmpCylinderZ);
			game.cylinderZs.add(TmpCylinderZ);
		}

		// 球を取得して保持する
		int numSphere = Integer.valueOf(properties.getProperty("numSphere", "0").trim());

		// Spheres default to radius 1 at the origin.
		for (int i = 0; i < numSphere; i++) {

			position[X] = Double.valueOf(properties.getProperty("sphere" + i + "PositionX", "0").trim());
			position[Y] = Double.valueOf(properties.getProperty("sphere" + i + "PositionY", "0").trim());
			position[Z] = Double.valueOf(properties.getProperty("sphere" + i + "PositionZ", "0").trim());
			radius[X] = Double.valueOf(properties.getProperty("sphere" + i + "Radius", "1").trim());

			final Sphere tmpBall = new Sphere(position[X], position[Y], position[Z], radius[X]);
			tmpBall.setSpecular(specular);
			tmpBall.setDiffuse(diffuse);
			tmpBall.setAmbient(ambient);
			tmpBall.setEmission(emission);
			tmpBall.setShininess(shininess[0]);

			tmpBall.setE(rebound);

			game.spheres.add(tmpBall);
		}

		// 位相数
		int numPhase = Integer.valueOf(properties.getProperty("numPhase", "1"));

		System.out.println(method + " numPhase         : " + numPhase);
		System.out.println(method + " phases.size()    : " + phases.size());
		// Phases already present are kept and only missing ones are appended, so a previous
		// loadXML can leave more phases than numPhase.
		for (int i = phases.size(); i < numPhase; i++) {

			phases.add(new Phase());
		}

		for (int phase = 0; phase < numPhase; phase++) {

			// 位相ごとにメッセージの数を取得して保持する
			int numMessages = Integer.valueOf(properties.getProperty("numMessage" + phase, "1").trim());

			// With no keys each phase gets one line, the default text, shown for 4 seconds; the
			// time is parsed as a double here whereas loadXML parses a long.
			for (int messageIndex = 0; messageIndex < numMessages; messageIndex++) {

				// メッセージの内容を取得して保持する
				phases.get(phase).addMessage(messageIndex, properties.getProperty("message" + phase + "Line" + messageIndex, "destroy target"));

			}

			// メッセージの表示時間を取得して保持する
			phases.get(phase).setMessageTime(Double.valueOf(properties.getProperty("message" + phase + "DisplayTimeSecond", "4").trim()));
		}

		// 敵の数を取得して保持する
		int numFoe = Integer.valueOf(properties.getProperty("numFoe", "1").trim());

		// With no numFoe key one foe is still created, a CameraSeeker at the origin facing -z with
		// +y up.
		for (int i = 0; i < numFoe; i++) {

			Shooter tmpShooter;

			String className = properties.getProperty("foe" + i + "Class", CameraSeeker.class.getName());

			try {

				final Class<? extends Shooter> classData = (Class<? extends Shooter>)(Class.forName(className));

				try {

					// Foes here need an accessible no-argument constructor, unlike loadXML, which
					// calls a constructor taking the radius.
					tmpShooter = classData.newInstance();

					// X座標を取得して保持する
					position[X] = Double.valueOf(properties.getProperty("foe" + i + "PositionX", "0").trim());
					// Y座標を取得して保持する
					position[Y] = Double.valueOf(properties.getProperty("foe" + i + "PositionY", "0").trim());
					// Z座標を取得して保持する
					position[Z] = Double.valueOf(properties.getProperty("foe" + i + "PositionZ", "0").trim());

					// 前を向いている方向を取得して保持する
					direction[X] = Double.valueOf(properties.getProperty("foe" + i + "DirectionX", "0").trim());
					direction[Y] = Double.valueOf(properties.getProperty("foe" + i + "DirectionY", "0").trim());
					direction[Z] = Double.valueOf(properties.getProperty("foe" + i + "DirectionZ", "-1").trim());

					// 上方向を取得して保持する
					upper[X] = Double.valueOf(properties.getProperty("foe" + i + "UpperX", "0").trim());
					upper[Y] = Double.valueOf(properties.getProperty("foe" + i + "UpperY", "1").trim());
					upper[Z] = Double.valueOf(properties.getProperty("foe" + i + "UpperZ", "0").trim());

					// 敵の位置、向き、上向きを設定する
					tmpShooter.setPosition(position);
					tmpShooter.setDirection(direction);
					tmpShooter.setUpper(upper);

					System.out.println(method + " foe[" + i + "] position  " + tmpShooter.getPosition());
					System.out.println(method + " foe[" + i + "] direction " + tmpShooter.getDirection());
					System.out.println(method + " foe[" + i + "] upper     " + tmpShooter.getUpper());

					// 所属する位相と敵グループを取得する
					int phase = Integer.valueOf(properties.getProperty("foe" + i + "Phase", "0").trim());
					// Phase values above numPhase are cut to numPhase, so 5 with numPhase 2
					// becomes 2; addFoe then creates any missing phases and groups up to these
					// indices.
					phase = Math.min(phase, numPhase);
					int group = Integer.valueOf(properties.getProperty("foe" + i + "Group", "0").trim());

					// 敵のグループに含める
					addFoe(tmpShooter, phase, group);

				} catch (InstantiationException e) {

					e.printStackTrace();
				} catch (IllegalAccessException e) {

					e.printStackTrace();
				}
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}
		}

		System.out.println(method + " end");

		return true;
	}

	/**
	 * プレイヤーの能力を読み込む
	 *
	 * @return 成功した場合、真
	 */
	final boolean loadPropertiesOwn() {

		// Reads the same properties file and sets only the player's pose. The defaults put the
		// player at the origin facing -z with +y as up.
		final String method = getClass().getName() + "#loadPropertiesOwn()";

		System.out.println(method + " start");

		final Properties properties = new Properties();

		try {

			try (FileReader reader = new FileReader("Stage.properties")) {
				properties.load(reader);
			}
		} catch (FileNotFoundException e) {

			return false;
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}

		double position[] = { 0.0, 0.0, 0.0 };
		double direction[] = { 0.0, 0.0, -1.0 };
		double upper[] = { 0.0, 1.0, 0.0 };

		// 位置
		// X座標を取得して保持する
		position[X] = Double.valueOf(properties.getProperty("ownPositionX", "0").trim());
		// Y座標を取得して保持する
		position[Y] = Double.valueOf(properties.getProperty("ownPositionY", "0").trim());
		// Z座標を取得して保持する
		position[Z] = Double.valueOf(properties.getProperty("ownPositionZ", "0").trim());

		// 向いている方向
		// X成分を取得して保持する
		direction[X] = Double.valueOf(properties.getProperty("ownDirectionX", "0").trim());

		// Y成分を取得して保持する
		direction[Y] = Double.valueOf(properties.getProperty("ownDirectionY", "0").trim());

		// Z成分を取得して保持する
		direction[Z] = Double.valueOf(properties.getProperty("ownDirectionZ", "-1").trim());

		// 上方向
		// X成分を取得して保持する
		upper[X] = Double.valueOf(properties.getProperty("ownUpperX", "0").trim());

		// Y成分を取得して保持する
		upper[Y] = Double.valueOf(properties.getProperty("ownUpperY", "1").trim());

		// Z成分を取得して保持する
		upper[Z] = Double.valueOf(properties.getProperty("ownUpperZ", "0").trim());

		// プレイヤーの位置、向き、上向きを設定する
		game.getOwn().setPosition(position);
		game.getOwn().setDirection(direction);
		game.getOwn().setUpper(upper);

		System.out.println(method + " own position  " + game.getOwn().getPosition());
		System.out.println(method + " own direction " + game.getOwn().getDirection());
		System.out.println(method + " own upper     " + game.getOwn().getUpper());

		System.out.println(method + " end");

		return true;
	}

	abstract void reset();

	abstract boolean polling();

	abstract void clear();

	/**
	 * Static, so every Stage instance shares the one Game; it has to be called before the loaders
	 * and the update step.
	 */
	static final void setGame(Game arg) {

		game = arg;
	}

	/**
	 * Tests only the current end point P1 of the swept ball, not the path between its end points.
	 */
	final boolean collisionDetectOthers(SphereSweptLine ball, WorkSpace tmp) {

		return (collisionDetectOthers(ball.getP1(), ball.getRadius(), tmp));
	}

	/**
	 * True as soon as any part of the chain hits something in the fragile or hindrance sets; the
	 * remaining parts are not tested.
	 */
	final boolean collisionDetectOthers(Balls balls, WorkSpace tmp) {

		for (int i = 0; i < balls.getSize(); i++) {
			if (collisionDetectOthers(balls.getPart(i), tmp)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Used when placing foe chains: each part is tested against friends, foe bodies and
	 * hindrances, but not foe bullets.
	 */
	private final boolean collisionDetectFoe(Balls balls, WorkSpace tmp) {

		for (int i = 0; i < balls.getSize(); i++) {
			if (collisionDetectFoe(balls.getPart(i).getP1(), balls.getPart(i).getRadius(), tmp)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fragile objects are tested before hindrances, and the first hit ends the search.
	 */
	private final boolean collisionDetectOthers(Point3dbl p1, double radius, WorkSpace tmp) {

		if (collisionDetectFragiles(p1, radius)) { return true; }

		if (collisionDetectHindrances(p1, radius, tmp)) { return true; }

		return false;
	}

	/**
	 * The placement test for foes: friendly objects, other foe bodies and obstacles block a spot,
	 * while foe bullets do not.
	 */
	private final boolean collisionDetectFoe(Point3dbl p1, double radius, WorkSpace tmp) {

		if (collisionDetectFriends(p1, radius)) { return true; }

		// 敵物体との衝突判定を行う
		if (collisionDetectFoeBodies(p1, radius)) { return true; }

		if (collisionDetectHindrances(p1, radius, tmp)) { return true; }

		return false;
	}

	/**
	 * Tests static and environmental objects in a fixed order and stops at the first hit. Land
	 * models take part only when their makeTriangles flag is set.
	 */
	private final boolean  collisionDetectHindrances(Point3dbl p1, double radius, WorkSpace tmp) {

		// カプセル
		for (CylinderCapsule cylinderCapsule : game.cylinders) {
			if (cylinderCapsule.collisionDetect(p1, radius, tmp)) { return true; }
		}

		// 軸平行円柱
		for (CylinderAxisAligned cylinderAxisAligned : game.cylinderAAs) {
			if (cylinderAxisAligned.collisionDetect(p1, radius)) { return true; }
		}

		// 移動する球
		for (BallMoving ballMoving : game.ballMovings) {
			if (ballMoving.collisionDetectP1(p1, radius)) { return true; }
		}

		// 球
		for (Sphere sphere : game.spheres) {
			if (sphere.collisionDetect(p1, radius)) { return true; }
		}

		// 直方体
		for (AxisAlignedBoundingBox axisAlignedBoundingBox : game.aabbs) {
			if (axisAlignedBoundingBox.collisionDetect(p1, radius, tmp)) { return true; }
		}

		// ねじ
		for (Balls ballses : game.ballses) {
			if (ballses.collisionDetectP1(p1, radius)) { return true; }
		}

		// 檻
		for (Cage cage : game.cages) {
			if (cage.collisionDetect(p1, radius, tmp)) { return true; }
		}

		// 陸
		for (Model3d land : game.lands) {
			if (land.makeTriangles) {
				if (land.collisionDetect(p1, radius)) { return true; }
			}
		}

		return false;
	}

	/**
	 * The test for moving, destructible objects: friendly objects, live foe bullets and live foe
	 * bodies; relocation uses it to keep recycled obstacles off them.
	 */
	final boolean  collisionDetectFragiles(Point3dbl p1, double radius) {

		if (collisionDetectFriends(p1, radius)) { return true; }

		// 敵の弾との衝突判定を行う
		if (collisionDetectFoeBullets(p1, radius)) { return true; }

		// 敵物体との衝突判定を行う
		if (collisionDetectFoeBodies(p1, radius)) { return true; }

		return false;
	}

	/**
	 * Only groups inside the window from groupIndexFirst to groupIndexNext are searched, and only
	 * live missiles and bullets count.
	 */
	private final boolean  collisionDetectFoeBullets(Point3dbl p1, double radius) {

		// 敵の弾との衝突判定を行う
		for (int i = groupIndexFirst; i < groupIndexNext; i++)
		{
			// イベント
			final Group group = getFoeGroup(i);

			for (Missile missilesFoe : group.missilesFoe) {

				if (missilesFoe.isAlive()) {
					if (missilesFoe.collisionDetectP1(p1, radius)) {
						return true;
					}
				}
			}

			for (BallMoving bulletsFoe : group.bulletsFoe) {

				if (bulletsFoe.isAlive()) {
					if (bulletsFoe.collisionDetectP1(p1, radius)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Searches the same window; dead single foes and dead chains are ignored.
	 */
	private final boolean  collisionDetectFoeBodies(Point3dbl p1, double radius) {

		// 敵物体との衝突判定を行う
		for (int i = groupIndexFirst; i < groupIndexNext; i++)
		{
			// イベント
			final Group group = getFoeGroup(i);

			for (BallMovingOriented foe : group.getFoesBall()) {
				if (foe.isAlive()) {
					if (foe.collisionDetectP1(p1, radius)) {
						return true;
					}
				}
			}

			for (Balls foe : group.getFoesBalls()) {
				if (foe.isAlive()) {
					if (foe.collisionDetectP1(p1, radius)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Friendly bullets and missiles count only while alive; friendly balls and friendly chains are
	 * tested whatever their state.
	 */
	private final boolean  collisionDetectFriends(Point3dbl p1, double radius) {

		// 友軍の弾との衝突判定を行う
		for (BallMoving bulletsFriend : game.bulletsFriend) {
			if (bulletsFriend.isAlive()) {
				if (bulletsFriend.collisionDetectP1(p1, radius)) {
					return true;
				}
			}
		}

		// 友軍のミサイルとの衝突判定を行う
		for (Missile missilesFriend : game.missilesFriend) {
			if (missilesFriend.isAlive()) {
				if (missilesFriend.collisionDetectP1(p1, radius)) {
					return true;
				}
			}
		}

		// 友軍物体との衝突判定を行う

		// 友軍の球
		for (int i = 0; i < game.friendsBall.size(); i++) {
			if (game.friendsBall.get(i).collisionDetectP1(p1, radius)) {
				return true;
			}
		}

		// 友軍の球ねじ
		for (Balls friendsBalls : game.friendsBalls) {
			if (friendsBalls.collisionDetectP1(p1, radius)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * ねじと他物体との衝突判定
	 */
	final boolean  collisionDetectFragiles(Balls balls) {

		for (int i = 0; i < balls.getSize(); i++) {
			if (collisionDetectFragiles(balls.getP1(i), balls.getRadius(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 敵のイベントを返す
	 *
	 * @param index 敵のイベントの添字
	 * @return 敵のイベント
	 */
	final Group getFoeGroup(int index) {

		// The phase lookup sits outside the try, so an out-of-range phaseIndex throws to the
		// caller. Only a failing group lookup is logged and turned into null, which the count
		// getters and drawFoeBulletsByTextureTrailless test for.
		final Phase phase = phases.get(phaseIndex);

		try {
			return phase.getGroup(index);
		} catch (IndexOutOfBoundsException e) {
			final String method = getClass().getName() + "#getFoeGroup" + "(" + index + ")";
			System.err.println(method + " phaseIndex:" + phaseIndex);
			e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			final String method = getClass().getName() + "#getFoeGroup" + "(" + index + ")";
			System.err.println(method + " phaseIndex:" + phaseIndex);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 敵の発射したミサイルの数を返す
	 *
	 * @param index 敵のイベントの添字
	 * @return 敵の発射したミサイルの数
	 */
	final int  getNumMissilesFoe(int index) {

		// イベント
		final Group group = getFoeGroup(index);

		// -1 tells callers that the group does not exist, as distinct from an empty group.
		if (group != null) {
			return (group.missilesFoe.size());
		}
		final String method = getClass().getName() + "#getNumMissilesFoe" + "(" + index + ")";
		System.err.println(method + " stage.getFoeGroup(" + index + ") == null");
		return -1;
	}

	/**
	 * 敵物体の数を返す
	 *
	 * @param index 敵のイベントの添字
	 * @return 敵物体の数（単体）
	 */
	final int  getNumFoesBall(int index) {

		// イベント
		final Group group = getFoeGroup(index);

		if (group != null) {
			return (group.getFoesBallSize());
		}
		final String method = getClass().getName() + "#getNumFoesBall" + "(" + index + ")";
		System.err.println(method + " stage.getFoeGroup(" + index + ") == null");
		return -1;
	}

	/**
	 * 敵物体の数を返す
	 *
	 * @param index 敵のイベントの添字
	 * @return 敵物体の数（複数）
	 */
	final int  getNumFoesBalls(int index) {

		// イベント
		final Group group = getFoeGroup(index);

		if (group != null) {
			return (group.getFoesBallsSize());
		}
		final String method = getClass().getName() + "#getNumFoesBalls" + "(" + index + ")";
		System.err.println(method + " stage.getFoeGroup(" + index + ") == null");
		return -1;
	}

	/**
	 * 体力と球の更新をして、ステージの終了判定をする
	 *
	 * @param tmp ワークスペース
	 * @return ステージが継続な場合、真 
	 */
	final boolean updateAndIfContinue(WorkSpace tmp) {

		// timeElapsedSecond is 0 only on the first call of a phase, because end and the phase
		// change reset it and every call adds a time step, so the phase message and start sound
		// are issued once per phase.
		if (timeElapsedSecond == 0.0) {
			final String method = getClass().getName() + "#updateAndIfContinue(tmp)";
			System.out.println(method + " phase " + phaseIndex + " start");
			System.out.println(method + " frameIndexReplay : " + game.frameIndexReplay);
			System.out.println(method + " numPresentFoes   : " + numPresentFoes);
			// タイマーを初期化する
			timePhaseIntervalSecond = 0.0;

			// 位相のメッセージ表示を設定する
			game.setMessage(phases.get(phaseIndex).getMessage(), phases.get(phaseIndex).getMessageTime());

			phases.get(phaseIndex).soundPlayStart();
		}

		// The loop sound is kept playing every call, and its gain follows the current bgm switch
		// so toggling music takes effect on the next step.
		phases.get(phaseIndex).soundPlayLoop();
		if (game.main.bgm) {
			phases.get(phaseIndex).setSoundGainDefault();
		} else {
			bgmOff();
		}

		// 経過時間
		timeElapsedSecond += game.getTimeStepSecond();

		// 全滅した敵グループを進める
		if ((groupIndexFirst < groupIndexNext) && phases.get(phaseIndex).groups.get(groupIndexFirst).isFoesDeadAll()) {
			final String method = getClass().getName() + "#updateAndIfContinue(tmp)";
			System.out.println(method + " time  " + game.getTimeElapsedString());
			System.out.println(method + " eventFoes[" + groupIndexFirst + "].isFoesDeadAll():true");

			// At most one group is retired per call. If that leaves no presented group and more
			// remain, the next is presented at once and the camera target is reset.
			groupIndexFirst++;
			numPresentFoes--;

			if ((numPresentFoes < 1) &&
					(groupIndexNext < phases.get(phaseIndex).groups.size())) {

				long startTime = System.nanoTime();	// 処理開始時刻
				presentFoes(tmp);
				game.cameraTargetReset();
				long endTime = System.nanoTime();	// 処理終了時刻

				System.out.println(method + " time " + ((endTime - startTime) / 1000000000.0) + "[sec]");
			}

			System.out.println(method + " foesIndexFirst : " + groupIndexFirst);
			System.out.println(method + " foesIndexNext  : " + groupIndexNext);
			System.out.println(method + " numPresentFoes : " + numPresentFoes);
		}

		// 弾終了
		if ((bulletsIndexFirst < groupIndexFirst) && phases.get(phaseIndex).groups.get(bulletsIndexFirst).isBulletsDeadAll()) {
			final String method = getClass().getName() + "#updateAndIfContinue(tmp)";
			System.out.println(method + " frameIndexReplay:" + game.frameIndexReplay);
			System.out.println(method + " time  " + game.getTimeElapsedString());
			System.out.println(method + " eventFoes[" + bulletsIndexFirst + "].isBulletsDeadAll():true");

			// The bullet window trails the foe window by at most one group per call and only over
			// groups already retired, so bullets of a wiped-out group keep flying and being drawn
			// until they are all dead.
			bulletsIndexFirst++;

			System.out.println(method + "   phaseIndex      : " + phaseIndex);
			System.out.println(method + " bulletsIndexFirst : " + bulletsIndexFirst);
			System.out.println(method + "   groupIndexFirst : " + groupIndexFirst);
			System.out.println(method + "   groupIndexNext  : " + groupIndexNext);
		}

		// 出現時刻の到来または敵の不在により次の敵グループを出現させる
		if ((groupIndexNext < phases.get(phaseIndex).groups.size())
				&& (phases.get(phaseIndex).groups.get(groupIndexNext - 1).presentTime <= game.getTimeElapsedSecond()
				|| numPresentFoes < 1)) {
			// The next group appears when the presentTime of the most recently presented group,
			// index groupIndexNext - 1, has passed on the game clock, or when no group is present.
			// With groupIndexNext 2 and a presentTime of 30 for group 1, group 2 appears once 30
			// seconds have elapsed. This needs groupIndexNext of at least 1, which addFoes
			// ensures.
			final String method = getClass().getName() + "#updateAndIfContinue(tmp)";
			System.out.println(method + " frameIndexRecord:" + game.frameIndexRecord);
			System.out.println(method + " frameIndexReplay:" + game.frameIndexReplay);
			System.out.println(method + " present time[" + (groupIndexNext - 1) + "] " + getFoeGroup(groupIndexNext - 1).presentTime + "[sec]");
			System.out.println(method + " elapsed time " + game.getTimeElapsedSecond() + "[sec]  " + game.getTimeElapsedString());
			System.out.println(method + " numPresentFoes:" + numPresentFoes);
			presentFoes(tmp);
			System.out.println(method + " numPresentFoes:" + numPresentFoes);
		}

		// Three states follow: while some group may still have bullets, distant drifting objects
		// are recycled; once every group's bullets are gone, the sound fades for
		// timePhaseIntervalSecondMax seconds; after that the phase ends.
		if (bulletsIndexFirst < phases.get(phaseIndex).groups.size()) {

			// ランダムのものの位置変更
			relocateBallMovings(phaseIndex);
		} else if (timePhaseIntervalSecond < timePhaseIntervalSecondMax) {

			// 音のフェードアウトを行なう
			if (game.main.bgm) {
				// The fade value rises from 0 at the start of the interval to just under 1 at its
				// end.
				phases.get(phaseIndex).setSoundGainNegative((float)(timePhaseIntervalSecond / timePhaseIntervalSecondMax));
			} else {
				bgmOff();
			}

			// 位相と位相の間の時間を経過させる
			timePhaseIntervalSecond += game.getTimeStepSecond();
		} else {
			final String method = getClass().getName() + "#updateAndIfContinue(tmp)";

			System.out.println(method + " timePhaseIntervalSecond:" + timePhaseIntervalSecond);

			try {
				phases.get(phaseIndex).pause();
			} catch (NullPointerException e) { }

			// タイマーを初期化する
			timePhaseIntervalSecond = 0.0;

			System.out.println(method + " phaseIndex    : " + phaseIndex);
			System.out.println(method + " phases.size() : " + phases.size());

			// When another phase exists, the window is reset with groupIndexNext at 1, the same
			// starting value addFoes sets, and true keeps the stage running.
			if (phaseIndex + 1 < phases.size()) {
				phaseIndex++;

				// 変数を初期化する
				groupIndexFirst = 0;
				groupIndexNext = 1;
				bulletsIndexFirst = 0;	// 次のイベントの入口に移動する
				bulletsAliveNum = 0;
				numPresentFoes = 0;
				timeElapsedSecond = 0.0;

				System.out.println(method + " return true");
				return true;
			}

			try {
				// After the last phase, the completion sound and message are issued and the
				// indices are set so every loop over the group or bullet window has an empty
				// range, with groupIndexFirst at Integer.MAX_VALUE and groupIndexNext at -1.
				if (soundComplete != null) { soundComplete.play(); }
			} catch (NullPointerException e) { }

			// ステージクリアメッセージ表示を設定する
			game.setMessage(messageComplete, Long.MAX_VALUE);

			// 敵のステージを終了する
			groupIndexFirst = Integer.MAX_VALUE;
			groupIndexNext = -1;
			// 変数を初期化する
			bulletsIndexFirst = Integer.MAX_VALUE;
			bulletsAliveNum = 0;
			numPresentFoes = 0;

			System.out.println(method + " return false");
			return false;
		}

		return true;
	}

	final void bgmOff() {

		// Sets the current phase's sound to its minimum gain; updateAndIfContinue calls it every
		// step while bgm is off.
		phases.get(phaseIndex).setSoundGainMinimum();
	}

	final void bgmOn() {

		// Restores the gain that updateAndIfContinue would use at this moment: the fade value
		// during the interval between phases and the default gain otherwise.
		if ((bulletsIndexFirst >= phases.get(phaseIndex).groups.size())
				&& (timePhaseIntervalSecond < timePhaseIntervalSecondMax)) {

			phases.get(phaseIndex).setSoundGainNegative((float)(timePhaseIntervalSecond / timePhaseIntervalSecondMax));
		} else {

			phases.get(phaseIndex).setSoundGainDefault();
		}
	}

	/**
	 * ランダムのものの位置を変更する
	 *
	 */
	private final void relocateBallMovings(int phaseIndex) {

		// The phaseIndex parameter shadows the field and limits recycling to objects whose phase
		// window contains it. A drifting ball beyond the squared threshold is moved to a point on
		// a sphere of the range radius around the player, biased to the upstream side, and given
		// the shared velocity again.
		for (BallMoving ballMoving : game.ballMovings) {

			if ((ballMoving.getPhaseStart() <= phaseIndex) &&
					(ballMoving.getPhaseEnd() >= phaseIndex) &&
					(ballMoving.getPosition().distanceSquared(game.getOwnPosition()) > ballMovingsRangeRadiusOutSquared)) {

				tmpVector.set(ballMovingsDirection);

				// 向かってくる方向にランダムな方向を足す
				tmpVector.setX(tmpVector.getX() + (game.random.nextDouble() * 2.0 - 1.0) * ballMovingsRangeRadius);
				// The upstream offset plus a random jitter of up to the range on each axis is
				// rescaled to exactly the range: offset (0, 0, -512) with jitter (100, -50, 0)
				// becomes (100, -50, -512) scaled to length 512.
				tmpVector.setY(tmpVector.getY() + (game.random.nextDouble() * 2.0 - 1.0) * ballMovingsRangeRadius);
				tmpVector.setZ(tmpVector.getZ() + (game.random.nextDouble() * 2.0 - 1.0) * ballMovingsRangeRadius);

				// Falls back to the pure upstream offset when the jitter cancels it, so normalize
				// never sees a zero vector.
				if (tmpVector.equals(ZERO_VECTOR)) {
					tmpVector.set(ballMovingsDirection);
				}
				tmpVector.normalize();
				tmpVector.scale(ballMovingsRangeRadius);

				tmpPoint.add(game.getOwnPosition(), tmpVector);

				// A spot that collides with a fragile object is skipped; the ball stays where it
				// is, still beyond the threshold, and is tried again on the next call.
				if (!(collisionDetectFragiles(tmpPoint, ballMoving.getRadius()))) {

					// 位置を再設定する
					ballMoving.setPoint(tmpPoint);

					// 速度を再設定する
					ballMoving.setVelocityPerSec(ballMovingsVelocity);
				}
			}
		}

		for (Balls balls : game.ballses) {

			if ((balls.getPhaseStart() <= phaseIndex) &&
					(balls.getPhaseEnd() >= phaseIndex) &&
					(balls.getPosition().distanceSquared(game.getOwnPosition()) > screwsRangeRadiusOutSquared)) {

				// プレイヤーの周囲のランダムな方向に再配置する
				tmpVector.setX(game.random.nextDouble() * 2.0 - 1.0);
				// Screws get a random direction inside the unit cube, with no upstream bias; an
				// all-zero draw skips the screw for this call.
				tmpVector.setY(game.random.nextDouble() * 2.0 - 1.0);
				tmpVector.setZ(game.random.nextDouble() * 2.0 - 1.0);
				if (tmpVector.equals(ZERO_VECTOR)) { continue; }
				tmpVector.normalize();
				tmpVector.scale(screwsRangeRadius);
				// The distance becomes the range times a factor in [1, 2), so range 512 puts the
				// screw between 512 and 1024 from the player.
				tmpVector.scale(1.0 + game.random.nextDouble());

				tmpPoint.add(game.getOwnPosition(), tmpVector);

				if (!(collisionDetectFragiles(tmpPoint, balls.getRadius()))) {

					// 位置を再設定する
					balls.setPosition(tmpPoint);
					// 向きを再設定する
					balls.setDirectionToward(game.getOwnPosition());
					// 速度を再設定する
					balls.setVelocityByDirection(0.0, 0.0, -64.0);
				} else {

					final String method = getClass().getName() + "#relocateBallMovings()";

					System.err.println(method + " " + game.getTimeElapsedSecond() + "[sec]" + " balls: " + balls.toString());

					// Moving a blocked screw to the largest coordinates keeps it beyond the
					// threshold, so it is retried on the next call instead of staying in the way.
					balls.setPosition(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
				}
			}
		}
	}

	/**
	 * An IndexOutOfBoundsException, for example once end has cleared phases, is ignored, as it is
	 * in resume.
	 */
	final void pause() {

		try {

			phases.get(phaseIndex).pause();
		} catch (IndexOutOfBoundsException e) { }
	}

	final void resume() {

		try {

			phases.get(phaseIndex).resume();
		} catch (IndexOutOfBoundsException e) { }
	}

	/**
	 * ここに敵物体を登場させる
	 * @param tmp ワークスペース
	 */
	void presentFoes(WorkSpace tmp) {

		// Presents the group at groupIndexNext and advances that index by one. Callers check that
		// the index is below the group count; otherwise getFoeGroup returns null and the first
		// dereference throws.
		final String method = getClass().getName() + "#presentFoes(tmp)";
		System.out.println(method + " start");
		System.out.println(method + " time " + game.getTimeElapsedString());
		System.out.println(method + " phase             : " + phase);
		System.out.println(method + " groups.size()     : " + phases.get(phaseIndex).groups.size());
		System.out.println(method + " foesIndexFirst    : " + groupIndexFirst);
		System.out.println(method + " foesIndexNext     : " + groupIndexNext);
		System.out.println(method + " bulletsIndexFirst : " + bulletsIndexFirst);
		System.out.println(method + " numPresentFoes    : " + numPresentFoes);

		long startTime = System.nanoTime();	// 処理開始時刻

		final int foesIndexNew = groupIndexNext;
		groupIndexNext++;

		final Group group = getFoeGroup(foesIndexNew);

		// Everything in the group is marked dead first, so only the foes that find a free spot
		// below become alive.
		group.setFoesDeadAll();
		group.setBulletsDeadAll();

		// 敵の位置を設定する
		final int ballSize = group.getFoesBallSize();
		System.out.println(method + " eventFoes[" + foesIndexNew + "].foesBall.size():" + ballSize);
		for (BallMovingOriented foe : group.getFoesBall()) {

			// セットされた位置に置けなければプレイヤーの周辺にランダムに再配置する
			tmpPoint.set(foe.getP0());

			// Four attempts: the configured position first, then up to three random spots around
			// the player. If all four collide, the foe is left dead and never shown in this group.
			for (int c = 0; c < 4; c++) {
				if (!(collisionDetectFoe(tmpPoint, foe.getRadius(), tmp))) {
					foe.setPoint(tmpPoint);
					foe.setAlive();
					foe.setTimeToLiveSecond(Double.MAX_VALUE);
					break;
				}
				System.err.println(method + " foe " + tmpPoint + " collision !!!");
				game.getOwn().getPositionAroundRandom(foesPositionRadius, game.random, tmpPoint);
			}
		}

		final int ballsSize = group.getFoesBallsSize();
		System.out.println(method + " eventFoes[" + foesIndexNew + "].foesBalls.size():" + ballsSize);
		for (Balls foe : group.getFoesBalls()) {
			// Chains get eight attempts, starting from their current position and then random
			// spots around the player; a chain that never fits stays dead.
			for (int c = 0; c < 8; c++) {
				if (!(collisionDetectFoe(foe, tmp))) {
					foe.setAlive();
					foe.setTimeToLive(Double.MAX_VALUE);
					break;
				}
				// プレイヤーの周辺にランダムに配置する
				foe.setPositionRandom(game.getOwnPosition(), foesPositionRadius, game.random);
			}
		}

		// Counts the group once, however many of its foes were placed.
		numPresentFoes++;
		System.out.println(method + " numPresentFoes:" + numPresentFoes);
		System.out.println(method + " foesIndexNext:" + groupIndexNext);

		long endTime = System.nanoTime();	// 処理終了時刻

		System.out.println(method + " time " + ((endTime - startTime) / 1000000000.0) + "[sec]");

		System.out.println(method + " end");
	}

	/**
	 * すべての弾を点描画で描く
	 */
	final void drawFoeBulletsByPoint()
	{
		game.glutil.glBeginPoints();

		// Bullets are drawn over the bullet window, from bulletsIndexFirst to groupIndexNext, so
		// retired groups' bullets stay visible until their window entry advances.
		for (int i = bulletsIndexFirst; i < groupIndexNext; i++)
		{
			final Group group = getFoeGroup(i);

			for (BallMoving bulletsFoe : group.getBulletsFoe()) {

				if (!(bulletsFoe.isDead())) {
					game.glutil.getGl().glVertex3d(bulletsFoe.getP1x(), bulletsFoe.getP1y(), bulletsFoe.getP1z());
				}
			}

			for (Missile missilesFoe : group.getMissilesFoe()) {

				if (!(missilesFoe.isDead())) {
					game.glutil.getGl().glVertex3d(missilesFoe.getP1x(), missilesFoe.getP1y(), missilesFoe.getP1z());
				}
			}
		}

		game.glutil.getGl().glEnd();

		// Trails are drawn after glEnd, since drawing them inside the point batch would break the
		// begin and end pairing.
		drawFoeBulletsTrail();
	}

	/**
	 * すべての弾を球で描画する
	 */
	final void drawFoeBulletsBySphere()
	{
		for (int i = bulletsIndexFirst; i < groupIndexNext; i++)
		{
			final Group group = getFoeGroup(i);

			for (BallMoving bulletsFoe : group.getBulletsFoe()) {

				if (!(bulletsFoe.isDead())) {
					bulletsFoe.drawBySphereColorless();
				}
			}

			for (Missile missilesFoe : group.getMissilesFoe()) {

				if (!(missilesFoe.isDead())) {
					missilesFoe.drawBySphereColorless();
				}
			}
		}
	}

	/**
	 * すべての弾をテクスチャを使用して点描画で描く（軌跡はなし）
	 */
	final void drawFoeBulletsByTextureTrailless(Texture texture)
	{
		// The texture stays enabled only for the point batch and is disabled after glEnd.
		game.glutil.enable(texture);

		game.glutil.glBeginPoints();

		for (int i = bulletsIndexFirst; i < groupIndexNext; i++)
		{
			final Group group = getFoeGroup(i);

			// Only this draw method tolerates a null group, logging it and moving on to the next
			// index.
			if (group != null) {

				for (BallMoving bulletsFoe : group.getBulletsFoe()) {

					if (bulletsFoe.isAlive()) {
						game.glutil.getGl().glVertex3d(bulletsFoe.getP1x(), bulletsFoe.getP1y(), bulletsFoe.getP1z());
					}
				}

				for (Missile missilesFoe : group.getMissilesFoe()) {

					if (missilesFoe.isAlive()) {
						game.glutil.getGl().glVertex3d(missilesFoe.getP1x(), missilesFoe.getP1y(), missilesFoe.getP1z());
					}
				}
			} else {

				final String method = getClass().getName() + "#drawFoeBulletsByTextureTrailless(texture)";
				System.err.println(method + " this.getFoeGroup(" + i + ")" + getFoeGroup(i));
			}
		}

		game.glutil.getGl().glEnd();

		game.glutil.disable(texture);
	}

	/**
	 * すべての弾の軌跡を描画する
	 */
	final void drawFoeBulletsTrail()
	{
		for (int i = bulletsIndexFirst; i < groupIndexNext; i++)
		{
			final Group group = getFoeGroup(i);

			for (BallMoving bulletsFoe : group.getBulletsFoe()) {

				if (!(bulletsFoe.isDead())) {
					bulletsFoe.drawTrailColorless();
				}
			}

			for (Missile missilesFoe : group.getMissilesFoe()) {

				if (!(missilesFoe.isDead())) {
					missilesFoe.drawTrailColorless();
				}
			}
		}
	}


	/**
	 * すべての弾をモデルで描画する（軌跡はなし）
	 */
	final void drawFoeBulletsByModel(ArrayList<Model3d> model)
	{
		for (int i = bulletsIndexFirst; i < groupIndexNext; i++)
		{
			final Group group = getFoeGroup(i);

			for (BallMoving bulletsFoe : group.getBulletsFoe()) {

				if (bulletsFoe.isAlive()) {
					bulletsFoe.drawByModelTrailless(model);
				}
			}

			for (Missile missilesFoe : group.getMissilesFoe()) {

				if (missilesFoe.isAlive()) {
					missilesFoe.drawByModelTrailless(model);
				}
			}
		}
	}

	/**
	 * 現在の敵物体を描画する
	 */
	final void drawFoes()
	{
		// Foes are drawn over the foe window only, so a retired group's foes disappear at once
		// while its bullets keep being drawn.
		for (int i = groupIndexFirst; i < groupIndexNext; i++)
		{
			final Group group = getFoeGroup(i);

			for (Balls foesBalls : group.getFoesBalls()) {

				if (foesBalls.isAlive()) {
					foesBalls.draw();
				}
			}

			for (BallMovingOriented foesBall : group.getFoesBall()) {

				if (!(foesBall.isDead())) {
					foesBall.draw();
				}
			}
		}
	}

	/**
	 * Clears every phase and resets all indices and timers to 0, including groupIndexNext, which
	 * the next addFoes raises back to 1. After end, pause and resume find no phase and do nothing.
	 */
	void end() {

		final String method = getClass().getName() + "#end()";
		System.out.println(method + " start");

		if (soundComplete != null) { soundComplete.pause(); }

		for (Phase phase : phases) {

			phase.clear();
		}
		phases.clear();

		// 変数を初期化する
		groupIndexFirst = 0;
		groupIndexNext = 0;
		bulletsIndexFirst = 0;
		bulletsAliveNum = 0;
		numPresentFoes = 0;
		phase = 0;						// 位相
		phaseIndex = 0;
		timeElapsedSecond = 0.0;
		timePhaseIntervalSecond = 0.0;

		System.out.println(method + " end");
	}

	/**
	 * 敵のグループを追加する
	 *
	 */
	void addFoes() {
		// Adds a group to phase 0 with no presentation time.
		final String method = getClass().getName() + "#addFoes()";
		System.out.println(method + " start");
		addFoes(0);
		System.out.println(method + " end");
	}

	/**
	 * 敵のグループを追加する
	 *
	 * @param phase 位相
	 */
	void addFoes(int phase) {
		// Double.MAX_VALUE as the time means this group's presentTime never triggers the next
		// group by time; the following group appears only when no group is present.
		final String method = getClass().getName() + "#addFoes(" + phase +  ")";
		System.out.println(method + " start");
		addFoes(phase, Double.MAX_VALUE);
		System.out.println(method + " end");
	}

	/**
	 * 敵のグループを追加する
	 *
	 * @param phase 位相
	 * @param time 出現時間
	 */
	void addFoes(int phase, double time) {
		final String method = getClass().getName() + "#addFoes(" + phase + "," + time +  ")";
		System.out.println(method + " start");

		System.out.println(method + " groupIndexNext");
		// Raising groupIndexNext from 0 to 1 lets updateAndIfContinue read the group at
		// groupIndexNext - 1 without a negative index.
		if (groupIndexNext == 0) { groupIndexNext++; }
		System.out.println(method + " this.phases.size():" + phases.size());
		// Missing phases up to the requested one are created empty, so adding to phase 3 of an
		// empty list creates phases 0 to 3.
		for (int i = phases.size(); i <= phase; i++) {
			System.out.println(method + " add phase");
			phases.add(new Phase());
		}

		phases.get(phase).addFoes(time);

		System.out.println(method + " end");
	}

	/**
	 * 敵を追加する
	 *
	 * @param foe 敵（単体）
	 */
	void addFoe(BallMovingOriented foe) {
		final String method = getClass().getName() + "#addFoe" + "(" + foe.getClass().getName() + ")";
		System.out.println(method + " start");
		addFoe(foe, 0);
		System.out.println(method + " end");
	}

	/**
	 * 敵を追加する
	 *
	 * @param foe 敵（単体）
	 * @param phase 位相
	 */
	void addFoe(BallMovingOriented foe, int phase) {
		final String method = getClass().getName() + "#addFoe" + "(" + foe.getClass().getName() + "," + phase + ")";
		System.out.println(method + " start");

		System.out.println(method + " this.phases.size():" + phases.size());
		for (int i = phases.size(); i <= phase; i++) {
			System.out.println(method + " add phase");
			phases.add(new Phase());
		}

		// A phase without groups first gets one through addFoes; which group then receives the foe
		// is decided by Phase.addFoe.
		if (phases.get(phase).groups.isEmpty()) {
			addFoes(phase);
		}

		phases.get(phase).addFoe(foe);

		System.out.println(method + " end");
	}

	/**
	 * 敵を追加する
	 *
	 * @param foe 敵（複数）
	 */
	void addFoe(Balls foe) {
		addFoe(foe, 0);
	}

	/**
	 * 敵を追加する
	 *
	 * @param foe 敵（複数）
	 * @param phase 位相
	 */
	void addFoe(Balls foe, int phase) {
		// Like the single-foe overload, this adds phases up to phase.
		for (int i = phases.size(); i <= phase; i++) {
			phases.add(new Phase());
		}
		if (phases.get(phase).groups.isEmpty()) {
			addFoes(phase);
		}
		phases.get(phase).addFoe(foe);
	}

	/**
	 * 敵を追加する
	 *
	 * @param foe 敵
	 * @param phase 位相
	 * @param index 敵グループの添字
	 */
	private void addFoe(Shooter foe, int phase, int index) {
		final String method = getClass().getName() + "#addFoe" + "(" + foe.getClass().getName() + "," + phase + "," + index + ")";
		System.out.println(method + " start");

		// Dispatches on the concrete type so the foe lands in the right list of its group; any
		// other Shooter is only logged and dropped.
		if (foe instanceof BallMovingOriented) {
			addFoe((BallMovingOriented)foe, phase, index);
		} else if (foe instanceof Balls) {
			addFoe((Balls)foe, phase, index);
		} else {
			System.err.println(method + " error");
		}

		System.out.println(method + " end");
	}

	/**
	 * 敵を追加する
	 *
	 * @param foe 敵（単体）
	 * @param phase 位相
	 * @param index 敵グループの添字
	 */
	private void addFoe(BallMovingOriented foe, int phase, int index) {
		final String method = getClass().getName() + "#addFoe" + "(BallMovingOriented," + phase + "," + index + ")";
		System.out.println(method + " start");

		for (int i = phases.size(); i <= phase; i++) {
			phases.add(new Phase());
		}

		// Groups are appended until the index exists, so index 2 in a phase with no groups calls
		// addFoes three times and the foe goes into the third.
		for (int i = phases.get(phase).groups.size(); i <= index; i++) {
			addFoes(phase);
		}

		phases.get(phase).groups.get(index).addFoe(foe);

		System.out.println(method + " end");
	}

	/**
	 * 敵を追加する
	 *
	 * @param foe 敵（複数）
	 * @param phase 位相
	 * @param index 敵グループの添字
	 */
	private void addFoe(Balls foe, int phase, int index) {
		final String method = getClass().getName() + "#addFoe" + "(Balls," + phase + "," + index + ")";
		System.out.println(method + " start");

		for (int i = phases.size(); i <= phase; i++) {
			phases.add(new Phase());
		}

		// Same group creation as for single foes, so a chain at a high index also creates the
		// empty groups before it.
		for (int i = phases.get(phase).groups.size(); i <= index; i++) {
			addFoes(phase);
		}

		phases.get(phase).groups.get(index).addFoe(foe);

		System.out.println(method + " end");
	}

	final Element getRootElementCommon() {
		return rootElementCommon;
	}

	final Element getRootElement() {
		return rootElement;
	}

	final int getPhaseIndex() { return phaseIndex; }
}
