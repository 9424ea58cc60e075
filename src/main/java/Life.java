/**
 * Three constants, DEAD, ALIVE and DYING, with no fields or methods.
 */
enum Life
{
	DEAD, ALIVE, DYING;
}
