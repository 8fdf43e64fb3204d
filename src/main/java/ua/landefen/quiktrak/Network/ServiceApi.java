/*
 * Retrofit declaration of the server's endpoints. Each method maps to a GET request whose @Query
 * arguments become URL query parameters, and returns a Call that the caller executes or enqueues.
 * Responses convert to User, TrekObj or Gson trees. History is the exception: it arrives as a raw
 * ResponseBody for the caller to parse.
 */
package ua.landefen.quiktrak.Network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;

import ua.landefen.quiktrak.Models.TrekObj;
import ua.landefen.quiktrak.Models.User;

public interface ServiceApi {

    // Auth
    @GET("/webapp/Common.WebApp.Api/Login.json?")
    Call<User> login(@Query("username") String login, @Query("password") String password, @Query("account") String account);

    //Loads asset list
    @GET("/webapp/Common.WebApp.Api/GetPosInfoArray.json?")
    Call<ArrayList<JsonArray>> getTrakObject(@Query("assets") String assets, @Query("account") String account);

    //Loads asset history
    @GET("/webapp/Common.WebApp.Api/GetHisPosArray.json?")
    Call<ResponseBody> getHistoryGPSInfo(@Query("code") String login, @Query("id") String id, @Query("b") String beginDate, @Query("e") String endDate, @Query("account") String account);

    //Updates asset information
    @GET("/webapp/Common.WebApp.Api/SetAssetInfo.json?")
    Call<TrekObj> updateAssetInfo(@Query("id") String id, @Query("code") String code, @Query("name") String name,
                                  @Query("speedUnit") String speedUnit, @Query("initMileage") String initMileage, @Query("initAccHours") String initAccHours,
                                  @Query("tag") String tag, @Query("attr1") String attr1, @Query("attr2") String attr2, @Query("attr3") String attr3,
                                  @Query("attr4") String attr4, @Query("attr5") String attr5);

    //Updates user settings
    @GET("/webapp/Common.WebApp.Api/ChangeUserInfo.json?")
    Call<User> updateUser(@Query("code") String code, @Query("firstName") String firstName, @Query("surName") String surName,
                          @Query("mobile") String mobile, @Query("phone") String phone, @Query("email") String email,  @Query("account") String account);

    //Checks for the passed email existence.
    @GET("/webapp/Common.WebApp.Api/CheckMailBeforeResetPassword.json?")
    Call<JsonObject> checkEmail(@Query("mail") String email);

    //Initiates a password change.
    @GET("/webapp/Common.WebApp.Api/ChangePassword.json?")
    Call<User> changePassword(@Query("oldPwd") String oldPassword, @Query("newPwd") String newPassword,
                                     @Query("confirmPwd") String confirmPassword, @Query("code") String code, @Query("account") String account);



}
