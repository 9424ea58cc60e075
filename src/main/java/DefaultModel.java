/**
 * Names three built-in model choices; the enum holds only these constants.
 */
enum DefaultModel
{
  TEAPOT,
  OCTAHEDRON,
  TORUS
}
