/*
 * Runs a Google sign-in and then checks or registers the account with the app's own server before
 * opening the home screen. The sign-in button starts Google's account picker, and the result comes
 * back to onActivityResult. From there getProfile copies the account into fields and
 * GoogleLoginAction posts the email and ID token in the background. A success reply stores the
 * user through DatabaseHandler and moves on to HomeActivity. On a login, error code 1 or 9 asks
 * for a nickname and retries as a registration, while other failures show a retry dialog that
 * signs out of Google.
 */
package com.belrera.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.belrera.android.library.DatabaseHandler;
import com.belrera.android.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicGoogleLogin extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {

    private static final String TAG = "BasicGoogleLogin";

    /* Request code used to invoke sign in user interactions. */
    private static final int RC_SIGN_IN = 9001;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0;

    /**
     * Keys read from the server reply in onPostExecute; uid and success sit at the top level,
     * while name, email, created_at and cookie_key are read from the nested "user" object.
     */
    protected static String KEY_SUCCESS = "success";
    protected static String KEY_ERROR = "error";
    protected static String KEY_ERROR_MSG = "error_msg";
    protected static String KEY_UID = "uid";
    protected static String KEY_NAME = "name";
    protected static String KEY_EMAIL = "email";
    protected static String KEY_CREATED_AT = "created_at";
    protected static String KEY_CKEY = "cookie_key";

    /* Client for accessing Google APIs. */
    private GoogleApiClient mGoogleApiClient;

    private SignInButton signInButton;
    private ProgressDialog mProgressDialog;

    /**
     * Null until getProfile runs after a successful sign-in; the background task later reads the
     * ID token from it.
     */
    protected GoogleSignInAccount selectedAccount = null;
    protected GoogleSignInResult result;
    protected Uri personPhoto;
    protected String personName;
    protected String email = "";
    protected String token = "";
    protected String lastFormError  = "";
    /**
     * Message shown when the background task returns null; doInBackground sets it before each
     * stage so it names the stage that failed.
     */
    protected String jsonNullError  = "";
    protected String personId;
    protected AlertDialog.Builder builder;
    protected AlertDialog dialog;
    protected AlertDialog loginDialog;
    /**
     * Points at the EditText of the most recently built nickname dialog; the dialog listener and
     * the registration-failure path read it.
     */
    protected EditText nickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_google_login);

        // Set up View for signing in and out
        signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        // Set up the Google API Client with access to the Google Sign-In API (both
        // ID and basic profile).
        String webClientId = getString(R.string.CLIENT_ID_WEB);

        // ALLOW/DISALLOW ACCOUNT SELECTION
        String withAcctName = getIntent().getStringExtra("accountName");
        // Requesting an ID token for the web client ID is what lets getIdToken return a token that
        // the server can check.
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(webClientId); //needed for token
        // When the caller passes an "accountName" extra, sign-in is tied to that account;
        // otherwise the user picks one.
        if (withAcctName != null)
            gsoBuilder.setAccountName(withAcctName);
        GoogleSignInOptions gso = gsoBuilder.build();

        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle and reports connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from Auth.GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // [START get_signin_result]
            result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // handleGoogleSignInResult reads the result field rather than taking a parameter, so
            // the field must be assigned first.
            handleGoogleSignInResult();
            // [END get_signin_result]
        }
    }

    private void handleGoogleSignInResult() {
        // getProfile runs before the task starts so that email and selectedAccount are filled; the
        // nickname is passed as null because a login does not use it.
        if (result.isSuccess()) {
            showProgressDialog();
            getProfile();

            //pass the email and login in the background (no nickname for a login)
            new GoogleLoginAction(false).execute(email, null);
        } else {
            // Signed out, show unauthenticated UI.
            updateUI(false);
        }
    }

    /**
     * True means the server accepted the user, so the app opens; false signs out of Google so the
     * sign-in button is offered again.
     */
    private void handleServerSignInResult(boolean connected) {
        if (connected) {
            updateUI(true);
        } else {
            signOut();
        }
    }

    /**
     * Only valid after a successful result, because the account from getSignInAccount is used
     * without a null check.
     */
    protected void getProfile() {
        selectedAccount = result.getSignInAccount();
        personName = selectedAccount.getDisplayName();
        email = selectedAccount.getEmail();
        personId = selectedAccount.getId();
        personPhoto = selectedAccount.getPhotoUrl();
    }

    private void signIn() {
        // The picker's outcome arrives in onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Runs only once the sign-out has completed, and it brings the sign-in
                        // button back.
                        updateUI(false);
                    }
                });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
    }

    private void showProgressDialog() {
        // The dialog is created once and reused; showing is skipped while the activity is
        // finishing, because its window is going away.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }
        if (!isFinishing())
            mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // hide rather than dismiss keeps the instance so showProgressDialog can show it again.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }

    private void updateUI(boolean signedIn) {
        if (signedIn) {
            signInButton.setVisibility(View.GONE);
            // accessApp finishes this activity, so nothing after a signed-in update runs on this
            // screen.
            accessApp();
        } else {
            signInButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
        }
    }

    class GoogleLoginAction extends AsyncTask<String, Integer, JSONObject> {
        // used to make sure this user exists in the db.  if not, create user.
        // if it does exist, this class checks that info is correct

        boolean isRegister;
        UserFunctions userFunction = new UserFunctions();

        /**
         * true sends a registration with the nickname, false a plain login; onPostExecute also
         * uses it to choose how to react to an error.
         */
        public GoogleLoginAction(boolean isRegister) {
            this.isRegister = isRegister;
        }

        /**
         * postData[0] is the email and postData[1] the nickname (null for a login). The method
         * runs off the UI thread and writes the shared token and jsonNullError fields, and it
         * returns the server reply or null.
         */
        protected JSONObject doInBackground(String... postData) {
            JSONObject json;
            String email = postData[0];
            String nickName = postData[1];

            //validate with google for user/register data
            token = "";
            try {
                // If reading the token throws, the token error is recorded and null is returned,
                // so onPostExecute shows that message in the retry dialog.
                token = selectedAccount.getIdToken();
            } catch (Exception e) {
                e.printStackTrace();
                jsonNullError = getString(R.string.errorCreateToken);
                return null;
            }
            // Set just before the request so that a null reply from UserFunctions is reported as a
            // request error rather than a token error.
            jsonNullError = getString(R.string.loginErrorRequest);
            if (isRegister)
                json = userFunction.registerGoogle(getApplicationContext(), email, nickName, token);
            else
                json = userFunction.loginGoogle(getApplicationContext(), email, token);
            return json;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                if (json != null){
                    // getString throws JSONException when the key is missing, which lands in the
                    // catch below and shows the unknown-error message.
                    if(json.getString(KEY_SUCCESS) != null) {
                        String res = json.getString(KEY_SUCCESS);
                        // The success value is parsed as an integer, and 1 means the server
                        // accepted the user; any other number goes to the error handling.
                        if(Integer.parseInt(res) == 1) {
                            // store locally
                            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                            JSONObject json_user = json.getJSONObject("user");
                            // logoutUser runs before addUser; the new row takes uid from the top
                            // level, the other values from "user", and "1" as its last argument.
                            userFunction.logoutUser(getApplicationContext());
                            db.addUser(json_user.getString(KEY_NAME), json_user.getString(KEY_EMAIL), json.getString(KEY_UID), json_user.getString(KEY_CREATED_AT), json_user.getString(KEY_CKEY), "1");
                            handleServerSignInResult(true);
                        } else {
                            // AUTH WASN'T SUCCESSFUL
                            String resError = json.getString(KEY_ERROR);
                            // For a login, error 1 or 9 opens an empty nickname dialog so the user
                            // can register instead; any other code shows the server's error_msg
                            // with a retry.
                            if (!isRegister) {
                                if (Integer.parseInt(resError) == 1 || Integer.parseInt(resError) == 9) {
                                    getNickName("", "");
                                }
                                else {
                                    //if not something clear show the error message here.
                                    retrySetup(json.getString(KEY_ERROR_MSG));
                                }
                            }
                            else {
                                // For a failed registration, the dialog reopens with the typed
                                // nickname and the server message; if that throws, the retry
                                // dialog shows the message instead.
                                try {
                                    getNickName(nickName.getText().toString(), json.getString(KEY_ERROR_MSG));
                                }
                                catch (Exception e) {
                                    retrySetup(json.getString(KEY_ERROR_MSG));
                                }
                            }
                        }
                    }
                } else { //json is null so the request failed
                    // A null reply carries no server message, so jsonNullError tells whether the
                    // token step or the request failed.
                    retrySetup(jsonNullError);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                retrySetup(getString(R.string.loginErrorUnknown));
            }
            // Reached after every branch, so the progress dialog goes away even when another
            // dialog has just been shown.
            hideProgressDialog();
        }
    }

    /**
     * Clears the StatusProvider rows, resets the community refresh alarm and opens HomeActivity
     * with new_login set to true; CLEAR_TOP drops activities above an existing HomeActivity.
     * mProgressDialog was created in handleGoogleSignInResult before the task ran.
     */
    protected void accessApp() {
        getContentResolver().delete(StatusProvider.CONTENT_URI, null, null);
        SequenceApplication.getInstance().resetUpdateAlarm(getApplicationContext(), true, getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM", "liveIntervalList", false);
        Intent sequenceStart = new Intent(getApplicationContext(), HomeActivity.class);
        sequenceStart.putExtra("new_login", true);
        sequenceStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(sequenceStart);
        mProgressDialog.dismiss();
        finish();
    }

    //if has a totally unsuccessful startup login routine
    protected void retrySetup(String errorToDisplay) {
        // Both buttons share retryOnClickListener, and the dialog cannot be cancelled, so the user
        // has to choose one of them.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorToDisplay + ".  Retry?")
                .setPositiveButton("OK", retryOnClickListener)
                .setNegativeButton("Cancel", retryOnClickListener)
                .setCancelable(false);

        AlertDialog dialog = builder.create();
        if (!isFinishing())
            dialog.show();
    }

    /**
     * OK checks the nickname: a blank one reopens the dialog with an error, and a valid one starts
     * a registration with the email saved by getProfile. Cancel clears the email and signs out.
     */
    protected DialogInterface.OnClickListener nicknameOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch  (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancelled
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The focus listener in getNickName forces the keyboard to stay visible, so it
                    // is hidden here before the dialog closes.
                    im.hideSoftInputFromWindow(nickName.getWindowToken(),0);
                    dialog.cancel();
                    email = "";
                    handleServerSignInResult(false);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    String newNickName = nickName.getText().toString();
                    String formError = validateForm(newNickName);
                    if (formError.equals("")) {
                        showProgressDialog();
                        new GoogleLoginAction(true).execute(email, newNickName);
                    }
                    else {
                        getNickName(newNickName, formError);
                    }
                    break;
            }
        }
    };

    //if invalid fields
    protected String validateForm(String nickName) {
        // An empty string means valid; only an exactly empty nickname is rejected, so "" gives
        // errorBlankNickname while " " passes.
        String errorMsg = "";
        if (nickName.equals(""))
            errorMsg = getString(R.string.errorBlankNickname);
        return errorMsg;
    }

    /**
     * Builds a new dialog on each call and repoints the nickName field at its EditText, so the OK
     * handler reads the field currently on screen.
     */
    private void getNickName(String prevNickName, String errorMessage) {
        setProgressBarIndeterminateVisibility(false);

        builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View nicknameView = layoutInflater.inflate(R.layout.getnickname, null);
        builder.setTitle(getString(R.string.titleGetNickname))
                .setView(nicknameView);

        EditText textNickname = (EditText) nicknameView.findViewById(R.id.nickname);
        TextView loginErrorMessage = (TextView) nicknameView.findViewById(R.id.login_error);

        nickName = textNickname;
        nickName.setText(prevNickName);

        loginErrorMessage.setText(errorMessage);

        builder.setNegativeButton("Cancel", nicknameOnClickListener);
        builder.setPositiveButton("OK", nicknameOnClickListener);
        builder.setCancelable(false);
        loginDialog = builder.create();

        nickName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the field gets focus, the dialog window is set to keep the soft keyboard
                // visible.
                if(hasFocus) {
                    loginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        if (!isFinishing())
            loginDialog.show();
    }

    /**
     * Both buttons clear the email and sign out of Google; Cancel also closes the activity, while
     * OK leaves it open with the sign-in button showing.
     */
    protected DialogInterface.OnClickListener retryOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //sign out and show the sign in button again
                    email = "";
                    handleServerSignInResult(false);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    email = "";
                    handleServerSignInResult(false);
                    finish();
            }
        }
    };
}
