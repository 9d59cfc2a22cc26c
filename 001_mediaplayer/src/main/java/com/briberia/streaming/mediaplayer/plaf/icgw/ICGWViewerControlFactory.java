/*
 * Serves the analog and digital scope controls with gateway-backed implementations and passes
 * every other request to the default factory. A name is matched case-insensitively to its class
 * key and then resolved by the class-based overload, so both entry points share one mapping.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw;

import com.briberia.streaming.mediaplayer.core.DefaultViewerControlFactory;
import com.briberia.streaming.mediaplayer.core.ViewerControl;
import com.briberia.streaming.mediaplayer.plaf.icgw.control.AnalogScopeRAA;
import com.briberia.streaming.mediaplayer.plaf.icgw.control.DigitalScopeRAA;

public class ICGWViewerControlFactory extends DefaultViewerControlFactory
{
	public ViewerControl createViewerControl(String control_type)
	{
		if (control_type.equalsIgnoreCase("AnalogScope"))
			return createViewerControl(analogScopeRAIClass);
		else if (control_type.equalsIgnoreCase("DigitalScope"))
			return createViewerControl(digitalScopeRAIClass);
		else
			return(super.createViewerControl(control_type));
	}
	
	public ViewerControl createViewerControl(Class class_type)
	{
		if (class_type.equals(analogScopeRAIClass))
			return(new AnalogScopeRAA());
		else if (class_type.equals(digitalScopeRAIClass))
			return(new DigitalScopeRAA());
		else
			return(super.createViewerControl(class_type));
	}	
	
	/**
	 * Interface classes used as keys and compared with equals, so only these exact classes, not
	 * subtypes, select the gateway implementations.
	 */
	static Class analogScopeRAIClass = com.briberia.streaming.mediaplayer.core.control.AnalogScopeRAI.class;
	static Class digitalScopeRAIClass = com.briberia.streaming.mediaplayer.core.control.DigitalScopeRAI.class;
}
