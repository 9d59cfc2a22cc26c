package com.briberia.icontrol.tools.vbiprocessor;

/**
 * Receives the changes a {@link VBIProcessor} decodes. Calls come on the thread that called
 * {@link VBIProcessor#process(byte[])} or {@link VBIProcessor#reset()}.
 */
public interface VBIEventListener {

	/** The displayed caption grid changed; read it with VBIProcessor.updateCCSnapshot. */
	public void ccNotify(Object source);

	/** The V-chip rating changed (see VBIProcessor.getRating). */
	public void vchipNotify(Object source, int oldValue, int newValue);

	/** An XDS value of the given type (VBIProcessor.XDS_*) changed. */
	public void xdsNotify(Object source, int type, Object oldValue, Object newValue);
}
