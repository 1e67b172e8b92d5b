/*
 * Holds one named string value with a sequence number, set once in the constructor and read
 * through getters.
 */
package hk.gov.jalvizo.dataset;

public class FieldData {
	private int Seq;
	private String Name;
	private String Value;
	
	public FieldData(int Seq,String Name,String Value)
	{
		this.Seq=Seq;
		this.Name=Name;
		this.Value=Value;
		
	}
	
	public int getSeq()
	{
		return Seq;
	}
	public String getName()
	{
		return Name;
	}
	public String getValue()
	{
		return Value;
	}

}
