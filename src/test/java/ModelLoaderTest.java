import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

/**
 * Model files in a folder of their own, loaded as the classes load their models
 * (Model3d.addSkinsCommon) on the GL thread of a game started as the launcher starts it.
 */
class ModelLoaderTest {

	@TempDir
	static Path directory;
	private static Game game;
	private static GLAutoDrawable drawable;

	@BeforeAll
	static void start() throws Exception {
		final Path stage = Files.writeString(directory.resolve("Stage9.xml"), "<stage title='loaders'/>");
		EventQueue.invokeAndWait(() -> {
			final Main main = new Main();
			main.stateOfGame = StateOfGame.STAGE_SELECT;
			game = Game.newInstance(main, new StageTest(XMLUtility.getRoot("Stage.xml"), XMLUtility.getRoot(stage.toString())), 0);
		});
		for (final long end = System.currentTimeMillis() + 60000; game.getState() != StateOfGame.BRIEFING; Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
		for (final Frame frame : Frame.getFrames()) {
			for (final Component component : frame.getComponents()) {
				if (frame.getTitle().equals("loaders") && component instanceof GLAutoDrawable) drawable = (GLAutoDrawable) component;
			}
		}
	}

	@AfterAll
	static void close() throws Exception {
		EventQueue.invokeAndWait(game::close);
	}

	private static final Model3d load(final String file) {
		final ArrayList<Model3d> models = new ArrayList<Model3d>(0);
		drawable.invoke(true, d -> models.addAll(Model3d.addSkinsCommon(directory.resolve(file).toString(), 1.0, false, new ArrayList<Model3d>(0))));
		assertEquals(1, models.size());
		return models.get(0);
	}

	/**
	 * The colours (r, g, b, 0..255) drawn at the points (x, y) by the model seen from +z, lit
	 * from +z by a white light alone.
	 */
	private static final int[][] draw(final Model3d model, final double... points) {
		final int[][] colours = new int[points.length / 2][3];
		drawable.invoke(true, d -> {
			final GL2 gl = d.getGL().getGL2();
			final int[] view = new int[4];
			gl.glGetIntegerv(GL.GL_VIEWPORT, view, 0);
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrtho(-2, 2, -2, 2, -2, 2);
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
			gl.glDisable(GL2.GL_FOG);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[] {0, 0, 0, 1}, 0);
			game.glutil.glLight(new float[] {0, 0, 1, 0}, new float[] {0, 0, 0, 1}, new float[] {1, 1, 1, 1}, new float[] {0, 0, 0, 1});
			model.drawModelLoop(0f);
			final ByteBuffer pixel = ByteBuffer.allocate(4);
			for (int p = 0; p < colours.length; p++) {
				gl.glReadPixels(view[0] + (int) ((points[2 * p] + 2) / 4 * view[2]), view[1] + (int) ((points[2 * p + 1] + 2) / 4 * view[3]),
						1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixel.clear());
				for (int c = 0; c < 3; c++) colours[p][c] = pixel.get(c) & 0xff;
			}
			return true;
		});
		return colours;
	}

	/** Little-endian: Integer, Short, Byte and Float as such, a String as UTF-8, a byte[] as it is. */
	private static final byte[] bytes(final Object... parts) {
		final ByteBuffer buffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		for (final Object part : parts) {
			if (part instanceof Integer i) buffer.putInt(i);
			else if (part instanceof Short s) buffer.putShort(s);
			else if (part instanceof Byte b) buffer.put(b);
			else if (part instanceof Float f) buffer.putFloat(f);
			else if (part instanceof String s) buffer.put(s.getBytes(StandardCharsets.UTF_8));
			else if (part instanceof Object[] a) buffer.put(bytes(a));
			else buffer.put((byte[]) part);
		}
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	private static final byte[] chunk(final int id, final Object... body) {
		final byte[] data = bytes(body);
		return bytes((short) id, 6 + data.length, data);
	}

	/** One magenta triangle, (-1, -1) (-1, 1) (1, -1), its material group nested in the face list. */
	private static final Model3d load3ds(final int transparency) throws Exception {
		Files.write(directory.resolve("tds.3ds"), chunk(0x4d4d, chunk(0x3d3d,
				chunk(0xafff, chunk(0xa000, "m\0"), chunk(0xa020, chunk(0x0011, new byte[] {-1, 0, -1})),
						chunk(0xa050, chunk(0x0030, (short) transparency))),
				chunk(0x4000, "o\0", chunk(0x4100, chunk(0x4110, (short) 3, -1f, -1f, 0f, -1f, 1f, 0f, 1f, -1f, 0f),
						chunk(0x4120, (short) 1, (short) 0, (short) 1, (short) 2, (short) 0, chunk(0x4130, "m\0", (short) 1, (short) 0)))))));
		return load("tds.3ds");
	}

	@Test
	void objReadsTheMaterialFileBesideIt() throws Exception {
		// The loader turns z over, so the normal written as -z faces the viewer.
		Files.writeString(directory.resolve("obj.obj"), "mtllib obj.mtl\nv -1 -1 0\nv -1 1 0\nv 1 -1 0\nvn 0 0 -1\nusemtl red\nf 1//1 3//1 2//1\n");
		Files.writeString(directory.resolve("obj.mtl"), "newmtl red\nKd 1 0 0\n");
		assertArrayEquals(new int[] {255, 0, 0}, draw(load("obj.obj"), -0.6, -0.6)[0]);
	}

	@Test
	void tdsFacesTakeTheGroupNestedInTheFaceList() throws Exception {
		assertArrayEquals(new int[] {255, 0, 255}, draw(load3ds(0), -0.6, -0.6)[0]);
	}

	@Test
	void tdsIntegerPercentageIsAFraction() throws Exception {
		// 50 %: halfway between magenta and the background, drawn at (1.5, 1.5).
		final int[][] colours = draw(load3ds(50), -0.6, -0.6, 1.5, 1.5);
		for (int c = 0; c < 3; c++) assertEquals((new int[] {255, 0, 255}[c] + colours[1][c]) / 2.0, colours[0][c], 2);
	}

	@Test
	void xNormalsFollowTheirPointsAndCorners() throws Exception {
		// The normals face the viewer and the light at (-1, -1) and (-1, 1), and lie across at (1, -1).
		Files.writeString(directory.resolve("x.x"), "xof 0302txt 0064\nMesh tri {\n3;\n-1;-1;0;,\n-1;1;0;,\n1;-1;0;;\n1;\n3;0,1,2;;\n"
				+ "MeshMaterialList {\n1;\n1;\n0;;\nMaterial M {\n1;1;1;1;;\n8;\n0;0;0;;\n0;0;0;;\n}\n}\n"
				+ "MeshNormals {\n3;\n0;0;1;,\n0;0;1;,\n1;0;0;;\n1;\n3;0,1,2;;\n}\n}\n");
		final int[][] colours = draw(load("x.x"), -0.8, -0.8, 0.6, -0.8);
		assertTrue(colours[0][0] > 200 && colours[1][0] < 100, Arrays.deepToString(colours));
	}

	@Test
	void xFaceWithFiveCornersDrawsItsLastTriangle() throws Exception {
		// Blue by its emission alone; (0.6, -0.6) lies in the last triangle of the fan.
		Files.writeString(directory.resolve("five.x"), "xof 0302txt 0064\nMesh five {\n5;\n-1;-1;0;,\n-1;1;0;,\n0;1.5;0;,\n1;1;0;,\n1;-1;0;;\n1;\n5;0,1,2,3,4;;\n"
				+ "MeshMaterialList {\n1;\n1;\n0;;\nMaterial Blue {\n0;0;0;1;;\n8;\n0;0;0;;\n0;0;1;;\n}\n}\n}\n");
		assertArrayEquals(new int[] {0, 0, 255}, draw(load("five.x"), 0.6, -0.6)[0]);
	}

	@Test
	void objDrawsWithBufferObjects() throws Exception {
		// Drawn by buffer objects, as the launcher's "draw by" option sets it.
		Files.writeString(directory.resolve("bo.obj"), "mtllib bo.mtl\nv -1 -1 0\nv -1 1 0\nv 1 -1 0\nvn 0 0 -1\nusemtl red\nf 1//1 3//1 2//1\n");
		Files.writeString(directory.resolve("bo.mtl"), "newmtl red\nKd 1 0 0\n");
		game.main.bufferObject = true;
		try {
			assertArrayEquals(new int[] {255, 0, 0}, draw(load("bo.obj"), -0.6, -0.6)[0]);
		} finally {
			game.main.bufferObject = false;
		}
	}

	@Test
	void xMaterialNamedInBracesWithoutSpacesDrawsItsColour() throws Exception {
		// Blue by its emission alone, whatever the normals.
		Files.writeString(directory.resolve("ref.x"), "xof 0302txt 0064\nMaterial Blue {\n0;0;0;1;;\n8;\n0;0;0;;\n0;0;1;;\n}\n"
				+ "Mesh tri {\n3;\n-1;-1;0;,\n-1;1;0;,\n1;-1;0;;\n1;\n3;0,1,2;;\nMeshMaterialList {\n1;\n1;\n0;;\n{Blue}\n}\n}\n");
		assertArrayEquals(new int[] {0, 0, 255}, draw(load("ref.x"), -0.6, -0.6)[0]);
	}

	@Test
	void pmxUtf8BoneMovesWithItsMotion() throws Exception {
		final Object[] vertex = {0f, 0f, 1f, 0f, 0f, (byte) 0, (byte) 0, 1f};	// normal, uv, bone 0 alone, edge
		Files.write(directory.resolve("pmx.pmx"), bytes("PMX ", 2f, new byte[] {8, 1, 0, 1, 1, 1, 1, 1, 1}, 0, 0, 0, 0,	// UTF-8
				3, -1f, -1f, 0f, vertex, -1f, 1f, 0f, vertex, 1f, -1f, 0f, vertex, 3, new byte[] {0, 1, 2}, 0,
				1, 0, 0, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, (byte) 0, 0f, 0f, 0f, 0f, 0f, new byte[] {-1, -1, 0, 1, 0}, 0, 3,	// white
				1, 9, "上半身", 0, 0f, 0f, 0f, (byte) -1, 0, (short) 1, (byte) -1, 0, 0, 0, 0));
		// Frame 0 turns the bone half a turn about z, which takes the triangle over to (1, 1).
		Files.write(directory.resolve("pmx.vmd"), bytes(Arrays.copyOf("Vocaloid Motion Data 0002".getBytes(), 30), new byte[20], 1,
				Arrays.copyOf("上半身".getBytes("Shift_JIS"), 15), 0, 0f, 0f, 0f, 0f, 0f, 1f, 0f, new byte[64], 0));
		assertArrayEquals(new int[] {255, 255, 255}, draw(load("pmx.pmx"), 0.6, 0.6)[0]);
	}
}
