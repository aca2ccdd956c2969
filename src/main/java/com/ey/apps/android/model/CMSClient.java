/*
 * Client for the content server's HTTP API: each public method builds name-value parameters, sends
 * them through httpGet or httpPost, and turns the JSON reply into model objects. A reply holds a
 * boolean "status" plus, usually, a "data" array or a "mobileuser" object. Both senders add a
 * signature, the MD5 of the parameter values followed by a salt, built by getSignature and
 * toHexString. No mutable state is shared, and each request opens and shuts down its own
 * HttpClient. Calls block on the network, and network or JSON failures are caught and printed, so
 * callers see "", empty collections, false or null rather than exceptions.
 */
package com.ey.apps.android.model;

import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import com.ey.apps.android.Global;
import com.ey.apps.android.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMSClient {
	private final static String DATA = "data";
	private final static String NAME = "name";
	private final static String ID = "id";
	private final static String STATUS = "status";
	private final static String MOBILE_USER = "mobileuser";
	/**
	 * Read once when the class loads, so setting the cms.url system property afterwards does not
	 * change these URLs.
	 */
	public final static String mBaseURL = System.getProperty("cms.url", "http://content.example/");
	public final static String mBaseAPI = mBaseURL + "api/";
	/**
	 * Filled by String.format with the URL-encoded image path and a width in pixels.
	 */
	public final static String mImageURL = mBaseURL + "getimage.php?url=%s&w=%d";

	private final String mSALT = "YOUR_SIGNATURE_SALT";

	/**
	 * Masking with 0xff turns each signed byte into 0..255, and one-digit values get a leading
	 * zero so every byte yields two characters: byte -1 becomes "ff" and byte 10 becomes "0a".
	 */
	private String toHexString(byte[] hashBytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : hashBytes) {
			String hexString = Integer.toHexString(0xff & b);
			if (hexString.length() == 1)
				builder.append("0");
			builder.append(hexString);
		}
		return builder.toString();
	}

	/**
	 * Concatenates only the values, not the names, in list order, then appends the salt, and
	 * returns the MD5 digest as lowercase hex. For values "3" and "" the hashed text is "3"
	 * followed by the salt, and a null list hashes the salt alone. Returns null if MD5 is
	 * unavailable.
	 */
	private String getSignature(List<NameValuePair> params) {
		String signature = null;
		try {
			StringBuilder param = new StringBuilder();
			if (params != null) {
				for (NameValuePair nvp : params) {
					param.append(nvp.getValue());
				}
			}
			param.append(mSALT);
			MessageDigest md5Digester = MessageDigest.getInstance("MD5");
			md5Digester.reset();
			md5Digester.update(param.toString().getBytes());
			byte[] digest = md5Digester.digest();
			signature = toHexString(digest);
		} catch (NoSuchAlgorithmException e) {
		}
		return signature;
	}

	/**
	 * Returns null for a null stream. On a read error it returns whatever text was read so far. A
	 * non-null stream is always closed, and a null charset means the platform default.
	 */
	private String readTextFromInputStream(InputStream is, String charSetName) {
		if (is == null)
			return null;
		StringBuffer buffer = new StringBuffer();
		try {
			// One reader decodes the whole stream, so a character split across two reads stays whole.
			Reader reader = charSetName != null ? new InputStreamReader(is, charSetName) : new InputStreamReader(is);
			char[] buf = new char[4096];
			int len;
			while ((len = reader.read(buf)) != -1) {
				buffer.append(buf, 0, len);
			}
		} catch (IOException e) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return buffer.toString();
	}

	/**
	 * Builds the base API URL plus func, then "?signature=", then each parameter URL-encoded in
	 * list order. A non-null signature is used as given, which lets a caller sign only part of the
	 * list. Returns "" on a non-200 status or any caught exception, so callers must handle an
	 * empty body. A gzip Content-Encoding is unwrapped before the text is read.
	 */
	private String httpGet(String func, List<NameValuePair> params,
			String signature) {
		String result = "";
		StringBuilder url = new StringBuilder(mBaseAPI);
		url.append(func);
		url.append("?");
		url.append(URLEncoder.encode("signature"));
		url.append("=");
		if (signature != null)
			url.append(signature);
		else
			url.append(getSignature(params));
		if (params != null && !params.isEmpty()) {
			for (NameValuePair p : params) {
				url.append("&");
				url.append(URLEncoder.encode(p.getName()));
				url.append("=");
				url.append(URLEncoder.encode(p.getValue()));
			}
		}
		HttpGet request = new HttpGet(url.toString());
		request.setHeader("Accept-encoding", "gzip, deflate");
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(request);
			Header contentEncoding = response
					.getFirstHeader("Content-Encoding");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is;
				if (contentEncoding != null
						&& contentEncoding.getValue()
								.equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(
							response.getEntity().getContent());
				} else {
					is = response.getEntity().getContent();
				}
				result = readTextFromInputStream(is, null);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// Each call has its own client, so its connections are released here.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Appends the signature pair to the caller's list, so params must be non-null and is changed
	 * by the call. The signature is computed before that pair is added, so it does not cover
	 * itself. Sends the pairs as a UTF-8 form body and returns the UTF-8 reply, or "" on a non-200
	 * status or a caught exception.
	 */
	private String httpPost(String func, List<NameValuePair> params) {
		String result = "";
		String signature = getSignature(params);
		params.add(new BasicNameValuePair("signature", signature));
		HttpPost request = new HttpPost(mBaseAPI + func);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity requestEntity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(requestEntity);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Any non-zero mobileuser.status counts as registered. An empty or non-JSON reply, including
	 * the "" from a failed request, raises a JSONException, which is caught and gives false.
	 */
	public boolean getUserStatus(UUID uid) {
		boolean r = false;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid.toString()));
		String result = httpGet("getUserStatus", params, null);
		try {
			JSONObject obj = new JSONObject(result);
			boolean status = obj.getBoolean(STATUS);
			if (status) { // 是否查询成功
				JSONObject data_table = obj.getJSONObject(MOBILE_USER);
				int reg_status = data_table.getInt(STATUS);
				if (reg_status == 0) {
					// 未注册
					r = false;
				} else {
					// 已注册
					r = true;
				}
			} else {
				// 查询失败
				r = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return r;
	}

	/**
	 * Keys are the row index as a decimal string, so rows skipped for an empty id or name leave
	 * gaps: of rows 0..2, with row 1 empty, the keys are "0" and "2". The LinkedHashMap keeps the
	 * server's order and is wrapped as synchronized. A JSON error stops parsing but keeps the rows
	 * already added.
	 */
	private Map<String, FilterItem> getTable(String result, int type) {
		Map<String, FilterItem> table = new LinkedHashMap<String, FilterItem>();
		table = Collections.synchronizedMap(table);
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject obj = new JSONObject(result);
				boolean status = obj.getBoolean(STATUS);
				if (status) {
					JSONArray data_table = obj.getJSONArray(DATA);
					int size = data_table.length();
					for (int i = 0; i < size; i++) {
						JSONObject row = (JSONObject) data_table.get(i);
						String id = row.getString(ID);// id
						String name = row.getString(NAME); // name
						if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name))
							continue;
						table.put(String.format("%d", i), new FilterItem(id,
								name, type, false));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Sent with no parameters, so the signature covers the salt alone; the four getters below work
	 * the same way, each tagging items with its own FilterItem type.
	 */
	public Map<String, FilterItem> getInsights() {
		String result = httpGet("getInsights", null, null);
		return getTable(result, FilterItem.TYPE_INSIGHTS);
	}

	public Map<String, FilterItem> getIndustries() {
		String result = httpGet("getIndustries", null, null);
		return getTable(result, FilterItem.TYPE_INDUSTRIES);
	}

	public Map<String, FilterItem> getServices() {
		String result = httpGet("getServices", null, null);
		return getTable(result, FilterItem.TYPE_SERVICES);
	}

	public Map<String, FilterItem> getTopics() {
		String result = httpGet("getTopics", null, null);
		return getTable(result, FilterItem.TYPE_TOPICS);
	}

	public Map<String, FilterItem> getCountries() {
		String result = httpGet("getCountries", null, null);
		return getTable(result, FilterItem.TYPE_COUNTRIES);
	}

	/**
	 * The image width is taken from the device through Util before the request. Rows are read
	 * field by field; a missing or mistyped field throws a JSONException, which ends the loop and
	 * returns the items already added.
	 */
	public List<SearchItem> getFeaturedArticles() {
		int imageWidth = Util
				.getFeaturedArticleWidth(Global.getInstance().getApplicationContext());
		String result = httpGet("getFeatured", null, null);
		List<SearchItem> table = new ArrayList<SearchItem>();
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject obj = new JSONObject(result);
				boolean status = obj.getBoolean(STATUS);
				if (status) {
					JSONArray data_table = obj.getJSONArray(DATA);
					int size = data_table.length();
					for (int i = 0; i < size; i++) {
						JSONObject row = (JSONObject) data_table.get(i);
						SearchItem item = new SearchItem();
						item.setId(row.getString("id"));
						item.setTitle(row.getString("title"));
						item.setDir(row.getString("dir"));
						item.setFileType(row.getString("filetype"));
						item.setFileSize(row.getInt("filesize"));
						item.setFilename(row.getString("filename"));
						// URLEncoder turns spaces into "+", which the replace changes to "%20":
						// dir "docs" and image "a b.jpg" give "%2Fdocs%2Fa%20b.jpg". A literal
						// plus is already encoded as "%2B" and is unaffected.
						item.setPreviewImageURL(String.format(mImageURL,
								URLEncoder.encode("/" + row.getString("dir") + "/" + row.getString("previewimage")).replace("+", "%20"),
								imageWidth));
						// Newlines become spaces, so the stored description has no line breaks.
						item.setDescription(row.getString(
								"description").replace('\n', ' '));
						item.setPublished(row
								.getString("published"));
						item.setLength(row.getString("length"));
						item.setUrl(row.getString("url"));
						item.setCreated(row.getString("created"));
						item.setModified(row.getString("modified"));
						table.add(item);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * A null or empty filter array still sends one empty pair, so each key is always present, and
	 * null entries are sent as empty strings. For industries {"3"} with everything else null, the
	 * signed values are "3", "", "", "", "" in that order.
	 */
	public List<SearchItem> getDownloads(String[] industries,
			String[] services, String[] insights, String[] topics,
			String[] countries) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (industries != null && industries.length > 0) {
			for (String item : industries) {
				if (item == null) item = "";
				pairs.add(new BasicNameValuePair("industries[]", item));
			}
		} else {
			pairs.add(new BasicNameValuePair("industries[]", ""));
		}
		if (services != null && services.length > 0) {
			for (String item : services) {
				if (item == null) item = "";
				pairs.add(new BasicNameValuePair("services[]", item));
			}
		} else {
			pairs.add(new BasicNameValuePair("services[]", ""));
		}
		if (insights != null && insights.length > 0) {
			for (String item : insights) {
				if (item == null) item = "";
				pairs.add(new BasicNameValuePair("insights[]", item));
			}
		} else {
			pairs.add(new BasicNameValuePair("insights[]", ""));
		}
		if (topics != null && topics.length > 0) {
			for (String item : topics) {
				if (item == null) item = "";
				pairs.add(new BasicNameValuePair("topics[]", item));
			}
		} else {
			pairs.add(new BasicNameValuePair("topics[]", ""));
		}
		// The keywords value is always empty and is signed along with the filters.
		pairs.add(new BasicNameValuePair("keywords", ""));	

		// The signature covers everything except the countries
		String sig = getSignature(pairs);
		if (countries != null && countries.length > 0) {
			for (String item : countries) {
				if (item == null) item = "";
				pairs.add(new BasicNameValuePair("countries[]", item));
			}
		} else {
			pairs.add(new BasicNameValuePair("countries[]", ""));
		}

		// Passing the precomputed signature keeps countries[] out of the hash while still sending
		// those pairs.
		String result = httpGet("getDownloads", pairs, sig);
		List<SearchItem> resultList = new ArrayList<SearchItem>();
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject obj = new JSONObject(result);
				boolean status = obj.getBoolean(STATUS);
				if (status) {
					JSONArray data_table = obj.getJSONArray(DATA);
					int size = data_table.length();
					for (int i = 0; i < size; i++) {
						JSONObject row = (JSONObject) data_table.get(i);
						SearchItem item = new SearchItem();
						item.setId(row.getString("id"));
						item.setTitle(row.getString("title"));
						item.setDir(row.getString("dir"));
						item.setFileType(row.getString("filetype"));
						item.setFileSize(row.getInt("filesize"));
						item.setFilename(row.getString("filename"));
						// Unlike the featured list, the width here is fixed at 200 instead of
						// coming from the device.
						item.setPreviewImageURL(String.format(mImageURL,
								URLEncoder.encode("/" + row.getString("dir") + "/" + row.getString("previewimage")).replace("+", "%20"),200,150));
						item.setDescription(row
								.getString("description"));
						item.setPublished(row
								.getString("published"));
						item.setLength(row.getString("length"));
						item.setUrl(row.getString("url"));
						item.setCreated(row.getString("created"));
						item.setModified(row.getString("modified"));
						resultList.add(item);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Opts in to push notifications unconditionally and reports the device model and the zone
	 * offset. Returns the parsed reply, or null when the reply is not JSON, which includes the ""
	 * from a failed request.
	 */
	public JSONObject addNotificationInformation(String uid, String notifyIdent) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("uid", uid));
		pairs.add(new BasicNameValuePair("push_optin", "1"));
		pairs.add(new BasicNameValuePair("notification_identifier", notifyIdent));
		pairs.add(new BasicNameValuePair("os", "Android"));
		pairs.add(new BasicNameValuePair("device", Build.MODEL));

		Time now = new Time();
		now.setToNow();
		// gmtoff is the offset from UTC in seconds, so a device at UTC+8 sends "28800".
		pairs.add(new BasicNameValuePair("timezone", Long.toString(now.gmtoff)));

		String result = httpPost("addNotificationInformation", pairs);

		JSONObject json = null;
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * @return false means register failed. true means register success.
	 */
	public boolean addUserData(UUID uid, String firstname, String lastname,
			String role, String email, int email_optin, String organisation) {
		boolean r = false;
		// Without a first name, last name and email, no request is made and false is returned.
		// Unlike getUserStatus, only a status of exactly 1 counts as success.
		if (!TextUtils.isEmpty(firstname) && !TextUtils.isEmpty(lastname)
				&& !TextUtils.isEmpty(email)) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("uid", uid.toString()));
			pairs.add(new BasicNameValuePair("firstname", firstname));
			pairs.add(new BasicNameValuePair("lastname", lastname));
			pairs.add(new BasicNameValuePair("role", role));
			pairs.add(new BasicNameValuePair("email", email));
			pairs.add(new BasicNameValuePair("email_optin", String.valueOf(email_optin)));
			pairs.add(new BasicNameValuePair("organisation", organisation));

			String result = httpPost("addUserData", pairs);
			try {
				if (!TextUtils.isEmpty(result)) {
					JSONObject obj = new JSONObject(result);
					boolean status = obj.getBoolean(STATUS);
					if (status) {
						JSONObject data_table = obj.getJSONObject(MOBILE_USER);
						r = data_table.getInt(STATUS) == 1;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * Dates are parsed by ContactItem; a date that fails to parse stays null on that item without
	 * stopping the loop, while a missing field ends it and keeps the earlier contacts.
	 */
	public List<ContactItem> getContacts(int media_id) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("media_id", String.valueOf(media_id)));
		String result = httpGet("getContacts", pairs, null);
		List<ContactItem> contactsTable = new ArrayList<ContactItem>();
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject obj = new JSONObject(result);
				boolean status = obj.getBoolean(STATUS);
				if (status) {
					JSONArray data_table = obj.getJSONArray(DATA);
					int size = data_table.length();
					for (int i = 0; i < size; i++) {
						JSONObject row = (JSONObject) data_table.get(i);
						ContactItem item = new ContactItem();
						item.id = row.getInt("id");
						item.name = row.getString("name");
						item.position = row.getString("position");
						item.email = row.getString("email");
						item.region = row.getString("region");
						item.phonenumber = row.getString("phonenumber");
						item.setCreated(row.getString("created"));
						item.setModified(row.getString("modified"));
						contactsTable.add(item);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return contactsTable;
	}

	public List<BroadCastGroupItem> getBroadcastGroups() {
		String result = httpGet("getBroadcastGroups", null, null);
		List<BroadCastGroupItem> table = new ArrayList<BroadCastGroupItem>();
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject obj = new JSONObject(result);
				boolean status = obj.getBoolean(STATUS);
				if (status) {
					JSONArray data_table = obj.getJSONArray(DATA);
					int size = data_table.length();
					for (int i = 0; i < size; i++) {
						JSONObject row = (JSONObject) data_table.get(i);
						BroadCastGroupItem item = new BroadCastGroupItem();
						item.id = row.getInt("id");
						item.name = row.getString("name");
						// groupname is preferred, and group is read only when groupname is absent.
						// A label BroadCastGroupItem does not recognise leaves the item at group
						// code 0.
						if (row.has("groupname")) {
							item.setGroup(row.getString("groupname"));
						} else
							item.setGroup(row.getString("group"));

						table.add(item);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * String.valueOf turns a null uid into "null" instead of throwing, unlike the methods that
	 * call uid.toString(). The reply's data is a plain array of group ids.
	 */
	public List<Integer> getUserBroadcastGroups(UUID uid) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		String result = httpGet("getUserBroadcastGroups", pairs, null);
		List<Integer> table = new ArrayList<Integer>();
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject obj = new JSONObject(result);
				boolean status = obj.getBoolean(STATUS);
				if (status) {
					JSONArray data_table = obj.getJSONArray(DATA);
					int size = data_table.length();
					for (int i = 0; i < size; i++) {
						table.add(data_table.getInt(i));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Returns the server's status flag; an empty or unparseable reply gives false.
	 */
	public boolean addUserToBroadcastGroup(UUID uid, int group_id) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("uid", uid.toString()));
		pairs.add(new BasicNameValuePair("group_id", String.valueOf(group_id)));
		String result = httpGet("addUserToBroadcastGroup", pairs, null);
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject obj = new JSONObject(result);
				return obj.getBoolean(STATUS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Calls the removeUserFromBroadcastGroup endpoint and reads the result as
	 * addUserToBroadcastGroup does.
	 */
	public boolean removeUserToBroadcastGroup(UUID uid, int group_id) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("uid", uid.toString()));
		pairs.add(new BasicNameValuePair("group_id", String.valueOf(group_id)));
		String result = httpGet("removeUserFromBroadcastGroup", pairs, null);
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject obj = new JSONObject(result);
				return obj.getBoolean(STATUS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
