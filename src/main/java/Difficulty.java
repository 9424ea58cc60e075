/**
 * Two difficulty levels, declared as bare constants with no behavior.
 */
enum Difficulty
{
  EASY, SUDDEN_DEATH
}
