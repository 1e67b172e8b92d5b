/*
 * Holds one gallery image entry tied to a building by BuildingID, with its sequence, image ID, LID
 * and text content. Fields are set in the constructor and never changed.
 */
package hk.gov.jalvizo.dataset;

public class GalleryData {
	private int BuildingID;
	private int Seq;
	private int ImageID;
	private int LID;
	private String Content;
	
	public GalleryData(int BuildingID,int Seq,int ImageID,int LID, String Content)
	{
		this.BuildingID=BuildingID;
		this.Seq=Seq;
		this.ImageID=ImageID;
		this.LID=LID;
		this.Content=Content;
		
	}
	
	public int getBuildingID()
	{
		return BuildingID;
	}
	public int getSeq()
	{
		return Seq;
	}
	public int getImageID()
	{
		return ImageID;
	}
	public int getLID()
	{
		return LID;
	}
	public String getContent()
	{
		return Content;
	}
}
