/**
 * Lists four choices of display front end, as bare constants.
 */
enum GUI {
  GL_CANVAS,
  GL_JPANEL,
  JAVA_FX,
  LWJGL,
}
