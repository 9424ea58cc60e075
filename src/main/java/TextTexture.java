/**
 * text texture
 */
final class TextTexture {
	/**
	 * Final field: the setters change its components in place and never replace the vector.
	 */
	private final Vector3flt offset = new Vector3flt();
	/**
	 * multTextScale multiplies this value, so factors of 2 and then 0.5 return it to 1.
	 */
	private float scale = 1.0F;
	private String string = "";
	
	/**
	 * text texture
	 */
	TextTexture( final String string, final float x, final float y, final float z, final float scale ) {
		// The constructor uses the same setters that setTextString and setTextScale forward to.
		this.setString(string);
		this.offset.set(x, y, z);
		this.setScale(scale);
	}
	
	final void setTextString(final String string) {
		setString(string);
	}
	
	final void setTextOffset(final Vector3flt offset) {
		this.offset.set(offset);
	}
	
	final void setTextOffset(final float x, final float y, final float z) {
		this.offset.set(x, y, z);
	}
	
	final void setTextScale(final float scale) {
		setScale(scale);
	}
	
	final void multTextScale(final float scale) {
		setScale(getScale() * scale);
	}
	
	final void multTextOffset(final float scale) {
		// Scales the offset vector only; the scale field is unchanged.
		this.offset.scale(scale);
	}
	
	final float getOffsetX() {
		return this.offset.getX();
	}
	
	final float getOffsetY() {
		return this.offset.getY();
	}
	
	final float getOffsetZ() {
		return this.offset.getZ();
	}
	
	final float getScale() {
		return scale;
	}
	
	final void setScale(final float scale) {
		this.scale = scale;
	}
	
	final String getString() {
		return string;
	}
	
	final void setString(final String string) {
		this.string = string;
	}
}
