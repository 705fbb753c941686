/*
 * Retrofit interface for a spam-report service: fetch the top reported spam, optionally limited by
 * a count query, post a report, and ask whether one package was reported. Each method returns void
 * and hands its result to the given Callback.
 */
package org.solveto.lib.spam.manager.spam;

import java.util.Map;

import org.solveto.lib.spam.manager.spam.binding.ReportSpam;
import org.solveto.lib.spam.manager.spam.binding.SpamReport;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface SpamApi {
    @GET("/spams")
    @Headers("Content-Type:application/json")
    void getTopSpamReports(Callback<SpamReport> callback);

    @GET("/spams")
    @Headers("Content-Type:application/json")
    void getTopSpamReports( @Query("count") int count, Callback<SpamReport> callback);

    @Headers("Content-Type:application/json")
    @POST("/spam")
    void reportSpam(@Body ReportSpam report, Callback<String> callback);

    @GET("/spam/{pkg}")
    @Headers("Content-Type:application/json")
    void isSpamReported(@Path("pkg") String packageName, Callback<Map> callback);

}
