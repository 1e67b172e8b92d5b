/*
 * Holds an image's id, file path and URL, set once in the constructor and returned unchanged by
 * the getters.
 */
package hk.gov.jalvizo.myClass;

public class TempImage{
	private String id;
	private String filepath;
	private String URL;
	
	public TempImage( String id, String filepath, String URL) {
		this.id = id;
		this.filepath = filepath;
		this.URL = URL;
	}
	public String getID(){
		return this.id;
	}
	public String getFilePath() {
		return this.filepath;
	}
	public String getURL() {
		return this.URL;
	}
}
