/*
 * Shows the signed-in user's nickname, email and account type, and lets them change their
 * password, delete their account or sign out. onLoginCreate reads the stored user map and builds
 * the screen, and onClick checks the form before handing the server call to one of two AsyncTasks.
 * Each task calls UserFunctions in doInBackground, off the UI thread, then updates the error text
 * and buttons in onPostExecute. Deletion first passes a confirmation dialog that cannot be
 * cancelled, and a successful delete ends in revokeAccess and then completeLogout. The account
 * type string picks the path: "1" hides the password fields and deletes by email and token, while
 * "0" needs the old password.
 */
package com.belrera.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.belrera.android.library.DatabaseHandler;
import com.belrera.android.library.UserFunctions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the update, delete and logout buttons, and onClick dispatches on
 * the view id.
 */
public class AccountActivity extends SequenceBaseActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    private static final int SHOW_PREFERENCES = 1;
    private static final String TAG = "Account";

    // Catch the logged in username.
    private String loggedInUserName;
    /**
     * Holds "1" for a Google-linked account and "0" for a standard one; it is read once in
     * onLoginCreate and checked again on the delete click and in the background delete.
     */
    private String loggedInEmail;
    private String loggedInAccountType;
    Button btnLogout, btnUpdate, btnDeleteAccount;
    EditText inputPassword, repeatInputPassword, inputOldPassword;
    TextView userName, userEmail, accountType, accountErrorMsg;
    private AlertDialog.Builder builder;
    AlertDialog dialog;
    /**
     * Text shown when DeleteAccountAction returns null; doInBackground sets it to match the step
     * that failed.
     */
    private String jsonNullError = "";
    /**
     * Id token for the current delete attempt, cleared to "" before each fetch.
     */
    protected String token = "";
    //User function stuff.
    private static String KEY_SUCCESS = "success";
    /**
     * These are keys in the server's JSON replies: success holds "1" on success, error_msg holds
     * the text to show, and uid sits at the top level while name, email, created_at and cookie_key
     * sit inside a nested user object.
     */
    private static String KEY_ERROR = "error";
    private static String KEY_ERROR_MSG = "error_msg";
    private static String KEY_UID = "uid";
    private static String KEY_NAME = "name";
    private static String KEY_EMAIL = "email";
    private static String KEY_CREATED_AT = "created_at";
    private static String KEY_CKEY = "cookie_key";
    /**
     * Shared by onClick and deleteAccount; it is only refreshed on an update click or a
     * standard-account delete click, and the Google delete branch does not pass it on.
     */
    private String oldPassword;

    @Override
    protected void onLoginCreate() {
        super.onLoginCreate();
        // Get the current user.
        HashMap<String, String> user = userFunctions.getUser(getApplicationContext());
        // Any of these may be null if the map lacks the key; the later "1".equals(...) checks are
        // null-safe, so a missing type displays as a standard account.
        loggedInAccountType = user.get("account_type");
        loggedInUserName = user.get("name");
        loggedInEmail = user.get("email");
        setContentView(R.layout.account);

        // Logout button
        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);

        // Set text view data.
        userName = (TextView) findViewById(R.id.acc_username);
        userEmail = (TextView) findViewById(R.id.acc_email);
        accountType = (TextView) findViewById(R.id.acc_type);
        inputPassword = (EditText) findViewById(R.id.acc_password);
        repeatInputPassword = (EditText) findViewById(R.id.acc_rpt_password);
        inputOldPassword = (EditText) findViewById(R.id.old_password);
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnDeleteAccount = (Button) findViewById(R.id.btnDeleteAccount);
        accountErrorMsg = (TextView) findViewById(R.id.account_error);
        btnUpdate.setOnClickListener(this);
        btnDeleteAccount.setOnClickListener(this);
        btnDeleteAccount.setEnabled(true);
        btnLogout.setEnabled(true);

        // Set user name and email.
        userName.setText(getString(R.string.labelNickname) + ": " + this.loggedInUserName);
        userEmail.setText(getString(R.string.labelEmail) + ": " + this.loggedInEmail);
        // Example: type "1" shows the Google label, while "0", null or any other value shows the
        // standard label.
        if ("1".equals(this.loggedInAccountType)) {
            accountType.setText(getString(R.string.labelAccountType) + ": " + getString(R.string.labelAccountTypeGoogle));
        } else {
            accountType.setText(getString(R.string.labelAccountType) + ": " + getString(R.string.labelAccountTypeStandard));
        }

        // Hide some stuff if the user is linked to the google account.
        if ("1".equals(this.loggedInAccountType)) {
            // A Google-linked account has no password here, so the three password fields and the
            // update button are hidden.
            findViewById(R.id.acc_password).setVisibility(View.GONE);
            findViewById(R.id.acc_rpt_password).setVisibility(View.GONE);
            findViewById(R.id.old_password).setVisibility(View.GONE);
            findViewById(R.id.btnUpdate).setVisibility(View.GONE);
            accountErrorMsg = (TextView) findViewById(R.id.account_error);
        }
    }

    @Override
    protected void allowAccess() {
        super.allowAccess();
        btnDeleteAccount.setEnabled(true);
        btnLogout.setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Removes nine items that the base class put in the menu, so only the remaining base
        // entries appear on this screen.
        menu.removeItem(R.id.itemRefresh);
        menu.removeItem(R.id.itemPass);
        menu.removeItem(R.id.itemDraw);
        menu.removeItem(R.id.itemDead);
        menu.removeItem(R.id.itemRefreshGame);
        menu.removeItem(R.id.itemView);
        menu.removeItem(R.id.itemChat);
        menu.removeItem(R.id.itemNext);
        menu.removeItem(R.id.itemAccount);
        // The up arrow this enables arrives as android.R.id.home in onOptionsItemSelected.
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // app icon in action bar clicked; go back
                startActivity(homeIntent);
                finish();
                break;
            default:
                // Let the parent deal with it.
                super.onOptionsItemSelected(item);
        }
        // Returns true for every item, including those forwarded to the base class.
        return true;
    }

    /**
     * Validate the form fields.
     */
    private String validateForm(String password, String repeatPassword, String oldPassword) {
        // Checks run in order and the first failure wins, and an empty result means the form is
        // valid. Example: password "abc" with repeat "abd" gives errorPasswordMatch even when the
        // old password is blank.
        String validateMessage = "";
        if (password.equals("")) {
            validateMessage = getString(R.string.errorBlankPassword);
        } else if (!password.equals(repeatPassword)) {
            validateMessage = getString(R.string.errorPasswordMatch);
        } else if (oldPassword.equals("")) {
            validateMessage = getString(R.string.errorBlankPassword);
        }
        return validateMessage;
    }

    /**
     * Mainly for deleting account, need to get the old password.
     */
    private String validateForm(String oldPassword) {
        // This is the delete variant, which only needs the current password to be non-empty.
        String validateMessage = "";
        if (oldPassword.equals("")) {
            validateMessage = getString(R.string.errorBlankPassword);
        }
        return validateMessage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpdate:
                String password = inputPassword.getText().toString();
                String repeatPassword = repeatInputPassword.getText().toString();
                oldPassword = inputOldPassword.getText().toString();
                String lastFormError = validateForm(password, repeatPassword, oldPassword);
                // An empty string from validateForm means there was no error.
                if (lastFormError.equals("")) {
                    accountErrorMsg.setText("Updating...");
                    // Disable for now.
                    btnUpdate.setEnabled(false);
                    // The argument order (name, old password, new password) maps to postData[0..2]
                    // in doInBackground.
                    new UpdateAccountAction().execute(loggedInUserName, oldPassword, password);
                } else {
                    accountErrorMsg.setText(lastFormError);
                }
                break;
            case R.id.btnDeleteAccount:
                // Get the old password, if we need to pass it.
                if ("0".equals(this.loggedInAccountType)) {
                    oldPassword = inputOldPassword.getText().toString();
                    String lastFormErrors = validateForm(oldPassword);
                    if (lastFormErrors.equals("")) {
                        // Disable for now.
                        btnDeleteAccount.setEnabled(false);
                        // Both buttons stay disabled until the dialog's Cancel button or
                        // DeleteAccountAction.onPostExecute re-enables them.
                        btnLogout.setEnabled(false);
                        builder = new AlertDialog.Builder(this);
                        builder.setMessage("Are you sure you want to completely remove your account and all your games?")
                                .setPositiveButton("Ok", deleteOnClickListener)
                                .setNegativeButton("Cancel", deleteOnClickListener).setCancelable(false);
                        dialog = builder.create();
                        // Showing a dialog on an activity that is finishing can raise a window
                        // token error, so the dialog is skipped in that case.
                        if (!this.isFinishing()) {
                            dialog.show();
                        }
                    }
                    // This runs whether or not the check passed, so on a valid form it clears any
                    // earlier message to "".
                    accountErrorMsg.setText(lastFormErrors);
                } else {
                    // Disable for now.
                    btnDeleteAccount.setEnabled(false);
                    btnLogout.setEnabled(false);
                    builder = new AlertDialog.Builder(this);
                    builder.setMessage("Are you sure you want to completely remove your account and all your games?")
                            .setPositiveButton("Ok", deleteOnClickListener)
                            .setNegativeButton("Cancel", deleteOnClickListener).setCancelable(false);
                    dialog = builder.create();
                    if (!this.isFinishing()) {
                        dialog.show();
                    }
                }
                break;
            case R.id.btnLogout:
                signOut();
                break;
            default:
                break;
        }
    }

    //Define button actions.
    private DialogInterface.OnClickListener deleteOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            // The dialog is not cancelable, so one of these two buttons ends it: Ok starts the
            // deletion and Cancel undoes the disabling done in onClick.
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    deleteAccount();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    btnDeleteAccount.setEnabled(true);
                    btnLogout.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Delete the account and all it's games.
     */
    private void deleteAccount() {
        // The progress dialog shown here is hidden in DeleteAccountAction.onPostExecute.
        accountErrorMsg.setText("Updating...");
        showProgressDialog();
        new DeleteAccountAction().execute(loggedInUserName, loggedInEmail, oldPassword);
    }

    private void revokeAccess() {
        // Revokes Google access through the base class's client; completeLogout runs in the
        // callback whatever status comes back.
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<com.google.android.gms.common.api.Status>() {
                    @Override
                    public void onResult(com.google.android.gms.common.api.Status status) {
                        completeLogout();
                    }
                }
        );
    }

    /**
     * Backgorund tasks.
     */
    class DeleteAccountAction extends AsyncTask<String, Integer, JSONObject> {
        UserFunctions userFunction = new UserFunctions();

        @Override
        protected JSONObject doInBackground(String... postData) {
            String userName = postData[0];
            String email = postData[1];
            String password = postData[2];
            // Cleared first so that a failed fetch does not leave a token from an earlier attempt.
            token = "";
            try {
                // The token is fetched for both account types, so if getIdToken throws, even a
                // standard-account delete returns null with the errorCreateToken message.
                token = selectedAccount.getIdToken();
            } catch (Exception e) {
                e.printStackTrace();
                jsonNullError = getString(R.string.errorCreateToken);
                return null;
            }
            // Set before the request so that a null reply from UserFunctions is reported as a
            // request error rather than a token error.
            jsonNullError = getString(R.string.loginErrorRequest);
            JSONObject json;
            if ("1".equals(loggedInAccountType)) {
                json = userFunction.deleteGoogleAccount(getApplicationContext(), email, token);
            } else {
                json = userFunction.deleteAccount(getApplicationContext(), userName, password);
            }
            return json;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try {
                if (json != null) {
                    // getString throws JSONException when success is absent; the catch below
                    // prints it, and the buttons are still re-enabled afterwards.
                    if (json.getString(KEY_SUCCESS) != null) {
                        accountErrorMsg.setText("");
                        String res = json.getString(KEY_SUCCESS);
                        // Example: a success of "1" starts revokeAccess, while "0" shows the
                        // server's error_msg.
                        if (Integer.parseInt(res) == 1) {
                            // Successfully deleted the account.
                            revokeAccess();
                        } else {
                            // Error in deleting the account.
                            accountErrorMsg.setText(json.getString(KEY_ERROR_MSG));
                        }
                    }
                } else {
                    // Error in the request
                    accountErrorMsg.setText(jsonNullError);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Enable again.
            btnDeleteAccount.setEnabled(true);
            btnLogout.setEnabled(true);
            hideProgressDialog();
        }
    }

    class UpdateAccountAction extends AsyncTask<String, Integer, JSONObject> {
        UserFunctions userFunction = new UserFunctions();

        @Override
        protected JSONObject doInBackground(String... postData) {
            // Passes name, old password and new password in the order that onClick supplied them.
            return userFunction.updateAccount(getApplicationContext(), postData[0], postData[1], postData[2]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try {
                if (json != null) {
                    if (json.getString(KEY_SUCCESS) != null) {
                        accountErrorMsg.setText("");
                        String res = json.getString(KEY_SUCCESS);
                        // The user details are stored again only when success is "1".
                        if (Integer.parseInt(res) == 1) {
                            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                            JSONObject json_user = json.getJSONObject("user");

                            // logoutUser is called first, then addUser writes the returned name,
                            // email, uid, created_at and cookie_key with account type "0".
                            userFunction.logoutUser(getApplicationContext());
                            db.addUser(json_user.getString(KEY_NAME), json_user.getString(KEY_EMAIL),
                                    json.getString(KEY_UID), json_user.getString(KEY_CREATED_AT),
                                    json_user.getString(KEY_CKEY), "0");
                            // User is successfully updated.
                            accountErrorMsg.setText(getString(R.string.messageAccountUpdated));
                        } else {
                            // Error in updating the account
                            accountErrorMsg.setText(json.getString(KEY_ERROR_MSG));
                        }
                    }
                } else {
                    // Error in the request
                    accountErrorMsg.setText(getString(R.string.loginErrorRequest));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Allow again.
            btnUpdate.setEnabled(true);
        }
    }
}
