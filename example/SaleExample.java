import com.lantatra.vpos.ApiClient;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A merchant's sale, sent by executeAuth with the server settings of ./NCCC/vPosApi.xml,
 * then by postAuth to the same server, handed on through the setters.
 * syntax:
 * 		SaleExample <merchant id> <terminal id> <card no> <expire date MMYY> <amount> [cvv2]
 */
public class SaleExample {

	/**
	 * executeAuth runs first: the IP, PORT and channel getters below return the vPosApi.xml
	 * settings that call loaded.
	 */
	public static void main(String[] args) throws Exception {
		ApiClient socketClient = newSale(args);
		print("executeAuth", socketClient.executeAuth(), socketClient);

		ApiClient postClient = newSale(args);
		// postAuth takes the address as host:port in the IP fields.
		postClient.setOnlineIP(socketClient.getOnlineIP() + ":" + socketClient.getPORT());
		postClient.setBackupIP(socketClient.getBackupIP() + ":" + socketClient.getPORT());
		postClient.setPORT(socketClient.getPORT());
		postClient.setChannel(socketClient.getChannel());
		print("postAuth", postClient.postAuth(), postClient);
	}

	private static ApiClient newSale(String[] args) {
		// One Date feeds both formats, so TRANS_DATE and TRANS_TIME name the same instant, even
		// across midnight.
		Date now = new Date();
		ApiClient theClient = new ApiClient();
		theClient.setMERCHANT_ID(args[0]);
		theClient.setTERMINAL_ID(args[1]);
		theClient.setCARD_NO(args[2]);
		theClient.setEXPIRE_DATE(args[3]);
		theClient.setTRANS_AMT(args[4]);
		// cvv2 is optional; when it is left out, an empty string is sent.
		theClient.setCARD_CVV(args.length > 5 ? args[5] : "");
		theClient.setTRANS_CODE("00");
		theClient.setTRANS_MODE("0");
		theClient.setTRANS_DATE(new SimpleDateFormat("yyyyMMdd").format(now));
		theClient.setTRANS_TIME(new SimpleDateFormat("HHmmss").format(now));
		return theClient;
	}

	private static void print(String call, int result, ApiClient theClient) {
		System.out.println(call + " returned " + result + ": RESPONSE_CODE=" + theClient.getRESPONSE_CODE()
				+ " RESPONSE_MSG=" + theClient.getRESPONSE_MSG() + " APPROVE_CODE=" + theClient.getAPPROVE_CODE());
	}
}
