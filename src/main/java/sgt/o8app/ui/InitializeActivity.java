/*
 * Runs the startup chain that follows a login. A fixed series of website requests, each started
 * from the previous one's success callback, loads IM settings, the member profile, settings,
 * friends, blacklist, chat rooms, game icons and lists, operation pages, rank icons and
 * recommended games into shared global stores. When lobby init reports VIP level 0, the chain
 * detours through a level change and a logout-with-login, then restarts at the IM info request. A
 * website connection opens alongside the chain. Success needs both that connection and the
 * recommended-games step, after which a gift-order check runs and the activity finishes with
 * RESULT_OK. Errors and stalled steps, timed by a per-second countdown that each step resets, go
 * through one synchronized result method that clears the shared managers and finishes with
 * RESULT_CANCELED.
 */
package sgt.o8app.ui;

import android.app.Activity;
import app.util.DeviceInfo;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import app.util.ActivityUtil;
import app.util.Logger;
import app.util.ScreenScale;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.more.laozi.MyApp;
import com.sgt.apk.R;

import data.GameIconResponse;
import data.Night08Data;
import data.RankIconData;
import data.SettingInfoResponse;
import df.FestivalBgData;
import df.GroupAvatarData;
import df.ImInfoData;
import df.MaintainIpData;
import protocol.LobbyInitData;
import protocol.LoginParams;
import protocol.OperationPageModel;

import he.FestivalBgStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import android.text.TextUtils;

import app.debug.Diagnostics;

import sgt.o8app.entity.RecommGameData;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.BlacklistManager;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.ConfigSource;
import sgt.o8app.main.ConnectivityManager2;
import sgt.o8app.main.CrashDumpUploader;
import sgt.o8app.main.FavoriteGameManager;
import sgt.o8app.main.FriendManager;
import sgt.o8app.main.GameIconMapping;
import sgt.o8app.main.GameLogFile;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.ModuleManager;
import sgt.o8app.main.NotificationQueue;
import sgt.o8app.main.OpPageManager;
import sgt.o8app.main.RecommGameManager;
import sgt.o8app.main.SettingInfoManager;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.ui.game.fishLobby.FishLobbyDataManager;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.api.GetGameList;
import sgt.utils.website.command.DoLoginCommand;
import sgt.utils.website.command.InitWebsiteConnection;
import sgt.utils.website.model.ChatRoomInfo;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.GameInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.request.ChangeVL1Request;
import sgt.utils.website.request.CheckRechargeRequest;
import sgt.utils.website.request.CloseApiRequest;
import sgt.utils.website.request.GetChatListRequest;
import sgt.utils.website.request.GetFestivalBgRequest;
import sgt.utils.website.request.GetFriendListRequest;
import sgt.utils.website.request.GetGameIconDetailRequest;
import sgt.utils.website.request.GetGameListRequest;
import sgt.utils.website.request.GetGroupAvatarRequest;
import sgt.utils.website.request.GetImInfoRequest;
import sgt.utils.website.request.GetLobbyInitRequest;
import sgt.utils.website.request.GetMobileBindCheckRequest;
import sgt.utils.website.request.GetOperationPageActivityRequest;
import sgt.utils.website.request.GetRankIconForGameListRequest;
import sgt.utils.website.request.GetRecommGamesRequest;
import sgt.utils.website.request.GetSettingInfoRequest;
import sgt.utils.website.request.MaintainIpCheckRequest;
import sgt.utils.website.request.Night08Request;
import sgt.utils.website.request.SetDeviceVersionLogRequest;
import vd.ChatGroupHelper;
import roster.ChatRoster;
import history.ChatHistoryManager;

public class InitializeActivity extends FragmentActivity
{
	/**
	 * Set once the recommended-games request finishes, whether it succeeded or failed; it is one
	 * of the two conditions onConnectionResult waits for before reporting success.
	 */
	private boolean recommDone = false;
	/**
	 * The other success condition, set by the website connection's onConnected; volatile because
	 * it is written from that listener and read in onConnectionResult and the timeout task.
	 */
	private volatile boolean websiteConnected = false;
	/**
	 * Set only by the website connection's error path; most later request callbacks check it and
	 * return early, so the chain stops after that failure.
	 */
	private volatile boolean hasError = false;
	/**
	 * Error text handed back to the caller in the "error_message" extra by cleanupAndFinish; it
	 * stays null on the success path.
	 */
	private String errorMessage = null;
	/**
	 * Created only in the lobby-init success branch, so it is still null if the flow fails
	 * earlier; cleanupAndFinish checks for that before terminating it.
	 */
	private InitWebsiteConnection websiteConnection = null;

	/**
	 * Main-looper handler created in onCreate; it runs the timeout countdown and the gift-order
	 * check.
	 */
	private Handler handler = null;
	/**
	 * Seconds left for the current step. Each request step sets it back to 10, so the limit
	 * applies to each step rather than to the whole chain.
	 */
	private int timeoutCounter = 10;
	/**
	 * Lets only the first final outcome, success or failure, take effect in onConnectionResult.
	 */
	private boolean hasResult = false;
	/**
	 * Replaced with a new list each time a code-1 game list arrives, then handed to
	 * GameMenuManager together with the hot and new lists.
	 */
	List<GameInfo> gameList = new ArrayList<>();

	/**
	 * Fire-and-forget call sent after the recommended-games step; a response code other than 1, or
	 * a transport error, is only logged and does not stop initialization.
	 */
	private void sendCloseRequest()
	{
		new CloseApiRequest(new CloseApiRequest.CloseApiListener() {
			@Override
			public void onSuccess(int code, String message) {
				if(code != 1) {
					Logger.warn("Close API Request error\n" + message);
				}
			}

			@Override
			public void onError(String message) {
				Logger.warn("Close API Request error\n" + message);
			}
		}).send();
	}

	/**
	 * Records the error and removes the pending timeout and gift-order tasks, so neither fires
	 * after teardown. It then clears shared state and finishes.
	 */
	private void finishWithError(String errorMessage)
	{
		this.errorMessage = errorMessage;
		handler.removeCallbacks(timeoutCheckTask);
		handler.removeCallbacks(giftOrderTask);
		cleanupAndFinish();
	}

	/**
	 * First step of the chain. It is entered again after a logout-with-login, stores the IM
	 * connection settings in the global model and continues with the lobby-init request.
	 */
	private GetImInfoRequest.Listener imInfoCallback = new GetImInfoRequest.Listener() {
		@Override
		public void onSuccess(ImInfoData.ImInfoResult data)
		{
			ModelHelper.setString(GlobalModel.ProfileKeys.imUserId, data.imUserId);
			ModelHelper.setString(GlobalModel.ProfileKeys.imGroupId, data.imGroupId);
			ModelHelper.setString(GlobalModel.ProfileKeys.imPassword, data.imPassword);
			ModelHelper.setString(GlobalModel.ProfileKeys.imToken, data.imToken);
			ModelHelper.setString(GlobalModel.ProfileKeys.imSecret, data.imSecret);
			ModelHelper.setString(GlobalModel.ProfileKeys.imAppId, data.imAppId);
			ModelHelper.setString(GlobalModel.ProfileKeys.imChannel, data.imChannel);
			// the real-time chat starts in the channel the website gives
			ModelHelper.setString(GlobalModel.ProfileKeys.currentChannel, data.imChannel);
			ModelHelper.setString(GlobalModel.ProfileKeys.imServer, data.imServer);
			// the group rooms' service is the channel's (a push from a room names a jid there)
			ModelHelper.setString(GlobalModel.ProfileKeys.MUC_SERVER, org.jivesoftware.smack.util.StringUtils.parseServer(data.imChannel));
			ModelHelper.setString(GlobalModel.ProfileKeys.imPort, data.imPort);
			ModelHelper.setString(GlobalModel.ProfileKeys.imSignature, data.imSignature);
			// Registers the customer-service and gift accounts in the user cache, using the jids
			// the model derives and the localized names from resources.
			UserInfo csInfo = new UserInfo();
			csInfo.jid = ModelHelper.getCustomerServiceJid();
			csInfo.nickname = getString(R.string.cs_name);

			UserInfo giftInfo = new UserInfo();
			giftInfo.jid = ModelHelper.getGiftId();
			giftInfo.nickname = getString(R.string.cs_gift);

			UserInfoCache.updateUser(csInfo);
			UserInfoCache.updateUser(giftInfo);

			// Resetting the countdown gives the lobby-init request its own 10-second window; every
			// later step does the same before it sends.
			timeoutCounter = 10;
			new GetLobbyInitRequest(lobbyInitCallback).send();
		}

		@Override
		public void onRawResponse(String rawResponse)
		{
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive im info error:\n" + errorMessage);
			// showError does not display and continue: it ends the activity with RESULT_CANCELED
			// through onConnectionResult, unless a result was already recorded.
			showError(getString(R.string.network_error_400_get_im_info_fail));
		}
	};

	/**
	 * Chooses the path. VIP level 0 goes through ChangeVL1Request and a logout-with-login, which
	 * leads back to the IM info request. Any other level stores the profile, starts the settings
	 * request and opens the website connection in parallel.
	 */
	private GetLobbyInitRequest.GetLobbyInitListener lobbyInitCallback = new GetLobbyInitRequest.GetLobbyInitListener() {
		@Override
		public void onSuccess(LobbyInitData.LobbyInitResult data)
		{
			if(data.vipLevel == 0) {
				timeoutCounter = 10;
				new ChangeVL1Request(changeVl1Callback).send();
			} else {
				if(getIntent().getBooleanExtra("IsWriteIntoAppsflyer", false)) {
					getIntent().getIntExtra("Source", -1);
				}

				// Profile values go into the global model that later steps read; for example,
				// VIP_LEVEL here decides the parameter of the game list request.
				ModelHelper.setString(GlobalModel.MemberFields.NICKNAME, data.nickname);
				ModelHelper.setString(GlobalModel.MemberFields.AVATAR_URL, data.avatarUrl);
				ModelHelper.setInt(GlobalModel.UserKeys.accountLevel, data.accountLevel);
				ModelHelper.setInt(GlobalModel.MemberFields.VIP_LEVEL, data.vipLevel);
				ModelHelper.setDouble(GlobalModel.MemberFields.POINTS, data.points);
				ModelHelper.setInt(GlobalModel.UserKeys.gameLevel, data.gameLevel);
				ModelHelper.setString(GlobalModel.UserKeys.badgeUrl, data.badgeUrl);
				ModelHelper.setInt(GlobalModel.UserKeys.appraisal, data.appraisal);
				ModelHelper.setInt(GlobalModel.UserKeys.rank, data.rank);
				ModelHelper.setLong(GlobalModel.UserKeys.webloginEventFlag, data.webloginEventFlag);
				ModelHelper.setInt(GlobalModel.UserKeys.eventStatus, data.eventStatus);

				Logger.report("Get IS_AUTH_MOBILE","MemberID: "+ ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)+ " ,IS_AUTH_MOBILE: "+ ModelHelper.getBoolean(GlobalModel.UserKeys.isAuthMobile) +
					" ,VIP_LEVEL: " + data.vipLevel + " ,APPRAISAL: " + data.appraisal + " ,WebloginEventFlag: " + data.webloginEventFlag);
				// FirebaseCrashlytics 設定玩家資訊
				FirebaseCrashlytics.getInstance().setUserId(String.valueOf(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)));

				NotificationQueue.init(getApplicationContext());

				FirebaseAnalyticsHelper.setUserId(String.valueOf(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)));
				FirebaseAnalyticsHelper.setUserProperty("vip_level", data.vipLevel);
				UserInfoCache.upsertUser(ModelHelper.getString(GlobalModel.MemberFields.USER_ID), data.memberId, data.nickname,
						data.badgeUrl, data.accountLevel, data.vipLevel, data.appraisal);

				// APPS FLYER CustomerUserId
				String customerUserId = String.valueOf(data.memberId);
				// The member id becomes the AppsFlyer customer user id before start is called, so
				// events reported after start carry it.
				AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
				AppsFlyerLib.getInstance().start(getApplication());

				// Roster and groups are loaded for the stored user id here, before the chat-list
				// step compares the server's rooms against the roster's contacts.
				ChatRoster.init(ModelHelper.getString(GlobalModel.MemberFields.USER_ID));
				ChatGroupHelper.loadGroups(ModelHelper.getString(GlobalModel.MemberFields.USER_ID));

				timeoutCounter = 10;
				// The settings request continues the main chain; the website connection below runs
				// alongside it and reports through its own listener.
				new GetSettingInfoRequest(settingInfoCallback).send();

				ConnectivityManager2.init(InitializeActivity.this);

				// post logs if any
				if(GameLogFile.getLogFile() != null) {
					GameLogFile.uploadLog();
				}

				// upload crash dumps if any
				if(CrashDumpUploader.hasDumpsToUpload()) {
					CrashDumpUploader.reloadFtpConfig();
					CrashDumpUploader.startUpload();
				}

				// A counter of 0 or above 5 takes the remote config value "is_used_f5_defense",
				// which defaults to true, and 1 to 5 turns the defense off. For example, counter 3
				// stores false and counter 7 stores the config value.
				int f5_counter = ModelHelper.getInt(GlobalModel.GameFields.f5Counter);
				if(f5_counter == 0 || f5_counter > 5) {
					ModelHelper.setBoolean(GlobalModel.GameFields.isUsedF5Defense, ConfigSource.getBoolean("is_used_f5_defense", true));
				} else {
					ModelHelper.setBoolean(GlobalModel.GameFields.isUsedF5Defense, false);
				}

				// Only two events matter. Connect sets websiteConnected and checks readiness;
				// error sets hasError and fails initialization with the error text formatted into
				// the message. The other events are ignored.
				websiteConnection = new InitWebsiteConnection(new InitWebsiteConnection.Listener() {

					@Override
					public void onConnected()
					{
						Logger.debug("InitWebsiteConnection", "InitWebsiteConnection ok.");
						websiteConnected = true;
						onReadyCheck();
					}

					@Override
					public void onError(String err)
					{
						Logger.warn("InitWebsiteConnection", "InitWebsiteConnection error : " + err);
						hasError = true;
						showError(getString(R.string.network_error_499x_fds_connection_error, err));
					}

					@Override
					public void onDisconnected() {}

					@Override
					public void onMessage(String message) {}

					@Override
					public void onClosed() {}

					@Override
					public void onWarning(String warning) {}

					@Override
					public void onProgress(String progressMessage) {}

				}, null);

				Logger.debug("InitWebsiteConnection", "InitWebsiteConnection start.");
				// execute starts the connection; its outcome arrives through the listener above,
				// independent of where the request chain is.
				websiteConnection.execute();


			}

		}

		@Override
		public void onRawResponse(String rawResponse)
		{
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive lobby init data error:\n" + errorMessage);
			showError(getString(R.string.network_error_401_get_lobby_init_fail));
		}
	};

	private GetSettingInfoRequest.SettingInfoListener settingInfoCallback = new GetSettingInfoRequest.SettingInfoListener()
	{
		@Override
		public void onError(String errorMessage)
		{
			Logger.error("recesettingiinfodata error:\n" + errorMessage);
			showError(getString(R.string.network_error_413_get_setting_info_fail));
		}
		
		@Override
		public void onRawResponse(String rawResponse)
		{
		}
		
		@Override
		public void onSuccess(SettingInfoResponse.SettingsData data)
		{
			// Only code 1 counts as success: SettingInfoManager is filled and the friend list is
			// requested with parameter 1. Any other code fails with the same 413 error as a
			// transport failure.
			if(data.code == 1)
			{
				SettingInfoManager.init(data);
				
				timeoutCounter = 10;
				GetFriendListRequest friendListRequest = new GetFriendListRequest(friendListCallback);
				friendListRequest.setParameter(1);
				friendListRequest.send();
			}
			else
			{
				showError(getString(R.string.network_error_413_get_setting_info_fail));
			}
		}
	};

	private ChangeVL1Request.ChangeVL1Listener changeVl1Callback = new ChangeVL1Request.ChangeVL1Listener()
	{
		@Override
		public void onSuccess(int code, String message)
		{
			// Reached only on the VIP-level-0 path. Code 1 builds a login command from the stored
			// username and the app and device identifiers. Any other code clears the stored
			// username and fails with the server's message.
			if(code == 1)
			{
				DoLoginCommand command = new DoLoginCommand(logoutCallback);
				command.setParameter(
						ModelHelper.getString(GlobalModel.GameFields.username),
						DeviceInfo.getInstance().getAppVersion(), AppConstants.getLoginKey(),
						AppConstants.getSystemHostname(), FirebaseAnalyticsHelper.getInstanceId(),
						MyApp.getClientId(), DeviceInfo.getInstance().getAppVersion());

				// Logout mode is set before execute, so the command's result is delivered to
				// logoutCallback.
				command.doLogout(true);
				command.execute();
			}
			else
			{
				ModelHelper.setString(GlobalModel.GameFields.username, "");
				showError(message);
			}
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive change vl1 error:\n" + errorMessage);
			showError(getString(R.string.network_error_410_change_vl1_fail));
		}
	};
	
	private DoLoginCommand.LoginListener logoutCallback = new DoLoginCommand.LoginListener()
	{
		@Override
		public void onLoginResult(LoginParams.LoginResult loginResult)
		{
			// On code 1 the fresh login values replace the stored member id, username, session key
			// and phone flag, and the chain restarts at the IM info request. isAuthMobile is true
			// for any non-zero phoneBound, so 1 and 2 both give true.
			if(loginResult.code == 1)
			{
				// memberId arrives as text. It is kept under MEMBER_ID as the number and then as the
				// text, which the number reads parse back to the same value.
				ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, Integer.parseInt(loginResult.memberId));
				ModelHelper.setString(GlobalModel.GameFields.username, loginResult.username);
				ModelHelper.setString(GlobalModel.MemberFields.MEMBER_ID, loginResult.memberId);
				ModelHelper.setString(GlobalModel.ProfileKeys.sessionKey, loginResult.sessionKey);
				ModelHelper.setBoolean(GlobalModel.UserKeys.isAuthMobile, loginResult.phoneBound != 0);
				timeoutCounter = 10;
				new GetImInfoRequest(imInfoCallback).send();
			}
			else
			{
				showError(loginResult.message);
			}
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive logout with login error:\n" + errorMessage);
			showError(getString(R.string.network_error_411_logout_with_login_fail));
		}

		@Override
		public void onLoginResponse(String rawResponse)
		{
		}

		@Override
		public void onLoginSuccess()
		{
		}
	};

	private GetFriendListRequest.FriendListListener friendListCallback = new GetFriendListRequest.FriendListListener()
	{

		@Override
		public void onRawResponse(String jsonString)
		{
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive friend list error:\n" + errorMessage);
			showError(getString(R.string.network_error_402_get_friend_list_fail));
		}

		@Override
		public void onResult(List<ContactInfo> friendList)
		{
			if(hasError)
			{
				return;
			}
			// A null result is stored as an empty list rather than null. The same request type is
			// then sent with parameter 2, and its result goes to blacklistCallback.
			if(friendList != null)
			{
				FriendManager.setFriends(friendList);
			}
			else
			{
				FriendManager.setFriends(new ArrayList<ContactInfo>());
			}
			
			timeoutCounter = 10;
			GetFriendListRequest request = new GetFriendListRequest(blacklistCallback);
			request.setParameter(2);
			request.send();
		}
	};

	private GetFriendListRequest.FriendListListener blacklistCallback = new GetFriendListRequest.FriendListListener()
	{

		@Override
		public void onRawResponse(String jsonString)
		{
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive blacklist error:\n" + errorMessage);
			showError(getString(R.string.network_error_407_get_black_list_fail));
		}

		@Override
		public void onResult(List<ContactInfo> blacklist)
		{
			if(hasError)
			{
				return;
			}
			// Same shape as the friend step: a null result becomes an empty blacklist, then the
			// chat-room list is requested.
			if(blacklist != null)
			{
				BlacklistManager.setBlacklist(blacklist);
			}
			else
			{
				BlacklistManager.setBlacklist(new ArrayList<ContactInfo>());
			}
			
			timeoutCounter = 10;
			new GetChatListRequest(chatListCallback).send();
		}
		
	};

	private GetChatListRequest.Listener chatListCallback = new GetChatListRequest.Listener()
	{
		
		@Override
		public void onRawResponse(String rawResponse)
		{
		}
		
		@Override
		public void onSuccess(List<ChatRoomInfo> chatRoomList)
		{
			if(hasError)
			{
				return;
			}
			// Collects one avatar item per room that is kept, to request group avatars after the
			// loop.
			List<GroupAvatarData.GroupAvatarItem> itemList = new ArrayList<GroupAvatarData.GroupAvatarItem>();
			if(chatRoomList!=null && chatRoomList.size()>=0)
			{
				// Contacts still left in this list after the loop are the ones the server no
				// longer lists.
				List<ChatRoster.ChatContact> oldChatRoom = ChatRoster.getContacts();
				StringBuilder newChatRoomIds = new StringBuilder();
				String curUserId = ModelHelper.getString(GlobalModel.ProfileKeys.imSecret);
				for(ChatRoomInfo c : chatRoomList)
				{
					// The loop breaks right after removing the match, so iteration over
					// oldChatRoom does not go on after the list changes.
					for(ChatRoster.ChatContact contact : oldChatRoom)
					{
						if (contact.jid.equals(c.id))
						{
							oldChatRoom.remove(contact);
							break;
						}
					}
					// A room whose id equals the value stored under imSecret is skipped entirely:
					// no roster change and no avatar item.
					if(!curUserId.equals(c.id))
					{
						// Known rooms get their name refreshed. Unknown rooms are added only when
						// ChatGroupHelper already has members for them; otherwise their ids are
						// collected.
						if(ChatRoster.contains(c.id))
						{
							ChatRoster.updateName(c.id, c.name);
						}
						else
						{
							if(ChatGroupHelper.getGroupMembers(c.id).size() > 0)
							{
								ChatRoster.add(c.id, c.name, TextUtils.join(",", c.memberIds), c.avatarUrl);
							}
							else
							{
								// Builds a comma-separated list; unknown rooms "a" then "b" give
								// "a,b".
								if(newChatRoomIds.length()>0)
								{
									newChatRoomIds.append(",");
								}
								newChatRoomIds.append(c.id);
							}
						}
						ChatRoster.setExtra(c.id, c.extra);
						GroupAvatarData.GroupAvatarItem item = new GroupAvatarData.GroupAvatarItem();
						item.groupId = c.id;
						item.members = c.memberIds;
						itemList.add(item);
					}
				}
				// Leftover contacts are hidden, not removed; contacts that are already hidden are
				// left as they are.
				if(oldChatRoom.size()>0)
				{
					for(ChatRoster.ChatContact contact : oldChatRoom)
					{
						if(!contact.hidden)
						{
							ChatRoster.setHidden(contact.jid, true);
						}
					}
				}
				// Written even when empty, so ids stored by an earlier run are overwritten.
				ModelHelper.setString(GlobalModel.GameFields.chatRoomIds, newChatRoomIds.toString());
			}
			
			// The customer-service contact is added once, with order -2; the gift contact below
			// gets -1.
			String csId = ModelHelper.getCustomerServiceJid();
			if(csId!=null && !ChatRoster.contains(csId))
			{
				ChatRoster.add(csId, getString(R.string.cs_name), "", "");
				ChatRoster.setOrder(csId, -2);
			}

			// When the gift contact is added, -2 is applied again to the customer-service id
			// before the gift contact's -1.
			String giftId = ModelHelper.getGiftId();
			if(giftId!=null && !ChatRoster.contains(giftId))
			{
				ChatRoster.add(giftId, getString(R.string.cs_gift), "", "");
				ChatRoster.setOrder(csId, -2);
				ChatRoster.setOrder(giftId, -1);
			}
			
			timeoutCounter = 10;
			// The avatar request is sent only when at least one room produced an item. Its failure
			// is only logged, and the chain moves on to the maintain-IP check without waiting for
			// it.
			if(itemList.size() > 0)
			{
				GetGroupAvatarRequest request = new GetGroupAvatarRequest(new GetGroupAvatarRequest.Listener() {

					@Override
					public void onError(String errorMessage)
					{
						Logger.error("receive get group avatar url response error:\n" + errorMessage);
					}

					@Override
					public void onSuccess(List<GroupAvatarData.GroupAvatarResult> dataList)
					{
						if(hasError)
						{
							return;
						}
						for(GroupAvatarData.GroupAvatarResult data : dataList)
						{
							// Each group's member list is stored as one comma-joined string.
							ChatRoster.setMembers(data.groupId, TextUtils.join(",", data.members));
						}
					}
				});
				request.setParameter(itemList);
				request.send();
			}

			new MaintainIpCheckRequest(maintainIpCheckCallback).send();
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive chat list error:\n" + errorMessage);
			showError(getString(R.string.network_error_403_get_room_list_fail));
		}
	};

	private MaintainIpCheckRequest.Listener maintainIpCheckCallback = new MaintainIpCheckRequest.Listener() {

		@Override
		public void onSuccess(MaintainIpData.MaintainIpResult data) {

			// The server's enabled flag is kept only when the response code is 1 and the remote
			// config switch is on; any other mix stores false. For example, code 1 with the switch
			// off stores false.
			if(!(data.code == 1 && isMaintainIp()))
			{
				ModelHelper.setBoolean(GlobalModel.GameFields.maintainIpEnabled, false);
			}
			else
			{
				ModelHelper.setBoolean(GlobalModel.GameFields.maintainIpEnabled, data.enabled);
			}

			timeoutCounter = 10;
			new GetGameIconDetailRequest(gameIconDetailCallback).send();
		}

		@Override
		public void onError(String errorMessage) {
			Logger.error("MaintainIPCheckRequest response Error:\n" + errorMessage);
			// The error ends initialization first; the flag is then still set to false.
			showError(getString(R.string.network_error_412_get_hundred_ratio_game_list_fail));
			ModelHelper.setBoolean(GlobalModel.GameFields.maintainIpEnabled, false);
		}

		@Override
		public void onRawResponse(String rawResponse) {
		}
	};

	private Night08Request.Listener night08EventCallback = new Night08Request.Listener() {
		@Override
		public void onResponse(Night08Data.Response data) {
			// Each Night08 item is added to the game menu; a failure is only logged and does not
			// stop initialization.
			for(Night08Data.Night08Item item : data.items){
				GameMenuManager.getInstance().addItem(item,false);
			}
		}

		@Override
		public void onError(String errorMessage) {
			Logger.error("GetNight08EventInfoRequest onError = " + errorMessage);
		}
	};

	private GetGameListRequest.Listener gameListCallback = new GetGameListRequest.Listener()
	{

		@Override
		public void onRawResponse(String rawResponse)
		{
		}

		@Override
		public void onSuccess(GetGameList.GameListResult data)
		{

			if(hasError)
			{
				return;
			}

			if(data.code == 1)
			{
				// needsIcon is true only when the review version code from remote config equals
				// 297.
				boolean needsIcon = (297 == getReviewVersionCode());
				ModelHelper.getBoolean(GlobalModel.GameFields.maintainIpEnabled);

				gameList = new ArrayList<GameInfo>();
				// Cleared first, so it holds only this response's games and hot games; the
				// new-games list is not added to it.
				FishLobbyDataManager.getInstance().clear();
				for(GetGameList.ResponseData item : data.gameList)
				{
					if(needsIcon)
					{
						needsGameIcon(item.gameID);
					}
					GameInfo gameInfo = new GameInfo(item);
					gameList.add(gameInfo);
					FishLobbyDataManager.getInstance().add(gameInfo);
				}
				List<GameInfo> hotList = new ArrayList<GameInfo>();
				for(GetGameList.ResponseData item : data.hotList)
				{
					if(needsIcon)
					{
						needsGameIcon(item.gameID);
					}
					GameInfo gameInfo = new GameInfo(item);
					hotList.add(gameInfo);
					FishLobbyDataManager.getInstance().add(gameInfo);
				}
				List<GameInfo> newList = new ArrayList<GameInfo>();
				for(GetGameList.ResponseData item : data.newList)
				{
					if(needsIcon)
					{
						needsGameIcon(item.gameID);
					}
					newList.add(new GameInfo(item));
				}

				// With the lists set, ModuleManager and FavoriteGameManager are initialized. The
				// mobile-bind check then continues the chain while the Night08 request runs
				// alongside.
				GameMenuManager.getInstance().setGameLists(gameList, hotList, newList);
				ModuleManager.initModuleManager(true);

				Logger.info("receive game list Success!");
				timeoutCounter = 10;

				FavoriteGameManager.init();
				new GetMobileBindCheckRequest(mobileBindCallback).send();

				requestNight08EventInfo();

			}
			else
			{
				showError(getString(R.string.network_error_404_get_game_list_fail));
			}
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive get game list response Error:\n" + errorMessage);
			showError(getString(R.string.network_error_404_get_game_list_fail));
		}
	};

	private GetMobileBindCheckRequest.Listener mobileBindCallback = new GetMobileBindCheckRequest.Listener() {

		@Override
		public void onSuccess(int code)
		{
			// mobileUnbound is true only for code 0, so code 1 stores false. The operation-page
			// request follows.
			ModelHelper.setBoolean(GlobalModel.GameFields.mobileUnbound, code == 0);

			timeoutCounter = 10;
			new GetOperationPageActivityRequest(opPageCallback).send();
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("GetMobileBindCheckRequest response Error:\n" + errorMessage);
			showError(getString(R.string.network_error_415_get_mobile_bind_check_fail));
		}
	};

	// 取得活動中頁面連結
	private GetOperationPageActivityRequest.GetOperationPageActivityCallback opPageCallback = new GetOperationPageActivityRequest.GetOperationPageActivityCallback()
	{

		@Override
		public void onSuccess(OperationPageModel.OperationPage data)
		{

			if(hasError)
			{
				return;
			}

			// Stores the operation-page data, then sends the rank-icon request, which continues
			// the chain, and the festival-background request, a side request, together.
			OpPageManager.getInstance().applySessionInfo(data);
			OpPageManager.getInstance().setChargeUrl(data.chargeUrl);
			OpPageManager.getInstance().setTitle(data.title);
			OpPageManager.getInstance().setRoomId(data.roomId);

			new GetRankIconForGameListRequest(rankIconCallback).send();

			// getFestivalBackground
			new GetFestivalBgRequest(festivalBgCallback).send();
		}

		@Override
		public void onError(String errorMessage)
		{
			// Not fatal: the error is logged and the chain still moves on to rank icons, without
			// the festival-background request.
			if(hasError)
			{
				return;
			}

			Logger.error("receive get op page response Error:\n" + errorMessage);
			new GetRankIconForGameListRequest(rankIconCallback).send();
		}
	};

	private GetFestivalBgRequest.Listener festivalBgCallback = new GetFestivalBgRequest.Listener() {
		@Override
		public void onSuccess(FestivalBgData.FestivalBgResult data) {

			// Each item whose platform text contains "android" is copied into the FestivalBgStore
			// singleton, so with several matches the last one wins. Errors are only reported.
			for(FestivalBgData.FestivalItem item : data.items)
			{
				if(item.platform.contains("android"))
				{
					FestivalBgStore store = FestivalBgStore.INSTANCE;
					store.setUrl(item.url);
					store.setType(item.type);
					store.setStartTime(item.startTime);
					store.setEndTime(item.endTime);
				}

			}
		}

		@Override
		public void onError(String errorMessage) {
			Logger.report("GetFestivalBgRequest response error:", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,msg: " + errorMessage);
		}
	};

	// 取得遊戲列表狀態用Icon
	private GetRankIconForGameListRequest.Listener rankIconCallback = new GetRankIconForGameListRequest.Listener()
	{

		@Override
		public void onSuccess(RankIconData.RankIconResult data)
		{

			if(hasError)
			{
				return;
			}

			// Code 1 stores the icons and starts the recommended-games step, the last step of the
			// chain; any other code or a transport error fails with error 414.
			if(data.code == 1)
			{
				GameMenuManager.getInstance().setRankIcons(data);
				requestRecommGames();
			}
			else
			{
				showError(getString(R.string.network_error_414_get_rank_active_for_game_icon_fail));
			}
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.error("receive get rank icon for game list response Error:\n" + errorMessage);
			showError(getString(R.string.network_error_414_get_rank_active_for_game_icon_fail));
		}
	};
	
	private Runnable timeoutCheckTask = new Runnable()
	{
		// Runs once per second on the handler. Without resets, the 1 s run turns 10 into 9, the 10
		// s run reaches 0 and the 11 s run reports. At zero the run shows an error chosen by which
		// success condition is missing, resets the counter and does not post itself again.
		@Override
		public void run()
		{
			// Removing pending copies first leaves only one instance queued when the task posts
			// itself again.
			handler.removeCallbacks(timeoutCheckTask);
			
			if(timeoutCounter <= 0)
			{
				Logger.debug("component InitializeActivity", "InitializeActivity.mTimeoutCheck.end ... mHasResult: " + hasResult);
				// Recommended games still pending gives the 405 timeout; if only the website
				// connection is pending, the 499 connection error is shown instead.
				if(!recommDone){
					showError(getString(R.string.network_error_405_connect_timeout));
				}
				else if(!websiteConnected){
					showError(getString(R.string.network_error_499_fds_connection_error));
				}
				timeoutCounter = 10;
			}
			else
			{
				Logger.debug("component InitializeActivity", "InitializeActivity.mTimeoutCheck.run ...");
				timeoutCounter--;
				handler.postDelayed(timeoutCheckTask, 1000);
			}
		}
	};

	private Runnable giftOrderTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Posted by onConnectionResult once both success conditions hold.
			new CheckRechargeRequest(giftOrderCallback).send();
		}
	};

	private CheckRechargeRequest.RechargeCallback giftOrderCallback = new CheckRechargeRequest.RechargeCallback()
	{
		@Override
		public void onSuccess(int status, String url, String domain, String path, String rechargeId, String paringCode)
		{
			// Stores the gift-order result in the global model and preloads the image at path
			// under the site URL from getUrl(2). RESULT_OK was set before this request, and the
			// error path also just finishes.
			ModelHelper.setInt(GlobalModel.GameFields.giftOrderStatus, status);
			ModelHelper.setString(GlobalModel.GameFields.giftOrderCode, domain);
			ModelHelper.setString(GlobalModel.GameFields.giftOrderPath, path);
			ModelHelper.setString(GlobalModel.GameFields.giftOrderToken, rechargeId);
			ModelHelper.setBoolean(GlobalModel.GameFields.giftOrderDone, true);
			// The property is true only when status is 2.
			FirebaseAnalyticsHelper.setUserProperty("unrecharged_users", status == 2);
			ImageLoader.preload(WebsiteFacade.getInstance().getUrl(2) + path);
			finish();
		}

		@Override
		public void onError(String errorMessage)
		{
			Logger.warn("check Gift order response Error:\n" + errorMessage);
			finish();
		}
	};

	private GetGameIconDetailRequest.Listener gameIconDetailCallback = new GetGameIconDetailRequest.Listener() {
		@Override
		public void onSuccess(List<GameIconResponse.GameIconEntry> data) {
			if(hasError)
			{
				return;
			}

			timeoutCounter = 10;

			// A non-empty icon list fills GameIconMapping and requests the game list. An empty
			// list and a transport error both fail with the API error message formatted with
			// 41612.
			if(data.size() > 0)
			{
				GameIconMapping.setGameList(data);
				requestGameList();
			}
			else
			{
				Logger.report("GameIconDetailRequest response error:", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,msg: " + "list isEmpty");
				String errMessage = String.format(getString(R.string.network_error_api_response_fail),41612);
				showError(errMessage);
			}
		}

		@Override
		public void onError(String errorMessage) {
			Logger.report("GameIconDetailRequest response error:", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,msg: " + errorMessage);
			String errMessage = String.format(getString(R.string.network_error_api_response_fail),41612);
			showError(errMessage);
		}
	};

	private void requestRecommGames()
	{
		// Success or failure, the close request is sent, recommDone is set and readiness is
		// checked, so a failed recommendation fetch does not stop initialization; the data is
		// stored only for code 1.
		new GetRecommGamesRequest(new GetRecommGamesRequest.Listener()
		{
			@Override
			public void onSuccess(JSONObject responseJson) {
				// The JSON object is turned back into text so Gson can map it onto RecommGameData.
				RecommGameData data = new Gson().fromJson(String.valueOf(responseJson), RecommGameData.class);
				if(data.getCode() == 1){
					RecommGameManager.getInstance().setRecommData(data);
				}
				sendCloseRequest();
				recommDone = true;
				onReadyCheck();
			}
			@Override
			public void onError(String responseJson) {
				sendCloseRequest();
				recommDone = true;
				onReadyCheck();
			}}).send();
	}

	private void requestNight08EventInfo(){
		new Night08Request(false, night08EventCallback).send();
	}

	private void requestGameList()
	{
		GetGameListRequest gameListRequest = new GetGameListRequest(gameListCallback);
		// Parameter 2 when the stored VIP level is above zero, otherwise 1.
		if(ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL) > 0)
		{
			gameListRequest.setParameter(2);
		}
		else
		{
			gameListRequest.setParameter(1);
		}
		gameListRequest.send();
	}

	private int getReviewVersionCode(){
		// Reads "review_version_code" from the JSON text in remote config "rd_parameter". Text
		// that does not parse, or lacks the key, raises JSONException, and 0 is returned.
		RemoteConfig.init(getApplicationContext());
		String rdParameter = RemoteConfig.getString("rd_parameter", "");

		try {
			JSONObject json = new JSONObject(rdParameter);
			return json.getInt("review_version_code");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	private boolean isMaintainIp(){
		// Same source as getReviewVersionCode, key "is_maintain_ip"; it returns false when parsing
		// fails or the key is absent.
		RemoteConfig.init(getApplicationContext());
		String rdParameter = RemoteConfig.getString("rd_parameter", "");

		try {
			JSONObject json = new JSONObject(rdParameter);
			return json.getBoolean("is_maintain_ip");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	private synchronized void onConnectionResult(boolean result, String errorMessage)
	{
		// The only place the run ends. Synchronized and guarded by hasResult, so only one outcome
		// applies. Success needs both flags: the countdown stops, the gift-order check is posted
		// and RESULT_OK is set. With only recommDone the countdown restarts at 10, giving the
		// connection about 11 more seconds. With only websiteConnected nothing happens. A failure
		// ends through finishWithError.
		if(hasResult)
		{
			return;
		}
		if(result)
		{
			if(recommDone && websiteConnected){
				hasResult = true;
				Logger.debug("component InitializeActivity", "InitializeActivity.onResultOk...setResult...");
				handler.removeCallbacks(timeoutCheckTask);
				handler.post(giftOrderTask);
				setResult(Activity.RESULT_OK);
			}
			else if(recommDone)
			{
				Logger.debug("component InitializeActivity", "InitializeActivity.onResultOk...mTimeoutCheck...");
				timeoutCounter = 10;
			}
		}
		else
		{
			hasResult = true;
			finishWithError(errorMessage);
		}
	}

	private void cleanupAndFinish()
	{
		// Undoes the shared state built so far: managers, caches, chat history, settings, the
		// website connection if it was created, and the app session. It then returns
		// RESULT_CANCELED with the error text under "error_message".
		ConnectivityManager2.release();
		ModuleManager.reset();
		GameMenuManager.getInstance().clear();
		FavoriteGameManager.release();
		FriendManager.clear();
		BlacklistManager.clear();
		ChatHistoryManager.getInstance().close();
		UserInfoCache.clear();
		SettingInfoManager.reset();
		if(websiteConnection != null)
		{
			websiteConnection.terminate();
		}

		MyApp.clearSession();

		Intent intent = new Intent();
		intent.putExtra("error_message", errorMessage);

		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//全螢幕橫豎切換 crash
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O && ActivityUtil.isTranslucentOrFloating(this)) {
			ActivityUtil.fixOrientation(this);
			Logger.debug("api 26 全屏橫豎切換 crash");
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initialize);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		MyApp.initActivity(this);
		ScreenScale.update(InitializeActivity.this);
		// If the recorded current activity name is already this class, the activity is being
		// created again. The event is recorded, with whether savedInstanceState was null, and the
		// process is killed.
		if (MyApp.getCurrentActivityName().equals(getClass().getName())) {
			Diagnostics.recordExceptionWithKeys(new Exception(MyApp.getCurrentActivityName() + "Class ReCreated " +
					(savedInstanceState == null)), null);
			Process.killProcess(Process.myPid());
			System.exit(0);
		}
		MyApp.setCurrentActivityName(getClass().getName());
		// The handler uses the main looper, so the timeout and gift-order tasks run on the UI
		// thread.
		handler = new Handler(getMainLooper());
		// The countdown starts before the first request, so the IM info step is timed too.
		handler.postDelayed(timeoutCheckTask, 1000);

		if(!ModelHelper.isLoggedIn())
		{
			((MyApp) getApplication()).restart();
		}
		ModelHelper.setBoolean(GlobalModel.GameFields.initStarted, true);

		// Starts the main chain. GameIconMapping is initialized and the device-version log is sent
		// alongside it.
		new GetImInfoRequest(imInfoCallback).send();
		GameIconMapping.init();
		requestAuthInfo();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		ScreenScale.update(this);
		// Refreshes the current activity name that onCreate compares against to detect
		// re-creation.
		MyApp.setCurrentActivityName(getClass().getName());
	}


//@@@@@@@@@@@@@@@@@@@@@@@ Request Queue Helpers
	private boolean needsGameIcon(int gameId)
	{
		// True for any game id that GameIconMapping does not mark as a special type.
		boolean isSpecialType = GameIconMapping.isSpecialType(gameId);
		return !isSpecialType;
	}

	private void showError(String errorMessage)
	{
		// Every call ends initialization with RESULT_CANCELED, unless a result was already
		// recorded.
		onConnectionResult(false, errorMessage);
	}

	private void onReadyCheck(){
		// Called by the recommendation step and by the website connection; success takes effect
		// only after both have reported.
		onConnectionResult(true, null);
	}

//@@@@@@@@@@@@@@@@@@@@@@@ KEY
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is reported as not handled and never reaches the superclass, so the default back
		// handling is skipped while initialization runs.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
//@@@@@@@@@@@@@@@@@@@@@@@ Data

	private void requestAuthInfo() {
		// The device-version log carries the flash and chrome versions. Its outcome is only stored
		// as versionLogSent and does not affect the chain.
		SetDeviceVersionLogRequest.SetDeviceVersionLogListener listener = new SetDeviceVersionLogRequest.SetDeviceVersionLogListener()
		{
			
			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				ModelHelper.setBoolean(GlobalModel.GameFields.versionLogSent, true);
			}
			
			@Override
			public void onError(String errorMessage)
			{
				ModelHelper.setBoolean(GlobalModel.GameFields.versionLogSent, false);
			}
		};
		SetDeviceVersionLogRequest request = new SetDeviceVersionLogRequest(listener);
		request.setParams("", MyApp.getFlashVersion(), MyApp.getChromeVersion());
		request.send();
	}
}
