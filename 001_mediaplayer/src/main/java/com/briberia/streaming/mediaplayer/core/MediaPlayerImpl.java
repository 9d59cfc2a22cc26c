/*
 * Builds a media player from an XML layout and runs the viewer models that the layout declares.
 * setLayout parses the document and walks it from the top down. The root's attributes name the
 * player, DefaultProperties sets player properties, and SimpleGridLayout creates a UI container
 * whose GR rows and GD cells each place one Viewer, with the current row and column kept in two
 * shared fields. Each Viewer becomes a ViewerModel that is configured, initialized, added to the
 * container and stored in a list guarded by a lock object. doInit, doStart, doClose and doDispose
 * create, start, close and dispose that list, and when a model reports a stream-mapped event the
 * player tunes that model's RTP buffer.
 */
package com.briberia.streaming.mediaplayer.core;

import com.briberia.streaming.mediaplayer.core.control.ViewerModelAccessControl;
import com.briberia.streaming.mediaplayer.core.event.StreamMappedEvent;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEvent;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEventListener;
import com.briberia.streaming.mediaplayer.core.util.RtpMediaStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.media.control.BufferControl;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaPlayerImpl extends MediaPlayer
    implements GDAttributes, ViewerAttributes, ViewerModelEventListener
{
  private final static Logger log = Logger.getLogger(MediaPlayerImpl.class);

  /**
   * Built by processLayoutNode_SimpleGridLayout. It stays null until a layout with a
   * SimpleGridLayout node has been set, and each such layout replaces it.
   */
  private ViewerUIContainer _vc = null;
  /**
   * Holds the models created from Viewer nodes, in document order. It is null before doInit and
   * after doDispose. The lifecycle methods check for null and return early, but layout processing
   * adds to the list directly, so doInit must run before setLayout.
   */
  private Vector            vecViewerModels;
  /**
   * doInit, doDispose, doStart and doClose all hold this lock while they read or replace
   * vecViewerModels.
   */
  private Object            vecViewerModelsLock = new Object();

  // ------------------------- Layout node names ---------------------------  

  private final static String ROOT_NODE_NAME = "MirandaMediaPlayerLayout";
  private final static String LAYOUT_VERSION_KEY = "version";
  private final static String LAYOUT_VERSION_VALUE = "1.0";
  private final static String LAYOUT_NAME_KEY = "name";

  private final static String DEFAULT_PROPERTIES_NODE_NAME = "DefaultProperties";

  private final static String SIMPLE_GRID_LAYOUT_NODE_NAME = "SimpleGridLayout";

  private final static String PREF_NODE_NAME = "PREF";
  private final static String PREF_NAME_KEY = "name";

  private final static String GR_NODE_NAME = "GR";

  // private variables local to SimpleGridLayout XML layout processing
  private int layoutRowNumber;
  /**
   * Grid cursor shared by the GR and GD handlers. The row advances after each GR and the column
   * advances after each GD by that cell's gridwidth. gridx and gridy attributes move the cursor to
   * a new position.
   */
  private int layoutColNumber;

  // ---------------------------------------------------------------------------

  public MediaPlayerImpl()
  {
    super();
  }

  /**
   * Returns the container built from the last SimpleGridLayout node, or null if no layout has set
   * one.
   */
  public ViewerUIContainer getLayoutViewerUIContainer()
  {
    return _vc;
  }

  public void setLayout(InputStream xmlLayout)
    throws Exception
  {
    // Namespace awareness is required because child elements are matched by getLocalName, which
    // DOM returns as null for nodes parsed without namespace support. Text and other non-element
    // nodes also give null, and the handlers skip them that way.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    if (!factory.isNamespaceAware())
    {
      factory.setNamespaceAware(true);
    }
    factory.setIgnoringElementContentWhitespace(true);
    // do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // setFeature throws ParserConfigurationException when the underlying parser does not recognize
    // a feature, and that exception propagates out of setLayout. All the features are set before
    // newDocumentBuilder so that the builder is created with them.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    // 2. Using factory get an instance of document builder
    DocumentBuilder builder = factory.newDocumentBuilder();

    // 3. Parse the XML file, get DOM tree
    Document document = builder.parse(xmlLayout);
    // Each top-level node of the parsed document is handed to processLayoutInfo, which throws
    // IOException for any node not named as the layout root.
    NodeList nodes = document.getChildNodes();
    for (int i = 0; i < nodes.getLength(); ++i)
    {
      Node node = nodes.item(i);
      if (node == null)
      {
        throw new IOException("XML File parsing failed!");
      }
      setLayout(node);
    }
  }
  
  /**
   * Accepts an already parsed DOM node, which must itself be the layout root element.
   */
  public void setLayout(Node layout)
    throws IOException, TransformerException
  {
    processLayoutInfo(layout);
  }

  /**
   * The player supplies no ViewerUI of its own; the viewers' UIs are held in the container
   * returned by getLayoutViewerUIContainer.
   */
  protected ViewerUI initViewerUI()
  {
    return null;
  }

  /**
   * Creates a fresh, empty model list, so any models from an earlier layout are no longer
   * referenced here.
   */
  protected void doInit()
  {
    log.debug("doInit - Initializing MediaPlayer");
    synchronized (vecViewerModelsLock)
    {
      vecViewerModels = new Vector();
    }
  }

  protected void doDispose()
  {
    // Disposes each model, then clears the list and sets it to null, so later doStart and doClose
    // calls log a message and return without touching the models.
    log.debug("doDispose - Disposing all ViewerModels and other resources");
    synchronized (vecViewerModelsLock)
    {
      if (vecViewerModels == null)
      {
        log.debug("doDispose - Not initialized!");
        return;
      }
      for (Iterator it = vecViewerModels.iterator();
           it.hasNext(); ((ViewerModel)it.next()).dispose());
      vecViewerModels.clear();
      vecViewerModels = null;
    }
  }

  protected void doStart() 
  {
    log.debug("doStart - Starting all ViewerModels");
    synchronized (vecViewerModelsLock)
    {
      if (vecViewerModels == null)
      {
        log.error("doStart - Not initialized!");
        return;
      }
      // One starter thread is created per model, so the models start in parallel. The array is
      // sized to the list, and i counts the threads that have been created.
      final Thread[] threads = new Thread[vecViewerModels.size()];
      int i = 0;
      for (Iterator it = vecViewerModels.iterator(); it.hasNext();)
      {
        final ViewerModel vm = (ViewerModel)it.next();
        // The listener is registered before start, so events the model raises while starting
        // already reach viewerModelEventUpdate.
        vm.addViewerModelEventListener(this);
        String vmType = vm.getMediaType();
        String vmName = vm.getViewerName();
        String threadName;
        // An unnamed model is identified by its type and hex identity hash, as in type@hash,
        // instead of type:name.
        if (vmName == null)
        {
          threadName = "ViewerModel starter thread (" + vmType + '@' + 
                       Integer.toHexString(vm.hashCode()) + ')';
        }
        else
        {
          threadName = "ViewerModel starter thread (" + vmType + ':' +
                       vmName + ')';
        }
        try
        {
          threads[i] = new Thread(threadName)
          {
            public void run()
            {
              vm.start();
            }
          };
          // i is incremented before start() runs, so a thread whose start throws is still counted
          // and later joined. Joining a thread that never started returns at once.
          threads[i++].start();
        }
        catch (Exception e)
        {
          log.error(e);
        }
      }
      // Waits for every thread while still holding the lock. doStart therefore returns only after
      // each vm.start() has returned, and no other lifecycle method can run in the meantime.
      // Interrupts and other join failures are ignored.
      int num = i;
      for (i = 0; i < num; ++i)
      {
        try
        {
          threads[i].join();
        }
        catch (Exception e)
        {
        }
      }
    }
  }
    
  protected void doClose()
  {
    // Closes each model but keeps the list, so a later doDispose still disposes the same models.
    log.debug("doClose - Closing all ViewerModels");
    synchronized (vecViewerModelsLock)
    {
      if (vecViewerModels == null)
      {
        log.debug("doDispose - Not initialized!");
        return;
      }
      for (Iterator it = vecViewerModels.iterator();
           it.hasNext(); ((ViewerModel)it.next()).close());
    }
  }
  // --------------------------- Inherited from ViewerModelEventListener ---------------------------

  public void viewerModelEventUpdate(ViewerModelEvent event)
  {
    // Only StreamMappedEvent is handled. If the event's source is not a ViewerModel, the cast
    // fails and the exception is logged below.
    if (event instanceof StreamMappedEvent)
    {
      try
      {
        ViewerModel vm = (ViewerModel)event.getSource();
        // The delay comes from the model's BufferMinimumThreshold property, normally set by a PREF
        // node. If the property is absent, the buffer is left unchanged.
        String delayStr = vm.getProperty("BufferMinimumThreshold");
        if (delayStr != null)
        {
          Object[] controls = vm.getControls();
          if (controls != null)
          {
            // Only the first RtpBufferControl among the model's controls is configured; the loop
            // breaks after it.
            for (int i = 0; i < controls.length; ++i)
            {
              Object control = controls[i];
              if (control instanceof RtpMediaStreamReader.RtpBufferControl)
              {
                RtpMediaStreamReader.RtpBufferControl bc = (RtpMediaStreamReader.RtpBufferControl)control;
                // A non-numeric value throws NumberFormatException, which is caught and logged
                // below. For example, "500" enables the threshold, sets the buffer length to 1500
                // and sets the minimum threshold to 500.
                int delay = Integer.parseInt(delayStr);
                log.debug("viewerModelEventUpdate - RTP stream delay=" + delay);
                BufferControl bufferControl = bc.bufferControl;
                bufferControl.setEnabledThreshold(true);
                bufferControl.setBufferLength(delay + 1000);
                bufferControl.setMinimumThreshold(delay);
                break;
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        log.error("viewerModelEventUpdate", e);
      }
    }
  }

  /**
   * The model list is exposed to callers only through this single access adaptor.
   */
  public Object[] getControls()
  {
    return new Object[] { new ViewerModelAccessAdaptor() };
  }
  
  public String getMediaType()
  {
    return "<unknown>";
  }

  // ------------------------------- Layout processing stuff ----------------------------

  // processes the MirandaMediaPlayerLayout root node of a layout document
  private void processLayoutInfo(Node root)
    throws IOException, TransformerException
  {
        
    // The two flags let only the first DefaultProperties child and the first SimpleGridLayout
    // child take effect. Repeats are logged and ignored.
    final String parseError = "Unexpected XML parsing result: ";  
    boolean      hasSeenDefaultProperties = false;
    boolean      hasSeenSimpleGridLayout = false;
    String       tmp = root.getNodeName();

    // The root is matched on its full node name, including any prefix, while children are matched
    // by local name.
    if ((tmp == null) ||
        (!tmp.equals(ROOT_NODE_NAME)))
    {
      throw new IOException(parseError +
                            "root node must be a " + ROOT_NODE_NAME + 
                            " and instead it's " + tmp);
    }
    
    // process attributes (version and name)
    NamedNodeMap rootAttributes = root.getAttributes();
    if (rootAttributes != null)
    {
      Node aNode = rootAttributes.getNamedItem(LAYOUT_VERSION_KEY);
      if (aNode != null)
      {
        tmp = aNode.getNodeValue();
        // A missing or different version value only logs a warning, and parsing continues.
        if ((tmp == null) ||
            (!tmp.equals(LAYOUT_VERSION_VALUE)))
        {
          log.warn("processLayoutInfo - Layout version in the file (" + 
                   tmp + ") not equal to currently supported version (" + 
                   LAYOUT_VERSION_VALUE + ")");
        }
      }
      // Without a name attribute the viewer name is left unchanged. "noname" is used only when the
      // attribute has a null value or the root has no attribute map.
      aNode = rootAttributes.getNamedItem(LAYOUT_NAME_KEY);
      if (aNode != null)
      {
        tmp = aNode.getNodeValue();
        if (tmp == null)
        {
          setViewerName("noname");
        }
        else
        {
          setViewerName(tmp);
        }
      }
    }
    else
    {
      log.warn("processLayoutInfo - No root attributes in " + root);
      setViewerName("noname");
    } 
    
    // processAttributes done - now go through and process children
    NodeList vec = root.getChildNodes();
    // A root with no children leaves only the name set; no container is created and no models are
    // added.
    if ((vec == null) ||
        (vec.getLength() <= 0))
    {
      return;
    }
    
    for (int i = 0; i < vec.getLength(); ++i)
    {
      Node child = vec.item(i);
      tmp = child.getLocalName();
      if (tmp != null)
      {
        if (tmp.equals(DEFAULT_PROPERTIES_NODE_NAME))
        {
          if (hasSeenDefaultProperties)
          {
            log.warn("processLayoutInfo - Layout root node contains more than one " +
                     DEFAULT_PROPERTIES_NODE_NAME + " node");
          }
          else
          {
            hasSeenDefaultProperties = true;
            processLayoutNode_DefaultProperties(child);
          }
        }
        else if (tmp.equals(SIMPLE_GRID_LAYOUT_NODE_NAME))
        {
          if (hasSeenSimpleGridLayout)
          {
            log.warn("processLayoutInfo - Layout root node contains more than one " +
                     SIMPLE_GRID_LAYOUT_NODE_NAME + " node");
          }
          else
          {
            hasSeenSimpleGridLayout = true;
            processLayoutNode_SimpleGridLayout(child);
          }
        }
        else
        {
          log.warn("Layout root node has unexpected child (" + tmp + ")");
        }
      }
    }
  }

  /**
   * Each PREF child becomes a property of the player itself. The key comes from the PREF's name
   * attribute and the value from its first child node.
   */
  private void processLayoutNode_DefaultProperties(Node node)
    throws IOException, TransformerException
  {
    NodeList vec = node.getChildNodes();
    if (vec == null)
    {
      return;
    }
        
    for (int i = 0; i < vec.getLength(); ++i)
    {
      Node child = vec.item(i);
      String tmp = child.getLocalName();
      if (tmp != null)
      {
        if (tmp.equals(PREF_NODE_NAME))
        {
          // get Properties: key, value format
          String key = child.getAttributes().getNamedItem(PREF_NAME_KEY).getNodeValue();
          String val = child.getFirstChild().getNodeValue();
          if (key != null)
          {
            setProperty(key, val);
          }
        }
        else
        {
          log.warn("processLayoutNode_" + DEFAULT_PROPERTIES_NODE_NAME + 
                   " - Layout " + DEFAULT_PROPERTIES_NODE_NAME + " node has unexpected child: " + tmp);
        }
      }
    }
  }
    
  private void processLayoutNode_SimpleGridLayout(Node node)
    throws IOException, TransformerException
  {
    NodeList vec = node.getChildNodes();
    if (vec == null)
    {
      throw new IOException("Unexpected XML parsing result: " + 
                            SIMPLE_GRID_LAYOUT_NODE_NAME + " node has no children");
    }
        
    // 1. create a viewer UI container
    _vc = MMPRegistry.createViewerUIContainer(SIMPLE_GRID_LAYOUT_NODE_NAME);
    
    // This case throws IllegalStateException, unlike the IOException used for layout format
    // errors.
    if (_vc == null)
    {
      throw new IllegalStateException("ViewerUIFactory returns null ViewerUIContainer");
    }
        
    // 2. process children and add them to ViewerUIContainer
    layoutRowNumber = 0;
    // Row and column restart at 0 for each grid.
    layoutColNumber = 0;
    for (int i = 0; i < vec.getLength(); ++i)
    {
      Node child = vec.item(i);
      String tmp = child.getLocalName();
      if (tmp != null)
      {
        // ---- GR node processing ----
        if (tmp.equals(GR_NODE_NAME))
        {
          processLayoutNode_GR(child);
          // The row advances after the cells, so a gridy override inside a row carries forward.
          // For example, gridy="3" in the second GR places the third GR at row 4.
          layoutRowNumber++;
        }
        else
        {
          log.warn("processLayoutNode_" + SIMPLE_GRID_LAYOUT_NODE_NAME + 
                   " - node has unexpected child (" + tmp + ")");
        }
      }
    }
  }
    
  private void processLayoutNode_GR(Node node)
    throws IOException, TransformerException
  {
    NodeList vec = node.getChildNodes();
    if (vec == null)
    {
      throw new IOException("Unexpected XML parsing result: " +
                            GR_NODE_NAME + " node has no children");
    }
        
    // Each row starts at column 0, and processLayoutNode_GD moves the column past each cell by its
    // gridwidth.
    layoutColNumber = 0;
    for (int i = 0; i < vec.getLength(); ++i)
    {
      Node child = vec.item(i);
      String tmp = child.getLocalName();
      if (tmp != null)
      {
        // ---- GD node processing ----
        if (tmp.equals("GD"))
        {
          processLayoutNode_GD(child);
        }
        else
        {
          log.warn("processLayoutNode_" + GR_NODE_NAME + 
                   " - node has unexpected child (" + tmp + ")");
        }
      }
    }
  }
    
  /**
   * Builds one cell's constraints from its attributes. Attributes that are absent keep the values
   * of a new SimpleGridLayoutConstraints. A malformed number or an unknown anchor or fill aborts
   * the whole layout with IOException.
   */
  private void processLayoutNode_GD(Node node)
    throws IOException, TransformerException
  {
    boolean hasSeenViewer = false;
        
    SimpleGridLayoutConstraints _sglc = new SimpleGridLayoutConstraints();

    // 1. process attributes
    NamedNodeMap nodeAttributes = node.getAttributes();
    Node tmp;
    
    if ((tmp = nodeAttributes.getNamedItem("width")) != null)
    {
      try
      {
        _sglc.width = Integer.parseInt(tmp.getNodeValue());
      } 
      catch (NumberFormatException e)
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property width is not an integer");
      }
    }
    
    if ((tmp = nodeAttributes.getNamedItem("height")) != null)
    {
      try
      {
        _sglc.height = Integer.parseInt(tmp.getNodeValue());
      } 
      catch (NumberFormatException e)
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property height is not an integer");
      }
    }

    if ((tmp = nodeAttributes.getNamedItem("gridx")) != null)
    {
      try
      {
        // gridx and gridy do not go straight into the constraints. They move the shared cursor,
        // which also shifts the cells that follow in the row and, for gridy, the rows that follow.
        layoutColNumber = Integer.parseInt(tmp.getNodeValue());
      } 
      catch (NumberFormatException e)
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property gridx is not an integer");
      }
    }

    if ((tmp = nodeAttributes.getNamedItem("gridy")) != null)
    {
      try
      {
        layoutRowNumber = Integer.parseInt(tmp.getNodeValue());
      } 
      catch (NumberFormatException e)
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property gridy is not an integer");
      }
    }

    if ((tmp = nodeAttributes.getNamedItem("gridwidth")) != null)
    {
      try
      {
        _sglc.gridwidth = Integer.parseInt(tmp.getNodeValue());
      } 
      catch (NumberFormatException e)
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property gridwidth is not an integer ");
      }
    }

    if ((tmp = nodeAttributes.getNamedItem("gridheight")) != null)
    {
      try
      {
        _sglc.gridheight = Integer.parseInt(tmp.getNodeValue());
      } 
      catch (NumberFormatException e)
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property gridheight is not an integer");
      }
    }

    if ((tmp = nodeAttributes.getNamedItem("weightx")) != null)
    {
      try
      {
        // Weights are parsed as doubles, so fractional values such as "0.5" are accepted.
        _sglc.weightx = Double.parseDouble(tmp.getNodeValue());
      } 
      catch (NumberFormatException e)
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property weightx is not an integer");
      }
    }

    if ((tmp = nodeAttributes.getNamedItem("weighty")) != null)
    {
      try
      {
        _sglc.weighty = Double.parseDouble(tmp.getNodeValue());
      } 
      catch (NumberFormatException e)
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property weighty is not an integer");
      }
    }

    // anchor codes as in java.awt.GridBagConstraints
    if ((tmp = nodeAttributes.getNamedItem("anchor")) != null)
    {
      // Matching is case-insensitive because of toUpperCase. For example, "northWest" gives 18,
      // the GridBagConstraints.NORTHWEST code.
      String value = tmp.getNodeValue().toUpperCase();
      if (value.equals("EAST"))
      {
        _sglc.anchor = 13;
      }
      else if (value.equals("WEST"))
      {
        _sglc.anchor = 17;
      }
      else if (value.equals("NORTH"))
      {
        _sglc.anchor = 11;
      }
      else if (value.equals("NORTHEAST"))
      {
        _sglc.anchor = 12;
      }
      else if (value.equals("NORTHWEST"))
      {
        _sglc.anchor = 18;
      }
      else if (value.equals("SOUTH"))
      {
        _sglc.anchor = 15;
      }
      else if (value.equals("SOUTHEAST"))
      {
        _sglc.anchor = 14;
      }
      else if (value.equals("SOUTHWEST"))
      {
        _sglc.anchor = 16;
      }
      else if (value.equals("CENTER"))
      {
        _sglc.anchor = 10;
      }
      else
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property anchor has unknown value \"" + value + "\"");
      }
    }

    // fill codes as in java.awt.GridBagConstraints
    if ((tmp = nodeAttributes.getNamedItem("fill")) != null)
    {
      // Also case-insensitive. For example, "horizontal" gives 2, the
      // GridBagConstraints.HORIZONTAL code.
      String value = tmp.getNodeValue().toUpperCase();
      if (value.equals("BOTH"))
      {
        _sglc.fill = 1;
      }
      else if (value.equals("HORIZONTAL"))
      {
        _sglc.fill = 2;
      }
      else if (value.equals("VERTICAL"))
      {
        _sglc.fill = 3;
      }
      else
      {
        throw new IOException("Unexpected XML parsing result: " + 
                              "GD node property fill has unknown value " + value);
      }
    }

    // 2. Set gridx and gridy parameters
    _sglc.gridx = layoutColNumber;
    _sglc.gridy = layoutRowNumber;

    // 3. process GD child
    NodeList vec = node.getChildNodes();
    if (vec == null)
    {
      log.warn("Unexpected XML parsing result: " + 
               "GD node has no children");
      return;
    }
        
    // Only the first Viewer child is used. The loop stops once that Viewer has been processed, so
    // later children, including further Viewer nodes, are neither processed nor warned about.
    for (int i = 0; (hasSeenViewer == false) && (i < vec.getLength()); ++i)
    {
      Node child = vec.item(i);
      String childName = child.getLocalName();
      if (childName != null)
      {
        if (childName.equals(VIEWER_NODE_NAME))
        {
          processLayoutNode_Viewer(child, _sglc);
          hasSeenViewer = true;
        }
        else
        {
          log.warn("Layout GD node has unexpected child (" + childName + ")");
        }
      }
    }
    // Moves the cursor past this cell whether or not the cell held a Viewer. For example, cells
    // with gridwidth 2 and 1 in one row are placed at columns 0 and 2, leaving the cursor at 3.
    layoutColNumber += _sglc.gridwidth;
  }
    
  /**
   * Turns a Viewer node into a model. The type attribute selects the implementation through the
   * registry, PREF children become the model's properties, and the name is passed to initialize.
   * The model's UI is then placed in the container at this cell.
   */
  private void processLayoutNode_Viewer(Node node, SimpleGridLayoutConstraints sglc)
    throws IOException, TransformerException
  {
    ViewerModel _vm;
    ViewerUI    _viewerUI;

    // 1. Attributes "type" and "name" are obligatory
    NamedNodeMap nodeAttributes = node.getAttributes();
    String viewer_type;
    String viewer_name;
    Node attr;

    if (((attr = nodeAttributes.getNamedItem(VIEWER_TYPE_KEY)) == null) ||
        ((viewer_type = attr.getNodeValue()) == null))
    {
      throw new IOException("Unexpected XML parsing result: " + 
                            "GD node didn't specify property " + VIEWER_TYPE_KEY);
    }
        
    if (((attr = nodeAttributes.getNamedItem(VIEWER_NAME_KEY)) == null) ||
        ((viewer_name = attr.getNodeValue()) == null))
    {
      throw new IOException("Unexpected XML parsing result: " + 
                            "GD node didn't specify property " + VIEWER_NAME_KEY);
    }
        
    // 2. create viewer model
    _vm = MMPRegistry.createViewerModel(viewer_type);
        
    // 3. process Viewer's children
    NodeList vec = node.getChildNodes();
    if (vec != null)
    {
      for (int i = 0; i < vec.getLength(); ++i)
      {
        Node child = vec.item(i);
        String tmp = child.getLocalName();
        if (tmp != null)
        {
          // ---- PREF node processing ----
          if (tmp.equals(PREF_NODE_NAME))
          {
            String key = child.getAttributes().getNamedItem(PREF_NAME_KEY).getNodeValue();
            // A PREF with no child node, or whose name or value is null, sets nothing.
            String val = (child.getFirstChild() == null) ?
              null :
              child.getFirstChild().getNodeValue();
            if ((key != null) &&
                (val != null))
            {
              _vm.setProperty(key, val);
            }
          }
          else
          {
            log.warn("Layout " + VIEWER_NODE_NAME +
                     " node has unexpected child (" + tmp + ")");
          }
        }
      }
    }
        
    // 4. Initialize ViewerModel 
    _vm.initialize(viewer_name);
        
    // The model is linked to this player only after its properties are set and it has been
    // initialized.
    _vm.setParent(this);

    // 5. get ViewerUI and add it to ViewerUIContainer
    _viewerUI = _vm.getViewerUI();
    // This relies on _vc, which processLayoutNode_SimpleGridLayout creates before any cell is
    // processed. If any earlier step throws, the model is neither placed in the container nor
    // stored in the list.
    _vc.add(_viewerUI, sglc.clone());
        
    // 6. store viewer models
    vecViewerModels.add(_vm);
  }
  
  class ViewerModelAccessAdaptor implements ViewerModelAccessControl
  {
    public List getViewerModels()
    {
      // The copy is taken before wrapping, so models added later do not appear in the returned
      // list, and callers cannot change the player's own list.
      Vector vec = (Vector)vecViewerModels.clone();
      return (Collections.unmodifiableList(vec));
    }
  } 
}
