/*
 * Keeps a fixed-size ring of positions and draws them in OpenGL, either as a line strip or as
 * textured point sprites. trailIndex marks the newest point; update copies it into the next slot
 * and advances, overwriting the oldest. Both draw methods emit vertices from oldest to newest. The
 * static shader program is set by init and used only by drawWithPointSprite.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

final class Trail extends ColliderColored {
    private static int shaderProgram = 0;

    static void init() {
        final String method = Trail.class.getName() + "#init()";
        shaderProgram = Collider.glutil.getShaderProgram("trail");
        System.out.println(method + " shaderProgram:" + shaderProgram);
    }

    private int length = 0;
    private int trailIndex = 0;
    /**
     * The ring size is fixed by the constructor; length caches points.size() through calcLength
     * and bounds the setPointAll and draw loops.
     */
    private final ArrayList<Point3dbl> points = new ArrayList<Point3dbl>(length);
    private float width = 0.25f;

    /**
     * Every slot starts as a copy of position, so a new trail collapses to one spot until updates
     * move the head away.
     */
    Trail(final Point3dbl position, final int trailLength) {
        for (int i = 0; i < trailLength; i++) {
            points.add(new Point3dbl(position));
        }
        calcLength();
    }

    final void setColor(final float r, final float g, final float b) {
        super.setEmission(r, g, b, 1.0f);
    }

    final void setPoint(final Point3dbl p) {
        points.get(trailIndex).set(p);
    }

    final void setPointAll(final Point3dbl position) {
        for (int i = 0; i < length; i++) {
            points.get(i).set(position);
        }
    }

    final void setPointAll(final double[] position) {
        for (int i = 0; i < length; i++) {
            points.get(i).set(position);
        }
    }

    final void setPointAll(final double x, final double y, final double z) {
        for (int i = 0; i < length; i++) {
            points.get(i).set(x, y, z);
        }
    }

    final void setPoint(final double x0, final double y0, final double z0) {
        points.get(trailIndex).set(x0, y0, z0);
    }

    final Point3dbl getPoint() {
        return points.get(trailIndex);
    }

    /**
     * i counts back from the newest point: with length 4 and trailIndex 1, i=0 gives slot 1 and
     * i=2 gives (4+1-2)%4, slot 3.
     */
    final Point3dbl getPoint(final int i) {
        return points.get((getLength() + trailIndex - i) % getLength());
    }

    final void setWidth(final float width) {
        this.width = width;
    }

    final float getWidth() {
        return width;
    }

    final void update() {
        super.timeToLiveSecondDown();
        // Copying the current point forward means the new head starts at the last position until
        // setPoint moves it.
        final int trailIndexNext = (trailIndex + 1) % points.size();
        points.get(trailIndexNext).set(points.get(trailIndex));
        trailIndex = trailIndexNext;
    }

    final void draw() {
        super.applyColor();
        drawColorless();
    }

    final void drawColorless() {
        Collider.glutil.glUseProgram(0);
        glutil.getGl().glLineWidth(width);
        glutil.glBeginLineStrip();
        // The slots after trailIndex hold the oldest points, so they are emitted first and the
        // strip ends at the head.
        for (int i = trailIndex + 1; i < length; i++) {
            glutil.getGl().glVertex3d(points.get(i).getX(), points.get(i).getY(), points.get(i).getZ());
        }
        for (int i = 0; i <= trailIndex; i++) {
            glutil.getGl().glVertex3d(points.get(i).getX(), points.get(i).getY(), points.get(i).getZ());
        }
        glutil.getGl().glEnd();
    }

    /**
     * point sprite
     */
    final void drawWithPointSprite(final Texture texture) {
        // shaderProgram stays 0 until init has run.
        Collider.glutil.glUseProgramWithTime(shaderProgram, (float) game.getTimeElapsedSecond());
        Collider.glutil.glUniform(shaderProgram, "size", (float) game.getTrailRadius());
        super.applyColor();
        glutil.texturePointSpriteEnable(texture);
        glutil.glBeginPoints();
        for (int i = trailIndex + 1; i < length; i++) {
            glutil.getGl().glVertex3d(points.get(i).getX(), points.get(i).getY(), points.get(i).getZ());
        }
        for (int i = 0; i <= trailIndex; i++) {
            glutil.getGl().glVertex3d(points.get(i).getX(), points.get(i).getY(), points.get(i).getZ());
        }
        glutil.getGl().glEnd();
        glutil.texturePointSpriteDisable(texture);
        Collider.glutil.glUseProgram(0);
    }

    final int getLength() {
        return length;
    }

    final int calcLength() {
        length = points.size();
        return length;
    }

    final int getTrailIndex() {
        return trailIndex;
    }
}
