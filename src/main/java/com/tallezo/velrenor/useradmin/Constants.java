package com.tallezo.velrenor.useradmin;

public class Constants
{

    public static final String USER_DTO = "userDTO";
    public static final String REQUEST_SELECTED_USER_LIST = "userList";

    public static final String USER_VIEW = "user_view";

    public static final String FORWARD_SUCCESS = "success";
    public static final String FORWARD_FAILURE = "failure";

    public static final String FORWARD_LIST = "list";
    public static final String FORWARD_LIST_DELETE = "list_delete";
    public static final String FORWARD_LIST_RESTORE = "list_restore";
    public static final String FORWARD_CONFIRM_DELETE = "FORWARD_CONFIRM_DELETE";
    public static final String FORWARD_CONFIRM_RESTORE = "FORWARD_CONFIRM_RESTORE";
    public static final String FORWARD_LIST_CONFIRM_RESTORE ="list_confirm_restore";
    public static final String FORWARD_LIST_SEARCH = "list_search";


    public static final String FORWARD_DELETE = "delete";
    public static final String FORWARD_RESTORE = "restore";
    public static final String FORWARD_INFO = "info";
    public static final String FORWARD_EDIT = "edit";
    public static final String FORWARD_ADD = "add";
    public static final String FORWARD_CONFIRM = "confirm";




    public static final String DISPATCH_LISTSELECTIONTODELETE = "listSelectionToDelete";
    public static final String DISPATCH_LISTCONFIRMTODELETE = "listConfirmToDelete";
    public static final String DISPATCH_DELETE = "delete";
    public static final String DISPATCH_LISTSELECTIONTORESTORE = "listSelectionToRestore";
    public static final String DISPATCH_LISTCONFIRMTORESTORE = "listConfirmToRestore";
    public static final String DISPATCH_RESTORE = "restore";
    public static final String DISPATCH_UNSPECIFIED = "unspecified";



    public final static String USER_DELETED_URL_BASE_PATH =        "useradmin/UserManager.do?dispatch=advanced&deletedFilter=";

    /** Request parameter, indicates which filter should be used for selecting users in the list. */
    public final static String FILTER_FORM = "filter_form";
    public final static String FILTER_ACTIVE = "filter_active";
    public final static String FILTER_DELETED = "filter_deleted";
    public final static String REQUEST_KEY_USERSEARCHFORM = "UserAdmin";
    public final static String REQUEST_KEY_USERSEARCHFORM_IGNORECASE = "ignoreCase";
    public final static String REQUEST_KEY_PASSWORDUPDATE_RETURNURL = "returnUrl";



  /** Request key, name of request property indicating valid readOnly properties for the "edit user" function */
  public final static String REQUEST_KEY_USEREDIT_READONLY_PROPERTIES = "userEditReadOnlyProperties";
  
  /** Indicates a complete version of readOnly properties */
  public final static String[] USEREDIT_READONLY_PROPERTIES_ALL =
  new String[]{
    "givenName",
    "sn",
    "cn",
    "studentID",
    "email",
    "uid",
    "userPassword",
    "userPasswordConfirm",
    "requireValidation"};



  /** Request key, name of request property indicating valid (selectable) privileges for the "edit user" function */
  public final static String REQUEST_KEY_USEREDIT_READONLY_PRIVILEGES = "userEditReadOnlyPrivileges";

  /** Tile name, used to identify requested list of tiles */
  public final static String TILE_KEY_USERCHECKBOX = "CheckBoxes";

  /**
   * Deleted states of a user profile; the ordinal is the value stored in user_profiles.deleted
   * (0 active, 1 deleted).
   */
  public enum USER_SEARCH_DELETED_FILTER { ACTIVE, DELETE }
}
