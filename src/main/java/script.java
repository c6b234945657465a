/*
 * Drives one virtual user through a web identity console: each iteration takes the next credential
 * record, signs in through a login form, opens the self-service page, posts one ADF navigation
 * event and then logs out. Values the server hands out are pulled from responses into named
 * variables. These include the form action, request id, view state and control state. Later
 * requests substitute them through {{name,default}} placeholders, so the requests must run in the
 * order shown. initialize fixes the browser identity once; run repeats per iteration.
 */
import oracle.oats.scripting.modules.adfload.api.AdfLoadService;
import oracle.oats.scripting.modules.basic.api.IteratingVUserScript;
import oracle.oats.scripting.modules.basic.api.ScriptService;
import oracle.oats.scripting.modules.http.api.HTTPService;
import oracle.oats.scripting.modules.http.api.HTTPService.EncodeOptions;
import oracle.oats.scripting.modules.http.api.HTTPService.Source;
import oracle.oats.scripting.modules.http.api.Header;
import oracle.oats.scripting.modules.http.api.Header.HeaderAction;

/**
 * The primary class for the Vuser.  Extends the {@link IteratingVUserScript}, which iterates the <code>run</code> 
 * function.
 */
public class script extends IteratingVUserScript
{
	/**
	 * Injected by the scripting runtime; every request below goes through http, which also keeps
	 * the variables that the solve calls extract.
	 */
	@ScriptService HTTPService http;
	@ScriptService AdfLoadService adfload;

	/**
	 * Use this for any script initialization tasks.
	 * 
	 * @throws Exception  Use standard exception handling, or try/catch any block.
	 */
	public void initialize() throws Exception 
	{
		// Set here rather than in run, so every iteration sends the same user agent and language
		// headers.
		http.setUserAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; InfoPath.2)");
		http.setAcceptLanguage("en-CA");
	}

	/** This is the primary method that's called for each script iteration. It logs in to the self service console,
	 * triggers a global navigation action and logs out again. */
	public void run() throws Exception
	{
		// Moves to the next credential row before any request, so the host, username and password
		// placeholders below resolve to that row.
		getDatabank("AtsCredentials").getNextDatabankRecord();

		beginStep("[1] ORACLE Identity Manager Self Service Console", 0);
		http.get(719, "https://{{db.AtsCredentials.login-host,login.idm.example}}/oim", null, null, true, "UTF8", "UTF8");
		// Reads the login form's action from the page the previous GET ended on; the credential
		// POST below is sent to that action, so this must run after that GET and before the POST.
		http.solveXPath("web.formaction.loginData", ".//FORM[@name='loginData']/@action", "/oam/server/auth_cred_submit", 0, EncodeOptions.None);
		// XMLDecode turns entity-escaped characters in the hidden request_id back into plain text
		// before it is posted.
		http.solveXPath("web.input.requestid_xmldecode", ".//INPUT[@name='request_id']/@value", "-7106463123830197368", 0, EncodeOptions.XMLDecode);
		http.get(730, "https://{{db.AtsCredentials.login-host,login.idm.example}}/oam/pages/images/LoginContainer_bg.png", null, null, true, "UTF8", "GB18030");
		http.post(734, "https://{{db.AtsCredentials.login-host,login.idm.example}}{{web.formaction.loginData,/oam/server/auth_cred_submit}}", null, http.postdata(http.param("username", "{{db.AtsCredentials.username,xelsysadm}}"), http.param("password", "{{db.AtsCredentials.password,PASSWORD}}"), http.param("request_id", "{{web.input.requestid_xmldecode,-7106463123830197368}}")), http.headers(http.header("Cache-Control", "no-cache", HeaderAction.Modify)), true, "UTF8", "UTF8");
		// Captures _afrLoop from the login response; the next GET to Self.jspx has to send it
		// back.
		http.solve("_afrLoop_1", "_afrLoop=(\\d#{10,#})", "", true, Source.Html, 1, EncodeOptions.None);
		http.get(742, "https://{{db.AtsCredentials.login-host,login.idm.example}}/oim/faces/pages/Self.jspx", http.querystring(http.param("_afrLoop", "{{_afrLoop_1,222780122333901}}"), http.param("_afrWindowMode", "0"), http.param("_afrWindowId", "null")), null, true, "UTF8", "UTF8");
		http.solveXPath("web.framesrc.afrPushIframe", ".//IFRAME[@name='afr::PushIframe']/@src", "/oim/afr/blank.html", 0, EncodeOptions.None);
		// ViewState, ctrl-state and the form field are solved straight after the Self.jspx GET,
		// before the iframe GET, because each solve reads the latest response; all three feed the
		// event POST.
		http.solve("javax.faces.ViewState1", "<input type=\"hidden\" name=\"javax\\.faces\\.ViewState\" value=\"(.+?)\"", "", true, Source.Html, 0, EncodeOptions.None);
		http.solve("_adf.ctrl-state", "_adf\\.ctrl-state=(.+?)[\"&']", "", true, Source.Html, 0, EncodeOptions.None);
		http.solveXPath("web.input.orgapachemyfacestrinidadfa", ".//INPUT[@name='org.apache.myfaces.trinidad.faces.FORM']/@value", "FORM", 0, EncodeOptions.None);
		http.get(748, "https://{{db.AtsCredentials.login-host,login.idm.example}}{{web.framesrc.afrPushIframe,/oim/afr/blank.html}}", null, null, true, "UTF8", "UTF8");
		// Posts a single ADF event: the adf-rich-message header and form-encoded content type mark
		// it as a partial request, and the event parameter names the global navigation component
		// being actioned.
		http.post(752, "https://{{db.AtsCredentials.login-host,login.idm.example}}/oim/faces/pages/Self.jspx", http.querystring(http.param("_adf.ctrl-state", "{{_adf.ctrl-state,4vlf1xug6_4}}")), http.postdata(http.param("org.apache.myfaces.trinidad.faces.FORM", "{{web.input.orgapachemyfacestrinidadfa,FORM}}"), http.param("javax.faces.ViewState", "{{javax.faces.ViewState1,!19fva1yznn}}"), http.param("event", "PANEL_PAGE:GLOBAL_NAVIGATION_REGION:cni6"), http.param("event.PANEL_PAGE:GLOBAL_NAVIGATION_REGION:cni6=%3Cm+xmlns%3D%22http%3A%2F%2Foracle.com%2FrichClient%2Fcomm%22%3E%3Ck+v%3D%22type%22%3E%3Cs%3Eaction%3C%2Fs%3E%3C%2Fk%3E%3C%2Fm%3E")), http.headers(http.header("adf-rich-message", "true", HeaderAction.Modify), http.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8", HeaderAction.Modify), http.header("Cache-Control", "no-cache", HeaderAction.Modify)), true, "UTF8", "UTF8");
		// Ends the application session, giving Self.jspx as end_url.
		http.get(756, "https://{{db.AtsCredentials.login-host,login.idm.example}}/oim/adfAuthentication", http.querystring(http.param("logout", "true"), http.param("end_url=/oim/faces/pages/Self.jspx")), null, true, "ASCII", "ASCII");
		endStep();

		beginStep("[2] Login - Oracle Access Manager 11g", 0);
		// Despite the step title, this finishes sign-out at the access server and reloads the
		// login page background image.
		http.get(762, "https://{{db.AtsCredentials.login-host,login.idm.example}}/oam/server/logout", http.querystring(http.param("end_url=https://{{db.AtsCredentials.login-host,login.idm.example}}%2Foim%2Ffaces%2Fpages%2FSelf.jspx")), null, true, "UTF8", "UTF8");
		http.get(770, "https://{{db.AtsCredentials.login-host,login.idm.example}}/oam/pages/images/LoginContainer_bg.png", null, null, true, "UTF8", "GB18030");
		endStep();
	}

	/**
	 * For any final clean up.
	 * 
	 * @throws Exception  Use standard exception handling, or try/catch any block.
	 */
	public void finish() throws Exception
	{

	}
}
