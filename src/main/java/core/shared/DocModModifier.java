/*
 * Forwards requests whose servlet path starts with /Mod to a rewritten, percent-encoded path
 * inside the same web application; every other request goes down the filter chain unchanged.
 * doFilter picks one of three rewrites (preflight, PDF download with a Content-Disposition header,
 * or plain), using getMatches to pull regex groups from the path. Any exception other than a
 * client abort is logged and answered with a 500.
 */
package core.shared;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DocModModifier implements Filter
{
	private static final Logger sLogger = LogManager.getLogger("DocModModifier");

	//returns a list of the strings that match against all the groups in the regex.
	private ArrayList<String> getMatches(String url, String regex)
	{
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(url);
		ArrayList<String> list = new ArrayList<String>();

		// Each group of each match is collected in order; the patterns used here start with ^, so
		// at most one match contributes.
		while(m.find())
			for(int i = 1; i <= m.groupCount(); i++)
				list.add(m.group(i));

		return list;
	}

	@Override
	public void doFilter(ServletRequest servlet_request, ServletResponse servlet_response, FilterChain filterChain)
			throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) servlet_request;
		HttpServletResponse resp = (HttpServletResponse) servlet_response;

		String path = req.getServletPath();

		try
		{
			if (path.startsWith("/Mod"))
			{
				String new_path = "";

				String origin = req.getHeader("Origin");
				String request_headers = req.getHeader("Access-Control-Request-Headers");
				Map<String, String> query_string = Util.splitQuery(req.getQueryString());

				if (req.getMethod().equals("OPTIONS"))
				{
					// A path such as /Modules starts with /Mod but does not match, so get(0)
					// throws and the catch below answers 500.
					ArrayList<String> matches = getMatches(path, "^/Mod/(.*)");	//will match everything after /Mod/
					new_path = "/Mod/" + matches.get(0);

					resp.setHeader("Access-Control-Allow-Headers", request_headers);
				}
				else if(query_string.containsKey("attach") && query_string.get("attach").equals("pdf"))
				{
					//this path comes in as /Mod/Converted/DocID/Name/ID
					ArrayList<String> matches = getMatches(path, "^/Mod/(Converted/[^/]*/[^/]*|[^/]*/[^/]*)/([^/]*)/([^.]*)");	//Match the directory, then filename, then edits id
					// Example: /Mod/Converted/Fetched/a.docx/report/x with attach=pdf gives the
					// groups Converted/Fetched/a.docx, report and x, so the forward goes to
					// /Mod/Converted/Fetched/a.docx/report/x.pdf; the last group stops at the
					// first dot.
					new_path = "/Mod/" + matches.get(0) + "/" + matches.get(1) + "/" + matches.get(2) + ".pdf";					//Add the doc id and the pdf extension to the path

					if(query_string.containsKey("dlname"))
					{
						String dl_name = query_string.get("dlname");
						// URLEncoder turns spaces into plus signs, so they become %20; a literal
						// plus has already become %2B and is left alone.
						String encodedName = URLEncoder.encode(dl_name, "UTF-8").replace("+", "%20");

						resp.setHeader("Content-Disposition", "attachment; filename=\"" + encodedName + "\"");
					}
					else
					{
						// Without dlname, the download is named after the second group, the file
						// name segment.
						resp.setHeader("Content-Disposition", "attachment; filename=\"" + matches.get(1) + ".pdf\"");
					}
				}
				else
				{
					ArrayList<String> matches = getMatches(path, "^/Mod/(.*)");	//will match everything after /Mod/
					new_path = "/Mod/" + matches.get(0);
				}

				// any origin may read the file, but not with the visitor's cookies
				resp.setHeader("Access-Control-Allow-Origin", origin);

				String[] components = new_path.split("/");
				StringBuilder sb_path = new StringBuilder();

				// Empty segments from the leading slash or from doubled slashes are dropped, and
				// each remaining segment is encoded on its own, so /Mod/my file becomes
				// /Mod/my%20file.
				for(int i=0; i<components.length; i++)
				{
					String component = components[i];
					if(!component.isEmpty())
					{
						sb_path.append("/" + URLEncoder.encode(component, "UTF-8").replace("+", "%20"));
					}
				}

				RequestDispatcher dispatcher = req.getRequestDispatcher(sb_path.toString());
				dispatcher.forward(req, resp);
			}
			else
			{
				filterChain.doFilter(servlet_request, resp);
			}
		}
		catch(ClientAbortException ex)
		{
			//not interesting:
			sLogger.error("Client abruptly closed the connection.");
		}
		catch (Exception e)
		{
			sLogger.error(e);
			// The exception text becomes the message of the 500 response.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
		}
	}
}
