// Stand-in for the scripting host's ADF load service, which the script calls nothing on.
package oracle.oats.scripting.modules.adfload.api;

public class AdfLoadService
{
}
