/**
 * target information
 */
enum TargetInformation {
	/**
	 * Target information modes; NONE is declared first, with ordinal 0.
	 */
	NONE,
	DISTANCE,
	POSITION,
	DURABILITY,
	;
}
