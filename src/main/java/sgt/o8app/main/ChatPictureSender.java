package sgt.o8app.main;

import media.UploadBodyParser;

import data.KeyHelper;

import sgt.o8app.message.ChatMessage.ChatStyle;
import sgt.o8app.ui.common.FileUploadTask;
import sgt.utils.filehelper.FileProcessTask;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * Sends one chat message through FileProcessTask and then FileUploadTask. A picture message takes
 * two uploads: the image file first, then the message carrying its URL. sendState is 0 before the
 * image is uploaded, 1 while the message upload runs, and 2 when done.
 */
public class ChatPictureSender 
{
	public interface ChatPictureListener
	{
		public void onProgress(ChatStyle style, String path, int progress);
		public void onComplete(ChatStyle style, String path, String url, String pendingKey, long pendingCount);
		public void onError(ChatStyle style, String path, int sendState, String path2);
	}
	
	
	private UploadBodyParser.Info messageInfo;
	private final ChatStyle style;
	private ChatPictureListener listener = null;
	
	private int sendState = 0;			//圖片+文字時紀錄目前處理狀態
	private String pendingPath = null;	//圖片+文字先傳圖成功後放置等待送出文字的path(即圖片的url) 
	
	public ChatPictureSender(UploadBodyParser.Info info, ChatStyle style)
	{
		this.messageInfo = info;
		this.style = style;
		this.sendState = 0;
	}
	
	
	public void send()
	{
		// state 1 means the image already has a URL. Any other value uploads the file
		// first, and onSuccess then starts the message upload.
		if(style == ChatStyle.PICTURE && messageInfo.state != 1)
    	{
			//先送出圖片檔
            FileUploadTask uploadTask = new FileUploadTask(messageInfo.thumbLocalPath, messageInfo.toString(), style);
            uploadTask.setListener(uploadListener);
            
            // The key comes from the current member id. FileProcessTask runs first and then hands
            // off to uploadTask.
            String key = KeyHelper.fromMemberId(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
            
            FileProcessTask processTask = new FileProcessTask();
            processTask.setKey(key);
            processTask.setNextTask(uploadTask);
            processTask.execute(messageInfo.thumbLocalPath);
            
            return ;
    	}
    	
		//圖片已有url, 直接送出訊息
		if(style == ChatStyle.PICTURE)
		{
			// The image upload is skipped, so state 1 makes the next completion finish and report
			// thumbPath as pendingKey.
			sendState = 1;
			pendingPath = messageInfo.thumbPath;
		}
    	
		FileUploadTask uploadTask = new FileUploadTask(messageInfo.localPath, messageInfo.toString(), style);
        uploadTask.setListener(uploadListener);
        
        String key = KeyHelper.fromMemberId(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        
        FileProcessTask processTask = new FileProcessTask();
        processTask.setKey(key);
        processTask.setNextTask(uploadTask);
        processTask.execute(messageInfo.localPath);
	}
	
	private FileUploadTask.UploadCallback uploadListener = new FileUploadTask.UploadCallback()
	{

		@Override
		public void onProgress(ChatStyle style, String text, int percent)
		{
			if(listener != null)
			{
				listener.onProgress(style, text, percent);
			}
		}

		@Override
		public void onSuccess(ChatStyle style, String originPath, String url, long pendingCount)
		{
			// Only the first completion of a picture message gets here. Other styles stay at 0 and
			// go straight to the else branch.
			if(style == ChatStyle.PICTURE && sendState == 0)
			{	
				//圖片上傳成功, 請求再次上傳
				sendState = 1;
				pendingPath = url;
				
				FileUploadTask uploadTask = new FileUploadTask(messageInfo.localPath, originPath, style);
	            uploadTask.setListener(uploadListener);
	            
	            String key = KeyHelper.fromMemberId(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
	    		
	    		FileProcessTask processTask = new FileProcessTask();
	            processTask.setKey(key);
	            processTask.setNextTask(uploadTask);
	            processTask.execute(messageInfo.localPath);
			}
			else
			{
				sendState = 2;//結束
				
				if(listener != null)
				{
					// pendingPath is the picture URL for picture messages and null otherwise. It
					// is cleared after reporting.
					listener.onComplete(style, originPath, url, pendingPath, pendingCount);
				}
				
				pendingPath = null;
			}
			
		}

		@Override
		public void onFailure(ChatStyle style, String path)
		{
			if(listener != null)
			{
				// sendState tells the caller which stage failed: 0 is the image, 1 is the message
				// sent after the image.
				listener.onError(style, path, sendState, pendingPath);
			}
		}

	};
	
	public void setListener(ChatPictureListener listener)
	{
		this.listener = listener;
	}
}
