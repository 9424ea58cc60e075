/*
 * Loads JOGL textures by name through overloads that all end in one core method. The core can
 * replace the name with a value read from an XML element. It then tries a fixed list of suffixes,
 * each first as a file path and then as a resource beside the Game class, and returns the first
 * texture created or null. The wrapper overloads add fallbacks: a second, common XML element, or a
 * default texture supplied by the caller.
 */
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Element;

final class TextureUtil {
    /**
     * Prohibited to instantiate
     */
    private TextureUtil() {
    }

    static final Texture loadTexture(final Element rootCommon, final Element root, final String name) {
        return loadTexture(rootCommon, root, name, "");
    }

    /**
     * Looks the name up under root first and consults rootCommon only when that yields null, so
     * entries in root take precedence; the result is null only if both fail.
     */
    static final Texture loadTexture(final Element rootCommon, final Element root, final String name, final String sub) {
        final Texture tmp = loadTexture(root, name, sub);
        if (tmp == null) {
            return loadTexture(rootCommon, name, sub);
        } else {
            return tmp;
        }
    }

    static final Texture loadTexture(final Element root, final String name, final Texture dflt) {
        return loadTexture(root, name, "", dflt);
    }

    static final Texture loadTexture(final Element root, final String name, final String sub, final Texture dflt) {
        final Texture tmp = loadTexture(root, name, sub);
        if (tmp == null) {
            return dflt;
        } else {
            return tmp;
        }
    }

    static final Texture loadTexture(final Element root, final String name) {
        return loadTexture(root, name, "");
    }

    /**
     * Resolves the texture name from the XML element, then tries each known suffix,
     * first as a file and then as a class path resource.
     */
    static final Texture loadTexture(final Element root, String name, final String sub) {
        final String method = Game.class.getName() + "#loadTexture" + "("
                + root + ", " + name + ", " + sub + ")";
        // A null or empty name returns null before any XML lookup or file access.
        if (name == null || name.isEmpty()) {
            return null;
        } else if (root != null) {
            // With a non-empty sub the value comes from XMLUtility.getString and is trimmed;
            // otherwise it comes from getStringValue untrimmed. Without root, the name is used as
            // a path directly.
            if (sub != null && !sub.isEmpty()) {
                name = XMLUtility.getString(root, name, sub, name).trim();
            } else {
                name = XMLUtility.getStringValue(root, name, name);
            }
        }
        Texture texture = null;
        // Order matters: each format is tried in lower case, then upper case, and the final empty
        // suffix lets a name that already carries its extension load as it is.
        final String[] suffix = new String[]{"." + "png".toLowerCase(), "." + "png".toUpperCase(),
                "." + "dds".toLowerCase(), "." + "dds".toUpperCase(),
                "." + "gif".toLowerCase(), "." + "gif".toUpperCase(),
                "." + "jpg".toLowerCase(), "." + "jpg".toUpperCase(),
                "." + "sgi".toLowerCase(), "." + "sgi".toUpperCase(),
                "." + "rgb".toLowerCase(), "." + "rgb".toUpperCase(),
                "." + "tiff".toLowerCase(), "." + "tiff".toUpperCase(),
                "." + "tga".toLowerCase(), "." + "tga".toUpperCase(),
                ".bmp", ".BMP",
                ".sph", ".spa", ""};
        for (int s = 0; s < suffix.length && texture == null; s++) {
            try {
                texture = TextureIO.newTexture(new File(name + suffix[s]), true);
                name += suffix[s];
                break;
            } catch (FileNotFoundException e1) {
                try {
                    // Only a missing file falls through to the resource lookup. The suffix without
                    // its dot is passed as the format hint, and it is empty for the final entry.
                    texture = TextureIO.newTexture(Game.class.getResource(name + suffix[s]), true,
                            suffix[s].startsWith(".") ? suffix[s].substring(1) : suffix[s]);
                    name += suffix[s];
                    break;
                } catch (IOException ex) {
                    texture = null;
                }
            } catch (IOException ex) {
                texture = null;
            } catch (GLException glex) {
                System.out.println(method + " " + "No OpenGL context current on this thread.");
                texture = null;
            }
        }
        return texture;
    }
}
