package com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton;

import java.util.EventObject;

public class JoystickEvent extends EventObject {

	private static final long serialVersionUID = 2835336424523750661L;
	/**
	 * From JoystickButton this is an int[] {dx, dy} for moves and null for arm and disarm events.
	 */
	private Object newValue;
	private int modifiers;
	
	public JoystickEvent(Object source) {
		this(source, null, 0);
	}
	public JoystickEvent(Object source, Object newValue, int modifiers) {
		super(source);
		this.newValue = newValue;
		this.modifiers = modifiers;
	}
	/**
	 * Gets the MouseEvent modifiers
	 */
	public int getModifiers(){return modifiers;}
	/**
	 * Accesses the new value. Returns null if there is none
	 */
	public Object getNewValue() {
		// The stored reference is returned, so its contents can change after delivery.
		return newValue;
	}
}
