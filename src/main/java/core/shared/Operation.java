/*
 * Describes one request to the worker and sends it. A caller creates an Operation with a type and
 * optional source and destination, fills fields of its Args and calls one of the do methods.
 * buildOp serializes type, src, dest and the args into one JSON object, keeps the text in
 * mCurrentOp and passes it to ServerConfig.bbClient together with the destination and a fresh
 * unique id. The blocking calls wait for the worker's reply, doTaskOperation returning it as a
 * string; the non-blocking call gets no reply.
 */
package core.shared;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An operation for the worker: its type, source, destination and arguments, sent as JSON
 * through ServerConfig.bbClient.
 */
class Operation
{
    private static final Logger sLogger = LogManager.getLogger("Operation");

    /**
     * Default Gson settings leave null fields out, so any Args field never set is absent from the
     * JSON the worker receives.
     */
    static Gson sGson = new Gson();

    // the arguments of an operation; the names are the worker's keys
    static class Args
    {
        /**
         * Boxed types let an unset field stay null and be omitted; r is a primitive array but is
         * likewise null until set.
         */
        String root;
        Boolean noAnnots;
        Boolean noCreate;
        Integer p;
        Integer z;
        Integer size;
        long[] r;
        Integer rID;
        Integer m;
        String name;
        Boolean png;
        RasterizerOptions rastOptions;
        String textExtOptions;
        String[] merge;
        String perm;
        GlobalOptions globalOptions;
        String password;
        String cadOptions;
        String cadFetchedOptions;
        String authSpecialHeader;
        String appearance_dest;
        String[] apMerge;
        String[] parts;

        // debug operation
        String type;
        Integer time;
        Double ramp_time;
        Double num_gb;

        /**
         * Both take JSON array text, e.g. ["a.pdf", {"x":1}] gives "a.pdf" and {"x":1}; a
         * primitive becomes its string value, anything else its JSON text.
         */
        void setApMergePaths(String json) { apMerge = toStrings(json); }
        void setPartsPaths(String json) { parts = toStrings(json); }

        private static String[] toStrings(String json)
        {
            // A null input leaves the field null, so it is omitted from the operation.
            if (json == null) {
                return null;
            }
            // Text that is not a JSON array makes getAsJsonArray throw, and invalid JSON makes
            // parseString throw, both out of the setter.
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            String[] ret = new String[array.size()];
            for (int i = 0; i < ret.length; i++) {
                JsonElement el = array.get(i);
                ret[i] = el.isJsonPrimitive() ? el.getAsString() : el.toString();
            }
            return ret;
        }
    }

    final String mType;
    final String mSrc;
    final String mDest;
    Args mArgs;
    /**
     * Holds the JSON text of the most recent buildOp; null before the first send.
     */
    String mCurrentOp = null;

    Operation(String type, String src, String dest, DocReference ref)
    {
        mType = type;
        mSrc = src;
        mDest = dest;
        mArgs = new Args();
    }

    Operation(String type, String src)
    {
        // The shorter constructors pass empty strings, not null, for a missing src or dest.
        this(type, src, "", null);
    }

    Operation(String type)
    {
        this(type, "", "", null);
    }

    private String buildOp()
    {
        JsonObject op = new JsonObject();
        op.addProperty("type", mType);
        op.addProperty("src", mSrc);
        op.addProperty("dest", mDest);
        op.add("args", sGson.toJsonTree(mArgs));
        mCurrentOp = op.toString();
        return mCurrentOp;
    }

    // sends the operation and waits for the worker's result; hideValues keeps its values out of this log
    String doDocOperation(boolean hideValues) throws Exception
    {
        buildOp();
        sLogger.debug("Operation " + (hideValues ? mType : mCurrentOp));
        try {
            // A new unique id on every call, so sending the same Operation twice makes two
            // separate requests.
            return ServerConfig.bbClient.doOperation(mCurrentOp, mDest, Util.generateUniqueId());
        } catch (ExecutionException e) {
            // the worker's error or a heartbeat failure
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    void doDocConfigOperation(boolean hideValues) throws Exception
    {
        // The worker's reply is discarded; only a thrown error reaches the caller.
        doDocOperation(hideValues);
    }

    String doTaskOperation() throws Exception
    {
        return doDocOperation(false);
    }

    void doNonBlockingTaskOperation() throws Exception
    {
        // buildOp also refreshes mCurrentOp here; nothing waits for the worker's result.
        ServerConfig.bbClient.doNonBlockingOperation(buildOp(), mDest, Util.generateUniqueId());
    }
}
