package com.braralin.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.Series.EpisodesListActivity;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.network.Encryption;
import com.braralin.objects.AuthData;
import com.braralin.objects.AuthObj;
import com.braralin.objects.Episode;
import com.braralin.player.VodPlayerActivity;

import java.io.Serializable;
import java.util.List;

import javax.crypto.SecretKey;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the episodes of one season as buttons. A click starts playback, but when the episode needs
 * a login it first asks the server to check the VOD user name and password for this section.
 */
public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.MyViewHolder> {

    // key used to encrypt the stored VOD password (AES: 16, 24 or 32 bytes)
    private static final String SafeEncKey = "SafeEncKeyForStoredVodPassword32";

    private List<Episode> EpisodeList;
    private Context mContext;
    /**
     * Written on every bind, so it holds the title of the last row bound, which need not be the
     * row that was clicked; startEpisode passes this value as the player title.
     */
    private String etitle;
    private String serieTitle,seasonTitle;
    private SharedPreferences prefs;
    private final String section;
    private String accountHash;
    /**
     * Overwritten on every bind with the type of the row being bound, so it only reflects the last
     * row bound.
     */
    private String TYPE;
    /**
     * Shared by every row and every dialog: the last credentials typed or loaded stay here and
     * fill the next dialog and the next request.
     */
    private String username="",password="";
    private boolean remember=false;
    private AlertDialog alertDialog=null;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public Button title;
        public ImageView  watchedImgView;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            watchedImgView = view.findViewById(R.id.eyewatched);
        }
    }

    public EpisodesAdapter(Context mContext, List<Episode> episodeList,String serieTitle,String seasonTitle,String section) {
        this.mContext = mContext;
        this.EpisodeList = episodeList;
        this.serieTitle=serieTitle;
        this.seasonTitle=seasonTitle;
        this.section = section;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_card, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
        final Episode episode = EpisodeList.get(position);

        TYPE=episode.getType();
        final GradientDrawable boxVODFocused, boxVODUnFocused;

        boxVODFocused = new GradientDrawable();
        boxVODFocused.setColor(Color.WHITE); //background color
        boxVODFocused.setCornerRadius(5);
        boxVODFocused.setStroke(1, Color.BLACK);

        boxVODUnFocused = new GradientDrawable();
        boxVODUnFocused.setColor(Color.rgb(25,25,25)); //background color
        boxVODUnFocused.setCornerRadius(5);
        boxVODUnFocused.setStroke(1, Color.rgb(25,25,25));

        // Read again on every bind so that clicks use the account hash current at bind time.
        prefs=mContext.getSharedPreferences(PlayerActivity.prefsName,Context.MODE_PRIVATE);
        accountHash=prefs.getString("account_hash",null);

        // An episode numbered -1 is the season trailer and shows the trailer label in place of an
        // episode number.
        if (episode.getNo()==-1)
        {
            etitle = mContext.getResources().getString(R.string.seasontrailer);
        }
        else
        {
            // With a non-null title the label reads "<episode> 5 : Name", or "<episode> 5" when
            // the title is empty. A null title gives an empty label.
            if (episode.getTitle()!=null)
            {
                etitle = mContext.getResources().getString(R.string.episode) + " " +episode.getNo()
                        + (episode.getTitle().equals("")?"":" : " + episode.getTitle());
            }
            else
                etitle="";
        }
        holder.title.setText(etitle);
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (episode.getAuthUP()) {
                    // No user name stored for this section means no login was ever remembered, so
                    // the dialog opens empty apart from the episode's own auth message.
                    if (prefs.getString("vod_user_"  + section, null) == null)
                        showAuthDialog(episode, null,holder.getAdapterPosition(),view);
                    else {
                        username=prefs.getString("vod_user_"  + section, "");
                        try {
                            // The stored password is Base64 of the encrypted bytes. If decoding or
                            // decryption throws, password keeps its previous value, and then the
                            // empty check below decides whether the dialog is shown.
                            password= Encryption.decryptMsg(Base64.decode(prefs.getString("vod_pass_"  + section, ""),Base64.DEFAULT),Encryption.generateKey(SafeEncKey));
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        if (username.length()==0 || password.length()==0)
                            showAuthDialog(episode,mContext.getResources().getString(R.string.pleasefillemptyfields),holder.getAdapterPosition(),view);
                        else
                            authenticate(episode, remember,holder.getAdapterPosition(),view);
                    }
                }
                else
                {
                    authenticate(episode, false,holder.getAdapterPosition(),view);
                }

            }

        });
        holder.title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    view.setBackground(boxVODFocused);
                else
                    view.setBackground(boxVODUnFocused);
            }
        });
        // The watched icon is only ever made visible here and never hidden, so a recycled holder
        // can keep it showing for an unwatched episode.
        if (episode.getWatched())
            holder.watchedImgView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return EpisodeList.size();
    }

    /**
     * Sends the current username and password for this section. Only a response value of 1 counts
     * as success; any other value opens the dialog again with the server's message. If the body is
     * null, the resulting exception is caught and printed, and network failures are only logged,
     * so in both cases the user sees only the toast.
     */
    private void authenticate(final Episode episode, final boolean saveUP, final int clickedPosition, final View rootView)
    {
        Toast.makeText(mContext,R.string.authenticating,Toast.LENGTH_SHORT).show();
        ApiInterface apiService =
                ApiService.getClient(accountHash).create(ApiInterface.class);
        AuthData authData=new AuthData(accountHash,section,username,password);
        Call<AuthObj> call = apiService.Authenticate(authData);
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
                        startEpisode(episode,clickedPosition);
                    }
                    else
                    {
                        showAuthDialog(episode,authObj.getMessage(),clickedPosition,rootView);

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
            byte[] u = Encryption.encryptMsg(password, secretKey);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("vod_user_" + section, username);
            editor.putString("vod_pass_" + section, Base64.encodeToString(u, Base64.DEFAULT));
            editor.apply();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Builds the login dialog. message, when non-null, replaces the episode's own auth message.
     * The cast means this adapter must be created with an EpisodesListActivity as its context, or
     * this throws ClassCastException.
     */
    private void showAuthDialog(final Episode episode,String message,final int position,final View view)
    {

        final GradientDrawable boxFocused;
        boxFocused = new GradientDrawable();
        boxFocused.setColor(Color.WHITE); //background color
        boxFocused.setCornerRadius(5);
        boxFocused.setStroke(1, Color.BLACK);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext,R.style.catchupDialogTheme);
        builder.setTitle(R.string.authenticationrequired);
        final LayoutInflater inflater = ((EpisodesListActivity)mContext).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.userpass_dialoglayout, (ViewGroup) view.getRootView() , false);
        final TextView txtMessage =  dialogView.findViewById(R.id.message);
        final EditText txtUsername =  dialogView.findViewById(R.id.username);
        final EditText txtPassword =  dialogView.findViewById(R.id.password);
        final CheckBox checkBox = dialogView.findViewById(R.id.remembercheck);

        if (message!=null)
            txtMessage.setText(message);
        else
            txtMessage.setText(episode.getAuthMsg());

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
                remember=checkBox.isChecked();
                if (username.length()==0 || password.length()==0 ) {
                    // Empty input opens a fresh dialog with the fill-all-fields message, and this
                    // repeats until both fields are filled or the user cancels.
                    showAuthDialog(episode,mContext.getResources().getString(R.string.pleasefillemptyfields),position,view);
                }
                else
                {
                    authenticate(episode,remember,position,view);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog=builder.create();
        alertDialog.show();
        // The button only exists after show(), so this focus link must come after it; it moves
        // D-pad focus from the checkbox down to OK.
        checkBox.setNextFocusDownId(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).getId());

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
    private void startEpisode(Episode episode, int clickedPosition)
    {
        mContext.startActivity(new Intent(mContext, VodPlayerActivity.class)
        .putExtra("stream",episode.getStream())
        .putExtra("title",serieTitle+" , "+seasonTitle+" , "+etitle)
        .putExtra("type","episode")
        .putExtra("section",section)
        .putExtra("id",episode.getID())
        .putExtra("streamType",episode.getStreamType())
        .putExtra("subtitles",episode.getSubtitle())
        .putExtra("episodesList",(Serializable)EpisodeList)
        .putExtra("episodePosition",clickedPosition)
        .putExtra("serieTitle",""+serieTitle+" , "+seasonTitle+" , ")
        );
    }
}
