/*
 * Tests reading server replies. Each reply is written to a temporary file and read by PageReader
 * through its file URI, and the resulting Message exposes the value of each directive and the
 * table rows. The last test runs one ScheduleModelUpdater unit of work against a port with no
 * server, then checks the error recorded in the shared Registry and the result handed to the
 * listener.
 */
package com.hs.erad.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.hs.erad.model.Order;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The line protocol as PageReader and Message read a server reply, and a lost reply.
 */
public class ProtocolTest {

	/**
	 * Writes the reply byte for byte in ISO-8859-1, so its CR LF line ends and backslash escapes
	 * reach the reader unchanged. The file is deleted when the JVM exits.
	 */
	private static File file(String text) throws Exception {
		File f = File.createTempFile("reply", ".txt");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
		return f;
	}

	private static Message read(String reply) throws Exception {
		return PageReader.read(file(reply).toURI().toString());
	}

	@Test
	public void readsDirectivesAndTableRows() throws Exception {
		// The first line ends in CR LF and its value still reads OK, so the CR is dropped. The
		// stray line after #Tableend does not become a table row.
		Message m = read("#Result=OK\r\n#Servertime=20261210_101500\n#Lists=All\tCT\n#ListSelected=CT\n"
				+ "#Columns=0ZID\t0ZNO\n#Table=O1\ta\\tb\\nc\nO2\t___NULL___\n#Tableend\nstray line\n");
		assertEquals("OK", m.getResultArea());
		assertEquals("20261210_101500", m.getServerTimeArea());
		assertEquals("All\tCT", m.getListsArea());
		assertEquals("CT", m.getSelectedListArea());
		assertEquals("0ZID\t0ZNO", m.getColumnsArea());
		// the first row may follow #Table=; an escaped tab or newline keeps its backslash for the Builder
		assertEquals(Arrays.asList("O1\ta\\tb\\nc", "O2\t___NULL___"), m.getTableArea());
		// a last line without its newline
		assertEquals("Bad", read("#Result=ERROR\n#Error=Bad").getErrorArea());
	}

	@Test
	public void readsWarningsErrorsAndNameFormats() throws Exception {
		Message m = read("#Result=VALIDATEWARNINGS\n#ValidateWarnings=CT1 is taken\nby O3\n#ValidateWarningsEnd\n"
				+ "#ValidateErrors=\n#ValidateErrorsEnd\n#Error=Bad\n"
				+ "#NameListFormat\n$0\n,\n$1\n\n$2\n\n\n\n$4\n.\n#Tableend\n");
		assertEquals("VALIDATEWARNINGS", m.getResultArea());
		assertEquals(Arrays.asList("CT1 is taken", "by O3"), m.getSchedulingWarnings());
		assertEquals(0, m.getSchedulingErrors().size());
		assertEquals("Bad", m.getErrorArea());
		// Every line after #NameListFormat up to #Tableend becomes one element, empty lines
		// included.
		assertArrayEquals(new String[] { "$0", ",", "$1", "", "$2", "", "", "", "$4", "." }, m.getNameListFormat());
		assertEquals(0, m.getTableArea().size());
	}

	@Test
	public void aLostReplyIsReportedAndHandedOnEmpty() throws Exception {
		File config = file("UPDATE.FREQUENCY=60000\nPARAMETER.CONTEXT.KEY=cContext\nPARAMETER.AUTHHEADER=X-logout\n");
		final List<Collection<Order>> handed = new ArrayList<Collection<Order>>();
		ScheduleModelUpdater updater = new ScheduleModelUpdater(new Communicator(config.toURI().toURL(), config.getName()),
				new Dispatcher() {
					public void redirectTo(String url) {
						handed.add(null);
					}

					public String getParameter(String key) {
						return "cContext".equals(key) ? "CTX1" : null;
					}
				});
		updater.stopMeNow();
		updater.setResultListener(new ResultListener() {
			public void resultsReady(long serverTime, String message, Collection<Order> orders) {
			}

			public void asyncResultsReady(long serverTime, String message, Collection<Order> orders) {
				handed.add(orders);
			}
		});
		// Errors are counted before the run, so the new error is looked up at that index whatever
		// earlier tests left in the shared Registry.
		int errors = Registry.getInstance().m_errors.size();
		// no server on port 1: the reply is lost
		updater.new UnitOfWork("http://127.0.0.1:1/scheduler/orders.jsp", Order.class).run();
		assertEquals("Error:Connection refused", Registry.getInstance().m_errors.get(errors).getMessage());
		// The async callback received exactly one empty collection rather than null. redirectTo,
		// which would add a null, was not called.
		assertEquals("[[]]", handed.toString());
	}
}
