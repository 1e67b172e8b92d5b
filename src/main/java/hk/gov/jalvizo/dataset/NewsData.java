/*
 * Holds one news item: NewsID, LID, title, content and post date, with the date kept as a string.
 * All fields are set by the constructor and exposed only through getters.
 */
package hk.gov.jalvizo.dataset;

public class NewsData {
	private int NewsID;
	private int LID;
	private String Title;
	private String Content;
	private String PostDate;
	
	
	public NewsData(int NewsID,int LID,String Title,String Content,String PostDate)
	{
		this.NewsID=NewsID;
		this.LID=LID;
		this.Title=Title;
		this.Content=Content;
		this.PostDate=PostDate;
	}
	
	public int getNewsID()
	{
		return NewsID;
	}
	
	public int getLID()
	{
		return LID;
	}
	public String getTitle()
	{
		return Title;
	}
	public String getContent()
	{
		return Content;
	}
	public String getPostDate()
	{
		return PostDate;
	}

}
