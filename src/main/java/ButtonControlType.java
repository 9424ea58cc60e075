/*
 * Maps each constant's name back to the constant; fromString returns null for any unknown name.
 */
import java.util.HashMap;
import java.util.Map;

enum ButtonControlType {
  DISABLE,
  CHANGE_SPEED,
  CHANGE_CAMERA;

  private final static Map<String, ButtonControlType> stringToEnum = new HashMap<String, ButtonControlType>();
  static{
    for(ButtonControlType type : values()){
      stringToEnum.put(type.toString(), type);
    }
  }

  static ButtonControlType fromString(String t){
    return stringToEnum.get(t);
  }
}
