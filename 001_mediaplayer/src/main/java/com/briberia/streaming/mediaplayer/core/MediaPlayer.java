package com.briberia.streaming.mediaplayer.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public abstract class MediaPlayer extends ViewerModel {

	private static final Logger log = Logger.getLogger(MediaPlayer.class);

	private static String SYSTEM_PROPERTY_SAX_PARSER_KEY = "org.xml.sax.driver";

	private static String SYSTEM_PROPERTY_SAX_PARSER_VALUE = "org.apache.xerces.parsers.SAXParser";

	static {
		log.info("<clinit> - Static initializer for MediaPlayer");

		String java_version = System.getProperty("java.version");

		// Versions are compared as strings: "1.3.1" fails and "1.4.2" passes. Throwing here fails
		// class initialization, so later uses of MediaPlayer get NoClassDefFoundError.
		if (java_version.compareTo("1.4") < 0) {
			throw new RuntimeException("Java 1.4 is required to run MMP");
		}

		try {
			// Probing a JMF class makes a missing JMF fail when MediaPlayer loads rather than at
			// first render.
			Class.forName("javax.media.Renderer");
			log.info("<clinit> - JMF check OK");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("JMF is not available");
		}

		String prop = System.getProperty(SYSTEM_PROPERTY_SAX_PARSER_KEY);
		// An existing org.xml.sax.driver setting is left alone. Xerces is set only when none
		// exists, and the property is JVM-wide.
		if (prop == null) {
			try {
				Class.forName(SYSTEM_PROPERTY_SAX_PARSER_VALUE);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("The default SAX parser ("
						+ SYSTEM_PROPERTY_SAX_PARSER_VALUE
						+ ") is not available");
			}
			System.setProperty(SYSTEM_PROPERTY_SAX_PARSER_KEY,
					SYSTEM_PROPERTY_SAX_PARSER_VALUE);
			log.info("<clinit> - Set default SAX parser to "
					+ SYSTEM_PROPERTY_SAX_PARSER_VALUE);
		} else
			log.info("<clinit> - SAX parser already set to " + prop);
	}

	/**
	 * Return the viewer UI container associated with the layout
	 *
	 * The layout is the entry point to access all the viewer container UIs,
	 * viewer model and associated viewer UI
	 *
	 * @return ViewerUIContainer at the top registered layout
	 */
	abstract public ViewerUIContainer getLayoutViewerUIContainer();

	/**
	 * Set the layout of this MediaPlayer using the supplied InputStream, which is
	 * assumed to contain a valid XML layout document.
	 *
	 * This layout will replace any existing layout.
	 *
	 * @param xmlInput A valid InputStream with a compliant XML document.
	 */
	abstract protected void setLayout(InputStream xmlInput) throws Exception;

	/**
	 * Set the layout of this MediaPlayer from tree of DOM nodes rooted at the
	 * supplied layoutNode.
	 *
	 * This layout will replace any existing layout.
	 *
	 * @param layoutNode The Node containing the layout.
	 * @throws IOException          If an IO error occurs.
	 * @throws TransformerException If the layout can't be transformed.
	 */
	abstract protected void setLayout(Node layoutNode) throws IOException, TransformerException;

	/**
	 * Creates and returns a MediaPlayer configured as described in the supplied
	 * XML string, which is read as UTF-8.
	 *
	 * @param xmlString A string containing a valid XML document with the layout for
	 *                  the MediaPlayer.
	 * @throws Exception If the layout can't be read or applied.
	 */
	static public MediaPlayer createMediaPlayer(String xmlString) throws Exception {
		InputStream _is_xml = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
		MediaPlayer newMediaPlayer = newMediaPlayer();
		// initialize runs before setLayout in every factory method. The name comes from hashCode:
		// 439041101 gives "MediaPlayer@1a2b3c4d".
		newMediaPlayer.initialize("MediaPlayer@" + Integer.toHexString(newMediaPlayer.hashCode()));
		newMediaPlayer.setLayout(_is_xml);
		return newMediaPlayer;
	}

	/**
	 * Creates and returns a MediaPlayer configured as described in the supplied
	 * InputStream.
	 *
	 * @param xmlInput An InputStream containing a valid XML document with the
	 *                 layout for the MediaPlayer.
	 * @throws Exception If the layout can't be read or applied.
	 */
	static public MediaPlayer createMediaPlayer(InputStream xmlInput) throws Exception {
		MediaPlayer newMediaPlayer = newMediaPlayer();
		newMediaPlayer.initialize("MediaPlayer@" + Integer.toHexString(newMediaPlayer.hashCode()));
		newMediaPlayer.setLayout(xmlInput);
		return newMediaPlayer;
	}

	/**
	 * Creates and returns a MediaPlayer configured as described in the supplied
	 * DOM tree of Nodes.
	 *
	 * @param layoutNode The Node containing the layout of the MediaPlayer.
	 * @throws IOException          If an IO error occurs.
	 * @throws TransformerException If the layout can't be transformed.
	 */
	static public MediaPlayer createMediaPlayer(Node layoutNode) throws IOException, TransformerException {
		MediaPlayer newMediaPlayer = newMediaPlayer();
		newMediaPlayer.initialize("MediaPlayer@" + Integer.toHexString(newMediaPlayer.hashCode()));
		newMediaPlayer.setLayout(layoutNode);
		return newMediaPlayer;
	}

	static private MediaPlayer newMediaPlayer() {
		// Every createMediaPlayer overload builds a MediaPlayerImpl through this one method.
		return new MediaPlayerImpl();
	}

	protected MediaPlayer() {
		super();
	}

}
