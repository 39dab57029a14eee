/*
 * Client for the remote media service: it signs users in over SOAP, then calls REST endpoints to
 * list, upload and tag media. It keeps two independent sessions. The user session (token, expiry,
 * user id and credentials) is used by getUserMedia and uploadMedia, and the admin session is used
 * by tagUserMedia. createToken fills one session or the other depending on isAdmin. Later calls
 * check expiry and call createToken again with the stored credentials, so a successful createToken
 * for each role has to come first. The session fields have no locking and are shared by whatever
 * threads call in.
 */
package com.weather.kickapps.android;

import android.content.Context;
import android.os.Bundle;

import com.weather.dal.JsonObjectHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KickApps {

	/**
	 * URL templates and form bodies, filled positionally with String.format; for example
	 * GET_MEDIA_URL takes the user id and then the affiliate site id.
	 */
	protected static String CREATE_TOKEN_URL = "https://api.kickapps.com/rest/token/create/%s/%s";
	protected static String CREATE_TOKEN_CONTENT = "password=%s&developerKey=%s";
	protected static String CREATE_TOKEN_CONTENT_NOPASSWORD = "developerKey=%s";

	protected static String GET_MEDIA_URL = "https://api.kickapps.com/rest/user/media/%s/%s";
	protected static String GET_MEDIA_CONTENT = "t=%s&mediaType=%s";
	
	protected static String ADMIN_TAG_URL = "https://api.kickapps.com/rest/admintags/add/%s/%s/%s";
	protected static String ADMIN_TAG_CONTENT = "t=%s&tags=%s";
	
	protected static String UPLOAD_URL = "https://api.kickapps.com/rest/upload/%s/%s";
	
	/**
	 * Request and response keys. TOKEN is the form field that carries the access token on upload,
	 * and ERROR is the response field checked after every REST call.
	 */
	public static final String TOKEN = "t";
	public static final String PASSWORD = "password";
	public static final String DEVELOPERKEY = "developerKey";
	public static final String ERROR = "error";

	private String mAffiliateSiteID;
	private String mDeveloperKey;

	// user session for getting media
	private String mUserId = null;
	private String mUserName = null;
	private String mUserPassword = null;
	private String mUserEmail = null;
	
	private String mAccessToken = null;
	/**
	 * Absolute expiry in epoch milliseconds; 0 means no expiry is set, which isSessionValid treats
	 * as still valid.
	 */
	private long mAccessExpires = 0;

	
	
	// admin session for tagging media
	private String mAdminUserName = null;
	private String mAdminUserPassword = null;
	private String mAdminUserEmail = null;
	private String mAdminAccessToken = null;
	/**
	 * Admin counterpart of mAccessExpires, read by isAdminSessionValid.
	 */
	private long mAdminAccessExpires = 0;

	/**
	 * @param affiliateID, the affiliate siteID
	 * @param developerKey
	 */
	public KickApps(String affiliateID, String developerKey) {
		this.mAffiliateSiteID = affiliateID;
		this.mDeveloperKey = developerKey;
	}
	

	
	/**
	 * create a user session, if there is an admin user here, then get admin token. This is because we have two access token:
	 * one user token: for getting media, another is admin token: for tagging media.
	 * @param userName
	 * @param userPassword
	 * @param userEmail
	 * @param isAdmin
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws JSONException
	 * @throws KickAppsError 
	 */
	public boolean createToken(String userName, String userPassword, String userEmail, boolean isAdmin) throws MalformedURLException, IOException, JSONException, KickAppsError {
		String affiliateSiteID = this.mAffiliateSiteID;
		String developerKey = this.mDeveloperKey;

	
		String affiliateUserName = "affiliateAdmin";
		String affiliateEmail = "affiliate@mail.example";
		String affiliateSiteName = "iWitness Weather Photos and Video";
		String legacyToken = "YOUR_AFFILIATE_KEY";
		String body = null;
		// create affiliate user/account if not existed, get user id, launch the first api here
		if (userEmail != null) {
			String escapedEmail = Util.escapeXMLCharacters(userEmail);
			 body = "<?xml version='1.0' encoding='UTF-8'?>\n"+
	"<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ns1='http://soap.services.kickapps.com' xmlns:ns2='http://schemas.kickapps.com/services/soap'>"+
	" <SOAP-ENV:Header>"+
	" <ns2:AffiliateAuthenticationToken>"+
	" <ns2:Key>"+ legacyToken +"</ns2:Key>"+
	" </ns2:AffiliateAuthenticationToken>"+
	" </SOAP-ENV:Header>"+
	" <SOAP-ENV:Body>"+
	" <ns1:processRequestin0> &lt;?xml version='1.0' encoding='UTF-8'?&gt;"+
	" &lt;KassoRequest xmlns='http://schemas.kickapps.com/services/soap' requestName='signInRegisterUser'&gt;";
			 // The inner request is written with &lt; and &gt; because it travels as escaped text
			 // inside processRequestin0, not as nested elements.
			 body += " &lt;Param paramName='affiliateUserName' paramValue='"+ affiliateUserName +"'/&gt;"+
			 " &lt;Param paramName='affiliateEmail' paramValue='"+ affiliateEmail +"'/&gt;"+
			 " &lt;Param paramName='affiliateSiteName' paramValue='"+ affiliateSiteName +"'/&gt;"+
			 " &lt;Param paramName='email' paramValue='"+ escapedEmail +"'/&gt;"+
			 "&lt;Param paramName='genRestApiToken' paramValue='T'/&gt;" +
			 " &lt;/KassoRequest&gt;"+
			 " </ns1:processRequestin0>"+
			 " </SOAP-ENV:Body>"+
			 " </SOAP-ENV:Envelope>";

		}else if (userPassword != null) {
			String escapedName = Util.escapeXMLCharacters(userName);
			String escapedPassword = Util.escapeXMLCharacters(userPassword);
			 body = "<?xml version='1.0' encoding='UTF-8'?>\n"+
 "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ns1='http://soap.services.kickapps.com' xmlns:ns2='http://schemas.kickapps.com/services/soap'>"+
    " <SOAP-ENV:Header>"+
     " <ns2:AffiliateAuthenticationToken>"+
     " <ns2:Key>"+ legacyToken +"</ns2:Key>"+
     " </ns2:AffiliateAuthenticationToken>"+
    " </SOAP-ENV:Header>"+
    " <SOAP-ENV:Body>"+
    " <ns1:processRequestin0> &lt;?xml version='1.0' encoding='UTF-8'?&gt;"+
    " &lt;KassoRequest xmlns='http://schemas.kickapps.com/services/soap' requestName='signInRegisterUser'&gt;";
			 body += " &lt;Param paramName='affiliateUserName' paramValue='"+ affiliateUserName +"'/&gt;"+
			 " &lt;Param paramName='affiliateEmail' paramValue='"+ affiliateEmail +"'/&gt;"+
			 " &lt;Param paramName='affiliateSiteName' paramValue='"+ affiliateSiteName +"'/&gt;"+
			 " &lt;Param paramName='userName' paramValue='"+ escapedName +"'/&gt;"+
			 " &lt;Param paramName='password' paramValue='"+ escapedPassword +"'/&gt;"+
			 "&lt;Param paramName='genRestApiToken' paramValue='T'/&gt;" +
			 " &lt;/KassoRequest&gt;"+
			 " </ns1:processRequestin0>"+
			 " </SOAP-ENV:Body>" +
			 " </SOAP-ENV:Envelope>";

		} else {
			String escapedName = Util.escapeXMLCharacters(userName);
			 body = "<?xml version='1.0' encoding='UTF-8'?>\n"+
 "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'"+
 " xmlns:ns1='http://soap.services.kickapps.com'"+
 " xmlns:ns2='http://schemas.kickapps.com/services/soap'"+
  ">"+
  " <SOAP-ENV:Header>"+
   " <ns2:AffiliateAuthenticationToken>"+
   " <ns2:Key>"+ legacyToken +"</ns2:Key>"+
     " </ns2:AffiliateAuthenticationToken>"+
  " </SOAP-ENV:Header>"+

  " <SOAP-ENV:Body>"+
   " <ns1:processRequestin0>"+
   " &lt;?xml version='1.0' encoding='UTF-8'?&gt;"+
    " &lt;KassoRequest xmlns='http://schemas.kickapps.com/services/soap'"+
    " requestName='signInRegisterUser'&gt;";
			 body += " &lt;Param paramName='affiliateUserName' paramValue='"+ affiliateUserName +"'/&gt;"+
			 " &lt;Param paramName='affiliateEmail' paramValue='"+ affiliateEmail +"'/&gt;"+
			 " &lt;Param paramName='affiliateSiteName' paramValue='"+ affiliateSiteName +"'/&gt;"+
			 " &lt;Param paramName='userName' paramValue='"+ escapedName +"'/&gt;"+
			 "&lt;Param paramName='genRestApiToken' paramValue='T'/&gt;" +
			 " &lt;/KassoRequest&gt;"+
			 " </ns1:processRequestin0>"+
			 " </SOAP-ENV:Body>" +
			 " </SOAP-ENV:Envelope>";

		}
		// The reply is scanned as text rather than parsed: a <faultstring> anywhere means failure,
		// otherwise the user id and REST token are cut out of their Param attributes.
		String response = Util.openSoapUrl("https://affiliate.kickapps.com/soap/KaSoapSvc", body );
		String err = "<faultstring>";
		int startPosition = response.indexOf(err);
		if (startPosition == -1) {
			String userIdTxtBegin = "paramName=\"userId\" paramValue=\"";
			// Each value runs from just after its paramValue=" prefix up to the next "/>; for
			// example paramName="userId" paramValue="42"/> yields "42".
			int beginIndex = response.indexOf(userIdTxtBegin) + userIdTxtBegin.length();
			int endIndex = response.indexOf("\"/>", beginIndex);
			String userId = response.substring(beginIndex, endIndex);
		
			String tokenBegin = "paramName=\"restApiToken\" paramValue=\"";
			beginIndex = response.indexOf(tokenBegin) + tokenBegin.length();
			endIndex = response.indexOf("\"/>", beginIndex);
			String sessionKey = response.substring(beginIndex, endIndex);
			
			// Both sessions get a two-hour expiry from now (120 × 60 × 1000 = 7,200,000 ms). Only
			// the user session records the user id, which getUserMedia needs for its URL.
			if (isAdmin) {
				mAdminAccessToken = sessionKey;
				mAdminAccessExpires = System.currentTimeMillis() + 120L * 60L * 1000L; // 2 hour
				
				// Credentials are kept so that tagUserMedia can sign in again after expiry.
				this.mAdminUserName = userName;
				this.mAdminUserPassword = userPassword;
				this.mAdminUserEmail = userEmail;
				
			} else {
				mAccessToken = sessionKey;
				mAccessExpires = System.currentTimeMillis() + 120L * 60L * 1000L; // 2 hour
				mUserId = userId;
				
				// Stored for the automatic re-sign-in in getUserMedia and uploadMedia.
				this.mUserName = userName;
				this.mUserPassword = userPassword;
				this.mUserEmail = userEmail;
				
			}
		} else {
			int endPosition = response.indexOf("</faultstring>");
			// The message is the text between the fault tags. A message starting with "Unable to
			// set" is replaced by one of two fixed messages, chosen by whether an email was used;
			// any other message is thrown as is.
			String subString = response.substring(startPosition + err.length(), endPosition);
			if (subString.startsWith("Unable to set")) {
				if (userEmail != null) {
					throw new KickAppsError("You need to register once with iWitness before you can use your facebook account.");
				} else {
					throw new KickAppsError("The username you provided does not exist!");
				}
			} else {
				throw new KickAppsError(subString);
			}
		}
		return true;
	}

	public Object getUserMedia(String mediaType) throws MalformedURLException, IOException, JSONException, KickAppsError {

		// Signs in again with the credentials stored by the last successful user createToken
		// whenever the token is missing or past its expiry.
		if (!isSessionValid()) {
			// no user session existed.
			createToken(mUserName, mUserPassword, mUserEmail, false);
		}
		
		Object resultObjects = null;
		// The REST call is addressed by user id and site id, and authenticated by the token sent
		// in the form body as t.
		String url = String.format(GET_MEDIA_URL, mUserId, mAffiliateSiteID);
		String content = String.format(GET_MEDIA_CONTENT, mAccessToken, mediaType);
		String response = Util.openUrl(url, content);
		response = response.trim();
		
		// parse the results
		JSONObject parse = new JSONObject(response);

		// Surface errors returned by the rest API
		if (!parse.getString(ERROR).equals("")) {
			// getString on ERROR throws JSONException when the key is absent, so a reply must
			// carry an error field; an empty value means success.
			throw new KickAppsError(parse.getString(ERROR));
		}
		
		// totSize = 0, object is Kick AppsAsset array
		JsonObjectHelper helper = new JsonObjectHelper(parse);
		// A total of 0 yields an empty KickAppsAsset array without reading media; otherwise the
		// media array goes to Util.buildObject.
		final int totSize = helper.getInt("totSize");
		if (totSize == 0) {
			resultObjects = new KickAppsAsset[0];
		} else {
			JSONArray media = parse.getJSONArray("media");
			resultObjects = Util.buildObject(media);
		}
		return resultObjects;		
	}
	
	
	/**
	 * The admin session is valid when a token exists and either no expiry is set or the current
	 * time is still before it.
	 */
	public boolean isAdminSessionValid() {
		return (mAdminAccessToken != null)
		&& ((mAdminAccessExpires == 0) || (System.currentTimeMillis() < mAdminAccessExpires));
	}

	
	/**
	 * Check if session is valid.
	 * 
	 * @return boolean - whether this session is still valid.
	 */
	public boolean isSessionValid() {
		// The same rule applies to the user session; a token issued at time t ms stays valid until
		// t + 7,200,000.
		return (mAccessToken != null)
				&& ((mAccessExpires == 0) || (System.currentTimeMillis() < mAccessExpires));
	}

	/**
	 * Clears only the user session; the admin token and all stored credentials remain, so the next
	 * getUserMedia or uploadMedia signs in again automatically.
	 */
	public void logout(Context context) {
		this.mAccessToken = null;
		this.mAccessExpires = 0;
	}
	
	public boolean tagUserMedia(String mediaType, String mediaID, String adminTags) throws MalformedURLException, IOException, JSONException, KickAppsError {

			// Uses the admin session only; a refresh reuses the admin credentials saved by
			// createToken with isAdmin true.
			if (!isAdminSessionValid()) {
				createToken(this.mAdminUserName, this.mAdminUserPassword, this.mAdminUserEmail,true);				
			}	
			// The media type and id go into the URL path, while the admin token and the tag string
			// go into the form body unchanged.
			String url = String.format(ADMIN_TAG_URL, mediaType, mediaID, mAffiliateSiteID);
			String content = String.format(ADMIN_TAG_CONTENT, mAdminAccessToken, adminTags);
			
			String response = Util.openUrl(url, content);
			response = response.trim();
			
			// parse the results
			JSONObject parse = new JSONObject(response);
	
			// Surface errors returned by the rest API
			if (!parse.getString(ERROR).equals("")) {
				throw new KickAppsError(parse.getString(ERROR));
			}
			
			return true;		
	}
	
	public boolean uploadMedia(String mediaType, Bundle params, InputStream input, String adminTags) throws MalformedURLException, IOException, JSONException, KickAppsError, InterruptedException {
		if (!isSessionValid()) {
			// no user session existed.
			createToken(mUserName, mUserPassword, mUserEmail, false);
		}	
		long mediaID;
		
		String url = String.format(UPLOAD_URL, mediaType, mAffiliateSiteID);
		
		// Adds the user token and submit=UPLOAD to the caller's Bundle, so the Bundle passed in
		// still carries these entries afterward.
		params.putString(KickApps.TOKEN, this.mAccessToken);

		params.putString("submit", "UPLOAD");
	
		String response = Util.openUploadUrl(url, mediaType, params, input);
		
		response = response.trim();
		
		// parse the results
		JSONObject parse = new JSONObject(response);

		// Surface errors returned by the rest API
		if (!parse.getString(ERROR).equals("")) {
			throw new KickAppsError(parse.getString(ERROR));
		}
	
		// getLong throws JSONException if mediaId is missing, so a success reply without it fails
		// the whole upload.
		mediaID = parse.getLong("mediaId");
		
		// Tagging runs only after the upload reply has been checked, follows a one-second pause,
		// and uses the admin session. A tagging error is thrown from this method even though the
		// upload itself succeeded.
		if (adminTags != null) {
			Thread.sleep(1000);
			tagUserMedia(mediaType, String.valueOf(mediaID), adminTags);
		}	
		return true;		
	}
	

}
