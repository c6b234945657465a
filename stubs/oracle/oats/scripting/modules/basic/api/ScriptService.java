// Stand-in for the scripting host's mark on a service field that it fills.
package oracle.oats.scripting.modules.basic.api;

public @interface ScriptService
{
}
