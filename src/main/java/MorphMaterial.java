/*
 * Material morph: a Morph whose inherited weight track drives a list of per-material entries. Each
 * entry holds a subset index, an offset byte, and color, shininess, edge and texture factors
 * stored in float arrays. Entries come either from add, which builds and appends in one call, or
 * from newMorphData followed by add(MorphData). Each entry reads its weight and its morph index
 * from the enclosing MorphMaterial, and MorphGroup uses that index to find a rate for it.
 */
import java.util.ArrayList;

class MorphMaterial extends Morph {

	/**
	 * Slot indices into the color arrays. A shares slot 3 with RGB because alpha follows the three
	 * color slots, and RGB and RGBA equal the slot counts of the three- and four-slot arrays
	 * below.
	 */
	static final int R   = 0;
	static final int G   = 1;
	static final int B   = 2;
	static final int RGB = 3;
	static final int A   = 3;
	static final int RGBA= 4;

	/**
	 * Kept in insertion order; getMaterialIndex and getOffset read entries by that position.
	 */
	ArrayList<MorphData> data = new ArrayList<MorphData>(0);

	/**
	 * Each array getter returns the stored array itself, so a caller that writes into it changes
	 * this entry.
	 */
	class MorphData {
		int subsetIndex;
		byte offset;
		float[] diffuse = new float[4];
		/**
		 * Specular and ambient have only three slots, so indexing them with A throws
		 * ArrayIndexOutOfBoundsException.
		 */
		float[] specular = new float[3];
		float shininess;
		float[] ambient = new float[3];
		float[] edgeColor = new float[4];
		float edgeSize;
		float[] texture = new float[4];
		float[] textureSphere = new float[4];
		float[] textureToon = new float[4];

		MorphData(final int subsetIndex, final byte offset,
				final float diffuseRed,
				final float diffuseGreen,
				final float diffuseBlue,
				final float diffuseAlpha,

				final float specularRed,
				final float specularGreen,
				final float specularBlue,
				final float shininess,

				final float ambientRed,
				final float ambientGreen,
				final float ambientBlue,

				final float edgeColorRed,
				final float edgeColorGreen,
				final float edgeColorBlue,
				final float edgeColorAlpha,

				final float edgeSize,

				final float textureRed,
				final float textureGreen,
				final float textureBlue,
				final float textureAlpha,

				final float sphereRed,
				final float sphereGreen,
				final float sphereBlue,
				final float sphereAlpha,

				final float toonRed,
				final float toonGreen,
				final float toonBlue,
				final float toonAlpha)
		{
			// Prints one line to standard output with every argument before anything is stored.
			System.out.println(this.getClass().getName() + "(" + subsetIndex + ", " + offset + ","
					+ " {" + diffuseRed + "," + diffuseGreen + "," + diffuseBlue + "," + diffuseAlpha + "},"
					+ " {" + specularRed + "," + specularGreen + "," + specularBlue + "}, "
					+ shininess + "," + " {" + ambientRed + "," + ambientGreen + "," + ambientBlue + "},"
					+ " {" + edgeColorRed + "," + edgeColorGreen + "," + edgeColorBlue + "," + edgeColorAlpha + "}, "
					+ edgeSize + ","
					+ " {" + textureRed + "," + textureGreen + "," + textureBlue + "," + textureAlpha + "},"
					+ " {" + sphereRed + "," + sphereGreen + "," + sphereBlue + "," + sphereAlpha + "},"
					+ " {" + toonRed + "," + toonGreen + "," + toonBlue + "," + toonAlpha + "})");
			this.subsetIndex = subsetIndex;
			this.offset = offset;
			this.diffuse[R] = diffuseRed;
			this.diffuse[G] = diffuseGreen;
			this.diffuse[B] = diffuseBlue;
			this.diffuse[A] = diffuseAlpha;
			this.specular[R] = specularRed;
			this.specular[G] = specularGreen;
			this.specular[B] = specularBlue;
			this.shininess = shininess;
			this.ambient[R] = ambientRed;
			this.ambient[G] = ambientGreen;
			this.ambient[B] = ambientBlue;
			this.edgeColor[R] = edgeColorRed;
			this.edgeColor[G] = edgeColorGreen;
			this.edgeColor[B] = edgeColorBlue;
			this.edgeColor[A] = edgeColorAlpha;
			this.edgeSize = edgeSize;
			this.texture[R] = textureRed;
			this.texture[G] = textureGreen;
			this.texture[B] = textureBlue;
			this.texture[A] = textureAlpha;

			this.textureSphere[R] = sphereRed;
			this.textureSphere[G] = sphereGreen;
			this.textureSphere[B] = sphereBlue;
			this.textureSphere[A] = sphereAlpha;

			this.textureToon[R] = toonRed;
			this.textureToon[G] = toonGreen;
			this.textureToon[B] = toonBlue;
			this.textureToon[A] = toonAlpha;
		}

        final int getSubsetIndex() {
        	return subsetIndex;
        }

        /**
         * Returns the enclosing MorphMaterial's weight at frameIndex, which is 0.0 when out of
         * range and is shared by every entry of that morph.
         */
        final double getMorphValue(final int frameIndex) {
    		return MorphMaterial.this.getValue(frameIndex);
        }

        final byte getOffset() {
        	return offset;
        }

        final float[] getDiffuse() {
        	return diffuse;
        }

    	final float[] getSpecular() {
    		return specular;
    	}

    	final float getShininess() {
    		return shininess;
    	}

    	final float[] getAmbient() {
    		return ambient;
    	}

    	final float[] getEdgeColor() {
    		return edgeColor;
    	}

        final float getEdgeSize() {
        	return edgeSize;
        }

    	final float[] getTexture() {
    		return texture;
    	}

    	final float[] getTextureSphere() {
    		return textureSphere;
    	}

    	final float[] getTextureToon() {
    		return textureToon;
    	}

    	/**
    	 * Returns the enclosing morph's morphIndex, the key that MorphGroup.getRate and
    	 * getMorphValue compare with their entry indices.
    	 */
    	final int getParentMorphIndex() {
        	return MorphMaterial.this.getMorphIndex();
        }

        /**
         * Prints name, offset type, specular, shininess, diffuse and ambient; edge, texture,
         * sphere and toon values are left out.
         */
        @Override
		public final String toString() {
        	return MorphMaterial.this.getName() + "\n"
        	+ " offset type " + getOffset() + "\n"
        	+ " specular {" + specular[R] + ", " + specular[G] + ", " + specular[B] +"}\n"
        	+ " shininess " + shininess + "\n"
			+ " diffuse  {" + diffuse[R] + ", " + diffuse[G] + ", " + diffuse[B] + ", " + diffuse[A] + "}\n"
			+ " ambient  {" + ambient[R] + ", " + ambient[G] + ", " + ambient[B] + "}";
		}
	}

	MorphMaterial(final String nameJapanese,
	            final String nameEnglish,
	            final byte controlPanel,
	            final int morphIndex) {
		super(nameJapanese, nameEnglish, controlPanel, morphIndex);
	}

	final void add(final int subsetIndex, final byte offset,
			final float diffuseRed,
			final float diffuseGreen,
			final float diffuseBlue,
			final float diffuseAlpha,

			final float specularRed,
			final float specularGreen,
			final float specularBlue,
			final float shininess,

			final float ambientRed,
			final float ambientGreen,
			final float ambientBlue,

			final float edgeColorRed,
			final float edgeColorGreen,
			final float edgeColorBlue,
			final float edgeColorAlpha,

			final float edgeSize,

			final float textureRed,
			final float textureGreen,
			final float textureBlue,
			final float textureAlpha,

			final float sphereRed,
			final float sphereGreen,
			final float sphereBlue,
			final float sphereAlpha,

			final float toonRed,
			final float toonGreen,
			final float toonBlue,
			final float toonAlpha)
	{
		// Builds and appends in one step, so the construction log line is printed here as well.
		data.add(new MorphData(subsetIndex, offset,
				diffuseRed, diffuseGreen, diffuseBlue, diffuseAlpha,
				specularRed, specularGreen, specularBlue, shininess,
				ambientRed, ambientGreen, ambientBlue,
				edgeColorRed, edgeColorGreen, edgeColorBlue, edgeColorAlpha,
				edgeSize,
				textureRed, textureGreen, textureBlue, textureAlpha,
				sphereRed, sphereGreen, sphereBlue, sphereAlpha,
				toonRed, toonGreen, toonBlue, toonAlpha
				));
	}

	final MorphData newMorphData(final int subsetIndex, final byte offset,
			final float diffuseRed,
			final float diffuseGreen,
			final float diffuseBlue,
			final float diffuseAlpha,

			final float specularRed,
			final float specularGreen,
			final float specularBlue,
			final float shininess,

			final float ambientRed,
			final float ambientGreen,
			final float ambientBlue,

			final float edgeColorRed,
			final float edgeColorGreen,
			final float edgeColorBlue,
			final float edgeColorAlpha,

			final float edgeSize,

			final float textureRed,
			final float textureGreen,
			final float textureBlue,
			final float textureAlpha,

			final float sphereRed,
			final float sphereGreen,
			final float sphereBlue,
			final float sphereAlpha,

			final float toonRed,
			final float toonGreen,
			final float toonBlue,
			final float toonAlpha)
	{
		// Builds an entry without appending it. The entry is bound to this MorphMaterial as its
		// enclosing instance, so its weight and parent index come from this morph whichever list
		// later holds it.
		return new MorphData(subsetIndex, offset,
				diffuseRed, diffuseGreen, diffuseBlue, diffuseAlpha,
				specularRed, specularGreen, specularBlue, shininess,
				ambientRed, ambientGreen, ambientBlue,
				edgeColorRed, edgeColorGreen, edgeColorBlue, edgeColorAlpha,
				edgeSize,
				textureRed, textureGreen, textureBlue, textureAlpha,
				sphereRed, sphereGreen, sphereBlue, sphereAlpha,
				toonRed, toonGreen, toonBlue, toonAlpha
				);
	}

	/**
	 * Appends the entry as given; one made by another MorphMaterial's newMorphData still reads its
	 * weight and index from that other morph.
	 */
	final void add(MorphData morph) {
		data.add(morph);
	}

	final int getDataSize() {
		return data.size();
	}

	final int getMaterialIndex(final int d) {
		// d is a position in data and must be below getDataSize.
		return data.get(d).subsetIndex;
	}

	final double getOffset(final int d) {
		// The byte is widened to double, so results stay within -128 to 127.
		return data.get(d).offset;
	}
}
