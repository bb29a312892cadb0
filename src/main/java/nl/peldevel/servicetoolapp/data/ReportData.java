/*
 * Holds a report entry's fixed title, hint and description, set once in the constructor, plus
 * editable text that starts as an empty string.
 */
package nl.peldevel.servicetoolapp.data;

public class ReportData {

	private final String title;
	private final String hint;
	private final String description;
	private String text;
	
	public ReportData(String title, String hint, String description) {
		this.title = title;
		this.hint = hint;
		this.description = description;
		this.text = "";
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getHint() {
		return hint;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
}
