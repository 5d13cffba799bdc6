/*
 * Asks the user for one permission group, contacts for code 201 or phone for code 202, and returns
 * RESULT_OK to the caller once it is granted. The code comes in as an intent extra and drives
 * every switch here: the texts, the permission array and the request code. The button starts the
 * system prompt, and a grant closes the screen. A permanent denial opens a dialog that points to
 * app settings, and the permission is checked again when that settings screen returns.
 */
package com.milavio.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

public class PermissionsActivity extends BaseActivity {

    public static final int PERMISSIONS_ACTIVITY_REQUEST_CODE = 989;
    public static final String PERMISSION_CODE_KEY = "permission_code_key";
    // permission codes: 201 = contacts, 202 = phone
    private int permissionCode;
    /**
     * Rationale flag read just before the system prompt, compared with the flag after the answer
     * to tell a permanent denial from an ordinary one.
     */
    private boolean showRationale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // A missing extra falls back to 201, so the screen asks for contacts by default.
        permissionCode = getIntent().getIntExtra(PERMISSION_CODE_KEY, 201);

        Button button = findViewById(R.id.button);
        UiUtils.styleEnabledButton(button, SettingsLogic.getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions();
            }
        });

        String permissionName = getPermissionName();
        ((TextView) findViewById(R.id.title)).setText(String.format(getString(R.string.Allow_s_permission), permissionName));
        ((TextView) findViewById(R.id.details)).setText(getPermissionDescription());
        ((ImageView)findViewById(R.id.image)).setImageResource(PackageLogic.getInstance().getAppAboutIconResId());
    }

    private void requestPermissions() {

        String[] permissions = getRequiredPermissions();
        // Read before the prompt, because the user's answer changes what this call returns
        // afterwards.
        showRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, permissions);
        // The permission code doubles as the request code, so the answer comes back as 201 or 202
        // in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, permissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other request code is ignored and the screen stays open.
        switch(requestCode){
            case 201:
            case 202:

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    setResult(RESULT_OK);
                    finish();
                    break;
                }

                // permission was denied permanently - the user can only grant it in the app settings
                if (!showRationale && !PermissionUtils.shouldShowRequestPermissionRationale(this, permissions)) {
                    // Example: a first denial turns the flag from false to true and shows nothing;
                    // a prompt the system no longer shows leaves it false both before and after,
                    // and only then does the dialog open.
                    showAppSettingsDialog();
                }
                break;
        }
    }

    public void showAppSettingsDialog() {

        String appName = PackageLogic.getInstance().getAppName(this);
        String permissionName = getPermissionName();
        // The message names the app and the lowercase permission name, as the title does.
        PermissionUtils.showOpenAppSettingsDialog(
                this,
                String.format(getString(R.string.Sadly_s_wont_work_without_access_to_your_s), appName, permissionName),
                null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from app settings the actual permission state is checked rather than
        // resultCode; if it is still missing the screen stays open for another try.
        if(requestCode == PermissionUtils.APP_SETTINGS_REQUEST_CODE){

            switch(permissionCode){
                case 201:
                    if(PermissionUtils.hasContactsPermissions(this)){
                        setResult(RESULT_OK);
                        onBackPressed();
                    }
                    break;

                case 202:
                    if(PermissionUtils.hasPhonePermissions(this)){
                        setResult(RESULT_OK);
                        onBackPressed();
                    }
                    break;
            }
        }
    }

    /**
     * Maps the code to the permissions to request; any code other than 201 or 202 yields an empty
     * array.
     */
    private String[] getRequiredPermissions(){
        switch(permissionCode){
            case 201:
                return PermissionUtils.PERMISSIONS_CONTACTS;

            case 202:
                return PermissionUtils.PERMISSIONS_PHONE;

            default:
                return new String[]{};
        }
    }

    /**
     * Lowercased so it can sit mid-sentence in the title and dialog; unknown codes give an empty
     * string.
     */
    private String getPermissionName(){

        switch(permissionCode){
            case 201:
                return getString(R.string.Contacts).toLowerCase();

            case 202:
                return getString(R.string.Phone).toLowerCase();

            default:
                return "";
        }
    }

    private String getPermissionDescription(){

        String permissionName = getPermissionName();
        // The lowercased name is capitalized again because it starts this sentence.
        String description = String.format(
                getString(R.string.s_permission_is_needed_to_continue),
                StringsUtils.capitalizeString(permissionName));

        String details = "";

        switch(permissionCode){

            case 201:
                details = getString(R.string.Without_this_permission_you_wont_be_able_to_view_backup_and_manage_your_contacts);
                break;

            case 202:
                details = getString(R.string.Without_this_permission_you_wont_be_able_to_view_call_log_and_dial);
                break;
        }

        // For an unknown code details stays empty, so the text ends in a trailing space.
        return description + " " + details;
    }
}
