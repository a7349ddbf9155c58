package com.braralin.network;

import com.braralin.localDB.ADs;
import com.braralin.localDB.EPG;
import com.braralin.objects.Artist;
import com.braralin.objects.AuthData;
import com.braralin.objects.AuthObj;
import com.braralin.objects.Bouquet;
import com.braralin.objects.Channel;
import com.braralin.objects.ChannelEPG;
import com.braralin.objects.Episode;
import com.braralin.objects.Genre;
import com.braralin.objects.Movie;
import com.braralin.objects.Season;
import com.braralin.objects.SectionDataModel;
import com.braralin.objects.Serie;
import com.braralin.objects.SlaveToken;
import com.braralin.objects.Type;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit service. Each path is relative to the base URL the client is built with, and no request
 * is sent until the returned Call is executed or enqueued.
 */
public interface ApiInterface {

    //Auth
    @POST("authenticate.php")
    Call<AuthObj> Authenticate(@Body AuthData authData);

    /**
     * Neither auth call sends a body. Both return a SlaveToken, so callers read the same fields
     * from either.
     */
    @POST("authslave.php")
    Call<SlaveToken> AuthSlave();

    @POST("authmaster.php")
    Call<SlaveToken> GetMasterAuth();

    @GET("logout.php")
    Call<Integer> logout();

    /**
     * deviceID goes into the query string, so 7 becomes logoutdevice.php?id=7.
     */
    @GET("logoutdevice.php")
    Call<Integer> logoutDevice(@Query("id") int deviceID);
    //End Auth

    //Get Home Images
    @POST("gethomeimages.php")
    Call<String[]> GetHomeImages(@Body List types);
    //End Get Home Images

    //Get types
    @POST("getitems.php")
    Call<List<Type>> GetItems(@Body List params);
    //End Get types

    //Get Sections
    @GET("getsections.php")
    Call<List<SectionDataModel>> GetSections();
    //End Get Sections

    //Get Genres
    @POST("getsectiongenres.php")
    Call<List<Genre>> GetGenres(@Body List params);
    //End Get Genres

    //Get Artists
    @POST("getartists.php")
    Call<List<Artist>> GetArtists(@Body List params);
    //End Get Artists

    //Get Movie
    @POST("getmovie.php")
    Call<Movie> GetMovie(@Body List params);
    //End Get Movie

    //Get Episodes
    @POST("getepisodes.php")
    Call<List<Episode>> GetEpisodes(@Body List params);
    //End Get Episodes

    //Get Clips
    @POST("getclips.php")
    Call<List<Episode>> GetClips(@Body List params);
    //End Get Clips

    //Get Series
    @POST("getserie.php")
    Call<Serie> GetSerie(@Body List paras);
    //End Get Series

    //Get Seasons
    @POST("getseasons.php")
    Call<List<Season>> GetSeasons(@Body List paras);
    //End Get Seasons

    //Get Channels
    @POST("getchannels.php")
    Call<List<Channel>> GetChannels();
    //End Get Channels

    //Get Bouquets
    @POST("getbouquets.php")
    Call<List<Bouquet>> GetBouquets();
    //End Get Bouquets

    //Get Fixed ADs
    @POST("getadsfixed.php")
    Call<List<ADs>> GetADs();
    //End Get Fixed ADs

    //Get EPG
    @POST("getepg.php?async=1")
    Call<List<EPG>> GetEPG();
    //End Get EPG

    //Get Channel EPG
    @POST("getchannelepg.php")
    Call<List<ChannelEPG>> GetChannelEPG(@Query("id") int channelID);
    //End Get Channel EPG

    //download file
    @Streaming
    @GET
    Call<ResponseBody> downloadFileByUrl(@Url String fileUrl);
    //End download file
}
