/*
 * Builds request URLs by joining a static server root, plain or HTTPS, to a page path constant,
 * optionally followed by the api_key query parameter. setServer and setUseChineseServer swap the
 * shared roots, so they affect every URL built afterwards. RemoteAPIVersion derives a parser mode
 * from the remote API base path. The page constants are concatenated once when the class loads.
 */
package com.pridaza.IRKit;

class WebAPIUrl {
	private static final String PRIDAZA_SERVER_ADDRESS = "http://api.irservice.example/remote";
	private static final String PRIDAZA_SERVER_ADDRESS_CN = "http://api.irservice-cn.example/remote";
	private static final String PRIDAZA_SERVER_ADDRESS_TEST = "http://api-test.irservice.example/remote";
	private static final String PRIDAZA_SERVER_ADDRESS_SSL = "https://api.irservice.example/remote";
	private static final String PRIDAZA_SERVER_ADDRESS_SSL_CN = "https://api.irservice-cn.example/remote";
	private static final String PRIDAZA_SERVER_ADDRESS_SSL_TEST = "https://api-test.irservice.example/remote";

	/**
	 * These roots are shared by every caller; the static block below also resets them to the
	 * international pair at load.
	 */
	private static String serverRoot = PRIDAZA_SERVER_ADDRESS;
	private static String serverRootSSL = PRIDAZA_SERVER_ADDRESS_SSL;
	
	/**
	 * Both the v3 bases and "/v4/" return 3, and any other base returns 2. With the current "/v4/"
	 * base the result is 3.
	 */
	public static int RemoteAPIVersion() {
		if (REMOTE_API_URL_BASE.equalsIgnoreCase("/api_v3/") ||
			REMOTE_API_URL_BASE.equalsIgnoreCase("/v3/")) {
			return 3; 
		}
		else if(REMOTE_API_URL_BASE.equalsIgnoreCase("/v4/")){
			return 3;
		}
		return 2; 
	}
	
	/**
	 * Empty until set, and appended to URLs as is, with no encoding.
	 */
	public static String _apiKey = "";
	
	private static String MEMBER_API_BASE = "/api_v2/";
	/**
	 * These strings are fixed when the class loads; later changes to a base field would not reach
	 * them.
	 */
	public static String MEMBER_LOGIN_API = MEMBER_API_BASE + "memLogin.php";
	public static String MEMBER_REGISTER_API = MEMBER_API_BASE + "memRegister.php";
	public static String MEMBER_SAVE_IR = MEMBER_API_BASE + "memSaveIR.php";
	public static String MEMBER_GET_IR_LIST = MEMBER_API_BASE + "memIRList.php";
	public static String REQUEST_PASSWORD_API = MEMBER_API_BASE + "memForgetpwd.php";
	
	
	private static String REMOTE_API_URL_BASE = "/v4/";
	
	public static String URL_CATEGORY_API = REMOTE_API_URL_BASE + "getTypeList.php";
	public static String URL_BRAND_API = REMOTE_API_URL_BASE + "getBrandList.php";
	public static String URL_MODEL_API = REMOTE_API_URL_BASE + "getRemoteModelList.php";
	public static String URL_REMOTE_XML_API = REMOTE_API_URL_BASE + "getRemoteXML.php";
	public static String URL_FORMAT_XML_API = REMOTE_API_URL_BASE + "getIRFormatXML.php";
	public static String URL_FORMAT_API = REMOTE_API_URL_BASE + "getIRFormatList.php";
	public static String URL_KEY_NAME_API = REMOTE_API_URL_BASE + "getButtonList.php";
	
	public static String URL_REMOTE_IMAGES_API = REMOTE_API_URL_BASE + "getRemoteImage.php";
	public static String URL_REMOTE_TEMPLATE_API = REMOTE_API_URL_BASE + "getRemoteTemplate.php";
	public static String URL_B2B_USER_REMOTES_API = REMOTE_API_URL_BASE + "b2b/getProjectList.php";
	
	public static String URL_COMBINE_XML_API = REMOTE_API_URL_BASE + "getCombineXML_new.php";
	public static String URL_COMBINE_XML_DYNAMIC_API = REMOTE_API_URL_BASE + "getCombineXML_dynamic.php";
	public static String URL_REMOTE_LAYOUT_API = REMOTE_API_URL_BASE + "getRemoteLayout.php";
	public static String TEST_RUN_REMOTE_XML_API = REMOTE_API_URL_BASE + "kipu_getDemoXML.php";
	public static String URL_COMBINE_XML_S_API = REMOTE_API_URL_BASE + "getCombineXML_S.php";
	public static String URL_COMBINE_XML_B_API = REMOTE_API_URL_BASE + "getCombineXML_B.php";	
	/**
	 * Points to the same page as URL_COMBINE_XML_B_API.
	 */
	public static String URL_UNIVERSAL_REMOTE_XML_API = REMOTE_API_URL_BASE + "getCombineXML_B.php";
		
	public static String URL_V_SEARCH_API = REMOTE_API_URL_BASE + "search.php";
	
	public static String URL_KEY_LIST = REMOTE_API_URL_BASE + "getCombineXML_key.php";
	
	public static String URL_GET_MATCH_REMOTE_API = REMOTE_API_URL_BASE + "getMatchRemote.php";
	public static String URL_GET_MATCH_AC_REMOTE_API = REMOTE_API_URL_BASE + "getMatchRemoteAC.php";

	public static String URL_GET_ALL_FORMAT_CONTENT = REMOTE_API_URL_BASE + "getIRFormatXMLList.php";
	
	private static String B2B_BASE_URL = "/api_v2/b2b"; 
	public static String B2B_URL_LOGIN = B2B_BASE_URL + "/doLogin.php";
	public static String B2B_URL_APPLY = B2B_BASE_URL + "/doRegister.php";
	public static String B2B_URL_UPLOAD_REMOTE = B2B_BASE_URL + "/uploadIRXml.php";
	
	private static String OAUTH_BASE_URL = "/oauth/";
	public static String URL_PRIDAZA_OAUTH = OAUTH_BASE_URL + "authorize.php";
	
	private static String PROGRAM_BASE_URL = "/channel/modules/ProgramList/MobileAppAccessInfo.php";
	public static String URL_PRIDAZA_CHANNEL_PROVIDER_LIST = PROGRAM_BASE_URL + "?op=get_providers";
	public static String URL_PRIDAZA_PROVIDER_CHANNEL_LIST = PROGRAM_BASE_URL + "?op=get_channelTtable";
	public static String URL_PRIDAZA_PROGRAM_SCHEDULE = PROGRAM_BASE_URL + "?op=get_ProgramSchedule";
	public static String URL_PRIDAZA_PROGRAM_INFO = PROGRAM_BASE_URL + "?op=get_ProgramInfo";
	public static String URL_PRIDAZA_CURRENT_PROGRAM = PROGRAM_BASE_URL + "?op=get_ProgramNowSchedule";
	
	private static String appendApiKey(String url)
	{
		// For example, a page ending "?op=get_providers" gains "&api_key=K", while
		// "getTypeList.php" gains "?api_key=K".
		if( url.contains("?") )
		{
			return url + "&api_key=" + _apiKey;
		}
		else
		{
			return url + "?api_key=" + _apiKey;
		}
	}
	
	/**
	 * The page is appended directly, so it must begin with "/", for example root +
	 * "/v4/getTypeList.php".
	 */
	private static String getServerPath(String page, boolean ssl) {
		if (ssl)
			return serverRootSSL + page;
		else
			return serverRoot + page;
	}
	public static String getURL(String page, boolean bApiKey) {
		// Always uses the plain (non-SSL) root.
		return getURLS(page, bApiKey, false);
	}

	public static String getURLS(String page, boolean bApiKey, boolean ssl) {
		String url = getServerPath(page, ssl);
		if(bApiKey)
		{
			return appendApiKey(url);
		}
		else
		{
			return url;
		}
	}
	static void setServer(int iServerSet) {
		// 0=International, 1=Chinese, 99=Test QA
		if (0 == iServerSet) {
			serverRoot = PRIDAZA_SERVER_ADDRESS;
			serverRootSSL = PRIDAZA_SERVER_ADDRESS_SSL;
		} else if (1 == iServerSet) {
			serverRoot = PRIDAZA_SERVER_ADDRESS_CN;
			serverRootSSL = PRIDAZA_SERVER_ADDRESS_SSL_CN;
		}
		else if (99 == iServerSet) {
			serverRoot = PRIDAZA_SERVER_ADDRESS_TEST;
			serverRootSSL = PRIDAZA_SERVER_ADDRESS_SSL_TEST;
		}
	}
	static{
		// Forces the international roots at class load, matching the field initializers.
		setUseChineseServer(false);
	}
	/**
	 * false matches setServer(0) and true matches setServer(1), but there is no way to choose the
	 * test roots here.
	 */
	static void setUseChineseServer(boolean bIsChinese) {
		if(bIsChinese) {
			serverRoot = PRIDAZA_SERVER_ADDRESS_CN;
			serverRootSSL = PRIDAZA_SERVER_ADDRESS_SSL_CN;
		} else {
			serverRoot = PRIDAZA_SERVER_ADDRESS;
			serverRootSSL = PRIDAZA_SERVER_ADDRESS_SSL;
		}
	}
}
