/*
 * Gson model for a user, returned by the login, update and password calls and read when
 * credentials are saved.
 */
package ua.landefen.quiktrak.Models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class User {
    @SerializedName("login")
    public String login;
    @SerializedName("password")
    public String password;
    @SerializedName("assetList")
    public ArrayList<ArrayList<String>> assetList;
    @SerializedName("account")
    public String account = "admin";

    @SerializedName("mobile")
    public String mobile;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("surName")
    public String surName;
    @SerializedName("telephone")
    public String telephone;
    @SerializedName("email")
    public String email;

    @SerializedName("timeFormat")
    public String timeFormat;
    @SerializedName("code")
    public String code;

    @SerializedName("userCode")
    public String userCode;


    @SerializedName("securityCode")
    public String securityCode;



    /**
     * It has no annotation, so Gson binds it by its own name if a response carries that key.
     */
    public String confirmPassword;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
