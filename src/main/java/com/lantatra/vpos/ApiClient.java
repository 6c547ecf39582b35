/*
 * Collects the fields of a card transaction in a string-keyed map through setters, checks them
 * with verifyData, and sends them to a payment server over a TLS socket, then parses the reply
 * back into the same map for the getters to read. A caller sets the fields first, then calls
 * executeAuth or postAuth, then reads the results. Both calls run verifyData, then getParm, which
 * loads the host, port, channel and log mode from vPosApi.xml if they are not all set. genXML then
 * builds one XML item. executeAuth writes that XML straight to the socket, while postAuth wraps it
 * URL-encoded in an HTTP POST. Both read until a closing tag, end of stream or the deadline, then
 * clear the map and fill it through parserApiXml.
 */
package com.lantatra.vpos;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The ApiClient is a JAVA implementation of VPOS API
 * syntax:
 * 		ApiClient theClient = new ApiClient();
 *
 */
public class ApiClient {
	/**
	 * Holds the request fields under the key names used in the XML, and after a successful call it
	 * holds the response fields; getVariable and setVariable are the only readers and writers
	 * apart from direct puts of RESPONSECODE and RESPONSEMSG on failure paths.
	 */
	private Map container = new HashMap();
	/**
	 * Directory holding vPosApi.xml; when empty, getParm reads ./NCCC/vPosApi.xml instead.
	 */
	private String configPath = "";
	/**
	 * Directory for vPosAuth.log; when empty, writeLog appends to ./NCCC/vPosAuth.log.
	 */
	private String logPath = "";
	/**
	 * Class name loaded by reflection in both send methods; executeAuth treats "" as the built-in
	 * Provider, while postAuth treats exactly this default name as the built-in one.
	 */
	private String sslProviderClass = "com.sun.net.ssl.internal.ssl.Provider";
	/**
	 * Primary server host; postAuth also accepts a "host:port" form here, executeAuth connects to
	 * it with iPORT.
	 */
	private String sOnlineIP = "";
	/**
	 * Fallback host tried only when creating the socket to sOnlineIP throws; same format rules as
	 * sOnlineIP.
	 */
	private String sBackupIP = "";
	/**
	 * Path placed in the POST request line; only postAuth uses it.
	 */
	private String requestURL = "/vposMert/servlets/apiControl";
	/**
	 * Port for executeAuth; 0 counts as unset and makes getParm read the config file.
	 */
	private int iPORT = 0;
	/**
	 * 405,000 ms, used both as the socket read timeout and as the length of the read-loop
	 * deadline.
	 */
	private int iTimeOut = 1000 * 405;    //timeout will be 6 minutes 45 seconds
	/**
	 * Created on the first console log and reused, with its time reset on each call.
	 */
	private Date date = null;
	private SimpleDateFormat consoleTimeFormat = null;
	/**
	 * Apart from its accessors, this is read only by getParm, where an empty value forces the
	 * config file to be loaded.
	 */
	private String channel = "";
	/**
	 * getParm may overwrite this from LOGMODE; log treats every value other than 1 as console
	 * output.
	 */
	private int logMode = 0; //0=Standard Output , 1=log file

    /**
     * Timestamp format for lines in the log file; the console uses consoleTimeFormat instead.
     */
    SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Both send methods overwrite this with the exact text they sent, which is not masked.
	 */
	public void setRequestStr(String str){
		this.requestStr = str;
	}
	public void setResponseStr(String str){
		this.responseStr = str;
	}
	public void setConfigPath(String path){
		this.configPath = path;
	}
	public void setLogPath(String path){
		this.logPath = path;
	}
	public void setSSLProvider(String prov){
		this.sslProviderClass = prov;
	}
	/**
	 * Each field setter stores its value under a key that can differ from the method name, such as
	 * setCARD_NO writing "PAN"; a null argument is ignored by setVariable, so it keeps the
	 * previous value.
	 */
	public void setMERCHANT_ID(String str){
		setVariable("MERCHANTID", str);
	}
	public void setTERMINAL_ID(String str){
		setVariable("TERMINALID", str);
	}
	/**
	 * verifyData may later split a number longer than 16 characters, keeping the first 16 here and
	 * moving the rest to EXTENDNO.
	 */
	public void setCARD_NO(String str){
		setVariable("PAN", str);
	}
	public void setEXTENDNO(String str){
		setVariable("EXTENDNO", str);
	}
	public void setCARD_CVV(String str){
		setVariable("CVV2", str);
	}
	public void setEXPIRE_DATE(String str){
		setVariable("EXPIREDATE", str);
	}
	public void setTRANS_CODE(String str){
		setVariable("TRANSCODE", str);
	}
	public void setTRANS_MODE(String str){
		setVariable("TRANSMODE", str);
	}
	public void setTRANS_DATE(String str){
		setVariable("TRANSDATE", str);
	}
	public void setTRANS_TIME(String str){
		setVariable("TRANSTIME", str);
	}
	public void setTRANS_AMT(String str){
		setVariable("TRANSAMT", str);
	}
	public void setAPPROVE_CODE(String str){
		setVariable("APPROVECODE", str);
	}
	public void setINSTALLMENT(String str){
		setVariable("INSTALLMENT", str);
	}
	public void setINSTALLMENT_TYPE(String str){
		setVariable("INSTALLMENTTYPE", str);
	}
	public void setFIRST_PERIOD_AMOUNT(String str){
		setVariable("FIRSTAMT", str);
	}
	public void setEACH_PERIOD_AMOUNT(String str){
		setVariable("EACHAMT", str);
	}
	public void setINSTALLMENT_FEE(String str){
		setVariable("FEE", str);
	}
	public void setREDEEM_TYPE(String str){
		setVariable("REDEEMTYPE", str);
	}
	public void setBONUS_USED(String str){
		setVariable("REDEEMUSED", str);
	}
	public void setBONUS_BALANCE(String str){
		setVariable("REDEEMBALANCE", str);
	}
	public void setCREDIT_AMOUNT(String str){
		setVariable("CREDITAMT", str);
	}
	public void setAUTH_DATE(String str){
		setVariable("AUTHDATE", str);
	}
	public void setID(String str){
		setVariable("IDNO", str);
	}
	public void setID_CHECK(String str){
		setVariable("IDNOCHECK", str);
	}
	public void setPRIVATE_DATA(String str){
		setVariable("PRIVATE_DATA", str);
	}
	public void setCANCEL_FLAG(String str){
		setVariable("CANCELFLAG", str);
	}
	public void setREVERSAL_FLAG(String str){
		setVariable("REVERSALFLAG", str);
	}
	public void setTRANS_SEQNO(String str){
		setVariable("TRANS_SEQNO", str);
	}
	public void setCUP_IND(String str){
		setVariable("CUPIND", str);
	}
	public void setORDER_ID(String str){
		setVariable("ORDERID", str);
	}
	public void setOnlineIP(String str){
		this.sOnlineIP = str;
	}
	public void setBackupIP(String str){
		this.sBackupIP = str;
	}
	public void setChannel(String str){
		this.channel = str;
	}
	public void setPORT(int iPort){
		this.iPORT = iPort;
	}
	public void setLogMode(int iLogMode){
		this.logMode = iLogMode;
	}
	public String getConfigPath(){
		return this.configPath;
	}
	public String getLogPath(){
		return this.logPath;
	}
	public String getSSLProvider(){
		return this.sslProviderClass;
	}
	/**
	 * Field getters return the stored value trimmed, or "" when it was never set; after a call
	 * returns 1 they reflect the server's reply instead of the request.
	 */
	public String getMERCHANT_ID(){
		return getVariable("MERCHANTID");
	}
	public String getTERMINAL_ID(){
		return getVariable("TERMINALID");
	}
	public String getCARD_NO(){
		return getVariable("PAN");
	}
	public String getEXTENDNO(){
		return getVariable("EXTENDNO");
	}
	public String getCARD_CVV(){
		return getVariable("CVV2");
	}
	public String getEXPIRE_DATE(){
		return getVariable("EXPIREDATE");
	}
	public String getTRANS_CODE(){
		return getVariable("TRANSCODE");
	}
	public String getTRANS_MODE(){
		return getVariable("TRANSMODE");
	}
	public String getTRANS_DATE(){
		return getVariable("TRANSDATE");
	}
	public String getTRANS_TIME(){
		return getVariable("TRANSTIME");
	}
	public String getTRANS_AMT(){
		return getVariable("TRANSAMT");
	}
	public String getAPPROVE_CODE(){
		return getVariable("APPROVECODE");
	}
	public String getINSTALLMENT(){
		return getVariable("INSTALLMENT");
	}
	public String getINSTALLMENT_TYPE(){
		return getVariable("INSTALLMENTTYPE");
	}
	public String getFIRST_PERIOD_AMOUNT(){
		return getVariable("FIRSTAMT");
	}
	public String getEACH_PERIOD_AMOUNT(){
		return getVariable("EACHAMT");
	}
	public String getINSTALLMENT_FEE(){
		return getVariable("FEE");
	}
	public String getREDEEM_TYPE(){
		return getVariable("REDEEMTYPE");
	}
	public String getBONUS_USED(){
		return getVariable("REDEEMUSED");
	}
	public String getBONUS_BALANCE(){
		return getVariable("REDEEMBALANCE");
	}
	public String getCREDIT_AMOUNT(){
		return getVariable("CREDITAMT");
	}
	public String getAUTH_DATE(){
		return getVariable("AUTHDATE");
	}
	public String getID(){
		return getVariable("IDNO");
	}
	public String getIDCHECK(){
		return getVariable("IDNOCHECK");
	}
	public String getPRIVATE_DATA(){
		return getVariable("PRIVATE_DATA");
	}
	public String getCANCELFLAG(){
		return getVariable("CANCELFLAG");
	}
	public String getREVERSALFLAG(){
		return getVariable("REVERSALFLAG");
	}
	/**
	 * Filled only from a parsed reply or by the failure paths that store "921"; before any call it
	 * is "".
	 */
	public String getRESPONSE_CODE(){
		return getVariable("RESPONSECODE");
	}
	public String getRESPONSE_MSG(){
		return getVariable("RESPONSEMSG");
	}
	public String getTRANS_SEQNO(){
		return getVariable("TRANS_SEQNO");
	}
	public String getCUP_IND(){
		return getVariable("CUPIND");
	}
	public String getORDER_ID(){
		return getVariable("ORDERID");
	}
	public String getOnlineIP() {
		return sOnlineIP;
	}
	public String getBackupIP() {
		return sBackupIP;
	}
	public String getChannel() {
		return this.channel;
	}
	public int getPORT(){
		return iPORT;
	}
    public int getLogMode(){
    	return logMode;
    }
	/**
	 * After a send this holds the raw XML for executeAuth or the full HTTP request for postAuth.
	 */
	public String getRequestStr(){
		return this.requestStr;
	} 
	public String getResponseStr(){
		return this.responseStr;
	}
	/**
	 * Shared by both read loops; a read may fill all 9000 bytes, and only the readCount bytes it
	 * reports are turned into text, so bytes left over from earlier reads never reach the
	 * response.
	 */
	private byte[] readBuffer = new byte[9000]; //length of buffer should great than 8k 
    /**
     * put the value to internal container. 
     * @param key
     * @param value
     */
	private void setVariable(String key, Object value){
		// An empty string is still stored, so only null leaves an existing entry untouched.
		if(value != null){
			container.put(key, value);
		}
	}
	/**
	 * get the value from internal container and return the value to caller.
	 * the container only contain the String value in this case, 
	 * it is safe to return the variabel with toString()
	 * @param key
	 * @return
	 */
	private String getVariable(String key){
		// Every value comes back trimmed, so the length checks in verifyData apply to the trimmed
		// text; for example " 12 " counts as length 2.
		Object object = container.get(key);
		if(object == null){
			return "";
		}
		return object.toString().trim();
	}
	/**
	 * verify the request data set by the caller.
	 *      
	 * @return 0: verify pass else a negative error code.
	 */
	private int verifyData(){
		// Returns the first failing code in the order the checks appear, and it also changes the
		// map: it splits a long PAN, sets EXTENDNO to "000" when it is empty, and for code 00
		// forces INSTALLMENTTYPE or REDEEMTYPE.
		String cardPrefix = "";
		String transMode = "";
		String bankCode = "";
		
		if(getVariable("MERCHANTID").length() != 10){
			return -441;  //merchant is invalied
		}
		// The bank code is characters 2 to 4 of the 10-character merchant ID, so "AB016CDEFG"
		// gives "016"; the length check just above guarantees the substring exists.
		bankCode = getVariable("MERCHANTID").substring(2, 5);
		
		if(getVariable("TERMINALID").length() != 8){
			return -442;  //POS TerminalID is invalied
		}   
		
		//-------------for trans_code-------------
		if(getVariable("TRANSCODE").length() != 2){   
			return -443;  //invalid trans_code
		}
		
		// Only these six codes pass; a two-character code outside the list gets the same -443 as a
		// code of the wrong length.
		if( !(getVariable("TRANSCODE").equals("00") || getVariable("TRANSCODE").equals("01") || getVariable("TRANSCODE").equals("02") || getVariable("TRANSCODE").equals("03") || getVariable("TRANSCODE").equals("04") || getVariable("TRANSCODE").equals("60")) ){
			return -443;  //invalid trans_code
		} 
		
		//---------for trans code not equal 60---------
		if(!getVariable("TRANSCODE").equals("60")){   
			// Code 60 skips this whole block, so it passes with only a valid merchant ID, terminal
			// ID and code.
			try{
				// The amount must parse as an int, so "" or "10.5" fail with -450, as does any
				// value above 2147483647, while a signed value such as "-5" passes.
				Integer.parseInt(getVariable("TRANSAMT"));
			}
			catch(Exception ex){
				return -450;
			}
			//---------------- for cardnumber --------------
			if(getVariable("PAN").length() <= 0){
				return -444;  //invalid cardnumber
			}
			// A 19-digit number such as "1234567890123456789" becomes PAN "1234567890123456" and
			// EXTENDNO "789", replacing any EXTENDNO the caller set.
			if(getVariable("PAN").length() > 16){
				this.setEXTENDNO(getVariable("PAN").substring(16));
				this.setCARD_NO(getVariable("PAN").substring(0, 16));
			}
			// A PAN of one or two characters leaves cardPrefix empty; such a PAN still fails
			// below, because verifyPAN rejects numbers shorter than 11 digits.
			if(getVariable("PAN").length() > 2){
				cardPrefix = getVariable("PAN").substring(0,2);  //to check if it is a union pay card. (62 contained)
			}
			//---all number??---
			if(!Check_Numeric(getCARD_NO(),getCARD_NO().length())){
				return -440; // unable to read card or invalid card number
			}
			
			try {
				// isCardValid repeats the digit test and then requires a non-negative result from
				// verifyPAN, the check-digit routine chosen by number range and length.
				if (!this.isCardValid(getCARD_NO())) {
					return -440; // unable to read card or invalid card number
				}
			} catch (Exception ex) {
				return -440; // unable to read card or invalid card number
			}
			//--------- for ExpireDate -------
			if(getVariable("EXPIREDATE").length() != 4){
				return -445; //invalid expiredata
			}	
			//----------------for ExtendNo---------------
			if(getVariable("EXTENDNO").length() <= 0){
				this.setEXTENDNO("000");
			}	
			//----------------for  CVV2-----------------   		
			if(getVariable("CVV2").length() > 4){    		
				return -445; //invalid cvv2
			}	
			if(getVariable("CVV2").length() > 0 && !Check_Numeric(getVariable("CVV2"),getVariable("CVV2").length())){    		
				return -440; // unable to read card or invalid card number
			}		
			//-----------------for transmode------------------
			transMode = getVariable("TRANSMODE");
			// An empty mode and a mode outside "0", "1" and "2" both return -446.
			if(transMode.length() <= 0){
				return -446; //invalid transmode
			}
		    if( !(getVariable("TRANSMODE").equals("0") || getVariable("TRANSMODE").equals("1") || getVariable("TRANSMODE").equals("2")) ){
				return -446; //invalid transmode
			}
		    //cancelflag = 1 => check authdate, approvecode and trans seqno
		    if(getVariable("CANCELFLAG").equals("1")){
	            //approve code is not needed for union pay cards
		    	if(getVariable("AUTHDATE").length() <= 0){
		    		// With CANCELFLAG "1", only AUTHDATE, TRANS_SEQNO and (for cards that are
		    		// neither CUPIND "Y" nor prefix 62) APPROVECODE are required, and the per-code
		    		// checks in the else branch are skipped, so a cancel of an installment sale
		    		// needs no installment fields.
		    		return -451;     // no authdate input
		    	}
		    	if(!getVariable("CUPIND").equals("Y") && !cardPrefix.equals("62")){
		    		if(getVariable("APPROVECODE").length() <= 0){
		    			return -449;    //invalid approve code
		    		}
		    	}
		    	//for transseqno
		    	if(getVariable("TRANS_SEQNO").length() <= 0){
		    		return -452;     // no transseqno input
		    	}
		    }
		    else{ //check transcode by other requirements
		    	// For code 00, mode 1 forces INSTALLMENTTYPE to "I" and mode 2 forces REDEEMTYPE
		    	// to "1", overwriting caller values; no further fields are required for 00.
		    	if(getVariable("TRANSCODE").equals("00")){ 
		    		if("1".equals(transMode)){
			    		setINSTALLMENT_TYPE("I");
		    		}
		    		if("2".equals(transMode)){
			    		setREDEEM_TYPE("1");
		    		}
		    	}	    	
		    	else if(getVariable("TRANSCODE").equals("01") || getVariable("TRANSCODE").equals("02")){
		    		//reversals are not checked further
		    		if(!getVariable("REVERSALFLAG").equals("1")){
		    			//approve code is not needed for union pay cards
		    			if(!getVariable("CUPIND").equals("Y") && !cardPrefix.equals("62")){
				    		// The approve code is required here unless CUPIND is "Y" or the card
				    		// starts with 62, matching the rule used for cancels.
				    		if(getVariable("APPROVECODE").length() <= 0){
				    			return -449;    //invalid approve code
				    		}
				    	}
		    			// Installment mode needs a non-empty INSTALLMENT, a type of "I" or "E",
		    			// and FIRSTAMT and EACHAMT that parse as ints; an empty FIRSTAMT and
		    			// FIRSTAMT "abc" both give -4474.
		    			if("1".equals(transMode)){		    
				    		if(getVariable("INSTALLMENT").length() <= 0){
					    		return -4473;   //no installment
					    	}
				    		if(!getVariable("INSTALLMENTTYPE").equals("I") && !getVariable("INSTALLMENTTYPE").equals("E")){
					    		return -447;      //invalid installment type
					    	}
				    		if(getVariable("FIRSTAMT").length() <= 0){
					    		return -4474;      //invalid first period amount
					    	}
				    		if(getVariable("EACHAMT").length() <= 0){
					    		return -4475;     //invalid  Amount for each period 
					    	}
				    		//for FIRSTAMT & EACHAMT MUST be numeric 
				    		try{
								Integer.parseInt(getVariable("FIRSTAMT"));
							}
							catch(Exception ex){
								return -4474;   //invalid period amount
							}
							try{
								Integer.parseInt(getVariable("EACHAMT"));
							}
							catch(Exception ex){
								return -4475;   //invalid period amount
							}
							
							// for FEE  MUST be numeric
							try{
								// FEE is optional, so an empty value skips the parse and passes.
								if(getVariable("FEE").length() > 0){
									Integer.parseInt(getVariable("FEE"));
								}
							}
							catch(Exception ex){
								return -4476;   //invalid fee amount
							}
							
			    		}
			    		else if("2".equals(transMode)){
				    		// Redeem mode needs REDEEMTYPE "1" or "2" and an integer REDEEMUSED;
				    		// CREDITAMT is checked only when it is present.
				    		if(getVariable("REDEEMTYPE").length() <= 0){
					    		return -448;     //no credit card redeem type
					    	}
				    		if(!getVariable("REDEEMTYPE").equals("1") && !getVariable("REDEEMTYPE").equals("2")){
					    		return -448;      //invalid credit card redeem type
					    	}
				    		if(getVariable("REDEEMUSED").length() <= 0){
					    		return -448;      //no credit card redeem used amount
					    	}
				    		// REDEEMUSED      MUST be numeric
							try{
								Integer.parseInt(getVariable("REDEEMUSED"));
							}
							catch(Exception ex){
								return -4483;   //invalid redeem amount
							}
				    		if(getVariable("CREDITAMT").length() > 0){
					    		// CREDITAMT  MUST be numeric
								try{
									Integer.parseInt(getVariable("CREDITAMT"));
								}
								catch(Exception ex){
									return -4484;   //invalid creditcard amount
								}
				    		}      
				    	}
		    		}
		    	}
		    	else if(getVariable("TRANSCODE").equals("03")){
                    //for reversal
		    		if(!getVariable("REVERSALFLAG").equals("1")){  
		    			// A code 03 that is not a reversal must use mode 0.
		    			if("1".equals(transMode) || "2".equals(transMode)){
		    				return -446;
		    			}
		    		}
		    	}
		    	else if(getVariable("TRANSCODE").equals("04")){
                    //for reversal
		    		if(!getVariable("REVERSALFLAG").equals("1")){
		    			// A code 04 that is not a reversal needs an approve code for cards that
		    			// are neither CUPIND "Y" nor prefix 62, and must use mode 0.
		    			if(!getVariable("CUPIND").equals("Y") && !cardPrefix.equals("62")){
		    				if(getVariable("APPROVECODE").length() <= 0){
		    					return -449;    //invalid approve code
		    				}
		    			}
		    			if("1".equals(transMode) || "2".equals(transMode)){
		    				return -446;
		    			}
		    		}
		    	}
		    }
			// These checks run after the code-specific ones, for cards marked CUPIND "Y" or
			// starting with 62. For example, merchant "XX016YYYYY", CUPIND "Y", code 00, ORDERID
			// "A1", no CVV2 and no cancel flag gives -458. The same fields with merchant
			// "XX017YYYYY" and code 03 give -457.
			if(getVariable("CUPIND").equals("Y") || cardPrefix.equals("62")){
				if(getVariable("ORDERID").length() <= 0){
		    		return -453; //cup ind input, no orderid input
		    	}
				else if(getVariable("ORDERID").length() > 14){
		    		return -454; //cup ind input, orderid length over 14 characters
		    	}
				else if(getVariable("REVERSALFLAG").equals("1")){
		    		return -455; //cup ind input, cannot be reserved transactions
		    	}
				else if(getVariable("TRANSCODE").equals("02") && getVariable("CANCELFLAG").equals("1")){
		    		return -456; //cup ind input, void transaction can't be 02
		    	}
				if(!bankCode.equals("016") && (getVariable("TRANSCODE").equals("03") || getVariable("TRANSCODE").equals("04"))){
		    		return -457; //cup ind input, trans code 03/04 only allowed for bank 016
		    	}
				if (bankCode.equals("016")) {
					if (getVariable("CVV2").length() <= 0
							&& (getVariable("TRANSCODE").equals("00") || getVariable(
									"TRANSCODE").equals("03")) 
							&& !getVariable("CANCELFLAG").equals("1")) {
						return -458;	//cup ind input, bank 016 needs CVV2 for trans code 00/03
					}
				}
		    }
			else if(getVariable("TRANSCODE").equals("03") || getVariable("TRANSCODE").equals("04")){
				// Codes 03 and 04 are accepted only on the card path above; any other card gets
				// -459.
				return -459; //not a cup transaction, trans code 03/04 not allowed
			}
			// A prefix-62 card with CUPIND other than "Y" is rejected, but only after the order-ID
			// checks above, so such a card with no ORDERID returns -453 first.
			if(cardPrefix.equals("62")){
				if(!getVariable("CUPIND").equals("Y")){
		    		return -460; //section-1 pan input, but it is a cup card(62)
		    	}
		    }
		}
	    return 0;
	}

	/**
	 * reads the server settings from vPosApi.xml when they are not set yet.
	 * @throws Exception
	 */
	private void getParm() throws Exception {
		String content = "";
		try {
			// The file is read only if the online IP, the channel or the port is missing, so all
			// three must be set by hand to skip it; when it is read, all five settings are
			// overwritten, including the backup IP and the log mode.
			if(sOnlineIP == null || sOnlineIP.equals("") || channel == null || channel.equals("") || iPORT == 0){
				File parmFile = null;
				if(this.configPath != null && !this.configPath.equals("")){
					log("parmFile==" + this.configPath + File.separator
							+ "vPosApi.xml" );
					parmFile = new File(this.configPath + File.separator + "vPosApi.xml");
				}
				else{
					// Messages logged here go to the console unless logMode was already set to 1,
					// because LOGMODE has not been read yet.
					log("parmFile==." + File.separator + "NCCC"
							+ File.separator + "vPosApi.xml" );
					parmFile = new File("." + File.separator + "NCCC"
							+ File.separator + "vPosApi.xml");
				}
				// A missing file throws here and reaches the catch below, which records response
				// code 921.
				BufferedReader bufferedreader = new BufferedReader(new FileReader(parmFile));
				String line = bufferedreader.readLine();
				if (line != null) {
					do {
						// Lines are joined with no separator, so getElement searches one
						// continuous string.
						content = content + line;
					} while ((line = bufferedreader.readLine()) != null);
				}
				bufferedreader.close();
				// Each value is the text between the first two double quotes after the element
				// name, so content such as PORT="8443" yields "8443".
				this.sOnlineIP = getElement(content, "PRIMARY");
				this.sBackupIP = getElement(content, "SECONDARY");
				// PORT and LOGMODE must parse as ints; otherwise the NumberFormatException goes to
				// the catch, which records 921 and rethrows.
				this.iPORT = Integer.parseInt(getElement(content, "PORT"));
				this.logMode = Integer.parseInt(getElement(content, "LOGMODE"));
				this.channel = getElement(content, "CHANNEL");				
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			log("getParm error ==" + exception.getMessage());
			// The exception is rethrown after the response fields are set, so callers of
			// executeAuth and postAuth get an exception here, not a return code.
			container.put("RESPONSECODE" , "921");
			container.put("RESPONSEMSG" , "Read vPosApi.xml failed..");
			throw exception;
		}
	}

	/**
	 * builds the request xml from the values in the container.
	 * @return
	 */
	private String genXML() {
		// Produces one item element whose attributes follow a fixed order. Unset fields appear as
		// empty attributes, the CREDITAMT field is sent under the name CREDITAMOUNT, and the
		// protocol and API type come from fields, not the map. The local requestStr is separate
		// from the field of the same name.
		String requestStr = "";
		requestStr = requestStr
				+ "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\" ?>"
				+ "<xmlroot><xmlhead /><xmlbody>" + "<group" + " PCODE=\""
				+ "TOP\">";
		requestStr = requestStr + "<item ";
		requestStr = requestStr + "TRANS_SEQNO=\""
				+ escapeXml(getVariable("TRANS_SEQNO")) + "\" ";
		requestStr = requestStr + "MERCHANTID=\"" + escapeXml(getVariable("MERCHANTID"))
				+ "\" ";
		requestStr = requestStr + "TERMINALID=\"" + escapeXml(getVariable("TERMINALID"))
				+ "\" ";
		requestStr = requestStr + "PAN=\"" + escapeXml(getVariable("PAN")) + "\" ";
		requestStr = requestStr + "EXTENDNO=\"" + escapeXml(getVariable("EXTENDNO"))+"\" ";
		requestStr = requestStr + "CVV2=\"" + escapeXml(getVariable("CVV2")) + "\" ";		
		requestStr = requestStr + "EXPIREDATE=\"" + escapeXml(getVariable("EXPIREDATE"))
				+ "\" ";
		requestStr = requestStr + "TRANSCODE=\"" + escapeXml(getVariable("TRANSCODE"))
				+ "\" ";
		requestStr = requestStr + "TRANSMODE=\"" + escapeXml(getVariable("TRANSMODE"))
				+ "\" ";
		requestStr = requestStr + "TRANSDATE=\"" + escapeXml(getVariable("TRANSDATE"))
				+ "\" ";
		requestStr = requestStr + "TRANSTIME=\"" + escapeXml(getVariable("TRANSTIME"))
				+ "\" ";
		requestStr = requestStr + "TRANSAMT=\"" + escapeXml(getVariable("TRANSAMT"))
				+ "\" ";
		requestStr = requestStr + "APPROVECODE=\"" + escapeXml(getVariable("APPROVECODE"))
				+ "\" ";
		requestStr = requestStr + "INSTALLMENT=\"" + escapeXml(getVariable("INSTALLMENT"))
				+ "\" ";
		requestStr = requestStr + "INSTALLMENTTYPE=\""
				+ escapeXml(getVariable("INSTALLMENTTYPE")) + "\" ";
		requestStr = requestStr + "FIRSTAMT=\"" + escapeXml(getVariable("FIRSTAMT"))
				+ "\" ";
		requestStr = requestStr + "EACHAMT=\"" + escapeXml(getVariable("EACHAMT")) + "\" ";
		requestStr = requestStr + "FEE=\"" + escapeXml(getVariable("FEE")) + "\" ";
		requestStr = requestStr + "REDEEMTYPE=\"" + escapeXml(getVariable("REDEEMTYPE"))
				+ "\" ";
		requestStr = requestStr + "REDEEMUSED=\"" + escapeXml(getVariable("REDEEMUSED"))
				+ "\" ";
		requestStr = requestStr + "REDEEMBALANCE=\""
				+ escapeXml(getVariable("REDEEMBALANCE")) + "\" ";
		requestStr = requestStr + "CREDITAMOUNT=\""
				+ escapeXml(getVariable("CREDITAMT")) + "\" ";
		requestStr = requestStr + "AUTHDATE=\"" + escapeXml(getVariable("AUTHDATE"))
				+ "\" ";
		requestStr = requestStr + "IDNO=\"" + escapeXml(getVariable("IDNO")) + "\" ";
		requestStr = requestStr + "IDNOCHECK=\"" + escapeXml(getVariable("IDNOCHECK"))
				+ "\" ";
		requestStr = requestStr + "PRIVATE_DATA=\"" + escapeXml(getVariable("PRIVATE_DATA"))
				+ "\" ";
		requestStr = requestStr + "CANCELFLAG=\"" + escapeXml(getVariable("CANCELFLAG"))
				+ "\" ";		
		requestStr = requestStr + "REVERSALFLAG=\"" + escapeXml(getVariable("REVERSALFLAG"))
				+ "\" ";
		requestStr = requestStr + "CUPIND=\"" + escapeXml(getVariable("CUPIND"))
				+ "\" ";
		requestStr = requestStr + "ORDERID=\"" + escapeXml(getVariable("ORDERID"))
				+ "\" ";
		requestStr = requestStr + "PROTOCOL=\"" + escapeXml(sProtocol) + "\" ";
		requestStr = requestStr + "APITYPE=\"" + escapeXml(sApiType) + "\" ";
		requestStr = requestStr + "/></group></xmlbody></xmlroot>";
		return requestStr;
	}

	private String escapeXml(String value) {
		// Each value is placed inside a double-quoted attribute, so these five characters are
		// replaced; A&"B becomes A&amp;&quot;B, and a raw quote would otherwise end the attribute
		// early.
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * returns the first quoted value after the given name, or "" if none.
	 * @param text
	 * @param name
	 * @return
	 */
	private String getElement(String text, String name) {
		int i = 0;
		int j = 0;
		int l = text.indexOf(name);
		i = text.indexOf("\"", l + name.length());
		j = text.indexOf("\"", i + 1);
		// Returns "" when no opening quote is found after position 0 or no closing quote follows
		// it.
		if (i > 0 && j > 0)
			return text.substring(i + 1, j);
		else
			return "";
	}

	/**
	 * Returns the negative verifyData code without touching the network. Otherwise it returns 1
	 * when a reply containing "<?xml" was parsed, -916 for a non-empty reply without it (the map
	 * keeps the request values), and -999 when neither host connects or nothing is received. Any
	 * other exception stores 921 and is rethrown.
	 */
	public int executeAuth() throws Exception {
		SSLSocketFactory sslsocketfactory = null;
		SSLSocket socket = null;
		BufferedInputStream bufferedinputstream = null;
		BufferedOutputStream bufferedoutputstream = null;
		String message = null;
		String xmlData = null;
		StringBuffer sb = new StringBuffer();
		int result = 0;
		int readCount = 0;		
		log("executeAuth called... version 3.3 M2014146");
		
		if ((result = verifyData()) < 0) {
			log("Data verification fail with code = " + result);
			return result;
		}
		
		getParm();
		try {
			try{
				// Security.addProvider returns -1 without adding anything when a provider of the
				// same name is already installed, so repeated calls do not stack providers.
				if (getSSLProvider().equals("")) {
					Security.addProvider(new Provider());
				} else {
					Security.addProvider((java.security.Provider) Class.forName(getSSLProvider()).newInstance());
				}
				// Initialising with three nulls uses the platform's default key managers, trust
				// managers and random source.
				SSLContext context = SSLContext.getInstance(sProtocol);
				context.init(null, null, null);
				sslsocketfactory = context.getSocketFactory();
				try {
					// createSocket connects immediately; any failure, such as an unknown host or a
					// refused connection, falls through to the backup host on the same port.
					socket = (SSLSocket) sslsocketfactory.createSocket(
							sOnlineIP, iPORT);
				} catch (Exception onlineException) {
					onlineException.printStackTrace();
					try {
						socket = (SSLSocket) sslsocketfactory.createSocket(sBackupIP, iPORT);
					} catch (Exception backupException) {
						backupException.printStackTrace();
						container.put("RESPONSECODE", "921");
						container.put("RESPONSEMSG", "Connect SSL Socket Server failed..");
						log("Connect SSL socket failed..");
						return -999;
					}
				}
				SSLParameters sslparameters = socket.getSSLParameters();
				// Setting the endpoint identification algorithm to "HTTPS" makes the handshake
				// check that the server certificate matches the host name used to connect.
				sslparameters.setEndpointIdentificationAlgorithm("HTTPS");
				socket.setSSLParameters(sslparameters);
				// A read that blocks longer than iTimeOut throws SocketTimeoutException, which
				// reaches the outer catch and is rethrown with code 921.
				socket.setSoTimeout(iTimeOut);
				socket.setTcpNoDelay(true);
				
				log("SSL socket connected..");
				try {
					bufferedoutputstream = new BufferedOutputStream(
							socket.getOutputStream());
					bufferedinputstream = new BufferedInputStream(socket
							.getInputStream());
					message = genXML();
					//--send data--
					bufferedoutputstream.write(message.getBytes(), 0, message
									.getBytes().length);
					bufferedoutputstream.flush();
					log("S>" + maskCardData(message));
					log("Auth request sent...");
					// The stored request text is the unmasked message; only the log copy is
					// masked.
					setRequestStr(message);
					// The deadline is tested only between reads, and each read is separately
					// limited by the socket timeout.
					long deadline = System.currentTimeMillis() + iTimeOut; 
					sb.setLength(0);    
					//----read until the closing tag arrives, the stream ends or the timeout passes---
					while(System.currentTimeMillis() < deadline) {
						for(int k = 0; k < 8192; k++)
							readBuffer[k] = 0;
						readCount = bufferedinputstream.read(readBuffer);
						if(readCount <= -1)
							break;
						String readString = new String(readBuffer,0,readCount);
						sb.append(readString);
						// The whole accumulated buffer is searched after each read, so a closing
						// tag split across two reads is still found.
						int responseIdx = sb.indexOf("</xmlroot>");
						if(responseIdx >= 0 || sb.indexOf("</html>")>=0){
							break;
						}
					}
					xmlData=sb.toString();
					log("Auth. response received...");
					log("R>" + maskCardData(xmlData));
					setResponseStr(xmlData);
					if (xmlData.length() > 0) {
						if(xmlData.indexOf("<?xml")<0){
							return -916;
						}
						// The map is cleared before parsing, so after success every request value
						// is replaced by what the reply carries, or by "" for names it lacks.
						container.clear();
						parserApiXml(sb.toString());
						return 1;
					}
					// Reached when the stream ends or the deadline passes before any byte arrives.
					container.put("RESPONSECODE", "921");
					container.put("RESPONSEMSG", "No response data received");
					log("No response data received");
					return -999;             
				} finally {
					if(bufferedoutputstream != null) bufferedoutputstream.close();
					if(bufferedinputstream != null) bufferedinputstream.close();
				}
				
			} catch (Exception exception) {
				container.put("RESPONSECODE", "921"); 
				container.put("RESPONSEMSG", "Init SSL Socket Server failed..");
				log("Init SSL Socket Server failed..");
				throw exception;
			}			
			
		} finally {
			// Runs on every exit, including the early -999 and -916 returns, so the socket is
			// always closed once created.
			if(socket != null) socket.close();	
		}
	}

	/**
	 * Follows the same steps and return codes as executeAuth, but sends the XML as the RequestXML
	 * form field of an HTTP POST to requestURL. It takes the port from a ":port" suffix on the
	 * host string, or 443, and never uses iPORT.
	 */
	public int postAuth() throws Exception {		
		SSLSocketFactory sslsocketfactory = null;
		SSLSocket socket = null;
		BufferedInputStream bufferedinputstream = null;
		BufferedOutputStream bufferedoutputstream = null;
		int httpsPort = 443;
		int port = httpsPort;
		String host = "";

		//---url-encoded request body
		StringBuffer xmlData = new StringBuffer();
		//----http request, later reused for the response data
		StringBuffer responseData = new StringBuffer();  
		
		int result = 0;
		
		int readCount = 0;
		
		log("postAuth called... version 3.3 M2014146");
		
		if ((result = verifyData()) < 0) {
			log("Data verification fail with code = " + result);
			return result;
		}
		getParm();
		try {			
			// Unlike executeAuth, an empty provider name goes to Class.forName here, which throws,
			// and the catch below records 921 and rethrows.
			if (getSSLProvider().equals("com.sun.net.ssl.internal.ssl.Provider")) {
				Security.addProvider(new Provider());
			} else {
				Security.addProvider((java.security.Provider) Class.forName(getSSLProvider()).newInstance());
			}
			SSLContext context = SSLContext.getInstance(sProtocol);
			context.init(null, null, null);
			sslsocketfactory = context.getSocketFactory();
			String sendString = "";
			String message = "";
			sendString = genXML();
			xmlData.setLength(0);
			// URL-encoding in Big5 turns characters such as '=' and '"' into %3D and %22, the form
			// that the second pattern in maskCardData matches.
			xmlData.append(URLEncoder.encode("MD", "Big5"));
			xmlData.append('=');
			xmlData.append(URLEncoder.encode("apiControl", "Big5"));
			xmlData.append('&');
			xmlData.append(URLEncoder.encode("RequestXML", "Big5"));
			xmlData.append('=');
			xmlData.append(URLEncoder.encode(sendString, "Big5"));
			message = xmlData.toString();
			try {
				int colonIndex = sOnlineIP.indexOf(':');
				port = httpsPort;
				host = sOnlineIP;
				if (colonIndex>0){
					try{						
						port = Integer.parseInt(sOnlineIP
								.substring(colonIndex+1));
					}catch(Exception x ){
						port = httpsPort;
					}
					host = sOnlineIP.substring(0, colonIndex);
				}
				socket = (SSLSocket) sslsocketfactory.createSocket(host,
						port);
			} catch (Exception onlineException) {
				try {
					// Applies the same host and port parsing to the backup address.
					int colonIndex = sBackupIP.indexOf(':');
					port = httpsPort;
					host = sBackupIP;
					if (colonIndex>0){
						try{
							port = Integer.parseInt(sBackupIP
									.substring(colonIndex+1));
						}catch(Exception x ){
							port = httpsPort;
						}
						host = sBackupIP.substring(0, colonIndex);
					}
					socket = (SSLSocket) sslsocketfactory.createSocket(host,
							port);
				} catch (Exception backupException) {
					container.put("RESPONSECODE", "921");
					container.put("RESPONSEMSG",
							"Connect SSL Socket Server failed..");
					log("Connect SSL socket failed..");
					return -999;
				}
			}
			SSLParameters sslparameters = socket.getSSLParameters();
			sslparameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(sslparameters);
			socket.setSoTimeout(iTimeOut);
			socket.setTcpNoDelay(true);			
			//--construct http request-----
			responseData.append("POST " + requestURL + " HTTP/1.1" + "\r\n");
			// The Host header carries the host without the port.
			responseData.append("Host: " + host + "\r\n");
			responseData.append("Content-Type: application/x-www-form-urlencoded\r\n");
			// The encoded body is plain ASCII, so its byte count equals its character count and
			// matches the bytes written.
			responseData.append("Content-Length: " + xmlData.toString().getBytes().length + "\r\n\r\n");
			responseData.append(xmlData.toString());
			message = responseData.toString();			
			try {
				bufferedoutputstream = new BufferedOutputStream(socket
						.getOutputStream());
				bufferedinputstream = new BufferedInputStream(socket
						.getInputStream());
				//--send data--
				bufferedoutputstream.write(
						message.getBytes(), 0, message.getBytes().length);
				bufferedoutputstream.flush();
				log("S>" + maskCardData(message));
				log("Auth request post...");
				setRequestStr(message);
				long deadline = System.currentTimeMillis() + iTimeOut;
							 
				responseData.setLength(0);
				
				while(System.currentTimeMillis() < deadline) {
					//---default value 8k for the buffer size
					for(int k = 0; k < 8192; k++)						
						readBuffer[k] = 0;
					readCount = bufferedinputstream.read(readBuffer);
					
					if(readCount <= -1)
						break;
					
					String readString = new String(readBuffer,0,readCount);
				    responseData.append(readString);

				    int responseIdx = responseData.indexOf("</xmlroot>");
				    if(responseIdx >= 0){
				    	break;
				    }
				    if(responseIdx < 0){
					    responseIdx = responseData.indexOf("</html>");
					    if(responseIdx >= 0){
					    	break;
					    }
				    }				    				    
				}
				// The text includes the HTTP status line and headers ahead of the XML; the "<?xml"
				// test and getAttribute both search the whole text.
				String responseXml = responseData.toString();
				log("Response data received");
				log("R>" + maskCardData(responseXml));
				setResponseStr(responseXml);
				if (responseXml.length() > 0) {
					if(responseXml.indexOf("<?xml")<0){
						return -916;
					}
					container.clear();
					parserApiXml(responseData.toString());
					return 1;
				}
				container.put("RESPONSECODE", "921");
				container.put("RESPONSEMSG", "No response data received");
				log("No response data received");
				return -999;
				
				
			} finally {
				if(bufferedoutputstream != null) bufferedoutputstream.close();
				if(bufferedinputstream != null) bufferedinputstream.close();
			}			
			
		} catch (Exception exception) {
			// This catch also receives timeouts and I/O errors raised while sending or reading,
			// after the streams are closed by the inner finally.
			container.put("RESPONSECODE", "921");
			container.put("RESPONSEMSG", "Init SSL Socket Server failed...");
			log("Init SSL Socket Server fail...");
			throw exception;		
		} finally{
			if(socket != null) socket.close();
		}		
	}

	/**
	 * returns the value of the attribute name in xml, or "" if it is not found.
	 * @param xml
	 * @param name
	 * @return
	 * @throws Exception
	 */
	private String getAttribute(String xml, String name) throws Exception {
		int i = 0;
		int k = 0;
		if (name.trim().length() == 0)
			return "";
		// Takes the first occurrence of name followed by '=' and skips the '="' to reach the
		// value, so TRANSAMT="100" followed by a space returns "100".
		k = xml.indexOf(name + "=");
		if (k >= 0) {
			i = k + (name.trim().length() + 2);
			// A value ends only at a double quote followed by a space, so an attribute whose
			// closing quote is followed directly by "/>" returns "".
			k = xml.indexOf("\" ", i);
			if (k >= 0)
				return xml.substring(i, k);
		}
		return "";
	}

	private void parserApiXml(String xml) throws Exception {
		// 34 attribute names are read back; values are stored exactly as found, so escaped text
		// such as &amp; is not unescaped.
		String names[] = { "TRANS_SEQNO", "MERCHANTID", "TERMINALID", "PAN", "EXTENDNO", "CVV2",
				"EXPIREDATE", "TRANSCODE", "TRANSMODE", "TRANSDATE",
				"TRANSTIME", "TRANSAMT", "APPROVECODE", "RESPONSECODE",
				"RESPONSEMSG", "INSTALLMENT", "INSTALLMENTTYPE", "FIRSTAMT",
				"EACHAMT", "FEE", "REDEEMTYPE", "REDEEMUSED",
				"REDEEMBALANCE", "CREDITAMT", "AUTHDATE", "IDNO", "IDNOCHECK",
				"PRIVATE_DATA", "CANCELFLAG", "REVERSALFLAG", "CUPIND", "ORDERID", "PROTOCOL", "APITYPE" };

		for (int i = 0; i < names.length; i++) {
			// getAttribute never returns null, so each of these names is stored, as "" when absent
			// from the reply.
			setVariable(names[i], getAttribute(xml, names[i]));
		}
	}
	
    /**
     * Reused by each writeLog call, which opens, writes and closes it, then sets it back to null.
     */
    BufferedWriter bw = null;
    /**
     * Only the first two of the three bytes are set and used, giving a carriage return and a line
     * feed.
     */
    byte Carriage[] = new byte[3];
    String newLine = "";
    /**
     * Text of the last request sent, set by executeAuth or postAuth and read through
     * getRequestStr.
     */
    String requestStr = "";
    /**
     * Text of the last reply received, including HTTP headers for postAuth.
     */
    String responseStr = "";

	/**
	 * Names both the SSLContext protocol and the PROTOCOL attribute sent to the server.
	 */
	private String sProtocol = "TLSv1.2";
	/**
	 * Sent as the APITYPE attribute of every request.
	 */
	private String sApiType = "JAVA_V1.5";	
	
    private void writeLog(String message) {
    	
		String logObj = "";
		//----file path format: <logPath>/vPosAuth.log or ./NCCC/vPosAuth.log----
		if(logPath != null && !logPath.equals("")){
			logObj = logPath + File.separator + "vPosAuth.log";
		}
		else{
			logObj = "." + File.separator + "NCCC" + File.separator + "vPosAuth.log";
		}
		//----------------for new line format, it is CR LF (carriage return, newline)
		Carriage[0] = 0x0D;  //carriage return
		Carriage[1] = 0x0A;  //line feed
		// Log lines always end in CR LF, whatever the platform's line separator is.
		newLine = new String(Carriage, 0, 2);
		
		// Each line has the form "[yyyy/MM/dd HH:mm:ss]message" followed by CR LF, appended to the
		// file.
		String logText = "[" + logTimeFormat.format(new Date()) + "]";
		try {
            // The file is opened in append mode on every call; a missing directory throws here,
            // and the error is dropped so logging never stops a transaction.
            bw = new BufferedWriter(new FileWriter(logObj, true));
            logText += message + newLine;
            bw.write(logText);
            bw.close();
            bw = null;
		} catch (Exception e) {
			try {
            	// When the constructor failed, bw is null and this close throws; the empty catch
            	// absorbs it.
            	bw.close();
            	bw = null;
            } catch (Exception ex1) {
            }			
		} finally{
            try {
            	bw.close();
            	bw = null;
            } catch (Exception ex1) {
            }
		}
    }
    
    
    /**
     * The code of a Character's hashCode is its char value, so 48 to 57 covers '0' to '9'; the
     * loop does not stop at the first bad character. Any exception from verifyPAN, such as a
     * failed parseInt, also yields false.
     */
    public boolean isCardValid(String creditCard) throws Exception {
  	    boolean valid = true;
  	    try {
  	      for (int i = 0; i < creditCard.length(); i++) {
  	        Character c = creditCard.charAt(i);
  	        if (c.hashCode() < 48 || c.hashCode() > 57) {
  	          valid = false;
  	        }
  	      }
  	      if (verifyPAN(creditCard) < 0) {
  	        valid = false;
  	      }
  	    } catch (Exception _ex) {
  	      valid = false;
  	    }
  	    return valid;
    }

    /**
     * Returns a positive type number when the range check passes, the matching negative number
     * when the check digit fails, and -9 when the number is shorter than 11 digits or fits no
     * range.
     */
    private int verifyPAN(String p_PAN) {
    	int c_PanLen = 0;
  	  	if ((c_PanLen = p_PAN.length()) < 11) {
  	    	return -9; // unknown card type
  	  	}  	
  	  	// The first six digits pick the range; for example, a 16-digit number starting 411111
  	  	// falls in 400000 to 499999 and goes to Check16.
  	  	int c_BIN = Integer.parseInt(p_PAN.substring(0,6));
  	  	if (c_BIN>=180000 && c_BIN<=180099 && c_PanLen==16) {
  		    if (CheckJCB1800(p_PAN)) {
  		        return 2;
  		    } else {
  		        return -2;
  		    }
  	  	} else if (c_BIN>=213100 && c_BIN<=213199  && c_PanLen==16) {
  		    if (CheckJCB2131(p_PAN)) {
  		        return 2;
  		    } else {
  		        return -2;
  		    }
  	  	} else if (c_BIN>=352800 && c_BIN<=358999  && c_PanLen==16) {
  		    if (Check16(p_PAN)) {
  		        return 2;
  		    } else {
  		        return -2;
  		    }
  	  	} else if (c_PanLen==11) {
		    if (CheckUCard(p_PAN)) {
		        return 5;
		    } else {
		        return -5;
		    }
  	  	} else if (c_BIN>=340000 && c_BIN<=349999 && c_PanLen==15) {
		    if (CheckAE(p_PAN)) {
		        return 4;
		    } else {
		        return -4;
		    }
  	  	}else if (c_BIN>=350000 && c_BIN<=359999 && c_PanLen==15) {
  		    if (CheckAE(p_PAN)) {
  		        return 4;
  		    } else {
  		        return -4;
  		    }
  	  	}else if (c_BIN>=370000 && c_BIN<=379999 && c_PanLen==15) {
  		    if (CheckAE(p_PAN)) {
  		        return 4;
  		    } else {
  		        return -4;
  		    }
  	  	}else if (c_BIN>=400000 && c_BIN<=499999 && c_PanLen==16) {
  		    if (Check16(p_PAN)) {
  		        return 1;
  		    } else {
  		        return -1;
  		    }
  	  	} else if (((c_BIN>=500000 && c_BIN<=599999) || (c_BIN>=222100 && c_BIN<=272099)) && c_PanLen==16) {
  		    if (Check16(p_PAN)) {
  		        return 3;
  		    } else {
  		        return -3;
  		    }
  	  	} else if (c_BIN>=620000 && c_BIN<=629999) {
  		    return 6;
  	  	}
  	  	return -9; // unknown card type
    }
    
    //=== CUP ===
    private boolean CheckUCard(String acctNo) {
    	// The digit at position 10 is the expected check digit; the first ten digits are weighted
    	// by c_Factor.
    	int c_DigitTmp = acctNo.charAt(10) - 0x30;
    	int c_CheckDigit = -1;
    	int i = 0;
    	int c_TempSum = 0;
    	String c_Temp = "";
    	int c_Factor[] = {7,3,5,6,7,9,8,5,9,7};
    	for (i=0; i<c_Factor.length; i++){
    		// The products are at most 81, so % 1000 never changes them, and the sum is at most
    		// 594, so it always has three digits or fewer.
    		c_TempSum += (acctNo.charAt(i) - 0x30) * c_Factor[i] % 1000;
    	}
    	c_Temp = "" + c_TempSum;
    	// Pads a two-digit sum to three characters; for example, all ones give 66, which becomes
    	// "066".
    	if (c_TempSum<100) {
    		c_Temp = "0" + c_TempSum;
    	}
    	
    	// For "066": 3 + 0*5 + 6*9 + 6*7 = 99, 99 % 10 = 9, and (10 - 9) % 10 = 1, so
    	// "11111111111" passes.
    	c_CheckDigit = 3 + (c_Temp.charAt(0) - 0x30) * 5;
    	c_CheckDigit += (c_Temp.charAt(1) - 0x30) * 9;
    	c_CheckDigit += (c_Temp.charAt(2) - 0x30) * 7;
    	c_CheckDigit %= 10;
    	c_CheckDigit = (10 - c_CheckDigit) % 10;
    	
    	if (c_DigitTmp == c_CheckDigit) {
    		return true;
    	} else
    	    return false;
    }

    //=== AE ===
    private boolean CheckAE(String acctNo) {
      int j = 0;
      int i = 0;
      // l is the digit just left of the check digit; from there leftwards every other digit is
      // doubled and the digits of each product are added, a mod-10 check of any length.
      int l = acctNo.length() - 2;
      int xx = 0;
      for (i =  l; i >= 0; i -= 2) {
    	xx = (acctNo.charAt(i) - 0x30)*2;
        j += Math.floor(xx/10) + xx%10;
      }
      for (i = l - 1; i >= 0; i -= 2) {
        j += acctNo.charAt(i) - 0x30;
      }
      // Example: for "18", the 1 doubles to 2, so j = 2 and the check is (10 - 2) % 10 = 8, which
      // matches the last digit.
      j = (10 - (j % 10)) % 10;
      if (acctNo.charAt(l + 1) - 0x30 == j)
        return true;
      else
        return false;
    }

    //=== JCB1800 ===    
    private boolean CheckJCB1800(String acctNo) {
      int j = 0;
      int i = 1;
      // Position 0 is skipped; positions 1 to 14 get weights 1 and 2 alternately, starting with 1.
      for (i = 1; i < 15; i++) {
        int kk = (acctNo.charAt(i) - 0x30) * ((i - 1) % 2 + 1);
        j += kk / 10 + kk % 10;
      }
      // For example, with ones in positions 1 to 14 the sum is 7 + 14 = 21, so the digit at
      // position 15 must be 1.
      if (j % 10 == acctNo.charAt(15) - 0x30)
        return true;
      else
        return false;
    }

    //=== JCB2131 ===
    private boolean CheckJCB2131(String acctNo) {
      int f[] = {3,7,1};
      int i = 0;
      int n = 0;
      int k = 0;
      // Joins the digits at positions 6 and 7 with those from position 10 to the end.
      String tmp = acctNo.substring(6, 8) + acctNo.substring(10);
      for (n = 0; n < 9; n++) {
        i = tmp.charAt(n) - 0x30;
        // Weights the digits of tmp alternately by 3 and 7 and compares the last digit of the
        // total with the digit at position 8.
        k += (i * f[n % 2]);
      }
      if (k % 10 == acctNo.charAt(8) - 0x30)
        return true;
      else
        return false;
    }

    //=== 16-DIGIT ===
    private boolean Check16(String acctNo) {
      int j = 0;
      int k = 0;
      int i = 0;
      int l = 0;
      l = acctNo.length();
      if (l != 16) {
        return false;
      }
      // With 16 digits, (l - i) is even for every even index, so positions 0, 2, ..., 14 are
      // doubled and the check digit at 15 is added as is.
      for (i = 0; i < l; i++) {
    	if ((l-i)%2 == 0)
    	    k = (acctNo.charAt(i) - 0x30)*2;
    	else
    		k = acctNo.charAt(i) - 0x30;
        j += Math.floor(k/10) + k%10;
      }
      // Example: "4000000000000002" gives 8 from the doubled 4 plus 2, a total of 10, so it
      // passes.
      if (j % 10 == 0) {
        return true;
      } else {
        return false;
      }
    }
    
    private boolean Check_Numeric(String sString, int iLen)
    {
      // The bytes come from the platform's default encoding; an empty string with iLen 0 returns
      // true.
      byte buffer[] = sString.getBytes();
      boolean bRtnValue = true;
      for(int i = 0; i < iLen; i++)
        if(buffer[i] < 48 || buffer[i] > 57)
          bRtnValue = false;

      return bRtnValue;
    }

    /**
     * hides card number, CVV2 and expiry date in text written to the log,
     * for plain and url-encoded request data
     */
    private String maskCardData(String text) {
    	if (text == null) {
    		return text;
    	}
    	// The first pattern masks plain attributes, turning PAN="1234" into PAN="***"; the second
    	// masks the URL-encoded form that postAuth sends, stopping at the first %22 after the
    	// value.
    	return text.replaceAll("(PAN|CVV2|EXPIREDATE)=\"[^\"]*\"", "$1=\"***\"")
    			.replaceAll("(PAN|CVV2|EXPIREDATE)%3D%22.*?%22", "$1%3D%22***%22");
    }

    private void log(String message) {
    	// Mode 1 appends to the log file; any other value prints to standard output with a
    	// "yyyyMMdd HH:mm:ss" timestamp.
    	if(this.logMode == 1){
    		writeLog(message);
    	}
    	else{
    		if(date == null){
    			date = new Date();
    		}
    		date.setTime(System.currentTimeMillis());
    		if (consoleTimeFormat == null){
    			consoleTimeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    		}
    		System.out.println("APiClient [" + consoleTimeFormat.format(date) + "] " + message);
    	}
    }

}
