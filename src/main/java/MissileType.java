/**
 * Missile type enumeration
 * 
 * 
 * 
 */
enum MissileType {
	/** Missile that attacks by drawing a curve */
	curve,

	/** Missile like thunder */
	thunder,

	/** Missile attacks by zigzag movement */
	zigzag;
}
