/*
 * Five analog axis roles plus a name lookup, built once in a static block from each constant's
 * toString.
 */
import java.util.HashMap;
import java.util.Map;

enum AnalogControlType {
	DISABLE,
	SIDE,
	VERTICAL,
	FORWARD_BACK,
	ROLL,
	;
	
    private static final Map<String, AnalogControlType> stringToEnum;
    static {
    	stringToEnum = new HashMap<String, AnalogControlType>();
        for(AnalogControlType value : values()) {
        	stringToEnum.put(value.toString(), value);
        }
    }
    /**
     * Returns null for an unknown name, where valueOf would throw.
     */
    static AnalogControlType fromString(String value) {
        return stringToEnum.get(value);
    }
}
