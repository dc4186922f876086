/*
 * Defines the command objects that the client builds from string names and converts to and from
 * JSON, plus two string registries that connect wire names to Java types. CommandFactory maps a
 * target string to a CommandBase subclass, and CommandIdFactory maps an action string to a
 * CommandId constant. CommandFactory.Build uses both maps: it cuts the target into a key and an
 * end part, creates the subclass by reflection, and sets its id and end part. The getString
 * methods of the two factories walk the same maps in reverse to recover the names. Each command
 * then writes or reads its own payload fields through JsonSerializer in CommandBase.toJsonString
 * and fromJson.
 */
package com.belmedex.client;

import com.belmedex.client.json.JsonSerializeException;
import com.belmedex.client.json.JsonSerializer;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VAccountName;
import com.belmedex.client.model.VAccountSecurity;
import com.belmedex.client.model.VCalendar;
import com.belmedex.client.model.VCard;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryRecordContainer;
import com.belmedex.client.model.VHttpClient;
import com.belmedex.client.model.VNewsInfo;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.model.VReminderRecord;
import com.belmedex.client.model.VSearchContacts;
import com.belmedex.client.model.VSubscriptions;
import com.belmedex.client.model.VTaskRecord;
import com.belmedex.client.model.VUsersBrowser;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.vedittext.RecordFormatElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Command has no fields or methods of its own. It only groups the two factories, the CommandId
 * enum, the CommandBase root with its subclasses, and the small value classes those subclasses
 * hold. Every nested type is declared static, so none needs an enclosing Command instance. That is
 * what lets Class.newInstance in CommandFactory.Build create them with a plain no-argument
 * constructor.
 */
public class Command
{
	/**
	 * Turns target strings into command objects and back again. The static block fills sClassMap
	 * once, during class initialization. Build reads the map forward, from key to class, and
	 * getString reads it backward, from class to key. A subclass that is declared below but left
	 * out of this block cannot be built from a string, and getString returns "" for it.
	 */
	public static class CommandFactory
	{
		/**
		 * Used as the Logger tag for every failure that Build catches.
		 */
		public static final String TAG = "Command";

		/**
		 * Lookups use String.equals, so keys are case-sensitive and must match the exact casing
		 * registered below: "VContactPage" has capitals, but "vcontactlist" is all lower case. The
		 * field is declared above the static block, so its initializer runs first and the map
		 * already exists when the block adds to it. It is private and is written only in that
		 * block.
		 */
		private static HashMap<String, Class<?>> sClassMap = new HashMap<String, Class<?>>();
		static
		{
			// Each entry pairs one key with one class, and none of the classes below is registered
			// twice. getString relies on this to stop at its first match without depending on
			// HashMap order. If the same key were put twice, only the later class would remain.
			sClassMap.put("VProxyService", VProxyServiceCommand.class);
			sClassMap.put("vopenprofiledialog", VOpenProfileDialogCommand.class);
			sClassMap.put("vsystemicon", VSystemIconCommand.class);
			sClassMap.put("vselfaccount", VSelfAccountCommand.class);
			sClassMap.put("vselfstatus", VSelfStatusCommand.class);
			sClassMap.put("vapplicationcontroller", VApplicationControllerCommand.class);
			sClassMap.put("vcontactlist", VContactListCommand.class);
			sClassMap.put("VHistoryView", VHistoryViewCommand.class);
			sClassMap.put("VHistoryNavigation", VHistoryNavigationCommand.class);
			sClassMap.put("VContactPage", VContactPageCommand.class);
			sClassMap.put("vaddcontact", VAddContactCommand.class);
			sClassMap.put("vnewprofiledialog", VNewProfileDialogCommand.class);
			sClassMap.put("vsynch", VSynchCommand.class);
			sClassMap.put("vasknewsecretdialog", VAskNewSecretCommand.class);
			sClassMap.put("VMessageBox", VMessageBoxCommand.class);
			sClassMap.put("vfilescopy", VFilesCopyCommand.class);
			sClassMap.put("vunlockdialog", VUnlockDialogCommand.class);
			sClassMap.put("vnetworkerrorswatcher", VNetworkErrorsWatcherCommand.class);
			sClassMap.put("vcallsincomingui", VCallsIncomingCommand.class);
			sClassMap.put("vcallsui", VCallsCommand.class);
			sClassMap.put("vcallsparticipant", VCallsParticipantCommand.class);
			sClassMap.put("VContact", VContactCommand.class);
			sClassMap.put("vaccountsecurity", VAccountSecurityCommand.class);
			// This key holds both a "/" and a "::", with the "/" first at index 9. getClearTarget
			// therefore returns the whole target as the key. getEndPartTarget still cuts at that
			// "/", so Build sets complexEndPart to everything after "VSecurity/".
			sClassMap.put("VSecurity/belmedex::VContactPage", VContactSecurityCommand.class);
			sClassMap.put("vaccountinfo", VAccountInfoCommand.class);
			sClassMap.put("vsoundnotification", VSoundNotificationCommand.class);
			sClassMap.put("VContactInfo", VContactInfoCommand.class);
			sClassMap.put("vpasswordmanager", VPasswordManagerCommand.class);
			sClassMap.put("vforumusers", VForumUsersCommand.class);

			// These keys are not lower-case forms of the class names. "VCallUI" builds a
			// VPVideoCallCommand and "VConferenceCallUI" builds a VPVideoConferenceCallCommand,
			// and getString gives these keys back for the two classes.
			sClassMap.put("VCallUI", VPVideoCallCommand.class);
			sClassMap.put("VConferenceCallUI", VPVideoConferenceCallCommand.class);

			sClassMap.put("vsubscriptions", VSubscriptionCommand.class);
			sClassMap.put("VNewsManager", VNewsManagerCommand.class);

			sClassMap.put("vnotificationmanager", VNotificationManagerCommand.class);
			sClassMap.put("vnotification", VNotificationActivatedCommand.class);

			sClassMap.put("voptions", VOptionsCommand.class);

			sClassMap.put("VHistory", VHistoryCommand.class);

			sClassMap.put("vmemories", VMemoriesCommand.class);

			sClassMap.put("vaudioplayer", VAudioPlayerCommand.class);
			sClassMap.put("vaudiorecorder", VAudioRecorderCommand.class);

			sClassMap.put("vserversettingsdialog", VServerSettingsDialogCommand.class);

			sClassMap.put("vsocks5dialog", VSocks5DialogCommand.class);

			sClassMap.put("vfilemanager", VFileManagerCommand.class);
			sClassMap.put("vrecentfiles", VRecentFilesCommand.class);

			sClassMap.put("vsetsmsphonedialog", VSetSmsPhoneDialogCommand.class);
			sClassMap.put("vasksmscodedialog", VAskSmsCodeDialogCommand.class);

			sClassMap.put("vasksecretdialog", VAskSecretDialogCommand.class);

			sClassMap.put("vfsencryptedmanager", VFSEncryptedManagerCommand.class);

			sClassMap.put("vtempfileloader", VTempFileLoaderCommand.class);

			sClassMap.put("vcalendarmanager", VCalendarCommand.class);

			sClassMap.put("vremindershandler", VRemindersHandlerCommand.class);

			sClassMap.put("vmediaconferenceui", VMediaConferenceCommand.class);
			sClassMap.put("vmediaconferenceparticipant", VMediaConferenceParticipantUICommand.class);

			sClassMap.put("vstartdialog", VStartDialogCommand.class);

			sClassMap.put("vhttpclient", VHttpClientCommand.class);

			sClassMap.put("vpushnotifications", VPushNotificationsCommand.class);
			sClassMap.put("vaskpassworddialog", VAskPasswordCommandCommand.class);
			sClassMap.put("vsearchcontacts", VSearchContactsCommand.class);

			sClassMap.put("vchecknews", VCheckNewsCommand.class);

			sClassMap.put("vcontactimages", VContactImagesCommand.class);

			sClassMap.put("vcheckcertificates", VCheckCertificatesCommand.class);

			sClassMap.put("vuserinfoview", VUserInfoViewCommand.class);

			sClassMap.put("vusersbrowser", VUsersBrowserCommand.class);

		}

		/**
		 * Builds a command from a target string and a command-id string. getClearTarget reduces
		 * the target to a key of sClassMap, the key picks the class, and the text after the first
		 * "/" becomes complexEndPart. For example, target "belmedex::VContactPage/abc" gives key
		 * "VContactPage", a new VContactPageCommand, and complexEndPart "abc". Every failure is
		 * logged and becomes a null return, including an unknown key, so callers must check the
		 * result for null.
		 */
		public static CommandBase Build(String target, String commandIdName)
		{
			// All three handlers only log and then fall through to return null. The two reflection
			// exceptions must be caught before Exception because they are its subclasses; a
			// narrower catch placed after it would not compile. The last handler also catches the
			// unknown-target Exception thrown below, along with any runtime exception such as a
			// ClassCastException from the cast.
			try
			{
				String clearTarget = getClearTarget(target);
				// An empty or unregistered key gives null here. For example, "vcontactlists" and
				// "VCONTACTLIST" both fail, because neither matches "vcontactlist" exactly.
				Class<?> commandClass = sClassMap.get(clearTarget);
				if (commandClass == null)
					throw new Exception("Unknown command target!");

				// newInstance runs the class's public no-argument constructor, and each registered
				// class declares one. Some of those constructors leave lists null, such as
				// VHistoryCommand.vtext, while others allocate them, such as the lists in
				// VContactListCommand. Code that reads a freshly built command must allow for both
				// cases until its fields are filled, for example by fromJson.
				CommandBase cmd = (CommandBase)commandClass.newInstance();
				// CommandIdFactory.Build does not return null; an unregistered id name becomes
				// ciUnknown. So target "vsynch" with id name "finish" gives a VSynchCommand
				// carrying ciFinish. With the misspelling "finnish" it still gives a
				// VSynchCommand, now carrying ciUnknown, rather than a null result.
				cmd.commandId = CommandIdFactory.Build(commandIdName);
				// For a target without "/", this sets complexEndPart to "" rather than null.
				// complexName is left false here, so getString on the result gives only the bare
				// key unless a caller sets complexName itself.
				cmd.complexEndPart = getEndPartTarget(target);

				return cmd;
			}
			catch (IllegalAccessException e)
			{
				Logger.error(TAG, "", e);
			}
			catch (InstantiationException e)
			{
				Logger.error(TAG, "", e);
			}
			catch (Exception e)
			{
				Logger.error(TAG, "", e);
			}

			// Reached only after one of the handlers above has logged an error.
			return null;
		}

		/**
		 * Finds the key for the command's runtime class by comparing Class objects with ==. A
		 * subclass that is not registered itself therefore gives "", even if its parent class is
		 * registered. Each call may scan every map entry. When complexName is false the result is
		 * just the key, for example "vsynch" for a VSynchCommand.
		 */
		public static String getString(CommandBase command)
		{
			String result = "";
			Class<?> commandClass = command.getClass();
			// Breaking at the first match gives a stable answer only because each class is
			// registered under a single key. If one class were registered under two keys, the key
			// returned would depend on HashMap iteration order.
			for (Map.Entry<String, Class<?>> entry : sClassMap.entrySet())
			{
				if (entry.getValue() == commandClass)
				{
					result = entry.getKey();
					break;
				}
			}

			// Complex names rebuild the "belmedex::<key>/<endPart>" form that Build takes apart. For
			// example, a VContactPageCommand with complexEndPart "abc" gives
			// "belmedex::VContactPage/abc". Passing that back to Build gives key "VContactPage" and
			// end part "abc" again.
			if (command.complexName)
			{
				StringBuffer sb = new StringBuffer("belmedex::")
						.append(result).append("/")
						.append(command.complexEndPart);
				result = sb.toString();
			}

			return result;
		}

		// Returns the part of the target between "::" and the first "/"
		public static String getClearTarget(String target)
		{
			// The empty string is returned for a target that Utils.checkString rejects. Build then
			// finds no class under "" and returns null.
			String sysType = "";
			if (!Utils.checkString(target))
				return sysType;

			// Only the first "::" counts. Any text before it is dropped without being checked, so
			// "x::vsynch" gives the key "vsynch" just as a target with the usual prefix would.
			int startBelmedex = target.indexOf("::");
			// A target without "::", or with a "/" before it, is used whole as the key. For
			// example, "vcontactlist" maps straight to VContactListCommand, and
			// "VSecurity/belmedex::VContactPage" to VContactSecurityCommand.
			if (startBelmedex == -1 || target.lastIndexOf("/", startBelmedex) != -1)
				return target;

			// When this line runs, no "/" lies at or before "::", since the check above would have
			// returned early. The second colon cannot be a "/" either, so end is at least
			// startBelmedex + 2 and the substring below is always valid. That substring can be
			// empty: for "a::/x" the key is "", and Build then fails the lookup.
			int end = target.indexOf("/");
			// With no slash, the key runs to the end of the string. For "x::vsynch", "::" starts
			// at index 1 and end becomes the length, 9, so the key is the substring from 3 to 9,
			// "vsynch".
			if (end == -1)
				end = target.length();

			// Example: in "belmedex::VContactPage/abc", "::" is at index 6 and the first "/" is at
			// index 20, so the key is the substring from 8 to 20, "VContactPage". end is the first
			// "/" anywhere in the target, searched from the start of the string.
			sysType = target.substring(startBelmedex + 2, end);

			return sysType;
		}

		/**
		 * Returns everything after the first "/", or "" when there is none. Later slashes stay in
		 * the result, so "belmedex::VHistoryView/a/b" gives "a/b". target must not be null here.
		 */
		public static String getEndPartTarget(String target)
		{
			// A trailing slash gives "", the same result as no slash at all. So "x::VHistoryView/"
			// and "x::VHistoryView" cannot be told apart by their complexEndPart. The search
			// starts at index 0, so for the security key the cut is still at its own "/".
			String endPart = "";
			int indexOfSlash = target.indexOf("/");
			if (indexOfSlash != -1)
			{
				endPart = target.substring(indexOfSlash + 1, target.length());
			}

			return endPart;
		}
	}

	/**
	 * Maps action strings to CommandId constants. Unlike CommandFactory.Build, its Build method
	 * has no failure path: any unknown input becomes ciUnknown. The map is filled by addCommand in
	 * the static block below, and Build and getString read it.
	 */
	public static class CommandIdFactory
	{
		/**
		 * Declared above the static block so that the map exists when addCommand first runs. It is
		 * private and is written only through addCommand, which only the static block calls.
		 */
		private static HashMap<String, CommandId> sCommandIdMap = new HashMap<String, CommandId>();
		static
		{
			// Registering "unknown" for ciUnknown means getString(ciUnknown) returns "unknown"
			// rather than "". Build("unknown") and Build of any unregistered name give the same
			// constant.
			addCommand("unknown", CommandId.ciUnknown);
			addCommand("request", CommandId.ciRequest);
			addCommand("check", CommandId.ciCheck);
			addCommand("sms_setup", CommandId.ciSmsSetup);
			addCommand("create", CommandId.ciCreate);
			addCommand("destroy", CommandId.ciDestroy);
			addCommand("state", CommandId.ciState);
			addCommand("update", CommandId.ciUpdate);
			addCommand("accept", CommandId.ciAccept);
			addCommand("notify", CommandId.ciNotify);
			addCommand("close", CommandId.ciClose);
			addCommand("hide", CommandId.ciHide);
			addCommand("set_status", CommandId.ciSetStatus);
			addCommand("mode", CommandId.ciMode);
			addCommand("show_group", CommandId.ciShowGroup);
			addCommand("insert_group", CommandId.ciInsGroup);
			addCommand("create_group", CommandId.ciCreateGroup);
			addCommand("show", CommandId.ciShow);
			addCommand("busy", CommandId.ciBusy);
			addCommand("insert_contact", CommandId.ciInsContact);
			addCommand("add_contact", CommandId.ciAddContact);
			addCommand("remove_contact", CommandId.ciRemoveContact);
			addCommand("busy_progress", CommandId.ciBusyProgress);
			addCommand("update_contact", CommandId.ciUpdateContact);
			addCommand("create_contact", CommandId.ciCreateContact);
			addCommand("update_group", CommandId.ciUpdateGroup);
			addCommand("activate", CommandId.ciActivate);
			addCommand("clear", CommandId.ciClear);
			addCommand("clear_last_record", CommandId.ciClearLastRecord);
			addCommand("load_page", CommandId.ciLoadPage);
			addCommand("prepend", CommandId.ciPrepend);
			addCommand("add_record", CommandId.ciAddRecord);
			addCommand("typing", CommandId.ciTyping);
			addCommand("update_record", CommandId.ciUpdateRecord);
			addCommand("send", CommandId.ciSend);
			addCommand("delete", CommandId.ciDelete);
			addCommand("ask", CommandId.ciAsk);
			addCommand("edit", CommandId.ciEdit);
			addCommand("answer", CommandId.ciAnswer);
			addCommand("auth", CommandId.ciAuth);
			addCommand("activate_add", CommandId.ciActivateAddContact);
			addCommand("start", CommandId.ciStart);
			addCommand("add", CommandId.ciAdd);
			addCommand("complete", CommandId.ciComplete);
			addCommand("read_more", CommandId.ciReadMore);
			addCommand("update_last_rec", CommandId.ciUpdateLastRec);
			addCommand("stop", CommandId.ciStop);
			addCommand("progress", CommandId.ciProgress);
			addCommand("finish", CommandId.ciFinish);
			addCommand("conn_detected", CommandId.ciConnectDetected);
			addCommand("conn_removed", CommandId.ciConnectRemoved);
			addCommand("conn_close", CommandId.ciConnectClose);
			addCommand("try_connect", CommandId.ciTryConnect);
			addCommand("prepare_report", CommandId.ciPrepareReport);
			addCommand("report_ready", CommandId.ciReportReady);
			addCommand("next", CommandId.ciNext);
			addCommand("back", CommandId.ciBack);
			addCommand("check_secret", CommandId.ciCheckSecret);
			addCommand("open_url", CommandId.ciOpenUrl);
			addCommand("reload_profile", CommandId.ciReloadProfile);
			addCommand("remove_profile", CommandId.ciRemoveProfile);
			addCommand("forgot_password", CommandId.ciForgotPassword);
			addCommand("register", CommandId.ciRegister);
			addCommand("forgot_secret", CommandId.ciForgotSecret);
			addCommand("cancel", CommandId.ciCancel);
			addCommand("accept_password", CommandId.ciAcceptPassword);
			addCommand("cancel_password", CommandId.ciCancelPassword);
			addCommand("restart", CommandId.ciRestart);
			addCommand("download", CommandId.ciDownload);
			addCommand("cancel_download", CommandId.ciCancelDownload);
			addCommand("download_all", CommandId.ciDownloadAll);
			addCommand("send_files", CommandId.ciSendFiles);
			addCommand("lock", CommandId.ciLock);
			addCommand("error", CommandId.ciError);
			addCommand("init", CommandId.ciInit);
			addCommand("update_element", CommandId.ciUpdateElement);
			addCommand("create_element", CommandId.ciCreateElement);
			addCommand("destroy_element", CommandId.ciDestroyElement);
			addCommand("decline", CommandId.ciDecline);
			addCommand("ignore", CommandId.ciIgnore);
			addCommand("hold", CommandId.ciHold);
			addCommand("finish_call", CommandId.ciFinishCall);
			addCommand("start_call", CommandId.ciStartCall);
			addCommand("call", CommandId.ciCall);
			addCommand("set_loading", CommandId.ciSetLoading);
			addCommand("navigate", CommandId.ciNavigate);
			addCommand("set_parameter", CommandId.ciSetParameter);
			addCommand("set_visibility", CommandId.ciSetVisibility);
			addCommand("play", CommandId.ciPlay);
			addCommand("close_start", CommandId.ciCloseStart);
			addCommand("show_contactinfo", CommandId.ciShowContactInfo);
			addCommand("save", CommandId.ciSave);
			addCommand("change_output", CommandId.ciChangeOutput);
			addCommand("set_blacklist_mode", CommandId.ciSetBlacklistMode);
			addCommand("result", CommandId.ciResult);
			addCommand("vid_edited", CommandId.ciVidEdited);
			addCommand("change_voice", CommandId.ciChangeVoice);
			addCommand("clear_history", CommandId.ciClearHistory);
			// Wire strings do not always follow the constant names. "voice_conference" gives
			// ciStartVoiceConference, "insert_group" gives ciInsGroup, and "conference_leave"
			// gives ciLeaveConference. To find a string, look up its pair here instead of deriving
			// it from the enum name.
			addCommand("voice_conference", CommandId.ciStartVoiceConference);
			addCommand("conference_leave", CommandId.ciLeaveConference);
			addCommand("conference_hold", CommandId.ciConferenceHold);
			addCommand("join_forum", CommandId.ciJoinForum);

			addCommand("start_videocall", CommandId.ciStartVideoCall);
			addCommand("self_video_resolution_changed", CommandId.ciSelfVideoResolutionChanged);
			addCommand("peer_video_resolution_changed", CommandId.ciPeerVideoResolutionChanged);
			addCommand("get_video_mixer_id", CommandId.ciGetVideoMixerID);
			addCommand("video_mixer_id", CommandId.ciVideoMixerID);
			addCommand("self_video_stopped", CommandId.ciSelfVideoStopped);

			addCommand("invite_to_forum", CommandId.ciInviteToForum);
			addCommand("create_chat", CommandId.ciCreateChat);
			addCommand("rename", CommandId.ciRename);
			addCommand("conference_accept", CommandId.ciAcceptConference);

			addCommand("video_conference", CommandId.ciStartVideoConference);

			addCommand("start_phone_call", CommandId.ciStartPhoneCall);
			addCommand("send_dtmf", CommandId.ciSendDTMF);
			addCommand("add_to_phonebook", CommandId.ciAddToPhonebook);
			addCommand("update_balance", CommandId.ciUpdateBalance);

			addCommand("show_videocall_ui", CommandId.ciShowVideoCallUI);
			addCommand("show_videoconference_ui", CommandId.ciShowVideoConferenceUI);

			addCommand("go_to_web_login", CommandId.ciGoToWebLogin);
			addCommand("video_conference_peer_added", CommandId.ciVideoConferencePeerAdded);
			addCommand("video_conference_peer_removed", CommandId.ciVideoConferencePeerRemoved);
			addCommand("get_video_conference_peers_list", CommandId.ciGetVideoConferencePeersList);
			addCommand("do_show_news", CommandId.ciDoShowNews);
			addCommand("do_notify", CommandId.ciDoNotify);
			addCommand("notification_activated", CommandId.ciNotificationActivated);
			addCommand("mark_news_read", CommandId.ciMarkNewsRead);
			addCommand("ask_about_subscription_upgrade", CommandId.ciAskAboutSubscriptionUpgrade);
			addCommand("deposit_funds", CommandId.ciDepositFunds);
			addCommand("upgrade_subscription", CommandId.ciUpgradeSubscription);
			
			addCommand("remove", CommandId.ciRemove);
			addCommand("shift_back", CommandId.ciShiftBack);
			addCommand("shift_forward", CommandId.ciShiftForward);
			addCommand("jump_to_record", CommandId.ciJumpToRecord);
			addCommand("visible_records", CommandId.ciVisibleRecords);
			addCommand("show_page", CommandId.ciShowPage);
			addCommand("reset_search_params", CommandId.ciResetSearchParams);
			addCommand("search_prev", CommandId.ciSearchPrev);
			addCommand("search_next", CommandId.ciSearchNext);
			addCommand("set_burning_mode", CommandId.ciSetBurningMode);
			addCommand("show_contact_history", CommandId.ciShowContactHistory);
			addCommand("delete_records_in_dates_range", CommandId.ciDeleteRecordsInDatesRange);
			addCommand("clear_all_history", CommandId.ciСlearAllHistory);
			addCommand("scroll_to_end", CommandId.ciScrollToEnd);
			addCommand("scroll_to_home", CommandId.ciScrollToHome);
			addCommand("set_sync_period", CommandId.ciSetSyncPeriod);

			addCommand("generate_password", CommandId.ciGeneratePassword);
			addCommand("remove_group", CommandId.ciRemoveGroup);
			addCommand("rename_group", CommandId.ciRenameGroup);
			addCommand("move_contact_to_group", CommandId.ciMoveContactToGroup);
			addCommand("hide_group", CommandId.ciHideGroup);
			addCommand("p2p_connect", CommandId.ciP2PConnect);
			addCommand("send_password_record", CommandId.ciSendPasswordRecord);
			addCommand("group_do_sorting", CommandId.ciGroupDoSorting);

			addCommand("profile_opened", CommandId.ciProfileOpened);
			addCommand("echo_request", CommandId.ciEchoRequest);
			addCommand("echo_reply", CommandId.ciEchoReply);

			addCommand("remove_user_from_forum", CommandId.ciRemoveUserFromForum);
			addCommand("set_direct_tunnel_mode", CommandId.ciSetDirectTunnelMode);

			addCommand("resend_file", CommandId.ciResendFile);
			addCommand("remove_contact_from_group", CommandId.ciRemoveContactFromGroup);

			addCommand("start_audio_recorder", CommandId.ciStartAudioRecorder);
			addCommand("seek", CommandId.ciSeek);
			addCommand("pause", CommandId.ciPause);
			addCommand("resume", CommandId.ciResume);
			addCommand("stop_audio_recorder", CommandId.ciStopAudioRecorder);

			addCommand("remove_file", CommandId.ciRemoveFile);
			addCommand("pause_download", CommandId.ciPauseDownload);
			addCommand("continue_download", CommandId.ciContinueDownload);

			addCommand("show_server_settings_dialog", CommandId.ciShowServerSettingsDialog);
			addCommand("reset_server_settings_to_default", CommandId.ciResetServerSettingsToDefault);
			addCommand("update_server_parameters", CommandId.ciUpdateServerParameters);
			addCommand("show_extended", CommandId.ciShowExtended);

			addCommand("set_debug_modules", CommandId.ciSetDebugModules);
			addCommand("set_server_options", CommandId.ciSetServerOptions);
			addCommand("set_proxy_options", CommandId.ciSetProxyOptions);
			addCommand("set_udp_port_range_options", CommandId.ciSetUdpPortRangeOptions);
			addCommand("hide_udp_port_range_dialog", CommandId.ciHideUdpPortRangeDialog);
			addCommand("hide_server_options_dialog", CommandId.ciHideServerOptionsDialog);
			addCommand("hide_proxy_options_dialog", CommandId.ciHideProxyOptionsDialog);

			addCommand("show_socks5_dialog", CommandId.ciShowSocks5Dialog);

			addCommand("set_sound_notification_mode", CommandId.ciSetSoundNotificationMode);

			addCommand("get_contact_image", CommandId.ciGetContactImage);
			addCommand("contact_image", CommandId.ciContactImage);
			addCommand("do_sorting", CommandId.ciDoSorting);
			addCommand("remove_image_file", CommandId.ciRemoveImageFile);

			addCommand("notifications", CommandId.ciNotifications);
			addCommand("statuses", CommandId.ciStatuses);
			addCommand("update_contacts", CommandId.ciUpdateContacts);

			addCommand("show_virtual_path", CommandId.ciShowVirtualPath);
			addCommand("show_all_files", CommandId.ciShowAllFiles);
			addCommand("add_fsitem", CommandId.ciAddFSItem);
			addCommand("update_fsitem", CommandId.ciUpdateFSItem);
			addCommand("remove_fsitem", CommandId.ciRemoveFSItem);
			addCommand("remove_locally", CommandId.ciRemoveLocally);
			addCommand("show_file", CommandId.ciShowFile);

			addCommand("get_private_contact_image", CommandId.ciGetPrivateContactImage);
			addCommand("private_contact_image", CommandId.ciPrivateContactImage);

			addCommand("update_last_recs", CommandId.ciUpdateLastRecs);
			addCommand("resort_all_recent", CommandId.ciResortAllRecent);

			addCommand("toggle_microphone_mute", CommandId.ciToggleMicrophoneMute);
			addCommand("toggle_speaker_mute", CommandId.ciToggleSpeakerMute);

			addCommand("show_security", CommandId.ciShowSecurity);
			addCommand("grant_auth", CommandId.ciGrantAuth);
			addCommand("request_auth", CommandId.ciRequestAuth);
			addCommand("decline_auth", CommandId.ciDeclineAuth);

			addCommand("set_force_status", CommandId.ciSetForceStatus);
			addCommand("set_hidden_mode", CommandId.ciSetHiddenMode);
			addCommand("show_hidden_contacts", CommandId.ciShowHiddenContacts);
			addCommand("hide_hidden_contacts", CommandId.ciHideHiddenContacts);
			addCommand("show_contact_security", CommandId.ciShowContactSecurity);

			addCommand("get_affiliate_referrer", CommandId.ciGetAffiliateReferrer);
			addCommand("update_affiliate_referrer", CommandId.ciUpdateAffiliateReferrer);

			addCommand("decrypt_file", CommandId.ciDecryptFile);
			addCommand("file_decrypted", CommandId.ciFileDecrypted);

			addCommand("update_network_info", CommandId.ciUpdateNetworkInfo);
			addCommand("update_device_info", CommandId.ciUpdateDeviceInfo);

			addCommand("set_fs_encrypted", CommandId.ciSetFSEncrypted);

			addCommand("set_autoload_files_options", CommandId.ciSetAutoLoadFilesOptions);

			// From about here on, most constants use a capital "Ci" prefix, while earlier ones use
			// "ci". Build and getString depend only on the pairs stored in the map, not on how the
			// constants are spelled.
			addCommand("clear_transfers", CommandId.CiClearTransfers);

			addCommand("set_tasks", CommandId.ciSetTasks);
			addCommand("set_reminders", CommandId.ciSetReminders);
			addCommand("save_reminder", CommandId.ciSaveReminder);
			addCommand("save_task", CommandId.ciSaveTask);
			addCommand("add_password_to_pm", CommandId.CiAddPasswordToPm);
			addCommand("get_reminder", CommandId.CiGetReminder);
			addCommand("mark_as_done", CommandId.CiMarkAsDone);
			addCommand("mark_as_not_done", CommandId.CiMarkAsNotDone);
			addCommand("reminder_loaded", CommandId.CiReminderLoaded);
			addCommand("add_contacts", CommandId.CiAddContacts);
			addCommand("add_groups", CommandId.CiAddGroups);
			addCommand("clear_groups_and_contacts", CommandId.CiClearGroupsAndContacts);
			addCommand("set_display_range", CommandId.CiSetDisplayRange);
			addCommand("set_reminder_activate_filter", CommandId.CiSetReminderActivateFilter);
			addCommand("set_reminder_creator_filter", CommandId.CiSetReminderCreatedByFilter);
			addCommand("set_reminder_type_filter", CommandId.CiSetReminderTypeFilter);
			addCommand("set_task_status_filter", CommandId.CiSetTaskStatusFilter);
			addCommand("set_task_priority_filter", CommandId.CiSetTaskPriorityFilter);
			addCommand("set_task_assigned_by_filter", CommandId.CiSetTaskAssignedByFilter);
			addCommand("set_task_assigned_to_filter", CommandId.CiSetTaskAssignedToFilter);
			addCommand("set_displayed_event_types", CommandId.CiSetDisplayedEventTypes);
			addCommand("remove_reminder", CommandId.CiRemoveReminder);

			addCommand("event_removed", CommandId.CiEventRemoved);
			addCommand("reminder_saved", CommandId.CiReminderSaved);
			addCommand("reminder_changed", CommandId.CiReminderChanged);
			addCommand("task_changed", CommandId.CiTaskChanged);
			addCommand("reminder_inserted", CommandId.CiReminderInserted);
			addCommand("task_inserted", CommandId.CiTaskInserted);

			addCommand("close_editor", CommandId.CiCloseEditor);

			addCommand("set_month_model_data", CommandId.CiSetMonthModelData);
			addCommand("set_calendar_month", CommandId.CiSetCalendarMonth);
			addCommand("set_notification_mode", CommandId.ciSetNotificationMode);

			addCommand("set_moderator", CommandId.CiSetModerator);
			addCommand("skip", CommandId.CiSkip);
			addCommand("get", CommandId.CiGet);
			addCommand("post", CommandId.CiPost);
			addCommand("apply_proxy_settings", CommandId.CiApplyProxySettings);
			addCommand("http_response", CommandId.CiHttpResponse);
			addCommand("set_http_ca", CommandId.CiSetHttpCA);
			addCommand("set_id", CommandId.CiSetId);
			addCommand("clear_recent", CommandId.CiClearRecent);
			addCommand("add_profile", CommandId.CiAddProfile);

			addCommand("forward_file", CommandId.CiForwardFile);
			addCommand("open_mediaconference", CommandId.CiOpenMediaConference);

			addCommand("get_file_content_preview", CommandId.ciGetFileContentPreview);
			addCommand("toggle_self_state", CommandId.CiToggleSelfState);
			addCommand("toggle_hold", CommandId.CiToggleHold);
			addCommand("file_content_preview", CommandId.ciFileContentPreview);
			addCommand("forward_files", CommandId.CiForwardFiles);
			addCommand("set_active", CommandId.CiSetActive);
			addCommand("remove_from_conference", CommandId.CiRemoveFromConference);
			addCommand("forward_records", CommandId.CiForwardRecords);
			addCommand("restore_audio", CommandId.CiRestoreAudio);
			addCommand("set_can_start_a_conference", CommandId.CiSetCanStartAConference);
			addCommand("show_invalid_code_error", CommandId.CiShowInvalidCodeError);
			addCommand("forum_hide_old_history", CommandId.CiForumHideOldHistory);
			addCommand("set_forum_mediaconf_active_mode", CommandId.CiSetForumMediaConfActiveMode);
			addCommand("set_forum_invite_enabled", CommandId.CiSetForumInviteEnabled);
			addCommand("set_forum_invite_by_moder_only", CommandId.CiSetForumInviteByModerOnly);
			addCommand("set_global_burning_mode", CommandId.CiSetGlobalBurningMode);
			addCommand("push_register_token", CommandId.CiPushRegisterToken);
			addCommand("search_contacts", CommandId.CiSearchContacts);
			addCommand("update_records_flags", CommandId.CiUpdateRecordsFlags);
			addCommand("set_read_confirmation_enabled", CommandId.CiSetReadConfirmationEnabled);
			addCommand("update_personal_notification_sticked", CommandId.CiUpdatePersonalNotificationSticked);
			addCommand("dirs_search_complete", CommandId.CiDirsSearchComplete);
			addCommand("get_directories", CommandId.CiGetDirectories);
			addCommand("search_complete", CommandId.CiSearchComplete);
			addCommand("search", CommandId.CiSearch);
			addCommand("answer_required", CommandId.CiAnswerRequired);
			addCommand("add_users", CommandId.CiAddUsers);
			addCommand("total_unread_events", CommandId.CiTotalUnreadEvents);
			addCommand("dns_srv_request", CommandId.CiDnsSrvRequest);
			addCommand("dns_srv_response", CommandId.CiDnsSrvResponse);
			addCommand("get_read_confirmation_details", CommandId.CiGetReadConfirmationDetails);
			addCommand("set_read_confirmation_details", CommandId.CiSetReadConfirmationDetails);
			addCommand("start_profile", CommandId.CiStartProfile);
			addCommand("send_question_answer", CommandId.CiSendQuestionAnswer);
			addCommand("check_answer_result", CommandId.CiCheckAnswerResult);
			addCommand("set_visible_in_recent", CommandId.CiSetVisibleInRecent);
			addCommand("remove_from_recent", CommandId.CiRemoveFromRecent);
			addCommand("no", CommandId.CiNo);
			addCommand("news_appears_new", CommandId.CiNewsAppearsNew);
			addCommand("get_all_news", CommandId.CiGetAllNews);
			addCommand("news_all", CommandId.CiAllNews);
			addCommand("news_mark_read", CommandId.CiNewsMarkRead);
			addCommand("set_browse_users_visible", CommandId.CiSetBrowseUsersVisible);
			addCommand("set_hide_deleted_records", CommandId.CiSetHideDeletedRecords);
			addCommand("all_contacts_loaded", CommandId.CiAllContactsLoaded);
			addCommand("push_message_received", CommandId.CiPushMessageReceived);
			addCommand("set_contact", CommandId.CiSetContact);
			addCommand("show_error_message", CommandId.CiShowErrorMessage);
			addCommand("show_progress", CommandId.CiShowProgress);
			addCommand("show_list_of_failed_certificates", CommandId.CiShowListOfFailedCertificates);
			addCommand("check_certificates", CommandId.CiCheckCertificates);
			addCommand("show_user_info", CommandId.CiShowUserInfo);
			addCommand("set_status_visible", CommandId.CiSetStatusVisible);
			addCommand("set_last_time_visible", CommandId.CiSetLastTimeVisible);
			addCommand("set_last_time", CommandId.CiSetLastTime);
			addCommand("set_progress", CommandId.CiSetProgress);
			addCommand("set_error", CommandId.CiSetError);
			addCommand("set_add_to_contact_visible", CommandId.CiSetAddToContactVisible);
			addCommand("send_message", CommandId.CiSendMessage);
			addCommand("open_contact_page", CommandId.CiOpenContactPage);
			addCommand("search_users", CommandId.CiSearchUsers);
			addCommand("do_append_users", CommandId.CiDoAppendUsers);
			addCommand("reset", CommandId.CiReset);
			addCommand("expand_ou", CommandId.CiExpandOU);
			addCommand("do_load_ou", CommandId.CiDoLoadOU);
			addCommand("fetch_next_users", CommandId.CiFetchNextUsers);
			// The string and the constant differ here as well: "command_autologin" maps to
			// CiAutologin.
			addCommand("command_autologin", CommandId.CiAutologin);
			addCommand("resend", CommandId.CiResend );
			addCommand("log", CommandId.CiLog);
			addCommand("set_write_permission", CommandId.CiSetWritePermission);
			addCommand("set_group_chat_write_permission", CommandId.CiSetGroupChatWritePermission);
			addCommand("set_who_can_see_group_chat_notifications", CommandId.CiSetWhoCanSeeGroupChatNotifications);
			addCommand("transfer_ownership", CommandId.CiTransferOwnership);
			addCommand("server_settings_updated", CommandId.CiServerSettingsUpdated);
			addCommand("update_ps", CommandId.CiUpdatePs);
			addCommand("set_login", CommandId.CiSetLogin);

			checkMap();
		}

		/**
		 * HashMap.put replaces any earlier value. If a string is registered twice, the later
		 * constant wins and the earlier pairing is lost without any error.
		 */
		private static void addCommand(String commandStr, CommandId commandId)
		{
			sCommandIdMap.put(commandStr, commandId);
		}

		/**
		 * A null or unregistered id gives ciUnknown, because HashMap.get returns null for a key
		 * the map does not hold. Matching is case-sensitive: Build("add_contact") gives
		 * ciAddContact, while Build("Add_Contact") gives ciUnknown.
		 */
		public static CommandId Build(String id)
		{
			CommandId command = sCommandIdMap.get(id);
			return command != null ? command : CommandId.ciUnknown;
		}

		/**
		 * Reverse lookup that compares enum constants with == and scans the map until it finds the
		 * first string paired with id. A constant with no registered string gives "". If two
		 * strings were ever paired with the same constant, which one came back would depend on
		 * HashMap iteration order.
		 */
		public static String getString(CommandId id)
		{
			String result = "";
			for (Map.Entry<String, CommandId> entry : sCommandIdMap.entrySet())
			{
				if (entry.getValue() == id)
				{
					result = entry.getKey();
					break;
				}
			}

			return result;
		}

		private static void checkMap()
		{
		}
	}

	/**
	 * Each constant names one action. Both factories reach these constants only through
	 * sCommandIdMap, not through name() or ordinal(). A constant added here therefore cannot be
	 * built from a string, or turned into one, until a matching addCommand line is added.
	 */
	public static enum CommandId
	{
		/**
		 * The fallback for any unrecognized action string in CommandIdFactory.Build, and also the
		 * value registered under "unknown".
		 */
		ciUnknown,
		ciCreate,
		ciDestroy,
		ciState,
		ciUpdate,
		ciNotify,
		ciNotifications,
		ciAccept,
		ciClose,
		ciRestart,
		ciHide,
		ciSetStatus,
		ciStatuses,
		ciMode,
		ciShowGroup,
		ciInsGroup,
		ciShow,
		ciBusy,
		ciInsContact,
		ciAddContact,
		ciRemoveContact,
		ciBusyProgress,
		ciUpdateContact,
		ciCreateContact,
		ciUpdateGroup,
		ciCreateGroup,
		ciActivate,
		ciClear,
		ciClearLastRecord,
		ciLoadPage,
		ciPrepend,
		ciAddRecord,
		ciTryConnect,
		ciPrepareReport,
		ciReportReady,
		ciNext,
		ciBack,
		ciCheckSecret,
		ciUpdateRecord,
		ciTyping,
		ciSend,
		ciDelete,
		ciAsk,
		ciEdit,
		ciAnswer,
		ciAuth,
		ciActivateAddContact,
		ciStart,
		CiStartProfile,
		ciComplete,
		ciAdd,
		ciDownload,
		ciCancelDownload,
		ciReadMore,
		ciUpdateLastRec,
		ciStop,
		ciProgress,
		ciFinish,
		ciInit,
		ciConnectDetected,
		ciConnectRemoved,
		ciConnectClose,
		ciDownloadAll,
		ciOpenUrl,
		ciReloadProfile,
		ciRemoveProfile,
		ciForgotPassword,
		ciForgotSecret,
		ciRegister,
		ciCancel,
		ciAcceptPassword,
		ciCancelPassword,
		ciSendFiles,
		ciLock,
		ciError,
		ciUpdateElement,
		ciCreateElement,
		ciDestroyElement,
		ciDecline,
		ciIgnore,
		ciHold,
		ciFinishCall,
		ciStartCall,
		ciCall,
		ciSetLoading,
		ciNavigate,
		ciSetParameter,
		ciSetVisibility,
		ciPlay,
		ciCloseStart,
		ciShowContactInfo,
		ciSave,
		ciChangeOutput,
		ciSetBlacklistMode,
		ciResult,
		ciVidEdited,
		ciChangeVoice,
		ciClearHistory,
		ciStartVoiceConference,
		ciStartVideoCall,
		ciVideoMixerID,
		ciGetVideoMixerID,
		ciSelfVideoResolutionChanged,
		ciPeerVideoResolutionChanged,
		ciSelfVideoStopped,
		ciLeaveConference,
		ciConferenceHold,
		ciJoinForum,
		ciInviteToForum,
		ciCreateChat,
		ciRename,
		ciAcceptConference,
		ciStartVideoConference,
		ciStartPhoneCall,
		ciSendDTMF,
		ciAddToPhonebook,
		ciUpdateBalance,
		ciShowVideoCallUI,
		ciGoToWebLogin,
		ciShowVideoConferenceUI,
		ciVideoConferencePeerAdded,
		ciVideoConferencePeerRemoved,
		ciGetVideoConferencePeersList,
		ciDoShowNews,
		ciDoNotify,
		ciNotificationActivated,
		ciMarkNewsRead,
		ciAskAboutSubscriptionUpgrade,
		ciDepositFunds,
		ciUpgradeSubscription,
		ciRemove,
		ciShiftBack,
		ciShiftForward,
		ciJumpToRecord,
		ciVisibleRecords,
		ciShowPage,
		ciResetSearchParams,
		ciSearchPrev,
		ciSearchNext,
		ciSetBurningMode,
		ciShowContactHistory,
		ciDeleteRecordsInDatesRange,
		ciСlearAllHistory,
		ciScrollToEnd,
		ciScrollToHome,
		ciSetSyncPeriod,
		ciGeneratePassword,
		ciRemoveGroup,
		ciRenameGroup,
		ciMoveContactToGroup,
		ciHideGroup,
		ciP2PConnect,
		ciSendPasswordRecord,
		ciGroupDoSorting,
		ciProfileOpened,
		ciEchoRequest,
		ciEchoReply,
		ciRemoveUserFromForum,
		ciSetDirectTunnelMode,
		ciResendFile,
		ciRemoveContactFromGroup,
		ciStartAudioRecorder,
		ciSeek,
		ciPause,
		ciResume,
		ciStopAudioRecorder,
		ciRemoveFile,
		ciPauseDownload,
		ciContinueDownload,
		ciShowServerSettingsDialog,
		ciResetServerSettingsToDefault,
		ciUpdateServerParameters,
		ciShowExtended,
		ciSetDebugModules,
		ciSetServerOptions,
		ciSetProxyOptions, ciSetUdpPortRangeOptions, ciHideUdpPortRangeDialog,
		ciHideServerOptionsDialog, ciHideProxyOptionsDialog,
		ciShowSocks5Dialog,
		ciSetSoundNotificationMode,
		ciGetContactImage,
		ciContactImage,
		ciDoSorting,
		ciRemoveImageFile,
		ciUpdateContacts,
		ciShowVirtualPath,
		ciShowAllFiles,
		ciUpdateFSItem,
		ciRemoveLocally, ciAddFSItem, ciRemoveFSItem,
		ciShowFile,
		ciGetPrivateContactImage,
		ciPrivateContactImage,
		ciUpdateLastRecs,
		ciResortAllRecent,
		ciToggleMicrophoneMute, ciToggleSpeakerMute,
		ciSmsSetup, ciCheck, ciRequest,
		ciShowSecurity,
		ciGrantAuth,ciRequestAuth,ciDeclineAuth,
		ciSetForceStatus, ciSetHiddenMode, ciShowHiddenContacts, ciHideHiddenContacts,
		ciShowContactSecurity,
		ciGetAffiliateReferrer, ciUpdateAffiliateReferrer,
		ciDecryptFile, ciFileDecrypted,
		ciUpdateNetworkInfo, ciUpdateDeviceInfo,
		ciSetFSEncrypted,
		ciGetFileContentPreview, ciFileContentPreview,
		ciSetAutoLoadFilesOptions,
		CiClearTransfers,
		ciSetTasks, ciSetReminders, ciSaveReminder, ciSaveTask, CiAddPasswordToPm, CiAddContacts, CiAddGroups,
		CiGetReminder, CiMarkAsDone, CiMarkAsNotDone, CiReminderLoaded, CiClearGroupsAndContacts,
		CiSetReminderActivateFilter, CiSetReminderCreatedByFilter, CiSetReminderTypeFilter, CiSetTaskStatusFilter,
		CiSetTaskPriorityFilter, CiSetTaskAssignedByFilter, CiSetTaskAssignedToFilter, CiSetDisplayRange,
		CiSetDisplayedEventTypes, CiRemoveReminder,
		CiEventRemoved, CiReminderSaved, CiReminderChanged, CiTaskChanged, CiReminderInserted, CiTaskInserted,
		CiCloseEditor, CiSetMonthModelData, CiSetCalendarMonth, ciSetNotificationMode,
		CiForwardFile, CiOpenMediaConference,
		CiSetModerator, CiToggleSelfState, CiToggleHold,
		CiSkip,
		CiGet, CiPost, CiApplyProxySettings, CiHttpResponse, CiSetHttpCA, CiSetId,
		CiClearRecent, CiAddProfile,
		CiForwardFiles, CiSetActive, CiRemoveFromConference, CiForwardRecords, CiRestoreAudio,
		CiSetCanStartAConference, CiShowInvalidCodeError, CiForumHideOldHistory,
		CiSetForumMediaConfActiveMode, CiSetForumInviteEnabled, CiSetForumInviteByModerOnly, CiSetGlobalBurningMode,
		CiPushRegisterToken,
		CiSearchContacts, CiUpdateRecordsFlags, CiSetReadConfirmationEnabled, CiUpdatePersonalNotificationSticked,
		CiDirsSearchComplete, CiGetDirectories, CiSearchComplete, CiSearch,
		CiAnswerRequired, CiAddUsers, CiTotalUnreadEvents, CiDnsSrvRequest, CiDnsSrvResponse,
		CiGetReadConfirmationDetails, CiSetReadConfirmationDetails, CiSendQuestionAnswer, CiCheckAnswerResult,
		CiSetVisibleInRecent, CiRemoveFromRecent, CiNo, CiNewsAppearsNew, CiGetAllNews, CiAllNews,
		CiNewsMarkRead, CiSetBrowseUsersVisible, CiSetHideDeletedRecords, CiAllContactsLoaded, CiPushMessageReceived,
		CiSetContact, CiShowErrorMessage, CiShowProgress, CiShowListOfFailedCertificates, CiCheckCertificates,
		CiShowUserInfo, CiSetStatusVisible, CiSetLastTimeVisible, CiSetLastTime, CiSetProgress, CiSetError,
		CiSetAddToContactVisible, CiSendMessage, CiOpenContactPage, 
		CiSearchUsers, CiDoAppendUsers, CiReset, CiExpandOU, CiDoLoadOU, CiFetchNextUsers, CiAutologin, CiResend, CiLog,
		CiSetWritePermission, CiSetGroupChatWritePermission, CiSetWhoCanSeeGroupChatNotifications, CiTransferOwnership,
		CiServerSettingsUpdated, CiUpdatePs, CiSetLogin
	}

	/**
	 * Base of every command. The three fields here carry routing data rather than payload.
	 * commandId names the action; complexEndPart and complexName together select the
	 * "belmedex::<key>/<end>" form in CommandFactory.getString. Unlike the payload fields in the
	 * subclasses, they are marked transient.
	 */
	public static abstract class CommandBase
	{
		/**
		 * Set by CommandFactory.Build from the id name, or by the constructors that take an id.
		 * The no-argument constructor leaves it null.
		 */
		public transient CommandId commandId;
		/**
		 * Holds the text after the first "/" of the target when Build sets it. When the
		 * two-argument constructor sets it, it holds the target argument, provided
		 * Utils.checkString accepts that argument. It stays null for commands made with the
		 * id-only or no-argument constructors.
		 */
		public transient String complexEndPart;
		/**
		 * When true, CommandFactory.getString adds the fixed prefix and appends complexEndPart to
		 * the key. Within this file it is set to true only by the two-argument constructor, not by
		 * Build.
		 */
		public transient boolean complexName;

		/**
		 * CommandFactory.Build calls this constructor through reflection and sets commandId and
		 * complexEndPart afterwards.
		 */
		public CommandBase()
		{
		}

		public CommandBase(CommandId id)
		{
			this.commandId = id;
		}

		/**
		 * complexEndPart and complexName are set together or not at all. A target that
		 * Utils.checkString rejects leaves complexEndPart null and complexName false, so getString
		 * then gives only the bare key.
		 */
		public CommandBase(CommandId id, String target)
		{
			this.commandId = id;
			if (Utils.checkString(target))
			{
				complexEndPart = target;
				complexName = true;
			}
		}

		/**
		 * Creates a new JsonSerializer for each call and passes it this object. The output
		 * therefore follows the runtime subclass rather than CommandBase alone. Any serializer
		 * failure reaches the caller as a JsonSerializeException.
		 */
		public String toJsonString() throws JsonSerializeException
		{
			JsonSerializer serializer = new JsonSerializer();
			return serializer.writeJson(this);
		}

		/**
		 * Reads json into this existing instance instead of returning a new one. It passes the
		 * runtime class, so the fields targeted are those of the subclass. This fits an object
		 * from CommandFactory.Build, which already has the right class and routing fields but a
		 * default payload.
		 */
		public void fromJson(String json) throws JsonSerializeException
		{
			JsonSerializer serializer = new JsonSerializer();
			serializer.readJson(this.getClass(), this, json);
		}
	}


	/**
	 * Registered under "VProxyService", the only key in the first group that starts with a capital
	 * letter. Both constructors leave every field at its Java default.
	 */
	public static class VProxyServiceCommand extends CommandBase
	{
		public boolean busy;
		public int progress;
		public int max;
		/**
		 * This target is an ordinary payload field and is separate from complexEndPart; nothing in
		 * this file copies one into the other.
		 */
		public String target;
		public boolean extra_flag;
		public String extra;

		public VProxyServiceCommand()
		{
			super();
		}

		public VProxyServiceCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vopenprofiledialog". Both constructors allocate profiles, so a fresh
	 * instance, including one made by Build, holds an empty list rather than null. The other
	 * object fields start null.
	 */
	public static class VOpenProfileDialogCommand extends CommandBase
	{
		public int mode;
		public String state;
		public String id;
		public String password;
		public String secret;
		public String certificate;
		public String description;
		public String domain;
		public int err_code;
		public String ca_folder;
		public boolean autologin;
		public boolean show_extended;
		public String default_register_url;
		public String default_restore_password_url;

		public int port;

		public ArrayList<String> profiles;

		public VOpenProfileDialogCommand()
		{
			super();
			this.profiles = new ArrayList<String> ();
		}

		public VOpenProfileDialogCommand(CommandId id)
		{
			super(id);
			this.profiles = new ArrayList<String> ();
		}
	}

	/**
	 * Registered as "vsystemicon". It has no lists, and time is a java.util.Date that stays null
	 * until set.
	 */
	public static class VSystemIconCommand extends CommandBase
	{
		public int status;
		public int subcode;
		public String vid;
		public String description;
		public String content;
		public String sender;
		public String creator;
		public Date time;
		public String guid;
		public String title;
		public int visibility;
		public int code;

		public VSystemIconCommand()
		{
			super();
		}

		public VSystemIconCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vselfaccount". server_features is a type nested in the VAccount model, and
	 * both constructors leave it null.
	 */
	public static class VSelfAccountCommand extends CommandBase
	{
		public String id;
		public String nickname;
		public String vid;
		public String vid_md5_hash;
		public VAccount.ServerFeatures server_features;
		public String ip;
		public String ps;
		public String resource;
		public String build_number;
		public int avatar_id;
		public boolean avatar_exists;
		public int private_avatar_id;
		public boolean private_avatar_exists;

		public VSelfAccountCommand()
		{
			super();
		}

		public VSelfAccountCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vselfstatus". It holds only primitives, so a fresh instance reads as inactive
	 * with status and visibility at zero.
	 */
	public static class VSelfStatusCommand extends CommandBase
	{
		public boolean active;
		public int status;
		public int visibility;

		public VSelfStatusCommand()
		{
			super();
		}

		public VSelfStatusCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vapplicationcontroller". Both constructors allocate profile_permissions, but
	 * network_info and device_info start null. is_sip_enabled is set to false explicitly, which is
	 * also the Java default for a boolean field.
	 */
	public static class VApplicationControllerCommand extends CommandBase
	{
		public String vid;
		public ArrayList<VAccount.ProfilePermission> profile_permissions;
		public boolean is_fs_encrypted;
		public boolean restart;
		public boolean close_myself;
		public boolean locked;
		public String message;
		public String filepath;
		/**
		 * A payload field, separate from CommandBase.complexEndPart.
		 */
		public String target;
		public String resource;
		public VNetworkInfo network_info;
		public VDeviceInfo device_info;
		public boolean is_sip_enabled = false;

		public VApplicationControllerCommand()
		{
			super();
			this.profile_permissions = new ArrayList<VAccount.ProfilePermission> ();
		}

		public VApplicationControllerCommand(CommandId id)
		{
			super(id);
			this.profile_permissions = new ArrayList<VAccount.ProfilePermission> ();
		}
	}

	/**
	 * A plain value class, not a CommandBase, so it has no key in sClassMap. In this file it
	 * appears only as VApplicationControllerCommand.device_info.
	 */
	public static class VDeviceInfo
	{
		public boolean is_phone;
		public boolean is_interactive;
		public boolean is_tablet_with_earpiece;

		public VDeviceInfo()
		{
		}
	}

	/**
	 * Also a plain value class without a key of its own. In this file it appears only as
	 * VApplicationControllerCommand.network_info.
	 */
	public static class VNetworkInfo
	{
		/**
		 * network_type below is declared as an int, not as a Type. This enum is not tied to that
		 * field by anything in this file.
		 */
		public static enum Type
		{
			TYPE_NOT_SET,
			TYPE_MOBILE,
			TYPE_WIFI
		}

		public boolean is_network_connected;
		public boolean is_roaming;
		public int network_type;

		public VNetworkInfo()
		{
		}
	}

	/**
	 * Registered as "vcontactlist". Both constructors allocate the same seven lists: contacts,
	 * groups, notifications, statuses, vids, last_records and contacts_to_update. files has no
	 * allocation in either constructor and stays null, as do contact and last_history_rec.
	 */
	public static class VContactListCommand extends CommandBase
	{
		public boolean avatar_exists;
		public int avatar_id;
		public boolean enable;
		public String guid;
		public String nick;
		public String name;
		public int status;
		public String vid;
		public String avatar_filename;
		public boolean remove_files_after_send;
		public ArrayList<String> files;
		public ArrayList<String> vids;
		public boolean stick_personal_notification;
		public boolean private_avatar_exists;
		public int private_avatar_id;
		public String loader_tag;
		public String image_tag;
		public String code;
		public String phone;
		public int rx_event_seqnum;
		public int visibility;
		public int read_event_ver;
		public int last_event_ver;
		public int rx_event_read_seqnum;
		public int contacts_count;
		public int online_count;
		public int index;
		public String mode;
		public boolean blacklist;
		public int notify_code;

		public ArrayList<VContactList.ContactItem> contacts;
		public ArrayList<VContactList.GroupItem> groups;
		public ArrayList<VContactList.ContactNotification> notifications;
		public ArrayList<VContactList.ContactStatus> statuses;
		public ArrayList<VHistoryRecordContainer> last_records;
		public VContactList.ContactItem contact;
		public ArrayList<VContactList.ContactItem> contacts_to_update;
		public VHistoryRecord last_history_rec;

		public String content;

		public VContactListCommand()
		{
			super();
			this.contacts = new ArrayList<VContactList.ContactItem> ();
			this.groups = new ArrayList<VContactList.GroupItem> ();
			this.notifications = new ArrayList<VContactList.ContactNotification>();
			this.statuses = new ArrayList<VContactList.ContactStatus>();
			this.vids = new ArrayList<String> ();

			this.last_records = new ArrayList<VHistoryRecordContainer>();
			this.contacts_to_update = new ArrayList<VContactList.ContactItem>();

		}

		public VContactListCommand(CommandId id)
		{
			super(id);
			this.contacts = new ArrayList<VContactList.ContactItem> ();
			this.groups = new ArrayList<VContactList.GroupItem> ();
			this.notifications = new ArrayList<VContactList.ContactNotification>();
			this.statuses = new ArrayList<VContactList.ContactStatus>();
			this.vids = new ArrayList<String> ();

			this.last_records = new ArrayList<VHistoryRecordContainer>();
			this.contacts_to_update = new ArrayList<VContactList.ContactItem>();
		}
	}

	/**
	 * Registered as "VHistoryView". All three constructors allocate records, records_guids,
	 * receivers and records_flags, while record stays null. Only the two-argument form can mark
	 * the command as complex.
	 */
	public static class VHistoryViewCommand extends CommandBase
	{
		public String guid;
		public String last_visible_guid;
		public String first_visible_guid;
		public int records_page;
		public String path;
		public String server_id;
		public String record_guid;
		public String creator_fs_id;
		public ArrayList<String> records_guids;
		public ArrayList<String> receivers;
		public String forward_to;

		public VHistoryRecord record;
		public int command_code;
		public int answer;
		public int auth;
		public String content;

		public ArrayList<VHistoryRecord.VRecordFlagsInfo> records_flags;
		public ArrayList<VHistoryRecord> records;

		public VHistoryViewCommand()
		{
			super();
			records = new ArrayList<VHistoryRecord>();
			records_guids = new ArrayList<String>();
			receivers = new ArrayList<String>();
			records_flags = new ArrayList<VHistoryRecord.VRecordFlagsInfo>();
		}

		public VHistoryViewCommand(CommandId id)
		{
			super(id);
			records = new ArrayList<VHistoryRecord>();
			records_guids = new ArrayList<String>();
			receivers = new ArrayList<String>();
			records_flags = new ArrayList<VHistoryRecord.VRecordFlagsInfo>();
		}

		public VHistoryViewCommand(CommandId id, String complexPart)
		{
			super(id, complexPart);
			records = new ArrayList<VHistoryRecord>();
			records_guids = new ArrayList<String>();
			receivers = new ArrayList<String>();
			records_flags = new ArrayList<VHistoryRecord.VRecordFlagsInfo>();
		}
	}

	/**
	 * Registered as "VHistory". No constructor allocates vtext, so it is null until it is filled.
	 */
	public static class VHistoryCommand extends CommandBase
	{
		public ArrayList<RecordFormatElement> vtext;
		public String guid;
		public String server_id;
		public String creator_fs_id;

		public int command_code;
		public int answer;
		public int auth;
		public String content;

		public VHistoryCommand()
		{
			super();
		}

		public VHistoryCommand(CommandId id)
		{
			super(id);
		}

		public VHistoryCommand(CommandId id, String target)
		{
			super(id, target);
		}
	}

	/**
	 * Registered as "vcallsincomingui". avatar holds raw bytes and is null unless set. target is
	 * payload, kept apart from complexEndPart.
	 */
	public static class VCallsIncomingCommand extends CommandBase
	{
		public String target;
		public String peer;
		public String nick;
		public byte[] avatar;
		public boolean withvideo;
		public boolean direct_tunnel;

		public VCallsIncomingCommand()
		{
			super();
		}

		public VCallsIncomingCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vcallsui". It holds only primitives and strings, so no constructor needs to
	 * allocate anything.
	 */
	public static class VCallsCommand extends CommandBase
	{
		public int conference_status;
		public boolean conference_hold;
		public String conference_msg;
		public String voice_mode;
		public boolean is_phone;
		public boolean withvideo;
		public boolean speaker_muted;
		public boolean microphone_muted;
		public boolean speaker;

		public VCallsCommand()
		{
			super();
		}

		public VCallsCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vcallsparticipant". It has no id-only constructor, so code that creates one
	 * by hand passes a target. That makes the command complex whenever Utils.checkString accepts
	 * the target.
	 */
	public static class VCallsParticipantCommand extends CommandBase
	{
		public String user_id;
		public byte[] avatar;
		public String peer;
		public String nick;
		public String status;
		public String duration;
		public long start_time;
		public boolean hold;

		public boolean inconference;
		public boolean direct_tunnel;
		public boolean active;
		public String dialer_button_code;
		public boolean finish_enabled;
		public boolean incoming;
		public boolean peer_hold;
		public boolean recording;
		public boolean accepted;
		public boolean withvideo;

		public VCallsParticipantCommand()
		{
			super();
		}

		public VCallsParticipantCommand(CommandId id, String target)
		{
			super(id, target);
		}
	}

	/**
	 * Registered as "vunlockdialog". code and result start null.
	 */
	public static class VUnlockDialogCommand extends CommandBase
	{
		public String code;
		public String result;

		public VUnlockDialogCommand()
		{
			super();
		}

		public VUnlockDialogCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vfilescopy". It holds two progress pairs, total and current, each given as an
	 * int count with an int maximum, all starting at zero.
	 */
	public static class VFilesCopyCommand extends CommandBase
	{
		public int total_progress;
		public int total_max;
		public int current_progress;
		public int current_max;
		public String current_file;

		public VFilesCopyCommand()
		{
			super();
		}

		public VFilesCopyCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "VMessageBox". Like VCallsParticipantCommand, it has no id-only constructor.
	 * buttons is set to 0 explicitly, the same value an int field gets by default.
	 */
	public static class VMessageBoxCommand extends CommandBase
	{
		public String title;
		public String message;
		public int type;
		public int buttons = 0;
		public boolean showdontask;

		public VMessageBoxCommand()
		{
			super();
		}

		public VMessageBoxCommand(CommandId id, String target)
		{
			super(id, target);
		}
	}

	/**
	 * Registered as "vsynch". current and total start at zero.
	 */
	public static class VSynchCommand extends CommandBase
	{
		public int current;
		public int total;

		public VSynchCommand()
		{
			super();
		}

		public VSynchCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vasknewsecretdialog", a different key and class from "vasksecretdialog".
	 */
	public static class VAskNewSecretCommand extends CommandBase
	{
		public String error;
		public String secret;

		public VAskNewSecretCommand()
		{
			super();
		}

		public VAskNewSecretCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vnetworkerrorswatcher". Its only payload is password, which starts null.
	 */
	public static class VNetworkErrorsWatcherCommand extends CommandBase
	{
		public String password;

		public VNetworkErrorsWatcherCommand()
		{
			super();
		}

		public VNetworkErrorsWatcherCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vnewprofiledialog". state and status use the nested enums and start null on a
	 * fresh instance, not none or invisible. Readers must handle null as well as the enum values.
	 */
	public static class VNewProfileDialogCommand extends CommandBase
	{
		public static enum State
		{
			/**
			 * none is an ordinary constant and is distinct from a null state field.
			 */
			none,
			select_mode,
			generate_keys,
			enter_secret,
			creating_profile,
			fatal_error,
			change_keys
		}

		public static enum Status
		{
			invisible,
			info,
			error
		}

		public State state;
		public Status status;
		public String description;
		public String key;
		public String ca;
		public String salg;
		public String halg;
		public String aalg;
		public String secret;
		public String vid;
		public String repeat_secret;
		public String profile_folder;
		public boolean profile_folder_enabled;

		/**
		 * The only numeric field in the class; it starts at zero.
		 */
		public int aalg_key_size;

		public VNewProfileDialogCommand()
		{
			super();
		}

		public VNewProfileDialogCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vaddcontact". found_result starts at zero, and the string fields start null.
	 */
	public static class VAddContactCommand extends CommandBase
	{
		public String vid;
		public boolean ask_auth;
		public String auth_msg;
		public String question;
		public String answer;
		public int found_result;
		public String found_details;

		public VAddContactCommand()
		{
			super();
		}

		public VAddContactCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vasksecretdialog". Its single payload field, secret_or_code, starts null.
	 */
	public static class VAskSecretDialogCommand extends CommandBase
	{
		public String secret_or_code;

		public VAskSecretDialogCommand()
		{
			super();
		}

		public VAskSecretDialogCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered under the key that holds both "/" and "::". A command built from that key by
	 * Build gets the text after the "/" as complexEndPart, while complexName stays false.
	 */
	public static class VContactSecurityCommand extends CommandBase
	{
		public int visibility;
		public boolean hide;
		public int force_status;
		public String hidden_mode_code;
		public boolean hidden_mode;
		public boolean blacklist;
		public boolean direct_tunnel;
		public boolean force_status_enabled;
		public boolean burning_mode;
		public int burning_period;
		public int group_chat_write_permission;
		public int who_can_see_group_chat_notifications;

		public boolean forum_invite_enabled;
		public boolean forum_invite_by_moder_only;
		public int forum_mediaconf_active_mode;
		public boolean global_burning_mode;
		public int global_burning_period;

		public boolean is_read_confirmation_enabled;

		public VContactSecurityCommand()
		{
			super();
		}

		public VContactSecurityCommand(CommandId id, String target)
		{
			// The target becomes complexEndPart when Utils.checkString accepts it. A complex name
			// from getString is then built from this class's key,
			// "VSecurity/belmedex::VContactPage".
			super(id, target);
		}
	}

	/**
	 * Registered as "vaccountsecurity". The TARGET_PARAM constants are plain string values.
	 */
	public static class VAccountSecurityCommand extends CommandBase
	{
		public static final String TARGET_PARAM_PASSWORD = "password";
		public static final String TARGET_PARAM_SECRET = "secret";
		public static final String TARGET_PARAM_PASSWORD_MANAGER_MODE = "passwordmanager_mode";
		public static final String TARGET_PARAM_MESSAGES_BURNING_MODE = "messages_burning_mode";
		public static final String TARGET_PARAM_MESSAGES_BURNING_PERIOD = "messages_burning_period";
		public static final String TARGET_PARAM_CONTACTLIST_ADD_MODE = "contactlist_add_mode";
		public static final String TARGET_PARAM_CONTACTLIST_RX_EVENTS_MODE = "contactlist_rx_events_mode";
		public static final String TARGET_PARAM_HIDE_IP = "hide_ip";
		public static final String TARGET_PARAM_LOCK_CODE = "lock_code";
		/**
		 * The values of LOCK_INACTIVITY_PERIOD and LOGOUT_INACTIVITY_PERIOD are spelled
		 * "incativity". Refer to the constants rather than retyping these strings.
		 */
		public static final String TARGET_PARAM_LOCK_INACTIVITY_PERIOD = "lock_incativity_period";
		public static final String TARGET_PARAM_FAKE_MODE = "fake_mode";
		public static final String TARGET_PARAM_READ_CONFIRMATION_MODE = "read_confirmation_mode";
		public static final String TARGET_PARAM_LOGOUT_INACTIVITY_PERIOD = "logout_incativity_period";
		public static final String TARGET_PARAM_LOGOUT_OFFLINE_PERIOD = "logout_offline_period";

		/**
		 * A payload field, separate from CommandBase.complexEndPart.
		 */
		public String target;
		public String message;
		public String old_password;
		public String new_password;
		public String secret;
		public String fake_secret;
		public boolean status;
		public boolean change_keys_forbidden;
		public boolean change_security_forbidden;
		public boolean autologout_inactivity_enabled;
		public boolean autologout_offline_enabled;
		public int autologout_inactivity_period;
		public int autologout_offline_period;
		/**
		 * Both flags are set to false explicitly, which matches the default.
		 */
		public boolean sc_is_password = false;
		public boolean is_check_certificates_supported = false;

		public int unlock_code_type;
		public String unlock_fast_code;
		public boolean lock_inactivity_enabled;
		public int lock_inactivity_period;
		public int fake_mode;

		/**
		 * None of the five settings objects is allocated by either constructor; each stays null
		 * until filled.
		 */
		public VAccountSecurity.ContactListSettings contactlist_settings;
		public VAccountSecurity.PasswordManagerSettings passwordmanager_settings;
		public VAccountSecurity.BurningModeSettings burning_mode_settings;
		public VAccountSecurity.HideIPSettings hide_ip_settings;
		public VAccountSecurity.ReadConfirmationSettings read_confirmation_settings;

		public VAccountSecurityCommand()
		{
			super();
		}

		public VAccountSecurityCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "VContactPage". participants is allocated at its declaration, so every
	 * constructor, including the no-argument one that Build uses, starts with an empty list.
	 * files, vids and vtext have no initializer and start null.
	 */
	public static class VContactPageCommand extends CommandBase
	{
		public int answer;
		public int auth;
		public int command_code;
		public String content;

		public int seqnum;
		public int write_permission;
		public int presentation_mode;
		public boolean active;
		public boolean moderator;
		public String file;
		public ArrayList<String> files;
		public String guid;
		public String server_id;
		public String decrypted_file;
		public String creator_fs_id;
		public ArrayList<RecordFormatElement> vtext;
		public String voice_mode;
		public ArrayList<String> vids;
		public String vid;
		public String user_id;
		public String peer_is_typing;
		public String peers_are_typing;
		public boolean typing;
		public boolean peer_typing = false;
		public boolean is_last_seen_visible = false;
		public long last_seen_time;
		public boolean calling_mode;
		public String dialer_button_code;

		public String forum_id;
		public String forum_name;
		public String forum_key;
		public String forum_access_code;
		public boolean is_media_conference_running;
		public boolean history_mode;
		public ArrayList<VContactPage.Participant> participants = new ArrayList<VContactPage.Participant>();
		/**
		 * Starts true, unlike peer_typing and is_last_seen_visible, which are set to false
		 * explicitly.
		 */
		public boolean hide_deleted_records_enable = true;

		public VContactPageCommand()
		{
			super();
		}

		public VContactPageCommand(CommandId id, String target)
		{
			// The target becomes complexEndPart when Utils.checkString accepts it. With the target
			// "abc", getString gives "belmedex::VContactPage/abc".
			super(id, target);
		}
	}

	/**
	 * Registered as "VHistoryNavigation". The two-argument constructor's target goes to
	 * complexEndPart, not to the target field declared here, so the two can hold different values.
	 */
	public static class VHistoryNavigationCommand extends CommandBase
	{
		public String guid;
		public int page;
		public int pages_count;
		public int current_page;
		public int period;
		public int sync_period;
		public String target;
		public int records_per_page;
		public Date date_from;
		public Date date_to;
		public String string_to_search;
		public String tmp_warning;

		public VHistoryNavigationCommand()
		{
			super();
		}

		public VHistoryNavigationCommand(CommandId id)
		{
			super(id);
		}

		public VHistoryNavigationCommand(CommandId id, String target)
		{
			super(id, target);
		}
	}

	/**
	 * Registered as "vrecentfiles". file starts null under both constructors.
	 */
	public static class VRecentFilesCommand extends CommandBase
	{
		public String creator_fs_id;
		public String guid;
		public String server_id;
		public VHistoryRecord.VFSItem file;


		public VRecentFilesCommand()
		{
			super();
		}

		public VRecentFilesCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vfilemanager". Both constructors allocate files, while file stays null.
	 */
	public static class VFileManagerCommand extends CommandBase
	{
		public String vid;
		public String creator_fs_id;
		public ArrayList<VHistoryRecord.VFSItem> files;
		public String guid;
		public String server_id;
		public String decrypted_file;
		public String virtual_path;
		public VHistoryRecord.VFSItem file;
		public boolean is_all_files;

		public VFileManagerCommand()
		{
			super();
			this.files = new ArrayList<VHistoryRecord.VFSItem>();
		}

		public VFileManagerCommand(CommandId id)
		{
			super(id);
			this.files = new ArrayList<VHistoryRecord.VFSItem>();
		}
	}

	/**
	 * Registered as "vcontactimages". It has the same fields as VFileManagerCommand except
	 * is_all_files, and both constructors likewise allocate files.
	 */
	public static class VContactImagesCommand extends CommandBase
	{
		public String vid;
		public String creator_fs_id;
		public ArrayList<VHistoryRecord.VFSItem> files;
		public String guid;
		public String server_id;
		public String decrypted_file;
		public String virtual_path;
		public VHistoryRecord.VFSItem file;

		public VContactImagesCommand()
		{
			super();
			this.files = new ArrayList<VHistoryRecord.VFSItem>();
		}

		public VContactImagesCommand(CommandId id)
		{
			super(id);
			this.files = new ArrayList<VHistoryRecord.VFSItem>();
		}
	}

	/**
	 * Registered as "vpasswordmanager". The no-argument constructor has no explicit super() call,
	 * but Java inserts one, so CommandBase() still runs. Both constructors allocate directories
	 * and records, while record and directory stay null.
	 */
	public static class VPasswordManagerCommand extends CommandBase
	{
		public ArrayList<VPasswordManager.Directory> directories;
		public ArrayList<VPasswordManager.Record> records;
		public VPasswordManager.Record record;
		public VPasswordManager.Directory directory;
		public boolean with_records;
		public boolean with_directories;
		public boolean active;
		public String password;

		public VPasswordManagerCommand()
		{
			directories = new ArrayList<VPasswordManager.Directory>();
			records = new ArrayList<VPasswordManager.Record>();
		}

		public VPasswordManagerCommand(CommandId id)
		{
			super(id);
			directories = new ArrayList<VPasswordManager.Directory>();
			records = new ArrayList<VPasswordManager.Record>();
		}
	}

	/**
	 * Registered as "VContact". Apart from the no-argument constructor, it can only be created
	 * with a target. password_record starts null.
	 */
	public static class VContactCommand extends CommandBase
	{
		public int visibility;
		public int notification_mode;
		public String guid;
		public String name;
		public boolean burning_mode;
		public boolean history_mode;
		public boolean blacklist;
		public int burning_period;
		public boolean direct_tunnel;
		public boolean is_visible_in_recent;
		public String server_id;
		public VPasswordManager.Record password_record;

		public VContactCommand()
		{
			super();
		}

		public VContactCommand(CommandId id, String target)
		{
			super(id, target);
		}
	}

	/**
	 * Registered as "vsetsmsphonedialog". progress is a boolean flag here, not a count.
	 */
	public static class VSetSmsPhoneDialogCommand extends CommandBase
	{
		public int state;
		public String error;
		public String description;
		public boolean progress;
		public String phone_number;
		public String secret_sms_code;
		public String secret_pin_code;
		public String new_secret_pin_code;
		public String repeat_secret_pin_code;
		public String received_code;
		public boolean use_pin;

		public VSetSmsPhoneDialogCommand()
		{
			super();
		}

		public VSetSmsPhoneDialogCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vasksmscodedialog". state starts at zero, and the strings start null.
	 */
	public static class VAskSmsCodeDialogCommand extends CommandBase
	{
		public int state;
		public String error;
		public String sms_code;
		public String description;

		public VAskSmsCodeDialogCommand()
		{
			super();
		}

		public VAskSmsCodeDialogCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "VContactInfo". The empty no-argument constructor still runs CommandBase()
	 * implicitly. Both avatar byte arrays and both VCard fields start null.
	 */
	public static class VContactInfoCommand extends CommandBase
	{
		public String vid;
		public VCard vcard;
		public byte[] avatar;
		public boolean update_avatar;

		public VAccountName name;
		public String nick;

		public VAccountName custom_name;
		public String custom_nick;
		public VCard custom_vcard;
		public byte[] custom_avatar;
		public boolean is_custom_avatar;

		public VContactInfoCommand()
		{
		}

		public VContactInfoCommand(CommandId id, String target)
		{
			super(id, target);
		}
	}

	/**
	 * Registered as "vaccountinfo". Like VContactInfoCommand, it carries raw avatar bytes, plus an
	 * avatar_id and an avatar_exists flag.
	 */
	public static class VAccountInfoCommand extends CommandBase
	{
		public String vid;
		public VCard vcard;
		public byte[] avatar;
		public boolean avatar_exists;

		public int avatar_id;
		public boolean update_avatar;

		public VAccountName name;
		public String nick;

		public VAccountInfoCommand()
		{
		}

		public VAccountInfoCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vsoundnotification". Both constructors allocate params, so
	 * params.contact_page_active reads false on a fresh instance instead of throwing.
	 */
	public static class VSoundNotificationCommand extends CommandBase
	{
		public static class ExtraParams
		{
			public boolean contact_page_active = false;

			public ExtraParams()
			{
			}
		}

		public String filename;
		public boolean force;
		public boolean can_vibrate;
		public boolean play_once;

		public ExtraParams params;

		public VSoundNotificationCommand()
		{
			super();
			this.params = new ExtraParams();
		}

		public VSoundNotificationCommand(CommandId id)
		{
			super(id);
			this.params = new ExtraParams();
		}
	}

	/**
	 * Registered as "vnotification", a key separate from "vnotificationmanager" with its own
	 * class.
	 */
	public static class VNotificationActivatedCommand extends CommandBase
	{
		public String title;
		public String text;
		public String type;
		public String url;

		public VNotificationActivatedCommand()
		{
		}

		public VNotificationActivatedCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "voptions". The three nested option classes are plain value types without
	 * keys. Each options field starts null under both constructors.
	 */
	public static class VOptionsCommand extends CommandBase
	{
		/**
		 * Also used as the proxy_options type in VSocks5DialogCommand and VHttpClientCommand, so a
		 * change here affects all three.
		 */
		public static class VProxyOptions
		{
			public boolean enable;
			public String host;
			public int port;
			public String proxy;
			public String user;
			public String password;

			public VProxyOptions()
			{
			}
		}

		public static class VNetworkOptions
		{
			public String host;
			public int port;
			/**
			 * fallback_ports is a String, while the other port fields are ints.
			 */
			public String fallback_ports;
			public int min_port;
			public int max_port;
			public boolean use_fallback_ports;
			public boolean is_default_port_range;
			public boolean is_default_server;
			public String server_certificate;
			public String server_ca;

			public VNetworkOptions()
			{
			}
		}

		public static class VFileStorageOptions
		{
			/**
			 * autoload_files_network_type below is an int, not this enum. This file does not tie
			 * the two together.
			 */
			public static enum AutoLoadNetworkType
			{
				WIFI_ONLY,
				WIFI_OR_CELLULAR_NETWORK
			}

			public boolean fs_encrypted;
			public boolean autoload_files;
			public boolean autoload_files_when_roaming;
			public int autoload_files_network_type;

			public VFileStorageOptions()
			{
			}
		}

		public String belmedex_version;
		public String build_number;
		public boolean can_vibrate;
		public boolean show_app_icon;
		public String def_sound_notification_mode;
		public int sync_period;
		public VProxyOptions proxy_options;
		public VNetworkOptions network_options;
		public String debug_modules;
		public int debug_level;
		public VFileStorageOptions file_storage_options;

		public VOptionsCommand()
		{
		}

		public VOptionsCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vsocks5dialog". proxy_options shares its type with VOptionsCommand and starts
	 * null.
	 */
	public static class VSocks5DialogCommand extends CommandBase
	{
		public VOptionsCommand.VProxyOptions proxy_options;

		public VSocks5DialogCommand()
		{
		}

		public VSocks5DialogCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vserversettingsdialog". port and default_port are separate ints, and both
	 * start at zero.
	 */
	public static class VServerSettingsDialogCommand extends CommandBase
	{
		public String host;
		public int port;
		public int default_port;

		public String access_code;

		public boolean progress;
		public String progress_message;
		public boolean error;
		public String error_message;

		public VServerSettingsDialogCommand()
		{
		}

		public VServerSettingsDialogCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vmemories". record and vtext are not allocated and start null.
	 */
	public static class VMemoriesCommand extends CommandBase
	{
		public String guid;
		public String vid;
		public String text;
		public String title;
		public String content;
		public int lid;
		public int gid;
		public VHistoryRecord record;
		public ArrayList<RecordFormatElement> vtext;

		public VMemoriesCommand()
		{
		}

		public VMemoriesCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vaudioplayer". file_duration and duration are separate ints, both starting at
	 * zero.
	 */
	public static class VAudioPlayerCommand extends CommandBase
	{
		public boolean paused;
		public String file_name;
		public int file_duration;
		public int duration;
		public boolean speaker;
		public boolean visible;

		public VAudioPlayerCommand()
		{
		}

		public VAudioPlayerCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vaudiorecorder". running starts false and duration starts at zero.
	 */
	public static class VAudioRecorderCommand extends CommandBase
	{
		public boolean running;
		public int duration;

		public VAudioRecorderCommand()
		{
		}

		public VAudioRecorderCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vfsencryptedmanager". All of its fields are strings that start null.
	 */
	public static class VFSEncryptedManagerCommand extends CommandBase
	{
		public String history_record_guid;
		public String server_id;
		public String file_guid;
		public String tag;
		public String decrypted_file;
		public String root_for_decrypted_file;

		public VFSEncryptedManagerCommand()
		{
			super();
		}

		public VFSEncryptedManagerCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vtempfileloader". All of its fields are strings that start null.
	 */
	public static class VTempFileLoaderCommand extends CommandBase
	{
		public String filename;
		public String temp_files_dir;
		public String creator_fs_guid;
		public String record_guid;
		public String vid;

		public VTempFileLoaderCommand()
		{
			super();
		}

		public VTempFileLoaderCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vcalendarmanager", which differs from the class name. The three lists are
	 * allocated at their declarations, so they exist under both constructors. The task_assigned
	 * filters are strings, while the other filters are ints.
	 */
	public static class VCalendarCommand extends CommandBase
	{
		public int calendar_month;
		public int calendar_year;
		public int display_range;
		public int displayed_event_types;
		public String guid;
		public VReminderRecord reminder;
		public int reminder_activate_filter;
		public int reminder_creator_filter;
		public int reminder_type_filter;
		public String tag;
		public String task_assigned_by_filter;
		public String task_assigned_to_filter;
		public int task_priority_filter;
		public int task_status_filter;
		public ArrayList<VTaskRecord> tasks = new ArrayList<VTaskRecord>();
		public ArrayList<VReminderRecord> reminders = new ArrayList<VReminderRecord>();
		public ArrayList<VCalendar.DayEvent> month_events = new ArrayList<VCalendar.DayEvent>();

		public VCalendarCommand()
		{
		}

		public VCalendarCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vremindershandler". It holds both a reminder object and a separate
	 * reminder_guid string.
	 */
	public static class VRemindersHandlerCommand extends CommandBase
	{
		public String guid;
		public VReminderRecord reminder;
		public String reminder_guid;

		public VRemindersHandlerCommand()
		{
		}

		public VRemindersHandlerCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "VCallUI". It can only be created by hand with a target, which makes it
	 * complex when the target is accepted.
	 */
	public static class VPVideoCallCommand extends CommandBase
	{
		public int mixer_id;
		public boolean microphone_muted;
		public boolean speaker_muted;

		public int width;
		public int height;

		public VPVideoCallCommand()
		{
			super();
		}

		public VPVideoCallCommand(CommandId id, String target)
		{
			super(id, target);
		}
	}

	/**
	 * Registered as "VConferenceCallUI". It has the same fields as VPVideoCallCommand plus peer_id
	 * and peer_nick.
	 */
	public static class VPVideoConferenceCallCommand extends CommandBase
	{
		public int mixer_id;
		public boolean microphone_muted;
		public boolean speaker_muted;

		public int width;
		public int height;

		public String peer_id;
		public String peer_nick;

		public VPVideoConferenceCallCommand()
		{
			super();
		}

		public VPVideoConferenceCallCommand(CommandId id, String target)
		{
			super(id, target);
		}
	}

	/**
	 * Registered as "vforumusers". user starts null.
	 */
	public static class VForumUsersCommand extends CommandBase
	{
		public VForumUser user;
		public String forum_id;

		public VForumUsersCommand()
		{
		}

		public VForumUsersCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vsubscriptions", with a plural key. Only the id constructor creates
	 * subscription; the no-argument one that Build uses leaves it null.
	 */
	public static class VSubscriptionCommand extends CommandBase
	{
		public VSubscriptions.VSubscriptionItem subscription;
		public double balance;
		public String currency;
		public String base_url;
		public String affiliate_referrer;

		public VSubscriptionCommand()
		{
			super();
		}

		public VSubscriptionCommand(CommandId id)
		{
			super(id);
			// A new item is created here, and three of its flags are then set to false.
			subscription = new VSubscriptions.VSubscriptionItem();
			this.subscription.encrypt_local_history_enabled=false;
			this.subscription.encrypt_local_fs_enabled=false;
			this.subscription.view_self_connections_enabled = false;
		}
	}

	/**
	 * Registered as "VNewsManager". Its only payload is html.
	 */
	public static class VNewsManagerCommand extends CommandBase
	{
		public String html;

		public VNewsManagerCommand()
		{
		}

		public VNewsManagerCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vnotificationmanager". time is a String here, unlike the Date fields in other
	 * commands.
	 */
	public static class VNotificationManagerCommand extends CommandBase
	{
		public String type;
		public String title;
		public String description;
		public String text;
		public String time;
		public String url;
		public boolean can_vibrate;
		public String conference_id;
		public String reminder_guid;
		public boolean is_reminder_mode_fixed_date;

		public VNotificationManagerCommand()
		{
		}

		public VNotificationManagerCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vstartdialog". progress is a String here, not a number or flag.
	 */
	public static class VStartDialogCommand extends CommandBase
	{
		public int state;
		public String error_message;
		public boolean enable_error_message;
		public String progress;
		public boolean enable_progress;
		public boolean enable_description;
		public String description;

		public String local_file_path;
		public String web_address;
		public String vid;
		public String code;
		public boolean is_editable;
		public boolean selected_remote_config_file;
		public int selected_server;

		public VStartDialogCommand()
		{
			super();
		}

		public VStartDialogCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vhttpclient". Both constructors allocate parameters and
	 * dns_srv_response_content, while proxy_options stays null.
	 */
	public static class VHttpClientCommand extends CommandBase
	{
		public String url;
		public HashMap<String, String> parameters;
		public VOptionsCommand.VProxyOptions proxy_options;
		public String pem;

		public boolean is_error;
		public String http_response_content;
		public ArrayList<VHttpClient.DnsSrvRecord> dns_srv_response_content;
		public String dns_srv_name;

		public VHttpClientCommand()
		{
			super();
			this.parameters = new HashMap<String, String>();
			this.dns_srv_response_content = new ArrayList<VHttpClient.DnsSrvRecord>();
		}

		public VHttpClientCommand(CommandId id)
		{
			super(id);
			this.parameters = new HashMap<String, String>();
			this.dns_srv_response_content = new ArrayList<VHttpClient.DnsSrvRecord>();
		}
	}

	/**
	 * Registered as "vmediaconferenceui". start_time is a long and starts at zero.
	 */
	public static class VMediaConferenceCommand extends CommandBase
	{
		public int status;
		public String title;
		public String conference_id;
		public int self_state;
		public long start_time;
		public boolean is_moderator;
		public boolean hold;

		public VMediaConferenceCommand()
		{
			super();
		}

		public VMediaConferenceCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vmediaconferenceparticipant". Apart from the no-argument constructor, it can
	 * only be created with a target.
	 */
	public static class VMediaConferenceParticipantUICommand extends CommandBase
	{
		public String id;
		public String user;
		public String session_id;
		public String display_name;
		public String display_state;
		public int state;
		public boolean active;
		public boolean is_moderator;
		public boolean is_moderator_of_the_conference;
		public boolean is_owner;
		public String conference_id;

		public VMediaConferenceParticipantUICommand()
		{
			super();
		}

		public VMediaConferenceParticipantUICommand(CommandId id, String target)
		{
			super(id, target);
		}
	}

	/**
	 * Registered as "vpushnotifications". token and str start null.
	 */
	public static class VPushNotificationsCommand extends CommandBase
	{
		public String token;
		public String str;

		public VPushNotificationsCommand()
		{
		}

		public VPushNotificationsCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vaskpassworddialog"; the class name repeats "Command".
	 */
	public static class VAskPasswordCommandCommand extends CommandBase
	{
		public String password;

		public VAskPasswordCommandCommand()
		{
			super();
		}

		public VAskPasswordCommandCommand(CommandId id)
		{
			super(id);
		}
	}

	/**
	 * Registered as "vsearchcontacts". Both constructors allocate search_fields, directories and
	 * users.
	 */
	public static class VSearchContactsCommand extends CommandBase
	{
		public String login;
		public String auth_message;
		public String first_name;
		public String middle_name;
		public String last_name;

		public String search_query;
		public int max_auth_message_length;
		public int search_category;
		public ArrayList<VSearchContacts.SearchCategory> search_fields;
		public boolean is_ldap_enabled;
		public String parent_directory;
		public boolean handle_disconnected;
		public boolean has_more;
		public boolean with_not_in_ldap_dir;

		public String answer;
		public boolean is_answer_matched;

		public ArrayList<VSearchContacts.Directory> directories;
		public ArrayList<VSearchContacts.User> users;

		public boolean searching_users;
		public boolean loading_dirs;
		public boolean adding_users;
		public int max_add_users_count;

		public String base_dn;
		public String avatar_filename;

		public VSearchContactsCommand()
		{
			super();
			this.search_fields = new ArrayList<VSearchContacts.SearchCategory>();
			this.directories = new ArrayList<VSearchContacts.Directory>();
			this.users = new ArrayList<VSearchContacts.User>();
		}

		public VSearchContactsCommand(CommandId id)
		{
			super(id);
			this.search_fields = new ArrayList<VSearchContacts.SearchCategory>();
			this.directories = new ArrayList<VSearchContacts.Directory>();
			this.users = new ArrayList<VSearchContacts.User>();
		}
	}

	/**
	 * Registered as "vusersbrowser". Both constructors allocate ou_list and users.
	 */
	public static class VUsersBrowserCommand extends CommandBase
	{
		public int mode;
		public String error;
		public ArrayList<VUsersBrowser.User> users;
		public ArrayList<VUsersBrowser.OU> ou_list;
		public String root_ou;
		public boolean can_fetch_more_users;
		public String text;

		public String ou;
		public String avatar_filename;
		public String login;

		public VUsersBrowserCommand()
		{
			super();
			this.ou_list = new ArrayList<VUsersBrowser.OU>();
			this.users = new ArrayList<VUsersBrowser.User>();
		}

		public VUsersBrowserCommand(CommandId id)
		{
			super(id);
			this.ou_list = new ArrayList<VUsersBrowser.OU>();
			this.users = new ArrayList<VUsersBrowser.User>();
		}
	}

	/**
	 * Registered as "vchecknews". Both constructors allocate news_all as an empty HashMap.
	 */
	public static class VCheckNewsCommand extends CommandBase
	{
		public HashMap<String, VNewsInfo> news_all;

		public VCheckNewsCommand()
		{
			super();
			news_all = new HashMap<String, VNewsInfo>();
		}

		public VCheckNewsCommand(CommandId id)
		{
			super(id);
			news_all = new HashMap<String, VNewsInfo>();
		}
	}

	/**
	 * Registered as "vcheckcertificates". Both constructors allocate contacts.
	 */
	public static class VCheckCertificatesCommand extends CommandBase
	{
		public boolean enable;
		public String text;
		public ArrayList<VContactList.ContactItem> contacts;

		public VCheckCertificatesCommand()
		{
			super();
			contacts = new ArrayList<VContactList.ContactItem>();
		}

		public VCheckCertificatesCommand(CommandId id)
		{
			super(id);
			contacts = new ArrayList<VContactList.ContactItem>();
		}
	}

	/**
	 * Registered as "vuserinfoview". avatar is a String here, unlike the byte arrays in other
	 * commands, and last_time is a Date that starts null.
	 */
	public static class VUserInfoViewCommand extends CommandBase
	{
		public String vid;
		public String title;
		public String avatar;
		public String progress_text;
		public String error_text;
		public int status;
		public boolean is_status_visible;
		public Date last_time;
		public boolean is_last_time_visible;
		public boolean is_add_to_contact_visible;
		public String email;
		public String phone;
		public String name;

		public VUserInfoViewCommand()
		{
			super();
		}

		public VUserInfoViewCommand(CommandId id)
		{
			super(id);
		}
	}
}
