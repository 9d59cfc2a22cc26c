/*
 * Shows a stream's visual component on the default layer of a layered pane, with a transparent
 * text console over it on the palette layer. A ViewerModel drives it through an event listener: a
 * stream start swaps in the new visual component and hides the console, and a stream failure or
 * stop shows the console and writes a timestamped line. Console events from the model and from
 * this pane's ConsoleChannel are passed into the console, which trims its own text to a chosen
 * line buffer. A click with any button but the first opens a popup of console options and a
 * Properties item that builds, once, a frame holding the model's JMF control components and places
 * it under the viewer. initialize must run before events flow; dispose detaches the listener and
 * closes the controls frame.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.icontrol.common.gui.WindowLocationUtilities;
import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;
import com.briberia.streaming.mediaplayer.core.event.StreamFailedEvent;
import com.briberia.streaming.mediaplayer.core.event.StreamMappedEvent;
import com.briberia.streaming.mediaplayer.core.event.StreamStartedEvent;
import com.briberia.streaming.mediaplayer.core.event.StreamStoppedEvent;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEvent;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEventListener;
import com.briberia.streaming.mediaplayer.core.util.RtpMediaStreamReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.media.Control;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

public class StreamingViewerUI extends JLayeredPane implements ViewerUI, java.awt.event.WindowListener, ConsoleChannel.ConsoleChannelListener {
    private static final long serialVersionUID = 2036817625436736469L;
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(StreamingViewerUI.class);
    /**
     * Channel wrapping the log4j logger; listeners handed to addConsoleListener receive its
     * events, and the popup menu lets it add its own actions through triggerMenu.
     */
    private ConsoleChannel log = new ConsoleChannel(StreamingViewerUI.logger);
    /**
     * Read once at class load from a system property; when true the console starts hidden and
     * stream failures or stops never make it visible again.
     */
    private static final boolean LEAVE_CONSOLE_HIDDEN = Boolean.getBoolean("icontrol.streaming.console.hide");
    /**
     * Choices offered in the Buffer menu; the first entry is the console's starting trim size.
     */
    private static final int[] LINE_BUFFERS = new int[]{200, 500, 1000, 5000};
    private static final int FONT_COLOR_NAME_INDEX = 1;
    private static final int FONT_COLOR_INDEX = 0;
    /**
     * Each row holds a Color in column 0 and its menu label in column 1, the columns named by the
     * two index constants above.
     */
    private static final Object[][] FONT_COLORS = new Object[][]{{Color.WHITE, "White"},
        {Color.BLACK, "Black"}, {Color.GREEN, "Green"}, {Color.BLUE, "Blue"},
        {Color.RED, "Red"}};
    /**
     * Minimum gap between two accepted openings of the controls frame in formMouseReleased.
     */
    private static final long MIN_RIGHT_CLICK_INTERVAL_MILLIS = 500;

    /**
     * Registered with the model in initialize, so model console events end up in the on-screen
     * console, filtered by its level.
     */
    @Override
    public void onConsoleEvent(int EventType, Object in_obj, Throwable in_trw) {
        if (viewerConsole != null) {
            viewerConsole.displayEvent(EventType, in_obj, in_trw);
        }
    }

    @Override
    public void addConsoleListener(ConsoleChannel.ConsoleChannelListener in_listener) {
        log.addConsoleListener(in_listener);
    }

    /**
     * Transparent, scrollbar-free text overlay; every change to its text area is posted to the
     * event dispatch thread, so callers on any thread may write to it.
     */
    protected class StreamingViewerConsole extends JScrollPane {

        private static final long serialVersionUID = 8100745530804666246L;
        /**
         * Trim threshold: once the text exceeds twice this many lines, write keeps only the lines
         * from this index onward.
         */
        private int minLineBuffer = StreamingViewerUI.LINE_BUFFERS[0];
        /**
         * Events with a type below this level are dropped by displayEvent; it starts from the
         * channel's global level.
         */
        private int currentlevel = ConsoleChannel.getGlobalEventTypeLevel();
        private JTextArea textArea = new JTextArea();
        private boolean showExceptions = true;

        public StreamingViewerConsole() {
            super();
            textArea.setOpaque(false);
            textArea.setAutoscrolls(true);
            textArea.setEditable(false);
            getViewport().add(textArea);
            setOpaque(false);
            setBorder(null);
            getViewport().setOpaque(false);
            textArea.addMouseListener(new StreamingViewerMouseAdapter());
            textArea.setText("");
            setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            setVisible(!LEAVE_CONSOLE_HIDDEN);
        }

        public synchronized int getLevel() {
            return currentlevel;
        }

        /**
         * In global mode the stored level is read back from the channel rather than taken from the
         * argument, so the console follows whatever global level the channel actually holds.
         */
        public synchronized void setLevel(int in_CurrentLevel, boolean in_Global) {
            if (in_Global) {
                ConsoleChannel.setGlobalEventTypeLevel(in_CurrentLevel);
                currentlevel = ConsoleChannel.getGlobalEventTypeLevel();
            } else {
                currentlevel = in_CurrentLevel;
            }
        }

        public synchronized boolean isShowingExceptions() {
            return showExceptions;
        }

        /**
         * Posted to the event thread because it is called from model event callbacks, which need
         * not run on that thread.
         */
        public void enableDisplay(final boolean in_visible) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    setVisible(in_visible);
                }
            });
        }

        public synchronized void setShowExceptions(boolean in_Show) {
            showExceptions = in_Show;
        }

        /**
         * Trims first, then replaces or appends, all inside one posted task so the two steps never
         * interleave with another write.
         */
        private void write(final String msg, final boolean append) {

            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        int lineCount = textArea.getLineCount();
                        if (lineCount > minLineBuffer * 2 & lineCount >= minLineBuffer) {
                            int minLineOff = textArea.getLineStartOffset(minLineBuffer);
                            int endLineOff = textArea.getLineEndOffset(lineCount - 1);
                            // A BadLocationException from the offset lookups leaves the text
                            // untrimmed; the message is still written below.
                            textArea.setText(textArea.getText(minLineOff, endLineOff - minLineOff));
                        }
                    } catch (BadLocationException ble) {
                    }
                    if (!append) {
                        textArea.setText(msg);
                    } else {
                        textArea.append(msg);
                    }
                }
            });
        }

        /**
         * Replaces the whole text with an empty message; the trim step still runs first but has no
         * lasting effect.
         */
        public void clear() {
            write("", false);
        }

        /**
         * Prints the object's text, then the throwable's text as a separate timestamped line when
         * exceptions are shown and one was given.
         */
        public void displayEvent(int eventType, Object in_obj, Throwable in_trw) {
            if ((eventType) >= getLevel()) {
                out(in_obj.toString());
                if (isShowingExceptions() & in_trw != null) {
                    out(in_trw.toString());
                }
            }
        }

        public void out(Object in_msg) {
            // Each message becomes one line prefixed with the current time in the default locale's
            // medium time format.
            write('[' + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(System.currentTimeMillis())) + "] " + in_msg + "\n", true);
        }
    }

    /**
     * Popup that also acts as the channel's action sink, so triggerMenu can add items to it, each
     * enabled or disabled as the channel asks.
     */
    class StreamingViewerActionMenu extends javax.swing.JPopupMenu implements ConsoleChannel.ConsoleChannelAction {

        private static final long serialVersionUID = 300L;

        public Object addAction(javax.swing.Action in_action, boolean in_enabled) {
            JMenuItem m = add(in_action);
            m.setEnabled(in_enabled);
            return m;
        }
    }

    class StreamingViewerMouseAdapter extends MouseAdapter {

        /**
         * A new menu is built on every click so labels and disabled items reflect the console's
         * state at that moment: the current level and buffer size are greyed out and the show/hide
         * label matches visibility.
         */
        public void mouseClicked(final MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                StreamingViewerActionMenu popupMenu = new StreamingViewerActionMenu();

                JMenu consoleMenu = new JMenu("Console");
                consoleMenu.add(new javax.swing.AbstractAction("Copy to clipboard") {

                    private static final long serialVersionUID = 1866172484419898579L;

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent ae) {

                        viewerConsole.textArea.selectAll();
                        viewerConsole.textArea.copy();
                    }
                });

                String showHideMenu = (viewerConsole.isVisible() ? "Hide" : "Show");
                consoleMenu.add(new javax.swing.AbstractAction(showHideMenu) {

                    private static final long serialVersionUID = -6416470579099068384L;

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent ae) {
                        viewerConsole.setVisible(!viewerConsole.isVisible());
                    }
                });

                consoleMenu.add(new javax.swing.AbstractAction("Clear") {

                    private static final long serialVersionUID = 1525746150782125793L;

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent ae) {
                        viewerConsole.clear();
                    }
                });

                JMenu colorMenu = new JMenu("Color");
                // Only the first row is checked, and only when assertions are enabled.
                assert (FONT_COLORS[0][0] instanceof Color);
                assert (FONT_COLORS[0][1] instanceof String);
                for (int i = 0; i < FONT_COLORS.length; i++) {
                    final int j = i;
                    colorMenu.add(new javax.swing.AbstractAction((String) FONT_COLORS[j][1]) {

                        private static final long serialVersionUID = -2248060887283638136L;

                        @Override
                        public void actionPerformed(java.awt.event.ActionEvent ae) {
                            viewerConsole.textArea.setForeground((Color) FONT_COLORS[j][0]);
                        }
                    });
                }

                // Choose the console level
                JMenu levelMenu = new JMenu("Level");
                // Offers event types 1 to 4 by their channel names; the item for the console's
                // current level is disabled.
                for (int i = 1; i <= 4; i++) {
                    final int j = i;
                    JMenuItem newItem = levelMenu.add(new javax.swing.AbstractAction(ConsoleChannel.EventTypesName[j]) {

                        private static final long serialVersionUID = -1504624971307704334L;

                        @Override
                        public void actionPerformed(java.awt.event.ActionEvent ae) {
                            // The Shift state comes from the click that opened the menu, not from
                            // the menu selection, and holding it makes the level global.
                            viewerConsole.setLevel(j, e.isShiftDown());
                        }
                    });
                    newItem.setEnabled(viewerConsole.getLevel() != j);
                }

                JMenu bufferMenu = new JMenu("Buffer");
                for (int i = 0; i < LINE_BUFFERS.length; i++) {
                    final int j = i;
                    JMenuItem newItem = bufferMenu.add(new javax.swing.AbstractAction(LINE_BUFFERS[i] + " lines") {

                        private static final long serialVersionUID = -6065851792397180816L;

                        @Override
                        public void actionPerformed(java.awt.event.ActionEvent ae) {
                            // Takes effect at the next write, which trims against the new size.
                            viewerConsole.minLineBuffer = LINE_BUFFERS[j];
                        }
                    });
                    newItem.setEnabled(viewerConsole.minLineBuffer != LINE_BUFFERS[j]);
                }

                // Assemble console menu structure
                consoleMenu.addSeparator();
                consoleMenu.add(colorMenu);
                consoleMenu.add(levelMenu);
                consoleMenu.add(bufferMenu);
                // Lets the console channel contribute its own actions to the popup before the
                // fixed items are added.
                log.triggerMenu(popupMenu);
                consoleMenu.addSeparator();
                onConsoleEvent(0, popupMenu, null);
                popupMenu.addSeparator();


                // Calls formMouseReleased with the original click, so the controls open only if
                // that click carried the third button and a visual component exists.
                JMenuItem newItem = popupMenu.add(new javax.swing.AbstractAction("Properties...") {

                    private static final long serialVersionUID = -5990644727443308624L;

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent ae) {
                        formMouseReleased(e);
                    }
                });
                // Building the frame here, just to decide whether the item is enabled, means the
                // controls frame is created and cached the first time the menu opens.
                newItem.setEnabled(createControlsFrame() != null);
                popupMenu.add(consoleMenu);

                java.awt.Point p = new java.awt.Point(e.getPoint());

                // Shown at the click point relative to whichever component was clicked: the
                // console text, this pane or the visual component.
                popupMenu.show((Component) e.getSource(), p.x, p.y);

            }
        }
    }

    /**
     * Bridges model events to this pane: start swaps components and hides the console, failure and
     * stop reveal it with a message, mapping is ignored and any other type is logged as a warning.
     */
    class MyViewerModelEventListener implements ViewerModelEventListener {

        @Override
        public void viewerModelEventUpdate(ViewerModelEvent event) {

            if (event instanceof StreamStartedEvent) {
                StreamStartedEvent sse = (StreamStartedEvent) event;
                java.awt.Component nvc = sse.getVisualComponent();
                // Only a different component triggers a swap, so a restart with the same component
                // keeps it in place.
                if (nvc != visualComponent) {
                    if (log.isDebugEnabled()) {
                        log.debug("MyViewerModelEventListener.viewerModelEventUpdate - nvc" + (nvc == null ? null : nvc.getClass()));
                        log.debug("MyViewerModelEventListener.viewerModelEventUpdate - visualComponent" + (visualComponent == null ? null : visualComponent.getClass()));
                    }

                    replaceVisualComponent(nvc);
                    if (log.isDebugEnabled()) {
                        log.debug("MyViewerModelEventListener.viewerModelEventUpdate - new visualComponent" + (visualComponent == null ? null : visualComponent.getClass()));
                    }

                }
                // Hides the console by default; subclasses can override notifyStreamStarted to
                // change that.
                notifyStreamStarted();

                // The tooltip is refreshed with the model's SourceURL property on the event
                // thread; any exception there is ignored and leaves the old tooltip.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (parent != null) {
                                String txt = "<html><body>" + parent.getProperty("SourceURL") + "</body></html>";
                                setToolTipText(txt);
                                revalidate();
                                repaint();
                            }
                        } catch (Exception e) {
                        }
                    }
                });

            } else if (event instanceof StreamFailedEvent) {
                StreamFailedEvent sfe = (StreamFailedEvent) event;
                // The message is written even when the console is kept hidden, so it is there if
                // the user shows the console from the menu.
                if (!LEAVE_CONSOLE_HIDDEN) {
                    viewerConsole.enableDisplay(true);
                }
                viewerConsole.out("Stream failed: " + sfe.getMessage());
            } else if (event instanceof StreamStoppedEvent) {
                if (!LEAVE_CONSOLE_HIDDEN) {
                    viewerConsole.enableDisplay(true);
                }
                viewerConsole.out("Stream stopped");
            } else if (event instanceof StreamMappedEvent) {
            } else {
                log.warn("MyViewerModelEventListener.viewerModelEventUpdate - unprocessed event " + (event == null ? null : event.getClass()));

            }
        }
    }

    /**
     * Carries the old and new component captured when replaceVisualComponent ran, so the removal
     * on the event thread hits the component that was current then.
     */
    class ReplacementRunnnable implements Runnable {

        java.awt.Component oldComp;
        java.awt.Component newComp;

        public ReplacementRunnnable(java.awt.Component oldComp, java.awt.Component newComp) {

            this.oldComp = oldComp;
            this.newComp = newComp;
        }

        public void run() {
            if (oldComp != null) {
                remove(oldComp);
            }
            // The new component gets its preferred size at the origin; the next setBounds
            // stretches it to the whole pane.
            doAddNewComponent(newComp);
            revalidate();
            repaint();
        }
    }
    /**
     * Earliest time at which the next controls-frame opening is accepted.
     */
    private long nextRightClickTime = 0;

    /**
     * Example: an accepted call at time 1000 sets the limit to 1500; calls up to and including
     * 1500 are ignored, and one at 1501 opens the frame again.
     */
    private void formMouseReleased(java.awt.event.MouseEvent evt) {
        if ((evt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0 && visualComponent != null) {
            final long now = System.currentTimeMillis();
            if (nextRightClickTime >= now) {
                return;
            }
            nextRightClickTime = now + MIN_RIGHT_CLICK_INTERVAL_MILLIS;
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JFrame controlsFrame = createControlsFrame();

                    if (controlsFrame != null) {
                        // Viewer's offset inside its window; adding the window's screen location
                        // below gives the viewer's screen position.
                        Point compLoc = SwingUtilities.convertPoint(StreamingViewerUI.this, 0, 0, StreamingViewerUI.this.getTopLevelAncestor()); // local

                        java.awt.Dimension compSize = StreamingViewerUI.this.getSize();
                        java.awt.Point frmLoc = StreamingViewerUI.this.getTopLevelAncestor().getLocation(); // global

                        java.awt.Dimension ctrlSize = controlsFrame.getSize();

                        java.awt.Dimension screenSize = WindowLocationUtilities.getVirtualSize(true); // global

                        // Centres the controls horizontally on the viewer, e.g. window x 100,
                        // viewer x 20, viewer width 640 and controls width 200 give 100 + 20 + 320
                        // - 100 = 340.
                        int x = frmLoc.x + compLoc.x + (compSize.width >> 1) - (ctrlSize.width >> 1);

                        // Keeps the frame within the virtual screen's width, pinning it to the
                        // left or right edge when centring would push it off.
                        if (x < 0) {
                            x = 0;
                        } else if ((x + ctrlSize.width) > screenSize.width) {
                            x = screenSize.width - ctrlSize.width;
                        }

                        // Places the controls just below the viewer; if that would run past the
                        // bottom of the virtual screen they go just above it instead.
                        int y = frmLoc.y + compLoc.y + compSize.height;

                        if ((y + ctrlSize.height) > screenSize.height) {
                            y = frmLoc.y + compLoc.y - ctrlSize.height;
                        }

                        controlsFrame.setLocation(x, y);
                        controlsFrame.setVisible(true);
                        controlsFrame.toFront();
                    }
                }
            });
        }
    }
    /**
     * Cached controls frame, built lazily by createControlsFrame and cleared by closeControlFrame
     * so the next request builds a fresh one.
     */
    private JFrame m_ControlFrame = null;
    protected ViewerModel parent;
    protected javax.media.renderer.VideoRenderer jmfRenderer;
    protected java.awt.Component visualComponent;
    protected MyViewerModelEventListener vmel = new MyViewerModelEventListener();
    protected StreamingViewerConsole viewerConsole = new StreamingViewerConsole();

    /** Creates new form StreamingViewerUI */
    public StreamingViewerUI() {
        initComponents();
    }

    /**
     * The console sits on the palette layer so it stays above the visual component added later on
     * the default layer.
     */
    private void initComponents() {
        setBackground(java.awt.Color.gray);
        add(viewerConsole, JLayeredPane.PALETTE_LAYER);
        addMouseListener(new StreamingViewerMouseAdapter());
    }

    /**
     * Detaches from the model and drops references to the model, renderer and visual component;
     * the Swing children themselves stay added.
     */
    public void dispose() {
        if (parent != null) {
            parent.removeViewerModelEventListener(vmel);
        }

        closeControlFrame();
        parent = null;
        visualComponent = null;
        jmfRenderer = null;

    }

    /**
     * Uses the renderer's component when a renderer is given; otherwise the current visual
     * component, possibly null, is passed on.
     */
    public void initialize(com.briberia.streaming.mediaplayer.core.ViewerModel viewerModel, javax.media.renderer.VideoRenderer videoRenderer) {
        jmfRenderer = videoRenderer;
        if (jmfRenderer != null) {
            visualComponent = jmfRenderer.getComponent();
        }
        initialize(viewerModel, visualComponent);
    }

    public void initialize(com.briberia.streaming.mediaplayer.core.ViewerModel viewerModel, java.awt.Component vComp) {
        if (viewerModel == null) {
            // A model is required because the listener registration and tooltip below depend on
            // it.
            throw new InternalError("ViewerUI without a parent ViewerModel at \"initialize\"");
        }
        parent = viewerModel;

        parent.addViewerModelEventListener(vmel);
        parent.addConsoleListener(this);

        if (vComp != null) {
            visualComponent = vComp;

            // Only Swing components can be made transparent; for a plain AWT component the cast
            // fails and the exception is ignored.
            try {
                javax.swing.JComponent jComp = (javax.swing.JComponent) visualComponent;
                jComp.setOpaque(false);
            } catch (Exception e) {
            }

            String txt = "<html><body>" + parent.getProperty("SourceURL") + "</body></html>";

            setToolTipText(txt);

            add(visualComponent, JLayeredPane.DEFAULT_LAYER);
            visualComponent.addMouseListener(new StreamingViewerMouseAdapter());

            // Adding the console again keeps it on the palette layer above the freshly added
            // visual component.
            add(viewerConsole, JLayeredPane.PALETTE_LAYER);
        }
    }

    /**
     * The resize is deferred to the event thread, where the console and visual component are both
     * made to fill the whole pane from its origin.
     */
    public void setBounds(int x, int y, final int width, final int height) {
        final int ax = x;
        final int ay = y;
        final int awidth = width;
        final int aheight = height;

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                StreamingViewerUI.super.setBounds(ax, ay, awidth, aheight);

                viewerConsole.setBounds(0, 0, awidth, aheight);

                if (visualComponent != null) {
                    visualComponent.setBounds(0, 0, awidth, aheight);
                }
            }
        });
    }

    public ViewerModel getViewerModelParent() {
        return parent;
    }

    /**
     * The field changes at once while the on-screen swap happens later, so code reading
     * visualComponent sees the new one before it is shown.
     */
    protected void replaceVisualComponent(java.awt.Component newVisualComponent) {

        SwingUtilities.invokeLater(new ReplacementRunnnable(visualComponent, newVisualComponent));
        visualComponent = newVisualComponent;

    }

    /**
     * Collects the control components of the model's JMF controls: one is returned as is, several
     * go into a tabbed pane, and none, or a null control array, yields null.
     */
    protected java.awt.Component createControlUI() {
        Object[] controls = parent.getControls();

        if (controls == null) {
            return null;
        }

        Vector components = new Vector();

        for (int i = 0; i < controls.length; i++) {
            Object control = controls[i];
            java.awt.Component aComponent = null;

            aComponent = ((Control) control).getControlComponent();

            if (aComponent != null) {
                // Components named "plugins" or with the RTP buffer control caption are kept only
                // when debug logging is enabled.
                boolean isPlugInViewer = aComponent.getName().compareToIgnoreCase("plugins") == 0;
                boolean isBufferControl = aComponent.getName().compareToIgnoreCase(RtpMediaStreamReader.RtpBufferControlCaption) == 0;
                // Parsed as (not plug-in and not buffer control) or debug enabled.
                if (!isPlugInViewer &&!isBufferControl || logger.isDebugEnabled()) {
                    components.add(aComponent);

                }
            }
        }

        int num = components.size();

        if (num > 1) {
            javax.swing.JTabbedPane tabbedPane = new JTabbedPane();
            for (int i = 0; i < num; i++) {
                java.awt.Component aComponent = (java.awt.Component) components.get(i);
                tabbedPane.add(aComponent);
            }
            return tabbedPane;
        } else if (num == 1) {
            return (java.awt.Component) components.get(0);
        }

        return null;
    }

    /**
     * Synchronized and cached, so repeated calls return the same frame until it is closed; null
     * when the model has no control components to show.
     */
    private synchronized JFrame createControlsFrame() {
        if (m_ControlFrame != null) {
            return m_ControlFrame;
        } else {
            java.awt.Component controlUI = createControlUI();
            if (controlUI == null) {
                return null;
            }
            m_ControlFrame = new JFrame("Controls");
            // The window's close button does nothing by itself; windowClosing below tears the
            // frame down through closeControlFrame.
            m_ControlFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            JPanel decoPanel = new JPanel();

            decoPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
            decoPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            // The control UI sits alone in a grid bag with internal padding of 10 pixels on each
            // axis inside a 2-pixel black border.
            c.ipady = 10;
            c.ipadx = 10;
            decoPanel.add(controlUI, c);

            m_ControlFrame.getContentPane().add(decoPanel);
            m_ControlFrame.pack();
            m_ControlFrame.setResizable(false);
            m_ControlFrame.addWindowListener(this);
            return m_ControlFrame;
        }
    }

    /**
     * The field is cleared before the frame is hidden and disposed, so any later
     * createControlsFrame builds a new frame instead of returning the disposed one.
     */
    private void closeControlFrame() {
        if (m_ControlFrame != null) {
            m_ControlFrame.removeWindowListener(this);
            JFrame aFrame = m_ControlFrame;
            m_ControlFrame = null;
            aFrame.setVisible(false);
            aFrame.getContentPane().setLayout(null);
            aFrame.getContentPane().removeAll();
            aFrame.dispose();
        }
    }

    protected String getSpecialToolTipFragment() {
        return "";
    }

    /**
     * Called on each stream start; hides the console by default.
     */
    protected void notifyStreamStarted() {
        viewerConsole.enableDisplay(false);
    }

    protected void doAddNewComponent(java.awt.Component newComp) {
        if (newComp != null) {
            add(newComp, JLayeredPane.DEFAULT_LAYER);
            newComp.addMouseListener(new StreamingViewerMouseAdapter());
            final java.awt.Dimension dim = newComp.getPreferredSize();
            if (dim != null) {
                newComp.setBounds(0, 0, dim.width, dim.height);
            }
        }
    }

    @Override
    public void windowActivated(java.awt.event.WindowEvent e) {
    }

    @Override
    public void windowClosed(java.awt.event.WindowEvent e) {
    }

    /**
     * The only path by which the user's close request actually closes and disposes the controls
     * frame.
     */
    @Override
    public void windowClosing(java.awt.event.WindowEvent e) {
        closeControlFrame();
    }

    @Override
    public void windowDeactivated(java.awt.event.WindowEvent e) {
    }

    @Override
    public void windowDeiconified(java.awt.event.WindowEvent e) {
    }

    @Override
    public void windowIconified(java.awt.event.WindowEvent e) {
    }

    @Override
    public void windowOpened(java.awt.event.WindowEvent e) {
    }
}
