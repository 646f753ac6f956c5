/*
 * Shared SDK constants: string keys and code values, then integer lengths, limits, request codes,
 * sort orders, file types and negative error codes. As interface fields they are implicitly
 * public, static and final. Any class can read them directly or by implementing the interface.
 * They are compile-time constants, so changing a value means recompiling every class that reads
 * it.
 */
package com.talroro.raysdk.manager;

// 常量类
public interface RayConstant {

    String SERVER_ONLINE_OFFLINE = "server_root_url";

    String PERSONAL_CLOUD_TYPE = "4";
    String LOVE_TAG = "收藏";
    String PHONE_NUMBER = "phoneNumber";
    String WHERE_FROM = "whereFrom";
    String CHAT_UNION_ID = "chatUnionId";
    String DUC_INVITATION_CODE = "ducInvitationCode";
    String PHONE_REGISTER_PHONE = "phoneRegisterPhone";
    String PHONE_REGISTER_AUTH_CODE = "phoneRegisterAuthCode";
    String PAY_PASSWORD_AUTH_CODE = "payPasswordAuthCode";
    String PHONE_REGISTER_PASSWORD_MD5 = "phoneRegisterPasswordMd5";
    String PHONE_REGISTER_PASSWORD = "phoneRegisterPassword";

    String TIME_KEY = "timeKey";

    String INTENT_LOGIN_BEAN = "intentLoginBean";
    String INTENT_PASSWORD_TEXT = "intentPasswordText";
    String INTENT_UPLOAD_PATH = "intentFilePath";
    String INTENT_FOLDER_PATH = "intentFolderPath";
    String INTENT_DOWNLOAD_PATH = "intentDownloadPath";

    String WHICH_TYPE = "whichType";
    String DOWNLOAD_TYPE = "downloadType";
    String PLAT_FORM = "platForm";
    String SHARE_MEDIA = "shareMedia";

    String TRACK_CITY = "city";
    String TRACK_TIME = "trackTime";

    String TRACK_PICTURE_NUMBER = "trackPictureNumber";

    String USB_CHECK_BEAN = "usbBean";
    String USB_LIST_BEAN = "usbListBean";

    String IS_VOICE_ENTER_SEARCH = "isVoiceEnterSearch";



    String FIRMWARE_CHECK_BEAN = "firmwareCheckBean";



    String SHARE = "share";
    String TO_DUC = "toDuc";
    String TO_DUCASH = "toDuCash";
    String DUC_2_DUCASH = "duc2Ducash";



    String IS_WIRELESS_CONNECT = "isWirelessConnect";

    /**
     * 使用指纹登录，指纹登录或关闭了判断
     */
    String FINGER_LOGIN_OPEN = "fingerLoginOpen";
    String AUTO_LOGIN_OPEN = "autoLoginOpen";


    String IS_FIRST_ENTER_IMAGE_DETAIL = "isFirstEnterImageDetail";

    String FIRST_PASSWORD_STRING = "firstPasswordString";



    String PARAMS_UPLOAD_FILE = "file";
    String INSTALLATION = "rayInstallationId";



    String UUID_PREFIX = "Personal_UUid_";

    /**
     * Mode codes run "1", "2", "4", "5", "6", "7", and "3" is not defined here, so a new mode
     * should not assume the sequence has no gaps.
     */
    String REQUEST_MSG_MODE_REGISTER = "1";
    String REQUEST_MSG_MODE_CHANGE = "2";
    String REQUEST_MSG_MODE_FORGET_PASSWORD = "4";
    String REQUEST_MSG_MODE_CHANGE_PASSWORD = "5";
    String REQUEST_MSG_MODE_CHAT_BIND_PHONE = "6";
    String REQUEST_MSG_MODE_SET_PAY_PWD = "7";

    /**
     * These type codes reuse "1" and "2" from the mode group above, so a value alone does not show
     * which group it belongs to; compare only within one group.
     */
    String REQUEST_TYPE_FORGET_PASSWORD = "1";
    String REQUEST_TYPE_CHANGE_PASSWORD = "2";



    String LANGUAGE_CHINESE = "1";
    String LANGUAGE_ENGLISH = "2";

    String PAGE_MODE = "1";
    String CURSOR_MODE = "2";
    String PAGE_ITEM = "30";


    String ORDER_TYPE = "orderType";
    String IS_FIRST_LOGIN = "isFirstLogin";
    String IS_FIRST_ENTER_RECEIVE_RES = "isFirstEnterReceiveRes";

    String HAS_PASSWORD = "1";
    String NOT_PASSWORD = "2";

    String ACTION_SCAN = "scan";
    String ACTION_GET_DEVICE_CODE = "key";

    String FILE_CHECKED = "1";
    String FILE_UNCHECKED = "0";

    String ACT_ADD = "add";
    String ACT_DEL = "del";
    String ACT_RESTORE = "restore";
    String ACT_CLEAR = "clear";



    String WHICH_STATUS = "whatBehavior";
    String FILE_NUM = "whichStatus";
    String ITEM_CLICK_POSITION = "item_position";
    String FILE_INFO = "fileInfo";
    String CHOOSE_FOLDER_PATH = "choose_path";


    String TAG_DATA = "get_tags";


    /**
     * ACTION_TAG_ADD, ACTION_COLLECT_ADD and ACT_ADD all equal "add", but deletion differs: tags
     * and ACT_DEL use "del", while collections use "delete".
     */
    String ACTION_TAG_ADD = "add";
    String ACTION_TAG_DELETE = "del";
    String ACTION_COLLECT_ADD = "add";
    String ACTION_COLLECT_DELETE = "delete";

    String URL_RECEIVE_RESOURCE = "ray2://";

    /////////////////////////常量int区////////////////////

    int CHINA_PHONE_LENGTH = 11;
    /**
     * Length bounds are 4 for MIN_AUTH_CODE_LENGTH and MIN_DUC_CODE_LENGTH, 2 to 16 for nicknames
     * and 8 to 16 for passwords; the phone length above is 11.
     */
    int MIN_AUTH_CODE_LENGTH = 4;
    int MIN_DUC_CODE_LENGTH = 4;
    int MIN_NICK_NAME_LENGTH = 2;

    int MAX_NICK_NAME_LENGTH = 16;

    int MIN_PASSWORD_LENGTH = 8;
    int MAX_PASSWORD_LENGTH = 16;

    int PERMISSION_READ_PHONE_STATE_CODE = 0x01;

    int SEARCH_SPECIAL_LAYOUT = 8;

    /**
     * Multiply seconds by this to get milliseconds; for example, 3 seconds gives 3 * 1000 = 3000.
     */
    int ONE_SECOND_MILLS = 1000;

    int VALID_INTEGER = -1;

    int UPLOAD_USER_AVATAR_MODE = 1;
    int GET_RANK_ITEM_NUM = 100;
    int GET_FILE_ITEM_NUM = 50;
    int GET_THREE_ITEMS = 300;



    /**
     * Request codes 31 to 35 form one consecutive block, separate from the folder-choosing codes
     * 1011 and 1012 below.
     */
    int REQUEST_SLECT_IMAGE = 31;
    int REQUEST_SLECT_VIDEO = 32;
    int REQUEST_SLECT_MUSIC = 33;
    int REQUEST_SLECT_DOCUMENT = 34;
    int REQUEST_SLECT_OTHER = 35;

    /**
     * <p>排序方式
     */
    int SORT_TIME_ASC = 1; // 时间升序
    /**
     * Ascending and descending sorts alternate: each odd value from 1 to 7 is ascending, and the
     * even value after it is its descending pair, for example 3 and 4 for names.
     */
    int SORT_TIME_DESC = 2; // 时间降序
    int SORT_NAME_ASC = 3; // 名字升序
    int SORT_NAME_DESC = 4; // 名字降序


    int SORT_CREATE_ASC = 5; // 创建时间升序
    int SORT_CREATE_DESC = 6; // 创建时间降序
    int SORT_UPLOAD_ASC = 7; // 上传时间升序
    int SORT_UPLOAD_DESC = 8; // 上传时间降序


    /**
     * <p>不排序的
     */
    int SORT_DEFAULT = 0;




    int REQUEST_CHOOSE_FOLDER = 1011;
    int REQUEST_MOVE_FILE_CHOOSE_FOLDER = 1012;

    int USB_IMPORT = 0x02;
    int USB_EXPORT = 0x03;
    int USB_IMPORT_SCAN_FILE = 0x04;
    int USB_EXPORT_SCAN_FILE = 0x05;

    int QUERY_ALL_FOLDERSHOW_METHOD = 0;
    int QUERY_ALL_FOLDER_NOTSHOW_METHOD = 1;

    /**
     * These codes match the fileType values noted on TaskDone: 0 for folders and 2 to 6 for files,
     * with 1 unassigned.
     */
    int FILE_TYPE_PHOTO = 2;
    int FILE_TYPE_VIDEO = 3;
    int FILE_TYPE_AUDIO = 4;
    int FILE_TYPE_DOC = 5;
    int FILE_TYPE_OTHER = 6;
    int FILE_TYPE_DIRECTORY = 0;

    ////////////////////////////////////////////错误码////////////////////
    int TCP_SERVER_ERROR = -1;
    /**
     * Error codes count down from -1 to -9 with no gaps, so each failure kind has its own negative
     * value.
     */
    int P2P_THREAD_ERROR = -2;
    int HAS_CREATED_ERROR = -3;
    int TIME_OUT_ERROR = -4;
    int P2P_RUNNING_ERROR = -5;
    int DEVICE_OFFLINE_ERROR = -6;
    int DEVICE_AUTH_CODE_ERROR = -7;
    int UNKOWN_ERROR = -8;
    int JSON_EXCEPTION = -9;
}
