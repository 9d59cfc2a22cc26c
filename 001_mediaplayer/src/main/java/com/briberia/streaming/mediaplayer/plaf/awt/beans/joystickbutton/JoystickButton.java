/*
 * Turns a button into a joystick control. A press records the origin and fires an armed event.
 * Drags report the offset from that origin, throttled by a static interval. A release fires
 * disarmed. The mouse listener is attached in addNotify and detached in removeNotify, so events
 * arrive only while the button is displayable. The icons are loaded once per class, and if any is
 * missing, every button shows text instead. An inner notifier keeps the listener list and copies
 * it under a lock before each delivery.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.apache.log4j.Logger;

public class JoystickButton extends JButton implements Serializable{
	/**
	 * The logger's class comes from the lazy lookup cached in joystickButtonClass.
	 */
	private static final Logger log = Logger.getLogger(JoystickButton.joystickButtonClass == null ? (JoystickButton.joystickButtonClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton")) : JoystickButton.joystickButtonClass);
	private static final long serialVersionUID = -151673774213233525L;
	public static final int defaultEventIntervalMillis = 100;
	/**
	 * This is static, so it is shared by all buttons. At 100, each button fires at most about one
	 * moved event per 100 ms of dragging.
	 */
	public static int eventIntervalMillis = defaultEventIntervalMillis;	
	private static ImageIcon iconVert = createImageIcon("com/briberia/streaming/mediaplayer/plaf/awt/beans/joystickbutton/resources/JoystickButton_11x11_vertical.gif");
	private static ImageIcon iconHoriz = createImageIcon("com/briberia/streaming/mediaplayer/plaf/awt/beans/joystickbutton/resources/JoystickButton_11x11_horizontal.gif");
	private static ImageIcon iconBoth = createImageIcon("com/briberia/streaming/mediaplayer/plaf/awt/beans/joystickbutton/resources/JoystickButton_11x11_both.gif");
	/**
	 * One missing icon is enough to disable all three.
	 */
	private static boolean iconsNotAvailable = iconVert == null || iconHoriz == null || iconBoth == null;
	private JoystickNotifyer joystickNotifyer;
	private MyMouseListener myMouseListener;
	public final static String PROP_ICON_TYPE = "iconType";
    /**
     * The default matches the horizontal icon that the constructor sets.
     */
    private int currentIconType = ICON_TYPE_HORIZONTAL;

	public final static int ICON_TYPE_HORIZONTAL = 0;
	public final static int ICON_TYPE_VERTICAL = 1;
	public final static int ICON_TYPE_BOTH = 2;
	static {
		// The failure is logged once, when the class loads.
		if(iconsNotAvailable) log.error("<clinit> - Failed to load all icons");
	}

	public JoystickButton() {
		super();
		if(iconsNotAvailable){
			// This text fallback replaces the icon when the icons could not be loaded.
			setFont(new Font("Courier New", Font.BOLD, 8));
			setText("<->");
		}else{
			setIcon(iconHoriz);
		}
		setMargin(new Insets(0, 0, 0, 0));
		// Each button has its own notifier and mouse listener. The mouse listener is not
		// registered until addNotify.
		joystickNotifyer = new JoystickNotifyer(this);
		myMouseListener = new MyMouseListener();
	}
	public void addJoystickListener(JoystickListener lstnr){joystickNotifyer.addJoystickListener(lstnr);}
	public void removeJoystickListener(JoystickListener lstnr){joystickNotifyer.removeJoystickListener(lstnr);}

	public void addNotify(){
		super.addNotify();
		// Registering only on addNotify, and removing on removeNotify, keeps repeated add/remove
		// cycles from attaching the listener twice.
		addMouseListener(myMouseListener);
		addMouseMotionListener(myMouseListener);
	}
	
	public void removeNotify(){
		super.removeNotify();
		log.debug("removeNotify");
		removeMouseListener(myMouseListener);
		removeMouseMotionListener(myMouseListener);
	}
	
	class MyMouseListener implements MouseListener, MouseMotionListener {
		/**
		 * oldValue holds the press point. newValue is one array reused for every moved event, so a
		 * listener that keeps it sees later values.
		 */
		private int[] oldValue = {0, 0};
		private int[] newValue = {0, 0};
		private long lastEventMillis = 0;
		public void mouseDragged(MouseEvent mouseEvent) {
			long now = System.currentTimeMillis();
			// A move fires only when more than the interval has passed. For example, with the last
			// event at 1000 and an interval of 100, a drag at 1100 is skipped and one at 1101
			// fires.
			if(lastEventMillis+eventIntervalMillis < now){
				log.debug("MyMouseListener.mouseDragged");
				int x = mouseEvent.getX();
				int y = mouseEvent.getY();
				// The delta is measured from the press point, not from the previous drag. A press
				// at (10,20) and a drag to (15,12) give {5,-8}.
				newValue[0] = x-oldValue[0];	// x delta
				newValue[1] = y-oldValue[1];	// y delta
				joystickNotifyer.fireJoystickMoved(newValue, mouseEvent.getModifiers());
				lastEventMillis = now;
			}
		}
		
		public void mousePressed(MouseEvent mouseEvent) {
			log.debug("MyMouseListener.mousePressed");
			oldValue[0] = mouseEvent.getX();
			oldValue[1] = mouseEvent.getY();
			// Armed is fired on press, before any moved event for that gesture.
			joystickNotifyer.fireJoystickArmedStateChange(true);
		}
		
		public void mouseReleased(MouseEvent mouseEvent) {
			log.debug("MyMouseListener.mouseReleased");
			int x = mouseEvent.getX();
			int y = mouseEvent.getY();
			newValue[0] = x-oldValue[0];	// x delta
			newValue[1] = y-oldValue[1];	// y delta
			// Resetting to 0 makes the first drag of the next press fire immediately.
			lastEventMillis = 0;
			if(log.isDebugEnabled()) log.debug("MyMouseListener.mouseReleased - oldValue[] = {"+oldValue[0]+", "+oldValue[1]+"}");
			joystickNotifyer.fireJoystickArmedStateChange(false);
		}
		public void mouseClicked(MouseEvent mouseEvent) { }
		public void mouseEntered(MouseEvent mouseEvent) { }
		public void mouseExited(MouseEvent mouseEvent) {}
		public void mouseMoved(MouseEvent mouseEvent) {}
	}

	class JoystickNotifyer {
		Object  source;
		Vector  listeners;

		public JoystickNotifyer(Object source) {
			this.source = source;
			listeners  = new Vector();
		}

		/**
		 * 
		 * @param newValue new values in an integer array {x, y} where x is the horizontal difference and y the vertical
		 * @param modifiers are the MouseEvent modifiers
		 */
		public void fireJoystickMoved(int[] newValue, int modifiers){
			java.util.Vector targets = null;
			synchronized (this) {
				// Copying under the lock lets listeners add or remove during delivery, and calls
				// them outside the lock.
				targets = (java.util.Vector) listeners.clone();
			}
			// One event object is shared by all listeners of this delivery.
			JoystickEvent evt = new JoystickEvent(source, newValue, modifiers);
			if ( targets != null ) {
				for ( int i = 0; i < targets.size(); i++ ) {
					JoystickListener target = (JoystickListener)targets.elementAt(i);
					target.joystickMoved(evt);
				}
			}
		}

		public void fireJoystickArmedStateChange(boolean armed){
			java.util.Vector targets = null;
			synchronized (this) {
				targets = (java.util.Vector) listeners.clone();
			}
			// Armed and disarmed events carry a null value and zero modifiers.
			JoystickEvent evt = new JoystickEvent(source);
			if ( targets != null ) {
				for ( int i = 0; i < targets.size(); i++ ) {
					JoystickListener target = (JoystickListener)targets.elementAt(i);
					if(armed) target.joystickArmed(evt);
					else target.joystickDisarmed(evt);
				}
			}
		}

		public synchronized void addJoystickListener(JoystickListener l) {
			log.debug("JoystickNotifyer.addJoystickListener");
			// This uses the same lock as the snapshot. Adding a listener twice delivers twice, and
			// removeElement drops only the first occurrence.
			listeners.addElement(l);
		}
		public synchronized void removeJoystickListener(JoystickListener l) {
			log.debug("JoystickNotifyer.removeJoystickListener");
			listeners.removeElement(l);
		}
	}	
	
	/** creates an icon from a class path resource, or returns null if the resource is missing */
	private static ImageIcon createImageIcon(String ressource){
		// The path is resolved through the class loader, so it is relative to the classpath root
		// with no leading slash.
		URL url = (joystickButtonClass == null ? (joystickButtonClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton")) : joystickButtonClass).getClassLoader().getResource(ressource);
		if(url == null)return null;
		return (new ImageIcon(url));
	}

	/** @returns the value of eventIntervalMillis. */
	public int getEventIntervalMillis(){ return eventIntervalMillis; }

	/** sets the new value of eventIntervalMillis. */
	public void setEventIntervalMillis(int millis) { JoystickButton.eventIntervalMillis = millis; }
	/** Returns the icon type that is displayed*/
	public int getIconType() { return currentIconType; }
	/** set the icon type to display
	    @param iconType the icon type to display; must be one of:
    	    JoystickButton.ICON_TYPE_HORIZONTAL
        	JoystickButton.ICON_TYPE_VERTICAL
	        JoystickButton.ICON_TYPE_BOTH
	*/
    public void setIconType(int iconType) {
        int oldIconType = currentIconType;
        currentIconType = iconType;
        
		// Without icons, an out-of-range iconType is kept as given. With icons, it falls back to
		// horizontal.
		if(!iconsNotAvailable){
			switch(iconType){
			case ICON_TYPE_HORIZONTAL:
			    setIcon(iconHoriz);
				break;
			case ICON_TYPE_VERTICAL:
				setIcon(iconVert);
				break;
			case ICON_TYPE_BOTH:
				setIcon(iconBoth);
				break;
			default:
				currentIconType = ICON_TYPE_HORIZONTAL;
				setIcon(iconHoriz);
			}
			repaint();
		}
        
        // No property change event is sent when the old and new types are equal.
        firePropertyChange(PROP_ICON_TYPE, oldIconType, currentIconType);
    }
    
	/**
	 * Returns a Class instance for the supplied name. Throws a NoClassDefFoundError if
	 * the class cannot be found.
	 */
	static Class classForName(String name) {
		try{
			return Class.forName(name);
		}catch (ClassNotFoundException e){
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	static Class joystickButtonClass;
}
