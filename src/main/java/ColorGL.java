/**
 * Default material lighting arrays and shininess in RGBA float form, plus default, collision and
 * current colors.
 */
final class ColorGL {
	float specular[] = { 0.5f, 0.5f, 0.5f, 1.0f };
	float diffuse[]  = { 0.75f, 0.75f, 0.75f, 1.0f };
	float ambient[]  = { 0.25f, 0.25f, 0.25f, 1.0f };
	float shininess = 8;
	Color4flt colorDefault = new Color4flt(0.0f, 1.0f, 0.0f, 1.0f);
	Color4flt colorCollision = new Color4flt(1.0f, 0.0f, 0.0f, 1.0f);
	Color4flt colorCurrent = new Color4flt(colorDefault);
}
