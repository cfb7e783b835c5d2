package mellevex.util;

/**
 * The end of a command run by com.hs.erad.Helper.runCommandEx: its exit code and what it wrote to stderr.
 * It sits in the server's package mellevex.util, where its users (001_mellevex) look for it, but is kept
 * beside Helper here, which returns it.
 */
public class RunCommandResult {
	private int m_exitCode;
	private String m_error;

	public RunCommandResult(int exitCode, String error) {
		m_exitCode = exitCode;
		m_error = error;
	}

	public int getExitCode() {
		return m_exitCode;
	}

	public String getError() {
		return m_error;
	}
}
