/**
 * Lists the ways a bullet can be drawn.
 */
enum BulletDraw
{
  POINT,
  SPHERE,
  TEXTURE,
  MODEL
}
