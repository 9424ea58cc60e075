/*
 * Opens an LWJGL window, full screen when main.frameUnDecorated is set, then blocks inside the
 * constructor. It draws one colored quad per frame under a 300 by 200 orthographic view until a
 * close is requested, and destroys the display on the way out.
 */
import java.sql.Timestamp;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

final class GameLwjgl {
  final private int width = 300;
  final private int height = 200;
  final private int depth = 100;

  GameLwjgl(final Main main, final Stage stage, final int scene) {
    final String method = GameLwjgl.class.getName()
      +"("+"Main"
      +","+"Stage"
      +","+scene
      +")";
    System.out.println(method+" start "+new Timestamp(System.currentTimeMillis()));
    System.out.println(method+" Display.getDisplayMode() "+Display.getDisplayMode());
    try {
      for (DisplayMode diaplayMode : Display.getAvailableDisplayModes()) {
        System.out.println(method+" diaplayMode "+diaplayMode);
      }
      Display.setTitle(getClass().getName());
      Display.setFullscreen(main.frameUnDecorated);
      System.out.println(method+" Display.isFullscreen() "+Display.isFullscreen());
      Display.create();
    } catch (LWJGLException e) {
      e.printStackTrace();
      // If display setup fails, the constructor returns here, before init() and the render loop.
      return;
    }

    init();

    try {
      GL11.glEnable(GL11.GL_CULL_FACE);
      GL11.glCullFace(GL11.GL_BACK);

      GL11.glMatrixMode(GL11.GL_PROJECTION);
      GL11.glLoadIdentity();
      // Maps x 0..300 and y 0..200 straight onto the window, so the quad spanning 50 to 250 and 50
      // to 150 sits 50 units in from every edge.
      GL11.glOrtho(0, width, 0, height, 0, depth);
      GL11.glMatrixMode(GL11.GL_MODELVIEW);

      while (!Display.isCloseRequested()) {
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        display();
        Display.update();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Display.destroy();
    }
  }

  final void init() {
  }

  /**
   * Vertices run top right, top left, bottom left, bottom right, which is counter-clockwise, so
   * the quad stays visible with back faces culled.
   */
  private final void display() {
    GL11.glBegin(GL11.GL_QUADS);
    {
      GL11.glColor3f(1f, 0.5f, 0.5f);
      GL11.glVertex3f(250f, 150f, 0f);
      GL11.glColor3f(0.5f, 1f, 0.5f);
      GL11.glVertex3f(50f, 150f, 0f);
      GL11.glColor3f(0.5f, 0.5f, 1f);
      GL11.glVertex3f(50f, 50f, 0f);
      GL11.glColor3f(1f, 1f, 1f);
      GL11.glVertex3f(250f, 50f, 0f);
    }
    GL11.glEnd();
  }
}
