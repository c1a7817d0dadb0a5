/*
 * Bridges one client connection and the server's document jobs: text messages arrive in onMessage,
 * are parsed as JSON and dispatched on their "t" field to a handler per operation. Each handler
 * builds a DocReference through getDocRef, logs the access and subscribes this object to a
 * BlackBoxServerJobs job. Results and failures come back through the JobSubscriber callbacks
 * onResult, onResultWithAuth and onError, which wrap them in a WebResult and send them as JSON on
 * the same connection. The constructor registers itself as the connection's handler and sends a
 * "config" result before any request is handled.
 */
package core.shared;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.geom.Rectangle2D;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlackBoxMessenger implements ConnectionService.MessageHandler, JobSubscriber {

	/**
	 * Null means no cookies are injected; once set, every later getDocRef call merges these
	 * cookies into the fetch headers.
	 */
	private String cookiesToForward = null;
	private final ConnectionService.Connection m_connection;
	private final static Logger sLogger = LogManager.getLogger("blackbox");

    /**
     * Reply envelope: t echoes the operation type; onResult fills only data, while onError sets
     * err and may also carry data.
     */
    static class WebResult {
        final String t;
        Object data = null;
        Object err = null;

        WebResult(String type) { t = type; }
    }
    /**
     * Field initializers read ServerConfig and the health check when each instance is built, so a
     * config reply reflects the server state at the time the connection was made.
     */
    static class ConfigResult {
        String id;
        String serverID = ServerConfig.getServerID();
        String serverVersion = ServerConfig.getVersion();
        Boolean hasPDF = ServerConfig.canProvidePDF();
        Boolean hasXOD = ServerConfig.canProvideXOD();
        String sCookieName = ServerConfig.getSCookieName();
        /**
         * Inverted, so a passing health check yields false.
         */
        Boolean unhealthy = !BlackBoxServerJobs.getHealthCheck();
        RasterizerOptions rastOpts = ServerConfig.getRasterizerOptions();

        String auth = null;

        ConfigResult(String id, String authId) { this.id = id; this.auth = authId; }
    }

    /**
     * The handler is set before the config reply is sent, so the client gets config first and any
     * reply it triggers reaches this object.
     */
    public BlackBoxMessenger(ConnectionService.Connection connection) {
		m_connection = connection;
		m_connection.setHandler(this);
		this.onResult("config", new ConfigResult(connection.getId(), connection.getAuthId()));
	}

	public void initialize() {
		m_connection.initialize();
	}

    private void myLog(String toLog) {
		// With secure logs on, the connection id is replaced by "[REDACTED]" in debug lines.
		sLogger.debug((ServerConfig.shouldSecureLogs() ? "[REDACTED]" : m_connection.getId()) + ": " + toLog);
	}

    private void accessLog(DocReference doc_ref, String type) {
		// avoids displaying the url when outputting the log
		if (ServerConfig.shouldStripURLs()) {
			sLogger.info(m_connection.getId() + " accessing " + doc_ref.localPath() + "(" + doc_ref.doc_id + ") for " + type);
		} else {
			sLogger.info(m_connection.getId() + " accessing " + doc_ref.uri + "(" + doc_ref.doc_id + ") for " + type);
		}
	}

    public void setForwardCookies(String cookies) {
        this.cookiesToForward = cookies;
    }

    @Override
    public void onResult(String type, Object to_send ) {
        WebResult result = new WebResult(type);
        result.data = to_send;
        m_connection.send(Util.objectToJson(result));
    }

    @Override
    public void onResultWithAuth(String type, String auth_info, Object to_send ) {
        WebResult result = new WebResult(type);
        result.data = to_send;
        // The auth info is registered with the connection before the result is sent, so access is
        // already granted when the client acts on the reply.
        m_connection.registerAllowedAccess(auth_info);
        m_connection.send(Util.objectToJson(result));
    }

    @Override
    public void onError(String type, Object to_send, Object data ) {
        WebResult result = new WebResult(type);
        // Any error whose text contains "password not ok" is reduced to exactly that phrase, so
        // the client can match it as-is; other errors are passed through unchanged.
        if (to_send.toString().contains("password not ok")) {
			result.err = "password not ok";
        } else {
            result.err = to_send;
        }
        result.data = data;
		m_connection.send(Util.objectToJson(result));
    }

    public void onClose( String id ) {

    }

    @Override
    public void onMessage(String json_string) {
		String op_type = "unknown";
		try {
			// A failing health check sends a separate health reply, but handling of the message
			// still goes on below.
			if (!BlackBoxServerJobs.getHealthCheck()) {
				myLog("Unhealthy, returning bad health check val");
				m_connection.send("{\"t\":\"health\",\"data\":{\"unhealthy\":true}}");
			}

			if (json_string == null || json_string.trim().isEmpty()) {
				throw new Exception("Empty message");
			}

			JsonElement jelement = JsonParser.parseString(json_string);
			if (jelement == null) {
				throw new Exception("Unable to parse incoming message. Malformed json?");
			}
			// A JSON array or primitive makes getAsJsonObject throw, which lands in the catch
			// block as an error reply.
			JsonObject jobject = jelement.getAsJsonObject();
			if (jobject == null) { throw new Exception("Json message must be an object"); }

			JsonElement op_type_obj = jobject.get("t");
			// Messages with no "t", or with an unmatched type, fall through to the echo below;
			// "ignore" returns with no reply.
			if (op_type_obj != null) {
				op_type = op_type_obj.getAsString();
				sLogger.debug("operation " + op_type);
				switch (op_type) {
					case "image":
						HandleRenderReq(jobject);
						return;
					case "pdf":
						HandlePDFReq(jobject);
						return;
					case "print":
						HandlePrintReq(jobject);
						return;
					case "xod":
						HandleXodReq(jobject);
						return;
					case "pages":
						HandlePageInfoReq(jobject);
						return;
					case "annots":
						HandleAnnotReq(jobject);
						return;
					case "cAnnots":
						HandleChunkedAnnotReq(jobject);
						return;
					case "text":
						HandleTextReq(jobject);
						return;
					case "tiles":
						HandleTileReq(jobject);
						return;
					case "docmod":
						HandleDocMod(jobject);
						return;
					case "apstring2xod":
						HandleApString2Xod(jobject);
						return;
					case "ignore":
						return;
				}
			}

			// The raw input is embedded as the echo value, e.g. {"t":"x"} is answered with
			// {"echo":{"t":"x"}}.
			m_connection.send("{\"echo\":" + json_string + "}");
		} catch(Exception e) {
			e.printStackTrace();
			String msg = e.getMessage();
			// Exceptions without a message, such as some null dereferences, still give the client
			// readable error text.
			if(msg == null || msg.equals("null"))
				msg = "Internal server error: null reference";
			if (ServerConfig.inDebugMode()) {
				StackTraceElement[] els = e.getStackTrace();
				if (els.length > 0)
					msg = String.format("%s -- %s %s %s", msg, els[0].getFileName(), els[0].getLineNumber(), els[0].toString());
			}

			JsonObject errObj = new JsonObject();
			// op_type stays "unknown" if parsing failed before "t" was read, so the client can
			// still tell which request failed when it got that far.
			errObj.addProperty("t", op_type);
			errObj.addProperty("err", msg);
			m_connection.send(errObj.toString());
		}
    }
	
	/**
	 * Returns the value's string form, so a JSON string comes back unquoted; missing keys give
	 * null.
	 */
	private String getKey( JsonObject args, String keyName ) {
		JsonElement el = args.get(keyName);
		if( el != null )
			return el.getAsString();
		return null;
	}

    /**
     * Unlike getKey, this returns JSON text, e.g. an object stays serialized and a string keeps
     * its quotes.
     */
    private String getAsRawString(JsonObject args, String keyName) {
        JsonElement el = args.get(keyName);
        if (el != null)
            return el.toString();
        return null;
    }

    private DocReference getDocRef( JsonObject args_obj ) throws Exception {
		JsonElement doc_el = args_obj.get("uri");
		if ( doc_el == null ) {
			throw new Exception("Cannot create document reference: no uri field within request");
		}
		
		Map<String, String> header_map = null;
		Map<String, String> internal_map = null;
		
		String extString = getKey(args_obj, "ext");
		String password = getKey(args_obj, "pswd");
		String cacheKey = getKey(args_obj, "cacheKey");
        String officeOptions = getAsRawString(args_obj, "officeOptions");
        String rastOptions = getAsRawString(args_obj, "rastOptions");
        String cadOptions = getAsRawString(args_obj, "cadOptions");

        // The uri arrives URL-encoded; it is decoded as UTF-8 before the document reference is
        // built.
        String decoded_url = URLDecoder.decode(doc_el.getAsString(), "UTF-8");
		
		String session_unique_string = null;
		// With session caching on, the auth id ties cached results to this session; otherwise null
		// is passed.
		if( ServerConfig.isSessionCachingEnabled() ) {
			session_unique_string = m_connection.getAuthId();
		}

		DocReference ret = new DocReference( decoded_url, null, extString, password, session_unique_string, cacheKey, officeOptions, rastOptions, cadOptions );
		
		// The optional "c" object can carry extra request headers and internal properties for
		// fetching the document.
		JsonObject custom = args_obj.getAsJsonObject("c");
		if ( custom != null ) {
			JsonElement header_map_el = custom.get("headers");
			header_map = Util.getStringMap(header_map_el);

            JsonElement internal_map_el = custom.get("internal");
            internal_map = Util.getStringMap(internal_map_el);

        }

		if( cookiesToForward != null ) {
			String cookieValue = "";
			if (header_map == null) {
				header_map = new TreeMap<String, String>();
			} else {
				// The lookup is case-sensitive, so only a header named exactly "Cookie" is merged
				// with; e.g. "a=1" plus forwarded "b=2" becomes "a=1; b=2".
				if (header_map.containsKey("Cookie"))
					cookieValue = header_map.get("Cookie");
			}
			if( cookieValue.length() > 0 )
				cookieValue = cookieValue + "; " + cookiesToForward;
			else
				cookieValue = cookiesToForward;

			header_map.put("Cookie", cookieValue);
		}
        // Both maps may be null when no "c" object was sent and no cookies are forwarded.
        ret.setFetchProperties(header_map, internal_map);
		return ret; 
	}

    private void HandleAnnotReq(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "annots" );
		BlackBoxServerJobs.getAnnotsSubscribe(doc_ref, this);
	}

    private void HandleChunkedAnnotReq(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "chunked annots" );
		BlackBoxServerJobs.getChunkedAnnotsSubscribe(doc_ref, this);
	}

    private void HandlePageInfoReq(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "page info" );
		BlackBoxServerJobs.getPageInfoSubscribe(doc_ref, this);
	}

    private void HandlePDFReq(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "pdf" );
		BlackBoxServerJobs.getPDFSubscribe(doc_ref, this);
	}

    private void HandlePrintReq(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "print" );
		// The "merge" element is turned into a list of strings and passed with the reference to
		// the print job.
		ArrayList<String> merge_elements = Util.jElementToArrayList( args_obj.get("merge") );
		BlackBoxServerJobs.getPrintSubscribe(doc_ref, merge_elements, this);
	}

    private void HandleApString2Xod(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "apstring2xod" );
		// A missing reqID, merge or parts field throws here and onMessage turns it into an error
		// reply.
		String reqID = args_obj.get("reqID").getAsString();
		// t and reqID are taken off the request object before merge and parts are serialized to
		// raw JSON for the job.
		args_obj.remove("t");
		args_obj.remove("reqID");
		String ap_merge_str = args_obj.get("merge").toString();
		String parts_str = args_obj.get("parts").toString();
		BlackBoxServerJobs.getApString2XodSubscribe(doc_ref, reqID, ap_merge_str, parts_str, this);
	}

    private void HandleDocMod(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "docmod" );
		String reqID = args_obj.get("reqID").getAsString();

		// Merge items are read before t and reqID are removed from the request object.
		ArrayList<String> mergeMap = Util.getMergeItems( args_obj.get("merge") );

		args_obj.remove("t");
		args_obj.remove("reqID");
		BlackBoxServerJobs.getDocModSubscribe(doc_ref, reqID, mergeMap, this);
	}

    private void HandleXodReq(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "xod" );
		// Only the presence of "noCreate" counts; its value is never read.
		BlackBoxServerJobs.getXodSubscribe(doc_ref, args_obj.has("noCreate"), this);
	}

    private void HandleRenderReq(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "render" );
		JsonPrimitive page_num = args_obj.getAsJsonPrimitive( "p" );
		// The page number must be present and numeric; the second argument is always 1280 for this
		// request type.
		BlackBoxServerJobs.getRenderSubscribe(doc_ref, page_num.getAsInt(), 1280, this);
	}

    private void HandleTileReq(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "tiles" );
		JsonPrimitive page_num = args_obj.getAsJsonPrimitive( "p" );
		JsonPrimitive zoom = args_obj.getAsJsonPrimitive( "z" );
		JsonPrimitive size = args_obj.getAsJsonPrimitive( "size" );
		JsonPrimitive rID = args_obj.getAsJsonPrimitive( "rID" );
		// "r" holds two corners [x1, y1, x2, y2]; e.g. [10, 20, 110, 70] becomes a rectangle at
		// (10, 20) that is 100 wide and 50 tall.
		JsonArray rect_array = args_obj.getAsJsonArray( "r" );
		double x1 = rect_array.get(0).getAsDouble();
		double y1 = rect_array.get(1).getAsDouble();
		double x2 = rect_array.get(2).getAsDouble();
		double y2 = rect_array.get(3).getAsDouble();
		Rectangle2D.Double rect = new Rectangle2D.Double(x1, y1, x2-x1, y2-y1);
		BlackBoxServerJobs.getTilesSubscribe(doc_ref, page_num.getAsInt(), zoom.getAsDouble(), rect, size.getAsInt(), rID.getAsInt(), this);
	}

    private void HandleTextReq(JsonObject args_obj) throws Exception {
		DocReference doc_ref = getDocRef( args_obj );
		accessLog(doc_ref, "text" );
		// A missing "p" leaves page_num null and the call below throws, which becomes an error
		// reply for "text".
		JsonPrimitive page_num = args_obj.getAsJsonPrimitive( "p" );
		BlackBoxServerJobs.getTextSubscribe(doc_ref, page_num.getAsInt(), this);
	}

}
