import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers that read the stage XML files. Every method takes a null element or name without
 * throwing. Names of children are XPath expressions relative to the element, so "sphere" matches
 * only direct children, and the first match in document order is the one read.
 */
final class XMLUtility {

	/**
	 * What getDouble without a default gives for a missing or unparsable value. It fails every
	 * "above 0" and "within 0 to 1" test of the callers, and Math.max(1.0, it) is 1.
	 */
	private static final double MISSING = -1.0;

	private static final String[] XYZA = { "x", "y", "z", "a" };
	private static final String[] RGBA = { "r", "g", "b", "a" };

	/**
	 * Tags of the guns inside a class element. Own.reset already reads "missile" under Own as the
	 * player's launchers, so these names differ from it.
	 */
	private static final String GUN_BULLET = "gunBullet";
	private static final String GUN_MISSILE = "gunMissile";

	/**
	 * Parsed roots by file name. Only files that parsed are kept, so a file that shows up later is
	 * still found.
	 */
	private static final HashMap<String, Element> roots = new HashMap<String, Element>();

	/**
	 * Shared by every call. XPath objects are not thread safe, so evaluation locks it.
	 */
	private static final XPath xpath = XPathFactory.newInstance().newXPath();

	/**
	 * Prohibited to instantiate
	 */
	private XMLUtility() {
	}

	/**
	 * The document element of the file, read from the working directory, else from a resource
	 * beside this class. Null when neither exists or the file does not parse.
	 */
	static final synchronized Element getRoot(final String fileName) {
		final String method = XMLUtility.class.getName() + "#getRoot(" + fileName + ")";
		if ((fileName == null) || fileName.isEmpty()) {
			return null;
		}
		Element root = roots.get(fileName);
		if (root != null) {
			return root;
		}
		try {
			final File file = new File(fileName);
			if (file.isFile()) {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			} else {
				final URL url = XMLUtility.class.getResource(fileName);
				if (url == null) {
					System.out.println(method + " not found");
					return null;
				}
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).getDocumentElement();
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			System.err.println(method + " " + e);
			return null;
		}
		roots.put(fileName, root);
		System.out.println(method + " " + root);
		return root;
	}

	/**
	 * The nodes that the XPath expression selects from the context, in document order; an empty
	 * list when none. Null for a null context or an expression that is not legal.
	 */
	static final NodeList evaluateNodeSet(final String expression, final Element context) {
		if ((expression == null) || (context == null)) {
			return null;
		}
		try {
			synchronized (xpath) {
				return (NodeList)xpath.evaluate(expression, context, XPathConstants.NODESET);
			}
		} catch (XPathExpressionException e) {
			return null;
		}
	}

	/**
	 * The first child element that the name selects, or null.
	 */
	static final Element getElementFirst(final Element element, final String name) {
		final NodeList nodes = evaluateNodeSet(name, element);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i) instanceof Element) {
					return (Element)nodes.item(i);
				}
			}
		}
		return null;
	}

	/**
	 * The attribute as a number, -1 when it is missing or no number.
	 */
	static final double getDouble(final Element element, final String attribute) {
		return getDouble(element, attribute, MISSING);
	}

	/**
	 * The attribute of the first child name, -1 when it is missing or no number.
	 */
	static final double getDouble(final Element element, final String name, final String attribute) {
		return getDouble(getElementFirst(element, name), attribute, MISSING);
	}

	/**
	 * The attribute as a number, dflt when it is missing or no number.
	 */
	static final double getDouble(final Element element, final String attribute, final double dflt) {
		if ((element == null) || (attribute == null) || !element.hasAttribute(attribute)) {
			return dflt;
		}
		try {
			return Double.parseDouble(element.getAttribute(attribute).trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/**
	 * The attribute of the first child name, dflt when it is missing or no number.
	 */
	static final double getDouble(final Element element, final String name, final String attribute, final double dflt) {
		return getDouble(getElementFirst(element, name), attribute, dflt);
	}

	/**
	 * The attribute, "" when it or the element is missing.
	 */
	static final String getString(final Element element, final String attribute) {
		if ((element == null) || (attribute == null)) {
			return "";
		}
		return element.getAttribute(attribute);
	}

	/**
	 * The attribute of the first child name. Without such a child it is the element's own
	 * attribute name, "" when absent: Shooter.Builder reads soundDamage this way and keeps its
	 * value, the third argument, on "".
	 */
	static final String getString(final Element element, final String name, final String attribute) {
		final Element child = getElementFirst(element, name);
		if (child == null) {
			return getString(element, name);
		}
		return getString(child, attribute);
	}

	/**
	 * The attribute of the first child name, dflt when the child or the attribute is missing.
	 */
	static final String getString(final Element element, final String name, final String attribute, final String dflt) {
		final Element child = getElementFirst(element, name);
		if ((child == null) || (attribute == null) || !child.hasAttribute(attribute)) {
			return dflt;
		}
		return child.getAttribute(attribute);
	}

	/**
	 * Maps a name to the trimmed text of the first node that the name selects, e.g.
	 * {@code <weapon1b.wav>weapon1a.wav</weapon1b.wav>}. dflt when nothing or only white space is
	 * found, and for a name that is no legal path.
	 */
	static final String getStringValue(final Element element, final String name, final String dflt) {
		final NodeList nodes = evaluateNodeSet(name, element);
		if ((nodes == null) || (nodes.getLength() < 1)) {
			return dflt;
		}
		final String value = nodes.item(0).getTextContent();
		if ((value == null) || value.trim().isEmpty()) {
			return dflt;
		}
		return value.trim();
	}

	/**
	 * The model base paths of the class: the model attribute of each class element, in document
	 * order. A new list, empty when there is none.
	 */
	static final ArrayList<String> getModelPaths(final Element root, final String className) {
		return getStrings(root, className, "model");
	}

	/**
	 * The attribute of every child name that has it, in document order. Never null.
	 */
	static final ArrayList<String> getStrings(final Element element, final String name, final String attribute) {
		final ArrayList<String> strings = new ArrayList<String>(0);
		final NodeList nodes = evaluateNodeSet(name, element);
		if ((nodes != null) && (attribute != null)) {
			for (int i = 0; i < nodes.getLength(); i++) {
				if ((nodes.item(i) instanceof Element) && ((Element)nodes.item(i)).hasAttribute(attribute)) {
					strings.add(((Element)nodes.item(i)).getAttribute(attribute));
				}
			}
		}
		return strings;
	}

	/**
	 * The attribute of every grandchild name2 under a child name1, in document order.
	 */
	static final ArrayList<String> getStrings(final Element element, final String name1, final String name2, final String attribute) {
		if ((name1 == null) || (name2 == null)) {
			return new ArrayList<String>(0);
		}
		return getStrings(element, name1 + "/" + name2, attribute);
	}

	/**
	 * Reads x, y and z of the first child name that parses into xyz; attributes that are absent
	 * leave their entry as it was. True when such a child was read.
	 */
	static final boolean getXYZ(final Element element, final String name, final double[] xyz) {
		return getValues(element, name, XYZA, 3, xyz);
	}

	static final boolean getXYZ(final Element element, final String name1, final String name2, final double[] xyz) {
		return getValues(element, name1 + "/" + name2, XYZA, 3, xyz);
	}

	/**
	 * As getXYZ, with the angle a in the fourth entry.
	 */
	static final boolean getXYZA(final Element element, final String name1, final String name2, final double[] xyza) {
		return getValues(element, name1 + "/" + name2, XYZA, 4, xyza);
	}

	/**
	 * Reads r, g, b and a of the first child name that parses; only the channels present are
	 * changed.
	 */
	static final boolean getRGBA(final Element element, final String name, final float[] rgba) {
		final double[] values = { rgba[0], rgba[1], rgba[2], rgba[3] };
		if (!getValues(element, name, RGBA, 4, values)) {
			return false;
		}
		for (int i = 0; i < values.length; i++) {
			rgba[i] = (float)values[i];
		}
		return true;
	}

	/**
	 * Like Stage's own getXYZ: the first child that parses wins, and a child whose numbers do not
	 * parse is skipped.
	 */
	private static final boolean getValues(final Element element, final String name, final String[] attributes, final int count, final double[] values) {
		final NodeList nodes = evaluateNodeSet(name, element);
		if (nodes == null) {
			return false;
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			if (!(nodes.item(i) instanceof Element)) {
				continue;
			}
			final Element child = (Element)nodes.item(i);
			try {
				for (int j = 0; j < count; j++) {
					if (child.hasAttribute(attributes[j])) {
						values[j] = Double.parseDouble(child.getAttribute(attributes[j]).trim());
					}
				}
				return true;
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}

	/**
	 * The enum constant named by the attribute, null when it is missing or names none.
	 */
	private static final <E extends Enum<E>> E getEnum(final Element element, final String attribute, final Class<E> type) {
		final String value = getString(element, attribute).trim();
		if (value.isEmpty()) {
			return null;
		}
		try {
			return Enum.valueOf(type, value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Damage and explosion sounds from {@code <sound damage="…" explode="…"/>}. Only names that
	 * are not empty are set, since an empty name removes the sound.
	 */
	static final void loadSounds(final Element element, final Shooter shooter) {
		if (shooter == null) {
			return;
		}
		final String damage = getString(element, "sound", "damage", "");
		if (!damage.isEmpty()) {
			shooter.setSoundDamage(damage);
		}
		final String explode = getString(element, "sound", "explode", "");
		if (!explode.isEmpty()) {
			shooter.setSoundExplode(explode);
		}
	}

	/**
	 * Tunes a gun that exists from the first child name. The attribute names are those of
	 * Gun.Builder.load, plus the ones named after the setters; absent values leave the gun as it
	 * is. The first direction child sets the muzzle direction and each further one adds a muzzle.
	 */
	static final void loadGunParameters(final Element element, final String name, final Gun gun) {
		final Element e = getElementFirst(element, name);
		if ((e == null) || (gun == null)) {
			return;
		}
		final String method = XMLUtility.class.getName() + "#loadGunParameters(" + name + ", " + gun.getClass().getName() + ")";
		System.out.println(method + " start");
		double d = getDouble(e, "bulletMass");
		if (d > 0.0) { gun.setBulletMass(d); }
		d = getDouble(e, "bulletInertia");
		if ((0.0 <= d) && (d <= 1.0)) { gun.setBulletInertia(d); }
		d = getDouble(e, "bulletTimeToLive");
		if (d > 0.0) { gun.setBulletTimeToLive(d); }
		final Faction faction = getEnum(e, "bulletFaction", Faction.class);
		if (faction != null) { gun.setBulletFaction(faction); }
		d = getDouble(e, "muzzleSpeed");
		if (d > 0.0) { gun.setMuzzleVelocityPerSec(d); }
		d = getDouble(e, "interval");
		if (d > 0.0) { gun.setFireInterval(d); }
		d = getDouble(e, "reloadTime");
		if (d > 0.0) { gun.setReloadTime(d); }
		d = getDouble(e, "magazineCapacity");
		if (d >= 1.0) { gun.setMagazineCapacity((int)d); }
		if (e.hasAttribute("autoReload")) { gun.setAutoReload(Boolean.parseBoolean(e.getAttribute("autoReload").trim())); }
		String s = getString(e, "soundFire");
		if (!s.isEmpty()) { gun.setSoundFire(s); }
		s = getString(e, "soundReload");
		if (!s.isEmpty()) { gun.setSoundReload(s); }

		final double[] buf = new double[4];
		gun.bulletAcceleration.get(buf);
		if (getXYZ(e, "bulletAcceleration", buf)) { gun.setBulletAcceleration(buf[0], buf[1], buf[2]); }
		gun.muzzlePositionOffset.get(buf);
		if (getXYZ(e, "position", buf)) { gun.setMuzzlePositionOffset(buf); }
		final NodeList directions = evaluateNodeSet("direction", e);
		for (int i = 0; i < directions.getLength(); i++) {
			final double[] direction = new double[3];
			gun.getMuzzleDirection().get(direction);
			if (!getXYZ(e, "direction[" + (i + 1) + "]", direction)) { continue; }
			if (i == 0) {
				gun.setMuzzleDirectionOffset(direction);
			} else {
				gun.addMuzzleDirectionOffset(direction[0], direction[1], direction[2]);
			}
		}
		gun.recoilMove.get(buf);
		if (getXYZ(e, "recoilMove", buf)) { gun.setRecoilMove(buf[0], buf[1], buf[2]); }
		gun.recoilSpin.get(buf);
		if (getValues(e, "recoilSpin", XYZA, 4, buf)) { gun.setRecoilSpin(buf[0], buf[1], buf[2], buf[3]); }
		System.out.println(method + " end");
	}

	/**
	 * Appends one builder for each child name, in document order. Besides the settings of
	 * GunBullet.BuilderGunBullet, the charge counts use the names that Stage reads from the same
	 * element: chargeFull, chargeOver and chargeReload.
	 */
	static final void loadGunCharges(final Element element, final String name, final ArrayList<GunCharge.BuilderGunCharge> builders) {
		final NodeList guns = evaluateNodeSet(name, element);
		if ((guns == null) || (builders == null)) {
			return;
		}
		for (int i = 0; i < guns.getLength(); i++) {
			final String path = name + "[" + (i + 1) + "]";
			final GunCharge.BuilderGunCharge builder = new GunCharge.BuilderGunCharge();
			loadGunBallMoving(element, path, builder);
			final Element gun = getElementFirst(element, path);
			// Through the builder's own setter, so the full-charge mass follows the bullet mass.
			double d = getDouble(gun, "bulletMass");
			if (d > 0.0) { builder.bulletMass(d); }
			d = getDouble(gun, "chargeFull");
			if (d > 0.0) { builder.chargeCountToFull(d); }
			d = getDouble(gun, "chargeOver");
			if (d > 0.0) { builder.chargeCountToOver(d); }
			d = getDouble(gun, "chargeReload");
			if (d > 0.0) { builder.chargingSound(d); }
			String s = getString(gun, "chargingSound");
			if (!s.isEmpty()) { builder.chargingSound(s); }
			s = getString(gun, "chargeOverSound");
			if (!s.isEmpty()) { builder.chargeOverSound(s); }
			builders.add(builder);
		}
	}

	/**
	 * Appends one builder for each gunBullet child, in document order.
	 */
	static final void loadGunBullets(final Element element, final ArrayList<GunBullet.BuilderGunBullet> builders) {
		final NodeList guns = evaluateNodeSet(GUN_BULLET, element);
		if ((guns == null) || (builders == null)) {
			return;
		}
		for (int i = 0; i < guns.getLength(); i++) {
			final GunBullet.BuilderGunBullet builder = new GunBullet.BuilderGunBullet();
			loadGunBallMoving(element, GUN_BULLET + "[" + (i + 1) + "]", builder);
			builders.add(builder);
		}
	}

	/**
	 * Appends one builder for each gunMissile child, in document order. type is curve, thunder
	 * or zigzag, and targetFaction a Faction name.
	 */
	static final void loadGunMissiles(final Element element, final ArrayList<GunMissile.BuilderGunMissile> builders) {
		final NodeList guns = evaluateNodeSet(GUN_MISSILE, element);
		if ((guns == null) || (builders == null)) {
			return;
		}
		for (int i = 0; i < guns.getLength(); i++) {
			final String path = GUN_MISSILE + "[" + (i + 1) + "]";
			final GunMissile.BuilderGunMissile builder = new GunMissile.BuilderGunMissile();
			loadGunBallMoving(element, path, builder);
			final Element gun = getElementFirst(element, path);
			double d = getDouble(gun, "angleTurnMax");
			if (d > 0.0) { builder.angleTurnMax(d); }
			d = getDouble(gun, "searchRangeAngle");
			if (d > 0.0) { builder.searchRangeAngle(d); }
			d = getDouble(gun, "searchRangeLength");
			if (d > 0.0) { builder.searchRangeLength(d); }
			final Faction faction = getEnum(gun, "targetFaction", Faction.class);
			if (faction != null) { builder.targetFaction(faction); }
			final MissileType type = getEnum(gun, "type", MissileType.class);
			if (type != null) { builder.type(type); }
			builders.add(builder);
		}
	}

	/**
	 * Gun.Builder.load on the gun element at path, then the builder settings that load leaves
	 * out, each from the attribute named after its setter.
	 */
	private static final void loadGunBallMoving(final Element element, final String path, final GunBallMoving.BuilderGunBallMoving builder) {
		builder.load(element, path);
		final Element gun = getElementFirst(element, path);
		final Faction faction = getEnum(gun, "bulletFaction", Faction.class);
		if (faction != null) { builder.bulletFaction(faction); }
		final double[] buf = builder.bulletAcceleration.clone();
		if (getXYZ(gun, "bulletAcceleration", buf)) { builder.bulletAcceleration(buf[0], buf[1], buf[2]); }
		// load has set the first direction; each further one adds a muzzle.
		final NodeList directions = evaluateNodeSet("direction", gun);
		for (int i = 1; (directions != null) && (i < directions.getLength()); i++) {
			final double[] direction = new double[3];
			if (getXYZ(gun, "direction[" + (i + 1) + "]", direction)) {
				builder.addMuzzleDirectionOffset(direction[0], direction[1], direction[2]);
			}
		}
		double d = getDouble(gun, "magazineCapacity");
		if (d >= 1.0) { builder.magazineCapacity((int)d); }
		d = getDouble(gun, "bulletRadius");
		if (d > 0.0) { builder.bulletRadius(d); }
		d = getDouble(gun, "bulletCoefficientOfRestitution");
		if ((0.0 <= d) && (d <= 1.0)) { builder.bulletCoefficientOfRestitution(d); }
		d = getDouble(gun, "bulletCoefficientOfRepulsion");
		if ((0.0 <= d) && (d <= 1.0)) { builder.bulletCoefficientOfRepulsion(d); }
		d = getDouble(gun, "bulletDurability");
		if (d > 0.0) { builder.bulletDurability(d); }
		builder.accelerationScalar(getDouble(gun, "accelerationScalar", builder.accelerationScalar));
		d = getDouble(gun, "trailTimeLengthSec");
		if (d >= 0.0) { builder.trailTimeLengthSec(d); }
		builder.bulletModelPath(getStrings(element, path, "bulletModelPath"));
		// Last, since a count below 1 would be worked out from the lifetime and interval.
		d = getDouble(gun, "numBulletMax");
		if (d >= 1.0) { builder.numBulletMax((int)d); }
	}
}
