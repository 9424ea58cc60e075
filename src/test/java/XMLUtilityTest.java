/*
 * Pins the behaviour of XMLUtility using files written into a JUnit temporary folder and the stage
 * files read by name from the working directory. One test feeds null, missing and malformed input
 * and checks that each reader gives its default instead of throwing; another checks that paths
 * follow only child elements in document order and skip absent or unparsable values. A third
 * checks that the gun loaders append one builder per element. The last reads Stage1.xml upward
 * until a number is missing and checks each foe class it names.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rules of XMLUtility that its callers rely on, and the shipped stage files.
 */
class XMLUtilityTest {

	/**
	 * A fresh folder for each test method.
	 */
	@TempDir
	Path dir;

	/**
	 * Always writes t.xml, so within one test each call replaces the file at the same path.
	 */
	private final Element parse(final String xml) throws Exception {
		final Path file = dir.resolve("t.xml");
		Files.writeString(file, xml);
		return XMLUtility.getRoot(file.toString());
	}

	@Test
	void nullAndMissingNeverThrow() throws Exception {
		// A path with no file and, next, an unclosed element both give null rather than an
		// exception.
		assertNull(XMLUtility.getRoot("no-such-file.xml"));
		Files.writeString(dir.resolve("broken.xml"), "<s>");
		assertNull(XMLUtility.getRoot(dir.resolve("broken.xml").toString()));
		// A null context node gives null for node sets and elements.
		assertNull(XMLUtility.evaluateNodeSet("a", null));
		assertNull(XMLUtility.getElementFirst(null, "a"));
		// Stage tests "zero, negative or missing", "above 0" and "within [0, 1]", and makes at
		// least one copy with Math.max(1.0, duplicate): a missing number must fail all of them.
		final double missing = XMLUtility.getDouble(null, "a");
		// Negative, so a missing number fails "above 0" and "within [0, 1]"; Math.max(1.0,
		// missing) still gives one copy.
		assertTrue(missing < 0.0);
		assertEquals(1.0, Math.max(1.0, missing));
		assertEquals(missing, XMLUtility.getDouble(null, "a", "b"));
		// With an explicit default, 3.0 comes back when the node is null.
		assertEquals(3.0, XMLUtility.getDouble(null, "a", "b", 3.0));
		assertEquals("", XMLUtility.getString(null, "title"));
		assertEquals("", XMLUtility.getString(null, "fog", "mode"));
		// Strings default to "" unless a default is passed, which is then returned.
		assertEquals("d", XMLUtility.getString(null, "a", "b", "d"));
		assertEquals("d", XMLUtility.getStringValue(null, "a", "d"));
		assertTrue(XMLUtility.getStrings(null, "a", "b").isEmpty());
		assertTrue(XMLUtility.getModelPaths(null, "Own").isEmpty());
		// Returns false and leaves the array as it was; the two calls after it only need to return
		// without throwing.
		assertFalse(XMLUtility.getXYZ(null, "a", new double[3]));
		XMLUtility.getRGBA(null, "fog", new float[4]);
		XMLUtility.loadGunBullets(null, new ArrayList<GunBullet.BuilderGunBullet>());

		final Element root = parse("<s a='x' n='1.5'><fog/><c t=''/></s>");
		// Reading the same path a second time must give the very same Element, not a new parse.
		assertSame(root, XMLUtility.getRoot(dir.resolve("t.xml").toString()));
		// A path that matches nothing gives an empty NodeList, while a malformed expression such
		// as "(" gives null.
		assertEquals(0, XMLUtility.evaluateNodeSet("none", root).getLength());
		assertNull(XMLUtility.evaluateNodeSet("(", root));
		// a holds "x", which is not a number, so the default 7.0 comes back, and without a default
		// the missing value.
		assertEquals(7.0, XMLUtility.getDouble(root, "a", 7.0));
		assertEquals(missing, XMLUtility.getDouble(root, "a"));
		assertEquals(1.5, XMLUtility.getDouble(root, "n"));
		// fog has no mode attribute, so the result is "".
		assertEquals("", XMLUtility.getString(root, "fog", "mode"));
		// Without the child, the element's own attribute (Shooter.Builder's soundDamage).
		assertEquals("x", XMLUtility.getString(root, "a", "explode1.wav"));
		// An absent attribute takes the default "d".
		assertEquals("d", XMLUtility.getString(root, "fog", "mode", "d"));
		// A present but empty attribute is a value: "" is returned, not the default.
		assertEquals("", XMLUtility.getString(root, "c", "t", "d"));
	}

	@Test
	void childAxisDocumentOrderAndPresentValuesOnly() throws Exception {
		final Element root = parse("<s>"
				+ "<cage><sphere radius='9'/></cage><sphere radius='1'/><sphere radius='2'/>"
				+ "<phase><message complete='no'/></phase><message complete='one'/><message/><message complete='two'/>"
				+ "<Own model='m1'><boundary model='b1'/><boundary model='b2'/></Own><Own model='m2'/>"
				+ "<p x='1' z='x'/><p x='2' y='3'/><fog r='0.5' a='1'/>"
				+ "<Shooter1>  </Shooter1><mapped.wav> file.wav </mapped.wav>"
				+ "</s>");
		// Only the two spheres that are direct children count; the one inside cage is not found
		// from the root.
		final NodeList spheres = XMLUtility.evaluateNodeSet("sphere", root);
		assertEquals(2, spheres.getLength());
		assertEquals(1.0, XMLUtility.getDouble((Element)spheres.item(0), "radius"));
		// The nested sphere is reached by reading from cage as the context element.
		assertEquals(9.0, XMLUtility.getDouble(XMLUtility.getElementFirst(root, "cage"), "sphere", "radius"));
		// The message inside phase is not a child and the bare message has no attribute, so only
		// "one" and "two" are collected, in document order.
		assertEquals(Arrays.asList("one", "two"), XMLUtility.getStrings(root, "message", "complete"));
		assertEquals(Arrays.asList("m1", "m2"), XMLUtility.getModelPaths(root, "Own"));
		// Each Own's boundary children are read in turn: b1 and b2 from the first Own, none from
		// the second.
		assertEquals(Arrays.asList("b1", "b2"), XMLUtility.getStrings(root, "Own", "boundary", "model"));

		// The first p does not parse, so the second is read; its missing z keeps the old value.
		final double[] xyz = { 7.0, 7.0, 7.0 };
		assertTrue(XMLUtility.getXYZ(root, "p", xyz));
		assertArrayEquals(new double[] { 2.0, 3.0, 7.0 }, xyz);
		final float[] rgba = { 0.0f, 0.0f, 0.0f, 0.0f };
		// r and a are given, g and b are absent and keep their 0.0.
		XMLUtility.getRGBA(root, "fog", rgba);
		assertArrayEquals(new float[] { 0.5f, 0.0f, 0.0f, 1.0f }, rgba);

		// The element's text is trimmed of surrounding spaces.
		assertEquals("file.wav", XMLUtility.getStringValue(root, "mapped.wav", "mapped.wav"));
		// Shooter1 holds only whitespace, so the default comes back.
		assertEquals("Shooter1", XMLUtility.getStringValue(root, "Shooter1", "Shooter1"));
		// No element has this name, so the default is returned.
		assertEquals("1.wav", XMLUtility.getStringValue(root, "1.wav", "1.wav"));
	}

	@Test
	void gunLoadersAppendOneBuilderPerElementInOrder() throws Exception {
		final Element root = parse("<s><Shooter1>"
				+ "<gunMissile type='thunder' interval='2' searchRangeLength='64' muzzleFlash='f'>"
				+ "<direction x='0' y='0' z='-1'/><direction x='1' y='0' z='0'/></gunMissile>"
				+ "<gunMissile numBulletMax='3'/><gunBullet bulletRadius='2'/>"
				+ "</Shooter1><Own><cannon chargeFull='3' muzzleSpeed='99'/></Own></s>");
		final Element shooter = XMLUtility.getElementFirst(root, "Shooter1");
		final ArrayList<GunMissile.BuilderGunMissile> missiles = new ArrayList<GunMissile.BuilderGunMissile>();
		// The list is not cleared: two gunMissile elements are appended after this builder, giving
		// three.
		missiles.add(new GunMissile.BuilderGunMissile());
		XMLUtility.loadGunMissiles(shooter, missiles);
		assertEquals(3, missiles.size());
		// The first gunMissile's interval attribute is read into fireInterval, and its two
		// direction children become two offsets.
		assertEquals(MissileType.thunder, missiles.get(1).type);
		assertEquals(2.0, missiles.get(1).fireInterval);
		assertEquals(Arrays.asList("f"), missiles.get(1).getMuzzleFlashes());
		assertEquals(2, missiles.get(1).muzzleDirectionsOffset.size());
		// The second gunMissile gives no type and comes out as curve.
		assertEquals(MissileType.curve, missiles.get(2).type);
		assertEquals(3, missiles.get(2).numBulletMax);

		final ArrayList<GunBullet.BuilderGunBullet> bullets = new ArrayList<GunBullet.BuilderGunBullet>();
		XMLUtility.loadGunBullets(shooter, bullets);
		assertEquals(1, bullets.size());
		assertEquals(2.0, bullets.get(0).bulletRadius);

		final ArrayList<GunCharge.BuilderGunCharge> charges = new ArrayList<GunCharge.BuilderGunCharge>();
		XMLUtility.loadGunCharges(XMLUtility.getElementFirst(root, "Own"), "cannon", charges);
		assertEquals(1, charges.size());
		assertEquals(99.0, charges.get(0).muzzleSpeed);
		// reloadTime is 1.0 though the cannon element gives only chargeFull and muzzleSpeed.
		assertEquals(1.0, charges.get(0).reloadTime);
	}

	@Test
	void shippedStagesNameEveryFoeClass() throws Exception {
		// Read by relative path, so the test must run where the shipped stage files lie.
		assertNotNull(XMLUtility.getRoot("Stage.xml"));
		assertEquals("TUTORIAL", XMLUtility.getString(XMLUtility.getRoot("Stage0.xml"), "title"));
		final TreeSet<String> named = new TreeSet<String>();
		int i = 1;
		// Stops at the first number with no file; i ends one past the last stage read.
		for (Element root; (root = XMLUtility.getRoot("Stage" + i + ".xml")) != null; i++) {
			assertFalse(XMLUtility.getString(root, "title").isEmpty());
			final NodeList foes = XMLUtility.evaluateNodeSet("phase/group/foe", root);
			assertTrue(foes.getLength() > 0);
			for (int f = 0; f < foes.getLength(); f++) {
				final String name = XMLUtility.getString((Element)foes.item(f), "class");
				// Loaded without running static initialisers, so a class is checked without
				// starting its code.
				final Class<?> type = Class.forName(name, false, getClass().getClassLoader());
				assertTrue(Shooter.class.isAssignableFrom(type));
				// getConstructor throws when no public constructor taking a double exists, and
				// that throw fails the test.
				assertNotNull(type.getConstructor(double.class));
				named.add(name);
			}
		}
		// At least Stage1 to Stage3 must exist.
		assertTrue(i > 3);
		// The set must match exactly, so a foe class added to or dropped from the stage files
		// changes this list.
		assertEquals(new TreeSet<String>(Arrays.asList("CameraSeeker", "Shooter1", "Shooter2", "Shooter9",
				"ShooterAA", "ShooterArctia", "ShooterBack", "ShooterCloser", "ShooterCore", "ShooterCore2",
				"ShooterCorn", "ShooterCorn2", "ShooterCornAround", "ShooterGrid", "ShooterHalo",
				"ShooterLauncher", "ShooterLevel", "ShooterMissiles", "ShooterNonStop", "ShooterNova",
				"ShooterPursuit", "ShooterRapid", "ShooterRipple", "ShooterRound", "ShooterScissors",
				"ShooterSector", "ShooterSlow", "ShooterSnake", "ShooterSphere", "ShooterTentacles",
				"ShooterTrail", "ShooterTrimed", "ShooterZ")), named);
	}
}
