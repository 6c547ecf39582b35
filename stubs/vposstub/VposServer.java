/*
 * Stand-in for the VPOS authorization server, which can't be had here: a TLS server on localhost
 * that answers both exchanges of ApiClient on one port, the request XML written straight on the
 * socket (executeAuth) and the form POST to /vposMert/servlets/apiControl (postAuth). The reply
 * carries back the request's fields, with RESPONSECODE 00 and an approve code, sequence number and
 * date of its own. Its certificate is the one in javax.net.ssl.keyStore (stubs/vposstub.p12).
 * syntax:
 * 		java -Djavax.net.ssl.keyStore=stubs/vposstub.p12 -Djavax.net.ssl.keyStorePassword=vposstub
 * 			-cp target/classes vposstub.VposServer <port>
 */
package vposstub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

public class VposServer implements Runnable {
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length: *(\\d+)");
	private ServerSocket serverSocket;
	private int counter = 0;

	public VposServer(int port) throws Exception {
		serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(port, 50,
				InetAddress.getLoopbackAddress());
	}

	public int getPort(){
		return serverSocket.getLocalPort();
	}

	public void close() throws Exception {
		serverSocket.close();
	}

	public void run() {
		while(!serverSocket.isClosed()){
			try (Socket socket = serverSocket.accept()) {
				String request = readRequest(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				if(request.startsWith("POST ")){
					String xml = "";
					for (String field : request.substring(request.indexOf("\r\n\r\n") + 4).split("&")) {
						if(field.startsWith("RequestXML=")){
							xml = URLDecoder.decode(field.substring(11), "Big5");
						}
					}
					byte[] body = reply(xml).getBytes("ISO-8859-1");
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
							+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
					out.write(body);
				}
				else{
					out.write(reply(request).getBytes("ISO-8859-1"));
				}
				out.flush();
			} catch (Exception ex) {
				if(!serverSocket.isClosed()){
					System.out.println("VposServer: " + ex);
				}
			}
		}
	}

	/**
	 * reads a raw request up to </xmlroot>, or an http request up to the end of its body.
	 */
	private String readRequest(InputStream in) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n = 0;
		String text = "";
		while((n = in.read(buffer)) > 0){
			data.write(buffer, 0, n);
			text = data.toString("ISO-8859-1");
			if(!text.startsWith("POST ") && text.contains("</xmlroot>")){
				break;
			}
			int headEnd = text.indexOf("\r\n\r\n");
			Matcher length = CONTENT_LENGTH.matcher(text);
			if(headEnd >= 0 && length.find() && text.length() >= headEnd + 4 + Integer.parseInt(length.group(1))){
				break;
			}
		}
		return text;
	}

	/**
	 * builds the reply xml from the fields of the request and the server's own approval.
	 */
	private synchronized String reply(String request) {
		counter++;
		StringBuffer item = new StringBuffer();
		Matcher attribute = ATTRIBUTE.matcher(request.substring(request.indexOf("<item ")));
		while(attribute.find()){
			String name = attribute.group(1).equals("CREDITAMOUNT") ? "CREDITAMT" : attribute.group(1);
			if(!name.equals("TRANS_SEQNO") && !name.equals("APPROVECODE") && !name.equals("AUTHDATE")){
				item.append(name + "=\"" + attribute.group(2) + "\" ");
			}
		}
		item.append("TRANS_SEQNO=\"" + String.format("%012d", counter) + "\" ");
		item.append("APPROVECODE=\"" + String.format("%06d", counter) + "\" ");
		item.append("AUTHDATE=\"" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\" ");
		item.append("RESPONSECODE=\"00\" RESPONSEMSG=\"Approved\" ");
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\" ?>"
				+ "<xmlroot><xmlhead /><xmlbody><group PCODE=\"TOP\"><item " + item
				+ "/></group></xmlbody></xmlroot>";
	}

	public static void main(String[] args) throws Exception {
		VposServer server = new VposServer(Integer.parseInt(args[0]));
		System.out.println("VposServer listening on localhost:" + server.getPort());
		server.run();
	}
}
