/*
 * Callback interface for a joystick button's moved, armed and disarmed events.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton;

public interface JoystickListener {

	void joystickMoved(JoystickEvent evt);
	void joystickArmed(JoystickEvent evt);
	void joystickDisarmed(JoystickEvent evt);
}
