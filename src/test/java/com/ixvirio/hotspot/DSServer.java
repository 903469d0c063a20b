package com.ixvirio.hotspot;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Test fixture: stubs/server/dsserver.py on a free port, with its state in target/dsserver (where
 * surefire's argLine finds its trust store), and the app's server settings pointed at that port.
 */
public final class DSServer {
	private final Process mProcess;

	public DSServer(Context ctx) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		new File("target/dsserver").mkdirs();
		mProcess = new ProcessBuilder("python3", "stubs/server/dsserver.py", "--port", "" + port, "--state",
				"target/dsserver").redirectError(new File("target/dsserver/server.log")).start();
		String line = new BufferedReader(new InputStreamReader(mProcess.getInputStream())).readLine();
		assertTrue("dsserver did not start: see target/dsserver/server.log", line != null && line.startsWith("dsserver on"));
		for (String key : new String[] { "MAPAPI", "WEBAPI", "DEVAPI", "PROFILE" })
			ResourceHelper.insertString(ctx, key, 0, (key.equals("MAPAPI") ? "127.0.0.1:" : "localhost:") + port);
	}

	public void stop() throws Exception {
		mProcess.destroy();
		mProcess.waitFor();
	}
}
