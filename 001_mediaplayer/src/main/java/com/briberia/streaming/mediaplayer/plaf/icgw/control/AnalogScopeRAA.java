/*
 * Controls a gateway device's line-grabber scope by sending and reading named parameters through
 * ICGWAccess. initialize connects and opens the device; once the gateway reports it opened, the
 * inner listener switches the grabber on and tells registered listeners. Setters clamp their
 * argument and send a set command, and queryAll sends get commands. Replies arriving in
 * messageReceived are turned into field, line or rate values and fanned out to the listeners.
 * dispose closes the device and drops the listener list, after which the setters and queryAll
 * return without sending and notifications stop.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw.control;

import com.briberia.streaming.mediaplayer.core.control.AnalogScopeRAI;
import com.briberia.streaming.mediaplayer.core.control.AnalogScopeRAUL;
import com.briberia.streaming.mediaplayer.plaf.icgw.util.ICGWAccess;
import com.briberia.streaming.mediaplayer.plaf.icgw.util.ICGWAccessListener;

import java.awt.Component;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AnalogScopeRAA implements AnalogScopeRAI
{
	/**
	 * Connects before opening the device; the access object calls back into MyICGWAccessListener,
	 * which relies on icgwAccess already being assigned here.
	 */
	public void initialize(String ipAddr, String deviceId) throws IOException
	{
		log.debug("[initialize] IP:" + ipAddr + ", DeviceID:" + deviceId);
		icgwAccess = new ICGWAccess(ipAddr, deviceId, new MyICGWAccessListener());

		icgwAccess.connect();

		icgwAccess.openDevice();
	}

	public void dispose()
	{
		if (icgwAccess != null)
		{
			// Close failures are ignored so disposal always completes and the reference is
			// cleared.
			try { icgwAccess.closeDevice(); } catch(Exception ignore) {}
			icgwAccess = null;
		}

		// With the list null, notifyDeviceStatus and notifyUnaryIntParamChanged return at once, so
		// late gateway callbacks reach no one.
		updateListeners = null;
	}

	public void addUpdateListener(AnalogScopeRAUL listener)
	{
		synchronized(updateListeners)
		{
			updateListeners.addElement(listener);
		}
	}

	public void removeUpdateListener(AnalogScopeRAUL listener)
	{
		synchronized(updateListeners)
{ 
			updateListeners.removeElement(listener);
		}
	}

	public boolean isAccessActive()
	{
		if (icgwAccess != null)
			return(icgwAccess.isDeviceOpened());
		else
			return(false);
	}

	public void queryAll()
	{
		if (icgwAccess == null)
			return;

		// All three gets share one try, so a failed send skips the ones after it; answers come
		// back later through messageReceived rather than from this call.
		try
		{
			icgwAccess.sendGetCommand(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_FIELD]);
			icgwAccess.sendGetCommand(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_LINE]);
			icgwAccess.sendGetCommand(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_RATE]);
		}
		catch(IOException ioe)
		{ log.error("[queryAll] One of the sendGetCommands failed", ioe); }
	}

	/**
	 * Set the field being viewed. Out-of-range values are clamped
	 * into range
	 */
	public void setField(int field)
	{
		int opt;

		if (icgwAccess == null)
			return;
		
		try
		{
			// The clamped index selects the text sent: -3 sends "Field1", 5 sends "Field2".
			if (field < 0)
				opt = 0;
			else if (field >= optFieldChoices.length)
				opt = optFieldChoices.length - 1;
			else
				opt = field;

			icgwAccess.sendSetCommand(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_FIELD], optFieldChoices[opt]);
		}
		catch(IOException ioe)
		{ log.error("[setField] Send failed", ioe); }
	}

	/**
	 * Out-of-range values are clamped into range
	 */
	public void setLine(int line)
	{
		int opt;
		
		if (icgwAccess == null)
			return;
		
		try
		{
			// The line is sent as its decimal text, so 300 is clamped to 263 and sent as "263".
			if (line < 0)
				opt = 0;
			else if (line > MAX_LINE_NUMBER)
				opt = MAX_LINE_NUMBER;
			else
				opt = line;
			
			icgwAccess.sendSetCommand(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_LINE], String.valueOf(opt));
		}
		catch(IOException ioe)
		{ log.error("[setLine] Send failed", ioe); }
	}

	/**
	 * Out-of-range values are clamped into range
	 */
	public void setRate(int rate)
	{
		int opt;
		
		if (icgwAccess == null)
			return;
		
		try
		{
			// Index into optRateChoices: 0 sends "Fast", 3 sends "3 sec", and 15 is clamped to 10
			// and sends "10 sec".
			if (rate < 0)
				opt = 0;
			else if (rate >= optRateChoices.length)
				opt = optRateChoices.length - 1;
			else
				opt = rate;
			
			icgwAccess.sendSetCommand(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_RATE], optRateChoices[opt]);
		}
		catch(IOException ioe)
		{ log.error("[setRate] Send failed", ioe); }
	}

	/**
	 * Returns the control's self rendering component
	 *
	 * @return control component
	 */
	public Component getControlComponent()
	{
		return(null);
	}	
	

	 // ----------------------------------------------------------------------------
   // notification routines                                                             
   // ----------------------------------------------------------------------------
	protected void notifyDeviceStatus(boolean deviceOpened)
	{
		
		Iterator iter;
		Vector lvector;
		AnalogScopeRAUL listener;
		
		if (updateListeners == null)
			return;
		
		// Iterating over a copy lets a listener add or remove listeners from inside its callback
		// without disturbing this loop.
		lvector = (Vector)updateListeners.clone();
		iter = lvector.iterator();
		while(iter.hasNext())
		{
			listener = (AnalogScopeRAUL)iter.next();
			
			if (deviceOpened)
				listener.deviceOpened();
			else
				listener.deviceClosed();
		}		
	}
	
	protected void notifyUnaryIntParamChanged(int notify_type, int paramValue)
	{
		Iterator iter;
		Vector lvector;
		AnalogScopeRAUL listener;
		
		if (updateListeners == null)
			return;
		
		lvector = (Vector)updateListeners.clone();
		iter = lvector.iterator();
		while(iter.hasNext())
		{
			listener = (AnalogScopeRAUL)iter.next();
			
			// Every listener gets the same value; a type other than the three NOTIFY constants
			// throws InternalError at the first listener.
			switch(notify_type)
			{
			case NOTIFY_LINE:
				listener.updateLine(paramValue);
				break;
			case NOTIFY_FIELD:
				listener.updateField(paramValue);
				break;
			case NOTIFY_RATE:
				listener.updateRate(paramValue);
				break;
			default:
				throw new InternalError("Unknown notification type");
			}				
		}
	}
	
   // ----------------------------------------------------------------------------
   // inner class ICGW agent listener
   // ----------------------------------------------------------------------------
	class MyICGWAccessListener implements ICGWAccessListener
	{
   // ----------------------------------------------------------------------------
   // ICGWAccessListener implementation                                          
   // ----------------------------------------------------------------------------
		public void deviceOpened()
		{
			// The enable is sent before listeners hear of the open, and they are notified even if
			// it failed.
			try
			{
				// Automatically enable VCP scope
				icgwAccess.sendSetCommand(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_ENABLE], optEnabledChoices[1]);
			}
			catch(IOException ioe)
			{
				log.error("[deviceOpened] Failed to enable scope", ioe);
			}
			notifyDeviceStatus(true);
		}
		
		public void deviceClosed()
		{
			notifyDeviceStatus(false);
		}
		
		public void messageReceived(ICGWAccess source, String name, String characters, HashMap properties)
		{
			// Stays UNKNOWN (-1) when the reply text matches no choice or is not a number, and
			// listeners are still notified with it; a reply of "field2" matches case-insensitively
			// and yields 1.
			int intVal = UNKNOWN;
			
			// Replies for any other parameter name, including the enable flag, are ignored.
			if (name.equalsIgnoreCase(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_FIELD])) // Field
			{
				for (int i=0; i < optFieldChoices.length; i++)
					if (characters.equalsIgnoreCase(optFieldChoices[i]))
					{
						intVal = i;
						break;
					}
				
				notifyUnaryIntParamChanged(NOTIFY_FIELD, intVal);
			}
			else if (name.equalsIgnoreCase(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_LINE])) // Line
			{
				try
				{
					intVal = Integer.parseInt(characters);
				}
				catch(NumberFormatException nfe)
				{				
					
				}
				notifyUnaryIntParamChanged(NOTIFY_LINE, intVal);				
			}
			else if (name.equalsIgnoreCase(VCP_SCOPE_PARAMETERS[PARAM_VCP_LG_RATE])) // Rate
			{
				for (int i=0; i < optRateChoices.length; i++)
					if (characters.equalsIgnoreCase(optRateChoices[i]))
					{
						intVal = i;
						break;
					}
				
				notifyUnaryIntParamChanged(NOTIFY_RATE, intVal);				
			}
		}
	} // end of inner class MyICGWAccessListener
	
	/**
	 * Selectors for notifyUnaryIntParamChanged that choose which listener update method is called.
	 */
	protected static final int NOTIFY_LINE					= 0;
	protected static final int NOTIFY_FIELD					= 1;
	protected static final int NOTIFY_RATE					= 2;

   // hardcoded for Densité scope
   // for smarter implementation, 
   // must query VCP enumeration types on VBI VCP objects
	private static final String[] VCP_SCOPE_PARAMETERS	= 
	{				
			/* 0 */	"VLineGrabberEnable",
			/* 1 */	"VLineGrabberLine",										      
			/* 2 */	"VLineGrabberField",
			/* 3 */	"VLineGrabberRate",
	};
	
	private static final String[] optEnabledChoices =
	{
			"OFF",
			"ON",
	};

	private static final String[] optRateChoices = 
	{
			"Fast",
			"1 sec",
			"2 sec",
			"3 sec",
			"4 sec",
			"5 sec",
			"6 sec",
			"7 sec",
			"8 sec",
			"9 sec",
			"10 sec",
	};	 

	private static final String[] optFieldChoices = 
	{
			"Field1",
			"Field2",
	};
	
	private static final int MAX_LINE_NUMBER		= 263;
	
	/**
	 * Indices into VCP_SCOPE_PARAMETERS; each must match the position of its name in that array.
	 */
	private static final int PARAM_VCP_LG_ENABLE	= 0;
	private static final int PARAM_VCP_LG_LINE	= 1;
	private static final int PARAM_VCP_LG_FIELD	= 2;
	private static final int PARAM_VCP_LG_RATE	= 3;
	
	  // value reported when a received parameter can't be matched
   private static final int UNKNOWN				= -1;
	
	/**
	 * Add and remove lock on this list; the notify methods copy it before calling out.
	 */
	private Vector updateListeners = new Vector();
	
	private ICGWAccess icgwAccess;
	
	private static final Logger log = Logger.getLogger(AnalogScopeRAA.class);

}
