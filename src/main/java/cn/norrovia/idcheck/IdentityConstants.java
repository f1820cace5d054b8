/*
 * Shared constant values: result codes, levels, preference group and key names for identity info
 * and input history, official auth keys, age levels, dialog tags and states.
 */
package cn.norrovia.idcheck;

/**
 * 实名认证信息
 *
 */
public class IdentityConstants {
	
	public static final int CODE_NONE = 0;

	public static final int CODE_ONE = 1;

	public static final int CODE_TWO = 2;

	/**
	 * CODE_ALT_ONE and CODE_ALT_TWO equal CODE_ONE and CODE_TWO, so comparisons can't tell the two
	 * sets apart.
	 */
	public static final int CODE_ALT_ONE = 1;
													

	public static final int CODE_ALT_TWO = 2;

	public static final int LEVEL_NONE = 0;

	public static final int LEVEL_ONE = 1;

	public static final int LEVEL_TWO = 2;

	public static final int LEVEL_THREE = 3;

	public static final String RETURN_TIME_URL = "http://rnregister.example/returntime";
	public static final String KEY_IDENTITY_NUMBER = "identityNumber";
	public static final String KEY_NAME = "name";
	public static final String KEY_HISTORY_PREFIX = "history_";
	public static final String PREF_IDENTITY_INFO = "identityInfo";
	/**
	 * IdentityCheckDialog saves each edit of name and ID number under KEY_NAME and
	 * KEY_IDENTITY_NUMBER in this preference group.
	 */
	public static final String PREF_INPUT_HISTORY = "identityInputHistory";

	public static final String KEY_OFFICIAL_AUTH_HOST = "officialAuthHost";
	public static final String KEY_OFFICIAL_AUTH_APP_ID = "officialAuthAppId";
	public static final String KEY_OFFICIAL_AUTH_BIZ_ID = "officialAuthBizId";

    /**
     * IdentityCheckDialog draws a badge for 8, 12 and 16; 20 gets none there.
     */
    public static final int AGE_LEVEL_8 = 8;
    public static final int AGE_LEVEL_12 = 12;
    public static final int AGE_LEVEL_16 = 16;
	public static final int AGE_LEVEL_20 = 20;
    
	public static final String TAG_PLAY_TIME_END_DIALOG = "playTimeEndDialogTag";
	public static final String TAG_FORBIDDEN_TIME_DIALOG = "forbiddenTimeDialogTag";

	public static final int STATE_NONE = 0;
	public static final int STATE_ONE = 1;
    
}
