/*
 * Stores a command key with type, name, unit and description texts read from a configuration map;
 * only the command key can be read back.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;

public class SystemDateTime {

	private String commandKey;
	private String type;
	private String name;
	private String unit;
	private String description;
	
	private static String TYPE = "Type";
	private static String NAMETXT = "NameTxt";
	private static String DESCRIPTIONTXT = "DescriptionTxt";
	private static String UNITTXT = "UnitTxt";
	
	public SystemDateTime() {
	}
	
	public void newConfiguration(String commandKey, HashMap configuration) {
		this.commandKey = commandKey;
		
		// A non-String value raises ClassCastException, which is printed; fields assigned before
		// it keep their new values.
		try  {
			this.description = (String) configuration.get(DESCRIPTIONTXT);
			this.name = (String)configuration.get(NAMETXT);
			this.type = (String) configuration.get(TYPE);
			this.unit = (String) configuration.get(UNITTXT);
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}

	public String getCommandKey() {
		return commandKey;
	}
}
