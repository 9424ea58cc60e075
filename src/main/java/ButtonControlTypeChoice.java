/*
 * AWT drop-down listing the three control types by name; select(type) picks the entry by that same
 * name.
 */
import java.awt.Choice;

final class ButtonControlTypeChoice extends Choice
{
  private static final long serialVersionUID = 1L;

  ButtonControlTypeChoice()
  {
    add(ButtonControlType.DISABLE.toString());
    add(ButtonControlType.CHANGE_SPEED.toString());
    add(ButtonControlType.CHANGE_CAMERA.toString());
  }

  final void select(ButtonControlType type)
  {
    select(type.toString());
  }
}
