// Stand-in for the scripting host's virtual-user base class.
package oracle.oats.scripting.modules.basic.api;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public abstract class IteratingVUserScript
{
	/** The virtual user's variables, which the HTTP service reads too. */
	public final Map<String, String> variables = new HashMap<>();
	private final Map<String, Integer> nextRecords = new HashMap<>();
	private String stepName;
	private long stepStart;

	public abstract void initialize() throws Exception;

	public abstract void run() throws Exception;

	public abstract void finish() throws Exception;

	public interface Databank
	{
		/** Reads the next record of databank/alias.csv, under a line of field names, into db.alias.field variables. */
		void getNextDatabankRecord() throws Exception;
	}

	public Databank getDatabank(String alias)
	{
		return () ->
		{
			var lines = Files.readAllLines(Paths.get("databank", alias + ".csv"));
			int record = nextRecords.getOrDefault(alias, 0) % (lines.size() - 1);
			nextRecords.put(alias, record + 1);
			String[] fields = lines.get(0).split(","), values = lines.get(record + 1).split(",", -1);
			for (int i = 0; i < fields.length; i++)
				variables.put("db." + alias + "." + fields[i], values[i]);
		};
	}

	/**
	 * The thinkTime is ignored in this stub, whereas the real host may pause for it, depending on
	 * its think-time settings.
	 */
	public void beginStep(String name, int thinkTime)
	{
		stepName = name;
		stepStart = System.currentTimeMillis();
	}

	public void endStep()
	{
		System.out.println(stepName + ": " + (System.currentTimeMillis() - stepStart) + " ms");
	}
}
