package stubs.scheduler;

import com.hs.erad.client.ClientGUIApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the browser's applet plug-in that loads the scheduling applet
 * com.hs.erad.client.ClientGUIApplet from the RIS page: a JFrame holding the
 * applet, the applet's stub (document base on the scheduler server, the page's
 * parameters) and its context. showDocument prints the URL a browser would
 * open; the applet page itself (PAGE.MAIN or index.jsp) is loaded again in
 * this JVM, as the browser reloaded it: a new applet is put in the frame.
 */
public class AppletHost implements AppletStub, AppletContext {

	private final File m_settingsFile;

	private final Properties m_config = new Properties();

	private final String m_serverBase;

	private final JFrame m_frame = new JFrame("Scheduler");

	private Map<String, String> m_parameters;

	private ClientGUIApplet m_applet;

	private final Map<String, InputStream> m_streams = new HashMap<String, InputStream>();

	public AppletHost(File settingsFile, int port) throws IOException {
		m_settingsFile = settingsFile;
		m_serverBase = "http://127.0.0.1:" + port;
		InputStream in = new FileInputStream(new File(settingsFile.getAbsoluteFile().getParentFile(), "properties.config"));
		m_config.load(in);
		in.close();
		m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		m_frame.setSize(1280, 800);
	}

	public JFrame getFrame() {
		return m_frame;
	}

	public ClientGUIApplet getApplet() {
		return m_applet;
	}

	/** loads the applet page: the page's parameters, then a new applet in the frame (on the event thread) */
	public void load() throws IOException {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(m_settingsFile);
		settings.load(in);
		in.close();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(m_config.getProperty("PARAMETER.CONTEXT.KEY"), settings.getProperty("applet.context"));
		parameters.put(m_config.getProperty("PARAMETER.SERVERBASE.KEY"), m_serverBase);
		parameters.put(m_config.getProperty("PARAMETER.USERRIGHTS.KEY"), settings.getProperty("applet.userrights"));
		parameters.put(m_config.getProperty("PARAMETER.ADMINVERSION.KEY"), settings.getProperty("server.adminversion"));
		parameters.put(m_config.getProperty("PARAMETER.USERID.KEY"), settings.getProperty("applet.userid"));
		m_parameters = parameters;

		if (m_applet != null) {
			m_applet.stop();
			m_applet.destroy();
			m_frame.getContentPane().remove(m_applet);
		}
		m_applet = new ClientGUIApplet();
		m_applet.setStub(this);
		m_frame.getContentPane().add(m_applet);
		// the page's window is up before the applet loads, as in the browser: the applet's own threads change
		// its components from then on
		m_frame.setVisible(true);
		m_frame.validate();
		m_applet.init();
		m_applet.start();
		m_frame.validate();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return new URL(m_serverBase + m_config.getProperty("PAGE.MAIN"));
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return m_parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		m_frame.setSize(width, height);
	}

	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
		String page = url.getPath();
		if (page.equals(m_config.getProperty("PAGE.MAIN")) || page.equals("/scheduler/index.jsp")) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						load();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name.equals(m_applet.getName()) ? m_applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet>singletonList(m_applet));
	}

	public void setStream(String key, InputStream stream) {
		m_streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return m_streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return m_streams.keySet().iterator();
	}

	/**
	 * Starts the scheduler server stand-in and this host on the settings file
	 * given, stubs/scheduler/scheduler.properties by default.
	 */
	public static void main(String[] args) throws Exception {
		final File settings = new File(args.length > 0 ? args[0] : "stubs/scheduler/scheduler.properties");
		final int port = new SchedulerServer(settings).start();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					new AppletHost(settings, port).load();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
