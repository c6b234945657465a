// Stand-in for the scripting host's request header.
package oracle.oats.scripting.modules.http.api;

public record Header(String name, String value)
{
	public enum HeaderAction { Modify }
}
