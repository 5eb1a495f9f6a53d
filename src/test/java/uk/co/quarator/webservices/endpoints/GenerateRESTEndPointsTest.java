/*
 * Tests GenerateRESTEndPoints by serving stubs/application.wadl from a loopback HTTP or HTTPS
 * server, running either main or readURL against it, then checking the report file it writes in
 * the working directory. All tests share that one report file, so each first deletes or overwrites
 * it. assertReports holds the checks that both WADL-reading tests share.
 */
package uk.co.quarator.webservices.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/*
 * Serves stubs/application.wadl from loopback and reads the report that the program writes
 */
public class GenerateRESTEndPointsTest {
	private static final Path REPORT=Paths.get("examplerestendpoints.txt");
	private static final String ONE_REPORT="ApplicationURL: http://localhost:8080/api/\n";

	private static void serve(HttpServer server)
	{
		server.createContext("/application.wadl", exchange->{
			byte[] wadl=Files.readAllBytes(Paths.get("stubs/application.wadl"));
			// Sending the exact byte count as the length makes the client read a fixed-length body
			// rather than a chunked one.
			exchange.sendResponseHeaders(200, wadl.length);
			exchange.getResponseBody().write(wadl);
			exchange.close();
		});
		server.start();
	}

	private static void assertReports(int reports) throws Exception
	{
		String text=Files.readString(REPORT);
		// The -1 limit keeps trailing empty pieces, so pieces minus one counts every occurrence:
		// "AxA" split on "A" gives ["", "x", ""], 3 - 1 = 2.
		assertEquals(reports, text.split(ONE_REPORT, -1).length-1, text);
		assertTrue(text.startsWith(ONE_REPORT) && text.endsWith("\n\n"), text);
		// a top-level resource ends where its own closing tag is, at any depth of nesting
		assertTrue(text.contains("Path : orders\nEnd Point: {id}\nEnd Point: items\nEnd Point: search\n"), text);
		assertTrue(text.contains("Path : customers\nEnd Point: {id}\n") && text.contains("Path : status\n"), text);
	}

	@Test
	public void mainReplacesOldReportAndReportsEachReachableUrl() throws Exception
	{
		Files.writeString(REPORT, "old report\n");
		HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18089), 0);
		serve(server);
		try{
			GenerateRESTEndPoints.main(new String[0]);
			// main leaves one thread per URL running: wait for both reachable URLs' reports
			for (int wait=0; wait<100 && (!Files.exists(REPORT) || Files.readString(REPORT).split(ONE_REPORT).length<3); wait++)
			{
				// Up to 100 sleeps of 100 ms bound the wait at about 10 seconds. Without -1,
				// trailing empties are dropped but the leading one is kept, so three pieces means
				// a second report has begun.
				Thread.sleep(100);
			}
		}finally{
			server.stop(0);
		}
		assertReports(2);
	}

	@Test
	public void writeToFileKeepsReportsOfConcurrentThreadsWhole() throws Exception
	{
		Files.deleteIfExists(REPORT);
		Thread[] threads=new Thread[8];
		for (int i=0; i<threads.length; i++)
		{
			String report=String.valueOf((char)('a'+i)).repeat(100000);
			threads[i]=new Thread(()->GenerateRESTEndPoints.writeToFile(REPORT.toString(), report));
			threads[i].start();
		}
		for (Thread thread : threads)
		{
			thread.join();
		}
		// Each line must be one letter followed by 99,999 copies of itself (the \2 backreference)
		// and a newline, eight times. Any interleaving of two threads' writes would mix letters
		// within a line and fail the match.
		assertTrue(Files.readString(REPORT).matches("(([a-h])\\2{99999}\n){8}"));
	}

	@Test
	public void readURLTrustsTheConfiguredKeystoreOverHttps() throws Exception
	{
		File keystore=new File("target/test-keystore.p12");
		// keytool refuses to add an alias that already exists, so a keystore from an earlier run
		// is removed first.
		keystore.delete();
		Process keytool=new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
				"-storepass", "changeit", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		Files.deleteIfExists(REPORT);
		GenerateRESTEndPoints generateRESTEndPoints=new GenerateRESTEndPoints();
		KeyManagerFactory keys=KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(keystore, "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext context=SSLContext.getInstance("TLS");
		// Null trust managers are enough here because the server only presents its key and does
		// not check clients.
		context.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, read back below.
		HttpsServer server=HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		serve(server);
		try{
			generateRESTEndPoints.readURL("https://localhost:"+server.getAddress().getPort()+"/application.wadl");
		}finally{
			server.stop(0);
		}
		// A single readURL call adds exactly one report.
		assertReports(1);
	}
}
