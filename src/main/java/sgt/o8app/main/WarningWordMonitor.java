/*
 * Scans chat messages for warning words and reports the matches to the website in batches. Rules
 * come from the model at startup and are replaced whenever WarningWordObserver delivers a new
 * non-empty list. A match becomes a JSON report in pendingQueue, which is saved to the model.
 * Every 10 seconds flushTask moves pending reports into sendQueue and sends them in one request; a
 * failed batch goes back to pendingQueue. start creates the instance and its schedule, and stop
 * cancels them.
 */
package sgt.o8app.main;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.message.ChatMessage;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.observer.WarningWordObserver;
import sgt.utils.website.request.PrivateMessageRequest;

import app.util.Logger;

public class WarningWordMonitor
{
	/**
	 * One rule parsed from the WarningID, CreateDate and WarningWord fields.
	 */
	static class WarningRule
	{
		public int conditionId;
		public String createDate;
		public String warningWord;
	}
	
	
	private static WarningWordMonitor instance;
	
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);;
	private ScheduledFuture<?> scheduledTask = null;
	
	private ArrayList<WarningRule> rules = new ArrayList<WarningRule>();
	/**
	 * Reports not yet sent; it is the only queue saveQueue writes to the model.
	 */
	private ArrayList<JSONObject> pendingQueue = new ArrayList<JSONObject>();
	/**
	 * The batch of the request in flight; sending stays true until its response arrives, which
	 * keeps flushTask from sending again.
	 */
	private ArrayList<JSONObject> sendQueue = new ArrayList<JSONObject>();
	private boolean sending = false;
	
	private WarningWordObserver ruleObserver = null;
	
	
	private WarningWordMonitor()
	{
		loadSettings();
	}
	
	
	public static void checkMessage(ChatMessage message, int type)
	{
		if (instance != null)
		{
			instance.checkWarningWords(message, type);
		}
	}
	
	
	private void checkWarningWords(ChatMessage message, int type)
	{
		synchronized(rules)
		{
			for (final WarningRule rule : rules)
			{
				// Both sides are upper-cased, so rule "abc" matches the body "xAbCx".
				String tempRule = rule.warningWord.toUpperCase();
				if (message.getBody().toUpperCase().contains(tempRule))
				{
					try
					{
						JSONObject reportObject = new JSONObject();
						
						reportObject.put("Type", type);
						reportObject.put("MemberId", ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
						reportObject.put("Appraisal", ModelHelper.getInt(GlobalModel.UserKeys.appraisal));
						reportObject.put("Msg", message.getBody());
						reportObject.put("MsgID", message.getMsgId());
						reportObject.put("ConditionId", rule.conditionId);
						reportObject.put("FromJid", message.getFrom());
                        reportObject.put("ToJid", message.getTo());

		        		synchronized(pendingQueue)
		        		{
		        			pendingQueue.add(reportObject);
		        			Logger.report("聊天室告警字元", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / message body: " + message.getBody().toUpperCase() + " / rule warnningWord: " + tempRule);
		        		}
		        		
		        		saveQueue();
					}
		    		catch (JSONException exception)
		    		{
						exception.printStackTrace();
					}
					
					// Only the first matching rule is reported for each message.
					return;
				}
			}
		}
	}

	
	private void loadSettings()
	{
		String ruleJson = ModelHelper.getString(GlobalModel.GameFields.warningWords);
		if (null != ruleJson && !ruleJson.isEmpty())
		{
			try
			{
				JSONArray rulesJson = new JSONArray(ruleJson);
				parseRules(rulesJson);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		String pendingJson = ModelHelper.getString(GlobalModel.GameFields.pendingWarningReports);
		if (null != pendingJson && !pendingJson.isEmpty())
		{
			try
			{
				JSONArray pendingList = new JSONArray(pendingJson);
				// Saved reports go straight to sendQueue, so the first flush, with no initial
				// delay, sends them again.
				loadQueue(pendingList);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		ruleObserver = new WarningWordObserver(new WarningWordObserver.WarningWordListener()
		{
			@Override
			public void onWarningWords(JSONArray windcontrol)
			{
                // An empty list is ignored, so the current rules and their saved copy stay in
                // place.
                if (windcontrol.length() > 0)
				{
					parseRules(windcontrol);
					ModelHelper.setString(GlobalModel.GameFields.warningWords, windcontrol.toString());
				}
			}
		});
		
		try 
		{
			WebsiteFacade facade = WebsiteFacade.getInstance();
			if (null != facade)
			{
				facade.addObserver(ruleObserver);
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	
	public static void start()
	{
		if (instance == null)
		{
			instance = new WarningWordMonitor();
			instance.schedule();
		}
	}
	

    /**
     * Clears first; after a JSONException the rules parsed before the failure are kept.
     */
    private void parseRules(JSONArray warningWordArray)
    {
    	synchronized(rules)
    	{
			rules.clear();
			
			try
			{
				for(int i = 0; i < warningWordArray.length(); i++)
				{
					JSONObject rule = warningWordArray.getJSONObject(i);
					
					WarningRule warningRule = new WarningRule();
					warningRule.conditionId = rule.getInt("WarningID");
					warningRule.createDate = rule.getString("CreateDate");
					warningRule.warningWord = rule.getString("WarningWord");
					
					rules.add(warningRule);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
    

	private void loadQueue(JSONArray pendingList)
	{
			if (pendingList.length() > 0)
			{
				try
				{
					for (int i = 0; i < pendingList.length(); i++)
					{
						JSONObject message = pendingList.getJSONObject(i);
						sendQueue.add(message);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
	}
	
	
	/**
	 * Copies under the lock and writes outside it; an empty queue is stored as "", so the next
	 * startup loads nothing.
	 */
	private void saveQueue()
	{
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		
		synchronized(pendingQueue)
		{
			if (pendingQueue.size() > 0)
			{
				list.addAll(pendingQueue);
			}
		}
		
		if(list.size() > 0)
		{
			ModelHelper.setString(GlobalModel.GameFields.pendingWarningReports, list.toString());
		}
		else
		{
			ModelHelper.setString(GlobalModel.GameFields.pendingWarningReports, "");
		}
	}
	
	
	private void reset()
	{
		if (scheduledTask != null)
		{
			// cancel(false) lets a flush that is already running finish. The scheduler is shut
			// down, so a later start builds a new instance.
			scheduledTask.cancel(false);
			scheduledTask = null;
		}
		scheduler.shutdown();
		
		synchronized(rules)
		{
			rules.clear();
		}
		
		synchronized(pendingQueue)
		{
			pendingQueue.clear();
		}
	}
	

	public static void stop()
	{
		if (instance != null)
		{
			instance.reset();
			instance = null;
		}
	}
	
	
	// schedule报告到网站后端
	
	private void schedule()
	{
		// Fixed delay means each run starts 10 seconds after the previous one ends.
		scheduledTask = scheduler.scheduleWithFixedDelay(flushTask, 0, 10, TimeUnit.SECONDS);
	}
	
	
	private Runnable flushTask = new Runnable()
	{
    	public void run()
    	{
    		// Locks are taken in the order sendQueue then pendingQueue, the same order the
    		// response handlers use.
    		synchronized(sendQueue)
    		{
    		if (sending)
    		{
    			return;
    		}
    		
    		synchronized(pendingQueue)
    		{
    			if (pendingQueue.size() > 0)
    			{
    				sendQueue.addAll(pendingQueue);
    				pendingQueue.clear();
    			}
    		}
    		
    		if(sendQueue.size() > 0)
    		{
    			sending = true;
    			PrivateMessageRequest request = new PrivateMessageRequest(responseListener);
    			request.setParameter(sendQueue);
    			request.send();
    		}
    		}
    	}
    };

    
    private PrivateMessageRequest.PrivateMessageListener responseListener = new PrivateMessageRequest.PrivateMessageListener() 
	{

		@Override
		public void onPrivateMessageSuccess(websitedata.PrivateMessageData.Result result)
		{
			synchronized(sendQueue)
			{
			// Any code other than 1 counts as a failure, and the whole batch returns to
			// pendingQueue to be retried on a later flush.
			if (result.code != 1)
			{
				synchronized(pendingQueue)
				{
					pendingQueue.addAll(sendQueue);
				}
			}
			
			// This runs before the batch is cleared, but it saves only pendingQueue, so the stored
			// list holds the unsent reports.
			saveQueue();
			sendQueue.clear();
			sending = false;
			}
		}

		@Override
		public void onPrivateMessageError(String text)
		{
			Logger.debug("receive private message response error:\n" + text);
			
			synchronized(sendQueue)
			{
			synchronized(pendingQueue)
			{
				pendingQueue.addAll(sendQueue);
			}
			
			saveQueue();
			sendQueue.clear();
			sending = false;
			}
		}
	};
	
}
