/*
 * Keeps a static registry of live client connections keyed by unique ids, which each registering
 * Connection constructor fills and onCloseImpl empties. Two transports share the Connection base:
 * WebsocketConnection reassembles partial text frames into whole messages and writes straight to
 * the socket, while HttpConnection queues outgoing messages in a text buffer that a polling thread
 * drains through waitForData. Incoming messages pass through onMessageImpl, which refreshes the
 * idle clock before handing them to the installed MessageHandler. Once initialize schedules
 * CleanupTask every 5 seconds, idle connections are sent heartbeats and then closed.
 */
package core.shared;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Session;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionService 
{
	private static final ConcurrentHashMap<String, Connection> sConnectionMap = new ConcurrentHashMap<String, Connection>();
	private static final Logger sLogger = LogManager.getLogger("ConnectionService");
	private static final Object idMutex = new Object();

	/**
	 * Draws ids until one is absent from the map; constructors call this under idMutex so the
	 * check and the later put cannot interleave with another constructor's.
	 */
	private static String getUniqueId() {		
		String id = null;
		do {
			id = Util.getNextId();
		} while(sConnectionMap.containsKey(id));
		return id;
	}

	static class CleanupTask implements Runnable 
    {
        public void run() { cleanupOldContexts(); }
    }

	public interface MessageHandler 
	{
		public void onMessage(String message);
		public void onClose(String reason);		
	}
	
	/**
	 * Collects stale keys first and closes them in a second loop, so closing, which removes map
	 * entries, happens after the scan.
	 */
	private static void cleanupOldContexts() 	
	{
	    try 
	    {
	        ArrayList<String> to_clean = new ArrayList<String>();
	        // Ages are milliseconds: 126 s and 25 s. Only incoming messages reset idle time, not
	        // heartbeats, so a silent client idle for 30 s gets a heartbeat on every 5 s run until
	        // it passes 126 s and is closed.
	        long allowed_age = 126000;
	        long heartbeat_age = 25000;
	        long now = new Date().getTime();
	        for (Map.Entry<String, Connection> entry : sConnectionMap.entrySet()) 
	        {
	            long idle_time = entry.getValue().getIdleTime(now);

	            if (idle_time > allowed_age) 
	            {
	                to_clean.add(entry.getKey());  // remove connection is too old, no hbeat received
	            }
	            else if (idle_time > heartbeat_age)
	            {
	            	entry.getValue().sendHeartbeat();
	            }	            
	        }
	        
	        for (String old_key : to_clean) 
	        {
	        	Connection conn = sConnectionMap.get(old_key);
	        	// The entry may already have been removed between the two loops, in which case the
	        	// lookup returns null and it is skipped.
	        	if(conn != null)
		            conn.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Connection " + old_key + " closed for inactivity."));
	        }
	    }
	    catch (Exception e) { sLogger.error(e); }
	}
	
	/**
	 * Must be called once for idle connections to be heartbeated or closed at all.
	 */
	public static void initialize() throws Exception 
	{
		ServerConfig.addRepeatedTask(new CleanupTask(), 5000);
	}
	
	public static abstract class Connection 
	{
		String id;
		String authId;
		MessageHandler messageHandler = null;
		private long lastActivity = new Date().getTime();
		
		/**
		 * Registers the connection in the shared map as soon as it is built, before any subclass
		 * fields are set.
		 */
		Connection(String authId) 
		{
			synchronized(idMutex)
			{
				this.id = getUniqueId();
				sConnectionMap.put(id, this);
			}
			this.authId = authId; 
		}
		
		/**
		 * Leaves id null and the connection unregistered; onCloseImpl then only logs that it was
		 * already cleaned up.
		 */
		Connection() {}
		
		public void initialize() { }
		public final String getId() { return id; }
		public final String getAuthId() { return authId; }

		void markActivityTime() { this.lastActivity = new Date().getTime(); }
		long getIdleTime(long now) { return now - this.lastActivity; }
		
		public void setHandler(MessageHandler handler) { messageHandler = handler; }
		public abstract void send(String data);
		
		/**
		 * Marks activity even when no handler is set, so such a connection still counts as alive
		 * for the cleanup task.
		 */
		public final void onMessageImpl(String message)
		{
			markActivityTime();
			if(messageHandler != null) {
				messageHandler.onMessage(message);
			}
			else {
				sLogger.debug("Null message handler");
			}
		}
		
		/**
		 * Does nothing unless session auth is enabled; failures are logged as warnings and never
		 * reach the caller.
		 */
		public final void registerAllowedAccess(String access_key)
		{
			try
			{
				if(ServerConfig.isSessionAuthEnabled())
				{
					registerAllowedAccessImpl(access_key);
				}
			}
			catch(Exception t)
			{
				sLogger.warn("cannot authorize " + (ServerConfig.shouldSecureLogs() ? "[REDACTED]" : access_key), t);
			}
		}
		
		private final synchronized void registerAllowedAccessImpl(String access_key) throws Exception 
		{
			// Throws only when both the connection id is unregistered and the auth id has no
			// session; either one present is enough.
			if(!sConnectionMap.containsKey(id) && !BlackBoxAuthenticator.containsSession(authId))
				throw new Exception("cannot authorize doc access, session not found");
			
			BlackBoxAuthenticator.registerDocForSession(id, authId, access_key);
		}

		/**
		 * Unregisters the connection, drops its handler and, when session auth or caching is on,
		 * deletes its authenticator session.
		 */
		final void onCloseImpl()
		{
			if(id != null)
			{
				sConnectionMap.remove(this.id);
				
				if(messageHandler != null)
					messageHandler = null;
				
				if(ServerConfig.isSessionAuthEnabled() || ServerConfig.isSessionCachingEnabled())
					BlackBoxAuthenticator.deleteSession(this);
				
				sLogger.log(CustomLogLevels.BASIC, "Closing Connection, " + sConnectionMap.size() + " outstanding");
			}
			else
				sLogger.info("Connection already cleaned up, ignoring");
		}
		
		void sendHeartbeat()
		{
			send("{\"hb\":true,\"id\":\"" + this.id + "\"}");
		}

		protected abstract void close(CloseReason cr);
	}
	
	public static class WebsocketConnection extends Connection 
	{
		final Session wsSession;
		public WebsocketConnection(Session wsSession, String authId)
		{
			super(authId);
			
			this.wsSession = wsSession;
			
			sLogger.log(CustomLogLevels.BASIC, "Creating WS connection " + this.getId() + ", " + sConnectionMap.size() + " connections total" );
				
			// The container may split a text message across several calls; the buffer accumulates
			// pieces until the last flag arrives.
			wsSession.addMessageHandler(new jakarta.websocket.MessageHandler.Partial<String>() 
	        {	        	
	            private final StringBuilder mPartialBuffer = new StringBuilder(8192);
            	
                @Override
                public void onMessage(String text, boolean last)	                   
                {	                   
                    try 
                    {
                       mPartialBuffer.append(text);
                       if (last) 
                       {
                           // All message data has been received.
                           String msg = mPartialBuffer.toString(); // this includes the whole thing						   
                           mPartialBuffer.setLength(0);            // Reset for next message.
                           WebsocketConnection.this.onMessageImpl(msg);
                       }                        	   
                    } catch (Exception ioe) 
                    {                        	
                       // Clearing on error discards the partial message so later fragments are not
                       // prepended with stale text.
                       mPartialBuffer.setLength(0);  // Reset so we don't reprocess data when receiving more data.
                       sLogger.warn("Problem receiving partial WS msg", ioe);
                    }
                }
	        	});
			}
		
		@Override
		public synchronized void close(CloseReason cr)
		{
			// If the socket is already closed, registry cleanup runs here directly; an open socket
			// is only closed, without calling cleanupConnection.
			if(!wsSession.isOpen())
			{
				sLogger.info("Session has already been closed: " + this.getId());
				this.cleanupConnection();
				return;
			}
				
			sLogger.log(CustomLogLevels.BASIC, "Closing ws connection: " + cr.toString());
			
			try 
			{
				wsSession.close(cr);
			} 
			catch (Exception e) {
				sLogger.error(e);
			}		
		}
		
		public synchronized void cleanupConnection() { this.onCloseImpl(); }
		
		@Override
		public synchronized void send(String data) 
		{
			// A send on a dead socket doubles as cleanup, unregistering the connection.
			if(!wsSession.isOpen()) 
			{
				sLogger.info("Attempted send on closed socket");
				this.cleanupConnection();
				return;
			}
			
			try 
			{
				wsSession.getBasicRemote().sendText(data);
			}
			catch(Exception e) {
				sLogger.error("Exception in WS send: " + e.getMessage());
			}		
		}
	}
	
	/**
	 * Returns null for unknown ids and throws ClassCastException if the id belongs to a
	 * WebsocketConnection.
	 */
	public static HttpConnection getHttpConnection(String id)
	{
		return (HttpConnection) sConnectionMap.get(id);
	}
	
	public static Connection getAnyConnection(String id)
	{
		return sConnectionMap.get(id);
	}
	
	public static class HttpConnection extends Connection 
	{
		/**
		 * Each queued message is followed by ",\n", so the drained text forms successive elements
		 * of a JSON-like array.
		 */
		StringBuilder stringData = new StringBuilder();
		boolean isClosed = false;
		public HttpConnection(String authId)
		{
			super(authId);
			sLogger.log(CustomLogLevels.BASIC, "Creating Polyfill connection " + this.getId() + ", " + sConnectionMap.size() + " connections total" );
		}

		@Override
		public synchronized void initialize()
		{
			sLogger.log(CustomLogLevels.BASIC, "Polyfill connection initializing");
			
			String saved = null;
			// Messages queued before initialize lose their final ",\n" and are re-sent after the
			// opening "[" and id object; for example, a queued "{\"a\":1},\n" yields
			// "[\n{\"id\":\"X\"},\n{\"a\":1},\n". %n is the platform line separator.
			if(stringData != null && stringData.length() > 2) {
				stringData.setLength(stringData.length()-2);
				saved = stringData.toString();
				stringData = new StringBuilder();
			}
			
			send(String.format("[%n{\"id\":\"%s\"}", this.getId()));
			
			if(saved != null)
				send(saved);
		}
		
		@Override
		public synchronized void close(CloseReason cr)
		{
			// The end marker closes the array after the last ",\n"; isClosed ensures it is
			// appended once and that later sends are dropped.
			if(!isClosed)
			{
				isClosed = true;
				stringData.append("{\"end\":true}\n]");
				this.notifyAll(); // any threads blocked in waitForData will resume
				this.onCloseImpl();
			}
		}
		
		public synchronized byte[] waitForData() throws Exception
		{
			// Re-checks in a loop because wait can return spuriously; send and close both call
			// notifyAll after adding text.
			while(stringData.length() == 0)
			{
				this.wait();
			}
			
			return getDataToSend();
		}
		
		/**
		 * Swaps in a fresh builder so each byte batch is delivered once; returns null when nothing
		 * is queued.
		 */
		byte [] getDataToSend() throws Exception 
		{
			if(stringData.length() > 0)
			{
				byte [] byteData = this.stringData.toString().getBytes(StandardCharsets.UTF_8);
				sLogger.debug("Polyfill connection sent " + byteData.length + " bytes of stuff");
				stringData = new StringBuilder(); // we just sent our string data, clear it
				return byteData;
			}
			
			return null;
		}

		@Override
		public synchronized void send(String data) 
		{
			if(isClosed)
				return;
			
			stringData.append(data);
			stringData.append(",\n");
			this.notifyAll();
		}
	}
}
