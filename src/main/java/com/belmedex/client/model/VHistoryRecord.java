/*
 * Models one history entry and derives its display text and title. The content and text item lists
 * are turned by getSpannablePresentOf into a Spannable with decoded HTML, smiley images and
 * mailto/tel links, and the result is cached in one of two fields by newline mode. getTitle picks
 * a title by record type: from that text, from file or forum data, or from the auth code. Raw
 * integer codes for call state, file status and file-system item type and state are decoded
 * through cached values() arrays, with a fallback when out of range. copy pushes most scalar
 * fields into a VReminderRecord.
 */
package com.belmedex.client.model;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Patterns;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.belmedex.client.Const.AuthStatuses;
import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsSmiles;
import com.belmedex.client.views.ColoredURLSpan;
import com.belmedex.client.views.vedittext.HtmlTagHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

public class VHistoryRecord {
	
	/**
	 * values() builds a new array on each call, so the lookups below index these arrays built
	 * once.
	 */
	private static final FileStatuses[] sFileStatusesValues = FileStatuses.values();
	private static final FSItemTypes[] sFSItemTypesValues = FSItemTypes.values();
	private static final FSStates[] sFSStatesValues = FSStates.values();
	private static final CallState[] sCallStateValues = CallState.values();
	public BotMessage botMessage;
	public VNewsInfo news_info;
	public Date updated_time;
	public int auth_code;
	public String task_guid;
	public int error;
	public String peer_read_count_str;
	public String peer_read_expected_str;
	public int peer_read_count;
	public int peer_read_expected;
	public boolean peer_read;
	public String duration;
	public int account_event_version;
	public int contact_event_version;
	public String auth_msg;
	public String title;
	public String fileData;

	public InlineKeyboardReply botMessageReply;
	public Date datetime;
	public Date date;
	public String datetimeString;
	public String date_dd_mm_y;

	public String vid;
	public String task_title;
	
	public int self_auth;
	public int lid;
	public int gid;
	
	public int call_rec_state;
	public int call_state;
	
	public boolean this_resource;
	public boolean this_session;
	
	public boolean deleted;
	
	public boolean sent;
	public boolean incoming;
	public boolean answered;
	public boolean select;
	
	public boolean receiver_is_group_chat;
	
	public int answer;
	public int seqnum;
	public int rx_seqnum;

	public String guid;
	public String updater;
	public String receiver;
	public String created_by;
	public String fileName;
	public String directory;
	
	public boolean burning_enabled;
	public long burning_time;
	
	public VTypeRecord type;
	
	public String forumKey;
	public String forumName;
	public String forumAccessCode;
	public String forumId;
	
	public String url;
	
	public String login;
	public String password;
	public String details;
	
	public final static int ANSWER_YES = 1;
	public final static int ANSWER_NO = 2;
	public final static int ANSWER_DONT_KNOW = 0; 
	
	public int unread_count;
	
	
	/**
	 * Items of content feed getSpannablePresentContent, getClearTextContent and the text-based
	 * titles; items of text feed getSpannablePresentText.
	 */
	public ArrayList<VRecordContentItem> content = new ArrayList<VHistoryRecord.VRecordContentItem>();
	public ArrayList<VRecordContentItem> text = new ArrayList<VHistoryRecord.VRecordContentItem>();
	
	public ArrayList<VFileTransferRecord> files = new ArrayList<VHistoryRecord.VFileTransferRecord>();
	
	/**
	 * Once set, a cache is returned as is, so changing content, text or deleted afterwards has no
	 * visible effect until the field is set back to null.
	 */
	public Spannable spannablePresentWithLineBreaks = null;
	public Spannable spannablePresentWithoutLineBreaks = null;
	
	/**
	 * type is TYPE_CONTENT_TEXT or TYPE_CONTENT_EMO; rendering skips items with any other type.
	 */
	public static class VRecordContentItem{
		public String data;
		public int type;
		public VRecordContentItem(){}
		public VRecordContentItem(String data, int type) {
			super();
			this.data = data;
			this.type = type;
		}
	}
	
	public static class VRecordFlagsInfo {
		public int peer_read_count;
		public int peer_read_expected;
		public boolean peer_read;
		public String guid;
	}
	
	public void updateReadFlags(VRecordFlagsInfo flags) {
		updateReadFlags(flags.peer_read, flags.peer_read_count, flags.peer_read_expected);
	}
	
	/**
	 * Only the expected-count string is capped, so an expected count of 150 shows as "99" while a
	 * read count of 150 shows as "150".
	 */
	public void updateReadFlags(boolean peerRead, int peerReadCount, int peerReadExpected) {
		peer_read = peerRead;
		peer_read_count = peerReadCount;
		peer_read_expected = peerReadExpected;
		this.peer_read_count_str = String.valueOf(peer_read_count);
		this.peer_read_expected_str = String.valueOf(Math.min(peer_read_expected, 99));
	}

	/**
	 * Strings and dates pass through Utils.getStrCopy and getDateCopy; type and the peer-read
	 * strings are assigned directly. The content, text and files lists, the spannable caches,
	 * botMessage, news_info, error, rx_seqnum and unread_count are not carried over.
	 */
	public void copy(VReminderRecord ci){
		ci.seqnum = seqnum;
		ci.burning_enabled = burning_enabled;
		ci.burning_time = burning_time;
		ci.created_by = Utils.getStrCopy(created_by);
		ci.datetime = Utils.getDateCopy(datetime);
		ci.date = Utils.getDateCopy(date);
		ci.datetimeString = Utils.getStrCopy(datetimeString);
		ci.date_dd_mm_y = Utils.getStrCopy(date_dd_mm_y);
		ci.deleted = deleted;
		ci.guid = Utils.getStrCopy(guid);
		ci.incoming = incoming;
		ci.receiver = Utils.getStrCopy(receiver);
		ci.receiver_is_group_chat = receiver_is_group_chat;
		ci.sent = sent;
		ci.title = Utils.getStrCopy(title);
		ci.type = type;
		ci.updated_time = Utils.getDateCopy(updated_time);
		ci.updater = Utils.getStrCopy(updater);
		ci.answer = answer;
		ci.answered = answered;
		ci.auth_msg = Utils.getStrCopy(auth_msg);
		ci.auth_code = auth_code;
		ci.self_auth = self_auth;
		ci.lid = lid;
		ci.gid = gid;
		ci.vid = Utils.getStrCopy(vid);
		ci.task_title = Utils.getStrCopy(task_title);
		ci.task_guid = Utils.getStrCopy(task_guid);
		ci.call_state = call_state;
		ci.call_rec_state = call_rec_state;
		ci.this_resource = this_resource;
		ci.this_session = this_session;
		ci.duration = Utils.getStrCopy(duration);
		ci.forumId = Utils.getStrCopy(forumId);
		ci.forumAccessCode = Utils.getStrCopy(forumAccessCode);
		ci.forumName = Utils.getStrCopy(forumName);
		ci.forumKey = Utils.getStrCopy(forumKey);
		ci.select = select;
		ci.url = Utils.getStrCopy(url);
		ci.login = Utils.getStrCopy(login);
		ci.password = Utils.getStrCopy(password);
		ci.details = Utils.getStrCopy(details);
		ci.fileData = Utils.getStrCopy(fileData);
		ci.fileName = Utils.getStrCopy(fileName);
		ci.directory = Utils.getStrCopy(directory);
		ci.account_event_version = account_event_version;
		ci.contact_event_version = contact_event_version;
		
		ci.peer_read_count_str = peer_read_count_str;
		ci.peer_read_expected_str = peer_read_expected_str;
		ci.peer_read_count = peer_read_count;
		ci.peer_read_expected = peer_read_expected;
		ci.peer_read = peer_read;
	}
	
	/**
	 * Decodes call_state by position, for example 3 gives STATE_DECLINED, while -1 or 11 gives
	 * STATE_IDLE.
	 */
	public CallState getCallState() {
		if (call_state >= 0 && call_state < sCallStateValues.length) {
			return sCallStateValues[call_state];
		}
		return CallState.STATE_IDLE;
	}

	public String getClearTextContent(Context context) {
		return getSpannablePresentContent(context, false).toString();
	}
	
	public Spannable getSpannablePresentContent(Context context, boolean withoutNewLines) {
		return getSpannablePresentOf(context, content, withoutNewLines);
	}
	
	/**
	 * Shares the with-line-breaks cache with getSpannablePresentContent(context, false), so
	 * whichever of the two runs first decides what both return.
	 */
	public Spannable getSpannablePresentText(Context context) {
		return getSpannablePresentOf(context, text, false);
	}

	public Spannable getSpannablePresentOf(Context context, ArrayList<VRecordContentItem> items, final boolean withoutNewLines) {
		Spannable ret = withoutNewLines ? spannablePresentWithoutLineBreaks : spannablePresentWithLineBreaks;
		if(ret == null)
		{
			ret = new SpannableStringBuilder();
			// A deleted record shows only a localized italic label. An auth record in a group chat
			// shows its auth_msg as HTML. No smileys are placed for either kind.
			if(deleted){
				((SpannableStringBuilder) ret).append(context.getText(R.string.deleted));
				ret.setSpan(new StyleSpan(Typeface.ITALIC), 0, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if((type == VTypeRecord.VAuthRecord) && (receiver_is_group_chat)) {
				((SpannableStringBuilder) ret).append(Html.fromHtml(auth_msg, null, new HtmlTagHandler()));
			}
			else
			{
				// Remembers where each emoticon starts in the decoded text, so an ImageSpan can
				// cover it after the whole HTML is parsed.
				class SmileyDef{ public SmileyDef(int start, String smileyText) {
					super();
					this.start = start;
					this.smileyText = smileyText;
				} public int start; public String smileyText;};
				ArrayList<SmileyDef> smilesPositions = new ArrayList<SmileyDef>();
				StringBuilder data = new StringBuilder();
				int position;
				for(VRecordContentItem it: items){
					// Offsets are measured in decoded characters of everything appended so far, so
					// they match the final Spannable; for example, the data "a&amp;b" gives
					// position 3.
					position = Html.fromHtml(data.toString()).length();
					if(it.type == TYPE_CONTENT_TEXT){
						String buf = it.data;
						if(withoutNewLines)
							buf = buf.replace("<br/>", " ").replace("\n", " ").replace("\r", " ");
						data.append(buf);
					}
					else if((it.type == TYPE_CONTENT_EMO)){
						// The emoticon text is appended as is, so it takes up smileyText.length()
						// characters that the image span later covers.
						data.append(it.data);
						smilesPositions.add(new SmileyDef(position, it.data));
					}
						
				}
				((SpannableStringBuilder) ret).append(Html.fromHtml(data.toString(), null, new HtmlTagHandler()));
		        Drawable d;
		        int res;
		        for(SmileyDef current: smilesPositions){
		        	// A non-positive id means no image is known, and the emoticon stays as plain
		        	// text.
		        	res = UtilsSmiles.getDrawableId(current.smileyText);
		        	if(res > 0)
			            try{
			            	d = context.getResources().getDrawable(res);
			            	// An ImageSpan draws nothing useful without bounds, so the drawable's
			            	// intrinsic size is used.
			            	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			            	ret.setSpan(new ImageSpan(d), current.start, current.start + current.smileyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			            }
			            catch(Exception e)
			            {
			            	// If loading the drawable fails, that emoticon stays as text and
			            	// rendering goes on.
			            	e.printStackTrace();
			            }
		        }
			}
			// The cache is stored before the links are added, but it is the same object, so the
			// link spans set below also end up in the cached value.
			if(withoutNewLines)
				spannablePresentWithoutLineBreaks = ret;
			else
				spannablePresentWithLineBreaks = ret;
			// Any exception during link detection is swallowed, which keeps the spans added so far
			// and still caches the result.
			try {
				Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(ret.toString());
		        while (matcher.find()) {
				    ret.setSpan(new URLSpan("mailto:"+matcher.group(0)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        }
		        
		        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		        // Numbers are found with POSSIBLE leniency, using the default locale's country as
		        // the region for numbers without a country code; Long.MAX_VALUE sets no limit on
		        // match attempts.
		        Iterable<PhoneNumberMatch> matches = phoneUtil.findNumbers(ret.toString(), Locale.getDefault().getCountry(), PhoneNumberUtil.Leniency.POSSIBLE, Long.MAX_VALUE);
		        for(PhoneNumberMatch match : matches) {
		        	URLSpan linkText;
		        	// From Lollipop on, normalizeNumber strips formatting from the tel: target;
		        	// older versions use the raw matched text.
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        		linkText = new URLSpan("tel:" + PhoneNumberUtils.normalizeNumber(match.rawString()));
		        	} else {
					    linkText = new URLSpan("tel:"+match.rawString());
		        	}
				    ret.setSpan(linkText, match.start(), match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					// smiley images inside a phone number are dropped so the link shows as text
					ImageSpan[] spans = ret.getSpans(match.start(), match.end(), ImageSpan.class);
					for(ImageSpan span : spans) {
						ret.removeSpan(span);
					}
		        }
			}
			catch(Exception e){}
			// Each URLSpan, including those from HTML anchors, gets a ColoredURLSpan over the same
			// range; the original span is not removed, so both stay attached.
			for(URLSpan span : ret.getSpans(0 , ret.length(), URLSpan.class)){
				ColoredURLSpan coloredSpan = new ColoredURLSpan(span.getURL());
				coloredSpan.setPressed(false);		
				ret.setSpan(coloredSpan, ret.getSpanStart(span), ret.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ret;
	}

	/**
	 * When the current account created the record, or the receiver is a forum, the other party is
	 * the receiver; otherwise it is the creator. This needs the data store to hold a VAccount with
	 * a vid.
	 */
	public VID getOtherUserVid() {
		VAccount vAcc = VDataStore.getInstance().obtainObject(VAccount.class);
		VID otherUserVid = null;
		VID receiverVid = VID.fromString(receiver);
		VID createdByVid = VID.fromString(created_by);
		if (vAcc.vid.equals(createdByVid) || receiverVid.isForum()) {
			otherUserVid = receiverVid;
		} else {
			otherUserVid = createdByVid;
		}
		return otherUserVid;
	}

	/**
	 * Text-like records use their rendered content as the title, so the first call here can fill
	 * the with-line-breaks cache.
	 */
	public String getTitle(Context context) {
		switch (type) {
		case VAskRecord:
		case VSmsRecord:
		case NewsRecord:
			return getClearTextContent(context);
		case VFileRecord:
			// Returns the first file's name; with no files the loop is skipped and title is used.
			for (VFileTransferRecord file : files) {
				return file.name;
			}
			return title;
		case VForumInvitationRecord:
			// The format string is chosen by direction and filled with forumName.
			return String.format(context.getString(incoming?R.string.invite_forum_received:R.string.invite_forum_sent), forumName);
		case VMemoryRecord:
		case VPasswordRecord:
			return title; 
		case VAuthRecord:
			// A title Utils.checkString accepts is reused, so once an auth title has been derived
			// below it is not computed again, even if auth_code changes.
			if(Utils.checkString(title)) {
				return title;
			}
			else {
				int auth_string_id = R.string.auth_stat_unknown;
				if (incoming) {
		    		// AUTH_REQUEST, AUTH_DENY and AUTH_ACCEPT select text. Any other code keeps
		    		// auth_stat_unknown.
		    		switch (auth_code) {
					case AuthStatuses.AUTH_REQUEST:
						auth_string_id = R.string.auth_req_incoming;
						break;
					case AuthStatuses.AUTH_DENY:
						auth_string_id = R.string.auth_rec_was_decline;
						break;
					case AuthStatuses.AUTH_ACCEPT:
						auth_string_id = R.string.auth_req_was_accept;
						break;
					}
				} else {
				    switch (auth_code) {
				    case AuthStatuses.AUTH_REQUEST:
				    	// For outgoing entries, a phone-number peer gets phonebook texts in place
				    	// of the usual request, decline or accept text.
				    	auth_string_id = getOtherUserVid().isPhone() ? R.string.auth_req_was_sent_phone : R.string.auth_req_was_sent;
				    	break;
				    case AuthStatuses.AUTH_DENY:
				        auth_string_id = getOtherUserVid().isPhone() ? R.string.auth_req_del_from_phonebook : R.string.auth_rec_you_decline;
				        break;
				    case AuthStatuses.AUTH_ACCEPT:
				        auth_string_id = getOtherUserVid().isPhone() ? R.string.auth_req_add_to_phonebook : R.string.auth_req_you_accept;
				    	break;
				    }
				}
				// The derived text is written back to title, so later calls and copy see it.
				title = context.getString(auth_string_id);
				return title;
			}
		case VTaskEventRecord:
			return task_title;
		default:
			return title;
		}
	}

	/**
	 * Stores type and state as raw integers; getType and getState decode them with fallbacks.
	 */
	public static class VFSItem{
		public String guid;
		public String name;
		public long size;
		public Date creation_time;
		public int type;
		public String path;
		public int state;
		public boolean exists;
		
		public String blurred_string_id;
		public String string_id;
		
		public String images_ts;
		public long progress;
		public String server_id;
		public String decrypted_file;
		public VContactList.ContactItem contact;
		
		public String localPath;
		
		public String visible_name;
		public boolean is_content_preview_set;
		public boolean is_encrypted;
		public boolean is_own;
		public boolean is_paused;
		public boolean deleted;
		
		/**
		 * For example 1 gives TYPE_DIR, and any out-of-range value gives TYPE_FILE.
		 */
		public FSItemTypes getType() {
			if (type >= 0 && type < sFSItemTypesValues.length) {
				return sFSItemTypesValues[type];
			}
			
			return FSItemTypes.TYPE_FILE;
		}
		
		/**
		 * For example 15 gives STATE_UPLOADED, and 16 or -1 gives STATE_UNKNOWN.
		 */
		public FSStates getState() {
			if (state >= 0 && state < sFSStatesValues.length) {
				return sFSStatesValues[state];
			}
			
			return FSStates.STATE_UNKNOWN;
		}
	}
	
	/**
	 * Decoded by position, so inserting or reordering constants changes the meaning of stored
	 * state codes; the same holds for FSItemTypes, FileStatuses and CallState.
	 */
	public static enum FSStates{
		STATE_UNKNOWN,
	    STATE_LOCAL_COPYING,
	    STATE_DOWNLOAD_PENDING,
	    STATE_LOCAL_COPIED,
	    STATE_UPLOAD_PENDING,
	    STATE_DELETE_PENDING,
	    STATE_DOWNLOADING,
	    STATE_UPLOADING,
	    STATE_DELETING,
	    STATE_SYNCHED,
	    STATE_ERROR,
	    STATE_NOT_FILE,
	    STATE_NOT_SYNCHED,
	    STATE_PAUSED,
	    STATE_DELETED_LOCAL,
		STATE_UPLOADED
	}
	
	public static enum FSItemTypes{
		TYPE_FILE,
	    TYPE_DIR
	}
	
	public static enum FileStatuses{
		STATUS_NONE,
		STATUS_CANCEL,
	}
	
	public static enum ContentPreviewStatus{
		LOADED,
		NOT_LOADED
	}
	
	public static class VFileTransferRecord{
		public int status;
		public String name;
		public String serverID;
		public long progress;
		public String sizeStr;
		public long size;
		public boolean hasPending;
		public VFSItem fsItem;
		
		public boolean is_content_preview_set;
		public String content_preview_file;
		
		public int content_width;
		public int content_height;
		public String creatorFsGuid;
		public boolean fsItemWithContentPreview = false;
		
		public ContentPreviewStatus content_preview_status = ContentPreviewStatus.NOT_LOADED;
		
		/**
		 * Any code other than 0 or 1 falls back to STATUS_NONE.
		 */
		public FileStatuses getStatus() {
			if (status >= 0 && status < sFileStatusesValues.length) {
				return sFileStatusesValues[status];
			}
			
			return FileStatuses.STATUS_NONE;
		}
	}
	
	public static enum CallState{
		STATE_IDLE,
		STATE_CALLING,
		STATE_BUSY,
		STATE_DECLINED,
		STATE_UNANSWERED,
		STATE_ACTIVE,
		STATE_CONNECTING,
		STATE_FINISHED,
		STATE_ERROR,
		STATE_OTHER_CONNECTION,
		STATE_PEER_CLIENT_PROTOCOL_ERROR,
	}
	
	public static enum VTypeRecord{
		VAskRecord,
		VSmsRecord,
		VAuthRecord,
		VTaskEventRecord,
		VCallRecord,
		VFileRecord,
		VForumInvitationRecord,
		VMemoryRecord,
		VPasswordRecord,
		VReminderRecord,
		VTaskRecord,
		//special section
		UnreadRecordsTitle,
		NewsRecord
	}
	
	/**
	 * Item type codes compared by getSpannablePresentOf: text is added as HTML, and emoticons are
	 * also given an image span.
	 */
	public static final int TYPE_CONTENT_TEXT = 0;
	public static final int TYPE_CONTENT_EMO = 1;
	public final static int FLAGS_ALL = 1;

// peer read
	public final static int FLAGS_PEER_READ = 1;
}
