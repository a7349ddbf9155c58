package com.braralin.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.network.Encryption;
import com.braralin.objects.AuthData;
import com.braralin.objects.AuthObj;

import javax.crypto.SecretKey;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The sign-in of a VOD section whose items need the section's user name and password (authUP),
 * for its episodes (EpisodesAdapter) and movies (MovieDetailActivity): the login dialog, the
 * login remembered encrypted under vod_user_/vod_pass_ and the section, and authenticate.php.
 * play runs once the server accepts.
 */
public class VodSignIn {

    // key used to encrypt the stored VOD password (AES: 16, 24 or 32 bytes)
    private static final String SafeEncKey = "SafeEncKeyForStoredVodPassword32";

    /**
     * The Activity this helper was built with; it supplies the dialog's inflater and resources,
     * and the toasts.
     */
    private Context mContext;
    private SharedPreferences prefs;
    private final String section;
    private String accountHash;
    /**
     * Shared by every row and every dialog: the last credentials typed or loaded stay here and
     * fill the next dialog and the next request.
     */
    private String username="",password="";
    /**
     * Starts false, so signing in with a stored login does not write it again unless the box was
     * ticked in a dialog of this same object.
     */
    private boolean remember=false;
    private AlertDialog alertDialog=null;

    /** The context must be an Activity: the dialog takes its layout inflater. */
    public VodSignIn(Context mContext, String section) {
        this.mContext = mContext;
        this.section = section;
        prefs=mContext.getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        // Read once here, so a token stored after this object is built is not used by its
        // requests.
        accountHash=prefs.getString("account_hash",null);
    }

    /**
     * Signs in with the login remembered for this section, else asks for it; authMsg is the
     * item's own auth message.
     */
    public void signIn(String authMsg, Runnable play, View view) {
        // No user name stored for this section means no login was ever remembered, so
        // the dialog opens empty apart from the item's own auth message.
        if (prefs.getString("vod_user_"  + section, null) == null)
            showAuthDialog(authMsg, null,play,view);
        else {
            // Non-null here, because the branch above handled a missing user name.
            username=prefs.getString("vod_user_"  + section, "");
            try {
                // The stored password is Base64 of the encrypted bytes. If decoding or
                // decryption throws, password is emptied, so the empty check below shows
                // the dialog instead of sending an earlier attempt's password.
                password= Encryption.decryptMsg(Base64.decode(prefs.getString("vod_pass_"  + section, ""),Base64.DEFAULT),Encryption.generateKey(SafeEncKey));
            }catch (Exception e)
            {
                e.printStackTrace();
                password="";
            }
            if (username.length()==0 || password.length()==0)
                showAuthDialog(authMsg,mContext.getResources().getString(R.string.pleasefillemptyfields),play,view);
            else
                authenticate(authMsg, remember,play,view);
        }
    }

    /**
     * Sends the current username and password for this section. Only a response value of 1 counts
     * as success; any other value opens the dialog again with the server's message. If the body is
     * null, the resulting exception is caught and printed, and network failures are only logged,
     * so in both cases the user sees only the toast.
     */
    public void authenticate(final String authMsg, final boolean saveUP, final Runnable play, final View rootView)
    {
        // Shown before the request, so it is all the user sees when the call fails or returns no
        // body.
        Toast.makeText(mContext,R.string.authenticating,Toast.LENGTH_SHORT).show();
        ApiInterface apiService =
                ApiService.getClient(accountHash).create(ApiInterface.class);
        // Built from the fields at call time, so it carries whatever the latest dialog or stored
        // login put there.
        AuthData authData=new AuthData(accountHash,section,username,password);
        Call<AuthObj> call = apiService.Authenticate(authData);
        // Retrofit delivers these callbacks on the main thread, so showing a dialog and running
        // play from them is allowed.
        call.enqueue(new Callback<AuthObj>() {
            @Override
            public void onResponse(Call<AuthObj> call, Response<AuthObj> response) {
                try {
                    AuthObj authObj = response.body();
                    if (authObj.getResponse()==1)
                    {
                        // Credentials are stored only after the server accepts them, so a rejected
                        // password is never remembered.
                        if (saveUP)saveUP();
                        play.run();
                    }
                    else
                    {
                        // The rejected username and password stay in the fields, so they fill the
                        // new dialog.
                        showAuthDialog(authMsg,authObj.getMessage(),play,rootView);

                    }
                }   catch (Exception e){e.printStackTrace();}
            }

            @Override
            public void onFailure(Call<AuthObj> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
    /**
     * Saves the user name in plain text and the password encrypted with SafeEncKey and Base64
     * encoded, both keyed by section. If encryption throws, nothing is written.
     */
    private void saveUP() {
        try {
            SecretKey secretKey = Encryption.generateKey(SafeEncKey);
            // This uses the same key as the decryption in signIn; if the two differ, stored
            // passwords no longer decrypt and the dialog opens instead.
            byte[] u = Encryption.encryptMsg(password, secretKey);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("vod_user_" + section, username);
            editor.putString("vod_pass_" + section, Base64.encodeToString(u, Base64.DEFAULT));
            // Both entries go in one apply, so a stored user name always has a password written
            // with it.
            editor.apply();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Builds the login dialog. message, when non-null, replaces the item's own auth message.
     */
    private void showAuthDialog(final String authMsg,String message,final Runnable play,final View view)
    {

        // The focused look of the remember checkbox: a white box with rounded corners and a black
        // border.
        final GradientDrawable boxFocused;
        boxFocused = new GradientDrawable();
        boxFocused.setColor(Color.WHITE); //background color
        boxFocused.setCornerRadius(5);
        boxFocused.setStroke(1, Color.BLACK);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext,R.style.catchupDialogTheme);
        builder.setTitle(R.string.authenticationrequired);
        // A Context that is not an Activity fails this cast with a ClassCastException.
        final LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        // The root is passed for layout parameters only; setView below attaches the view.
        View dialogView = inflater.inflate(R.layout.userpass_dialoglayout, (ViewGroup) view.getRootView() , false);
        final TextView txtMessage =  dialogView.findViewById(R.id.message);
        final EditText txtUsername =  dialogView.findViewById(R.id.username);
        final EditText txtPassword =  dialogView.findViewById(R.id.password);
        final CheckBox checkBox = dialogView.findViewById(R.id.remembercheck);

        if (message!=null)
            txtMessage.setText(message);
        else
            txtMessage.setText(authMsg);

        // Fills in the last credentials typed or loaded, including ones the server just rejected.
        if (!username.equals(""))
            txtUsername.setText(username);
        if (!password.equals(""))
            txtPassword.setText(password);
        checkBox.setChecked(remember);

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                username=txtUsername.getText().toString();
                password=txtPassword.getText().toString();
                // The remember choice is kept for later sign-ins through this object, and it
                // decides whether a successful login is saved.
                remember=checkBox.isChecked();
                if (username.length()==0 || password.length()==0 ) {
                    // Empty input opens a fresh dialog with the fill-all-fields message, and this
                    // repeats until both fields are filled or the user cancels.
                    showAuthDialog(authMsg,mContext.getResources().getString(R.string.pleasefillemptyfields),play,view);
                }
                else
                {
                    authenticate(authMsg,remember,play,view);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A cancelled dialog never runs play.
                dialog.dismiss();
            }
        });
        // Each retry builds a new dialog and replaces this reference.
        alertDialog=builder.create();
        alertDialog.show();
        // The button only exists after show(), so this focus link must come after it; it moves
        // D-pad focus from the checkbox down to OK.
        checkBox.setNextFocusDownId(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).getId());

        // D-pad focus has no visible mark on the checkbox by default, so the drawable above shows
        // it.
        checkBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    view.setBackground(boxFocused);
                else
                    view.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }
}
