/*
 * Gathers the client's shared constants: the local proxy port, the default server domain, selector
 * prefixes, protocol names, group IDs, status, visibility and authorization codes, group-chat
 * permissions and menu bit flags, core entity names, activity and call command codes, vCard field
 * keys, intent actions and extra keys, and per-feature mode codes. It holds no state and no logic.
 * Each nested class only groups related values so callers can use qualified names such as
 * Const.Status.ONLINE.
 */
package com.belmedex.client;

public class Const
{
	/**
	 * Port of the local proxy server
	 */
	public static final int PROXYSERVER_PORT = 30217;
    
    /**
     * Const for belmedex account and general belmedex server
     */
    public static class VGlobal {
        /**
         * Default belmedex server domain
         */
        public static final String BELMEDEX_DEFAULT_DOMAIN = "chat.example";
    }
    
    /**
     * Const for belmedex selector schemas
     */
    public static class Selector {
        /**
         * Each selector value is the belmedex scheme, a double colon, an entity name and a
         * trailing slash. This is the same form that follows the slash in
         * CoreEntity.VCONTACTSECURITY.
         */
        public static final String VHISTORY = "belmedex::VHistory/";
        public static final String VMEMORIES = "belmedex::VMemories/";
    }
    
    /**
     * Const for selector protocols
     */
    public static class VProtocol {
        /**
         * The string values, not the constant names, are what callers get. For example,
         * BELMEDEX_FORUM holds vipolef and EMAIL holds mailto.
         */
        public static final String BELMEDEX = "belmedex";
        public static final String WEB = "web";
        public static final String BELMEDEX_FORUM = "vipolef";
        public static final String EMAIL = "mailto";
        public static final String PHONE = "phone";
        public static final String JABBER = "jabber";
        public static final String SIP = "sip";
    }
    
    /**
     * The special group IDs are all distinct: 0 to 4 and -1 to -3 each name one group, and the
     * default and user IDs sit above them at 256 and 257. An int group ID therefore matches at
     * most one of these names.
     */
    public static final int GROUP_ID_CONFERENCES = 0;
    public static final int GROUP_ID_BLACKLIST = 1;
    public static final int GROUP_ID_NOT_IN_LIST = 2;
    public static final int GROUP_ID_AUTH_REQUEST = 3;
    public static final int GROUP_ID_PHONE_BOOK = 4;
    public static final int GROUP_ID_SEARCH = -1;
    public static final int GROUP_ID_EVENTS = -2;
    public static final int GROUP_ID_UNKNOWN = -3;
    public static final int GROUP_ID_USER = 257;
    public static final int GROUP_ID_DEFAULT = 256; // Do not change this value !!!
    
    /**
     * This is a non-static inner class, but its fields can still be read as Const.BelmedexFolder.X
     * without an instance, because they are compile-time constants.
     */
    public class BelmedexFolder {
        /**
         * Belmedex folder on SD card
         */
        public static final String BELMEDEX_FOLDER = ".belmedex";
        
        public static final String BELMEDEX_LOGFILE = "belmedex.log";
        
    }
    
    /**
     * The codes fall in separate ranges so that one int can hold any of them without collision.
     * QUESTION and 1 to 7 form one range, 256 to 259 another, and 4096 to 4098 a third.
     * SYNCHRONIZING is 257 and STARTING is 258, even though they are declared in the other order.
     */
    public static class Status {
        public final static int QUESTION = 0;
        public final static int SUSPENDED = 256;
        public final static int STARTING = 258;
        public final static int SYNCHRONIZING = 257;
        public final static int INVISIBLE_CONNECTING = 259;
        
        public final static int OFFLINE = 1;
        public final static int CONNECTING = 2;
        public final static int DND = 3;
        public final static int BUSY = 4;
        public final static int EXTENDED_AWAY = 5;
        public final static int AWAY = 6;
        public final static int ONLINE = 7;
        
        /**
         * Each VISIBILITY_ code is 4096 plus the matching Visibility code. NORMAL 0 becomes 4096,
         * VISIBLE 1 becomes 4097, and INVISIBLE 2 becomes 4098.
         */
        public final static int VISIBILITY_NORMAL = 4096;
        public final static int VISIBILITY_VISIBLE = 4097;
        public final static int VISIBILITY_INVISIBLE = 4098;
        
        /**
         * UNKNOWN is -1, which lies outside every range above, so it cannot be mistaken for a real
         * status.
         */
        public final static int UNKNOWN = -1;
    };
    
    public static class Visibility {
        public final static int NORMAL = 0;
        public final static int VISIBLE = 1;
        public final static int INVISIBLE = 2;
    };
    
    /**
     * The authorization codes run consecutively from 0 to 5, with AUTH_NONE at zero.
     */
    public static class AuthStatuses {
        public final static int AUTH_NONE = 0;
        public final static int AUTH_REQUEST = 1;
        public final static int AUTH_DENY = 2;
        public final static int AUTH_IGNORE = 3;
        public final static int AUTH_ACCEPT = 4;
        public final static int AUTH_BLACKLIST = 5;
    };
    
    /**
     * These three values equal GroupChatParticipantMenuItems.WriteToChatModeDefault, Grant and
     * Deny (0x800, 0x1000, 0x2000). Changing one set without the other makes them disagree.
     */
    public static class WriteToChatMode {
        public static final int WRITE_TO_CHAT_MODE_DEFAULT = 0x800;
        public static final int WRITE_TO_CHAT_MODE_GRANT   = 0x1000;
        public static final int WRITE_TO_CHAT_MODE_DENY    = 0x2000;
    }
    
    public static class GroupChatWritePermission {
        public final static int ANY_ONE = 0;
        public final static int ONLY_GRANTED_MEMBERS = 1;
    }
    
    public static class GroupChatNotificationsPermission {
        public final static int ANY_ONE = 0;
        public final static int MODERATORS_ONLY = 1;
    }
    
    /**
     * Every item except None is a single distinct bit, from 0x0002 up to 0x4000. Items combine
     * with bitwise OR and are tested with AND; for example, Open | Delete is 0x0110, and 0x0110 &
     * Delete is nonzero. None sets no bit, and no item here takes bit 0x0001.
     */
    public static class GroupChatParticipantMenuItems {
        public final static int None = 0x0000;
        public final static int ShowCreated       = 0x0002;
        public final static int ShowInvited       = 0x0004;
        public final static int InsertToEditor    = 0x0008;
        public final static int Open              = 0x0010;
        public final static int Invite            = 0x0020;
        public final static int ToggleModerator   = 0x0040;
        public final static int ToggleCanStartConference   = 0x0080;
        public final static int Delete            = 0x0100;
        public final static int TransferOwnership = 0x0200;
        /**
         * The flag 0x400 is followed by the three mode bits, which must stay equal to the values
         * in Const.WriteToChatMode.
         */
        public final static int WriteToChatMode         = 0x400;
        public final static int WriteToChatModeDefault  = 0x800;
        public final static int WriteToChatModeGrant    = 0x1000;
        public final static int WriteToChatModeDeny     = 0x2000;
        
        ///
        /// Owner not logined yet
        /// and the participant never logined and not invited yet
        ///
        public final static int AskForInvitation  = 0x4000;
    }
    
    /**
     * Zero means any member may start one, the same zero meaning that both group-chat permission
     * classes above use.
     */
    public static class WhoCanStartAConference {
        public static final int ANY_MEMBER = 0;
        public static final int SELECTED_MEMBERS_ONLY = 1;
        public static final int MODERATORS_ONLY = 2;
    }
    
    /**
     * Values keep their exact case: some are all lower case and some are mixed, such as VContact
     * and VHistory. A string that differs only in case is therefore a different value. Several
     * names differ from their values; for example, VCALENDAR holds vcalendarmanager and
     * VREQUESTPASSWORDDIALOG holds vaskpassworddialog.
     */
    public static class CoreEntity {
        public static final String VCONTACTLIST = "vcontactlist";
        public static final String VCONTACT = "VContact";
        public static final String VCONTACTPAGE = "VContactPage";
        public static final String VHISTORY = "VHistory";
        public static final String VHISTORYNAVIGATION = "VHistoryNavigation";// nav component
        public static final String VHISTORYVIEW = "VHistoryView"; // view component
        public static final String VMEMORIES = "vmemories";
        public static final String VSTARTDIALOG = "vstartdialog";
        public static final String VMESSAGEBOX = "VMessageBox";
        public static final String VSEARCHCONTACTS = "vsearchcontacts";
        public static final String VUSERSBROWSER = "vusersbrowser";
        public static final String VCHECKNEWS = "vchecknews";
        public static final String VFILEMANAGER = "vfilemanager";
        public static final String VMULTIPLESEND = "vmultiplesend";
        public static final String VSETSMSPHONEDIALOG = "vsetsmsphonedialog";
        public static final String VASKSMSCODEDIALOG = "vasksmscodedialog";
        /**
         * A compound value: VSecurity, then a slash, then the belmedex:: form used by Selector.
         */
        public static final String VCONTACTSECURITY = "VSecurity/belmedex::VContactPage";
        public static final String VPUSHNOTIFICATIONS = "vpushnotifications";
        public static final String VNEWSMANAGER = "VNewsManager";
        public static final String VMEDIACONFERENCEUI =  "vmediaconferenceui";
        public static final String VCALLSUI =  "vcallsui";
        public static final String VCALLSINCOMINGUI =  "vcallsincomingui";
        /**
         * VPVIDEOCALLUI holds VCallUI and VPVIDEOCONFERENCECALLUI holds VConferenceCallUI, with no
         * VP in either value.
         */
        public static final String VPVIDEOCALLUI = "VCallUI";
        public static final String VPVIDEOCONFERENCECALLUI = "VConferenceCallUI";
        public static final String VCALLSPARTICIPANT = "vcallsparticipant";
        public static final String VMEDIACONFERENCEPARTICIPANT = "vmediaconferenceparticipant";
        public static final String VFSENCRYPTEDMANAGER = "vfsencryptedmanager";
        public static final String VASKNEWSECRETDIALOG = "vasknewsecretdialog";
        public static final String VASKSECRETDIALOG = "vasksecretdialog";
        public static final String MAINACTIVITY = "mainactivity";
        public static final String VSOUNDNOTIFICATION = "vsoundnotification";
        public static final String VAPPLICATIONCONTROLLER = "vapplicationcontroller";// entity for synching with android core
        public static final String VAUDIOPLAYER = "vaudioplayer";// media entity for sound notifications
        public static final String VAUDIORECORDER = "vaudiorecorder";
        public static final String VSYNCH = "vsynch";
        public static final String VREQUESTPASSWORDDIALOG = "vaskpassworddialog";
        public static final String VPASSWORDMANAGER = "vpasswordmanager";
        public static final String VOPTIONS = "voptions";
        public static final String VUSERINFOVIEW = "vuserinfoview";
        public static final String VACCOUNTSECURITY = "vaccountsecurity";
        public static final String VACCOUNTINFO = "vaccountinfo";
        public static final String VSOCKS5DIALOG = "vsocks5dialog";
        public static final String VSYSTEMICON = "vsystemicon";
        public static final String VUNLOCKDIALOG = "vunlockdialog";
        public static final String VREMINDERSHANDLER = "vremindershandler";
        public static final String VCONTACTIMAGES = "vcontactimages";
        public static final String VADDCONTACT = "vaddcontact";
        public static final String VCONTACTINFO="VContactInfo";
        public static final String VSERVERSETTINGSDIALOG = "vserversettingsdialog";
        public static final String VCALENDAR = "vcalendarmanager";
        public static final String VOPENPROFILEDIALOG = "vopenprofiledialog";
        public static final String VMAINWINDOW = "vmainwindow";
        public static final String VSPLASHSCREEN = "vsplashscreen";
        public static final String VPROXYSERVICE = "VProxyService";
        public static final String VTEMPFILELOADER = "vtempfileloader";
        public static final String VFORUMUSERS = "vforumusers";
        public static final String VRECENTFILES = "vrecentfiles";
        public static final String VSELFACCOUNT = "vselfaccount";
        public static final String VSELFSTATUS = "vselfstatus";
        public static final String VFILESCOPYDIALOG = "vfilescopy";
        public static final String VSUBSCRIPTIONS = "vsubscriptions";
        public static final String VNEWPROFILEDIALOG = "vnewprofiledialog";
        public static final String VCHECKCERTIFICATES = "vcheckcertificates";
        public static final String VNOTIFICATION = "vnotification";
        public static final String VHTTPCLIENT = "vhttpclient";
        public static final String VNETWORKERRORSWATCHER = "vnetworkerrorswatcher";
        public static final String VNOTIFICATIONMANAGER = "vnotificationmanager";
    }
	
    /**
     * Plain codes run from 0 to 5. The interactive codes set the 0x100 bit and add a small index;
     * for example, VIDEOCALL is 0x100 | 0x004 = 0x104, which is 260. As a result, code &
     * INTERACTIVE is nonzero for QUESTION through VIDEOCONFERENCECALL and zero for NONE through
     * ASK. QUESTION is INTERACTIVE itself, 256.
     */
    public static class ActivityCodes {
        public static final int NONE = 0;
        public static final int SMS = 1;
        public static final int AUTH = 2;
        public static final int TASK = 3;
        public static final int REMINDER = 4;
        public static final int ASK = 5;
        public static final int INTERACTIVE = 0x100;
        public static final int QUESTION = INTERACTIVE;
        public static final int FILE = INTERACTIVE | 0x001;
        public static final int REMOTE_ACCESS = INTERACTIVE | 0x002;
        public static final int AUDIOCALL = INTERACTIVE | 0x003;
        public static final int VIDEOCALL = INTERACTIVE | 0x004;
        public static final int PHONECALL = INTERACTIVE | 0x005;
        public static final int VIDEOCONFERENCECALL = INTERACTIVE | 0x006;
    }
    
    /**
     * The call command codes are consecutive, from 0 to 11, with no gaps.
     */
    public static class CallCommandCode {
        public static final int CODE_START_OUTGOING = 0;
        public static final int CODE_INCOMING_REQUEST = 1;
        public static final int CODE_FINISH = 2;
        public static final int CODE_ACCEPT = 3;
        public static final int CODE_CALL_ACTIVE = 4;
        public static final int CODE_DECLINE = 5;
        public static final int CODE_IGNORE = 6;
        public static final int CODE_ACCEPT_VIDEO = 7;
        public static final int CODE_VIDEO_RESOLUTION_SEND = 8;
        public static final int CODE_VIDEO_RESOLUTION_RECV = 9;
        public static final int CODE_VIDEO_PARAMS_SEND = 10;
        public static final int CODE_VIDEO_PARAMS_RECV = 11;
    }
    
    /**
     * Each vCard field key is wrapped in double underscores.
     */
    public static final String VCARD_CUSTOM_FIELD_ID = "__custom__";
    public static final String VCARD_DETAILS_FIELD_ID = "__details__";
    public static final String VCARD_ADDRESS_FIELD_ID = "__address__";
    public static final String VCARD_PHONES_FIELD_ID = "__phones__";
    public static final String VCARD_MAILS_FIELD_ID = "__mails__";

    public final static String START_HIDDEN = "start_hidden";
    public final static String WITH_NEW_MESSAGES = "with_new_messages";
    
    /**
     * Every action string shares the com.belmedex.action. prefix. MainIconNotificationsService
     * sends ACTION_SHOW_STARTPAGE to AppServiceReceiver.
     */
    public static final String ACTION_SHOW_ACTIVE_CALLS = "com.belmedex.action.activecalls";
    public static final String ACTION_FINISH = "com.belmedex.action.finish";
    public static final String ACTION_SHOW_STARTPAGE = "com.belmedex.action.showstart";
    public static final String ACTION_SHOW_RECENT = "com.belmedex.action.showrecent";
    public static final String ACTION_SHOW_DIALOG = "com.belmedex.action.shownotify";
    public static final String ACTION_TASKS_NOTIFICATIONS = "com.belmedex.action.tasks_notifications";
    public static final String ACTION_NEWS_NOTIFICATIONS = "com.belmedex.action.news_notifications";
    public static final String ACTION_FILES_NOTIFICATIONS = "com.belmedex.action.files_notifications";
    public static final String ACTION_REMINDERS_NOTIFICATIONS = "com.belmedex.action.reminders_notifications";
    public static final String ACTION_CONFERENCES_NOTIFICATIONS = "com.belmedex.action.conferences_notifications";
    public static final String ACTION_LAUNCHER = "com.belmedex.action.launcher";
    
    public static final String ALARM_IS_PARENT = "alarm_is_parent";
    
    /**
     * INTENT_EXTRA_VID is VID and INTENT_EXTRA_EXTRAPARAM is vid. Intent extra keys are
     * case-sensitive, so these are two separate entries.
     */
    public static final String INTENT_EXTRA_ENTITY = "entity";
    public static final String INTENT_EXTRA_VID = "VID";
    public static final String INTENT_EXTRA_EXTRAPARAM = "vid";
    public static final String INTENT_EXTRA_EXTRAPARAM_FLAG = "flag";
    
    /**
     * Zero selects the per-contact setting here, as it does in HideIpModes and
     * ReadConfirmationModes.
     */
    public static class BuriningModes {
        public static final int BURNING_MODE_PER_CONTACT = 0;
        public static final int BURNING_MODE_FORCE_ENABLE = 1;
        public static final int BURNING_MODE_FORCE_DISABLE = 2;
    }
    
    public static class HideIpModes {
        public static final int HIDE_IP_PER_CONTACT = 0;
        public static final int HIDE_IP_FORCE = 1;
    }
    
    public static class ReadConfirmationModes {
        public static final int PER_CONTACT = 0;
        public static final int NEVER_SEND = 1;
        public static final int ALWAYS_SEND = 2;
    }
    
    public static class ContactListRxEventsModes {
        public final static int CONTACTLIST_RECV_ALL = 0;
        public final static int CONTACTLIST_RECV_AUTH = 1;
    }
    
    public static class ContactNotificationMode {
        public final static int NOTIFICATION_MODE_ALL = 0;
        public final static int NOTIFICATION_MODE_DIRECT_ONLY = 1;
        public final static int NOTIFICATION_MODE_NONE = 2;
    }
    
    /**
     * Unlike the other mode sets, this one starts at -1 for CONTACTLIST_ADD_ALWAYS, so zero is
     * CONTACTLIST_ADD_AUTH.
     */
    public static class ContactListAddModes {
        public static final int CONTACTLIST_ADD_ALWAYS = -1;
        public static final int CONTACTLIST_ADD_AUTH = 0;
        public static final int CONTACTLIST_ADD_ANSWER = 1;
        public static final int CONTACTLIST_ADD_NEVER = 2;
    }
    
    /**
     * The modes are consecutive from 0 to 2, and the last one, 2, is NONE.
     */
    public static class PasswordManagerModes {
        public static final int PASSWORDMANAGER_MODE_SECRETPHRASE = 0;
        public static final int PASSWORDMANAGER_MODE_UNLOCK_CODE = 1;
        public static final int PASSWORDMANAGER_MODE_NONE = 2;
    }
    
}
