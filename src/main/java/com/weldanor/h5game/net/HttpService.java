/*
 * Declares the Retrofit endpoints. One is a streaming GET to any full URL that returns the raw
 * body. One is a form-encoded POST of the update-check parameters, decoded into UpdateInfo. The
 * last is a GET with a name query that returns OpenScreenADBean as a plain Call.
 */
package com.weldanor.h5game.net;

import com.weldanor.h5game.model.OpenScreenADBean;
import com.weldanor.h5game.model.UpdateInfo;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface HttpService {


    /**
     * The observable for downloading file agent.
     *
     * @param url the url of the file.
     * @return the rx observable.
     */
    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String url);

    /**
     * An absolute URL in the annotation replaces the base URL of the Retrofit instance.
     */
    @FormUrlEncoded
    @POST("http://update.app.example/index.php")
    Observable<UpdateInfo> checkUpdate(
            @FieldMap Map<String, String> params);

    @GET("http://h5.example/api/index/")
    public Call<OpenScreenADBean> fetchOpenScreenADData(@Query("name") String name);

}
