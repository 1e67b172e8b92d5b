/*
 * Holds one theme's display settings: its ID, name, title, menu and background image IDs, a colour
 * kept as a string, and a sort sequence. All are set by the constructor and only read afterwards,
 * since the class has no setters.
 */
package hk.gov.jalvizo.dataset;

public class FrameData {
	private int ThemeID;
    private String Name;
    private int TitleImageID;
    private int MenuImageID;
    private String ThemeColor;
    private int BackgroundID;
    private int Seq;
	
	public FrameData (int ThemeID,String Name,int TitleImageID,int MenuImageID,String ThemeColor,int BackgroundID,int Seq)
	{
		this.ThemeID=ThemeID;
		this.Name=Name;
		this.TitleImageID=TitleImageID;
		this.MenuImageID=MenuImageID;
		this.ThemeColor=ThemeColor;
		this.BackgroundID=BackgroundID;
		this.Seq=Seq;
    }
	public int getThemeID()
	{
		return ThemeID;		
	}
	public String getName()
	{
		return Name;
	}
	public int getTitleImageID()
	{
		return TitleImageID;
	}
	public int getMenuImageID()
	{
		return MenuImageID;
	}
	public String getThemeColor()
	{
		return ThemeColor;
	}
	public int getBackgroundID()
	{
		return BackgroundID;
	}
	public int getSeq()
	{
		return Seq;
	}
	
}
