/*
 * Manages the account session against the server's JSON endpoints: registering, signing in with a
 * password, Facebook or Google, password reset, profile updates and sign-out. A single lazily
 * created instance caches the signed-in user, which is loaded from file on first read and replaced
 * by saveUser. The token on that user decides isUserLoggedIn and authenticates later requests.
 * Social logins first call signInUser with the provider's access or ID token as the password, and
 * when the server answers that the user does not exist, a SocialRegisterTask registers the user,
 * and registerUser signs in on success. The blocking network methods are called from background
 * AsyncTasks here, and outcomes reach a SocialLoginListener or, without one, onLoginCompleted,
 * which posts a LoginEvent and starts follow-up work.
 */
package com.milavio.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.events.LoginEvent;
import com.milavio.ui.activities.WebActivity;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.AnalyticsUtilsNew;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;
import com.milavio.utils.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginLogic extends BaseLogic
{
	/**
	 * Values sent as registration_type. LOGIN_TYPE_SIMPLER marks password accounts, and any other
	 * type lets registerUser fall back to signing in when the account already exists.
	 */
	public static final int LOGIN_TYPE_SIMPLER = 0;
	public static final int LOGIN_TYPE_FACEBOOK = 1;
	public static final int LOGIN_TYPE_GOOGLE = 2;

    /**
     * Created by getInstance on first use and cleared by killLogic.
     */
    private static LoginLogic instance = null;

    /**
     * Width and height in pixels requested for the Facebook profile picture.
     */
    private final int avatarSize = 400;

    /**
     * In-memory copy of the signed-in user. Null means it has not been loaded yet or the user
     * signed out, and getUser then tries the file again.
     */
    private SimplerUser currentUser;

	private LoginLogic()
	{
	}

	/**
	 * Returns the shared instance, building a new one on the first call or after killLogic.
	 */
	public static LoginLogic getInstance()
	{
		if (instance == null)
		{
			instance = new LoginLogic();
		}

		return instance;
	}

    /**
     * Only drops the static reference. The next getInstance returns a new object whose user cache
     * starts empty and reloads from file.
     */
    @Override
    public void killLogic()
    {
        instance = null;
    }

    /**
     * PUTs a JSON registration body and, on success, signs in with the same username and password
     * so a token gets stored. Returns null on success, a SimplerError built from the server JSON
     * when the server refuses, and SimplerError(-1, -1) when building, sending or parsing throws.
     * Blocks on the network, so it has to run off the main thread.
     */
    public SimplerError registerUser(Context context, SimplerUser user, String password)
    {
        Logger.i("register user...");

        JSONObject json = new JSONObject();
        try
        {
            final int registrationType = user.getRegistrationType();
            json.put("registration_type", registrationType);

            String username = user.getUsername();
            // Username and password are always sent, as empty strings when null. The optional
            // fields below are left out when null or empty.
            if (username == null) username = "";
            json.put("username", username);
            if (password == null) password = "";
            json.put("password", password);

            String email = user.getEmail();
            if (email != null && !email.isEmpty())
            {
                json.put("email", email);
            }

            String fullName = user.getFullName();
            if (fullName != null && !fullName.isEmpty())
            {
                json.put("full_name", fullName);
            }

            String firstName = user.getFirstName();
            if (firstName != null && !firstName.isEmpty())
            {
                json.put("first_name", firstName);
            }

            String lastName = user.getLastName();
            if (lastName != null && !lastName.isEmpty())
            {
                json.put("last_name", lastName);
            }

            String birthDate = user.getBirthDate();
            if (birthDate != null && !birthDate.isEmpty())
            {
                json.put("birth_date", birthDate);
            }

            String language = user.getLanguage();
            if (language != null && !language.isEmpty())
            {
                json.put("language", language);
            }

            String country = user.getCountry();
            if (country != null && !country.isEmpty())
            {
                json.put("country", country);
            }

            String phoneNumber = user.getPhoneNumber();
            if (phoneNumber != null && !phoneNumber.isEmpty())
            {
                json.put("phone_number", phoneNumber);
            }

            OkHttpClient client = new OkHttpClient();

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    json.toString());

            Request request = new Request.Builder()
                    .url(UrlUtils.getRegistrationUrl())
                    .addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
                    .put(body)
                    .build();

            Response response = client.newCall(request).execute();

            // Status codes of 300 and above are reported to analytics, but the body is still
            // parsed because the server may describe the error in JSON.
            if(response.code() >= HttpURLConnection.HTTP_MULT_CHOICE){
                AnalyticsUtilsNew.registerError(context, response.code(), response.message());
            }

            final String responseStr = response.body().string();
            Logger.w("response: " + responseStr);

            JSONObject responseJson = new JSONObject(responseStr);
            // A body with a message but no success key is reported too. getBoolean below then
            // throws, and the method ends in the catch with the generic error.
            if(!responseJson.has("success") && responseJson.has("message")){
                String errorFromServer = responseJson.getString("message");
                if (errorFromServer != null && !errorFromServer.isEmpty()){
                    AnalyticsUtilsNew.registerError(context, response.code(), errorFromServer);
                }
            }
            boolean success = responseJson.getBoolean("success");
            if (success)
            {
	            AnalyticsUtils.newRegistrationType(registrationType);

                // These are the values sent above, so a null password has already become an empty
                // string here.
                return signInUser(context, registrationType, username, password, user.getAvatar());
            }

            // -1 stands for no code when the field is missing or JSON null.
            int errorCode = -1;
            if (!responseJson.isNull("error_code"))
            {
                errorCode = responseJson.getInt("error_code");
            }

            // the user is already registered, so a social login signs in instead
            boolean userExists = (errorCode == SimplerError.ERROR_USER_EXISTS);

            // Password accounts never take the sign-in path, so for them an existing user comes
            // back to the caller as the server's error.
            final boolean shouldLogin = registrationType != LOGIN_TYPE_SIMPLER;
            if (userExists && shouldLogin)
            {
	            // Social registrations carry the provider token as the password, so signing in
	            // with the email and that token logs the existing account in.
	            return signInUser(context, registrationType, email, password, user.getAvatar());
            }
            else
            {
	            return ServerLogic.getInstance().createSimplerError(responseJson);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached only after an exception. SimplerError(-1, -1) is the generic failure the other
        // methods use too.
        return new SimplerError(-1, -1);
    }

    /**
     * Persists through FilesUtils before caching. signOut passes null here to replace the stored
     * user.
     */
    public void saveUser(SimplerUser user)
    {
        FilesUtils.saveSimplerUser(user);
        // Keeps the saved user, avatar included, in memory for getUser.
        currentUser = user;
    }

	/**
	 * Call only while a user is stored, because the registration type is read from getUser()
	 * first. Clears the stored and cached user, resets groups and upload counters in the
	 * background, cancels the silent backup job and posts LoginEvent(false).
	 */
	public void signOut()
	{
		// The Facebook session is closed only for Facebook accounts and only when the SDK has been
		// initialized.
		if (getUser().getRegistrationType() == LoginLogic.LOGIN_TYPE_FACEBOOK && FacebookSdk.isInitialized())
		{
			LoginManager.getInstance().logOut();
		}

        saveUser(null);
        currentUser = null;

		// The group and counter resets run off the main thread and are not awaited, so the event
		// below can be posted before they finish.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				GroupsLogic.getInstance().deleteAllGroupsFromMap();
				UploadLogic.getInstance().resetServerCounters();

				return null;
			}
		}.execute();

        UploadLogic.getInstance().cancelSilentBackupJob(SimplerApplication.getContext());

		// Sign-out counterpart of the LoginEvent(true) posted by onLoginCompleted.
		EventBus.getDefault().post(new LoginEvent(false));
	}

    /**
     * Returns the cached user, loading it from file on the first call after start-up, killLogic or
     * signOut. Returns null when the file holds no SimplerUser.
     */
    public SimplerUser getUser()
    {
        if (currentUser == null)
        {
            Object loadedObject = FilesUtils.loadSimplerUserFromFile();
            // The instanceof check also rejects null, leaving currentUser null so the next call
            // tries the file again.
            if (loadedObject instanceof SimplerUser)
            {
                currentUser = (SimplerUser) loadedObject;
            }
        }

        return currentUser;
    }

	/**
	 * A user counts as logged in only when a token is stored, so a saved user without a token is
	 * treated as logged out.
	 */
	public boolean isUserLoggedIn()
	{
		String token = getToken();

		return token != null;
	}

	public String getToken()
	{
		SimplerUser user = getUser();
		if (user != null && user.getToken() != null)
		{
			return user.getToken();
		}

		return null;
	}


	/**
	 * POSTs type, username and password to the sign-in URL. On success it builds a SimplerUser
	 * from the returned token and user fields, attaches the given avatar, saves it and refreshes
	 * caller id and the reporting identity. Returns null on success, a server-built SimplerError
	 * on refusal, and SimplerError(-1, -1) carrying the exception message on any failure. Blocks
	 * on the network.
	 */
	public SimplerError signInUser(Context context, int registrationType, String username, String password, Bitmap avatar)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("registration_type", registrationType);
			// For social logins the username is the email and the password is the Facebook access
			// token or the Google ID token.
			json.put("username", username);
			json.put("password", password);

			OkHttpClient client = new OkHttpClient();

			RequestBody body = RequestBody.create(
					MediaType.parse("application/json; charset=utf-8"),
					json.toString());

			Request request = new Request.Builder()
					.url(UrlUtils.getSignInUrl())
					.addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
					.post(body)
					.build();

			Response response = client.newCall(request).execute();

			if(response.code() >= HttpURLConnection.HTTP_MULT_CHOICE){
				AnalyticsUtilsNew.loginError(context, response.code(), response.message());
			}

			final String responseStr = response.body().string();
			// the response body holds the session token, so only the status is logged
			Logger.w("response code: " + response.code());

			JSONObject responseJson = new JSONObject(responseStr);
			// Same handling as registration: a message without a success key is reported, then
			// getBoolean throws into the catch below.
			if(!responseJson.has("success") && responseJson.has("message")){
				String errorFromServer = responseJson.getString("message");
				if (errorFromServer != null && !errorFromServer.isEmpty()){
					AnalyticsUtilsNew.loginError(context, response.code(), errorFromServer);
				}
			}

			boolean success = responseJson.getBoolean("success");
			if (success)
			{
				String token = responseJson.getString("token");

				JSONObject userJson = responseJson.getJSONObject("user");

				String firstName;
				// isNull is checked first so that a missing key or a JSON null becomes Java null
				// instead of going through getString. The three fields below follow the same
				// pattern.
				if (userJson.isNull("first_name"))
				{
					firstName = null;
				}
				else
				{
					firstName = userJson.getString("first_name");
				}

				String lastName;
				if (userJson.isNull("last_name"))
				{
					lastName = null;
				}
				else
				{
					lastName = userJson.getString("last_name");
				}

				String fullName;
				if (userJson.isNull("full_name"))
				{
					fullName = null;
				}
				else
				{
					fullName = userJson.getString("full_name");
				}

				String imageUrl;
				if (userJson.isNull("image_url"))
				{
					imageUrl = null;
				}
				else
				{
					imageUrl = userJson.getString("image_url");
				}

				// Built from the server's full name and the username that signed in. The image URL
				// is set only when non-empty, and the first and last names only when present.
				SimplerUser user = new SimplerUser(context, fullName, username, registrationType, username);
				if (imageUrl != null && !imageUrl.isEmpty())
				{
					user.setImageUrl(imageUrl);
				}

				if (firstName != null)
				{
					user.setFirstName(firstName);
				}

				if (lastName != null)
				{
					user.setLastName(lastName);
				}

				// getToken and isUserLoggedIn read this token, so it has to be set before
				// saveUser.
				user.setToken(token);

				// The avatar is not in the server response. It is the bitmap the caller downloaded
				// or passed on from registration, and it may be null.
				user.setAvatar(avatar);

				saveUser(user);

				// These run after saveUser, so the new user is already cached and on file when
				// they are called.
				CallerIdLogic.getInstance().refreshCallerIdEnabled();

				setUserIdentity(user.getUsername(), user.getEmail());

				return null;
			}

			return ServerLogic.getInstance().createSimplerError(responseJson);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			SimplerError simplerError = new SimplerError(-1, -1);
			simplerError.setDeveloperErrorMessage(e.getMessage());
			return simplerError;
		}
	}

	/**
	 * Tags crash reports with the username and email, and analytics with the username.
	 */
	private void setUserIdentity(String username, String email)
	{
		Crashlytics.setUserName(username);
		Crashlytics.setUserEmail(email);
		FlurryAgent.setUserId(username);
	}

    /**
     * GETs the reset URL built from the email. Returns null when the server reports success, a
     * server-built SimplerError otherwise, and SimplerError(-1, -1) when the request or parsing
     * throws. Blocks on the network.
     */
    public SimplerError forgotPassword(String email)
    {
        try
        {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(UrlUtils.getForgotPasswordUrl(email))
                    .addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
                    .get()
                    .build();

            Response response = client.newCall(request).execute();

            final String responseStr = response.body().string();
            Logger.w("response: " + responseStr);

            JSONObject responseJson = new JSONObject(responseStr);

            final boolean success = responseJson.getBoolean("success");
            if (success)
            {
                return null;
            }
            else
            {
                return ServerLogic.getInstance().createSimplerError(responseJson);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return new SimplerError(-1, -1);
    }

	/**
	 * Reads the user through getUser, so a user stored before the app restarted counts. Returns ""
	 * when nobody is signed in.
	 * Examples: first "ada", last "lovelace" gives "AL". Full name " mary ann smith " trims and
	 * splits to "MA", and "Cher" gives "C".
	 */
	public String getUserInitials()
	{
		String initials = "";
		SimplerUser user = getUser();

		if (user != null)
		{
			String firstName = user.getFirstName();
			String lastName = user.getLastName();
			String fullName = user.getFullName();

			// This branch needs both first and last names. With only one of them, the full name is
			// used instead.
			if (firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty())
			{
				initials = String.valueOf(firstName.charAt(0)) + lastName.charAt(0);
			}
			else if (fullName != null && !fullName.isEmpty())
			{
				String[] fullNamesArray = fullName.trim().split("\\s+");

				initials = String.valueOf(fullNamesArray[0].charAt(0));
				if (fullNamesArray.length > 1)
				{
					initials += fullNamesArray[1].charAt(0);
				}
			}
		}

		return initials.toUpperCase();
	}

	/**
	 * May return null when the stored user has no full name. Returns an empty string only when no
	 * user is stored.
	 */
	public String getUserFullName()
	{
		SimplerUser user = getUser();
		if (user != null)
		{
			return user.getFullName();
		}

		return "";
	}

	/**
	 * Sends the bundle id, app version and OS version to the server when either version comparison
	 * against the values saved in preferences returns 1. Returns at once: the request runs on an
	 * AsyncTask, and nothing is sent without a token.
	 */
	public void checkSendAppDetails(final Context context)
	{
		try
		{
			if (!isUserLoggedIn())
			{
				return;
			}

			final String token = getToken();
			if (token == null)
			{
				return;
			}

			final String appVersion = SettingsLogic.getInstance().getSimplerVersion(context);
			// The saved value defaults to 0 before any version has been recorded, and only a
			// comparison result of exactly 1 triggers the send.
			Integer versionComparator = StringsUtils.versionCompare(appVersion, FilesUtils.getStringFromPreferences("last_version_in_server", "0"));

			final String osVersion = Build.VERSION.RELEASE;
			Integer androidComparator = StringsUtils.versionCompare(osVersion, FilesUtils.getStringFromPreferences("last_android_os_version_in_server", "0"));

			if (versionComparator == 1 || androidComparator == 1)
			{
				// The task captures appVersion, osVersion and token as finals, so it sends the
				// values that were compared.
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... voids)
					{
						sendAppDetailsToServer();
						return null;
					}

					private void sendAppDetailsToServer()
					{
						final String packageName = context.getPackageName();

						JSONObject json = new JSONObject();
						try
						{
							json.put("bundle_id", packageName);
							json.put("app_version", appVersion);
							json.put("os_version", osVersion);

							OkHttpClient client = new OkHttpClient();

							RequestBody body = RequestBody.create(
									MediaType.parse("application/json; charset=utf-8"),
									json.toString());

							Request request = new Request.Builder()
									.url(UrlUtils.getUserAppDetailsUrl())
									.addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
									.addHeader("AuthenticationToken", token)
									.put(body)
									.build();

							Response response = client.newCall(request).execute();

							final String responseStr = response.body().string();
							JSONObject responseJson = new JSONObject(responseStr);
							boolean success = responseJson.getBoolean("success");
							if (success)
							{
								// Versions are recorded only after the server confirms, so a
								// failed or refused send is tried again on the next call.
								FilesUtils.saveToPreferences("last_version_in_server", appVersion);
								FilesUtils.saveToPreferences("last_android_os_version_in_server", osVersion);
							}
						}
						catch (JSONException | IOException e)
						{
							// The outer catch does not reach this background thread, so only JSON
							// and IO errors are caught here.
							e.printStackTrace();
						}
					}
				}.execute();
			}
		}
		catch (Exception e)
		{
			// sending the app details is best effort
		}
	}


	/**
	 * POSTs the stored user's names with the token, then uploads the avatar when the server
	 * returns an image_url and an avatar is given. Returns true only when the update succeeded
	 * and, if an upload was made, its response body was empty. Returns false with no token, no
	 * user, a refusal or an IO or JSON error. Blocks on the network.
	 */
	public boolean updateUserInfoInServer(int userInfoUpdateType, Bitmap avatar)
	{
		String token = getToken();
		if (token == null)
		{
			return false;
		}

		SimplerUser user = getUser();
		if (user == null)
		{
			return false;
		}

		try
		{
			JSONObject json = new JSONObject();
			json.put("first_name", user.getFirstName());
			json.put("last_name", user.getLastName());
			json.put("full_name", user.getFullName());

			// Any type other than 2 is sent as the image field, and type 2 leaves the field out.
			if (userInfoUpdateType != 2)
			{
				json.put("image", userInfoUpdateType);
			}

			Logger.d("json: " + json.toString());

			OkHttpClient client = new OkHttpClient();

			RequestBody body = RequestBody.create(
					MediaType.parse("application/json; charset=utf-8"),
					json.toString());

			Request request = new Request.Builder()
					.url(UrlUtils.getUpdateUserInfoUrl())
					.addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
					.addHeader("AuthenticationToken", token)
					.post(body)
					.build();

			Response response = client.newCall(request).execute();

			final String responseStr = response.body().string();
			JSONObject responseJson = new JSONObject(responseStr);
			boolean success = responseJson.getBoolean("success");
			if (success)
			{
				if (!responseJson.isNull("image_url"))
				{
					String imagePath = responseJson.getString("image_url");
					if (imagePath != null && avatar != null)
					{
						// Whatever its size, the avatar is cropped to 200x200 and JPEG-compressed
						// at quality 40 before the upload.
						Bitmap userPhoto = UiUtils.scaleCenterCrop(avatar, 200, 200);

						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						userPhoto.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
						byte[] byteArray = outputStream.toByteArray();


						RequestBody newBody = RequestBody.create(
								MediaType.parse("image/jpeg"),
								byteArray);

						// The upload goes straight to the returned URL, without the app key or
						// token headers.
						Request newRequest = new Request.Builder()
								.url(imagePath)
								.put(newBody)
								.build();

						Response newResponse = client.newCall(newRequest).execute();

						final String newResponseStr = newResponse.body().string();
						// A non-empty body from the upload counts as failure.
						if (!newResponseStr.isEmpty())
						{
							return false;
						}
					}
				}

				return true;
			}
			else
			{
				Logger.w("response: " + responseStr);
			}
		}
		catch (JSONException | IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Posts LoginEvent(true), then schedules the silent backup job or applies the opt-out
	 * according to the saved preference. It then sends app details if needed and uploads the
	 * avatar in the background. The social flows call it directly when no listener is given.
	 */
	public void onLoginCompleted(Context context)
	{
		EventBus.getDefault().post(new LoginEvent(true));

		boolean optInPref = OptOutLogic.getInstance().readOptInPref();
		if (optInPref)
		{
			UploadLogic.getInstance().scheduleSilentBackupJob(context, true);
		}
		else
		{
			OptOutLogic.getInstance().optOut(null);
		}

		checkSendAppDetails(context);

		uploadAvatar();
	}

	/**
	 * Signs out any current user, starts the Facebook login asking for profile, email and friends
	 * permissions, and registers a callback that fetches the profile on success. The callback only
	 * fires if the activity forwards its results to callbackManager.
	 */
	public void startFacebookLogin(final Context context, Activity activity, CallbackManager callbackManager, final SocialLoginListener listener)
	{
		if (isUserLoggedIn())
		{
			signOut();
		}

		final List<String> permissionNeeds = Arrays.asList("public_profile", "email", "user_friends");
		LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);

		FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				onLoginResult(loginResult);
			}

			public void onLoginResult(LoginResult loginResult)
			{
				requestFacebookProfile(context, loginResult, listener);
			}

			@Override
			public void onCancel()
			{
				if (listener != null)
				{
					listener.onCancel();
				}
			}

			@Override
			public void onError(FacebookException exception)
			{
				if (listener != null)
				{
					listener.onError(exception.getLocalizedMessage());
				}
			}
		};

		// Registering after the login starts still works, because the result arrives later through
		// callbackManager.
		LoginManager.getInstance().registerCallback(callbackManager, callback);
	}


	/**
	 * Requests name, email, first and last name and gender asynchronously with the login's access
	 * token. An error is reported to the listener as a cancel, and otherwise the flow continues in
	 * signInWithFacebookProfile.
	 */
	private void requestFacebookProfile(final Context context, LoginResult loginResult, final SocialLoginListener listener)
	{
		final AccessToken accessToken = loginResult.getAccessToken();
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback()
		{
			@Override
			public void onCompleted(final JSONObject object, GraphResponse response)
			{
				if (response.getError() != null)
				{
					// With no listener, the error is neither reported nor logged.
					if (listener != null)
					{
						listener.onCancel();
						Logger.e(response.getError().toString());
					}
				}
				else
				{
					signInWithFacebookProfile(context, accessToken, object, listener);
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "name,email,first_name,last_name,gender");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Signs in with the email as the username and the Facebook access token as the password, after
	 * downloading the profile picture on a background task. Back on the main thread, a null result
	 * means success, a user-not-exists error starts registration with the same user and token, and
	 * anything else reports a connection failure.
	 */
	private void signInWithFacebookProfile(final Context context, AccessToken currentAccessToken, final JSONObject profile, final SocialLoginListener listener)
	{
		final String password = currentAccessToken.getToken();

		// optString gives an empty string for a missing field, so a profile without an email signs
		// in with an empty username.
		String fullName = profile.optString("name");
		final String email = profile.optString("email");
		String firstName = profile.optString("first_name");
		String lastName = profile.optString("last_name");

		final SimplerUser user = new SimplerUser(context, fullName, email, LOGIN_TYPE_FACEBOOK, email);
		user.setFirstName(firstName);
		user.setLastName(lastName);

		new AsyncTask<Void, Void, SimplerError>()
		{
			@Override
			protected SimplerError doInBackground(Void... params)
			{
				Bitmap bitmap = null;

				try
				{
					final String picUrl = String.format("https://graph.facebook.com/%s/picture?width=%s&height=%s", profile.optString("id"), avatarSize, avatarSize);
					URL pictureURL = new URL(picUrl);
					try (InputStream in = pictureURL.openStream())
					{
						bitmap = BitmapFactory.decodeStream(in);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// A failed download leaves the bitmap null, and sign-in goes ahead without an
				// avatar.
				user.setAvatar(bitmap);

				return signInUser(context, LOGIN_TYPE_FACEBOOK, email, password, user.getAvatar());
			}

			@Override
			protected void onPostExecute(SimplerError simplerError)
			{
				super.onPostExecute(simplerError);

				if (simplerError == null)
				{
					if (listener != null)
					{
						listener.onSuccess("facebook");
					}
					else
					{
						onLoginCompleted(context);
					}
				}
				else
				{
					if (simplerError.isUserNotExists() && user != null && password != null)
					{
						Logger.e("facebook: user is not exists");
						registerNewUser(context, user, password, "facebook", listener);
					}
					else
					{
						if (listener != null)
						{
							listener.onError(context.getString(R.string.Failed_to_connect_to_server));
						}
					}
				}

			}
		}.execute();
	}

	/**
	 * Starts the social registration task, whose result reaches the listener the same way a
	 * sign-in result does.
	 */
	private void registerNewUser(Context context, SimplerUser user, String password, String provider, SocialLoginListener listener)
	{
		new SocialRegisterTask(context, user, password, provider, listener).execute();
	}

	/**
	 * Used for both Facebook and Google. The provider label ("facebook" or "google") is handed to
	 * onSuccess.
	 */
	private class SocialRegisterTask extends AsyncTask<Void, Void, SimplerError>
	{
		private Context context;
		private SimplerUser user;
		private String password;
		private String provider;
		private SocialLoginListener listener;

		public SocialRegisterTask(Context context, SimplerUser user, String password, String provider, SocialLoginListener listener)
		{
			this.context = context;
			this.user = user;
			this.password = password;
			this.provider = provider;
			this.listener = listener;
		}

		@Override
		protected SimplerError doInBackground(Void... params)
		{
			// registerUser signs in after a successful registration, so a null result means the
			// user is registered and logged in.
			return registerUser(context, user, password);
		}

		@Override
		protected void onPostExecute(SimplerError simplerError)
		{
			super.onPostExecute(simplerError);

			final boolean success = simplerError == null;

			if (success)
			{
				if (listener != null)
				{
					listener.onSuccess(provider);
				}
				else
				{
					onLoginCompleted(context);
				}
			}
			else
			{
				// The server's user-facing message is passed on. Without a listener the failure is
				// dropped.
				final String errorMessage = simplerError.getUserMessage(context);
				if (listener != null)
				{
					listener.onError(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs updateUserInfoInServer in the background when the stored user has an avatar. Its
	 * boolean result is not used.
	 */
	private void uploadAvatar()
	{
		final SimplerUser user = getUser();
		if (user != null && user.getAvatar() != null)
		{
			new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... voids)
				{
					// LOGIN_TYPE_FACEBOOK is 1, which is not 2, so the request includes the image
					// field and a returned image_url leads to the avatar upload.
					return updateUserInfoInServer(LoginLogic.LOGIN_TYPE_FACEBOOK, user.getAvatar());
				}
			}.execute();
		}
	}

	/**
	 * Runs on the thread pool executor, so this task does not wait behind other AsyncTasks on the
	 * default serial executor.
	 */
	public void startGoogleLogin(Context context, GoogleSignInResult signInResult, final SocialLoginListener listener)
	{
		new GoogleLoginTask(context, signInResult, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class GoogleLoginTask extends AsyncTask<Void, Void, SimplerError>
	{
		private Context context;
		private GoogleSignInResult signInResult;
		private SocialLoginListener listener;

		/**
		 * Set in doInBackground and read in onPostExecute to decide whether to register.
		 */
		private SimplerUser user;
		private String idToken;

		private GoogleLoginTask(Context context, GoogleSignInResult signInResult, SocialLoginListener listener)
		{
			this.signInResult = signInResult;
			this.context = context;
			this.listener = listener;

			idToken = null;
		}

		@Override
		protected SimplerError doInBackground(Void... params)
		{
			return signInWithGoogle(params);
		}

		@Override
		protected void onPostExecute(SimplerError simplerError)
		{
			super.onPostExecute(simplerError);

			onGoogleSignInResult(simplerError);
		}

		/**
		 * Reads names, email, photo URL and ID token from the account, downloads the photo when
		 * there is one, and signs in with the email and the ID token as the password. Without an
		 * account it returns SimplerError(-1, -1) and leaves user null.
		 */
		protected SimplerError signInWithGoogle(Void... params)
		{
			GoogleSignInAccount acct = signInResult.getSignInAccount();

			if (acct != null)
			{
				String firstName = acct.getGivenName();
				String lastName = acct.getFamilyName();
				String fullName = acct.getDisplayName();
				String email = acct.getEmail();

				Uri photoUrl = acct.getPhotoUrl();
				idToken = acct.getIdToken();

				user = new SimplerUser(context, fullName, email, LoginLogic.LOGIN_TYPE_GOOGLE, email);
				user.setFirstName(firstName);
				user.setLastName(lastName);
				if (photoUrl != null)
				{
					try
					{
						final String photoUrlStr = photoUrl.toString();
						try (InputStream in = new URL(photoUrlStr).openStream())
						{
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							user.setAvatar(bitmap);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				// If the account carries no ID token, idToken stays null and the not-exists branch
				// will not register.
				return signInUser(context, LoginLogic.LOGIN_TYPE_GOOGLE, email, idToken, user.getAvatar());
			}

			return new SimplerError(-1, -1);
		}

		/**
		 * Makes the same decision as the Facebook flow, with google as the provider label and the
		 * ID token as the password.
		 */
		protected void onGoogleSignInResult(SimplerError simplerError)
		{
			final boolean success = simplerError == null;

			if (success)
			{
				if (listener != null)
				{
					listener.onSuccess("google");
				}
				else
				{
					onLoginCompleted(context);
				}
			}
			else
			{
				if (simplerError.isUserNotExists() && user != null && idToken != null)
				{
					Logger.e("google: user is not exists");
					registerNewUser(context, user, idToken, "google", listener);
				}
				else
				{
					if (listener != null)
					{
						listener.onError(context.getString(R.string.Failed_to_connect_to_server));
					}
				}
			}
		}
	}

	/**
	 * Receives the outcome of a social login: onSuccess with the provider label, onError with a
	 * message for the user, and onCancel when the user cancels or the Facebook profile request
	 * fails.
	 */
	public interface SocialLoginListener
	{
		void onSuccess(String provider);

		void onError(String errorMessage);

		void onCancel();
	}


	/**
	 * Makes the terms-of-service and privacy-policy phrases inside signUpText clickable and
	 * underlined, each opening its page in WebActivity. A phrase that is not found stays plain
	 * text. LinkMovementMethod is needed for the spans to receive clicks.
	 */
	public void setPrivacyPolicySpan(final Context context, TextView textView, String signUpText)
	{
		SpannableStringBuilder textBuilder = new SpannableStringBuilder(signUpText);

		ClickableSpan clickableTermsOfService = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				openTermsOfService(context);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(true);
			}
		};
		applyClickableSpan(textBuilder, signUpText, context.getString(R.string.Terms_of_service), clickableTermsOfService);

		ClickableSpan clickablePrivacyPolicy = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				onPrivacyPolicyClick(context);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(true);
			}
		};
		applyClickableSpan(textBuilder, signUpText, context.getString(R.string.privacy_policy), clickablePrivacyPolicy);

		textView.setText(textBuilder);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlight
	}

	/**
	 * Spans only the first case-insensitive match. Example: text "Accept our Terms of Service"
	 * with phrase "terms of service" gives index 11 and spans 11 to 27.
	 */
	private void applyClickableSpan(SpannableStringBuilder builder, String text, String stringToIndex, ClickableSpan clickableSpan)
	{
		String lowerText = text.toLowerCase();
		String lowerStringToIndex = stringToIndex.toLowerCase();
		int indexOf = lowerText.indexOf(lowerStringToIndex);
		if(indexOf > -1){
			builder.setSpan(clickableSpan, indexOf, indexOf + lowerStringToIndex.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * The intent targets WebActivity through the application context, while the given context
	 * supplies the title and starts the activity.
	 */
	private void openTermsOfService(Context context)
	{
		Intent intent = new Intent(SimplerApplication.getContext(), WebActivity.class);
		intent.putExtra(WebActivity.URL_KEY, "http://www.contacts-app.example/terms-of-use");
		intent.putExtra(WebActivity.TITLE_KEY, context.getString(R.string.Terms_of_service));
		context.startActivity(intent);
	}

	/**
	 * Public, unlike openTermsOfService, so it can be called from outside this class as well as
	 * from the span.
	 */
	public void onPrivacyPolicyClick(Context context)
	{
		Intent intent = new Intent(SimplerApplication.getContext(), WebActivity.class);
		intent.putExtra(WebActivity.URL_KEY, "http://www.contacts-app.example/privacy-policy");
		intent.putExtra(WebActivity.TITLE_KEY, context.getString(R.string.privacy_policy));
		context.startActivity(intent);
	}
}
