/**
 * Adds OpenGL material colours to a collider: four RGBA arrays plus a shininess value. The setters
 * fill these, and applyColor sends them in one call; subclasses call applyColor at the start of
 * draw. The arrays are final and are written in place, so a reference to one sees later changes.
 * Emission starts white, so until a colour is set the object glows fully.
 */
class ColliderColored extends Collider {
		
	/**
	 * Indices into each colour array; RGBA is the array length.
	 */
	static final int R = 0;
	static final int G = 1;
	static final int B = 2;
	static final int A = 3;
	
	static final int RGBA = 4;
	
	final float[] specular = {0.0f, 0.0f, 0.0f, 1.0f};
	final float[] diffuse = {0.0f, 0.0f, 0.0f, 1.0f};
	final float[] ambient = {0.0f, 0.0f, 0.0f, 1.0f};
	final float[] emission = {1.0f, 1.0f, 1.0f, 1.0f};
	float shininess = 0.0f;
	
	final void setColorDefault(float r, float g, float b) {
		setColorDefault(r, g, b, 1.0f);
	}
	
	/**
	 * Example: (1, 0.5, 0) gives diffuse (0.75, 0.375, 0) and ambient (0.25, 0.125, 0), with fixed
	 * grey specular. Black emission leaves lighting alone to set the look.
	 */
	final void setColorDefault(float r, float g, float b, float a) {
		setSpecular(0.75f, 0.75f, 0.75f, a);
		setDiffuse( r * 0.75f,  g * 0.75f,  b * 0.75f, a);
		setAmbient( r * 0.25f, g * 0.25f, b * 0.25f, a);
		setEmission(0.0f, 0.0f, 0.0f, a);
		setShininess(8.0f);
	}
	
	/**
	 * Sets the same RGB in ambient, diffuse and specular; alpha and emission are unchanged. The
	 * locals always point at the same fields.
	 */
	final void setColorReflect(float r, float g, float b) {
		float[] specular = this.specular;
		float[] diffuse = this.diffuse;
		float[] ambient = this.ambient;
		
		ambient[R] = r;
		diffuse[R] = r;
		specular[R] = r;
		
		specular = this.specular;
		diffuse = this.diffuse;
		ambient = this.ambient;
		
		ambient[G] = g;
		diffuse[G] = g;
		specular[G] = g;
		
		specular = this.specular;
		diffuse = this.diffuse;
		ambient = this.ambient;
		
		ambient[B] = b;
		diffuse[B] = b;
		specular[B] = b;
	}
	
	final void setSpecular(float r, float g, float b, float a) {
		specular[R] = r;
		specular[G] = g;
		specular[B] = b;
		specular[A] = a;
	}
	
	final void setSpecular(float[] specular) {
		// Copies the first four entries; a shorter source array throws IndexOutOfBoundsException.
		System.arraycopy(specular, 0, this.specular, R, RGBA);
	}
	
	final void setDiffuse(float r, float g, float b, float a) {
		diffuse[R] = r;
		diffuse[G] = g;
		diffuse[B] = b;
		diffuse[A] = a;
	}
	
	final void setDiffuse(float[] diffuse) {
		System.arraycopy(diffuse, 0, this.diffuse, R, RGBA);
	}
	
	final void setAmbient(float r, float g, float b, float a) {
		ambient[R] = r;
		ambient[G] = g;
		ambient[B] = b;
		ambient[A] = a;
	}
	
	final void setAmbient(float[] ambient) {
		System.arraycopy(ambient, 0, this.ambient, R, RGBA);
	}
	
	final void setEmission(float r, float g, float b, float a) {
		emission[R] = r;
		emission[G] = g;
		emission[B] = b;
		emission[A] = a;
	}
	
	final void setEmission(float[] emission) {
		System.arraycopy(emission, 0, this.emission, R, RGBA);
	}
	
	final void setShininess(float s) {
		shininess = s;
	}
	
	final void setAlpha(float a) {
		// Only alpha changes, and it changes in all four arrays.
		float[] specular = this.specular;
		float[] diffuse = this.diffuse;
		float[] ambient = this.ambient;
		float[] emission = this.emission;
		
		emission[A] = a;
		ambient[A] = a;
		diffuse[A] = a;
		specular[A] = a;
	}
	
	final void applyColor() {
		// Needs Collider.init first, since glutil is null until then.
		glutil.glMaterial(specular, diffuse, ambient, emission, shininess);
	}
}
