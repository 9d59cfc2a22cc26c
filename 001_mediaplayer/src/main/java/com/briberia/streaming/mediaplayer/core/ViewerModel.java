package com.briberia.streaming.mediaplayer.core;

import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEvent;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.media.Controls;

import org.apache.log4j.Logger;

/**
 * This is a base class for all viewer models.<br>
 * The model keeps tracks of the properties used to instantiate itself.
 */
public abstract class ViewerModel implements ConsoleChannel.ConsoleChannelListener {

    /**
     * Messages from this class are written through the console channel below, not through this
     * logger directly.
     */
    private static final Logger logger = Logger.getLogger(ViewerModel.class);
    private ConsoleChannel log = new ConsoleChannel(logger);

    public void onConsoleEvent(int EventType, Object Sender, Throwable Error) {
        // default behavoiur - do nothing
    }

    /**
     * Registers a listener for the console messages of this model
     *
     * @param in_listener the listener to add
     */
    public void addConsoleListener(ConsoleChannel.ConsoleChannelListener in_listener) {
        // Listeners are registered on this model's own console channel.
        log.addConsoleListener(in_listener);
    }

    /**
     * This is the property used to store the source URL used to create this mdoel
     */
    public static final String PROP_SourceUrl = "SourceURL";
    /**
     * This is the property used to store the control URL used to create this model
     */
    public static final String PROP_ControlUrl = "ControlURL";
    /**
     * This is the property used to store the type of media viewer used when this model was created
     */
    public static final String PROP_OrigViewerType = "OrigViewerType";
    /**
     * This property stores the name of the viewer that uses this ViewerModel
     */
    private String viewerName;
    /**
     * This flag is set to true when the model is initialized
     */
    private boolean initialized = false;
    /**
     * Properties for this model
     */
    private HashMap properties = new HashMap();
    /**
     * The viewerUI associated with this model
     */
    private ViewerUI _viewerUI;
    /**
     * The vector contain the list of the listeners
     */
    private Vector vecListeners;
    /**
     * The parent of the model
     */
    private ViewerModel parent;

    /**
     * This method is called to obtain the media type which the viewer models can support. Some viewers have controls
     * per media type.
     *
     * @return the media type supported by the viewer model.
     */
    public abstract String getMediaType();

    /**
     * Called to let the viewer model to perform additional initialization tasks. This model is called after the
     * viewerName and the properties are set, and should not throw an exception (but it can).<br>
     * Any child class should override this call and initialize the ViewerModel
     */
    protected abstract void doInit();

    /**
     * This method must ensure that all resources allocated in the doInit() method are freed.<br>
     * The exception must be caught and not thrown.
     */
    protected abstract void doDispose();

    /**
     * This method should call any logic required to "start" the viewer model
     */
    protected abstract void doStart();

    /**
     * This method should call any logic required to "close" the viewer model
     */
    protected abstract void doClose();

    /**
     * This method is called to obtain control access to a viewer model.
     *
     * @return an array of all the control objects supported by this model.
     */
    public abstract Object[] getControls();

    /**
     * implemented by the subclass to provide access to the viewerUI
     *
     * @return the viewerUI of this model
     * @see getViewerUI()
     */
    protected abstract ViewerUI initViewerUI();

    /**
     * Constructor for this model.
     */
    public ViewerModel() {
        initialized = false;
    }

    /**
     * sets the viewer name associated with this model
     *
     * @param viewerName
     * @see getViewerName()
     */
    public void setViewerName(String viewerName) {
        // This can be set before initialize, but initialize overwrites it with its own argument.
        this.viewerName = viewerName;
    }

    /**
     * Returns the viewer name associated with this model
     *
     * @return the viewer name associated with this model
     */
    public String getViewerName() {
        return viewerName;
    }

    /**
     * Initialize the model after creation, and before the model is actually used. This method calls doInit which must
     * (in theory) initialize the connection to the source URL. An exception thrown by doInit is logged and the model
     * is still marked as initialized.<br>
     * All validation of properties should be don in here.
     *
     * @param viewerName
     */
    public final void initialize(String viewerName) {
        // A second call is ignored, so doInit runs once per initialization. dispose() clears the
        // flag, after which initialize may run again.
        if (initialized) {
            return;
        }

        // set the name of the viewer
        this.viewerName = viewerName;

        // execute the child model initialization
        try {
            // This runs before the listener vector exists and before the flag is set. Events fired
            // from doInit are dropped, and adding listeners from it throws IllegalStateException.
            doInit();
        } catch (Exception ex) {
            // A failed doInit does not stop initialization; the model is still marked initialized.
            log.error("[initialize] Unhandled exception in doInit()", ex);
        }

        // creates a vector to contains the listeners
        vecListeners = new Vector();

        // indicate that this viewer model is now nitiliazed
        this.initialized = true;
    }

    /**
     * Check if this viewer model is initialized
     *
     * @return true if is initialized
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Called to allow the viewer model to free up any resources used by the model, as it is no longer used.<br>
     * This method should not throw an exception. Exceptions thrown by doDispose() or by the viewerUI are logged. This
     * method in addition will call dispose() on the viewerUI.
     */
    public final void dispose() {
        // call the doiDispose method on the child 
        try {
            // Subclass resources are released first. A failure here is only logged, so the UI and
            // the listeners are still cleaned up.
            doDispose();
        } catch (Exception ex) {
            log.error("[dispose] Unhandled exception in doDispose()", ex);
        }

        if (_viewerUI != null) {
            // dispose of the viewer UI
            try {
                _viewerUI.dispose();
            } catch (Exception _ex) {
                log.error("[dispose] Unhandled exception in _viewerUI.dispose()", _ex);
            }
            // The UI is cleared even if its dispose threw, so getViewerUI after a new initialize
            // builds a fresh UI.
            _viewerUI = null;
        }
        if (vecListeners != null) {
            vecListeners.clear();
            vecListeners = null;
        }

        // Once this is cleared, listener registration and getViewerUI throw IllegalStateException
        // and fireViewerModelEvent does nothing until initialize runs again.
        this.initialized = false;
        // Without a parent, getProperty no longer falls back to the parent's values.
        this.parent = null;
    }

    /**
     * calls the doStart() method to start the model
     */
    public final void start() {
        doStart();
    }

    /**
     * calls the doClose() method to close the model
     */
    public final void close() {
        doClose();
    }

    /**
     * Register the parent of the ViewerModel.<br>
     * <br>
     * Typically, the parent of a ViewerModel is the model that created the children model.
     *
     * @param parent the parent of the current ViewerModel
     */
    public void setParent(ViewerModel parent) {
        this.parent = parent;
    }

    /**
     * Return the parent of the viewerModel
     *
     * @return the parent of the viewerModel. If the model has no parent it will return null
     */
    public ViewerModel getParent() {
        return this.parent;
    }

    /**
     * Returns the property for a given key.
     *
     * @param key
     * @return the property. Will return null if the key does not map to property.
     */
    public String getProperty(String key) {
        if (key == null) {
            throw new IllegalArgumentException("Property key can't be null");
        }

        // Keys are stored upper-cased, so lookups ignore case: "sourceurl" and PROP_SourceUrl
        // ("SourceURL") both read key "SOURCEURL".
        key = key.toUpperCase();
        String p = (String) properties.get(key);
        // A missing key, or one stored with a null value, is looked up up the parent chain. The
        // result is null only when no ancestor has it.
        if (p == null && parent != null) {
            // locate the property in the parent
            return parent.getProperty(key);
        }
        return p;
    }

    /**
     * Associates a property with a key on this viewer. Will override the value if it exists.
     *
     * @param key
     * @param value
     */
    public void setProperty(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("Property key can't be null");
        }

        key = key.toUpperCase();

        // Null values are accepted but read back as absent, so the parent's value shows through.
        properties.put(key, value);
    }

    /**
     * Return the ViewerUI for the media
     *
     * @return the media viewerUI
     */
    public ViewerUI getViewerUI() {
        // The UI can't be requested before initialize or after dispose.
        if (!initialized) {
            throw new IllegalStateException("ViewerModel not initialized");
        }

        // The UI is built lazily once and then cached. If initViewerUI throws, null is returned
        // and the next call tries again.
        if (_viewerUI == null) {
            try {
                _viewerUI = initViewerUI();
            } catch (Exception ex) {
                log.error("[getViewerUI] Unhandled exception in initViewerUI()", ex);
            }
        }

        return _viewerUI;
    }

    /**
     * This method is called to determine if this model an Unknown Model, displaying little information.
     *
     * @return true if the model was created for an unknown media type.
     */
    public boolean isUnknownViewerModel() {
        return false;
    }

    /**
     * Add a listeners for the viewer model events
     */
    public final void addViewerModelEventListener(ViewerModelEventListener vmel) {
        // check if the model is initilalized first
        if (!initialized) {
            throw new IllegalStateException("ViewerModel not initialized");
        }
        // Registration locks the vector that fireViewerModelEvent holds during a whole dispatch,
        // so it waits for any dispatch in progress.
        synchronized (vecListeners) {
            vecListeners.add(vmel);
        }
    }

    /**
     * Remove a listener for the viewer model events
     */
    public final void removeViewerModelEventListener(ViewerModelEventListener vmel) {
        // check if the model is initilalized first
        if (!initialized) {
            throw new IllegalStateException("ViewerModel not initialized");
        }
        synchronized (vecListeners) {
            vecListeners.remove(vmel);
        }
    }

    /**
     * Return a list containing all the cotnrols of the model abstracted as JMF compatible
     * controls
     *
     * @return a list containing all the cotnrols of the model abstracted as JMF compatible controls
     */
    public Controls[] getMediaControls() {
        // By default there are no JMF controls; subclasses that expose them override this.
        return null;
    }

    protected final void fireViewerModelEvent(ViewerModelEvent event) {
        // Events before initialize or after dispose are dropped without notice.
        if (!initialized || vecListeners == null) {
            return;
        }
        try {
            // A slow listener blocks registration from other threads for the whole dispatch. A
            // listener must not add or remove listeners from inside its callback. The iterator
            // then throws, the outer catch logs it, and the remaining listeners are skipped.
            synchronized (vecListeners) {
                ViewerModelEventListener vmel;
                for (Iterator it = vecListeners.iterator(); it.hasNext();) {
                    vmel = (ViewerModelEventListener) it.next();
                    // call the listener with a try catch block because
                    // each listener that generate an exception should not disturb the other
                    try {
                        vmel.viewerModelEventUpdate(event);
                    } catch (Exception ex) {
                        log.error("[ViewerModel.fireViewerModelEvent] Unhandled exception in " +
                                vmel.getClass().getName() + ".viewerModelEventUpdate()", ex);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("[ViewerModel.fireViewerModelEvent] Exception in ViewerModel.fireViewerModelEvent", ex);
        }
    }
}
