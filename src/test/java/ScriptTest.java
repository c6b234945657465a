/*
 * Runs the script three times against a local HTTPS server and checks which databank users
 * navigated, in order.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class ScriptTest
{
	@Test
	public void eachIterationNavigatesAsTheNextDatabankUser() throws Exception
	{
		IdentityServer.main(new String[] { "8443" });
		RunScript.main(new String[] { "3" });
		assertEquals(List.of("alice", "bob", "alice"), IdentityServer.navigated);
	}
}
