/**
 * 砲タイプ列挙子。
 */
enum GunCannonType {
	/**
	 * CHARGE has ordinal 0 and SPIRAL 1, so reordering changes ordinals.
	 */
	CHARGE,
	SPIRAL
}
