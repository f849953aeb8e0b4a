/*
 * Shows the signed-in member's profile screen: a header with avatar, VIP icon, nickname, level and
 * points, above four tabs (VIP, profile data, records, honors). The header reads its values from
 * ModelHelper; updateProfileViews redraws it after the profile fetch, an avatar upload or a
 * nickname change. The avatar flow chains two screens (a choice box, then CaptureActivity),
 * uploads the cropped file through FileUploader, and registers the returned name with
 * UploadPhotoRequest. Nickname editing is a small state machine in editState, driven by the edit
 * button and a TextWatcher. Confirm dialogs share one listener, which acts on whatever dialogId
 * was set last.
 */
package sgt.o8app.ui.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.base.BaseActivity;

import history.ChatHistoryManager;

import com.sgt.apk.R;

import app.base.BaseFragment;
import app.gamerecord.MemberDataInfoFragment;

import java.io.File;
import java.util.Locale;

import listener.ClickListenerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.ui.common.CaptureActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CommonSwipeBox;
import sgt.o8app.ui.common.CustomFragmentTabHost;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.filehelper.FileUploader;
import sgt.utils.tool.ResizeTextView;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.EditMemberDetailDataRequest;
import sgt.utils.website.request.GetProfileRequest;
import sgt.utils.website.request.UploadPhotoRequest;

import upload.UploadResponseParser;

import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

/**
 * 用户个人信息界面<br>
 * 包含用户头像，昵称，贵族等级，积分等<br>
 */
public class MemberPortfolioActivity extends BaseActivity implements MemberVipFragment.OnVipInfoListener
{
	/**用户详情页面的所有页面*/
	public enum Tab 
	{
		/**包含Vip详情的界面*/
		VIP,
		/**资料详情的界面*/
		DATA,
		/**紀錄界面*/
		RECORD,
		/*荣耀*/
		HONORLIST;
	}
	//top view
	private ImageView avatarView,vipIconView,closeView,nicknameBgView;
	private EditText nicknameEdit;
	private ResizeTextView nicknameText;
	private Button editNicknameButton;
	private TextView levelView,pointView;
	private CustomFragmentTabHost tabHost=null;
	/**
	 * Tab last selected by the user, kept by the tab listener and reapplied in onResumed.
	 */
	private int currentTabIndex=0;
	/**
	 * Set by showConfirmDialog and read by dialogListener to decide what a button press does;
	 * showDialog leaves it unchanged.
	 */
	private int dialogId=0;
	/**是否已获取过用户信息,首次默认为false*/
	private boolean mIsGetProfile=false;
	/**
	 * Server-side name of the uploaded avatar, written when the file upload succeeds and read
	 * later by mUploadPhotoCallBack to build the avatar URL.
	 */
	private String uploadAvatarFileName=null;
	//昵称编辑，-1：不可编辑,1:取消,2:儲存
	private int editState=-1;
	/**
	 * Characters rejected when typed as the last character of the nickname; the space is included,
	 * so a trailing space is removed as it is typed.
	 */
	private String unLawfulChar="`~!@#$%^&*()_-=+[{]}\\|;:'\",./<>? ";
	/**
	 * Trimmed nickname carried from the save button, through confirm dialog 3, into the request
	 * and its success callback, which clears it again.
	 */
	private String chagnedNickName="";
	//VIP积分
	private int currentExp;
	/**
	 * These three fields stay 0 until MemberVipFragment reports through onVipInfoUpdate.
	 */
	private int nextExp;
	private double percent;
	@Override
	protected void onAfterCreate()
	{
		currentTabIndex=Tab.VIP.ordinal();
		// Clears the new-info flag as soon as the screen opens.
		ModelHelper.setBoolean(GlobalModel.MemberFields.HAS_NEW_INFO, false);
		hideLoading();
		initViews();
	}
	/** 隱藏標題列*/
	private void hideLoading()
	{
		setTopBarVisible(false);
	}
	@Override
	protected void onResumed()
	{
		super.onResumed();	
		// Reapplies the remembered tab on every resume.
		tabHost.setCurrentTab(currentTabIndex);
		// Fetches the profile only once per activity instance; the success callback sets
		// mIsGetProfile.
		if(!mIsGetProfile)
		{
			new GetProfileRequest(mGetProfileCallback).send();
		}
		// Guest logins (account containing "@guest") and incomplete profiles are sent to the DATA
		// tab on every resume, overriding the remembered tab.
		if(ModelHelper.getString(GlobalModel.MemberFields.LOGIN_ACCOUNT).contains("@guest")||
				!ModelHelper.getBoolean(GlobalModel.MemberFields.PROFILE_COMPLETED))
		{
			switchTab(MemberPortfolioActivity.Tab.DATA);
		}
	}
	/** 初始化上部标题*/
	private void initViews()
	{
		tabHost=(CustomFragmentTabHost)findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(),R.id.member_portfolio_fl_views);
		getResources().getDisplayMetrics();
		LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)tabHost.getLayoutParams();
		// Width of the tab bar is four tab widths scaled by ScreenScale, one for each Tab value.
		layoutParams.width=(int) (getResources().getDimension(R.dimen.new_bank_tab_width) * 4* ScreenScale.getScale());
		tabHost.setLayoutParams(layoutParams);
		avatarView=(ImageView) findViewById(R.id.member_portfolio_iv_avatar);
		vipIconView=(ImageView) findViewById(R.id.member_portfolio_iv_vip_icon);
		nicknameEdit=(EditText) findViewById(R.id.member_portfolio_tv_nickname);
		nicknameText=(ResizeTextView) findViewById(R.id.member_portfolio_rtv_nickname);
		editNicknameButton=(Button) findViewById(R.id.member_portfolio_btn_edit_nickname);
		nicknameBgView=(ImageView) findViewById(R.id.member_portfolio_iv_nickname_bg);
		levelView=(TextView) findViewById(R.id.member_portfolio_tv_level);
		pointView=(TextView) findViewById(R.id.member_portfolio_tv_point);
		closeView=(ImageView) findViewById(R.id.member_portfolio_iv_close);
		// 設置事件
		avatarView.setOnClickListener(clickListener);
		editNicknameButton.setOnClickListener(clickListener);
		closeView.setOnClickListener(clickListener);
		// Fills the header from cached model values first, before the profile request returns.
		updateProfileViews();
		setupTabs();
	}
	/**
	 * 获取個人資料，并将结果缓存
	 */
    private GetProfileRequest.GetProfileCallback mGetProfileCallback = new GetProfileRequest.GetProfileCallback()
    {
        @Override
        public void onSuccess(String account, String nickName,
                              String referral, final int level,
                              String avatarUrl, String birthday,
                              String address, String status,
                              String tel,String descri)
        {
			// Each field is stored in ModelHelper; the nickname goes under PROFILE_NICKNAME, while
			// updateProfileViews reads NICKNAME.
			dismissProgress();
			ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, account);
            ModelHelper.setString(GlobalModel.MemberFields.PROFILE_NICKNAME, nickName);
            ModelHelper.setString(GlobalModel.MemberFields.ADDRESS, address);
            ModelHelper.setString(GlobalModel.MemberFields.STATUS, status);
            ModelHelper.setString(GlobalModel.UserInfoKeys.REFERRAL, referral);
            ModelHelper.setInt(GlobalModel.MemberFields.LEVEL, level);
			ModelHelper.setString(GlobalModel.MemberFields.AVATAR_URL,avatarUrl);
            ModelHelper.setString(GlobalModel.MemberFields.BIRTHDAY,birthday);
            ModelHelper.setString(GlobalModel.UserInfoKeys.TEL,tel);
			ModelHelper.setString(GlobalModel.UserInfoKeys.DESCRIPTION,descri);
			mIsGetProfile = true;
			ModelHelper.setBoolean(GlobalModel.GameFields.VIP_PAGE_UPDATE,false);
			// The header redraw is posted to the main looper so it runs on the UI thread whichever
			// thread delivers this callback.
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					updateProfileViews();
				}
			});
        }
        @Override
        public void onError(String errorMessage)
        {
            Logger.error("receive get profile response Error:\n"+errorMessage);
			dismissProgress();
        }
    };

	/***
	 * 裁切照片上傳頭像
	 * @param file_path
	 * @throws RemoteException
	 */
	private void uploadAvatar(final String file_path) throws RemoteException
	{
		String serverUrl;
		// Upload endpoint is chosen by UploadResponseParser from the stored member type.
		serverUrl = UploadResponseParser.getUploadUrl(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_TYPE));
		FileUploader uploadFileTool = new FileUploader();
		uploadFileTool.setServerUrl(serverUrl);
		uploadFileTool.setCallback(new FileUploader.UploadCallback()
		{
			@Override
			public void onProgress(int numOfPart)
			{
			}

			@Override
			public void onError(String errorMessage)
			{
				// A failed upload shows a toast on the main thread and still removes the temp
				// file.
				Logger.warn("upload file: " + file_path + " error, due to " + errorMessage);
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(MemberPortfolioActivity.this, getString(R.string.settings_upload_avatar_fail), Toast.LENGTH_SHORT).show();
					}
				});
				deleteTempFile(file_path);
			}

			@Override
			public void onSuccess(String serverResponse, long totalRecieved)
			{
				try
				{
					Logger.debug("resquest value" + serverResponse);
					UploadResponseParser.UploadResult upresult = new UploadResponseParser.UploadResult();
					UploadResponseParser.parse(serverResponse, upresult);
					// Only code 0 with a non-empty url counts as a successful upload; every other
					// outcome, including a parse error, ends in the same failure toast.
					if (upresult.code == 0)
					{
						if ((upresult.url == null || upresult.url.isEmpty()))
						{
							showUploadAvatarFail();
							return;
						}
						// Stored before the request is sent because mUploadPhotoCallBack reads
						// this field to build the final avatar URL.
						uploadAvatarFileName = upresult.url;
						UploadPhotoRequest uploadPhotoRequest=new UploadPhotoRequest(mUploadPhotoCallBack);
						uploadPhotoRequest.setParameter(uploadAvatarFileName);
						uploadPhotoRequest.send();
					}
					else
					{
						showUploadAvatarFail();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					showUploadAvatarFail();
				}finally
				{
					// Runs after every success path, including the early return for an empty url.
					deleteTempFile(file_path);
				}
			}
		});
		uploadFileTool.execute(file_path);
	}
	private UploadPhotoRequest.UploadPhotoCallback mUploadPhotoCallBack=new UploadPhotoRequest.UploadPhotoCallback()
	{
		@Override
		public void onSuccess(int result, String uploadTime)
		{
			// A result of 0 means the server accepted the photo; the avatar URL is the base from
			// WebsiteFacade.getUrl(2) plus the uploaded name, cached in ModelHelper and
			// UserInfoCache before the header redraw.
			if(0==result)
			{
				FirebaseAnalyticsHelper.logEvent(getPageTag(), "event_label_modify_picture");
				String avatarUrl = WebsiteFacade.getInstance().getUrl(2) + uploadAvatarFileName;
				ModelHelper.setString(GlobalModel.MemberFields.AVATAR_URL, avatarUrl);
				UserInfoCache.updateAvatar(ModelHelper.getSelfJid(), avatarUrl);
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						updateProfileViews();
					}
				});
			}
			else
			{
				// The non-zero branch logs the second callback value, uploadTime, as the failure
				// detail.
				Logger.warn( "update photo fail: "+uploadTime);
				new Handler(getMainLooper()).post(new Runnable()
				{
					@Override
					public void run() {
						Toast.makeText(MemberPortfolioActivity.this, getString(R.string.settings_upload_avatar_fail), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.warn( "update photo error: "+errorMessage);

			Toast.makeText(MemberPortfolioActivity.this, getString(R.string.settings_upload_avatar_fail), Toast.LENGTH_SHORT).show();
		}
	};
	private void showUploadAvatarFail()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(MemberPortfolioActivity.this, getString(R.string.settings_upload_avatar_fail), Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * 删除临时文件
	 * @param fileName
	 */
	private void deleteTempFile(String fileName)
	{
		// Removes every "small_" from the path, so for "/dir/small_a.jpg" the file checked and
		// deleted is "/dir/a.jpg", not the path that was passed in.
		fileName=fileName.replace("small_", "");
		File file=new File(fileName);
		if(file.exists())
		{
			file.delete();
		}
	}
	/**
	 * 去除暱稱前後的半形與全形空白
	 * @return 處理後的暱稱
	 */
	private String getTrimmedNickname() {
		// ClickGuard.filterText is applied first; an empty result returns "" unchanged.
		String nicknameValue = ClickGuard.filterText(nicknameEdit.getText().toString());
		if(nicknameValue.length()>0)
		{
			//开始去掉名称字符串前後的空格
			//1.   前面的
			for(int i=0;i<nicknameValue.length();i++)
			{
				// Skips leading half-width and full-width spaces; at the first other character the
				// string is cut to start there.
				if(nicknameValue.charAt(i)==' '||nicknameValue.charAt(i)=='　')continue;
				else
				{
					nicknameValue=nicknameValue.substring(i);break;
				}
			}
			//2.末尾的
			for(int i=nicknameValue.length()-1;i>=0;i--)
			{
				// Same scan from the end, cutting after the last character that is not a space.
				if(nicknameValue.charAt(i)==' '||nicknameValue.charAt(i)=='　')continue;
				else
				{
					nicknameValue=nicknameValue.substring(0,i+1);break;
				}
			}
			if(nicknameValue.charAt(0)==' '||nicknameValue.charAt(0)=='　')
			{
				nicknameValue="";
			}
		}
		return nicknameValue;
	}
	/**
	 * 暱稱輸入監聽：刪除末位輸入的特殊字元，並依輸入內容切換按鈕為儲存或取消
	 */
	private TextWatcher nicknameTextWatch = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
								  int arg3) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}
		@Override
		public void afterTextChanged(Editable arg0)
		{
			// Ignores changes while the nickname is not being edited, such as text set from code.
			if(editState==-1)return;
			//检查暱称输入框中的最新输入是否合法，如果合法则显示儲存
			if(nicknameEdit.getText().toString().length()>0)
			{
				String inputValue=nicknameEdit.getText().toString();
				//获取editText中的最後一位，如果该字符不合法，则删除
				int len=inputValue.length();
				// Only the newest last character is checked; for "ab!" the "!" is found in
				// unLawfulChar and the field becomes "ab" with the save label, while a lone "!"
				// empties the field and shows cancel.
				String lastChar=inputValue.substring(len-1);
				if(unLawfulChar.contains(lastChar))
				{
					//不合法
					if(len>1)
					{
						// setText fires this watcher again, and the re-entry judges the shortened
						// text the same way.
						nicknameEdit.setText(inputValue.substring(0, len-1));
						editNicknameButton.setText(R.string.member_profile_save);
						editState=2;
					}
					else
					{
						nicknameEdit.setText("");
						editNicknameButton.setText(R.string.member_profile_cancel);
						editState=1;
					}
					// Moves the cursor to the end, since replacing the text would otherwise leave
					// it elsewhere.
					nicknameEdit.setSelection(nicknameEdit.getText().toString().length());
				}
				else
				{
					// Any non-empty text ending in an allowed character switches the button to
					// save.
					editNicknameButton.setText(R.string.member_profile_save);
					editState=2;
				}
			}
			else
			{
				editNicknameButton.setText(R.string.member_profile_cancel);
				editState=1;
			}
		}
	};
	private View.OnClickListener clickListener=new ClickListenerAdapter()
	{
		@Override
		public void onViewClick(View v)
		{
		switch (v.getId())
		{
			case R.id.member_portfolio_iv_avatar:
				//點擊過快時忽略
				if(ClickGuard.isFastClick())return;
				// 顯示拍照/相簿選單
				Intent bundle = new Intent(MemberPortfolioActivity.this, CommonSwipeBox.class);
				bundle.putExtra("first_btn", getString(R.string.capture_takePicture));
				bundle.putExtra("first_btn_bg", R.drawable.common_selector_window_btn_white);
				bundle.putExtra("first_btn_color", R.color.c2_black_01);
				bundle.putExtra("second_btn", getString(R.string.capture_selectFromPhone));
				bundle.putExtra("second_btn_bg", R.drawable.common_selector_window_btn_white);
				bundle.putExtra("second_btn_color", R.color.c2_black_01);
				bundle.putExtra("cancel_btn_bg", R.drawable.common_selector_window_btn_black);
				// Request code 0 is handled in onActivityResult, which opens the camera or album
				// depending on which button was pressed.
				startActivityForResult(bundle, 0);
				break;
			case R.id.member_portfolio_btn_edit_nickname:
				// editState -1 starts editing: the field opens empty with the cancel label, state
				// 1; setting the state before setText keeps the watcher's reaction consistent.
				if(editState==-1)
				{
					editState=1;
					editNicknameButton.setText(R.string.member_profile_cancel);
					nicknameEdit.setVisibility(View.VISIBLE);
					nicknameText.setVisibility(View.GONE);
					nicknameEdit.setText("");
					nicknameEdit.setEnabled(true);
					MemberPortfolioActivity.this.nicknameEdit.requestFocus();
				}
				else if(editState==1)
				{
					// Cancel restores the label and the nickname text from NICKNAME, and hides the
					// input.
					editNicknameButton.setText(R.string.member_profile_modify);
					editState=-1;
					nicknameText.setText(ModelHelper.getString(GlobalModel.MemberFields.NICKNAME));
					nicknameEdit.setEnabled(false);
					nicknameEdit.setVisibility(View.GONE);
					nicknameText.setVisibility(View.VISIBLE);
				}
				else if(editState==2)
				{
					//开始去掉名称字符串前後的空格
					chagnedNickName=getTrimmedNickname();
					nicknameEdit.setText(chagnedNickName);
					if(chagnedNickName.length()>0)
					{
						showConfirmDialog(getResources().getString(R.string.accountSettings_nickNameChangeHint), 3);
					}
				}
				break;
			case R.id.member_portfolio_iv_close:
				// Closing checks the DATA tab's INFO child fragment; when it reports modifications
				// enabled, dialog 4 asks for confirmation, otherwise the activity finishes at
				// once.
				Fragment fragment=getSupportFragmentManager().findFragmentByTag(Tab.DATA.toString());
				if(fragment!=null)
				{
					Fragment f=fragment.getChildFragmentManager().findFragmentByTag(MemberDataFragment.Tab.INFO.toString());
					if(f!=null)
					{
						if(((MemberDataInfoFragment)f).isModifyEnabled())
						{
							showConfirmDialog(getString(R.string.member_profile_exit),4);
						}
						else
						{
							finish();
						}
					}
					else
					{
						finish();
					}
				}
				else
				{
					finish();
				}
				break;
			default:
			break;}
		}
	};
	/**
	 * 修改昵稱成功或者圖像成功時更新一下界面
	 */
	private void updateProfileViews()
	{
		String avatarUrl = ModelHelper.getString(GlobalModel.MemberFields.AVATAR_URL);
		// A null avatar URL falls back to the default drawable; a loaded URL also uses it as
		// placeholder and error image.
		if(avatarUrl!=null)
		{
			ImageLoader.loadImage(avatarUrl, avatarView,
					AppConstants.HeadIconDimens.headIconBigWidth,AppConstants.HeadIconDimens.headIconBigHeight, AppConstants.HeadIconDimens.radiusCommonIcon,
					2,R.drawable.ic_default_avatar,R.drawable.ic_default_avatar,null);
		}
		else
			{
			avatarView.setImageResource(R.drawable.ic_default_avatar);
		}
		int userVipLevel = ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL);
		// VIP levels 5 and 6 each have their own large icon; any other level hides the icon.
		switch (userVipLevel)
		{
			case 5:
				vipIconView.setVisibility(View.VISIBLE);
				vipIconView.setImageResource(R.drawable.member_icon_vip_dimond_big);
				break;
			case 6:
				vipIconView.setVisibility(View.VISIBLE);
				vipIconView.setImageResource(R.drawable.member_icon_vip_black_big);
				break;
			default:
				vipIconView.setVisibility(View.GONE);
				break;
		}
		nicknameText.setText(ModelHelper.getString(GlobalModel.MemberFields.NICKNAME));
		int level = ModelHelper.getInt(GlobalModel.MemberFields.LEVEL);
		levelView.setText(getString(R.string.member_profile_level,level));
		double value = ModelHelper.getDouble(GlobalModel.MemberFields.POINTS);
		// Points are shown with two decimals in the default locale, e.g. 1234.5 becomes "1234.50"
		// and may use a comma in some locales.
		pointView.setText(String.format(Locale.getDefault(), "%.2f",value));
		int nickStatus= ModelHelper.getInt(GlobalModel.MemberFields.NICKNAME_CHANGED);
		// The edit button and its background show only while NICKNAME_CHANGED is 0; a successful
		// rename sets it to 1, which hides them on the next redraw.
		if(nickStatus==0)
		{
			editNicknameButton.setText(getString(R.string.accountSettings_nickNameChangeBtn));
			editNicknameButton.setVisibility(View.VISIBLE);
			nicknameBgView.setVisibility(View.VISIBLE);
			nicknameEdit.addTextChangedListener(nicknameTextWatch);
		}
		else
		{
			editNicknameButton.setVisibility(View.GONE);
			nicknameBgView.setVisibility(View.GONE);
		}
	}
	@Override
	public void onVipInfoUpdate(int currentExp, int nextExp, double percent)
	{
		this.currentExp = currentExp;
		this.nextExp = nextExp;
		this.percent = percent;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results arriving while the activity is finishing or destroyed are ignored so no new
		// screen or upload starts.
		if(isFinishing() || isDestroyed())
		{
			return;
		}
		if(requestCode==0)
		{
			// 拍照/相簿選單的結果
			if(resultCode==RESULT_OK)
			{
				// The choice box reports 1 or 2 for its two buttons; 1 sets capture type 1 and 2
				// keeps capture type 2, and a missing extra (default 0) starts nothing.
				int clickedButton=data.getIntExtra("onButtonClick", 0);
				int captureType=2;
				if(clickedButton==1||clickedButton==2)
				{
					if(clickedButton==1)
					{
						captureType=1;
					}
					FirebaseAnalyticsHelper.logEvent(getPageTag(), captureType==1?"event_label_select_take_pictures":"event_label_select_photo_album");
					Intent captureIntent=new Intent(this, CaptureActivity.class);
					captureIntent.putExtra("type", captureType);
					captureIntent.putExtra("isCrop", true);
					captureIntent.putExtra("width", AppConstants.HeadIconDimens.uploadWidth);
					captureIntent.putExtra("height", AppConstants.HeadIconDimens.uploadHeight);
					// Request code 1 returns the cropped file at the upload size set here.
					startActivityForResult(captureIntent, 1);
				}
			}
			else if(resultCode==RESULT_CANCELED)
			{
				FirebaseAnalyticsHelper.logEvent(getPageTag(), "event_label_select_cancel");
			}
		}
		else if(requestCode==1&&resultCode==RESULT_OK)
		{
			// 裁切完成，上傳頭像
			String smallFilePath=data.getStringExtra("small_file_path");
			// Uploads only when a non-empty small_file_path comes back.
			if(smallFilePath!=null&&smallFilePath.length()>0)
			{
				try
				{
					uploadAvatar(smallFilePath);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Reports the values last received through onVipInfoUpdate. All three are 0 until the first
	 * report.
	 */
	public JSONObject buildExpJson()
	{
		// A failed put is only printed, so the object may come back with fewer than three keys.
		JSONObject json = new JSONObject();
		try
		{
			json.put("current_exp", currentExp);
			json.put("next_exp", nextExp);
			json.put("percent", percent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
	@SuppressLint("InflateParams")
	private View createTabIndicator(Tab tab)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent because the tab host attaches the indicator itself.
		View view = inflater.inflate(R.layout.member_portfolio_tab, null);
		ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
		setFullScreen(true);
		TextView tabTitle = view.<TextView> findViewById(R.id.member_portfolio_btn_tab);
		ImageView tabHintIcon=view.<ImageView> findViewById(R.id.member_portfolio_btn_hint);
		switch (tab)
		{
			case VIP:
				tabTitle.setText(R.string.member_vip_page);
				tabTitle.setBackgroundResource(R.drawable.member_portfolio_selector_btn_gold);
				tabTitle.setTextColor(getResources().getColorStateList(R.color.member_tool_bar_vip_textcolor));
				break;
			case DATA:
				tabTitle.setText(R.string.member_portfolio_page);
				tabTitle.setBackgroundResource(R.drawable.member_portfolio_selector_btn_blue);
				tabTitle.setTextColor(getResources().getColorStateList(R.color.member_tool_bar_textcolor));
				// The DATA tab shows a hint icon until the profile is completed.
				if(ModelHelper.getBoolean(GlobalModel.MemberFields.PROFILE_COMPLETED))
				{
					tabHintIcon.setVisibility(View.GONE);
				}
				else
				{
					tabHintIcon.setVisibility(View.VISIBLE);
				}
				break;
			case RECORD:
				tabTitle.setText(R.string.member_record_page);
				tabTitle.setBackgroundResource(R.drawable.member_portfolio_selector_btn_blue);
				tabTitle.setTextColor(getResources().getColorStateList(R.color.member_tool_bar_textcolor));
				break;
			case HONORLIST:
				tabTitle.setText(R.string.member_honor_page);
				tabTitle.setBackgroundResource(R.drawable.member_portfolio_selector_btn_blue);
				tabTitle.setTextColor(getResources().getColorStateList(R.color.member_tool_bar_textcolor));
				break;
			default:
				break;
		}
		return view;
	}
	private void setupTabs()
	{
		// Tabs are added in the same order as the Tab enum, so switchTab and onResumed can select
		// a tab by its ordinal.
		View vip = createTabIndicator(Tab.VIP);
		TabHost.TabSpec vipTab = tabHost.newTabSpec(Tab.VIP.toString()).setIndicator(vip);
		tabHost.addTab(vipTab, MemberVipFragment.class, null);
		View data = createTabIndicator(Tab.DATA);
		TabHost.TabSpec dataTab = tabHost.newTabSpec(Tab.DATA.toString()).setIndicator(data);
		tabHost.addTab(dataTab, MemberDataFragment.class, null);
		View recordTab = createTabIndicator(Tab.RECORD);
		TabHost.TabSpec record = tabHost.newTabSpec(Tab.RECORD.toString()).setIndicator(recordTab);
		tabHost.addTab(record, MyFileFragment.class, null);
		View honorTab = createTabIndicator(Tab.HONORLIST);
		TabHost.TabSpec honor = tabHost.newTabSpec(Tab.HONORLIST.toString()).setIndicator(honorTab);
		tabHost.addTab(honor, HonorFragment.class, null);
		tabHost.setOnTabChangedListener(tabChangeListener);
		tabHost.setCurrentTab(Tab.VIP.ordinal());
	}
	public void switchTab(Tab tab)
	{
		// Relies on setupTabs adding tabs in enum order.
		tabHost.setCurrentTab(tab.ordinal());
	}
	public void showConfirmDialog(String msg,int dialogConfig)
	{
		if (isFinishing())
		{
			return;
		}
		// Dialogs 2, 3 and 4 have cancel and confirm buttons, 5 and 999 a single button, and any
		// other value shows nothing and leaves dialogId unchanged.
		switch(dialogConfig)
        {
        	case 2:
				dialogId = 2;
				CommonDialog commonDialog = showCommonDialog(MemberPortfolioActivity.this, CommonDialog.Style.SINGLE);
        		commonDialog.setTitleText(msg);
        		commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
        		commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
        		commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        		commonDialog.setListener(dialogListener);
	        	commonDialog.show();
        		break;
        	case 3:
				dialogId = 3;
				commonDialog = showCommonDialog(MemberPortfolioActivity.this, CommonDialog.Style.SINGLE);
				commonDialog.setTitleText(msg);
				commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
				commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
				commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
				commonDialog.setListener(dialogListener);
				commonDialog.show();
        		break;
			case 999:
				dialogId = 999;
				commonDialog = showCommonDialog(MemberPortfolioActivity.this, CommonDialog.Style.SINGLE);
				commonDialog.setTitleText(msg);
				commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
				commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_save, R.drawable.common_btn_yell);
				commonDialog.setListener(dialogListener);
				commonDialog.show();
				break;
			case 4:
				dialogId = 4;
				commonDialog = showCommonDialog(MemberPortfolioActivity.this, CommonDialog.Style.SINGLE);
				commonDialog.setTitleText(msg);
				commonDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
				commonDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
				commonDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
				commonDialog.setListener(dialogListener);
				commonDialog.show();
				break;
        	case 5:
				dialogId = 5;
				commonDialog = showCommonDialog(MemberPortfolioActivity.this, CommonDialog.Style.SINGLE);
				commonDialog.setTitleText(msg);
				commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
				commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
				commonDialog.setListener(dialogListener);
				commonDialog.show();
				break;
        }
	}
	/** 单按钮提示窗*/
	public void showDialog(String msg, String editName)
	{
		if(isFinishing())
		{
			return;
		}
        // Single-button dialog; since dialogId is not set here, its button finishes the activity
        // only if the last confirm dialog was 999.
        CommonDialog commonDialog = showCommonDialog(MemberPortfolioActivity.this, CommonDialog.Style.SINGLE);
        commonDialog.setTitleText(msg);
		commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
		commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        commonDialog.setListener(dialogListener);
        commonDialog.show();
	}
	/**
	 * 提示窗按鈕的處理，依dialogId決定動作
	 */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener()
    {
		@Override
		public void onSingleClick()
		{
			dismissDialog();
			if(dialogId == 999)
			{
				// 结束页面
				finish();
			}
		} 
		@Override
		public void onRightClick()
		{
			if (dialogId == 2)
			{
				// 刷新禮物紀錄
				dismissDialog();
				// Gift records are nested two levels deep: the RECORD tab's child manager holds a
				// GIFT fragment, whose own child GIFT fragment receives onRefresh.
				FragmentManager fm = getSupportFragmentManager().findFragmentByTag(Tab.RECORD.toString()).getChildFragmentManager();
				MyFileFragment.Tab type = MyFileFragment.Tab.GIFT;
				BaseFragment fragment = ((BaseFragment) fm.findFragmentByTag(type.toString()));
				if(fragment!=null)
				{
					fm = fragment.getChildFragmentManager();
					type = MyFileFragment.Tab.GIFT;
					BaseFragment f = (BaseFragment) fm.findFragmentByTag(type.toString());
					if(f!=null)
					{
						f.onRefresh();
					}
				}
			}
			else if (dialogId == 3)
			{
				//送出更名申请
				dismissDialog();
                // Progress stays up until nicknameChangeCallback dismisses it on success or error.
                showProgress(getString(R.string.progress_message_processing));
				EditMemberDetailDataRequest request=new EditMemberDetailDataRequest(nicknameChangeCallback);
				// Only the nickname is filled in; the other fields are sent as empty strings and
				// -999.
				request.setParameter(chagnedNickName, "", "", -999, "", "", "", "", "", "");
				request.send();
        	}
			else if (dialogId == 4)
			{
				dismissDialog();
				finish();
        	}
		}
		@Override
		public void onLeftClick()
		{
        	dismissDialog();
		}
    };
	private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener()
	{
		@Override
		public void onTabChanged(String tabId) 
		{
			// Records the new index for onResumed and logs one event label per tab; the bounds
			// check skips indexes past the four labels.
			currentTabIndex = tabHost.getCurrentTab();
			String eventLabels[] = {"Member_Click_VIPTab", "Member_Click_MemberInfoTab",
										"Member_Click_MyFileTab","Member_Click_MyRankTab"};
			if(currentTabIndex<eventLabels.length)
			{
				FirebaseAnalyticsHelper.logEvent(getPageTag(), eventLabels[currentTabIndex]);
			}
		}
	};
	private EditMemberDetailDataRequest.EditMemberDetailDataCallback nicknameChangeCallback=new EditMemberDetailDataRequest.EditMemberDetailDataCallback(){

		@Override
		public void onError(String errorMessage) 
		{
			Logger.error("receive change profile response Error:\n"+errorMessage);
			String showMsg = errorMessage;
			// Errors from java.net exceptions are replaced by the network-unavailable text; other
			// messages are shown as received.
			if(errorMessage.startsWith("java.net."))
			{
				showMsg = getString(R.string.network_unavailiable);
			}
			dismissProgress();
			showDialog(showMsg,null);
		}

		@Override
		public void onSuccess(int result, String returnMsg) 
		{
			dismissProgress();
			if(result == 0)
			{
				FirebaseAnalyticsHelper.logEvent(getPageTag(), "event_label_modify_name");
				Toast.makeText(MemberPortfolioActivity.this, getString(R.string.settings_ok), Toast.LENGTH_SHORT).show();
				nicknameEdit.setEnabled(false);
				// Marks the nickname as changed, stores the new name and updates chat history
				// before the header redraw hides the edit button.
				ModelHelper.setInt(GlobalModel.MemberFields.NICKNAME_CHANGED, 1);
				ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, chagnedNickName);
				ChatHistoryManager.getInstance().updateNickname(chagnedNickName);
				chagnedNickName= "";
				updateProfileViews();
			}
			else
			{
				showDialog(returnMsg,null);
			}
		}
	} ;
	@Override
	public void onBackPressed()
	{
		// Back goes through the close button so unsaved profile changes get the same exit
		// confirmation.
		closeView.performClick();
	}
	@Override
	protected String getPageTag()
	{
		return this.getClass().getName();
	}
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_member_portfolio;
	}

}
