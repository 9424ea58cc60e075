/**
 * Six ownership tags, with separate ones for own and foe missiles.
 */
enum Faction
{
  NONE, OWN, FOE, FRIEND, OWN_MISSILE, FOE_MISSILE
}
