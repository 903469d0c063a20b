/*
 * Builds signed HTTPS requests to the location, metadata, credential, provider and
 * aggregate-report endpoints and turns their responses into maps and lists for callers. Each
 * public method reads a host name through ResourceHelper and sends the uuid and signature from the
 * shared Hotspot. It then issues one request through a fresh DefaultHttpClient with a 5 s connect
 * and 10 s read timeout, and shuts that client's connection manager down in finally. XML replies
 * are streamed through a per-call SAX content handler whose collected result is returned, except
 * in metaDataUpload, which parses a DOM. Exceptions from the request are caught and logged, and
 * failure is reported through the return value (null, -1 or false) rather than thrown.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Uses the {@code HttpClient} class to get data from the server.
 */
class DSServerRequest {

    /**
     * Supplies the uuid and signature used by every request, plus the version header and policy
     * some requests need; mContext is only used for ResourceHelper host lookups.
     */
    private Hotspot mHotspot = null;
    private Context mContext = null;

    /**
     * Both references are stored as given and must be non-null before any request method runs,
     * since every method dereferences them.
     */
    public DSServerRequest(Context context, Hotspot hotspot) {
    	mContext = context;
    	mHotspot = hotspot;
    }
    
    /**
     * Searches the MAPAPI host by BSSID and/or coordinates and returns the rows collected by
     * LocationXMLListHandler, or null if anything throws. Sentinels mean "omit this parameter":
     * 100.0 for latitudes, 1000.0 for longitudes, -1 for page and image sizes. For example,
     * latitude 100.0 with longitude 12.5 sends only &long=12.5. minscore, extended and
     * clusterDistance are always sent.
     */
    public List<HashMap<String, Object>> locationSearch(String bssid, double latitude, double longitude,
    		double min_latitude, double min_longitude, double max_latitude, double max_longitude, int minscore,
    		int pageSize, int pageNum, boolean extended, int width, int height, int clusterDistance) {

    	// A new handler per call keeps parse state from being shared between calls.
    	LocationXMLListHandler locationXMLHandler = new LocationXMLListHandler();
		String server = ResourceHelper.getString(mContext, "MAPAPI");
    	String url = "https://" + server + "/location/rest?method=ds.location.search&version=2";
    	if (bssid != null) 
    		url += "&bssid=" + bssid;
        if (latitude != 100.0)
        	url += "&lat=" + latitude;
        if (longitude != 1000.0)
        	url += "&long=" + longitude;
        if (min_latitude != 100.0)
        	url += "&min_lat="+ min_latitude;
        if (min_longitude != 1000.0)
        	url += "&min_long=" + min_longitude;
        if (max_latitude != 100.0)
        	url += "&max_lat=" + max_latitude;
        if (max_longitude != 1000.0)
        	url += "&max_long=" + max_longitude;
        if (pageSize != -1)
        	url += "&page_size=" + pageSize;
        if (pageNum != -1)
        	url += "&page_size=" + pageNum;
        if (width != -1)
        	url += "&width=" + width;        
        if (height != -1)
        	url += "&height=" + height;
        // The boolean is sent as 1 or 0. For example, extended true, minscore 3 and
        // clusterDistance 50 append &extended=1&min_quality=3&clusterDistance=50, then the uuid
        // and sig.
        url += "&extended=" + (extended?1:0) + "&min_quality=" + minscore + "&clusterDistance=" +clusterDistance
        		+ "&uuid=" + mHotspot.hotspotUuid() + "&sig=" + mHotspot.hotspotGetSig() + "";
		// Stays null unless parsing finishes, which is how callers detect failure.
		List<HashMap<String, Object>> locDataList = null;


		// A new client is built per call: 5000 ms to connect and 10000 ms per socket read;
		// exceeding either throws into the catch below.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(get);
			InputStream data = response.getEntity().getContent();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			locationXMLHandler.clear();
			xr.setContentHandler(locationXMLHandler);
			InputSource inStream = new InputSource(data);
			// parse blocks until the whole response is consumed, so getData afterwards sees the
			// complete result.
			xr.parse(inStream);
			locDataList = locationXMLHandler.getData();
			data.close();
		} catch (Exception e) {
			// The HTTP status is not checked, so a non-XML error body fails the parse and ends
			// here along with timeouts; nothing is rethrown and locDataList stays null.
			Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
		} finally {
			// Releases this call's connection whether the request succeeded or not; the client is
			// never reused.
			httpClient.getConnectionManager().shutdown();
		}

    	return locDataList;

    }
    
    /**
     * Fetches metadata for one hotspot from api.<WEBAPI>, identified by bssid when it is non-null
     * and otherwise by venueId. Returns the map built by MetadataXMLHandler, or null on any
     * exception.
     */
    public HashMap<String, Object> metaData(String bssid, int venueId) {
    	MetadataXMLHandler metaXMLHandler = new MetadataXMLHandler();
		String server = ResourceHelper.getString(mContext, "WEBAPI");
    	String url = "https://api." + server + "/location/rest?method=ds.location.metadata.get&uuid=" + mHotspot.hotspotUuid()+ "&sig=" + mHotspot.hotspotGetSig();
    	if (bssid != null) 
    		url += "&bssid=" + bssid;
    	else {
    		// venueId is sent whatever its value, since only a null bssid selects this branch.
    		url += "&venueId=" + venueId;
    	}
		HashMap<String, Object> dataMap = null;
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(get);
			InputStream data = response.getEntity().getContent();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(metaXMLHandler);
			InputSource inStream = new InputSource(data);
			xr.parse(inStream);
			dataMap = metaXMLHandler.getDataMap();
		} catch (Exception e) {
			Hotspot.hotspotLog("metaData", "Exception processing request: " + e);
			Hotspot.hotspotLogStackTrace("metaData", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return dataMap;

    }
    
    /**
     * Posts a rating, tags, comment or issue report as a UTF-8 form body and returns the average
     * rating from the reply. It returns -1 for a non-200 status, a missing rsp element, a status
     * other than ok, or any exception. It returns 0 when an ok reply has no rating text, and the
     * parsed float otherwise.
     */
    public float metaDataUpload(String bssid, int venueId, String name, 
            String location, int rating, List<String> tags, String comment, String report, 
            String report_message, int report_comment_id) {

		String server = ResourceHelper.getString(mContext, "WEBAPI");
		String url = "https://api." + server + "/location/rest?"
            + "method=ds.location.metadata.upload"
            + "&uuid=" + mHotspot.hotspotUuid()
            + "&sig=" + mHotspot.hotspotGetSig();
        if (bssid != null) {
            url += "&bssid=" + bssid;
        } else {
            url += "&venueId=" + venueId;
        }

        // Only non-null strings and in-range numbers become form fields, so omitted values are
        // absent from the body rather than sent empty.
        List<NameValuePair> kvPairs = new ArrayList<NameValuePair>(8);
        if (name != null) kvPairs.add(new BasicNameValuePair("name", name));
        if (location != null)
            kvPairs.add(new BasicNameValuePair("location", location));
        // Out-of-range ratings such as -1 are left out, letting a caller send only a comment or
        // report.
        if (rating >= 0 && rating <= 5) {
            kvPairs.add(new BasicNameValuePair("rating", Integer.toString(rating)));
        }
        if (tags != null) {
            // Joins the tags with commas and no spaces, e.g. [wifi, free] becomes "wifi,free"; an
            // empty list still sends tags with an empty value.
            String tagsString = "";
            int numTags = tags.size();
            for (int tidx = 0; tidx < numTags; tidx++) {
                if (tidx != 0) {
                    tagsString += ",";
                }
                tagsString += tags.get(tidx);
            }
            kvPairs.add(new BasicNameValuePair("tags", tagsString));
        }
        if (comment != null) kvPairs.add(new BasicNameValuePair("comment", comment));
        if (report != null) kvPairs.add(new BasicNameValuePair("report_issue", report));
        if (report_message != null) kvPairs.add(new BasicNameValuePair("report_message", 
                    report_message));
        // Only positive ids are sent; zero or less means no comment is being reported.
        if (report_comment_id > 0) {
            kvPairs.add(new BasicNameValuePair("report_comment_id", 
                        Integer.toString(report_comment_id)));
        }
		// Starts at -1 so an exception thrown before a rating is parsed returns the failure value.
		float avgRating = -1;
		Hotspot.hotspotLog("metaDataUpload", "url: " + url);

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpPost post = new HttpPost(url);
		try {
            post.setEntity(new UrlEncodedFormEntity(kvPairs, "UTF-8"));
            HttpResponse httpResp = httpClient.execute(post);
            if (httpResp.getStatusLine().getStatusCode() != 200) {
                // Returning inside try still runs finally, so the client is shut down on this path
                // too.
                return -1;
            } else {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(httpResp.getEntity().getContent());
                // Takes the first rsp element anywhere in the document; item(0) yields null when
                // there is none, which the next check treats as failure.
                Element root = (Element)dom.getElementsByTagName("rsp").item(0);
                if (root == null || 
                        !root.getAttribute("status").equals("ok")) {
                    Hotspot.hotspotLog("metaDataUpload", "response not ok");
                    return -1;
                }
                // The chained checks avoid a NullPointerException when the rating element is
                // missing or empty. Text "4.5" yields 4.5f, while non-numeric text makes
                // Float.valueOf throw, leaving avgRating at -1 via the catch.
                if (root.getElementsByTagName("rating") != null &&
                        root.getElementsByTagName("rating").item(0) != null && 
                        root.getElementsByTagName("rating").item(0).getFirstChild() != null) {
                    avgRating = Float.valueOf(root.getElementsByTagName("rating").item(0).
                            getFirstChild().getNodeValue());
                } else {
                    avgRating = 0;
                }
            }

		} catch (Exception e) {
			Hotspot.hotspotLog("metaDataUpload", "Exception processing request: " + e);
			Hotspot.hotspotLogStackTrace("metaDataUpload", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

        return avgRating;
    }
    
    /**
     * Posts a JSON string to anapi.<DEVAPI>/data/AggregateReport, carrying uuid, signature and
     * version in X-DS headers instead of query parameters. Returns true only for status 200, and
     * false for any other status or exception.
     */
    public boolean aggregateReportUpload(String json) {
        boolean result = false;
        String devUrl = ResourceHelper.getString(mContext, "DEVAPI");

        String url = "https://anapi." + devUrl + "/data/AggregateReport";
        
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost post = new HttpPost(url);

        post.setHeader("X-DS-UUID", mHotspot.hotspotUuid());
        post.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
        post.setHeader("X-DS-VERSION", mHotspot.hotspotVersion());
        Hotspot.hotspotLog("HotspotAggregateReport", "URL = " + url);
        Hotspot.hotspotLog("HotspotAggregateReport", "JSON = " + json);
        try {
            // No Content-Type header is set here; the body is built from json with StringEntity's
            // defaults.
            post.setEntity(new StringEntity(json));
            HttpResponse httpResp = httpClient.execute(post);
            int statusCode = httpResp.getStatusLine().getStatusCode();
            Hotspot.hotspotLog("HotspotAggregateReport", "CODE = " + statusCode);
            if (statusCode == 200) {
                // the response body is not parsed
                result = true;
            }

        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotAggregateReport", 
                    "upload failed, exception: " + e);
            Hotspot.hotspotLogStackTrace("HotspotAggregateReport", e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Requests ds.location.history with only the uuid and signature as parameters and returns
     * HistoryXMLHandler's list, or null on any exception.
     */
    public List<Map<String, Object>> history() {
        List<Map<String, Object>> dataList = null;
        HistoryXMLHandler historyXMLHandler = new HistoryXMLHandler();
        String server = ResourceHelper.getString(mContext, "WEBAPI");
        String url = "https://api." + server + "/location/rest?method=ds.location.history&uuid=" + mHotspot.hotspotUuid()+ "&sig=" + mHotspot.hotspotGetSig();

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet get = new HttpGet(url);
        try {
            HttpResponse response = httpClient.execute(get);
            InputStream data = response.getEntity().getContent();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(historyXMLHandler);
            InputSource inStream = new InputSource(data);
            xr.parse(inStream);
            dataList = historyXMLHandler.getData();
        } catch (Exception e) {
            Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return dataList;

    }

    /**
     * Lists credentials from the /ws/rest endpoint. The handler receives the policy's ewfn-cpid
     * integer and the auto-add credential set from the HotspotAutoCredentialHandler singleton, so
     * both are fixed before parsing starts.
     */
    public List<Map<String, Object>> credentialList() {
        ArrayList<Map<String, Object>> dataList = null;
        // These policy lookups run outside the try block, so an exception they throw reaches the
        // caller instead of being logged and turned into null.
        int cpid = mHotspot.getHotspotPolicy().getValueInteger("ewfn-cpid");
        Set<Integer> autoAddCredentials = 
            HotspotAutoCredentialHandler.getInstance().
            getAutoAddCredentials(mHotspot.getHotspotPolicy());
        CredentialXMLHandler credentialXMLHandler = 
            new CredentialXMLHandler(cpid, autoAddCredentials);
        String server = ResourceHelper.getString(mContext, "WEBAPI");
        String url = "https://api." + server + "/ws/rest?" +
                "method=ds.credential.list" + 
                "&uuid=" + mHotspot.hotspotUuid()+ 
                "&sig=" + mHotspot.hotspotGetSig();

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet get = new HttpGet(url);
        try {
            HttpResponse response = httpClient.execute(get);
            InputStream data = response.getEntity().getContent();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(credentialXMLHandler);
            InputSource inStream = new InputSource(data);
            xr.parse(inStream);
            dataList = credentialXMLHandler.getData();
        } catch (Exception e) {
            Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
			Hotspot.hotspotLogStackTrace("Hotspot", e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
		return dataList;

	}

    /**
     * Queries providers in short format, sending query URL-encoded as UTF-8: "coffee shop" becomes
     * "coffee+shop". A null query still sends an empty &query= parameter. Returns null if encoding
     * fails or on any request or parse exception.
     */
    public List<Map<String, Object>> providerList(String query) {
        String queryStr = "&query=";
        if (query != null) {
            try {
                String enc = URLEncoder.encode(query, "UTF-8");
                queryStr += enc;
            } catch(Exception e) {
                Hotspot.hotspotLog("HotspotProviderList", "Failed to encode URL "+e);
                // Returning here skips building the client, so there is nothing to shut down.
                return null;
            }
        }

        ArrayList<Map<String, Object>> dataList = null;
        String server = ResourceHelper.getString(mContext, "WEBAPI");
        String url = "https://api." + server + "/ws/rest?" +
                "method=ds.providers.query" + 
                "&format=short" + queryStr +
                "&uuid=" + mHotspot.hotspotUuid()+ 
                "&sig=" + mHotspot.hotspotGetSig();
        Hotspot.hotspotLog("HotspotProviderList", "URL = "+url);

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet get = new HttpGet(url);
        ProviderXMLHandler providerXMLHandler = new ProviderXMLHandler();
        try {
            HttpResponse response = httpClient.execute(get);
            InputStream data = response.getEntity().getContent();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(providerXMLHandler);
            InputSource inStream = new InputSource(data);
            xr.parse(inStream);
            // Set only after a full parse; any earlier exception leaves dataList null.
            dataList = providerXMLHandler.getData();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotProviderList", "Exception in providerList "+e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return dataList;
    }

}
