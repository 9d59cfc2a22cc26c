package com.briberia.streaming.mediaplayer.core;

import java.util.Vector;

import javax.media.Format;
import javax.media.PlugIn;
import javax.media.PlugInManager;
import javax.media.Renderer;
import javax.media.ResourceUnavailableException;
import javax.media.renderer.VideoRenderer;

import org.apache.log4j.Logger;

/**
 * MMPRegistry, this class is used as central point to retrieve all MMP useful
 * static elements. You must set the right factories before using it: Viewer
 * Model, Viewer UI, Viewer Control. Note: The methods setXXXX are not thread safe.
 */

public class MMPRegistry {

	private static final Logger log = Logger.getLogger(MMPRegistry.class);

	/**
	 * Unknown media type
	 */
	public static final String UNKNOWN_MEDIA_TYPE = "<unknown>";

	/**
	 * ViewerModel factory
	 */
	private static ViewerModelFactory _ViewerModelFactory;

	/**
	 * ViewerUI factory
	 */
	private static ViewerUIFactory _ViewerUIFactory;

	/**
	 * ViewerControl factory
	 */
	private static ViewerControlFactory _ViewerControlFactory;

	static {
		// The defaults are installed when the class loads. The IllegalStateException checks below
		// can fire only after a setter has been given null.
		setFactories(new DefaultViewerModelFactory(),
				new DefaultViewerUIFactory(), new DefaultViewerControlFactory());
	}

	/**
	 * Protected constructor, this class is only used through its static members
	 */
	protected MMPRegistry() {
		super();
	}

	/**
	 * Set all factories
	 *
	 * @param vmf the ViewerModelFactory
	 * @param vuf the ViewerUIFactory
	 * @param vcf the ViewerControlFactory
	 */
	public static void setFactories(ViewerModelFactory vmf,
			ViewerUIFactory vuf, ViewerControlFactory vcf) {
		// These are three unsynchronized writes. A concurrent create call can see some factories
		// replaced and others not yet replaced.
		_ViewerModelFactory = vmf;
		_ViewerUIFactory = vuf;
		_ViewerControlFactory = vcf;
	}

	/**
	 * Set a new ViewerModelFactory implementation
	 *
	 * @param f the ViewerModelFactory
	 */
	public static void setViewerModelFactory(ViewerModelFactory f) {
		// A null factory is accepted here. Later create calls then throw IllegalStateException.
		_ViewerModelFactory = f;
	}

	/**
	 * Set a new ViewerUIFactory implementation
	 *
	 * @param f the ViewerUIFactory
	 */
	public static void setViewerUIFactory(ViewerUIFactory f) {
		_ViewerUIFactory = f;
	}

	/**
	 * Set a new ViewerControlFactory implementation
	 *
	 * @param f the ViewerControlFactory
	 */
	public static void setViewerControlFactory(ViewerControlFactory f) {
		_ViewerControlFactory = f;
	}

	/**
	 * Returns a new instance of a viewer model, based on the input
	 * {@code viewer_type}
	 *
	 * @param viewer_type Type of viewer model to create
	 * @return an instance of the ViewerModel {@code viewer_type}
	 * @throws IllegalArgumentException if {@code viewer_type} is null
	 * @throws IllegalStateException    if no ViewerModelFactory is set
	 */
	public static ViewerModel createViewerModel(String viewer_type) {
		if (viewer_type == null)
			throw new IllegalArgumentException("viewer_type can't be null");

		if (_ViewerModelFactory == null)
			throw new IllegalStateException("ViewerModelFactory not set");

		return _ViewerModelFactory.createViewerModel(viewer_type);
	}

	/**
	 * Returns a new instance of a viewer ui container, based on the input
	 * {@code container_type}
	 *
	 * @param container_type Type of viewer container to create
	 * @return an instance of the ViewerUIContainer {@code container_type}
	 * @throws IllegalArgumentException if {@code container_type} is null
	 * @throws IllegalStateException    if no ViewerUIFactory is set
	 */
	public static ViewerUIContainer createViewerUIContainer(String container_type) {
		if (container_type == null)
			throw new IllegalArgumentException("container_type can't be null");

		if (_ViewerUIFactory == null)
			throw new IllegalStateException("ViewerUIFactory not set");

		return _ViewerUIFactory.createViewerUIContainer(container_type);
	}

	/**
	 * Returns a new instance of a viewer ui, based on the input
	 * {@code viewer_type}
	 *
	 * @param viewer_type Type of viewer ui to create
	 * @return an instance of the ViewerUI {@code viewer_type}
	 * @throws IllegalArgumentException if {@code viewer_type} is null
	 * @throws IllegalStateException    if no ViewerUIFactory is set
	 */
	public static ViewerUI createViewerUI(String viewer_type) {
		if (viewer_type == null)
			throw new IllegalArgumentException("viewer_type can't be null");

		if (_ViewerUIFactory == null)
			throw new IllegalStateException("ViewerUIFactory not set");

		return _ViewerUIFactory.createViewerUI(viewer_type);
	}

	/**
	 * Returns a new instance of a viewer control, based on the input {@code control_type}
	 *
	 * @param control_type Type of viewer control to create
	 * @return an instance of the ViewerControl {@code control_type}
	 * @throws IllegalArgumentException if {@code control_type} is null
	 * @throws IllegalStateException    if no ViewerControlFactory is set
	 */
	public static ViewerControl createViewerControl(String control_type) {
		if (control_type == null)
			throw new IllegalArgumentException("control_type can't be null");

		if (_ViewerControlFactory == null)
			throw new IllegalStateException("ViewerControlFactory not set");

		return _ViewerControlFactory.createViewerControl(control_type);
	}

	/**
	 * Returns a new instance of a viewer control, based on the input
	 * {@code class_type}
	 *
	 * @param class_type Viewer Control Class to create
	 * @return an instance of the {@code class_type}
	 * @throws IllegalArgumentException if {@code class_type} is null
	 * @throws IllegalStateException    if no ViewerControlFactory is set
	 */
	public static ViewerControl createViewerControl(Class class_type) {
		if (class_type == null)
			throw new IllegalArgumentException("Class type can't be null");

		if (_ViewerControlFactory == null)
			throw new IllegalStateException("ViewerControlFactory not set");

		return _ViewerControlFactory.createViewerControl(class_type);
	}

	/**
	 * Create the appropriate video renderer for the specified video input format
	 *
	 * @param inputFormat Video format
	 * @return A javax.media.renderer.VideoRenderer or null
	 */

	public static VideoRenderer createJMFVideoRenderer(Format inputFormat) {
		// Null input and output formats ask JMF for every registered renderer. Matching on format
		// happens below through setInputFormat.
		Vector vec = PlugInManager.getPlugInList(null, null, PlugInManager.RENDERER);
		if (vec == null) {
			log.warn("[createJMFVideoRenderer] JMF Plugin list null, this might be a JMF installation problem");
			return null;
		}

		log.debug("[createJMFVideoRenderer] Plugin list: " + vec);

		Renderer r = null;

		// loop on the plug-ins registered with the format
		for (int i = 0; i < vec.size(); i++) {
			log.debug("[createJMFVideoRenderer] Checking out plug-in " + vec.get(i));

			// instantiate the plug-in
			if ((r = (Renderer) createPlugIn((String) vec.get(i), PlugInManager.RENDERER)) == null) {
				log.debug("[createJMFVideoRenderer] Can't instantiate " + vec.get(i));
				continue;
			}

			// not a VideoRenderer, go to next plug-in
			if (!(r instanceof VideoRenderer)) {
				log.debug("[createJMFVideoRenderer] " + vec.get(i) + " not a VideoRenderer");
				continue;
			}

			// try to set the input format
			if (r.setInputFormat(inputFormat) != null) {
				try {
					r.open();
				}
				catch (ResourceUnavailableException e) {
					// the renderer couldn't be opened, go to next plug-in
					log.warn("[createJMFVideoRenderer] Can't open " + vec.get(i), e);
					continue;
				}
				return (VideoRenderer) r;
			}

			log.debug("[createJMFVideoRenderer] " + vec.get(i) + " doesn't support " + inputFormat);
			continue;
		}

		log.info("[createJMFVideoRenderer] No VideoRenderer found to render the input format "+inputFormat);

		return null;
	}

	/**
	 * Instantiate and return the PlugIn for the classname.
	 *
	 * @param className name of the class to instantiate
	 * @param type      expected plugin type
	 * @return the plug-in instance, or null if it can't be instantiated or isn't of the expected type
	 */
	private static PlugIn createPlugIn(String className, int type) {
		Object plugin;

		// instanciate the plugin class
		try {
			// Any Exception from loading or constructing the class gives null. Errors such as
			// NoClassDefFoundError still propagate.
			Class cls = Class.forName(className);
			plugin = cls.newInstance();
		}
		catch (Exception e) {
			return null;
		}

		// not the expected class type, return null
		if (!checkPlugInType(plugin, type))
			return null;

		// return the plug-in instance
		return (PlugIn) plugin;
	}

	/**
	 * Check whether the specified plugin is of the specified type.
	 *
	 * @param plugin a plug-in
	 * @param type   plugin type
	 * @return true if the plug-in matches the specified type, otherwise false
	 */
	private static boolean checkPlugInType(Object plugin, int type) {
		Class cls;

		switch (type) {
		case PlugInManager.DEMULTIPLEXER:
			// Each JMF interface class is looked up on first use and then cached in the static
			// fields below.
			cls = demultiplexerClass == null ? (demultiplexerClass = classForName("javax.media.Demultiplexer")) : demultiplexerClass;
			break;
		case PlugInManager.CODEC:
			cls = codecClass == null ? (codecClass = classForName("javax.media.Codec")) : codecClass;
			break;
		case PlugInManager.EFFECT:
			cls = effectClass == null ? (effectClass = classForName("javax.media.Effect")) : effectClass;
			break;
		case PlugInManager.RENDERER:
			cls = rendererClass == null ? (rendererClass = classForName("javax.media.Renderer")) : rendererClass;
			break;
		case PlugInManager.MULTIPLEXER:
			cls = multiplexerClass == null ? (multiplexerClass = classForName("javax.media.Multiplexer")) : multiplexerClass;
			break;
		// A type code not listed above matches no plug-in.
		default:
			return false;
		}

		if (cls.isInstance(plugin))
			return true;

		return false;
	}

	/**
	 * These caches are filled lazily by checkPlugInType and stay null until their type is first
	 * checked.
	 */
	static Class codecClass;
	static Class demultiplexerClass;
	static Class effectClass;
	static Class multiplexerClass;
	static Class rendererClass;

	static Class classForName(java.lang.String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			// This rethrows as an unchecked Error with the ClassNotFoundException as its cause.
			// checkPlugInType runs outside createPlugIn's try block, so the Error escapes
			// createJMFVideoRenderer.
			throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
		}
	}


}
