package com.milavio.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.milavio.logic.SettingsLogic;

import java.io.Serializable;
import java.util.Locale;

/**
 * The signed-in user, saved to a file by FilesUtils. The avatar stays in memory only.
 */
public class SimplerUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fullName;
    private String username;
    private int registrationType;
    private String email;
    private String firstName;
    private String lastName;
    private String birthDate;
    private String language;
    private String country;
    private String phoneNumber;
    private String imageUrl;
    private String token;
    private transient Bitmap avatar;

    /**
     * The language and country are the device's.
     */
    public SimplerUser(Context context, String fullName, String username, int registrationType, String email) {
        this.fullName = fullName;
        this.username = username;
        this.registrationType = registrationType;
        this.email = email;
        this.language = Locale.getDefault().getLanguage();
        this.country = SettingsLogic.getInstance().getCurrentCountryIso(context);
    }

    public String getFullName() {
        return fullName;
    }

    public String getUsername() {
        return username;
    }

    public int getRegistrationType() {
        return registrationType;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }
}
