/*
 * Holds one shared set of operation-page settings: page URLs, a charge URL, and an activity title,
 * room id and enabled flag. The charge URL is read from the model when the instance is created,
 * and setChargeUrl writes it back there. applySessionInfo and setOperation replace these values
 * from server data, and buildChargeUrl adds the current activity flag to the charge URL.
 */
package sgt.o8app.main;

import data.SessionInfo;
import protocol.OperationPageModel;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

import app.util.Logger;

/**OP Page
 *   
 */
public class OpPageManager 
{	
	private String mainUrl = "";
	
	// Hot(Event)
	private String hotUrl = "https://op.portal.example/MainFrame/Event/Hot.aspx?platform=android&productname=apk";
	// charge
	private String chargeUrl = "";
	// bag
	private String bagUrl = "https://op.portal.example/MainFrame/Bag/Bag.aspx?platform=android&productname=apk";
	
	// weekly rank
	private String rankWeekUrl = "https://op.portal.example/MainFrame/Rank/RankWeek.aspx?platform=android&productname=apk";
	// JP winners
	private String jpWinnersUrl = "https://op.portal.example/MainFrame/Event/JpWinners.aspx?platform=android&productname=apk";
	// activity parameter
	private String roomId = "";
	private String title = "";
	private boolean enabled = false;
	
	private String pendingUrl = "";
	
	
	/**
	 * The last session info that applySessionInfo accepted; it starts as an empty OpPageInfo.
	 */
	private SessionInfo.OpPageInfo sessionInfo;
	
	private OpPageManager()
	{
		super();
		
		this.chargeUrl = ModelHelper.getString(GlobalModel.GameFields.chargeUrl);
		
		this.sessionInfo = new SessionInfo.OpPageInfo();
	}
	
	
	/*---------------------------------------------------------------------
	 * Singleton
	 *---------------------------------------------------------------------*/
	private static volatile OpPageManager instance;	

	/**
	 * Lazy singleton with double-checked locking; the volatile field makes the new instance
	 * visible to other threads.
	 */
	public static OpPageManager getInstance() 
	{
		if(instance == null) 
		{
			synchronized(OpPageManager.class) 
			{
				if(instance == null)
				{
					instance = new OpPageManager();
				}
			}
		}
		return instance;
	}
	
	/*---------------------------------------------------------------------
	 * Public Methods
	 *---------------------------------------------------------------------*/
	
	public String buildChargeUrl()
    {
		String result = chargeUrl;
    	
		// The stored flag is lowered by one, so activityFlag 1 adds "&isActivity=0"; the charge
		// URL must already carry a query for the "&" to fit.
		result += "&isActivity=" + (ModelHelper.getInt(GlobalModel.GameFields.activityFlag) - 1);
    	
    	Logger.error("OpPageManager", "getChargeUrl :" + result);
    	
    	return result;
    }
	
	
	/**設定並儲存chargeUrl
	 *  
	 */
	public void setChargeUrl(String url)
	{
		// Written to the model so the constructor reloads it in later sessions.
		this.chargeUrl = url;
		
		ModelHelper.setString(GlobalModel.GameFields.chargeUrl, this.chargeUrl);
	}
	
	
	/**設定並記錄場次資料
	 * 
	 * @param Session中的op page部分Module
	 */
	public void applySessionInfo(SessionInfo.OpPageInfo opInfo)
	{
		// A null opInfo throws on the first read and leaves every field unchanged. The charge URL
		// is assigned directly here, so unlike setChargeUrl it is not written to the model.
		try
		{//由於此function有空呼叫風險，直接try/catch
			this.mainUrl = opInfo.mainUrl;
			this.hotUrl = opInfo.hotUrl;
			this.bagUrl = opInfo.bagUrl;
			this.chargeUrl = opInfo.chargeUrl;
			
			// Additional info
			this.sessionInfo = opInfo;
		}
		catch(Exception e)
		{
		}
	}

	/** Takes the operation page's charge page (when it names one) and its activity title and room. */
	public void setOperation(OperationPageModel.OperationPage operation)
	{
		// An empty charge URL keeps the current one, while title and roomId are always
		// overwritten; operation.chargeUrl must not be null.
		if (!operation.chargeUrl.isEmpty())
		{
			setChargeUrl(operation.chargeUrl);
		}
		this.title = operation.title;
		this.roomId = operation.roomId;
	}

	/*---------------------------------------------------------------------
	 * Getters / Setters
	 *---------------------------------------------------------------------*/

	public String getBagUrl() {
		return bagUrl;
	}

	public String getHotUrl() {
		return hotUrl;
	}

	public String getRankWeekUrl() {
		return rankWeekUrl;
	}

	public String getJpWinnersUrl() {
		return jpWinnersUrl;
	}

	public String getTitle() {
		return title;
	}
	public String getRoomId() {
		return roomId;
	}
	public boolean getEnabled() {
		return enabled;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


}
