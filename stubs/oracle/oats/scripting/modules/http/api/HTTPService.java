// Stand-in for the scripting host's HTTP service.
package oracle.oats.scripting.modules.http.api;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Parser;
import org.w3c.dom.NodeList;

public class HTTPService
{
	public enum EncodeOptions { None, XMLDecode }

	public enum Source { Html }

	private final Map<String, String> variables;
	private final Connection session = Jsoup.newSession().ignoreHttpErrors(true).ignoreContentType(true);
	private String last = "";

	/** Accepts any server certificate. */
	public HTTPService(Map<String, String> variables) throws Exception
	{
		this.variables = variables;
		var tls = SSLContext.getInstance("TLS");
		tls.init(null, new X509TrustManager[] { new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		} }, null);
		session.sslSocketFactory(tls.getSocketFactory());
	}

	/** {{name,default}} is the variable, or the default when it is unset; #{ and #} stand for { and }. */
	private String fill(String text)
	{
		return Pattern.compile("\\{\\{([^,}]+),(.*?)\\}\\}").matcher(text).replaceAll(match -> Matcher.quoteReplacement(variables.getOrDefault(match.group(1), match.group(2)))).replace("#{", "{").replace("#}", "}");
	}

	public void setUserAgent(String userAgent)
	{
		session.userAgent(userAgent);
	}

	public void setAcceptLanguage(String language)
	{
		session.header("Accept-Language", language);
	}

	public String param(String name, String value)
	{
		return URLEncoder.encode(fill(name), UTF_8) + "=" + URLEncoder.encode(fill(value), UTF_8);
	}

	public String param(String encoded)
	{
		return fill(encoded);
	}

	public String querystring(String... params)
	{
		return String.join("&", params);
	}

	public String postdata(String... params)
	{
		return querystring(params);
	}

	public Header header(String name, String value, Header.HeaderAction action)
	{
		return new Header(name, value);
	}

	public Header[] headers(Header... headers)
	{
		return headers;
	}

	public void get(int id, String url, String querystring, Header[] headers, boolean redirect, String requestCharset, String responseCharset) throws IOException
	{
		post(id, url, querystring, null, headers, redirect, requestCharset, responseCharset);
	}

	/** A POST, or a GET without post data; a status of 400 or more fails. */
	public void post(int id, String url, String querystring, String postdata, Header[] headers, boolean redirect, String requestCharset, String responseCharset) throws IOException
	{
		String address = fill(url) + (querystring == null ? "" : "?" + querystring);
		Connection request = session.newRequest().url(address).followRedirects(redirect).postDataCharset(requestCharset);
		if (postdata != null)
			request.method(Connection.Method.POST).requestBody(postdata);
		if (headers != null)
			for (Header header : headers)
				request.header(header.name(), header.value());
		var response = request.execute();
		String line = id + " " + address + " " + response.statusCode();
		System.out.println(line);
		if (response.statusCode() >= 400)
			throw new IOException(line);
		last = response.charset(responseCharset).body();
	}

	/** Stores group 1 of the index-th match, if there is one. */
	public void solve(String name, String pattern, String failMessage, boolean optional, Source source, int index, EncodeOptions encode)
	{
		// The fail message, optional flag, source and encode options are ignored here, so a
		// pattern that does not match leaves the variable unchanged and never fails. The scripting
		// host fails the script when a non-optional pattern finds no match.
		Pattern.compile(fill(pattern)).matcher(last).results().skip(index).findFirst().ifPresent(match -> variables.put(name, match.group(1)));
	}

	/** Stores the index-th result on the page, its tag names upper-cased, or else the recorded value. */
	public void solveXPath(String name, String xpath, String recorded, int index, EncodeOptions encode) throws Exception
	{
		var page = Parser.htmlParser().settings(ParseSettings.preserveCase).parseInput(last, "");
		page.getAllElements().forEach(element -> element.tagName(element.tagName().toUpperCase()));
		NodeList results = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, new W3CDom().namespaceAware(false).fromJsoup(page), XPathConstants.NODESET);
		variables.put(name, results.getLength() > index ? results.item(index).getTextContent() : recorded);
	}
}
