import oracle.oats.scripting.modules.adfload.api.AdfLoadService;
import oracle.oats.scripting.modules.http.api.HTTPService;

/** Stand-in for the scripting host: fills the script's services, then runs it args[0] times. */
public class RunScript
{
	public static void main(String[] args) throws Exception
	{
		script vuser = new script();
		vuser.http = new HTTPService(vuser.variables);
		vuser.adfload = new AdfLoadService();
		vuser.initialize();
		for (int i = 0; i < Integer.parseInt(args[0]); i++)
			vuser.run();
		vuser.finish();
	}
}
