/*
 * Account client that builds tagged key/value requests for a login or register endpoint and
 * returns the parsed JSON reply from JSONParser. Each request method reads its endpoint from the
 * given Context's resources at call time and puts a "tag" pair first to name the action, so one
 * endpoint serves several actions. Local login state comes from a DatabaseHandler that is created
 * on first use and reused afterwards. getMscope builds a scope string from a fixed prefix and the
 * web client id resource.
 */
package com.belrera.android.library;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.belrera.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UserFunctions 
{
	/**
	 * Static, so the latest getMscope result is shared by every instance.
	 */
	private static String mScope;
    /**
     * Created once per instance in the constructor; every request method goes through it.
     */
    private JSONParser jsonParser;
     
    // url to login
    private static String loginURL;
    
    // url to register
    private static String registerURL;
    /**
     * Prefix joined with the CLIENT_ID_WEB string to form the scope that getMscope returns.
     */
    private static final String MSCOPE_HEADER = "audience:server:client_id:";
    private static final String TAG = "UserFunctions";

    // login tag
    private static String login_tag = "login";
    /**
     * Tag values are the action names sent as the "tag" parameter; the server side decides what
     * each one does.
     */
    private static String login_google_tag = "logingoogle";
    
    // register tag
    private static String register_tag = "register";
    private static String register_google_tag = "registergoogle";
    private static String forgot_password_tag = "forgotpassword";
    private static String update_account_tag = "updateaccount";
    private static String delete_account_tag = "deleteaccount";
    private static String delete_google_account_tag = "deletegoogleaccount";
    private static String reset_password_tag = "resetpassword";
    private static String pending_tag = "pending";
    
    /**
     * Overwritten by every request method from the Context it receives, so it always reflects the
     * most recent caller.
     */
    private Resources resources;
    /**
     * Null until the first local-database call; that first call's Context builds the handler, and
     * later Contexts are ignored.
     */
    private DatabaseHandler db=null;

    // constructor
    public UserFunctions()
    {
	    
        jsonParser = new JSONParser();
    }

    
    /**
     * function make Login Request
     * @param email
     * @param password
     */
    public JSONObject loginUser(Context context, String email, String password){
    	resources = context.getResources();
        // loginURL is static, so this write is visible to every instance; it is reread on each
        // call rather than cached.
        loginURL=resources.getString(R.string.defaultLoginUrl);
    	
    	// Pairs keep insertion order, so "tag" is always the first parameter sent.
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("tag", login_tag));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("password", password));
        // The request runs synchronously inside getJSONFromUrl, and its JSONObject is returned
        // unchanged to the caller.
        return jsonParser.getJSONFromUrl(loginURL, params);
    }
    
    /**
     * function make Login Google Request
     * @param email
     * @param token
     */
    public JSONObject loginGoogle(Context context, String email, String token)
    {
    	resources = context.getResources();
        loginURL=resources.getString(R.string.defaultLoginUrl);
    	
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("tag", login_google_tag));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("token", token));
        return jsonParser.getJSONFromUrl(loginURL, params);
    }
    
    /**
     * function make Register Google Request
     * @param email
     * @param name
     * @param token
     */
    public JSONObject registerGoogle(Context context, String email, String name, String token)
    {
    	resources = context.getResources();
        // Google registration is posted to the login endpoint, not the register endpoint, and is
        // told apart only by its tag.
        loginURL=resources.getString(R.string.defaultLoginUrl);
    	
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("tag", register_google_tag));
        params.add(new Pair<String, String>("name", name));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("token", token));
        return jsonParser.getJSONFromUrl(loginURL, params);
    }
    
    /**
     * function make Register Request
     * @param name
     * @param email
     * @param password
     */
    public JSONObject registerUser(Context context, String name, String email, String password){
    	resources = context.getResources();
        // Plain registration and the following account actions all post to defaultRegisterUrl.
        registerURL=resources.getString(R.string.defaultRegisterUrl);
    	
    	 // Building Parameters
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
       params.add(new Pair<String, String>("tag", register_tag));
        params.add(new Pair<String, String>("name", name));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("password", password));
        return jsonParser.getJSONFromUrl(registerURL, params);
    }
    
    /**
     * function make pending Register Request
     * @param email
     */
    public JSONObject registerTemporaryUser(Context context, String email){
    	resources = context.getResources();
        registerURL=resources.getString(R.string.defaultRegisterUrl);
    	
    	 // Building Parameters
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
        // Sends only the tag and the email, with no name or password.
        params.add(new Pair<String, String>("tag", pending_tag));
        params.add(new Pair<String, String>("email", email));
        return jsonParser.getJSONFromUrl(registerURL, params);
    }
    
    /**
     * Function to retrieve password by sending email
     * @param email
     */
    public JSONObject retrievePassword(Context context, String email)
    {
    	resources = context.getResources();
        // Password retrieval needs only the email; the server reply is returned as is.
        registerURL=resources.getString(R.string.defaultRegisterUrl);
       // Building Parameters
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("tag", forgot_password_tag));
        params.add(new Pair<String, String>("email", email));
        return jsonParser.getJSONFromUrl(registerURL, params);
    }
    
    /**
     * Function to update account information
     * @param email
     * @param oldPassword
     * @param newPassword
     */
    public JSONObject updateAccount(Context context, String email, String oldPassword, String newPassword)
    {
    	resources = context.getResources();
        registerURL=resources.getString(R.string.defaultRegisterUrl);
       // Building Parameters
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
        // Sends the old and new passwords under separate keys; the method does no comparison or
        // validation itself.
        params.add(new Pair<String, String>("tag", update_account_tag));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("oldPassword", oldPassword));
        params.add(new Pair<String, String>("newPassword", newPassword));
        return jsonParser.getJSONFromUrl(registerURL, params);
    }
    
    /**
     * Function to delete an account
     * @param email
     * @param oldPassword
     */
    public JSONObject deleteAccount(Context context, String email, String oldPassword)
    {
    	resources = context.getResources();
        registerURL=resources.getString(R.string.defaultRegisterUrl);
        // Building Parameters
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
        // Deleting a password account sends the current password under the key "oldPassword".
        params.add(new Pair<String, String>("tag", delete_account_tag));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("oldPassword", oldPassword));
        return jsonParser.getJSONFromUrl(registerURL, params);
    }
    
    /**
     * function reset password
     * @param email
     * @param password
     * @param token
     */
    public JSONObject resetPassword(Context context, String email, String password, String token)
    {
    	resources = context.getResources();
        registerURL=resources.getString(R.string.defaultRegisterUrl);
    	
    	 // Building Parameters
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
       // The pairs carry the token before the password, while the signature takes the password
       // before the token, so callers must pass them in signature order.
       params.add(new Pair<String, String>("tag", reset_password_tag));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("token", token));
        params.add(new Pair<String, String>("password", password));
        return jsonParser.getJSONFromUrl(registerURL, params);
    }
    
    /**
     * Function to delete a Google account
     * @param email
     * @param token
     */
    public JSONObject deleteGoogleAccount(Context context, String email, String token)
    {
    	resources = context.getResources();
        registerURL=resources.getString(R.string.defaultRegisterUrl);
        // Building Parameters
    	List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();
        // Google account deletion identifies the user by email plus token instead of a password.
        params.add(new Pair<String, String>("tag", delete_google_account_tag));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("token", token));
        return jsonParser.getJSONFromUrl(registerURL, params);
    }
    
    /**
     * Check the local database for a logged in user
     * @param context
     */
    public boolean isUserLoggedIn(Context context)
    {
        // Lazy creation keeps the DatabaseHandler alive across calls on this instance.
        if (db == null)
        {
        	db = new DatabaseHandler(context);	
        }
        int count = db.getRowCount();
        // Any stored row counts as logged in; for example, a count of 1 returns true and a count
        // of 0 returns false.
        if(count > 0) 
        {
            // user logged in
            return true;
        }
        return false;
    }
    
    /**
     * Get user details from local database
     * @param context
     */
    public HashMap<String, String> getUser(Context context)
    {
        if (db == null)
        {
        	db = new DatabaseHandler(context);	
        }
        // Returns whatever map getUserDetails builds; no check is made that a user is logged in.
        return db.getUserDetails();
    }
    
	/**
	 * Function to logout user
	 * Resets the temporary data stored in SQLite Database
	 */
    public boolean logoutUser(Context context)
    {
    	if (db == null)
        {
    		db = new DatabaseHandler(context);	
        }
        // Logout is purely local: it resets the database tables and sends no server request.
        db.resetTables();
     
        // Always returns true once resetTables returns.
        return true;
    }
    
    public static String getMscope(Context context)
    {
    	// For example, a client id "abc" yields "audience:server:client_id:abc"; the result is
    	// also stored in the static mScope field.
    	mScope=MSCOPE_HEADER+context.getString(R.string.CLIENT_ID_WEB);
		return mScope;
    }
}
