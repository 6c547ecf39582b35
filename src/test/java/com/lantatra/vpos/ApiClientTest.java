/*
 * Tests ApiClient the way a merchant's program drives it, against the VposServer of the stubs
 * folder, a TLS server on the loopback address started once for the whole class. Each test builds
 * a client with sale(), changes the fields under test, and calls executeAuth (XML straight on the
 * socket) or postAuth (form POST), then reads the result code and the response getters. Tests that
 * only reach the client's checks use unchecked(), whose port has nothing listening, so a request
 * that passes every check ends at -999 instead of being approved.
 */
package com.lantatra.vpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vposstub.VposServer;

/**
 * ApiClient as a merchant's program calls it, against the stand-in server on a free local port.
 * A request that passes the checks and is sent to a closed port gets -999.
 */
public class ApiClientTest {
	private static final String VISA = "4111111111111111";
	private static final String CUP = "6212345678901234";
	/**
	 * Shared by every test; the server's counter keeps rising across tests, so approve codes and
	 * sequence numbers differ from run to run of single tests.
	 */
	private static VposServer server;
	/**
	 * A port that was free a moment ago and is closed again, so connecting there is refused.
	 */
	private static int closedPort;

	/**
	 * A fresh folder for each test, removed after it, for config files and logs.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; getPort() reports the one chosen.
		server = new VposServer(0);
		// run() loops on accept until close() shuts the socket, so the thread ends with
		// stopServer.
		new Thread(server).start();
		// Closing at once in try-with-resources frees the port while keeping its number.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * A complete card sale with both hosts set to localhost, which the server's certificate names;
	 * tests overwrite single fields to reach one check or one path.
	 */
	private ApiClient sale(String cardNo, int port) {
		ApiClient theClient = new ApiClient();
		theClient.setOnlineIP("localhost");
		theClient.setBackupIP("localhost");
		theClient.setPORT(port);
		theClient.setChannel("VPOS");
		theClient.setMERCHANT_ID("0000800001");
		theClient.setTERMINAL_ID("12345678");
		theClient.setCARD_NO(cardNo);
		theClient.setEXPIRE_DATE("1230");
		theClient.setCARD_CVV("123");
		theClient.setTRANS_AMT("100");
		theClient.setTRANS_CODE("00");
		theClient.setTRANS_MODE("0");
		return theClient;
	}

	private ApiClient unchecked(String cardNo) {
		return sale(cardNo, closedPort);
	}

	@Test
	public void saleOverSocket() throws Exception {
		// getPort() gives the port the system chose, so the client connects to the running server.
		ApiClient theClient = sale(VISA, server.getPort());
		assertEquals(1, theClient.executeAuth());
		assertEquals("00", theClient.getRESPONSE_CODE());
		assertEquals("Approved", theClient.getRESPONSE_MSG());
		assertFalse(theClient.getAPPROVE_CODE().isEmpty());
		assertEquals("100", theClient.getTRANS_AMT());
		assertTrue(theClient.getRequestStr().contains("PAN=\"" + VISA + "\""));
		// The server makes APPROVECODE from its counter, e.g. the first request gets "000001", so
		// this checks that the client read it from the reply.
		assertTrue(theClient.getResponseStr().contains("APPROVECODE=\"" + theClient.getAPPROVE_CODE() + "\""));

		// the stand-in's certificate names localhost, not 127.0.0.1
		theClient = sale(VISA, server.getPort());
		// Both hosts changed, so neither has a certificate naming it.
		theClient.setOnlineIP("127.0.0.1");
		theClient.setBackupIP("127.0.0.1");
		try {
			theClient.executeAuth();
			fail("a certificate that does not name the server was accepted");
		} catch (Exception expected) {
			// The exception is expected, yet the client has still set its response code first.
			assertEquals("921", theClient.getRESPONSE_CODE());
		}
	}

	@Test
	public void saleOverHttps() throws Exception {
		ApiClient theClient = sale(VISA, server.getPort());
		// postAuth takes the host with its port in onlineIP, as SaleExample does.
		theClient.setOnlineIP("localhost:" + server.getPort());
		assertEquals(1, theClient.postAuth());
		assertEquals("00", theClient.getRESPONSE_CODE());
		assertFalse(theClient.getAPPROVE_CODE().isEmpty());
		assertTrue(theClient.getRequestStr().startsWith("POST /vposMert/servlets/apiControl HTTP/1.1"));
		// "%3C%3Fxml" is the URL encoding of "<?xml", so the request XML travels as a form field.
		assertTrue(theClient.getRequestStr().contains("MD=apiControl&RequestXML=%3C%3Fxml"));
		// A second postAuth on the same client also succeeds.
		assertEquals(1, theClient.postAuth());

		// Only the online host changes; the backup is still localhost, yet the exception is
		// expected.
		theClient.setOnlineIP("127.0.0.1:" + server.getPort());
		try {
			theClient.postAuth();
			fail("a certificate that does not name the server was accepted");
		} catch (Exception expected) {
			assertEquals("921", theClient.getRESPONSE_CODE());
		}
	}

	@Test
	public void saleThenVoid() throws Exception {
		ApiClient saleClient = sale(VISA, server.getPort());
		assertEquals(1, saleClient.executeAuth());
		ApiClient voidClient = sale(VISA, server.getPort());
		voidClient.setCANCEL_FLAG("1");
		voidClient.setAPPROVE_CODE(saleClient.getAPPROVE_CODE());
		// The server drops any TRANS_SEQNO in a request and writes its own, so the void must carry
		// the sale's value, which the request string shows.
		voidClient.setTRANS_SEQNO(saleClient.getTRANS_SEQNO());
		voidClient.setAUTH_DATE(saleClient.getAUTH_DATE());
		assertEquals(1, voidClient.executeAuth());
		assertEquals("00", voidClient.getRESPONSE_CODE());
		assertTrue(voidClient.getRequestStr().contains("TRANS_SEQNO=\"" + saleClient.getTRANS_SEQNO() + "\""));
	}

	@Test
	public void unionPaySale() throws Exception {
		ApiClient theClient = sale(CUP, server.getPort());
		theClient.setCUP_IND("Y");
		theClient.setORDER_ID("ORDER0001");
		assertEquals(1, theClient.executeAuth());
		assertEquals("00", theClient.getRESPONSE_CODE());
		assertEquals("Y", theClient.getCUP_IND());
	}

	@Test
	public void requestChecks() throws Exception {
		// Each step changes one field of a request that otherwise passes, so each code belongs to
		// that field: a five-character merchant id gives -441, a four-character terminal id -442,
		// TRANS_CODE 05 -443, a non-digit amount -450.
		ApiClient theClient = unchecked(VISA);
		theClient.setMERCHANT_ID("00008");
		assertEquals(-441, theClient.executeAuth());
		theClient = unchecked(VISA);
		theClient.setTERMINAL_ID("1234");
		assertEquals(-442, theClient.executeAuth());
		theClient = unchecked(VISA);
		theClient.setTRANS_CODE("05");
		assertEquals(-443, theClient.executeAuth());
		theClient = unchecked(VISA);
		theClient.setTRANS_AMT("10a");
		assertEquals(-450, theClient.executeAuth());
		assertEquals(-444, unchecked("").executeAuth());
		assertEquals(-440, unchecked("4111a11111111111").executeAuth());
		theClient = unchecked(VISA);
		theClient.setEXPIRE_DATE("123");
		assertEquals(-445, theClient.executeAuth());
		theClient.setEXPIRE_DATE("1230");
		theClient.setCARD_CVV("12345");
		// A five-digit CVV gives the same -445 as a three-digit expiry date, and a non-digit CVV
		// the same -440 as a non-digit card number.
		assertEquals(-445, theClient.executeAuth());
		theClient.setCARD_CVV("12a");
		assertEquals(-440, theClient.executeAuth());
		theClient = unchecked(VISA);
		theClient.setTRANS_MODE("3");
		assertEquals(-446, theClient.executeAuth());
		// With TRANS_CODE 60 an empty card number and amount pass the checks, while the same empty
		// card under code 00 gave -444.
		theClient = unchecked("");
		theClient.setTRANS_CODE("60");
		theClient.setTRANS_AMT("");
		assertEquals(-999, theClient.executeAuth());
	}

	@Test
	public void longCardNumberIsSplit() throws Exception {
		// A 19-digit number: the first 16 digits stay as CARD_NO and the last 3, "123", go to
		// EXTENDNO; a 16-digit number leaves EXTENDNO as "000".
		ApiClient theClient = unchecked(VISA + "123");
		assertEquals(-999, theClient.executeAuth());
		assertEquals(VISA, theClient.getCARD_NO());
		assertEquals("123", theClient.getEXTENDNO());
		theClient = unchecked(VISA);
		assertEquals(-999, theClient.executeAuth());
		assertEquals("000", theClient.getEXTENDNO());
	}

	@Test
	public void cardNumberCheck() throws Exception {
		// In each accepted and rejected pair the numbers differ only in the last digit.
		ApiClient theClient = new ApiClient();
		assertTrue(theClient.isCardValid(VISA));
		assertFalse(theClient.isCardValid("4111111111111112"));
		assertTrue(theClient.isCardValid("2221000000000009"));
		assertTrue(theClient.isCardValid("378282246310005"));
		assertFalse(theClient.isCardValid("378282246310006"));
		assertTrue(theClient.isCardValid("12345678907"));
		assertFalse(theClient.isCardValid("12345678901"));
		assertTrue(theClient.isCardValid(CUP));
		assertFalse(theClient.isCardValid("9123456789012345"));
	}

	@Test
	public void installmentAndRedemption() throws Exception {
		// With TRANS_CODE 00, mode 1 fills in INSTALLMENT_TYPE "I" and mode 2 REDEEM_TYPE "1".
		ApiClient theClient = unchecked(VISA);
		theClient.setTRANS_MODE("1");
		assertEquals(-999, theClient.executeAuth());
		assertEquals("I", theClient.getINSTALLMENT_TYPE());
		theClient = unchecked(VISA);
		theClient.setTRANS_MODE("2");
		assertEquals(-999, theClient.executeAuth());
		assertEquals("1", theClient.getREDEEM_TYPE());

		// Under TRANS_CODE 01 the defaults above do not apply, and each missing or malformed
		// installment field gives its own code in turn.
		theClient = unchecked(VISA);
		theClient.setTRANS_CODE("01");
		theClient.setAPPROVE_CODE("000001");
		theClient.setTRANS_MODE("1");
		assertEquals(-4473, theClient.executeAuth());
		theClient.setINSTALLMENT("3");
		theClient.setINSTALLMENT_TYPE("X");
		assertEquals(-447, theClient.executeAuth());
		theClient.setINSTALLMENT_TYPE("E");
		assertEquals(-4474, theClient.executeAuth());
		// The first amount 40 plus two later payments of 30 makes 100, the sale's TRANS_AMT, over
		// three installments.
		theClient.setFIRST_PERIOD_AMOUNT("40");
		theClient.setEACH_PERIOD_AMOUNT("3a");
		assertEquals(-4475, theClient.executeAuth());
		theClient.setEACH_PERIOD_AMOUNT("30");
		theClient.setINSTALLMENT_FEE("x");
		assertEquals(-4476, theClient.executeAuth());
		theClient.setINSTALLMENT_FEE("5");
		assertEquals(-999, theClient.executeAuth());

		theClient.setTRANS_MODE("2");
		assertEquals(-448, theClient.executeAuth());
		theClient.setREDEEM_TYPE("1");
		theClient.setBONUS_USED("1a");
		assertEquals(-4483, theClient.executeAuth());
		theClient.setBONUS_USED("10");
		theClient.setCREDIT_AMOUNT("12a");
		assertEquals(-4484, theClient.executeAuth());
		theClient.setCREDIT_AMOUNT("12");
		// Switching to the live server shows that a request passing every check is approved.
		theClient.setPORT(server.getPort());
		assertEquals(1, theClient.executeAuth());
		// The server sends CREDITAMOUNT back under the name CREDITAMT, and the client still
		// reports 12 afterwards.
		assertEquals("12", theClient.getCREDIT_AMOUNT());
	}

	@Test
	public void refundVoidAndReversal() throws Exception {
		// A refund (TRANS_CODE 02) alone gives -449, but passes once REVERSAL_FLAG is 1; a cancel
		// needs AUTH_DATE, APPROVE_CODE and TRANS_SEQNO, each missing one reported in that order.
		ApiClient theClient = unchecked(VISA);
		theClient.setTRANS_CODE("02");
		assertEquals(-449, theClient.executeAuth());
		theClient.setREVERSAL_FLAG("1");
		assertEquals(-999, theClient.executeAuth());

		theClient = unchecked(VISA);
		theClient.setCANCEL_FLAG("1");
		assertEquals(-451, theClient.executeAuth());
		theClient.setAUTH_DATE("20261212");
		assertEquals(-449, theClient.executeAuth());
		theClient.setAPPROVE_CODE("000001");
		assertEquals(-452, theClient.executeAuth());
		theClient.setTRANS_SEQNO("000000000001");
		assertEquals(-999, theClient.executeAuth());
	}

	@Test
	public void unionPayChecks() throws Exception {
		// With CUP_IND Y the checks run in turn: no ORDER_ID -453, a 15-character one -454 where 9
		// characters pass, a reversal -455, a cancelled refund -456, TRANS_CODE 03 -457 under
		// merchant 0000800001.
		ApiClient theClient = unchecked(CUP);
		theClient.setCUP_IND("Y");
		assertEquals(-453, theClient.executeAuth());
		theClient.setORDER_ID("ORDER0000000001");
		assertEquals(-454, theClient.executeAuth());
		theClient.setORDER_ID("ORDER0001");
		theClient.setREVERSAL_FLAG("1");
		assertEquals(-455, theClient.executeAuth());
		theClient.setREVERSAL_FLAG("0");
		theClient.setTRANS_CODE("02");
		theClient.setCANCEL_FLAG("1");
		theClient.setAUTH_DATE("20261212");
		theClient.setTRANS_SEQNO("000000000001");
		assertEquals(-456, theClient.executeAuth());
		theClient.setCANCEL_FLAG("0");
		theClient.setTRANS_CODE("03");
		assertEquals(-457, theClient.executeAuth());
		// Under merchant 0001600001 code 03 passes, but only with a CVV.
		theClient.setMERCHANT_ID("0001600001");
		theClient.setCARD_CVV("");
		assertEquals(-458, theClient.executeAuth());
		theClient.setCARD_CVV("123");
		assertEquals(-999, theClient.executeAuth());

		theClient = unchecked(VISA);
		theClient.setTRANS_CODE("03");
		// Code 03 on a card without CUP_IND gives -459; an ORDER_ID without CUP_IND gives -460.
		assertEquals(-459, theClient.executeAuth());
		theClient = unchecked(CUP);
		theClient.setORDER_ID("ORDER0001");
		assertEquals(-460, theClient.executeAuth());
	}

	@Test
	public void settingsAndFailover() throws Exception {
		File config = folder.newFolder();
		try (FileWriter writer = new FileWriter(new File(config, "vPosApi.xml"))) {
			// PORT is read from this file, so the client built with port 0 ends up on the server's
			// port.
			writer.write("<PRIMARY value=\"localhost\" /><SECONDARY value=\"localhost\" /><PORT value=\""
					+ server.getPort() + "\" /><LOGMODE value=\"0\" /><CHANNEL value=\"VPOS\" />");
		}
		ApiClient theClient = sale(VISA, 0);
		theClient.setConfigPath(config.getPath());
		assertEquals(1, theClient.executeAuth());
		assertEquals(server.getPort(), theClient.getPORT());

		theClient = sale(VISA, 0);
		theClient.setConfigPath(new File(config, "missing").getPath());
		try {
			theClient.executeAuth();
			fail("no exception for a missing vPosApi.xml");
		} catch (Exception expected) {
			assertEquals("921", theClient.getRESPONSE_CODE());
			// A missing vPosApi.xml throws and sets this message with code 921.
			assertEquals("Read vPosApi.xml failed..", theClient.getRESPONSE_MSG());
		}

		theClient = sale(VISA, server.getPort());
		theClient.setOnlineIP("127.0.0.2");
		assertEquals(1, theClient.executeAuth());

		theClient = unchecked(VISA);
		// Both hosts hit the closed port: -999, with code 921.
		assertEquals(-999, theClient.executeAuth());
		assertEquals("921", theClient.getRESPONSE_CODE());
	}

	@Test
	public void logFileMasksCardData() throws Exception {
		File logPath = folder.newFolder();
		ApiClient theClient = sale(VISA, server.getPort());
		theClient.setLogMode(1);
		theClient.setLogPath(logPath.getPath());
		theClient.setEXPIRE_DATE("0931");
		theClient.setCARD_CVV("987");
		assertEquals(1, theClient.executeAuth());
		theClient = sale(VISA, server.getPort());
		theClient.setOnlineIP("localhost:" + server.getPort());
		theClient.setLogMode(1);
		theClient.setLogPath(logPath.getPath());
		theClient.setEXPIRE_DATE("0931");
		theClient.setCARD_CVV("987");
		assertEquals(1, theClient.postAuth());
		// Both exchanges go to vPosAuth.log in logPath, the second URL-encoded, where %3D is "=",
		// %22 a quote and + a space.
		String log = new String(Files.readAllBytes(new File(logPath, "vPosAuth.log").toPath()));
		assertTrue(log.contains("PAN=\"***\" EXTENDNO=\"000\" CVV2=\"***\" EXPIREDATE=\"***\""));
		assertTrue(log.contains("PAN%3D%22***%22+EXTENDNO%3D%22000%22+CVV2%3D%22***%22+EXPIREDATE%3D%22***%22"));
		// The card number, the CVV 987 and the expiry 0931 appear nowhere, in either form.
		assertFalse(log.contains(VISA));
		assertFalse(log.contains("987"));
		assertFalse(log.contains("0931"));
	}

	/**
	 * a server of a few lines that reads the request and answers the given text.
	 */
	private ApiClient answeredBy(String answer, int expected) throws Exception {
		// A backlog of 1 is enough, as this server takes a single connection.
		try (ServerSocket badServer = SSLServerSocketFactory.getDefault().createServerSocket(0, 1,
				InetAddress.getLoopbackAddress())) {
			Thread thread = new Thread(() -> {
				try (Socket socket = badServer.accept()) {
					byte[] buffer = new byte[8192];
					String request = "";
					// Reads until the client's XML is complete, so the answer is only sent after
					// the whole request.
					while (!request.contains("</xmlroot>")) {
						request += new String(buffer, 0, socket.getInputStream().read(buffer));
					}
					// Closing the socket after writing marks the end of the reply; errors in this
					// thread are ignored.
					socket.getOutputStream().write(answer.getBytes());
				} catch (Exception ex) {
				}
			});
			thread.start();
			ApiClient theClient = sale(VISA, badServer.getLocalPort());
			assertEquals(expected, theClient.executeAuth());
			// Waits for the server thread so its socket is closed before the server socket is.
			thread.join();
			return theClient;
		}
	}

	@Test
	public void badReplies() throws Exception {
		// An HTML page in place of XML gives -916.
		answeredBy("<html><body>Internal Server Error</body></html>", -916);
		// An empty reply gives -999 with code 921 and this message.
		ApiClient theClient = answeredBy("", -999);
		assertEquals("921", theClient.getRESPONSE_CODE());
		assertEquals("No response data received", theClient.getRESPONSE_MSG());
	}
}
