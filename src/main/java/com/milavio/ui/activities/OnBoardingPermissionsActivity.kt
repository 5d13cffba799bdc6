/*
 * Walks the user through onboarding permission requests one batch at a time. The screen shows the
 * title and explanation for the interactor's current head batch; the continue button asks the
 * system for that batch, and onRequestPermissionsResult advances the queue on success or shows the
 * app settings dialog on refusal. When the queue empties, or onResume finds the needed permissions
 * already held, onPermissionsDone closes this screen and opens either the enrich onboarding or the
 * main screen for the app type.
 */
package com.milavio.ui.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.milavio.R
import com.milavio.features.onboarding_permissions.Permission
import com.milavio.features.onboarding_permissions.PermissionInteractor
import com.milavio.features.onboarding_permissions.PermissionTexts
import com.milavio.logic.PackageLogic
import com.milavio.logic.RemoteConfigLogic
import com.milavio.logic.SettingsLogic
import com.milavio.utils.PermissionUtils
import com.milavio.utils.StringsUtils
import com.milavio.utils.ThemeUtils
import com.milavio.utils.UiUtils

class OnBoardingPermissionsActivity : BaseActivity() {

    private val tag = "OnBoardingPermissions"
    private var shouldShowRationale: Boolean? = null
    /**
     * Built with the activity, so the queue is fixed by the app type at creation and a recreated
     * activity starts again from the first batch.
     */
    private val interactor: PermissionInteractor = PermissionInteractor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_permissions)

        val continueButton: Button = findViewById(R.id.continueButton)
        UiUtils.styleEnabledButton(continueButton, SettingsLogic.getPrimaryColor())
        continueButton.setOnClickListener { requestNextPermissions() }

        val image: ImageView = findViewById(R.id.image)
        image.setImageResource(PackageLogic.getInstance().getAppAboutIconResId())

        window.statusBarColor = SettingsLogic.getDefaultPrimaryColor()

        val subTitleView: TextView = findViewById(R.id.subTitle)
        subTitleView.setTextColor(ContextCompat.getColor(this, ThemeUtils.getSubtitleColor()))
        // LinkMovementMethod makes the clickable spans from buildSubtitleWithLinks respond to
        // taps, and the transparent highlight hides the tap flash.
        subTitleView.movementMethod = LinkMovementMethod.getInstance()
        subTitleView.highlightColor = Color.TRANSPARENT

        // Needs at least one pending batch, since getNextPermissionsRequest throws on an empty
        // queue.
        updatePermissionContent()
    }

    /**
     * Dialer and contacts apps both open ContactsAppActivity; the checks are independent, so each
     * true flag starts its own activity.
     */
    private fun openNextScreen() {
        val packageLogic = PackageLogic.getInstance()
        if (packageLogic.isDialerApp()) {
            openActivity(ContactsAppActivity::class.java)
        }

        if (packageLogic.isContactsApp()) {
            openActivity(ContactsAppActivity::class.java)
        }

        if (packageLogic.isBackupApp()) {
            openActivity(BackupAppActivity::class.java)
        }

        if (packageLogic.isMergeApp()) {
            openActivity(MergeAppActivity::class.java)
        }
    }

    private fun openActivity(activityClass: Class<*>) {
        // Clears the first-run flag as soon as any main screen is opened from here.
        if (PackageLogic.getInstance().isFirstRun()) {
            PackageLogic.getInstance().setFirstRun(false)
        }
        val intent = Intent(this, activityClass)
        startActivity(intent)
        overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left)
    }

    private fun showAppSettingsDialog() {
        val message = String.format(
            getString(R.string.Sadly_s_wont_work_without_access_to_your_s),
            PackageLogic.getInstance().getAppName(this),
            PermissionUtils.getAppPermissionName(this)
        )
        PermissionUtils.showOpenAppSettingsDialogNoLater(this, message, null)
    }

    private fun requestNextPermissions() {
        // Does nothing once every batch is granted, so taps after completion make no request.
        if (!interactor.isAllPermissionsGranted()) {
            askForPermissions(interactor.getNextPermissionsRequest().getPermissionsList())
        }
    }

    private fun askForPermissions(permissions: List<String>) {
        shouldShowRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, permissions.toTypedArray())
        // request code 205 is matched in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 205)
    }

    private fun buildSubtitleWithLinks(): SpannedString {
        val text = PermissionTexts(this).getContactsPermissionText()
        val privacyPolicyLink = object : ClickableSpan() {
            override fun onClick(widget: View) {
                StringsUtils.onPrivacyPolicyClick(this@OnBoardingPermissionsActivity)
            }
        }
        val ccpaLink = object : ClickableSpan() {
            override fun onClick(widget: View) {
                StringsUtils.onCCPAClick(this@OnBoardingPermissionsActivity)
            }
        }

        val spannableBuilder = SpannableStringBuilder()
        spannableBuilder.append(text)
        StringsUtils.setSubtextSpan(spannableBuilder, text, "Privacy Policy", privacyPolicyLink)
        StringsUtils.setSubtextSpan(spannableBuilder, text, "CCPA Notice", ccpaLink)

        // Copies into an immutable SpannedString so the TextView gets a fixed snapshot with the
        // spans attached.
        return SpannedString(spannableBuilder)
    }

    private fun updatePermissionContent() {
        val nextPermissionRequest = interactor.getNextPermissionsRequest()
        val titleView: TextView = findViewById(R.id.title)
        val subTitleView: TextView = findViewById(R.id.subTitle)
        val appName: String = PackageLogic.getInstance().getAppName(this)

        // Permission has only the Contacts and PhoneCalls subclasses, so this covers every batch;
        // only the contacts text carries the policy links.
        when (nextPermissionRequest) {
            is Permission.Contacts -> {
                titleView.text = "Contacts Permission"
                subTitleView.text = buildSubtitleWithLinks()
            }
            is Permission.PhoneCalls -> {
                titleView.text = "Phone Calls Permission"
                subTitleView.text = PermissionTexts(this).getPhoneCallsPermissionText()
            }
        }
    }

    private fun onPermissionsDone() {
        if (RemoteConfigLogic.getInstance().isEnrichEnabled()) {
            // finish() comes before starting the next activity, so this screen leaves the back
            // stack and pressing back on the next screen does not return here.
            finish()

            // Go to EnrichOnboardingActivity
            val intent = Intent(this, EnrichOnboardingActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left)
        } else {
            finish()
            openNextScreen()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code is only passed to the superclass.
        if (requestCode == 205) {
            // On success the interactor drops the batch just granted, so the following check sees
            // the shortened queue; on failure the same batch stays at the head for the next tap.
            val isRequestSuccess = interactor.isRequestSuccess(grantResults)
            if (isRequestSuccess) {
                if (interactor.isAllPermissionsGranted()) onPermissionsDone()
                else updatePermissionContent()
            } else showAppSettingsDialog()
        }
    }

    override fun onResume() {
        super.onResume()

        // When the backup/merge permission set is already held on resume, the remaining queue is
        // skipped and onboarding ends at once.
        if (PermissionUtils.hasBackupsMergePermissions(this)) {
            onPermissionsDone()
            return
        }
    }
}
