/*
 * Holds one building record: its ID, name, theme, list image and header IDs, coordinates,
 * FacebookBuildingID and sort sequence. Only FacebookBuildingID has a setter, and the shorter
 * constructor leaves it null until setFacebookBuildingID is called.
 */
package hk.gov.jalvizo.dataset;

public class BuildingData {
	private int BuildingID;
	private String Name;
	private int ThemeID;
	private int ListImageID;
	private int HeaderID;
	private double Longitude;
	private double Latitude;
	private String PostDate;
	private String FacebookBuildingID;
	private int Seq;
	
	
	/**
	 * Parameter order is Latitude then Longitude, the reverse of the field declarations, so
	 * swapping them at a call site moves the map point without any error.
	 */
	public BuildingData(int BuildingID,String Name,int ThemeID,int ListImageID,int HeaderID,double Latitude,double Longitude,String FacebookBuildingID,int Seq)
	{
		this.BuildingID=BuildingID;		
		this.Name=Name;
		this.ThemeID=ThemeID;
		this.ListImageID=ListImageID;
		this.HeaderID=HeaderID;
		this.Longitude=Longitude;
		this.Latitude=Latitude;
		this.FacebookBuildingID=FacebookBuildingID;
		this.Seq=Seq;
		
	}
	
	public BuildingData(int BuildingID,String Name,int ThemeID,int ListImageID,int HeaderID,double Latitude,double Longitude,int Seq)
	{
		this.BuildingID=BuildingID;		
		this.Name=Name;
		this.ThemeID=ThemeID;
		this.ListImageID=ListImageID;
		this.HeaderID=HeaderID;
		this.Longitude=Longitude;
		this.Latitude=Latitude;
		this.Seq=Seq;
		
	}
	
	public int getBuildingID()
	{
		return BuildingID;
	}
	public String getName()
	{
		return Name;
	}
	public int getThemeID()
	{
		return ThemeID;
	}
	public int getListImageID()
	{
		return ListImageID;
	}
	public int getHeaderID()
	{
		return HeaderID;
	}
	public double getLatitude()
	{
		return Latitude;
	}
	public double getLongitude()
	{
		return Longitude;
	}
	public String getPostDate()
	{
		return PostDate;
	}
	
	public void setFacebookBuildingID(String FacebookBuildingID)
	{
		this.FacebookBuildingID=FacebookBuildingID;
	}
	public String getFacebookBuildingID()
	{
		return FacebookBuildingID;
	}
	
	public int getSeq()
	{
		return Seq;
	}
	
	
	
}
