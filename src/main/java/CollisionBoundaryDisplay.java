/**
 * Three constants, NONE, DETECT and ALWAYS, with ordinals 0 to 2.
 */
enum CollisionBoundaryDisplay {
	NONE, DETECT, ALWAYS;
}
