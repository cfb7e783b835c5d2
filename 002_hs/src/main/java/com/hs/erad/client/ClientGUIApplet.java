/*
 * Applet that starts the scheduler client. init launches a background connector thread that runs
 * the updater's startup request, while a loading screen polls the updater every 50 ms for status
 * text and progress. When the startup request returns, the main panel replaces the loading widgets
 * on the Swing event thread. A translucent glass pane is then tied to the panel's drag controller
 * to draw dragged orders. Static fields keep the current applet and connector thread so a repeated
 * init can stop the earlier thread first.
 */
package com.hs.erad.client;

import com.hs.swingx.UIProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ClientGUIApplet extends JApplet
{
  private static final long serialVersionUID = 7354800862695243159L;
  JLabel statusLabel;
  AlphaGlassPane glassPane;
  /**
   * Static, so it outlives one applet instance and lets init stop the connector left by an earlier
   * one.
   */
  private static ConnectorThread CONNECTORTHREAD;
  public static ClientGUIApplet INSTANCE;
  
  /**
   * Marks the model uninitialised, optionally shows a blocking notice, then asks the browser to
   * load index.jsp under the server base. A non-empty context is appended, so context "c1" gives
   * .../scheduler/index.jsp?cContext=c1.
   */
  public void restart(boolean withNotice)
  {
    DBModel.setInitialized(false);
    if (withNotice)
    JOptionPane.showConfirmDialog(this,
        "Configuration on server changed, calendar view will now restart.",
        "Restart needed", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE );
    
    String urlStr = DBModel.getServerBase() + "/scheduler/index.jsp";
    
    String context = DBModel.getContext();
    
    if (context != null && context.length() > 0)
      urlStr += "?cContext=" + context;
    
    try
    {
      getAppletContext().showDocument(new URL(urlStr));
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
  }
  
  
  
  JProgressBar progressBar;

  @Override
  public void init()
  {
    INSTANCE = this;
    try
    {
      Dispatcher disp = new AppletDispatcher();
      // The config address is resolved against the applet's document base.
      Communicator comm = new Communicator(getDocumentBase(), "getconfig.jsp?cFileName=properties.config");
      final ScheduleModelUpdater updater = new ScheduleModelUpdater(comm, disp);
      if (CONNECTORTHREAD!=null)
        CONNECTORTHREAD.stopMeNow();
      CONNECTORTHREAD = new ConnectorThread(updater);
      CONNECTORTHREAD.start();
      // The loading GUI is built after the connector starts, so the startup request runs while the
      // widgets are created.
      createLoadingGUI(updater);
      glassPane = new AlphaGlassPane();
      setGlassPane( glassPane );
    }
    catch (MalformedURLException e)
    {
      Registry.registerException(e);
    }
    catch (IOException e)
    {
      Registry.registerException(e);
    }
  }
  
  /**
   * Gives the updater browser navigation and the applet's parameters; a malformed URL is recorded
   * in Registry instead of thrown.
   */
  class AppletDispatcher implements Dispatcher
  {
    public void redirectTo(String url)
    {
      try
      {
        URL targetURL = new URL(url);

        getAppletContext().showDocument(targetURL);
      }
      catch (MalformedURLException e)
      {
        Registry.registerException(e);
      }
    }

    public String getParameter(String key)
    {
      return ClientGUIApplet.this.getParameter(key);
    }
  }
  
  void createLoadingGUI(final ScheduleModelUpdater updater)
  { // initialize UI parameters
    try
    {
      URL url2 = new URL(getDocumentBase(), "getconfig.jsp?cFileName=ui.config");
      UIProperties.getInstance().loadUIParameters(url2);
    } catch (MalformedURLException e)
    {
      System.out.println(e.toString());
    } catch (IOException e)
    {
      System.out.println(e.toString());
    }
    
    progressBar = new JProgressBar();
    statusLabel = new JLabel("Starting scheduler application...");
    statusLabel.setOpaque(true);
    statusLabel.setBackground(new Color(120,150,220));
    statusLabel.setForeground(Color.WHITE);
    statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
    statusLabel.setFont( new Font(Font.DIALOG, Font.BOLD, 24));
    progressBar.setPreferredSize(new Dimension(100,20));
    progressBar.setIndeterminate(true);
    progressBar.setStringPainted(true);
    progressBar.setValue(0);
    
    getContentPane().add(statusLabel, BorderLayout.CENTER);
    getContentPane().add(progressBar, BorderLayout.SOUTH);
    
    // Polls until the updater reports ready, posting each status snapshot to the event thread,
    // where Swing components must be changed.
    Thread t = new Thread()
    {
      public void run()
      {
        while(!updater.isReady())
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              statusLabel.setText(updater.getStatusText());
              progressBar.setIndeterminate(false);
              progressBar.setValue(updater.getStatusProgress());
              // From 95 percent on, the bar turns indeterminate again, showing activity instead of
              // a nearly full bar.
              if (progressBar.getValue() >= 95)
                progressBar.setIndeterminate(true);
            }
          });
          try
          {
            sleep(50);
          } catch (InterruptedException e)
          {
            Registry.registerException(e);
          }
        }
      }
    };
    t.start();
  }
  
  /**
   * Runs on the event thread once startup finishes. The status label is hidden rather than
   * removed, since adding the main panel to CENTER takes its place in the layout; validate and
   * repaint make the swap show.
   */
  void createAndShowGUI(final ScheduleModelUpdater updater)
  {
    ClientGUIPanel mainPanel = new ClientGUIPanel(updater);
    glassPane.setDragController( mainPanel.getDragController() );
    
    statusLabel.setVisible(false);
    getContentPane().remove(progressBar);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    getContentPane().validate();
    getContentPane().repaint();
  }
  
  /**
   * Runs the blocking startup request off the event thread, then hands GUI creation to the event
   * thread.
   */
  class ConnectorThread extends Thread
  {
    private final ScheduleModelUpdater m_updater;
    
    public void stopMeNow()
    {
      m_updater.stopMeNow();
    }
    
    ConnectorThread(ScheduleModelUpdater updater)
    {
      m_updater = updater;
    }
    
    @Override
    public void run()
    {
      m_updater.doStartupRequest();
      
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          createAndShowGUI(m_updater);
        }
      });
    }
  }
  
  class AlphaGlassPane extends JComponent
  {
    private static final long serialVersionUID = 1L;
    OrderDragController m_dragController;
    OrderDragController.DragShapeSet m_shapeSet;
    
    /**
     * Each call registers a new mouse adapter, so repeated calls add more listeners.
     */
    public void setDragController(OrderDragController dragController)
    {
      m_dragController = dragController;
      m_dragController.attachGlassPane(this);
      this.m_shapeSet = new OrderDragController.DragShapeSet();
      MAdapter adapter = new MAdapter();
      addMouseListener(adapter);
      addMouseMotionListener(adapter);
    }
    
    public AlphaGlassPane() {
    }
    
    /**
     * Converts the controller's original and moved bounds from source component coordinates to
     * glass pane coordinates, drawing only when the original bounds exist; the colour is light
     * grey with alpha 200 of 255.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
      Graphics2D g2 = (Graphics2D) g;
      g2.setColor(new Color(200,200,200,200));
      Rectangle rect = m_dragController.getShapeBounds();
      rect = translate(rect, m_dragController.getSourceComponent());
      Rectangle rect2 = m_dragController.getMovedBounds();
      rect2 = translate(rect2, m_dragController.getSourceComponent());
      if (rect != null)
      {
        m_dragController.drawComponents(g2,rect,rect2);
      }
    }
    
    /**
     * Returns null when either argument is null; only the location is converted, while width and
     * height are kept.
     */
    private Rectangle translate(Rectangle rect, Component sourceComponent)
    {
      Rectangle rect2 = null;
      
      if (rect != null && sourceComponent != null)
      {
        Point p = SwingUtilities.convertPoint(sourceComponent, rect.getLocation(), this);
        rect2 = new Rectangle(p.x,p.y,rect.width, rect.height);
      }
      
      return rect2;
    }
    
    // Hides the glass pane when the event lies over a component of the content pane.
    void redispatchMouseEvent(MouseEvent e)
    {
      Point glassPanePoint = e.getPoint();
      Component component = SwingUtilities.
        getDeepestComponentAt(getContentPane(), glassPanePoint.x, glassPanePoint.y);
      
      if (component != null)
      {
        repaint();
        this.setVisible(false);
      }
    }
    
    
    class MAdapter extends MouseAdapter
    {
      @Override
      public void mouseReleased(MouseEvent e)
      {
        // back at default cursor
        AlphaGlassPane.this.setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // The cursor is reset before the hiding check, so the default cursor returns even if the
        // pane stays visible.
        AlphaGlassPane.this.redispatchMouseEvent(e);
      }
      
      @Override
      public void mouseDragged(MouseEvent e)
      {
        if (m_dragController != null)
        {
          // change cursor
          AlphaGlassPane.this.setCursor( Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }
        // Repaints on every drag event so the overlay follows the current moved bounds.
        ClientGUIApplet.this.glassPane.repaint();
      }
    }
  }
}
