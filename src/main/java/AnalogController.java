/*
 * Wraps an LWJGL Controller and keeps two lists, one role per axis and one per button, whose
 * indexes line up with the controller's own axis and button indexes. The constructor fills them
 * with defaults that depend on the controller name; callers can then reassign roles by index.
 * Reads go by role: a role is turned into an index with indexOf and that index is passed to the
 * controller. Other methods forward to the controller unchanged.
 */
import java.util.ArrayList;

import org.lwjgl.input.Controller;

final class AnalogController {
	private final Controller controller;
	/**
	 * Holds exactly getAxisCount() entries after construction, so set() with an index outside that
	 * range throws.
	 */
	private final ArrayList<AnalogControlType> analogControlTypes = new ArrayList<AnalogControlType>(0);
	private final ArrayList<ButtonControlType> buttonControlTypes = new ArrayList<ButtonControlType>(0);
	
	
	AnalogController(Controller controller) {
		String method = getClass().getName()+"("+controller.getName()+")";
		System.out.println(method+" start");
		this.controller = controller;
		for(int ii=0; ii<this.controller.getAxisCount(); ii++) {
			System.out.println(method+" controller.getAxisName("+ii+") '"+this.controller.getAxisName(ii)+"'");
			// Only a controller with this exact name gets axis roles; every axis of any other
			// controller starts as DISABLE.
			if(this.controller.getName().equals("FlightStick EX (Controller)")){
				if(this.controller.getAxisName(ii).equals("X ")) {
					analogControlTypes.add(AnalogControlType.ROLL);
				}else if(this.controller.getAxisName(ii).equals("Y ")) {
					analogControlTypes.add(AnalogControlType.FORWARD_BACK);
				}else if(this.controller.getAxisName(ii).startsWith("X")) {
					analogControlTypes.add(AnalogControlType.SIDE);
				}else if(this.controller.getAxisName(ii).startsWith("Y")) {
					analogControlTypes.add(AnalogControlType.VERTICAL);
				}else {
					analogControlTypes.add(AnalogControlType.DISABLE);
				}
			}else {
				analogControlTypes.add(AnalogControlType.DISABLE);
			}
		}
		for(int ii=0; ii<this.controller.getButtonCount(); ii++) {
			System.out.println(method+" controller.getButtonName("+ii+") '"+this.controller.getButtonName(ii)+"'");
			if(this.controller.getName().equals("FlightStick EX (Controller)")){
				// Button indexes 0 and 3 get fixed roles; all others start as DISABLE.
				if(ii==0) {
					buttonControlTypes.add(ButtonControlType.CHANGE_SPEED);
				}else if(ii==3) {
					buttonControlTypes.add(ButtonControlType.CHANGE_CAMERA);
				}else {
					buttonControlTypes.add(ButtonControlType.DISABLE);
				}
			}else {
				buttonControlTypes.add(ButtonControlType.DISABLE);
			}
		}
		System.out.println(method+" end");
	}


	
	final String getName() {
		return controller.getName();
	}
	
	final void setAnalogControlType(int index, AnalogControlType analogControlType) {
		analogControlTypes.set(index, analogControlType);
	}

	final void setButtonControlType(int index, ButtonControlType buttonControlType) {
		buttonControlTypes.set(index, buttonControlType);
	}

	final float getAnalogControlValue(AnalogControlType analogControlType) {
		// If several axes share a role, the lowest index wins; a role no axis holds reads as 0.0f.
		int index=analogControlTypes.indexOf(analogControlType);
		if(index<0) {
			return 0.0f;
		}
		return controller.getAxisValue(index);
	}
	
	/**
	 * Returns -1 when no button has the role, so callers must check before passing the result to
	 * isButtonPressed.
	 */
	final int getButtonIndex(ButtonControlType buttonControlType) {
		return buttonControlTypes.indexOf(buttonControlType);
	}

	final boolean isButtonPressed(int index) {
		return controller.isButtonPressed(index);
	}
	
	final String getAxisName(int index) {
		return controller.getAxisName(index);
	}
	final String getButtonName(int index) {
		return controller.getButtonName(index);
	}
	final int getAxisCount() {
		return controller.getAxisCount();
	}
	final int getButtonCount() {
		return controller.getButtonCount();
	}

	final AnalogControlType getAnalogControlType(int index) {
		return analogControlTypes.get(index);
	}
	final ButtonControlType getButtonControlType(int index) {
		return buttonControlTypes.get(index);
	}
	
	/**
	 * Refreshes the controller's state; axis and button reads reflect the last poll.
	 */
	final void poll() {
		controller.poll();
	}

	final float getDeadZone(int index) {
		return controller.getDeadZone(index);
	}
	final void setDeadZone(int index, float deadZone) {
		controller.setDeadZone(index, deadZone);
	}

}
